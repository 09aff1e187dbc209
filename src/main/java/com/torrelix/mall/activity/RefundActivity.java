/*
 * Lets the user file a new after-sale refund request for an order, or edit an existing one. The
 * order arrives as the "extra" intent extra; the "edit" flag picks which endpoint receives the
 * request. initUI wires the views and shows any proof images already on the server, and setViews
 * works out the receipt status, service type and refundable amount. Photos come back through
 * onActivityResult into mBitmapList, and a long press removes them. Submitting checks the inputs,
 * Base64-encodes the bitmaps and posts them, and mResponseListener moves on to the result screen.
 * onClick must set mUri, mFile, mLastIndex and isAdd before the photo result arrives, because
 * onActivityResult reads them.
 */
package com.torrelix.mall.activity;

import android.app.Activity;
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
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.ImageLoaderUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.PhotoUtils;
import com.torrelix.mall.utils.ToastUtils;
import com.torrelix.mall.vo.Order;
import com.torrelix.mall.weight.DialogStyle1;
import com.torrelix.mall.weight.PhotoDialog;
import com.torrelix.mall.weight.PopupWindowReason;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundActivity extends BaseActivity implements View.OnClickListener,View.OnLongClickListener{
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    /**
     * Passed as the crop size argument to PhotoDialog and to both PhotoUtils crop calls.
     */
    private int mCrop = 256;

    private TextView tv_state;//收货状态
    private TextView tv_server;//服务类型
    private TextView tv_reason;//退款原因
    private TextView tv_amount;//退款金额
    private TextView tv_money;//金额提示
    private TextView tv_photo;//上传照片
    private EditText et_explain;//退款说明
    private TextView tv_apply;//申请退款
    private LinearLayout ll_image;

    private PopupWindowReason mPopupMenu ;
    private List<ImageView> mImageList;
    private List<Bitmap> mBitmapList;
    private File mFile;
    private Uri mUri;
    /**
     * True when the next cropped photo should be appended to mBitmapList; false when it should
     * replace slot mLastIndex.
     */
    private boolean isAdd=true;
    /**
     * Index (0 to 2) of the image slot last tapped or long-pressed; read later by onActivityResult
     * and by the delete dialog callbacks.
     */
    private int mLastIndex=0;
    private String mReason;
    private String mAmount;
    /**
     * Starts as the server file names of existing proof images; httpRequest later replaces it with
     * Base64 strings of mBitmapList.
     */
    private List<String> mPhoto;
    private boolean isEdit = false;
    private Order mOrder;
    /**
     * Defaults mStatus "0" and mType "2" are kept only when the order status is "2"; they are sent
     * as take_status and type.
     */
    private String mStatus="0";
    private String mType="2";

    /**
     * BASE_URL is used when the "edit" extra is true, BASE_URL2 otherwise.
     */
    private final String BASE_URL = "https://www.shop.example/Interfaces/Refund/updateApplyAfterSale";
    private final String BASE_URL2 = "https://www.shop.example/Interfaces/Refund/doApplyAfterSale";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,R.layout.activity_refund,R.string.text_refund);

    }

    @Override
    protected void initUI() {
        super.initUI();
        mContext=this;
        mImageList=new ArrayList<>();
        mBitmapList=new ArrayList<>();
        // The intent must carry an Order under "extra"; if it is missing, mOrder is null and the
        // next line throws NullPointerException.
        mOrder = (Order) getIntent().getSerializableExtra("extra");
        mPhoto=mOrder.getProof_image();
        isEdit=getIntent().getBooleanExtra("edit",false);


        tv_state=(TextView)findViewById(R.id.tv_state);
        tv_server=(TextView)findViewById(R.id.tv_server);
        tv_reason=(TextView)findViewById(R.id.tv_reason);
        tv_reason.setOnClickListener(this);
        tv_amount=(TextView)findViewById(R.id.tv_amount);
        tv_money=(TextView)findViewById(R.id.tv_money);
        tv_photo=(TextView)findViewById(R.id.tv_photo);
        tv_photo.setOnClickListener(this);
        tv_apply=(TextView)findViewById(R.id.tv_apply);
        tv_apply.setOnClickListener(this);
        et_explain=(EditText)findViewById(R.id.et_explain);
        ll_image=(LinearLayout)findViewById(R.id.ll_image);

        // The position in this list is the photo index, so at most three photos can be shown.
        mImageList.add((ImageView) findViewById(R.id.iv_image1));
        mImageList.add((ImageView) findViewById(R.id.iv_image2));
        mImageList.add((ImageView) findViewById(R.id.iv_image3));

        for (ImageView iv:mImageList) {
            iv.setOnClickListener(this);
            iv.setOnLongClickListener(this);
        }


        // Existing images load from a URL built from order_sn and the file name. The loop indexes
        // mImageList by count, so it assumes no more than three names.
        if (mPhoto!=null){
            ll_image.setVisibility(View.VISIBLE);
            int i=0;
            for (String p:mPhoto) {
                mImageList.get(i).setVisibility(View.VISIBLE);
                ImageLoaderUtils.getInstance().displayImage("https://www.shop.example/uploads/order/" + mOrder.getOrder_sn() + "/" + p, mImageList.get(i));
                i++;
            }
        }else{
            mPhoto=new ArrayList<>();
        }

        // The popup returns a reason code. Codes "2" to "5" set the label; any other code still
        // sets mReason but leaves the label unchanged. httpRequest sends the label text, not the
        // code.
        mPopupMenu = new PopupWindowReason(this, new DialogListener() {
            @Override
            public void returnActivity(Object obj) {
                mReason=obj.toString();
                if (mReason.equals("2")){
                    tv_reason.setText("质量问题");
                }else if (mReason.equals("3")){
                    tv_reason.setText("收到的商品破损");
                }else if (mReason.equals("4")){
                    tv_reason.setText("拍错了/订单信息错误");
                }else if (mReason.equals("5")){
                    tv_reason.setText("和商家协商一致");
                }
            }
        });

        setViews();
    }

    private void setViews() {
        // Example: an order status of "3" switches mStatus and mType to "1" and shows the received
        // / return-and-refund labels.
        if (!mOrder.getStatus().equals("2")){
            tv_state.setText("已收到货");
            tv_server.setText("退款退货");
            mStatus="1";
            mType="1";
        }

        // Refundable amount is order_amount minus coupon_value as a float: "100.00" and "10.00"
        // give 90.0, so mAmount is "90.0". A non-numeric value throws NumberFormatException.
        float f= Float.valueOf(mOrder.getOrder_amount())-Float.valueOf(mOrder.getCoupon_value());

        mAmount=""+f;
        tv_amount.setText(mAmount);

        String moneyHint="(最多"+f+"元";
        // Freight is compared as a string, so only exactly "0.00" hides the freight note; "0"
        // would still add it.
        if (!mOrder.getFreight().equals("0.00")){
            moneyHint=moneyHint+ "，含发货费"+mOrder.getFreight()+"元";
        }
        moneyHint=moneyHint+")";
        tv_money.setText(moneyHint);
    }

    private void httpRequest() {

        // Both checks return before the button is disabled, so a failed check leaves it clickable.
        if (TextUtils.isEmpty(mReason)){
            ToastUtils.getInstance().showToast(this,"请选择退货原因",Toast.LENGTH_SHORT);
            return ;
        }

        String explain=et_explain.getText().toString();
        if (TextUtils.isEmpty(explain)){
            ToastUtils.getInstance().showToast(this,"请填写退货说明",Toast.LENGTH_SHORT);
            return ;
        }

        // Disables the apply button until mResponseListener re-enables it, which blocks repeat
        // submits while a request is pending.
        tv_apply.setClickable(false);
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> map = new HashMap<>();

        //请求参数
        params.put("mid", DataUtils.getInstance().loadPreferences("id"));
        params.put("order_sn",mOrder.getOrder_sn());
        params.put("take_status",mStatus);
        params.put("type",mType);
        params.put("return_reason",tv_reason.getText().toString());
        params.put("refund_amount",mAmount);
        // The img list is rebuilt only from bitmaps in mBitmapList.
        mPhoto=new ArrayList<>();
        for (Bitmap pic:mBitmapList) {
            mPhoto.add(PhotoUtils.getInstance().Bitmap2StrByBase64(pic));
        }
        params.put("img",mPhoto);
        params.put("return_msg",explain);


        if(isEdit){
            map.put("url",BASE_URL);
        }else{
            map.put("url",BASE_URL2);
        }
        map.put("context", this);
        map.put("listener", mResponseListener);
        // The map carries the URL, a context and the callback; params is the request body.
        MessageHandler.getInstance().submit(map, params);

    }

    ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(Object reponse) {
            // Re-enabled on every callback, whether or not the request succeeded.
            tv_apply.setClickable(true);
            if (reponse != null) {
                // The response is expected to be a Map whose "json" entry holds the server reply.
                String json  = ((Map)reponse).get("json").toString();

                try {
                    JSONObject jsonObject = new JSONObject(json);

                    // Code 1 opens RefundResultActivity, returns RESULT_OK to the caller and
                    // closes this screen. Code 0 shows the server message, and any other code is
                    // ignored. A parse failure is only printed.
                    if (jsonObject.getInt("code")==1){

                        Intent intent=new Intent(mContext,RefundResultActivity.class);
                        intent.putExtra("extra",mOrder);
                        startActivity(intent);
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }else if (jsonObject.getInt("code")==0){
                        ToastUtils.getInstance().showToast(mContext,jsonObject.getString("msg"),Toast.LENGTH_SHORT);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.tv_apply:
                httpRequest();
                // Runs right after httpRequest returns, even when a check failed. The Base64
                // strings were already built from in-memory bitmaps, so clearing the cache does
                // not affect them.
                CacheCleanUtils.cleanCustomCache(Constants.APP_BASE_PATH);
                break;
            case R.id.tv_photo:
                // A size above 2 means three photos are already added.
                if (mBitmapList.size()>2){
                    ToastUtils.getInstance().showToast(mContext,"最多只能上传三张照片",Toast.LENGTH_SHORT);
                    return ;
                }
                isAdd=true;

                // Each request gets a new file and URI. onActivityResult reads mUri and deletes
                // mFile, so they must not change until the result arrives.
                mFile=PhotoUtils.getInstance().initFile();
                mUri = Uri.fromFile(mFile);
                new PhotoDialog(this,mUri,mCrop);
                break;
            // Tapping a slot switches to replace mode for that slot; the same setup repeats for
            // slots 1 and 2.
            case R.id.iv_image1:
                mLastIndex=0;
                isAdd=false;

                mFile=PhotoUtils.getInstance().initFile();
                mUri = Uri.fromFile(mFile);
                new PhotoDialog(this,mUri,mCrop);
                break;
            case R.id.iv_image2:
                mLastIndex=1;
                isAdd=false;

                mFile=PhotoUtils.getInstance().initFile();
                mUri = Uri.fromFile(mFile);
                new PhotoDialog(this,mUri,mCrop);
                break;
            case R.id.iv_image3:
                mLastIndex=2;
                isAdd=false;

                mFile=PhotoUtils.getInstance().initFile();
                mUri = Uri.fromFile(mFile);
                new PhotoDialog(this,mUri,mCrop);
                break;
            case R.id.tv_reason:
                mPopupMenu.showAsDropDown(v);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // 修改申请时先前的照片不在mBitmapList里, 不能删
        if (mImageList.indexOf(v) >= mBitmapList.size()) return true;
        // Each case records the slot in mLastIndex, which the dialog callback reads when the user
        // confirms.
        switch (v.getId()) {
            case R.id.iv_image1:
                mLastIndex = 0;
                new DialogStyle1(mContext, "是否删除该图片?", new DialogListener() {
                    @Override
                    public void returnActivity(Object object) {
                        if ((Boolean) object) {
                            // Removing shifts later bitmaps down one place, and showImage then
                            // redraws them from slot 0.
                            mBitmapList.remove(mLastIndex);
                            showImage();
                        }
                    }
                });
                break;
            case R.id.iv_image2:
                mLastIndex = 1;
                new DialogStyle1(mContext, "是否删除该图片?", new DialogListener() {
                    @Override
                    public void returnActivity(Object object) {
                        if ((Boolean) object) {
                            mBitmapList.remove(mLastIndex);
                            showImage();
                        }
                    }
                });
                break;
            case R.id.iv_image3:
                mLastIndex = 2;
                new DialogStyle1(mContext, "是否删除该图片?", new DialogListener() {
                    @Override
                    public void returnActivity(Object object) {
                        if ((Boolean) object) {
                            mBitmapList.remove(mLastIndex);
                            showImage();
                        }
                    }
                });
                break;
        }
        return true;
    }

    /**
     * All slots are hidden with INVISIBLE, which keeps their layout space. Bitmaps are then
     * redrawn in order from slot 0, and the container is hidden when none remain.
     */
    private void showImage() {
        for (ImageView iv:mImageList) {
            iv.setVisibility(View.INVISIBLE);
        }
        if (mBitmapList.size()==0){
            ll_image.setVisibility(View.GONE);
        }else{
            ll_image.setVisibility(View.VISIBLE);
        }

        int i=0;
        for (Bitmap bp:mBitmapList) {
            mImageList.get(i).setVisibility(View.VISIBLE);
            mImageList.get(i).setImageBitmap(bp);
            i++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        // Cancelled or failed results are dropped, and super is called only on RESULT_OK.
        if(Activity.RESULT_OK==resultCode){
            switch (requestCode) {
                // cropped image ready
                case Constants.PICK_FROM_PHOTO:
                    try {
                        bitmap = BitmapFactory.decodeStream(mContext
                                .getContentResolver().openInputStream(mUri));
                        // 点先前的照片换一张: 它不在mBitmapList里, 新的一张添上
                        if (isAdd || mLastIndex >= mBitmapList.size()){
                            // Appends the bitmap into the next free slot. Example: with two
                            // bitmaps already present, index becomes 2 and iv_image3 shows the new
                            // one.
                            mBitmapList.add(bitmap);
                            ll_image.setVisibility(View.VISIBLE);
                            int index=mBitmapList.size()-1;
                            mImageList.get(index).setVisibility(View.VISIBLE);
                            mImageList.get(index).setImageBitmap(bitmap);
                        }else{
                            // Replace mode overwrites the bitmap and image of the chosen slot in
                            // place.
                            mBitmapList.set(mLastIndex, bitmap);
                            mImageList.get(mLastIndex).setImageBitmap(bitmap);
                        }
                        //删除照片缓存
                        CacheCleanUtils.delete(mFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                // photo taken with the camera
                case Constants.PICK_FROM_CAMERA:
                    // The camera wrote to mUri, and the crop writes back to the same mUri, which
                    // later returns as PICK_FROM_PHOTO.
                    PhotoUtils.getInstance().cropFromCamera(this, mUri, mCrop);
                    break;
                // photo picked from the album
                case Constants.PICK_FROM_ALBUM:
                    // The album image is the crop source, and the crop output still goes to mUri.
                    Uri uri = PhotoUtils.getInstance().getUri(mContext, data);
                    PhotoUtils.getInstance().cropFromAlbum(this, uri, mUri, mCrop);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void photograph() {
        // Passes the current mUri, the same URI the PICK_FROM_CAMERA case later crops.
        PhotoUtils.getInstance().photograph(mContext,mUri);
    }

}
