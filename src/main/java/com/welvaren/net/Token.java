package com.welvaren.net;

/**
 * An OAuth token read out of a form-encoded auth result
 * ("oauth_token=...&oauth_token_secret=...").
 */
public class Token {
	private String mToken;

	public Token(String authResult) {
		// Null when the result has no oauth_token or can't be decoded.
		mToken = Utility.decodeUrl(authResult).getString("oauth_token");
	}

	public String getToken() {
		return mToken;
	}
}
