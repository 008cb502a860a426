/*
 * Hosts the app's three bottom tabs and switches between them with radio buttons kept in step with
 * a fragment tab adapter. The same click handler also serves popup buttons for taking a photo,
 * picking one from the gallery, or writing a wish, and sets type to "2" or "1" before starting the
 * matching screen. Camera and gallery results are requested with codes 110 and 112, and cropping
 * uses 111. Pressing back twice within two seconds finishes the activity and kills the process.
 */
package com.evrivo.gift.ui.version1_2_0.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Toast;

import com.evrivo.gift.R;
import com.evrivo.gift.app.GiftApp;
import com.evrivo.gift.tools.CameraUtil;
import com.evrivo.gift.ui.activity.BaseActivity;
import com.evrivo.gift.ui.activity.ClipActivity;
import com.evrivo.gift.ui.activity.WishByCameraActivity;
import com.evrivo.gift.ui.fragment.PersonalFragment;
import com.evrivo.gift.ui.version1_2_0.fragment.FragmentTabAdapter1_2_0;
import com.evrivo.gift.ui.version1_2_0.fragment.LabelFragment;
import com.evrivo.gift.ui.version1_2_0.fragment.WishListFragment;
import com.evrivo.gift.ui.widget.CreateWishDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main
 * 
 */
public class HomeActivity1_2_0 extends BaseActivity {
	/**
	 * Static, so the double-back state outlives this instance; a timer thread resets it two
	 * seconds after the first press.
	 */
	private static Boolean isExit = false;
	private CreateWishDialog createWishDialog;

	/**
	 * Shows fragments in the order returned by getFragments, into the R.id.tab_content container.
	 */
	private FragmentTabAdapter1_2_0 tabAdapter;
	private RadioButton rb_finding, rb_wishlist, rb_personal;
	private PopupWindow pop;
	
