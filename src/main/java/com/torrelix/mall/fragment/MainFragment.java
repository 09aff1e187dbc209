/*
 * Runs the home screen header with three entries: a QR scanner, search and messages, plus a dot
 * that marks unread messages. Each entry is wired only if its view exists in the layout. Messages
 * open the login screen when no member id is stored. setMessageHint shows or hides the dot from
 * HintUtils' count and does nothing until initUI has found the view.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.CaptureActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MessageActivity;
import com.torrelix.mall.activity.SearchActivity;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.HintUtils;
import com.torrelix.mall.utils.PhotoUtils;

/**
 * 首页
 *
 */
public class MainFragment extends BaseFragment {

	private final String TAG = getClass().getSimpleName();

	private Context mContext = null;
	private View mView = null;

	private TextView tv_scan, tv_search;
	private LinearLayout ll_message;
	private ImageView iv_message_hint;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Set before delegating to the base class, because initUI reads mView.
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void initUI() {
		// Each view is looked up and given the shared listener only when the inflated layout
		// contains it.
		View view = mView.findViewById(R.id.tv_scan);
		if(view != null){
			tv_scan = (TextView) view;
			tv_scan.setOnClickListener(mOnClickListener);
		}
		view = mView.findViewById(R.id.tv_search);
		if(view != null){
			tv_search = (TextView) view;
			tv_search.setOnClickListener(mOnClickListener);
		}
		view = mView.findViewById(R.id.ll_message);
		if(view != null){
			ll_message = (LinearLayout) view;
			ll_message.setOnClickListener(mOnClickListener);
		}
		// This view may be null if absent; setMessageHint checks for that before using it.
		iv_message_hint = (ImageView) mView.findViewById(R.id.iv_message_hint);
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = new Intent();
			switch(id){
			case R.id.tv_scan:
				// The scanner opens only when PhotoUtils grants permission; otherwise the click
				// does nothing.
				if(PhotoUtils.getInstance().getPermission(mContext)){
					intent.setClass(mContext, CaptureActivity.class);
					startActivityForResult(intent, Constants.REQUEST_SCAN);
				}
				break;
			case R.id.tv_search:
				intent.setClass(mContext, SearchActivity.class);
				startActivity(intent);
				break;
			case R.id.ll_message:
				// An empty stored member id means nobody is logged in, so login opens instead of
				// messages; both screens use request code 0.
				String id1 = DataUtils.getInstance().loadPreferences("id");
				if(TextUtils.isEmpty(id1)){
					intent.setClass(mContext, LoginActivity.class);
					startActivityForResult(intent, 0);
				}else{
					intent.setClass(mContext, MessageActivity.class);
					startActivityForResult(intent, 0);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Shows the dot when HintUtils counts more than zero messages; otherwise it sets the dot
	 * INVISIBLE, keeping its space in the layout.
	 */
	public void setMessageHint(){
		if(iv_message_hint != null){
			if(HintUtils.getInstance().getMessageNum() > 0){
				iv_message_hint.setVisibility(View.VISIBLE);
			}else{
				iv_message_hint.setVisibility(View.INVISIBLE);
			}
		}
	}

}
