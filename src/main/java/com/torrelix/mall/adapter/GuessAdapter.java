/*
 * Wraps a CommonAdapter<Goods> whose convert fills each row's name, labels, image, stock and
 * price, and attaches row and cart-button click handling to the given AbsListView. A row click
 * opens GoodsActivity with the goods id. The cart button goes to login, shows a toast on zero
 * stock, or posts a cart-add request through MessageHandler. mCartListener gets the reply and, on
 * code 1, refreshes the main hint, shows a toast and may start the list's join-cart animation. The
 * context must be an Activity, because both click paths cast it to start activities.
 */
package com.torrelix.mall.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.GoodsActivity;
import com.torrelix.mall.activity.LoginActivity;
import com.torrelix.mall.activity.MainProxyActivity;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.refresh.Pullable;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.ViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuessAdapter {

	private final String TAG = getClass().getSimpleName();
	private final String BASE_URL = "https://www.shop.example/Interfaces/Cart/cartAdd";
	private CommonAdapter<Goods> mAdapter;
	private Context mContext;
	private AbsListView mAbsListView;

	public GuessAdapter(Context context, AbsListView absListView,
			List<Goods> list, int layoutId) {
		mContext = context;
		mAbsListView = absListView;

		mAdapter = new CommonAdapter<Goods>(context, list, layoutId) {
			@Override
			public void convert(ViewHolder viewHolder, Goods item,
					final int position) {
				String text = item.getName();
				// Falls back to goods_name when name is null.
				if (text == null) {
					text = item.getGoods_name();
				}
				if (item.getIs_zy() == 1) {
					viewHolder.setVisible(R.id.tv_self, View.VISIBLE);
					viewHolder.setText(R.id.tv_self, "自营");
					// The tv_self label sits over the start of the name, so leading padding is
					// added to the text. HTML collapses plain spaces, so &nbsp; entities are used
					// when the text will go through Html.fromHtml.
					if (text.contains("<font")) {
						text = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
								+ text;
					} else {
						text = "         " + text;// 空格占位，为自营标签留出位置
					}
				} else {
					viewHolder.setVisible(R.id.tv_self, View.GONE);
				}
				if (text.contains("<font")) {// 存在<font>标签需要使用Html转化
					viewHolder.setText(R.id.tv_name, Html.fromHtml(text));
				} else {
					viewHolder.setText(R.id.tv_name, text);
				}
				String activity = item.getPromotion_tab();
				if (!TextUtils.isEmpty(activity)) {
					viewHolder.setVisible(R.id.tv_activity, View.VISIBLE);
					viewHolder.setText(R.id.tv_activity, activity);
				} else {
					viewHolder.setVisible(R.id.tv_activity, View.GONE);
				}
				String bonded = item.getIs_ms();
				if (!TextUtils.isEmpty(bonded)) {
					viewHolder.setVisible(R.id.tv_bonded, View.VISIBLE);
					// The is_ms codes "0", "1" and "2" each pick their own label text and a blue,
					// purple or green background.
					if (bonded.equals("0")) {
						viewHolder.setText(R.id.tv_bonded, "保税");
						viewHolder.setBackgroundResource(R.id.tv_bonded,
								R.drawable.sharp_2dp_radius_blue_solid);
					} else if (bonded.equals("1")) {
						viewHolder.setText(R.id.tv_bonded, "完税");
						viewHolder.setBackgroundResource(R.id.tv_bonded,
								R.drawable.sharp_2dp_radius_purple_solid);
					} else if (bonded.equals("2")) {
						viewHolder.setText(R.id.tv_bonded, "免税");
						viewHolder.setBackgroundResource(R.id.tv_bonded,
								R.drawable.sharp_2dp_radius_green_solid);
					}
				} else {
					viewHolder.setVisible(R.id.tv_bonded, View.GONE);
				}
				viewHolder.setImageByUrl(R.id.iv_image,
						"https://cdn.shop.example/uploads/goods/m/" + item.getCover());
				// A storage value of "0" marks the item sold out, and the same check blocks adding
				// it to the cart below.
				if (item.getStorage().equals("0")) {
					viewHolder.setVisible(R.id.iv_sell_out, View.VISIBLE);
				} else {
					viewHolder.setVisible(R.id.iv_sell_out, View.GONE);
				}
				String price = item.getDiscount_price();
				// Shows the discount price when present, otherwise the regular price.
				if (TextUtils.isEmpty(price)) {
					price = item.getPrice();
				}
				viewHolder.setText(R.id.tv_price, "¥" + price);
				viewHolder.setOnClickListener(R.id.iv_join_cart,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// An empty stored member id means nobody is logged in, so the
								// login screen starts instead of the request.
								if (TextUtils.isEmpty(DataUtils.getInstance()
										.loadPreferences("id"))) {
									Intent intent = new Intent(mContext,
											LoginActivity.class);
									((Activity) mContext).startActivityForResult(
											intent, 0);
								} else if (mList.get(position).getStorage()
										.equals("0")) {
									ToastUtils.getInstance().showToast(
											mContext, "库存不足", Toast.LENGTH_SHORT);
								} else {
									String id = mAdapter.getItem(position)
											.getId();
									// Same id fallback as the row click: id first, then goods_id.
									if (TextUtils.isEmpty(id)) {
										id = mAdapter.getItem(position)
												.getGoods_id();
									}
									httpRequest(id);
								}
							}
						});
			}
		};
		// Opens the goods page with the id under the extra key "id", started for result with
		// request code 0.
		absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				String id = mAdapter.getItem(position).getId();
				if (TextUtils.isEmpty(id)) {
					id = mAdapter.getItem(position).getGoods_id();
				}
				Intent intent = new Intent(mContext, GoodsActivity.class);
				intent.putExtra("id", id);
				((Activity) mContext).startActivityForResult(intent, 0);
			}
		});
	}

	public CommonAdapter getAdapter() {
		return this.mAdapter;
	}

	private void httpRequest(String goodsId) {
		// Asks for one unit of the goods for the stored member id. MessageHandler gets the
		// endpoint and mCartListener in requestMap and reports back through onResponse.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mid", DataUtils.getInstance()
				.loadPreferences("id"));
		params.put("goods_id", goodsId);
		params.put("goods_num", "1");
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("listener", mCartListener);
		requestMap.put("context", mContext);
		requestMap.put("url", BASE_URL);
		MessageHandler.getInstance().submit(requestMap, params);
	}

	ResponseListener mCartListener = new ResponseListener() {
		@Override
		public void onResponse(Object response) {
			if (response != null) {
				// The response must be a map whose "json" entry holds the body text.
				String jsonStr = ((Map<String, Object>) response).get("json")
						.toString();
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// Code 1 means the item was added; any other code shows the server's msg text.
					if (jsonObject.getInt("code") == 1) {
						MainProxyActivity.getInstance()
								.refreshHint();
						ToastUtils.getInstance().showToast(mContext, "商品已加入购物车",
								Toast.LENGTH_LONG);
						Object object = mAbsListView.getTag();
						// The join-cart animation is skipped only when the list's tag is Boolean
						// true. A LinearLayout tag is made visible first, and the list must
						// implement Pullable.
						if (object == null
								|| !(object instanceof Boolean)
								|| !((Boolean) object).booleanValue() == true) {
							if (object != null
									&& object instanceof LinearLayout) {
								LinearLayout linearlayout = (LinearLayout) object;
								linearlayout.setVisibility(View.VISIBLE);
							}
							((Pullable) mAbsListView).showJoinCart(0);
						}
					} else {
						ToastUtils.getInstance().showToast(mContext,
								jsonObject.getString("msg"), Toast.LENGTH_LONG);
					}
				} catch (JSONException e) {
					// A malformed body is only logged, so the user sees no message.
					e.printStackTrace();
				}
			}
		}
	};
}
