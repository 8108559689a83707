/*
 * Decodes, holds and checks the fixed 160-byte trailer at the end of a block. The trailer carries
 * the previous hash, block number, fee, transaction count, time0, difficulty, Merkle root, nonce,
 * solve time and block hash. The constructor classifies a trailer as neo-genesis, pseudo or mined,
 * and for a mined one runs the proof-of-work check: Trigg up to V24_TRIGGER_HEIGHT and Peach above
 * it, keeping the resulting haiku or null. validate compares one trailer against an expected
 * height, an expected difficulty and the trailer before it, returning the first error message or
 * null. validateBlockTrailerChain walks trailers in order, validating each against its predecessor
 * and summing their weights.
 */
package io.valbenia.mochimo.jmochimo.block;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.storage.BlockTrailerChainIterator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BlockTrailer
{
    /**
     * Layout: previous hash 0-31, block number 32-39, fee 40-47, transaction count 48-51, time0
     * 52-55, difficulty 56-59, Merkle root 60-91, nonce 92-123, solve time 124-127, block hash
     * 128-159.
     */
    public static final int LENGTH = 160;

    public static final int BNUM_OFFSET = 32;
    public static final int BNUM_LENGTH = 8;

    public static final int TRANSACTION_COUNT_OFFSET = 48;
    public static final int TRANSACTION_COUNT_LENGTH = 4;

    public static final int DIFFICULTY_OFFSET = 56;
    public static final int DIFFICULTY_LENGTH = 4;

    public static final int MERKEL_ROOT_OFFSET = 60;
    public static final int MERKEL_ROOT_LENGTH = 32;

    public static final int NONCE_OFFSET = 92;
    public static final int NONCE_LENGTH = 32;

    public static final int SOLVE_TIME_OFFSET = 124;
    public static final int SOLVE_TIME_LENGTH = 4;

    public static final int BLOCK_HASH_OFFSET = 128;
    public static final int BLOCK_HASH_LENGTH = 32;

    /**
     * 32 zero bytes, compared against the Merkle root and nonce to recognise a pseudo trailer.
     */
    private static final byte[] PSEUDO_BLOCK_HASH = new byte[32];

    private final byte[] previousHash = new byte[32];
    private final String previousHashHex;
    private final BigInteger height;
    private final String heightHex;
    private final BigInteger transactionFee;
    private final long transactionCount;
    private final long time0;
    private final long difficulty;
    private final byte[] merkelRoot = new byte[MERKEL_ROOT_LENGTH];
    private final String merkelRootHex;
    private final byte[] nonce = new byte[NONCE_LENGTH];
    private final String nonceHex;
    private final long solveTime;
    private final byte[] blockHash = new byte[BLOCK_HASH_LENGTH];
    private final String blockHashHex;

    /**
     * Held as passed in. When from uses a 160-byte backing array directly, this trailer shares
     * that array; getRaw returns copies.
     */
    private final byte[] raw;
    /**
     * Null for pseudo and neo-genesis trailers and whenever the proof-of-work check yields null.
     * validate treats null on a mined trailer as a failed check.
     */
    private final String haiku;
    private final boolean pseudoBlockTrailer;

    public BlockTrailer(byte[] previousHash, BigInteger height, BigInteger transactionFee, long transactionCount,
                        long time0, long difficulty, byte[] merkelRoot, byte[] nonce, long solveTime, byte[] blockHash,
                        byte[] raw)
    {
        System.arraycopy(previousHash, 0, this.previousHash, 0, this.previousHash.length);
        this.previousHashHex = Utils.bytesToHex(this.previousHash);

        this.height = height;
        this.heightHex = this.height.toString(16);

        this.transactionFee = transactionFee;

        this.transactionCount = transactionCount;

        this.time0 = time0;

        this.difficulty = difficulty;

        System.arraycopy(merkelRoot, 0, this.merkelRoot, 0, this.merkelRoot.length);
        this.merkelRootHex = Utils.bytesToHex(this.merkelRoot);

        System.arraycopy(nonce, 0, this.nonce, 0, this.nonce.length);
        this.nonceHex = Utils.bytesToHex(this.nonce);

        this.solveTime = solveTime;

        System.arraycopy(blockHash, 0, this.blockHash, 0, this.blockHash.length);
        this.blockHashHex = Utils.bytesToHex(this.blockHash);

        // The length is checked only after the other fields are copied; any raw length other than
        // 160 throws.
        if(raw.length != LENGTH)
        {
            throw new IllegalArgumentException("Byte length must be " + LENGTH);
        }

        this.raw = raw;

        // A neo-genesis height is never pseudo and never proof-checked, even if its root and nonce
        // are zero.
        boolean ng = NeoGenesisBlock.isNeoGenesis(height);

        // Pseudo means not neo-genesis, an all-zero Merkle root and nonce, and no transactions.
        this.pseudoBlockTrailer = !ng &&
            Arrays.equals(PSEUDO_BLOCK_HASH, this.merkelRoot) &&
            Arrays.equals(PSEUDO_BLOCK_HASH, this.nonce) &&
            transactionCount == 0;

        if(this.pseudoBlockTrailer || ng)
        {
            this.haiku = null;
        }
        else // Check the pow
        {
            // Heights up to and including V24_TRIGGER_HEIGHT use Trigg.
            if(height.compareTo(Mochimo.V24_TRIGGER_HEIGHT) <= 0) // Check TRIGG
            {
                byte[] diff = new byte[DIFFICULTY_LENGTH];

                // Only diff[0] is passed on, which is the lowest byte of the little-endian
                // difficulty.
                System.arraycopy(raw, DIFFICULTY_OFFSET, diff, 0, diff.length);

                byte[] bnum = new byte[BNUM_LENGTH];
                System.arraycopy(raw, BNUM_OFFSET, bnum, 0, bnum.length);

                // The 100 bytes from offset 60 cover the Merkle root, nonce, solve time and block
                // hash, running to the end of the trailer.
                byte[] data = new byte[100];
                System.arraycopy(this.raw, MERKEL_ROOT_OFFSET, data, 0, data.length);

                this.haiku = Trigg.trigg_check(data, diff[0], bnum);
            }
            else // Check PEACH/TOKEN
            {
                // Receives this trailer while haiku is still unassigned. Every other field is set
                // above, so any new field Peach reads must be assigned before this call.
                this.haiku = Peach.check(this);
            }
        }
    }

    public BigInteger getHeight()
    {
        return height;
    }

    public String getHeightHex()
    {
        return heightHex;
    }

    public byte[] getBlockHash()
    {
        return Arrays.copyOf(blockHash, blockHash.length);
    }

    public String getBlockHashHex()
    {
        return blockHashHex;
    }

    public BigInteger getTransactionFee()
    {
        return transactionFee;
    }

    public long getTransactionCount()
    {
        return transactionCount;
    }

    public long getTime0()
    {
        return time0;
    }

    public long getDifficulty()
    {
        return difficulty;
    }

    public byte[] getMerkelRoot()
    {
        return Arrays.copyOf(merkelRoot, merkelRoot.length);
    }

    public String getMerkelRootHex()
    {
        return merkelRootHex;
    }

    public byte[] getNonce()
    {
        return Arrays.copyOf(nonce, nonce.length);
    }

    public String getNonceHex()
    {
        return nonceHex;
    }

    public long getSolveTime()
    {
        return solveTime;
    }

    public byte[] getPreviousHash()
    {
        return Arrays.copyOf(previousHash, previousHash.length);
    }

    public String getPreviousHashHex()
    {
        return previousHashHex;
    }

    public byte[] getRaw()
    {
        return Arrays.copyOf(raw, raw.length);
    }

    public String getHaiku()
    {
        return haiku;
    }

    public boolean isPseudoBlockTrailer()
    {
        return pseudoBlockTrailer;
    }

    /**
     * Compares against the hex string built by Utils.bytesToHex in the constructor, so the
     * argument must match that formatting exactly.
     */
    public boolean isHashEqual(String hash)
    {
        return blockHashHex.equals(hash);
    }

    public boolean isHashEqual(byte[] hash)
    {
        return Arrays.equals(blockHash, hash);
    }

    /**
     * Compares the 32 hash bytes against hash starting at offset. hash must hold at least offset +
     * 32 bytes, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public boolean isHashEqual(byte[] hash, int offset)
    {
        for(int i = 0; i < blockHash.length; i++)
        {
            if(blockHash[i] != hash[offset + i])
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only height, which stays consistent with equals because equal trailers always share
        // a height.
        return this.height.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }

        if(o instanceof BlockTrailer)
        {
            BlockTrailer bt = (BlockTrailer) o;

            return this.height.equals(bt.height) && Arrays.equals(this.raw, bt.raw);
        }

        return false;
    }

    @Override
    public String toString()
    {
        return "height=" + height + ", previous hash=" + previousHashHex  + ", hash="
            + blockHashHex  + ", merkel root=" + merkelRootHex + ", transactions="
            + transactionCount + ", fee=" + transactionFee + ", diff=" + difficulty + ", haiku="
            + Utils.sanitizeHaiku(haiku);
    }

    public static BlockTrailer from(byte[] data, int offset) throws IOException
    {
        // The buffer's position starts at offset, but its backing array is all of data. So
        // from(ByteBuffer) copies 160 bytes from offset unless data itself is exactly 160 long.
        return from(ByteBuffer.wrap(data, offset, LENGTH));
    }

    public static BlockTrailer from(byte[] data) throws IOException
    {
        return from(ByteBuffer.wrap(data));
    }

    public static BlockTrailer from(InputStream inputStream) throws IOException
    {
        ByteBuffer raw = ByteBuffer.allocate(LENGTH);
        raw.order(ByteOrder.LITTLE_ENDIAN);

        int total = 0;
        byte[] array = raw.array();
        int read;
        // Stops once 160 bytes are in or the stream reports its end.
        while((read = inputStream.read(array, total, array.length - total)) > -1)
        {
            total += read;

            if(total >= array.length)
            {
                break;
            }
        }

        // Returns to position 0 so from(ByteBuffer) parses from the first byte.
        raw.rewind();

        return from(raw);
    }

    public static BlockTrailer from(ByteBuffer buffer)
    {
        int start = buffer.position();

        byte[] raw;
        
        // A 160-byte backing array is used as raw without copying. Otherwise 160 bytes are copied
        // from the current position, and the position is restored so the parsing below reads the
        // same bytes.
        if(buffer.array().length == LENGTH)
        {
            raw = buffer.array();
        }
        else
        {
            raw = new byte[LENGTH];
            buffer.get(raw);
            buffer.position(start);
        }

        byte[] phash = new byte[32];
        buffer.get(phash);

        // One 8-byte scratch buffer serves the block number and fee; a 4-byte one then serves
        // count, time0, difficulty and solve time.
        byte[] unsignedBuffer = new byte[8];
        BigInteger bnum = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer);
        BigInteger mfee = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer);

        unsignedBuffer = new byte[4];
        long tcount = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
        long time0 = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
        long difficulty = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();

        byte[] mroot = new byte[MERKEL_ROOT_LENGTH];
        buffer.get(mroot);

        byte[] nonce = new byte[NONCE_LENGTH];
        buffer.get(nonce);

        // The nonce ends at offset 124, so this reads the solve time at 124-127.
        long stime = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();

        byte[] bhash = new byte[BLOCK_HASH_LENGTH];
        buffer.get(bhash);

        return new BlockTrailer(phash, bnum, mfee, tcount, time0, difficulty, mroot, nonce, stime, bhash, raw);
    }

    public static BigInteger readHeight(byte[] bt)
    {
        return readHeight(bt, 0);
    }

    public static BigInteger readHeight(byte[] data, int offset)
    {
        // Reads the 8-byte block number at offset + 32 without decoding the rest of the trailer.
        return Utils.readLittleEndianUnsigned(data, offset + BNUM_OFFSET, BNUM_LENGTH);
    }

    public static String validate(BigInteger expectedHeight, BlockTrailer trailer)
    {
        return validate(expectedHeight, null, trailer, null);
    }

    public static String validate(BigInteger expectedHeight, Long expectedDifficulty, BlockTrailer trailer)
    {
        return validate(expectedHeight, expectedDifficulty, trailer, null);
    }

    public static String validate(BigInteger expectedHeight, BlockTrailer trailer, BlockTrailer previousTrailer)
    {
        return validate(expectedHeight, null, trailer, previousTrailer);
    }

    public static String validate(BlockTrailer trailer, BlockTrailer previousTrailer)
    {
        return validate(null, null, trailer, previousTrailer);
    }

    /**
     * Checks run in a fixed order and the first failure's message is returned; null means every
     * applicable check passed. A null expected height, expected difficulty or previous trailer
     * skips the checks that need it.
     */
    private static String validate(BigInteger expectedHeight, Long expectedDifficulty, BlockTrailer trailer, BlockTrailer previousTrailer)
    {
        if(expectedHeight != null && expectedHeight.compareTo(trailer.getHeight()) != 0)
        {
            return "Height mismatch (expected " + expectedHeight + " (" + expectedHeight.toString(16)
                +") but found " + trailer.getHeight() + " (" + trailer.getHeight().toString(16) + "))";
        }
        else if(expectedDifficulty != null && trailer.getDifficulty() != expectedDifficulty)
        {
            return "Difficulty mismatch (expected " + expectedDifficulty + " but found "
                + trailer.getDifficulty() + ")";
        }
        else if(previousTrailer != null && !trailer.getHeight().equals(previousTrailer.getHeight().add(BigInteger.ONE)))
        {
            return "Invalid ordering  (current was " + trailer.getHeight() + " but previous was "
                + previousTrailer.getHeight() + ")";
        }
        else if(previousTrailer != null && !Arrays.equals(trailer.getPreviousHash(), previousTrailer.getBlockHash()))
        {
            return "Invalid previous hash (expected " + previousTrailer.blockHashHex + " but was "
                + trailer.previousHashHex + ")";
        }

        boolean ng = NeoGenesisBlock.isNeoGenesis(trailer.getHeight());
        // Mined means neither neo-genesis nor pseudo. Only mined trailers carry
        // MINIMUM_TRANSACTION_FEE; all others must have a fee of exactly zero.
        boolean mined = !ng && !trailer.isPseudoBlockTrailer();

        BigInteger expectedFee;

        if(mined)
        {
            expectedFee = Mochimo.MINIMUM_TRANSACTION_FEE;
        }
        else
        {
            expectedFee = BigInteger.ZERO;
        }

        if(trailer.getTransactionFee().compareTo(expectedFee) != 0)
        {
            return "Invalid transaction fee (expected " + expectedFee + " but was "
                + trailer.getTransactionFee() + ")";
        }

        // From V23_TRIGGER_HEIGHT on, time0 must equal the previous solve time. Pseudo trailers
        // get the same check below at any height.
        if(!ng && trailer.getHeight().compareTo(Mochimo.V23_TRIGGER_HEIGHT) >= 0 && previousTrailer != null &&
            trailer.getTime0() != previousTrailer.getSolveTime())
        {
            return "Invalid time0 (expected " + previousTrailer.getSolveTime() + " but was "
                + trailer.getTime0() + ")";
        }

        // A solve time later than this timestamp fails; an equal one passes.
        long now = Mochimo.timestamp();

        if(trailer.getSolveTime() > now)
        {
            return "Solve time " + trailer.getSolveTime() + " is in the future (current time " + now + ")";
        }

        if(trailer.isPseudoBlockTrailer())
        {
                // A pseudo trailer must span exactly 949 seconds, so time0 1000 requires solve
                // time 1949.
                long seconds = trailer.getSolveTime() - trailer.getTime0();
                if(seconds != 949)
                {
                    return "Invalid bridge time (expected 949 but was " + seconds + ")";
                }

                if(previousTrailer != null && trailer.getTime0() != previousTrailer.getSolveTime())
                {
                    return "Invalid time0 (expected " + previousTrailer.getSolveTime() + " but was "
                        + trailer.getTime0() + ")";
                }
        }
        else if(previousTrailer != null && mined)
        {
            // The solve time must be strictly later than the previous trailer's time0; an equal
            // value fails.
            if(trailer.getSolveTime() <= previousTrailer.getTime0())
            {
                return "Solve time " + trailer.getSolveTime() + " is before previous Time0 "
                    + previousTrailer.getTime0() + "";
            }

            // Derived from the previous trailer, so a mined trailer with a predecessor is held to
            // it even when no expected difficulty was passed.
            long nextDifficulty = Mochimo.nextDifficulty(previousTrailer);

            if(trailer.getDifficulty() != nextDifficulty)
            {
                return "Difficulty mismatch (expected " + nextDifficulty + " but found "
                    + trailer.getDifficulty() + ")";
            }
        }

        if(mined) // Check POW
        {
            // The haiku was computed in the constructor; null here means the proof-of-work check
            // produced nothing.
            if(trailer.getHaiku() == null)
            {
                return "Peach check failed";
            }
        }

        return null;
    }

    public static BlockTrailerChainValidation validateBlockTrailerChain(BigInteger height, BigInteger weight,
                                        BlockTrailerChainIterator trailerChain) throws Exception
    {
        // Starts at height 0 and weight 0, and requires the first trailer's difficulty to be 0.
        // The given height and weight become the minimum final height and total weight.
        return validateBlockTrailerChain(BigInteger.ZERO, BigInteger.ZERO, Long.valueOf(0), height,
            weight, trailerChain);
    }

    public static BlockTrailerChainValidation validateBlockTrailerChain(BigInteger weight, BigInteger fromHeight,
                                                                        Long fromDifficulty, BigInteger toHeight,
                                                                        BigInteger toWeight,
                                                                        BlockTrailerChainIterator trailerChain)
        throws Exception
    {
        BigInteger trailerChainHeight = fromHeight;
        BigInteger trailerChainWeight = weight;
        BlockTrailer previous = null;

        while(trailerChain.hasNext())
        {
            byte[] raw = trailerChain.next();
            BlockTrailer bt = from(raw);

            // Only the first trailer is checked against fromDifficulty; later ones are checked
            // against their predecessor instead.
            String error = BlockTrailer.validate(trailerChainHeight, previous == null ? fromDifficulty : null,
                bt, previous);

            if(error != null)
            {
                // The weight returned on failure excludes the failing trailer.
                return new BlockTrailerChainValidation(bt, trailerChainWeight,
                    "Invalid block trailer " + bt.height + " (" + bt.heightHex + ")  - " + error);
            }

            trailerChainWeight = trailerChainWeight.add(Mochimo.weight(bt));

            // Incremented only when another trailer follows, so after the loop it equals the last
            // trailer's height.
            if(trailerChain.hasNext())
            {
                trailerChainHeight = trailerChainHeight.add(BigInteger.ONE);
            }

            previous = bt;
        }

        // Reached when the iterator yielded no trailers at all.
        if(previous == null)
        {
            return new BlockTrailerChainValidation(null, trailerChainWeight,
                "Trailer chain is empty");
        }

        // The final height and total weight are compared against toHeight and toWeight, and a null
        // threshold skips its check. For example, toHeight 10 with a chain ending at 9 fails.
        if(toHeight != null && previous.getHeight().compareTo(toHeight) < 0)
        {
            return new BlockTrailerChainValidation(previous, trailerChainWeight,
                "Low height (expected " + toHeight + " (" + toHeight.toString(16) + ") but found "
                    + previous.getHeight() + " (" + previous.getHeight().toString(16) + "))");
        }

        if(toWeight  != null && trailerChainWeight.compareTo(toWeight) < 0)
        {
            return new BlockTrailerChainValidation(previous, trailerChainWeight,
                "Low fromWeight (expected " + toWeight + " (" + toWeight.toString(16)
                    + ") but found " + trailerChainWeight + " (" + trailerChainWeight.toString(16)
                    + "))");
        }

        return new BlockTrailerChainValidation(previous, trailerChainWeight, null);
    }
}
