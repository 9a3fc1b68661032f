/*
 * Looks up and releases friend identity handles on a background thread and reports each outcome to
 * a listening screen. A caller binds through ServiceBinder, sets the FriendBean, then calls
 * connect or disconnect; each call sets the mode flags and starts a fresh thread whose run makes a
 * single pass. The worker posts a message code to handler, which forwards it to the first
 * registered listener whose class name contains FriendListFragment. Listeners live in a static
 * list shared by every instance of the service.
 */
package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.api.ApiException;
import com.velrolor.data.FriendBean;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.dao.TuneConnectListener;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

/**
 * Responsible for connecting/disconnecting to friend endpoints.
 *
 */
public class FriendConnectService extends Service implements TuneConnectListener, Runnable {
	/**
	 * Codes posted from the worker to handler; handler treats the refresh and disconnect-refresh
	 * codes the same way.
	 */
	private static final int MSG_REFRESH = 1;
	private static final int MSG_DISCONNECT_REFRESH = 2;
	private static final int MSG_ERROR = 3;
	private SecurityEngineCaller connector;
	/**
	 * Must be set through setFriendBean before connect or disconnect, since run reads and writes
	 * its handle with no null check.
	 */
	private FriendBean friendBean;
	private Logger logger = Logger.getInstance();
	/**
	 * running keeps run's loop alive, while connecting and disconnecting pick its branch, with
	 * connecting checked first.
	 */
	private boolean running = false;
	private boolean connecting = false;
	private boolean disconnecting = false;
	private boolean stopRequested = false;
	public ServiceBinder binder = new ServiceBinder();
	/**
	 * Static, so every service instance shares these listeners and shutdown on any instance clears
	 * them all.
	 */
	private static ArrayList<NiscFragmentInterface> listeners = new ArrayList<>();

	private void initConnector() {
		connector = SecurityEngineCaller.getInstance();
		running = false;
	}

	@Override
	public void run() {
		logger.debug("control friends connect thread run");
		// The body runs once per started thread because running is cleared at its end.
		while (running) {
			long handle;
			try {
				if (connecting) {
					// The handle is stored on the bean and published as NtlsApplication.friendBean
					// before the screen is told to refresh.
					handle = connector.getIdentityHandle(friendBean.getFriendId());
					logger.debug("handle:" + handle);
					friendBean.setFriendHandle(handle);
					NtlsApplication.friendBean = friendBean;
					handler.sendEmptyMessage(MSG_REFRESH);
				} else if (disconnecting) {
					// After closing the stored handle, the shared bean is cleared and the bean's
					// handle set to 0.
					connector.closeHandle(friendBean.getFriendHandle());
					NtlsApplication.friendBean = null;
					handle = 0;
					friendBean.setFriendHandle(handle);
					handler.sendEmptyMessage(MSG_DISCONNECT_REFRESH);
				}
			} catch (ApiException e) {
				e.printStackTrace();
				// On failure the handle is zeroed and the exception text reaches the screen as
				// MSG_ERROR's obj.
				handle = 0;
				friendBean.setFriendHandle(handle);
				Message msg = handler.obtainMessage(MSG_ERROR);
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
			}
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
	 * Returns the first listener whose fully qualified class name contains str, or null; an empty
	 * str matches the first listener because indexOf returns 0.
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
	 * Built without a Looper argument, so messages are handled on the thread that constructed the
	 * service, not on the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Looked up on each message; when no listener matches, the message is dropped.
			NiscFragmentInterface mNiscFragmentInterface = findListener("FriendListFragment");
			switch (msg.what) {
				case MSG_REFRESH:
					if (mNiscFragmentInterface != null) {
						mNiscFragmentInterface.refreshView("refresh_list");
					}
					break;
				case MSG_DISCONNECT_REFRESH:
					if (mNiscFragmentInterface != null) {
						mNiscFragmentInterface.refreshView("refresh_list");
					}
					break;
				case MSG_ERROR:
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

	public void setFriendBean(FriendBean friendBean) {
		logger.debug("getDatas");
		this.friendBean = friendBean;
	}

	/**
	 * Local binder: in-process clients call getService to reach this instance directly.
	 */
	public class ServiceBinder extends Binder {
		public FriendConnectService getService() {
			return FriendConnectService.this;
		}
	}

	/**
	 * Clears the shared listeners and the loop flag, then asks the system to stop the service.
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
		// The mode is set before the thread starts so its run sees it; each call starts another
		// thread over the same fields.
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
