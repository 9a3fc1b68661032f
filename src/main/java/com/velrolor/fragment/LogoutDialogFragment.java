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
	
	private static Class targetClass;
	private static String message;
	
	public static LogoutDialogFragment newInstance(Class iClass,String text){
		LogoutDialogFragment dialog=new LogoutDialogFragment();
		dialog.setCancelable(false);
		targetClass=iClass;
		message=text;
		return dialog;
	}
	
	
	@Override
	public final void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setStyle(STYLE_NORMAL, getTheme());
	}

	@Override
	public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		context = getActivity().getBaseContext();
		View localView = paramLayoutInflater.inflate(R.layout.layout_dialog_logout, paramViewGroup,false);
		messageView=(TextView)localView.findViewById(R.id.show_text);
		cancelButton=(Button)localView.findViewById(R.id.encryptBtnCancel);
		okButton=(Button)localView.findViewById(R.id.encryptBtnOK);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		return localView;
	}
	
	@Override
	public final void onViewCreated(View paramView, Bundle paramBundle) {
		super.onViewCreated(paramView, paramBundle);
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
