/*
 * Holds camera and image-path helpers: one checks for any camera, one resolves an image Uri to a
 * filesystem path, and mCurrentPhotoPath is a static slot that callers share for a current image
 * path.
 */
package com.evrivo.gift.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 拍照、相册
 */
public class CameraUtil {
	/** 当前图片路径 */
	public static String mCurrentPhotoPath;

	/**
	 * 设备是否有相机
	 */
	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/**
	 * 图片Uri对应的文件路径
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file Uri already carries its path. Other Uris are queried for the media DATA column,
		// and the result is null when the query returns no cursor or no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} finally {
				// The finally block closes the cursor even when getColumnIndexOrThrow throws
				// because the column is missing.
				cursor.close();
			}
		}
		return path;
	}
}
