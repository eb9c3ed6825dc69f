package com.quadezo.lagooncatamarans;

/**
 * The server's "response" object, read with Gson.
 */
public class ResponseDTO {

	private String reason;

	public String getReason() {
		return reason;
	}
}
