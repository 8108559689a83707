/*
 * Carries what a protocol needs to report one solution, taken from a Solution: height, maximum
 * difficulty and block trailer.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.protocols;

import io.valbenia.mochimo.pool.client.Solution;

import java.math.BigInteger;

public class SolutionRequest {
    private final BigInteger height;
    private final long maxDifficulty;
    private final byte[] blockTrailer;

    public SolutionRequest(Solution solution) {
        this.height = solution.getHeight();
        // Rejecting a max difficulty at or above Integer.MAX_VALUE keeps it within the 4-byte
        // field the datagram protocol writes.
        if(solution.getMaxDiff() >= Integer.MAX_VALUE)
            throw new RuntimeException("Max difficulty of solution ["+solution+"] is greater than integer max value");
        this.maxDifficulty = solution.getMaxDiff();
        // Stores the array reference returned by the solution as it is.
        this.blockTrailer = solution.getBlockTrailer();
    }

    public BigInteger getHeight() {
        return height;
    }

    public long getMaxDifficulty() {
        return maxDifficulty;
    }

    public byte[] getBlockTrailer() {
        return blockTrailer;
    }
}
