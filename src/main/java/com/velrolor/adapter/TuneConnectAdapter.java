/*
 * Lists tune connections in list_item_view rows with name, IP, status icon and a connect button,
 * and starts a connection from a tap or automatically on bind. Each bind resets the row's spinner
 * and button, writes false for its position into checkedStates, and installs a listener. The
 * listener checks NtlsApplication's connection fields before posting
 * LocalTuneFragment.MSG_CONTROL_CONNECT with the position in arg1. NtlsApplication.isAvailable is
 * read and cleared here and in LocalConnectAdapter, so whichever list first binds a row with
 * autoDoConnect 1 takes the one automatic request.
 */
package com.velrolor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrolor.data.TuneConnectData;
import com.velrolor.fragment.LocalTuneFragment;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;

import java.util.ArrayList;
import java.util.Hashtable;

public class TuneConnectAdapter extends BaseAdapter {
	/** 调试的自定义连接的数据 */
	private ArrayList<TuneConnectData> tuneConnects;
	private Handler handler;
	/** 判断是否只能操作一个连接,真代表正在连接,反之代表可以连接 */
	private boolean connecting = false;
	private LayoutInflater inflater;
	/**
	 * Position to busy flag: reset to false on bind, set true when that row begins connecting.
	 */
	public Hashtable<Integer, Boolean> checkedStates;

	public TuneConnectAdapter(Context context, ArrayList<TuneConnectData> tuneConnectList, Handler mHandler) {
		this.tuneConnects = tuneConnectList;
		this.handler = mHandler;
		checkedStates = new Hashtable<Integer, Boolean>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return tuneConnects.size();
	}

	@Override
	public Object getItem(int position) {
		return tuneConnects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every bind clears this shared guard, so it blocks taps only until the adapter binds its
		// next row.
		connecting = false;
		final TuneConnectData mTuneConnectData = tuneConnects.get(position);
		TuneConnectViewHolder mViewHolder = null;
		if (convertView == null) {
			mViewHolder = new TuneConnectViewHolder();
			convertView = inflater.inflate(R.layout.list_item_view, null);
			// 解析出每个item view中的对应控件
			mViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			mViewHolder.title = (TextView) convertView.findViewById(R.id.title);
			mViewHolder.connectTypeText = (TextView) convertView.findViewById(R.id.connect_type_text);
			mViewHolder.connectTypeValue = (TextView) convertView.findViewById(R.id.connect_type_value);
			mViewHolder.connectButton = (Button) convertView.findViewById(R.id.connect_btn);
			mViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.control_progress);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (TuneConnectViewHolder) convertView.getTag();
		}
		mViewHolder.progressBar.setVisibility(ViewGroup.GONE);
		mViewHolder.connectButton.setVisibility(ViewGroup.VISIBLE);
		// 保存当前选择的item
		checkedStates.put(position, false);

		mViewHolder.title.setText(mTuneConnectData.getConnectsName());
		// There is no server identifier branch here; the label always names the IP.
		mViewHolder.connectTypeText.setText("服务器Ip:");
		mViewHolder.connectTypeValue.setText(mTuneConnectData.getIp());
		// Status 0 shows the online icon; any other value shows the connected icon.
		if (mTuneConnectData.getStatus() == 0) {
			mViewHolder.icon.setImageResource(R.drawable.friend_had_all_online);
		} else {
			mViewHolder.icon.setImageResource(R.drawable.friend_had_connect);
		}
		/**
		 * 标识holder是因为匿名内部类需要传入final变量是使用
		 */
		final TuneConnectViewHolder holder = mViewHolder;
		// 按钮动作监听
		mViewHolder.connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap is refused when a local or friend connection exists, or when a different
				// tune connection is active; when NtlsApplication.tuneConnectData has this row's
				// handle, the tap proceeds.
				if (!connecting) {
					// 如果是好友连接或则是只有当前连接处于连接状态时才执行连接
					if (NtlsApplication.localConnectData != null ||
							NtlsApplication.friendBean != null ||
							(NtlsApplication.tuneConnectData != null && !NtlsApplication.tuneConnectData.getHandle().equals(mTuneConnectData.getHandle()))) {
						handler.sendEmptyMessage(LocalTuneFragment.MSG_PLEASE_DISCONNECT);
						return;
					}
					// Set before the message, so a second tap before the next bind does nothing
					// while the row switches to the spinner.
					connecting = true;
					// 显示当前的连接处于联网状态
					checkedStates.put(position, true);
					// 显示进度条,隐藏按钮
					holder.progressBar.setVisibility(ViewGroup.VISIBLE);
					holder.connectButton.setVisibility(ViewGroup.GONE);
					// arg1传递此时选择的连接的位置，传递到显示界面
					Message msg = handler.obtainMessage(LocalTuneFragment.MSG_CONTROL_CONNECT);
					msg.arg1 = position;
					handler.sendMessage(msg);
				}
			}
		});
		// 根据当前的连接状态显示不同的字样,如果当前非联网状态显示连接,如果处于联网显示断开
		if (mTuneConnectData.getHandle() != null && Integer.valueOf(mTuneConnectData.getHandle()) > 0) {
			// Only a positive handle counts as connected here, so "-30001" shows connect; a
			// non-numeric handle makes Integer.valueOf throw NumberFormatException.
			mViewHolder.connectButton.setText("断开");
		} else {
			mViewHolder.connectButton.setText("连接");
		}
		// 为了让连接自动恢复
		if (NtlsApplication.isAvailable && mTuneConnectData.getAutoDoConnect() == 1) {
			// 显示当前的连接处于联网状态
			checkedStates.put(position, true);
			// 显示进度条,隐藏按钮
			mViewHolder.progressBar.setVisibility(ViewGroup.VISIBLE);
			mViewHolder.connectButton.setVisibility(ViewGroup.GONE);
			// arg1传递此时选择的连接的位置，传递到显示界面
			Message msg = handler.obtainMessage(LocalTuneFragment.MSG_CONTROL_CONNECT);
			msg.arg1 = position;
			handler.sendMessage(msg);
			// Cleared after one automatic request, so the same row redrawn later does not post
			// again until the flag is raised anew.
			NtlsApplication.isAvailable = false;
		}
		return convertView;
	}

	/**
	 * 缓冲池，主要是为了保存每个item view中控件，以减少findviewbyId()的次数。
	 */
	public final class TuneConnectViewHolder {
		/** item view 的 左边的图标 */
		public ImageView icon;
		/** item view 的 标题 */
		public TextView title;
		/** item view 上的服务器的类型 */
		public TextView connectTypeText;
		/** item view 上的服务器类型的内容 */
		public TextView connectTypeValue;
		/** item view 上的按钮 */
		public Button connectButton;
		/** item view 上的进度控件 */
		public ProgressBar progressBar;
	}

}
