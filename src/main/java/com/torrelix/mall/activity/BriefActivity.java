/*
 * Shows six fixed guarantee sections as list rows below two header views, with a horizontal tab
 * strip in the second header. When the list scrolls past the top image, the strip is moved into a
 * container pinned at the top, and it moves back when scrolled above it. The selected tab follows
 * the list's first visible row while the user scrolls. Tapping a tab jumps the list to that row
 * and sets mFlag, which stops that syncing until the next touch down. All of this relies on mList
 * keeping exactly one entry marked clicked, with its index kept in mIndex.
 */
package com.torrelix.mall.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.adapter.GalleryAdapter;
import com.torrelix.mall.listener.OnScrollYListener;
import com.torrelix.mall.refresh.PullableListView;
import com.torrelix.mall.vo.ItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 保障
 */
public class BriefActivity extends BaseActivity {

	private final String TAG = this.getClass().getSimpleName();
	private ImageView iv_brief_top;
	private LinearLayout ll_index_head, ll_index_body;
	private RecyclerView mRecyclerView;
	private List<ItemEntity> mList;
	private PullableListView mListView;
	private LayoutInflater mInflater;
	private GalleryAdapter mGalleryAdapter;

	/**
	 * Index in mList of the single entry marked clicked; it starts at 0, matching the entry
	 * created with true.
	 */
	private int mIndex = 0;
	/**
	 * Height of the top image, measured after layout; until then it is 0, so any positive scroll
	 * pins the strip.
	 */
	private int mHeight = 0;
	/**
	 * Set by a tab tap so the jump it causes does not move the selection back; cleared on the next
	 * touch down.
	 */
	private boolean mFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_brief, R.string.text_brief);
	}

	@Override
	protected void initUI() {
		super.initUI();

		mList = new ArrayList<>();
		mList.add(new ItemEntity("正品保障", R.drawable.about_2, true));
		mList.add(new ItemEntity("海关保障", R.drawable.about_3, false));
		mList.add(new ItemEntity("仓储保障", R.drawable.about_4, false));
		mList.add(new ItemEntity("低价保障", R.drawable.about_5, false));
		mList.add(new ItemEntity("好评保障", R.drawable.about_6, false));
		mList.add(new ItemEntity("赔付保障", R.drawable.about_7, false));

		mInflater = LayoutInflater.from(this);
		mListView = (PullableListView) findViewById(R.id.lv_listview);
		// Pull-down and auto loading are turned off because the content is a fixed local list.
		mListView.setPullDown(false);
		mListView.setAutoLoad(false);

		View headView = mInflater.inflate(R.layout.item_brief_top, mListView, false);
		iv_brief_top = (ImageView) headView.findViewById(R.id.iv_brief_top);
		mListView.addHeaderView(headView);

		// The second header holds the tab strip and its container; headView now refers to it for
		// the lookups further down.
		headView = mInflater.inflate(R.layout.item_brief_index, mListView, false);
		mListView.addHeaderView(headView);
		mListView.setAdapter(new CommonAdapter<ItemEntity>(this, mList, R.layout.item_about) {
			@Override
			public void convert(com.torrelix.mall.vo.ViewHolder helper, ItemEntity item, int position) {
				helper.setText(R.id.tv_title, item.getTitle());
				helper.setImageResource(R.id.iv_content, item.getContent());
			}
		});

		mListView.setOnScrollYListener(mOnScrollYListener);

		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still handle the touch; this only resets mFlag so
				// manual scrolling syncs the tabs again.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mFlag = false;
				}
				return false;
			}
		});

		mRecyclerView = (RecyclerView) headView.findViewById(R.id.rv_recyclerview);
		ll_index_body = (LinearLayout) headView.findViewById(R.id.ll_index_body);
		ll_index_head = (LinearLayout) findViewById(R.id.ll_index_head);

		mRecyclerView = (RecyclerView) findViewById(R.id.rv_recyclerview);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		mGalleryAdapter = new GalleryAdapter<ItemEntity>(this, mList, R.layout.item_about_head) {

			@Override
			public void convert(GalleryAdapter<ItemEntity>.ViewHolder helper, ItemEntity item, final int pos) {
				helper.setText(R.id.tv_title, item.getTitle());

				ImageView imageView = (ImageView) helper.getView(R.id.iv_mark);
				if (mList.get(pos).isClick()) {
					helper.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_red));
					imageView.setVisibility(View.VISIBLE);
				} else {
					helper.setTextColorRes(R.id.tv_title, getResources().getColor(R.color.text_color_black));
					imageView.setVisibility(View.INVISIBLE);
				}
			}

		};
		mRecyclerView.setAdapter(mGalleryAdapter);

		mGalleryAdapter.setOnItemClickListener(new GalleryAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position) {
				mFlag = true;
				mList.get(mIndex).setClick(false);
				mList.get(position).setClick(true);
				mIndex = position;
				mGalleryAdapter.notifyData(mList);

				// Adds 2 for the two header views: tapping tab 3 selects list position 5.
				mListView.setSelection(position + 2);
			}
		});

		iv_brief_top.post(new Runnable() {

			@Override
			public void run() {
				mHeight = iv_brief_top.getMeasuredHeight();
			}
		});

	}

	OnScrollYListener mOnScrollYListener = new OnScrollYListener() {

		@Override
		public void onScrollY(View v, int deltaY) {
			// Pinning is done by moving the strip between the header body and the top container;
			// the parent checks stop repeated events from moving it twice.
			if (deltaY > mHeight && mRecyclerView.getParent() == ll_index_body) {
				ll_index_body.removeView(mRecyclerView);
				ll_index_head.addView(mRecyclerView);
			} else if (deltaY <= mHeight && mRecyclerView.getParent() == ll_index_head) {
				ll_index_head.removeView(mRecyclerView);
				ll_index_body.addView(mRecyclerView);
				// When the strip returns to the header, the selection goes back to the first tab.
				mList.get(mIndex).setClick(false);
				mList.get(0).setClick(true);
				mRecyclerView.smoothScrollToPosition(0);
				mGalleryAdapter.notifyData(mList);
				mIndex = 0;
			}

			if (!mFlag) {
				// two header views precede the list items
				int index = mListView.getFirstVisiblePosition() - 2;
				// Example: first visible position 4 gives index 2; if mIndex is 1, entry 2 becomes
				// the selected tab. Negative indexes, which occur while a header is the first
				// visible row, change nothing, and index 0 is reached only through the second
				// branch when mIndex is above 0.
				if (index > 0 && index > mIndex) {
					mList.get(mIndex).setClick(false);
					mList.get(index).setClick(true);
					mRecyclerView.smoothScrollToPosition(index);
					mGalleryAdapter.notifyData(mList);
					mIndex = index;
				} else if (index >= 0 && index < mIndex) {
					mList.get(mIndex).setClick(false);
					mList.get(index).setClick(true);
					mRecyclerView.smoothScrollToPosition(index);
					mGalleryAdapter.notifyData(mList);
					mIndex = index;
				}
			}
		}
	};

	@Override
	public void httpRequest(int pageNo) {

	}

}
