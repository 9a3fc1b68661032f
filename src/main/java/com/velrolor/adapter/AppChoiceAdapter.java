/*
 * Binds a list of AppInfo entries to rows with an icon, a name and a check box, and keeps each
 * entry's checked flag in step with its box. A row is inflated once and then reused through the
 * holder kept in its tag. On a tap, the new state is written into the AppInfo and a bare
 * CHECKED_MESSAGE or UNCHECKED_MESSAGE goes to the handler.
 */
package com.velrolor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolor.data.AppInfo;
import com.velrolor.ntls.R;

import java.util.ArrayList;

public class AppChoiceAdapter extends BaseAdapter {
	/** 选择的应用的数据 */
	private ArrayList<AppInfo> applications;
	/**
	 * Receives only empty messages with no position or data, so the receiver has to scan the list
	 * to find which entries are checked.
	 */
	private Handler handler;
	/** 选择了应用提出的信息 */
	public static final int CHECKED_MESSAGE = 2049;
	/** 选择了取消选择应用的信息 */
	public static final int UNCHECKED_MESSAGE = 2050;
	/** 填充item布局的对象 */
	private LayoutInflater inflater;

	public AppChoiceAdapter(Context context, ArrayList<AppInfo> applicationDatas, Handler handler) {
		this.applications = applicationDatas;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return applications.size();
	}

	@Override
	public Object getItem(int position) {
		return applications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppChoiceViewHolder mViewHolder = null;
		// Final so the listener below captures the entry bound here; a recycled row gets a fresh
		// listener on each bind, so a tap always updates the entry now shown.
		final AppInfo mApplicationData = applications.get(position);
		if (convertView == null) {
			mViewHolder = new AppChoiceViewHolder();
			convertView = inflater.inflate(R.layout.item_mobile_app, null);
			mViewHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			mViewHolder.name = (TextView) convertView.findViewById(R.id.app_name);
			mViewHolder.choice = (CheckBox) convertView.findViewById(R.id.app_choice);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (AppChoiceViewHolder) convertView.getTag();
		}
		// 监听选择框的操作,如果选了会标记相应的mApplicationData为选中状态并传递消息到视图界面,反之会标记
		// mApplicationData为非选中状态并传递消息到视图界面
		mViewHolder.choice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox mBox = (CheckBox) v;
				// The box has already toggled when onClick runs, so isChecked() is the new state.
				if (mBox.isChecked()) {
					mApplicationData.setChecked(true);
					handler.sendEmptyMessage(CHECKED_MESSAGE);
				} else {
					mApplicationData.setChecked(false);
					handler.sendEmptyMessage(UNCHECKED_MESSAGE);
				}
			}
		});

		mViewHolder.icon.setImageDrawable(mApplicationData.getIcon());
		mViewHolder.name.setText(mApplicationData.getAppName());
		// Set after the listener is attached; setChecked does not fire an OnClickListener, so
		// restoring a reused row's state posts no message.
		mViewHolder.choice.setChecked(mApplicationData.isChecked());
		return convertView;
	}

	/**
	 * 缓冲池，主要是为了保存每个item view中控件，以减少findviewbyId()的次数。
	 */
	public final class AppChoiceViewHolder {
		/** 应用的图标 */
		public ImageView icon;
		/** 应用的名字 */
		public TextView name;
		/** 应用的选择框 */
		public CheckBox choice;
	}

}
