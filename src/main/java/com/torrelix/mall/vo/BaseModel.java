/*
 * Serializable value object that Gson fills from the parse_url JSON, which WebViewUtils then
 * passes to StringUtils.toActivityByModel. Gson matches JSON keys to these field names, so
 * url_type and url_param keep their underscores, and absent keys leave layoutType and node at 0.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;
import java.util.Map;

public class BaseModel implements Serializable {
    private int layoutType;

    public int getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    private String url_type;
    private Map<String, Object> url_param;

    public String getUrl_type() {
        return url_type;
    }

    public void setUrl_type(String url_type) {
        this.url_type = url_type;
    }

    public Map<String, Object> getUrl_param() {
        return url_param;
    }

    public void setUrl_param(Map<String, Object> url_param) {
        this.url_param = url_param;
    }

    private int node;
    public int getNode(){
        return node;
    }

    public void setNode(int node){
        this.node = node;
    }
}
