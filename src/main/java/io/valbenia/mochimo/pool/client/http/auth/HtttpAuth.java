/*
 * Holds an issued token and its expiry time. Both are set at construction and are only read back
 * through the getters.
 */
package io.valbenia.mochimo.pool.client.http.auth;

import java.time.LocalDateTime;

/**
 * One issued token, valid until its expiry.
 */
public class HtttpAuth {

	private final String token;
	private final LocalDateTime expiry;

	public HtttpAuth(String username, String token, LocalDateTime expiry) {
		this.token = token;
		this.expiry = expiry;
	}

	public String getToken() {
		return token;
	}

	public LocalDateTime getExpiry() {
		return expiry;
	}
}
