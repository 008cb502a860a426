/*
 * Lets the user crop a picture from a file path given in the intent, then returns a small PNG of
 * the crop. onCreate reads the EXIF orientation and decodes the file, and ScaleImgTask fits the
 * bitmap to the display off the UI thread. initAllAreas then rotates the bitmap, shows it in the
 * CropImageView and, through a background job that waits on the UI thread, places a default crop
 * box with the photo_w to photo_h ratio. Done cuts that box out of mBitmap and caps its longest
 * side at 1000 pixels. SaveTask then writes a copy scaled by ImageUtils.zoomBitmap to temp1.png
 * and returns its path under the extra data with result code 11.
 */
package com.evrivo.gift.ui.imgcrop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * 图片裁剪
 *
 */
@SuppressLint("HandlerLeak")
public class CropActivity extends MonitoredActivity {

	/**
	 * Created with the activity on the UI thread, so every post through it, including those from
	 * the background job, runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private Context context;
	private LinearLayout linear_edit_cancel, linear_eidt_done,
			linear_edit_rotate_left, linear_edit_rotate_right;
	private String initImagePath;
	private CropImageView mImageView;
	private ProgressDialog pDialog = null;
	/**
	 * 裁剪后的图片
	 */
	private Bitmap croppedImage = null;
	/**
	 * The crop box that the done button cuts out; it is set once the view holds exactly one
	 * highlight view after makeDefault.
	 */
	private HighlightView mCrop;
	/**
	 * The current default box; makeDefault removes it from the view before building a new one, so
	 * rotating does not stack boxes.
	 */
	private HighlightView hv;
	private Display display;
	private Bitmap mBitmap;
	private boolean mCircleCrop = false;
	/***
	 * 图片的宽度
	 */
	private int photo_w;
	/***
	 * 图片的高度
	 */
	private int photo_h;

