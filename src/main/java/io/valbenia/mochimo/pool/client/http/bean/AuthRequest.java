/*
 * Login credentials; toString prints only the username, never the password.
 */
package io.valbenia.mochimo.pool.client.http.bean;

public class AuthRequest {
	public String username;
	public String password;

	@Override
	public String toString() {
		return "user=" + username;
	}
}
