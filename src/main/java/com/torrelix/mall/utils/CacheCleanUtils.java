/*
 * Sums and deletes cache contents recursively. Anything listFiles cannot list is treated as a
 * single file, and deletion clears a directory's children before removing the directory itself.
 */
package com.torrelix.mall.utils;

import android.content.Context;

import java.io.File;

/**
 * 缓存大小统计与清理
 */
public class CacheCleanUtils {

	/** 文件或目录（递归）的大小 */
	public static long getFileSize(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			// Plain files and missing paths end up here; length() is 0 for a missing file.
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getFileSize(f);
		}
		return size;
	}

	/** 内部缓存、外部缓存及应用目录的总大小，如 "1.25M" */
	public static String getTotalCacheSize(Context context) {
		long size = getFileSize(context.getCacheDir()) + getFileSize(new File(Constants.APP_BASE_PATH));
		if (context.getExternalCacheDir() != null) {
			size += getFileSize(context.getExternalCacheDir());
		}
		// Example: 1,310,720 bytes is 1280 KB, which is not below 1024, so it prints as 1.25M;
		// anything under 1024 bytes prints 0K.
		double kb = size / 1024.0;
		if (kb < 1) return "0K";
		if (kb < 1024) return String.format("%.2fK", kb);
		if (kb < 1024 * 1024) return String.format("%.2fM", kb / 1024);
		return String.format("%.2fG", kb / 1024 / 1024);
	}

	/** 清除内部缓存、外部缓存及指定目录的内容 */
	public static void cleanApplicationData(Context context, String... filepath) {
		deleteChildren(context.getCacheDir());
		deleteChildren(context.getExternalCacheDir());
		for (String path : filepath) {
			cleanCustomCache(path);
		}
	}

	/** 清除指定目录的内容 */
	public static void cleanCustomCache(String path) {
		deleteChildren(new File(path));
	}

	/** 删除文件或目录（递归） */
	public static void delete(File file) {
		if (file == null) return;
		deleteChildren(file);
		file.delete();
	}

	private static void deleteChildren(File dir) {
		// A null directory, such as an absent external cache, or one that cannot be listed, is
		// skipped.
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}
}
