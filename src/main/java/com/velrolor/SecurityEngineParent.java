/*
 * Wraps one SecurityEngine instance behind simpler calls that log each operation and turn a
 * SecurityEngineException into an ApiException carrying the same status. initEngine creates the
 * engine at most once, using double-checked locking on the volatile engine field. Most methods
 * dereference engine directly and so need a successful init first. getDevicePrivateInfo,
 * logoutDevice and freeSecurityEngine instead do nothing when it is null. The two login methods
 * share a fallback for a few statuses: exit the device, then request a verify code for an 11-digit
 * mobile ID (returning 2) or download a key (returning successCode).
 */
package com.velrolor;

import android.content.Context;
import android.util.Log;

import com.velrolor.api.ApiException;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityEngineParent {

	public static String TAG = "SecurityEngine_Method";
	/**
	 * Volatile so a thread passing the unlocked null check sees a fully set-up engine. Stays null
	 * until initEngine succeeds.
	 */
	public volatile SecurityEngine engine;

	public final int notInitCode = -101;
	/**
	 * Returned on success by setIbcServer, loginDevice and loginDeviceByUser.
	 */
	public final int successCode = 1;
	@Deprecated
	private int cachedVersion = 0;
	@Deprecated
	private int cachedType = 0;

	public int getLibraryVersion() {
		// Reads the same info index that initEngine stores in cachedVersion, and throws
		// NullPointerException before init.
		return engine.getIntInfo(17);
	}

	public int getLibraryType() {
		return engine.getIntInfo(18);
	}

	/**
	 * 初始化安全引擎
	 * 
	 * @throws ApiException
	 */
	public void init(Context context) throws ApiException {
		boolean initProxy = true;
		initEngine(context, initProxy);
	}

	/**
	 * 初始化安全引擎
	 * 
	 * @throws ApiException
	 */
	public void initEngine(Context context, boolean initProxy)
			throws ApiException {

		// The outer check skips the lock once the engine exists. The inner check stops a second
		// thread that waited on the lock from building another engine. The lock is the class, so
		// initialization is serialized across all instances.
		if (engine == null) {
			synchronized (SecurityEngineParent.class) {
				if (engine == null) {
					try {
						// A missing or unreadable ErrorMsg.xml is only printed, and engine setup
						// still continues.
						ErrorMsgManager.getInstance().loadErrorMsgs(
								context.getAssets().open("ErrorMsg.xml"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					String setKeyPath = context.getApplicationContext()
							.getFilesDir().getAbsolutePath();
					if (setKeyPath != null) {
						// Cuts the last path segment, so "/a/b/files" becomes "/a/b".
						setKeyPath = setKeyPath.substring(0,
								setKeyPath.lastIndexOf("/"));
					}

					try {
						// The key path and options are set on the class around getInstance, before
						// any proxy call on the instance.
						SecurityEngine.setKeyPath(setKeyPath);
						SecurityEngine securityEngine = SecurityEngine.getInstance();
						SecurityEngine.setOptions(255, 255, "");
						if (initProxy) {
							securityEngine.initProxy();
							// Stored on the engine, where setDescriptor later reads it as its
							// first argument.
							securityEngine.proxyId = securityEngine.getIntInfo(16);
							cachedVersion = securityEngine.getIntInfo(17);
							cachedType = securityEngine.getIntInfo(18);
						}
						// Assigned only after every setup step has succeeded, so a thrown
						// exception leaves engine null and the next call retries the whole setup.
						engine = securityEngine;
						Log.i(TAG, "initSecurityEngine...");
					} catch (SecurityEngineException e) {
						int ret = e.getStatus();
						ApiException mSecEngineException = new ApiException(
								ret);
						Log.e(TAG, "initSecurityEngine", mSecEngineException);
						throw mSecEngineException;
					}
				}
			}
		}

	}

	/**
	 * 设置进程参数
	 * 
	 * @param fd
	 */
	public void setDescriptor(int fd) throws SecurityEngineException {
		// Depends on the proxyId that initEngine sets only when initProxy was true.
		engine.setProcessParam(engine.proxyId, 0, 5, "", 0, 0, 0, fd, "");
	}

	/**
	 * 读取私钥
	 * 
	 * @param handle
	 *            :密钥的句柄
	 * @return 返回私钥
	 * @throws SecurityEngineException
	 */
	public String readPrivateKey(long handle) throws SecurityEngineException {
		// The cast keeps only the low 32 bits of the handle.
		return engine.readKeyInfo(0x25, (int) handle);
	}

	/**
	 * 读取公钥
	 * 
	 * @param handle
	 * @return 返回公钥
	 * @throws SecurityEngineException
	 */
	public String readPublicKey(long handle) throws SecurityEngineException {
		return engine.readKeyInfo(0x24, (int) handle);
	}

	/**
	 * 设置IBC服务器地址
	 * 
	 * @param ibcServerAddr
	 *            ibc服务器地址，IP:PORT
	 * @throws ApiException
	 */
	public int setIbcServer(String ibcServerAddr) throws ApiException {
		// Only successCode is ever returned, because any failure leaves by the throw.
		int ret = successCode;
		try {
			engine.setIbcServer(ibcServerAddr);
			Log.i(TAG, "setIBCServer...");
			return ret;
		} catch (SecurityEngineException e) {
			Log.i(TAG, "setIBCServer", e);
			ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "setIBCServer", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 修改当前登录设备的口令
	 * 
	 * @param oldPassword
	 *            密码
	 * @param newPassword
	 *            新密码
	 * @throws ApiException
	 */
	public void changePassword(String oldPassword, String newPassword)
			throws ApiException {
		try {
			String currentUser = engine.getStringInfo(7);
			// The server password changes first. If the device change then fails, the server
			// change is undone by swapping the two passwords, and the device error is thrown.
			engine.changeServerPassword(currentUser, oldPassword, newPassword);
			try {
				engine.changeDevicePassword(oldPassword, newPassword);
			} catch (SecurityEngineException e) {
				engine.changeServerPassword(currentUser, newPassword, oldPassword);
				int ret = e.getStatus();
				ApiException mSecEngineException = new ApiException(ret);
				Log.e(TAG, "changePassword", mSecEngineException);
				throw mSecEngineException;
			}
			Log.i(TAG, "changePassword done");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "changePassword", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 重置安全密码锁的PIN码(相当于重置KEY)
	 * 
	 * @param deviceSlot
	 *            设备槽（用户不用输入）
	 * @param managerPinCode
	 *            管理员密码
	 * @param userPinCode
	 *            用户PIN码
	 * @throws ApiException
	 */
	public void resetDevicePin(int deviceSlot, String managerPinCode,
			String userPinCode) throws ApiException {
		try {
			engine.resetDevicePin(deviceSlot, managerPinCode, userPinCode);
			Log.i(TAG, "resetDevicePin done");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "resetDevicePin", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 查看用户身份信息
	 * 
	 * @param userID
	 *            用户登录ID
	 * @return 返回用户票据(或者用户身份信息)
	 * @throws ApiException
	 */
	public String getPrivateInfo(String userID) throws ApiException {
		try {
			String retStr = engine.getPrivateInfo(userID);
			Log.i(TAG, "getPrivateInfo done");
			return retStr;
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "getPrivateInfo", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 枚举所有登录ID
	 * 
	 * @return 返回所枚举到的登录ID列表
	 * @throws ApiException
	 */
	public String[] enumUsers() throws ApiException {

		// The info string is ';'-separated, with field 0 a status number, field 2 a count and the
		// IDs from field 3. For example "1;d;2;Alice;bob" gives ["alice","bob"]. The method
		// returns null only when the engine is not initialized.
		String devicePrivateInfo = getDevicePrivateInfo();
		String[] mPrivKeyArray;

		if (devicePrivateInfo == null) {
			return null;
		} else {
			String[] devicePrivateInfoArray = devicePrivateInfo.split(";");

			// A first field below 1 becomes ApiException -2013, and a non-numeric first field
			// throws NumberFormatException.
			if (Integer.parseInt(devicePrivateInfoArray[0]) < 1) {
				Log.i(TAG, "enumUsers[请初始化设备]");
				int ret = -2013;
				ApiException mSecEngineException = new ApiException(ret);
				throw mSecEngineException;
			}

			int keyNum = Integer.parseInt(devicePrivateInfoArray[2]);
			if (keyNum >= 1) {
				mPrivKeyArray = new String[keyNum];
				for (int i = 0; i < keyNum; i++) {
					mPrivKeyArray[i] = devicePrivateInfoArray[i + 3]
							.toLowerCase();
				}
			} else {
				// With no stored IDs the result is a one-element array holding "", not an empty
				// array.
				mPrivKeyArray = new String[1];
				mPrivKeyArray[0] = "";
			}
			Log.i(TAG, "enumUsers" + Arrays.toString(mPrivKeyArray));
			return mPrivKeyArray;
		}
	}

	/**
	 * 查看设备基本信息
	 * 
	 * @return 工具头：Jsk工具版本号;设备标识码;有私钥的登录ID数;登录ID列表;设备是否有效
	 * */
	public String getDevicePrivateInfo() throws ApiException {
		String devicePrivateInfo = null;
		// Returns null without calling the engine when init has not run.
		if (engine != null) {
			try {
				devicePrivateInfo = engine.getDevicePrivateInfo();
				Log.i(TAG, "getDevicePrivateInfo return [" + devicePrivateInfo
						+ "]");
			} catch (SecurityEngineException e) {
				int ret = e.getStatus();
				ApiException mSecEngineException = new ApiException(ret);
				Log.e(TAG, "getDevicePrivateInfo", mSecEngineException);
				throw mSecEngineException;
			}
		}
		return devicePrivateInfo;
	}

	/**
	 * 获取邮件激活码
	 * 
	 * @throws ApiException
	 */
	public void getVerifyCode(String memberID, String memberPassword)
			throws ApiException {
		try {
			engine.getVerifyCode(memberID, memberPassword);
			Log.i(TAG, "getVerifyCode...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "getVerifyCode", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 注册手机用户并激活，同时下载邮件用户密钥
	 * 
	 * @throws ApiException
	 */
	public void activeMobileIdAndDownloadKey(String memberID,
			String memberPassword, String verifyCode) throws ApiException {
		try {
			// A failed logout is only printed. A failure in exitDevice or the activation itself
			// aborts with ApiException.
			engine.logoutDevice();
		} catch (SecurityEngineException e1) {
			e1.printStackTrace();
		}
		try {
			engine.exitDevice(0, "", "");
			engine.activeMobileIdAndDownloadKey(memberID, memberPassword, verifyCode);
			Log.i(TAG, "activeMobileIdAndDownloadKey...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "activeMobileIdAndDownloadKey", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 从服务器下载邮件用户密钥（若本地没有，将自动下载）
	 * 
	 * @throws ApiException
	 */
	public void downloadMailKey(String memberID, String memberPassword)
			throws ApiException {

		try {
			// Same order as activation: logout with its errors ignored, then exitDevice, then the
			// download.
			engine.logoutDevice();
		} catch (SecurityEngineException e1) {
			e1.printStackTrace();
		}
		try {
			engine.exitDevice(0, "", "");
			engine.downloadMailKey(memberID, memberPassword);
			Log.i(TAG, "downloadMailKey...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "downloadMailKey", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 注册电子邮箱账号
	 * 
	 * @throws ApiException
	 */
	public void registerMailId(String memberID, String memberPassword)
			throws ApiException {
		try {
			engine.registerMailId(memberID, memberPassword);
			Log.i(TAG, "registerMailId...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "registerMailId", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 删除登录ID
	 * 
	 * @param identity
	 */
	public int deletePrivate(String identity) throws ApiException {
		// The engine's int result is passed back as is, with no ApiException conversion.
		int ret = engine.deletePrivate(identity);
		Log.i(TAG, "DeletePrivate...");
		return ret;
	}

	/**
	 * 软加密接口
	 * 
	 * @param passwd
	 *            口令
	 * @param passwdLen
	 *            口令长度
	 * @param salt
	 *            随机数
	 * @param saltLen
	 *            随机数长度
	 * @param iter
	 *            迭代次数
	 * @param algType
	 *            对称密钥算法类型
	 * @param iv
	 *            初始化向量，如果是OB加密就没有初始化向量
	 * @param ivLen
	 *            初始化向量长度
	 * @param outData
	 *            输出密文
	 * @param outLen
	 *            输出数据长度
	 * @param inData
	 *            输入明文
	 * @param inLen
	 *            输入数据长度
	 * @throws ApiException
	 */

	public void cryptPbEncrypt(byte[] passwd, int passwdLen, byte[] salt,
			int saltLen, int iter, int algType, byte[] iv, int ivLen,
			byte[] outData, int[] outLen, byte[] inData, int inLen)
			throws ApiException {
		try {
			// The engine writes its output into the caller's outData and outLen arrays, and the
			// method itself returns nothing.
			engine.cryptPbEncrypt(passwd, passwdLen, salt, saltLen, iter, algType, iv, ivLen,
					outData, outLen, inData, inLen);
			Log.i(TAG, "CryptPBEncrypt...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "CryptPBEncrypt", mSecEngineException);
			throw mSecEngineException;
		}
	}


	/**
	 * 软解密接口
	 * 
	 * @param passwd
	 *            口令
	 * @param passwdLen
	 *            口令长度
	 * @param salt
	 *            随机数
	 * @param saltLen
	 *            随机数长度
	 * @param iter
	 *            迭代次数
	 * @param algType
	 *            对称密钥算法类型
	 * @param iv
	 *            初始化向量，如果是OB加密就没有初始化向量
	 * @param ivLen
	 *            初始化向量长度
	 * @param outData
	 *            输出明文
	 * @param outLen
	 *            输出数据长度
	 * @param inData
	 *            输入密文
	 * @param inLen
	 *            输入数据长度
	 * @throws ApiException
	 */

	public void cryptPbDecrypt(byte[] passwd, int passwdLen, byte[] salt,
			int saltLen, int iter, int algType, byte[] iv, int ivLen,
			byte[] outData, int[] outLen, byte[] inData, int inLen)
			throws ApiException {
		try {
			engine.cryptPbDecrypt(passwd, passwdLen, salt, saltLen, iter, algType, iv, ivLen,
					outData, outLen, inData, inLen);
			Log.i(TAG, "CryptPBDecrypt...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "CryptPBDecrypt", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 判断是否为手机号
	 * 
	 * @param mobiles
	 *            手机号
	 * @return 是否为手机号 <br>
	 *         true：符合 <br>
	 *         false则不符合
	 */
	public static boolean isMobileNumber(String mobiles) {
		// Accepts exactly 11 digits starting with 1, so "13800000000" matches while
		// "+8613800000000" or 10 digits do not.
		Pattern p = Pattern.compile("^1\\d{10}$");
		Matcher m = p.matcher(mobiles);
		System.out.println(m.matches());
		return m.matches();
	}

	/**
	 * 登陆设备
	 * 
	 * @param userID
	 *            用户ID
	 * @param password
	 *            登陆口令
	 * @return 成功返回1，手机用户返回2
	 * @throws ApiException
	 */
	public int loginDevice(String userID, String password, String domain,
			int version) throws ApiException {
		try {
			engine.loginDevice(1, userID, password, domain, version);
			// 获取之前保存的口令变更天数，若无则赋值为0
			int[] leaveDay = { 0 };
			try {
				// Any failure here is printed and does not change the login result.
				engine.getPasswordDate("", leaveDay);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(TAG, "loginDevice...");
			return successCode;
		} catch (SecurityEngineException e) {
			// Only these three statuses trigger the fallback, and any other status is thrown as
			// ApiException.
			if (-2002 == e.getStatus() || -93 == e.getStatus()
					|| -45 == e.getStatus()) {
				// 手机用户登录或者切换用户登录，退出设备再登录
				try {
					// Errors from exiting are ignored so the fallback call below still runs.
					engine.exitDevice(1, "", "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				int ret = e.getStatus();
				try {
					if (SecurityEngineParent.isMobileNumber(userID)) {
						engine.getVerifyCode(userID, password);
						return 2;
					} else {
						// Non-mobile IDs take the domain key download and return successCode once
						// it completes.
						engine.downloadDomainKey(userID, password, domain, version);
						return successCode;
					}
				} catch (SecurityEngineException e2) {
					ret = e2.getStatus();
					ApiException mSecEngineException = new ApiException(ret);
					Log.e(TAG, "loginDevice", mSecEngineException);
					throw mSecEngineException;
				}
			} else {
				int ret = e.getStatus();
				ApiException mSecEngineException = new ApiException(ret);
				Log.e(TAG, "loginDevice", mSecEngineException);
				throw mSecEngineException;
			}
		}
	}

	/**
	 * 自动判断账号并登陆设备
	 * 
	 * @param userID
	 *            用户ID
	 * @param password
	 *            登陆口令
	 * @return 成功返回1，手机用户返回2
	 * @throws ApiException
	 */
	public int loginDeviceByUser(String userID, String password)
			throws ApiException {
		try {
			boolean DeviceHaveLoginId = false;
			String[] mPrivKeyArray;
			// Stored IDs are checked first, which decides between loginUser on this device and a
			// fresh key fetch.
			mPrivKeyArray = enumUsers();

			if (mPrivKeyArray != null) {
				for (int i = 0; i < mPrivKeyArray.length; i++) {
					if (mPrivKeyArray[i].equals(userID.toLowerCase())) {
						DeviceHaveLoginId = true;
						break;
					}
				}
			}

			if (DeviceHaveLoginId) {
				try {
					engine.loginUser(1, userID, password);
					// 获取之前保存的口令变更天数，若无则赋值为0
					int[] leaveDay = { 0 };
					try {
						engine.getPasswordDate("", leaveDay);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (SecurityEngineException e) {

					// Same fallback as loginDevice, except non-mobile IDs use downloadMailKey.
					// Failures here reach the outer catch.
					if (-2002 == e.getStatus() || -93 == e.getStatus()
							|| -45 == e.getStatus()) {
						// 手机用户登录或者切换用户登录，退出设备再登录
						try {
							engine.exitDevice(1, "", "");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						int ret = e.getStatus();
						if (SecurityEngineParent.isMobileNumber(userID)) {
							engine.getVerifyCode(userID, password);
							return 2;
						} else {
							engine.downloadMailKey(userID, password);
							return successCode;
						}
					} else {
						int ret = e.getStatus();
						ApiException mSecEngineException = new ApiException(
								ret);
						Log.e(TAG, "loginDevice", mSecEngineException);
						throw mSecEngineException;
					}
				}
			} else {
				// 退出设备
				try {
					engine.exitDevice(1, "", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 登陆设备
				if (SecurityEngineParent.isMobileNumber(userID)) {
					engine.getVerifyCode(userID, password);
					return 2;
				} else {
					engine.downloadMailKey(userID, password);
				}
			}
			Log.i(TAG, "loginDevice...");
			return successCode;
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "loginDevice", mSecEngineException);
			throw mSecEngineException;
		}
	}

	/**
	 * 退出当前设备
	 * 
	 * @throws ApiException
	 */
	public void logoutDevice() throws ApiException {
		// No-op before init, so it can be called unconditionally.
		if (engine == null) {
			return;
		} else {
			try {
				engine.logoutDevice();
				Log.i(TAG, "logoutDevice...");
			} catch (SecurityEngineException e) {
				int ret = e.getStatus();
				ApiException mSecEngineException = new ApiException(ret);
				Log.e(TAG, "logoutDevice", mSecEngineException);
				throw mSecEngineException;
			}
		}
	}

	/**
	 * 释放引擎实例
	 * 
	 * @throws ApiException
	 */
	public void freeSecurityEngine() throws ApiException {
		if (engine == null) {
			return;
		}
		try {
			engine.freeEngine();
			Log.i(TAG, "freeSecurityEngine...");
		} catch (SecurityEngineException e) {
			int ret = e.getStatus();
			ApiException mSecEngineException = new ApiException(ret);
			Log.e(TAG, "freeSecurityEngine", mSecEngineException);
			throw mSecEngineException;
		}
	}
	
	
}
