/*
 * Declares the single callback used to request an NTLS connection.
 */
package com.velrolor.ntls.service;

public interface ConnectAction {
	public void connectNtls();
}
