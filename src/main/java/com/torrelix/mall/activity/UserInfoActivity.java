/*
 * Shows and edits the member profile. onInit starts the initial profile request, whose hooks
 * httpParamsInit and httpResponseInit send the member id and fill the text views. The response
 * also decides whether the cached head picture is still current. A field edited through a dialog
 * or a child page is shown at once and sent as one key/value pair by httpRequest. A new head
 * picture goes from camera or album, to crop, to decode, to Base64 upload, and then triggers a
 * cache-refresh request. Any change sets isChange, which makes exit() return RESULT_OK to the
 * caller.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CacheCleanUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.PhotoUtils;
import com.torrelix.mall.weight.DateDialog;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.NicknameDialog;
import com.torrelix.mall.weight.PhotoDialog;
import com.torrelix.mall.weight.SexDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息页面
 * 
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	private final String BASE_URL = "https://www.shop.example/Interfaces/My/showUserInfo";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/My/modifyUserInfo";
	private final String BASE_URL3 = "https://www.shop.example/Interfaces/My/uploadMemLogo";
	/**
	 * Set to this activity in initUI and used by the bind-phone dialog callback and the photo
	 * helpers.
	 */
	private Context mContext;
	private RelativeLayout rl_head_pic;
	private RelativeLayout rl_address;
	private RelativeLayout rl_birthday;
	private RelativeLayout rl_nickname;
	private RelativeLayout rl_sex;
	private RelativeLayout rl_sign;
	private RelativeLayout rl_mark;
	private RelativeLayout rl_bind_phone;
	private RelativeLayout rl_email;
	private RelativeLayout rl_modify_password;
	private TextView tv_username;
	private TextView tv_nickname;
	private TextView tv_sex;
	private TextView tv_birthday;
	private TextView tv_phone;
	private TextView tv_sign;
	private TextView tv_address;
	private TextView tv_email;

	private ImageView iv_head_pic;
	/**
	 * Phone text from the profile. Null, or the "未绑定" (unbound) text, lets the bind-phone row open
	 * its prompt.
	 */
	private String mPhone;
	private String mEmail;

	/**
	 * Signature text from the profile or from SignActivity. It is passed back into SignActivity as
	 * its starting value.
	 */
	private String mSign;

	/**
	 * Base64 text of the cropped head picture, sent as "image" by httpRequestPhoto.
	 */
	private String mPhoto = null;

	/**
	 * Temporary file that the camera and crop steps write into. mUri points at it. Both are
	 * recreated on each head-picture tap and used by every later step of that pick.
	 */
	private File mFile;
	private Uri mUri;
	/**
	 * Set by any edit or photo step and read only by exit() to decide whether to report RESULT_OK.
	 */
	private boolean isChange = false;
	/**
	 * Square crop size handed to PhotoDialog and to both crop helpers.
	 */
	private int mCrop = 256;

	/**
	 * Head-picture update time from the server, compared with the saved "headtime" to decide
	 * whether the cached image is stale.
	 */
	private long mUnixTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_user_info, R.string.text_user_info);
	}

	@Override
	protected void onInit(Intent intent) {
		httpRequestInit();
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = UserInfoActivity.this;

		rl_head_pic = (RelativeLayout) findViewById(R.id.rl_head_pic);
		rl_head_pic.setOnClickListener(this);
		rl_address = (RelativeLayout) findViewById(R.id.rl_address);
		rl_address.setOnClickListener(this);
		rl_birthday = (RelativeLayout) findViewById(R.id.rl_birthday);
		rl_birthday.setOnClickListener(this);
		rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
		rl_nickname.setOnClickListener(this);
		rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
		rl_sex.setOnClickListener(this);
		rl_sign = (RelativeLayout) findViewById(R.id.rl_sign);
		rl_sign.setOnClickListener(this);
		rl_mark = (RelativeLayout) findViewById(R.id.rl_mark);
		rl_mark.setOnClickListener(this);
		rl_bind_phone = (RelativeLayout) findViewById(R.id.rl_bind_phone);
		rl_bind_phone.setOnClickListener(this);
		rl_email = (RelativeLayout) findViewById(R.id.rl_email);
		rl_email.setOnClickListener(this);
		rl_modify_password = (RelativeLayout) findViewById(R.id.rl_modify_password);
		rl_modify_password.setOnClickListener(this);

		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_email = (TextView) findViewById(R.id.tv_email);

		iv_head_pic = (ImageView) findViewById(R.id.iv_head_pic);

	}

	@Override
	protected void httpParamsInit(Map params, Map map) {
		// The profile is requested for the member id saved in preferences.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T t) {
		String json = ((Map<String, Object>) t).get("json").toString();
		try {
			JSONObject jsonObject = new JSONObject(json);

			tv_username.setText(jsonObject.getString("username"));
			tv_nickname.setText(jsonObject.getString("nickname"));
			tv_sex.setText(jsonObject.getString("sex"));
			tv_birthday.setText(jsonObject.getString("birthday"));

			mEmail = jsonObject.getString("email");
			if (!TextUtils.isEmpty(mEmail)) {
				tv_email.setText(mEmail);
			}

			// address_num arrives as a string and is parsed. Any positive count leaves the row
			// blank; zero shows the "去设置" (set it up) prompt.
			if (Integer.valueOf(jsonObject.getString("address_num")) > 0) {
				tv_address.setText("");
			} else {
				tv_address.setText("去设置");
			}

			mPhone = jsonObject.getString("phone");
			tv_phone.setText(mPhone);
			mUnixTime = jsonObject.getLong("member_cover_updatetime");
			mSign = jsonObject.getString("signature");
			// The signature text itself is never shown. Anything other than the "未设置" (not set)
			// placeholder is shown as "已设置" (set).
			if (!mSign.equals("未设置")) {
				tv_sign.setText("已设置");
			}

			String headtime = DataUtils.getInstance().loadPreferences("headtime");
			String id = DataUtils.getInstance().loadPreferences("id");

			String url = "https://www.shop.example/uploads/member/" + id + ".jpg";
			// The cached image is reused only when the saved time matches, for example saved
			// "1500" and server 1500. Otherwise, including when nothing is saved yet, the new time
			// is stored and the cache entry for the URL is cleared before loading. The
			// short-circuit keeps Long.valueOf from seeing an empty string.
			if (!TextUtils.isEmpty(headtime) && !TextUtils.isEmpty(headtime) && mUnixTime == Long.valueOf(headtime)) {
				ImageLoaderUtils.getInstance().displayImage(url, iv_head_pic, R.drawable.default_head, true);
			} else {
				DataUtils.getInstance().savePreferences("headtime", mUnixTime + "");
				ImageLoaderUtils.getInstance().cleanFromCache(url);// 头像已更换，清空缓存
				ImageLoaderUtils.getInstance().displayImage(
						"https://www.shop.example/uploads/member/" + id + ".jpg", iv_head_pic,
						R.drawable.default_head, true);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		Intent intent = new Intent();
		switch (id) {

		case R.id.rl_head_pic:
			// A fresh target file per tap, so the camera and crop results land where
			// onActivityResult later reads them.
			mFile = PhotoUtils.getInstance().initFile();
			mUri = Uri.fromFile(mFile);
			new PhotoDialog(this, mUri, mCrop);
			break;

		case R.id.rl_address:
			intent.setClass(this, AddressActivity.class);
			startActivityForResult(intent, 0);
			break;

		case R.id.rl_nickname:
			new NicknameDialog(this, new DialogListener() {
				public void returnActivity(Object object) {
					String nickname = object.toString();
					tv_nickname.setText(nickname);
					// The label is updated before the request is sent, and the response is not
					// checked.
					httpRequest("nickname", nickname);
				};
			});

			break;

		case R.id.rl_sex:
			new SexDialog(this, new DialogListener() {
				public void returnActivity(Object object) {
					String sex = object.toString();
					// The dialog returns "1" or "2", shown as "男" (male) or "女" (female). Other
					// values leave the label unchanged but are still sent.
					if (sex.equals("1")) {
						tv_sex.setText("男");
					} else if (sex.equals("2")) {
						tv_sex.setText("女");
					}
					httpRequest("sex", sex);
				};
			});

			break;

		case R.id.rl_birthday:
			new DateDialog(this, new DialogListener() {
				public void returnActivity(Object object) {
					String date = object.toString();
					tv_birthday.setText(date);
					httpRequest("birthday", date);
				};
			});

			break;

		case R.id.rl_bind_phone:
			// The prompt only appears when no phone is bound. Tapping an already bound number does
			// nothing.
			if (mPhone == null || mPhone.equals("未绑定")) {
				DialogStyle1 dialog = new DialogStyle1(this, "是否绑定优品帐号？", new DialogListener() {

					@Override
					public void returnActivity(Object object) {
						intent.setClass(mContext, BindPhoneActivity.class);
						if ((Boolean) object) {
							// The extra tells BindPhoneActivity which choice was made: "2" for
							// yes, "1" for no.
							intent.putExtra("extra", "2");
						} else {
							intent.putExtra("extra", "1");
						}
						startActivityForResult(intent, 0);

					}
				});

				((TextView) dialog.findViewById(R.id.tv_cancel)).setText("否");
				((TextView) dialog.findViewById(R.id.tv_sure)).setText("是");

			}

			break;
		case R.id.rl_email:
			intent.setClass(this, EmailActivity.class);
			intent.putExtra("extra", mEmail);
			startActivityForResult(intent, 0);
			break;

		case R.id.rl_modify_password:
			intent.setClass(this, PasswordActivity.class);
			startActivity(intent);
			break;

		case R.id.rl_sign:
			intent.setClass(this, SignActivity.class);
			intent.putExtra("extra", mSign);
			// Request code 4 is matched in onActivityResult to read the new signature.
			startActivityForResult(intent, 4);
			break;

		case R.id.rl_mark:
			intent.setClass(this, MarkActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * Responses to profile edits are ignored, because each caller has already changed the label
	 * before sending.
	 */
	ResponseListener mResponseListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {

		}
	};

	/**
	 * Sends one edited field. For example, choosing female posts key "sex" and value "2" with the
	 * stored member id.
	 */
	private void httpRequest(String key, String value) {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("key", key);
		params.put("value", value);
		// Set when the request is sent, not when it succeeds, so the caller is told about the
		// change either way.
		isChange = true;

		map.put("listener", mResponseListener);
		map.put("context", this);
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Sends a refresh request with empty params once a head picture has been uploaded. Its
	 * response is ignored.
	 */
	private void httpRequestRefresh() {

		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> params = new HashMap<String, Object>();

		map.put("url", "http://203.0.113.10:8080/aliyunInterface/rest/refreshObjectCaches");
		map.put("context", this);
		map.put("listener", mRefreshListener);

		MessageHandler.getInstance().submit(map, params);

	}

	ResponseListener mRefreshListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {

		}
	};

	private void httpRequestPhoto() {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("image", mPhoto);

		map.put("listener", mPhotoListener);
		map.put("context", this);
		map.put("url", BASE_URL3);
		MessageHandler.getInstance().submit(map, params);
	}

	ResponseListener mPhotoListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {
			// Runs after the upload completes, whatever the upload response holds.
			httpRequestRefresh();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, are dropped without reaching
		// super.
		if (resultCode == RESULT_OK) {
			// The crop result: the cropped picture is decoded from mUri, Base64-encoded, shown
			// immediately and uploaded.
			if (requestCode == Constants.PICK_FROM_PHOTO) {// 裁剪图片
				isChange = true;
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(mUri));
					mPhoto = PhotoUtils.getInstance().Bitmap2StrByBase64(bitmap);
					iv_head_pic.setImageBitmap(bitmap);
					httpRequestPhoto();
					// The temporary file is deleted only after mPhoto holds the encoded data, so
					// the upload no longer needs it.
					CacheCleanUtils.delete(mFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			} else if (requestCode == Constants.PICK_FROM_ALBUM) {// 打开相册
				isChange = true;
				// The picked album image is resolved to a Uri and cropped into mUri. That crop
				// returns here as PICK_FROM_PHOTO.
				Uri uri = PhotoUtils.getInstance().getUri(mContext, data);
				PhotoUtils.getInstance().cropFromAlbum(this, uri, mUri, mCrop);

			} else if (requestCode == Constants.PICK_FROM_CAMERA) {// 照相
				isChange = true;
				// The camera already wrote to mUri, so the crop reads and writes the same file.
				PhotoUtils.getInstance().cropFromCamera(this, mUri, mCrop);

			} else if (requestCode == 4) {// 签名
				// SignActivity returns the new signature in "extra". It is stored so the next
				// visit starts from it, and then sent.
				mSign = data.getStringExtra("extra");
				tv_sign.setText("已设置");
				httpRequest("signature", mSign);

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void photograph() {
		// The camera is pointed at mUri, prepared on the last head-picture tap.
		PhotoUtils.getInstance().photograph(mContext, mUri);
	}

	@Override
	public void exit() {
		// Without changes no result is set before finishing.
		if (isChange) {
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
		}
		finish();
	}

}
