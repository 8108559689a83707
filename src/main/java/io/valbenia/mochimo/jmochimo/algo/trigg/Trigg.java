package io.valbenia.mochimo.jmochimo.algo.trigg;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;

import java.util.Arrays;
import java.util.Random;
import java.util.function.Function;

/**
 * Trigg proof of work. A 32-byte nonce is two haikus of 16 bytes; each byte indexes DICTIONARY
 * and each haiku must fit one of FRAMES. In a frame a NIL slot wants the NIL byte: between words it
 * ends a line, at the end it is an empty slot.
 */
public class Trigg
{
    public static final int NIL = 0;

    private static final int NOUN = 1, PLURAL = 2, VERB = 4, ADJ = 8, ADV = 16, PREP = 32, ART = 64;

    /**
     * Words with the same features, in dictionary order from entry 1 (entry 0 is NIL). PLURAL marks
     * plural nouns, VERB the plain form that goes with them ("crows call").
     */
    private static final Object[][] GROUPS = {
        {ART, "the a one this that each every my your our his her its their no"},
        {PREP, "in on under over above below beyond across along among around behind beside between by"
            + " from into near past through toward upon with without"},
        {ADV, "softly slowly gently quietly alone again always never often once soon now here there away"
            + " tonight together forever barely lightly"},
        {ADJ | ADV, "still deep late"},
        {ADJ, "quiet cold green pale white red blue grey golden silver dark bright old young empty frozen"
            + " wet dry warm soft wild lonely distant ancient hidden broken silent sweet bitter thin long"
            + " small vast clear misty dusty hollow gentle early faint narrow heavy sleepy"},
        {NOUN | ADJ, "autumn winter summer stone"},
        {NOUN | VERB, "rain snow wave fire dream sleep sail dawn spring bloom rest smoke mist echo"},
        {NOUN | ADJ | VERB, "light"},
        {NOUN, "moon sun star cloud wind river stream pond lake sea shore rock hill mountain valley field"
            + " meadow forest tree branch leaf flower blossom petal seed root grass moss frog crow heron"
            + " sparrow fox horse cat bee moth cricket bell temple gate road path bridge house roof window"
            + " door lantern candle ash dust fog ice dew shadow night morning evening dusk sky earth heart"
            + " song voice silence boat garden pine willow"},
        {NOUN | PLURAL, "deer fish sheep"},
        {PLURAL, "birds leaves stars clouds waves stones hills trees flowers petals frogs crows geese bees"
            + " moths crickets bells children monks travelers shadows rivers mountains lanterns boats"
            + " footsteps tears years"},
        {VERB, "fall sing drift wait float fly rise fade burn glow shine wander whisper turn dance cry weep"
            + " wake melt flow gather linger tremble shiver return listen hide sigh bow call"},
    };

    private static final String[] DICTIONARY = new String[256];
    private static final int[] FEATURES = new int[256];

    /**
     * Each frame: three lines separated by NIL slots, then NIL slots up to 16. Every frame ends with
     * NIL.
     */
    private static final int[][] FRAMES = {
        {ART, ADJ, NOUN, NIL, PLURAL, VERB, PREP, ART, NOUN, NIL, ADJ, ADJ, NOUN, NIL, NIL, NIL},
        {PREP, ART, ADJ, NOUN, NIL, PLURAL, VERB, ADV, NIL, ART, NOUN, PREP, PLURAL, NIL, NIL, NIL},
        {ADJ, PLURAL, VERB, NIL, PREP, ART, ADJ, ADJ, NOUN, NIL, ART, NOUN, PREP, ART, NOUN, NIL},
        {PLURAL, VERB, NIL, ADV, PREP, ART, ADJ, NOUN, NIL, ADJ, PLURAL, NIL, NIL, NIL, NIL, NIL},
        {ART, ADJ, NOUN, PREP, ART, NOUN, NIL, PLURAL, VERB, ADV, NIL, ART, ADJ, ADJ, NOUN, NIL},
    };

    /**
     * The entries that fit each single feature, for trigg_gen.
     */
    private static final int[][] CANDIDATES = new int[ART + 1][];

    static
    {
        DICTIONARY[NIL] = "";
        int entry = 1;
        for(Object[] group : GROUPS)
        {
            for(String word : ((String) group[1]).split(" "))
            {
                DICTIONARY[entry] = word;
                FEATURES[entry++] = (Integer) group[0];
            }
        }

        for(int feature = NOUN; feature <= ART; feature <<= 1)
        {
            int count = 0;
            int[] candidates = new int[256];
            for(int i = 1; i < 256; i++)
            {
                if((FEATURES[i] & feature) != 0)
                {
                    candidates[count++] = i;
                }
            }
            CANDIDATES[feature] = Arrays.copyOf(candidates, count);
        }
    }

