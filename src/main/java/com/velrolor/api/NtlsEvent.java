/*
 * Handles a broken tunnel handle. ntlsBroken posts the work to the main thread and ignores its
 * type argument. broken then clears each global record holding that handle (local connection, VPN
 * connection, friend, engine connect handle) and notifies only the fragments whose connection
 * broke. The local and VPN list fragments are interrupted, refreshed and asked to reconnect with
 * the old record, while the friend browser is only interrupted.
 */
package com.velrolor.api;

import android.os.Handler;
import android.os.Looper;

import com.velrolor.data.LocalConnectData;
import com.velrolor.data.TuneConnectData;
import com.velrolor.fragment.FriendBrowserFragment;
import com.velrolor.fragment.LocalListFragment;
import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.SecurityEngineCaller;

import java.util.ArrayList;

/**
 * 隧道断开事件：在主线程清除断开的连接并通知该连接所在的界面
 */
public class NtlsEvent {

	public static void ntlsBroken(int type, final int handle) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				broken(handle);
			}
		});
	}

	private static void broken(int handle) {
		// Connection records store their handle as text, so they are compared with its decimal
		// string.
		String brokenHandle = String.valueOf(handle);
		LocalConnectData localData = NtlsApplication.localConnectData;
		TuneConnectData tuneData = NtlsApplication.tuneConnectData;
		boolean friendBroken = NtlsApplication.friendBean != null && NtlsApplication.friendBean.getFriendHandle() == handle;
		if (localData != null && brokenHandle.equals(localData.getHandle())) {
			NtlsApplication.localConnectData = null;
		} else {
			// Nulling the copies that don't match lets them act below as the "matched" flag. It
			// also still hands reConnect the record that was captured before the global was
			// cleared.
			localData = null;
		}
		if (tuneData != null && brokenHandle.equals(tuneData.getHandle())) {
			NtlsApplication.tuneConnectData = null;
		} else {
			tuneData = null;
		}
		if (friendBroken) {
			NtlsApplication.friendBean = null;
		}
		if (SecurityEngineCaller.getInstance().connectHandle == handle) {
			SecurityEngineCaller.getInstance().connectHandle = 0L;
		}
		// Iterating a copy keeps the loop valid if a callback changes the listener list.
		for (NiscFragmentInterface listener : new ArrayList<NiscFragmentInterface>(NtlsApplication.fragmentListeners)) {
			if (listener instanceof LocalListFragment && localData != null) {
				listener.ConnectInterrupt();
				listener.refreshView(LocalListFragment.ACTION_REFRESH_DATA, Long.valueOf(handle));
				listener.reConnect(localData);
			} else if (listener instanceof LocalTuneFragment && tuneData != null) {
				listener.ConnectInterrupt();
				listener.refreshView(LocalTuneFragment.KEY_REFRESH_DATA, Integer.valueOf(handle));
				listener.reConnect(tuneData);
			} else if (listener instanceof FriendBrowserFragment && friendBroken) {
				listener.ConnectInterrupt();
			}
		}
	}
}
