/*
 * Builds, on a background thread, the list of installed non-system apps other than this app
 * itself, and delivers it to an ApplicationListCallback on the UI thread. fetch stores the context
 * and callback before execute. loadApplications fills the applications field and returns null.
 * deliverApplications ignores its argument and passes that field instead.
 */
package com.velrolor.ntls.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velrolor.data.AppInfo;
import com.velrolor.tools.Logger;

import java.util.ArrayList;
import java.util.List;

public class GetApplicationsTask extends AsyncTask {
	
	private Logger log = Logger.getInstance();
	private ApplicationListCallback callback;
	private ArrayList<AppInfo> applications;
	private Context context;
	
	@Override
	protected Object doInBackground(Object... args) {
		return loadApplications((Integer[]) args);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverApplications((String) result);
	}

	protected String loadApplications(Integer... args) {
        log.info("getApplication");
		PackageManager mPackageManager = context.getPackageManager();
		// GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data.
		List<PackageInfo> packageInfos = mPackageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		applications = new ArrayList<AppInfo>();
		for (PackageInfo packs : packageInfos) {
			// Packages carrying FLAG_SYSTEM are skipped, and icon and label loading happen here,
			// off the UI thread.
			if ((packs.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				AppInfo mApplicationData = new AppInfo();
				mApplicationData.setIcon(packs.applicationInfo.loadIcon(mPackageManager));
				mApplicationData.setAppName(packs.applicationInfo.loadLabel(mPackageManager).toString());
				mApplicationData.setPackageName(packs.packageName);
				// This app's own package is excluded by comparing against the context's package
				// name.
				if (!mApplicationData.getPackageName().equals(context.getPackageName())) {
					applications.add(mApplicationData);
				}
	        }
		}
		return null;
	}

	protected void deliverApplications(String result) {
		callback.onApplicationsLoaded(applications);
	}

	public void fetch(Context ctx, ApplicationListCallback applicationListCallback) {
		callback = applicationListCallback;
		context = ctx;
		execute(new Integer[0]);
	}

	public interface ApplicationListCallback {
		void onApplicationsLoaded(ArrayList<AppInfo> applications);
	}

}