	/**
	 * Fraction of the fitting size used for the default crop box, leaving a 5 percent margin on
	 * each side of the constrained axis.
	 */
	private static final float SCALE_CHOOSE = 0.9f;
	/**
	 * Degrees the next rotation applies: the EXIF angle after loading, or -90 or 90 after a rotate
	 * button.
	 */
	private int rotateAngle = 0;
	private boolean isCropHead = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_crop);
		context = this;
		display = this.getWindow().getWindowManager().getDefaultDisplay();
		Intent in = getIntent();
		initImagePath = in.getStringExtra("extra_image_path");
		// Target crop width and height; both default to the display width, which gives a square
		// box.
		photo_w = in.getIntExtra("extra_image_width", display.getWidth());
		photo_h = in.getIntExtra("extra_image_height", display.getWidth());
		isCropHead = in.getBooleanExtra("isCropHead", false);

		initViews();
		// mBitmap is still null on a fresh start; decoding sets it synchronously, while scaling
		// and display continue in ScaleImgTask.
		if (mBitmap == null) {
			rotateAngle = isRotateImage(initImagePath);
			boolean isBitmapRotate = (rotateAngle != 0) ? true : false;
			getBitmapSize(isBitmapRotate);
		}

		// Closes when the file could not be decoded, since no task was started in that case.
		if (mBitmap == null) {
			finish();
		}
	}

	private void initViews() {
		linear_edit_cancel = (LinearLayout) findViewById(R.id.linear_edit_cancel);
		linear_eidt_done = (LinearLayout) findViewById(R.id.linear_edit_done);
		linear_edit_rotate_left = (LinearLayout) findViewById(R.id.linear_edit_rotate_left);
		linear_edit_rotate_right = (LinearLayout) findViewById(R.id.linear_edit_rotate_right);
		LinearLayout btn_edit_rotate_cancle = (LinearLayout) findViewById(R.id.btn_edit_rotate_cancle);
		btn_edit_rotate_cancle.setOnClickListener(onClick);

		mImageView = (CropImageView) findViewById(R.id.image);
		mImageView.mContext = this;
		linear_edit_cancel.setOnClickListener(onClick);
		linear_eidt_done.setOnClickListener(onClick);
		linear_edit_rotate_left.setOnClickListener(onClick);
		linear_edit_rotate_right.setOnClickListener(onClick);
	}

	private void getBitmapSize(boolean isRotate) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight without allocating pixels.
		opt.inJustDecodeBounds = true;
		mBitmap = BitmapFactory.decodeFile(initImagePath, opt);
		// 获取图片的实际高宽
		int width = opt.outWidth;
		int height = opt.outHeight;
		// 进行压缩
		opt.inSampleSize = 1;
		// Halves both sides of large images; for example 4000 by 3000 decodes as 2000 by 1500,
		// while 2048 by 1536 stays full size.
		if (width > 2048 || height > 2048) {
			opt.inSampleSize = 2;
		}
		opt.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(initImagePath, opt);
		// 图片无法解码时不继续处理
		if (mBitmap == null) {
			return;
		}
		getBitmap(mBitmap, isRotate);
	}

	/**
	 * 压缩图片并且显示图片
	 * 
	 * @param mBitmap
	 */
	private void getBitmap(Bitmap mBitmap, boolean isRotate) {
		// Fits the bitmap inside the display keeping its ratio. For example, 1500 by 1000 on a
		// 1080 by 1920 screen gives scale_w 0.72 and scale_h 1.92, so the smaller factor wins and
		// the target is 1080 by 720. Smaller images are enlarged the same way.
		int screen_w = display.getWidth();
		int screen_h = display.getHeight();
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		float scale_w = ((float) screen_w) / width;
		float scale_h = ((float) screen_h) / height;
		if (scale_w <= scale_h) {
			width = (int) (screen_w);
			height = (int) (height * scale_w);
		} else {
			height = (int) (screen_h);
			width = (int) (width * scale_h);
		}
		ScaleImgTask scaleTask = new ScaleImgTask(width, height, isRotate);
		scaleTask.execute();
	}

	/**
	 * A rotate button passes its own angle, which becomes rotateAngle. After loading, isRotate
	 * reflects the EXIF orientation and angle is the stored rotateAngle.
	 */
	private void resizeAllViews(boolean isRotate, int angle, boolean isResize) {
		if (isRotate) {
			rotateAngle = angle;
		}
		initAllAreas(isRotate, isResize);
	}

	/**
	 * Maps the EXIF orientation to degrees; flipped and unknown orientations give 0, as does a
	 * file whose EXIF cannot be read.
	 */
	private int isRotateImage(String path) {
		int angle = 0;
		int orientationPhoto = 0;
		try {
			// 读取图片的EXIF方向信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 默认情况下图片不旋转
			orientationPhoto = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientationPhoto) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;

			default:
				angle = 0;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return angle;
	}

	/**
	 * Skipped once the activity is finishing. Rotation applies rotateAngle to the bitmap as it is
	 * now, so two right turns add up to 180 degrees.
	 */
	private void initAllAreas(boolean isRotate, boolean isResize) {
		if (!isFinishing()) {
			if (isRotate) {
				mBitmap = initRotatePhotoBitmap(mBitmap);
			}

			mImageView.setImageBitmapResetBase(mBitmap, true);
			// The job runs on a new thread. It posts centering to the UI thread and blocks on the
			// latch until that has run. Only then does it build the crop box, so the box is set up
			// against the image matrix after centering.
			startBackgroundJob(this, null, "请稍等.....", new Runnable() {
				public void run() {
					final CountDownLatch latch = new CountDownLatch(1);
					mHandler.post(new Runnable() {
						public void run() {
							Bitmap b = mBitmap;
							if (b != mBitmap && b != null) {
								mImageView.setImageBitmapResetBase(b, true);
								mBitmap.recycle();
								mBitmap = b;
							}
							if (mImageView.getScale() == 1F) {
								mImageView.center(true, true);
							}
							latch.countDown();
						}
					});
					try {
						latch.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					mRunFaceDetection.run();
				}
			}, mHandler);
		}
	}

	/**
	 * Rotates with filtering, and createBitmap sizes the result to the rotated bounds. If that
	 * runs out of memory, it retries with the rotation scaled to half size.
	 */
	private Bitmap initRotatePhotoBitmap(Bitmap mBitmap) {
		Matrix m = new Matrix();
		m.setRotate(rotateAngle);
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();

		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, m, true);
		} catch (OutOfMemoryError ex) {
			m.postScale(0.5F, 0.5F); // 长和宽放大缩小的比例
			bitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, m, true);
		}
		return bitmap;
	}

	/**
	 * Shows a non-cancelable, indeterminate progress dialog and runs the job on a new thread,
	 * which BackgroundJob ties to the activity's lifecycle.
	 */
	private static void startBackgroundJob(MonitoredActivity activity,
			String title, String message, Runnable job, Handler handler) {
		ProgressDialog dialog = ProgressDialog.show(activity, title, message,
				true, false);
		new Thread(new BackgroundJob(activity, job, dialog, handler)).start();
	}

	/**
	 * Registers itself as a lifecycle listener on construction. The cleanup runner unregisters it
	 * and dismisses the dialog if that still has a window.
	 */
	private static class BackgroundJob extends MonitoredActivity.LifeCycleAdapter
			implements Runnable {

		private final MonitoredActivity mActivity;
		private final ProgressDialog mDialog;
		private final Runnable mJob;
		private final Runnable mCleanupRunner = new Runnable() {
			public void run() {
				mActivity.removeLifeCycleListener(BackgroundJob.this);
				if (mDialog.getWindow() != null) {
					mDialog.dismiss();
				}
			}
		};
		private final Handler mHandler;

		public BackgroundJob(MonitoredActivity activity, Runnable job,
				ProgressDialog dialog, Handler handler) {
			mActivity = activity;
			mDialog = dialog;
			mJob = job;
			mActivity.addLifeCycleListener(this);
			mHandler = handler;
		}

		public void run() {
			try {
				mJob.run();
			} finally {
				// Cleanup is posted even when the job throws, so the dialog is always dismissed on
				// the UI thread.
				mHandler.post(mCleanupRunner);
			}
		}

		@Override
		public void onActivityDestroyed(MonitoredActivity activity) {
			// On destroy, cleanup runs at once and any still-pending posted copy of it is dropped.
			mCleanupRunner.run();
			mHandler.removeCallbacks(mCleanupRunner);
		}

		@Override
		public void onActivityStopped(MonitoredActivity activity) {
			// Hides rather than dismisses while stopped, so onActivityStarted can show the same
			// dialog again.
			mDialog.hide();
		}

		@Override
		public void onActivityStarted(MonitoredActivity activity) {
			mDialog.show();
		}
	}

	/**
	 * Reads the current image matrix, then posts makeDefault to the UI thread to place the default
	 * crop box and focus it.
	 */
	Runnable mRunFaceDetection = new Runnable() {

		Matrix mImageMatrix;

		float mScale = 1F;

		private void makeDefault() {
			if (hv != null) {
				mImageView.remove(hv);
			}
			hv = new HighlightView(mImageView);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Rect imageRect = new Rect(0, 0, width, height);
			// Sizes the box to the photo_w to photo_h ratio inside the bitmap at 90 percent. For
			// example, a 1080 by 720 bitmap with a 1080 by 1080 target gives scale_w 1 and scale_h
			// about 0.667. The second branch then yields a 648 by 648 box at x 216, y 36.
			float scale_w = ((float) width) / photo_w;
			float scale_h = ((float) height) / photo_h;
			int cropWidth;
			int cropHeight;
			if (scale_w <= scale_h) {
				cropWidth = (int) (width * SCALE_CHOOSE);
				cropHeight = (int) (photo_h * scale_w * SCALE_CHOOSE);
			} else {
				cropWidth = (int) (photo_w * scale_h * SCALE_CHOOSE);
				cropHeight = (int) (height * SCALE_CHOOSE);
			}
			// Head cropping sets a static flag, so it is shared by every CropImageView.
			if (isCropHead) {
				CropImageView.isShapeFixed = true;
			}
			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;
			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop);
			mImageView.add(hv);
		}

		public void run() {
			mImageMatrix = mImageView.getImageMatrix();
			mScale = 1.0F / mScale;
			mHandler.post(new Runnable() {
				public void run() {
					makeDefault();
					mImageView.invalidate();
					// Only when there is a single highlight view does it become the crop used by
					// done and receive focus.
					if (mImageView.mHighlightViews.size() == 1) {
						mCrop = mImageView.mHighlightViews.get(0);
						mCrop.setFocus(true);
					}

				}
			});
		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linear_edit_rotate_left:
				resizeAllViews(true, -90, true);
				break;

			case R.id.linear_edit_rotate_right:
				resizeAllViews(true, 90, true);
				break;

			case R.id.btn_edit_rotate_cancle:
				// Discards the rotations by decoding the file again from scratch with its EXIF
				// angle, going through ScaleImgTask like the first load.
				rotateAngle = isRotateImage(initImagePath);
				boolean isBitmapRotate = (rotateAngle != 0) ? true : false;
				getBitmapSize(isBitmapRotate);
				break;

			case R.id.linear_edit_cancel:
				finish();
				break;
			case R.id.linear_edit_done:
				// A crop left from an earlier press is reused. An out-of-memory error while
				// cutting ends the activity with result -101.
				if (croppedImage == null) {
					try {
						getCropedImage();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						showMsg("图片处理失败~");
						setResult(-101);
						finish();
						return;
					}
				}
				// Disabled so a second press cannot start another save.
				linear_eidt_done.setEnabled(false);
				SaveTask task = new SaveTask();
				task.execute();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 保存图片的工具
	 *
	 */
	private class SaveTask extends AsyncTask<String, Integer, String> {

		@Override
		@SuppressLint("SimpleDateFormat")
		protected String doInBackground(String... params) {
			String result;

			// Returns null when external storage is not mounted, or when the written file is
			// empty.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				result = null;
			} else {

				// The file name is fixed, so each save overwrites the previous temp1.png.
				String savepath = GiftApp.IMAGEPATH + "/temp1.png";
				File f = new File(savepath);
				if (!f.exists()) {
					if (!f.getParentFile().exists()) {
						f.getParentFile().mkdirs();
					}
					try {
						f.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// croppedImage is recycled right after the scaled copy is made, and only that copy
				// is written.
				Bitmap bmp = ImageUtils.zoomBitmap(croppedImage, 100., 100.);

				croppedImage.recycle();

				ImageUtils.saveBitmap(f, bmp, Bitmap.CompressFormat.PNG);

				if (f.length() == 0) {
					result = null;
				} else {
					result = savepath;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Null finishes without setting a result; success returns the path under data with
			// result code 11.
			if (result == null) {
				// 如果返回空值，则代表裁剪没有成功。
				finish();
			} else {
				Intent intent = new Intent();
				intent.putExtra("data", result);
				setResult(11, intent);
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			// Dismisses any earlier dialog held in pDialog before replacing it.
			if (pDialog != null) {
				pDialog.dismiss();
			}
			pDialog = ProgressDialog.show(context, "", "保存中……");
			super.onPreExecute();
		}

	}

	/**
	 * 开启子线程开始重新设置大小
	 *
	 */
	private class ScaleImgTask extends AsyncTask<String, Integer, String> {

		private int width;
		private int height;
		private boolean isRotate;

		public ScaleImgTask(int width, int height, boolean isRotate) {
			this.width = width;
			this.height = height;
			this.isRotate = isRotate;
		}

		@Override
		protected String doInBackground(String... params) {
			// Replaces mBitmap off the UI thread with a copy at the screen-fitting size from
			// getBitmap.
			mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Runs on the UI thread after scaling, handing over to initAllAreas with the EXIF
			// rotation if there is one.
			resizeAllViews(isRotate, rotateAngle, false);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(context, "", "加载中……");
		}

	}

	/**
	 * Cuts mCrop's rectangle out of mBitmap in bitmap pixels, then limits the longer side to 1000
	 * while keeping the ratio. For example, a 1500 by 900 crop gives scale 0.6, out_w 1000 and
	 * out_h 600. A square goes to the else branch and caps its height; small crops keep their
	 * size.
	 */
	void getCropedImage() {
		Rect r = mCrop.getCropRect();
		int width = r.width();
		int height = r.height();
		croppedImage = Bitmap.createBitmap(mBitmap, r.left, r.top, width,
				height);
		// 图片最大长度设置为1000，如果大于1000，先缩放到1000；
		Point pointImage = new Point(width, height);
		int w = pointImage.x;
		int h = pointImage.y;
		int max_length = 1000;
		int out_w;
		int out_h;

		// 高宽比
		float scale = h / (float) w;
		if (w > h) {
			// 限制最长边不超过最大值
			if (w > max_length) {
				out_w = max_length;
			} else {
				out_w = w;
			}

			out_h = (int) (out_w * scale);
		} else {
			// 限制最长边不超过最大值
			if (h > max_length) {
				out_h = max_length;
			} else {
				out_h = h;
			}
			out_w = (int) (out_h / scale);
		}

		Point point = new Point(out_w, out_h);
		Bitmap tempBitmap = Bitmap.createScaledBitmap(croppedImage, point.x,
				point.y, true);

		// The unscaled cut is recycled, so croppedImage holds only the capped copy that SaveTask
		// reads.
		croppedImage.recycle();
		croppedImage = null;
		croppedImage = tempBitmap;
	}

}
