/*
 * Holds one brand block of a flash-sale listing: its identifiers, name, banner image, link,
 * status, background colour and its list of SecKill items. It extends BaseModel and adds only
 * plain fields, each behind a getter and setter with no checks.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;
import java.util.List;

public class SecKillBrand extends BaseModel implements Serializable {
    //品牌id
    private String tpl_id;
    //秒杀id
    private String event_id;
    //品牌名称
    private String tpl_name;
    //品牌banner图地址
    private String wap_tpl_pic;
    //跳转链接
    private String wap_tpl_link;
    //状态
    private String status;
    //颜色
    private String bg_color;
    //秒杀商品集合
    private List<SecKill> goods;

    public String getTpl_id() {
        return tpl_id;
    }

    public void setTpl_id(String tpl_id) {
        this.tpl_id = tpl_id;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getTpl_name() {
        return tpl_name;
    }

    public void setTpl_name(String tpl_name) {
        this.tpl_name = tpl_name;
    }

    public String getWap_tpl_pic() {
        return wap_tpl_pic;
    }

    public void setWap_tpl_pic(String wap_tpl_pic) {
        this.wap_tpl_pic = wap_tpl_pic;
    }

    public String getWap_tpl_link() {
        return wap_tpl_link;
    }

    public void setWap_tpl_link(String wap_tpl_link) {
        this.wap_tpl_link = wap_tpl_link;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The colour is kept as raw text and is never parsed here.
     */
    public String getBg_color() {
        return bg_color;
    }

    public void setBg_color(String bg_color) {
        this.bg_color = bg_color;
    }

    /**
     * Returns the stored list reference, which is null until setGoods is called, so callers must
     * check it before iterating.
     */
    public List<SecKill> getGoods() {
        return goods;
    }

    public void setGoods(List<SecKill> goods) {
        this.goods = goods;
    }
}
