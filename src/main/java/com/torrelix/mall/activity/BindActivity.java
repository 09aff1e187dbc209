/*
 * Greets a user who signed in through a third-party account, showing a greeting for the account
 * type, the nickname and the avatar, and offers two buttons that both open BindPhoneActivity.
 * initUI reads openId, type, nickname, sex and headPic from the intent, and onClick forwards them
 * with an "extra" flag naming the chosen mode.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.ImageLoaderUtils;

public class BindActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;

	private TextView tv_type;
	private TextView tv_nickname;
	private TextView tv_register;
	private TextView tv_apply;
	
	private ImageView iv_head_pic;
	
	private String mType;
	private String mNickname;
	private String mSex;
	private String mHeadPic;
	private String mOpenId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState,R.layout.activity_bind,R.string.text_connect);
		
	}

	@Override
	protected void initUI() 
	{
		super.initUI();
		
		mContext = this;
		
		Intent intent = this.getIntent();
		mOpenId = intent.getStringExtra("openId");
		mType = intent.getStringExtra("type");
		mNickname = intent.getStringExtra("nickname");
		mSex = intent.getStringExtra("sex");
		mHeadPic = intent.getStringExtra("headPic");
		
		tv_type = (TextView) this.findViewById(R.id.tv_type);
		tv_nickname = (TextView) this.findViewById(R.id.tv_nickname);
		
		tv_register = (TextView) this.findViewById(R.id.tv_register);
		tv_register.setOnClickListener(this);
		
		tv_apply = (TextView) this.findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		
		iv_head_pic = (ImageView) this.findViewById(R.id.iv_head_pic);
		
		// mType must be non-null here: "qq" and "wx" each select their own greeting, and every
		// other value gets the third greeting.
		if(mType.equals("qq")){
			tv_type.setText("尊敬的QQ用户：");
		}else if(mType.equals("wx")){
			tv_type.setText("尊敬的微信用户：");
		}else{
			tv_type.setText("尊敬的新浪微博用户：");
		}
		
		// An empty or missing nickname leaves tv_nickname with its layout text.
		if(!TextUtils.isEmpty(mNickname)){
			tv_nickname.setText(mNickname);
		}
				
		//设置头像
		ImageLoaderUtils.getInstance().displayImage(mHeadPic, iv_head_pic, R.drawable.default_head, true);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		// Both buttons open the same screen; the "extra" value tells BindPhoneActivity which mode
		// to use, "1" for register and "2" for binding an existing account.
		Intent intent = new Intent(mContext,BindPhoneActivity.class);
		
		switch (id) {
		case R.id.tv_register:
			intent.putExtra("extra", "1");
			break;
		case R.id.tv_apply:
			intent.putExtra("extra", "2");
			break;
		default:
			break;
		}
		// The identity fields read in initUI are forwarded unchanged so the next screen can send
		// them along with the phone number.
		intent.putExtra("openId", mOpenId);
		intent.putExtra("type", mType);
		intent.putExtra("nickname", mNickname);
		intent.putExtra("sex", mSex);
		intent.putExtra("headPic", mHeadPic);
		
		startActivity(intent);
		
	}
}