    /**
     * Writes a random haiku that fits a random frame at out[offset..offset+15].
     */
    public static void trigg_gen(byte[] out, int offset, Random random)
    {
        int[] frame = FRAMES[random.nextInt(FRAMES.length)];
        for(int i = 0; i < frame.length; i++)
        {
            if(frame[i] == NIL)
            {
                out[offset + i] = NIL;
            }
            else
            {
                int[] candidates = CANDIDATES[frame[i]];
                out[offset + i] = (byte) candidates[random.nextInt(candidates.length)];
            }
        }
    }

    /**
     * The words of the first haiku (nonce bytes 0..15), a NIL between words ending a line.
     */
    public static String trigg_expand2(byte[] nonce)
    {
        StringBuilder text = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for(int i = 0; i <= 16; i++)
        {
            int entry = i < 16 ? nonce[i] & 0xFF : NIL;
            if(entry != NIL)
            {
                line.append(line.length() > 0 ? " " : "").append(DICTIONARY[entry]);
            }
            else if(line.length() > 0)
            {
                text.append(text.length() > 0 ? "\n" : "").append(line);
                line.setLength(0);
            }
        }
        return text.toString();
    }

    /**
     * True when both halves of the 32-byte nonce fit a frame.
     */
    public static boolean trigg_syntax(byte[] nonce)
    {
        return fits(nonce, 0) && fits(nonce, 16);
    }

    private static boolean fits(byte[] nonce, int offset)
    {
        frames:
        for(int[] frame : FRAMES)
        {
            for(int i = 0; i < frame.length; i++)
            {
                int entry = nonce[offset + i] & 0xFF;
                if(frame[i] == NIL ? entry != NIL : (FEATURES[entry] & frame[i]) == 0)
                {
                    continue frames;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * NIL when the hash has fewer leading zero bits than difficulty, else 1.
     */
    public static int trigg_eval(byte[] hash, long difficulty)
    {
        return zeros(hash) >= difficulty ? 1 : NIL;
    }

    private static int zeros(byte[] hash)
    {
        int n = 0;
        for(byte b : hash)
        {
            if(b != 0)
            {
                return n + Integer.numberOfLeadingZeros(b & 0xFF) - 24;
            }
            n += 8;
        }
        return n;
    }

    /**
     * link: merkel root (0..31) then nonce (32..63). The haiku text when both halves of the nonce
     * fit a frame and SHA-256(merkel root | nonce | bnum) meets difficulty, else null.
     */
    public static String trigg_check(byte[] link, long difficulty, byte[] bnum)
    {
        byte[] nonce = new byte[32];
        System.arraycopy(link, 32, nonce, 0, nonce.length);
        if(!trigg_syntax(nonce) || trigg_eval(hash(link, bnum), difficulty) == NIL)
        {
            return null;
        }
        return trigg_expand2(nonce);
    }

    /**
     * The same, with the difficulty byte read unsigned; data may run past the 64 bytes of the link.
     */
    public static String trigg_check(byte[] data, byte difficulty, byte[] bnum)
    {
        return trigg_check(data, difficulty & 0xFFL, bnum);
    }

    /**
     * The chain each attempt hashes for this work: merkel root (0..31), nonce (32..63), bnum
     * (64..71). The nonce part starts from rand; every attempt overwrites it.
     */
    public static byte[] trigg_solve(byte[] link, long difficulty, byte[] bnum, Function<byte[], byte[]> rand)
    {
        byte[] tchain = new byte[72];
        System.arraycopy(link, 0, tchain, 0, 32);
        System.arraycopy(rand.apply(new byte[32]), 0, tchain, 32, 32);
        System.arraycopy(bnum, 0, tchain, 64, 8);
        return tchain;
    }

    /**
     * One attempt: a new nonce of two haikus in link[32..63] (and tchain); its haiku text when the
     * chain's hash meets difficulty, else null.
     */
    public static String trigg_generate(byte[] link, byte[] tchain, long difficulty, Random random)
    {
        trigg_gen(tchain, 32, random);
        trigg_gen(tchain, 48, random);
        System.arraycopy(tchain, 32, link, 32, 32);
        if(trigg_eval(Mochimo.getHasher().digest(tchain, 0, tchain.length), difficulty) == NIL)
        {
            return null;
        }
        return trigg_expand2(Arrays.copyOfRange(tchain, 32, 64));
    }

    /**
     * The leading zero bits of SHA-256(link[0..63] | bnum), at most max.
     */
    public static long maxDiff(byte[] bnum, byte[] link, long difficulty, long max)
    {
        return Math.min(zeros(hash(link, bnum)), max);
    }

    private static byte[] hash(byte[] link, byte[] bnum)
    {
        MochimoHasher hasher = Mochimo.getHasher();
        hasher.update(link, 0, 64);
        hasher.update(bnum);
        return hasher.digest();
    }
}
