/*
 * Base for the app's screens: it sets the layout and title, wires the shared title bar, loading
 * overlay and pull-to-refresh view, and then starts a first request. httpRequest is the single
 * entry point for page loads: it keeps one request in flight through isRefreshing, sends the
 * subclass's init request, tracks the page number, and arms a timer that reports a timeout as a
 * null response. Replies arrive through mInitListener or mBaseResponseListener, and httpResponse
 * passes them to onRefresh or onLoadMore according to mAction. Timer threads post to Handlers, so
 * view changes happen on the main thread.
 */
package com.torrelix.mall.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.HttpListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullRefreshListener;
import com.torrelix.mall.refresh.PullToRefreshLayout;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.weight.PopupMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p/>
 * 所有Activity的基类
 */

public abstract class BaseActivity extends AppCompatActivity implements HttpListener {

    //请求动作: 默认、下拉刷新、加载更多
    private static final int NONE = 0;
    /**
     * httpRequest treats NONE and TO_START alike (page reset to 0 plus the init request), while
     * TO_END asks for the next page. httpResponse branches on all three.
     */
    private static final int TO_START = 1;
    private static final int TO_END = 2;

    protected Context mContext;

    private TextView tv_return;
    private TextView tv_title;

    private EditText et_close_input;
    private TextView tv_extend;
    private LinearLayout ll_loading;
    private LinearLayout ll_timeout;
    private TextView tv_timeout;
    private TextView tv_no_network;

    protected final String TAG = getClass().getSimpleName();

    private PopupMenu mPopupMenu;

    private int mAction = NONE; //None为默认动作(Activity刚创建时)
    /**
     * Last page confirmed as loaded. It is reset to 0 by NONE or TO_START, raised only by a
     * successful TO_END reply and lowered by noMoreData(true), and load-more always requests mPage
     * + 1.
     */
    private int mPage = 0;
    /**
     * True from httpRequest until httpResponse runs, whether from a reply or from the timeout.
     * While it is true, further httpRequest calls are ignored.
     */
    private boolean isRefreshing = false;
    /**
     * Set true when noMoreData reports an empty page, and false after each successful load-more.
     */
    private boolean isFinish = false;

    /**
     * Times out the loading overlay. It is cancelled and replaced each time the overlay is shown
     * again, so only one overlay timeout is pending.
     */
    private Timer mLoadTimer;
    private Timer mTimer;
    private PullToRefreshLayout mPullToRefreshLayout;

    private ImageView iv_loading;
    private AnimationDrawable refreshingAnimation;

    private int mTitle;

