/*
 * Forwards the three callbacks of PullToRefreshLayout to the screen that owns it. When a fragment
 * is passed, the call goes to it, cast to BaseFragment; otherwise it goes to the context, cast to
 * BaseActivity. A fragment of another class, or a null fragment with a context that is not a
 * BaseActivity, throws ClassCastException.
 */
package com.torrelix.mall.refresh;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.torrelix.mall.activity.BaseActivity;
import com.torrelix.mall.fragment.BaseFragment;

public class PullRefreshListener implements PullToRefreshLayout.OnRefreshListener {

    @Override
    public void onRefresh(Context mContext, Fragment mFragment, int type) {
        // type is passed on unchanged: the layout sends RELEASE_TO_REFRESH (1) for a pull refresh
        // and NO_MORE (2) for a bottom load.
        if (mFragment != null) {
            ((BaseFragment) mFragment).httpRequest(type);
        } else {
            ((BaseActivity) mContext).httpRequest(type);
        }
    }

    @Override
    public void reset(Context mContext, Fragment mFragment) {
        if (mFragment != null) {
            ((BaseFragment) mFragment).reset();
        } else {
            ((BaseActivity) mContext).reset();
        }
    }

    @Override
    public void refresh(Context mContext, Fragment mFragment) {
        if (mFragment != null) {
            ((BaseFragment) mFragment).refresh();
        } else {
            ((BaseActivity) mContext).refresh();
        }
    }

}
