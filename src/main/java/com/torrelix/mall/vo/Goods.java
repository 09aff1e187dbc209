/*
 * Stores the data for one product as plain mutable fields, each read and written through a
 * matching getter and setter that only return or assign the field, with no checks or conversion.
 * Several groups of fields overlap, such as id and goods_id, name and goods_name, price,
 * goods_price, event_price, seckill_price and discount_price, cover and img, and taxs and
 * tax_info. Nothing keeps these groups in step, so the reader must know which one the data source
 * filled. Most prices, quantities and flags are held as text, while others are int, long or float.
 * OrderSure holds a list of these records, and Java serialization writes the nested TaxInfo along
 * with the product.
 */
package com.torrelix.mall.vo;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The class has only the implicit no-argument constructor, so a new instance starts with null
 * strings, zero numbers and an empty image list until its setters are called.
 */
public class Goods implements Serializable {

    /**
     * id and goods_id are separate fields, so setting one leaves the other null; callers must read
     * the one that was filled.
     */
    private String id;//商品id
    private String goods_id;//商品id
    /**
     * name and goods_name are independent; getName never falls back to goods_name.
     */
    private String name;//商品名称
    private String jingle;
    /**
     * This is a separate value from OrderSure's own shop_id, and nothing copies one into the
     * other.
     */
    private String shop_id;//orderSToreGoods时重复
    private String market_price;//市场价
    private String discount;//折扣
    /**
     * Price is text, so any arithmetic has to parse it first and handle null or non-numeric
     * values.
     */
    private String price;//商品单价
    private String status;//商品状态信息
    /**
     * seckill_time defaults to 0, so a value that was never set cannot be told apart from an
     * explicit 0.
     */
    private long seckill_time;
    //是否秒杀
    private String is_ms;
    //秒杀价
    private String seckill_price;
    //秒杀市场价
    private String seckill_market_price;
    /**
     * buy_num (int), buy_storage (int) and goods_num (String) are three separate quantity fields
     * with no link between them.
     */
    private int buy_num;
    /**
     * An int flag that defaults to 0 until set.
     */
    private int is_to_pursue;

    public int getIs_to_pursue() {
        return is_to_pursue;
    }

    public void setIs_to_pursue(int is_to_pursue) {
        this.is_to_pursue = is_to_pursue;
    }

    public String getIs_ms() {
        return is_ms;
    }

    public void setIs_ms(String is_ms) {
        this.is_ms = is_ms;
    }

    /**
     * Returns is_zy, which is declared further down the class; Java allows a field to be used
     * before its declaration in a method body.
     */
    public int getIs_zy() {
        return is_zy;
    }

    public void setIs_zy(int is_zy) {
        this.is_zy = is_zy;
    }

    /**
     * An int flag that defaults to 0.
     */
    private int is_zy;
    //专场标志，需要根据专场的跳转地址跳转
    private String promotion_tab;

    public String getPromotion_tab() {
        return promotion_tab;
    }

    public void setPromotion_tab(String promotion_tab) {
        this.promotion_tab = promotion_tab;
    }

    //格式化为 购买**件可赠
    private String buy_zeng;

    /**
     * Returns the stored text exactly as set; any "buy N get a gift" wording has to be built
     * before setBuy_zeng is called.
     */
    public String getBuy_zeng() {
        return buy_zeng;
    }

    public void setBuy_zeng(String buy_zeng) {
        this.buy_zeng = buy_zeng;
    }

    //是否有买送赠品
    private int haveBuyZeng;


    /**
     * The int flag haveBuyZeng and the text count buy are stored independently, so the flag can be
     * 0 while buy still holds a value.
     */
    public int getHaveBuyZeng() {
        return haveBuyZeng;
    }

    public void setHaveBuyZeng(int haveBuyZeng) {
        this.haveBuyZeng = haveBuyZeng;
    }

    //多少件可赠
    private String buy;

    /**
     * The gift threshold is text, so comparing it with an int quantity such as buy_storage needs a
     * parse first.
     */
    public String getBuy() {
        return buy;
    }

