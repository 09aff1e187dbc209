/*
 * Base RecyclerView adapter: subclasses implement convert to fill each row from its item, using
 * ViewHolder helpers that find child views once and cache them by id. onBindViewHolder calls
 * convert and then, if a listener is set, wires a click on the row's ll_root view to report the
 * bound position. notifyData swaps the list and refreshes every row.
 */
package com.torrelix.mall.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.ImageLoaderUtils;

import java.util.List;

public abstract class GalleryAdapter<T> extends
		RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

	private final String TAG = getClass().getSimpleName();
	private OnItemClickListener mOnItemClickListener;
	protected final int mItemLayoutId;
	private List<T> mList;
	private LayoutInflater mInflater;
	private View mConvertView;

	public GalleryAdapter(Context context, List<T> list, int itemLayoutId) {
		mInflater = LayoutInflater.from(context);
		mList = list;
		mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getItemCount() {
		// A null list reads as empty, so the list can arrive later through notifyData.
		return mList != null ? mList.size() : 0;
	}

	
	
	@Override
	public GalleryAdapter<T>.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int viewType) {
		mConvertView = mInflater.inflate(mItemLayoutId, viewGroup, false);
		return new ViewHolder(mConvertView);
	}

	@Override
	public void onBindViewHolder(GalleryAdapter.ViewHolder viewHolder, final int position) {
		convert(viewHolder, mList.get(position), position);
		if (mOnItemClickListener != null) {
			// Whenever a listener is set, the item layout must contain a view with id ll_root, or
			// this lookup finds nothing to attach the click to.
			View view = viewHolder.getView(R.id.ll_root);// 将点击事件给绑在了根入口view上
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mOnItemClickListener.onItemClick(position);
				}
			});
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Maps each view id to the child found for it, so lookups after the first skip
		 * findViewById.
		 */
		private final SparseArray<View> mViews;

		public ViewHolder(View itemView) {
			super(itemView);
			mViews = new SparseArray<View>();
		}

		@SuppressWarnings("unchecked")
		public <T extends View> T getView(int viewId) {
			View view = mViews.get(viewId);
			if (view == null) {
				view = itemView.findViewById(viewId);
				mViews.put(viewId, view);
			}
			return (T) view;
		}

		public void setText(int viewId, String text) {
			TextView tv = getView(viewId);
			tv.setText(text);
		}

		public void setTextColorRes(int viewId, int color) {
			TextView tv = getView(viewId);
			// The value goes straight to setTextColor, so it must be a color int.
			tv.setTextColor(color);
		}

		public void setTextObsolete(int viewId) {
			TextView tv = getView(viewId);
			// setFlags replaces the paint's flags with strike-through alone.
			tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}

		public void setImageByUrl(int viewId, String url) {
			ImageView iv = getView(viewId);
			ImageLoaderUtils.getInstance().displayImage(url, iv);
		}

		public void setVisibility(int viewId, int visibility) {
			View view = getView(viewId);
			view.setVisibility(visibility);
		}
	}

	public abstract void convert(ViewHolder viewHolder, T item, int position);

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public void notifyData(List<T> list) {
		this.mList = list;
		notifyDataSetChanged();// RecyclerView同样要刷新
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}
}
