/*
 * Shows a full-width dialog offering two photo sources: the camera and the photo album. The
 * constructor stores the target Uri and the crop flag, shows the dialog, and then initUI stretches
 * the window and wires the three buttons. Each source button hands mUri to the PhotoUtils
 * singleton and then dismisses; the close icon only dismisses.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrelix.mall.R;
import com.torrelix.mall.utils.PhotoUtils;

/**
 * 头像dialog
 *
 */
public class PhotoDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    // 拍照
    private LinearLayout ll_photograph;
    // 相册
    private LinearLayout ll_photoalbum;
    // uri文件路径
    private Uri mUri;
    // 是否裁剪
    private int mCrop;
    // 关闭
    private ImageView iv_close;

    /**
     * 构造函数
     * @param context
     * @param uri 文件路径
     * @param crop 是否裁剪
     */
    public PhotoDialog(Context context, Uri uri, int crop) {
        super(context, R.style.Transparent);
        mContext = context;
        mCrop = crop;
        mUri = uri;
        setContentView(R.layout.dialog_photo);
        show();
        initUI();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        // 动画
        Window window = getWindow();
        window.setWindowAnimations(R.style.PopupUp);
        // 获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        // 宽度铺满屏幕
        window.setAttributes(lp);

        // 拍照
        ll_photograph = (LinearLayout) findViewById(R.id.ll_photograph);
        ll_photograph.setOnClickListener(this);
        // 相册
        ll_photoalbum = (LinearLayout) findViewById(R.id.ll_photoalbum);
        ll_photoalbum.setOnClickListener(this);
        // 关闭
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        // 点击空白处消失
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.ll_photograph: // 拍照
                // The camera is started only when getPermission returns true. The dialog closes in
                // both cases, so a false result ends with nothing launched from here.
                if (PhotoUtils.getInstance().getPermission(mContext)) {
                    PhotoUtils.getInstance().photograph(mContext, mUri);
                }
                dismiss();
                break;
            case R.id.ll_photoalbum: // 相册
                // The album path makes no permission call and passes the crop flag along with the
                // Uri.
                PhotoUtils.getInstance().photoalbum(mContext, mUri, mCrop);
                dismiss();
                break;
        }
    }
}
