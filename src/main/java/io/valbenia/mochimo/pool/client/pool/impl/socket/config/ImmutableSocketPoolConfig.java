/*
 * Holds the settings for one socket-connected pool and validates them once, when it is built. The
 * static factory reads each value from Properties under keys prefixed "pool.<id>.". The
 * constructor checks that the port and every duration are positive, rewrites the payout address
 * into a single 4416-character hex form, and freezes the votes map. All fields are final and the
 * getters return them directly.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.config;

import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Properties;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImmutableSocketPoolConfig implements SocketRemotePoolConfig{


    private final String id;
    private final String host;
    private final int port;
    private final Duration socketConnectTimeout;
    private final Duration socketReadTimeout;
    private final Duration heartbeat;
    private final Duration workUpdateHeartbeat;
    private final Duration offlineTrigger;
    /**
     * Always 4416 hex characters (2208 bytes) once construction succeeds; when a valid tag is
     * found in the address, all other bytes are zero.
     */
    private final String payoutAddress;
    /**
     * Unmodifiable copy that keeps the caller's iteration order; empty rather than null when no
     * votes are given.
     */
    private final Map<String, String> votes;

    public ImmutableSocketPoolConfig(String id, String host, int port,
                                     Duration socketConnectTimeout, Duration socketReadTimeout,
                                     Duration heartbeat, Duration workUpdateHeartbeat, Duration offlineTrigger,
                                     String payoutAddress, Map<String, String> votes){

        // id and host are stored without any checks; only the port, durations and payout address
        // below are validated.
        this.id = id;
        this.host = host;


        this.port = port;
        if(this.port <= 0)
            throw new IllegalArgumentException("Port must be positive");


        this.socketConnectTimeout = socketConnectTimeout;
        if(this.socketConnectTimeout == null)
            throw new IllegalArgumentException("Socket connect timeout not set");
        if(this.socketConnectTimeout.isNegative() || this.socketConnectTimeout.isZero())
            throw new IllegalArgumentException("Socket connect timeout must be positive");

        this.socketReadTimeout = socketReadTimeout;
        if(this.socketReadTimeout == null)
            throw new IllegalArgumentException("Socket read timeout not set");
        if(this.socketReadTimeout.isNegative() || this.socketReadTimeout.isZero())
            throw new IllegalArgumentException("Socket read timeout must be positive");


        this.heartbeat = heartbeat;
        if(this.heartbeat == null)
            throw new IllegalArgumentException("Heartbeat not set");
        if(this.heartbeat.isNegative() || this.heartbeat.isZero())
            throw new IllegalArgumentException("Heartbeat must be positive");

        this.workUpdateHeartbeat = workUpdateHeartbeat;
        if(this.workUpdateHeartbeat == null)
            throw new IllegalArgumentException("Work update heartbeat not set");
        if(this.workUpdateHeartbeat.isNegative() || this.workUpdateHeartbeat.isZero())
            throw new IllegalArgumentException("Work update heartbeat must be positive");

        this.offlineTrigger = offlineTrigger;
        if(this.offlineTrigger == null)
            throw new IllegalArgumentException("Offline trigger not set");
        if(this.offlineTrigger.isNegative() || this.offlineTrigger.isZero())
            throw new IllegalArgumentException("Offline trigger must be positive");



        // The address arrives as hex: 24 characters decode to a 12-byte tag and 4416 to a full
        // 2208-byte address. Any other length fails here, before decoding.
        if(payoutAddress == null)
            throw new IllegalArgumentException("Invalid payout address - Empty");
        if(payoutAddress.length() != 24 && payoutAddress.length() != 4416) //Either a Tag or a WOTS address
            throw new IllegalArgumentException("Invalid payout address - Must be a tag or a WOTS");

        byte[] payoutAddressBytes = Utils.hexToBytes(payoutAddress);
        // Rechecks the decoded byte count against the same two sizes, 12 or 2208.
        if(payoutAddressBytes.length != 12 && payoutAddressBytes.length != 2208) //Either a Tag or a WOTS address
            throw new IllegalArgumentException("Invalid payout address - Must be a tag or a WOTS");

        byte[] wotsAddressBytes;
        // A bare tag must pass Tag.isValid and is then passed to Tag.tag with a new 2208-byte
        // buffer, so both input forms continue as 2208 bytes.
        if (payoutAddressBytes.length == 12) {
            if(!Tag.isValid(payoutAddressBytes))
                throw new IllegalArgumentException("Invalid tag for payout address");
            //Tag payout mode
            wotsAddressBytes = Tag.tag(new byte[2208], payoutAddressBytes);
        }else {
            //WOTS payout mode
            wotsAddressBytes = payoutAddressBytes;
        }

        // Reads the tag back out of the full address. When it is valid, only the tag is kept on an
        // otherwise zeroed 2208-byte buffer, so a WOTS input carrying a valid tag ends in the same
        // form as a bare tag input. Otherwise the full address is kept as given.
        byte[] tag = Tag.getTag(wotsAddressBytes);
        if(Tag.isValid(tag)){
            byte[] wots = new byte[2208];
            //Write 0 so we don't include the remaining of this WOTS
            Arrays.fill(wots, (byte) 0);
            this.payoutAddress = Utils.bytesToHex(Tag.tag(wots, tag));
        }else{
            this.payoutAddress = Utils.bytesToHex(wotsAddressBytes);
        }

        // Final guard on the stored form: 2208 bytes must encode to 4416 hex characters.
        if(this.payoutAddress.length() != 4416)
            throw new IllegalArgumentException("Invalid formatted payout address length");


        // Copying into a new LinkedHashMap keeps the input's order and stops later changes to the
        // caller's map from showing here. A null input becomes an empty map.
        Map<String, String> mutableVotes = new LinkedHashMap<>();
        if(votes != null)
            mutableVotes.putAll(votes);
        this.votes = Collections.unmodifiableMap(mutableVotes);

    }


    public String getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Duration getSocketConnectTimeout() {
        return socketConnectTimeout;
    }

    public Duration getSocketReadTimeout() {
        return socketReadTimeout;
    }


    public Duration getWorkUpdateHeartbeat() {
        return workUpdateHeartbeat;
    }

    public Duration getOfflineTrigger(){
        return offlineTrigger;
    }
    public Duration getHeartbeat() {
        return heartbeat;
    }

    public String getPayoutAddress() {
        return payoutAddress;
    }

    public Map<String, String> getVotes(){
        return votes;
    }



    /**
     * Builds a config from keys of the form pool.<poolId>.<name>. For example, with poolId "a" the
     * port comes from pool.a.socket.port. The payout address is trimmed before validation. Votes
     * are parsed only when pool.<poolId>.votes exists; otherwise an empty map is passed. All range
     * checks happen in the constructor.
     */
    public static ImmutableSocketPoolConfig of(String poolId, Properties properties){
        String payoutAddress = properties.getProperty("pool."+poolId+".payout.address").trim();
        Map<String, String> votes;
        if (properties.contains("pool." + poolId + ".votes"))
            votes = properties.getPropertyAsStringMap("pool." + poolId + ".votes", new HashMap<>());
        else
            votes = new HashMap<>();

        String host = properties.getProperty("pool."+poolId+".socket.host");
        int port = properties.getPropertyAsInteger("pool."+poolId+".socket.port");

        Duration socketConnectTimeout = properties.getPropertyAsDuration("pool."+poolId+".socket.timeout.connect");
        Duration socketReadTimeout =  properties.getPropertyAsDuration("pool."+poolId+".socket.timeout.read");

        Duration heartbeat =  properties.getPropertyAsDuration("pool."+poolId+".heartbeat");
        Duration workUpdate =  properties.getPropertyAsDuration("pool."+poolId+".work.update");
        Duration offlineTrigger = properties.getPropertyAsDuration("pool."+poolId+".trigger.offline");

        return new ImmutableSocketPoolConfig(poolId, host, port, socketConnectTimeout, socketReadTimeout, heartbeat, workUpdate, offlineTrigger, payoutAddress, votes);
    }
}
