/*
 * Feeds V24 trailers for heights 0 to 599 at difficulty 4, then checks random Trigg nonces at
 * height 600. It expects at least one nonce whose haiku equals the Trigg expansion and at least
 * one that gives null.
 */
package io.valbenia.mochimo.jmochimo.algo.v24;

import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class V24Test {

    @Test
    void checkGivesTheHaikuOnlyWhenTheNonceMeetsTheDifficulty() throws Exception {
        for(int height = 0; height < 600; height++) {
            V24.update(BlockTrailer.from(trailer(height, new byte[32])));
        }
        Random random = new Random(1);
        String good = null;
        boolean bad = false;
        // Stops after 2000 nonces, or as soon as both outcomes have been seen. The fixed seed
        // makes each run draw the same nonces.
        for(int i = 0; i < 2000 && (good == null || !bad); i++) {
            byte[] nonce = new byte[32];
            // Both 16-byte halves of the 32-byte nonce are filled by trigg_gen.
            Trigg.trigg_gen(nonce, 0, random);
            Trigg.trigg_gen(nonce, 16, random);
            String haiku = V24.check(BlockTrailer.from(trailer(600, nonce)));
            if(haiku == null) {
                bad = true;
            } else if(good == null) {
                assertEquals(Trigg.trigg_expand2(nonce), haiku);
                good = haiku;
            }
        }
        assertNotNull(good);
        assertTrue(bad);
    }

    /** A trailer at that height with difficulty 4, a merkel root and that nonce. */
    private static byte[] trailer(long height, byte[] nonce) {
        ByteBuffer bb = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN).putLong(32, height).putInt(56, 4);
        // The merkel root starts at offset 60 and the nonce at offset 92.
        bb.put(60, new byte[] {5}).put(92, nonce);
        return bb.array();
    }
}
