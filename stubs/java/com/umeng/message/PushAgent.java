// Stand-in for the Umeng push SDK: a singleton that only keeps the enabled flag; it never registers
// (no callback), and the registration id is "".
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;
	private boolean enabled;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
	}

	public void enable(IUmengRegisterCallback callback) {
		enabled = true;
	}

	public void disable(IUmengUnregisterCallback callback) {
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRegistered() {
		return false;
	}

	public String getRegistrationId() {
		return "";
	}
}
