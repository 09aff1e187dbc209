/*
 * Lets the user rate and review every goods item of an order, then sends all reviews in one
 * request. Each row gets 1–5 stars, text and up to three cropped photos, and all of it is written
 * straight into the order's Goods objects. Listeners record the row in mLastIndex, the image slot
 * in mLastPosition, the mode in isAdd and the target view and temp file before a photo dialog
 * opens, and onActivityResult reads those values when the crop returns. A single TextWatcher is
 * moved to whichever EditText was last touched, so typed text reaches the right Goods.
 */
package com.torrelix.mall.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.adapter.CommonAdapter;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.CacheCleanUtils;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.PhotoUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Goods;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.vo.ViewHolder;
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
 *         订单评价
 */
public class CommentActivity extends BaseActivity implements OnClickListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Endpoint that MessageHandler posts the submission to in httpRequestApply.
	 */
	private final String BASE_URL = "https://www.shop.example/Interfaces/Order/doComment";

	private TextView tv_apply;
	private ListView mListView;
	private CommonAdapter mListAdapter;
	private Context mContext;
	private Order mOrder;
	private List<Goods> mList;
	private LinearLayout ll_image;

	/**
	 * Set by MyClickListener before a photo dialog opens; it receives the cropped bitmap in
	 * onActivityResult.
	 */
	private ImageView mTempImage;// 临时保存图片
	private EditText mLastView;// 上一个焦点所在
	/**
	 * mFile and mUri are replaced together on every photo action; the crop result is read back
	 * from mUri and the file is then deleted.
	 */
	private File mFile; // 保存图片的临时文件
	private Uri mUri;
	/**
	 * Crop size passed to PhotoDialog and to both crop calls.
	 */
	private int mCrop = 512;// 裁剪尺寸
	/**
	 * Index into mList that text edits and photo results are written to; the touch, click and
	 * long-click listeners all update it.
	 */
	private int mLastIndex = 0; // 保存上一个被触摸的评论
	/**
	 * Image slot (0–2) that a replace or a delete applies to.
	 */
	private int mLastPosition = 0;// 保存上一次被触摸的图片位置
	/**
	 * True appends the cropped bitmap to the goods image list; false replaces the bitmap at
	 * mLastPosition.
	 */
	private boolean isAdd = true;// 是否是添加图片

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_comment,
				R.string.text_comment_order);
	}

	@Override
	protected void initUI() {
		super.initUI();
		this.mContext = CommentActivity.this;
		// The order arrives as the Serializable extra "extra"; its goods list is shared by the
		// adapter and the submission, so edits to each Goods are what get sent.
		mOrder = (Order) getIntent().getSerializableExtra("extra");
		mList = mOrder.getGoods();

		mListView = (ListView) findViewById(R.id.lv_listview);
		mListAdapter = new CommonAdapter<Goods>(this, mList,
				R.layout.item_comment) {
			@Override
			public void convert(final ViewHolder holder, Goods item,
					final int position) {

				// 商品图片
				holder.setImageByUrl(
						R.id.iv_image,
						"https://cdn.shop.example/uploads/goods/s/" + item.getCover());
				// 商品评价内容
				final Goods goods = mList.get(position);
				holder.setText(R.id.et_content, goods.getContent());
				// 长按才有删除
				OnLongClickListener mLongClickListener = new MyLongClickListener(
						goods, position);
				MyClickListener mClickListener = new MyClickListener(holder,
						goods, position);
				// One listener per row handles both adding a photo (tv_photo) and replacing one
				// (the image slots).
				holder.setOnClickListener(R.id.tv_photo, mClickListener);// 上传图片
				holder.setOnClickListener(R.id.iv_image1, mClickListener);// 更换图片
				holder.setOnClickListener(R.id.iv_image2, mClickListener);// 更换图片
				holder.setOnClickListener(R.id.iv_image3, mClickListener);// 更换图片
				holder.setOnLongClickListener(R.id.iv_image1, mLongClickListener);
				holder.setOnLongClickListener(R.id.iv_image2, mLongClickListener);
				holder.setOnLongClickListener(R.id.iv_image3, mLongClickListener);

				// Slots fill in list order. With two images, the row is shown, slots 1 and 2 show
				// bitmaps and slot 3 is INVISIBLE, so it keeps its space; with none, the whole
				// image row is GONE.
				List<Bitmap> mlist = item.getImageList();
				if (mlist.size() > 0) {
					holder.setVisible(R.id.ll_image, View.VISIBLE);
					holder.setImageBitmap(R.id.iv_image1, mlist.get(0));
				} else {
					holder.setVisible(R.id.ll_image, View.GONE);
				}
				if (mlist.size() > 1) {
					holder.setVisible(R.id.iv_image2, View.VISIBLE);
					holder.setImageBitmap(R.id.iv_image2, mlist.get(1));
				} else {
					holder.setVisible(R.id.iv_image2, View.INVISIBLE);
				}
				if (mlist.size() > 2) {
					holder.setVisible(R.id.iv_image3, View.VISIBLE);
					holder.setImageBitmap(R.id.iv_image3, mlist.get(2));
				} else {
					holder.setVisible(R.id.iv_image3, View.INVISIBLE);
				}

				// 触摸获取评论文本编辑焦点
				EditText et_content = holder.getView(R.id.et_content);
				// Each bind attaches a touch listener carrying this row's position, so a tap makes
				// this field the one the shared watcher writes into.
				et_content.setOnTouchListener(new MyTouchListener(position));

				// 星星
				final List<ImageView> starList = new ArrayList<ImageView>();
				starList.add((ImageView) holder.getView(R.id.iv_star1));
				starList.add((ImageView) holder.getView(R.id.iv_star2));
				starList.add((ImageView) holder.getView(R.id.iv_star3));
				starList.add((ImageView) holder.getView(R.id.iv_star4));
				starList.add((ImageView) holder.getView(R.id.iv_star5));
				for (ImageView iv : starList) {
					iv.setOnClickListener(new StarListener(item, starList));
				}

				// Every star is reset on each bind because row views are reused. For example, a
				// rating of 3 paints indices 0–2 red and 3–4 grey.
				for (int i = 0; i < 5; i++) {
					if (i < item.getStar()) {
						starList.get(i).setImageResource(R.drawable.star_red);
					} else {
						starList.get(i).setImageResource(R.drawable.star_grey);
					}
				}
			}
		};
		mListView.setAdapter(mListAdapter);
		mListAdapter.setRefresh(true);

		tv_apply = (TextView) findViewById(R.id.tv_apply);
		tv_apply.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_apply:
			// j counts the items checked before the first failure, so it ends as that item's index
			// and the list scrolls there; for stars [4,0,5], j is 1.
			int j = 0;
			boolean result = true;
			for (Goods goods : mList) {
				if (goods.getStar() == 0) {
					result = false;
					break;
				}
				++j;
			}
			if (!result) {
				ToastUtils.getInstance().showToast(mContext, "请给商品评分!", Toast.LENGTH_SHORT);
				mListView.setSelection(j);
				return;
			}
			// This check runs only once every item has a rating; result is still true here and j
			// restarts for the content pass.
			j = 0;
			for (Goods goods : mList) {
				if (TextUtils.isEmpty(goods.getContent())) {
					result = false;
					break;
				}
				++j;
			}
			if (!result) {
				ToastUtils.getInstance().showToast(mContext, "请填写评价内容!", Toast.LENGTH_SHORT);
				mListView.setSelection(j);
				return;
			}
			httpRequestApply();
			break;
		default:
			break;
		}
	}

	private void httpRequestApply() {
		// map carries the request plumbing (url, context, listener) for MessageHandler; httpMap is
		// the request body.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> httpMap = new HashMap<String, Object>();
		httpMap.put("order_sn", mOrder.getOrder_sn());
		httpMap.put("mid", DataUtils.getInstance().loadPreferences("id"));
		httpMap.put("anon", "0");// 是否匿名
		List<Map<String, Object>> mslist = new ArrayList<Map<String, Object>>();
		for (Goods goods : mList) {
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("goods_id", goods.getGoods_id());
			map2.put("score", goods.getStar());
			map2.put("content", goods.getContent());
			List<String> mllist = new ArrayList<String>();
			// Each bitmap is Base64-encoded by PhotoUtils, so "img" holds as many strings as the
			// item has photos.
			for (Bitmap bt : goods.getImageList()) {
				mllist.add(PhotoUtils.getInstance().Bitmap2StrByBase64(bt));
			}
			// 图片有一张,两张,三张
			map2.put("img", mllist);
			mslist.add(map2);
		}
		httpMap.put("goodscomment", mslist);

		map.put("url", BASE_URL);
		map.put("context", mContext);
		map.put("listener", mApplyListener);
		MessageHandler.getInstance().submit(map, httpMap);
	}

	ResponseListener mApplyListener = new ResponseListener() {

		@Override
		public void onResponse(Object response) {
			// The response is expected to be a Map with a "json" entry. Only code 1 opens
			// OrderListActivity with index 0; other codes and parse errors change nothing on
			// screen.
			if (response != null) {
				Map<String, Object> map = (Map<String, Object>) response;
				String result = map.get("json").toString();
				try {
					JSONObject obj = new JSONObject(result);
					int code = obj.getInt("code");
					if (code == 1) {
						Intent intent = new Intent(CommentActivity.this,
								OrderListActivity.class);
						intent.putExtra("index", 0);
						startActivity(intent);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo flow: a camera or album result starts a crop that writes into mUri, and the crop
		// result (PICK_FROM_PHOTO) is decoded from mUri and stored. Results that are not RESULT_OK
		// are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.PICK_FROM_PHOTO) { // 裁剪结果
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(mContext
							.getContentResolver().openInputStream(mUri));
					mTempImage.setImageBitmap(bitmap);
					// Appending fits mTempImage, which MyClickListener chose as the next empty
					// slot; ll_image is shown because it was GONE if the row had no photos.
					if (isAdd) {
						mList.get(mLastIndex).getImageList().add(bitmap);
						ll_image.setVisibility(View.VISIBLE);
						mTempImage.setVisibility(View.VISIBLE);
					} else {
						// Replacing in place keeps the other photos in their slots.
						mList.get(mLastIndex).getImageList()
								.set(mLastPosition, bitmap);
					}
					// 清除缓存文件
					CacheCleanUtils.delete(mFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else if (requestCode == Constants.PICK_FROM_CAMERA) { // 拍照
				PhotoUtils.getInstance().cropFromCamera(this, mUri, mCrop);// 裁剪图片
			} else if (requestCode == Constants.PICK_FROM_ALBUM) { // 相册
				Uri uri = PhotoUtils.getInstance().getUri(mContext, data);
				PhotoUtils.getInstance().cropFromAlbum(this, uri, mUri, mCrop);// 裁剪图片
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void photograph() {
		// Hands PhotoUtils the mUri set by the last photo action, the same Uri the later crop call
		// uses.
		PhotoUtils.getInstance().photograph(mContext, mUri);
	}

	class MyTouchListener implements OnTouchListener {
		private int mPosition;

		public MyTouchListener(int position) {
			this.mPosition = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The watcher moves only on ACTION_UP and is first removed from the previous field, so
			// one field at a time writes into mList.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mLastView != null) {
					mLastView.removeTextChangedListener(mTextWatcher);
				}
				((EditText) v).addTextChangedListener(mTextWatcher);
				mLastView = (EditText) v;
				mLastIndex = mPosition;
			}
			// Returning false lets the EditText still handle the touch itself (focus, cursor).
			return false;
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Non-empty text is always stored; emptied text stores "", however much was deleted
			// in one change.
			if (s != null && !TextUtils.isEmpty(s)) {
				if (s != null && s.length() > 0) {
					mList.get(mLastIndex).setContent(s.toString());
				}
			} else {
				// 删空时同步清空
				mList.get(mLastIndex).setContent(s.toString());
			}
		}
	};

	/** 图片长按点击事件 */
	class MyLongClickListener implements OnLongClickListener {
		private Goods goods;
		private int position;

		public MyLongClickListener(Goods goods, int position) {
			this.goods = goods;
			this.position = position;
		}

		@Override
		public boolean onLongClick(View v) {
			// The slot id is captured here because the dialog answers later, in a callback.
			final int id = v.getId();
			new DialogStyle1(mContext,
					"是否要删除这张照片?", new DialogListener() {
						@Override
						public void returnActivity(Object object) {
							// The callback receives the Boolean answer; only true deletes.
							if ((Boolean) object) {
								mLastIndex = position;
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
								// Removing shifts later photos down one slot. For example,
								// deleting slot 1 of three moves photos 2 and 3 into slots 1 and
								// 2, and notifyData rebinds the rows so slot 3 is hidden.
								goods.getImageList().remove(mLastPosition);
								mListAdapter.notifyData(mList);
							}
						}
					});
			// Returning true consumes the long press, so the slot's click listener does not also
			// fire.
			return true;
		}

	}

	/** 图片点击事件 */
	class MyClickListener implements OnClickListener {
		private ViewHolder holder;
		private Goods goods;
		private int position;

		public MyClickListener(ViewHolder holder, Goods goods, int position) {
			this.holder = holder;
			this.goods = goods;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Records the row first, because both the add and the replace path deliver their
			// result through onActivityResult.
			mLastIndex = position;
			int id = v.getId();
			switch (id) {
			case R.id.tv_photo: // 上传
				ll_image = holder.getView(R.id.ll_image);
				// At three photos adding is refused; the list size is also the count of filled
				// slots.
				if (goods.getImageList().size() > 2) {
					ToastUtils.getInstance().showToast(mContext,
							"最多只能上传三张照片", Toast.LENGTH_SHORT);
				} else {
					isAdd = true;
					// The photo count picks the next empty slot: with 1 photo, iv_image2 gets the
					// result.
					int num = goods.getImageList().size();
					if (num == 0) {
						mTempImage = holder.getView(R.id.iv_image1);

					} else if (num == 1) {
						mTempImage = holder.getView(R.id.iv_image2);

					} else if (num == 2) {
						mTempImage = holder.getView(R.id.iv_image3);

					}
					// A fresh temp file and Uri are made for every photo action.
					mFile = PhotoUtils.getInstance().initFile();
					mUri = Uri.fromFile(mFile);
					new PhotoDialog(mContext, mUri, mCrop);
				}
				return;
			case R.id.iv_image1:
			case R.id.iv_image2:
			case R.id.iv_image3:
				// Maps the tapped slot's id to its index so the crop result replaces that bitmap.
				if (id == R.id.iv_image1) {
					mLastPosition = 0;
				} else if (id == R.id.iv_image2) {
					mLastPosition = 1;
				} else {
					mLastPosition = 2;
				}

				isAdd = false;
				mTempImage = (ImageView) v;
				mFile = PhotoUtils.getInstance().initFile();
				mUri = Uri.fromFile(mFile);
				new PhotoDialog(mContext, mUri, mCrop);
				break;
			default:
				return;
			}
		}
	}

	/** 星星的点击事件 */
	class StarListener implements OnClickListener {
		private Goods mGoods;
		List<ImageView> mStarList;

		public StarListener(Goods goods, List<ImageView> list) {
			this.mGoods = goods;
			this.mStarList = list;
		}

		@Override
		public void onClick(View v) {
			int star = 0;
			int id = v.getId();
			switch (id) {
			case R.id.iv_star1:
				star = 1;
				break;
			case R.id.iv_star2:
				star = 2;
				break;
			case R.id.iv_star3:
				star = 3;
				break;
			case R.id.iv_star4:
				star = 4;
				break;
			case R.id.iv_star5:
				star = 5;
				break;
			default:
				break;
			}
			// The rating is written to the Goods at once and this row's five stars are recoloured
			// directly, without refreshing the adapter.
			mGoods.setStar(star);

			for (int i = 0; i < 5; i++) {
				if (i < star) {
					mStarList.get(i).setImageResource(R.drawable.star_red);
				} else {
					mStarList.get(i).setImageResource(R.drawable.star_grey);
				}
			}
		}

	}
}
