/*
 * Shares one static mutable flag between screens; it starts as false each time the process starts.
 */
package com.evrivo.gift.constants;

public class Constants {
	/** 好友列表有变化，需要刷新好友心愿 */
	public static boolean isFriendsChange = false;
}
