/*
 * Shows the shopping cart as one flat list of typed rows in a pinned-header list, followed by
 * pairs of recommended goods. httpParamsInit and httpResponseInit load the cart and rebuild mList:
 * a spacer row, then for each shop group a header row, its item rows and a totals row, then the
 * recommendations header. httpParams, onRefresh and onLoadMore fetch recommended goods separately
 * and append them in pairs. Selection lives in the click flags of header and item Cart objects.
 * setSelectAll recomputes the count, the total and the bonded over-limit row from those flags, and
 * saves the unselected cart ids so the next load can restore them.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.MainActivity;
import com.torrelix.mall.activity.MainProxyActivity;
import com.torrelix.mall.activity.OrderSureActivity;
import com.torrelix.mall.activity.ShopActivity;
import com.torrelix.mall.adapter.GuessAdapter2;
import com.torrelix.mall.adapter.PinnedHeaderAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.StringUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Cart;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;
import com.torrelix.mall.weight.CartNumDialog;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.PinnedHeaderListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends MainFragment implements OnClickListener {
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private View mView = null;

	/**
	 * Index in mList of a shop header whose group is bonded (is_normal "0") and whose selected
	 * total exceeds 2000, or -1 when there is none. It blocks checkout in onClick, and
	 * setSelectAll resets it on every recount.
	 */
	private int mExceedId = -1; // 保税超额
	/**
	 * When true, the apply button deletes the selected items; when false, it checks them out.
	 */
	private boolean isEdit = false;
	private boolean isHide = false;

	private PinnedHeaderListView mListView;
	private PinnedHeaderAdapter mListAdapter;
	/**
	 * mList holds every row the adapter shows. mTempList holds recommendation rows waiting to be
	 * appended. mParentList holds only the shop header nodes, and selection, counting and checkout
	 * walk through it.
	 */
	private List<Cart> mList, mTempList, mParentList;
	private LinearLayout ll_new, ll_head, ll_index_head;
	private TextView tv_apply, tv_edit, tv_money, tv_warehouse, tv_shop;
	private CheckBox cb_select, cb_select_all;

	private final String BASE_URL = "https://www.store.example/Interfaces/Goods/getRecommondedGoods"; // 获取猜你喜欢
	private final String BASE_URL2 = "https://www.store.example/Interfaces/Cart/cart"; // 获取购物车列表
	private final String BASE_URL3 = "https://www.store.example/Interfaces/Cart/cartDel"; // 删除购物车商品
	private final String BASE_URL4 = "https://www.store.example/Interfaces/Cart/cartSetNum"; // 编辑购物车商品
	private final String BASE_URL5 = "https://www.store.example/Interfaces/Cart/orderConfirm"; // 确认订单信息

	/**
	 * Maps each group key to that group's totals row, so that a group is built only once per load.
	 */
	private Map<String, Object> mShopMap;
	/**
	 * mCartIds is the comma-joined list of selected cart ids. mShopKey is the group key that the
	 * pinned header last attached its listeners for.
	 */
	private String mCartIds, mShopKey = null;
	/**
	 * mIds holds the goods ids sent to checkout and passed on to the order screen. mCancelIds
	 * holds the cart ids of unselected items.
	 */
	private List<String> mIds, mCancelIds;
	private List<Goods> mGoodsList; // 猜你喜欢

	public CartFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both are assigned before the superclass call, so anything it triggers already has them;
		// initUI reads every view through mView.
		mContext = getActivity();
		mView = getView();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cart, container, false);
	}

	@Override
	protected void initUI() {
		// mView must already be set here, and hideHead only has an effect if it was called before
		// this point.
		super.initUI();

		tv_edit = (TextView) mView.findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);

		mList = new ArrayList<Cart>();
		mTempList = new ArrayList<Cart>();
		mParentList = new ArrayList<Cart>();
		mCancelIds = new ArrayList<String>();

		cb_select_all = (CheckBox) mView.findViewById(R.id.cb_select_all);
		cb_select_all.setOnClickListener(this);

		tv_money = (TextView) mView.findViewById(R.id.tv_money);

		tv_apply = (TextView) mView.findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);

		ll_new = (LinearLayout) mView.findViewById(R.id.ll_new);
		ll_head = (LinearLayout) mView.findViewById(R.id.ll_head);
		if (isHide) {
			ll_head.setVisibility(View.GONE);
		}

		// Each index in this list is a layout type that httpResponseInit and addCartList store on
		// a Cart with setLayoutType, so the order must stay in step with those numbers.
		List<Integer> layoutList = new ArrayList<Integer>();
		layoutList.add(R.layout.layout_cart_list_shop); // 0 购物车门店
		layoutList.add(R.layout.layout_cart_list_goods); // 1 购物车商品
		layoutList.add(R.layout.layout_cart_list_amount); // 2 购物车商品合计和提示
		layoutList.add(R.layout.layout_guess_style2); // 3 猜你喜欢
		layoutList.add(R.layout.item_home_goods); // 4 猜你喜欢2个商品
		layoutList.add(R.layout.layout_cart_null); // 5 空购物车
		layoutList.add(R.layout.layout_line_10dp); // 6 空白行

		mListView = (PinnedHeaderListView) mView.findViewById(R.id.lv_listview);
		mListAdapter = new PinnedHeaderAdapter<Cart>(mContext, mList,
				layoutList) {
			@Override
			public void configurePinnedHeader(View view, final int position) {
				// The pinned header shows the row at the top of the list; spacer and totals rows
				// have no shop name, so the header hides itself for them.
				final Cart item = CartFragment.this.mList.get(position);
				String shopName = item.getShop_name();
				if (TextUtils.isEmpty(shopName)) {
					ll_index_head.setVisibility(View.GONE);
				} else {
					ll_index_head.setVisibility(View.VISIBLE);
				}
				// name
				tv_shop.setText(shopName);
				String warehouseName = item.getWarehouse_name();
				if (TextUtils.isEmpty(warehouseName)) {
					warehouseName = "国内仓";
				}
				tv_warehouse.setText(warehouseName);

				// 是否选择
				cb_select.setChecked(isShopSelect(item));

				// Listeners are replaced only when the top row moves into a different group, not
				// on every scroll frame. The shop click reads the row at the position captured
				// when the group changed.
				String shopKey = item.getIs_normal() + "_" + item.getShop_id()
						+ "_" + item.getWarehouse_id() + "_"
						+ item.getReplace_sale();
				if (!shopKey.equals(mShopKey)) {
					mShopKey = shopKey;
					// 事件
					tv_shop.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(mContext,
									ShopActivity.class);
							intent.putExtra("extra", CartFragment.this.mList.get(position)
									.getShop_id());
							startActivityForResult(intent, 0);
						}
					});
					if (!StringUtils.isEmpty(item.getShop_id())) {
						cb_select.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								// The first matching row is the header node, so the whole group
								// toggles just as with the header row's own checkbox.
								for (Cart cart : CartFragment.this.mList) {
									if (item.getIs_normal().equals(
											cart.getIs_normal())
											&& item.getShop_id().equals(
													cart.getShop_id())
											&& item.getWarehouse_id().equals(
													cart.getWarehouse_id())
											&& item.getReplace_sale().equals(
													cart.getReplace_sale())) {
										setSelect(cart, 1);
										break;
									}
								}
							}
						});
					}
				}
			}

			@Override
			public void convert(ViewHolder holder, final Cart item,
					int position, int type) {
				if (type == 0) { // 门店
					String warehouseName = item.getWarehouse_name();
					if (TextUtils.isEmpty(warehouseName)) {
						warehouseName = "国内仓";
					}
					holder.setText(R.id.tv_warehouse, warehouseName);
					holder.setText(R.id.tv_shop, item.getShop_name());
					holder.setOnClickListener(R.id.tv_shop,
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(mContext,
											ShopActivity.class);
									intent.putExtra("extra", item.getShop_id());
									startActivityForResult(intent, 0);
								}
							});
					holder.setOnClickListener(R.id.cb_select,
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									setSelect(item, 1);
								}
							});
					holder.setChecked(R.id.cb_select, item.isClick());
				} else if (type == 1) { // 商品
					// The error badge shows when is_store is "1" or status is "0"; the sold-out
					// overlay also needs storage of 0 or less.
					boolean isSellOut = false;
					if (item.getIs_store().equals("1")
							|| item.getStatus().equals("0")) {
						isSellOut = true;
						holder.setVisible(R.id.iv_sell_error, View.VISIBLE);
					} else {
						holder.setVisible(R.id.iv_sell_error, View.GONE);
					}
					if ((isSellOut && Integer.valueOf(item.getStorage()) <= 0)) {
						holder.setVisible(R.id.iv_sell_out, View.VISIBLE);
					} else {
						holder.setVisible(R.id.iv_sell_out, View.GONE);
					}
					holder.setText(R.id.tv_price, "￥" + item.getPrice());
					// The flash-sale price applies only while the quantity does not exceed the
					// flash-sale stock; for example, quantity 3 with flash-sale stock 2 shows the
					// regular price.
					if (item.getIs_seckill() == 1) {
						if (Integer.valueOf(item.getGoods_num()) <= item
								.getSeckill_storage()) {
							holder.setText(R.id.tv_price, "￥"
									+ item.getSeckill_price());
						}
					} else {
						holder.setText(R.id.tv_price, "￥" + item.getPrice());
					}
					holder.setImageByUrl(R.id.iv_image,
							"https://cdn.store.example/uploads/goods/s/" + item.getCover());
					holder.setText(R.id.tv_name, item.getName());
					holder.setText(R.id.tv_goods_num, item.getGoods_num());
					holder.setOnClickListener(R.id.ll_cart_goods,
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(mContext,
											GoodsActivity.class);
									intent.putExtra("id",
											item.getGoods_id());
									startActivityForResult(intent, 0);
								}
							});
					holder.setOnClickListener(R.id.cb_select,
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									setSelect(item, 2);
								}
							});
					// One listener per bound row serves minus, plus and the quantity text, and it
					// holds the quantity view so the server reply can update it.
					NumClickListener numListener = new NumClickListener(
							holder.getView(R.id.tv_goods_num), item);
					holder.setOnClickListener(R.id.tv_minus, numListener);
					holder.setOnClickListener(R.id.tv_add, numListener);
					holder.setOnClickListener(R.id.tv_goods_num, numListener);
					holder.setChecked(R.id.cb_select, item.isClick());
				} else if (type == 2) { // 合计
					// Sums the selected items of this group with the same price rule as
					// setSelectAll; for example, 2 × 12.5 plus 1 × 30 shows 55.00.
					float shopAmonut = 0;
					for (Cart cart : item.getList()) {
						if (cart.isClick()) {
							float price = Float.valueOf(cart.getPrice());
							if (cart.getIs_seckill() == 1
									&& Integer.valueOf(cart.getGoods_num()) <= cart
											.getSeckill_storage()) {
								price = Float.valueOf(cart.getSeckill_price());
							}
							int num = Integer.valueOf(cart.getGoods_num());
							shopAmonut += num * price;
						}
					}
					holder.setText(R.id.tv_amount, "商品总计(不含税):￥"
							+ StringUtils.float00(shopAmonut));
					if (item.getIs_normal().equals("0") && shopAmonut > 2000) {
						// The header sits one row above the group's items. With the header at 3,
						// items at 4 and 5 and the totals row at 6, the result is 6 - 2 - 1 = 3.
						mExceedId = position - item.getList().size() - 1;
						holder.setVisible(R.id.tv_amount_hint, View.VISIBLE);
					} else {
						holder.setVisible(R.id.tv_amount_hint, View.GONE);
					}
				} else if (type == 4) { // 猜你喜欢
					List<Goods> list = item.getGoods();
					// The row's one or two goods are bound into the holder by GuessAdapter2.
					new GuessAdapter2(mContext, mListView, holder, list);
				} else if (type == 5) { // 返回首页
					holder.setOnClickListener(R.id.tv_go_home,
							new OnClickListener() {
								@Override
								public void onClick(View view) {
									// Inside MainActivity it only switches to the home screen;
									// from any other host it starts MainActivity with the home
									// jump code and finishes the current activity.
									if (mContext instanceof MainActivity) {
										((MainActivity) mContext).returnHome();
									} else {
										Intent intent = new Intent(mContext,
												MainActivity.class);
										intent.putExtra("jump", Constants.REQUEST_HOME);
										mContext.startActivity(intent);
										((Activity) mContext).finish();
									}
								}
							});
				}
			}
		};
		mListView.addLoadMoreView(R.layout.item_load_more);
		mListView.setAdapter(mListAdapter);
		mListView.setTag(ll_new);

		// The pinned header views are looked up after the adapter is created;
		// configurePinnedHeader only runs once the list scrolls, and by then they are set.
		ll_index_head = (LinearLayout) mView.findViewById(R.id.ll_index_head);
		mListView.setPinnedHeader(ll_index_head);
		mListView.setOnScrollListener(mListAdapter);
		tv_warehouse = (TextView) mView.findViewById(R.id.tv_warehouse);
		tv_shop = (TextView) mView.findViewById(R.id.tv_shop);
		cb_select = (CheckBox) mView.findViewById(R.id.cb_select);

		// Returning true consumes touches that no child of the pinned header handled, so they
		// never reach the list row underneath.
		ll_index_head.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_apply:
			// Builds a string such as "12,15," from the selected items of every group; an empty
			// string means nothing is selected.
			mCartIds = "";
			for (Cart cart : mParentList) {
				for (Cart item : cart.getList()) {
					if (item.isClick()) {
						mCartIds += item.getCart_id() + ",";
					}
				}
			}
			if (TextUtils.isEmpty(mCartIds)) {
				ToastUtils.getInstance().showToast(mContext, "你还没有选择任何商品!",
						Toast.LENGTH_SHORT);
				return;
			}
			if (isEdit) {
				new DialogStyle1(mContext, "确定删除这些商品?",
						new DialogListener() {
							@Override
							public void returnActivity(Object object) {
								if (object.equals(true)) {
									// Drops the trailing comma, for example "12,15," becomes
									// "12,15", before it is sent for deletion.
									mCartIds = mCartIds.substring(0,
											mCartIds.length() - 1);
									httpRequestDelete();
								}
							}
						});
			} else {
				// The recount stores the over-limit group's header index, so the list scrolls to
				// that group instead of submitting.
				if (mExceedId >= 0) { // 保税超额滚动到指定位置
					mListView.setSelection(mExceedId);
					ToastUtils.getInstance().showToast(mContext,
							"保税商品总金额不能大于2000，请分开结算", Toast.LENGTH_SHORT);
				} else {
					// The button stays disabled until mPayListener gets a response, which stops a
					// second submit in the meantime.
					tv_apply.setClickable(false);
					httpRequestPay();
				}
			}
			break;
		case R.id.tv_edit:
			String str = tv_apply.getText().toString();
			if (isEdit) {
				isEdit = false;
				tv_edit.setText("编辑");
				// The label is assumed to have a three-character prefix before the count, so "n)"
				// is kept and only the prefix changes; for a count of 3, "3)" survives.
				tv_apply.setText("结算(" + str.substring(3, str.length()));
			} else {
				isEdit = true;
				tv_edit.setText("完成");
				tv_apply.setText("删除(" + str.substring(3, str.length()));
			}
			break;
		case R.id.cb_select_all:
			// Applies the select-all box state to every header and item, then recounts and
			// redraws.
			boolean click = cb_select_all.isChecked();
			for (Cart cart : mParentList) {
				cart.setClick(click);
				for (Cart item : cart.getList()) {
					item.setClick(click);
				}
			}
			setSelectAll();
			mListAdapter.notifyData(mList);
			break;
		}
	}

	@Override
	public void httpParams(Map params, Map map) {
		// Clears pending recommendation rows and requests recommended goods.
		mTempList = new ArrayList<Cart>();
		params.put("type", "cart");
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("is_normal", "0");
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}

	/**
	 * Returns an empty list for a null response, a code other than 1 or bad JSON; otherwise it
	 * returns data.list parsed by Gson.
	 */
	private List<Goods> getList(Object o) {
		List<Goods> list = null;
		if (o == null) {
			list = new ArrayList<Goods>();
		} else {
			Map<String, Object> map = (Map<String, Object>) o;
			String json = map.get("json").toString();
			try {
				JSONObject obj = new JSONObject(json);
				if (obj.getInt("code") == 1) {
					JSONObject data = obj.getJSONObject("data");
					String list2 = data.getJSONArray("list").toString();
					Gson gson = new Gson();
					list = gson.fromJson(list2,
							new TypeToken<List<Goods>>() {
							}.getType());
				} else {
					list = new ArrayList<Goods>();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				list = new ArrayList<Goods>();
			}
		}
		return list;
	}

	@Override
	public void onRefresh(Object o) {
		mGoodsList = getList(o);
		addCartList();
		// Rows are appended only after the cart has been built. If the cart arrives later,
		// httpResponseInit appends mTempList itself, so either order ends with the recommendations
		// at the bottom.
		if (mList.size() > 0) {
			mList.addAll(mTempList);
			mListAdapter.notifyData(mList);
		}
	}

	@Override
	public <T> void onLoadMore(T t) {
		// An empty page marks the end of the data. Before the cart loads, loading more always
		// stops.
		if (mList.size() > 0) {
			boolean isNoMore = false;
			mGoodsList = getList(t);
			if (mGoodsList.size() == 0) { // 没有更多了
				isNoMore = true;
			}
			noMoreData(isNoMore);
			addCartList();
			mList.addAll(mTempList);
			mListAdapter.notifyData(mList);
		} else {
			noMoreData(true);
		}
	}

	// 添加Cart
	private void addCartList() {
		// Packs the goods two to a row of layout type 4, so 5 goods become 3 rows holding 2, 2 and
		// 1.
		mTempList = new ArrayList<Cart>();
		boolean isAdd = true;
		List<Goods> list = null;
		for (Goods goods : mGoodsList) {
			if (isAdd) {
				isAdd = false;
				Cart cart = new Cart();
				list = new ArrayList<Goods>();
				list.add(goods);
				cart.setGoods(list);
				mTempList.add(cart);
				cart.setLayoutType(4);
			} else {
				isAdd = true;
				list.add(goods);
			}
		}
	}

	@Override
	protected void httpParamsInit(Map params, Map map) {
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("type", "0");
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}

	@Override
	protected <T> void httpResponseInit(T t) {
		ll_new.setVisibility(View.GONE);
		mList = new ArrayList<Cart>();
		Cart node0 = new Cart();
		node0.setLayoutType(6);
		mList.add(node0);
		mParentList = new ArrayList<Cart>();

		Map<String, Object> map = (Map<String, Object>) t;
		String json = map.get("json").toString();
		try {
			MainProxyActivity.getInstance().refreshHint();
			JSONObject obj = new JSONObject(json);

			Gson gson = new Gson();
			// Preferences key "cart" holds {"cart":[ids]} written by setSelectAll; items listed
			// there load unselected, and every other item keeps the click state Gson produced.
			String ids = DataUtils.getInstance().loadPreferences("cart");
			if (!TextUtils.isEmpty(ids)) {
				JSONObject obj2 = new JSONObject(ids);
				mCancelIds = gson.fromJson(obj2.getString("cart"),
						new TypeToken<List<String>>() {
						}.getType());
			}

			List<Cart> list = gson.fromJson(obj.getString("list"),
					new TypeToken<List<Cart>>() {
					}.getType());
			if (list.size() <= 0) {
				Cart cart = new Cart();
				cart.setLayoutType(5);
				mList.add(cart);
			}

			mShopMap = new HashMap<String, Object>();
			for (Cart cart : list) {
				for (String str : mCancelIds) {
					if (cart.getCart_id().equals(str)) {
						cart.setClick(false);
					}
				}
			}

			// Items are grouped by is_normal, shop, warehouse and replace_sale. A group forms at
			// the first item with a new key and collects every matching item in server order, and
			// node numbers the groups from 1.
			int node = 1;
			for (Cart cart : list) {
				String shopKey = cart.getIs_normal() + "_" + cart.getShop_id()
						+ "_" + cart.getWarehouse_id() + "_"
						+ cart.getReplace_sale();
				if (!mShopMap.containsKey(shopKey)) {
					List<Cart> mCartList = new ArrayList<Cart>();
					Cart cartShop = new Cart();
					cartShop.setCart_id(cart.getCart_id());
					cartShop.setShop_id(cart.getShop_id());
					cartShop.setShop_name(cart.getShop_name());
					cartShop.setWarehouse_id(cart.getWarehouse_id());
					cartShop.setWarehouse_name(cart.getWarehouse_name());
					cartShop.setReplace_sale(cart.getReplace_sale());
					cartShop.setIs_normal(cart.getIs_normal());
					cartShop.setList(mCartList);
					cartShop.setLayoutType(0);
					cartShop.setNode(node);
					mList.add(cartShop);
					mParentList.add(cartShop);
					for (Cart item : list) {
						if (item.getIs_normal().equals(cart.getIs_normal())
								&& item.getShop_id().equals(cart.getShop_id())
								&& item.getWarehouse_id().equals(
										cart.getWarehouse_id())
								&& item.getReplace_sale().equals(
										cart.getReplace_sale())) {
							// The header turns unselected as soon as any item in its group is
							// unselected.
							if (!item.isClick()) {
								cartShop.setClick(false);
							}
							item.setParent(cartShop);
							item.setLayoutType(1);
							item.setNode(node);
							mCartList.add(item);
							mList.add(item);
						}
					}
					Cart node2 = new Cart();
					node2.setIs_normal(cart.getIs_normal());
					node2.setList(mCartList);
					node2.setLayoutType(2);
					node2.setNode(node);
					mList.add(node2);
					mShopMap.put(shopKey, node2);
					node++;
				}
			}

			Cart node4 = new Cart();
			node4.setLayoutType(3);
			mList.add(node4);

			// 加载更多
			if (mTempList.size() > 0) {
				mList.addAll(mTempList);
			}
			mListAdapter.notifyData(mList);

			// 检查全选
			setSelectAll();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The comma-joined selected cart ids are sent in one request.
	 */
	private void httpRequestDelete() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		params.put("cart_ids", mCartIds);
		map.put("listener", mDeleteListener);
		map.put("context", mContext);
		map.put("url", BASE_URL3);
		MessageHandler.getInstance().submit(map, params);
	}

	ResponseListener mDeleteListener = new ResponseListener() {
		@Override
		public void onResponse(Object o) {
			if (o != null) {
				Map<String, Object> map = (Map<String, Object>) o;
				String json = map.get("json").toString();
				try {
					JSONObject obj = new JSONObject(json);
					// On success the cart badge is refreshed and the whole cart reloads, which
					// rebuilds the groups without the deleted items.
					if (obj.getInt("code") == 1) {
						// 更新购物车小红点
						MainProxyActivity.getInstance().refreshHint();
						// 重新加载
						httpRequestInit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void httpRequestEdit(Cart cart, String num, View view) {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		params.put("cart_id", cart.getCart_id());
		params.put("goods_num", num);
		map.put("listener", mEditListener);
		map.put("context", mContext);
		map.put("url", BASE_URL4);
		// The view, quantity and Cart ride along in the map, so the reply can update the right
		// row.
		map.put("view", view);
		map.put("num", num);
		map.put("cart", cart);
		MessageHandler.getInstance().submit(map, params);
	}

	ResponseListener mEditListener = new ResponseListener() {
		@Override
		public void onResponse(Object o) {
			if (o != null) {
				Map<String, Object> map = (Map<String, Object>) o;
				String json = map.get("json").toString();
				try {
					JSONObject obj = new JSONObject(json);
					// The local quantity changes only after the server confirms, followed by a
					// redraw and a recount of the totals.
					if (obj.getInt("code") == 1) {
						TextView textView = (TextView) map.get("view");
						String num = map.get("num").toString();
						Cart cart = (Cart) map.get("cart");
						cart.setGoods_num(num);
						ToastUtils.getInstance().showToast(mContext,
								obj.getString("msg"), Toast.LENGTH_SHORT);
						textView.setText(num);
						mListAdapter.notifyData(mList);
						setSelectAll();
					} else {
						ToastUtils.getInstance().showToast(mContext,
								obj.getString("msg"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void httpRequestPay() {
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> map = new HashMap<String, Object>();
		// 获取参数IDS
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		params.put("type", "2");
		// Collects goods ids, not cart ids, of the selected items; mIds is kept for the order
		// screen.
		mIds = new ArrayList<String>();
		for (Cart cart : mParentList) {
			for (Cart item : cart.getList()) {
				if (item.isClick()) {
					mIds.add(item.getGoods_id());
				}
			}
		}
		params.put("ids", mIds);
		map.put("listener", mPayListener);
		map.put("context", mContext);
		map.put("url", BASE_URL5);
		MessageHandler.getInstance().submit(map, params);
	}

	ResponseListener mPayListener = new ResponseListener() {
		@Override
		public void onResponse(Object o) {
			// The button is re-enabled whatever the outcome, including a null response.
			tv_apply.setClickable(true);
			if (o != null) {
				Map<String, Object> map = (Map<String, Object>) o;
				String json = map.get("json").toString();
				try {
					JSONObject jsonObject = new JSONObject(json);
					if (jsonObject.getInt("code") == 1) {
						JSONObject obj = jsonObject.getJSONObject("data");
						Intent intent = new Intent(mContext,
								OrderSureActivity.class);
						intent.putExtra("extra", json);
						// An address id is passed only when member_address is not the literal
						// string "null".
						if (!obj.getString("member_address").equals("null")) {
							intent.putExtra("addressId",
									obj.getJSONObject("member_address")
											.getString("id"));
						}
						intent.putExtra("ids", (Serializable) mIds);
						intent.putExtra("type", "2");
						mContext.startActivity(intent);
					} else {
						ToastUtils.getInstance().showToast(mContext,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void refresh() {
		ll_new.setVisibility(View.GONE);
	}

	/**
	 * Handles minus, plus and direct entry for one cart item. Stock is read once at bind time; the
	 * quantity is re-read from the Cart on each click, so it reflects confirmed edits.
	 */
	class NumClickListener implements OnClickListener {
		private int num;
		private TextView textView;
		private Cart cart;
		private int storage;

		public NumClickListener(View view, Cart cart) {
			textView = (TextView) view;
			this.cart = cart;
			storage = Integer.valueOf(cart.getStorage());
		}

		@Override
		public void onClick(View view) {
			num = Integer.valueOf(cart.getGoods_num());
			switch (view.getId()) {
			case R.id.tv_minus:
				// Minus stops at 1, and plus stops at stock; quantity 5 with stock 5 shows the
				// low-stock message instead of sending.
				if (num > 1) {
					num--;
					httpRequestEdit(cart, num + "", textView);
				}
				break;
			case R.id.tv_add:
				if (num < storage) {
					num++;
					httpRequestEdit(cart, num + "", textView);
				} else {
					ToastUtils.getInstance().showToast(mContext, "库存不足",
							Toast.LENGTH_SHORT);
				}
				break;
			case R.id.tv_goods_num:
				// The dialog starts at the current quantity and sends whatever value it returns.
				new CartNumDialog(mContext, num, new DialogListener() {
					@Override
					public void returnActivity(Object object) {
						httpRequestEdit(cart, object.toString(), textView);
					}
				});
				break;
			}
		}
	}

	// 为父或子设置选择状态
	private void setSelect(Cart item, int node) {
		// Case 1 toggles a group: each item is set to the opposite of the header's current flag,
		// then the header flips, so an unselected header selects all of its items.
		switch (node) {
		case 1:
			List<Cart> list = item.getList();
			for (Cart cart : list) {
				if (item.isClick()) {
					cart.setClick(false);
				} else {
					cart.setClick(true);
				}
			}
			item.setClick(!item.isClick());
			// 统计选择数
			setSelectAll();
			mListAdapter.notifyData(mList);
			break;
		case 2:
			// Case 2 flips one item and gives the parent the same state. If the item became
			// selected, the parent is cleared again while any sibling is still unselected; for
			// example, selecting the last unselected item in a group of two leaves the parent
			// selected.
			boolean flag = item.isClick();
			item.setClick(!flag);
			// 父
			Cart parent = item.getParent();
			parent.setClick(!flag);

			if (!flag) {
				List<Cart> list2 = parent.getList();
				for (Cart cart : list2) {
					if (!cart.isClick()) {
						parent.setClick(false);
					}
				}
			}

			// 统计选择数
			setSelectAll();
			mListAdapter.notifyData(mList);
			break;
		}
	}

	// 统计选择数
	private void setSelectAll() {
		// Recounts everything from the flags. If several bonded groups exceed 2000, the last one's
		// header index wins.
		mExceedId = -1;
		mCancelIds = new ArrayList<String>();
		int allNum = 0;
		float allAmount = 0;
		boolean flag = true;
		for (Cart cart : mParentList) {
			if (!cart.isClick()) {
				flag = false;
			}
			float shopAmount = 0;
			for (Cart item : cart.getList()) {
				if (item.isClick()) {
					allNum++;
					float price = StringUtils.string2float(item.getPrice());
					if (item.getIs_seckill() == 1
							&& Integer.valueOf(item.getGoods_num()) <= item
									.getSeckill_storage()) {
						price = StringUtils.string2float(item.getSeckill_price());
					}
					int num = Integer.valueOf(item.getGoods_num());
					shopAmount += num * price;
				} else {
					mCancelIds.add(item.getCart_id());
				}
			}
			allAmount += shopAmount;
			if (cart.getIs_normal().equals("0") && shopAmount > 2000) {
				mExceedId = mList.indexOf(cart);
			}
		}

		// Saving the unselected ids lets the next httpResponseInit keep those items deselected; an
		// empty string clears the saved list.
		if (mCancelIds.size() > 0) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("cart", new JSONArray(mCancelIds));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			DataUtils.getInstance().savePreferences("cart", obj.toString());
		} else {
			DataUtils.getInstance().savePreferences("cart", "");
		}
		// With no groups, select-all stays unchecked even though no header is unselected.
		if (mParentList.size() <= 0) {
			flag = false;
		}
		cb_select_all.setChecked(flag);
		if (isEdit) {
			tv_apply.setText("删除(" + allNum + ")");
		} else {
			tv_apply.setText("结算(" + allNum + ")");
		}
		tv_money.setText("总计: ￥" + StringUtils.float00(allAmount));
	}

	// 检查门店是否全部选择
	private boolean isShopSelect(Cart cart) {
		// Reports false when shop_id is null; otherwise it reports the flag of the first row with
		// the same group key, which is the header because headers are added before their items.
		boolean flag = false;
		if (cart.getShop_id() != null) {
			for (Cart cart2 : mList) {
				if (cart.getIs_normal().equals(cart2.getIs_normal())
						&& cart.getShop_id().equals(cart2.getShop_id())
						&& cart.getWarehouse_id().equals(cart2.getWarehouse_id())
						&& cart.getReplace_sale().equals(cart2.getReplace_sale())) {
					flag = cart2.isClick();
					break;
				}
			}
		}
		return flag;
	}

	// 外部点击编辑
	public void clickEdit() {
		// Runs the same edit toggle as tapping the button, including the label swap.
		tv_edit.performClick();
	}

	// 隐藏头部按钮
	public void hideHead() {
		// Has to be called before initUI, which is the only place this flag is read.
		isHide = true;
	}

}
