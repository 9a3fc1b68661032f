/*
 * Lists saved tune connections from DbManager and lets the user open, edit, delete, connect or
 * disconnect them through a bound TuneConnectService. Database reads run on a background thread
 * into loadedList. The handler then copies them into connectList, the list the adapter was built
 * on. A connection counts as active when its handle parses to an integer above zero, and resetting
 * it means writing "0" and saving the row. Other screens and the service reach the fragment
 * through refreshView, reConnect and ConnectInterrupt, mostly by posting handler messages for
 * toasts and list updates. Connecting first asks VpnService for consent, and if a consent screen
 * is needed the connect finishes in onActivityResult.
 */
package com.velrolor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.velrolor.adapter.TuneConnectAdapter;
import com.velrolor.api.ApiException;
import com.velrolor.data.TuneConnectData;
import com.velrolor.ntls.AddTuneConnectActivity;
import com.velrolor.ntls.AppActivity;
import com.velrolor.ntls.CommondActivity;
import com.velrolor.ntls.LoginAcitivity;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;
import com.velrolor.ntls.SessionManager;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.SecurityEngineCaller;
import com.velrolor.ntls.service.TuneConnectService;
import com.velrolor.tools.Logger;

import java.util.ArrayList;

import unnamed.DbManager;
import unnamed.MessageToast;
import unnamed.TuneHelper;

