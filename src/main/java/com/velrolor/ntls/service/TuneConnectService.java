/*
 * Opens and closes a VPN tunnel for one TuneConnectData entry through the shared
 * SecurityEngineCaller, off the UI thread, and reports the outcome to a registered
 * LocalTuneFragment. Callers must first pass the entry to setConnectData. connect or disconnect
 * then sets the matching flag and starts a thread whose run performs one action and stops. On
 * success the entry's handle is saved through DbManager and mirrored in
 * NtlsApplication.tuneConnectData. Results travel through a Handler created with the service, and
 * listeners are kept in a static list that stop clears.
 */
package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.api.ApiException;
import com.velrolor.data.TuneConnectData;
import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.dao.TuneConnectListener;
import com.velrolor.tools.Logger;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.DbManager;

/**
 * VPN 远程连接服务和去连接服务
 */
public class TuneConnectService extends Service implements TuneConnectListener, Runnable {
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_DISCONNECT_SUCCESS = 2;
	private static final int MSG_CONTROL_FAILED = 3;
	private Logger log = Logger.getInstance();
	private static ArrayList<NiscFragmentInterface> listeners = new ArrayList<NiscFragmentInterface>();
	private TuneConnectData connectData;
	private SecurityEngineCaller ntlsClient;
	private DbManager dataStore;
	private boolean running = false;
	private boolean connectRequested = false;
	private boolean disconnectRequested = false;
	private boolean vpnStarted = false;
    public LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public TuneConnectService getService() {
            return TuneConnectService.this;
        }
    }
    
	private void initialize() {
		ntlsClient = SecurityEngineCaller.getInstance();
		dataStore = DbManager.getInstance(getBaseContext());
		running = false;
	}

	@Override
	public void run() {
        log.info("encrypt thread run");
		// running is cleared after a single pass, so each started thread performs exactly one
		// connect or disconnect.
		while (running) {
			if (connectRequested) {
				doConnect();
			} else if (disconnectRequested) {
				System.out.println("开始断开");
				doDisconnect();
				System.out.println("结束断开");
			}
			running = false;
		}
	}
	
	private void doConnect() {
		Intent intent = new Intent(this, OpenVpnService.class);
        startService(intent);
        try {
			// The stored port text is parsed with Integer.valueOf, and only ApiException is caught
			// below.
			ntlsClient.openVpn(connectData.getPkey(), connectData.getIp(), Integer.valueOf(connectData.getPort()));
			// The handle the engine assigned is kept on the entry, so doDisconnect can later close
			// this same tunnel.
			connectData.setHandle(String.valueOf(ntlsClient.connectHandle));
			NtlsApplication.tuneConnectData = connectData;
			// Success is reported only when the database update does not return -1. arg1 carries
			// the entry id so the fragment can refresh that row.
			if (dataStore.updateTuneConnect(connectData) != -1) {
				Message msg = handler.obtainMessage(MSG_CONNECT_SUCCESS);
				msg.arg1 = connectData.getId();
		        handler.sendMessage(msg);
			}
		} catch (ApiException ex) {
			ex.printStackTrace();
			handler.obtainMessage(MSG_CONTROL_FAILED, ex.getMessage()).sendToTarget();
		}
	}
	
	private void doDisconnect() {
		try {
			// This step needs a handle saved by an earlier doConnect on the same entry. Afterwards
			// the handle is cleared and the global reference is reset.
			ntlsClient.disconnectVpn(Integer.valueOf(connectData.getHandle()));
			NtlsApplication.tuneConnectData = null;
			connectData.setHandle(null);
			if (dataStore.updateTuneConnect(connectData) != -1) {
				handler.sendEmptyMessage(MSG_DISCONNECT_SUCCESS);
			}
		} catch (ApiException ex) {
			ex.printStackTrace();
			handler.obtainMessage(MSG_CONTROL_FAILED, ex.getMessage()).sendToTarget();
		}
	}

	public void addListener(NiscFragmentInterface listener) {
		listeners.add(listener);
	}
	
	public void removeListener(NiscFragmentInterface listener) {
		listeners.remove(listener);
	}
	
    /**
     * Returns the first registered listener whose class name contains name, or null.
     */
    public NiscFragmentInterface findListener(String name) {
    	NiscFragmentInterface listener = null;
        Iterator<NiscFragmentInterface> iterator = listeners.iterator();
        while (iterator.hasNext()) {
        	listener = iterator.next();
            if (listener.getClass().getName().indexOf(name) >= 0) {
                return listener;
            }
        }
        return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        log.info("onCreate");
		initialize();
		running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");
        return binder;
    }
    
    /**
     * 保存当前要操作的连接信息
     */
	public void setConnectData(TuneConnectData newConnectData) {
        log.info("getDatas");
		this.connectData = newConnectData;
	}

    public void stop() {
    	log.info("stopService");
    	listeners.clear();
    	running = false;
    	if (vpnStarted) {
			vpnStarted = false;
    	}
    	stopSelf();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
    }
	
	/**
	 * Setting one flag and clearing the other decides which branch run takes.
	 */
	@Override
	public void connect() {
		log.info("ConectNtls");
	    connectRequested = true;
	    disconnectRequested = false;
	    running = true;
    	new Thread(this).start();
	}
	
	public void disconnect() {
		log.info("DisConectNtls");
	    connectRequested = false;
	    disconnectRequested = true;
	    running = true;
    	new Thread(this).start();
	}
	
    /**
     * Failures pass the exception message in obj, which the fragment receives under the show_error
     * key.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	LocalTuneFragment mNiscFragmentInterface = (LocalTuneFragment)findListener("LocalTuneFragment");
        	switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                	log.info("CONNECT_SUCCESS");
            		if (mNiscFragmentInterface != null) {
                		mNiscFragmentInterface.refreshView("connect_success_refresh_list", msg.arg1);
                	}
            		break;
                case MSG_DISCONNECT_SUCCESS:
                	log.info("DISCONNECT_SUCCESS");
            		if (mNiscFragmentInterface != null) {
                		mNiscFragmentInterface.refreshView("disconnect_success_refresh_list");
                	}
            		break;
				case MSG_CONTROL_FAILED:
					log.info("CONTROL_FAILE");
					if (mNiscFragmentInterface != null) {
                		mNiscFragmentInterface.refreshView("show_error", msg.obj);
                	}
					break;
            }
        }
    };

}
