/*
 * Holds process-wide state. onCreate stores the application context and initializes the
 * SecurityEngineCaller singleton with this application. MainActivity later replaces appContext
 * with itself. Static fields hold the connection data, the fragment listener list and the flags
 * that resetState restores.
 */
package com.velrolor.ntls;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.velrolor.data.FriendBean;
import com.velrolor.data.LocalConnectData;
import com.velrolor.data.TuneConnectData;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.util.ArrayList;

import unnamed.MessageToast;

public class NtlsApplication extends Application{

	public static Context appContext;
	public static String appId = "YOUR_APP_ID";
	public static String rsaModulus = "YOUR_APP_KEY";
	public static final boolean DEBUG_MODE = true;
	
	public static final String[] transportProtocols = { "TCP", "UDP"};
    public static final String[] encryptionAlgorithms = { "AES128_CBC_HMAC_SHA1", "RC4X_HMAC_SHA1"};
    
    public static final int errorCodeOne = -536733551;
    public static final int errorCodeTwo = -536733496;
    
    /**
     * Starts with capacity 2 and is emptied by resetState.
     */
    public static ArrayList<NiscFragmentInterface> fragmentListeners = new ArrayList<NiscFragmentInterface>(2);

	public static LocalConnectData localConnectData = null;
	public static FriendBean friendBean = null;
	public static TuneConnectData tuneConnectData = null;
    
	public static boolean isAvailable = true;
	public static boolean canConnect = true;
	public static boolean resetConnectsOnLoad = true;
	
	public static boolean isDebugBuild = false;
   
    /**
     * Sets all three flags back to true and clears the listeners, local connection data and friend
     * data. tuneConnectData and isDebugBuild are left as they are.
     */
    public static void resetState() {
        isAvailable = true;
        fragmentListeners.clear();
        localConnectData = null;
        friendBean = null;
        canConnect = true;
        resetConnectsOnLoad = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext=getApplicationContext();
		SecurityEngineCaller.getInstance().init(this);
	}
	
	/**
	 * Uses whichever context was stored in appContext last.
	 */
	public static void showDisconnectedToast() {
		new MessageToast(appContext, "当前连接已经断开！");
	}
	
	/**
	 * 获得设备标识
	 */
	public static String getAndroidId() {
		// Reads ANDROID_ID through appContext, so appContext must already be set.
		return Settings.Secure.getString(appContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

}
