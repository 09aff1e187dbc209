/*
 * Runs a full-screen camera preview and tries to read a barcode from every preview frame with
 * ZXing, returning the decoded text through setResult and closing on the first hit. The camera is
 * opened in onResume and released in onPause, while the preview starts only in surfaceChanged,
 * once both the camera and the surface exist.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫一扫：相机预览，逐帧(NV21)用zxing识别，识别成功后以RESULT_OK返回，"status"为3，"extra"为码的内容
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Setup failures after opening are caught too; mCamera is reset to null so onPause and
			// surfaceChanged skip it.
			mCamera = Camera.open();
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(this);
		} catch (RuntimeException e) {// 没有相机或没有权限
			mCamera = null;
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before release so that no frame reaches onPreviewFrame for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			finish();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The Y plane of an NV21 frame is its first width×height bytes, and that is all
		// PlanarYUVLuminanceSource reads here, over the whole frame, uncropped and unmirrored; a
		// fresh MultiFormatReader tries every format it supports.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			Intent intent = new Intent();
			intent.putExtra("status", 3);
			intent.putExtra("extra", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException e) {// 这一帧里没有码，等下一帧
		}
	}

}
