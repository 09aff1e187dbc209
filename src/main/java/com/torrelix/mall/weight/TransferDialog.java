/*
 * A bottom-anchored payment-password keypad for confirming a transfer. Digit keys fill six masked
 * slots; entering the sixth digit submits the password with the order fields to the pay endpoint
 * through MessageHandler. On a response with code 1 the listener gets true, the dialog closes and
 * the transfer result screen opens. Any other code clears the entry and shows the server's
 * message. The dialog shows itself in its constructor.
 */
package com.torrelix.mall.weight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.mall.R;
import com.torrelix.mall.activity.ShoppingForgetActivity;
import com.torrelix.mall.activity.TransferResultActivity;
import com.torrelix.mall.listener.DialogListener;
import com.torrelix.mall.listener.ResponseListener;
import com.torrelix.mall.utils.DataUtils;
import com.torrelix.mall.utils.MessageHandler;
import com.torrelix.mall.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferDialog extends Dialog implements View.OnClickListener {

    /**
     * Endpoint the pay request is submitted to.
     */
    private final String BASE_URL = "https://www.mall.example/Interfaces/PaymentTransfer/goPay";
    private Context mContext;
    private ImageView iv_close;
    private ImageView iv_exit;
    private TextView tv_forget;
    private TextView tv_0;
    private ImageView iv_delete;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private TextView tv_8;
    private TextView tv_9;
    /**
     * The six mask dots in order; mIndex counts how many are showing, from 0 to 6, and mPassword
     * holds the same number of digits.
     */
    private List<ImageView> mList;
    private int mIndex = 0;
    private String mPassword = "";
    private DialogListener mDialogListener;
    private String mOrder_sn;
    private String mToId;
    private String mSign;
    private String mName;
    private String mAmount;
    private String mAccount;

    public TransferDialog(Context context, String orderSn, String toId, String sign, String name, String amount, String account, DialogListener listener) {
        super(context, R.style.Transparent);
        mContext = context;
        mDialogListener = listener;
        mOrder_sn = orderSn;
        mToId = toId;
        mSign = sign;
        mName = name;
        mAmount = amount;
        mAccount = account;
        setContentView(R.layout.dialog_transfer);
        // show() runs before initUI(), so the window exists when its animation and width are set
        // there.
        show();
        initUI();
    }

    private void initUI() {
        Window window = this.getWindow();
        window.setWindowAnimations(R.style.PopupUp);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        window.setAttributes(lp);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        iv_exit = (ImageView) findViewById(R.id.iv_exit);
        iv_exit.setOnClickListener(this);
        tv_forget = (TextView) findViewById(R.id.tv_forget);
        tv_forget.setOnClickListener(this);
        tv_0 = (TextView) findViewById(R.id.tv_0);
        tv_0.setOnClickListener(this);
        // Each digit key carries its value as an Integer tag; onClick reads this tag instead of
        // the view id to enter digits.
        tv_0.setTag(0);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_1.setOnClickListener(this);
        tv_1.setTag(1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_2.setOnClickListener(this);
        tv_2.setTag(2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_3.setOnClickListener(this);
        tv_3.setTag(3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_4.setOnClickListener(this);
        tv_4.setTag(4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_5.setOnClickListener(this);
        tv_5.setTag(5);
        tv_6 = (TextView) findViewById(R.id.tv_6);
        tv_6.setOnClickListener(this);
        tv_6.setTag(6);
        tv_7 = (TextView) findViewById(R.id.tv_7);
        tv_7.setOnClickListener(this);
        tv_7.setTag(7);
        tv_8 = (TextView) findViewById(R.id.tv_8);
        tv_8.setOnClickListener(this);
        tv_8.setTag(8);
        tv_9 = (TextView) findViewById(R.id.tv_9);
        tv_9.setOnClickListener(this);
        tv_9.setTag(9);
        iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_delete.setOnClickListener(this);
        // The delete key is tagged −1, so a negative tag means remove the last digit.
        iv_delete.setTag(-1);
        mList = new ArrayList<>();
        mList.add((ImageView) findViewById(R.id.iv_password1));
        mList.add((ImageView) findViewById(R.id.iv_password2));
        mList.add((ImageView) findViewById(R.id.iv_password3));
        mList.add((ImageView) findViewById(R.id.iv_password4));
        mList.add((ImageView) findViewById(R.id.iv_password5));
        mList.add((ImageView) findViewById(R.id.iv_password6));
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Close, exit and "forget" are handled by id; they have no tag, so the tag logic below
        // ignores them.
        switch (id) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.iv_exit:
                dismiss();
                break;
            case R.id.tv_forget:
                Intent intent = new Intent(mContext, ShoppingForgetActivity.class);
                intent.putExtra("type", "forget");
                // Opens the password-reset screen with mode "forget" and the account; the keypad
                // stays open.
                intent.putExtra("extra", mAccount);
                mContext.startActivity(intent);
                break;
        }
        Object obj = view.getTag();
        if (obj != null) {
            int tag = (int) obj;
            // Digits at slots 0–4 just fill in: after "1","2","3" mIndex is 3 and mPassword is
            // "123".
            if (tag >= 0 && mIndex < 5) {
                mList.get(mIndex).setVisibility(View.VISIBLE);
                mPassword = mPassword + tag;
                mIndex += 1;
            } else if (tag < 0 && mIndex > 0) {
                mIndex -= 1;
                mList.get(mIndex).setVisibility(View.INVISIBLE);
                mPassword = mPassword.substring(0, mPassword.length() - 1);
            } else if (mIndex == 5) {
                mList.get(mIndex).setVisibility(View.VISIBLE);
                mPassword = mPassword + tag;
                mIndex += 1;
                httpRequestPay();
            }
        }
    }

    ResponseListener mPayListener = new ResponseListener() {
        @Override
        public void onResponse(Object obj) {
            // The response is a Map whose "json" entry holds the body text; a null response is
            // ignored and the entry stays as it was.
            if (obj != null) {
                String js = ((Map) obj).get("json").toString();
                try {
                    JSONObject json = new JSONObject(js);
                    // Code 1 means success: the listener is called before dismiss, then the result
                    // screen gets the name, amount and order number.
                    if (json.getInt("code") == 1) {
                        mDialogListener.returnActivity(true);
                        dismiss();
                        Intent intent = new Intent(mContext, TransferResultActivity.class);
                        intent.putExtra("name", mName);
                        intent.putExtra("amount", mAmount);
                        intent.putExtra("orderSn", mOrder_sn);
                        mContext.startActivity(intent);
                    } else {
                        // Any other code hides all six dots and resets the password and index, so
                        // the user re-enters all six digits.
                        for (ImageView view : mList) {
                            view.setVisibility(View.INVISIBLE);
                        }
                        mPassword = "";
                        mIndex = 0;
                        ToastUtils.getInstance().showToast(mContext, json.getString("msg"), Toast.LENGTH_SHORT);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Builds the request parameters (payer, payee, order, sign, password) and a config map with
     * the URL, context and response listener, then hands both to MessageHandler, which delivers
     * the reply to mPayListener.
     */
    private void httpRequestPay() {
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> map = new HashMap<>();
        // The paying member's id is read from stored preferences under the key "id", not passed
        // in.
        param.put("member_id_from", DataUtils.getInstance().loadPreferences("id"));
        param.put("member_id_to", mToId);
        param.put("order_sn", mOrder_sn);
        param.put("sign", mSign);
        param.put("password", mPassword);
        map.put("url", BASE_URL);
        map.put("context", mContext);
        map.put("listener", mPayListener);
        MessageHandler.getInstance().submit(map, param);
    }

}
