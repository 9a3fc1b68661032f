package com.velrolor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendBean implements Parcelable {
	
	String friendName; // 好友名字
	
	String friendId; // 客户端ID
	
	String friendIp; // 好友IP
	
	String friendA;
	
	String friendB;
	
	int friendStatus; // 在线状态为1，离线状态为0  
	
	int friendConnectWay; // 好友连接方式
	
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
	
	public String getFriendA() {
		return friendA;
	}

	public void setFriendA(String friendA) {
		this.friendA = friendA;
	}

	public String getFriendB() {
		return friendB;
	}

	public void setFriendB(String friendB) {
		this.friendB = friendB;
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
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(friendName);
		dest.writeString(friendId);
		dest.writeString(friendIp);
		dest.writeString(friendA);
		dest.writeString(friendB);
		dest.writeInt(friendStatus);
		dest.writeInt(friendConnectWay);
		dest.writeLong(friendHandle);
	}
	
	public static final Parcelable.Creator<FriendBean> CREATOR = new Parcelable.Creator<FriendBean>() {
		@Override
		public FriendBean createFromParcel(Parcel source) {
			FriendBean mFriendsData = new FriendBean();
			mFriendsData.friendName = source.readString();
			mFriendsData.friendId = source.readString();
			mFriendsData.friendIp = source.readString();
			mFriendsData.friendA = source.readString();
			mFriendsData.friendB = source.readString();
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
	
	public String toString(){
		return "friendId:" + this.friendId + " friendName:" + this.friendName + " friendIp:" + this.friendIp
				+ " friendA:" + this.friendA + " friendB:" + this.friendB
				+ " friendStatus:" + this.friendStatus + " friendConnectWay:" + this.friendConnectWay
				+ " friendHandle:" + this.friendHandle;
	}
}
