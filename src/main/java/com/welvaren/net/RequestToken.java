/*
 * Wraps an auth result string as a request-stage token.
 */
package com.welvaren.net;

public class RequestToken extends Token {
	public RequestToken(String authResult) {
		super(authResult);
	}
}
