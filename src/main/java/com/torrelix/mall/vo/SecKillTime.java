/*
 * One seckill session: two ids, start text, status, start time, a long count of seconds and an int
 * status code, all read-only.
 */
package com.torrelix.mall.vo;

/**
 * 秒杀场次
 */
public class SecKillTime {
	private String id;
	private String event_id;
	private String start;
	private String status;
	private String start_time;
	private long seckill_time;// 距开始/结束的秒数
	private int seckill_status;// 1:未开始

	public String getId() {
		return id;
	}

	public String getEvent_id() {
		return event_id;
	}

	public String getStart() {
		return start;
	}

	public String getStatus() {
		return status;
	}

	public String getStart_time() {
		return start_time;
	}

	public long getSeckill_time() {
		return seckill_time;
	}

	public int getSeckill_status() {
		return seckill_status;
	}
}
