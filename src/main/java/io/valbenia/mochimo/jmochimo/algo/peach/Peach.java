package io.valbenia.mochimo.jmochimo.algo.peach;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;

/**
 * Peach proof of work over 2^20 tiles of 1024 bytes made from the previous block hash. A tile is
 * 32 chained hashes: h0 = SHA-256(phash | tile index, 4 bytes little-endian), h1 = SHA-256(h0),
 * and so on; each is made when needed and none is kept. The hash of a trailer starts as
 * SHA-256(trailer bytes 0..91 | nonce); 8 times the first 4 bytes of h (little-endian, modulo
 * 2^20) pick a tile and h = SHA-256(h | tile).
 */
public class Peach
{
    private static final int TILE_COUNT = 1 << 20;
    private static final int TILE_LENGTH = 1024;
    private static final int JUMPS = 8;

    /**
     * Both nonce halves fit a Trigg frame and the hash has at least difficulty leading zero bits.
     */
    public static boolean isValidSolution(byte[] nonce, byte[] phash, long difficulty, byte[] bt)
    {
        return Trigg.trigg_syntax(nonce) && Trigg.trigg_eval(hash(nonce, phash, bt), difficulty) != Trigg.NIL;
    }

    /**
     * The leading zero bits of the hash, at most max.
     */
    public static long maxDiff(byte[] nonce, byte[] phash, byte[] bt, long difficulty, long max)
    {
        byte[] h = hash(nonce, phash, bt);
        long bits = 0;
        while(bits < max && Trigg.trigg_eval(h, bits + 1) != Trigg.NIL)
        {
            bits++;
        }
        return bits;
    }

    /**
     * The haiku of the trailer's nonce when it solves the trailer, else null. Called from
     * BlockTrailer's constructor: reads only the nonce, previous hash, difficulty and raw bytes.
     */
    public static String check(BlockTrailer trailer)
    {
        byte[] nonce = trailer.getNonce();
        if(!isValidSolution(nonce, trailer.getPreviousHash(), trailer.getDifficulty(), trailer.getRaw()))
        {
            return null;
        }
        return Trigg.trigg_expand2(nonce);
    }

    private static byte[] hash(byte[] nonce, byte[] phash, byte[] bt)
    {
        MochimoHasher hasher = Mochimo.getHasher();
        hasher.update(bt, 0, BlockTrailer.NONCE_OFFSET);
        hasher.update(nonce);
        byte[] h = hasher.digest();
        byte[] tile = new byte[TILE_LENGTH];
        for(int jump = 0; jump < JUMPS; jump++)
        {
            int index = ((h[0] & 0xFF) | (h[1] & 0xFF) << 8 | (h[2] & 0xFF) << 16 | (h[3] & 0xFF) << 24)
                & (TILE_COUNT - 1);
            hasher.update(phash);
            hasher.update(new byte[] {(byte) index, (byte) (index >>> 8), (byte) (index >>> 16), (byte) (index >>> 24)});
            System.arraycopy(hasher.digest(), 0, tile, 0, 32);
            for(int i = 32; i < TILE_LENGTH; i += 32)
            {
                System.arraycopy(hasher.digest(tile, i - 32, 32), 0, tile, i, 32);
            }
            hasher.update(h);
            hasher.update(tile);
            h = hasher.digest();
        }
        return h;
    }
}
