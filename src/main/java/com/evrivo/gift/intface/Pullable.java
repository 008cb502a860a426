/*
 * Lets a layout ask its content view whether a pull down or up may start.
 */
package com.evrivo.gift.intface;

//可拉动的View必须实现的接口
public interface Pullable {
	boolean canPullDown();
	boolean canPullUp();
}
