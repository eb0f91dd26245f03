/*
 * Pairs an HTTP status code with the response body text; isOK accepts only exactly 200, so 201 or
 * 204 count as not OK.
 */
package com.velderex.cloud.utils;

public class HttpResult {
	public static final int RESULT_OK = 200;
	public static final int RESULT_ERROR = 500;
	private int responseCode;
	private String contents;
	
	public HttpResult(int responseCode, String contents) {
		this.responseCode = responseCode;
		this.contents = contents;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public boolean isOK() {
		return (responseCode == RESULT_OK);
	}
	
	public String getContents() {
		return contents;
	}
}
