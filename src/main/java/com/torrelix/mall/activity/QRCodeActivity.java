/*
 * Shows a QR code built from a fixed prefix and the stored member id, and opens the card bill
 * screen for the account passed in the "extra" extra.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.zxing.utils.QRCodeUtil;

public class QRCodeActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_qrcode;
	private TextView tv_record;
	private String HEAD = "MEGO";
	private String mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_qrcode, R.string.text_qrcode);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mAccount=getIntent().getStringExtra("extra");
		tv_record = (TextView) findViewById(R.id.tv_record);
		tv_record.setOnClickListener(this);
		
		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
		// Posted so it runs after layout, when getMeasuredWidth gives the real width used as the
		// QR size.
		iv_qrcode.post(new Runnable() {
			
			@Override
			public void run() {
				String url =  HEAD+DataUtils.getInstance().loadPreferences("id");
				// The content is the prefix plus the id, Base64-encoded with DEFAULT flags, which
				// add a trailing newline.
				Bitmap bitmap = QRCodeUtil.createQRCode(new String(Base64.encode(url.getBytes(),Base64.DEFAULT)),iv_qrcode.getMeasuredWidth(), "UTF-8", "H", "4" , Color.BLACK, Color.WHITE, null,null, (float)0.0);
				iv_qrcode.setImageBitmap(bitmap);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_record:// 购物卡账单
			// Passes the account received by this screen on to the bill screen.
			Intent intent = new Intent(mContext, CardBillActivity.class);
			intent.putExtra("extra", mAccount);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
