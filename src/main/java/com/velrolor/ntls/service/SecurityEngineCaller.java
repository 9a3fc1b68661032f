/*
 * Wraps a VpnTunnelManager behind a process-wide instance: most methods forward one-to-one to the
 * engine, which init must first obtain and configure, while getLibraryVersion and
 * checkProbeNatType fetch it themselves when missing. The two VPN paths, createToVpn and openVpn,
 * connect to a server, poll the engine for a tunnel address and a route list with short sleeps
 * between tries, build a VpnService.Builder from them, establish the tun interface and hand its
 * file descriptor to the engine. tunDescriptor, vpnBuilder and vpnService are shared by these
 * calls, so each new tunnel closes the previous descriptor first, and stopVpn or disconnectVpn
 * tear it down.
 */
package com.velrolor.ntls.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velrolor.SecurityEngine;
import com.velrolor.SecurityEngineException;
import com.velrolor.VpnTunnelManager;
import com.velrolor.api.ApiException;
import com.velrolor.data.IpConfig;
import com.velrolor.tools.ConnectDataUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * VpnService and its Builder exist from API level 14, which matches the annotation.
 */
@TargetApi(14)
public class SecurityEngineCaller {

    private static final String TAG = "SmsEncrypt:SecurityEngineCaller";
    /**
     * Created by getInstance on its first call; the constructor is public, so separately
     * constructed objects do not share this one's state.
     */
    public static SecurityEngineCaller instance = null;

    public VpnTunnelManager engine;

    /**
     * Handle of the connection made by openVpn, with zero meaning none; openVpn closes a non-zero
     * value before reconnecting, and disconnectVpn resets it when that same handle is released.
     */
    public long connectHandle;

    public interface NtlsBrokenCallback {
        void ntlsBrokenCallBack();
    }

    @SuppressLint("NewApi")
    public NtlsBrokenCallback ntlsBrokenCallback;

    private boolean started;

    // VPN
    private ParcelFileDescriptor tunDescriptor;
    /**
     * Rebuilt on every VPN attempt from vpnService; calling establish on it yields the tun
     * descriptor.
     */
    private VpnService.Builder vpnBuilder;
    /**
     * Replaced by each createToVpn or openVpn call; stopVpn calls stopSelf on the latest one.
     */
    private OpenVpnService vpnService;

    /**
     * Number of connection attempts made by createToVpn and openVpn.
     */
    public final int RETRY_COUNT;
    /**
     * Cipher algorithm id that openVpn passes to connect.
     */
    public final int ALG_DEFAULT;

    public static SecurityEngineCaller getInstance() {
        if (instance == null) {
            Log.d(TAG, "new SecurityEngineCaller!");
            instance = new SecurityEngineCaller();
        }
        return instance;
    }

    public SecurityEngineCaller() {
        this.RETRY_COUNT = 3;
        this.ALG_DEFAULT = 0xE0021891;

        this.started = false;
        this.tunDescriptor = null;
        this.vpnBuilder = null;
    }

