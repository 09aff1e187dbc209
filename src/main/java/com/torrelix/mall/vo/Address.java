/*
 * Serializable data holder for a delivery address: recipient, phone, region text and ids, street
 * detail, ID number and a default flag. The flag is a string, so it is compared as text, not as a
 * number.
 */
package com.torrelix.mall.vo;

import java.io.Serializable;

/**
 * 收货地址
 */
public class Address implements Serializable {
	private String truename;// 收货人
	private String phone;// 手机号
	private String area_info;// 省市区
	private String address;// 详细地址
	private String id_code;// 身份证号
	/**
	 * Only the three region ids and the default flag have setters, so these can be replaced after
	 * parsing while area_info and the other text fields stay as loaded.
	 */
	private String province_id;
	private String city_id;
	private String area_id;
	private String id;
	private String is_default;// 1:默认地址

	public String getTruename() {
		return truename;
	}

	public String getPhone() {
		return phone;
	}

	public String getArea_info() {
		return area_info;
	}

	public String getAddress() {
		return address;
	}

	public String getId_code() {
		return id_code;
	}

	public String getProvince_id() {
		return province_id;
	}

	public void setProvince_id(String province_id) {
		this.province_id = province_id;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getArea_id() {
		return area_id;
	}

	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}

	public String getId() {
		return id;
	}

	public String getIs_default() {
		return is_default;
	}

	public void setIs_default(String is_default) {
		this.is_default = is_default;
	}
}
