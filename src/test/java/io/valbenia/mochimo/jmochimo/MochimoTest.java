/*
 * Checks how the next difficulty follows a trailer's solve time, using trailers built at fixed
 * offsets in a little-endian buffer.
 */
package io.valbenia.mochimo.jmochimo;

import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MochimoTest
{
    /**
     * A pseudo trailer (no merkel root, nonce or transactions) needs no proof of work.
     */
    static BlockTrailer trailer(long height, long time0, long difficulty, long solveTime) throws Exception
    {
        ByteBuffer bb = ByteBuffer.allocate(BlockTrailer.LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 32, 52, 56 and 124 hold height, start time, difficulty and solve time.
        bb.putLong(32, height).putLong(40, 0x0102030405L).putInt(52, (int) time0).putInt(56, (int) difficulty)
            .putInt(124, (int) solveTime);
        return BlockTrailer.from(bb.array());
    }

    @Test
    void nextDifficultyFollowsTheSolveTime() throws Exception
    {
        // With a start time of 1000, a solve time of up to 252 s raises the difficulty by one, 253
        // to 291 s keeps it, and 292 s or more lowers it.
        assertEquals(21, Mochimo.nextDifficulty(trailer(5, 1000, 20, 1252)));
        assertEquals(20, Mochimo.nextDifficulty(trailer(5, 1000, 20, 1253)));
        assertEquals(20, Mochimo.nextDifficulty(trailer(5, 1000, 20, 1291)));
        assertEquals(19, Mochimo.nextDifficulty(trailer(5, 1000, 20, 1292)));
        // A difficulty of zero stays at zero, even after a slow 1000 s block.
        assertEquals(0, Mochimo.nextDifficulty(trailer(5, 1000, 0, 2000)));
        // after a neo-genesis trailer the difficulty stays
        assertEquals(20, Mochimo.nextDifficulty(trailer(256, 1000, 20, 1001)));
    }
}
