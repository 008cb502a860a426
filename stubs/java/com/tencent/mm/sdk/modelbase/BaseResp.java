// Stand-in for the WeChat SDK (com.tencent.mm.sdk): base type of a response from WeChat; the stand-in API never builds one.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;
	public String transaction;

	public abstract int getType();
}
