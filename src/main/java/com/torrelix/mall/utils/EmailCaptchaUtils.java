/*
 * Requests an email code and runs a 60-second resend countdown on a TextView, mirroring the SMS
 * version. sendCaptcha stores the context, view, email and type, disables the view and posts to
 * the sendEmailCode endpoint. Code 1 starts a once-a-second Timer that lowers mLeft and posts each
 * value to mHandler for display. Any other code makes the view clickable again. In both cases the
 * server's msg is shown as a toast. setCaptcha resumes a countdown on a new view.
 */
package com.torrelix.mall.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.ResponseListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailCaptchaUtils {
	private static EmailCaptchaUtils mInstance;
	private Context mContext;
	private TextView tv_captcha;
	private Timer mTimer;
	private int mLeft = 0;
	private String mEmail;
	private int mType;

	public void sendCaptcha(Context context, TextView tv, String email, int type) {
		this.mContext = context;
		this.tv_captcha = tv;
		this.mEmail = email;
		this.mType = type;
		tv_captcha.setClickable(false);
		httpRequestCaptcha();
	}

	/**
	 * mLeft is instance state, so a new view resumes the remaining time; with nothing left it only
	 * stores the view.
	 */
	public void setCaptcha(Context context,TextView tv) {
		this.mContext = context;
		this.tv_captcha = tv;
		if(mLeft>0){
			tv_captcha.setClickable(false);
			//倒计时
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (mLeft <= 0) {
						mTimer.cancel();
					}
					mLeft--;
					if (tv_captcha != null) {
						mHandler.sendEmptyMessage(mLeft);
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Bound to the looper of the thread that built the instance, so the Timer thread never touches
	 * the view directly; a count of 0 or less restores the send state.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what > 0) {
				tv_captcha.setText(mLeft + "秒后重新发送");
				tv_captcha.setBackgroundColor(mContext.getResources().getColor(R.color.grey));
			} else {
				tv_captcha.setText("获取验证码");
				tv_captcha.setBackgroundColor(mContext.getResources().getColor(R.color.text_color_red));
				tv_captcha.setClickable(true);
			}
		}
	};

	private final String BASE_URL =  Constants.BASE_URL + "Index/sendEmailCode";
	private void  httpRequestCaptcha() {
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("email", mEmail);
		map2.put("sms_type", mType);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("listener", mCaptchaListener);
		// The utility object itself goes in as the request's context entry, not the stored
		// Context.
		map.put("context", this);
		map.put("url",BASE_URL);
		MessageHandler.getInstance().submit(map,map2);
	}

	ResponseListener mCaptchaListener = new ResponseListener() {
		@Override
		public void onResponse(Object object) {
			if (object != null) {
				Map resultMap = (Map) object;
				String jsonStr = resultMap.get("json").toString();
				try {
					JSONObject json = new JSONObject(jsonStr);
					int code = json.getInt("code");
					if (code == 1) {
						// Resend window in seconds.
						mLeft = 60;
						//倒计时
						if (mTimer != null) {
							mTimer.cancel();
						}
						mTimer = new Timer();
						// The first tick comes at once, so the display starts at 59; the tick that
						// sees 0 cancels the timer yet still posts once more.
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if (mLeft <= 0) {
									mTimer.cancel();
								}
								mLeft--;
								if (tv_captcha != null) {
									mHandler.sendEmptyMessage(mLeft);
								}
							}
						}, 0, 1000);
						ToastUtils.getInstance().showToast(mContext, json.getString("msg"), Toast.LENGTH_SHORT);
					} else {
						tv_captcha.setClickable(true);
						ToastUtils.getInstance().showToast(mContext, json.getString("msg"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

}
