/*
 * Shows a content view with an empty-state text and switches it between hidden and shown through
 * the BaseFragment helpers. The content layout is inflated in onCreateView, attached in
 * onActivityCreated and then hidden; showProgress later reveals it by posting a message to a
 * handler.
 */
package com.velrolor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrolor.ntls.R;
import com.velrolor.tools.Logger;

/**
 * 自定义进度条界面
 */
public class CustomProgressFragment extends BaseFragment {

	public static CustomProgressFragment newInstance() {
		CustomProgressFragment fragment = new CustomProgressFragment();
		return fragment;
	}
	private View contentView;
	private Logger logger = Logger.getInstance();
	/**
	 * Message code handled only by the handler below.
	 */
	private static final int MSG_SHOW_PROGRESS=1281;
	/**
	 * Posting instead of calling directly moves the view changes onto the handler's thread, so a
	 * worker thread can call this.
	 */
	public void showProgress(){
		handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
	}
	/**
	 * Built without a looper argument, so it handles messages on the looper of the thread that
	 * constructed the fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				setEmptyShown(true);
				setContentShown(true);
				break;

			default:
				break;
			}
		}
	};
	public CustomProgressFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; it is attached later through setContentView once the activity
		// exists.
		contentView = inflater.inflate(R.layout.view_content, null);
		View view = inflater.inflate(R.layout.fragment_custom_progress, container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		setEmptyText(R.string.empty);
		// The content starts hidden until showProgress runs.
		hideProgress();
	}

	/**
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		logger.log("onDestroyView");
		super.onDestroyView();
	}
	
	public void hideProgress(){
		setContentShown(false);
	}
}
