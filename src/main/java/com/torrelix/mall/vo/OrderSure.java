/*
 * Holds the confirmation data for one group of order items: its Goods list, coupons, freight rule,
 * weight, minimum amounts and the chosen coupon's id and value. Each field is plain state behind a
 * getter and setter, and no totals, freight or threshold checks are computed here. Serializing an
 * instance also writes its Goods list, its coupons and its FreightInfo.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;
import java.util.List;

public class OrderSure implements Serializable {

    private String id;//商品id
    /**
     * Weight and the minimum amounts are floats, while coupon_value is text, so subtracting a
     * coupon from these amounts needs a parse first.
     */
    private float goods_kg;//购买某仓库下的商品总重量
    private float postage_quota;//首单需要最少价格
    private float special_postage_quota;//专场订单 需要最少订单价格
    /**
     * Both lists are null until set, unlike Goods.imageList, which starts empty, so callers must
     * check for null before iterating.
     */
    private List<Goods> goods;
    private List<Coupon> coupon;
    private FreightInfo freight_info;

    /**
     * ware and ware_name are separate fields, and neither getter falls back to the other.
     */
    private String ware;//仓库名称
    private String ware_id;//仓库名称id

    public float getNo_freight_amount() {
        return no_freight_amount;
    }

    public void setNo_freight_amount(float no_freight_amount) {
        this.no_freight_amount = no_freight_amount;
    }

    /**
     * Defaults to 0 until set.
     */
    private float no_freight_amount;//一件包邮时

    public float getSpecial_postage_quota() {
        return special_postage_quota;
    }

    public void setSpecial_postage_quota(float special_postage_quota) {
        this.special_postage_quota = special_postage_quota;
    }

    public float getSpecial_events_amount() {
        return special_events_amount;
    }

    public void setSpecial_events_amount(float special_events_amount) {
        this.special_events_amount = special_events_amount;
    }

    private float special_events_amount;//专场活动订单的商品总价格

    public String getCouponId() {
        return couponId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public String getCoupon_value() {
        return coupon_value;
    }

    public void setCoupon_value(String coupon_value) {
        this.coupon_value = coupon_value;
    }

    /**
     * couponId and coupon_value are set independently, so clearing the coupon means clearing both,
     * or a stale value remains.
     */
    private String couponId;//选择优惠卷id
    private String coupon_value;//选择优惠卷需要减去的价格

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWare() {
        return ware;
    }

    public void setWare(String ware) {
        this.ware = ware;
    }

    public String getWare_id() {
        return ware_id;
    }

    public void setWare_id(String ware_id) {
        this.ware_id = ware_id;
    }

    public String getWare_name() {
        return ware_name;
    }

    public void setWare_name(String ware_name) {
        this.ware_name = ware_name;
    }

    public String getShop_id() {
        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    private String ware_name;//仓库名
    private String shop_id;

    public float getGoods_kg() {
        return goods_kg;
    }

    public void setGoods_kg(float goods_kg) {
        this.goods_kg = goods_kg;
    }

    public float getPostage_quota() {
        return postage_quota;
    }

    public void setPostage_quota(float postage_quota) {
        this.postage_quota = postage_quota;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public void setGoods(List<Goods> goods) {
        this.goods = goods;
    }

    public List<Coupon> getCoupon() {
        return coupon;
    }

    public void setCoupon(List<Coupon> coupon) {
        this.coupon = coupon;
    }

    /**
     * Returns null until set; because FreightInfo is a non-static inner class, a new one must be
     * created through an OrderSure instance (order.new FreightInfo()).
     */
    public FreightInfo getFreight_info() {
        return freight_info;
    }

    public void setFreight_info(FreightInfo freight_info) {
        this.freight_info = freight_info;
    }

    /**
     * An int that defaults to 0 until the setter runs.
     */
    private int special_filter_coupon;

    public int getSpecial_filter_coupon() {
        return special_filter_coupon;
    }

    public void setSpecial_filter_coupon(int special_filter_coupon) {
        this.special_filter_coupon = special_filter_coupon;
    }

    //运费
    public class FreightInfo implements Serializable {
        //首重kg
        private String first_num;
        //首重价格
        private String first_price;
        //累加下限kg
        private String add_num;
        //累加价格
        private String add_price;
        //判断运费模板是否包含  进口或者 国内
        private String freight_type;

        /**
         * All five freight values are strings, so any freight calculation has to parse them and
         * handle null first.
         */
        public String getFirst_num() {
            return first_num;
        }

        public void setFirst_num(String first_num) {
            this.first_num = first_num;
        }

        public String getFirst_price() {
            return first_price;
        }

        public void setFirst_price(String first_price) {
            this.first_price = first_price;
        }

        public String getAdd_num() {
            return add_num;
        }

        public void setAdd_num(String add_num) {
            this.add_num = add_num;
        }

        public String getAdd_price() {
            return add_price;
        }

        public void setAdd_price(String add_price) {
            this.add_price = add_price;
        }

        public String getFreight_type() {
            return freight_type;
        }

        public void setFreight_type(String freight_type) {
            this.freight_type = freight_type;
        }
    }

}
