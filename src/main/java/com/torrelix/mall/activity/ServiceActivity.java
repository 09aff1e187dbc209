/*
 * Offers two customer-service routes. The online row opens a QQ chat through the Tencent SDK, but
 * only when the QQ package is installed. The phone row hands a fixed number to CommonUtils.phone.
 * Both rows share the onClick switch.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.CommonUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.tencent.tauth.Tencent;

/**
  * 客户服务
  * 
  */
public class ServiceActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private RelativeLayout rl_service_online;
	private RelativeLayout rl_service_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_service, R.string.text_service);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		
		rl_service_online = (RelativeLayout) findViewById(R.id.rl_service_online);
		rl_service_online.setOnClickListener(this);
		
		rl_service_phone = (RelativeLayout) findViewById(R.id.rl_service_phone);
		rl_service_phone.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_service_online:// 在线客服
				// The installed-package check comes first. The SDK call is made only when QQ is
				// present, and otherwise the same toast is shown.
				if (isSpecialApplInstalled(mContext, "com.tencent.mobileqq")) {
					Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
					int ret = tencent.startWPAConversation(this, "YOUR_SERVICE_QQ", "");
					// A non-zero return means the chat was not opened, and the user gets the same
					// message as when QQ is absent.
					if (ret != 0) {
						ToastUtils.getInstance().showToast(mContext, "你没有安装手机QQ或QQ版本过低!", Toast.LENGTH_SHORT);
					}
				} else {
					ToastUtils.getInstance().showToast(mContext, "你没有安装手机QQ或QQ版本过低!", Toast.LENGTH_SHORT);
				}
				break;
			case R.id.rl_service_phone:// 电话咨询
				CommonUtils.phone(mContext, "400-000-0000");
				break;
		}
	}

	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed. The flag is
	 * set only when the call returns normally, so that case yields false.
	 */
	public static boolean isSpecialApplInstalled(Context context, String packageName) {
		boolean isInstalled = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isInstalled;
	}

}
