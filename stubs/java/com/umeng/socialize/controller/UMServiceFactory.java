// Stand-in for the Umeng social SDK (com.umeng.socialize): makes the service. Nothing is shared: postShare posts onStart() then
// onComplete(platform, -101 "not authorised", null) on the main looper; deleteOauth posts onStart() then
// onComplete(200, null); doOauthVerify posts onCancel(platform). Setting content only stores it.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.List;

public class UMServiceFactory {
	private UMServiceFactory() {
	}

	public static UMSocialService getUMSocialService(String descriptor) {
		return new Service();
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new Service();
	}

	private static class Service implements UMSocialService {
		private final List<BaseShareContent> contents = new ArrayList<BaseShareContent>();
		private final SocializeConfig config = new SocializeConfig();
		private String shareText;

		@Override
		public synchronized void setShareMedia(BaseShareContent content) {
			contents.add(content);
		}

		@Override
		public synchronized void setShareContent(String content) {
			shareText = content;
		}

		@Override
		public void postShare(Context context, final SHARE_MEDIA platform,
				final SocializeListeners.SnsPostListener listener) {
			if (listener == null) {
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
					listener.onComplete(platform, -101, null);
				}
			});
		}

		@Override
		public SocializeConfig getConfig() {
			return config;
		}

		@Override
		public void deleteOauth(Context context, SHARE_MEDIA platform,
				final SocializeListeners.SocializeClientListener listener) {
			if (listener == null) {
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onStart();
					listener.onComplete(200, null);
				}
			});
		}

		@Override
		public void doOauthVerify(Context context, final SHARE_MEDIA platform,
				final SocializeListeners.UMAuthListener listener) {
			if (listener == null) {
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onCancel(platform);
				}
			});
		}
	}
}
