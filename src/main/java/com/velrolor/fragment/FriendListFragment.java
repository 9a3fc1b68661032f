/*
 * Shows the friend list in a list fragment and sends connect or disconnect requests through a
 * bound FriendConnectService. When its view is created, it builds a FriendAdapter over
 * displayedFriends, hands that adapter this fragment's handler, and binds the service; once bound,
 * the fragment registers itself with the service as a listener. New data arrives through
 * getListData or refreshView, and each update is posted as MSG_UPDATE_LIST, whose handler case
 * copies allFriends into displayedFriends and notifies the adapter. MSG_CONNECT_FRIEND treats arg1
 * as a position in displayedFriends.
 */
package com.velrolor.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.velrolor.adapter.FriendAdapter;
import com.velrolor.data.FriendBean;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.FriendConnectService;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

import org.zirco.ui.activities.MainActivity;

import unnamed.MessageToast;

public class FriendListFragment extends SherlockListFragment implements
		NiscFragmentInterface {

	private Context context;

	private Logger logger = Logger.getInstance();

	/**
	 * This is the list the adapter holds. It is cleared and refilled in place, so the adapter
	 * keeps the same list reference.
	 */
	public ArrayList<FriendBean> displayedFriends = new ArrayList<FriendBean>();

	/**
	 * Latest full list. getListData replaces it by reference, and it is read only when
	 * MSG_UPDATE_LIST runs.
	 */
	public ArrayList<FriendBean> allFriends = new ArrayList<FriendBean>();

	public FriendAdapter friendAdapter;

	public static final String SHOW_ERROR_COMMAND = "show_error"; // 刷新命令 ：显示错误信息

	public static final String REFRESH_LIST_COMMAND = "refresh_list"; // 刷新命令
																		// ：刷新当前页面数据

	public static final int MSG_UPDATE_LIST = 0x201; // 更新列表

	public static final int MSG_SHOW_ERROR = 0x202;

	public static final int MSG_CONNECT_FRIEND = 0x203; // 进行连接

	public static final int MSG_DISCONNECT = 0x204;

	public static final int MSG_FRIEND_OFFLINE = 0x205; // 对方不在线

	public static final int MSG_ALREADY_CONNECTED = 0x206; // 已存在连接

	private FriendConnectService connectService;

	/**
	 * True only between a non-null onServiceConnected and onServiceDisconnected; connect taps are
	 * dropped while it is false.
	 */
	private boolean serviceBound = false;

	public static FriendListFragment newInstance() {

		FriendListFragment fragment = new FriendListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logger.log("onCreateView");
		View view = inflater.inflate(R.layout.layout_friend_fragment, null);
		this.setHasOptionsMenu(true);
		// The same base context is later used for toasts and to unbind in onDestroy.
		context = getActivity().getBaseContext();
		initView();
		return view;
	}

	@Override
	public void onResume() {
		logger.log("onResume");
		super.onResume();
	}

	@Override
	public void refreshView(Object... values) {
		// A null array or null first element is ignored. values[0] is compared as text with the
		// two command constants, and any other command does nothing.
		if (values == null || values[0] == null) {
			return;
		}
		String command = String.valueOf(values[0]);
		if (command.equals(SHOW_ERROR_COMMAND)) {
			logger.log("refreshView SHOW_ERROR");
			// SHOW_ERROR expects the message text in values[1]. Without a second element this
			// throws ArrayIndexOutOfBoundsException, and a non-String value throws
			// ClassCastException.
			new MessageToast(context, (String)values[1]);
			// Both commands end in a posted list rebuild, so the rebuild runs on the handler's
			// thread.
			handler.sendEmptyMessage(MSG_UPDATE_LIST);
		} else if (command.equals(REFRESH_LIST_COMMAND)) {
			logger.log("refreshView REFRESH_LIST");
			handler.sendEmptyMessage(MSG_UPDATE_LIST);
		}

	}

	@Override
	public void initView() {
		logger.log("initView");

		friendAdapter = new FriendAdapter(getSherlockActivity(), displayedFriends, handler);
		setListAdapter(friendAdapter);
		// The service is bound after the adapter exists; the listener is registered only later, in
		// onServiceConnected.
		bindConnectService();
	}

	/**
	 * 绑定好友连接服务
	 */
	private void bindConnectService() {
		Intent mIntent = new Intent(context, FriendConnectService.class);
		context.bindService(mIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void getListData(ArrayList<FriendBean> friendLists) {
		// Keeps the caller's list itself, not a copy; the displayed list is rebuilt later through
		// the handler.
		allFriends = friendLists;
		handler.sendEmptyMessage(MSG_UPDATE_LIST);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			logger.log("onServiceConnected");
			// The cast assumes the bound service returns its own ServiceBinder.
			connectService = ((FriendConnectService.ServiceBinder) service).getService();
			if (connectService != null) {
				serviceBound = true;
				connectService.addListener(FriendListFragment.this);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			logger.log("onServiceDisconnected");
			serviceBound = false;
			connectService = null;
		}
	};

	/**
	 * 处理自定义类中产生的消息
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE_LIST:
				// For each friend in allFriends, if the application-wide
				// NtlsApplication.friendBean has the same friendId, its handle is copied onto that
				// entry. For example, an entry with id A and handle 0 plus a global bean with id A
				// and handle 7 yields a displayed entry with handle 7.
				int count = allFriends.size();
				displayedFriends.clear();
				for (int i = 0; i < count; i++) {
					FriendBean mFriendBean = allFriends.get(i);
					if (NtlsApplication.friendBean != null) {
						if (NtlsApplication.friendBean.getFriendId().equals(
								mFriendBean.getFriendId())) {
							mFriendBean.setFriendHandle(NtlsApplication.friendBean.getFriendHandle());
						}
					}
					displayedFriends.add(mFriendBean);
				}

				if (friendAdapter != null) {
					friendAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_CONNECT_FRIEND:
				if (serviceBound) {
					// arg1 indexes displayedFriends, and an out-of-range position throws.
					FriendBean mFriendBean = displayedFriends.get(msg.arg1);
					// Only online friends (status 1) are acted on; taps on other rows do nothing
					// here.
					if (mFriendBean.getFriendStatus() == 1){
						// The service is given the chosen friend first; connect and disconnect are
						// then called without arguments.
						connectService.setFriendBean(mFriendBean);
						// 表示当前处于连接状态中
						if (mFriendBean.getFriendHandle() > 0) {
							connectService.disconnect();
						} else {
							// 创建新的连接
							connectService.connect();
						}
					}
				}
				break;
			case MSG_FRIEND_OFFLINE:
				new MessageToast(context, "好友不在线");
				break;
			case MSG_ALREADY_CONNECTED:
				new MessageToast(context, "请先断开已有连接");
				break;
			}
		}
	};

	@Override
	public void onListItemClick(ListView listView, View v, int position,
			long id) {
		logger.log("onListItemClick");
		super.onListItemClick(listView, v, position, id);
		// A row tap ignores its position and always opens MainActivity.
		Intent mIntent = new Intent(context, MainActivity.class);
		getActivity().startActivity(mIntent);
	}

	@Override
	public void reConnect(Object... values) {
	}

	@Override
	public void ConnectInterrupt(Object... values) {
	}

	@Override
	public void onStop() {
		logger.log("onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds on the same base context that bindConnectService used.
		context.unbindService(serviceConnection);
		logger.log("onDestroy");
	}
}
