/*
 * Adds or edits one web entry. onCreate reads the parent id, entry id, name and URL from the
 * launching Intent and fills in the fields. On complete, readInput checks both fields and builds
 * an AppInfo with type 0 and the URL stored as its package name. An existing entry is updated by
 * id, otherwise a new row is inserted, and the screen closes only when DbManager reports a
 * positive result.
 */
package com.velrolor.ntls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.velrolor.data.AppInfo;
import com.velrolor.tools.Logger;

import unnamed.ClickBinding;
import unnamed.ContentBinder;
import unnamed.ViewId;
import unnamed.DbManager;

/**
 * 网页管理界面
 */
public class ManageAppActivity extends CommondActivity {

	@ViewId(id=R.id.app_name_edit)
	private EditText appNameEdit;
	
	@ViewId(id=R.id.app_url_edit)
	private EditText appUrlEdit;
	
	@ViewId(id=R.id.btn_complete)
	private Button completeButton; 
	
	
	/**
	 * Filled only from the extras. Bundle.getInt gives 0 for a missing key, so these stay 0 when
	 * no value is passed.
	 */
	private int parentId;
	private int appId;
	private String appName;
	private String appUrl;
	private Logger logger = Logger.getInstance();
	
	private AppInfo appData;
	private Context context;
	private DbManager appStorage; 
	
	private static final int MSG_INPUT_ERROR = 0x701;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_manage_app);
		SessionManager.getInstance().addActivity(this);
		ContentBinder.inject(this);
		
		context = this;
		appStorage = DbManager.getInstance(context);
		Bundle mBundle = getIntent().getExtras();
		if(mBundle!=null){
			parentId = mBundle.getInt("Parent_Id");
			appId = mBundle.getInt("Web_AppId");
			appName = mBundle.getString("Web_AppName");
			appUrl = mBundle.getString("Web_AppUrl");
			if(appName!=null){
				appNameEdit.setText(appName);
			}
			if(appUrl!=null){
				appUrlEdit.setText(appUrl);
			}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INPUT_ERROR:
				showToast(context, (String)msg.obj);
				break;
			default:
				break;
			}
		};
	};

	@ClickBinding(ids = {R.id.btn_back, R.id.btn_complete})
	public void onViewClick(View view) {
		logger.log("onBtnOnclick");
		switch (view.getId()) {
		case R.id.btn_back:
			finishActivity();
			break;
		case R.id.btn_complete:
			// Reset first because readInput leaves appData null when a check fails. A null value
			// here means a toast was posted and the screen stays open.
			appData = null;
			readInput();
			long result = -1;
			if(appData!=null){
				// These are the name and URL passed in by the launcher, not the edited text,
				// because readInput uses locals. Update mode is therefore decided by what the
				// caller supplied.
				if(appName!=null && appUrl!=null){
					appData.setId(appId);
					result = appStorage.updateApplication(appData);
				}else{
					result = appStorage.insertApplication(appData);
				}
				// A result of zero or less leaves the screen open with no message.
				if(result>0){
					appData = null;
					finishActivity();
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void readInput(){
		// These locals shadow the fields of the same name, so the passed-in values are never
		// overwritten by the edited text.
		String appName = appNameEdit.getText().toString();
		String appUrl = appUrlEdit.getText().toString();
		
		if(appName==null || appName.length()==0){
			Message msg = handler.obtainMessage(MSG_INPUT_ERROR);
			msg.obj = "网页别名不能为空";
			handler.sendMessage(msg);
		}else{
			if(appUrl==null || appUrl.length()==0){
				Message msg = handler.obtainMessage(MSG_INPUT_ERROR);
				msg.obj = "网页连接不能为空";
				handler.sendMessage(msg);
			}else{
				appData = new AppInfo();
				appData.setParentId(parentId);
				appData.setAppName(appName);
				appData.setAppType(0);
				appData.setPackageName(appUrl);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.log("onKeyDown");
		boolean onKeyDownState = false;
		// Only the first back press, with repeat count 0, closes the screen. The method returns
		// false in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finishActivity();
		}
		return onKeyDownState;
	}
	
	private void finishActivity(){
		SessionManager.getInstance().finishCurrentActivity();
	}
	
}
