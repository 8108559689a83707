/*
 * Gathers chain-wide constants and per-block rules. The block reward grows linearly with height,
 * and a trailer's weight is two to the power of its difficulty, or zero at neo-genesis heights.
 * The next difficulty follows from how long the previous block took to solve.
 */
package io.valbenia.mochimo.jmochimo;

import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.jmochimo.block.NeoGenesisBlock;

import java.math.BigInteger;

/**
 * The chain's constants and rules.
 */
public class Mochimo
{

    public static final BigInteger NEO_GENESIS_CYCLE = BigInteger.valueOf(256);
    public static final BigInteger V23_TRIGGER_HEIGHT = BigInteger.valueOf(0x4321);
    public static final BigInteger V24_TRIGGER_HEIGHT = BigInteger.valueOf(0x12851);
    public static final BigInteger MINIMUM_TRANSACTION_FEE = BigInteger.valueOf(500);

    private static final BigInteger BASE_REWARD = BigInteger.valueOf(5_000_000_000L);
    private static final BigInteger REWARD_DELTA = BigInteger.valueOf(56_000L);

    public static MochimoHasher getHasher()
    {
        return new MochimoHasher();
    }

    public static long timestamp()
    {
        // Unix time in whole seconds.
        return System.currentTimeMillis() / 1000L;
    }

    public static BigInteger reward(BigInteger height)
    {
        // For example, height 10 gives 5,000,000,000 + 560,000 = 5,000,560,000.
        return BASE_REWARD.add(REWARD_DELTA.multiply(height));
    }

    public static BigInteger weight(BlockTrailer trailer)
    {
        if (NeoGenesisBlock.isNeoGenesis(trailer.getHeight()))
        {
            return BigInteger.ZERO;
        }
        // For example, difficulty 3 gives weight 1 << 3 = 8.
        return BigInteger.ONE.shiftLeft((int) trailer.getDifficulty());
    }

    /**
     * Blocks solved in under 253 s raise the difficulty by one, blocks over 291 s lower it.
     */
    public static long nextDifficulty(BlockTrailer previous)
    {
        long difficulty = previous.getDifficulty();
        if (NeoGenesisBlock.isNeoGenesis(previous.getHeight()))
        {
            return difficulty;
        }
        // A block solved in 252 s raises the difficulty, 253 to 291 s leaves it unchanged, and 292
        // s lowers it unless it is already 0.
        long seconds = previous.getSolveTime() - previous.getTime0();
        if (seconds < 253)
        {
            return difficulty + 1;
        }
        if (seconds > 291 && difficulty > 0)
        {
            return difficulty - 1;
        }
        return difficulty;
    }
}
