/*
 * Lets a signed-in user change the password. The three fields are checked on the UI thread, the
 * change request runs on a worker thread through SecurityEngineCaller, and results come back
 * through a Handler as message codes. A successful change logs the user out, opens the login
 * screen and finishes every activity registered with SessionManager. validateInput copies the
 * fields into members that the worker thread reads later, so validation must run before
 * submitPasswordChange.
 */
package com.velrolor.ntls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.velrolor.api.ApiException;
import com.velrolor.ntls.service.SecurityEngineCaller;

/**
 * 修改密码
 * 
 */
public class ChangePassActivity extends CommondActivity implements
		View.OnClickListener {

	/**
	 * Message codes for the handler below; the first three are validation hints, and
	 * MSG_SHOW_ERROR carries its text in msg.obj.
	 */
	private static final int MSG_ENTER_OLD_PASSWORD = 0;
	private static final int MSG_ENTER_NEW_PASSWORD = 1;
	private static final int MSG_REENTER_NEW_PASSWORD = 2;
	private static final int MSG_SHOW_ERROR = 3;
	private static final int MSG_CHANGE_SUCCESS = 4;
	
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	
	private Context context;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets SessionManager pop or finish this screen along with the rest of
		// the stack.
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.layout_change_pass);
		context = this;
		
		oldPasswordEdit = (EditText) findViewById(R.id.old_password_edit);
		newPasswordEdit = (EditText) findViewById(R.id.new_password_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.comfirm_new_password_edit);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_complete).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		case R.id.btn_complete:
			// Only a valid form starts the request; on failure validateInput has already queued a
			// toast.
			if(validateInput()){
				submitPasswordChange();
			}
			break;
		}
	}

	private void goBack() {
		SessionManager.getInstance().popActivity();
	}

	// 确认以及格式判断
	private boolean validateInput() {

		// Checks run in order and only the first failing one posts a message. An empty old
		// password with new "123" only asks for the old password. A new password shorter than 6
		// characters, such as "12345", is rejected before the confirmation is looked at.
		boolean valid = false;
		oldPassword = oldPasswordEdit.getText().toString();
		newPassword = newPasswordEdit.getText().toString();
		confirmPassword = confirmPasswordEdit.getText().toString();
		if (oldPassword == null || oldPassword.length() == 0) {
			handler.sendEmptyMessage(MSG_ENTER_OLD_PASSWORD);
		} else if (newPassword == null || newPassword.length() < 6) {
			handler.sendEmptyMessage(MSG_ENTER_NEW_PASSWORD);
		} else if (confirmPassword == null || confirmPassword.length() == 0) {
			handler.sendEmptyMessage(MSG_REENTER_NEW_PASSWORD);
		} else if (!confirmPassword.equals(newPassword)) {
			Message msg = handler.obtainMessage(MSG_SHOW_ERROR, "新密码前后不一致");
			handler.sendMessage(msg);
		} else {
			valid = true;
		}
		return valid;
	}
	
	private void submitPasswordChange(){
		// The handler dismisses this dialog on either outcome; because it is cancelable, the user
		// may close it early while the thread keeps running.
		progressDialog = ProgressDialog.show(context, null, "正在执行,请稍后......");
		progressDialog.setCancelable(true);
		new Thread() {
			@Override
			public void run() {
				try {
					// Sends the confirmation, which equals the new password once validation has
					// passed.
					SecurityEngineCaller.getInstance().changePassword(
							oldPassword, confirmPassword);
				} catch (ApiException e2) {
					Message msg = handler.obtainMessage(MSG_SHOW_ERROR,
							e2.getMessage());
					handler.sendMessage(msg);
					// Returning here keeps the success message from also being posted after an
					// error.
					return;
				}

				handler.sendEmptyMessage(MSG_CHANGE_SUCCESS);
			}
		}.start();
	}
	
	private void restartToLogin() {
		showToast(context, "修改成功，请重新登录");

		// 注销并返回登录界面
		try {
			// Logout comes before the login screen opens. If it throws, the user stays here with
			// an error toast and the activity stack is left intact.
			SecurityEngineCaller.getInstance().logout();
			Intent mIntent = new Intent(context, LoginAcitivity.class);
			startActivity(mIntent);
			SessionManager.getInstance().finishAll();
		} catch (ApiException e) {
			e.printStackTrace();
			showToast(context, "发生错误" + e.getMessage());
		}
	}

	/**
	 * Created on the UI thread, so messages posted from the worker thread are handled where toasts
	 * and dialogs may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ENTER_OLD_PASSWORD:
				showToast(context, "请输入原密码");
				break;
			case MSG_ENTER_NEW_PASSWORD:
				showToast(context, "请输入正确的新密码");
				break;
			case MSG_REENTER_NEW_PASSWORD:
				showToast(context, "请重新输入新密码");
				break;
			case MSG_SHOW_ERROR:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showToast(context, (String) msg.obj);
				break;
			case MSG_CHANGE_SUCCESS:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				restartToLogin();
				break;

			}
		};
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			SessionManager.getInstance().popActivity();
		}
		// Returning false reports the back key as not consumed.
		return false;
	}
}
