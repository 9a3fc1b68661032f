/*
 * Hosts the main tabbed screen. onCreate stores this activity as NtlsApplication.appContext,
 * builds a custom action bar and a ViewPager fed by MainPagerAdapter and linked to a tab
 * indicator, registers a refresh receiver, and then runs a once-per-day update check. onDestroy
 * unregisters the receiver and broadcasts the shutdown action to ShutDownProxyBroadcast listeners.
 * The pager is static, so other classes can reach it without a reference to this activity.
 */
package com.velrolor.ntls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velrolor.adapter.MainPagerAdapter;
import com.velrolor.ntls.service.SecurityEngineCaller;
import com.velrolor.ntls.service.ShutDownProxyBroadcast;
import com.velrolor.tools.Logger;
import com.velrolor.tools.AppUpdater;
import com.viewpagerindicator.TabPageIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends SherlockFragmentActivity {

	public Context context;
	public MainPagerAdapter pagerAdapter;
	private TabPageIndicator tabIndicator;
	/**
	 * Static and reassigned on each setupViews call, so it always refers to the pager of the most
	 * recently created instance.
	 */
	public static ViewPager pager;
	private ActionBar actionBar;
	private SecurityEngineCaller appService;
	
	public static final String REFRESH_ACTION = "refresh_broadcast_action";
	private RefreshBroadcastReceiver refreshReceiver;
	private Logger logger = Logger.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		context = this;
		NtlsApplication.appContext = context;
		appService = SecurityEngineCaller.getInstance();
		setupViews();
		checkForUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Overridden without calling super, so no instance state is saved, including fragment state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}
	
	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_tab_bg));
		actionBar.setCustomView(LayoutInflater.from(this).inflate(R.layout.main_action_bar,null));
	}

	private void setupViews() {
		SessionManager.getInstance().addActivity(this);
		setupActionBar();
		pager = (ViewPager) findViewById(R.id.pager);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
		pager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(pager);
		
		// Pans the window instead of resizing it when the keyboard appears, and keeps the keyboard
		// hidden on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		registerRefreshReceiver();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyDownState;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed and passed to the shared double-back exit helper, the same as on
			// the login screen.
			CommondActivity.exitOnDoubleBack(context);
			keyDownState =  true;
		}else{
			keyDownState =  super.onKeyDown(keyCode, event);
		}
		return keyDownState;
	}
	
	private void registerRefreshReceiver() {
		refreshReceiver = new RefreshBroadcastReceiver();
		IntentFilter mIntentFilter = new IntentFilter(REFRESH_ACTION);
		context.registerReceiver(refreshReceiver, mIntentFilter);
		logger.log("registerBroadcast RefreshBroadcastReceiver");
	}

	private class RefreshBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action check repeats the filter's action, and the receiver only logs.
			if(intent.getAction().equals(REFRESH_ACTION)){
				logger.log("onReceive RefreshBroadcastReceiver");
			}
		}
	}

	private void unregisterRefreshReceiver(){
		// The null check makes this a no-op if registration never ran. stopRefreshReceiver and
		// onDestroy both reach this method.
		if(refreshReceiver!=null){
			logger.log("unregisterBroadcast RefreshBroadcastReceiver");
			context.unregisterReceiver(refreshReceiver);
		}
	}

	
	public void stopRefreshReceiver(){
		unregisterRefreshReceiver();
	}
	
	@Override
	protected void onDestroy() {
		unregisterRefreshReceiver();
		// The shutdown broadcast goes out each time this activity is destroyed, after the receiver
		// is removed.
		sendShutdownBroadcast();
		super.onDestroy();
	}
	
	private void sendShutdownBroadcast(){
		Intent intent=new Intent();
		intent.setAction(ShutDownProxyBroadcast.ACTION_SHUTDOWN);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 每天一次向服务器请求最新版本
	 */
	public void checkForUpdate() {
		// The check works at day granularity. The stored yyyy-MM-dd string is compared with
		// today's, and the update check runs when nothing is stored or the two differ. Today's
		// date is then stored every time, so further calls on the same day skip the check.
		String dateType = "yyyy-MM-dd";
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateType);
		String newDate = dateFormat.format(new Date(System.currentTimeMillis()));
		SharedPreferences mPreferences=context.getSharedPreferences("time_to_check_update", Context.MODE_PRIVATE);
		if(mPreferences!=null){
			String oldDate = mPreferences.getString("time_to_check_update_string", null);
			if(oldDate!=null){
				if(!newDate.equals(oldDate)){
					AppUpdater manager = new AppUpdater(context, false);
					manager.checkForUpdate();
				}
			}else{
				AppUpdater manager = new AppUpdater(context, false);
				manager.checkForUpdate();
			}
		}
		SharedPreferences.Editor mEditor = mPreferences.edit();
		mEditor.putString("time_to_check_update_string", newDate);
		mEditor.commit();
	}
	
}
