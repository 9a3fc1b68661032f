/*
 * Shows friends in rows with a status icon, a name, an identifier and a connect button, and starts
 * a connection by posting to the fragment's handler. Rows reuse their views through
 * FriendViewHolder. Each bind resets the row to button visible and spinner hidden, and writes
 * false for that position into checkedStates. A tap first checks the app-wide connection fields in
 * NtlsApplication. It then either posts an error code or marks the row busy and posts
 * MSG_CONNECT_FRIEND with the position in arg1.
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

import com.velrolor.data.FriendBean;
import com.velrolor.fragment.FriendListFragment;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 好友列表的数据显示视图类,利用list_item_view的布局文件填充上相应的控件显示
 */
public class FriendAdapter extends BaseAdapter {
	private ArrayList<FriendBean> friends;
	private Handler handler;
	/** 判断是否只能操作一个连接,真代表正在连接,反之代表可以连接 */
	private boolean connecting = false;
	private LayoutInflater inflater;
	/**
	 * Maps row position to whether that row entered the connecting state; each bind writes false
	 * and a successful tap writes true, so a true lasts only until that row is bound again.
	 */
	public Hashtable<Integer, Boolean> checkedStates;

	public FriendAdapter(Context context, ArrayList<FriendBean> friendList, Handler mHandler) {
		this.friends = friendList;
		this.handler = mHandler;
		checkedStates = new Hashtable<Integer, Boolean>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// One flag for all rows: a tap sets it and any later bind clears it, so it blocks further
		// taps only until the list binds another row.
		connecting = false;
		final FriendBean mFriendBean = friends.get(position);
		FriendViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_view, null);
			mViewHolder = new FriendViewHolder();
			// 解析出每个item view中的对应控件
			mViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			mViewHolder.title = (TextView) convertView.findViewById(R.id.title);
			mViewHolder.connectTypeText = (TextView) convertView.findViewById(R.id.connect_type_text);
			mViewHolder.connectTypeValue = (TextView) convertView.findViewById(R.id.connect_type_value);
			mViewHolder.connectButton = (Button) convertView.findViewById(R.id.connect_btn);
			mViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.control_progress);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (FriendViewHolder) convertView.getTag();
		}
		// A reused row may still show the spinner from an earlier tap, so visibility is reset
		// before binding.
		mViewHolder.progressBar.setVisibility(ViewGroup.GONE);
		mViewHolder.connectButton.setVisibility(ViewGroup.VISIBLE);
		// 保存当前选择的item
		checkedStates.put(position, false);

		mViewHolder.title.setText(mFriendBean.getFriendName());
		mViewHolder.connectTypeText.setText("标识:");
		mViewHolder.connectTypeValue.setText(mFriendBean.getFriendId());

		// A positive handle takes priority over status: handle 3 shows the connected icon even
		// with status 0; with handle 0, status 1 shows online and anything else offline.
		if (mFriendBean.getFriendHandle() > 0) {
			mViewHolder.icon.setImageResource(R.drawable.friend_had_connect);
		} else if (mFriendBean.getFriendStatus() == 1) {
			mViewHolder.icon.setImageResource(R.drawable.friend_had_all_online);
		} else {
			mViewHolder.icon.setImageResource(R.drawable.friend_had_noonline);
		}
		/**
		 * 标识holder是因为匿名内部类需要传入final变量是使用
		 */
		final FriendViewHolder holder = mViewHolder;
		// 按钮动作监听
		mViewHolder.connectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// && binds tighter than ||, so the refusal test reads (a friend is connected and
				// it is not this one) or a local or tune connection exists; with only this friend
				// connected and the other two fields null, the tap falls through to the status
				// check.
				if (!connecting) {
					// 如果是好友连接或则是只有当前连接处于连接状态时才执行连接
					if (NtlsApplication.friendBean != null
							&& !NtlsApplication.friendBean.getFriendId().equals(mFriendBean.getFriendId())
							|| NtlsApplication.localConnectData != null
							|| NtlsApplication.tuneConnectData != null) {
						handler.sendEmptyMessage(FriendListFragment.MSG_ALREADY_CONNECTED);
						return;
					}
					// 查看好友的在线状况有没有在线,只有确定在线了才进行操作
					if (mFriendBean.getFriendStatus() == 1) {
						// Only status 1 goes ahead; the flag is set before posting, so a second
						// tap before the next bind is ignored.
						connecting = true;
						// 显示当前的连接处于联网状态
						checkedStates.put(position, true);
						// 显示进度条,隐藏按钮
						holder.progressBar.setVisibility(ViewGroup.VISIBLE);
						holder.connectButton.setVisibility(ViewGroup.GONE);
						// arg1传递此时选择的连接的位置，传递到显示界面
						Message msg = handler.obtainMessage(FriendListFragment.MSG_CONNECT_FRIEND);
						msg.arg1 = position;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(FriendListFragment.MSG_FRIEND_OFFLINE);
					}
				}
			}
		});
		// 根据当前的连接状态显示不同的字样,如果当前非联网状态显示连接,如果处于联网显示断开
		if (mFriendBean.getFriendHandle() > 0) {
			// The listener above is the same for both labels; only the text follows the handle.
			mViewHolder.connectButton.setText("断开");
		} else {
			mViewHolder.connectButton.setText("连接");
		}
		return convertView;
	}

	/**
	 * 缓冲池，主要是为了保存每个item view中控件，以减少findviewbyId()的次数。
	 */
	public final class FriendViewHolder {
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
