// Stand-in for the Umeng social SDK (com.umeng.socialize): the share/login record handed to callbacks; opaque here (the stand-in passes null).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
