/*
 * Crops a captured photo. The image at CameraUtil.mCurrentPhotoPath is loaded, downsampled when
 * large, into a ClipImageView. The right title button runs SaveTask, which crops the image on a
 * background thread and writes it to a fixed clip.jpg. The saved path then goes either to
 * WishByCameraActivity or back to the caller as the result.
 */
package com.evrivo.gift.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.tools.ImageUtils;
import com.evrivo.gift.ui.imgcrop.ClipImageView;

import java.io.File;
import java.io.IOException;

/**
 * Title:自定义裁剪页面
 */
public class ClipActivity extends BaseActivity {

    private ClipImageView iv_clip;
    private ProgressDialog pDialog = null;
    /**
     * A value of "-2" adds extra compression, and "2" forwards to the wish screen instead of
     * returning a result.
     */
    private String type;
    /**
     * When true, type "2" returns the path as a result instead of opening the wish screen.
     */
    private boolean isRepeatImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(R.layout.activity_clip);
        intent = getIntent();
        type = intent.getStringExtra("type");
        isRepeatImg = intent.getBooleanExtra("isRepeatImg", false);
    }

    @Override
    protected void setViewOrDate() {
        setupBaseView();
        tv_right.setVisibility(View.VISIBLE);
        setTitleText("裁剪");
        iv_clip = (ClipImageView) findViewById(R.id.src_pic);
        // A null bitmap (a failed decode) leaves the view empty.
        Bitmap bitmap = getLoacalBitmap(CameraUtil.mCurrentPhotoPath);
        if (bitmap != null)
            iv_clip.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_right:
                try {
                    SaveTask task = new SaveTask();
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMsg("图片处理失败~");
                    // Result code 111 is set only when the task could not be started.
                    setResult(111);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪的save是个耗时任务，所以写到任务里
     */
    private class SaveTask extends AsyncTask<String, Integer, String> {
        @Override
        @SuppressLint("SimpleDateFormat")
        protected String doInBackground(String... params) {
            String savepath = "";

            // SD卡已挂载时才保存
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                savepath = GiftApp.IMAGEPATH + "/clip.jpg";
            } else {
                return null;
            }
            // The file name is fixed, so each save overwrites the previous crop.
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
            try {
                Bitmap bitmap = iv_clip.clip();
                // Extra quality compression applies only to type "-2".
                if (type != null && type.equals("-2")) {
                    bitmap = ImageUtils.compressByQuality(bitmap, 20, 50, 50);
                }
                ImageUtils.saveBitmap(f, bitmap, Bitmap.CompressFormat.JPEG);
                // The bitmap is recycled right after writing and must not be used afterwards.
                bitmap.recycle();
                // An empty file is treated as a failure by returning null.
                if (f.length() == 0) {
                    savepath = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return savepath;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if (result == null) {
                finish();
            } else if (type != null && type.equals("2") && !isRepeatImg) {
                bundle = new Bundle();
                bundle.putString("data", result);
                bundle.putString("type", type);
                NextPage(WishByCameraActivity.class, bundle, true);
            } else {
                intent = new Intent();
                intent.putExtra("data", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            // Dismisses an earlier dialog so repeated taps do not stack dialogs.
            if (pDialog != null)
                pDialog.dismiss();
            pDialog = ProgressDialog.show(mContext, "", "保存中……");
            super.onPreExecute();
        }
    }

    /**
     * Decodes in two passes: first bounds only, then pixels with inSampleSize 2 if either side
     * exceeds 2048. For example, 4000x3000 decodes at 2000x1500, while 2048x1536 stays at full
     * size. Returns null on an exception.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, opt);
            int width = opt.outWidth;
            int height = opt.outHeight;
            opt.inSampleSize = 1;
            if (width > 2048 || height > 2048) {
                opt.inSampleSize = 2;
            }
            opt.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(url, opt);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
}