    /**
     * Must run before the forwarding methods, which dereference engine without a null check; if
     * engine.init throws, configure is skipped and the exception is only printed, yet engine stays
     * assigned.
     */
    public void init(Context context) {
        this.engine = VpnTunnelManager.getInstance();
        try {
            this.engine.init(context);
            try {
                SecurityEngine securityEngine = this.engine.engine;
                securityEngine.configure(255, 255, "");
            } catch (SecurityEngineException e1) {
                e1.printStackTrace();
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtains the engine instance itself when init has not run, but does not call engine.init.
     */
    public int getLibraryVersion() {
        if (this.engine == null) {
            this.engine = VpnTunnelManager.getInstance();
        }
        return this.engine.getLibraryVersion();
    }

    public void setBinderAddress(String binderAddress) {
        this.engine.setBinderAddress(binderAddress);
    }

    public void setBinderPort(int binderPort) {
        this.engine.setBinderPort(binderPort);
    }

    public long checkProbeNatType() throws ApiException {
        if (this.engine == null) {
            this.engine = VpnTunnelManager.getInstance();
        }
        return this.engine.checkProbeNatType();
    }

    public int login(String userID, String password) throws ApiException {
        return this.engine.loginDeviceByUser(userID, password);
    }

    public void logout() throws ApiException {
        this.engine.logoutDevice();
    }

    public void shutdown() throws ApiException {
        this.engine.freeSecurityEngine();
    }

    public String getDevicePrivateInfo() throws ApiException {
        return this.engine.getDevicePrivateInfo();
    }

    public void changePassword(String oldPassword, String newPassword) throws ApiException {
        this.engine.changePassword(oldPassword, newPassword);
    }

    public long getIdentityHandle(String identity) throws ApiException {
        return this.engine.createTunnel(identity);
    }

    /**
     * Returns the engine's connection handle; createToVpn closes values above zero or below -30000
     * on failure, and openVpn treats zero as a failed connect.
     */
    public long connect(String serverIP, int serverPort, String serverId, int cipherAlg,
            boolean compressed, String userId, int protocol) throws ApiException {
        return this.engine.connectNtlsServer(serverIP, serverPort, serverId, cipherAlg,
                compressed, userId, protocol);
    }

    public void closeHandle(long handle) throws ApiException {
        this.engine.closeTunnel(handle);
    }

    public void getVerifyCode(String memberID, String memberPassword) throws ApiException {
        this.engine.getVerifyCode(memberID, memberPassword);
    }

    public void verifyMember(String memberID, String memberPassword, String verifyCode) throws ApiException {
        this.engine.activeMobileIdAndDownloadKey(memberID, memberPassword, verifyCode);
    }

    public void activateMember(String memberID, String memberPassword) throws ApiException {
        this.engine.downloadMailKey(memberID, memberPassword);
    }

    public void registerMailId(String memberID, String memberPassword) throws ApiException {
        this.engine.registerMailId(memberID, memberPassword);
    }

    /**
     * Disconnects the server connection behind the handle; disconnectVpn calls it after tearing
     * down the tun interface.
     */
    public void releaseHandle(long ntlsConnection) throws ApiException {
        this.engine.disconnectNtlsServer(ntlsConnection);
    }

    public int deleteIdentity(String identity) throws ApiException {
        return this.engine.deletePrivate(identity);
    }

    /**
     * All arguments go unchanged to cryptPbEncrypt; array lengths travel as separate ints, so each
     * must fit its array.
     */
    public void encryptData(byte[] passwd, int passwdLen, byte[] salt, int saltLen,
            int iter, int algType, byte[] iv, int ivLen, byte[] outData,
            int[] outLen, byte[] inData, int inLen) throws ApiException {
        this.engine.cryptPbEncrypt(passwd, passwdLen, salt, saltLen,
                iter, algType, iv, ivLen,
                outData, outLen,
                inData, inLen);
    }

    /**
     * Mirror of encryptData, forwarding the same argument list to cryptPbDecrypt.
     */
    public void decryptData(byte[] passwd, int passwdLen, byte[] salt, int saltLen,
            int iter, int algType, byte[] iv, int ivLen, byte[] outData,
            int[] outLen, byte[] inData, int inLen) throws ApiException {
        this.engine.cryptPbDecrypt(passwd, passwdLen, salt, saltLen,
                iter, algType, iv, ivLen,
                outData, outLen,
                inData, inLen);
    }

    public String getAttribute(int attributeType) {
        return this.engine.getAttribute(attributeType);
    }

    public String getFriendList() throws ApiException {
        return this.engine.getFriendList();
    }

    @SuppressLint({"NewApi"})
    public long createToVpn(String serverIP, int serverPort, String serverId, int cipherAlg,
            boolean compressed, String userId, int protocol) throws ApiException {
        // A fresh service object is created only to own the Builder; it replaces the one stopVpn
        // would stop.
        this.vpnService = new OpenVpnService();

        // Up to RETRY_COUNT (3) attempts, but only a failed setDescriptor hand-off decrements
        // index and loops; every other outcome returns or throws on the first pass.
        int index = RETRY_COUNT;
        String ipString = null;
        String routerString = null;
        boolean success = false;
        long handle = 0L;
        while (index > 0) {
            handle = connect(serverIP, serverPort, null, cipherAlg,
                    compressed, userId, protocol);
            try {
                // Waits 2 s after connecting before asking for connection info.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int time = 0;
            // Polls up to 6 times, 300 ms apart; a successful read breaks out and the sixth
            // failure rethrows as ApiException with the engine's status, e.g. failures on tries 1
            // to 5 and success on try 6 spend 1.5 s sleeping.
            while (time < 6) {
                try {
                    // attribute 36 holds the route list, 37 the tunnel address
                    routerString = SecurityEngine.getInstance().getConnectionInfo(36, (int) handle);
                    ipString = SecurityEngine.getInstance().getConnectionInfo(37, (int) handle);
                } catch (SecurityEngineException e1) {
                    ApiException mSecEngineException = new ApiException(e1.getStatus());
                    time++;
                    if (time >= 6) {
                        Log.e(TAG, "createToVpn", mSecEngineException);
                        throw mSecEngineException;
                    }
                    try {
                        Thread.sleep(300L);
                        continue;
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        continue;
                    }
                }
                break;
            }

            // Both strings must be present; otherwise the handle is closed when it falls in the
            // closable range and error 107 is thrown.
            if (routerString != null && ipString != null) {
                // An earlier tun interface is closed before a new one is built, so only one
                // descriptor is held at a time.
                if (this.tunDescriptor != null) {
                    try {
                        this.tunDescriptor.close();
                        this.tunDescriptor = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                this.vpnBuilder = this.vpnService.new Builder();
                this.vpnBuilder.setSession("NtlsVpnService");
                // A fixed public DNS server is set for the session; openVpn sets none.
                this.vpnBuilder.addDnsServer("8.8.8.8");
                if (ipString != null) {
                    try {
                        String ip = ipString.split("/")[0];
                        int prefixLength = Integer.valueOf(ipString.split("/")[1]);
                        this.vpnBuilder.addAddress(InetAddress.getByName(ip), prefixLength);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
                // When parsing yields null, the whole branch below is skipped and handle is
                // returned without the tun interface being established.
                ArrayList<IpConfig> routerArray = ConnectDataUtils.parseRouterList(routerString);
                if (routerArray != null && ipString != null) {
                    ArrayList<IpConfig> newRouterArray = new ArrayList<IpConfig>();
                    IpConfig router;
                    String globalIp;
                    int i;
                    // a default route is replaced by the routes built around the server address
                    for (i = 0; i < routerArray.size(); i++) {
                        globalIp = routerArray.get(i).getIp();
                        if (globalIp.equals("0.0.0.0")) {
                            newRouterArray = ConnectDataUtils.buildRouterList(serverIP);
                            routerArray.remove(i);
                        }
                    }
                    int j;
                    // drop built routes that share the first octet with a type 2 route
                    for (i = 0; i < routerArray.size(); i++) {
                        router = routerArray.get(i);
                        globalIp = router.getIp();
                        String startIp1 = globalIp.split("\\.")[0];
                        if (router.getType() == 2) {
                            for (j = 0; j < newRouterArray.size(); j++) {
                                String startIp2 = newRouterArray.get(j).getIp().split("\\.")[0];
                                if (startIp1.equals(startIp2)) {
                                    newRouterArray.remove(j);
                                }
                            }
                        }
                    }

                    String[] serverStrings = serverIP.split("\\.");
                    for (j = 0; j < newRouterArray.size(); j++) {
                        String startIp2 = newRouterArray.get(j).getIp().split("\\.")[0];
                        if (serverStrings[0].equals(startIp2)) {
                            newRouterArray.remove(j);
                        }
                    }
                    // the prefix length is the number of set bits in the mask
                    for (i = 0; i < routerArray.size(); i++) {
                        router = routerArray.get(i);
                        // A route equal to the server address itself is never added.
                        if (!router.getIp().equals(serverIP)) {
                            String prefixStr = Long.toBinaryString(ConnectDataUtils.ipToLong(router.getMask()));
                            // Removing the zeros leaves only the ones, e.g. a binary string of 24
                            // ones followed by 8 zeros leaves 24 characters, so the prefix is 24.
                            int prefix = prefixStr.replace("0", "").length();
                            this.vpnBuilder.addRoute(routerArray.get(i).getIp(), prefix);
                        }
                    }
                    for (i = 0; i < newRouterArray.size(); i++) {
                        String prefixStr = Long.toBinaryString(ConnectDataUtils.ipToLong(newRouterArray.get(i).getMask()));
                        int prefix = prefixStr.replace("0", "").length();
                        this.vpnBuilder.addRoute(newRouterArray.get(i).getIp(), prefix);
                    }
                    // addDisallowedApplication exists from API 21, hence the SDK_INT > 20 check;
                    // excluding this package keeps its own traffic out of the tunnel.
                    if (Build.VERSION.SDK_INT > 20) {
                        try {
                            this.vpnBuilder.addDisallowedApplication("com.velrolor.ntls");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // establish returns null when the app has not been prepared as a VPN; the
                    // connection is then closed and error 107 thrown.
                    this.tunDescriptor = this.vpnBuilder.establish();
                    if (this.tunDescriptor == null) {
                        closeHandle(handle);
                        throw new ApiException(107);
                    }
                    int tunFd = this.tunDescriptor.getFd();
                    time = 0;
                    // Up to 10 hand-off tries 300 ms apart; time rises in each catch, so after 10
                    // failures the loop ends with success still false.
                    while (time < 10) {
                        try {
                            this.engine.setDescriptor(tunFd);
                            success = true;
                        } catch (SecurityEngineException e1) {
                            ApiException mSecEngineException = new ApiException(e1.getStatus());
                            try {
                                Thread.sleep(300L);
                                time++;
                                continue;
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                                if (time >= 10) {
                                    Log.e(TAG, "openVpn", mSecEngineException);
                                    throw mSecEngineException;
                                }
                                continue;
                            }
                        }
                        break;
                    }
                    // A failed hand-off closes this connection and uses up one attempt; after
                    // three such failures the outer loop ends and error 107 is thrown.
                    if (!success) {
                        closeHandle(handle);
                        index--;
                        continue;
                    }
                    return handle;
                }
                return handle;
            }
            // Handles above zero or below -30000 are closed; values from -30000 to 0 are not.
            if (handle > 0L || handle < -30000L) {
                closeHandle(handle);
            }
            throw new ApiException(107);
        }
        throw new ApiException(107);
    }

    /**
     * Unlike createToVpn, reads the routes and address through readPublicKey and readPrivateKey on
     * connectHandle, keeps the handle in the field, sets no DNS server and adds every parsed route
     * without filtering.
     */
    @SuppressLint({"NewApi"})
    public void openVpn(String userId, String connectIp, int connectPort) throws ApiException {
        this.vpnService = new OpenVpnService();

        int index = RETRY_COUNT;
        String ipString = null;
        String routerString = null;
        boolean success = false;
        // Each attempt first closes any handle left from an earlier attempt or call, then
        // reconnects with ALG_DEFAULT, no compression and protocol 0.
        for (; index > 0; index--) {
            if (this.connectHandle != 0L) {
                closeHandle(this.connectHandle);
                this.connectHandle = 0L;
            }
            this.connectHandle = connect(connectIp, connectPort, null, ALG_DEFAULT, false,
                    userId, 0);
            // A zero handle ends the loop at once and falls through to error 107.
            if (this.connectHandle == 0L) {
                break;
            }
            int time = 0;
            // Polls up to 10 times, 300 ms apart; the tenth failure rethrows as ApiException with
            // the engine's status.
            while (time < 10) {
                try {
                    routerString = this.engine.readPublicKey(this.connectHandle);
                    ipString = this.engine.readPrivateKey(this.connectHandle);
                } catch (SecurityEngineException e1) {
                    ApiException mSecEngineException = new ApiException(e1.getStatus());
                    try {
                        Thread.sleep(300L);
                        time++;
                        if (time >= 10) {
                            Log.e(TAG, "openVpn", mSecEngineException);
                            throw mSecEngineException;
                        }
                        continue;
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        if (time >= 10) {
                            Log.e(TAG, "openVpn", mSecEngineException);
                            throw mSecEngineException;
                        }
                        continue;
                    }
                }
                break;
            }
            if (this.tunDescriptor != null) {
                try {
                    this.tunDescriptor.close();
                    this.tunDescriptor = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            this.vpnBuilder = this.vpnService.new Builder();
            this.vpnBuilder.setSession("NtlsVpnService");
            if (ipString != null) {
                try {
                    String ip = ipString.split("/")[0];
                    int prefixLength = Integer.valueOf(ipString.split("/")[1]);
                    this.vpnBuilder.addAddress(InetAddress.getByName(ip), prefixLength);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            // A null route list returns without establishing the interface and without an error,
            // leaving connectHandle open.
            ArrayList<IpConfig> routerArray = ConnectDataUtils.parseRouterList(routerString);
            if (routerArray == null) {
                return;
            }
            for (int i = 0; i < routerArray.size(); i++) {
                String prefixStr = Long.toBinaryString(ConnectDataUtils.ipToLong(routerArray.get(i).getMask()));
                int prefix = prefixStr.replace("0", "").length();
                this.vpnBuilder.addRoute(routerArray.get(i).getIp(), prefix);
            }
            // A null descriptor throws error 107 at once, with no further attempt.
            this.tunDescriptor = this.vpnBuilder.establish();
            if (this.tunDescriptor == null) {
                throw new ApiException(107);
            }
            int tunFd = this.tunDescriptor.getFd();
            time = 0;
            // Up to 6 hand-off tries 300 ms apart; if all fail, success stays false and the next
            // attempt closes connectHandle at its top before reconnecting.
            while (time < 6) {
                try {
                    this.engine.setDescriptor(tunFd);
                    success = true;
                } catch (SecurityEngineException e1) {
                    ApiException mSecEngineException = new ApiException(e1.getStatus());
                    try {
                        Thread.sleep(300L);
                        time++;
                        continue;
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        if (time >= 6) {
                            Log.e(TAG, "openVpn", mSecEngineException);
                            throw mSecEngineException;
                        }
                        continue;
                    }
                }
                break;
            }
            if (success) {
                return;
            }
        }
        throw new ApiException(107);
    }

    /**
     * Tears down the tun interface first, resets connectHandle when it is the handle being
     * released so a later openVpn does not close it again, then disconnects the server connection;
     * an IOException from stopVpn is only printed.
     */
    public void disconnectVpn(int handle) throws ApiException {
        try {
            stopVpn();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (handle == this.connectHandle) {
            this.connectHandle = 0L;
        }
        releaseHandle(handle);
    }

    /**
     * Does nothing when no tun interface is held; otherwise closes it and stops the service object
     * created by the last VPN call.
     */
    public void stopVpn() throws IOException {
        if (this.tunDescriptor != null) {
            this.tunDescriptor.close();
            this.vpnService.stopSelf();
        }
    }

}
