package com.evrivo.gift.model;

/**
 * Plain public fields with no accessors, so callers read and write them directly.
 */
public class Advert {
	public int advert_id;// 类型主键
	public int advert_type;// 类型唯一KEY
	public String image_url;// 图片路径
}
