/*
 * Base activity shared by the app's screens, with helpers for network checks, toasts,
 * SharedPreferences access, saved-login lookup, a stored cipher key and double-back exit.
 * getAccountList asks SecurityEngineCaller for device info, splits it on semicolons into the
 * static deviceInfoParts, and returns the bound account ids with the saved login id moved to the
 * front. Instance helpers that use the context field or getSharedPreferences need onCreate to have
 * run; the static ones take a Context instead.
 */
package com.velrolor.ntls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velrolor.api.ApiException;
import com.velrolor.ntls.service.ProxySettingTask;
import com.velrolor.ntls.service.SecurityEngineCaller;
import com.velrolor.tools.KeyCipher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import unnamed.ExitCleaner;
import unnamed.MessageToast;

public class CommondActivity extends Activity {

	private Context context;
	/**
	 * Filled by getAccountList; it holds the single entry emptyMarker when no account is bound.
	 */
	protected String[] accountIds;
	// last back press time
	private static long lastBackPressTime;
	public static String emptyMarker = "EMPTY";
	/**
	 * Written by hasDevicePrivateKey and read by getAccountList, so it only stays current when the
	 * two run in that order.
	 */
	protected static String[] deviceInfoParts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	/**
	 * True only when there is an active network that reports both available and connected.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		boolean bAvailable = false;

		if (connectivityManager != null && activeNetInfo != null
				&& activeNetInfo.isAvailable()
				&& activeNetInfo.isConnected()) {
			bAvailable = true;
		}

		return (bAvailable);
	}
	/**
	 * 判断网络服务是否在网络可用。
	 * 
	 * @return TRUE 可用；FALSE 不可用。
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		boolean bAvailable = false;

		if (connectivityManager != null && activeNetInfo != null
				&& activeNetInfo.isAvailable()
				&& activeNetInfo.isConnected()) {
			bAvailable = true;
		}

		return (bAvailable);
	}

	// 定义我的显示Toast方法
	public static void showToast(Context context, String msg) {
		new MessageToast(context, msg);
	}

	/**
	 * 保存按文件名保存数据
	 * 
	 * @param preference
	 * @param maps
	 */
	public void savePreferences(String preference, Map<String, String> maps) {
		SharedPreferences sharedPreferences = getSharedPreferences(preference,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (String key : maps.keySet()) {
			editor.putString(key, maps.get(key));
		}
		// Android applies an editor's clear() before its puts when committing, so the file ends up
		// holding exactly the entries in maps and any other keys are dropped.
		editor.clear().commit();
	}

	/**
	 * 按文件名根据key读取数据
	 * 
	 * @param preference
	 * @param key
	 */
	public Map<String, String> loadPreferences(String preference,
			String... key) {
		SharedPreferences userInfoPreferences = getSharedPreferences(
				preference, Context.MODE_PRIVATE);
		Map<String, String> maps = new HashMap<String, String>();
		if (userInfoPreferences != null) {
			for (String str : key) {
				// Missing keys map to null rather than being left out, so callers get an entry for
				// every requested key.
				String obj = userInfoPreferences.getString(str, null);
				maps.put(str, obj);
			}
		} else {
			return null;
		}
		return maps;
	}

	/**
	 * 检查本机是否存在设备私钥
	 * 
	 * @return true表示当前设备私钥存在
	 */
	private boolean hasDevicePrivateKey() {
		String deviceAppInfo;
		boolean onlineLoginEnabled = false;
		try {
			deviceAppInfo = SecurityEngineCaller.getInstance().getDevicePrivateInfo();
			if (deviceAppInfo != null) {
				deviceInfoParts = deviceAppInfo.split(";");
				// The first field is read as a count, and any value below 1 means no key. A
				// non-numeric field throws NumberFormatException, which is not caught here.
				boolean hasKey = Integer.parseInt(deviceInfoParts[0]) < 1 ? false
						: true;
				if (!hasKey) {
					onlineLoginEnabled = false;
				} else {
					onlineLoginEnabled = true;
				}
			}
		} catch (ApiException e2) {
			// An ApiException from the engine is only logged and treated as no key.
			e2.printStackTrace();
		}

		return onlineLoginEnabled;
	}

	/**
	 * 获取本机已绑定的账户
	 */
	public String[] getAccountList() {
		// 获得账户
		accountIds = new String[1];
		// This is the result when no key exists or the account count is below 1.
		accountIds[0] = emptyMarker;
		if (hasDevicePrivateKey()) {
			// Field 2 gives the number of accounts and fields 3 onward hold the ids; for
			// "1;x;2;a;b" the result is {"a","b"}.
			int keyNum = Integer.parseInt(deviceInfoParts[2]);
			if (keyNum < 1) {
				accountIds[0] = emptyMarker;
			} else {
				accountIds = new String[keyNum];
				for (int i = 0; i < accountIds.length; i++) {
					accountIds[i] = deviceInfoParts[3 + i];
				}
			}
			HashMap<String, String> hashMap = getLoginInfo();
			if (hashMap != null) {
				// 将登录的账户置为首位
				String loginId = hashMap.get("prefrence_login_loginId");
				// Matching ignores case, and a match at index i is swapped with index 0. With ids
				// {"a","B"} and saved id "b", the result is {"B","a"}.
				for (int i = 0; i < accountIds.length; i++) {
					if (loginId != null
							&& accountIds[i].toLowerCase().equals(
									loginId.toLowerCase())) {
						String change = accountIds[i];
						accountIds[i] = accountIds[0];
						accountIds[0] = change;
					}
				}
			}
		}
		return accountIds;
	}

	/**
	 * 对保存文件密码进行加密
	 * 
	 * @param key
	 *            加密秘钥
	 * @param password
	 *            加密之前密码字符串
	 * @return 密文字符串
	 */
	public String encryptWithKey(SecretKey key, String password) {
		// Pairs with decryptWithStoredKey, which uses the key read by loadSecretKey.
		return KeyCipher.encrypt(key, password);
	}

	/**
	 * 使保存的加密文件生成秘钥进行解密
	 * 
	 * @param password
	 *            密文字符串
	 * @return 明文字符串
	 * @throws ClassNotFoundException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws StreamCorruptedException
	 */
	public String decryptWithStoredKey(String password)
			throws StreamCorruptedException, FileNotFoundException, IOException,
			ClassNotFoundException {
		return KeyCipher.decrypt(loadSecretKey(), password);
	}

	public SecretKey loadSecretKey() throws StreamCorruptedException,
			FileNotFoundException, IOException, ClassNotFoundException {
		// Reads one serialized SecretKey object from the key file; try-with-resources closes the
		// stream even when readObject throws.
		try (ObjectInputStream inputStream = new ObjectInputStream(
				new FileInputStream(KeyCipher.getKeyFile(context)))) {
			SecretKey key = (SecretKey) inputStream.readObject();
			return key;
		}
	}

	public static String getSavedLoginId(Context context) {
		// 读取用户信息
		SharedPreferences userInfoPreferences = context.getSharedPreferences(
				"prefrence_login_info", Context.MODE_PRIVATE);
		// Returns "" rather than null when no login id has been saved.
		String loginId = userInfoPreferences.getString(
				"prefrence_login_loginId", "");
		return loginId;
	}

	/**
	 * 返回登录时保存的用户名和密码
	 */
	public HashMap<String, String> getLoginInfo() {
		HashMap<String, String> loginMaps = new HashMap<String, String>();
		Map<String, String> maps1 = loadPreferences(
				"prefrence_login_info",
				"prefrence_login_loginId",
				"prefrence_login_loginPass");
		Map<String, String> maps2 = loadPreferences(
				"prefrence_login_auto_info",
				"prefrence_login_autologin");
		// Each value may be null when its key is absent from its preferences file.
		loginMaps.put("prefrence_login_loginId",
				maps1.get("prefrence_login_loginId"));
		loginMaps.put("prefrence_login_loginPass",
				maps1.get("prefrence_login_loginPass"));
		loginMaps.put("prefrence_login_autologin",
				maps2.get("prefrence_login_autologin"));
		return loginMaps;
	}

/**
 * 返回键双击退出程序
 * @param mContext
 */
	public static void exitOnDoubleBack(Context mContext) {
		// A press more than 2000 ms after the last one only shows the hint and records the time. A
		// press at 11500 ms after one at 10000 ms (1500 ms apart) exits.
		if ((System.currentTimeMillis() - lastBackPressTime) > 2 * 1000) {
			Toast.makeText(mContext, "再按一次返回退出程序", Toast.LENGTH_SHORT).show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			try {
				// 退出登录
				try {
					NtlsApplication.resetState();
					ExitCleaner.clean(mContext.getApplicationContext());
					ProxySettingTask proxyTask = new ProxySettingTask();
					proxyTask.start(mContext, ProxySettingTask.MODE_STOP, null, null, null,
							new ProxySettingTask.ProxySettingCallback() {
								@Override
								public void onProxyResult(boolean result, String info) {
									
								}
							});
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				SecurityEngineCaller.getInstance().logout();
			} catch (ApiException e) {
				e.printStackTrace();
			}
			// Runs even if logout threw, re-initialising SessionManager with the application
			// context.
			SessionManager.getInstance().init(mContext.getApplicationContext());
		}

	}

	/**
	 * 打开网页找回密码
	 */
	private void openFetchPasswordPage(Context mContext, String number) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://www.service-portal.example/wap/account/fetchPWD1.jsp?email=" + number));
		startActivity(myIntent);
	}

	public void showSampleDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Title");
		builder.setMessage("Message");
		
		builder.setPositiveButton("Button1", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//对话框上的确定按钮
				System.out.println("点击了对话框上的Button1");
			}
		});
		
		builder.setNeutralButton("Button2", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//对话框上的中立按钮
				System.out.println("点击了对话框上的Button2");
			}
		});

		builder.show();
	}
	@Override
		protected void onResume() {
			super.onResume();
			System.out.println("dddddddddddddddddddddddddddd");
			
		}
}
