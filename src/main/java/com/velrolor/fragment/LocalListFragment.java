/*
 * Lists saved connections and connects or disconnects them through a bound LocalConnectService,
 * turning service callbacks into messages for uiHandler. Rows are read from the DbManager on a
 * worker thread into loadedList, then copied into displayList, the adapter's backing list, on the
 * UI thread. A row counts as connected when its handle parses to above 0 or below -30000. Taps,
 * menu actions and retries all follow that rule. When the service reports a drop for a row whose
 * reconnect flag is 1, a Timer retries every five seconds until the row is connected or the
 * attempts run out. Routing mode 1 asks for VPN consent first and resumes in onActivityResult.
 */
package com.velrolor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.velrolor.adapter.LocalConnectAdapter;
import com.velrolor.api.ApiException;
import com.velrolor.api.NtlsEvent;
import com.velrolor.data.LocalConnectData;
import com.velrolor.ntls.AddConnectActivity;
import com.velrolor.ntls.AppActivity;
import com.velrolor.ntls.LoginAcitivity;
import com.velrolor.ntls.NtlsApplication;
import com.velrolor.ntls.R;
import com.velrolor.ntls.SessionManager;
import com.velrolor.ntls.dao.NiscFragmentInterface;
import com.velrolor.ntls.service.LocalConnectService;
import com.velrolor.ntls.service.OpenVpnService;
import com.velrolor.ntls.service.SecurityEngineCaller;
import com.velrolor.tools.ConnectDataUtils;
import com.velrolor.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.DbManager;
import unnamed.MessageToast;
import unnamed.TuneHelper;

