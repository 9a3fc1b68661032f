/*
 * Runs a bound service that, on request, waits once on loopback port 32808 for a client line
 * containing keyIdentity=, then logs the engine out and back in and deletes that identity.
 * startReset sets the request flags and starts a worker thread that executes run. The result goes
 * through a main-thread Handler to the registered LoginAcitivity listener. Listeners sit in a
 * static list shared by every instance, and stop clears that list and closes the listening socket.
 */
package com.velrolor.ntls.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velrolor.ntls.LoginAcitivity;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 监听本地端口接收 keyIdentity 并重置密码的服务
 */
public class ResetPassService extends Service implements Runnable {
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_ERROR = 2;
	
	private Logger log = Logger.getInstance();
	/**
	 * Because the list is static, registrations outlive a single service instance until stop
	 * clears them.
	 */
	private static ArrayList<NiscFragmentInterface> listeners = new ArrayList<NiscFragmentInterface>();
	private SecurityEngineCaller ntlsClient;
	private boolean running = false;
	private boolean resetRequested = false;
	private ServerSocket serverSocket;
    public LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ResetPassService getService() {
            return ResetPassService.this;
        }
    }
    
	private void init() {
		ntlsClient = SecurityEngineCaller.getInstance();
		running = false;
	}

	@Override
	public void run() {
        log.info("thread run");
        int port = 32808;
		// Each thread started by startReset performs at most one accept and then clears both
		// flags, which ends the loop.
		while (running) {
			if (resetRequested) {
				log.info("start run thread resetPass");
				// Binding to the loopback address accepts connections only from the same device.
				// The socket is also stored in serverSocket so that stop can close it and unblock
				// accept.
				try (ServerSocket mServerSocket = serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress()); Socket client = mServerSocket.accept()) {
					// Reads wait at most five seconds, and a timeout lands in the catch below.
					client.setSoTimeout(5000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "utf-8"));
					String response = reader.readLine();
					String identity = "keyIdentity=";
					if (response != null && response.contains(identity)) {
						int index = response.indexOf(identity) + identity.length();
						// Exactly 11 characters after the marker are taken. A shorter remainder
						// makes substring throw, and the catch reports that as an error.
						String keyString = response.substring(index, index + 11);
						if (keyString.length() > 0) {
							ntlsClient.logout();
							ntlsClient.login("", "");
							int ret = ntlsClient.deleteIdentity(keyString);
							// Only a positive return from deleteIdentity counts as success;
							// otherwise no message is sent.
							if (ret > 0) {
								log.info("resetPass success");
						        Message msg = handler.obtainMessage(MSG_SUCCESS);
						        handler.sendMessage(msg);
							}
						}
					}
				} catch (Exception ex) {
					log.info("resetPass faile");
					ex.getStackTrace();
					// An exception without a message sends nothing to the listener.
					if (ex.getMessage() != null) {
				        Message msg = handler.obtainMessage(MSG_ERROR);
				        msg.obj = ex.getMessage();
				        handler.sendMessage(msg);
					}
				}
			    resetRequested = false;
			    running = false;
			}
		}
	}

	public void addListener(NiscFragmentInterface listener) {
		listeners.add(listener);
	}
	
	public void removeListener(NiscFragmentInterface listener) {
		listeners.remove(listener);
	}
	
    /**
     * Returns the first listener, in registration order, whose class name contains the given text,
     * or null.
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
		init();
		running = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");
        return binder;
    }

    /**
     * Closing the socket makes a pending accept throw, so a waiting worker thread ends.
     */
    public void stop() {
    	log.info("stopService");
    	listeners.clear();
    	running = false;
    	if (serverSocket != null) {
    		try {
    			serverSocket.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	stopSelf();
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		stop();
    }
	
	public void startReset() {
		log.info("start resetPass");
		resetRequested = true;
		running = true;
    	new Thread(this).start();
	}
	
    /**
     * The Handler is created on the thread that builds the service, so handleMessage runs there
     * and may touch the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	LoginAcitivity mNiscFragmentInterface = (LoginAcitivity)findListener("LoginAcitivity");
        	switch (msg.what) {
                case MSG_SUCCESS:
            		if (mNiscFragmentInterface != null) {
                		mNiscFragmentInterface.refreshView();
                	}
            		break;
                case MSG_ERROR:
            		if (mNiscFragmentInterface != null) {
                		mNiscFragmentInterface.refreshView((String)msg.obj);
                	}
            		break;
            }
        }
    };
}
