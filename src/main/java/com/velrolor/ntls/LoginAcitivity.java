/*
 * Runs the login screen. onCreate binds the views and ResetPassService, then either fills in the
 * first saved account or hands off to registration. A login click checks both fields, shows a
 * progress dialog and calls the security engine on a worker thread. That thread reports back only
 * through handler messages. The handler closes the dialog for every message and, on success,
 * stores the account and the encrypted password before moving to the main screen. The bound
 * service calls refreshView through the NiscFragmentInterface listener to post toasts or the
 * password-changed transition.
 */
package com.velrolor.ntls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.velrolor.api.ApiException;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.ResetPassService;
import com.velrolor.ntls.service.SecurityEngineCaller;
import com.velrolor.tools.Logger;
import com.velrolor.tools.ConnectDataUtils;

import java.util.HashMap;
import java.util.Map;

import unnamed.ClickBinding;
import unnamed.ContentBinder;
import unnamed.ViewBinder;
import unnamed.ResourceBinding;
import unnamed.ViewId;

public class LoginAcitivity extends CommondActivity implements NiscFragmentInterface{
	private Context context;
	
	@ViewId(id=R.id.login_edit_account)
	private EditText accountEdit;
	@ViewId(id=R.id.login_edit_pwd)
	private EditText passwordEdit;
	private String accountInput;
	private String passwordInput;
	private static final int MSG_LOGIN_ERROR = 0x1;
	private static final int MSG_LOGIN_SUCCESS = 0x2;
	public static final int MSG_PASSWORD_CHANGED = 0x3;
	public static final int MSG_SHOW_TOAST = 0x4;

	private ProgressDialog progressDialog;

	@ResourceBinding(id = R.string.pleaseAccount, type = ResourceBinding.ResourceType.STRING)
	private String pleaseAccountMsg;
	@ResourceBinding(id = R.string.plreasePass, type = ResourceBinding.ResourceType.STRING)
	private String pleasePasswordMsg;
	@ResourceBinding(id = R.string.verifingLoginData, type = ResourceBinding.ResourceType.STRING)
	private String verifyingLoginMsg;
	
	private String[] savedAccounts;

