/*
 * Carries the answer to a work request: the original request object plus the block trailer,
 * minimum difficulty and seed that a protocol serializes for the miner.
 */
package io.valbenia.mochimo.pool.client.proxy.messages;

public class ProxyWorkResponse {

    private final Object request;
    private final byte[] blockTrailer;
    private final long minDifficulty;
    private final byte[] seed;

    /**
     * Builds the reply used when no work exists; both protocols check for the null trailer.
     */
    public ProxyWorkResponse(Object request) {
        this(request, null, 0, null);
    }

    public ProxyWorkResponse(Object request, byte[] blockTrailer, long minDifficulty, byte[] seed) {
        this.request = request;
        this.blockTrailer = blockTrailer;
        this.minDifficulty = minDifficulty;
        this.seed = seed;
    }

    public Object getRequest() {
        return request;
    }

    public byte[] getBlockTrailer() {
        return blockTrailer;
    }

    public long getMinDifficulty() {
        return minDifficulty;
    }

    public byte[] getSeed() {
        return seed;
    }
}
