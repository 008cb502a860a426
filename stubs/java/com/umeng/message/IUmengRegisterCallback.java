// Stand-in for the Umeng push SDK: registration callback; the stand-in never calls it.
package com.umeng.message;

public interface IUmengRegisterCallback {
	void onRegistered(String registrationId);
}
