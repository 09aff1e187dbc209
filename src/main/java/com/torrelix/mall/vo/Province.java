/*
 * Root of the province, city and district tree; a parser fills the id, the name and cityList
 * through the setters.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 省（由 district.xml 解析）
 */
public class Province {
	private String id;
	private String name;
	private List<City> cityList;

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

	public List<City> getCityList() {
		return cityList;
	}

	public void setCityList(List<City> cityList) {
		this.cityList = cityList;
	}
}
