/*
 * Shows one brand's flash-sale session, using the brand, start time, remaining seconds and status
 * passed in the launching Intent. httpParams submits the goods request through MessageHandler, and
 * onRefresh parses the JSON reply into mList, redraws the rows and sets the header labels. A Timer
 * sends an empty message to mHandler every second. The handler counts mSecKillTime down and
 * redraws the day, hour, minute and second views unless the screen is paused. When mSecKillStatus
 * is 1, each row lets the user toggle a reminder stored in RemindUtils. Otherwise each row shows
 * how much has sold.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableScrollView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.RemindUtils;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.SecKill;
import com.torrelix.mall.vo.SecKillBrand;
import com.torrelix.mall.vo.SecKillRemind;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专场系列详细活动
 * 
 */
public class SecKillBrandActivity extends BaseActivity {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext;
	private PullableScrollView mScrollView;
	private List<SecKill> mList;
	private List<SecKillRemind> mRemindList;
	private CommonAdapter mListAdapter;
	private ListView mListView;
	private TextView tv_day_text;
	private TextView tv_day;
	private TextView tv_hour;
	private TextView tv_minute;
	private TextView tv_second;
	private TextView tv_state;
	private TextView tv_left;
	private LinearLayout ll_background;
	private SecKillBrand mSecKillBrand;
	/**
	 * Sale start time, formatted by TimeUtils.getStrTime4 into the "开售" label of not-yet-started
	 * rows.
	 */
	private long mStartTime;
	/**
	 * Remaining countdown in seconds. It is multiplied by 1000 before each call to getExpireByMap
	 * and goes down by one on every timer tick.
	 */
	private long mSecKillTime;
	/**
	 * Only the value 1 is treated as "not started", which is also the default when the extra is
	 * missing. Any other value is treated as in progress.
	 */
	private int mSecKillStatus;
	private Timer mTimer;
	private ImageView iv_banner;
	/**
	 * Toggled by onPause and onResume. While it is true the handler skips redrawing, but it still
	 * counts mSecKillTime down.
	 */
	private boolean isPause = false;
	private final String BASE_URL = "https://www.mall.example/Interfaces/Seckill/getBrandSeckillGoods";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_seckill_brand, R.string.text_seckill_brand);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the once-a-second task so no further messages reach mHandler after the activity is
		// gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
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
	protected void onInit(Intent intent) {
		// 从提醒列表返回: 刷新按钮
		mListAdapter.notifyData(mList);
	}

	@Override
	protected void initMenu(List<Integer> list) {
		// The incoming list is replaced by a new one holding only the reminder menu id, and that
		// list is passed to the base class.
		list = new ArrayList<>();
		list.add(R.id.tv_seckill_remind);
		super.initMenu(list);
	}

	@Override
	protected void initUI() {
		mContext = this;

		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setTextColor(getResources().getColor(R.color.text_color_red));

		// These extras must be read before the adapter is built and before httpParams runs,
		// because both read the brand, the time values and the status.
		mSecKillBrand = (SecKillBrand) getIntent().getSerializableExtra("extra");
		mStartTime = getIntent().getLongExtra("startTime", 0);
		mSecKillTime = getIntent().getLongExtra("secKillTime", 0);
		mSecKillStatus = getIntent().getIntExtra("secKillStatus", 1);
		mRemindList = RemindUtils.getInstance().getRemindList();

		super.initUI();

		mScrollView = (PullableScrollView) findViewById(R.id.sv_scrollview);

		mList = new ArrayList<>();
		mListView = (ListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<SecKill>(mContext, mList,
				R.layout.item_seckill_style3) {
				@Override
				public void convert(ViewHolder holder, final SecKill item, int position) {
					// The percentage drives the progress bar and the sold label. For example, 42
					// gives "已售42%" and a red "去抢购" button, while 100 or more gives a grey "已抢完"
					// button.
					int percent = item.getPercentage();
					ProgressBar progressBar = (ProgressBar) holder.getView(R.id.pb_progressbar);
					progressBar.setProgress(percent);

					// 原价
					holder.setTextObsolete(R.id.tv_price_old);

					// 秒杀商品信息
					holder.setText(R.id.tv_name, item.getName());
					holder.setText(R.id.tv_price, "¥" + item.getEvent_price());
					holder.setText(R.id.tv_price_old, "¥" + item.getMarket_price());
					holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/goods/s/" + item.getCover());
					final TextView tv_apply = (TextView) holder.getView(R.id.tv_apply);
					// The label starts as "提醒我" and switches to "取消提醒" if any saved reminder's id
					// equals this row's event_goods_id.
					if (mSecKillStatus == 1) {
						holder.setText(R.id.tv_apply, "提醒我");
						for (SecKillRemind remind : mRemindList) {
							if (remind.getId().equals(item.getEvent_goods_id())) {
								holder.setText(R.id.tv_apply, "取消提醒");
							}
						}
						holder.setBackgroundResource(R.id.tv_apply, R.drawable.sharp_4dp_radius_green_solid);
						holder.setVisible(R.id.pb_progressbar, View.GONE);
						holder.setText(R.id.tv_left, TimeUtils.getStrTime4(mStartTime) + "开售");

						// Clickability is set in both branches, so a row's button always matches
						// the current status.
						tv_apply.setClickable(true);
						holder.setOnClickListener(R.id.tv_apply, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A click removes the matching reminder, re-reads the list and
								// returns. If no reminder matches, it adds one with the brand
								// remind type. In both cases notifyData redraws every row so the
								// labels flip.
								for (SecKillRemind remind : mRemindList) {
									if (remind.getId().equals(item.getEvent_goods_id())) {
										RemindUtils.getInstance().removeRemindList(item.getEvent_goods_id());
										mRemindList = RemindUtils.getInstance().getRemindList();
										notifyData(mList);
										return;
									}
								}

								RemindUtils.getInstance().addRemindList(item, Constants.SECKILL_REMIND_BRAND);
								notifyData(mList);
								}
							});
					}
					else {
						if (percent >= 100) {
							holder.setText(R.id.tv_apply, "已抢完");
							holder.setBackgroundResource(R.id.tv_apply, R.drawable.sharp_4dp_radius_grey_solid);
						}
						else {
							holder.setText(R.id.tv_apply, "去抢购");
							holder.setBackgroundResource(R.id.tv_apply, R.drawable.sharp_4dp_radius_red_solid);
						}
						holder.setVisible(R.id.pb_progressbar, View.VISIBLE);
						holder.setText(R.id.tv_left, "已售" + percent + "%");

						tv_apply.setClickable(false);
					}
					}
				};
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, GoodsActivity.class);
				// Position indexes the current mList, which onRefresh replaces when the reply
				// arrives.
				intent.putExtra("id", mList.get(position).getGoods_id());
				startActivity(intent);
				}
			});

		mScrollView.setAutoLoad(false);

		iv_banner = (ImageView) findViewById(R.id.iv_banner);
		tv_day_text = (TextView) findViewById(R.id.tv_day_text);
		tv_day = (TextView) findViewById(R.id.tv_day);
		tv_hour = (TextView) findViewById(R.id.tv_hour);
		tv_minute = (TextView) findViewById(R.id.tv_minute);
		tv_second = (TextView) findViewById(R.id.tv_second);
		tv_state = (TextView) findViewById(R.id.tv_state);
		tv_left = (TextView) findViewById(R.id.tv_left);
		ll_background = (LinearLayout) findViewById(R.id.ll_background);

		// Color.parseColor throws IllegalArgumentException if the brand's bg_color string is not a
		// valid colour.
		ll_background.setBackgroundColor(Color.parseColor(mSecKillBrand.getBg_color()));
		// 秒杀倒计时
		Map<String, Object> secKillMap = TimeUtils.getExpireByMap(mSecKillTime * 1000);
		// This first computation only reveals the day views when a "day" key is present. The
		// numbers are written by the timer's first tick, which has zero delay.
		if (secKillMap != null && secKillMap.containsKey("day")) {
			tv_day.setVisibility(View.VISIBLE);
			tv_day_text.setVisibility(View.VISIBLE);
		}
		ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/event/"
			+ mSecKillBrand.getWap_tpl_pic(), iv_banner);

		iv_banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StringUtils.toActivityByModel(mContext, mSecKillBrand);
				}
			});

		mTimer = new Timer();
		// The timer thread only posts a message, so all view updates happen in mHandler on the
		// thread that created it.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				}
			}, 0, 1000);
	}

	@Override
	public void httpParams(Map params, Map map) {
		// The brand's tpl_id and event_id select the goods, and the url travels in the map beside
		// the params.
		params.put("tpl_id", mSecKillBrand.getTpl_id());
		params.put("event_id", mSecKillBrand.getEvent_id());
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	public <T> void onRefresh(T t) {
		// The result is expected to be a Map whose "json" entry holds the raw reply text.
		String json = ((Map) t).get("json").toString();
		try {
			JSONObject jsonObject = new JSONObject(json);
			int code = jsonObject.getInt("code");
			// Any code other than 1 leaves the list and labels as they were and does not call
			// loaded.
			if (code != 1) {
				return;
			}

			JSONObject data = jsonObject.getJSONObject("data");

			Gson gson = new Gson();
			// mList is replaced, not filled, so the adapter is handed the new list right after.
			mList = gson.fromJson(data.getString("seckillGoods"), new TypeToken<List<SecKill>>() {
			}.getType());

			// 刷新列表数据
			mListAdapter.notifyData(mList);
			setState();
			// 设置刷新状态
			loaded(true);
		} catch (JSONException e) {
			// A malformed reply is only printed, so the screen keeps its previous data.
			e.printStackTrace();
		}
	}

	private void setState() {
		// Status 1 labels the countdown as time until the sale starts. Any other status labels it
		// as time until the sale ends.
		if (mSecKillStatus == 1) {
			tv_state.setText("活动还未开始，请耐心等待");
			tv_left.setText("距开始");
		}
		else {
			tv_state.setText("抢购中 先下单先得哦");
			tv_left.setText("距结束");
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The decrement happens before the pause check, so the countdown keeps pace even while
			// nothing is drawn.
			mSecKillTime--;
			if (isPause) {
				return;
			}
			Map<String, Object> map = TimeUtils.getExpireByMap(mSecKillTime * 1000);
			// A null map leaves the previous digits on screen.
			if (map == null) {
				return;
			}

			// 秒杀倒计时
			if (map.containsKey("day")) {
				// The day value is written only when the map has it. Hour, minute and second are
				// read unconditionally.
				tv_day.setText(map.get("day").toString());
			}
			tv_hour.setText(map.get("hour").toString());
			tv_minute.setText(map.get("minute").toString());
			tv_second.setText(map.get("second").toString());
			}
		};
}