public class LocalListFragment extends SherlockListFragment
		implements View.OnClickListener,AdapterView.OnItemLongClickListener,NiscFragmentInterface, SecurityEngineCaller.NtlsBrokenCallback{
	
	/**
	 * Message codes for uiHandler; uiHandler is handed to the adapter, so these codes may also be
	 * sent from outside this class, with arg1 as a row index.
	 */
	public static final int MSG_REFRESH_LIST = 1;
	public static final int MSG_NOTIFY_DATA= 2;
	public static final int MSG_CONTROL_CONNECT= 3;
	public static final int MSG_DELETE_SUCCESS= 4;
	public static final int MSG_DISCONNECT_FIRST= 5;
	public static final int MSG_CONNECT_NOW= 6;
	public static final int MSG_DISCONNECT_FIRST_DIALOG= 7;
	public static final int MSG_CONNECT_SUCCESS= 8;
	public static final int MSG_RECONNECTING= 9;
	public static final int MSG_NETWORK_ERROR= 16;
	public static final int MSG_DISCONNECTED= 17;
	public static final int MSG_RELOAD_AFTER_VPN= 18;
	
	/**
	 * Command strings passed as values[0] to refreshView.
	 */
	public static final String ACTION_SHOW_ERROR="show_error";
	public static final String ACTION_CONNECT_SUCCESS_REFRESH="connect_success_refresh_list";
	public static final String ACTION_DISCONNECT_SUCCESS_REFRESH="disconnect_success_refresh_list";
	public static final String ACTION_REFRESH_DATA="refresh_data";
	private Logger logger = Logger.getInstance();
	/**
	 * Row chosen by long press, read later by menuClickListener; selectedIndex below is the row
	 * whose connect was last requested, reused when VPN consent returns.
	 */
	private int selectedPosition=0;
	/**
	 * Set when the edit activity is launched so onActivityResult can tell its result from the VPN
	 * consent result, which shares request code 1.
	 */
	private boolean returningFromEdit=false;
	private boolean destroyed=false;
	private boolean resumed=false;
	private int selectedIndex=0;
	private boolean vpnPending;
	private int vpnRequestCode=0x00010010;
	/**
	 * Reconnect period in milliseconds: 5 * 1000 = 5000.
	 */
	private int reconnectInterval =5 *1000;
	private DbManager dataManager;
	private ListView listView;
	private Context context;
	private Handler handler;
	private LocalConnectAdapter adapter;
	private LocalConnectData currentData;
	public TuneHelper loadingDialog;
	private Runnable pendingTask;
	private  LocalConnectService connectService;
	private  boolean serviceBound;
	/**
	 * displayList is the list the adapter was built with, so it is cleared and refilled, never
	 * replaced.
	 */
	public ArrayList<LocalConnectData> displayList;
	public ArrayList<LocalConnectData> loadedList;

	@Override
	public void reConnect(Object... values) {
		logger.log("reConnect:");
		
		if(values==null || values[0]==null){
			return;
		}
		currentData=(LocalConnectData)values[0];
		currentData.setHandle("0");
		if(currentData.getReConnect()==1){
			System.out.println("\u6267\u884c\u65ad\u5f00\u91cd\u8fde\u5566\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002\u3002");
			startReconnectTimer();
		}
	}


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 */
	public static LocalListFragment newInstance() {
		LocalListFragment fragment = new LocalListFragment();
		 return fragment;
	}

	public LocalListFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps a single LocalListFragment at the front of the shared listener list: an earlier
		// instance at index 0 is removed before this one is inserted there.
		if(NtlsApplication.fragmentListeners.size()>0 && NtlsApplication.fragmentListeners.get(0) instanceof LocalListFragment){
			NtlsApplication.fragmentListeners.remove(0);
		}
		NtlsApplication.fragmentListeners.add(0,this);
		// Makes this fragment the engine singleton's receiver for broken-connection callbacks.
		SecurityEngineCaller.getInstance().ntlsBrokenCallback=this;
		View view = inflater.inflate(R.layout.layout_local_fragment, container, false);
		// The base context is used for binding, toasts and intents, and onDestroy unbinds through
		// it.
		context = getActivity().getBaseContext();
		logger.log("onCreateView");
		initView();
		return view;
	}
	@Override
	public void initView() {
		displayList = new ArrayList<LocalConnectData>();
		loadedList = new ArrayList<LocalConnectData>();
		dataManager=DbManager.getInstance(context);
		adapter = new LocalConnectAdapter(context, displayList,uiHandler);
		setListAdapter(adapter);
		getConnectDatas();
		bindConnectService();
		logger.log("initView");
	}

	/**
	 * 绑定服务并且设置界面关联实例
	 */
	private void bindConnectService(){
		Intent mIntent=new Intent(context,LocalConnectService.class);
		context.bindService(mIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * serviceBound turns true only once the binder yields a service; uiHandler checks it before
	 * calling controlConnect, whose first line uses connectService.
	 */
	private ServiceConnection serviceConnection=new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.log("onServiceConnected");
			connectService =((LocalConnectService.LocalConnectBinder)service).getService();
			if(connectService!=null){
				serviceBound=true;
				// Registers this fragment with the service so the service can report connection
				// events back to it.
				connectService.addListener(LocalListFragment.this);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			logger.log("onServiceDisconnected");
			serviceBound=false;
			connectService =null;
		}
	};
	
	@Override
	public void refreshView(Object... values) {
		logger.log("refreshView...."+destroyed);
		// After onDestroy, callbacks are ignored.
		if(this.destroyed){
			return;
		}

		if (values == null || values[0] == null) {
			return;
		}

		String command=String.valueOf(values[0]);
		if(command.equals(LocalListFragment.ACTION_SHOW_ERROR)){
			logger.log("refreshView SHOW_ERROR");
			String error=(String)values[1];
			// An exact match on the login-required text sends the user to the login screen, clears
			// the session and logs out the engine, then reloads the list.
			if(error.equals("必须先登录")){
				new MessageToast(context,"发生错误:请重新登录");
				try {
					 Intent mIntent=new Intent();
					 mIntent.setClass(context,LoginAcitivity.class);
					getActivity().startActivity(mIntent);
					
					SessionManager.getInstance().clearSession();
					SecurityEngineCaller.getInstance().logout();
				} catch (ApiException e) {
					e.printStackTrace();
					new MessageToast(context,"发生错误"+e.getMessage());
				}
				getConnectDatas();
			}else if(reconnectTimer==null){
				new MessageToast(context,error);
				getConnectDatas();
			}
		}else if(command.equals(LocalListFragment.ACTION_CONNECT_SUCCESS_REFRESH)){
			// values[1] must be an Integer; it travels as arg1, and MSG_CONNECT_SUCCESS passes it
			// to openAppActivity as the connection id.
			int index=(Integer)values[1];
			logger.log("refreshView connect REFRESH_LIST");
			Message msg=uiHandler.obtainMessage(MSG_CONNECT_SUCCESS);
			msg.arg1=index;
			uiHandler.sendMessage(msg);
			// A successful connect ends any retry cycle and resets its counter.
			if(this.reconnectTimer!=null && this.reconnectTask!=null){
				this.reconnectTask.cancel();
				this.reconnectTimer.cancel();
				this.reconnectTimer=null;
				this.reconnectTask=null;
				this.reconnectCount=0;
			}
		}else if(command.equals(LocalListFragment.ACTION_DISCONNECT_SUCCESS_REFRESH)){
			logger.log("refreshView disconnect REFRESH_LIST");
			getConnectDatas();
		}else if(command.equals(LocalListFragment.ACTION_REFRESH_DATA)){
			logger.log("refreshView REFRESH_DATA");
			try {
				SecurityEngineCaller.getInstance().stopVpn();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// values[1] must be a Long; rows holding that handle are reset to "0" in the database
			// before the reload.
			this.updateConnectDatasForHandle((Long) values[1]);
			NtlsApplication.localConnectData = null;
			getConnectDatas();
		}
	}

	@Override
	public final void onResume() {
		logger.log("onResume");
		destroyed=false;
		resumed=true;
		// Fetched once, after the view exists, because getListView needs the created layout.
		if(listView==null){
			listView = getListView();
			listView.setOnItemLongClickListener(this);
		}
		super.onResume();
	}

	public void getConnectDatas() {
		// The database read runs off the UI thread; loadConnectDatas posts MSG_REFRESH_LIST when
		// it finishes.
		new Thread() {
			@Override
			public void run() {
				loadConnectDatas();
			}
		}.start();
		logger.log("getConnectDatas");
	}

	/**
	 * 断开操作清空数据库的操作句柄
	 */
	private void updateConnectDatasForHandle(long ntlsHandle) {
		int count=displayList.size();
		LocalConnectData mLocalConnectData;
		for (int i = 0; i < count; i++) {
			mLocalConnectData=displayList.get(i);
			if (String.valueOf(ntlsHandle).equals(mLocalConnectData.getHandle())) {
				mLocalConnectData.setHandle("0");
				dataManager.updateConnect(mLocalConnectData);
			}
		}
		logger.log("updateOneConnectDatas");
	}

	/**
	 * Resets every displayed row to handle "0" and saves each one.
	 */
	private void updateConnectDatas() {
		int count=displayList.size();
		LocalConnectData mLocalConnectData;
		for (int i = 0; i < count; i++) {
			mLocalConnectData=displayList.get(i);
			mLocalConnectData.setHandle("0");
			dataManager.updateConnect(mLocalConnectData);
		}
		logger.log("updateConnectDatas");
	}

	/**
	 * 已连接则断开，否则建立连接（路由模式为1时先准备VPN）
	 */
	public void controlConnect(LocalConnectData mLocalConnectData) {
		// Requires a bound service, which callers check first. The row is handed over before
		// connect or disconnect so the service acts on it.
		connectService.setConnectData(mLocalConnectData);
		// Connected test: a handle of "15" or "-30001" leads to a disconnect, while "0" or "-5"
		// leads to a connect.
		if(mLocalConnectData.getHandle()!=null &&(Integer.valueOf(mLocalConnectData.getHandle())>0
				|| Integer.valueOf(mLocalConnectData.getHandle())<-30000)){
			connectService.disconnect();
		}else{
			if(mLocalConnectData.getRouterMode()==1){
				// If consent is needed, the connect waits for onActivityResult; otherwise it
				// starts at once.
				vpnPending=doPrepareForVpn(getActivity(),vpnRequestCode );
				if(!vpnPending){
					connectService.connect();
				}
			}else{
				connectService.connect();
			}
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		logger.log("onListItemClick");
		super.onListItemClick(l, v, position, id);
		// Passes the row's database id, not its list position.
		openAppActivity(displayList.get(position).getId());
	}

	/**进程跳转到下个界面
	 * @param id
	 */
	private void openAppActivity(int id) {
		Intent mIntent=new Intent();
		mIntent.setClass(context,AppActivity.class);
		Bundle mBundle=new Bundle();
		mBundle.putInt("Parent_Id",id);
		// Router_Mode is added only if a row with this id is in displayList.
		for (LocalConnectData data : displayList) {
			if (data.getId() == id) {
				mBundle.putInt("Router_Mode", data.getRouterMode());
			}
		}
		mIntent.putExtras(mBundle);
		getActivity().startActivity(mIntent);
	}
	

	/***
	 * ListView 的item长按事件
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Stored so the menu listener, which runs later, knows which row was pressed.
		selectedPosition=position;
		showItemMenu();
		return true;
	}

    @Override
	public void onClick(View v) {
		logger.log("onClick");
	}

	/*
	 * 获取连接属性列表
	 */
	private void loadConnectDatas(){
		logger.log("getList");
		// The field is then replaced by a new list from the DbManager; the copy into displayList
		// happens in MSG_REFRESH_LIST.
		loadedList.clear();
		loadedList=dataManager.getAllConnects();
		uiHandler.sendEmptyMessage(MSG_REFRESH_LIST);
	}

	/**
	 *  item长按调出的菜单
	 */
	private void showItemMenu() {
		new AlertDialog.Builder(this.getActivity())
		.setTitle("请选择")
		.setItems(R.array.local_activity_pop_menu, menuClickListener)
		.show();
	}

	DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			final LocalConnectData mLocalConnectData = displayList.get(selectedPosition);
			// Edit and delete are refused for a connected row, using the same handle rule as
			// controlConnect.
			if(mLocalConnectData.getHandle()!=null &&(Integer.valueOf(mLocalConnectData.getHandle())>0
					|| Integer.valueOf(mLocalConnectData.getHandle())<-30000)){
				uiHandler.sendEmptyMessage(MSG_DISCONNECT_FIRST_DIALOG);
				return;
			}
			switch (which) {
			case 0:
				Intent mIntent=new Intent(context,AddConnectActivity.class);
				mIntent.putExtra("ConnectData_Intent",mLocalConnectData);
				// A row with a server value opens in the IBC edit mode; otherwise it opens in the
				// IP edit mode.
				if(mLocalConnectData.getServer()!=null){
					mIntent.putExtra("Edit_Ip_ConnectData_Intent",false);
					mIntent.putExtra("Edit_Ibc_ConnectData_Intent",true);
				}else{
					mIntent.putExtra("Edit_Ip_ConnectData_Intent",true);
					mIntent.putExtra("Edit_Ibc_ConnectData_Intent",false);
				}
				returningFromEdit=true;
				// Request code 1 is shared with the VPN consent request; returningFromEdit tells
				// the two apart.
				startActivityForResult(mIntent, 1);
				break;
			case 1:
				ArrayList<String> ids=new ArrayList<String>();
				ids.add(String.valueOf(mLocalConnectData.getId()));
				// Deletes by id string; the success message then reloads the list.
				DbManager.getInstance(context).deleteConnects(ids);
				uiHandler.sendEmptyMessage(MSG_DELETE_SUCCESS);
				break;
			default:
				break;
			}

		}
	};

	/*
	 * 处理重连操作
	 * 
	 * */
	private int  reconnectCount=0;

    /**
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		logger.log("onStop");
		resumed=false;
		super.onStop();
	}

	/**
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		resumed=false;
		super.onPause();
	}

	/**
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		logger.log("onDestroy");
		// Marks the fragment destroyed before unbinding so refreshView drops any later callbacks.
		destroyed=true;
		context.unbindService(serviceConnection);
		super.onDestroy();
	}
	
	public void autoConnect(){
	}
	
	private Handler uiHandler = new Handler(){

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				// Refills the adapter's own list on the UI thread and then notifies it.
				int count=loadedList.size();
				displayList.clear();
				for (int i = 0; i < count; i++) {
					displayList.add(loadedList.get(i));
				}
				// The global canConnect flag makes one reload reset all handles to "0", after
				// which the flag is cleared.
				if(NtlsApplication.canConnect){
					updateConnectDatas();
					NtlsApplication.canConnect=false;
				}
				adapter.notifyDataSetChanged();
				// May import a config and reload once more; see initSecurityKey.
				initSecurityKey();
				break;
			case MSG_NOTIFY_DATA:
				adapter.notifyDataSetChanged();
				break;
			case MSG_CONTROL_CONNECT:
				selectedIndex = msg.arg1;
				if(serviceBound){
					LocalConnectData tempControlData=displayList.get(selectedIndex);
					// Tapping the row that is being retried only shows a toast; tapping any other
					// row stops the retry cycle first.
					if(currentData!=null && currentData==tempControlData){
						if(reconnectTimer!=null&&reconnectTask !=null){
							new MessageToast(context,"正在重连中...");
							adapter.notifyDataSetChanged();
							return;
						}
					}
					if(reconnectTimer!=null&&reconnectTask !=null){
						reconnectTask.cancel();
						reconnectTimer.cancel();
						reconnectTimer =null;
						reconnectTask =null;
						reconnectCount=0;
					}
					currentData=tempControlData;
					controlConnect(currentData);	
				}
				break;
			case MSG_DELETE_SUCCESS:
				new MessageToast(context,"删除成功");
				getConnectDatas();
				break;
			case MSG_DISCONNECT_FIRST:
				new MessageToast(context,"请先断开已有连接");
				break;
			// Unlike MSG_CONTROL_CONNECT, this skips the retry checks.
			case MSG_CONNECT_NOW:
				selectedIndex = msg.arg1;
				if(serviceBound){
					currentData = displayList.get(selectedIndex);
					controlConnect(currentData);
				}
				break;
			case MSG_DISCONNECT_FIRST_DIALOG:
				new MessageToast(context,"请先断开已有连接");
				break;
			case MSG_CONNECT_SUCCESS:
				// Acts only if currentData still reads as connected. The detail screen opens only
				// while resumed, so a connect that finishes in the background only reloads the
				// list.
				if(currentData.getHandle()!=null && (Integer.valueOf(currentData.getHandle())>0
						|| Integer.valueOf(currentData.getHandle())<-30000)){
					new MessageToast(context,"连接成功");
					getConnectDatas();
					if(resumed){
						int id=msg.arg1;
						openAppActivity(id);
					}
				}
				break;
			case MSG_RECONNECTING:
				new MessageToast(context,"正在重连，请稍候");
				break;
			case MSG_NETWORK_ERROR:
				new MessageToast(context,context.getResources().getString(R.string.please_check_network));
				break;
			case MSG_DISCONNECTED:
				new MessageToast(context,"连接已经断开");
				break;
			case MSG_RELOAD_AFTER_VPN:
				getConnectDatas();
				break;
			}
		}
		
	};
	
	private Timer reconnectTimer ;
	private TimerTask reconnectTask;
	/*
	 * 启用线程池自动重连
	 */
	private void startReconnectTimer(){
		if(reconnectTimer!=null){
			reconnectTimer.cancel();
		}
		reconnectTimer = new Timer();
		reconnectTask = new TimerTask() {
			
			@Override
			public void run() {
				if(currentData.getHandle()!=null &&(Integer.valueOf(currentData.getHandle())>0
						|| Integer.valueOf(currentData.getHandle())<-30000)){
					if(reconnectTimer!=null&&reconnectTask !=null){
						reconnectTask.cancel();
						reconnectTimer.cancel();
						reconnectTimer =null;
						reconnectTask=null;
						reconnectCount=0;
					}
				}else{
					reconnectCount++;
					controlConnect(currentData);	
					if(reconnectCount>600){
						if(reconnectTimer!=null&&reconnectTask !=null){
							reconnectTask.cancel();
							reconnectTimer.cancel();
							reconnectTimer=null;
							reconnectTask=null;
							reconnectCount=0;	
						}
					}
				}
			}
		};
		reconnectTimer.schedule(reconnectTask,0,reconnectInterval);
	}

	/*
	 * 经本地代理访问网页并记录返回内容
	 */
	private void checkProxyConnection(){
		// Sends a GET through a local HTTP proxy, joins the body lines into one string and logs
		// it; any IOException is dropped.
		try {
			URL url=new URL("http://www.baidu.com:80");
			Proxy proxy=new Proxy(Proxy.Type.HTTP,new InetSocketAddress("127.0.0.1",8080));
			HttpURLConnection conn=(HttpURLConnection)url.openConnection(proxy);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			InputStream is=conn.getInputStream();
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			String response="";
			String readLine;
			while((readLine=br.readLine())!=null){
				response=response+readLine;
			}
			logger.log("...:"+response.trim());
			is.close();
			br.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void ConnectInterrupt(Object... values) {
		uiHandler.sendEmptyMessage(MSG_DISCONNECTED);
	}

	@SuppressLint("NewApi")
	public boolean doPrepareForVpn(Activity mActivity,int requestCode) {
		boolean flag=false;
		Intent intent = OpenVpnService.prepare(mActivity);
		if (intent != null) {
			mActivity.stopService(intent);
			startActivityForResult(intent,1);
			flag=true;
		}
		return flag;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 after an edit reloads the list. Any other code 1 is the VPN consent: RESULT_OK
		// retries the connect on selectedIndex, and anything else shows a toast.
		if(requestCode==1&&returningFromEdit){
			returningFromEdit=false;
			uiHandler.sendEmptyMessage(MSG_RELOAD_AFTER_VPN);
		}else if(requestCode==1){
			if (resultCode == Activity.RESULT_OK) {
					if(serviceBound){
						currentData=displayList.get(selectedIndex);
						controlConnect(currentData);	
					}
			}else {
				Toast.makeText(context, "vpn功能被禁止了", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void ntlsBrokenCallBack() {
		// Reports the break with currentData's handle parsed as an int, so currentData must
		// already be set.
		if(currentData.getHandle()!=null){
			NtlsEvent.ntlsBroken(0, Integer.valueOf(currentData.getHandle()));
		}
	}
	
	private void initSecurityKey(){
		// Runs only in debug builds and only until the added flag is set. It imports the config
		// from engine attribute 7, sets the flag and reloads. The next MSG_REFRESH_LIST finds the
		// flag set, so the import does not repeat.
		if(NtlsApplication.isDebugBuild){
			boolean isAdded=ConnectDataUtils.isConnectDataAdded(context);
			if (!isAdded) {
				String pkey=SecurityEngineCaller.getInstance().getAttribute(7);
				try {
					ConnectDataUtils.importServerConfig(context,pkey);
					ConnectDataUtils.setConnectDataAdded(context, true);
					getConnectDatas();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
