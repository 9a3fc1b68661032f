/*
 * Feeds a grid of AppInfo cells, each showing an icon and a name, and turns icon taps into handler
 * messages. A cell is inflated once and its views kept in a GridViewHolder tag for reuse. A short
 * tap posts AppActivity.MSG_OPEN_APP and a long press posts AppActivity.MSG_APP_MENU, both with
 * the cell position in arg1, so the receiver looks the entry up by index in the same list.
 */
package com.velrolor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrolor.data.AppInfo;
import com.velrolor.ntls.AppActivity;
import com.velrolor.ntls.R;

import java.util.ArrayList;

/**
 * GridView的数据视图显示类,利用item_gird_view的布局文件填充上应用的名字和图标
 */
public class AppGridAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The empty list is replaced by the caller's list in the constructor, and that reference is
	 * what later binds read from.
	 */
	private ArrayList<AppInfo> applications = new ArrayList<AppInfo>();
	private LayoutInflater inflater;
	private Handler handler;

	public AppGridAdapter(Context context,
			ArrayList<AppInfo> applicationDataLists, Handler handler) {
		this.applications = applicationDataLists;
		this.context = context;
		this.handler = handler;
		inflater = LayoutInflater.from(this.context);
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
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		final AppInfo mApplicationData = applications.get(position);
		GridViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_gird_view, null);
			mViewHolder = new GridViewHolder();
			// 解析出每个grid view 中的图标和名字
			mViewHolder.icon = (ImageView) convertView
					.findViewById(R.id.gird_imageview);
			mViewHolder.name = (TextView) convertView
					.findViewById(R.id.gird_textview);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (GridViewHolder) convertView.getTag();
		}
		// Only app type 1 shows its own drawable; any other type, for example 2, gets the fixed
		// web_browser_file image.
		if (mApplicationData.getAppType() == 1) {
			mViewHolder.icon.setImageDrawable(mApplicationData.getIcon());
		} else {
			mViewHolder.icon.setImageResource(R.drawable.web_browser_file);
		}

		mViewHolder.name.setText(mApplicationData.getAppName());
		mViewHolder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = handler
						.obtainMessage(AppActivity.MSG_OPEN_APP);
				// position is the final parameter captured on this bind, so a recycled cell
				// reports the index it is bound to now.
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		mViewHolder.icon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Message msg = handler.obtainMessage(AppActivity.MSG_APP_MENU);
				msg.arg1 = position;
				handler.sendMessage(msg);
				// Returning true consumes the long press, so no MSG_OPEN_APP follows it.
				return true;
			}
		});
		return convertView;
	}

	public final class GridViewHolder {
		public ImageView icon;
		public TextView name;
	}

}
