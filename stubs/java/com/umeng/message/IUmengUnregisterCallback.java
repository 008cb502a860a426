// Stand-in for the Umeng push SDK: unregistration callback; the stand-in never calls it.
package com.umeng.message;

public interface IUmengUnregisterCallback {
	void onUnregistered(String registrationId);
}
