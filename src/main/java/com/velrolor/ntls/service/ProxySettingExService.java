package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.ntls.ShellCommand;
import com.velrolor.tools.Logger;

import java.net.Socket;

/**
 * Responsible for stopping the proxy and the redirect.
 *
 */
public class ProxySettingExService extends Service implements Runnable {
	private Logger logger = Logger.getInstance();
	private boolean running = false;
	private boolean stopProxyPending = false;
	/**
	 * App files directory holding proxy.sh and redirect.sh; set in initPaths before the worker
	 * starts.
	 */
	private String filesPath = null;
	public ProxyBinder binder = new ProxyBinder();

	private void initPaths() {
		// running must be true before shutdown starts the worker, or run would return at once
		// without stopping anything.
		running = true;
		filesPath = getBaseContext().getFilesDir().getAbsolutePath();
	}

	@Override
	public void run() {
		while (running) {
			if (stopProxyPending)
				stopProxy();
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("onCreate");
		initPaths();
		shutdown();
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind");

		return binder;
	}

	public class ProxyBinder extends Binder {
		public ProxySettingExService getService() {
			return ProxySettingExService.this;
		}
	}

	public void stopProxy() {
		logger.debug("stopProxySetting");
		// Clearing running here ends run's loop after this single call.
		running = false;
		stopProxyPending = false;
		if (isProxyRunning()) {
			ShellCommand cmd = new ShellCommand();
			// With filesPath /f the two commands are "/f/proxy.sh stop /f" and "/f/redirect.sh
			// stop".
			cmd.proxyShell.exec(filesPath + "/proxy.sh" + " stop " + filesPath);
			cmd.redirectShell.exec(filesPath + "/redirect.sh" + " stop");
		}
	}

	public void shutdown() {
		logger.debug("stopService");
		stopProxyPending = true;
		new Thread(this).start();
		// stopSelf does not end the plain thread just started, so the stop scripts still run.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public boolean isProxyRunning() {
		Socket socket = null;
		try {
			// The constructor connects or throws, so socket stays null when nothing listens on the
			// port.
			socket = new Socket("127.0.0.1", 8123);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.getStackTrace();
		}
		// Local flag that shadows the field; the worker's running is not changed here.
		boolean running = false;

		if (socket != null && socket.isConnected()) {
			try {
				socket.close();
			} catch (Exception e) {
			}
			running = true;
		}

		return running;
	}

}
