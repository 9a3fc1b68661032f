/*
 * Fetches the friend list from the shared SecurityEngineCaller on a background thread, optionally
 * probing the NAT type first, and hands the raw text to a FriendListCallback on the UI thread.
 * start stores its arguments in fields before calling execute, so that doInBackground can read
 * them, and onPostExecute passes the result on. parseFriends separately turns that text into
 * FriendBean objects.
 */
package com.velrolor.ntls.service;

import android.os.AsyncTask;

import com.velrolor.api.ApiException;
import com.velrolor.data.FriendBean;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

public class FriendListTask extends AsyncTask {
	
	private FriendListCallback callback;
	private SecurityEngineCaller ntlsClient;
	private String bindAddress;
	private int port;
	private Logger log = Logger.getInstance();
	/**
	 * When true, the NAT probe runs before the list query; the binder address and port are applied
	 * only if an address was given.
	 */
	private boolean checkNat = false;
	
	@Override
	protected Object doInBackground(Object... args) {
		return queryFriends((Integer[]) args);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverFriends((String) result);
	}

	protected String queryFriends(Integer... args) {
		String result;
			ntlsClient = SecurityEngineCaller.getInstance();
			try {
				if (checkNat) {
					log.info("checkNatType");
					if (bindAddress != null) {
	        			ntlsClient.setBinderAddress(bindAddress);
						ntlsClient.setBinderPort(port);
	        		}
		        	ntlsClient.checkProbeNatType();
				}
				log.info("findFriendsList begin");
				result = ntlsClient.getFriendList();
				log.info("findFriendsList done");
			} catch (ApiException ex) {
				ex.printStackTrace();
	        	result = ex.getMessage();
			}
		return result;
	}

	protected void deliverFriends(String result) {
		callback.onFriendsLoaded(result);
	}

	public void start(String address, int binderPort, boolean natCheck, FriendListCallback friendListCallback) {
		callback = friendListCallback;
		bindAddress = address;
		port = binderPort;
		checkNat = natCheck;
		// An AsyncTask instance runs only once, so each fetch needs a new FriendListTask.
		execute(new Integer[0]);
	}
	
	/**
	 * Records are separated by ';' and fields by ':', and any text after the last ';' is dropped.
	 * A record is kept only if it has at least ten fields, and the first six fill the bean. Field
	 * 5 must parse as an integer, or parseInt throws. Example: 'a:b:c:d:e:1:x:x:x:x;' yields one
	 * friend with id 'a' and status 1.
	 */
	public ArrayList<FriendBean> parseFriends(String friendString) {
		ArrayList<FriendBean> friendList = new ArrayList<FriendBean>();
		if (friendString != null && !friendString.equals("")) {
			friendString = friendString.substring(0, friendString.lastIndexOf(";"));
			if (friendString.length() > 0) {
				String[] friendsList = friendString.split(";");
		    	for (int i = 0; i < friendsList.length; i++) {
			      	String[] friendFields = friendsList[i].split(":");
			      	if (friendFields.length > 9) {
						FriendBean mFriendBean = new FriendBean();
						mFriendBean.setFriendId(friendFields[0].trim());
						mFriendBean.setFriendName(friendFields[1].trim());
						mFriendBean.setFriendIp(friendFields[2].trim());
						mFriendBean.setFriendDetail(friendFields[3].trim());
						mFriendBean.setFriendExtra(friendFields[4].trim());
						mFriendBean.setFriendStatus(Integer.parseInt(friendFields[5].trim()));
						friendList.add(mFriendBean);
			      	}
		    	}
			}
		}
		return friendList;
	}
	
	public interface FriendListCallback {
		void onFriendsLoaded(String friends);
	}
}
