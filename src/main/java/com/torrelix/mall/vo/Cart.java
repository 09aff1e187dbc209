/*
 * One class holds three kinds of cart row: a goods line, a shop header and a shop footer. A goods
 * line carries price, quantity, stock and seckill data. A shop row carries shop and warehouse
 * data, with its goods in list. Each child points back to its shop through parent.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 购物车（商品、店铺头、店铺尾）
 */
public class Cart extends BaseModel {
	private String cart_id;
	private String goods_id;
	private String name;
	private String cover;
	private String price;
	private String goods_num;
	private String storage;
	private String status;
	/**
	 * The seckill flag and the seckill stock are ints, while seckill_price stays a string like the
	 * other prices.
	 */
	private int is_seckill;
	private String seckill_price;
	private int seckill_storage;
	private String shop_id;
	private String shop_name;
	private String warehouse_id;
	private String warehouse_name;
	private String is_normal;
	private String is_store;
	private String replace_sale;
	private List<Goods> goods;
	/**
	 * Starts true, so a new row counts as selected until setClick(false) is called.
	 */
	private boolean click = true;// 选中，默认选中
	private List<Cart> list;// 店铺下的商品
	/**
	 * transient keeps Gson from writing this back-reference; without it, a shop whose list holds a
	 * child pointing back to that shop would recurse without end. It is not read back from JSON,
	 * so it must be set again after parsing.
	 */
	private transient Cart parent;// 所属店铺

	public String getCart_id() {
		return cart_id;
	}

	public void setCart_id(String cart_id) {
		this.cart_id = cart_id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public String getName() {
		return name;
	}

	public String getCover() {
		return cover;
	}

	public String getPrice() {
		return price;
	}

	public String getGoods_num() {
		return goods_num;
	}

	public void setGoods_num(String goods_num) {
		this.goods_num = goods_num;
	}

	public String getStorage() {
		return storage;
	}

	public String getStatus() {
		return status;
	}

	public int getIs_seckill() {
		return is_seckill;
	}

	public String getSeckill_price() {
		return seckill_price;
	}

	public int getSeckill_storage() {
		return seckill_storage;
	}

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getShop_name() {
		return shop_name;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public String getWarehouse_id() {
		return warehouse_id;
	}

	public void setWarehouse_id(String warehouse_id) {
		this.warehouse_id = warehouse_id;
	}

	public String getWarehouse_name() {
		return warehouse_name;
	}

	public void setWarehouse_name(String warehouse_name) {
		this.warehouse_name = warehouse_name;
	}

	public String getIs_normal() {
		return is_normal;
	}

	public void setIs_normal(String is_normal) {
		this.is_normal = is_normal;
	}

	public String getIs_store() {
		return is_store;
	}

	public String getReplace_sale() {
		return replace_sale;
	}

	public void setReplace_sale(String replace_sale) {
		this.replace_sale = replace_sale;
	}

	public List<Goods> getGoods() {
		return goods;
	}

	public void setGoods(List<Goods> goods) {
		this.goods = goods;
	}

	public boolean isClick() {
		return click;
	}

	public void setClick(boolean click) {
		this.click = click;
	}

	public List<Cart> getList() {
		return list;
	}

	public void setList(List<Cart> list) {
		this.list = list;
	}

	public Cart getParent() {
		return parent;
	}

	public void setParent(Cart parent) {
		this.parent = parent;
	}
}
