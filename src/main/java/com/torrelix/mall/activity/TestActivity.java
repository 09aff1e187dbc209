/*
 * Shows a falling-snow view and sends a request with nested parameters. onCreate sends a
 * notification and sizes the SnowView from the display size and density. It then starts a Timer
 * that posts a message every 200 ms after a 1 s delay. The main-thread Handler answers each
 * message by calling inva on the view. httpRequest submits a two-level params map with the TEST
 * action, and onDestroy cancels the timer before calling recly on the view.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.NotificationUtils;
import com.torrelix.mall.weight.SnowView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TestActivity extends BaseActivity {

    private static final String BASE_URL = "https://www.shop.example/Interfaces/Classify/getGoodsClass";

    private final String TAG = getClass().getSimpleName();

    private SnowView mFlowerView;

    /**
     * Static, so every instance shares the size last set in onCreate.
     */
    public static int screenWidth;

    public static int screenHeight;

    private static final int SNOW_BLOCK = 0x01;

    Timer mTimer = null;
    TimerTask mTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_test, R.string.text_title);

        NotificationUtils.getInstance().sendNoticeById(1);

        mFlowerView = (SnowView) findViewById(R.id.sv_snow);

        screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //获取屏幕密度
        float density = dm.density;
        // Width, height and density go to the view before loadFlower, together with 100.
        mFlowerView.init(screenWidth, screenHeight, density, 100);
        mFlowerView.loadFlower();

        mTimer = new Timer();
        mTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it only posts a message and leaves
                // the view work to mHandler.
                Message msg = new Message();
                msg.what = SNOW_BLOCK;
                mHandler.sendMessage(msg);
            }
        };
        mTimer.schedule(mTask, 1000L, 200L);

        httpRequest(Constants.ACTION_PULL_INIT);
    }

    private Handler mHandler = new Handler() {
        // Overriding dispatchMessage rather than handleMessage means every message triggers inva,
        // whatever its what value.
        public void dispatchMessage(Message msg) {
            mFlowerView.inva();
        }

    };

    @Override
    public void httpRequest(int action) {
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> map = new HashMap<>();
        map.put("test1", "12345");
        map.put("test2", "23456");
        map.put("test3", "34566");

        Map<String, Object> map2 = new HashMap<>();
        map2.put("test5", "24236");
        map2.put("test6", "32434");

        map.put("map", map2);

        // The body nests maps two deep: test holds test1 to test3 plus map, which holds test5 and
        // test6.
        params.put("test", map);

        Map<String, Object> extra = new HashMap<>();
        extra.put("context", this);
        extra.put("action", Constants.TEST);

        extra.put("url", BASE_URL);
        MessageHandler.getInstance().submit(extra, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, so no further tick reaches the view after recly.
        mTimer.cancel();
        mFlowerView.recly();
    }

    private <T> void generic(){
        T t = (T) new Object();
        synchronized (t){
        }
    }
}
