/*
 * Builds a "add wish" screen that collects the wish text, a remark, an optional photo, an end
 * date, a privacy level, a scene and an eagerness level, then submits them to the server. Photos
 * flow from a bottom popup to the camera (request 110) or the gallery (112), then through
 * cropImage to ClipActivity (111), whose result path lands in picPath. Submission takes one of two
 * paths: addWish posts a multipart body with the optional image on its own thread through
 * MyPostUploadImg, while startCommitGoodsWishThread posts form parameters through RequestRunnable.
 * Both report back to myHandler, which on success opens WishShareActivity. Fields such as type,
 * picPath, sceneId, privacyTag and eagerAdapter.selectIndex are set by the UI and read only at
 * submit time.
 */
package com.evrivo.gift.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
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
import com.evrivo.gift.ui.adapter.GiftBaseAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class WishByCameraActivity extends BaseActivity {

	private TextView tv_endTime;
	private TextView tv_privacy;
	private TextView tv_scene;
	private EditText et_wishRemark;
	private EditText et_wishContent;
	private RelativeLayout rl_end_date;
	private RelativeLayout rl_setting_eager;
	private Button btn_send;
	private ImageView iv_photo;

	/**
	 * Type code from the launching extras and sent to the server by addWish. With "1" (and
	 * addOtherWish false) no photo is required and a placeholder is shown. With "4" and
	 * addOtherWish the goods path is used. It becomes "2" after a crop result.
	 */
	private String type;
	/**
	 * Local file path of the picture to upload. When it is null, addWish sends no uploadImg part.
	 */
	private String picPath;
	private String sceneId = "1";
	private String sceneName;
	/**
	 * Index into array, so it must stay within 0..2. It is sent as visibleRange. The default of 1
	 * selects the second label.
	 */
	private int privacyTag = 1;
	private AlertDialog.Builder exitBuilder;
 

	private PopupWindow pop;

	private String[] array = { "私密 ", "全部公开 ", "指定可见 " };
	/**
	 * True when this wish copies another one: the text and thumbnail are prefilled and photo
	 * picking is disabled.
	 */
	private boolean addOtherWish;
	private String fromWishId;
	private HashMap<String, Object> productDetails;
	/**
	 * Chooses the goods submission path and is passed to the share screen as isGoods.
	 */
	private boolean isGoods;
	private final int REQUSETCODE_PRIVACY = 17;
	private final int REQUSETCODE_SCENE = 18;
	/**
	 * Built on the UI thread in addWish and then read by the upload thread it starts.
	 */
	private MultipartEntity multipartEntity;
	private String thumbImg;
	/**
	 * Price from the extras, used as productPrice only for an addOtherWish wish of type "4".
	 */
	private String price;
	private BitmapUtils bitmapUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_wish_bycamera);
	}

	@Override
	protected void setViewOrDate() {
		setupBaseView();
		tv_left.setVisibility(View.VISIBLE);
		iv_back.setVisibility(View.GONE);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("发布");
		this.setTitleText("加心愿");
		tv_endTime = (TextView) this.findViewById(R.id.tv_endTime);
		tv_privacy = (TextView) this.findViewById(R.id.tv_privacy);
		tv_scene = (TextView) this.findViewById(R.id.tv_scene);
		iv_photo = (ImageView) this.findViewById(R.id.iv_photo);
		iv_photo.setOnClickListener(this);
		et_wishRemark = (EditText) this.findViewById(R.id.et_wishRemark);
		et_wishContent = (EditText) this.findViewById(R.id.et_wishContent);
		btn_send = (Button) this.findViewById(R.id.btn_send);
		rl_end_date = (RelativeLayout) this.findViewById(R.id.rl_end_date);
		rl_setting_eager = (RelativeLayout) this
				.findViewById(R.id.rl_setting_eager);

		btn_send.setOnClickListener(this);
		this.findViewById(R.id.rl_setting_privacy).setOnClickListener(this);
		this.findViewById(R.id.rl_setting_scene).setOnClickListener(this);
		rl_end_date.setOnClickListener(this);
		rl_setting_eager.setOnClickListener(this);
		// With privacyTag 1, array[1] is shown until the privacy picker returns another index.
		tv_privacy.setText(array[privacyTag]);// 默认公开
		sceneName = res.getString(R.string.default_sceneName);

		intent = getIntent();
		bundle = intent.getExtras();
		isGoods = false;
		// Every prefill below depends on the extras. Without them, the screen starts with empty
		// fields and a null type.
		if (bundle != null) {
			type = bundle.getString("type");
			picPath = bundle.getString("data");
			addOtherWish = bundle.getBoolean("addOtherWish", false);
			// A type "1" wish that is not copied shows the no-picture drawable. Otherwise, a given
			// picPath is decoded and shown.
			if (type != null && type.equals("1") && !addOtherWish) {
				// 默认图片
				iv_photo.setImageResource(R.drawable.icon_wish_nopic);
			} else if (picPath != null) {
				iv_photo.setImageBitmap(ImageUtils.readBitMap(picPath));
			}
			// Copy mode: prefills the text with the cursor at the end, loads thumbImg remotely,
			// and makes the photo unclickable so the picture cannot be replaced.
			if (addOtherWish) {
				fromWishId = bundle.getString("fromWishId");
				thumbImg = bundle.getString("thumbImg");
				String wishTxt = bundle.getString("wishTxt");
				if (wishTxt != null) {
					et_wishContent.setText(wishTxt);
					et_wishContent.setSelection(et_wishContent.getText().toString().length());
				}
				price = bundle.getString("price");
				// Created lazily and shared with the product branch below, so at most one
				// BitmapUtils exists.
				if(bitmapUtils==null){
					bitmapUtils = new BitmapUtils(mContext);
				}
				if (thumbImg != null) {
					bitmapUtils.display(iv_photo, thumbImg,
							getImgConfig(R.drawable.icon_loading_default));
				}
				iv_photo.setClickable(false);
			}
			// Product mode runs after copy mode. If both are present, the product's first "normal"
			// picture is the last image displayed, and isGoods becomes true.
			productDetails = (HashMap<String, Object>) bundle
					.getSerializable("productInfo");
			if (productDetails != null) {
				isGoods = true;
				iv_photo.setClickable(false);
				// Prefills the wish text with a fixed prefix followed by the product name, with
				// the cursor moved to the end.
				String wishGoodsTxt = "我想要"
						+ productDetails.get("productName").toString();
				et_wishContent.setText(wishGoodsTxt);
				et_wishContent.setSelection(et_wishContent.getText().toString().length());
				ArrayList<HashMap<String, Object>> picList = (ArrayList<HashMap<String, Object>>) productDetails
						.get("productPicList");
				if (picList != null && picList.size() > 0) {
					String pic = picList.get(0).get("normal").toString();
					if(bitmapUtils==null){
						bitmapUtils = new BitmapUtils(mContext);
					}
					bitmapUtils.display(iv_photo, pic,
							getImgConfig(R.drawable.icon_loading_default));
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_cancel:
			if (pop != null && pop.isShowing())
				pop.dismiss();
			break;
		// Routing for publish: product wishes go to the goods path. A copied wish of type "4"
		// first sets isGoods to true so the share bundle reports it as goods. Every other case
		// uses addWish.
		case R.id.tv_right:
			if (isGoods) {
				startCommitGoodsWishThread();
			} else if (addOtherWish) {
				//提交类型为实物礼品
				if(type.equals("4")){
					isGoods = true;
					startCommitGoodsWishThread();
				}else{
					addWish();
				}
			}else {
				addWish();
			}
			break;
		case R.id.tv_left:
			showExitDialog();
			break;
		case R.id.rl_end_date:
			TimePickerTools.showDateTimePicker(mContext, false, true, null, 0,
					0, 0, 0, 0,
					new TimePickerTools.OnMyDateTimeListener() {
						@Override
						public void onDateSet(int year, int monthOfYear,
								int dayOfMonth, int hours, int mins) {
							// monthOfYear is zero-based, so 1 is added. Single digits get a
							// leading zero; for example, monthOfYear 2 and dayOfMonth 5 become
							// "-03-05".
							String meettingTime = Integer.toString(year) + "-"
									+ (monthOfYear + 1 < 10 ? "0" + Integer.toString(monthOfYear + 1)
											: Integer.toString(monthOfYear + 1)) + "-"
									+ (dayOfMonth < 10 ? "0" + Integer.toString(dayOfMonth)
											: Integer.toString(dayOfMonth));
							try {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								long meetttingTimeMillis = sdf.parse(
										meettingTime).getTime();
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date curDate = new Date(System
										.currentTimeMillis());
								String str = formatter.format(curDate);
								// Today is formatted and reparsed to drop the time of day, so
								// choosing today gives a difference of 0 and is accepted, while
								// any earlier day is rejected.
								long curTimeMillis = formatter.parse(str)
										.getTime();
								if (meetttingTimeMillis - curTimeMillis >= 0) {
									tv_endTime.setText(meettingTime);
								} else {
									showMsg("您选择的时间有误，请选择当前时间之后的时间!");
								}
							} catch (Exception e) {
							}
						}
					});
			break;
		case R.id.iv_photo:
			// Hides the soft keyboard before the photo popup slides up over the form.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			// 隐藏键盘
			showTakePicPop();
			break;
		case R.id.rl_setting_eager:
			showEagerDialog();
			break;
		case R.id.rl_setting_scene:
			// The scene picker reuses PrivacyActivity with isScene set and the current id and
			// name. Its answer returns under REQUSETCODE_SCENE.
			bundle = new Bundle();
			bundle.putBoolean("isScene", true);
			bundle.putString("sceneId", sceneId);
			bundle.putString("sceneName", sceneName);
			NextPageForResult(PrivacyActivity.class, bundle, REQUSETCODE_SCENE);
			break;
		case R.id.rl_setting_privacy:
			bundle = new Bundle();
			bundle.putInt("privacyTag", privacyTag);
			NextPageForResult(PrivacyActivity.class, bundle,
					REQUSETCODE_PRIVACY);
			break;
		case R.id.btn_take_photo:
			// The camera is only launched when external storage is mounted and a camera exists.
			// Otherwise a toast explains why.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (CameraUtil.hasCamera(mContext)) {
					// On brands containing "samsung", no EXTRA_OUTPUT is given and the newest
					// MediaStore image is looked up in onActivityResult. On other brands, the
					// camera writes temp.jpg under GiftApp.IMAGEPATH, which mCurrentPhotoPath
					// already points at for cropping.
					if (Build.BRAND != null
							&& Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					} else {
						Intent takePictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File file;
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH
								+ "/temp.jpg";
						file = new File(GiftApp.IMAGEPATH, "/temp.jpg");
						Uri uTemp = Uri.fromFile(file);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								uTemp);
						startActivityForResult(takePictureIntent, 110);
					}
				} else {
					Toast.makeText(mContext, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			// pop is non-null here because this button exists only inside the popup, and it is
			// dismissed in every branch.
			pop.dismiss();
			break;
		case R.id.btn_pick_photo:
			try {
				// Broadcasts a media scan for clip.jpg, then opens the image picker. If building
				// or starting that intent throws, it falls back to ACTION_GET_CONTENT. Both use
				// request 112.
				Intent intentBc = new Intent(
						"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
				Uri uriF = Uri.fromFile(new File(GiftApp.IMAGEPATH
						+ "/clip.jpg"));
				intentBc.setData(uriF);
				mContext.sendBroadcast(intentBc);
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 112);
			} catch (Exception e) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 112);
				} catch (Exception ex) {
				}
			}
			pop.dismiss();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results: 17 privacy, 18 scene, 110 camera, 111 crop, 112 gallery. Privacy and scene
		// require RESULT_OK; crop and gallery only check that data is non-null.
		switch (requestCode) {
		case REQUSETCODE_PRIVACY:
			if (resultCode == RESULT_OK) {
				// A missing extra falls back to 1, the same default as at start.
				privacyTag = data.getIntExtra("privacyTag", 1);
				tv_privacy.setText(array[privacyTag]);
			}
			break;
		case REQUSETCODE_SCENE:
			if (resultCode == RESULT_OK) {
				sceneId = data.getStringExtra("sceneId");
				sceneName = data.getStringExtra("sceneName");
				tv_scene.setText(sceneName);
			}
			break;
		case 110:
			if (resultCode != RESULT_OK) {
				break;
			}
			// Samsung path: images are sorted by DATE_TAKEN descending, and the first row's _ID is
			// appended to the media content URI, then resolved to a file path. Cropping only
			// starts if that path resolves.
			if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
				// 取最新拍摄的一张图片
				ContentResolver cr = this.getContentResolver();
				String[] projection = { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATE_TAKEN };
				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
								projection[1] + " DESC");
				if (cursor.moveToFirst()) {
					String uristringpic = "content://media/external/images/media/"
							+ cursor.getInt(0);
					Uri newuri = Uri.parse(uristringpic);
					CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(this, newuri);
					if (CameraUtil.mCurrentPhotoPath != null) {
						cropImage();
					}
				}
				cursor.close();
				break;
			}
			// Other brands already wrote the photo to temp.jpg, so cropping starts directly.
			cropImage();
			break;
		case 111:
			if (data != null) {
				type = "2";
				// The cropped file's path replaces picPath and is shown at once. type "2" is then
				// sent by addWish.
				picPath = data.getStringExtra("data");
				if (picPath != null) {
					iv_photo.setImageBitmap(ImageUtils.readBitMap(picPath));
				}
			}
			break;
		case 112:
			// A null data shows a retry message. Otherwise, the picked URI is resolved to a path
			// for the crop step.
			if (data != null) {
				Uri uri = data.getData();
				CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(
						this, uri);
				cropImage();
			} else {
				showMsg("重新选择图片！");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 退出对话框
	 */
	private void showExitDialog() {
		// The builder is created once and reused. Confirm dismisses the dialog and finishes the
		// activity, while cancel only dismisses it.
		if (exitBuilder == null) {
			exitBuilder = new AlertDialog.Builder(mContext);
			exitBuilder.setTitle("退出");
			exitBuilder.setMessage(R.string.dialog_wish_cancle);
			exitBuilder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			exitBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			exitBuilder.create();
		}
		exitBuilder.show();
	}

	/**
	 * 拍照
	 */
	private void showTakePicPop() {
		// The popup is built once. Its take, pick and cancel buttons all route through this
		// activity's onClick; the write button and its divider are hidden. It is shown at the
		// bottom of R.id.main.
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
			// 取消按钮
			btn_cancel.setOnClickListener(this);
			// 从图库选择
			btn_pick_photo.setOnClickListener(this);
			// 照相
			btn_take_photo.setOnClickListener(this);
			// 设置弹出窗体的View
			pop.setContentView(mMenuView);
			// 设置弹出窗体的宽
			pop.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			pop.setFocusable(true);
			// 设置弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			ColorDrawable dw = new ColorDrawable(0x0A000000);
			pop.setBackgroundDrawable(dw);
		}
		pop.showAtLocation(findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Validation: empty wish text is rejected. A missing picture is rejected unless type is "1" or
	 * the wish is a copy.
	 */
	private void addWish() {
		if (TextUtils.isEmpty(et_wishContent.getText().toString())) {
			showMsg(R.string.wish_content_write);
		} else if (picPath == null && !type.equals("1") && !addOtherWish) {
			showMsg(R.string.please_select_pic);
		} else {
			// Parts: uploadImg (only with a picture), param, origin "2" and version.
			multipartEntity = new MultipartEntity();
			try {
				if (picPath != null) {
					File file;
					file = new File(picPath);
					Log.e("file name--->", picPath + "----" + file.isFile());
					FileBody fileBody = new FileBody(file);
					multipartEntity.addPart("uploadImg", fileBody);
				}
				StringBody versionBody = new StringBody(
						DeviceInfo.getVersionName(mContext),
						Charset.forName("UTF-8"));
				StringBody originBody = new StringBody("2",
						Charset.forName("UTF-8"));

				// isMultitudinous is always "0". eager is included only once the eagerness dialog
				// has been shown. closeTime is left out when the field is empty or still shows the
				// long-term label.
				JSONObject jo = new JSONObject();
				jo.put("memberId",
						Preferences.getString(Preferences.Key.MEMBERID));
				jo.put("deviceNo", DeviceInfo.getInfo(mContext));
				jo.put("isMultitudinous", "0");
				jo.put("wishTxt", et_wishContent.getText().toString());
				jo.put("content", et_wishRemark.getText().toString());
				jo.put("type", type);
				jo.put("sceneId", sceneId);
				jo.put("visibleRange", privacyTag);
				if (eagerAdapter != null)
					jo.put("eager", eagerAdapter.selectIndex);
				if (!TextUtils.isEmpty(tv_endTime.getText().toString())
						&& !tv_endTime.getText().toString().equals("长期有效")) {
					jo.put("closeTime", tv_endTime.getText().toString());
				}
				MyLog.d(jo.toString());
				// The JSON text passes through Des3.encode and is then URL-encoded as UTF-8 before
				// becoming the param part.
				String joDes = Des3.encode(jo.toString());
				joDes = URLEncoder.encode(joDes, "utf-8");
				Log.d("joDes", joDes);
				StringBody paramBody = new StringBody(joDes,
						Charset.forName("UTF-8"));
				multipartEntity.addPart("param", paramBody);
				multipartEntity.addPart("origin", originBody);
				multipartEntity.addPart("version", versionBody);
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Exceptions above are only printed, and the request is still sent with whatever parts
			// were added.
			showCommitLoadingDialog("提交心愿中...");
			// Runs the network call off the UI thread. A body is forwarded as what 17, and a null
			// stream as what 1, which the handler shows as a server error.
			new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream inputStream = MyPostUploadImg(
							"http://gift.example/api/memberWish/add",
							multipartEntity);
					if (inputStream != null) {
						String result = streamToString(inputStream);
						MyLog.d(result);
						Message msg = new Message();
						msg.obj = result;
						msg.what = 17;
						myHandler.sendMessage(msg);
					} else {
						myHandler.sendEmptyMessage(1);
					}
				}
			}).start();
		}
	}

	/**
	 * Uses a new client per call. Only HTTP 200 returns a stream; other statuses and exceptions
	 * return null. The body is copied into memory so it stays readable after finally shuts the
	 * connection manager down.
	 */
	public InputStream MyPostUploadImg(String url,
			MultipartEntity multipartEntity) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(multipartEntity);
			HttpResponse response;
			response = httpClient.execute(httppost);
			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity entity = response.getEntity();
				return new ByteArrayInputStream(EntityUtils.toByteArray(entity));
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

	@SuppressWarnings("resource")
	private String streamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				16 * 1024);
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
	 * Two-pass decode: bounds first, then a half-size sample when either side exceeds 2048. For
	 * example, 3000x2000 decodes as 1500x1000. Returns null if decoding throws.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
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
			bitmap = BitmapFactory.decodeFile(url, opt); // 生成了bitmap对象
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Passes no path itself. Each caller in this class sets CameraUtil.mCurrentPhotoPath first,
	 * and the crop result returns as request 111.
	 */
	private void cropImage() {
		intent = new Intent(WishByCameraActivity.this, ClipActivity.class);
		intent.putExtra("isRepeatImg", true);
		startActivityForResult(intent, 111);
	}

	/**
	 * Shows five rows labelled 1 to 5. selectIndex is one-based, so row position p is checked when
	 * selectIndex - 1 equals p.
	 */
	private class EagerAdapter extends GiftBaseAdapter {

		/**
		 * Default 5 checks the last row and is sent as eager if the user never taps a row.
		 */
		public int selectIndex = 5;

		protected EagerAdapter(BaseActivity act) {
			super(act);
		}

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.adapter_eager,
						null);
				holder.iv_select = (ImageView) convertView.findViewById(R.id.iv_check);
				holder.tv_eager = (TextView) convertView.findViewById(R.id.tv_eager);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// For example, selectIndex 3 checks position 2, which is labelled "3".
			if (selectIndex - 1 == position) {
				holder.iv_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_select.setVisibility(View.INVISIBLE);
			}
			holder.tv_eager.setText(position + 1 + "");
			return convertView;
		}

		class ViewHolder {
			private ImageView iv_select;
			private TextView tv_eager;
		}

	}

	/**
	 * Stays null until the eagerness dialog first shows. Both submit paths omit eager while it is
	 * null.
	 */
	private EagerAdapter eagerAdapter;
 

	private Dialog eagerDialog;

	/**
	 * Built once, at least 350dp tall and the screen width minus 60 px wide. The adapter is
	 * attached in onShow, so it exists before any row can be tapped.
	 */
	private void showEagerDialog() {
		if (eagerDialog == null) {
			eagerDialog = new Dialog(mContext, R.style.dialog_fire);
			LinearLayout contentView = (LinearLayout) LayoutInflater.from(
					mContext).inflate(R.layout.layout_dialog_eager, null);
			int height = DensityUtil.dip2px(mContext, 350.0f);
			int width = GiftApp.getApp().screenWidth - 60;
			contentView.setMinimumHeight(height);
			contentView.setMinimumWidth(width);
			eagerDialog.setCanceledOnTouchOutside(true);
			((TextView)contentView.findViewById(R.id.tv_title)).setText("渴望度");
			final ListView lv_eager = (ListView) contentView
					.findViewById(R.id.lv_eager);
			lv_eager.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores the one-based choice, refreshes the check marks and closes the
					// dialog.
					eagerAdapter.selectIndex = position + 1;
					eagerAdapter.notifyDataSetChanged();
					eagerDialog.dismiss();
				}

			});
			eagerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			eagerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					if (eagerAdapter == null) {
						eagerAdapter = new EagerAdapter(act);
					}
					lv_eager.setAdapter(eagerAdapter);
					eagerAdapter.notifyDataSetChanged();
				}
			});
			eagerDialog.setContentView(contentView);
		}
		eagerDialog.show();
	}
	
	/**
	 * 提交实物礼品心愿
	 */
	private void startCommitGoodsWishThread() {
		// The only check is non-empty wish text. productId is sent only for a product wish, type
		// is the number 4, and fromWishId is sent only for a copied wish.
		try {
			if (TextUtils.isEmpty(et_wishContent.getText().toString())) {
				showMsg(R.string.wish_content_write);
			} else {
				JSONObject jo = new JSONObject();
				jo.put("memberId",
						Preferences.getString(Preferences.Key.MEMBERID));
				if (productDetails != null) //如果是自己添加的则没有productId
					jo.put("productId", productDetails.get("productId"));
				jo.put("type", 4);
				if (addOtherWish)
					jo.put("fromWishId", fromWishId);
				jo.put("wishTxt", et_wishContent.getText().toString());
				jo.put("content", et_wishRemark.getText().toString());
				jo.put("sceneId", sceneId);
				jo.put("visibleRange", privacyTag);
				if (eagerAdapter != null)
					jo.put("eager", eagerAdapter.selectIndex);
				if (!TextUtils.isEmpty(tv_endTime.getText().toString())
						&& !tv_endTime.getText().toString().equals("长期有效")) {
					jo.put("closeTime", tv_endTime.getText().toString());
				}
				jo.put("deviceNo", DeviceInfo.getInfo(act));
				MyLog.d(jo.toString());
				// Encodes the payload the same way as addWish, but sends it as plain form
				// parameters through RequestRunnable on a new thread, with myHandler receiving the
				// reply.
				String joDes = Des3.encode(jo.toString());
				joDes = URLEncoder.encode(joDes, "utf-8");
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("param", joDes);
				params.put("origin", "2");
				params.put("version",
						DeviceInfo.getVersionName(mContext));
				showCommitLoadingDialog("提交心愿中...");
				new Thread(
						new RequestRunnable(
								myHandler,
								"http://gift.example/api/memberWish/addGoods",
								mContext, params)).start();
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the exit confirmation instead of leaving directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//点击退回键需要提示用户
			showExitDialog();
		}
		return false;
	}

	/**
	 * Every message first closes both loading dialogs. 18 and 20 show msg.obj as text, 1 and 19
	 * show the generic server error, and 17 parses a submit reply.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			dismisDialog();
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 18:
				String errorScene = (String) msg.obj;
				showMsg(errorScene);
				break;
			case 1:
			case 19:// 服务器异常
				showMsg(R.string.error_server);
				break;
			case 20:
				String error = (String) msg.obj;
				showMsg(error);
				break;
			case 17:// 添加心愿
				String data = msg.obj.toString();
				if (data != null) {
					MyLog.d(data);
					// A returnCode of "0" opens WishShareActivity with the share fields, wishId
					// and isGoods. productPrice comes from productDetails, or else from price for
					// a copied type "4" wish.
					HashMap<String, Object> contentMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (contentMap != null) {
						if ("0".equals(contentMap.get("returnCode").toString())) {
							bundle = new Bundle();
							bundle.putString("shareTxt", contentMap.get("shareTxt").toString());
							bundle.putString("wishUrl", contentMap.get("wishUrl").toString());
							bundle.putString("wishImg", contentMap.get("wishImg").toString());
							bundle.putString("shareTitle", contentMap.get("shareTitle").toString());
							bundle.putBoolean("isGoods", isGoods);
							if (productDetails != null)
								bundle.putString("productPrice", productDetails.get("price").toString());
							else if(addOtherWish && type.equals("4") && price!=null){
								bundle.putString("productPrice", price);
							}
							bundle.putString("wishId", contentMap.get("wishId").toString());
							NextPage(WishShareActivity.class, bundle, true);
						}
						// returnDesc is shown whether or not the submit succeeded. An unparsable
						// reply shows the creation-failure message.
						String desc = (String) contentMap.get("returnDesc");
						if (desc != null)
							showMsg(desc);
					} else {
						showMsg(R.string.wish_create_failure);
					}
				}
				break;
			}
		}
	};

}
