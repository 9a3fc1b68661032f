/*
 * Shares the two supported proxy type names as a constant array.
 */
package com.velrolor.ntls;

/**
 * 代理设置：代理类型
 */
public class ProxySettingActivity {
	public static final String[] PROXY_TYPES = { "HTTP", "SOCKS5" };
}
