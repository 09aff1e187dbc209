/*
 * Shows a flash-sale screen with a header (banner, status text and countdown), a list of sale
 * goods, and up to four time-slot tabs at the bottom. A first request loads the slot list and
 * banner. httpResponseInit then takes the slot at mLastIndicator and copies its event id, time id,
 * start time, remaining seconds and status into fields. httpParams sends that event and time id,
 * and onRefresh replaces mList with the returned goods. A Timer posts to mHandler once a second to
 * count mSecKillTime down and redraw the header, and tapping a tab switches the selected slot and
 * requests again.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.RemindUtils;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.vo.SecKill;
import com.torrelix.mall.vo.SecKillRemind;
import com.torrelix.mall.vo.SecKillTime;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SecKillFragment extends BaseFragment implements View.OnClickListener {

	private final String TAG = getClass().getSimpleName();

	private List<SecKill> mList;
	private LayoutInflater mInflater;
	private PullableListView mListView;
	private CommonAdapter mListAdapter;

	private ImageView iv_banner;

	private View mView;
	private Context mContext;

	// 底部时间轴tab
	private List<LinearLayout> mLayoutList;
	private List<TextView> mTimeTextList;
	private List<TextView> mStateTextList;
	private List<SecKillTime> mTimeList;
	/**
	 * Index of the selected slot, shared by mTimeList and the three tab lists; it starts at 0, so
	 * the first response selects the first slot.
	 */
	private int mLastIndicator = 0;

	// 顶部活动状态
	private TextView tv_state, tv_left;
	private TextView tv_day_text, tv_day, tv_hour, tv_minute, tv_second;

	// 开抢提醒列表
	private List<SecKillRemind> mRemindList;

	// 请求参数
	private String mEventId;
	/**
	 * Both ids start from the launching Intent's extras and are overwritten by the first response
	 * and by each tab click before being sent as event_id and time_id.
	 */
	private String mTimeId;

	// 请求地址
	private final String BASE_URL = "https://www.shop.example/Interfaces/Seckill/index";
	private final String BASE_URL2 = "https://www.shop.example/Interfaces/Seckill/getTimeGoods";

	// 开始日期和距离活动时间
	private long mStartTime;
	/**
	 * Remaining seconds for the selected slot, lowered by one on every timer tick; mSecKillStatus
	 * 1 is treated as "not started" by setState and the adapter.
	 */
	private long mSecKillTime;
	private int mSecKillStatus;
	private Timer mTimer;

	/**
	 * Only stops the header redraw; the countdown itself keeps running while paused.
	 */
	private boolean isPause = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// initUI reads both mContext and mView, so they are assigned here before any UI setup.
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the one-second ticks so nothing more is posted to mHandler; null when initUI never
		// ran.
		if(mTimer!=null){
			mTimer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_seckill, container,false);
	}

	@Override
	public void onPause() {
		super.onPause();
		isPause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		isPause = false;
	}
	

	@Override
	protected void initUI() {
		
		// Either extra may be absent, in which case the id stays null until the first response
		// supplies one.
		mEventId = ((Activity)mContext).getIntent().getStringExtra("eventId");
		mTimeId = ((Activity)mContext).getIntent().getStringExtra("timeId");

		mList = new ArrayList<SecKill>();
		mInflater = LayoutInflater.from(mContext);
		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		
		// Binds each row from the item plus fragment state, so changing mSecKillStatus or
		// mRemindList only shows after notifyData rebinds the rows.
		mListAdapter = new CommonAdapter<SecKill>(
				mContext, mList,R.layout.item_seckill_style1) {
			@Override
			public void convert(ViewHolder holder, final SecKill item,
					int position) {

				// 已抢百分比
				int percent = item.getPercentage();
				ProgressBar progressBar = (ProgressBar) holder.getView(R.id.pb_progressbar);
				progressBar.setProgress(percent);

				// 原价
				holder.setTextObsolete(R.id.tv_price_old);

				// 商品名
				holder.setText(R.id.tv_name, item.getName());

				// 现价
				holder.setText(R.id.tv_price, "¥" + item.getEvent_price());

				// 原价
				holder.setText(R.id.tv_price_old, "¥"
						+ item.getMarket_price());

				// 图片地址
				final String url = "https://cdn.shop.example/uploads/goods/s/" + item.getCover();
				holder.setImageByUrl(R.id.iv_image, url);

				// 右侧按钮
				TextView tv_apply = (TextView) holder.getView(R.id.tv_apply);

				// 首先判断是否开始
				if (mSecKillStatus == 1) {

					// Starts at "remind me" and switches to "cancel reminder" when any stored
					// reminder id equals this item's event_goods_id.
					holder.setText(R.id.tv_apply, "提醒我");

					// 是否开始提醒
					for (SecKillRemind remind : mRemindList) {

						if (remind.getId().equals(item.getEvent_goods_id())) {

							holder.setText(R.id.tv_apply, "取消提醒");
						}
					}

					holder.setBackgroundResource(R.id.tv_apply,
							R.drawable.sharp_4dp_radius_green_solid);

					// 底部进度条
					holder.setVisible(R.id.pb_progressbar, View.GONE);
					// 开售时间
					holder.setText(R.id.tv_left, TimeUtils.getStrTime4(mStartTime)+"开售");

					// 提醒按钮：切换开抢提醒
					tv_apply.setClickable(true);
					// The tap toggles the reminder: if it is stored, it is removed and mRemindList
					// is reloaded; otherwise it is added under the "seckill" type. Both paths
					// rebind the list.
					holder.setOnClickListener(R.id.tv_apply,
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {

									for (SecKillRemind remind : mRemindList) {

										if (remind.getId().equals(item.getEvent_goods_id())) {

											RemindUtils
													.getInstance()
													.removeRemindList(
															item.getEvent_goods_id());

											mRemindList = RemindUtils
													.getInstance()
													.getRemindList();

											notifyData(mList);
											return;
										}
									}

									RemindUtils.getInstance().addRemindList(
											item, "seckill");
									notifyData(mList);
								}
							});

				} else {

					// A percentage of 100 or more marks the item sold out in grey; for example 99
					// still shows the red buy label.
					if (percent >= 100) {
						holder.setText(R.id.tv_apply, "已抢完");
						holder.setBackgroundResource(R.id.tv_apply,
								R.drawable.sharp_4dp_radius_grey_solid);
					} else {
						holder.setText(R.id.tv_apply, "去抢购");
						holder.setBackgroundResource(R.id.tv_apply,
								R.drawable.sharp_4dp_radius_red_solid);
					}

					// 底部进度条
					holder.setVisible(R.id.pb_progressbar, View.VISIBLE);
					// 已售百分比
					holder.setText(R.id.tv_left, "已售" + percent + "%");

					// Clickability is set in both branches, so a reused row does not keep the
					// state from its previous binding.
					tv_apply.setClickable(false);

				}
			}
		};

		// Inflated against the list but not attached, so the list's layout params apply when it is
		// added as a header.
		View headView = mInflater.inflate(R.layout.layout_seckill_head, mListView,false);

		mListView.addHeaderView(headView);
		mListView.setAutoLoad(false);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,long l) {
				// 位置0是头部
				if (i != 0) {
					Intent intent = new Intent(mContext, GoodsActivity.class);
					intent.putExtra("id", mList.get(i - 1).getGoods_id());
					mContext.startActivity(intent);
				}
			}
		});

		// 头部广告
		iv_banner = (ImageView) headView.findViewById(R.id.iv_banner);

		// 头部时间
		tv_day_text = (TextView) headView.findViewById(R.id.tv_day_text);
		tv_day = (TextView) headView.findViewById(R.id.tv_day);
		tv_hour = (TextView) headView.findViewById(R.id.tv_hour);
		tv_minute = (TextView) headView.findViewById(R.id.tv_minute);
		tv_second = (TextView) headView.findViewById(R.id.tv_second);

		tv_state = (TextView) headView.findViewById(R.id.tv_state);
		tv_left = (TextView) headView.findViewById(R.id.tv_left);

		// 底部布局
		mLayoutList = new ArrayList<LinearLayout>();
		// Four fixed tab slots; setTimeList makes visible only as many as the server returns.
		mLayoutList.add((LinearLayout) mView.findViewById(R.id.ll_seckill_time1));
		mLayoutList.add((LinearLayout) mView.findViewById(R.id.ll_seckill_time2));
		mLayoutList.add((LinearLayout) mView.findViewById(R.id.ll_seckill_time3));
		mLayoutList.add((LinearLayout) mView.findViewById(R.id.ll_seckill_time4));
		for (LinearLayout layout : mLayoutList) {
			layout.setOnClickListener(this);
		}

		// 底部大时间
		mTimeTextList = new ArrayList<TextView>();
		mTimeTextList.add((TextView) mView.findViewById(R.id.tv_seckill_time1));
		mTimeTextList.add((TextView) mView.findViewById(R.id.tv_seckill_time2));
		mTimeTextList.add((TextView) mView.findViewById(R.id.tv_seckill_time3));
		mTimeTextList.add((TextView) mView.findViewById(R.id.tv_seckill_time4));

		// 底部状态
		mStateTextList = new ArrayList<TextView>();
		mStateTextList.add((TextView) mView.findViewById(R.id.tv_seckill_state1));
		mStateTextList.add((TextView) mView.findViewById(R.id.tv_seckill_state2));
		mStateTextList.add((TextView) mView.findViewById(R.id.tv_seckill_state3));
		mStateTextList.add((TextView) mView.findViewById(R.id.tv_seckill_state4));
		
		// The first tick fires at once, then every 1000 ms on the Timer's thread; it only posts a
		// message so that views are touched by mHandler.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}

	
	@Override
	protected void httpParamsInit(Map params, Map map) {
		// Sends the slot-list and banner request to BASE_URL; the goods request uses BASE_URL2 in
		// httpParams.
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	 protected <T> void httpResponseInit(T t) {
		
		// The response map carries the raw body under the "json" key.
		String json = ((Map)t).get("json").toString();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			// Only code 1 is handled; any other code leaves the screen unchanged.
			if(code==1){
				JSONObject data = jsonObject.getJSONObject("data");
				Gson gson = new Gson();
				
				mTimeList = gson.fromJson(data.getString("timeList"),new TypeToken<List<SecKillTime>>() {}.getType());
				// An empty timeList would throw here, since index mLastIndicator (0 on first load)
				// is read without a size check.
				mEventId = mTimeList.get(mLastIndicator).getEvent_id();
				mTimeId = mTimeList.get(mLastIndicator).getId();
				// start_time arrives as a string, and Long.valueOf throws NumberFormatException
				// for non-numeric text, which the JSONException catch does not handle.
				mStartTime = Long.valueOf(mTimeList.get(mLastIndicator).getStart_time());
				mSecKillTime = mTimeList.get(mLastIndicator).getSeckill_time();
				mSecKillStatus = mTimeList.get(mLastIndicator).getSeckill_status();
				
				JSONObject banner = data.getJSONObject("banner");
				ImageLoaderUtils.getInstance().displayImage("https://cdn.shop.example/uploads/event/adv/"+ banner.getString("wap_adv_pic"), iv_banner,R.drawable.seckill_banner,true);
				final BaseModel baseModel = gson.fromJson(banner.toString(), BaseModel.class);
				iv_banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						StringUtils.toActivityByModel(mContext, baseModel);
					}
				});
				// Tabs and header text are filled from the fields just set, and the rows are then
				// rebound so that they follow the new status.
				setTimeList();
				setState();
				
				// Rebinds the current goods so that each row's button matches the newly loaded
				// status.
				mListAdapter.notifyData(mList);
				
				// The day fields are only made visible here; mHandler hides them once no day is left.
				Map<String, Object> secKillMap = TimeUtils.getExpireByMap(mSecKillTime*1000);
				if(secKillMap!=null && secKillMap.containsKey("day")){
					tv_day.setVisibility(View.VISIBLE);
					tv_day_text.setVisibility(View.VISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	private void setTimeList() {
		// Assumes at most four slots; a fifth entry would index past the four tab lists.
		for(int i=0;i<mTimeList.size();i++){
			mLayoutList.get(i).setVisibility(View.VISIBLE);
			mTimeTextList.get(i).setText(mTimeList.get(i).getStart());
			mStateTextList.get(i).setText(mTimeList.get(i).getStatus());
		}		
	}
	
	

	@Override
	public void httpParams(Map params, Map map) {
		// Sends the currently selected slot's ids, which are refreshed by httpResponseInit and by
		// tab clicks.
		params.put("event_id", mEventId);
		params.put("time_id", mTimeId);
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);		
	}

	@Override
 	public <T> void onRefresh(T t) {
		
		String json = ((Map)t).get("json").toString();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			if(code==1){
				String data = jsonObject.getString("data");
				// getString returns the text "null" for a JSON null, so this check skips an empty
				// data payload.
				if(!data.equals("null")){
					JSONObject dataObject = jsonObject.getJSONObject("data");
					json = dataObject.getString("seckillGoods");
					// Reminders are reloaded before binding, so each row's reminder label reflects
					// stored state.
					mRemindList = RemindUtils.getInstance().getRemindList();
					Gson gson = new Gson();
					// mList is replaced by a new list rather than filled in place, and the new
					// reference is passed to the adapter through notifyData.
					mList = gson.fromJson(json, new TypeToken<List<SecKill>>() {}.getType());
					mListAdapter.notifyData(mList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void onClick(View v) {
		// Maps the clicked tab's view id to its slot index; any other view leaves -1.
		int index = -1;
		switch (v.getId()) {
		case R.id.ll_seckill_time1:
			index = 0;
			break;
		case R.id.ll_seckill_time2:
			index = 1;
			break;
		case R.id.ll_seckill_time3:
			index = 2;
			break;
		case R.id.ll_seckill_time4:
			index = 3;
			break;
		default:
			break;
		}
		// Unknown views and a tap on the already selected tab do nothing, which avoids a redundant
		// reload.
		if (index == -1 || index == mLastIndicator)
			return;
		// Turns the previously selected tab black and the new one red.
		mTimeTextList.get(mLastIndicator).setTextColor(getResources().getColor(R.color.text_color_black));
		mStateTextList.get(mLastIndicator).setTextColor(getResources().getColor(R.color.text_color_black));		
		mTimeTextList.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
		mStateTextList.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
						
		mLastIndicator = index;
		// Copies the chosen slot's ids, start time and remaining seconds so that the next request
		// and countdown use them.
		mEventId = mTimeList.get(index).getEvent_id();
		mTimeId = mTimeList.get(index).getId();
		mStartTime = Long.valueOf(mTimeList.get(index).getStart_time());
		mSecKillTime = mTimeList.get(index).getSeckill_time();
		
		httpRequest(Constants.ACTION_PULL_INIT);
	}
	
	private void setState() {
		
		// Status 1 shows the "not started yet, please wait" text and a "time to start" label; any
		// other value shows "on sale" and a "time to end" label.
		if (mSecKillStatus == 1) {

			tv_state.setText("活动还未开始，请耐心等待");
			tv_left.setText("距开始");

		} else {

			tv_state.setText("抢购中 先下单先得哦");
			tv_left.setText("距结束");

		}
	}
	

	/**
	 * Re-reads stored reminders and rebinds the rows, for use when reminders change outside this
	 * list.
	 */
	public void refreshRemind() {

		mRemindList = RemindUtils.getInstance().getRemindList();
		mListAdapter.notifyData(mList);

	}
	
	// 每秒倒计时一次并刷新头部时间
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Decremented even while paused, so the countdown is still correct after resuming.
			mSecKillTime = mSecKillTime - 1;
			if(!isPause){
				// mSecKillTime is in seconds and getExpireByMap takes milliseconds, e.g. 90061 s
				// becomes 90061000 ms. The "day" key is optional, so only the day field is
				// guarded, and without it the day fields are hidden.
				Map<String, Object> map = TimeUtils.getExpireByMap(mSecKillTime*1000);
				if(map!=null){
					if(map.containsKey("day")){
						tv_day.setText(map.get("day").toString());
					}else{
						tv_day.setVisibility(View.GONE);
						tv_day_text.setVisibility(View.GONE);
					}
					// Hour, minute and second are read without key checks, so every non-null map
					// from getExpireByMap is expected to have them.
					tv_hour.setText(map.get("hour").toString());
					tv_minute.setText(map.get("minute").toString());
					tv_second.setText(map.get("second").toString());
				}
			}
			
		};
	};
	

}
