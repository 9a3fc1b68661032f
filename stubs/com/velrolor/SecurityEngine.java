/*
 * Stand-in (stubs/): the native NTLS security engine and the servers behind it (key server, NTLS gateways,
 * binder), which cannot be had here. Plain: it keeps members, device keys and the logged-in user in a file
 * under the key path, opens a real TCP socket for each tunnel, and answers with the statuses whose texts
 * assets/ErrorMsg.xml holds. Verify codes, which the real server sends by SMS or mail, are written to the log.
 * The short member names (a, b, c, d, l, n) are the ones the project calls.
 */
package com.velrolor;

import android.util.Log;

import com.velrolor.api.NtlsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityEngine {

	static final int UNKNOWN_MEMBER = 20;
	static final int NOT_LOGGED_IN = -2001;
	static final int NOT_ON_DEVICE = -2002;
	static final int WRONG_PASSWORD = -2005;
	static final int WRONG_CODE = -2006;
	static final int MEMBER_EXISTS = -2007;
	static final int CONNECT_FAILED = -2020;
	static final int BAD_HANDLE = -2021;
	static final int CRYPT_FAILED = -2030;

	private static final String TAG = "SecurityEngine";
	private static String keyPath;
	private static SecurityEngine instance;

	public int proxyId;
	private final Properties state = new Properties();
	private final Map<Integer, Socket> tunnels = new HashMap<Integer, Socket>();
	private int nextHandle = 1;

	public static void setKeyPath(String path) throws SecurityEngineException {
		keyPath = path;
	}

	public static synchronized SecurityEngine getInstance() {
		if (instance == null) {
			instance = new SecurityEngine();
			instance.load();
		}
		return instance;
	}

	public static void setOptions(int a, int b, String value) throws SecurityEngineException {
		getInstance().put("options", a + ":" + b + ":" + value);
	}

	// ---- state, kept in a file so a registration survives a restart ----

	private File stateFile() {
		return new File(keyPath, "ntls_engine.properties");
	}

	private void load() {
		try {
			InputStream in = new FileInputStream(stateFile());
			state.load(in);
			in.close();
		} catch (IOException e) {
			state.setProperty("device", UUID.randomUUID().toString().substring(0, 8));
			save();
		}
	}

	private void save() {
		try {
			OutputStream out = new FileOutputStream(stateFile());
			state.store(out, "NTLS engine stand-in");
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save", e);
		}
	}

	private synchronized void put(String key, String value) {
		if (value == null) {
			state.remove(key);
		} else {
			state.setProperty(key, value);
		}
		save();
	}

	private static String id(String memberId) {
		return memberId.trim().toLowerCase();
	}

	private String member(String memberId) throws SecurityEngineException {
		String password = state.getProperty("member." + id(memberId));
		if (password == null) {
			throw new SecurityEngineException(UNKNOWN_MEMBER);
		}
		return password;
	}

	private String user() throws SecurityEngineException {
		String user = state.getProperty("user");
		if (user == null) {
			throw new SecurityEngineException(NOT_LOGGED_IN);
		}
		return user;
	}

	private List<String> deviceKeys() {
		List<String> ids = new ArrayList<String>();
		for (String name : state.stringPropertyNames()) {
			if (name.startsWith("key.")) {
				ids.add(name.substring(4));
			}
		}
		java.util.Collections.sort(ids);
		return ids;
	}

	private void sendCode(String memberId) {
		String code = String.format("%06d", new SecureRandom().nextInt(1000000));
		put("code." + id(memberId), code);
		Log.i(TAG, "verify code for " + id(memberId) + ": " + code);
	}

	/** 密钥下载到本机并登录 */
	private void downloadKey(String memberId, String password) throws SecurityEngineException {
		if (memberId.length() == 0) {
			put("user", "");
			return;
		}
		if (!member(memberId).equals(password)) {
			throw new SecurityEngineException(WRONG_PASSWORD);
		}
		put("key." + id(memberId), password);
		put("user", id(memberId));
	}

	// ---- device, members and keys ----

	public void initProxy() throws SecurityEngineException {
		proxyId = getIntInfo(16);
	}

	public void configure(int a, int b, String value) throws SecurityEngineException {
		put("configure", a + ":" + b + ":" + value);
	}

	public int getIntInfo(int type) {
		return Integer.parseInt(state.getProperty("int." + type, "1"));
	}

	public synchronized String getDevicePrivateInfo() throws SecurityEngineException {
		List<String> ids = deviceKeys();
		StringBuilder info = new StringBuilder("1;" + state.getProperty("device") + ";" + ids.size() + ";");
		for (String memberId : ids) {
			info.append(memberId).append(";");
		}
		return info.append("1").toString();
	}

	public synchronized void getVerifyCode(String memberId, String password) throws SecurityEngineException {
		member(memberId);
		sendCode(memberId);
	}

	public synchronized void registerMailId(String memberId, String password) throws SecurityEngineException {
		if (state.getProperty("member." + id(memberId)) != null) {
			throw new SecurityEngineException(MEMBER_EXISTS);
		}
		put("member." + id(memberId), password);
		sendCode(memberId);
	}

	public synchronized void activeMobileIdAndDownloadKey(String memberId, String password, String code)
			throws SecurityEngineException {
		member(memberId);
		if (!code.equals(state.getProperty("code." + id(memberId)))) {
			throw new SecurityEngineException(WRONG_CODE);
		}
		downloadKey(memberId, password);
		put("code." + id(memberId), null);
	}

	public synchronized void downloadMailKey(String memberId, String password) throws SecurityEngineException {
		downloadKey(memberId, password);
	}

	public synchronized void downloadDomainKey(String memberId, String password, String domain, int version)
			throws SecurityEngineException {
		downloadKey(memberId, password);
	}

	public synchronized void loginUser(int slot, String memberId, String password) throws SecurityEngineException {
		if (memberId.length() == 0) {
			put("user", "");
			return;
		}
		String devicePassword = state.getProperty("key." + id(memberId));
		if (devicePassword == null) {
			throw new SecurityEngineException(NOT_ON_DEVICE);
		}
		if (!devicePassword.equals(password)) {
			throw new SecurityEngineException(WRONG_PASSWORD);
		}
		put("user", id(memberId));
	}

	public void loginDevice(int slot, String memberId, String password, String domain, int version)
			throws SecurityEngineException {
		loginUser(slot, memberId, password);
	}

	public void logoutDevice() throws SecurityEngineException {
		put("user", null);
	}

	public void exitDevice(int slot, String a, String b) throws SecurityEngineException {
		put("user", null);
	}

	public synchronized String getStringInfo(int type) throws SecurityEngineException {
		return type == 7 ? user() : state.getProperty("str." + type, "");
	}

	public synchronized String d(int type) {
		return type == 7 ? state.getProperty("user", "") : state.getProperty("str." + type, "");
	}

	public synchronized void changeServerPassword(String memberId, String oldPassword, String newPassword)
			throws SecurityEngineException {
		if (!member(memberId).equals(oldPassword)) {
			throw new SecurityEngineException(WRONG_PASSWORD);
		}
		put("member." + id(memberId), newPassword);
	}

	public synchronized void changeDevicePassword(String oldPassword, String newPassword)
			throws SecurityEngineException {
		String key = "key." + user();
		if (!oldPassword.equals(state.getProperty(key))) {
			throw new SecurityEngineException(WRONG_PASSWORD);
		}
		put(key, newPassword);
	}

	public void resetDevicePin(int slot, String managerPin, String userPin) throws SecurityEngineException {
		changeDevicePassword(managerPin, userPin);
	}

	public synchronized int deletePrivate(String memberId) {
		if (state.getProperty("key." + id(memberId)) == null) {
			return 0;
		}
		put("key." + id(memberId), null);
		return 1;
	}

	public synchronized String getPrivateInfo(String memberId) throws SecurityEngineException {
		member(memberId);
		return id(memberId) + ";" + (state.getProperty("key." + id(memberId)) != null ? 1 : 0);
	}

	public void getPasswordDate(String memberId, int[] leaveDay) throws SecurityEngineException {
		leaveDay[0] = Integer.parseInt(state.getProperty("passwordDate", "0"));
	}

	public void setIbcServer(String address) throws SecurityEngineException {
		put("ibcServer", address);
	}

	public synchronized void freeEngine() throws SecurityEngineException {
		for (Integer handle : new ArrayList<Integer>(tunnels.keySet())) {
			a(handle.longValue());
		}
	}

	public String l(String userInfo) throws SecurityEngineException {
		user();
		return userInfo;
	}

	// ---- password-based encryption: PBKDF2 -> AES/CBC ----

	private void crypt(int mode, byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter, byte[] iv,
			int ivLen, byte[] outData, int[] outLen, byte[] inData, int inLen) throws SecurityEngineException {
		try {
			char[] password = new String(passwd, 0, passwdLen, "UTF-8").toCharArray();
			byte[] saltBytes = java.util.Arrays.copyOf(salt, saltLen);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password, saltBytes, iter, 128)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, ivLen));
			byte[] result = cipher.doFinal(inData, 0, inLen);
			if (result.length > outData.length) {
				throw new SecurityEngineException(CRYPT_FAILED);
			}
			System.arraycopy(result, 0, outData, 0, result.length);
			outLen[0] = result.length;
		} catch (SecurityEngineException e) {
			throw e;
		} catch (Exception e) {
			throw new SecurityEngineException(CRYPT_FAILED);
		}
	}

	public void cryptPbEncrypt(byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter, int algType,
			byte[] iv, int ivLen, byte[] outData, int[] outLen, byte[] inData, int inLen)
			throws SecurityEngineException {
		crypt(Cipher.ENCRYPT_MODE, passwd, passwdLen, salt, saltLen, iter, iv, ivLen, outData, outLen, inData, inLen);
	}

	public void cryptPbDecrypt(byte[] passwd, int passwdLen, byte[] salt, int saltLen, int iter, int algType,
			byte[] iv, int ivLen, byte[] outData, int[] outLen, byte[] inData, int inLen)
			throws SecurityEngineException {
		crypt(Cipher.DECRYPT_MODE, passwd, passwdLen, salt, saltLen, iter, iv, ivLen, outData, outLen, inData, inLen);
	}

	// ---- tunnels ----

	/** 连接 NTLS 网关：打开到 ip:port 的 TCP 连接，对端关闭时通知隧道断开 */
	public int a(int kind, String ip, int port, String serverName, int alg, boolean zip, String userId,
			int protocol) throws SecurityEngineException {
		synchronized (this) {
			user();
		}
		final Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, port), 5000);
		} catch (IOException e) {
			throw new SecurityEngineException(CONNECT_FAILED);
		}
		final int handle = addTunnel(socket);
		new Thread("ntls-tunnel-" + handle) {
			@Override
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					while (in.read() >= 0) {
					}
				} catch (IOException e) {
					Log.i(TAG, "tunnel " + handle + ": " + e.getMessage());
				}
				if (removeTunnel(handle)) {
					NtlsEvent.ntlsBroken(0, handle);
				}
			}
		}.start();
		return handle;
	}

	/** 到另一成员 (好友) 的隧道 */
	public synchronized int c(String identity) throws SecurityEngineException {
		user();
		member(identity);
		return addTunnel(null);
	}

	private synchronized int addTunnel(Socket socket) {
		int handle = nextHandle++;
		tunnels.put(handle, socket);
		return handle;
	}

	private synchronized boolean removeTunnel(int handle) {
		if (!tunnels.containsKey(handle)) {
			return false;
		}
		Socket socket = tunnels.remove(handle);
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close", e);
			}
		}
		return true;
	}

	public void a(long handle) throws SecurityEngineException {
		if (!removeTunnel((int) handle)) {
			throw new SecurityEngineException(BAD_HANDLE);
		}
	}

	public void a(int kind, long handle) throws SecurityEngineException {
		a(handle);
	}

	/** 0x24/36：隧道的路由 ("类型 IP 掩码" 各行以 \r\n 连接)；0x25/37：隧道地址 */
	public synchronized String readKeyInfo(int type, int handle) throws SecurityEngineException {
		if (!tunnels.containsKey(handle)) {
			throw new SecurityEngineException(BAD_HANDLE);
		}
		String subnet = "10.8." + (handle % 250) + ".";
		if (type == 0x24) {
			return "1 0.0.0.0 0.0.0.0\r\n2 " + subnet + "0 255.255.255.0";
		}
		return subnet + "2/24";
	}

	public String getConnectionInfo(int type, int handle) throws SecurityEngineException {
		return readKeyInfo(type, handle);
	}

	public void setProcessParam(int proxy, int a, int b, String c, int d, int e, int f, int fd, String g)
			throws SecurityEngineException {
		put("tunFd", String.valueOf(fd));
	}

	public synchronized int c(long proxyHandle) {
		return tunnels.containsKey((int) proxyHandle) ? 1 : 0;
	}

	public int n(String appIds) {
		return Integer.parseInt(state.getProperty("appStatus", "0"));
	}

	public int b(String vpnAddress, int flag) {
		put("vpnAddress", vpnAddress);
		return flag;
	}

	// ---- friends and the binder ----

	/** 好友列表：其他成员，每项 id:名称:ip:详情:附加:状态:...; (十个字段)，本机有密钥的为在线 */
	public synchronized void a(int type, String filter, byte[] out, int[] outLen) throws SecurityEngineException {
		String user = user();
		StringBuilder friends = new StringBuilder();
		for (String name : new java.util.TreeSet<String>(state.stringPropertyNames())) {
			String memberId = name.substring(name.indexOf('.') + 1);
			if (name.startsWith("member.") && !memberId.equals(user)) {
				int online = state.getProperty("key." + memberId) != null ? 1 : 0;
				friends.append(memberId).append(':').append(memberId).append(":0.0.0.0:-:-:").append(online)
						.append(":0:0:0:0;");
			}
		}
		byte[] bytes = friends.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, out, 0, bytes.length);
		outLen[0] = bytes.length;
	}

	public void b(int type, String value) {
		put("str." + type, value);
	}

	public void c(int type, int value) {
		put("int." + type, String.valueOf(value));
	}

	/** NAT 探测：设置了 Binder 地址时连接它 */
	public int c() throws SecurityEngineException {
		String address = state.getProperty("str.13");
		if (address == null) {
			return 0;
		}
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(address, getIntInfo(14)), 5000);
			socket.close();
			return 1;
		} catch (IOException e) {
			throw new SecurityEngineException(CONNECT_FAILED);
		}
	}
}
