package com.evrivo.gift.wheelview;

/**
 * wheel view适配器接口
 */
public interface WheelAdapter {
    /**
     * 获取items数目
     * @return 数目
     */
    public int getItemsCount();
    
    /**
     * 获取一个指定的item
     * @param index 索引
     * @return item文字（text）或null
     */
    public String getItem(int index);
    
    /**
     * 获取最大长度
     * @return 最大长度
     */
    public int getMaximumLength();
}
