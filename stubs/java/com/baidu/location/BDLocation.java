// Stand-in for the Baidu location SDK (com.baidu.location): a location fix; the stand-in never delivers one (a default fix reads as failed, type 167).
package com.baidu.location;

public class BDLocation {
	private int locType = 167;
	private String addrStr;

	public int getLocType() {
		return locType;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
