/*
 * Holds an IP address string, its subnet mask and an integer type code, exposed both as public
 * fields and through getters and setters.
 */
package com.velrolor.data;

public class IpConfig {
	
	public String ip ;
	/** 子网掩码 */
	public String mask ;
	
	public int type ;
	
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
