/*
 * Sends registration steps to the engine from one long-lived worker thread started in onCreate.
 * The request methods store the credentials and raise exactly one of three volatile pending flags;
 * the worker polls them, clears each before acting and calls the matching engine method. Results
 * go to handler, which passes msg.obj to the listener whose class name contains RegisterActivity.
 * Error code 20 from any step triggers registerMailId as a fallback. onDestroy clears the static
 * listener list and shutdown ends the loop.
 */
package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.api.ApiException;
import com.velrolor.ntls.RegisterActivity;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

/**
 * Runs registration requests on a worker thread.
 *
 */
public class RegisterService extends Service implements Runnable {

	/**
	 * Every successful step in run posts MSG_VERIFY_CODE_SENT with an Integer obj telling the
	 * steps apart; the fallback posts MSG_MOBILE_KEY_SENT with obj 3.
	 */
	private static final int MSG_ERROR = 1;
	private static final int MSG_VERIFY_CODE_SENT = 2;
	private static final int MSG_MOBILE_KEY_SENT = 3;
	private static final int MSG_MAIL_KEY_SENT = 4;
	private SecurityEngineCaller connector;
	private String accountNumber;
	private String password;
	private String verifyCode;
	private Logger logger = Logger.getInstance();
	/**
	 * Volatile so the worker sees changes made by the request methods and shutdown on other
	 * threads.
	 */
	private volatile boolean running = false;

	private volatile boolean pendingVerifyCode = false;
	private volatile boolean pendingMobileKey = false;
	private volatile boolean pendingMailKey = false;
	public RegisterBinder binder = new RegisterBinder();
	/**
	 * Static, shared by all instances; onDestroy clears it.
	 */
	private static ArrayList<NiscFragmentInterface> listeners = new ArrayList<>();

	private void initConnector() {
		running = true;
		connector = SecurityEngineCaller.getInstance();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Without a listener the message is dropped; each case casts the match to
			// RegisterActivity, so the listener found must be of that type.
			if (findListener("RegisterActivity") == null) {
				return;
			}
			switch (msg.what) {
				case MSG_ERROR:
					RegisterActivity mRegisterActivity = (RegisterActivity) findListener("RegisterActivity");
					// Error text is cast to String, while the success cases pass the Integer step
					// code.
					mRegisterActivity.refreshView((String) msg.obj);
					break;
				case MSG_VERIFY_CODE_SENT:
					mRegisterActivity = (RegisterActivity) findListener("RegisterActivity");
					mRegisterActivity.refreshView(msg.obj);
					break;
				case MSG_MOBILE_KEY_SENT:
					mRegisterActivity = (RegisterActivity) findListener("RegisterActivity");
					mRegisterActivity.refreshView(msg.obj);
					break;
				case MSG_MAIL_KEY_SENT:
					mRegisterActivity = (RegisterActivity) findListener("RegisterActivity");
					mRegisterActivity.refreshView(msg.obj);
					break;
			}
		}
	};

	@Override
	public void run() {
		// Polls the flags until shutdown clears running, going straight back round when nothing is
		// pending.
		while (running) {
			try {

				if (pendingVerifyCode) {
					// Cleared before the engine call so the request runs once even if the call
					// throws.
					pendingVerifyCode = false;

					connector.getVerifyCode(accountNumber, password);
					Message msg = handler.obtainMessage(MSG_VERIFY_CODE_SENT, 0);
					handler.sendMessage(msg);
				}
				if (pendingMobileKey) {
					pendingMobileKey = false;
					connector.verifyMember(accountNumber, password, verifyCode);
					// For example, requestMobileKey leads to verifyMember, then
					// MSG_VERIFY_CODE_SENT with obj 1, so the activity gets refreshView(1).
					Message msg = handler.obtainMessage(MSG_VERIFY_CODE_SENT, 1);
					handler.sendMessage(msg);
				}
				if (pendingMailKey) {
					pendingMailKey = false;
					connector.activateMember(accountNumber, password);
					Message msg = handler.obtainMessage(MSG_VERIFY_CODE_SENT, 2);
					handler.sendMessage(msg);
				}
			} catch (ApiException e1) {
				// Error code 20 from any step makes the worker call registerMailId; success posts
				// obj 3, and a second failure posts its message as MSG_ERROR.
				if (e1.getErrorCode() == 20) {
					try {
						connector.registerMailId(accountNumber, password);
						Message msg = handler.obtainMessage(MSG_MOBILE_KEY_SENT, 3);
						handler.sendMessage(msg);
					} catch (ApiException e2) {
						e2.printStackTrace();
						Message msg = handler.obtainMessage(MSG_ERROR, e2.getMessage());
						handler.sendMessage(msg);
					}
				} else {
					e1.printStackTrace();
					Message msg = handler.obtainMessage(MSG_ERROR, e1.getMessage());
					handler.sendMessage(msg);
				}

			}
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

	public NiscFragmentInterface findListener(String str) {
		for (NiscFragmentInterface listener : listeners) {
			String name = listener.getClass().getName();
			int i = name.indexOf(str);
			if (i >= 0)
				return listener;
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		logger.debug("onCreate");
		initConnector();
		new Thread(this).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.debug("onBind");
		return binder;
	}

	public void requestVerifyCode(String accountNumber, String password) {
		logger.debug("getVerifyCode");
		// Credentials are written before the volatile flag, so the worker, which reads the flag
		// first, sees these values.
		setCredentials(accountNumber, password, null);
		// Raising only one flag and clearing the other two cancels any request not yet picked up
		// by the worker.
		pendingMailKey = false;
		pendingMobileKey = false;
		pendingVerifyCode = true;

	}

	public void requestMobileKey(String accountNumber, String password, String verifyCode) {
		logger.debug("downMobileKey");
		setCredentials(accountNumber, password, verifyCode);
		pendingMailKey = false;
		pendingMobileKey = true;
		pendingVerifyCode = false;

	}

	public void requestMailKey(String accountNumber, String password) {
		logger.debug("downMailKey");
		setCredentials(accountNumber, password, null);
		pendingMailKey = true;
		pendingMobileKey = false;
		pendingVerifyCode = false;

	}

	private void setCredentials(String number, String password, String verifycode) {
		this.accountNumber = number;
		this.password = password;
		this.verifyCode = verifycode;
	}

	public class RegisterBinder extends Binder {
		public RegisterService getService() {
			return RegisterService.this;
		}
	}

	public void shutdown() {
		logger.debug("stopService");
		running = false;
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static list, shared by every instance, before shutdown ends the worker loop.
		listeners.clear();
		shutdown();
	}

}
