/*
 * Holds one remote pool's websocket settings, checked once in the constructor and then only read
 * through the interface getters. The static factory reads the keys pool.<id>.payout.address,
 * pool.<id>.votes, pool.<id>.ws.uri and pool.<id>.trigger.offline from Properties and passes them
 * to the constructor. The constructor rejects a missing or non-positive offline trigger, and a
 * payout address that is empty or does not decode from hex to exactly 2208 bytes.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket.config;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Properties;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableWebSocketPoolConfig implements WebSocketRemotePoolConfig {

    private final String id;
    private final URI uri;
    private final Duration offlineTrigger;
    private final String payoutAddress;

    private final Map<String, String> votes;

    public ImmutableWebSocketPoolConfig(String id, String uri, Duration offlineTrigger, String payoutAddress, Map<String, String> votes) throws URISyntaxException {
        this.id = id;
        this.uri = new URI(uri);
        this.offlineTrigger = offlineTrigger;
        if (this.offlineTrigger == null)
            throw new IllegalArgumentException("Offline trigger not set");
        if (this.offlineTrigger.isNegative() || this.offlineTrigger.isZero())
            throw new IllegalArgumentException("Offline trigger must be positive");

        this.payoutAddress = payoutAddress;

        if (this.payoutAddress == null || this.payoutAddress.length() == 0)
            throw new IllegalArgumentException("Invalid payout address");

        // The length check runs only after the null and empty test above, so hexToBytes is never
        // given null here.
        if (Utils.hexToBytes(this.payoutAddress).length != 2208) {
            throw new IllegalArgumentException("Invalid payout address");
        }

        // Votes go into an insertion-ordered copy that is then wrapped read-only, so later changes
        // to the caller's map never reach this config, and a null map becomes an empty one.
        Map<String, String> copy = new LinkedHashMap<>();
        if (votes != null)
            copy.putAll(votes);

        this.votes = Collections.unmodifiableMap(copy);


    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public URI getWebSocketURI() {
        return this.uri;
    }

    @Override
    public Duration getOfflineTrigger() {
        return offlineTrigger;
    }

    @Override
    public String getPayoutAddress() {
        return payoutAddress;
    }

    @Override
    public Map<String, String> getVotes() {
        return votes;
    }


    /**
     * For poolId "main" the address comes from pool.main.payout.address, and the other keys follow
     * the same pattern. Any validation failure is raised by the constructor, not here.
     */
    public static ImmutableWebSocketPoolConfig of(String poolId, Properties properties) throws URISyntaxException {
        String payoutAddress = properties.getProperty("pool." + poolId + ".payout.address");
        Map<String, String> votes = properties.getPropertyAsStringMap("pool." + poolId + ".votes",new HashMap<>());
        String uri = properties.getProperty("pool."+poolId+".ws.uri");
        Duration offlineTrigger = properties.getPropertyAsDuration("pool."+poolId+".trigger.offline");
        return new ImmutableWebSocketPoolConfig(poolId, uri,offlineTrigger, payoutAddress, votes);
    }

}
