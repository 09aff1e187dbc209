/*
 * Read-only product review: order number, author id and nickname, time, text, score, image URLs
 * and a list of follow-up entries in reply.
 */
package com.torrelix.mall.vo;

import java.util.List;

/**
 * 商品评价
 */
public class Comment {
	private String order_sn;
	private String member_id;
	private String nickname;
	private String add_time_one;
	private String content_one;
	private String main_score;// 评分
	private List<String> img;
	private List<CommentItem> reply;// 追评和回复

	public String getOrder_sn() {
		return order_sn;
	}

	public String getMember_id() {
		return member_id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAdd_time_one() {
		return add_time_one;
	}

	public String getContent_one() {
		return content_one;
	}

	public String getMain_score() {
		return main_score;
	}

	public List<String> getImg() {
		return img;
	}

	public List<CommentItem> getReply() {
		return reply;
	}

	// 追评（parent_id 为 0）或商家回复
	public static class CommentItem {
		private String parent_id;
		private String add_time_one;
		private String content_one;
		/**
		 * Reply images use their own field name, show_pic2, not img as on the top-level review, so
		 * the two lists must be read separately.
		 */
		private List<String> show_pic2;

		public String getParent_id() {
			return parent_id;
		}

		public String getAdd_time_one() {
			return add_time_one;
		}

		public String getContent_one() {
			return content_one;
		}

		public List<String> getShow_pic2() {
			return show_pic2;
		}
	}
}
