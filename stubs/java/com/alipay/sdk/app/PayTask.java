/*
 * Stand-in for the Alipay SDK (com.alipay.sdk), which no registry serves: no payment app and no
 * payment page can be reached, so a payment never completes. payV2 answers "4000" (order payment
 * failed) for an empty order string and otherwise "6001" (the user left the payment unfinished).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String getVersion() {
		return "stand-in";
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		boolean empty = TextUtils.isEmpty(orderInfo);
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", empty ? "4000" : "6001");
		result.put("memo", empty ? "订单支付失败" : "用户中途取消");
		result.put("result", "");
		return result;
	}

}