    /**
     * For the init request: a null response shows the retry view, otherwise the overlay is hidden
     * before the subclass handles the data in httpResponseInit.
     */
    ResponseListener mInitListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            if(response == null){
                loaded(false);
            }else{
                loaded(true);
                httpResponseInit(response);
            }
        }
    };

    /**
     * Only sets up preferences; this overload sets no layout, calls no initUI and sends no
     * request.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataUtils.getInstance().initPreferences(this);
    }

    protected void onCreate(Bundle savedInstanceState, int layout, int title) {
        // Preferences are loaded before super.onCreate when the activity is recreated; a fresh
        // start skips this call here.
        if (savedInstanceState != null) { //实例化在后台回收的Activity
            DataUtils.getInstance().initPreferences(this);
        }

        super.onCreate(savedInstanceState);

        // The order matters: the layout must be set before initUI looks up views, and mContext and
        // mTitle before initUI uses them for the popup menu and the title.
        setContentView(layout);
        mContext = this;
        mTitle = title;

        initUI();

        // mAction is still NONE here, so the first request loads page 0 and also fires
        // httpRequestInit.
        httpRequest(mAction);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onInit(intent);
    }

    /**
     * Any request code with RESULT_OK goes to onInit, which decides from the intent what to do.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            onInit(intent);
        }
    }

    protected void onInit(Intent intent) {
    }

    protected void restartApp() {
        // The alarm is held by the system, so WelcomeActivity still starts 100 ms later, after
        // this process has been killed.
        Intent intent = new Intent(BaseActivity.this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartIntent = PendingIntent.getActivity(BaseActivity.this, 0, intent,
                0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); // 100毫秒后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());  //结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
    }

    @Override
    public void onBackPressed() {
        // Back goes through exit, so a subclass override of exit handles both the back key and the
        // title-bar return button.
        exit();
    }

    protected void initUI() {
        // The layout must contain tv_return, tv_extend, tv_title and et_close_input, because these
        // are used without null checks.
        tv_return = (TextView) findViewById(R.id.tv_return);
        tv_return.setOnClickListener(mOnClickListener);
        tv_extend = (TextView) findViewById(R.id.tv_extend);
        tv_extend.setOnClickListener(mOnClickListener);
        tv_title = (TextView) findViewById(R.id.tv_title);

        et_close_input = (EditText) findViewById(R.id.et_close_input);
        mPopupMenu = new PopupMenu(mContext, new DialogListener() {
            @Override
            public void returnActivity(Object object) {
                // The popup passes back the clicked item's view id; only tv_share is handled.
                int id = (int) object;
                if (id == R.id.tv_share) {
                    share();
                }
            }
        });

        //初始化标题
        setTitle(getResources().getString(mTitle));

        //初始化菜单
        initMenu(null);

        //初始化Loading
        initLoading();

        //初始化刷新
        initRefresh();
    }

    /**
     * 初始化请求
     */
    protected void httpRequestInit(){
        // Gives the init request its own listener and the context; the subclass's httpParamsInit
        // adds parameters and a URL and submits it. httpRequest calls this for NONE and TO_START.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        map.put("listener",mInitListener);
        map.put("context",mContext);

        httpParamsInit(params,map);
    }

    /**
     * 初始化请求参数
     *
     * @param params 参数Map
     * @param map    控制Map
     */
    protected void httpParamsInit(Map params, Map map) {

    }


    /**
     * 初始化请求的返回结果
     */
    protected <T> void httpResponseInit(T t) {

    }

    /**
     * 初始化菜单
     */
    protected void initMenu(List<Integer> menuBean) {
        // A null list, as passed from initUI, shows no menu entries.
        if (menuBean != null) {
            mPopupMenu.showMenu(menuBean);
        }
    }

    /**
     * 初始化Loading界面
     * <p/>
     * 可以重写此方法 设置其他特殊界面
     */
    protected void initLoading() {
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading); //loading 对话框
        // The overlay is optional. When it exists, the timeout view, retry button, no-network text
        // and loading image must also be in the layout.
        if (ll_loading != null) {
            ll_loading.setOnTouchListener(mOnTouchListener);  //阻断多次点击
            ll_loading.setVisibility(View.VISIBLE);

            ll_timeout = (LinearLayout) findViewById(R.id.ll_timeout); //重试
            ll_timeout.setOnTouchListener(mOnTouchListener);  //阻断多次点击
            tv_timeout = (TextView) findViewById(R.id.tv_timeout);
            tv_timeout.setOnClickListener(mRetryListener);
            tv_no_network = (TextView) findViewById(R.id.tv_no_network);

            if (mLoadTimer != null) { //初始化超时反馈
                mLoadTimer.cancel();
            }
            // TimerTask runs on the timer's own thread, so after Constants.OUT_TIME it posts to
            // mHandler, which switches to the retry view on the main thread if the overlay is
            // still showing.
            mLoadTimer = new Timer();
            mLoadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (ll_loading.getVisibility() != View.GONE) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }, Constants.OUT_TIME);

            initLoadingAnimation();
            loadingAnimation();
        }
    }

    /**
     * 初始化Refresh控件
     */
    protected void initRefresh() {
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_refresh_view);
        if(mPullToRefreshLayout != null){
            mPullToRefreshLayout.setOnRefreshListener(mContext, null, new PullRefreshListener());
        }
    }

    /**
     * 界面加载是否完成
     */
    protected void loaded(boolean isFinish) {
        // The parameter shadows the isFinish field, which is left unchanged. With no overlay this
        // does nothing. Otherwise it stops the animation and timeout, hides the overlay, and shows
        // the retry view when the parameter is false.
        if (ll_loading != null) {
            loadedAnimation();
            ll_loading.setVisibility(View.GONE);
            if (!isFinish) {
                ll_timeout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 初始化Loading动画
     */
    protected void initLoadingAnimation() {
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading);
        // The anim_loading background must be an animation list, since it is cast to
        // AnimationDrawable.
        refreshingAnimation = (AnimationDrawable) iv_loading.getBackground();
    }

    /**
     * Loading动画
     */
    protected void loadingAnimation() {
        // Starts only when the animation is not running, so repeated calls from retry or reload do
        // not restart the frames.
        if (!refreshingAnimation.isRunning()) {
            refreshingAnimation.start();
        }
    }

    /**
     * 重新加载动画
     */
    protected void reloadAnimation() {
        // Same reset as the retry button, but no request is sent.
        ll_timeout.setVisibility(View.GONE);
        ll_loading.setVisibility(View.VISIBLE);

        loadingAnimation();

        if (mLoadTimer != null) {
            mLoadTimer.cancel();
        }
        mLoadTimer = new Timer();
        mLoadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ll_loading.getVisibility() != View.GONE) {
                    mHandler.sendEmptyMessage(0);
                }
            }
        }, Constants.OUT_TIME);
    }

    /**
     * Loading动画停止
     */
    protected void loadedAnimation() {
        // Cancelling and clearing the timer stops a later timeout from switching a finished screen
        // to the retry view.
        if (mLoadTimer != null) {
            mLoadTimer.cancel();
            mLoadTimer = null;
        }
        if (refreshingAnimation.isRunning()) {
            refreshingAnimation.stop();
        }
    }

    /**
     * 重试监听
     */
    View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // If an earlier request is still marked as refreshing, httpRequest ignores this call,
            // but the overlay and the timeout are reset regardless.
            httpRequest(NONE);
            ll_timeout.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);

            if (mLoadTimer != null) {
                mLoadTimer.cancel();
            }
            mLoadTimer = new Timer();
            mLoadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (ll_loading.getVisibility() != View.GONE) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }, Constants.OUT_TIME);

            loadingAnimation();
        }
    };

    //避免多次点击事件
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch, so taps never reach the views under the overlay.
            return true;
        }
    };

    /**
     * Activity功能初始化方法
     */
    public void refresh() {
    }

    /**
     * 重置Activity选项
     * <p/>
     * 此方法用于改变Activity某项初始化数值的情况
     */
    public void reset() {
    }

    /**
     * 退出Activity
     * <p/>
     * 默认销毁Activity 并且关闭软键盘
     * 如果不想销毁 可以通过重写此方法 执行特定操作
     */
    public void exit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window provides the token needed to hide the soft keyboard;
        // et_close_input serves that purpose.
        imm.hideSoftInputFromWindow(et_close_input.getWindowToken(), 0);

        finish();
        ToastUtils.getInstance().cancelToast();
    }

    /**
     * 设置标题内容
     *
     * @param title
     */
    protected void setTitle(String title) {
        tv_title.setText(title);
    }

    public void needLogin() {
    }

    public void noNeedLogin() {
    }

    /**
     * 分享
     */
    public void share() {

    }

    //返回监听
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.tv_return: //返回
                    exit();
                    break;
                case R.id.tv_extend: //扩展
                    // Opens the popup menu anchored under the extend button.
                    mPopupMenu.showAsDropDown(v);
                    break;
            }
        }
    };

    /************************************
     * 加载超时 显示重试界面
     ************************************/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loaded(false);
        }
    };

    /**
     * 用于接收并处理子线程回调数据
     */
    ResponseListener mBaseResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object response) {
            // Replies to requests sent from a subclass's httpParams arrive here and go to
            // httpResponse, which uses mAction to route them.
            httpResponse(response);
        }
    };

    /**
     * 规范化网络请求 并捕获相应逻辑
     */
    @Override
    public void httpRequest(int action) {
        // Allows one request at a time; the flag is cleared at the end of httpResponse.
        if (!isRefreshing) {
            if(mPullToRefreshLayout != null){
                mPullToRefreshLayout.setFreshState(PullToRefreshLayout.REFRESHING);
            }
            isRefreshing = true;
            mAction = action;

            Map<String, Object> params = new HashMap<>();
            Map<String, Object> map = new HashMap<>();

            map.put("listener", mBaseResponseListener);
            map.put("context", mContext);

            //刷新第一页
            if (mAction == NONE || mAction == TO_START) {
                // The init request is sent alongside the page request, with its own listener.
                httpRequestInit();
                mPage = 0;
                params.put("page", mPage);
            } else { //加载更多
                // mPage is not advanced here; it grows only after a successful load-more. Example:
                // after two successful load-mores mPage is 2, so this asks for page 3.
                params.put("page", mPage + 1);
            }

            httpParams(params, map);

            // Each request gets a new timer. If isRefreshing is still set after
            // Constants.OUT_TIME, mRefreshHandler passes null into httpResponse as a failure.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isRefreshing) {
                        mRefreshHandler.sendEmptyMessage(0);
                    }
                }
            }, Constants.OUT_TIME);
        }
    }

    Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the main thread, so httpResponse can update the refresh view.
            httpResponse(null);
        }
    };

    /**
     * 处理请求回调
     *
     * @param t
     * @param <T>
     */
    @Override
    public <T> void httpResponse(T t) {
        // Under NONE a null result only reaches the reset at the end; mInitListener handles the
        // overlay separately.
        if (mAction == NONE) {
            if (t != null) {
                onRefresh(t);
                if(mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setFreshState(PullToRefreshLayout.INIT);
                }
            }
        } else if (mAction == TO_START) {
            if (t == null) {
                mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            } else {
                mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                onRefresh(t);
            }
        } else if (mAction == TO_END) {
            if (t == null) {
                mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.FAIL);
            } else {
                // The page counter advances before onLoadMore, so a subclass that finds the page
                // empty can call noMoreData(true) to step it back.
                mPage += 1;
                isFinish = false;
                onLoadMore(t);
            }
        }
        // Reached both by replies and by the timeout; afterwards the next httpRequest is accepted.
        mTimer.cancel();
        isRefreshing = false;
    }

    protected void noMoreData(boolean isEmpty) {
        if(isEmpty){
            // Example: with mPage 2, page 3 is requested and the reply raises mPage to 3.
            // onLoadMore finds nothing and calls this, mPage returns to 2, and the next load-more
            // asks for page 3 again.
            mPage -= 1;
            mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.NO_MORE);
            isFinish = true;
        }else{
            mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.SUCCEED);
        }
    }

    /**
     * 发送请求网络
     */
    @Override
    public void httpParams(Map params, Map map) {
    }

    /**
     * 刷新重新填充数据
     *
     * @param t
     * @param <T>
     */
    public <T> void onRefresh(T t) {
    }

    /**
     * 加载更多数据
     *
     * @param t
     * @param <T>
     */
    public <T> void onLoadMore(T t) {
    }

    /**
     * 权限请求结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is cancelled, counts as a refusal. When
        // permission is granted, the photograph or writeFile hook runs, and other request codes
        // are ignored.
        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photograph();
                } else {
                    ToastUtils.getInstance().showToast(mContext, "你拒绝了权限申请，一些功能将受到限制", Toast.LENGTH_LONG);
                }
                break;
            case Constants.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeFile();
                } else {
                    ToastUtils.getInstance().showToast(mContext, "你拒绝了权限申请，一些功能将受到限制", Toast.LENGTH_LONG);
                }
                break;
        }
    }

    protected void photograph() {
    }

    protected void writeFile() {
    }
}
