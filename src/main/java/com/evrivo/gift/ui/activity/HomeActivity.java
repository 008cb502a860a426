/*
 * Hosts four tab fragments in a FragmentTabAdapter bound to R.id.tab_content, with four radio
 * buttons switching tabs and a fifth view opening a bottom popup for taking a photo, picking a
 * photo or writing a wish. The camera (request 110) and picker (request 112) results store a file
 * path in CameraUtil.mCurrentPhotoPath and then open ClipActivity with request 111. Any other
 * request code is forwarded to the fragment currently shown. The field type is set by the popup
 * choice before each launch and is passed on to ClipActivity or WishByCameraActivity. Back presses
 * use a static flag, cleared by a timer, so that a second press within two seconds ends the
 * process.
 */
package com.evrivo.gift.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.ui.fragment.FindingFragment;
import com.evrivo.gift.ui.fragment.FragmentTabAdapter;
import com.evrivo.gift.ui.fragment.HomeFragment;
import com.evrivo.gift.ui.fragment.MyFragment;
import com.evrivo.gift.ui.fragment.WishWallFragment;
import com.evrivo.gift.ui.widget.CreateWishDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @ClassName: HomeActivity
 * @Description: 主页面
 * 
 */
public class HomeActivity extends BaseActivity {
	private RadioButton rb_home, rb_wishWall, rb_finding, rb_personal;
	private CreateWishDialog createWishDialog;
	/**
	 * Static, so it is shared by every instance; the first back press sets it and a timer clears
	 * it 2000 ms later.
	 */
	private static Boolean isExit = false;

