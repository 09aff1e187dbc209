/*
 * One city in the province, city and district tree. Every field has a setter, so a parser can fill
 * the object step by step, with districtList holding its districts.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 市（由 district.xml 解析）
 */
public class City {
	private String id;
	private String name;
	private List<District> districtList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<District> getDistrictList() {
		return districtList;
	}

	public void setDistrictList(List<District> districtList) {
		this.districtList = districtList;
	}
}
