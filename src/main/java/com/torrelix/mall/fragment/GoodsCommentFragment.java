/*
 * Shows one product's reviews in a pull-to-refresh list with five filter tabs: all, good, middle,
 * bad and with photos. The product id comes from the hosting activity's intent, and httpParams
 * sends it to the review endpoint with the stored member id and the selected tab as the type.
 * Responses arrive as a map whose "json" entry holds the body: onRefresh replaces the list and
 * updates the tab counts, while onLoadMore appends a page. Each row shows an avatar, stars, up to
 * three photos and a nested list of follow-ups and shop replies. Tapping a photo opens
 * ImageActivity on the full photo list at the tapped position.
 */
package com.torrelix.mall.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrelix.mall.R;
import com.torrelix.mall.activity.ImageActivity;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.vo.Comment;
import com.torrelix.mall.vo.ViewHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价页面
 */
public class GoodsCommentFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener{

	private final String TAG = getClass().getSimpleName();

	private Context mContext;
	private View mView;

	/**
	 * Read in initUI from the activity's "id" intent extra and sent as the "id" request parameter.
	 */
	private String mGoodsId;
	
	private LinearLayout ll_comment_all,ll_comment_good,ll_comment_mid,ll_comment_bad,ll_comment_image;

	/**
	 * Tab labels in the fixed order all, good, middle, bad, photos; mCommentNumList and the
	 * indexes chosen in onClick use the same order.
	 */
	private List<TextView> mCommentList;
	private List<TextView> mCommentNumList;
	/**
	 * Selected tab, 0 to 4, starting on "all"; the request sends it plus one as the type.
	 */
	private int mLastIndex = 0;
	
	private TextView tv_no_data;
	private PullableListView mListView;
	/**
	 * Backs the adapter; onRefresh swaps in a freshly parsed list, while onLoadMore appends to
	 * whatever list is current.
	 */
	private List<Comment> mList;
	private CommonAdapter mListAdapter;

