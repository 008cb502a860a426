/*
 * Lets a member fill in a nickname, gender, birth date and head image, then either submits them or
 * skips straight to the home screen. The head image is handled first: a popup offers camera or
 * gallery, both results go through ClipActivity for cropping, and the cropped file is uploaded at
 * once as a multipart POST on a worker thread. The profile fields are sent separately when confirm
 * is pressed, as a Des3-encoded JSON parameter handed to RequestRunnable. Both background requests
 * report back only through myHandler, which runs on the main thread and owns all the resulting
 * toasts and navigation.
 */
package com.evrivo.gift.ui.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.tools.DensityUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.ImageUtils;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.tools.TimePickerTools;
import com.evrivo.gift.ui.version_2_0.activity.HomeActivity_2_0;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InitMemberInfoActivity extends BaseActivity {

	/**
	 * The three gender marks belong to the gender dialog's layout and stay null until
	 * showGenderDialog has run once, so the rl_* click cases can only run after that.
	 */
	private ImageView iv_head, iv_men, iv_women, iv_secret;
	private TextView tv_birth, tv_sex;
	private PopupWindow pop;
	private EditText et_nickName;
	/**
	 * Rebuilt on the UI thread by every commitHeadImg call just before its upload thread starts,
	 * and read by that thread.
	 */
	private MultipartEntity multipartEntity;
	private Dialog sexDialog;
	/**
	 * Path of the cropped image, taken from the crop result's "data" extra; commitHeadImg refuses
	 * to upload while it is null.
	 */
	private String picPath;
	private String gender = "2";// 1：男0：女2：保密

	/**
	 * Created on the main thread, so results posted from the upload thread and from
	 * RequestRunnable are handled on the UI thread. Codes 0 and 1 come from commitHeadImg; codes
	 * 17 to 20 are not posted by any code in this class, and the handler is passed to
	 * RequestRunnable in startDataThread.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both loading dialogs are closed first, so every outcome, including unknown codes,
			// ends the waiting state.
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 0:// 请求成功
				String map = msg.obj.toString();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
						.decode(map);
				if (contentMap != null) {
					// Only returnCode "0" counts as success; the new headImg value is then saved
					// in Preferences and the returnDesc text is not shown.
					if ("0".equals(contentMap.get("returnCode").toString())) {
						showMsg("\u4e0a\u4f20\u5934\u50cf\u6210\u529f");
						String headImg = contentMap.get("headImg").toString();
						Preferences.putString("headImg", headImg);
						break;
					}
					String desc = (String) contentMap.get("returnDesc");
					if (desc != null)
						showMsg(desc);
				}

				break;

			case 1:
				showMsg("\u4e0a\u4f20\u5934\u50cf\u5931\u8d25!");
				break;

			case 17:// 请求成功
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					@SuppressWarnings("unchecked")
					HashMap<String, Object> contentMap2 = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap2 != null) {
						// On success the home screen is started with NEW_TASK and CLEAR_TASK and
						// the inherited bundle is forwarded, so this screen cannot be returned to
						// with back.
						if ("0".equals(contentMap2.get("returnCode")
								.toString())) {
							intent = new Intent();
							intent.setClass(mContext, HomeActivity_2_0.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						}
						String desc = (String) contentMap2.get("returnDesc");
						if (desc != null)
							showMsg(desc);
					} else {
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:// 请求失败
				String failure = (String) msg.obj;
				showMsg(failure);
				break;

			case 19:
				showMsg(R.string.error_server);
				break;

			case 20:// 请求失败
				String net = (String) msg.obj;
				showMsg(net);
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_init_member);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();

		setTitleText("\u5b8c\u5584\u4e2a\u4eba\u4fe1\u606f");
		tv_right.setText("\u8df3\u8fc7");
		tv_right.setVisibility(View.VISIBLE);

		tv_birth = (TextView) findViewById(R.id.tv_birth);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		et_nickName = (EditText) findViewById(R.id.et_nickName);
		iv_head = (ImageView) findViewById(R.id.iv_head);

		findViewById(R.id.btn_confirm).setOnClickListener(this);// 确定
		iv_head.setOnClickListener(this);
		tv_birth.setOnClickListener(this);
		tv_sex.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			// The empty check uses the trimmed text, so a nickname of only spaces is rejected here
			// before startDataThread runs.
			if (TextUtils.isEmpty(et_nickName.getText().toString().trim())) {
				Toast.makeText(mContext, "\u8bf7\u8f93\u5165\u6635\u79f0", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			startDataThread();
			break;
		case R.id.btn_cancel:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.tv_right:
			intent = new Intent();
			intent.setClass(mContext, HomeActivity_2_0.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.iv_head:
			// The keyboard is hidden before the photo popup appears so it does not cover the popup
			// at the bottom of the screen.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			showTakePicPop();
			break;
		case R.id.tv_sex:
			showGenderDialog();
			break;
		case R.id.tv_birth:
			TimePickerTools.showDateTimePicker(mContext, false, true, null, 0,
					0, 0, 0, 0, new TimePickerTools.OnMyDateTimeListener() {

						@Override
						public void onDateSet(int year, int monthOfYear,
								int dayOfMonth, int hours, int mins) {
							// monthOfYear is zero-based, so one is added and single digits get a
							// leading zero; year 1990, monthOfYear 2, dayOfMonth 5 gives
							// "1990-03-05", the form later sent as "birth".
							String meettingTime = new StringBuilder()
									.append(Integer.toString(year))
									.append("-")
									.append(((monthOfYear + 1) < 10) ? ("0" + Integer
											.toString(monthOfYear + 1))
											: Integer
													.toString(monthOfYear + 1))
									.append("-")
									.append((dayOfMonth < 10) ? ("0" + Integer
											.toString(dayOfMonth)) : Integer
											.toString(dayOfMonth)).toString();
							tv_birth.setText(meettingTime);
						}
					});
			break;
		// Each choice updates the marks and gender, then dismisses the dialog, whose dismiss
		// listener copies the choice into tv_sex.
		case R.id.rl_men:
			iv_men.setVisibility(View.VISIBLE);
			iv_women.setVisibility(View.INVISIBLE);
			iv_secret.setVisibility(View.INVISIBLE);
			gender = "1";
			sexDialog.dismiss();
			break;
		case R.id.rl_women:
			iv_men.setVisibility(View.INVISIBLE);
			iv_women.setVisibility(View.VISIBLE);
			iv_secret.setVisibility(View.INVISIBLE);
			gender = "0";
			sexDialog.dismiss();
			break;
		case R.id.rl_secret:
			iv_men.setVisibility(View.INVISIBLE);
			iv_women.setVisibility(View.INVISIBLE);
			iv_secret.setVisibility(View.VISIBLE);
			gender = "2";
			sexDialog.dismiss();
			break;
		case R.id.btn_take_photo:
			// Both failure branches only show a toast; in every case the popup is dismissed
			// afterwards.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 已插入SD卡
				if (CameraUtil.hasCamera(mContext)) {
					// For this brand no output file is given, and the result case 110 instead
					// looks up the newest image in the media store.
					if (Build.BRAND != null
							&& Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					} else {
						Intent takePictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The static photo path is set to the same file given as EXTRA_OUTPUT;
						// cropImage passes no path in its intent, only the type "-2".
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH
								+ "/temp.jpg";
						Uri tempFileUri = Uri.fromFile(new File(GiftApp.IMAGEPATH,
								"/temp.jpg"));
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								tempFileUri);
						startActivityForResult(takePictureIntent, 110);
					}
				} else {
					Toast.makeText(mContext, "\u60a8\u7684\u624b\u673a\u6ca1\u6709\u6444\u50cf\u5934\uff0c\u4e0d\u80fd\u62cd\u7167", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "\u8bf7\u63d2\u5165SD\u5361!", Toast.LENGTH_SHORT).show();
			}
			pop.dismiss();
			break;
		case R.id.btn_pick_photo:
			/**
			 * 通知系统的媒体扫描器，对指定的图片进行扫描
			 */
			try {
				// A media scan of clip.jpg is requested before the gallery opens; if building or
				// starting the ACTION_PICK intent throws, an ACTION_GET_CONTENT picker is tried,
				// and a second failure is ignored.
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH + "/clip.jpg"));
				intent.setData(uri);
				mContext.sendBroadcast(intent);
				Intent intent1 = new Intent(Intent.ACTION_PICK, null);
				intent1.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent1, 112);
			} catch (Exception e) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);// 调用android的图库
					startActivityForResult(intent, 112);
				} catch (Exception ex) {
				}
			}
			pop.dismiss();
			break;
		}
	}

	/**
	 * The popup is built once and reused; its buttons route back to onClick, and the hidden button
	 * and divider leave only take, pick and cancel.
	 */
	private void showTakePicPop() {
		if (pop == null) {
			pop = new PopupWindow(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater.inflate(R.layout.pop_take_pic, null);
			Button btn_take_photo = (Button) mMenuView
					.findViewById(R.id.btn_take_photo);
			Button btn_pick_photo = (Button) mMenuView
					.findViewById(R.id.btn_pick_photo);
			Button btn_cancel = (Button) mMenuView
					.findViewById(R.id.btn_cancel);
			mMenuView.findViewById(R.id.btn_wirte).setVisibility(View.GONE);
			mMenuView.findViewById(R.id.pop_line).setVisibility(View.GONE);
			btn_cancel.setOnClickListener(this);
			btn_pick_photo.setOnClickListener(this);
			btn_take_photo.setOnClickListener(this);

			pop.setContentView(mMenuView);
			pop.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.PopupAnimation);
			ColorDrawable dw = new ColorDrawable(0x0a000000);
			pop.setBackgroundDrawable(dw);
		}
		// Shown anchored at the bottom of the view with id main, which the layout must contain.
		pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * The dialog is built once; later calls only show it again, and the show listener resyncs the
	 * marks with gender each time.
	 */
	private void showGenderDialog() {
		if (sexDialog == null) {
			sexDialog = new Dialog(mContext, R.style.dialog_fire);

			LinearLayout contentView = (LinearLayout) LayoutInflater.from(
					mContext).inflate(R.layout.layout_dialog_sex, null);

			int height = DensityUtil.dip2px(mContext, 210);
			// Sixty pixels narrower than the stored screen width; with a screenWidth of 1080 the
			// minimum width is 1020.
			int width = GiftApp.getApp().screenWidth - 60;
			contentView.setMinimumHeight(height);
			contentView.setMinimumWidth(width);

			sexDialog.setCanceledOnTouchOutside(true);
			iv_men = (ImageView) contentView.findViewById(R.id.iv_men);
			iv_women = (ImageView) contentView.findViewById(R.id.iv_women);
			iv_secret = (ImageView) contentView.findViewById(R.id.iv_secret);

			contentView.findViewById(R.id.rl_men).setOnClickListener(this);
			contentView.findViewById(R.id.rl_women).setOnClickListener(this);
			contentView.findViewById(R.id.rl_secret).setOnClickListener(this);

			sexDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					setGender();
				}
			});

			sexDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					if (gender.equals("1")) {
						iv_men.setVisibility(View.VISIBLE);
						iv_women.setVisibility(View.INVISIBLE);
						iv_secret.setVisibility(View.INVISIBLE);

					} else if (gender.equals("0")) {
						iv_men.setVisibility(View.INVISIBLE);
						iv_women.setVisibility(View.VISIBLE);
						iv_secret.setVisibility(View.INVISIBLE);
					} else {
						iv_men.setVisibility(View.INVISIBLE);
						iv_women.setVisibility(View.INVISIBLE);
						iv_secret.setVisibility(View.VISIBLE);
					}
				}
			});

			sexDialog.setContentView(contentView);
		}
		sexDialog.show();
	}

	/**
	 * A gender value other than "0", "1" or "2" leaves tv_sex unchanged.
	 */
	private void setGender() {
		if (gender.equals("2")) {
			tv_sex.setText("\u4fdd\u5bc6");
		} else if (gender.equals("0")) {
			tv_sex.setText("\u5973");
		} else if (gender.equals("1")) {
			tv_sex.setText("\u7537");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 110 camera, 111 crop, 112 gallery pick. Camera and gallery results both
		// lead to cropImage, and only the crop result starts an upload.
		switch (requestCode) {
		case 110:// 拍摄照片
			if (resultCode != RESULT_OK)
				break;
			if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
				ContentResolver cr = getContentResolver();
				String[] p1 = { BaseColumns._ID,
						MediaStore.Images.ImageColumns.DATE_TAKEN };
				// Rows are sorted by DATE_TAKEN descending so the first row is taken as the photo
				// just captured; its _ID is appended to the media content path and resolved to a
				// file path.
				Cursor c1 = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, p1, null,
						null, p1[1] + " DESC");
				// With no row, or a path that cannot be resolved, no crop is started and the
				// capture is dropped silently.
				if (c1.moveToFirst()) {
					String uristringpic = "content://media/external/images/media/"
							+ c1.getInt(0);
					Uri newuri = Uri.parse(uristringpic);
					CameraUtil.mCurrentPhotoPath = CameraUtil
							.getRealPathFromURI(this, newuri);
					if (CameraUtil.mCurrentPhotoPath != null) {
						cropImage();
					}
				}
				c1.close();
			} else {
				cropImage();
			}
			break;
		case 111:// 裁剪
			// Unlike case 110 this does not check resultCode; a missing intent or extra simply
			// skips the preview and upload.
			if (data != null) {
				picPath = data.getStringExtra("data");
				if (picPath != null) {
					iv_head.setImageBitmap(ImageUtils.readBitMap(picPath));
					commitHeadImg();
				}
			}
			break;
		case 112:// 选择图片
			// A null intent means nothing was picked, and the user is asked to choose again.
			if (data != null) {
				Uri uri = data.getData();
				CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(
						this, uri);
				cropImage();
			} else {
				showMsg("\u91cd\u65b0\u9009\u62e9\u56fe\u7247\uff01");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 打开裁剪界面裁剪图片
	 */
	private void cropImage() {
		// Uses the inherited intent field; the crop result returns as request code 111.
		intent = new Intent(InitMemberInfoActivity.this, ClipActivity.class);
		intent.putExtra("type", "-2");
		startActivityForResult(intent, 111);
	}

	/**
	 * Builds a multipart body with four parts: the image file, the encoded param JSON, origin "2"
	 * and the app version. If building fails the exception is only printed and the upload still
	 * starts with whatever parts were added.
	 */
	private void commitHeadImg() {
		if (picPath == null) {
			showMsg(R.string.please_select_pic);
		} else {
			multipartEntity = new MultipartEntity();
			try {
				File picFie = new File(picPath);

				MyLog.e("file name--->", picPath + "----" + picFie.isFile());

				FileBody fileBody = new FileBody(picFie);
				StringBody versionBody = new StringBody(
						DeviceInfo.getVersionName(mContext), Charset
								.forName("UTF-8"));
				StringBody originBody = new StringBody("2",
						Charset.forName("UTF-8"));

				JSONObject jo = new JSONObject();
				jo.put("memberId", Preferences
						.getString(Preferences.Key.MEMBERID));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				MyLog.d(jo.toString());
				// The JSON is Des3-encoded and then URL-encoded as UTF-8, the same encoding
				// startDataThread uses for its param.
				String joDes = URLEncoder
						.encode(Des3.encode(jo.toString()), "utf-8");
				MyLog.d("joDes", joDes);
				StringBody paramBody = new StringBody(joDes, Charset
						.forName("UTF-8"));

				multipartEntity.addPart("uploadImg", fileBody);
				multipartEntity.addPart("param", paramBody);
				multipartEntity.addPart("origin", originBody);
				multipartEntity.addPart("version", versionBody);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			showCommitLoadingDialog("\u4e0a\u4f20\u5934\u50cf\u4e2d...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the UI thread because MyPostUploadImg blocks; a null stream means a
					// non-200 status or an exception and is posted as code 1.
					InputStream inputStream = MyPostUploadImg(
							"https://gift.example/api/member/changeHeadImg",
							multipartEntity);
					if (inputStream != null) {
						String result = streamToString(inputStream);
						MyLog.d(result);
						Message msg = new Message();
						msg.obj = result;
						msg.what = 0;
						myHandler.sendMessage(msg);
					} else {
						myHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/**
	 * Reads the whole stream line by line through a 16384-char buffer and appends "\n" after each
	 * line, so "a\r\nb" becomes "a\nb\n". The stream is closed in every case, and a read error
	 * returns whatever was read before it.
	 */
	private String streamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				1024 * 16);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 上传图片到服务器
	 * 
	 * @param url
	 *            上传到服务器的地址
	 * @param multipartEntity
	 *            要提交给服务器的参数
	 * 
	 * @return 服务器端返回的数据
	 */
	public InputStream MyPostUploadImg(String url,
			MultipartEntity multipartEntity) {
		// A new client is created for each call and its connection manager is shut down in
		// finally, so nothing is shared between uploads.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(multipartEntity);
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// On status 200 the whole body is copied into a byte array first, so the returned
			// stream stays readable after the connection is shut down.
			if (200 == response.getStatusLine().getStatusCode()) {
				InputStream in = new ByteArrayInputStream(
						EntityUtils.toByteArray(entity));
				return in;
			}
			// On any other status the body is consumed and discarded and the method falls through
			// to return null.
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Sends the profile update through RequestRunnable on a new thread; results return to
	 * myHandler as codes 17 to 20.
	 */
	public void startDataThread() {
		try {
			String nickName = et_nickName.getText().toString();
			if(!TextUtils.isEmpty(nickName)){
				// Length is counted on the untrimmed text, so an 11-character nickname, or a
				// 9-character one with two trailing spaces, is rejected.
				if(nickName.length()>10){
					showMsg("\u6635\u79f0\u957f\u5ea6\u4e0d\u80fd\u8d85\u8fc710!");
					return;
				}
			}
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences
					.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			// An empty nickname or birth date is left out of the JSON, while gender is always
			// sent, defaulting to "2".
			if (!TextUtils.isEmpty(et_nickName.getText().toString()))
				jo.put("nickName", et_nickName.getText().toString());
			jo.put("gender", gender);
			if (!TextUtils.isEmpty(tv_birth.getText().toString()))
				jo.put("birth", tv_birth.getText().toString());

			MyLog.d(jo.toString());

			// The JSON is Des3-encoded and URL-encoded before being put in params, beside origin
			// "2" and the app version name.
			String param = URLEncoder
					.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", param);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));

			showCommitLoadingDialog("\u63d0\u4ea4\u6570\u636e\u4e2d...");
			new Thread(new RequestRunnable(myHandler,
					"https://gift.example/api/member/update", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
