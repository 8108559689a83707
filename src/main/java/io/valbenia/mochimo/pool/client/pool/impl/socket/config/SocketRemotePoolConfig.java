/*
 * Read-only view of one socket pool's settings that the client protocols consume: endpoint, socket
 * timeouts, timing intervals, payout address and votes.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.config;

import java.time.Duration;
import java.util.Map;

public interface SocketRemotePoolConfig {
    String getId();
    String getHost();
    int getPort();
    Duration getSocketConnectTimeout();
    Duration getSocketReadTimeout();
    Duration getHeartbeat();
    Duration getWorkUpdateHeartbeat();
    Duration getOfflineTrigger();
    String getPayoutAddress();
    Map<String, String> getVotes();
}
