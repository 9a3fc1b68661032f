/*
 * Checked exception that keeps a numeric status and uses as its message the loaded Chinese text
 * for that status, or the bare number such as "-5" when no text is loaded.
 */
package com.velrolor.api;

import com.velrolor.ErrorMsgManager;

/**
 * 安全引擎调用失败，错误码对应 ErrorMsg.xml 中的中文说明
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;
	private final int errorCode;

	public ApiException(int status) {
		super(messageFor(status));
		this.errorCode = status;
	}

	private static String messageFor(int status) {
		String message = ErrorMsgManager.getInstance().getChineseMessage(status);
		return message != null ? message : String.valueOf(status);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
