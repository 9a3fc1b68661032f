/*
 * Holds one application entry as a plain mutable record: numeric id, icon, parent id, display
 * name, package name, a type code and a checked flag, each read and written through its own getter
 * and setter with no validation.
 */
package com.velrolor.data;

import android.graphics.drawable.Drawable;

public class AppInfo {

	private int id;

	private Drawable icon;

	private int parentId;

	private String appName;

	private String packageName;

	private int appType;

	private boolean checked;

	public int getId() {
		return id;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getParentId() {
		return parentId;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIcon(Drawable iCon) {
		this.icon = iCon;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getAppType() {
		return appType;
	}

	public void setAppType(int appType) {
		this.appType = appType;
	}

	public void setChecked(boolean isCheck) {
		this.checked = isCheck;
	}
	
	/**
	 * Debug text covers only parentId, appName, packageName and appType; id, icon and checked are
	 * left out, and a null name or package prints as "null".
	 */
	public String toString(){
		return "parentId:" + this.parentId + " appName:" + this.appName + " packageName:" + this.packageName
				+ " appType:" + this.appType;
	}
}
