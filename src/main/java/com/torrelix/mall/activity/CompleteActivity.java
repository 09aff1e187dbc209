/*
 * Order-complete screen whose three buttons each open an order screen and close this one; the back
 * action also goes to the order list.
 */
package com.torrelix.mall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrelix.mall.R;

import java.util.ArrayList;
import java.util.List;

public class CompleteActivity extends BaseActivity implements View.OnClickListener {
	
	private final String TAG = getClass().getSimpleName();
	private TextView tv_apply, tv_continue, tv_order_details;
	private String mOrderSn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.layout.activity_complete, R.string.text_complete);
	}

	@Override
	protected void initUI() {
		super.initUI();
		// Order number from the extra named extra, passed on to the details screen.
		mOrderSn = this.getIntent().getStringExtra("extra");
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		tv_continue = (TextView) findViewById(R.id.tv_continue);
		tv_continue.setOnClickListener(this);
		tv_order_details = (TextView) findViewById(R.id.tv_order_details);
		tv_order_details.setOnClickListener(this);
	}

	@Override
	protected void initMenu(List<Integer> menuBean) {
		List<Integer> list = new ArrayList<Integer>();
		list.add(R.id.tv_message);
		list.add(R.id.tv_search);
		list.add(R.id.tv_share);
		
		super.initMenu(list);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		// Each branch finishes this screen after starting the next: tv_apply opens order tab 2,
		// tv_continue tab 1, and tv_order_details the details for mOrderSn.
		switch (id) {
		case R.id.tv_apply:
			intent.setClass(this, OrderListActivity.class);
			intent.putExtra("index", 2);
			startActivity(intent);
			this.finish();
			break;
		case R.id.tv_continue:
			intent.setClass(this, OrderListActivity.class);
			intent.putExtra("index", 1);
			startActivity(intent);
			this.finish();
			break;
		case R.id.tv_order_details:
			intent.setClass(this, OrderDetailsActivity.class);
			intent.putExtra("extra", mOrderSn);
			startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void exit() {
		Intent intent = new Intent(this, OrderListActivity.class);
		intent.putExtra("index", 1);
		startActivity(intent);
		this.finish();
	}
	
}
