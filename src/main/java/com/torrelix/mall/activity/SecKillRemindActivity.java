/*
 * Lists the saved flash-sale reminders held by RemindUtils, showing each one's time, name, prices
 * and image. Each row's cancel button asks for confirmation in DialogStyle1. On confirmation the
 * reminder is removed, the list is re-read and redrawn, and the empty label is shown when nothing
 * is left. Tapping a row opens GoodsActivity for that goods id, and leaving always returns
 * RESULT_OK to the caller.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.utils.RemindUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.SecKillRemind;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.DialogStyle1;

import java.util.List;

/**
 * 秒杀提醒活动
 * 
 */
public class SecKillRemindActivity extends BaseActivity {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private List<SecKillRemind> mList;
	private CommonAdapter mListAdapter;
	private ListView mListView;
	private TextView tv_no_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_seckill_remind, R.string.text_seckill_remind);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;

		// The list is taken from RemindUtils once here and is re-read only after a removal.
		mList = RemindUtils.getInstance().getRemindList();

		mListView = (ListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<SecKillRemind>(this, mList,
				R.layout.item_seckill_remind) {
				@Override
				public void convert(ViewHolder holder, final SecKillRemind item, int position) {
					// 原价
					holder.setTextObsolete(R.id.tv_price_old);

					// 秒杀商品信息
					holder.setText(R.id.tv_time, TimeUtils.getStrTime2(Long.valueOf(item.getTime())));
					holder.setText(R.id.tv_name, item.getName());
					holder.setText(R.id.tv_price, "¥" + item.getPrice());
					holder.setText(R.id.tv_price_old, "¥" + item.getOld_price());
					holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/goods/s/" + item.getCover());
					holder.setOnClickListener(R.id.tv_apply, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new DialogStyle1(mContext, "确定取消该提醒?",
								new DialogListener() {
								@Override
								public void returnActivity(Object object) {
									// The dialog passes a Boolean, and only true (confirm) removes
									// the reminder.
									if ((boolean) object) {
										RemindUtils.getInstance().removeRemindList(item.getId());
										// The list is fetched again after removal, so row
										// positions used by the item click match what is on
										// screen.
										mList = RemindUtils.getInstance().getRemindList();
										mListAdapter.notifyData(mList);

										// The empty label is shown once the last reminder goes.
										// Nothing in this class hides it again.
										if (mList.size() <= 0) {
											tv_no_data.setVisibility(View.VISIBLE);
										}
									}
									}
								});
							}
						});
					}
				};
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, GoodsActivity.class);
				intent.putExtra("id", mList.get(position).getGoods_id());
				startActivity(intent);
				}
			});

		// The dialog callback runs only after a click, by which time this field has been assigned.
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
		if (mList.size() <= 0) {
			tv_no_data.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void exit() {
		// RESULT_OK is returned on every exit, whether or not anything was removed.
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
