/*
 * Fixed values for the waterfall image list: total and per-load picture counts, column count, and
 * a handler message code and delay.
 */
package com.evrivo.gift.waterfall;

public class Constants {

	/**
	 * 图片总数
	 */
	public static final int PICTURE_TOTAL_COUNT = 10000;
	/**
	 * 分页加载的图片数量
	 */
	public static final int PICTURE_COUNT_PER_LOAD = 30;

	/**
	 * 显示图片的列数
	 */
	public static final int COLUMN_COUNT = 2;

	/**
	 * handler标识位
	 */
	public static final int HANDLER_WHAT = 1;

	/**
	 * 延迟发送消息的时间
	 */
	public static final int MESSAGE_DELAY = 200;

}