	private FragmentTabAdapter tabAdapter;
	private PopupWindow pop;
	/**
	 * Set to "2" by the photo choices and "1" by the write choice, then read by cropImage and the
	 * btn_wirte branch as the "type" extra.
	 */
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_home_1);
	}

	@Override
	protected void setViewOrDate() {

		rb_home = (RadioButton) findViewById(R.id.tab_rb_home);
		rb_wishWall = (RadioButton) findViewById(R.id.tab_rb_wishwall);
		rb_finding = (RadioButton) findViewById(R.id.tab_rb_finding);
		rb_personal = (RadioButton) findViewById(R.id.tab_rb_personal);
		findViewById(R.id.tab_rb_xy).setOnClickListener(this);
		
		this.rb_home.setOnClickListener(this);
		this.rb_wishWall.setOnClickListener(this);
		this.rb_finding.setOnClickListener(this);
		this.rb_personal.setOnClickListener(this);
		List<Fragment> fragments = getFragments();
		tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content);
		tabAdapter.init();
	}
	/**
	 * The list order fixes the tab indices that onClick and selectBtn use: 0 home, 1 wish wall, 2
	 * finding, 3 personal.
	 */
	private List<Fragment> getFragments() {
		List<Fragment> fgs = new ArrayList<Fragment>();
		fgs.add(new HomeFragment());

		fgs.add(new WishWallFragment());
		fgs.add(new FindingFragment());
		fgs.add(new MyFragment());
		return fgs;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Fragment fragment = null;

		boolean isFragment = true;

		// Request codes 110, 111 and 112 are handled here and never reach a fragment; every other
		// code goes to the current tab's fragment.
		switch (requestCode) {
		case 110:// 直接从相机获取
			if (resultCode == RESULT_OK) {
				// On Samsung the camera was started without EXTRA_OUTPUT, so the newest MediaStore
				// image by DATE_TAKEN is taken as the shot. Its _ID builds a content URI, which is
				// resolved to a file path, and cropping starts only if a path is found.
				if ((Build.BRAND != null) && Build.BRAND.contains("samsung")) {
					// 三星系列手机拍照后获取图片路径
					ContentResolver cr = getContentResolver();
					String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN };
					Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
							projection[1] + " DESC");
					// An empty cursor means no image was found, so nothing is cropped, but the
					// cursor is still closed below.
					if (cursor.moveToFirst()) {
						String uristringpic = "content://media/external/images/media/" + cursor.getInt(0);

						Uri newuri = Uri.parse(uristringpic);
						CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(this, newuri);
						if (CameraUtil.mCurrentPhotoPath != null)
							cropImage();
					}
					cursor.close();
				} else {
					// Other brands wrote the shot to temp.jpg under GiftApp.IMAGEPATH, whose path
					// was stored in CameraUtil.mCurrentPhotoPath before the camera was launched.
					cropImage();
				}
			}
			break;

		case 112: // 相册选择后返回
			// A null intent means nothing was chosen, so the user is asked to pick again;
			// resultCode is not checked on this path.
			if (intent != null) {

				Uri uri = intent.getData();
				CameraUtil.mCurrentPhotoPath = CameraUtil.getRealPathFromURI(this, uri);
				cropImage();

			} else {
				showMsg("重新选择图片！");
			}
			break;

		// The crop result needs no handling here; matching it stops it from reaching a fragment.
		case 111:// 裁剪后返回
			break;
		default:
			if (isFragment) {
				// 获得当前的Fragment,并调用intent
				fragment = tabAdapter.getCurrentFragment();
				if (fragment != null)
					fragment.onActivityResult(requestCode, resultCode, intent);
			}
			break;
		}
	}

	/**
	 * Lets other code fetch a tab fragment by the index order set in getFragments.
	 */
	public Fragment getFragment(int index) {
		return tabAdapter.getFragment(index);
	}

	@SuppressWarnings("deprecation")
	public void chooseTabIndex(int index) {
		tabAdapter.checkedIndex(index);
		selectBtn(index);
	}

	@Override
	public void onClick(View v) {
		// The tab_rb_xy view only opens the popup, so it is handled before the tab switch.
		if (v.getId() == R.id.tab_rb_xy) {
			showTakePicPop();
			return;
		}
		switch (v.getId()) {
		// The popup's buttons share this listener because showTakePicPop registers them with this
		// activity.
		case R.id.btn_cancel:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.tab_rb_home:
			tabAdapter.checkedIndex(0);
			selectBtn(0);
			break;
		case R.id.tab_rb_wishwall:
			tabAdapter.checkedIndex(1);
			selectBtn(1);
			break;
		case R.id.tab_rb_finding:
			tabAdapter.checkedIndex(2);
			selectBtn(2);
			break;
		case R.id.tab_rb_personal:
			tabAdapter.checkedIndex(3);
			selectBtn(3);
			break;
		case R.id.btn_take_photo:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			// Taking a photo needs mounted external storage and a camera; otherwise a toast
			// explains why nothing opens.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (CameraUtil.hasCamera(act)) {
					type = "2";
					// Samsung is launched without an output URI, and onActivityResult then finds
					// the photo through MediaStore instead.
					if ((Build.BRAND != null) && Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					} else {

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The path is stored before launch so that the non-Samsung branch of
						// onActivityResult can crop the file straight away.
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH + "/" + "temp.jpg";
						File file = new File(GiftApp.IMAGEPATH, "/temp.jpg");
						Uri uri = Uri.fromFile(file);

						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						// 调用系统的摄像头
						startActivityForResult(intent, 110);
					}
				} else {
					Toast.makeText(act, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(act, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_pick_photo:
			type = "2";
			// A media scan of clip.jpg is broadcast first so the gallery can list that file. If
			// starting ACTION_PICK throws, ACTION_GET_CONTENT is tried. If that also throws, the
			// exception is dropped and no picker opens.
			try {
				// 刷新媒体库
				Intent refreshIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH + "/clip.jpg"));
				refreshIntent.setData(uri);
				mContext.sendBroadcast(refreshIntent);

				Intent intent1 = new Intent(Intent.ACTION_PICK, null);
				intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent1, 112);
			} catch (Exception e) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 112);
				} catch (Exception e1) {
				}
			}

			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.btn_wirte:
			// Writing skips the photo steps and passes type "1" straight to WishByCameraActivity.
			type = "1";
			Intent intent = new Intent(act, WishByCameraActivity.class);
			Bundle b = new Bundle();
			b.putString("type", type);
			intent.putExtras(b);
			startActivity(intent);
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		case R.id.view_dismiss:
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		}
	}

	/**
	 * Colours the chosen tab word_green and the rest word_content, and sets every checked state by
	 * hand; an index outside 0–3 changes nothing.
	 */
	private void selectBtn(int tab) {
		switch (tab) {
		case 0:
			rb_home.setTextColor(res.getColor(R.color.word_green));
			rb_wishWall.setTextColor(res.getColor(R.color.word_content));
			rb_finding.setTextColor(res.getColor(R.color.word_content));
			rb_personal.setTextColor(res.getColor(R.color.word_content));
			rb_home.setChecked(true);
			rb_wishWall.setChecked(false);
			rb_finding.setChecked(false);
			rb_personal.setChecked(false);
			break;
		case 1:
			rb_home.setTextColor(res.getColor(R.color.word_content));
			rb_wishWall.setTextColor(res.getColor(R.color.word_green));
			rb_finding.setTextColor(res.getColor(R.color.word_content));
			rb_personal.setTextColor(res.getColor(R.color.word_content));
			rb_home.setChecked(false);
			rb_wishWall.setChecked(true);
			rb_finding.setChecked(false);
			rb_personal.setChecked(false);
			break;
		case 2:
			rb_home.setTextColor(res.getColor(R.color.word_content));
			rb_wishWall.setTextColor(res.getColor(R.color.word_content));
			rb_finding.setTextColor(res.getColor(R.color.word_green));
			rb_personal.setTextColor(res.getColor(R.color.word_content));
			rb_home.setChecked(false);
			rb_wishWall.setChecked(false);
			rb_finding.setChecked(true);
			rb_personal.setChecked(false);
			break;
		case 3:
			rb_home.setTextColor(res.getColor(R.color.word_content));
			rb_wishWall.setTextColor(res.getColor(R.color.word_content));
			rb_finding.setTextColor(res.getColor(R.color.word_content));
			rb_personal.setTextColor(res.getColor(R.color.word_green));
			rb_home.setChecked(false);
			rb_wishWall.setChecked(false);
			rb_finding.setChecked(false);
			rb_personal.setChecked(true);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the wish dialog when the activity pauses so it is not left open over the next
		// screen.
		if (createWishDialog != null && createWishDialog.isShowing()) {
			createWishDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is not called, and the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}
	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		// First press: the flag goes true, a toast shows and a timer clears the flag after 2000
		// ms. A press while the flag is true finishes the activity and kills the process. Example:
		// presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s only show the toast twice.
		Timer tExit = null;
		if (isExit == false) {
			isExit = true; // 准备退出
			Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * 跳转到裁剪页面
	 */
	private void cropImage() {
		// Request 111 makes the crop result land in the empty branch of onActivityResult.
		intent = new Intent(this, ClipActivity.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, 111);

	}

	private void showCreateWishDialog() {
		// Built once and reused on later calls.
		if (createWishDialog == null) {
			createWishDialog = new CreateWishDialog(R.style.create_wishTheme, act, null);

		}
		createWishDialog.show();
	}

	private void showTakePicPop() {
		// The popup is built and wired only on the first call; later calls just show the same
		// window again at the bottom of R.id.main.
		if (pop == null) {
			pop = new PopupWindow(mContext);

			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mMenuView = inflater.inflate(R.layout.pop_take_pic, null);

			Button btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
			Button btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
			Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
			mMenuView.findViewById(R.id.btn_wirte).setOnClickListener(this);
			mMenuView.findViewById(R.id.view_dismiss).setOnClickListener(this);
			btn_cancel.setOnClickListener(this);
			btn_pick_photo.setOnClickListener(this);
			btn_take_photo.setOnClickListener(this);
			// 设置弹出窗体的View
			pop.setContentView(mMenuView);
			// 设置弹出窗体的宽
			pop.setWidth(LayoutParams.MATCH_PARENT);
			// 设置弹出窗体的高
			pop.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			pop.setFocusable(true);
			// 设置弹出窗体动画效果
			pop.setAnimationStyle(R.style.PopupAnimation);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0x0A000000);
			// 设置弹出窗体的背景
			pop.setBackgroundDrawable(dw);
		}

		// 显示窗口
		pop.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置



	}

}
