/*
 * Process-wide singleton for payment state: setPayType records the pay type, the order number and
 * a context together for the getters to read later, and until it is set, payType is 1 and
 * hasShopingCard is false.
 */
package com.torrelix.mall.vo;

import android.content.Context;

public class Global {
	private static Global mInstance = null;
	private int payType = 1;
	private String orderSn;
	private Context context;
	private boolean hasShopingCard;
	public boolean isHasShopingCard() {
		return hasShopingCard;
	}

	public void setHasShopingCard(boolean hasShopingCard) {
		this.hasShopingCard = hasShopingCard;
	}

	private Global(){
		
	}
	public static Global getInstance(){
		if (mInstance == null) {
			mInstance = new Global();
		}
		return mInstance;
	}

	public int getPayType() {
		return payType;
	}

	public String getOrderSn() {
		return orderSn;
	}

	public Context getContext() {
		return context;
	}

	public void setPayType(int pay, String sn, Context cc) {
		this.payType = pay;
		this.orderSn = sn;
		this.context = cc;
	}
}
