/*
 * Shows one shop's page as a pullable list whose header holds the shop logo, three tabs (goods,
 * home, activity) and a sort bar. Each tab swaps its own row list into one multi-layout adapter.
 * Goods rows come from a request keyed by shop id and a sort code and are grouped two goods per
 * row. The home list is built from the shop-info response as a follow row followed by one row per
 * goods class. The activity tab shows either the activity list or a single placeholder row,
 * depending on a flag set by a separate request, and the sort bar moves between the header and a
 * fixed top container as the list scrolls.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.adapter.GuessAdapter2;
import com.torrelix.mall.adapter.MultipleAdapter;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the tabs and the sort and recommend links, and for vertical scroll offsets
 * from the pullable list view.
 */
public class ShopActivity extends BaseActivity implements OnClickListener,
		OnScrollYListener {

	private final String TAG = this.getClass().getSimpleName();

	private Context mContext;
	/**
	 * Row list currently shown; it is reassigned to one of the tab lists, or to a temporary
	 * placeholder list, and then passed to the adapter with notifyData.
	 */
	private List<Shop> mList;
	/**
	 * Goods tab rows, each a layout-type-2 Shop carrying one or two goods; recreated by onRefresh
	 * and appended to by onLoadMore.
	 */
	private List<Shop> mGoodsList;
	/**
	 * Home tab rows: index 0 is the follow row (type 0) and the rest are goods classes (type 1);
	 * mConcernListener writes the follow state into index 0.
	 */
	private List<Shop> mHomeList;
	private List<Shop> mActivityList;

	/**
	 * Shop id from the launching intent's "extra"; it goes into image paths, every request and the
	 * extras passed to child screens.
	 */
	private String mShopId;

	private EditText et_search;
	private PullableListView mListView;
	private MultipleAdapter mListAdapter;

	private TextView tv_title;
	private ImageView iv_logo;
	private View mHeadView;
	
	/**
	 * Follow button of the type-0 row, captured when that row is bound so that the follow response
	 * can change its text directly.
	 */
	private TextView tv_concern;
	
	/**
	 * Selected tab: 0 goods, 1 home, 2 activity; it indexes mTitles and mTab and decides which
	 * list a response is shown in.
	 */
	private int mFlag = 0;
	private List<TextView> mTitles;
	private List<ImageView> mTab;
	private TextView tv_sort;
	private TextView tv_recommend;
	
	/**
	 * Set only by mActivityListener; while it is false, the activity tab shows a single type-3
	 * placeholder row.
	 */
	private boolean hasActivity = false;
	
	private LinearLayout ll_index_head;
	private ImageView iv_null;
	private ImageView iv_line;
	private RelativeLayout rl_index_body;
	private LinearLayout ll_index_body;
	private LinearLayout ll_index_body2;
	
	private TextView tv_default;
	private TextView tv_popularity;
	private TextView tv_sales;
	private TextView tv_new;
	private TextView tv_price;
	private LinearLayout ll_price;
	private ImageView iv_arrow;
	
	/**
	 * Sort label currently highlighted in red; setTextColor turns it back to black before
	 * highlighting the new one.
	 */
	private TextView mLastView;
	
	/**
	 * Sort code sent as "status" with the goods request; starts at "1" to match the initial
	 * highlight on tv_default.
	 */
	private String mType = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_shop,
				R.string.text_shop);
	}

	@Override
	protected void initUI() {
		mShopId = this.getIntent().getStringExtra("extra");
		mContext = this;
		super.initUI();

		mList = new ArrayList<Shop>();
		mTitles = new ArrayList<TextView>();
		mTab = new ArrayList<ImageView>();
		mActivityList = new ArrayList<Shop>();
		
		// Listed in the same order as the type numbers given to rows and tested in convert: 0
		// follow header, 1 class strip, 2 goods pair, 3 no-activity placeholder.
		List<Integer> layoutList = new ArrayList<Integer>();
		layoutList.add(R.layout.item_shop_home_title);
		layoutList.add(R.layout.item_shop_home);
		layoutList.add(R.layout.item_home_goods);
		layoutList.add(R.layout.layout_shop_activity_no_data);
		
		mListView = (PullableListView) findViewById(R.id.lv_listview);

		mListAdapter = new MultipleAdapter<Shop>(ShopActivity.this,
				mList, layoutList) {

			@Override
			public void convert(com.torrelix.mall.vo.ViewHolder holder, final Shop item,
					int position, int type) {

				// Follow row: loads the shop's introduction banner, then shows the follow state,
				// where "0" means not followed.
				if (type == 0) {

					ImageView iv_logo = (ImageView) holder.getView(R.id.iv_logo);
					ImageLoaderUtils
							.getInstance()
							.displayImage(
									"https://cdn.mall.example/uploads/shop/" + mShopId
											+ "/wap_shop_introduction_img.jpg",
									iv_logo, R.drawable.shop_default_banner,
									true);
					
					tv_concern = (TextView) holder.getView(R.id.tv_concern);
					if(item.getFoucs().equals("0")){
						holder.setText(R.id.tv_concern, "  关注  ");
					}else{
						holder.setText(R.id.tv_concern, "已关注");
					}
					
					// Tapping follow goes through httpRequestConcern, which sends the user to
					// login first when no member id is stored.
					holder.setOnClickListener(R.id.tv_concern,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									httpRequestConcern();
								}
							});

				} else if (type == 1) {

					// Class strip: tapping its title opens ShopGoodsActivity filtered to this shop
					// and class.
					holder.setOnClickListener(R.id.ll_title,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(mContext,
											ShopGoodsActivity.class);
									intent.putExtra("id", mShopId);
									intent.putExtra("class_id", item.getId());
									ShopActivity.this.startActivity(intent);
								}
							});

					holder.setText(R.id.tv_name, item.getName());

					final List<Goods> list = item.getGoods();

					RecyclerView recyclerView = (RecyclerView) holder
							.getView(R.id.rv_recyclerview);

					// Each bind builds a fresh horizontal manager and adapter for this class's
					// goods, so a recycled holder never keeps another row's list.
					LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
							mContext);
					linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

					recyclerView.setLayoutManager(linearLayoutManager);

					GalleryAdapter<Goods> adapter = new GalleryAdapter<Goods>(
							mContext, list, R.layout.item_goods_style1) {
						@Override
						public void convert(
								GalleryAdapter<Goods>.ViewHolder holder,
								Goods item, int position) {

							String name = item.getName();

							// Leading spaces are added to the name whenever the tv_activity badge
							// is shown: 8 for an event and 10 more for a positive discount, so
							// both together give 18.
							if (TextUtils.isEmpty(item.getHaveEvent())) {
								holder.setVisibility(R.id.tv_activity,
										View.GONE);
							} else {
								holder.setVisibility(R.id.tv_activity,
										View.VISIBLE);
								name = "        " + name;
							}

							// A positive discount such as "8.5" is shown as "8.5折" and overwrites
							// the badge text set for an event.
							if (!TextUtils.isEmpty(item.getDiscount_info())
									&& Float.valueOf(item.getDiscount_info()) > 0) {

								holder.setText(R.id.tv_activity, item.getDiscount_info()
										+ "折");
								holder.setVisibility(R.id.tv_activity,
										View.VISIBLE);
								name = "          " + name;

							}

							holder.setImageByUrl(
									R.id.iv_image,
									"https://cdn.mall.example/uploads/goods/s/"
											+ item.getCover());
							holder.setText(R.id.tv_name, name);
							holder.setText(R.id.tv_price,
									"¥"
											+ item.getPrice());
						}
					};

					recyclerView.setAdapter(adapter);

					// The click handler reads from the same list the adapter was built with, so
					// the position maps straight to the tapped goods.
					adapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {
						@Override
						public void onItemClick(int position) {
							Intent intent = new Intent(mContext,
									GoodsActivity.class);
							intent.putExtra("id", list.get(position).getId());
							mContext.startActivity(intent);
						}
					});

				} else if (type == 2) {

					// Goods pair row: the holder and its one or two goods are passed to
					// GuessAdapter2.
					final List<Goods> list = item.getGoods();
					new GuessAdapter2(ShopActivity.this, mListView, holder,
							list);
				}
			}
		};

		// Inflated against the list view without attaching it, so the header gets list layout
		// params and is then added as a scrolling header.
		mHeadView = LayoutInflater.from(this).inflate(R.layout.layout_shop_head, mListView, false);

		mListView.addHeaderView(mHeadView);
		mListView.addLoadMoreView(R.layout.item_load_more);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollYListener(this);
		
		// Tabs are added in the order goods, home, activity, so each list index equals the mFlag
		// value of its tab; mTab follows the same order.
		mTitles.add((TextView) mHeadView.findViewById(R.id.tv_goods));
		mTitles.get(0).setOnClickListener(this);
		mTitles.add((TextView) mHeadView.findViewById(R.id.tv_home));
		mTitles.get(1).setOnClickListener(this);
		mTitles.add((TextView) mHeadView.findViewById(R.id.tv_activity));
		mTitles.get(2).setOnClickListener(this);
		
		mTab.add((ImageView) mHeadView.findViewById(R.id.iv_goods));
		mTab.add((ImageView) mHeadView.findViewById(R.id.iv_home));
		mTab.add((ImageView) mHeadView.findViewById(R.id.iv_activity));

		et_search = (EditText) findViewById(R.id.et_search);

		// On the keyboard's search action, an empty keyword shows a toast and returns false;
		// otherwise the keyword and shop id open ShopGoodsActivity, and true marks the action as
		// handled.
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {

							String key = et_search.getText().toString();
							if (TextUtils.isEmpty(key)) {
								ToastUtils.getInstance().showToast(mContext,
										"请输入关键词!", Toast.LENGTH_SHORT);
								return false;
							}

							Intent intent = new Intent(mContext,
									ShopGoodsActivity.class);
							intent.putExtra("id", mShopId);
							intent.putExtra("key", key);
							ShopActivity.this.startActivity(intent);

							return true;
						}
						return false;
					}
				});

		tv_title = (TextView) findViewById(R.id.tv_title);

		tv_sort = (TextView) findViewById(R.id.tv_sort);
		tv_sort.setOnClickListener(this);

		tv_recommend = (TextView) findViewById(R.id.tv_recommend);
		tv_recommend.setOnClickListener(this);

		iv_logo = (ImageView) mHeadView.findViewById(R.id.iv_logo);
		ImageLoaderUtils.getInstance().displayImage(
				"https://cdn.mall.example/uploads/shop/" + mShopId + "/wap_shop_signs_img.jpg",
				iv_logo, R.drawable.shop_default_logo, true);
		
		// hasActivity stays false until mActivityListener receives a code of 1.
		httpRequestActivity();
		
		ll_index_head = (LinearLayout) findViewById(R.id.ll_index_head);
		iv_null = (ImageView) mHeadView.findViewById(R.id.iv_null);
		iv_line = (ImageView) mHeadView.findViewById(R.id.iv_line);
		
		rl_index_body = (RelativeLayout) mHeadView.findViewById(R.id.rl_index_body);
		ll_index_body = (LinearLayout) mHeadView.findViewById(R.id.ll_index_body);		
		ll_index_body2 = (LinearLayout) mHeadView.findViewById(R.id.ll_index_body2);		
		
		tv_default = (TextView) mHeadView.findViewById(R.id.tv_default);
		tv_default.setOnClickListener(mSelectListener);
		
		tv_popularity = (TextView) mHeadView.findViewById(R.id.tv_popularity);
		tv_popularity.setOnClickListener(mSelectListener);
		
		tv_sales = (TextView) mHeadView.findViewById(R.id.tv_sales);
		tv_sales.setOnClickListener(mSelectListener);
		
		tv_new = (TextView) mHeadView.findViewById(R.id.tv_new);
		tv_new.setOnClickListener(mSelectListener);
		
		tv_price = (TextView) mHeadView.findViewById(R.id.tv_price);
		ll_price = (LinearLayout) mHeadView.findViewById(R.id.ll_price);
		ll_price.setOnClickListener(mSelectListener);
		
		iv_arrow = (ImageView) mHeadView.findViewById(R.id.iv_arrow);
		
		// Matches the initial mType of "1", so the first sort tap resets tv_default's colour.
		mLastView = tv_default;
		
	}

	// Pins the filter bar to the top once the header has scrolled past it
	@Override
	public void onScrollY(View v, int y) {

		// Scroll offset at which the sort bar is moved to the top container; for example, a 900 px
		// header with a 120 px bar moves it once y passes 780.
		int height = mHeadView.getHeight() - ll_index_body.getHeight();

		if (y > height) {
			// The parent checks make each move happen once per crossing of the threshold rather
			// than on every scroll event.
			if (ll_index_body.getParent() == rl_index_body) {
				
				// iv_null is given the bar's height before the bar leaves the header, keeping the
				// header's height, and so the threshold, from shrinking.
				this.iv_null.setMinimumHeight(ll_index_body.getHeight());
				rl_index_body.removeView(ll_index_body);
				ll_index_head.addView(ll_index_body);
			}
		} else if (y <= height) {
			if (ll_index_body.getParent() == ll_index_head) {

				this.iv_null.setMinimumHeight(ll_index_body.getHeight());
				ll_index_head.removeView(ll_index_body);
				rl_index_body.addView(ll_index_body);
			}
		}
	}
	
	private final String BASE_URL = "https://www.mall.example/Interfaces/Shop/getShopInfo";
	
	@Override
	protected void httpParamsInit(Map params,
			Map map) {

		// Member id saved in preferences under "id"; it is empty when nobody is logged in.
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("shop_id", mShopId);

		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T t) {

		// The response arrives as a map whose "json" entry holds the raw body.
		String json = ((Map<String, String>) t).get("json").toString();

		try {

			JSONObject obj = new JSONObject(json);

			// Only code 1 rebuilds the home list; any other code or a JSON error leaves every list
			// as it was.
			if (obj.getInt("code") == 1) {

				obj = obj.getJSONObject("data");

				JSONObject shopJson = obj.getJSONObject("shop_info")
						.getJSONObject("shop");
				tv_title.setText(shopJson.getString("name"));

				JSONObject shopObj = obj.getJSONObject("shop_introduce");
				JSONObject follow = shopObj.getJSONObject("focusing");
				
				// Rebuilds the home list from scratch: the follow row with the "focusing" code
				// first, then each goods class parsed by Gson and marked layout type 1.
				mHomeList = new ArrayList<Shop>();
				Shop shop =  new Shop();
				shop.setFoucs(follow.getString("code"));
				shop.setLayoutType(0);
				
				mHomeList.add(shop);
				
				Gson gson = new Gson();
				String json1 = shopObj.getString("goods_class");
				List<Shop> list = gson.fromJson(json1,
						new TypeToken<List<Shop>>() {
						}.getType());
				
				for (Shop item1 : list) {
					item1.setLayoutType(1);
				}
				
				mHomeList.addAll(list);

				if (mFlag == 0) {
					mList = mGoodsList;
				}else if(mFlag == 1){
					mList = mHomeList;
				}else if(mFlag == 2){
					mList = mActivityList;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		// Stays -1 for the sort and recommend links, so the tab highlight is not touched for them.
		int index = -1;
		int resId = v.getId();

		Intent intent = new Intent();
		switch (resId) {

		case R.id.tv_sort:
			intent.setClass(mContext, ShopSortActivity.class);
			intent.putExtra("extra", mShopId);
			startActivity(intent);
			break;

		case R.id.tv_recommend:
			intent.setClass(mContext, ShopRecommendActivity.class);
			intent.putExtra("extra", mShopId);
			startActivity(intent);
			break;
			
		case R.id.tv_goods:
			
			// Only the goods tab pages: it shows the sort bar and divider and turns auto-load and
			// the load-more footer on, while the other two tabs turn them off.
			ll_index_body2.setVisibility(View.VISIBLE);
			iv_line.setVisibility(View.VISIBLE);
			mList = mGoodsList;
			mListAdapter.notifyData(mList);
			mListView.setAutoLoad(true);
			mListView.setLoadMoreVisibility(View.VISIBLE);
			
			index = 0;
			
			break;

		case R.id.tv_home:
			
			ll_index_body2.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
			
			// Home and activity have no sort bar, so iv_null's reserved height is cleared.
			this.iv_null.setMinimumHeight(0);
			mList = mHomeList;
			mListAdapter.notifyData(mList);
			mListView.setAutoLoad(false);
			mListView.setLoadMoreVisibility(View.GONE);
			index = 1;
			break;

		case R.id.tv_activity:
			
			ll_index_body2.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
			
			this.iv_null.setMinimumHeight(0);
			mList = mActivityList;
			
			// Without activities, a new one-row list holding a type-3 placeholder is shown, and
			// mActivityList itself is left untouched.
			if(!hasActivity){
				mList = new ArrayList<Shop>();
				Shop shop = new Shop();
				shop.setLayoutType(3);
				mList.add(shop);
			}
			
			mListAdapter.notifyData(mList);
			mListView.setAutoLoad(false);
			mListView.setLoadMoreVisibility(View.GONE);
			index = 2;
			break;

		default:
			break;
		}

		// showTitle must run before mFlag changes, because it uses mFlag as the tab to
		// un-highlight.
		if (index != -1) {
			if (mFlag != index) {
				showTitle(index);
				mFlag = index;
			}
		}
	}

	/**
	 * Highlights the tab at index and clears the one at mFlag; calling it with index equal to
	 * mFlag would clear the tab just highlighted, which onClick avoids.
	 */
	private void showTitle(int index) {

		mTitles.get(index).setTextColor(
				getResources().getColor(R.color.text_color_red));
		mTab.get(index).setVisibility(View.VISIBLE);

		mTitles.get(mFlag).setTextColor(
				getResources().getColor(R.color.text_color_black));
		mTab.get(mFlag).setVisibility(View.INVISIBLE);

	}

	/**
	 * Goods-list endpoint; its params are the sort code and the shop id.
	 */
	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Shop/shopAllGoodsInfo";

	@Override
	public void httpParams(Map params, Map map) {

		// status 1 默认 2 人气 3 销量 4 新品 51 价格 从低到高排列 52 价格 从高到低排列
		
		params.put("status", mType);
		params.put("shop_id", mShopId);

		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Returns the goods under data.list; null input, a code other than 1 or unparsable JSON all
	 * give an empty list, which onLoadMore treats as the last page.
	 */
	private List<Goods> getList(Object t) {

		List<Goods> list;

		if (t == null) {
			return new ArrayList<Goods>();
		}

		String json = ((Map<String, String>) t).get("json").toString();

		try {
			JSONObject obj = new JSONObject(json);

			if (obj.getInt("code") == 1) {

				obj = obj.getJSONObject("data");
				json = obj.getString("list");

				Gson gson = new Gson();
				list = gson.fromJson(json, new TypeToken<List<Goods>>() {
				}.getType());
				return list;

			} else {
				return new ArrayList<Goods>();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new ArrayList<Goods>();
	}

	/**
	 * Replaces the goods rows with the first page and shows them only when the goods tab is
	 * selected; otherwise they wait for a tab switch.
	 */
	@Override
	public void onRefresh(Object obj) {

		List<Goods> list = getList(obj);

		mGoodsList = new ArrayList<Shop>();

		addGoodsList(list);

		if (mFlag == 0) {
			mList = mGoodsList;
			mListAdapter.notifyData(mList);
		}
	}

	/**
	 * Ignored off the goods tab; relies on onRefresh having created mGoodsList, and an empty page
	 * calls noMoreData(true) to end loading.
	 */
	@Override
	public <T> void onLoadMore(T t) {
		if (mFlag == 0) {
			List<Goods> list = getList(t);
			boolean isOver = false;
			if (list.size() == 0) {
				isOver = true;
			}

			noMoreData(isOver);

			addGoodsList(list);

			mList = mGoodsList;
			mListAdapter.notifyData(mList);
		}
	}
	
	/**
	 * Sort taps: the four fixed sorts set codes 1 to 4, and the price area toggles 51 and 52, so
	 * the first price tap gives 51, the next 52, and then 51 again.
	 */
	View.OnClickListener mSelectListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			int resId = view.getId();

			switch (resId) {

			case R.id.tv_default:
				mType = "1";
				setTextColor(view);
				break;

			case R.id.tv_popularity:
				mType = "2";
				setTextColor(view);
				break;

			case R.id.tv_sales:
				mType = "3";
				setTextColor(view);
				break;

			case R.id.tv_new:
				mType = "4";
				setTextColor(view);
				break;
			case R.id.ll_price:
				if(mType.equals("51")){
					mType = "52";
				}else{
					mType = "51";
				}
				// tv_price is highlighted rather than the tapped ll_price, because mLastView must
				// be a TextView.
				setTextColor(tv_price);
				break;
			}
		};
	};
	
	/**
	 * Moves the red highlight, shows an up or down arrow for the two price codes, and reloads the
	 * first page with the new mType, even when the same sort is tapped again.
	 */
	private void setTextColor(View view){
		
		mLastView.setTextColor(this.getResources().getColor(R.color.text_color_black));
		mLastView = (TextView) view; 
		mLastView.setTextColor(this.getResources().getColor(R.color.text_color_red));
		
		if(mType.equals("51")){
			iv_arrow.setImageResource(R.drawable.arrow_up_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		}else if(mType.equals("52")){
			iv_arrow.setImageResource(R.drawable.arrow_down_style1_red);
			iv_arrow.setVisibility(View.VISIBLE);
		}else{
			iv_arrow.setVisibility(View.GONE);
		}
		
		this.httpRequest(Constants.ACTION_PULL_INIT);
		
	}

	// Groups the goods in pairs, one list row per pair
	private void addGoodsList(List<Goods> list) {

		// isAdd flips on each item, so items alternate between starting a new row and filling the
		// current one; pairing restarts on each call, so a 5-goods page gives rows of 2, 2 and 1,
		// and the next page starts a fresh row.
		boolean isAdd = true;
		List<Goods> adlist = null;
		for (Goods item : list) {
			if (isAdd) {
				isAdd = false;
				Shop group = new Shop();

				adlist = new ArrayList<Goods>();
				adlist.add(item);
				group.setGoods(adlist);
				group.setLayoutType(2);

				mGoodsList.add(group);
			} else {
				isAdd = true;
				adlist.add(item);
			}
		}
	}
	
	/**
	 * The same request follows or unfollows the shop; "type" is "shop", and the reply's code tells
	 * which happened.
	 */
	private final String BASE_URL3 = "https://www.mall.example/Interfaces/Goods/addFavorite";

	/**
	 * Code 1 means now followed and code 2 means now unfollowed; both the model row and the
	 * captured button are updated, so a later rebind shows the same state.
	 */
	ResponseListener mConcernListener = new ResponseListener() {

		@Override
		public void onResponse(Object obj) {

			if (obj != null) {

				String json = ((Map<String, String>) obj).get("json")
						.toString();

				try {

					JSONObject jobj = new JSONObject(json);

					if (jobj.getInt("code") == 1) {
						
						mHomeList.get(0).setFoucs("1");
						tv_concern.setText("已关注");
						
					} else if (jobj.getInt("code") == 2) {

						mHomeList.get(0).setFoucs("0");
						tv_concern.setText("  关注  ");

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Without a stored member id it opens LoginActivity with request code 0; otherwise it sends
	 * the member and shop ids to the follow endpoint with mConcernListener attached.
	 */
	private void httpRequestConcern(){
		
		if(TextUtils.isEmpty(DataUtils.getInstance().loadPreferences("id"))){
			
			Intent intent = new Intent(mContext, LoginActivity.class);
			startActivityForResult(intent, 0);
			
		}else{
			
			Map<String, Object> params = new HashMap<String, Object>();
	        Map<String, Object> map = new HashMap<String, Object>();

	        params.put("mid", DataUtils.getInstance().loadPreferences("id"));

	        params.put("id", mShopId);
	        params.put("type", "shop");
	        
	        map.put("listener", mConcernListener);
	        map.put("context", this);
	        map.put("url", BASE_URL3);

	        MessageHandler.getInstance().submit(map, params);
		}
	}
	
	private final String BASE_URL4 = "https://www.mall.example/Interfaces/Shop/shopActivity";

	/**
	 * Code 1 means the shop has activities; any other code clears the flag, while a null reply or
	 * a JSON error leaves it unchanged.
	 */
	ResponseListener mActivityListener = new ResponseListener() {

		@Override
		public void onResponse(Object obj) {

			if (obj != null) {

				String json = ((Map<String, String>) obj).get("json")
						.toString();

				try {

					JSONObject jobj = new JSONObject(json);
					
					if (jobj.getInt("code") == 1) {
						hasActivity = true;
					}else{
						hasActivity = false;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Sends only the shop id and reports to mActivityListener.
	 */
	private void httpRequestActivity(){
		
			Map<String, Object> params = new HashMap<String, Object>();
	        Map<String, Object> map = new HashMap<String, Object>();

	        params.put("shop_id", mShopId);
	        
	        map.put("listener", mActivityListener);
	        map.put("context", this);
	        map.put("url", BASE_URL4);

	        MessageHandler.getInstance().submit(map, params);
	}
	
	/**
	 * Finishes with RESULT_OK, handing back the intent that started this screen.
	 */
	@Override
	public void exit() {
		this.setResult(RESULT_OK, this.getIntent());
		this.finish();
	}
}
