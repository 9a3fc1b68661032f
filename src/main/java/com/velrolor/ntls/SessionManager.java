/*
 * Process-wide stack of activities, which screens push when they are created. The finish methods
 * remove entries and call finish on them. clearSession and init both simply finish every activity,
 * and init ignores its context.
 */
package com.velrolor.ntls;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 程序打开的界面栈
 */
public class SessionManager {

	private static SessionManager instance;
	private Stack<Activity> activities = new Stack<Activity>();

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.push(activity);
	}

	/** 关闭并移除指定界面 */
	public void finishActivity(Activity activity) {
		// Removal works anywhere in the stack, not only at the top.
		activities.remove(activity);
		activity.finish();
	}

	/** 关闭最上面的界面 */
	public void popActivity() {
		if (!activities.isEmpty()) {
			activities.pop().finish();
		}
	}

	public void finishCurrentActivity() {
		popActivity();
	}

	public void finishAll() {
		while (!activities.isEmpty()) {
			activities.pop().finish();
		}
	}

	/** 注销时关闭所有界面 */
	public void clearSession() {
		finishAll();
	}

	/** 退出程序：关闭所有界面，回到初始状态 */
	public void init(Context context) {
		finishAll();
	}
}
