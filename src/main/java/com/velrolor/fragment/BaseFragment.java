/*
 * Helpers for a fragment whose view holds a progress container, a content container and an
 * empty-text view. Each method looks these up through getView(), so they work only after the
 * fragment's view exists.
 */
package com.velrolor.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velrolor.ntls.R;

/**
 * 带进度、内容和空提示的界面 (布局为 fragment_custom_progress)
 */
public class BaseFragment extends SherlockFragment {

	private View contentView;

	public void setContentView(View view) {
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.content_container);
		// Removing the previous content view first leaves at most one view added by this method in
		// the container.
		container.removeView(contentView);
		container.addView(view);
		contentView = view;
	}

	public void setEmptyText(int resId) {
		((TextView) getView().findViewById(android.R.id.empty)).setText(resId);
	}

	public void setEmptyShown(boolean shown) {
		getView().findViewById(android.R.id.empty).setVisibility(shown ? View.VISIBLE : View.GONE);
		if (contentView != null) {
			contentView.setVisibility(shown ? View.GONE : View.VISIBLE);
		}
	}

	public void setContentShown(boolean shown) {
		getView().findViewById(R.id.progress_container).setVisibility(shown ? View.GONE : View.VISIBLE);
		getView().findViewById(R.id.content_container).setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
