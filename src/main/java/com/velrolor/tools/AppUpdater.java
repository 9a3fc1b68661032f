/*
 * Asks a server for the newest version code and offers a download link when it is higher than the
 * installed one. checkForUpdate posts on a background thread and passes the response to handler,
 * which splits "version;url", compares it with versionCode and shows a dialog or, when
 * reportLatest is set, a toast. The no-argument Handler binds to the looper of the thread that
 * builds the AppUpdater, so it must be built on a looper thread such as the UI thread.
 */
package com.velrolor.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import unnamed.MessageToast;

/**
 * 向服务器查询最新版本 (应答为 "版本号;下载地址")，有新版本时提示下载
 */
public class AppUpdater {

	private static final String VERSION_URL = "https://www.service-portal.example/version.do";
	private Context context;
	private boolean reportLatest;

	public AppUpdater(Context context, boolean reportLatest) {
		this.context = context;
		this.reportLatest = reportLatest;
	}

	public void checkForUpdate() {
		new Thread() {
			@Override
			public void run() {
				// HttpUtil.post returns "" on failure, so msg.obj is never null; an empty answer
				// fails to parse and is reported as a failed check.
				String result = HttpUtil.post(VERSION_URL, "method=getVersion");
				handler.obtainMessage(0, result).sendToTarget();
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[] parts = ((String) msg.obj).split(";");
			int newest;
			try {
				newest = Integer.parseInt(parts[0].trim());
			} catch (NumberFormatException e) {
				if (reportLatest) {
					new MessageToast(context, "检查更新失败");
				}
				return;
			}
			if (newest > getVersionCode() && parts.length > 1) {
				showUpdateDialog(parts[1].trim());
			} else if (reportLatest) {
				new MessageToast(context, "当前已是最新版本");
			}
		}
	};

	private int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any positive server version look newer.
			return 0;
		}
	}

	private void showUpdateDialog(final String url) {
		new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("是否下载新版本?")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("取消", null).show();
	}
}
