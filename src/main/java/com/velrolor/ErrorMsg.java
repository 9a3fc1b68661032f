/*
 * Holds the text of one error entry: a code plus a message, English text, Chinese text and a
 * longer Chinese description, each kept as a plain String. ErrorMsgParser creates one per parsed
 * entry and fills it through the setters.
 */
package com.velrolor;

class ErrorMsg {
	private String ErrorCode;
	private String ErrorMessage;
	private String ErrorEnglish;
	private String ErrorChinese;
	private String ErrorChineseDesc;

	/**
	 * 获得错误码
	 * 
	 */
	public String getErrorCode() {
		return ErrorCode;
	}

	/**
	 * 设置错误码
	 * 
	 */
	public void setErrorCode(String errorCode) {

		this.ErrorCode = errorCode;
	}

	/**
	 * 获得描述代码
	 * 
	 */
	public String getErrorMessage() {
		return ErrorMessage;
	}

	/**
	 * 设置描述代码
	 * 
	 */
	public void setErrorMessage(String errorMessage) {

		this.ErrorMessage = errorMessage;
	}

	/**
	 * 获得英文错误信息
	 * 
	 */
	public String getErrorEnglish() {
		return ErrorEnglish;
	}

	/**
	 * 设置英文错误信息
	 * 
	 */
	public void setErrorEnglish(String errorEnglish) {
		this.ErrorEnglish = errorEnglish;
	}

	/**
	 * 获得中文错误信息
	 * 
	 */
	public String getErrorChinese() {
		return ErrorChinese;
	}

	/**
	 * 设置中文错误信息
	 * 
	 */
	public void setErrorChinese(String errorChinese) {
		this.ErrorChinese = errorChinese;
	}

	/**
	 * 获得中文详细错误描述
	 * 
	 */
	public String getErrorChineseDesc() {
		return ErrorChineseDesc;
	}

	/**
	 * 设置中文详细错误描述
	 * 
	 */
	public void setErrorChineseDesc(String errorChineseDesc) {
		this.ErrorChineseDesc = errorChineseDesc;
	}

	/**
	 * Joins all five fields into one line, and a field that was never set prints as "null".
	 */
	public String toString() {
		return "ErrorMsg To String(" + "ErrorCode :+" + this.ErrorCode
				+ "   ErrorMessage:" + this.ErrorMessage + "   ErrorEnglish:"
				+ this.ErrorEnglish + "   ErrorChinese" + this.ErrorChinese
				+ "   ErrorChineseDesc:" + this.ErrorChineseDesc + ")";
	}
}
