/*
 * Data holder for one coupon that can be claimed; apart from surplus, every value, numeric ones
 * included, is kept as a String exactly as set.
 */
package com.torrelix.mall.vo;

/**
 * 可领取的优惠券
 *
 */
public class CouponGet {
	// 优惠券id
	private String id;
	// 说明描述
	private String description;
	// 店铺id
	private String shop_id;
	// 商品类别id
	private String goods_class;
	// 使用该优惠券商品的最低价格
	private String quota;
	// 优惠券的面额
	private String value;
	// 优惠券生效时间
	private String coupon_start;
	// 优惠券失效时间
	private String coupon_end;
	// 优惠券的总量
	private String storage;
	// 获取的数量
	private String get_num;
	// 使用状态
	private String is_use;
	// 优惠券名称
	private String names;
	// 剩余的优惠券数量
	private int surplus;
	// 优惠券图片
	private String coupon_img;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getGoods_class() {
		return goods_class;
	}

	public void setGoods_class(String goods_class) {
		this.goods_class = goods_class;
	}

	/**
	 * Returned as a String, so it must be parsed before it is compared with a price.
	 */
	public String getQuota() {
		return quota;
	}

	public void setQuota(String quota) {
		this.quota = quota;
	}

	/**
	 * Also a String; convert it before doing any arithmetic on the discount.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * No date format is enforced here; the start and end times are returned exactly as set.
	 */
	public String getCoupon_start() {
		return coupon_start;
	}

	public void setCoupon_start(String coupon_start) {
		this.coupon_start = coupon_start;
	}

	public String getCoupon_end() {
		return coupon_end;
	}

	public void setCoupon_end(String coupon_end) {
		this.coupon_end = coupon_end;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	/**
	 * A String count; parse it before comparing it with storage.
	 */
	public String getGet_num() {
		return get_num;
	}

	public void setGet_num(String get_num) {
		this.get_num = get_num;
	}

	public String getIs_use() {
		return is_use;
	}

	public void setIs_use(String is_use) {
		this.is_use = is_use;
	}

	public String getNames() {
		return names;
	}

	public void setNames(String names) {
		this.names = names;
	}

	/**
	 * The only int field, so it reads 0 until it is set.
	 */
	public int getSurplus() {
		return surplus;
	}

	public void setSurplus(int surplus) {
		this.surplus = surplus;
	}

	public String getCoupon_img() {
		return coupon_img;
	}

	public void setCoupon_img(String coupon_img) {
		this.coupon_img = coupon_img;
	}
}
