/*
 * Runs a scan-to-pay transfer. The scanned recipient id arrives as the "extra" intent string. A
 * first request returns the recipient's name, type and picture along with the payer's card and
 * balance. A second request creates a payment order, and its order number and signature go to
 * TransferDialog. The transfer button stays non-clickable until the first request succeeds, and it
 * is disabled again while an order request is in flight. If no member id is stored, LoginActivity
 * is started first. The isLogin flag, cleared on pause, then makes onResume either close the page
 * or repeat the recipient request.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.weight.TransferDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码转帐页面
 *
 */
public class TransferActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Starts true so the first onResume does nothing extra. onPause clears it, so every later
	 * resume re-checks whether a member id is stored.
	 */
	private boolean isLogin = true;
	private final String BASE_URL = "https://www.shop.example/Interfaces/PaymentTransfer/sweepCode";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/PaymentTransfer/createPayOrder";
	private TextView tv_apply;
	private EditText et_amount;
	private EditText et_remarks;
	private TextView tv_name;
	private TextView tv_type;
	private TextView tv_balance;
	private ImageView iv_head_pic;
	/**
	 * Raw text from the amount field, kept after validation so the order callback can pass the
	 * same value to TransferDialog.
	 */
	private String mAmount;
	/**
	 * Payer balance string from the recipient request. It stays null until that request succeeds,
	 * which is why ordering is gated on it.
	 */
	private String mBalance;
	/**
	 * Scanned recipient member id, sent as member_id_to in both requests and passed on to
	 * TransferDialog.
	 */
	private String mCode;
	private String mName;
	private String mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_transfer, R.string.text_transfer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reached only after a pause, such as coming back from LoginActivity. Without a stored id
		// the user did not log in, so the page closes.
		if (!isLogin) {
			if (StringUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
				finish();
			} else {
				httpRequestScan();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isLogin = false;
	}

	@Override
	protected void initUI() {
		super.initUI();

		mCode = getIntent().getStringExtra("extra");

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_type = (TextView) findViewById(R.id.tv_type);
		tv_balance = (TextView) findViewById(R.id.tv_balance);

		tv_apply = (TextView) findViewById(R.id.tv_apply);
		et_amount = (EditText) findViewById(R.id.et_amount);
		et_remarks = (EditText) findViewById(R.id.et_remarks);
		iv_head_pic = (ImageView) findViewById(R.id.iv_head_pic);

		// An empty stored id means not logged in. The recipient request is then deferred to
		// onResume after the login page returns.
		if (StringUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))) {
			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivityForResult(intent, 0);
		} else {
			httpRequestScan();
		}

		tv_apply.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so this call must come after it to keep the
		// button inert until a balance is loaded.
		tv_apply.setClickable(false);// 取得余额后才可转账
		et_amount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			// 限制金额最多两位小数
			@Override
			public void afterTextChanged(Editable edt) {
				String temp = edt.toString();
				if (!StringUtils.isEmpty(temp)) {
					if (temp.contains(".")) {
						int posDot = temp.indexOf(".");
						// Counts the digits after the dot. For "1.234": posDot is 1 and 5 - 1 - 1
						// = 3, so the character at index 4 is removed, giving "1.23". The edit
						// re-fires this watcher, so pasted longer fractions are trimmed one digit
						// per pass.
						if (temp.length() - posDot - 1 > 2) {
							edt.delete(posDot + 3, posDot + 4);
						}
					}
				}
			}
		});

	}

	/**
	 * 获取扫码转账结果
	 */
	private void httpRequestScan() {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();

		// The stored member id is the payer and the scanned code is the payee.
		params.put("member_id_from", DataUtils.getInstance().loadPreferences("id"));
		params.put("member_id_to", mCode);

		map.put("url", BASE_URL);
		map.put("context", mContext);
		map.put("listener", mTransferListener);

		MessageHandler.getInstance().submit(map, params);

	}

	/**
	 * 获取扫码转账结果回调
	 */
	ResponseListener mTransferListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {
			if (object != null) {
				String json = ((Map<String, Object>) object).get("json").toString();

				try {
					JSONObject jsonObject = new JSONObject(json);
					// Any code other than 1 shows the server's msg and closes the page, because
					// there is no recipient to pay.
					if (jsonObject.getInt("code") == 1) {// 操作成功
						JSONObject data = jsonObject.getJSONObject("data");

						mAccount = data.getString("from_card");
						mName = data.getString("to_name");
						tv_name.setText(mName);
						mBalance = data.getString("from_money");
						tv_balance.setText("余额:¥" + mBalance);
						tv_type.setText(data.getString("to_type"));
						// Ordering is enabled only here, once mBalance holds a value.
						tv_apply.setClickable(true);

						ImageLoaderUtils.getInstance().displayImage(data.getString("to_img"), iv_head_pic,
								R.drawable.default_head, true);

					} else {
						ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT);
						finish();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tv_apply:
			httpRequestOrder();
			break;

		default:
			break;
		}

	}

	/**
	 * 创建订单
	 */
	private void httpRequestOrder() {

		mAmount = et_amount.getText().toString();
		if (StringUtils.isEmpty(mAmount)) {
			ToastUtils.getInstance().showToast(mContext, "请输入金额", Toast.LENGTH_SHORT);
		} else if (mAmount.equals(".") || Float.valueOf(mAmount) <= 0) {
			ToastUtils.getInstance().showToast(mContext, "请输入金额", Toast.LENGTH_SHORT);
		} else if (Float.valueOf(mBalance) < Float.valueOf(mAmount)) {
			ToastUtils.getInstance().showToast(mContext, "你的余额不足", Toast.LENGTH_SHORT);
		} else {

			// Blocks repeat taps while the order request is pending. mOrderListener turns the
			// button back on.
			tv_apply.setClickable(false);

			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> map = new HashMap<String, Object>();

			params.put("member_id_from", DataUtils.getInstance().loadPreferences("id"));
			params.put("member_id_to", mCode);
			params.put("order_amount", mAmount);
			String remarks = et_remarks.getText().toString();
			// descr is sent only when remarks were typed.
			if (!StringUtils.isEmpty(remarks)) {
				params.put("descr", remarks);
			}

			map.put("url", BASE_URL2);
			map.put("context", mContext);
			map.put("listener", mOrderListener);

			MessageHandler.getInstance().submit(map, params);

		}

	}

	/**
	 * 创建订单回调
	 */
	ResponseListener mOrderListener = new ResponseListener() {

		@Override
		public void onResponse(Object object) {
			// Re-enabled before the response is examined, so a null or failed response still lets
			// the user retry.
			tv_apply.setClickable(true);

			if (object != null) {
				String json = ((Map<String, Object>) object).get("json").toString();

				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("code") == 1) {// 操作成功
						JSONObject data = jsonObject.getJSONObject("data");
						// The dialog receives the server's order_sn and sign, the recipient id and
						// name, the typed amount and the payer's card from the first request.
						new TransferDialog(mContext, data.getString("order_sn"), mCode, data.getString("sign"), mName,
								mAmount, mAccount, new DialogListener() {

									@Override
									public void returnActivity(Object object) {
										// A true result from the dialog closes this page through
										// exit().
										if ((Boolean) object) {
											exit();
										}
									}
								});
					} else {
						ToastUtils.getInstance().showToast(mContext, jsonObject.getString("msg"),
								Toast.LENGTH_SHORT);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
	};

}
