/*
 * Shows a full-screen wish menu whose entries open other activities, launch the camera, or open a
 * bottom sheet where the user types a short wish. Submitting that text builds a multipart form on
 * the UI thread and posts it from a background thread. The response goes back through myHandler,
 * which closes the host activity's progress dialog, parses the JSON, reloads the home fragment on
 * success and shows the server's message. fireDialog and et_fire_content exist only after
 * showFireDialog has run once, so the close and complete buttons act on them only from inside that
 * sheet.
 */
package com.evrivo.gift.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.tools.DensityUtil;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.HotWishActivity;
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.fragment.HomeFragment;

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
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 许愿
 */
public class CreateWishDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Window window = null;

	private BaseActivity act;

	private InputMethodManager imm;

	private HomeFragment homeFragment;

	/**
	 * Set to "2" before the camera is launched and to "1" before the handwritten-wish screen,
	 * where it is passed on as the "type" extra.
	 */
	public String type;

	private Dialog fireDialog;

	private EditText et_fire_content;

	/**
	 * Rebuilt by each addFireWish call and then read by the upload thread that call starts.
	 */
	private MultipartEntity multipartEntity;

	private File tempFile;

	/**
	 * Bound to the looper of the thread that builds the dialog, normally the UI thread, so results
	 * from the upload thread can touch views here.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every outcome first closes the progress dialog that addFireWish opened.
			act.dismisDialog();
			switch (msg.what) {
			case 17: {// 请求成功
				String result = msg.obj.toString();
				// An empty response body is reported as a network error.
				if (TextUtils.isEmpty(result)) {
					act.showMsg(R.string.request_error_net);
					return;
				}
				MyLog.d(result);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) HRDJsonParser
						.decode(result);
				if (map == null) {
					act.showMsg(R.string.request_error_server);
					return;
				}
				// A returnCode of "0" means the wish was added, so the home data is reloaded;
				// returnDesc is shown whatever the code is.
				if ("0".equals(map.get("returnCode").toString())) {
					homeFragment.startDataThread();
				}
				String content = (String) map.get("returnDesc");
				if (content != null) {
					act.showMsg(content);
				}
				break;
			}
			case 18: {// 请求失败
				String info = (String) msg.obj;
				act.showMsg(info);
			}
				break;
			// Posted when MyPostUploadImg returns null, which happens on a non-200 status or any
			// exception.
			case 19:
				act.showMsg(R.string.error_server);
				break;
			case 20: {// 请求异常
				String info = (String) msg.obj;
				act.showMsg(info);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * The only constructor that sets act and homeFragment, which onCreate, the click cases and
	 * myHandler all dereference.
	 */
	public CreateWishDialog(int theme, BaseActivity act, HomeFragment homeFragment) {
		super(act, theme);
		this.act = act;
		this.homeFragment = homeFragment;
	}

	public CreateWishDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// windowDeploy sets the content view, so it must run before the findViewById calls below
		// can find these ids.
		windowDeploy();
		if (imm == null) {
			imm = (InputMethodManager) act
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		setCanceledOnTouchOutside(true);// 点击窗口外部时关闭

		findViewById(R.id.ll_fire).setOnClickListener(this);
		findViewById(R.id.ll_hot).setOnClickListener(this);
		findViewById(R.id.ll_take_photo).setOnClickListener(this);
		findViewById(R.id.ll_write).setOnClickListener(this);
		findViewById(R.id.ll_bottom).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close: // 关闭
			// iv_close and iv_complete live in the fire sheet, not in this dialog; showFireDialog
			// registers this class as their listener, so they share this switch.
			imm.hideSoftInputFromWindow(et_fire_content.getWindowToken(), 0);
			fireDialog.dismiss();
			break;
		case R.id.iv_complete:
			// Blank text stops here with a prompt, and the sheet stays open.
			if (TextUtils.isEmpty(et_fire_content.getText().toString())) {
				act.showMsg(R.string.wish_content_write);
				return;
			}
			// The wish is submitted before the sheet is dismissed because the sheet's dismiss
			// listener clears the text field that addFireWish reads.
			addFireWish(); // 请求添加许愿
			imm.hideSoftInputFromWindow(et_fire_content.getWindowToken(), 0);
			fireDialog.dismiss();
			break;
		case R.id.ll_fire: // 点亮祈愿树
			// The menu closes before the sheet opens, so only one of the two dialogs is visible.
			dismiss();
			showFireDialog();
			break;
		case R.id.ll_hot: // 热门许愿
			Intent intent = new Intent(act, HotWishActivity.class);
			act.startActivity(intent);
			break;
		case R.id.ll_bottom: // 底部黑色区局
			if (isShowing()) {
				dismiss();
			}
			break;
		case R.id.ll_take_photo:// 拍照
			// Taking a photo requires mounted external storage and a camera; otherwise a toast
			// explains why nothing happens.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				if (!CameraUtil.hasCamera(act)) {
					Toast.makeText(act, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT)
							.show();
					return;
				}
				type = "2";
				// Samsung devices get a plain capture intent with no output file. Other devices
				// get EXTRA_OUTPUT pointing at temp.jpg under GiftApp.IMAGEPATH, and that path is
				// also stored in CameraUtil.mCurrentPhotoPath. Both branches use request code 110,
				// which goes to the host activity's onActivityResult.
				if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					act.startActivityForResult(takePictureIntent, 110);
				} else {
					Intent takePictureIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH
							+ "/temp.jpg";
					File tempFile = new File(GiftApp.IMAGEPATH,
							"/temp.jpg");
					Uri picUri1 = Uri.fromFile(tempFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							picUri1);

					act.startActivityForResult(takePictureIntent, 110);
				}
			} else {
				Toast.makeText(act, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_write: // 手写许愿
			type = "1";
			Intent writeIntent = new Intent(act, WishByCameraActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			writeIntent.putExtras(bundle);
			act.startActivity(writeIntent);
			break;
		default:
			break;
		}

	}

	/**
	 * The JSON holds the member id, device number, wish text, type 5 for the wish tree and
	 * visibleRange 1. It is passed through Des3.encode, URL-encoded as UTF-8 and sent as the
	 * "param" part beside "origin" "2" and the app version. If building fails, the exception is
	 * only printed and the upload below still runs with whatever parts were added.
	 */
	private void addFireWish() {
		multipartEntity = new MultipartEntity();
		try {
			StringBody version = new StringBody(DeviceInfo.getVersionName(act),
					Charset.forName("UTF-8"));
			StringBody origin = new StringBody("2", Charset.forName("UTF-8"));
			JSONObject jo = new JSONObject();
			jo.put("memberId", Preferences
					.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(act));
			jo.put("isMultitudinous", "0");
			jo.put("wishTxt", et_fire_content.getText().toString());
			jo.put("type", 5);// 祈愿树
			jo.put("visibleRange", 1);
			MyLog.d(jo.toString());
			String des = URLEncoder.encode(Des3.encode(jo.toString()), "utf-8");
			MyLog.d("joDes", des);
			StringBody param = new StringBody(des, Charset.forName("UTF-8"));
			multipartEntity.addPart("param", param);
			multipartEntity.addPart("origin", origin);
			multipartEntity.addPart("version", version);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.showDialog();
		// The network call runs off the UI thread, and its result returns only as message 17 (body
		// text) or message 19 (no body).
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream is = MyPostUploadImg(
						"http://gift.example/api/memberWish/add",
						multipartEntity);
				if (is != null) { // 请求成功
					String info = streamToString(is);
					MyLog.d(info);
					Message msg = new Message();
					msg.obj = info;
					msg.what = 17;
					myHandler.sendMessage(msg);
				} else {// 请求错误
					myHandler.sendEmptyMessage(19);
				}
			}
		}).start();
	}

	/**
	 * 上传图片
	 */
	public InputStream MyPostUploadImg(String Url, MultipartEntity mpEntity) {
		// Copies the body into a byte array before the finally block shuts the connection manager
		// down, so the returned stream stays readable after the connection closes. Any status
		// other than 200, and any exception, yields null.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(Url);
			httppost.setEntity(mpEntity);
			HttpResponse response = httpclient.execute(httppost);
			if (200 == response.getStatusLine().getStatusCode()) {

				HttpEntity resEntity = response.getEntity();
				return new ByteArrayInputStream(EntityUtils.toByteArray(resEntity));
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Reads with the platform default charset and appends "\n" after each line, so the text always
	 * ends with a newline. A read error returns whatever was gathered before it, and the stream is
	 * closed in every case.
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
	 * 显示点亮祈愿树的Dialog
	 */
	private void showFireDialog() {
		// The sheet, its views and its listeners are built once and reused; only the window sizing
		// below runs on every call.
		if (fireDialog == null) {
			fireDialog = new Dialog(act, R.style.dialog_fire);
			LinearLayout ll_dialog = (LinearLayout) LayoutInflater.from(act)
					.inflate(R.layout.dialog_fire, null);

			int cFullFillHeight = -2;
			int width = GiftApp.getApp().screenWidth;

			ll_dialog.setMinimumHeight(cFullFillHeight);
			ll_dialog.setMinimumWidth(width);
			et_fire_content = (EditText) ll_dialog.findViewById(R.id.et_content);
			final TextView et_content_end = (TextView) ll_dialog.findViewById(R.id.tv_font_end);
			ImageView iv_close = (ImageView) ll_dialog.findViewById(R.id.iv_close);
			ImageView iv_complete = (ImageView) ll_dialog.findViewById(R.id.iv_complete);
			iv_close.setOnClickListener(this);
			iv_complete.setOnClickListener(this);

			et_fire_content.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Counts down from 15: typing 3 characters shows 15 - 3 = 12 remaining.
					et_content_end.setText("还可以输入" + (15 - s.toString().length()) + "字");
				}
			});
			
			// Focus and the soft keyboard are requested only once the window is showing, so the
			// field is attached when showSoftInput runs.
			fireDialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					et_fire_content.setFocusable(true);
					et_fire_content.setFocusableInTouchMode(true);
					et_fire_content.requestFocus();
					imm.showSoftInput(et_fire_content, 0);
				}
			});
			
			fireDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing on dismiss means each opening of the sheet starts empty.
					et_fire_content.setText("");
				}
			});
			fireDialog.setContentView(ll_dialog);
		}
		Window window = fireDialog.getWindow();
		WindowManager.LayoutParams ll = window.getAttributes();
		// Applied on every show: the window is anchored to the bottom, is 200dp tall converted to
		// pixels, and is full width (-1 is MATCH_PARENT).
		ll.gravity = Gravity.BOTTOM;
		ll.height = DensityUtil.dip2px(act, 200);
		ll.width = -1;
		window.setAttributes(ll);
		fireDialog.show();
	}

	/**
	 * 窗口的布局部署
	 */
	public void windowDeploy() {
		// Uses the screen size stored in GiftApp as minimum dimensions and a white background,
		// then stretches the window to match its parent in both directions.
		LinearLayout ll_dialog = (LinearLayout) LayoutInflater.from(act)
				.inflate(R.layout.layout_dialog_create_wish, null);

		int cFullFillHeight = GiftApp.getApp().screenHeight;
		int width = GiftApp.getApp().screenWidth;

		ll_dialog.setMinimumHeight(cFullFillHeight);
		ll_dialog.setMinimumWidth(width);
		ll_dialog.setBackgroundResource(R.color.white);
		setContentView(ll_dialog);

		android.view.WindowManager.LayoutParams ll = this.getWindow()
				.getAttributes();
		ll.height = WindowManager.LayoutParams.MATCH_PARENT;
		ll.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(ll);

	}

	@Override
	public void show() {
		// The full-screen size and the animation style are set before super.show() so that they
		// apply to this showing.
		window = getWindow();
		WindowManager.LayoutParams ll = this.getWindow().getAttributes();
		ll.height = WindowManager.LayoutParams.MATCH_PARENT;
		ll.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(ll);
		window.setWindowAnimations(R.style.create_wishAnimation);
		super.show();
	}

}
