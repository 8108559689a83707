/*
 * Checks logins against a fixed account map and issues random UUID tokens. authenticate adds
 * tokens to a shared cache, isValid and invalidate look them up or remove them, and run, on its
 * own thread, removes expired ones every minute. Every cache access locks on the cache map itself.
 */
package io.valbenia.mochimo.pool.client.http.auth;

import io.valbenia.mochimo.jmochimo.Utils;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class HttpAuthenticator implements Runnable {

	private static final Duration RESTART_DELAY = Duration.ofSeconds(30);


	private final Map<String, char[]> accounts;
	private final Duration expiry;
	private final Map<String, HtttpAuth> cache;
	private final Logger log;


	public HttpAuthenticator(Map<String, char[]> accounts, Duration expiry, Logger log) {
		this.accounts = new HashMap<>(accounts);
		this.expiry = expiry;
		this.log = log;
		this.cache = new HashMap<>();
	}

	@Override
	public void run() {
		try {
			while (!Thread.interrupted()) {
				try {
					// Copies the values under the lock so the expiry checks run unlocked; tokens
					// added meanwhile are checked on the next pass.
					List<HtttpAuth> auths = new ArrayList<>();
					synchronized (cache) {
						auths.addAll(cache.values());
					}

					List<String> toRemove = new ArrayList<>();
					LocalDateTime now = LocalDateTime.now();
					for(HtttpAuth auth : auths) {
						if(now.isAfter(auth.getExpiry())) {
							toRemove.add(auth.getToken());
						}
					}
					synchronized(cache) {
						for (String token : toRemove) {
							cache.remove(token);
						}
					}
					Thread.sleep(60000L);
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					log.severe("Error in " + getClass().getSimpleName() + " engine - " + Utils.formatException(e));
					log.info("Waiting " + RESTART_DELAY + " before restart");
					Thread.sleep(RESTART_DELAY.toMillis());
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.severe("Critical error in " + getClass().getSimpleName() + " engine - " + Utils.formatException(e));
		} finally {
			log.severe("Stopped");
		}
	}


	/**
	 * Throws for an unknown user or a password whose characters differ; with a 30-minute expiry, a
	 * login at 10:00 gets a token expiring at 10:30.
	 */
	public HtttpAuth authenticate(String username, char[] password) throws Exception {
		HtttpAuth auth;
		synchronized (cache) {
			char[] pwd = accounts.get(username);
			if(pwd == null)
				throw new Exception("Unknown user");

			if(Arrays.equals(password, pwd)) {
				log.info("Authenticating " + username);
				String uuid = UUID.randomUUID().toString();
				auth = new HtttpAuth(username, uuid, LocalDateTime.now().plus(expiry));
				cache.put(uuid, auth);
			}else {
				throw new Exception("Invalid password");
			}
		}
		return auth;
	}

	public void invalidate(String token) {
		if(token == null)
			return;

		synchronized(cache) {
			cache.remove(token);
		}
	}

	/**
	 * Only presence is checked, so an expired token stays valid until the next sweep removes it; a
	 * null token is never valid.
	 */
	public boolean isValid(String token) {
		if(token == null)
			return false;

		synchronized(cache) {
			return cache.containsKey(token);
		}
	}
}
