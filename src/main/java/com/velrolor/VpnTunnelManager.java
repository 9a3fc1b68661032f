/*
 * Wraps the inherited engine in a lazily created singleton that forwards tunnel, server-connection
 * and configuration calls to it. Calls that can fail with SecurityEngineException rewrap its
 * status in an ApiException, log it under a per-operation tag and rethrow it; the others return
 * the engine's int or String result unchanged. createTunnel and connectNtlsServer store their
 * result in the shared handle field, which getHandle and checkProbeNatType return later.
 * closeTunnel and disconnectNtlsServer take a handle argument rather than reading that field.
 * prepareVpn, parseRouteList and ipToLong are local helpers that do not touch the engine.
 */
package com.velrolor;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velrolor.api.ApiException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class VpnTunnelManager extends SecurityEngineParent {
	public static final int DEFAULT_FLAGS = -536733551;

	/**
	 * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
	 * object published by another thread.
	 */
	private static volatile VpnTunnelManager instance;
	private ParcelFileDescriptor tunInterface = null;
	private VpnService.Builder vpnBuilder = null;
	private VpnService vpnService;
	/**
	 * Holds the last result of createTunnel or connectNtlsServer and stays 0 until one of them
	 * succeeds.
	 */
	private long handle;

	private VpnTunnelManager() {
	}

	public long getHandle() {
		return handle;
	}

	/**
	 * Returns null without calling the engine when userInfo or engine is null; otherwise it
	 * returns the engine's result or throws an ApiException carrying the engine's status.
	 */
	public String loginWithChap(String userInfo) throws ApiException {
		String returnChar = null;
		if (userInfo != null && engine != null) {
			try {
				// Calculate the Chap information
				returnChar = engine.l(userInfo);
			} catch (SecurityEngineException mSecEngineException) {
				int ret = mSecEngineException.getStatus();
				ApiException mEngineException = new ApiException(ret);
				Log.e(TAG, "LoginSystemWithChap", mEngineException);
				throw mEngineException;
			}
		}

		return returnChar;
	}

	public static VpnTunnelManager getInstance() {
		// The outer check skips the lock once the instance exists, and the inner check stops two
		// threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (VpnTunnelManager.class) {
				if (instance == null)
					instance = new VpnTunnelManager();
			}
		}
		return instance;
	}
	
	public void setBinderAddress(String binderAddress){
		engine.b(13, binderAddress);
	}
	
	public void setBinderPort(int binderPort){
		engine.c(14, binderPort);
	}

	public long checkProbeNatType() throws ApiException {
		try {

			// The engine call's result is not used, so this method returns whatever handle was
			// stored last, which is 0 if no tunnel or server connection was made.
			this.engine.c();

		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "CheckProbeNatType", mEngineException);
			throw mEngineException;
		}

		return handle;
	}

	public String getFriendList() throws ApiException {
		byte[] outBuf = new byte[65535];
		// outLen[0] starts at the buffer capacity and is read back after the call as the number of
		// bytes to decode.
		int[] outLen = { 65535 };
		String friendList = null;
		try {
			this.engine.a(1, "", outBuf, outLen);
		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "findFriendsList", mEngineException);
			throw mEngineException;
		}

		try {
			friendList = new String(outBuf, 0, outLen[0], "UTF8");
		} catch (UnsupportedEncodingException e1) {
			// If the UTF-8 charset name is rejected, decoding falls back to gb2312; if that also
			// fails, friendList stays null and null is returned.
			try {
				friendList = new String(outBuf, 0, outLen[0], "gb2312");
			} catch (UnsupportedEncodingException e2) {
				e2.getStackTrace();
			}
		}
		return friendList;
	}

	public long createTunnel(String serverIP) throws ApiException {
		try {
			// The field is assigned only after the engine call returns, so a thrown exception
			// leaves the previous handle in place.
			handle = this.engine.c(serverIP);

		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "CreateTunnel", mEngineException);
			throw mEngineException;
		}
		return handle;
	}

	public long connectNtlsServer(String serverAddress, int typeAndPort,
			String serverCommonName, int alg, boolean needChap, String userID,
			int encryptType) throws ApiException {
		try {
			handle = this.engine.a(CryptoConstants.KIND_4, serverAddress,
					typeAndPort, serverCommonName, alg, needChap, userID,
					encryptType);

		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "ConnectNTLSServerEx", mEngineException);
			throw mEngineException;
		}

		return handle;
	}

	public int connectVpn(String vpnAddress, int flag) {

		return engine.b(vpnAddress, flag);
	}

	public int getAppStatus(String appIds) {

		return engine.n(appIds);
	}

	public int getProxyStatus(int proxyHandle) {

		return engine.c((long) proxyHandle);
	}

	/**
	 * Shut down the establishment of the tunnel
	 */
	public void closeTunnel(long handle) throws ApiException {
		try {
			this.engine.a(handle);
		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "CloseTunnel", mEngineException);
			throw mEngineException;
		}
	}

	/**
	 * According to the handle, disconnect from the server
	 */
	public void disconnectNtlsServer(long handle) throws ApiException {
		try {
			this.engine.a(CryptoConstants.KIND_4, handle);
		} catch (SecurityEngineException mSecEngineException) {
			int ret = mSecEngineException.getStatus();
			ApiException mEngineException = new ApiException(ret);
			Log.e(TAG, "DisconnectNTLSServer", mEngineException);
			throw mEngineException;
		}
	}

	/**
	 * Obtain information from the environment variable space
	 * 
	 * @param type
	 * @return attributeID
	 */
	public String getAttribute(int type) {

		return this.engine.d(type);
	}

	public boolean prepareVpn(Activity mActivity, int requestCode) {
		boolean returnValue = false;
		// VpnService.prepare returns null when the app is already prepared, in which case false is
		// returned and no activity is started. Otherwise the consent screen is launched and its
		// outcome arrives in onActivityResult under requestCode.
		Intent mIntent = VpnService.prepare(mActivity);
		if (mIntent != null) {
			returnValue = true;
			mActivity.stopService(mIntent);
			mActivity.startActivityForResult(mIntent, requestCode);

		}
		return returnValue;
	}

	private ArrayList<RouteEntry> parseRouteList(String str) {

		// Null text, or text with no CRLF, yields null rather than an empty list.
		if (str != null && str.contains("\r\n")) {
			ArrayList<RouteEntry> mRouteEntryList = new ArrayList<RouteEntry>();
			String[] addressList = str.split("\r\n");
			String[] address = null;
			RouteEntry mRouterObj = null;
			for (int i = 0; i < addressList.length; i++) {
				// Each line is split on single spaces, and its second and third fields become the
				// destination and the gateway.
				address = addressList[i].split(" ");
				// Only the first entry of each line is taken
				int j = 0;
				if (j < address.length) {
					mRouterObj = new RouteEntry();
					mRouterObj.destination = address[1];
					mRouterObj.gateway = address[2];
					mRouteEntryList.add(mRouterObj);

				}
			}
			return mRouteEntryList;
		}

		return null;
	}

	/**
	 * Packs a dotted IPv4 string into an unsigned 32-bit value held in a long, with the first
	 * octet highest. Input with fewer than three dots makes a substring call throw, and a
	 * non-numeric part makes parseLong throw NumberFormatException.
	 */
	public long ipToLong(String strIP) {
		long[] ip = new long[4];
		// 先找到IP地址字符串中.的位置
		int position1 = strIP.indexOf(".");
		int position2 = strIP.indexOf(".", position1 + 1);
		int position3 = strIP.indexOf(".", position2 + 1);
		// 将每个.之间的字符串转换成整型
		ip[0] = Long.parseLong(strIP.substring(0, position1));
		ip[1] = Long.parseLong(strIP.substring(position1 + 1, position2));
		ip[2] = Long.parseLong(strIP.substring(position2 + 1, position3));
		ip[3] = Long.parseLong(strIP.substring(position3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	/**
	 * As a non-static inner class, each entry keeps a reference to the enclosing manager.
	 * parseRouteList fills both fields with raw strings.
	 */
	public class RouteEntry {
		public String destination;

		public String gateway;
	}

}
