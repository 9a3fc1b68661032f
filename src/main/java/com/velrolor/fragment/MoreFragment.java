/*
 * Settings page with four rows, all handled by this fragment's onClick. Two rows open their
 * activities, one runs an update check, and logout asks for confirmation in a dialog that is given
 * the login activity class.
 */
package com.velrolor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.velrolor.ntls.ChangePassActivity;
import com.velrolor.ntls.FeedBackActivity;
import com.velrolor.ntls.LoginAcitivity;
import com.velrolor.ntls.R;
import com.velrolor.tools.AppUpdater;

/**
 * 更多：修改密码、意见反馈、检查更新、注销
 */
public class MoreFragment extends SherlockFragment implements View.OnClickListener {

	public static MoreFragment newInstance() {
		return new MoreFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached here; the container only supplies layout parameters, and the
		// fragment manager adds the returned view.
		View view = inflater.inflate(R.layout.layout_more, container, false);
		view.findViewById(R.id.more_change_pass).setOnClickListener(this);
		view.findViewById(R.id.more_feedback).setOnClickListener(this);
		view.findViewById(R.id.more_update).setOnClickListener(this);
		view.findViewById(R.id.more_logout).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_change_pass:
			startActivity(new Intent(getActivity(), ChangePassActivity.class));
			break;
		case R.id.more_feedback:
			startActivity(new Intent(getActivity(), FeedBackActivity.class));
			break;
		case R.id.more_update:
			new AppUpdater(getActivity(), true).checkForUpdate();
			break;
		case R.id.more_logout:
			// The dialog is shown through the fragment manager under the tag
			// "LogoutDialogFragment", so it can be found again by that tag.
			LogoutDialogFragment.newInstance(LoginAcitivity.class, "确定要注销当前账号吗?")
					.show(getFragmentManager(), "LogoutDialogFragment");
			break;
		default:
			break;
		}
	}
}
