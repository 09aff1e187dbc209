/*
 * Shows a finished transfer. The payee name, amount and order number arrive as intent extras. The
 * order number is shown as text and also drawn as a barcode sized to its image view. The single
 * button just closes the page.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.zxing.utils.QRCodeUtil;

/**
 * 扫码转帐结果页面
 *
 */
public class TransferResultActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_apply;
	private TextView tv_name;
	private TextView tv_amount;
	private TextView tv_barcode_text;
	private ImageView iv_barcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_transfer_result, R.string.text_transfer);
	}

	@Override
	protected void initUI() {
		super.initUI();

		String name = getIntent().getStringExtra("name");
		String orderSn = getIntent().getStringExtra("orderSn");
		String amountStr = getIntent().getStringExtra("amount");

		// A missing or empty amount extra is shown as a formatted 0. A non-numeric string would
		// make Float.valueOf throw.
		float amount = 0;
		if (!StringUtils.isEmpty(amountStr)) {
			amount = Float.valueOf(amountStr);
		}
		amountStr = StringUtils.float00(amount);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText(name);
		tv_amount = (TextView) findViewById(R.id.tv_amount);
		tv_amount.setText(amountStr);

		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);

		tv_barcode_text = (TextView) findViewById(R.id.tv_barcode_text);
		tv_barcode_text.setText(orderSn);

		iv_barcode = (ImageView) findViewById(R.id.iv_barcode);
		// 等视图测量完成后再按实际尺寸生成条码
		iv_barcode.post(new Runnable() {

			@Override
			public void run() {

				// getMeasuredWidth and getMeasuredHeight return 0 before layout. Running inside
				// post lets the barcode bitmap be generated at the view's real pixel size.
				iv_barcode.setImageBitmap(QRCodeUtil.creatBarcode(orderSn, iv_barcode.getMeasuredWidth(),
						iv_barcode.getMeasuredHeight()));
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.tv_apply:
			// Only closes this page; nothing is returned to the caller.
			finish();
			break;

		default:
			break;
		}
	}
}
