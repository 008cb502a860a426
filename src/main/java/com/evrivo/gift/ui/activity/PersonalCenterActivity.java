/*
 * Shows and edits the signed-in member's profile: nickname, gender, birth date, area, mobile,
 * signature and head image. On start it fills the fields from an "info" map in the intent extras,
 * or fetches the details from the server if there is none. Saving builds a JSON object, encrypts
 * it with Des3.encode and posts it through RequestRunnable. A new head image goes from the camera
 * or gallery to ClipActivity and is then uploaded as multipart data on its own thread. All network
 * replies come back through myHandler, which reads the shared isGetInfo flag to tell a detail
 * fetch from an update.
 */
package com.evrivo.gift.ui.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.db.LabelValueBean;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 * 
 */
public class PersonalCenterActivity extends BaseActivity {

	private ImageView iv_head, iv_men, iv_women, iv_secret;
	private TextView tv_address, tv_birthday, tv_area, tv_sex, tv_mobile;
	private EditText et_nickName, et_signature;
	/**
	 * Gender codes used throughout: "1" male, "0" female, "2" secret; it stays "2" until setInfo
	 * or the gender dialog changes it.
	 */
	private String gender = "2";

	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig config;

	/**
	 * Filled by setInfo or by the area picker result; startDataThread sends them only when tv_area
	 * shows text.
	 */
	private String provinceId, cityId, districtId;

	/**
	 * Set true by getDataThread and false by startDataThread just before each request starts; the
	 * handler reads it on a code 17 reply, so with two requests in flight the last one started
	 * decides.
	 */
	private boolean isGetInfo;

	/**
	 * Built in commitHeadImg on the main thread and then read by the upload thread.
	 */
	private MultipartEntity multipartEntity;

	private HashMap<String, Object> perInfo;

	private ArrayList<LabelValueBean> selectList;

	private Dialog sexDialog;

	/**
	 * Path of the cropped image, returned by ClipActivity in the "data" extra.
	 */
	private String picPath;

