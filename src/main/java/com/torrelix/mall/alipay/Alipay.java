/*
 * Starts Alipay SDK payments on a worker thread and returns the result to the UI thread, where a
 * success status moves the user on and any other status shows a failure toast. pay() stores the
 * activity and order number on the single shared instance, runs PayTask.payV2 on a new thread,
 * then posts a runnable to mHandler that restores those fields and calls handleMessage directly
 * with the result map and the caller's type. A type of 1 opens CompleteActivity with the order
 * number; any other type opens ShoppingCardActivity; in both cases the paying activity is
 * finished.
 */
package com.torrelix.mall.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.torrelix.mall.activity.CompleteActivity;
import com.torrelix.mall.activity.ShoppingCardActivity;

import java.util.Map;

/**
 * 支付宝支付
 */

public class Alipay {

    /**
     * Created by getInstance on first use, so every caller shares this object and its mActivity
     * and mOrderSn fields.
     */
    private static Alipay mInstance;
    private Activity mActivity;
    private String mOrderSn;

    private Alipay() {
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static Alipay getInstance() {
        if (mInstance == null) {
            mInstance = new Alipay();
        }
        return mInstance;
    }

    public void h5Pay(View v) {
    }

    /**
     * 获取支付宝 SDK 版本号
     *
     * @param activity
     */
    public void getSDKVersion(Activity activity) {
        // Only reads the SDK version and shows it in a short toast; no payment is made.
        PayTask payTask = new PayTask(activity);
        String version = payTask.getVersion();
        Toast.makeText(activity, version, Toast.LENGTH_SHORT).show();
    }

    /**
     * 支付
     *
     * @param activity
     * @param orderInfo
     */
    public void pay(final Activity activity, final String orderInfo, final String orderSn, final int type) {

        // These are stored on the shared instance. A second pay() before the first result arrives
        // replaces them, so each result sets its own payment's back before it is handled.
        mActivity = activity;
        mOrderSn = orderSn;

        // payV2 blocks until the SDK returns, which is why it runs on its own thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);
                // 异步执行时间相对较长,返回支付结果信息线程
                final Message msg = new Message();
                msg.obj = result;
                // The type chooses the destination in handleMessage: 1 goes to CompleteActivity,
                // any other value to ShoppingCardActivity.
                msg.what = type;
                // Posting moves the result back to the handler's thread for the UI calls;
                // handleMessage is invoked directly rather than through sendMessage, so the
                // message's what and obj arrive as built here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity = activity;
                        mOrderSn = orderSn;
                        mHandler.handleMessage(msg);
                    }
                });
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            /**
             * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
             */
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                Intent intent = new Intent();
                // Example: pay(a, info, "sn1", 1) with status 9000 opens CompleteActivity with
                // extra "sn1"; the same call with type 2 opens ShoppingCardActivity and passes no
                // order number.
                if (msg.what == 1) {
                    intent.setClass(mActivity, CompleteActivity.class);
                    intent.putExtra("extra", mOrderSn);
                } else {
                    intent.setClass(mActivity, ShoppingCardActivity.class);
                }
                mActivity.startActivity(intent);
                // Finishing removes the paying activity from the back stack after the next screen
                // starts.
                mActivity.finish();
            } else {// 其它状态值则为支付失败
                Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
