/*
 * Bitmap helpers that load files as RGB_565, shrink images by JPEG quality, write them to files,
 * crop them to a centered circle, download them over HTTP and scale them to a target size. Each
 * method works on the Bitmap or path it is given and either returns a result or writes a file; no
 * state is kept between calls.
 */
package com.evrivo.gift.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片读写、压缩、裁剪
 */
public class ImageUtils {

	/**
	 * 读取本地图片(RGB_565)
	 */
	public static Bitmap readBitMap(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, which halves memory but drops alpha;
		// decodeFile returns null when the file cannot be decoded.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * 质量压缩：从质量100开始，每次降低step，直到不大于maxSizeKb或质量降到minQuality
	 */
	public static Bitmap compressByQuality(Bitmap bitmap, int maxSizeKb, int minQuality, int step) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// The loop stops at the first quality under the limit, before quality would fall below
		// minQuality, or at once if step is not positive. For example, maxSizeKb 100, minQuality
		// 40 and step 20 try at most 100, 80, 60 and 40. Size is counted in whole KB, so 100.9 KB
		// counts as 100.
		while (baos.toByteArray().length / 1024 > maxSizeKb && quality - step >= minQuality && step > 0) {
			quality -= step;
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		// The result is the JPEG decoded back, so it carries compression loss and has no alpha;
		// the input bitmap is left unchanged.
		return BitmapFactory.decodeStream(bais, null, null);
	}

	/**
	 * 保存图片到文件
	 */
	public static void saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 matters for JPEG and WEBP and is ignored for PNG.
			bitmap.compress(format, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 裁成圆形图片
	 */
	public static Bitmap toCircleImage(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// A filled circle is drawn first; SRC_IN then keeps bitmap pixels only where the circle is
		// opaque, so the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centers the square crop along the longer side; for example, 300x200 gives size 200, left
		// 50 and top 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 下载网络图片，失败返回null
	 */
	public static Bitmap getBitmapFromUrl(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds. This call blocks and must run off
			// the main thread, where Android rejects network calls.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoInput(true);
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// decodeStream returns null for data that is not an image, and that null is passed on
			// the same way as a download failure.
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 缩放到newWidth x newHeight
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, double newWidth, double newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each axis scales on its own, so the aspect ratio is not kept; for example, 200x100 to
		// 100x100 scales x by 0.5 and y by 1. The true flag filters the result.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
}
