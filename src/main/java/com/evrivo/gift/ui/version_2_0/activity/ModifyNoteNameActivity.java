/*
 * Edits the remark name of one friend. The launching screen passes the current noteName and
 * memberFriendsId, and the field is prefilled with the cursor placed at the end. Tapping the
 * right-hand "完成" text sends the trimmed field, the member id and the device id, encrypted with
 * Des3 and URL-encoded, on a background thread. myHandler receives the outcome on the main thread.
 * It closes the screen when returnCode is "0"; otherwise it shows a message and keeps the screen
 * open so the user can try again.
 */
package com.evrivo.gift.ui.version_2_0.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evrivo.gift.R;
import com.evrivo.gift.net.HRDJsonParser;
import com.evrivo.gift.net.RequestRunnable;
import com.evrivo.gift.tools.Des3;
import com.evrivo.gift.tools.DeviceInfo;
import com.evrivo.gift.tools.MyLog;
import com.evrivo.gift.tools.Preferences;
import com.evrivo.gift.ui.activity.BaseActivity;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyNoteNameActivity extends BaseActivity {

	private String noteName;			//好友备注名
	private String memberFriendsId;			//好友id
	private EditText et_note_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_modify_note_name);
	}
	@Override
	protected void setViewOrDate() {
		setupBaseView();
		setTitleText("备注名");
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText("完成");
		et_note_name = (EditText) findViewById(R.id.et_note_name);
		findViewById(R.id.iv_back).setOnClickListener(this);
		intent = getIntent();
		if (intent != null) {
			bundle = intent.getExtras();
			if (bundle != null) {
				noteName = bundle.getString("noteName");
				memberFriendsId = bundle.getString("memberFriendsId");
			}
		}
		// The field is filled only when a name was passed; a null or empty name leaves it blank.
		if(!TextUtils.isEmpty(noteName)){
			et_note_name.setText(noteName);
			et_note_name.setSelection(noteName.length());
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			cancelEditDialog();
			break;
		case R.id.tv_right:
			// The request reads the field again at send time with the same trim, so the value sent
			// matches this one.
			noteName = et_note_name.getText().toString().trim();
			startDataThread();
			break;
		default:
			break;
		}
	}
	//再次确认取消当前编辑，无修改进入的话还是会提示
	protected void cancelEditDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("提示");
		builder.setMessage("确定放弃编辑吗？");
		// Only the confirm button closes the screen. The cancel button just dismisses the dialog
		// and keeps the edits.
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	//修改备注名请求
	public void startDataThread() {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put("memberId", Preferences.getString(Preferences.Key.MEMBERID));
			jo.put("deviceNo", DeviceInfo.getInfo(mContext));
			jo.put("memberFriendsId", memberFriendsId);
			// The trimmed text is sent as entered, so an empty field sends an empty string.
			jo.put("noteName", et_note_name.getText().toString().trim());
			String joDes = URLEncoder.encode(
					Des3.encode(jo.toString()), "utf-8");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("param", joDes);
			params.put("origin", "2");
			params.put("version", DeviceInfo.getVersionName(mContext));
			// This loading dialog is closed at the start of the handler, whatever code the message
			// carries.
			showCommitLoadingDialog("备注名修改中...");
			new Thread(new RequestRunnable(myHandler,
					"http://api.example/api/memberFriends/modifyNoteName", mContext, params)).start();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			dismissCommitLoadingDialog();
			switch (msg.what) {
			case 17:
				String data = msg.obj.toString();
				// An empty response closes the dialog but shows nothing, and the screen stays
				// open.
				if (!TextUtils.isEmpty(data)) {
					MyLog.d(data);
					HashMap<String, Object> dataMap = (HashMap<String, Object>) HRDJsonParser
							.decode(data);
					if (dataMap != null) {
						// Only a returnCode of "0" closes the screen. Any other code shows
						// returnDesc, when it is present, and keeps the edit open.
						if ("0".equals(dataMap.get("returnCode").toString())) {
							showMsg("修改成功!");
							finish();
						} else {
							String returnDesc = (String) dataMap
									.get("returnDesc");
							if (returnDesc != null) {
								showMsg(returnDesc);
							}
						}
					} else {
						// When the response cannot be decoded into a map, a network-error message
						// is shown.
						showMsg(R.string.request_error_net);
					}
				}
				break;
			case 18:
				// Codes 18 and 20 carry their own message text in msg.obj, which is shown as is.
				String failureMsg = (String) msg.obj;
				showMsg(failureMsg);
				break;
			case 19:
				showMsg(R.string.error_server);
				break;
			case 20:
				String errorNetMsg = (String) msg.obj;
				showMsg(errorNetMsg);
				break;
			default:
				break;
			}
		};
	};
}
