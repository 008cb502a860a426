// Stand-in for the Umeng social SDK (com.umeng.socialize): its log switch; nothing reads it.
package com.umeng.socialize.utils;

public class Log {
	public static boolean LOG = false;
}
