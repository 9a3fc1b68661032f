/*
 * Keeps one process-wide map from error code text to parsed ErrorMsg entries. loadErrorMsgs fills
 * it from a stream, and getChineseMessage looks up an int code by its decimal string.
 */
package com.velrolor;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 错误码与错误信息的对照表 (来自 assets/ErrorMsg.xml)
 */
public class ErrorMsgManager {

	private static ErrorMsgManager instance;
	private Map<String, ErrorMsg> errorMsgs = new HashMap<String, ErrorMsg>();

	public static synchronized ErrorMsgManager getInstance() {
		if (instance == null) {
			instance = new ErrorMsgManager();
		}
		return instance;
	}

	public void loadErrorMsgs(InputStream inStream) {
		try {
			for (ErrorMsg errorMsg : ErrorMsgParser.parse(inStream)) {
				// Keys are trimmed, so a code written as " 1001 " still matches a lookup of 1001.
				errorMsgs.put(errorMsg.getErrorCode().trim(), errorMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 错误码的中文信息，没有则返回 null */
	public String getChineseMessage(int code) {
		ErrorMsg errorMsg = errorMsgs.get(String.valueOf(code));
		return errorMsg == null ? null : errorMsg.getErrorChinese();
	}
}
