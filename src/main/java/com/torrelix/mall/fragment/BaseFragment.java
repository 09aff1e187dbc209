/*
 * Base for server-backed list fragments, adding a loading overlay, a timeout and retry panel, and
 * pull-to-refresh paging. onActivityCreated stores the context and view; init, run there when
 * setInitRun(true) was called or later by the owner, does its work once: initUI, the first
 * httpRequest, refresh wiring and the loading overlay. httpRequest puts a page number in the
 * params and hands them, with mRefreshListener and the context, to the subclass's httpParams; the
 * response returns through httpResponse, which dispatches on mAction to onRefresh or onLoadMore. A
 * timer per request feeds httpResponse(null) if nothing arrives within Constants.OUT_TIME, and
 * isRefreshing blocks overlapping requests.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.HttpListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullRefreshListener;
import com.torrelix.mall.refresh.PullToRefreshLayout;
import com.torrelix.mall.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseFragment extends Fragment implements HttpListener {

    private final String TAG = getClass().getSimpleName();

    private Context mContext = null;

    private View mView = null;

    /**
     * Action of the current request; httpResponse branches on it.
     */
    private int mAction = 0;

    /**
     * Last page loaded: set to 0 by a pull-down or init request, raised only after a non-null
     * pull-up response, and lowered again by noMoreData(true).
     */
    private int mPage = 0;

    /**
     * True from httpRequest until httpResponse finishes; while set, httpRequest ignores new calls.
     */
    private boolean isRefreshing = false;

    private boolean isFinish = false;

    /**
     * Cleared by init, so init's work runs once and resetViews and resetViews2 do nothing until
     * then.
     */
    private boolean isFirst = true;

    private boolean isInit = false;

    /**
     * When set, the pull-to-refresh layout is given this fragment instead of the current one.
     */
    private Fragment mFragment;

    private Timer mTimer;

    private LinearLayout ll_loading;
    private LinearLayout ll_timeout;
    private TextView tv_timeout;
    private TextView tv_no_network;
    private ImageView iv_loading;
    private AnimationDrawable refreshingAnimation;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Has effect only if called before onActivityCreated, which is where the flag is read.
     */
    public void setInitRun(boolean flag) {
        isInit = flag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        mContext = getActivity();

        mView = getView();

        super.onActivityCreated(savedInstanceState);

        if (isInit) {
            init();
        }
    }

    /**
     * 根据用户选择属性，重新查询数据
     */
    public void refresh() {
    }

    /**
     * 清除用户选择属性
     */
    public void reset() {
    }

    /**
     * 切换Fragment标签时，刷新数据
     */
    public void resetViews() {
        if (!isFirst) {
            httpRequestInit();
        }
    }

    /**
     * 切换Fragment标签时，刷新数据
     */
    public void resetViews2() {
        if (!isFirst) {
            httpRequest(Constants.ACTION_PULL_INIT);
        }
    }

    /**
     * 初始化
     */
    public void init() {

        // A call made before onActivityCreated returns without clearing isFirst, so a later call
        // can still initialize.
        if (mContext == null) {
            return;
        }

        if (isFirst) {
            isFirst = false;

            initUI();
            // This request runs before initRefresh, so mPullToRefreshLayout is still null here and
            // the first load does not set the layout's REFRESHING state.
            httpRequest(mAction);
            initRefresh();
            initLoading();
        }
    }

    protected abstract void initUI();

    /**
     * Does nothing unless the layout has ll_loading; when it does, ll_timeout, tv_timeout and
     * iv_loading are looked up without null checks.
     */
    protected void initLoading() {

        ll_loading = (LinearLayout) mView.findViewById(R.id.ll_loading);

        if (ll_loading != null) {

            // The listener returns true, so touches stop at the overlay instead of reaching views
            // beneath it.
            ll_loading.setOnTouchListener(mOnTouchListener);
            ll_loading.setVisibility(View.VISIBLE);

            ll_timeout = (LinearLayout) mView.findViewById(R.id.ll_timeout);
            ll_timeout.setOnTouchListener(mOnTouchListener);
            tv_timeout = (TextView) mView.findViewById(R.id.tv_timeout);
            tv_timeout.setOnClickListener(mRetryListener);
            tv_no_network = (TextView) mView.findViewById(R.id.tv_no_network);

            // One-shot timeout: after OUT_TIME it signals mHandler, and cancelling inside run ends
            // the timer's thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mHandler.sendEmptyMessage(0);
                }
            }, Constants.OUT_TIME);

            loadingAnimation();
        }
    }

    /**
     * Runs on timeout; if a response has already hidden the overlay nothing happens, otherwise
     * loaded(false) swaps the overlay for the timeout panel.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (ll_loading.getVisibility() != View.GONE) {
                loaded(false);
            }
        }
    };

    /**
     * Retry issues a fresh init request, hides the timeout panel, shows the overlay again and
     * restarts the same timeout.
     */
    View.OnClickListener mRetryListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            httpRequest(Constants.ACTION_PULL_INIT);
            ll_timeout.setVisibility(View.GONE);
            ll_loading.setVisibility(View.VISIBLE);

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    mHandler.sendEmptyMessage(0);
                }
            }, Constants.OUT_TIME);

            loadingAnimation();
        }
    };

    /**
     * The parameter shadows the isFinish field; false means the load failed, so the timeout panel
     * is shown.
     */
    protected void loaded(boolean isFinish) {

        if (ll_loading != null) {
            loadedAnimation();
            ll_loading.setVisibility(View.GONE);

            if (!isFinish) {
                ll_timeout.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void loadingAnimation() {

        // The drawable is set again from resources on each call, so refreshingAnimation always
        // refers to the current background.
        iv_loading = (ImageView) mView.findViewById(R.id.iv_loading);
        iv_loading.setBackgroundResource(R.drawable.anim_loading);

        refreshingAnimation = (AnimationDrawable) iv_loading.getBackground();

        if (!refreshingAnimation.isRunning()) {
            refreshingAnimation.start();
        }
    }

    /**
     * Requires loadingAnimation to have run first, since refreshingAnimation is assigned only
     * there.
     */
    protected void loadedAnimation() {

        if (refreshingAnimation.isRunning()) {
            refreshingAnimation.stop();
        }
    }

    /**
     * 初始化数据，不需要传参数
     */
    protected void httpRequestInit() {

        // A separate request that uses mInitListener and carries no page; nothing is sent unless a
        // subclass overrides httpParamsInit.
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        map.put("listener", mInitListener);
        map.put("context", mContext);
        httpParamsInit(params, map);
    }

    protected void httpParamsInit(Map params, Map map) {
    }

    protected <T> void httpResponseInit(T response) {
    }

    /**
     * A null response counts as failure and shows the timeout panel; otherwise the overlay is
     * hidden and the subclass gets the data.
     */
    ResponseListener mInitListener = new ResponseListener() {

        @Override
        public void onResponse(Object response) {

            if (response == null) {
                loaded(false);
            } else {
                loaded(true);
                httpResponseInit(response);
            }
        }
    };

    /**
     * 下拉刷新
     */
    protected void initRefresh() {

        mPullToRefreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.ptr_refresh_view);

        // Pull-to-refresh is optional; fragments without ptr_refresh_view skip it.
        if (mPullToRefreshLayout != null) {
            if (mFragment != null) {
                mPullToRefreshLayout.setOnRefreshListener(mContext, mFragment, new PullRefreshListener());
            } else {
                mPullToRefreshLayout.setOnRefreshListener(mContext, this, new PullRefreshListener());
            }
        }
    }

    @Override
    public void httpRequest(int action) {

        // Example: a pull-up arriving while a pull-down is in flight is dropped, not queued.
        if (!isRefreshing) {

            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setFreshState(PullToRefreshLayout.REFRESHING);
            }

            isRefreshing = true;
            mAction = action;

            Map<String, Object> params = new HashMap<>();

            Map<String, Object> map = new HashMap<>();
            map.put("listener", mRefreshListener);
            map.put("context", mContext);

            // Example: a pull-down also fires httpRequestInit and requests page 0; a pull-up with
            // mPage 2 requests page 3, and mPage becomes 3 only when a non-null response arrives.
            if (mAction == Constants.ACTION_PULL_DOWN || mAction == Constants.ACTION_PULL_INIT) {
                httpRequestInit();
                mPage = 0;
                params.put("page", mPage);
            } else {
                params.put("page", mPage + 1);
            }

            httpParams(params, map);

            // 设置计时任务，防止无限加载
            mTimer = new Timer();
            // The timer only acts if the request is still open, and goes through mRefreshHandler
            // so httpResponse(null) runs on the handler's thread and is treated as a failed
            // response.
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

    protected void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void httpParams(Map params, Map map) {
    }

    ResponseListener mRefreshListener = new ResponseListener() {

        @Override
        public void onResponse(Object response) {
            httpResponse(response);
        }
    };

    @Override
    public <T> void httpResponse(T response) {

        // For init, a null response leaves the refresh state as is; only data resets it to INIT.
        if (mAction == Constants.ACTION_PULL_INIT) {
            if (response != null) {
                onRefresh(response);
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setFreshState(PullToRefreshLayout.INIT);
                }
            }
        } else if (mAction == Constants.ACTION_PULL_DOWN) {

            if (response == null) {
                mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            } else {
                mPullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                onRefresh(response);
            }

        } else if (mAction == Constants.ACTION_PULL_UP) {

            // mPage advances before onLoadMore runs, so noMoreData(true) can undo it.
            if (response == null) {
                mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.FAIL);
            } else {
                mPage++;
                isFinish=false;
                onLoadMore(response);
            }
        }

        // Runs for every action, including the null response fed by the timeout, which re-enables
        // httpRequest.
        mTimer.cancel();
        isRefreshing = false;
    }

    Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            httpResponse(null);
        }
    };

    @Override
    public <T> void onRefresh(T response) {
    }

    @Override
    public <T> void onLoadMore(T response) {
    }

    /**
     * Called by subclasses from onLoadMore. Example: an empty pull-up page moves mPage 2 to 3 in
     * httpResponse and back to 2 here, so the next pull-up asks for page 3 again.
     */
    protected void noMoreData(boolean state) {
        if (state) {
            mPage--;
            mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.NO_MORE);
            isFinish = true;
        } else {
            mPullToRefreshLayout.loadMoreFinish(PullToRefreshLayout.SUCCEED);
        }
    }

    /**
     * Returns true to consume every touch on the overlay and timeout panel.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
}
