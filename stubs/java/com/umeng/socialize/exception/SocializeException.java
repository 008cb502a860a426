// Stand-in for the Umeng social SDK (com.umeng.socialize): the SDK's error type; the stand-in never raises it.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
	public SocializeException(String msg) {
		super(msg);
	}
}
