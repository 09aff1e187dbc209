/*
 * Wraps one inflated list row. The constructor inflates the layout and stores this holder as the
 * row's tag, and get reuses that holder when a recycled row came from the same layout. getView
 * caches child lookups in a SparseArray, so findViewById runs once per id, and each setter goes
 * through it and casts to the view type it needs.
 */
package com.torrelix.mall.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.mall.utils.ImageLoaderUtils;

/**
 * 通用的列表条目ViewHolder，供CommonAdapter、MultipleAdapter、PinnedHeaderAdapter、TagAdapter使用
 */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final Context mContext;
	private final View mConvertView;
	private final int mLayoutId;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mContext = context;
		mLayoutId = layoutId;
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// get reads this tag back to reuse the holder; if other code overwrites the row's tag,
		// every call inflates a new row.
		mConvertView.setTag(this);
	}

	/**
	 * 复用convertView中的ViewHolder，布局不同或为空时重新加载
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// Comparing mLayoutId lets adapters with several row layouts share recycled views: a row
		// inflated from one layout is never reused for another.
		if (convertView != null && convertView.getTag() instanceof ViewHolder
				&& ((ViewHolder) convertView.getTag()).mLayoutId == layoutId) {
			return (ViewHolder) convertView.getTag();
		}
		return new ViewHolder(context, parent, layoutId);
	}

	public View getConvertView() {
		return mConvertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			// If the id is not in the layout, null is returned and the setters below throw
			// NullPointerException.
			mViews.put(viewId, view);
		}
		// Unchecked cast: asking for the wrong view type fails with ClassCastException where the
		// caller assigns the result.
		return (T) view;
	}

	public void setText(int viewId, CharSequence text) {
		TextView tv = getView(viewId);
		tv.setText(text);
	}

	/** 颜色资源id */
	public void setTextColorRes(int viewId, int colorResId) {
		TextView tv = getView(viewId);
		tv.setTextColor(mContext.getResources().getColor(colorResId));
	}

	/** 删除线（原价） */
	public void setTextObsolete(int viewId) {
		TextView tv = getView(viewId);
		// Adds the strike-through bit to the paint's existing flags with a bitwise OR, leaving the
		// others as they were.
		tv.getPaint().setFlags(tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}

	public void setImageByUrl(int viewId, String url) {
		ImageView iv = getView(viewId);
		ImageLoaderUtils.getInstance().displayImage(url, iv);
	}

	public void setImageResource(int viewId, int resId) {
		ImageView iv = getView(viewId);
		iv.setImageResource(resId);
	}

	public void setImageBitmap(int viewId, Bitmap bm) {
		ImageView iv = getView(viewId);
		iv.setImageBitmap(bm);
	}

	public void setBackgroundResource(int viewId, int resId) {
		getView(viewId).setBackgroundResource(resId);
	}

	public void setVisible(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
	}

	/**
	 * The view must implement Checkable, such as a CheckBox, or the cast throws
	 * ClassCastException.
	 */
	public void setChecked(int viewId, boolean checked) {
		((Checkable) getView(viewId)).setChecked(checked);
	}

	public void setTag(int viewId, Object tag) {
		getView(viewId).setTag(tag);
	}

	public void setOnClickListener(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
	}

	public void setOnLongClickListener(int viewId, View.OnLongClickListener listener) {
		getView(viewId).setOnLongClickListener(listener);
	}
}
