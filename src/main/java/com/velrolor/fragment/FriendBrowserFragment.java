/*
 * Shows the user's friend list in two stacked panels, a progress panel holding a
 * CustomProgressFragment and a list panel holding a FriendListFragment, with one visible at a
 * time. Each onResume runs initView, which builds fresh child fragments, places the progress
 * fragment and starts a fetch. The fetch reads the binder address and port from shared preferences
 * and starts a FriendListTask. The task's callback posts messages to the handler, which swaps the
 * panels and hands friendList to the list fragment. A refresh comes from the menu button or from a
 * REFRESH_DATA_KEY notification through NtlsApplication.fragmentListeners, and it shows the
 * progress panel and fetches again.
 */
package com.velrolor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.velrolor.data.FriendBean;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.FriendListTask;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class FriendBrowserFragment extends SherlockFragment implements NiscFragmentInterface{

	private LinearLayout freshLayout;
	private LinearLayout listLayout;
	private FragmentManager fragmentManager;
	private FriendListFragment friendListFragment;

	private CustomProgressFragment progressFragment;
	private Logger logger = Logger.getInstance();
	private Context context;
	/**
	 * Gate for the handler. It is set true in onResume and false after onStop, so messages that
	 * arrive while stopped are dropped instead of touching child fragments.
	 */
	private boolean active=true;
	/**
	 * Passed to FriendListTask on the first fetch only; fetchFriendList clears it right after
	 * starting the task, before any result arrives.
	 */
	private boolean firstLoad=true;
	public final static String REFRESH_DATA_KEY = "refresh_data";
	private static final int MSG_SHOW_FRIEND_LIST=1025;
	private static final int MSG_REFRESH_FRIEND_LIST=1026;
	private static final int MSG_FRIEND_LIST_LOADED=1027;
	private String binderAddress;
	private int binderPort;
	
	/**
	 * While true, refreshView ignores notifications from other screens.
	 */
	private boolean stopped=false;

	/**
	 * Cleared at the start of each fetch; the callback then replaces the reference with the
	 * parser's new list, which the list fragment receives through MSG_SHOW_FRIEND_LIST.
	 */
	public ArrayList<FriendBean> friendList = new ArrayList<FriendBean>();

	/**
	 * Built with the default constructor, so it runs messages on the looper of the thread that
	 * created the fragment; the task callback and refreshView post here instead of touching views
	 * directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(active){
				switch (msg.what) {
				case MSG_SHOW_FRIEND_LIST:
					logger.debug("SHOW_FRIEND_LIST_FRAGMENT............");
					switchView(false);
					friendListFragment.getListData(friendList);
					break;
				case MSG_REFRESH_FRIEND_LIST:
					switchView(true);
					break;
				case MSG_FRIEND_LIST_LOADED:
					progressFragment.showProgress();
					break;
				default:
					break;
				}
			}
		}

	};
	
	public static FriendBrowserFragment newInstance() {
		FriendBrowserFragment fragment = new FriendBrowserFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		// Registers for notifications from other screens; onDestroyView removes it, so the shared
		// list stops reaching this fragment once its view is gone.
		NtlsApplication.fragmentListeners.add(this);
		context = getActivity().getBaseContext();
		// 告诉FragmentActivity，Fragment在栏目上需要添加按钮
		setHasOptionsMenu(true);
		View view = inflater.inflate(
				R.layout.layout_friend_browser, container, false);
		freshLayout=(LinearLayout) view.findViewById(R.id.frag_friend_fresh);
		listLayout=(LinearLayout) view.findViewById(R.id.frag_friend_list);
		return view;
	}

	@Override
	public void onDestroyView() {
		NtlsApplication.fragmentListeners.remove(this);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		logger.debug("onResume");
		active=true;
		stopped=false;
		// Runs on every resume, so each return to the screen rebuilds the child fragments and
		// fetches the list again.
		initView();
		super.onResume();
	}

	@Override
	public void onStop() {
		logger.debug("onStop");
		stopped=true;
		super.onStop();
		active = false;
	}
	
	@Override
	public void initView() {
		fragmentManager = getSherlockActivity().getSupportFragmentManager();
		friendListFragment = FriendListFragment.newInstance();
		progressFragment=CustomProgressFragment.newInstance();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.frag_friend_fresh, progressFragment,"CustomLayoutProgressFragment");
		transaction.commit();
		loadFriendList();

	}

	/**
	 * 接收其它Activity的通知
	 */
	@Override
	public void refreshView(Object... values) {
		if(!stopped){
			logger.debug("refreshView");
			// Callers must pass at least one value, and only a first value whose string form
			// equals REFRESH_DATA_KEY triggers a refresh.
			if (values != null && values[0] != null) {
				if (String.valueOf(values[0]).equals(REFRESH_DATA_KEY)) {
					logger.debug("refreshView REFRESH_DATA");
					
					handler.sendEmptyMessage(MSG_REFRESH_FRIEND_LIST);
				} 
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			switchView(true);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * 切换界面
	 */
	private void switchView(boolean value){
		// With true it shows the progress panel, removes the list fragment and starts a new fetch;
		// with false it shows the list panel and puts the list fragment into it.
		// commitAllowingStateLoss lets the switch commit even when a message arrives after the
		// activity saved its state.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if(value){
			logger.debug("refreshView dataing............");
			listLayout.setVisibility(View.GONE);
			freshLayout.setVisibility(View.VISIBLE);
			transaction.remove(friendListFragment);
			loadFriendList();
			progressFragment.hideProgress();
		}else{
			logger.debug("begin show data............");
			listLayout.setVisibility(View.VISIBLE);
			freshLayout.setVisibility(View.GONE);
			transaction.replace(R.id.frag_friend_list, friendListFragment,"FriendListFragment");
		}
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * 获取好友列表
	 */
	public void loadFriendList() {
		logger.info("getFriendList");
		fetchFriendList();
	}

	
	/**
	 * 加载Binder登录信息
	 * */
	private void loadBinderPreferences() {
		SharedPreferences userInfoPreferences = context
				.getSharedPreferences("prefrence_binder_info",
						Context.MODE_PRIVATE);
		binderAddress = userInfoPreferences.getString(
				"prefrence_binder_address", null);
		// A missing address stays null and a missing port reads as "0"; a stored port that is not
		// a decimal integer makes Integer.valueOf throw NumberFormatException.
		binderPort = Integer.valueOf(userInfoPreferences.getString(
				"prefrence_binder_port", "0"));
	}
	
	private void fetchFriendList() {
		friendList.clear();
		final FriendListTask friendListTask = new FriendListTask();
		loadBinderPreferences();
		friendListTask.start(binderAddress, binderPort, firstLoad, new FriendListTask.FriendListCallback(){

			@Override
			public void onFriendsLoaded(String result) {
				handler.sendEmptyMessage(MSG_FRIEND_LIST_LOADED);
				logger.debug("result:"+result);
				// Only a non-null result containing ';' is parsed and shown. Otherwise the list
				// stays empty and the panels are not swapped, though MSG_FRIEND_LIST_LOADED was
				// already posted.
				if(result != null && result.contains(";")){
					friendList = friendListTask.parseFriends(result);
					logger.debug("tempFriendLists:"+friendList);
					handler.sendEmptyMessage(MSG_SHOW_FRIEND_LIST);
				}
			}});
		firstLoad=false;
	}

	/**
	 * Connection callbacks from the listener interface; this fragment takes no action on them.
	 */
	@Override
	public void reConnect(Object... values) {
					
	}

	@Override
	public void ConnectInterrupt(Object... values) {
		
	}

	
	
}
