/*
 * Confirmation dialog for logging out. The OK button posts a message whose handler opens the
 * activity class given to newInstance, clears the session and logs out of the security engine.
 * Either button dismisses the dialog, but only OK triggers the logout.
 */
package com.velrolor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.velrolor.api.ApiException;
import com.velrolor.ntls.R;
import com.velrolor.ntls.SessionManager;
import com.velrolor.ntls.service.SecurityEngineCaller;

import unnamed.MessageToast;

public class LogoutDialogFragment extends SherlockDialogFragment
implements
View.OnClickListener {

	private Context context;
	private Button cancelButton;
	private Button okButton;
	private TextView messageView;
	private static final int MSG_LOGOUT=1;
	
	/**
	 * Static, so every instance shares them and they hold whatever the latest newInstance call
	 * set.
	 */
	private static Class targetClass;
	private static String message;
	
	public static LogoutDialogFragment newInstance(Class target,String text){
		LogoutDialogFragment dialog=new LogoutDialogFragment();
		// Not cancelable, so the user must press one of the two buttons.
		dialog.setCancelable(false);
		targetClass=target;
		message=text;
		return dialog;
	}
	
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the normal dialog style with the current theme, which keeps the title set in
		// onViewCreated.
		setStyle(STYLE_NORMAL, getTheme());
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity().getBaseContext();
		View view = inflater.inflate(R.layout.layout_dialog_logout, container,false);
		messageView=(TextView)view.findViewById(R.id.show_text);
		cancelButton=(Button)view.findViewById(R.id.encryptBtnCancel);
		okButton=(Button)view.findViewById(R.id.encryptBtnOK);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		return view;
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getDialog().setTitle("提示");
		messageView.setText(message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.encryptBtnOK:
			Message msg=handler.obtainMessage(MSG_LOGOUT);
			handler.sendMessage(msg);
			break;

		default:
			break;
		}
		dismiss();
	}

	
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOGOUT:
				// The target activity starts before the session is cleared; an ApiException from
				// logout is shown as a toast.
				try {
					 Intent mIntent=new Intent();
					 mIntent.setClass(context,targetClass);
					getActivity().startActivity(mIntent);
					
					SessionManager.getInstance().clearSession();
					SecurityEngineCaller.getInstance().logout();
				} catch (ApiException e) {
					e.printStackTrace();
					new MessageToast(context,"发生错误"+e.getMessage());
				}
				break;

			default:
				break;
			}
			
		}
	};
	
	

}
