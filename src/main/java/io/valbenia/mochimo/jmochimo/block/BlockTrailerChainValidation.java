/*
 * Result of validateBlockTrailerChain. It holds the last trailer reached (the failing one, the
 * final one, or null for an empty chain), the weight summed over trailers that passed, and an
 * error message that is null on success.
 */
package io.valbenia.mochimo.jmochimo.block;

import java.math.BigInteger;

public class BlockTrailerChainValidation
{
    private final BlockTrailer trailer;
    private final BigInteger weight;
    private final String error;

    public BlockTrailerChainValidation(BlockTrailer trailer, BigInteger weight, String error)
    {
        this.trailer = trailer;
        this.weight = weight;
        this.error = error;
    }

    public BlockTrailer getTrailer()
    {
        return trailer;
    }

    public BigInteger getWeight()
    {
        return weight;
    }

    public String getError()
    {
        return error;
    }
}
