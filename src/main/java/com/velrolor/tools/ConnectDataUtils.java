/*
 * Static helpers for connection data: password encryption through the security engine, parsing and
 * building IpConfig route lists, an ip-to-number conversion, a saved flag for whether connection
 * data was added, and importing the saved binder address as a local connection. The methods share
 * no state except the SharedPreferences files they read or write.
 */
package com.velrolor.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.velrolor.VpnTunnelManager;
import com.velrolor.api.ApiException;
import com.velrolor.data.IpConfig;
import com.velrolor.data.LocalConnectData;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;

import unnamed.DbManager;

public class ConnectDataUtils {

	private static final int SALT_LENGTH = 8;
	private static final int IV_LENGTH = 16;
	private static final int ITERATIONS = 1000;

	/**
	 * 用口令加密字符串 (引擎的口令加密)，返回 Base64(盐 + 初始化向量 + 密文)
	 */
	public static String encryptMessage(String message, String key) throws ApiException {
		try {
			byte[] passwd = key.getBytes("UTF-8");
			byte[] inData = message.getBytes("UTF-8");
			byte[] salt = new byte[SALT_LENGTH];
			byte[] iv = new byte[IV_LENGTH];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			// The output buffer allows the input length plus two IV lengths; for a 10-byte message
			// it is 42 bytes.
			byte[] outData = new byte[inData.length + 2 * IV_LENGTH];
			// outLen carries the buffer capacity into the call, and its value afterwards is read
			// as the ciphertext length.
			int[] outLen = { outData.length };
			SecurityEngineCaller.getInstance().encryptData(passwd, passwd.length, salt, SALT_LENGTH, ITERATIONS, 0,
					iv, IV_LENGTH, outData, outLen, inData, inData.length);
			// The result is salt, then IV, then ciphertext. A reader takes 8 salt bytes, then 16
			// IV bytes, and treats the rest as ciphertext.
			byte[] result = new byte[SALT_LENGTH + IV_LENGTH + outLen[0]];
			System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
			System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
			System.arraycopy(outData, 0, result, SALT_LENGTH + IV_LENGTH, outLen[0]);
			return Base64.encodeToString(result, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解析路由列表，每行为 "类型 IP 掩码"，行间以 \r\n 分隔
	 */
	public static ArrayList<IpConfig> parseRouterList(String routers) {
		if (routers == null) {
			return null;
		}
		ArrayList<IpConfig> list = new ArrayList<IpConfig>();
		for (String line : routers.split("\r\n")) {
			// Fields may be separated by any whitespace. Lines with fewer than three fields are
			// skipped, extra fields are ignored, and a non-numeric type throws
			// NumberFormatException.
			String[] parts = line.trim().split("\\s+");
			if (parts.length >= 3) {
				IpConfig config = new IpConfig();
				config.setType(Integer.parseInt(parts[0]));
				config.setIp(parts[1]);
				config.setMask(parts[2]);
				list.add(config);
			}
		}
		return list;
	}

	/**
	 * 代替默认路由的路由表：每个首段一条 /8 路由，跳过本机回环和服务器所在的首段
	 */
	public static ArrayList<IpConfig> buildRouterList(String serverIp) {
		String serverFirst = serverIp.split("\\.")[0];
		ArrayList<IpConfig> list = new ArrayList<IpConfig>();
		for (int i = 1; i < 224; i++) {
			if (i == 127 || String.valueOf(i).equals(serverFirst)) {
				continue;
			}
			IpConfig config = new IpConfig();
			config.setType(1);
			config.setIp(i + ".0.0.0");
			config.setMask("255.0.0.0");
			list.add(config);
		}
		return list;
	}

	public static long ipToLong(String ip) {
		return VpnTunnelManager.getInstance().ipToLong(ip);
	}

	public static boolean isConnectDataAdded(Context context) {
		return getPreferences(context).getBoolean("connect_data_added", false);
	}

	public static void setConnectDataAdded(Context context, boolean added) {
		// commit writes synchronously, so the flag is stored by the time this returns.
		getPreferences(context).edit().putBoolean("connect_data_added", added).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("prefrence_connect_data", Context.MODE_PRIVATE);
	}

	/**
	 * 导入服务器的连接配置 (Binder 地址和端口) 为一条本地连接
	 */
	public static void importServerConfig(Context context, String pkey) {
		SharedPreferences binder = context.getSharedPreferences("prefrence_binder_info", Context.MODE_PRIVATE);
		LocalConnectData data = new LocalConnectData();
		data.setConnectsName("服务器");
		data.setIp(binder.getString("prefrence_binder_address", null));
		// A missing address stays null, while a missing port becomes "0".
		data.setPort(binder.getString("prefrence_binder_port", "0"));
		data.setPkey(pkey);
		DbManager.getInstance(context).insertConnect(data);
	}
}
