/*
 * Lets the user pick applications from a list and save the chosen ones under a parent id.
 * GetApplicationsTask delivers the list through a callback, and the handler copies it into the
 * list backing AppChoiceAdapter and refreshes the view. The adapter posts check and uncheck
 * messages to the same handler. On completion every listed item is stamped with the parent id and
 * type 1, the checked ones are inserted through DbManager, and the screen is popped.
 */
package com.velrolor.ntls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.velrolor.adapter.AppChoiceAdapter;
import com.velrolor.data.AppInfo;
import com.velrolor.ntls.service.GetApplicationsTask;

import java.util.ArrayList;

import unnamed.DbManager;

public class GetApplicationActivity extends CommondActivity implements View.OnClickListener{
	
	private static final int MSG_APPLICATIONS_LOADED = 1;
	private ListView listView;
	
	private Button backButton;
	private Button completeButton;
	private ArrayList<AppInfo> loadedApplications;
	private ArrayList<AppInfo> applications;
	private ArrayList<AppInfo> selectedApplications;
	private DbManager appManager;
	private Context context;
	private AppChoiceAdapter adapter;
	/**
	 * Taken from the "Parent_Id" extra; it stays 0 when the intent has no extras.
	 */
	private int parentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.layout_mobile_app);
		listView = (ListView) findViewById(R.id.application_list);
		backButton = (Button) findViewById(R.id.btn_back);
		completeButton = (Button) findViewById(R.id.btn_complete);
		backButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		initData();
	}
	
	private void initData(){
		context = this;
		Bundle mBundle = getIntent().getExtras();
		if(mBundle !=null){
			parentId = mBundle.getInt("Parent_Id");
		}
		
		appManager = DbManager.getInstance(context);
		applications = new ArrayList<AppInfo>();
		loadedApplications = new ArrayList<AppInfo>();
		// The adapter keeps this list, so later updates change its contents in place rather than
		// replacing it.
		adapter = new AppChoiceAdapter(this, applications, handler);
		listView.setAdapter(adapter);
		loadApplications();
		//输入法始终隐藏，弹出时平移窗口
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	/**
	 * 加载应用列表
	 */
	private void loadApplications() {
		GetApplicationsTask applicationsTask = new GetApplicationsTask();
		applicationsTask.fetch(this, 
			new GetApplicationsTask.ApplicationListCallback() {
			@Override
			public void onApplicationsLoaded(ArrayList<AppInfo> applicationDatas) {
				// A null result leaves the previous, initially empty, list in place, so the
				// handler then shows zero rows.
				if (applicationDatas != null) {
					loadedApplications = applicationDatas;
				}
				handler.sendEmptyMessage(MSG_APPLICATIONS_LOADED);
			}
		});
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_APPLICATIONS_LOADED:
				int count = loadedApplications.size();
				// Clearing and refilling, instead of assigning loadedApplications, keeps the
				// adapter pointing at the same list object.
				applications.clear();
				for (int i = 0; i < count; i++) {
					applications.add(loadedApplications.get(i));
				}
				
				adapter.notifyDataSetChanged();
				break;
			// Check state lives in the AppInfo items, so these messages need only a redraw.
			case AppChoiceAdapter.CHECKED_MESSAGE:
				adapter.notifyDataSetChanged();
				break;
			case AppChoiceAdapter.UNCHECKED_MESSAGE:
				adapter.notifyDataSetChanged();
				break;
			default: 
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			goBack();
			break;
		case R.id.btn_complete:
			collectSelectedApplications();
			// collectSelectedApplications must run first because it builds the list inserted here.
			appManager.insertApplications(selectedApplications);
			goBack();
			break;
		}
	}
	
	/**
	 * 找出选择添加的应用
	 */
	private void collectSelectedApplications(){
		selectedApplications = new ArrayList<AppInfo>();
		int size = applications.size();
		for(int i = 0;i<size;i++){
			AppInfo mApplicationData = applications.get(i);
			// Parent id and type are set on every item, checked or not, before filtering.
			mApplicationData.setParentId(parentId);
			mApplicationData.setAppType(1);
			if(mApplicationData.isChecked()){
				selectedApplications.add(mApplicationData);
			}
		}
	}
	
	private void goBack() {
		SessionManager.getInstance().popActivity();
	}

}
