/*
 * Starts the camera, gallery and crop screens with startActivityForResult and converts bitmaps to
 * Base64 text. Results return to the calling Activity's onActivityResult under request codes from
 * Constants; camera and crop write to the Uris passed in instead of returning image data. Methods
 * that take a Context cast it to Activity, so it must be one.
 */
package com.torrelix.mall.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 拍照、相册、裁剪
 * <p/>
 * 请求码：拍照 1，裁剪 2，相册 3；相机权限请求码 1
 */
public class PhotoUtils {
	private static PhotoUtils mInstance;

	private PhotoUtils() {
	}

	public static synchronized PhotoUtils getInstance() {
		if (mInstance == null) {
			mInstance = new PhotoUtils();
		}
		return mInstance;
	}

	/** 应用目录下新的临时图片文件 */
	public File initFile() {
		File dir = new File(Constants.APP_BASE_PATH);
		dir.mkdirs();
		// Only the path is made, not the file; its name is the current time in milliseconds.
		return new File(dir, System.currentTimeMillis() + ".jpg");
	}

	/** 图片转 Base64（JPEG） */
	public String Bitmap2StrByBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80; NO_WRAP keeps the Base64 text on a single line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/** 相册返回的图片Uri */
	public Uri getUri(Context context, Intent data) {
		// The picked image's Uri comes from the result Intent's data.
		return data.getData();
	}

	public void cropFromAlbum(Activity activity, Uri uri, Uri outUri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Requests a 1:1 crop scaled to size×size pixels; return-data false makes the crop screen
		// write to outUri instead of putting a bitmap in the result.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		activity.startActivityForResult(intent, Constants.PICK_FROM_PHOTO);
	}

	/** 裁剪拍照得到的图片（原地覆盖） */
	public void cropFromCamera(Activity activity, Uri uri, int size) {
		cropFromAlbum(activity, uri, uri, size);
	}

	/** 拍照，图片写入 uri */
	public void photograph(Context context, Uri uri) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		((Activity) context).startActivityForResult(intent, Constants.PICK_FROM_CAMERA);
	}

	/** 打开相册（结果经 getUri 和 cropFromAlbum 裁剪到 uri） */
	public void photoalbum(Context context, Uri uri, int size) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		((Activity) context).startActivityForResult(intent, Constants.PICK_FROM_ALBUM);
	}

	/** 已有相机权限返回 true，否则申请（结果由 BaseActivity 请求码1处理）并返回 false */
	public boolean getPermission(Context context) {
		// When this returns false, the caller has to try again after the permission result
		// arrives.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, Constants.PERMISSIONS_REQUEST_CAMERA);
		return false;
	}
}
