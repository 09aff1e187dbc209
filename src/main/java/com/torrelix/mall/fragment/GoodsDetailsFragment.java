/*
 * Shows a product's description in a WebView with two tabs: introduction and specifications. Each
 * tab loads a mobile page whose URL ends with the product id. WebViewUtils reports whether a page
 * load succeeded through a DataListener, and that result is passed straight to loaded. Clicking
 * the other tab recolours the tabs, switches mUrl and reloads through httpRequestInit.
 * httpResponseInit reads a JSON body, pulls .jpg addresses out of its HTML and hands them to
 * mAdapter.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DataListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.WebViewUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 *
 */
public class GoodsDetailsFragment extends BaseFragment implements View.OnClickListener {

	private Context mContext;
	private View mView;

	private String mGoodsId;

	private TextView tv_goods_introduce, tv_goods_params;
	private WebView wv_webview;
	/**
	 * Id of the selected tab view; it starts on the introduction tab, and onClick compares against
	 * it to skip reloading the current tab.
	 */
	private int mLastId;

	private List<String> mList;
	private PullableListView mListView;
	private CommonAdapter mAdapter;

	private final String BASE_URL = "https://www.shop.example/Interfaces/Goods/getGoodsContent";
	/**
	 * The page URLs end at the goods_id path segment, so the product id is appended directly.
	 */
	private final String BASE_URL2 = "https://m.shop.example/Wap/Goods/goodsContentForApp/goods_id/";
	private final String BASE_URL3 = "https://m.shop.example/Wap/Goods/goodsSpecForApp/goods_id/";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_goods_details, container, false);
	}

	@Override
	protected void initUI() {
		mGoodsId = ((Activity)mContext).getIntent().getStringExtra("id");
		mLastId = R.id.tv_goods_introduce;

		tv_goods_introduce = (TextView) mView.findViewById(R.id.tv_goods_introduce);
		tv_goods_introduce.setOnClickListener(GoodsDetailsFragment.this);
		tv_goods_params = (TextView) mView.findViewById(R.id.tv_goods_params);
		tv_goods_params.setOnClickListener(GoodsDetailsFragment.this);

		wv_webview = (WebView) mView.findViewById(R.id.wv_webview);
		WebViewUtils utils = new WebViewUtils(mContext, wv_webview, new DataListener() {

			@Override
			public void returnData(Object data) {
				// The listener's data is cast to boolean; true marks a successful load.
				if((boolean) data){
					loaded(true);
				}else{
					loaded(false);
				}
			}
		});
		utils.initWebViewSetting();
		utils.initWebViewCache();
	}

	/**
	 * Page shown by the next load; it starts on the introduction page and is changed only in
	 * onClick.
	 */
	private String mUrl = BASE_URL2;

	@Override
	protected void httpParamsInit(Map params, Map map) {
		try {
			// The request parameters are not used; the WebView loads the selected page plus the
			// product id.
			wv_webview.loadUrl(mUrl + mGoodsId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected <T> void httpResponseInit(T o) {
		Map map = (Map) o;
		String json = map.get("json").toString();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Only a response whose code is 1 is parsed; any other code leaves the list unchanged.
			if(jsonObject.getInt("code") == 1){
				JSONObject dataJson = jsonObject.getJSONObject("data");
				json = dataJson.getString("conment");
				StringBuilder sb = new StringBuilder(json);
				// Collect every image address between src=" and .jpg
				while(true){
					// Each pass takes the text from the first src=" to the first .jpg and then
					// deletes through that .jpg. For <img src="a.jpg">, start is 10 and end is 15,
					// giving "a.jpg". If .jpg is missing, end is 3; if it comes before src=", end
					// is at most start. In both cases nothing is added, the prefix is cut, and the
					// loop ends once no src=" is left.
					int index = sb.indexOf("src=\"");
					if(index != -1){
						int start = index + 5;
						int end = sb.indexOf(".jpg") + 4;
						if(end > start){
							mList.add(sb.substring(start, end));
							sb = sb.delete(0, end);
						}else{
							sb = sb.delete(0, end);
						}
					}else{
						break;
					}
				}
				mAdapter.notifyData(mList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch acts only when switching tabs: it swaps the red and black colours, points
		// mUrl at the other page and reloads.
		int index = v.getId();
		switch(index){
		case R.id.tv_goods_introduce:
			if(mLastId != R.id.tv_goods_introduce){
				mLastId = R.id.tv_goods_introduce;
				tv_goods_introduce.setTextColor(getResources().getColor(R.color.text_color_red));
				tv_goods_params.setTextColor(getResources().getColor(R.color.text_color_black));
				mUrl = BASE_URL2;
				httpRequestInit();
			}
			break;
		case R.id.tv_goods_params:
			if(mLastId != R.id.tv_goods_params){
				mLastId = R.id.tv_goods_params;
				tv_goods_introduce.setTextColor(getResources().getColor(R.color.text_color_black));
				tv_goods_params.setTextColor(getResources().getColor(R.color.text_color_red));
				mUrl = BASE_URL3;
				httpRequestInit();
			}
			break;
		default:
			break;
		}
	}

}
