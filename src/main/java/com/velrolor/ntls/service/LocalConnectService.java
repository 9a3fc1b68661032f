/*
 * Opens and closes tunnel handles on a background thread, saves the result through DbManager and
 * reports it to a listening screen. A caller binds through LocalConnectBinder, sets the
 * LocalConnectData, then calls connect or disconnect; each call sets the mode flags and starts a
 * new thread whose run makes one pass. A connect picks one of three engine calls from the data's
 * server and router mode, stores the handle as a string, publishes the data as
 * NtlsApplication.localConnectData and persists it. Outcomes go to handler, which forwards them to
 * the first listener whose class name contains LocalListFragment.
 */
package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.api.ApiException;
import com.velrolor.data.LocalConnectData;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.dao.TuneConnectListener;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

import unnamed.DbManager;

/**
 * Responsible for connecting/disconnecting to tunnels.
 *
 */
public class LocalConnectService extends Service implements TuneConnectListener, Runnable {
	private static final int MSG_CONNECT_SUCCESS = 1;
	private static final int MSG_DISCONNECT_SUCCESS = 2;
	private static final int MSG_ERROR = 3;
	private SecurityEngineCaller connector;
	private DbManager dataStore;
	/**
	 * Set by setConnectData before connect or disconnect; run reads its fields and writes its
	 * handle with no null check.
	 */
	private LocalConnectData connectData;
	private Logger logger = Logger.getInstance();
	private boolean running = false;
	private boolean connecting = false;
	private boolean disconnecting = false;
	private boolean stopRequested = false;
	public LocalConnectBinder binder = new LocalConnectBinder();
	/**
	 * Static, so all instances share one list and shutdown on any of them empties it.
	 */
	private static ArrayList<NiscFragmentInterface> listeners = new ArrayList<>();

	private void initConnector() {
		connector = SecurityEngineCaller.getInstance();
		dataStore = DbManager.getInstance(getBaseContext());
		running = false;
	}

	@Override
	public void run() {
		logger.debug("encrypt thread run");
		while (running) {
			long handle;
			try {
				if (connecting) {
					// A null server selects the address path driven by ip, port, algorithm, key
					// and protocol; a non-null server is resolved by identity instead.
					if (connectData.getServer() == null) {
						boolean zip = false;
						// Integer.valueOf throws NumberFormatException for a non-numeric port, and
						// the catch below handles only ApiException.
						int port = Integer.valueOf(connectData.getPort());
						// Compression is on only when getZip is exactly 1; 0, 2 or any other value
						// leaves it off.
						if (connectData.getZip() == 1)
							zip = true;
						// Router mode 1 uses createToVpn; any other mode calls connect with the
						// same arguments.
						if (connectData.getRouterMode() == 1) {
							handle = connector.createToVpn(connectData.getIp(), port, connectData.getServer(),
									connectData.getPalg(), zip, connectData.getPkey(), connectData.getProtocol());
						} else {
							handle = connector.connect(connectData.getIp(), port, connectData.getServer(),
									connectData.getPalg(), zip, connectData.getPkey(), connectData.getProtocol());
						}
					} else {
						handle = connector.getIdentityHandle(connectData.getServer());
					}
					// Kept as a string, so handle 42 is stored as "42" and later parsed back by
					// the disconnect branch.
					connectData.setHandle(String.valueOf(handle));
					System.out.println("handle:" + connectData.getHandle());
					NtlsApplication.localConnectData = connectData;
					// A result of -1 suppresses the success message, but the handle and the shared
					// data are already set either way.
					int id = dataStore.updateConnect(connectData);
					System.out.println("更新成功");
					if (id != -1) {
						Message msg = handler.obtainMessage(MSG_CONNECT_SUCCESS);
						// arg1 carries the record id, which handler passes to refreshView after
						// the command string.
						msg.arg1 = connectData.getId();
						handler.sendMessage(msg);
					}
				} else if (disconnecting) {
					// A null handle, as left by an earlier disconnect, makes Integer.valueOf throw
					// NumberFormatException.
					int disconnectHandle = Integer.valueOf(connectData.getHandle());
					// Engine errors on close are caught here so the shared data is still cleared
					// and the record still saved.
					try {
						if (connectData.getRouterMode() == 1)
							connector.disconnectVpn(disconnectHandle);
						else
							connector.closeHandle(disconnectHandle);
					} catch (ApiException e) {
						e.printStackTrace();
					}
					NtlsApplication.localConnectData = null;
					// The disconnect branch saves a null handle, while the error branch below
					// saves "0".
					connectData.setHandle(null);
					if (dataStore.updateConnect(connectData) != -1) {
						handler.sendEmptyMessage(MSG_DISCONNECT_SUCCESS);
					}
				}
			} catch (ApiException e) {
				// Errors from the connect calls land here: the record is saved with handle "0" and
				// the message text goes to the screen.
				e.getStackTrace();
				connectData.setHandle("0");
				System.out.println("SecEngineException");
				dataStore.updateConnect(connectData);
				Message msg = handler.obtainMessage(MSG_ERROR);
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
			}
			// Clearing the flag ends the loop after this single pass.
			running = false;
		}
	}

	// add activity listener
	public void addListener(NiscFragmentInterface listener) {
		listeners.add(listener);
	}

	// remove activity listener
	public void removeListener(NiscFragmentInterface listener) {
		listeners.remove(listener);
	}

	/**
	 * First listener whose class name contains str, or null when none does.
	 */
	public NiscFragmentInterface findListener(String str) {
		for (NiscFragmentInterface listener : listeners) {
			String name = listener.getClass().getName();
			int i = name.indexOf(str);
			if (i >= 0)
				return listener;
		}
		return null;
	}

	/**
	 * No Looper argument, so it runs on the thread that built the service and refreshView is
	 * called there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NiscFragmentInterface mNiscFragmentInterface = findListener("LocalListFragment");
			switch (msg.what) {
				case MSG_CONNECT_SUCCESS:
					logger.debug("CONNECT_SUCCESS");
					if (mNiscFragmentInterface != null) {
						mNiscFragmentInterface.refreshView("connect_success_refresh_list", msg.arg1);
					}
					break;
				case MSG_DISCONNECT_SUCCESS:
					logger.debug("DISCONNECT_SUCCESS");
					if (mNiscFragmentInterface != null) {
						mNiscFragmentInterface.refreshView("disconnect_success_refresh_list");
					}
					break;
				case MSG_ERROR:
					logger.debug("CONTROL_FAILE");
					if (mNiscFragmentInterface != null) {
						mNiscFragmentInterface.refreshView("show_error", msg.obj);
					}

					break;

			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("onCreate");
		initConnector();
		running = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind");
		return binder;
	}

	public void setConnectData(LocalConnectData connectData) {
		logger.debug("getDatas");
		this.connectData = connectData;
	}

	public class LocalConnectBinder extends Binder {
		public LocalConnectService getService() {
			return LocalConnectService.this;
		}
	}

	/**
	 * Empties the shared listener list, clears the loop flag and stops the service.
	 */
	public void shutdown() {
		logger.debug("stopService");
		listeners.clear();
		running = false;
		if (stopRequested)
			stopRequested = false;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shutdown();
	}

	@Override
	public void connect() {
		logger.debug("ConectNtls");
		// Flags are set before the thread starts; every call starts another thread over the same
		// connectData.
		connecting = true;
		disconnecting = false;
		running = true;
		new Thread(this).start();
	}

	public void disconnect() {
		logger.debug("DisConectNtls");
		connecting = false;
		disconnecting = true;
		running = true;
		new Thread(this).start();
	}

}
