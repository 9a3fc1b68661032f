/*
 * Shows the apps and web pages stored under one connection in a grid, and lets the user open, add,
 * edit or delete them. onCreate reads the connection id from the "Parent_Id" extra and gives the
 * shared applications list and the handler to the grid adapter. onResume reloads that list from
 * DbManager, so entries added or edited on another screen appear when the user returns. The
 * adapter reports taps and menu requests as handler messages carrying the item position in arg1,
 * which the handler looks up in the same list.
 */
package com.velrolor.ntls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;

import com.velrolor.adapter.AppGridAdapter;
import com.velrolor.data.AppInfo;

import java.util.ArrayList;

import unnamed.DbManager;

/**
 * 连接下的应用和网页
 */
public class AppActivity extends CommondActivity implements View.OnClickListener {

	/**
	 * Message codes the adapter posts to handler: MSG_OPEN_APP opens the item at arg1 and
	 * MSG_APP_MENU shows its menu.
	 */
	public static final int MSG_OPEN_APP = 1540;
	public static final int MSG_APP_MENU = 1541;
	private int parentId;
	/**
	 * Shared with the adapter and only cleared and refilled in place, never replaced, so the
	 * adapter always reads the current rows.
	 */
	private ArrayList<AppInfo> applications = new ArrayList<AppInfo>();
	private AppGridAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.layout_app);
		// Falls back to 0 when the extra is missing.
		parentId = getIntent().getIntExtra("Parent_Id", 0);
		adapter = new AppGridAdapter(this, applications, handler);
		((GridView) findViewById(R.id.app_grid)).setAdapter(adapter);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadApplications();
	}

	private void loadApplications() {
		applications.clear();
		applications.addAll(DbManager.getInstance(this).getApplications(parentId));
		// Without this call the grid would keep drawing the rows from before the reload.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			SessionManager.getInstance().finishActivity(this);
			return;
		}
		// Any click other than back, which here can only be btn_add, offers two choices: item 0
		// opens the installed-app chooser and item 1 opens the web page form. Both receive
		// parentId so the new entry belongs to this connection.
		new AlertDialog.Builder(this).setTitle("请选择").setItems(new String[] { "添加应用", "添加网页" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AppActivity.this,
								which == 0 ? GetApplicationActivity.class : ManageAppActivity.class);
						intent.putExtra("Parent_Id", parentId);
						startActivity(intent);
					}
				}).show();
	}

	private void openApplication(AppInfo app) {
		Intent intent;
		// Type 1 is an installed app started by its package name; any other type treats the
		// package name field as a URL and opens it in the built-in browser activity.
		if (app.getAppType() == 1) {
			intent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// getLaunchIntentForPackage returns null when the package is not installed or has no
			// launcher activity.
			if (intent == null) {
				showToast(this, "无法打开应用");
				return;
			}
		} else {
			intent = new Intent(this, org.zirco.ui.activities.MainActivity.class);
			intent.setData(Uri.parse(app.getPackageName()));
		}
		startActivity(intent);
	}

	private void showAppMenu(final AppInfo app) {
		new AlertDialog.Builder(this).setTitle("请选择").setItems(R.array.local_activity_pop_menu,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 1 deletes the row and reloads at once. Item 0 edits only web pages
						// (type 0): it passes the stored id, name and URL so the form opens
						// prefilled. For an installed app, item 0 does nothing.
						if (which == 1) {
							DbManager.getInstance(AppActivity.this).deleteApplication(app.getId());
							loadApplications();
						} else if (app.getAppType() == 0) {
							Intent intent = new Intent(AppActivity.this, ManageAppActivity.class);
							intent.putExtra("Parent_Id", parentId);
							intent.putExtra("Web_AppId", app.getId());
							intent.putExtra("Web_AppName", app.getAppName());
							intent.putExtra("Web_AppUrl", app.getPackageName());
							startActivity(intent);
						}
					}
				}).show();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_APP:
				// arg1 must still be a valid index into applications when the message is handled.
				openApplication(applications.get(msg.arg1));
				break;
			case MSG_APP_MENU:
				showAppMenu(applications.get(msg.arg1));
				break;
			default:
				break;
			}
		}
	};
}
