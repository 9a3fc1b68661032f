/*
 * Stand-in (stubs/): the exception of the native NTLS security engine, which cannot be had here.
 * It carries the engine's status code; assets/ErrorMsg.xml holds the text for each status.
 */
package com.velrolor;

public class SecurityEngineException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int status;

	public SecurityEngineException(int status) {
		super("status " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
