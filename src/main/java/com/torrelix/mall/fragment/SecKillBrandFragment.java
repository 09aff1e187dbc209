/*
 * Displays a brand flash-sale page: a header with a banner, state text and a countdown, above a
 * list in which each brand row shows up to three goods. onRefresh decodes the server response into
 * the brand list plus the event start time, remaining seconds and status, then fills the header. A
 * Timer started in initUI posts a message every second to mHandler, which lowers the shared
 * remaining-seconds count and redraws the countdown unless the fragment is paused. onDestroy
 * cancels that timer. Clicks on a brand image or on a goods slot open the matching detail
 * activity.
 */
package com.torrelix.mall.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.SecKillBrandActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.vo.BaseModel;
import com.torrelix.mall.vo.SecKill;
import com.torrelix.mall.vo.SecKillBrand;
import com.torrelix.mall.vo.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SecKillBrandFragment extends BaseFragment {

	private View mView;
	private Context mContext;
	private LayoutInflater mInflater;
	private ListView mListView;
	private List<SecKillBrand> mList;
	private CommonAdapter mListAdapter;
	private final String TAG = this.getClass().getSimpleName(); 
	private ImageView iv_banner;
	private TextView tv_day,tv_hour,tv_minute,tv_second;
	private TextView tv_state,tv_left,tv_day_text;
	private Timer mTimer;
	/**
	 * Set by onPause and cleared by onResume. While it is true, ticks still count down, but the
	 * countdown views are not redrawn.
	 */
	private boolean isPause = false;
	private long mStartTime;
	/**
	 * These three are filled by onRefresh from event_info. mSecKillTime holds remaining seconds
	 * and is decremented by mHandler on each tick, so the values forwarded on a click reflect that
	 * moment.
	 */
	private long mSecKillTime;
	private int mSecKillStatus;

	public SecKillBrandFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_seckill_brand, container,
				false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops the once-per-second task, so no further messages reach mHandler.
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
	protected void initUI() {
		mList = new ArrayList<SecKillBrand>();
		mInflater = LayoutInflater.from(mContext);
		mListView = (ListView) mView.findViewById(R.id.lv_listview);
		// Each row binds the brand picture, which opens SecKillBrandActivity, and three fixed
		// goods slots that setItem fills for indexes 0, 1 and 2.
		mListAdapter = new CommonAdapter<SecKillBrand>(mContext, mList,R.layout.item_seckill_style2) {

			@Override
			public void convert(ViewHolder holder, SecKillBrand obj,
					final int position) {
				// 初始化布局
				holder.setImageByUrl(R.id.iv_image, "https://cdn.mall.example/uploads/event/" + obj.getWap_tpl_pic());
				holder.setOnClickListener(R.id.iv_image, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,SecKillBrandActivity.class);
						// mSecKillTime is read when the click happens, so the brand page receives
						// the already counted-down value, not the value from the last response.
						intent.putExtra("extra", mList.get(position));
						intent.putExtra("startTime", mStartTime);
						intent.putExtra("secKillTime", mSecKillTime);
						intent.putExtra("secKillStatus", mSecKillStatus);
						startActivity(intent);
					}
				});

				List<SecKill> list = obj.getGoods();
				setItem(holder, list, 0, R.id.ll_goods1, R.id.pb_left1, R.id.iv_image1, R.id.tv_price1, R.id.tv_old_price1);
				setItem(holder, list, 1, R.id.ll_goods2, R.id.pb_left2, R.id.iv_image2, R.id.tv_price2, R.id.tv_old_price2);
				setItem(holder, list, 2, R.id.ll_goods3, R.id.pb_left3, R.id.iv_image3, R.id.tv_price3, R.id.tv_old_price3);
			}

		};
		// The countdown views live in a list header, so they scroll with the rows. The header is
		// added before setAdapter is called.
		View headView = mInflater.inflate(R.layout.layout_seckill_head,mListView,false);
		mListView.addHeaderView(headView);
		mListView.setAdapter(mListAdapter);
		iv_banner = (ImageView) headView.findViewById(R.id.iv_banner);
		tv_day_text = (TextView) headView.findViewById(R.id.tv_day_text);
		tv_day = (TextView) headView.findViewById(R.id.tv_day);
		tv_hour = (TextView) headView.findViewById(R.id.tv_hour);
		tv_minute = (TextView) headView.findViewById(R.id.tv_minute);
		tv_second = (TextView) headView.findViewById(R.id.tv_second);
		tv_state = (TextView) headView.findViewById(R.id.tv_state);
		tv_left = (TextView) headView.findViewById(R.id.tv_left);
		// With a delay of 0 and a period of 1000 ms, the first tick fires at once and then once
		// per second on the Timer's own thread. mHandler, bound to the thread that constructed the
		// fragment, applies the view updates.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 1000);
	}

	// Counts the remaining seconds down once per timer tick
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		 
			// The count drops before the pause check, so time keeps elapsing while paused and the
			// display catches up on the first tick after resume.
			mSecKillTime--;
			if(isPause) return;
			// Seconds are converted to milliseconds, so 3725 s becomes 3725000 ms. A null map ends
			// the update. The day view is only touched when the map has a day key, while hour,
			// minute and second are read unconditionally.
			Map<String, Object> map = TimeUtils.getExpireByMap((mSecKillTime * 1000));
			if(map == null) return;
			if(map.containsKey("day")){
				tv_day.setText(map.get("day").toString());
			}
			tv_hour.setText(map.get("hour").toString());
			tv_minute.setText(map.get("minute").toString());
			tv_second.setText(map.get("second").toString());
		}
	};

	private final String BASE_URL = "https://www.mall.example/Interfaces/Seckill/brandSeckillIndex";
	@Override
	public void httpParams(Map params, Map map) {
		// Request parameters are forwarded unchanged, together with this fragment's endpoint.
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	public <T> void onRefresh(T obj) {
		Map map = (Map<String, String>) obj;
		String json = map.get("json").toString();
		try {
			JSONObject result = new JSONObject(json);
			// Only a code of 1 is handled; any other code leaves the list and the header as they
			// were.
			if(result.getInt("code") == 1){
				 JSONObject data = result.getJSONObject("data");
				 JSONObject brandSeckill = data.getJSONObject("brandSeckill");
				 Gson gson = new Gson();
				 mList = gson.fromJson(brandSeckill.getString("tpl"), new TypeToken<List<SecKillBrand>>(){}.getType());
				 mListAdapter.notifyData(mList);
				 
				 JSONObject event_info = brandSeckill.getJSONObject("event_info");
				 // start_time is read as a string and parsed, while seckill_time and
				 // seckill_status are read as numbers.
				 mStartTime = Long.valueOf(event_info.getString("start_time"));
				 mSecKillTime = event_info.getLong("seckill_time");
				 mSecKillStatus = event_info.getInt("seckill_status");
				 
				 // A JSON null banner comes back from getString as the text null, which hides the
				 // banner. Otherwise the image loads, and a click routes through the banner
				 // decoded as a BaseModel.
				 if(!brandSeckill.getString("banner").equals("null")){
					 JSONObject banner = brandSeckill.getJSONObject("banner");
					 ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/event/adv/" + banner.getString("wap_adv_pic"), iv_banner);
					 final BaseModel model = gson.fromJson(banner.toString(), BaseModel.class);
					 iv_banner.setOnClickListener(new View.OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 StringUtils.toActivityByModel(mContext, model);
						 }
					 });
				 }else{
					 iv_banner.setVisibility(View.GONE);
				 }
				 
				 setState();

				 loaded(true);
				 
				 // The day views are shown only when the remaining time yields a day key. Nothing
				 // in this class hides them again.
				 Map<String, Object> secKillMap = TimeUtils.getExpireByMap(mSecKillTime * 1000);
				 if(secKillMap == null) return;
				 // 只有时间大于1天时，才显示天
				if (secKillMap.containsKey("day")) {
					tv_day.setVisibility(View.VISIBLE);
					tv_day_text.setVisibility(View.VISIBLE);
				} 
				 
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills goods slot i from list, or makes the slot INVISIBLE when the list has no such index,
	 * which keeps its space. Progress is buy_num times 100 divided by goods_num, truncated: 30
	 * sold of 120 gives 3000 / 120 = 25.
	 */
	private void setItem(ViewHolder holder,final List<SecKill> list,final int i,int resId,int progress,int image,int price,int oldPrice){
		if(i+1 <= list.size()){
			double num = Double.valueOf(list.get(i).getBuy_num().toString())*100;
			float allNum = Float.valueOf(list.get(i).getGoods_num());
			int percent = (int)(num/allNum);
			ProgressBar progressBar = (ProgressBar) holder.getView(progress);
			progressBar.setProgress(percent);
			
			holder.setTextObsolete(oldPrice);
			holder.setText(price, "\u00a5" + list.get(i).getEvent_price());
			holder.setText(oldPrice, "\u00a5" + list.get(i).getMarket_price());
			holder.setImageByUrl(image, "https://cdn.mall.example/uploads/goods/s/" + list.get(i).getCover());
			holder.setVisible(resId, View.VISIBLE);
			holder.setOnClickListener(resId, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,GoodsActivity.class);
					// list and i are final, so the listener looks up this slot's goods entry when
					// it is clicked.
					intent.putExtra("id", list.get(i).getGoods_id());
					mContext.startActivity(intent);
				}
			});
		}else{
			holder.setVisible(resId, View.INVISIBLE);
		}
		
	
	}
	
	private void setState(){
		// Status 1 selects the first text pair; every other value selects the second.
		if(mSecKillStatus == 1){ // 即将开始
			tv_state.setText("\u6d3b\u52a8\u8fd8\u672a\u5f00\u59cb\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85");
			tv_left.setText("\u8ddd\u5f00\u59cb");
		}else{ // 开始
			tv_state.setText("\u62a2\u8d2d\u4e2d \u5148\u4e0b\u5355\u5148\u5f97\u54e6");
			tv_left.setText("\u8ddd\u7ed3\u675f");
		}
	}
}
