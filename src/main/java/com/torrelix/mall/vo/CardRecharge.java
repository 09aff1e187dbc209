/*
 * Recharge amount option built in code, with an integer amount, a label and a mutable selected
 * flag that starts false.
 */
package com.torrelix.mall.vo;

/**
 * 购物卡充值金额（本地生成）
 */
public class CardRecharge {
	private int money;
	private String name;
	private boolean click;

	public CardRecharge(int money, String name) {
		this.money = money;
		this.name = name;
	}

	public int getMoney() {
		return money;
	}

	public String getName() {
		return name;
	}

	public boolean isClick() {
		return click;
	}

	public void setClick(boolean click) {
		this.click = click;
	}
}
