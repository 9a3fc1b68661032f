/*
 * Starts ProxySettingExService when a broadcast arrives whose action equals ACTION_SHUTDOWN, and
 * ignores any other action.
 */
package com.velrolor.ntls.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutDownProxyBroadcast extends BroadcastReceiver {

	public static final String ACTION_SHUTDOWN="android.nisc.ntls.shutdown.aciton";  

	@Override
	public void onReceive(Context mContext, Intent intent) {
		System.out.println("121222222222222");
		// The intent's action is compared against the constant declared above.
		if(intent.getAction().equals(ShutDownProxyBroadcast.ACTION_SHUTDOWN)){
			Intent mIntent = new Intent(mContext, ProxySettingExService.class);
			mContext.startService(mIntent);
		}
	}
}
