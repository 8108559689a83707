/*
 * Records every block trailer in call order and checks a trailer against a workfield seeded from
 * that record. update appends the raw trailer to a shared in-memory stream and keeps the latest
 * trailer. check builds or reuses the static WorkfieldHack. check needs at least one earlier
 * update, because build reads the last trailer's height.
 */
package io.valbenia.mochimo.jmochimo.algo.v24;

import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.jmochimo.block.NeoGenesisBlock;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class V24
{
    private static final ByteArrayOutputStream tfile = new ByteArrayOutputStream();
    private static BlockTrailer lastTrailer;
    private static WorkfieldHack workfield;


    public static void update(BlockTrailer blockTrailer)
    {
        try {
            lastTrailer = blockTrailer;
            tfile.write(blockTrailer.getRaw());
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static String check(BlockTrailer blockTrailer)
    {
        build();
        return workfield.check(blockTrailer);
    }

    private static void build(){
        // The seed is a whole number of trailers, set from the last trailer's height by two
        // NeoGenesisBlock lookups; intValueExact throws if the count exceeds int range.
        int length = BlockTrailer.LENGTH * NeoGenesisBlock.getNeoGenesisHeight(NeoGenesisBlock.getNeoGenesisHeight(lastTrailer.getHeight()).subtract(BigInteger.ONE)).intValueExact();
        // Reused only while the seed size is unchanged.
        if(workfield != null && workfield.getSectorLength() == length){
            return;
        }
        if(workfield != null){
            workfield.clear();
        }
        byte[] seed = new byte[length];
        System.arraycopy(tfile.toByteArray(), 0, seed, 0, seed.length);
        workfield = WorkfieldHack.build(seed);
        System.gc();
    }
}
