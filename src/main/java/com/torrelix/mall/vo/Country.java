/*
 * A country pavilion: an id, a header image, and its lists of Brand and Adv entries, all
 * read-only.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 国家馆
 */
public class Country {
	private String id;
	private String img;
	private List<Brand> brand;
	private List<Adv> adv;

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public List<Brand> getBrand() {
		return brand;
	}

	public List<Adv> getAdv() {
		return adv;
	}
}