	private SecurityEngineCaller dataService;
	private Logger logger = Logger.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		SessionManager.getInstance().addActivity(this);
		dataService = SecurityEngineCaller.getInstance();
		initView();
		fillSavedAccountOrRegister();
	}

	/**
	 * Created as a field, so it runs on the thread that built the activity. Worker-thread results
	 * and service callbacks touch views only from here. dismissProgress runs first for every
	 * message, so even a plain toast closes an open login dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case MSG_LOGIN_ERROR:
				showToast(context,(String)msg.obj);
				break;
			case MSG_LOGIN_SUCCESS:
				// Preferences are written before openActivity finishes this screen. They use the
				// values readInputs captured at click time, not the current field text.
				saveLoginPreferences();
				openActivity(MainActivity.class);
				break;
			case MSG_PASSWORD_CHANGED:
				showToast(context, "修改成功,请重新注册");
				openActivity(RegisterActivity.class);
				break;
			case MSG_SHOW_TOAST:
				showToast(context, (String)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void initView() {
		ContentBinder.setContentView(this, R.layout.layout_login);
		ViewBinder.inject(context);
		bindResetService();
	}

	@Override
	public void refreshView(Object... values) {
		// With an argument, the first value becomes toast text. With none, the call counts as a
		// successful password change and leads to registration. Both paths post to the handler so
		// that a service caller on another thread never touches the views directly.
		if (values.length > 0) {
			Message msg = handler.obtainMessage(MSG_SHOW_TOAST);
			msg.obj = values[0];
			handler.sendMessage(msg);
		} else {
			handler.sendEmptyMessage(MSG_PASSWORD_CHANGED);
		}
	}

	@Override
	public void reConnect(Object... values) {
	}

	@Override
	public void ConnectInterrupt(Object... values) {
	}
	
	/**
	 * 如果没有已保存的账号，则跳转到注册界面；
	 * 否则将第一个已保存的账号填入账号输入框
	 */
	private void fillSavedAccountOrRegister() {
		savedAccounts =	getAccountList();
		// An empty list, or a first entry equal to emptyMarker, counts as having no saved account
		// and opens RegisterActivity instead.
		if(savedAccounts.length>0 && !savedAccounts[0].equals(emptyMarker)){
			accountEdit.setText(savedAccounts[0]);
		}else{
			openActivity(RegisterActivity.class);
		}
	}

	@ClickBinding(ids = {R.id.login_btn,R.id.ImageButton02,R.id.goto_server_button })
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.login_btn:
			attemptLogin();
			break;
		case R.id.ImageButton02:
			// The picker opens with the position preselected where the saved account equals the
			// current text. If the text matches no entry, nothing is shown.
			int count = savedAccounts.length;
			String currentKey = accountEdit.getText().toString();
			for(int i=0;i<count; i++){
				if(currentKey!=null && savedAccounts[i].equals(currentKey)){
					showAccountPicker(savedAccounts, i);
				}
			}
			break;
		case R.id.goto_server_button:
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("此操作将会产生流量,确认要打开吗?");
			builder.setTitle("询问");
			builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// serviceBound becomes true only after onServiceConnected received a non-null
					// service, so resetService is usable here. The browser opens with the account
					// text URL-encoded as a query parameter, and then the service starts its
					// reset; otherwise a toast says the service is unavailable.
					if(serviceBound){
						Intent myIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://www.account-service.example/wap/account/fetchPWD1.jsp?email="+Uri.encode(accountEdit.getText().toString())));
						startActivity(myIntent);
						resetService.startReset();
					}else{
						Message msg = handler.obtainMessage(MSG_SHOW_TOAST);
						msg.obj = "服务不可用";
						handler.sendMessage(msg);
					}
				}
			});
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}
	

	/**
	 * Clearing the field means a later message with no dialog open, such as a validation toast,
	 * skips the dismiss.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Every screen change from login goes through here: the new activity starts first, then this
	 * one is handed to SessionManager to finish.
	 */
	private void openActivity(Class mClass){
		Intent intent = new Intent(context, mClass);
		startActivity(intent);
		SessionManager.getInstance().finishActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDownState;
		// Back is consumed and passed to the shared double-back exit helper. Other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitOnDoubleBack(context);
			keyDownState =  true;
		}else{
			keyDownState =  super.onKeyDown(keyCode, event);
		}
		return keyDownState;
	}
	
	/**
	 * 验证信息是否合法
	 * 如果信息合法，则创建登录的进度条，发送登录请求
	 */
	private void attemptLogin() {
		if(validateInput()){
			// Cancelling only closes the dialog. The worker thread keeps running, and its result
			// message still arrives and is acted on.
			progressDialog = ProgressDialog.show(context, null, verifyingLoginMsg);
			progressDialog.setCancelable(true);
			Thread loginThread = new Thread(){
				@Override
				public void run() {
					try {
						// Blocks this worker thread. A normal return counts as success, and the
						// message of any ApiException becomes the toast text.
						dataService.login(accountInput, passwordInput);
						handler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
					} catch (ApiException e) {
						Message msg = handler.obtainMessage(MSG_LOGIN_ERROR, e.getMessage());
						handler.sendMessage(msg);
					}
				}
			};
			loginThread.start();
		}
	}
	
	/**
	 * 验证账号密码不为空
	 */
	private boolean validateInput() {
		boolean inputState = false;
		readInputs();
		// The account is checked first, so when both fields are empty only the account prompt
		// appears. Errors travel as MSG_LOGIN_ERROR, the same path as a failed login.
		if(accountInput==null || accountInput.length()==0){
			Message msg = handler.obtainMessage(MSG_LOGIN_ERROR, pleaseAccountMsg);
			handler.sendMessage(msg);
		}else{
			if(passwordInput==null || passwordInput.length()==0){
				Message msg = handler.obtainMessage(MSG_LOGIN_ERROR, pleasePasswordMsg);
				handler.sendMessage(msg);
			}else{
				inputState = true;
			}
		}
		return inputState;
	}
	
	/**
	 * 读取账号密码输入框的值，赋予变量
	 */
	private void readInputs() {
		accountInput = accountEdit.getText().toString();
		passwordInput = passwordEdit.getText().toString();
	}
	
	
	/**
	 * 登录时,将账号和加密后的密码存储到sharedPreferences
	 */
	private void saveLoginPreferences(){
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("prefrence_login_loginId", accountInput);
		try {
			// The password is encrypted with the account as the second argument, and the result
			// overwrites passwordInput. If encryption throws, null is stored under the password
			// key instead.
			passwordInput = ConnectDataUtils.encryptMessage(passwordInput, accountInput);
		} catch (ApiException e1) {
			e1.printStackTrace();
			passwordInput = null;
		}
		maps.put("prefrence_login_loginPass", passwordInput);
		savePreferences("prefrence_login_info", maps);
	}

	/**
	 * 当前用户登录名的下拉框
	 */
	private void showAccountPicker(final String[] accounts, int currentItem) {
		new AlertDialog.Builder(context).setTitle("选择账号").setSingleChoiceItems(accounts, currentItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choosing an entry replaces the account text and closes the dialog.
				accountEdit.setText(accounts[item]);
				dialog.cancel();
			}
		}).show();
	}
	
	private ResetPassService resetService;
	private boolean serviceBound = false;

	/**
	 * BIND_AUTO_CREATE creates the service if needed. The result arrives later in
	 * serviceConnection, so resetService stays null and serviceBound false until then.
	 */
	private void bindResetService(){
		Intent mIntent = new Intent(context, ResetPassService.class);
		context.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before super.onDestroy, matching the bind done in initView.
		unbindResetService();
		super.onDestroy();
	}
	
	private void unbindResetService(){
		context.unbindService(serviceConnection);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.log("onServiceDisconnected");
			// Clearing both makes the reset button fall back to the unavailable toast.
			serviceBound = false;
			resetService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.log("onServiceConnected");
			// The cast assumes the service hands back its own LocalBinder, which is only possible
			// when the binding is within the same process. Registering this activity as a listener
			// is what lets the service call refreshView.
			ResetPassService.LocalBinder binder = (ResetPassService.LocalBinder) service;
			resetService = binder.getService();
			if(resetService!=null){
				serviceBound = true;
				resetService.addListener(LoginAcitivity.this);
			}
		}
	};
}
