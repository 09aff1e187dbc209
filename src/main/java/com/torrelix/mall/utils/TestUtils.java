/*
 * Forwards debug, error and info messages to android.util.Log through one lazily created shared
 * instance, with each call gated by the TEST flag.
 */
package com.torrelix.mall.utils;

import android.util.Log;

public class TestUtils {
    private static TestUtils mInstance = null;
    /**
     * Because it is final and true, every call logs.
     */
    private final boolean TEST = true;

    public static TestUtils getInstance(){
        if (mInstance == null){
            mInstance = new TestUtils();
        }
        return mInstance;
    }

    private void TestUtils(){}

    public void d(String tag , String msg){
        if(TEST){
            Log.d(tag , msg);
        }
    }

    public void e(String tag , String msg){
        if(TEST){
            Log.e(tag , msg);
        }
    }

    public void i(String tag , String msg){
        if(TEST){
            Log.i(tag , msg);
        }
    }
}
