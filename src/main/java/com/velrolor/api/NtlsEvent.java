package com.velrolor.api;

import com.velrolor.data.LocalConnectData;
import com.velrolor.data.TuneConnectData;
import com.velrolor.fragment.LocalListFragment;
import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.dao.NiscFragmentInterface;

import java.util.ArrayList;

/**
 * 隧道断开事件：清除断开的连接并通知各界面
 */
public class NtlsEvent {

	public static void ntlsBroken(int type, int handle) {
		String brokenHandle = String.valueOf(handle);
		LocalConnectData localData = NtlsApplication.localConnectData;
		TuneConnectData tuneData = NtlsApplication.tuneConnectData;
		if (localData != null && brokenHandle.equals(localData.getHandle())) {
			NtlsApplication.localConnectData = null;
		} else {
			localData = null;
		}
		if (tuneData != null && brokenHandle.equals(tuneData.getHandle())) {
			NtlsApplication.tuneConnectData = null;
		} else {
			tuneData = null;
		}
		if (NtlsApplication.friendBean != null && NtlsApplication.friendBean.getFriendHandle() == handle) {
			NtlsApplication.friendBean = null;
		}
		for (NiscFragmentInterface listener : new ArrayList<NiscFragmentInterface>(NtlsApplication.fragmentListeners)) {
			listener.ConnectInterrupt();
			if (listener instanceof LocalListFragment && localData != null) {
				listener.reConnect(localData);
			} else if (listener instanceof LocalTuneFragment && tuneData != null) {
				listener.reConnect(tuneData);
			}
		}
	}
}
