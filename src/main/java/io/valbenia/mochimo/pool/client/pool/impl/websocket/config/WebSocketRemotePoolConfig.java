/*
 * Read-only view of one remote pool's websocket settings: identity, endpoint, offline trigger,
 * payout address and votes.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket.config;

import java.net.URI;
import java.time.Duration;
import java.util.Map;

public interface WebSocketRemotePoolConfig {
    String getId();
    URI getWebSocketURI();
    Duration getOfflineTrigger();
    String getPayoutAddress();
    Map<String, String> getVotes();
}
