/*
 * Receives WeChat Pay results. The SDK's handleIntent dispatches the launching intent to onResp,
 * which reads the payment kind and the order number that the paying screen stored in Global. A
 * success opens the completion screen or the shopping-card screen and closes the payer. A failure
 * brings the payer back to the front. The activity finishes after any response, or when the SDK
 * rejects the intent.
 */
package com.torrelix.mall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torrelix.mall.activity.CompleteActivity;
import com.torrelix.mall.activity.ShoppingCardActivity;
import com.torrelix.mall.utils.Constants;
import com.torrelix.mall.vo.Global;

/**
 * 微信支付结果页：按Global中记录的支付类型跳转
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest result when the activity is reused.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (!api.handleIntent(intent, this))// 不是微信发来的
			finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of other types go straight to finish.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Global global = Global.getInstance();
			// Global's context is cast to Activity as the screen that started the payment; it may
			// be null.
			Activity payer = (Activity) global.getContext();// 发起支付的页面
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// 与支付宝相同：订单去支付完成页，购物卡充值回购物卡页，并关闭发起支付的页面
				Intent intent = new Intent(this, global.getPayType() == Constants.PAY_TYPE_ORDER
						? CompleteActivity.class : ShoppingCardActivity.class);
				// The order number is passed as the "extra" extra to either target screen.
				intent.putExtra("extra", global.getOrderSn());
				startActivity(intent);
				if (payer != null)
					payer.finish();
			} else {
				// 失败或取消：回到发起支付的页面，它的onNewIntent关闭等待框
				Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
				// CLEAR_TOP with SINGLE_TOP reuses the payer already in the task: it receives
				// onNewIntent, and the activities above it are removed.
				if (payer != null)
					startActivity(new Intent(this, payer.getClass())
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}
		// Reached for every response type, so this screen never stays open.
		finish();
	}

}