	/**
	 * Created once by showTakePicPop and reused on later taps.
	 */
	private PopupWindow pop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_personal_center);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("个人信息");
		// The right title button is the save action; its click runs startDataThread.
		tv_right.setVisibility(View.VISIBLE);

		iv_head = (ImageView) findViewById(R.id.iv_head);

		et_nickName = (EditText) findViewById(R.id.et_nickName);
		et_signature = (EditText) findViewById(R.id.et_signature);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_area = (TextView) findViewById(R.id.tv_area);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);

		findViewById(R.id.rl_head).setOnClickListener(this);
		findViewById(R.id.rl_sex).setOnClickListener(this);
		findViewById(R.id.rl_area).setOnClickListener(this);
		findViewById(R.id.rl_birthday).setOnClickListener(this);
		findViewById(R.id.rl_address).setOnClickListener(this);
		findViewById(R.id.rl_mobile).setOnClickListener(this);

		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null)
				perInfo = (HashMap<String, Object>) bundle.getSerializable("info");
			// A passed-in map is shown directly; without one the profile is loaded from the
			// server, whose successful reply also ends up in setInfo.
			if (perInfo != null)
				setInfo(perInfo);
			else
				getDataThread();
		}
	}

	/**
	 * 设置个人信息
	 * @param paramHashMap
	 */
	private void setInfo(HashMap<String, Object> paramHashMap) {
		// Every key read here must be present, because toString is called on each value.
		et_nickName.setText(paramHashMap.get("nickName").toString());
		// Places the cursor at the end of the nickname.
		et_nickName.setSelection(et_nickName.getText().toString().length());

		gender = paramHashMap.get("gender").toString();
		setGender();
		provinceId = paramHashMap.get("provinceId").toString();
		cityId = paramHashMap.get("cityId").toString();
		// A blank district id is stored as "", which is then sent as is on save.
		if(TextUtils.isEmpty(paramHashMap.get("districtId").toString().trim()))
			districtId = "";
		else
			districtId = paramHashMap.get("districtId").toString();

		// Shows "province-city" when the district name is blank, otherwise
		// "province-city-district".
		if(TextUtils.isEmpty(paramHashMap.get("districtName").toString().trim()))
			tv_area.setText(paramHashMap.get("provinceName").toString() + "-"
				+ paramHashMap.get("cityName").toString());
		else
			tv_area.setText(paramHashMap.get("provinceName").toString() + "-"
					+ paramHashMap.get("cityName").toString() + "-" 
					+ paramHashMap.get("districtName").toString());

		tv_birthday.setText(paramHashMap.get("birth").toString());
		tv_mobile.setText(paramHashMap.get("mobile").toString());

		et_signature.setText(paramHashMap.get("sign").toString());
		// The head image URL comes from Preferences, where the upload handler stores it after a
		// successful upload, not from the map.
		String headUrl = Preferences.getString("headImg");
		if (headUrl != null) {
			bitmapUtils = new BitmapUtils(mContext);
			// The same cached config supplies the placeholder for both loading and failure.
			bitmapUtils.display(iv_head, headUrl, getHeadConfig(R.drawable.icon_quan_head));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (pop != null && pop.isShowing())
				pop.dismiss();
			break;
		case R.id.tv_right:
			startDataThread();
			break;
		case R.id.rl_head:	// 修改头像
			// Closes the soft keyboard left open by the nickname or signature field before the
			// bottom popup appears.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			showTakePicPop();
			break;
		case R.id.rl_sex:	// 修改性别
			showGenderDialog();
			break;
		case R.id.rl_birthday:
			TimePickerTools.showDateTimePicker(mContext, false, true, null, 0, 0, 0, 0, 0,
					new TimePickerTools.OnMyDateTimeListener() {

						@Override
						public void onDateSet(int year, int monthOfYear, int dayOfMonth, int hours, int mins) {
							// Builds yyyy-MM-dd with zero padding; monthOfYear gets one added, so
							// it is taken as zero-based, e.g. 1990, 2, 5 gives "1990-03-05".
							String meettingTime = new StringBuilder()
							.append(Integer.toString(year))
							.append("-")
							.append(
									(monthOfYear + 1) < 10 ? "0"
											+ Integer.toString(monthOfYear + 1) : Integer
											.toString(monthOfYear + 1)).append("-")
									.append(
											dayOfMonth < 10 ? "0" + Integer.toString(dayOfMonth)
													: Integer.toString(dayOfMonth)).toString();
							tv_birthday.setText(meettingTime);
						}
					});
			break;
		case R.id.rl_area:
			// Request code 0 is handled by the area branch of onActivityResult.
			NextPageForResult(AreaPickActivity.class, 0);
			break;
		case R.id.rl_address:
			NextPage(AddressActivity.class, false);
			break;
		// The three rows belong to the gender dialog; each sets gender and dismisses it, and the
		// dismiss listener then updates tv_sex.
		case R.id.rl_men:// 男
			iv_men.setVisibility(View.VISIBLE);
			iv_women.setVisibility(View.INVISIBLE);
			iv_secret.setVisibility(View.INVISIBLE);
			gender = "1";
			sexDialog.dismiss();
			break;
		case R.id.rl_women:// 女
			iv_men.setVisibility(View.INVISIBLE);
			iv_women.setVisibility(View.VISIBLE);
			iv_secret.setVisibility(View.INVISIBLE);
			gender = "0";
			sexDialog.dismiss();
			break;
		case R.id.rl_secret:// 保密
			iv_men.setVisibility(View.INVISIBLE);
			iv_women.setVisibility(View.INVISIBLE);
			iv_secret.setVisibility(View.VISIBLE);
			gender = "2";
			sexDialog.dismiss();
			break;
		case R.id.btn_take_photo:
			// Taking a photo needs mounted external storage and a camera; otherwise a toast is
			// shown.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (CameraUtil.hasCamera(mContext)) {
					// For brands containing "samsung" (case-sensitive) no output file is given,
					// and the 110 result instead looks up the newest MediaStore image; other
					// devices write to temp.jpg under IMAGEPATH.
					if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					} else {
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Records the photo path in the static CameraUtil.mCurrentPhotoPath, which
						// the 110 result also sets on the Samsung branch before cropping.
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH + "/temp.jpg";
						Uri tempFileUri = Uri.fromFile(new File(GiftApp.IMAGEPATH, "/temp.jpg"));
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
						startActivityForResult(takePictureIntent, 110);
					}
				} else {
					Toast.makeText(mContext, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			// The popup is dismissed on every path, including the toast cases.
			pop.dismiss();
			break;
		case R.id.btn_pick_photo:
			try {
				// Asks the media scanner to rescan clip.jpg before the gallery opens.
				Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH + "/clip.jpg"));
				refreshIntent.setData(uri);
				mContext.sendBroadcast(refreshIntent);
				// 创建打开手机相册的意图
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// 根据上面发送的意图，提示用户程序选择手机里的相应的图片
				startActivityForResult(intent, 112);
			} catch (Exception e) {
				// If ACTION_PICK throws, falls back to ACTION_GET_CONTENT with the same request
				// code 112; a second failure is ignored.
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 112);
				} catch (Exception e1) {
				}
			}
			pop.dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * 更新个人信息
	 */
	public void startDataThread() {
		try {
			String nickName = et_nickName.getText().toString();
			// Nicknames over 10 characters stop the save with a message and nothing is sent; an
			// empty nickname passes and is left out of the JSON.
			if(!TextUtils.isEmpty(nickName) && nickName.length()>10){
				showMsg("昵称长度不能超过10!");
				return;
			}
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			// Optional fields are added only when non-empty; gender is always sent.
			if (!TextUtils.isEmpty(et_nickName.getText().toString()))
				jo.put("nickName", et_nickName.getText().toString());

			jo.put("gender", gender);

			if (!TextUtils.isEmpty(tv_birthday.getText().toString()))
				jo.put("birth", tv_birthday.getText().toString());
			// Area ids go out only when the area text is not blank; districtId may be "".
			if (!TextUtils.isEmpty(tv_area.getText().toString().trim())) {
				jo.put("provinceId", provinceId);
				jo.put("cityId", cityId);
				jo.put("districtId", districtId);
			}

			if (!TextUtils.isEmpty(et_signature.getText().toString()))
				jo.put("sign", et_signature.getText().toString());

			MyLog.d(jo.toString());
			// The JSON text is encrypted by Des3.encode, URL-encoded as UTF-8 and sent as "param"
			// alongside "origin" and "version".
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showCommitLoadingDialog("提交数据中...");
			// Set before the thread starts so the handler sees the right value when the reply
			// arrives.
			isGetInfo = false;
			// RequestRunnable reports its result to myHandler, which also dismisses the loading
			// dialog.
			new Thread(new RequestRunnable(myHandler, "https://api.example/api/member/update", mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取个人信息
	 */
	public void getDataThread() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));

			MyLog.d(jo.toString());
			String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			showDialog();
			// Marks the reply as a detail fetch so a success fills the fields instead of leaving
			// the page.
			isGetInfo = true;
			new Thread(new RequestRunnable(myHandler, "http://api.example/api/member/detail", mContext, params)).start();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showGenderDialog() {
		// The dialog is built once; later calls only show it again.
		if (sexDialog == null) {
			sexDialog = new Dialog(mContext, R.style.dialog_fire);
			LinearLayout contentView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.layout_dialog_sex, null);
			// Minimum height is 210 dp converted to pixels; minimum width is the screen width
			// minus 60 pixels.
			int height = DensityUtil.dip2px(mContext, 210.0);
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
			// Runs on every dismissal, including a touch outside, and refreshes tv_sex from
			// gender.
			sexDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					setGender();
				}
			});
			// On each show the check marks follow the current gender; any value other than "1" or
			// "0" marks secret.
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
	 * An unknown code leaves tv_sex unchanged.
	 */
	private void setGender() {
		if (gender.equals("2")) {
			tv_sex.setText("保密");
		} else if (gender.equals("0")) {
			tv_sex.setText("女");
		} else if (gender.equals("1")) {
			tv_sex.setText("男");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 area picker, 110 camera, 111 crop, 112 gallery.
		switch (requestCode) {
		case 0:	// 省市区
			// The area result is used whenever data is present, whatever the resultCode.
			if (data != null) {
				bundle = data.getExtras();
				selectList = (ArrayList<LabelValueBean>) bundle.get("data");
				String areaStr = "";
				// Index 0 is the province, 1 the city, 2 the district; with labels A, B and a
				// district whose value is blank, "A-B-" is cut to "A-B".
				for (int i = 0; i < selectList.size(); i++) {
					if (i == 0) {
						provinceId = selectList.get(i).value;
						areaStr += selectList.get(i).label + "-";
					} else if (i == 1) {
						cityId = selectList.get(i).value;
						areaStr += selectList.get(i).label + "-";
					} else if (i == 2) {
						districtId = selectList.get(i).value;
						if(!TextUtils.isEmpty(districtId.trim()))
							areaStr += selectList.get(i).label;
						else
							areaStr = areaStr.substring(0, areaStr.length()-1);
					}
				}
				tv_area.setText(areaStr);
			}
			break;
		case 110:// 拍照返回的结果
			// A cancelled capture does nothing.
			if (resultCode != RESULT_OK)
				break;

			// Queries MediaStore images sorted by DATE_TAKEN descending and takes the first row's
			// _ID to build a content URI for the new photo.
			if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
				ContentResolver cr = this.getContentResolver();

				String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
						projection[1] + " DESC");
				if (cursor.moveToFirst()) {
					String uristringpic = "content://media/external/images/media/" + cursor.getInt(0);

					Uri newuri = Uri.parse(uristringpic);

					CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(this, newuri);
					// Cropping starts only when the URI resolved to a file path.
					if (CameraUtil.mCurrentPhotoPath != null) {
						cropImage();
					}
				}
				cursor.close();
			} else {
				// Other brands already set the path to temp.jpg when the camera was started.
				cropImage();
			}
			break;

		case 111: // 裁剪返回的结果
			// A crop result shows the image at once and then uploads it; a null path does neither.
			if (data != null) {
				picPath = data.getStringExtra("data");
				// 根据文件地址生成缩微图
				if (picPath != null) {
					// 解析文件
					iv_head.setImageBitmap(ImageUtils.readBitMap(picPath));
					commitHeadImg();
				}
			}
			break;
		case 112:// 从相册中取的照片返回的结果
			if (data != null) {
				Uri uri = data.getData();
				// Turns the gallery's content URI into a file path before cropping.
				CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(this, uri);
				cropImage();
			} else {
				// Without data, the user is asked to pick an image again.
				showMsg("重新选择图片！");
			}
			break;

		default:
			break;
		}
		// The superclass sees the result after it has been handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void cropImage() {
		// The crop result comes back with request code 111.
		intent = new Intent(PersonalCenterActivity.this, ClipActivity.class);
		intent.putExtra("type", "-2");
		startActivityForResult(intent, 111);
	}

	private void showTakePicPop() {
		if (pop == null) {
			pop = new PopupWindow(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater.inflate(R.layout.pop_take_pic, null);
			Button btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
			Button btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
			Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
			// Hides btn_wirte and pop_line so only take, pick and cancel stay visible.
			mMenuView.findViewById(R.id.btn_wirte).setVisibility(View.GONE);
			mMenuView.findViewById(R.id.pop_line).setVisibility(View.GONE);
			// 取消按钮
			btn_cancel.setOnClickListener(this);
			// 设置按钮监听
			btn_pick_photo.setOnClickListener(this);
			// 设置按钮监听
			btn_take_photo.setOnClickListener(this);
			// 设置SelectPicPopupWindow的View
			pop.setContentView(mMenuView);
			// 设置SelectPicPopupWindow弹出窗体的宽
			pop.setWidth(LayoutParams.MATCH_PARENT);
			// 设置SelectPicPopupWindow弹出窗体的高
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置SelectPicPopupWindow弹出窗体可点击
			pop.setFocusable(true);
			// 设置SelectPicPopupWindow弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0x0a000000);
			// 设置SelectPicPopupWindow弹出窗体的背景
			pop.setBackgroundDrawable(dw);
		}
		// 显示窗口，设置显示动画
		pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 提交头像
	 */
	private void commitHeadImg() {
		// Without a cropped image path only a message is shown; otherwise the parts are uploadImg
		// (the file), param (encrypted JSON), origin and version.
		if (picPath == null) {
			showMsg(R.string.please_select_pic);
		} else {
			multipartEntity = new MultipartEntity();
			try {
				File picFie = new File(picPath);
				Log.e("file name--->", picPath + "----" + picFie.isFile());
				FileBody fileBody = new FileBody(picFie);
				StringBody versionBody = new StringBody(DeviceInfo.getVersionName(mContext),
						Charset.forName("UTF-8"));
				StringBody originBody = new StringBody("2", Charset.forName("UTF-8"));

				JSONObject jo = new JSONObject();
				jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));

				MyLog.d(jo.toString());
				String joDes = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
				Log.d("joDes", joDes);
				StringBody paramBody = new StringBody(joDes, Charset.forName("UTF-8"));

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
			showCommitLoadingDialog("上传头像中...");
			// The upload runs off the main thread; the body text is posted as what 0, a failure as
			// an empty what 1.
			new Thread(new Runnable() {
				public void run() {
					InputStream inputStream = MyPostUploadImg(
							"https://api.example/api/member/changeHeadImg", multipartEntity);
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
	 * Returns the response body only for HTTP 200; any other status or any exception gives null.
	 */
	public InputStream MyPostUploadImg(String url, MultipartEntity multipartEntity) {
		InputStream inputStream = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(multipartEntity);
			HttpResponse response = httpClient.execute(httppost);
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				HttpEntity entity = response.getEntity();
				// The body is copied into memory first because the finally block shuts down the
				// connection manager, after which the entity could no longer be read.
				inputStream = new ByteArrayInputStream(EntityUtils.toByteArray(entity));
				return inputStream;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so each call creates and then releases its own client.
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	private String streamToString(InputStream is) {
		// Reads with a 16 KB buffer and the platform default charset, and appends "\n" after each
		// line, so the text always ends with a newline.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 16 * 1024);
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
	 * The config is created on the first call and cached, so an imgId passed on later calls is
	 * ignored.
	 */
	public BitmapDisplayConfig getHeadConfig(int imgId) {
		if (config == null) {
			config = new BitmapDisplayConfig();
			Drawable defaultDraw = mContext.getResources().getDrawable(imgId);
			config.setLoadingDrawable(defaultDraw);
			config.setLoadFailedDrawable(defaultDraw);
		}
		return config;
	}

	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * replies are handled there; each message first dismisses both loading dialogs.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			// Codes 17 to 20 come from RequestRunnable; 17 carries JSON text, 18 and 20 carry
			// messages to show, 19 gets a server error message.
			case 17:
				String data = msg.obj.toString();
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(data);
					if (contentMap != null) {
						// returnCode "0" means success: a fetch passes the whole reply map to
						// setInfo, an update returns with BackPage(null, 52); returnDesc is shown
						// in both cases when present.
						if ("0".equals(contentMap.get("returnCode").toString())) {
							if (isGetInfo)
								setInfo(contentMap);
							else	// 提交成功，返回
								BackPage(null, 52);
						}
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null)
							showMsg(desc);
					} else
						showMsg(R.string.request_error_net);
				}
				break;
			case 18:
				String failure = (String) msg.obj;
				showMsg(failure);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				String net = (String) msg.obj;
				showMsg(net);
				break;
			// On success the new headImg URL is saved in Preferences for later loads; iv_head
			// already shows the local bitmap.
			case 0:	// 头像上传
				String map = msg.obj.toString();
				HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser.decode(map);
				if (contentMap != null) {
					if ("0".equals(contentMap.get("returnCode").toString())) {
						showMsg("上传头像成功");
						String headImg = contentMap.get("headImg").toString();
						Preferences.putString("headImg", headImg);
					} else {
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null)
							showMsg(desc);
					}
				}
				break;
			// Sent by the upload thread when MyPostUploadImg returned null.
			case 1:	// 头像上传
				showMsg("上传头像失败!");
				break;
			default:
				break;
			}
		}
	};
}
