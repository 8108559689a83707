/*
 * Serves a small JSON API on the JDK HttpServer. Name:password pairs from "http.accounts" feed an
 * HttpAuthenticator, which issues tokens on /auth. /statistics needs a valid Bearer token and
 * gathers each remote pool's statistics from the quartermaster, and /logout invalidates the token.
 * The constructor binds the socket and registers the three paths; start() then runs the
 * authenticator on its own thread and begins serving.
 */
package io.valbenia.mochimo.pool.client.http;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.valbenia.mochimo.pool.client.Properties;
import io.valbenia.mochimo.pool.client.http.auth.HttpAuthenticator;
import io.valbenia.mochimo.pool.client.http.bean.AuthRequest;
import io.valbenia.mochimo.pool.client.http.bean.AuthResponse;
import io.valbenia.mochimo.pool.client.http.bean.PoolStatisticsBean;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.quartermaster.Quartermaster;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The HTTP API, in JSON: POST /auth gives a token for an account of "http.accounts", GET
 * /statistics lists each pool's miners for a "Bearer" token, POST /logout drops the token.
 */
public class HttpApiServer {

	private final HttpServer server;
	private final HttpAuthenticator authenticator;
	private final Quartermaster quartermaster;
	private final Gson gson = new Gson();

	public HttpApiServer(Properties properties, Quartermaster quartermaster, Logger log) throws IOException {
		this.quartermaster = quartermaster;
		Map<String, char[]> accounts = new HashMap<>();
		// Passwords are turned into char arrays for the authenticator. When the key is absent, the
		// account map stays empty.
		properties.getPropertyAsStringMap("http.accounts", new HashMap<>())
				.forEach((name, password) -> accounts.put(name, password.toCharArray()));
		this.authenticator = new HttpAuthenticator(accounts, properties.getPropertyAsDuration("http.token.expiry"), log);
		// The socket is bound here, so a host or port that cannot be bound throws from the
		// constructor. A backlog of 0 leaves the system default.
		this.server = HttpServer.create(new InetSocketAddress(properties.getProperty("http.host"),
				properties.getPropertyAsInteger("http.port")), 0);
		server.createContext("/auth", this::auth);
		server.createContext("/statistics", this::statistics);
		server.createContext("/logout", this::logout);
	}

	public void start() {
		// The authenticator is a Runnable and runs on its own thread, started before the server
		// accepts requests.
		Thread sweeper = new Thread(authenticator);
		sweeper.setName(HttpAuthenticator.class.getSimpleName());
		sweeper.start();
		server.start();
	}

	private void auth(HttpExchange exchange) throws IOException {
		// The request body is decoded as UTF-8 and parsed as JSON into the username and password
		// fields.
		AuthRequest request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), AuthRequest.class);
		AuthResponse response = new AuthResponse();
		// Any exception inside this block, whether from reading the request fields or from
		// authenticate, becomes a 401 with its message as the error. A missing password is passed
		// on as null.
		try {
			response.token = authenticator.authenticate(request.username,
					request.password == null ? null : request.password.toCharArray()).getToken();
			response.homePage = "/statistics";
			send(exchange, 200, response);
		} catch (Exception e) {
			response.error = e.getMessage();
			send(exchange, 401, response);
		}
	}

	private void statistics(HttpExchange exchange) throws IOException {
		// token() gives null when the header is absent or not a Bearer header, and isValid decides
		// what that means.
		if (!authenticator.isValid(token(exchange))) {
			AuthResponse response = new AuthResponse();
			response.error = "Not authenticated";
			send(exchange, 401, response);
			return;
		}
		List<PoolStatisticsBean> pools = new ArrayList<>();
		for (RemotePool pool : quartermaster.getRemotePools()) {
			// getStatistics fills the ordered map it is given, and only the map's values are sent,
			// in that order.
			pools.add(new PoolStatisticsBean(pool.getId(), pool.getStatistics(new LinkedHashMap<>()).values()));
		}
		send(exchange, 200, pools);
	}

	private void logout(HttpExchange exchange) throws IOException {
		// Always answers 200 with no body (length -1), whatever token was sent, even none.
		authenticator.invalidate(token(exchange));
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	/**
	 * The token of an "Authorization: Bearer <token>" header, else null.
	 */
	private static String token(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		// The "Bearer " prefix is matched case-sensitively. Example: "Bearer abc " gives "abc"
		// once the rest is trimmed.
		if (header == null || !header.startsWith("Bearer "))
			return null;
		return header.substring("Bearer ".length()).trim();
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] json = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		// The exact byte count is sent ahead of the body, and closing the stream completes the
		// exchange.
		exchange.sendResponseHeaders(status, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}
}
