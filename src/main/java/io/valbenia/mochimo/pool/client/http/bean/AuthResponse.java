/*
 * Login result fields: error message, session token and home page.
 */
package io.valbenia.mochimo.pool.client.http.bean;

public class AuthResponse {
	public String error;
	public String token;


	public String homePage;
}
