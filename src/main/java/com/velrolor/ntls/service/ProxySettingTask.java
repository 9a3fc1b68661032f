package com.velrolor.ntls.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.velrolor.ntls.ProxySettingActivity;
import com.velrolor.ntls.ShellCommand;
import com.velrolor.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Each instance is meant to be run once through start, because an AsyncTask can be executed only
 * once; fields written in start are then read on the background thread.
 */
public class ProxySettingTask extends AsyncTask {
	public static final String PREFS_NAME = "prefs";
	
	private Logger logger = Logger.getInstance();
	private String proxyHost;
	private String proxyPort;
	private String proxyType;
	/**
	 * Failure text for the callback; only the error branches of the start path set it, so it stays
	 * null after a successful start and after any stop.
	 */
	private String resultMessage;
	private Context appContext;
	private ProxySettingCallback resultCallback;
	
	/**
	 * toggleProxy treats MODE_START as start and any other value, not only MODE_STOP, as stop.
	 */
	public static final int MODE_START = 1;
	public static final int MODE_STOP = 2;
	/**
	 * Absolute path of the app's private files directory, set in start; scripts are copied there
	 * and every shell command is built from it.
	 */
	String workDir = null;
	
	SharedPreferences prefs;
	
	// tells calling Activity that something went wrong or we started/stopped the
	// proxy successfully.
	public interface ProxySettingCallback {
		public void onProxyResult(boolean result, String errorMessage);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params is the Integer[] built in start, so the cast holds; the Boolean result is boxed
		// as Object here and unboxed again in onPostExecute.
		return runProxyAction((Integer[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onResult((Boolean)result);
	}

	protected Boolean runProxyAction(Integer... commands) {
		logger.trace("settingProxy");
		
		// Only the first element is read, e.g. {MODE_START} passed from start.
		int command = commands[0];
		// The assets are copied before toggling because proxy.sh and redirect.sh are invoked by
		// their path under workDir.
		copyAssetScript("redsocks");
		copyAssetScript("proxy.sh");
		copyAssetScript("redirect.sh");
		return toggleProxy(command);
	}

	
	// starts and stops tproxy and the proxy.sh script
	public boolean toggleProxy(int command) {
		if (command == MODE_START) {
			String host = proxyHost;
			String port = proxyPort;
			String type = proxyType;

			String user = "";
			String pass = "";
			String domain = "";
			Boolean auth = false;

			String proxy_type;

			// convert proxy type string into something iptables/redsocks understand
			if(type.equals(ProxySettingActivity.PROXY_TYPES[0]))
				proxy_type = "http";
			else
				proxy_type = "socks";

			// validate values
			if(host.trim().equals("")) {
				resultMessage = "Hostname/IP is empty";
				return false;
			}
			if(port.trim().equals("")) {
				resultMessage = "Port is NULL";
				return false;
			}
			// the port is passed to a shell command, so only digits are accepted
			if(!port.trim().matches("\\d+")) {
				resultMessage = "Port is invalid";
				return false;
			}
			if(auth) {
				if(user.trim().equals("")) {
					resultMessage = "Auth is enabled but username is NULL";
					return false;
				}
				if(pass.trim().equals("")) {
					resultMessage = "Auth is enabled but password is NULL";
					return false;
				}
			}

			// resolve the proxy hostname into an IP address
			String ipaddr;
			InetAddress addr;
			try {
				// getByName also accepts a literal address, so an IP string passes through
				// unchanged while a hostname is resolved once here and the script receives only
				// the address.
				addr = InetAddress.getByName(host.trim());
				ipaddr = addr.getHostAddress();
			} catch (UnknownHostException e) {
				resultMessage = "Cannot resolve hostname " + host;
				return false;
			}

			// The password is masked in the log line while its real value goes into the command
			// below.
			Log.v("tproxy", "proxy.sh start " + workDir + " type=" + proxy_type + " host=" + ipaddr + " port=" + port.trim() + " auth=" + auth + " user=" + user.trim() + " pass=*****" + "domain=" + domain.trim());

			ShellCommand cmd = new ShellCommand();
			// Arguments are positional and joined by single spaces in the order workDir, type, ip,
			// port, auth, user, pass, domain; with auth false and empty credentials the line ends
			// in "false" followed by the blank fields.
			ShellCommand.CommandResult r = cmd.proxyShell.run(workDir + "/proxy.sh start " + workDir + " " +
					proxy_type + " " +
					ipaddr + " " +
					port.trim() + " " +
					auth + " " +
					user.trim() + " " +
					pass.trim() + " " +
					domain.trim());

			if(!r.isSuccess()) {
				Log.v("tproxy", "Error starting proxy.sh (" + r.output + ")");
				// stop proxy.sh after the failed start
				cmd.proxyShell.run(workDir + "/proxy.sh stop " + workDir);
				resultMessage = "Failed to start proxy.sh (" + r.output + ")";
				return false;
			} else {
				// A successful command result is not taken as proof: something must also accept
				// connections on port 8123 before redirect.sh is started.
				if(!isProxyRunning()) {
					resultMessage = "Proxy failed to start";
					return false;
				}
				// start redirect.sh
				r = cmd.redirectShell.run(workDir + "/redirect.sh start " + proxy_type);
				if(!r.isSuccess()) {
					Log.v("tproxy", "Error starting redirect.sh (" + r.output + ")");
					// stop proxy.sh again
					cmd.proxyShell.run(workDir + "/proxy.sh stop " + workDir);
					resultMessage = "Failed to start redirect.sh (" + r.output + ")";
					return false;
				}
				
				Log.v("tproxy", "Successfully ran redirect.sh start " + proxy_type);
				
				// The final result re-probes the local port, so true means it still accepts
				// connections after redirect.sh ran.
				return isProxyRunning();
			}
		} else {
			// Stopping is skipped when nothing listens on 8123; the return is true only if the
			// port still accepts connections afterwards, so a completed stop reports false to the
			// callback.
			if(isProxyRunning()) {
				// stop redirect.sh
				Log.v("tproxy", "Successfully ran redirect.sh stop");
				ShellCommand cmd = new ShellCommand();
				cmd.proxyShell.run(workDir + "/proxy.sh stop " + workDir);
				cmd.redirectShell.run(workDir + "/redirect.sh stop");
			}
			return isProxyRunning();
		}
	}
	// copies an asset script from the apk to the files directory where it can be executed
	public void copyAssetScript(String name) {
		// Because of the existence check, an asset is never copied over an earlier copy; a script
		// is replaced only after its file is deleted.
		File f = new File(workDir + "/" + name);
		// don't install if it's already there
		if(f.exists())
			return;

		try {
			InputStream in = appContext.getAssets().open(name);
			// openFileOutput writes into getFilesDir, the directory workDir points to, so this
			// stream and f name the same file.
			FileOutputStream out = appContext.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			out.close();
			in.close();

			// make sure it's executable
			Runtime.getRuntime().exec("chmod 700 " + workDir + "/" + name);
		} catch(IOException e) { }
	}
	
	public boolean isProxyRunning() {
		int ipt_redir_port = 8123;
		Socket eth = null;
		try {
			eth = new Socket("127.0.0.1", ipt_redir_port);
		} catch(Exception e) {
			e.getStackTrace();
		}

		boolean proxyRunning = false;
		if(eth != null) {
			if(eth.isConnected()) {
				try {
					eth.close();
				} catch(Exception e1) {
					e1.getStackTrace();
				}
				proxyRunning = true;
			}
		}
		return proxyRunning;
	}

	protected void onResult(Boolean result) {
		// Runs on the UI thread via onPostExecute; resultCallback must have been set by start.
		resultCallback.onProxyResult(result, resultMessage);
	}

	/**
	 * Must be called on the UI thread, as AsyncTask.execute requires; ip may be a hostname and
	 * port must consist only of digits or the start path fails.
	 */
	public void start(Context context, int command, String ip, String port, String type, ProxySettingCallback callback){
		this.appContext = context;
		resultCallback = callback;
		proxyHost = ip;
		proxyPort = port;
		proxyType = type;

		workDir = context.getFilesDir().getAbsolutePath();
		
		execute(new Integer[]{command});

	}

}
