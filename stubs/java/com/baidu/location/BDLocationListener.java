// Stand-in for the Baidu location SDK (com.baidu.location): the fix callback the app implements; the stand-in never calls it.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