public class LocalTuneFragment extends SherlockListFragment implements View.OnClickListener,
		AdapterView.OnItemLongClickListener,NiscFragmentInterface{

	/**
	 * Values of msg.what for handler; a code with no case below falls to default and does nothing.
	 */
	public static final int MSG_REFRESH_LIST = 1;
	public static final int MSG_NOTIFY_DATA= 2;// 通知刷新列表
	public static final int MSG_CONTROL_CONNECT = 3;

	public static final int MSG_DELETE_SUCCESS = 4;//删除成功
	public static final int MSG_PLEASE_DISCONNECT = 5;
	public static final int MSG_SPARE_6 = 6;
	public static final int MSG_PLEASE_DISCONNECT_ALT = 7;// 请先断开再修改或删除

	public static final int MSG_CONNECT_SUCCESS = 8;// 连接成功
	public static final int MSG_RECONNECTING = 9;// 重连
	public static final int MSG_NETWORK_ERROR = 16;
	public static final int MSG_DISCONNECTED = 17;
	
	/**
	 * Command strings expected in values[0] of refreshView. values[1] must be a String for
	 * KEY_SHOW_ERROR and an Integer for the connect-success position and the refresh-data handle.
	 */
	public static final String KEY_SHOW_ERROR = "show_error";
	public static final String KEY_CONNECT_SUCCESS_REFRESH = "connect_success_refresh_list";
	public static final String KEY_DISCONNECT_SUCCESS_REFRESH = "disconnect_success_refresh_list";
	public final static String KEY_REFRESH_DATA = "refresh_data";

	private DbManager tuneDao;
	private TuneConnectService tuneService;//连接调用Service
	private TuneConnectAdapter listAdapter;
	private Context context;
	/**
	 * The list the adapter was built on. Apart from initView, which rebuilds the adapter too, it
	 * is only cleared and refilled in the handler, so the adapter keeps seeing the same object.
	 */
	public ArrayList<TuneConnectData> connectList;
	public ArrayList<TuneConnectData> loadedList;
	public TuneHelper tuneHelper;
	
	private Logger logger = Logger.getInstance(); 
	/**
	 * Row last long-pressed; menuClickListener acts on connectList at this index.
	 */
	private int selectedPosition=0;
	/**
	 * True between onServiceConnected and onServiceDisconnected; connects from the handler and
	 * from onActivityResult are skipped while it is false.
	 */
	private boolean serviceBound=false;
	private boolean destroyed=false;
	/**
	 * True from onResume until onPause or onStop; a connect success opens AppActivity only while
	 * this is set.
	 */
	private boolean visible=false;

	private int vpnRequestCode=65552;
	/**
	 * Set when prepareVpn had to launch the consent screen, in which case the connect waits for
	 * onActivityResult.
	 */
	private boolean vpnPending;
	/**
	 * connectList index used when the connect resumes after VPN consent; it is set from arg1 of
	 * MSG_CONTROL_CONNECT.
	 */
	private int pendingIndex=0;
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// The cast gives the service object directly, and the fragment then registers itself as
		// the service's listener.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			logger.debug("onServiceConnected");
			// Bound to TuneConnectService: cast the IBinder and get the service instance
			TuneConnectService.LocalBinder binder = (TuneConnectService.LocalBinder) service;
			tuneService = binder.getService();
			if (tuneService != null) {
				serviceBound = true;
				tuneService.addListener(LocalTuneFragment.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.debug("onServiceDisconnected");
			serviceBound = false;
			tuneService = null;
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				// Copies element by element into connectList instead of reassigning it, so the
				// adapter keeps its reference.
				int loadedSize = loadedList.size();
				connectList.clear();
				for (int i = 0; i < loadedSize; i++) {
					connectList.add(loadedList.get(i));
				}
				// Global one-shot flag: when it is set, every loaded row's handle is reset to "0"
				// and saved, then the flag is cleared so later loads keep their handles.
				if(NtlsApplication.resetConnectsOnLoad){
					resetConnectStates();
					NtlsApplication.resetConnectsOnLoad = false;
				}
				listAdapter.notifyDataSetChanged();
				break;
			case MSG_NOTIFY_DATA:
				listAdapter.notifyDataSetChanged();
				break;
			case MSG_CONTROL_CONNECT:
				new MessageToast(context, "发生错误:请重新登录");
				pendingIndex=msg.arg1;
				if(serviceBound){
					TuneConnectData mTuneConnectData = connectList.get(pendingIndex);
					connectOrDisconnect(mTuneConnectData);
				}
				break;
			case MSG_DELETE_SUCCESS:
				new MessageToast(context, "删除成功");
				loadConnectsAsync();
				break;
			case MSG_PLEASE_DISCONNECT:
				new MessageToast(context, "请先断开已有连接");
				break;
			case MSG_PLEASE_DISCONNECT_ALT:
				new MessageToast(context, "请先断开已有连接");
				break;
			case MSG_CONNECT_SUCCESS:
				new MessageToast(context, "连接成功");
				// arg1 holds values[1] of KEY_CONNECT_SUCCESS_REFRESH and is passed unchanged to
				// openAppActivity as Parent_Id.
				if(visible){
					int position=msg.arg1;
					openAppActivity(position);
				}
				break;
			case MSG_RECONNECTING:
				new MessageToast(context, "正在重连，请稍候");
				break;
			case MSG_NETWORK_ERROR:
				new MessageToast(context, context.getResources().getString(R.string.please_check_network));
				break;
			case MSG_DISCONNECTED:
				new MessageToast(context, "连接已经断开");
				break;
			default:
				break;
			}
		}
	};

	DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
			TuneConnectData mTuneConnectData = connectList
					.get(selectedPosition);
			// An active connection (handle above zero) blocks both edit and delete, and a handle
			// that is not a decimal integer makes Integer.valueOf throw.
			if(mTuneConnectData.getHandle()!=null && Integer.valueOf(mTuneConnectData.getHandle())>0){
				handler.sendEmptyMessage(MSG_PLEASE_DISCONNECT_ALT);
			}else{
				switch (which) {
				case 0:
					// The base context is not an Activity, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					Intent mIntent = new Intent(context, AddTuneConnectActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mIntent.putExtra("ConnectData_Intent", mTuneConnectData);
					mIntent.putExtra("Add_Tune_ConnectData_Intent",false);
					context.startActivity(mIntent);
					break;
				case 1:
					ArrayList<String> list = new ArrayList<String>();
					list.add(String.valueOf(mTuneConnectData.getId()));
					// Deletes by the row's database id; MSG_DELETE_SUCCESS then reloads the list
					// from the database.
					DbManager.getInstance(context).deleteConnects(list);
					handler.sendEmptyMessage(MSG_DELETE_SUCCESS);
					break;
				default:
					break;
				}
			}
		}
	};

	public static LocalTuneFragment newInstance() {
		LocalTuneFragment fragment = new LocalTuneFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps one LocalTuneFragment at the head of the shared listener list by dropping a
		// previous instance at index 0 before inserting this one there.
		if(NtlsApplication.fragmentListeners.size()>0&&NtlsApplication.fragmentListeners.get(0) instanceof LocalTuneFragment){
			NtlsApplication.fragmentListeners.remove(0);
		}
		NtlsApplication.fragmentListeners.add(0, this);
		setHasOptionsMenu(true);
		View view=inflater.inflate(R.layout.layout_local_tune_fragment, container, false);
		context = getActivity().getBaseContext();
		logger.debug("onCreateView");
		// Each view creation gets fresh lists and a fresh adapter, a new load and a new service
		// bind.
		initView();
		return view;
	}

	@Override
	public void initView() {
		connectList = new ArrayList<TuneConnectData>();
		loadedList = new ArrayList<TuneConnectData>();
		tuneDao = DbManager.getInstance(context);
		listAdapter = new TuneConnectAdapter(context, connectList,handler);
		setListAdapter(listAdapter);
		loadConnectsAsync();
		bindTuneService();
		logger.debug("initView");
	}
	
	
	private void bindTuneService(){
		// Bind to TuneConnectService
		Intent mIntent = new Intent(context, TuneConnectService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; because the bind uses the
		// base context, onDestroy unbinds through that same context.
		context.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void refreshView(Object... values) {
		logger.debug("refreshView...."+destroyed);
		// Ignored after onDestroy. Callers must supply values[0], and also values[1] for every
		// command except KEY_DISCONNECT_SUCCESS_REFRESH.
		if(!destroyed){
			if (values != null && values[0] != null) {
				String command = String.valueOf(values[0]);
				if (command.equals(KEY_SHOW_ERROR)) {
					logger.debug("refreshView SHOW_ERROR");
					String error = (String) values[1];
					// A "must log in first" error opens the login screen and clears the session
					// and the engine login. Any other error is toasted, and the list is redrawn
					// from the last loaded data without reading the database.
					if(error.equals("必须先登录")){
						new MessageToast(context, "发生错误:请重新登录");
						try {
							Intent mIntent = new Intent();
							mIntent.setClass(context, LoginAcitivity.class);
							getActivity().startActivity(mIntent);
							SessionManager.getInstance().clearSession();
							SecurityEngineCaller.getInstance().logout();
						} catch (ApiException e) {
							e.printStackTrace();
							new MessageToast(context, "发生错误"+e.getMessage());
						}
					}else{
						new MessageToast(context, error);
						handler.sendEmptyMessage(MSG_REFRESH_LIST);
					}
				} else if (command.equals(KEY_CONNECT_SUCCESS_REFRESH)) {
					// The redraw is queued before the success message, so the row shows its new
					// state before AppActivity may open.
					handler.sendEmptyMessage(MSG_NOTIFY_DATA);
					int position = (Integer) values[1];
					logger.debug("refreshView connect REFRESH_LIST");
					Message msg = handler.obtainMessage(MSG_CONNECT_SUCCESS);
					msg.arg1=position;
					handler.sendMessage(msg);
				} else if(command.equals(KEY_DISCONNECT_SUCCESS_REFRESH)){
					logger.debug("refreshView disconnect REFRESH_LIST");
					handler.sendEmptyMessage(MSG_NOTIFY_DATA);
				}else if (command.equals(KEY_REFRESH_DATA)) {
					logger.debug("refreshView REFRESH_DATA");
					// Clears the handle on rows that match the disconnected handle, saves them,
					// then reloads from the database.
					int handle = (Integer) values[1];
					updateConnectData(handle);
					loadConnectsAsync();
				} 
			}
		}
	}

	@Override
	public final void onResume() {
		logger.debug("onResume");
		destroyed=false;
		visible=true;
		// getListView needs the created view, so the long-click listener is attached here; the
		// list also reloads on each resume.
		getListView().setOnItemLongClickListener(this);
		loadConnectsAsync();
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_add) {
			return super.onOptionsItemSelected(item);
		}
		Intent mIntent = new Intent(context, AddTuneConnectActivity.class);
		mIntent.putExtra("Add_Tune_ConnectData_Intent", true);
		startActivity(mIntent);
		return true;
	}

	
	private void loadConnectsAsync() {
		// Each call starts a new thread, so loads can overlap; results come back only through
		// MSG_REFRESH_LIST.
		new Thread() {
			@Override
			public void run() {
				loadConnectList();
			}
		}.start();
		logger.debug("getConnectDatas");
	}

	private void updateConnectData(int handle) {
		int count=connectList.size();
		for(int j=0;j<count;j++){
			TuneConnectData mTuneConnectData=connectList.get(j);
			// Handles are stored as strings, so the int is compared by its string form. For
			// example, handle 12 matches rows whose handle is "12", and each match is set to "0"
			// and saved.
			if(String.valueOf(handle).equals(mTuneConnectData.getHandle())){
				mTuneConnectData.setHandle("0");
				tuneDao.updateTuneConnect(mTuneConnectData);
			}
		}
		logger.debug("updateOneConnectDatas");
	}
	
	
	private void resetConnectStates() {
		// Unlike updateConnectData, this resets and saves every row regardless of its handle.
		int count=connectList.size();
		for(int j=0;j<count;j++){
			TuneConnectData mTuneConnectData=connectList.get(j);
			mTuneConnectData.setHandle("0");
			tuneDao.updateTuneConnect(mTuneConnectData);
		}
		logger.debug("updateConnectDatas");
	}
	
	
	public void connectOrDisconnect(TuneConnectData mTuneConnectData){
		// The service gets the row first so that disconnect or connect acts on it; tuneService is
		// null until onServiceConnected.
		tuneService.setConnectData(mTuneConnectData);
		if(mTuneConnectData.getHandle()!=null && Integer.valueOf(mTuneConnectData.getHandle())>0){
			tuneService.disconnect();
			new MessageToast(context, "断开连接");
		}else{
			// prepareVpn returns true when it launched the consent screen, and the connect then
			// happens in onActivityResult.
			vpnPending=prepareVpn(getActivity(), vpnRequestCode);
			if(!vpnPending){
				tuneService.connect();
				new MessageToast(context, "执行连接");
			}

		}
	}
	
	@Override
	public void onClick(View v) {
		logger.debug("onClick");

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		logger.debug("onListItemClick");
		super.onListItemClick(l, v, position, id);
		openAppActivity(connectList.get(position).getId());
	}
	
	private void openAppActivity(int id){
		Intent mIntent = new Intent(context, AppActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putInt("Parent_Id", id);
		mIntent.putExtras(mBundle);
		getActivity().startActivity(mIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		selectedPosition = position;
		showItemMenu();
		return true;
	}


	private void loadConnectList() {
		logger.debug("getList");
		loadedList.clear();
		// Runs on the loading thread. The DAO's list replaces loadedList, and the handler copies
		// it into connectList.
		loadedList = tuneDao.getAllTuneConnects();
		handler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	private void showItemMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("请选择").setItems(R.array.local_activity_pop_menu,
				menuClickListener).show();
	}


	@Override
	public void onStop() {
		logger.debug("onStop");
		visible=false;
		super.onStop();
	}


	@Override
	public void onPause() {
		visible=false;
		super.onPause();
	}

	
	
	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		destroyed=true;
		
		// With destroyed set, later refreshView calls are ignored; this unbind pairs with the bind
		// in bindTuneService.
		context.unbindService(serviceConnection);
		super.onDestroy();
	}


	@Override
	public void reConnect(Object... values) {
		logger.debug("reConnect:");
		if (values != null && values[0] != null) {
			TuneConnectData mTuneConnectData = (TuneConnectData) values[0];
			// Resetting the handle to "0" makes connectOrDisconnect take the connect branch. Only
			// rows whose getReConnect() is 1 retry, after blocking the calling thread for 5000 ms,
			// and only if a network is available.
			mTuneConnectData.setHandle("0");
			if(mTuneConnectData.getReConnect()==1){
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(MSG_RECONNECTING);
				if(CommondActivity.isNetworkAvailable(context)){
					logger.debug("mTuneConnectData:"+mTuneConnectData.toString());
					connectOrDisconnect(mTuneConnectData);
				}else{
					handler.sendEmptyMessage(MSG_NETWORK_ERROR);
				}
			}
		}
	}


	@Override
	public void ConnectInterrupt(Object... values) {
		// A broken connection only posts a toast; the list is not redrawn here.
		handler.sendEmptyMessage(MSG_DISCONNECTED);
	}


	public boolean prepareVpn(Activity mActivity,int requestCode) {
		// VpnService.prepare returns null when the app already holds VPN consent, so false means
		// connect now. Otherwise the returned consent activity is launched with request code 1,
		// the code onActivityResult handles.
		Intent intent = VpnService.prepare(mActivity);
		if(intent != null) {
			mActivity.stopService(intent);
			startActivityForResult(intent, 1);
			return true;
		}else{
			return false;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// On consent the connect is retried for connectList at pendingIndex if the service is
			// bound; on refusal a long toast reports that VPN is disabled.
			if (resultCode == Activity.RESULT_OK) {
				if(serviceBound){
					TuneConnectData mTuneConnectData = connectList.get(pendingIndex);
					connectOrDisconnect(mTuneConnectData);
				}
			} else {
				Toast.makeText(context, "vpn功能被禁止了", Toast.LENGTH_LONG).show();
			}
		}
	}


	public void onDataRefresh() {
	}

}
