/*
 * One spec attribute of a product, with its id, name and list of option values.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 商品规格
 */
public class Sku {
	private String attr_id;
	private String attr_name;
	private List<Option> option;

	public String getAttr_id() {
		return attr_id;
	}

	public String getAttr_name() {
		return attr_name;
	}

	public List<Option> getOption() {
		return option;
	}

	// 规格值，is_default 0:可选 1:选中 2:不可选
	public static class Option {
		private String id;
		private String option_name;
		private int is_default;

		public String getId() {
			return id;
		}

		public String getOption_name() {
			return option_name;
		}

		public int getIs_default() {
			return is_default;
		}

		/**
		 * is_default is the only mutable field, so choosing an option means rewriting this int on
		 * the options.
		 */
		public void setIs_default(int is_default) {
			this.is_default = is_default;
		}
	}
}
