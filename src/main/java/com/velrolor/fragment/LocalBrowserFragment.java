/*
 * Hosts a LocalListFragment in the frag_connect_list container and adds an add button to the
 * action bar. The button starts AddConnectActivity with request code 1. When that activity
 * returns, onActivityResult matches the code and tells the list fragment to reload its
 * connections.
 */
package com.velrolor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.velrolor.ntls.AddConnectActivity;
import com.velrolor.ntls.R;
import com.velrolor.tools.Logger;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class LocalBrowserFragment extends SherlockFragment {

	private Context context;
	private FragmentManager fragmentManager;
	private LocalListFragment localListFragment;
	private FragmentTransaction fragmentTransaction;
	private Logger logger = Logger.getInstance(); 
	
	public static LocalBrowserFragment newInstance() {
		LocalBrowserFragment fragment = new LocalBrowserFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		context = getActivity().getBaseContext();
		setHasOptionsMenu(true);//告诉FragmentActivity，Fragment在栏目上需要添加按钮
		View view = inflater.inflate(R.layout.layout_local_browser, container,false);
		fragmentManager = getSherlockActivity().getSupportFragmentManager();
		// The child fragment is created and committed on every view creation, and replace drops
		// any fragment already in that container.
		fragmentTransaction = fragmentManager.beginTransaction();
		localListFragment = LocalListFragment.newInstance();
		fragmentTransaction.replace(R.id.frag_connect_list, localListFragment,"LocalListFragment");
		fragmentTransaction.commit();
		return view;
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_add:
			Intent mIntent = new Intent(context,AddConnectActivity.class);
			// Request code 1 is the value onActivityResult checks to trigger the reload.
			startActivityForResult(mIntent, 1);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The reload runs for any result code, so leaving the add screen without saving also
		// reloads the list.
		if (requestCode == 1) {
			//添加连接页面返回时候调用
			localListFragment.getConnectDatas();
		} 
	}

	
	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onResume() {
		super.onResume();
	}
	
}
