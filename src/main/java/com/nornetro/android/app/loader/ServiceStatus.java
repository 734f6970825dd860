/*
 * Holds one service result as a status code paired with a message, kept in step through two static
 * lookup tables. setCode fills the message from the code, and setMessage fills the code from the
 * message. The loader sets one instance per call and its caller reads it back.
 */
package com.nornetro.android.app.loader;

import java.util.HashMap;
import java.util.Map;

public class ServiceStatus {
	public static final int CODE_GENERIC_ERROR = -1;
	public static final String MSG_GENERIC_ERROR = "Generic Error";
	public static final int CODE_HEADER_AUTH_FAILED = -2;
	public static final String MSG_HEADER_AUTH_FAILED = "Header Authentication Failed";
	public static final int CODE_CLIENT_AUTH_FAILED = -3;
	public static final String MSG_CLIENT_AUTH_FAILED = "Client Authentication Failed";
	public static final int CODE_USER_AUTH_FAILED = -4;
	public static final String MSG_USER_AUTH_FAILED = "User Authentication Failed";
	public static final int CODE_USER_INVALID_ID = -5;
	public static final String MSG_USER_INVALID_ID = "User Invalid ID";
	public static final int CODE_USER_MAIL_EXISTS = -6;
	public static final String MSG_USER_MAIL_EXISTS = "User Mail Exists";
	public static final int CODE_USER_HAS_ISSUE = -7;
	public static final String MSG_USER_HAS_ISSUE = "User Has Issue";
	public static final int CODE_OPERATION_NOT_ALLOWED = -8;
	public static final String MSG_OPERATION_NOT_ALLOWED = "Operation Not Allowed";
	public static final int CODE_NOT_FOUND = -9;
	public static final String MSG_NOT_FOUND = "Not Found";
	public static final int CODE_USER_MAIL_ACTIVATED = -10;
	public static final String MSG_USER_MAIL_ACTIVATED = "User Mail Already Activated";
	public static final int CODE_UNDEFINED = 0;
	public static final String MSG_UNDEFINED = "Undefined";
	public static final int CODE_OK = 1;
	public static final String MSG_OK = "OK";

	/**
	 * Reverse of codeToMessage, built from it in the static block, so both tables always hold the
	 * same 12 pairs; each message text is distinct, so no entry is overwritten.
	 */
	private static Map<String, Integer> messageToCode = new HashMap<String, Integer>();
	private static Map<Integer, String> codeToMessage = new HashMap<Integer, String>();

	static {
		// Each code defined above is registered here; a new code needs its own line or setCode
		// will yield a null message for it.
		codeToMessage.put(CODE_GENERIC_ERROR, MSG_GENERIC_ERROR);
		codeToMessage.put(CODE_HEADER_AUTH_FAILED, MSG_HEADER_AUTH_FAILED);
		codeToMessage.put(CODE_CLIENT_AUTH_FAILED, MSG_CLIENT_AUTH_FAILED);
		codeToMessage.put(CODE_USER_AUTH_FAILED, MSG_USER_AUTH_FAILED);
		codeToMessage.put(CODE_USER_INVALID_ID, MSG_USER_INVALID_ID);
		codeToMessage.put(CODE_USER_MAIL_EXISTS, MSG_USER_MAIL_EXISTS);
		
		codeToMessage.put(CODE_USER_MAIL_ACTIVATED, MSG_USER_MAIL_ACTIVATED);
		
		codeToMessage.put(CODE_USER_HAS_ISSUE, MSG_USER_HAS_ISSUE);
		codeToMessage.put(CODE_OPERATION_NOT_ALLOWED, MSG_OPERATION_NOT_ALLOWED);
		codeToMessage.put(CODE_NOT_FOUND, MSG_NOT_FOUND);
		codeToMessage.put(CODE_UNDEFINED, MSG_UNDEFINED);
		codeToMessage.put(CODE_OK, MSG_OK);
		
		// Inverts the table after it is complete, so the order of the puts above does not matter.
		for (Map.Entry<Integer, String> e : codeToMessage.entrySet()) {
			messageToCode.put(e.getValue(), e.getKey());
		}
	}

	/**
	 * A fresh instance reads 0 / "Undefined" until a setter runs.
	 */
	private int code = CODE_UNDEFINED;
	private String message = MSG_UNDEFINED;

	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * A code missing from the table makes the message null, since HashMap.get returns null for an
	 * absent key.
	 */
	public void setCode(int code) {
		this.code = code;
		message = codeToMessage.get(code);
	}

	/**
	 * Known texts map back to their code, so "Not Found" gives -9. Any other text, such as a
	 * server's free-form error, gives CODE_GENERIC_ERROR (-1) while the text itself is kept as the
	 * message.
	 */
	public void setMessage(String message) {
		this.message = message;
		code = messageToCode.containsKey(message) ? messageToCode.get(message) : CODE_GENERIC_ERROR;
	}
}
