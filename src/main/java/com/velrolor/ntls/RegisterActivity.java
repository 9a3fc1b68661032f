/*
 * Registers an account either by phone number with a verification code or by email, through a
 * RegisterService that stays bound while the screen lives. Clicks check the fields and call the
 * service, which answers through refreshView because the activity adds itself as a listener once
 * the binding connects. When the key has been downloaded, it stores the account as the login id,
 * opens the login screen and closes itself. onDestroy removes the listener before unbinding, so no
 * answer reaches a closed screen.
 */
package com.velrolor.ntls;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.velrolor.SecurityEngineParent;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.RegisterService;

import java.util.HashMap;
import java.util.Map;

import unnamed.ClickBinding;
import unnamed.ContentBinder;
import unnamed.ResourceBinding;
import unnamed.ViewBinder;
import unnamed.ViewId;

/**
 * 注册：手机号 (验证码) 或电子邮箱，下载密钥到本机
 */
public class RegisterActivity extends CommondActivity implements NiscFragmentInterface {

	@ViewId(id = R.id.register_edit_account)
	private EditText accountEdit;
	@ViewId(id = R.id.register_edit_pwd)
	private EditText passwordEdit;
	@ViewId(id = R.id.register_edit_code)
	private EditText codeEdit;

	/**
	 * Filled from string resources by the same inject call.
	 */
	@ResourceBinding(id = R.string.pleaseAccount, type = ResourceBinding.ResourceType.STRING)
	private String pleaseAccountMsg;
	@ResourceBinding(id = R.string.plreasePass, type = ResourceBinding.ResourceType.STRING)
	private String pleasePasswordMsg;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, which is why clicks check
	 * it before any request.
	 */
	private RegisterService registerService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance().addActivity(this);
		initView();
		// The connection arrives asynchronously, so a click made right after onCreate can still
		// find registerService null and show the unavailable message.
		bindService(new Intent(this, RegisterService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void initView() {
		// The layout must be set before inject, because the binder looks the annotated views up in
		// it.
		ContentBinder.setContentView(this, R.layout.layout_register);
		ViewBinder.inject(this);
	}

	/**
	 * Both buttons share this method, and the checks run in order, so an empty account or password
	 * is reported before any request. Get-code sends account and password for either account type.
	 * The register button asks for a mail key when the account is not a mobile number; otherwise
	 * it requires a non-empty code.
	 */
	@ClickBinding(ids = { R.id.register_get_code, R.id.register_btn })
	public void onViewClick(View view) {
		String account = accountEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString();
		String code = codeEdit.getText().toString().trim();
		if (account.length() == 0) {
			showToast(this, pleaseAccountMsg);
		} else if (password.length() == 0) {
			showToast(this, pleasePasswordMsg);
		} else if (registerService == null) {
			showToast(this, "服务不可用");
		} else if (view.getId() == R.id.register_get_code) {
			registerService.requestVerifyCode(account, password);
		} else if (!SecurityEngineParent.isMobileNumber(account)) {
			registerService.requestMailKey(account, password);
		} else if (code.length() == 0) {
			showToast(this, "请输入验证码");
		} else {
			registerService.requestMobileKey(account, password, code);
		}
	}

	/**
	 * 0、3：验证码已发送；1、2：密钥已下载到本机；字符串：错误信息
	 */
	@Override
	public void refreshView(Object... values) {
		// Only the first value is read: a String is an error text shown as it is, and an Integer
		// is a status code.
		Object result = values[0];
		if (result instanceof String) {
			showToast(this, (String) result);
		} else if ((Integer) result == 0 || (Integer) result == 3) {
			showToast(this, "验证码已发送");
		} else {
			showToast(this, "注册成功，请登录");
			Map<String, String> maps = new HashMap<String, String>();
			// AccountTest shows the login screen opened next with this account already in its
			// account field.
			maps.put("prefrence_login_loginId", accountEdit.getText().toString().trim());
			savePreferences("prefrence_login_info", maps);
			startActivity(new Intent(this, LoginAcitivity.class));
			SessionManager.getInstance().finishActivity(this);
		}
	}

	/**
	 * Intentionally empty: registration has no use for these listener callbacks.
	 */
	@Override
	public void reConnect(Object... values) {
	}

	@Override
	public void ConnectInterrupt(Object... values) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to exitOnDoubleBack, so the default back handling never runs
		// for this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitOnDoubleBack(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removing the listener first leaves the service without a reference to the destroyed
		// activity; AccountTest checks that an answer arriving after destroy is dropped.
		if (registerService != null) {
			registerService.removeListener(this);
		}
		unbindService(serviceConnection);
		super.onDestroy();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast only works for the binder RegisterService returns when bound.
			registerService = ((RegisterService.RegisterBinder) service).getService();
			registerService.addListener(RegisterActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			registerService = null;
		}
	};
}
