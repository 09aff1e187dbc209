/*
 * Wraps the global ImageLoader. Every display call first makes sure the loader is initialised with
 * a default configuration, then loads the image with either the shared caching options or per-call
 * placeholder options.
 */
package com.torrelix.mall.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * 图片加载（Universal Image Loader，首次使用时用 ImageView 的 Context 初始化）
 */
public class ImageLoaderUtils {
	private static ImageLoaderUtils mInstance;
	/**
	 * Shared options cache in memory and on disk and set no placeholder images.
	 */
	private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();

	private ImageLoaderUtils() {
	}

	public static synchronized ImageLoaderUtils getInstance() {
		if (mInstance == null) {
			mInstance = new ImageLoaderUtils();
		}
		return mInstance;
	}

	private ImageLoader getLoader(ImageView view) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			// The first ImageView's application Context configures the loader for the whole
			// process.
			loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
		}
		return loader;
	}

	public void displayImage(String url, ImageView view) {
		getLoader(view).displayImage(url, view, mOptions);
	}

	/**
	 * @param defaultResId 加载中、无地址或失败时显示的图片
	 * @param cache        是否缓存
	 */
	public void displayImage(String url, ImageView view, int defaultResId, boolean cache) {
		// A new options object is built on each call, using one image for the loading,
		// empty-address and failure states.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId)
				.cacheInMemory(cache).cacheOnDisk(cache).build();
		getLoader(view).displayImage(url, view, options);
	}

	/** 清除该地址的内存和磁盘缓存（如头像更新后） */
	public void cleanFromCache(String url) {
		ImageLoader loader = ImageLoader.getInstance();
		// Until an image has been shown the loader is not initialised and nothing is cached, so
		// this does nothing.
		if (loader.isInited()) {
			MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
			DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
		}
	}
}