	private final String BASE_URL = "https://www.shop.example/Interfaces/Goods/getGoodsComment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both fields are set before delegating to the base class, because initUI reads them and
		// would fail on null.
		mContext = getActivity();
		mView = getView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_goods_comment, container, false);
	}

	@Override
	protected void initUI() {
		// The fragment relies on its host activity having been started with an "id" extra.
		mGoodsId = ((Activity)mContext).getIntent().getStringExtra("id");
		
		ll_comment_all = (LinearLayout) mView.findViewById(R.id.ll_comment_all);
		ll_comment_all.setOnClickListener(GoodsCommentFragment.this);
		ll_comment_good = (LinearLayout) mView.findViewById(R.id.ll_comment_good);
		ll_comment_good.setOnClickListener(GoodsCommentFragment.this);
		ll_comment_mid = (LinearLayout) mView.findViewById(R.id.ll_comment_mid);
		ll_comment_mid.setOnClickListener(GoodsCommentFragment.this);
		ll_comment_bad = (LinearLayout) mView.findViewById(R.id.ll_comment_bad);
		ll_comment_bad.setOnClickListener(GoodsCommentFragment.this);
		ll_comment_image = (LinearLayout) mView.findViewById(R.id.ll_comment_image);
		ll_comment_image.setOnClickListener(GoodsCommentFragment.this);
		
		mCommentList = new ArrayList<TextView>();
		mCommentList.add((TextView) mView.findViewById(R.id.tv_comment_all));
		mCommentList.add((TextView) mView.findViewById(R.id.tv_comment_good));
		mCommentList.add((TextView) mView.findViewById(R.id.tv_comment_mid));
		mCommentList.add((TextView) mView.findViewById(R.id.tv_comment_bad));
		mCommentList.add((TextView) mView.findViewById(R.id.tv_comment_image));
		
		mCommentNumList = new ArrayList<TextView>();
		mCommentNumList.add((TextView) mView.findViewById(R.id.tv_comment_all_num));
		mCommentNumList.add((TextView) mView.findViewById(R.id.tv_comment_good_num));
		mCommentNumList.add((TextView) mView.findViewById(R.id.tv_comment_mid_num));
		mCommentNumList.add((TextView) mView.findViewById(R.id.tv_comment_bad_num));
		mCommentNumList.add((TextView) mView.findViewById(R.id.tv_comment_image_num));
				
		mList = new ArrayList<Comment>();
		// Binds one review row; a new reply adapter is built for the row on every bind.
		mListAdapter = new CommonAdapter<Comment>(mContext, mList, R.layout.item_comment_style1) {

			@Override
			public void convert(ViewHolder holder, Comment data, int position) {
				// Kept final so the nested reply adapter can build photo URLs under the parent
				// review's order folder.
				final String order_sn = data.getOrder_sn();
				ImageView iv_head_pic = holder.getView(R.id.iv_head_pic);
				String id = data.getMember_id();
				String url = "https://www.shop.example/uploads/member/" + id + ".jpg";
				ImageLoaderUtils.getInstance().displayImage(url, iv_head_pic, R.drawable.default_head, true);
				holder.setText(R.id.tv_nickname, data.getNickname());
				holder.setText(R.id.tv_time, data.getAdd_time_one());
				holder.setText(R.id.tv_content, data.getContent_one());
				// Integer.valueOf throws NumberFormatException if main_score is not numeric; the
				// value only sets how many stars setScore shows.
				int score = Integer.valueOf(data.getMain_score());
				setScore(holder, score);
				List<String> imageList = data.getImg();
				String baseUrl = "https://cdn.shop.example/uploads/order/" + data.getOrder_sn() + "/";
				// The first photo controls the whole photo row, hiding it with GONE. Photos two
				// and three use INVISIBLE, which keeps their slots. For two photos, the row and
				// photo two show and photo three stays invisible. With more than three, only three
				// are shown.
				if(imageList != null){
					if(imageList.size() > 0){
						holder.setVisible(R.id.ll_image, View.VISIBLE);
						holder.setImageByUrl(R.id.iv_image1, baseUrl + imageList.get(0));
						// The tag is the photo's index in imageList; ImageListener reads it back
						// as the gallery's starting position.
						holder.setTag(R.id.iv_image1, 0);
					}else{
						holder.setVisible(R.id.ll_image, View.GONE);
					}
					if(imageList.size() > 1){
						holder.setVisible(R.id.iv_image2, View.VISIBLE);
						holder.setImageByUrl(R.id.iv_image2, baseUrl + imageList.get(1));
						holder.setTag(R.id.iv_image2, 1);
					}else{
						holder.setVisible(R.id.iv_image2, View.INVISIBLE);
					}
					if(imageList.size() > 2){
						holder.setVisible(R.id.iv_image3, View.VISIBLE);
						holder.setImageByUrl(R.id.iv_image3, baseUrl + imageList.get(2));
						holder.setTag(R.id.iv_image3, 2);
					}else{
						holder.setVisible(R.id.iv_image3, View.INVISIBLE);
					}
					// Each listener gets the whole list, so the gallery can page through every
					// photo, including any past the third.
					holder.setOnClickListener(R.id.iv_image1, new ImageListener(baseUrl, imageList));
					holder.setOnClickListener(R.id.iv_image2, new ImageListener(baseUrl, imageList));
					holder.setOnClickListener(R.id.iv_image3, new ImageListener(baseUrl, imageList));
				}else{
					holder.setVisible(R.id.ll_image, View.GONE);
					holder.setVisible(R.id.iv_image2, View.INVISIBLE);
					holder.setVisible(R.id.iv_image3, View.INVISIBLE);
				}
				
				ListView listView = holder.getView(R.id.lv_item_listview);
				listView.setAdapter(new CommonAdapter<Comment.CommentItem>(mContext,data.getReply(),R.layout.item_comment_item) {

					@Override
					public void convert(ViewHolder holder, Comment.CommentItem data, int position) {
						// A parent_id of "0" is labelled as the customer's follow-up in red; any
						// other value is a shop reply in green. A null parent_id throws here.
						if(data.getParent_id().equals("0")){
							holder.setText(R.id.tv_time, "用户在 " + data.getAdd_time_one() + " 追评:");
							holder.setTextColorRes(R.id.tv_time, R.color.text_color_red);
						}else{
							holder.setText(R.id.tv_time, "商家在 " + data.getAdd_time_one() + " 回复:");
							holder.setTextColorRes(R.id.tv_time, R.color.text_color_green);
						}
						holder.setText(R.id.tv_content, data.getContent_one());
						
						List<String> imageList = data.getShow_pic2();
						// Reply photos are addressed under the parent review's order number
						// captured above, not one from the reply.
						String baseUrl = "https://cdn.shop.example/uploads/order/" + order_sn + "/";
						if(imageList != null){
							if(imageList.size() > 0){
								holder.setVisible(R.id.ll_image, View.VISIBLE);
								holder.setImageByUrl(R.id.iv_image1, baseUrl + imageList.get(0));
								holder.setTag(R.id.iv_image1, 0);
							}else{
								holder.setVisible(R.id.ll_image, View.GONE);
							}
							if(imageList.size() > 1){
								holder.setVisible(R.id.iv_image2, View.VISIBLE);
								holder.setImageByUrl(R.id.iv_image2, baseUrl + imageList.get(1));
								holder.setTag(R.id.iv_image2, 1);
							}else{
								holder.setVisible(R.id.iv_image2, View.INVISIBLE);
							}
							if(imageList.size() > 2){
								holder.setVisible(R.id.iv_image3, View.VISIBLE);
								holder.setImageByUrl(R.id.iv_image3, baseUrl + imageList.get(2));
								holder.setTag(R.id.iv_image3, 2);
							}else{
								holder.setVisible(R.id.iv_image3, View.INVISIBLE);
							}
							holder.setOnClickListener(R.id.iv_image1, new ImageListener(baseUrl, imageList));
							holder.setOnClickListener(R.id.iv_image2, new ImageListener(baseUrl, imageList));
							holder.setOnClickListener(R.id.iv_image3, new ImageListener(baseUrl, imageList));
						}else{
							holder.setVisible(R.id.ll_image, View.GONE);
							holder.setVisible(R.id.iv_image2, View.INVISIBLE);
							holder.setVisible(R.id.iv_image3, View.INVISIBLE);
						}
					}
				});
			}
		};
		mListView = (PullableListView) mView.findViewById(R.id.lv_listview);
		mListView.addLoadMoreView(R.layout.item_load_more);
		
		mListView.setAdapter(mListAdapter);
		tv_no_data = (TextView) mView.findViewById(R.id.tv_no_data);
		// onTouch returns true, so the empty-state text consumes every touch it receives.
		tv_no_data.setOnTouchListener(GoodsCommentFragment.this);
	}
	
	@Override
	public void httpParams(Map params, Map map) {
		params.put("id", mGoodsId);
		params.put("mid", DataUtils.getInstance().loadPreferences("id"));
		// The type is the tab index plus one; for example, tab 3 (bad) sends "4".
		params.put("type", (mLastIndex + 1) + "");
		map.put("url", BASE_URL);
		MessageHandler.getInstance().submit(map, params);
	}
	
	@Override
	public void onRefresh(Object o) {
		// Tab counts are refreshed only on a full refresh, not on load-more pages.
		setScoreNum(o);
		mList = getList(o);
		if(mList.size() == 0){
			tv_no_data.setVisibility(View.VISIBLE);
		}else{
			tv_no_data.setVisibility(View.GONE);
		}
		mListAdapter.notifyData(mList);
		
		// Reports a finished refresh to the base class after the adapter holds the new data.
		loaded(true);
	}

	@Override
	public <T> void onLoadMore(T t) {
		boolean flag = false;
		List<Comment> list = getList(t);
		// An empty page, including a failed parse that yields an empty list, tells the base class
		// there is no more data.
		if(list.size() == 0){
			flag = true;
		}
		noMoreData(flag);
		mList.addAll(list);
		mListAdapter.notifyData(mList);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A click from any unlisted view falls back to index 0, the "all" tab.
		int index = 0;
		switch(id){
		case R.id.ll_comment_all:
			index = 0;
			break;
		case R.id.ll_comment_good:
			index = 1;
			break;
		case R.id.ll_comment_mid:
			index = 2;
			break;
		case R.id.ll_comment_bad:
			index = 3;
			break;
		case R.id.ll_comment_image:
			index = 4;
			break;
		default:
			break;
		}
		// Clicking the current tab does nothing. Otherwise the new tab turns red and the old one
		// black before reloading; for example, going from 0 to 3 recolours tabs 3 and 0 and then
		// requests type 4.
		if(index != mLastIndex){
			mCommentList.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
			mCommentNumList.get(index).setTextColor(getResources().getColor(R.color.text_color_red));
			mCommentList.get(mLastIndex).setTextColor(getResources().getColor(R.color.text_color_black));
			mCommentNumList.get(mLastIndex).setTextColor(getResources().getColor(R.color.text_color_black));
			mLastIndex = index;
			httpRequest(Constants.ACTION_PULL_INIT);
		}
	}
	
	/**
	 * Expects the response body under "json" with a "comment" object of counts. If one key is
	 * missing, counts already set stay, and later ones keep their old text.
	 */
	private void setScoreNum(Object o){
		Map map = (Map) o;
		String json = map.get("json").toString();
		try {
			JSONObject jsonObject = new JSONObject(json);
			JSONObject scoreJson = jsonObject.getJSONObject("comment");
			mCommentNumList.get(0).setText(scoreJson.getString("all"));
			mCommentNumList.get(1).setText(scoreJson.getString("good"));
			mCommentNumList.get(2).setText(scoreJson.getString("general"));
			mCommentNumList.get(3).setText(scoreJson.getString("bad"));
			mCommentNumList.get(4).setText(scoreJson.getString("img"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the reviews at comment_list.list, parsed with Gson. A null response or a
	 * JSONException yields an empty list, so callers can always call size().
	 */
	private List<Comment> getList(Object o){
		List<Comment> list;
		if(o == null){
			list = new ArrayList<Comment>();
		}else{
			Map map = (Map) o;
			String json = map.get("json").toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONObject commentJson = jsonObject.getJSONObject("comment_list");			
				json = commentJson.getString("list");
				Gson gson = new Gson();
				list = gson.fromJson(json, new TypeToken<List<Comment>>(){}.getType());
			} catch (JSONException e) {
				e.printStackTrace();
				list = new ArrayList<Comment>();
			}
		}
		return list;
	}
	
	/**
	 * The first star is not touched here; stars 2 to 5 appear when the score exceeds one less than
	 * their position. A score of 3 shows stars 2 and 3 and hides 4 and 5; scores of 5 or more show
	 * all four.
	 */
	private void setScore(ViewHolder holder, int score){
		if(score > 1){
			holder.setVisible(R.id.iv_score2, View.VISIBLE);
		}else{
			holder.setVisible(R.id.iv_score2, View.GONE);
		}
		if(score > 2){
			holder.setVisible(R.id.iv_score3, View.VISIBLE);
		}else{
			holder.setVisible(R.id.iv_score3, View.GONE);
		}
		if(score > 3){
			holder.setVisible(R.id.iv_score4, View.VISIBLE);
		}else{
			holder.setVisible(R.id.iv_score4, View.GONE);
		}
		if(score > 4){
			holder.setVisible(R.id.iv_score5, View.VISIBLE);
		}else{
			holder.setVisible(R.id.iv_score5, View.GONE);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the view it is attached to, which is the empty-state text.
		return true;
	}
	
	/**
	 * Builds full photo URLs once, at construction, by prefixing each file name with the order
	 * folder URL.
	 */
	class ImageListener implements View.OnClickListener{
		
		private List<String> mImageList = new ArrayList<String>();
		
		public ImageListener(String url, List<String> imageList){
			for(String s : imageList){
				mImageList.add(url + s);
			}
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ImageActivity.class);
			// Unboxes the Integer tag set during binding, so the gallery opens on the tapped
			// photo.
			intent.putExtra("index", (int) v.getTag());
			// The list is an ArrayList, which is Serializable, so the cast holds.
			intent.putExtra("list", (Serializable) mImageList);
			startActivity(intent);
		}
		
	}

}
