/*
 * Stores one saved connection profile. Name, server host, IP, port and key are kept as strings.
 * Cipher, compression, auto-connect, reconnect, routing mode, status, a create value and protocol
 * are integer codes, and the handle is a string. The record is mutable through accessor pairs and
 * Parcelable: writeToParcel emits all fifteen fields in declaration order, and CREATOR rebuilds an
 * instance by reading them back in that same order. That shared sequence is the only contract
 * between writer and reader.
 */
package com.velrolor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalConnectData implements Parcelable {

	int id;

	String connectsName; // 连接名字

	String server; // 服务器

	String ip; // 服务器IP

	/**
	 * The port is kept as text, and nothing in this class checks that it is numeric.
	 */
	String port; // 服务器端口

	String pkey; // 连接密码

	int palg; // 加密方式
	
	int zip; // 压缩开关

	int autoDoConnect; // 自动连接

	int reConnect; // 重连功能

	int routerMode; // 路由模式
	
	int status; // 连接状态

	/**
	 * Here the handle is a string, unlike the long handle in FriendBean.
	 */
	String handle; // 连接句柄

	int create;
	
	int protocol; // 协议
	
	public void setId(int id) {
		this.id = id;
	}

	public void setConnectsName(String connectsName) {
		this.connectsName = connectsName;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public void setPalg(int palg) {
		this.palg = palg;
	}

	public void setZip(int zip) {
		this.zip = zip;
	}
	
	public void setAutoDoConnect(int autoDoConnect) {
		this.autoDoConnect = autoDoConnect;
	}

	public void setReConnect(int reConnect) {
		this.reConnect = reConnect;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	public void setCreate(int create) {
		this.create = create;
	}
	
	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	public int getId() {
		return id;
	}

	public String getConnectsName() {
		return connectsName;
	}

	public String getServer() {
		return server;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getPkey() {
		return pkey;
	}

	public int getPalg() {
		return palg;
	}

	public int getZip() {
		return zip;
	}
	
	public int getAutoDoConnect() {
		return autoDoConnect;
	}

	public int getReConnect() {
		return reConnect;
	}

	public int getStatus() {
		return status;
	}

	public String getHandle() {
		return handle;
	}

	public int getCreate() {
		return create;
	}
	
	public int getProtocol() {
		return protocol;
	}
	
	public int getRouterMode() {
		return routerMode;
	}
	
	public void setRouterMode(int routerMode) {
		this.routerMode = routerMode;
	}

	@Override
	public int describeContents() {
		// The payload holds no file descriptors, so this returns zero.
		return 0;
	}

	/**
	 * The debug text covers every field except id, in an order that differs from the parcel
	 * layout.
	 */
	public String toString(){
		return "ConnectsName:" + this.connectsName + " Server:" + this.server 
				+ " Ip:" + this.ip + " Port:" + this.port + " Pkey:" + this.pkey
				+ " Palg:" + this.palg + " Zip:" + this.zip
				+ " AutoDoConnect:" + this.autoDoConnect + " ReConnect:" + this.reConnect
				+ " RouterMode:" + this.routerMode + " Status:" + this.status
				+ " Handle:" + this.handle + " Create:" + this.create
				+ " Protocol:" + this.protocol;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This interleaved run of ints and strings is the wire layout. Reading a string where an
		// int was written, or the reverse, desynchronizes every field after it, so keep it lined
		// up with createFromParcel.
		dest.writeInt(id);
		dest.writeString(connectsName);
		dest.writeString(server);
		dest.writeString(ip);
		dest.writeString(port);
		dest.writeString(pkey);
		dest.writeInt(palg);
		dest.writeInt(zip);
		dest.writeInt(autoDoConnect);
		dest.writeInt(reConnect);
		dest.writeInt(routerMode);
		dest.writeInt(status);
		dest.writeString(handle);
		dest.writeInt(create);
		dest.writeInt(protocol);
	};
	
	public static final Parcelable.Creator<LocalConnectData> CREATOR = new Parcelable.Creator<LocalConnectData>() {

		@Override
		public LocalConnectData createFromParcel(Parcel source) {
			LocalConnectData mConnectsData = new LocalConnectData();
			// Reads back in write order with direct field assignment. Any logic later added to the
			// setters would therefore not run on unparcelled objects.
			mConnectsData.id = source.readInt();
			mConnectsData.connectsName = source.readString();
			mConnectsData.server = source.readString();
			mConnectsData.ip = source.readString();
			mConnectsData.port = source.readString();
			mConnectsData.pkey = source.readString();
			mConnectsData.palg = source.readInt();
			mConnectsData.zip = source.readInt();
			mConnectsData.autoDoConnect = source.readInt();
			mConnectsData.reConnect = source.readInt();
			mConnectsData.routerMode = source.readInt();
			mConnectsData.status = source.readInt();
			mConnectsData.handle = source.readString();
			mConnectsData.create = source.readInt();
			mConnectsData.protocol = source.readInt();
			return mConnectsData;
		};

		@Override
		public LocalConnectData[] newArray(int size) {
			return null;
		}
	};

	/**
	 * Static accessor returning the same shared CREATOR instance.
	 */
	public static Parcelable.Creator<LocalConnectData> getCreator() {
		return CREATOR;
	}

}