    public void setBuy(String buy) {
        this.buy = buy;
    }

    /**
     * The getter sits above the field's declaration, which Java allows.
     */
    public int getBuy_storage() {
        return buy_storage;
    }

    public void setBuy_storage(int buy_storage) {
        this.buy_storage = buy_storage;
    }

    //购买数量
    private int buy_storage;

    public String getZeng() {
        return zeng;
    }

    public void setZeng(String zeng) {
        this.zeng = zeng;
    }

    /**
     * The gift text is stored separately from buy_zeng and buy, and none of the three is derived
     * from the others.
     */
    private String zeng;

    /**
     * start_time and end_time are text, while seckill_time and event_end_time are longs, so
     * comparing them needs a conversion.
     */
    private String start_time;

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    private String end_time;
    //购物车时比较用
    private int can_num;


    /**
     * An int that defaults to 0, kept apart from buy_num and storage.
     */
    public int getCan_num() {
        return can_num;
    }

    public void setCan_num(int can_num) {
        this.can_num = can_num;
    }

    /**
     * A plain text value with no format check.
     */
    private String sku;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }






    /**
     * This taxs is independent of tax_info.taxs, so reading one never consults the other.
     */
    public float getTaxs() {
        return taxs;
    }

    public void setTaxs(float taxs) {
        this.taxs = taxs;
    }

    //首单时的税费
    private float taxs;
    //首单优惠信息
    private String discount_info;

    public String getDiscount_info() {
        return discount_info;
    }

    public void setDiscount_info(String discount_info) {
        this.discount_info = discount_info;
    }

    public String getSeckill_price() {
        return seckill_price;
    }

    public void setSeckill_price(String seckill_price) {
        this.seckill_price = seckill_price;
    }

    public String getSeckill_market_price() {
        return seckill_market_price;
    }

    public void setSeckill_market_price(String seckill_market_price) {
        this.seckill_market_price = seckill_market_price;
    }

    /**
     * Sales count and stock are text, so numeric comparison against int quantities requires
     * parsing.
     */
    private String sale_num;//销售数量
    private String storage;//库存
    private String serve;
    private String hint;

    /*=================================================================*/
    //品牌id 用于 品牌页面跳转
    private String brand_id;
    private String brand_name;
    /**
     * The explicit 0 matches the int default, so a new instance reports 0 until setStar is called.
     */
    private int star = 0;
    private String warehouse_id;
    private String warehouse_name;
    /*=================================================================*/

    /*=======================FreightActivity 的 sure订单==============================*/
    private String goods_name;
    //商品图片
    private String cover;
    //运费
    private String freight;
    //商品价格 金额
    private String goods_price;
    //商品数量
    private String goods_num;
    // 店铺名
    private String shop_name;
    /**
     * These flags are text, while isFavorite and seckilling are ints, so each flag must be
     * compared in its own type.
     */
    private String is_normal;//是否是是国内商品
    private String is_store;// 是否供货
    private String haveEvent; //是否有活动
    private long event_end_time;
    private String haveSeckill; //是否有秒杀活动
    /**
     * seckilling is an int and haveSeckill a String, and each is set on its own.
     */
    private int seckilling; //秒杀状态
    private String event_price;
    private String img;
    private int isFavorite;//0：未收藏。 1： 已收藏
    private String discount_price;
    /*=================================================================*/
    // 评价
    private String content;//评价标签
    /**
     * Starts as an empty list, so getImageList returns non-null until setImageList replaces it,
     * possibly with null.
     */
    private List<Bitmap> imageList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJingle() {
        return jingle;
    }

    public void setJingle(String jingle) {
        this.jingle = jingle;
    }

    public String getShop_id() {
        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    public String getMarket_price() {
        return market_price;
    }

    public void setMarket_price(String market_price) {
        this.market_price = market_price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSale_num() {
        return sale_num;
    }

    public void setSale_num(String sale_num) {
        this.sale_num = sale_num;
    }

    public String getStorage() {
        return storage;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public String getServe() {
        return serve;
    }

    public void setServe(String serve) {
        this.serve = serve;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(String brand_id) {
        this.brand_id = brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getFreight() {
        return freight;
    }

    public void setFreight(String freight) {
        this.freight = freight;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getGoods_price() {
        return goods_price;
    }

    public void setGoods_price(String goods_price) {
        this.goods_price = goods_price;
    }

    public String getGoods_num() {
        return goods_num;
    }

    public void setGoods_num(String goods_num) {
        this.goods_num = goods_num;
    }

    public String getShop_name() {
        return shop_name;
    }

    public void setShop_name(String shop_name) {
        this.shop_name = shop_name;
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

    public String getWarehouse_id() {
        return warehouse_id;
    }

    public void setWarehouse_id(String warehouse_id) {
        this.warehouse_id = warehouse_id;
    }

    public String getEvent_price() {
        return event_price;
    }

    public void setEvent_price(String event_price) {
        this.event_price = event_price;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(String discount_price) {
        this.discount_price = discount_price;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the live list and not a copy, so adding to or removing from it changes this object.
     */
    public List<Bitmap> getImageList() {
        return imageList;
    }

    /**
     * Stores the given reference as is, so later changes to the caller's list show up here.
     */
    public void setImageList(List<Bitmap> imageList) {
        this.imageList = imageList;
    }





    /*=======================FreightActivity 的 sure订单==============================*/

    private TaxInfo tax_info;

    /**
     * Returns null until setTax_info is called, because the field has no initial value.
     */
    public TaxInfo getTax_info() {
        return tax_info;
    }

    public void setTax_info(TaxInfo tax_info) {
        this.tax_info = tax_info;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing Goods (goods.new TaxInfo()); it
     * holds a reference to that Goods, and serializing it writes the enclosing Goods as well.
     */
    public class TaxInfo implements Serializable {
        private float tax;//关税
        private float consumption;//消费税
        private float VAT;//增值税
        /**
         * The total is not computed from the other three: after setTax(1) and setVAT(2) on a new
         * instance, getTaxs still returns 0 until setTaxs is called.
         */
        private float taxs;//汇总

        public float getTax() {
            return tax;
        }

        public void setTax(float tax) {
            this.tax = tax;
        }

        public float getConsumption() {
            return consumption;
        }

        public void setConsumption(float consumption) {
            this.consumption = consumption;
        }

        public float getVAT() {
            return VAT;
        }

        public void setVAT(float VAT) {
            this.VAT = VAT;
        }

        /**
         * Returns the stored total as given, not tax + consumption + VAT.
         */
        public float getTaxs() {
            return taxs;
        }

        public void setTaxs(float taxs) {
            this.taxs = taxs;
        }
    }

    public String getHaveEvent() {
        return haveEvent;
    }

    public void setHaveEvent(String haveEvent) {
        this.haveEvent = haveEvent;
    }

    public String getIs_store() {
        return is_store;
    }

    public void setIs_store(String is_store) {
        this.is_store = is_store;
    }

    /**
     * Defaults to 0 when no event end time was set.
     */
    public long getEvent_end_time() {
        return event_end_time;
    }

    public void setEvent_end_time(long event_end_time) {
        this.event_end_time = event_end_time;
    }

    public String getHaveSeckill() {
        return haveSeckill;
    }

    public void setHaveSeckill(String haveSeckill) {
        this.haveSeckill = haveSeckill;
    }

    public int getSeckilling() {
        return seckilling;
    }

    public void setSeckilling(int seckilling) {
        this.seckilling = seckilling;
    }

    /**
     * Returns 0 when no flash-sale time was set.
     */
    public long getSeckill_time() {
        return seckill_time;
    }

    public void setSeckill_time(long seckill_time) {
        this.seckill_time = seckill_time;
    }

    public int getBuy_num() {
        return buy_num;
    }

    public void setBuy_num(int buy_num) {
        this.buy_num = buy_num;
    }
}
