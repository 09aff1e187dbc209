/*
 * Screen for adding a follow-up comment to an already reviewed order item. It loads the earlier
 * comment for the order_sn and goods_id extras, shows its stars, text, cover image and time, and
 * keeps the returned comment id. Up to three photos can be attached: each is picked through
 * PhotoDialog, cropped into a temporary file, decoded into mBitmapList and shown in its slot. A
 * tap on a slot replaces its photo and a long press removes it. Submitting sends the id, the text
 * and the photos as Base64, then opens the order list.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CacheCleanUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.PhotoUtils;
import com.torrelix.mall.utils.TimeUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.PhotoDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 追加评论页面
 */
public class CommentAfterActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
	
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private TextView tv_apply, tv_photo, tv_time, tv_content;
	private EditText et_content;
	private ImageView iv_image, iv_image1, iv_image2, iv_image3;
	/**
	 * mImageList holds the three photo slots in display order, so slot i shows mBitmapList entry
	 * i; mStarList holds the five score stars left to right.
	 */
	private List<ImageView> mImageList, mStarList;
	private ImageView mTempImage;
	private LinearLayout ll_image;
	
	private List<Bitmap> mBitmapList;
	/**
	 * A new temporary file is made for each pick and mUri points at it; camera and crop output are
	 * written there.
	 */
	private File mFile;
	private Uri mUri;
	private int mCrop = 512;
	/**
	 * Index in mBitmapList of the photo being replaced or deleted, 0 to 2 matching iv_image1 to
	 * iv_image3.
	 */
	private int mLastPosition = 0;
	/**
	 * True when the next cropped photo is appended to mBitmapList, false when it overwrites the
	 * entry at mLastPosition.
	 */
	private boolean isAdd = true;
	
	private final String BASE_URL2 = "https://www.mall.example/Interfaces/Order/commentTwo";
	private final String BASE_URL = "https://www.mall.example/Interfaces/Order/doCommentTwo";
	private String mComment_id, mOrder_sn, mGoods_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.layout.activity_comment_after, R.string.text_comment_after);
	}

	@Override
	protected void initUI() {
		super.initUI();
		mContext = this;
		mOrder_sn = this.getIntent().getStringExtra("order_sn");
		mGoods_id = this.getIntent().getStringExtra("goods_id");
		mImageList = new ArrayList<ImageView>();
		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
		tv_photo = (TextView) findViewById(R.id.tv_photo);
		tv_photo.setOnClickListener(this);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		et_content = (EditText) findViewById(R.id.et_content);
		
		iv_image = (ImageView) findViewById(R.id.iv_image);
		
		iv_image1 = (ImageView) findViewById(R.id.iv_image1);
		mImageList.add(iv_image1);
		iv_image1.setOnClickListener(this);
		iv_image1.setOnLongClickListener(this);
		iv_image2 = (ImageView) findViewById(R.id.iv_image2);
		mImageList.add(iv_image2);
		iv_image2.setOnClickListener(this);
		iv_image2.setOnLongClickListener(this);
		iv_image3 = (ImageView) findViewById(R.id.iv_image3);
		mImageList.add(iv_image3);
		iv_image3.setOnClickListener(this);
		iv_image3.setOnLongClickListener(this);
		mStarList = new ArrayList<ImageView>();
		mStarList.add((ImageView)findViewById(R.id.iv_star1));
		mStarList.add((ImageView)findViewById(R.id.iv_star2));
		mStarList.add((ImageView)findViewById(R.id.iv_star3));
		mStarList.add((ImageView)findViewById(R.id.iv_star4));
		mStarList.add((ImageView)findViewById(R.id.iv_star5));
		ll_image = (LinearLayout) findViewById(R.id.ll_image);
		mBitmapList = new ArrayList<Bitmap>();
		
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void httpParamsInit(Map params,Map map) {
		params.put("order_sn", mOrder_sn);
		params.put("goods_id", mGoods_id);
		
		
		map.put("url", BASE_URL2);
		MessageHandler.getInstance().submit(map, params);
	}
	
	@Override
	protected <T> void httpResponseInit(T t) {
		// The response map's json entry holds the server text; nothing is shown unless code is 1,
		// and parse errors are only printed.
		@SuppressWarnings("unchecked")
		String json = ((Map<String, Object>) t).get("json").toString();
		try {
			JSONObject jo = new JSONObject(json);
			if(jo.getInt("code") == 1) {
				JSONObject goods = jo.getJSONObject("data").getJSONObject("comment_goods");
				mComment_id = goods.getString("id");
				
				// Capped at 5 so the loop stays within the five stars; main_score 3 paints stars 0
				// to 2 red and 3 to 4 grey, and 0 or less leaves all grey.
				int score = goods.getInt("main_score");
				if(score > 5) {
					score = 5;
				}
				for(int i = 0;i < 5;i++) {
					if(i < score) {
						mStarList.get(i).setImageResource(R.drawable.star_red);
					}else {
						mStarList.get(i).setImageResource(R.drawable.star_grey);
					}
				}
				
				String content = goods.getString("content_one");
				tv_content.setText(content);
				
				String image = goods.getString("cover");
				ImageLoaderUtils.getInstance().displayImage("https://cdn.mall.example/uploads/goods/s/" + image, iv_image);
				
				long time = goods.getLong("add_time_one");
				tv_time.setText(TimeUtils.getStrTime2(time));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_apply:
			// Blank text blocks submission; photos are optional, so an empty mBitmapList still
			// submits.
			String reason = et_content.getText().toString();
			if(TextUtils.isEmpty(reason)) {
				ToastUtils.getInstance().showToast(mContext, "请填写评价内容!", Toast.LENGTH_SHORT);
			}else {
				httpRequestApply();
			}
			break;
		case R.id.tv_photo:
			if(mBitmapList.size() > 2) {
				ToastUtils.getInstance().showToast(mContext, "最多只能上传三张照片", Toast.LENGTH_SHORT);
			}else {
				isAdd = true;
				// The next empty slot follows the photo count: 0 fills iv_image1, 1 fills
				// iv_image2, 2 fills iv_image3.
				int imageNum = mBitmapList.size();
				if(imageNum == 0) {
					mTempImage = iv_image1;
				}else if(imageNum == 1) {
					mTempImage = iv_image2;
				}else if(imageNum == 2) {
					mTempImage = iv_image3;
				}
				mFile = PhotoUtils.getInstance().initFile();
		        mUri = Uri.fromFile(mFile);
		        new PhotoDialog(mContext, mUri, mCrop);
			}
            break;
		case R.id.iv_image1:
		case R.id.iv_image2:
		case R.id.iv_image3:
			// Tapping a slot replaces its photo: the index goes to mLastPosition and isAdd is
			// cleared so the result overwrites instead of appending.
			if(id == R.id.iv_image1) {
				mLastPosition = 0;
			}else if(id == R.id.iv_image2){
				mLastPosition = 1;
			}else {
				mLastPosition = 2;
			}
			isAdd = false;
			mTempImage = (ImageView) v;
			mFile = PhotoUtils.getInstance().initFile();
	        mUri = Uri.fromFile(mFile);
	        new PhotoDialog(mContext, mUri, mCrop);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Submit result handler: code 1 opens OrderListActivity on tab index 0; null responses and
	 * other codes do nothing.
	 */
	ResponseListener mApplyListener = new ResponseListener() {
		@Override
		public void onResponse(Object o) {
			if(o != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) o;
				String json = map.get("json").toString();
				try {
					JSONObject jo = new JSONObject(json);
					if(jo.getInt("code") == 1) {
						Intent intent = new Intent(mContext, OrderListActivity.class);
						intent.putExtra("index", 0);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private void httpRequestApply() {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("comment_id", mComment_id);
		
		// Photos are encoded in mBitmapList order, so the img list matches the on-screen slot
		// order.
		List<String> list = new ArrayList<String>();
		for(Bitmap bitmap : mBitmapList) {
			list.add(PhotoUtils.getInstance().Bitmap2StrByBase64(bitmap));
		}
		params.put("img", list);
		
		params.put("goodscomment", et_content.getText().toString());
		
		map.put("url", BASE_URL);
		map.put("context", mContext);
		map.put("listener", mApplyListener);
		MessageHandler.getInstance().submit(map, params);
	}
	
	@Override
	public boolean onLongClick(final View v) {
		final int id = v.getId();
		DialogListener listener = new DialogListener() {
			
			@Override
			public void returnActivity(Object object) {
				boolean flag = (Boolean) object;
				if(flag) {
					switch (id) {
					case R.id.iv_image1:
						mLastPosition = 0;
						break;
					case R.id.iv_image2:
						mLastPosition = 1;
						break;
					case R.id.iv_image3:
						mLastPosition = 2;
						break;
					default:
						break;
					}
					// Removal shifts later photos down: deleting index 1 of three leaves the old
					// third photo at index 1, which showImage draws in iv_image2.
					mBitmapList.remove(mLastPosition);
					showImage();
				}
			}
		};
		new DialogStyle1(mContext, "是否要删除这张照片?", listener);
		return true;
	}
	
	/**
	 * Every slot is hidden first, the row is hidden when the list is empty, and the first N slots
	 * receive the N bitmaps in order.
	 */
	private void showImage() {
		for(ImageView iv : mImageList) {
			iv.setVisibility(View.INVISIBLE);
		}
		if(mBitmapList.size() == 0) {
			ll_image.setVisibility(View.GONE);
		}else {
			ll_image.setVisibility(View.VISIBLE);
		}
		int i = 0;
		for(Bitmap bitmap : mBitmapList) {
			mImageList.get(i).setVisibility(View.VISIBLE);
			mImageList.get(i).setImageBitmap(bitmap);
			i++;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			// 1: photo taken, 3: picked from album, 2: crop finished
			if(requestCode == Constants.PICK_FROM_CAMERA) {
				// Camera and album results both go to cropping, whose output lands in mUri and
				// returns as PICK_FROM_PHOTO.
				PhotoUtils.getInstance().cropFromCamera(this, mUri, mCrop);
			}else if(requestCode == Constants.PICK_FROM_ALBUM) {
				Uri origUri = PhotoUtils.getInstance().getUri(mContext, data);
				PhotoUtils.getInstance().cropFromAlbum(this, origUri, mUri, mCrop);
			}else if(requestCode == Constants.PICK_FROM_PHOTO) {
				try {
					// Decodes the cropped file into memory; the temporary file is deleted
					// afterwards.
					Bitmap bitmap = BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(mUri));
					mTempImage.setImageBitmap(bitmap);
					if(isAdd) {
						mBitmapList.add(bitmap);
						ll_image.setVisibility(View.VISIBLE);
						mTempImage.setVisibility(View.VISIBLE);
					}else {
						mBitmapList.set(mLastPosition, bitmap);
					}
					CacheCleanUtils.delete(mFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void photograph() {
		// Launches the camera writing into mUri, which onClick sets before opening the dialog.
		PhotoUtils.getInstance().photograph(mContext, mUri);
	}

}
