/*
 * Stores a smaller connection profile. Name, server IP, port and key are strings; auto-connect,
 * reconnect and status are ints; and there is a string handle. It is Parcelable: writeToParcel
 * writes the nine fields in declaration order, and CREATOR reads them back in the same order, so
 * the two lists must change together.
 */
package com.velrolor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TuneConnectData implements Parcelable {

	int id;

	String connectsName; // 连接名字

	String ip; // 服务器IP

	String port; // 服务器端口

	String pkey; // 连接密码

	int autoDoConnect; // 自动连接

	int reConnect; // 重连功能

	int status; // 连接状态

	/**
	 * The handle is text here, as in LocalConnectData.
	 */
	String handle; // 连接句柄

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConnectsName() {
		return connectsName;
	}

	public void setConnectsName(String connectsName) {
		this.connectsName = connectsName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPkey() {
		return pkey;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public int getAutoDoConnect() {
		return autoDoConnect;
	}

	public void setAutoDoConnect(int autoDoConnect) {
		this.autoDoConnect = autoDoConnect;
	}

	public int getReConnect() {
		return reConnect;
	}

	public void setReConnect(int reConnect) {
		this.reConnect = reConnect;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handle) {
		this.handle = handle;
	}

	@Override
	public int describeContents() {
		// The payload holds no file descriptors, so this returns zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Positional layout of int, four strings, three ints, then a string. createFromParcel must
		// consume exactly this sequence, or later fields receive shifted values.
		dest.writeInt(id);
		dest.writeString(connectsName);
		dest.writeString(ip);
		dest.writeString(port);
		dest.writeString(pkey);
		dest.writeInt(autoDoConnect);
		dest.writeInt(reConnect);
		dest.writeInt(status);
		dest.writeString(handle);
	};

	public static final Parcelable.Creator<TuneConnectData> CREATOR = new Parcelable.Creator<TuneConnectData>() {

		@Override
		public TuneConnectData createFromParcel(Parcel source) {
			TuneConnectData mConnectsData = new TuneConnectData();
			// Mirrors the write order field by field, assigning directly rather than through the
			// setters.
			mConnectsData.id = source.readInt();
			mConnectsData.connectsName = source.readString();
			mConnectsData.ip = source.readString();
			mConnectsData.port = source.readString();
			mConnectsData.pkey = source.readString();
			mConnectsData.autoDoConnect = source.readInt();
			mConnectsData.reConnect = source.readInt();
			mConnectsData.status = source.readInt();
			mConnectsData.handle = source.readString();
			return mConnectsData;
		};

		@Override
		public TuneConnectData[] newArray(int size) {
			return null;
		}
	};

	/**
	 * Static accessor returning the same shared CREATOR instance.
	 */
	public static Parcelable.Creator<TuneConnectData> getCreator() {
		return CREATOR;
	}
}
