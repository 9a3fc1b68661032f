/*
 * Carries one friend's record (name, client id, IP, detail and extra text, online status,
 * connection method and connection handle) as a mutable bean that Android can pass between
 * components as a Parcel. writeToParcel and CREATOR.createFromParcel move the eight fields in one
 * fixed sequence of five strings, two ints, then a long. Because the reader matches values by
 * position only, the two methods must always change together.
 */
package com.velrolor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendBean implements Parcelable {
	
	String friendName; // 好友名字
	
	String friendId; // 客户端ID
	
	String friendIp; // 好友IP
	
	String friendDetail;
	
	String friendExtra;
	
	int friendStatus; // 在线状态为1，离线状态为0  
	
	int friendConnectWay; // 好友连接方式
	
	/**
	 * FriendListFragment reads a value above zero as an open connection and zero or below as none.
	 */
	long friendHandle; // 连接句柄
	
	public String getFriendName() {
		return friendName;
	}
	
	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
	
	public String getFriendId() {
		return friendId;
	}
	
	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}
	
	public String getFriendIp() {
		return friendIp;
	}
	
	public void setFriendIp(String friendIp) {
		this.friendIp = friendIp;
	}
	
	public String getFriendDetail() {
		return friendDetail;
	}

	public void setFriendDetail(String friendDetail) {
		this.friendDetail = friendDetail;
	}

	public String getFriendExtra() {
		return friendExtra;
	}

	public void setFriendExtra(String friendExtra) {
		this.friendExtra = friendExtra;
	}

	public int getFriendStatus() {
		return friendStatus;
	}
	
	public void setFriendStatus(int friendStatus) {
		this.friendStatus = friendStatus;
	}
	
	public int getFriendConnectWay() {
		return friendConnectWay;
	}
	
	public void setFriendConnectWay(int friendConnectWay) {
		this.friendConnectWay = friendConnectWay;
	}
	
	public long getFriendHandle() {
		return friendHandle;
	}
	
	public void setFriendHandle(long friendHandle) {
		this.friendHandle = friendHandle;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel layout. createFromParcel reads values back purely by
		// position, so adding, dropping or reordering a field here without mirroring it there
		// shifts every later value into the wrong field.
		dest.writeString(friendName);
		dest.writeString(friendId);
		dest.writeString(friendIp);
		dest.writeString(friendDetail);
		dest.writeString(friendExtra);
		dest.writeInt(friendStatus);
		dest.writeInt(friendConnectWay);
		dest.writeLong(friendHandle);
	}
	
	public static final Parcelable.Creator<FriendBean> CREATOR = new Parcelable.Creator<FriendBean>() {
		@Override
		public FriendBean createFromParcel(Parcel source) {
			// Fields are assigned directly, not through the setters, in exactly the order
			// writeToParcel wrote them.
			FriendBean mFriendsData = new FriendBean();
			mFriendsData.friendName = source.readString();
			mFriendsData.friendId = source.readString();
			mFriendsData.friendIp = source.readString();
			mFriendsData.friendDetail = source.readString();
			mFriendsData.friendExtra = source.readString();
			mFriendsData.friendStatus = source.readInt();
			mFriendsData.friendConnectWay = source.readInt();
			mFriendsData.friendHandle = source.readLong();
			return mFriendsData;
		}

		@Override
		public FriendBean[] newArray(int size) {
			return null;
		}
	};
	
	/**
	 * Lists all eight fields for logging; null strings print as "null".
	 */
	public String toString(){
		return "friendId:" + this.friendId + " friendName:" + this.friendName + " friendIp:" + this.friendIp
				+ " friendDetail:" + this.friendDetail + " friendExtra:" + this.friendExtra
				+ " friendStatus:" + this.friendStatus + " friendConnectWay:" + this.friendConnectWay
				+ " friendHandle:" + this.friendHandle;
	}
}