	private String type;//1:许愿  2:拍照
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_home);
	}

	@Override
	protected void setViewOrDate() {
		rb_finding = (RadioButton) findViewById(R.id.rb_finding);
		rb_wishlist = (RadioButton) findViewById(R.id.rb_wishlist);
		rb_personal = (RadioButton)findViewById(R.id.rb_personal);
		rb_finding.setOnClickListener(this);
		rb_wishlist.setOnClickListener(this);
		rb_personal.setOnClickListener(this);
		List<Fragment> fragments = getFragments();
		tabAdapter = new FragmentTabAdapter1_2_0(this, fragments, R.id.tab_content);
		tabAdapter.init();
	}
	
	/**
	 * The list order fixes the tab indexes: 0 is the label tab, 1 the wish list and 2 the personal
	 * tab, matching the indexes used by selectBtn and onClick.
	 */
	private List<Fragment> getFragments() {
		List<Fragment> list = new ArrayList<>();
		list.add(new LabelFragment());
		list.add(new WishListFragment());
		list.add(new PersonalFragment());
		return list;
	}

	/**
	 * Opens the crop screen with the current type, and its result comes back under request code
	 * 111.
	 */
	private void cropImage(){
		intent = new Intent(this,ClipActivity.class);
		intent.putExtra("type", type);
		startActivityForResult(intent, 111);
	}
	
	public Fragment getFragment(int index) {
		return tabAdapter.getFragment(index);
	}
	
	/**
	 * Switches the fragment and restyles the radio buttons, so the tab bar matches a tab change
	 * made from code.
	 */
	public void chooseTabIndex(int index) {
		tabAdapter.checkedIndex(index);
		selectBtn(index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			if(pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
        case R.id.rb_finding:
            // Both calls are needed, because the adapter only swaps fragments and selectBtn sets
            // the button colours and checked states.
            tabAdapter.checkedIndex(0);
            selectBtn(0);
            break;
        case R.id.rb_wishlist:
            tabAdapter.checkedIndex(1);
            selectBtn(1);
            break;
        case R.id.rb_personal:
            tabAdapter.checkedIndex(2);
            selectBtn(2);
            break;
		case R.id.btn_take_photo:
			if(pop != null && pop.isShowing()) 
				pop.dismiss();
			// A photo needs mounted external storage and a camera; otherwise a toast explains why
			// nothing happens.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				if(CameraUtil.hasCamera(act)){
					type = "2";
					// On devices whose brand contains "samsung", the capture intent has no output
					// file. Other devices write to temp.jpg under GiftApp.IMAGEPATH, and that path
					// is kept in CameraUtil.mCurrentPhotoPath for later use.
					if (Build.BRAND != null && Build.BRAND.contains("samsung")) {
						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 110);
					}else {
						Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						CameraUtil.mCurrentPhotoPath = GiftApp.IMAGEPATH + "/temp.jpg";
						File tempFile = new File(GiftApp.IMAGEPATH,"/temp.jpg");
						Uri tempFileUri = Uri.fromFile(tempFile);
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
						startActivityForResult(takePictureIntent, 110);
					}
				}else{
					Toast.makeText(act, "您的手机没有摄像头，不能拍照", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(act, "请插入SD卡!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_pick_photo:
			type = "2";
			//图片路径
			try{
				//通知相册更新
				Intent refreshIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(GiftApp.IMAGEPATH+"/clip.jpg"));
				refreshIntent.setData(uri);
				mContext.sendBroadcast(refreshIntent);
				// Opens the gallery picker for images under request code 112.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
				startActivityForResult(intent, 112);
			}catch(Exception e){
				// If the picker intent throws, a generic image content chooser is tried instead; a
				// second failure is ignored.
				try{
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT); 
					startActivityForResult(intent, 112);
				}catch(Exception e1){

				}
			}
			
			if(pop != null && pop.isShowing())
				pop.dismiss();
			break;
		case R.id.btn_wirte:
			// Writing a wish opens WishByCameraActivity directly with type "1" and expects no
			// result.
			type = "1";

			Intent writeIntent=new Intent(act,WishByCameraActivity.class);
			Bundle bundle=new Bundle();
			bundle.putString("type", type);
			writeIntent.putExtras(bundle);
			startActivity(writeIntent);

			if(pop != null && pop.isShowing()) {
				pop.dismiss();
			}

			break;
		case R.id.view_dismiss:
			if(pop != null && pop.isShowing()) {
				pop.dismiss();
			}
			break;
		}
	}
	
	/**
	 * Colours and checks the button for the given index and clears the other two; any index
	 * outside 0 to 2 changes nothing.
	 */
	private void selectBtn(int index){
		switch (index) {
		case 0:
			rb_finding.setTextColor(res.getColor(R.color.nav_bottom_red));
			rb_wishlist.setTextColor(res.getColor(R.color.font_wish_content));
			rb_personal.setTextColor(res.getColor(R.color.font_wish_content));
			
			rb_finding.setChecked(true);
			rb_wishlist.setChecked(false);
			rb_personal.setChecked(false);
			break;
		case 1:
			rb_finding.setTextColor(res.getColor(R.color.font_wish_content));
			rb_wishlist.setTextColor(res.getColor(R.color.green));
			rb_personal.setTextColor(res.getColor(R.color.font_wish_content));
			
			rb_finding.setChecked(false);
			rb_wishlist.setChecked(true);
			rb_personal.setChecked(false);
			break;
		case 2:
			rb_finding.setTextColor(res.getColor(R.color.font_wish_content));
			rb_wishlist.setTextColor(res.getColor(R.color.font_wish_content));
			rb_personal.setTextColor(res.getColor(R.color.nav_bottom_orange));
			
			rb_finding.setChecked(false);
			rb_wishlist.setChecked(false);
			rb_personal.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Closes the create-wish dialog when the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(createWishDialog != null && createWishDialog.isShowing()) {
			createWishDialog.dismiss();
		}
	}
	
	/**
	 * 按两次退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to the double-press logic, and every key returns false without calling
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}
	private void exitBy2Click() {
		// The first press sets isExit and shows a hint. For example, a second press 1.5 s later
		// exits, while a press after 2.5 s finds the flag cleared and starts the cycle again.
		if (!isExit) {
			isExit = true;// 准备退出
			Toast.makeText(this, R.string.double_click_to_exit, Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;// 取消退出
				}
			}, 2000);// 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			finish();
			// Kills the whole process after finishing, not just this activity.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
