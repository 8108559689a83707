/*
 * Builds Mochimo blocks byte by byte with a seeded Random and writes them to a temporary
 * directory. It checks parsing and serialization round trips, transaction and ledger validation,
 * trailer-chain validation and neo-genesis ledger order. A transaction is 8824 bytes: three
 * 2208-byte addresses, three little-endian longs and a 32-byte id hashed over the first 8792
 * bytes. A trailer is 160 bytes, and only its first 128 go into a block file. The trickle stream
 * feeds the parsers seven bytes at a time to exercise short reads.
 */
package io.valbenia.mochimo.jmochimo.block;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;
import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.ledger.Ledger;
import io.valbenia.mochimo.jmochimo.storage.BlockTrailerChainIterator;
import io.valbenia.mochimo.jmochimo.storage.LedgerEntryIterator;
import io.valbenia.mochimo.jmochimo.storage.TransactionIterator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static io.valbenia.mochimo.jmochimo.Utils.bytesToHex;
import static org.junit.jupiter.api.Assertions.*;

class BlockTest {

    /**
     * A fixed seed keeps addresses, block hashes and Trigg nonces the same on every run.
     */
    private static final Random R = new Random(5);
    /**
     * All trailer times are placed relative to this one clock reading, so they stay consistent
     * within a run.
     */
    private static final long NOW = Mochimo.timestamp();

    @TempDir
    Path dir;

    private final byte[] miner = address(0x42), s1 = address(0x42), d1 = address(0x42), c1 = address(0x42);
    private final byte[] s2 = address(0x01), h3 = address(0x07), s3 = address(0x42), s4 = address(0x42);
    /**
     * c2 carries s2's tag, so spending s2 with c2 as change hands that tag on. toTag3 and toTag2
     * are blank addresses holding only the tags of h3 and s2.
     */
    private final byte[] c2 = Tag.tag(address(0x42), Tag.getTag(s2));
    private final byte[] toTag3 = Tag.tag(new byte[2208], Tag.getTag(h3)), toTag2 = Tag.tag(new byte[2208], Tag.getTag(s2));

    private static byte[] address(int tagFirstByte) {
        byte[] a = new byte[2208];
        R.nextBytes(a);
        // The rest of the address is random, and only this first tag byte is chosen by the caller.
        a[2196] = (byte) tagFirstByte;
        return a;
    }

    private static byte[] tx(byte[] src, byte[] dst, byte[] chg, long send, long change, long fee) {
        ByteBuffer b = ByteBuffer.allocate(8824).order(ByteOrder.LITTLE_ENDIAN);
        // Source, destination and change addresses come first, then the send, change and fee
        // amounts. The id at 8792 is the hasher's digest of everything before it.
        b.put(src).put(dst).put(chg).putLong(send).putLong(change).putLong(fee).position(8792);
        return b.put(Mochimo.getHasher().digest(b.array(), 0, 8792)).array();
    }

    /** A trailer with a random block hash; below a neo-genesis height its nonce is mined with Trigg. */
    private static byte[] trailer(byte[] phash, long height, long fee, int tcount, long time0, int diff, byte[] mroot, long stime) {
        ByteBuffer b = ByteBuffer.allocate(160).order(ByteOrder.LITTLE_ENDIAN);
        b.put(phash).putLong(height).putLong(fee).putInt(tcount).putInt((int) time0).putInt(diff).put(mroot);
        // A 64-byte buffer whose first half is the merkel root. Its second half is written at
        // offset 92 as the nonce and is zero unless the Trigg search runs.
        byte[] link = Arrays.copyOf(mroot, 64);
        // At multiples of 256 the Trigg search is skipped, so the nonce stays all zero.
        if (height % 256 != 0) {
            byte[] tchain = Trigg.trigg_solve(link, diff, Arrays.copyOfRange(b.array(), 32, 40), x -> { R.nextBytes(x); return x; });
            // Retries trigg_generate with fresh randomness until it returns non-null or 100000
            // tries have passed.
            for (int i = 0; i < 100_000 && Trigg.trigg_generate(link, tchain, diff, R) == null; i++) ;
        }
        // The block hash is random, not computed. The chain test copies these bytes 128 to 160 as
        // the next trailer's previous hash.
        byte[] bhash = new byte[32];
        R.nextBytes(bhash);
        return b.put(link, 32, 32).putInt((int) stime).put(bhash).array();
    }

    private Ledger ledger() {
        Ledger l = new Ledger();
        l.credit(BigInteger.ZERO, bytesToHex(s1), BigInteger.valueOf(3500));
        l.credit(BigInteger.ZERO, bytesToHex(s2), BigInteger.valueOf(1600));
        l.credit(BigInteger.ZERO, bytesToHex(h3), BigInteger.TEN);
        l.credit(BigInteger.ZERO, bytesToHex(s3), BigInteger.valueOf(1000));
        l.credit(BigInteger.ZERO, bytesToHex(s4), BigInteger.valueOf(900));
        return l;
    }

    /** Writes block 1 of these transactions, sorted by id, and validates it. */
    private String validate(Ledger ledger, byte[] mroot, byte[]... txs) throws Exception {
        // Sorted by unsigned comparison of the 32-byte ids, the order in which the transactions
        // are written and fed into the merkel hasher.
        List<byte[]> sorted = new ArrayList<>(List.of(txs));
        sorted.sort((x, y) -> Arrays.compareUnsigned(x, 8792, 8824, y, 8792, 8824));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is a little-endian length of 2220, the miner address and the height-1 reward:
        // 4 + 2208 + 8 = 2220 bytes.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(2220).array());
        out.write(miner);
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(Mochimo.reward(BigInteger.ONE).longValue()).array());
        MochimoHasher merkel = Mochimo.getHasher();
        for (byte[] tx : sorted) {
            out.write(tx);
            merkel.update(tx);
        }
        // A null mroot uses the computed merkel root, while a non-null one builds a trailer that
        // does not match the transactions.
        byte[] trailer = trailer(new byte[32], 1, 500, txs.length, NOW - 300, 1, mroot == null ? merkel.digest() : mroot, NOW - 10);
        // Only the first 128 trailer bytes are written. The final 32 bytes become the hasher's
        // digest of the whole file written so far.
        out.write(trailer, 0, 128);
        out.write(Mochimo.getHasher().digest(out.toByteArray(), 0, out.size()));
        Path file = Files.write(dir.resolve("block"), out.toByteArray());
        Block block = Block.from(new ByteArrayInputStream(out.toByteArray()));
        // Validation returns null for an accepted block and the error text otherwise.
        return Block.validate(BigInteger.ONE, block, new TransactionIterator(file), null, ledger, ledger());
    }

    @Test
    void validBlockMovesBalancesAndPaysTheMiner() throws Exception {
        Ledger ledger = ledger();
        // The second source hands its tag on to its change address and pays the holder of a tag;
        // the third pays that moving tag and sorts before the second; the fourth pays the untagged
        // first source and sorts before the first.
        byte[] spendsS1 = tx(s1, d1, c1, 1000, 2000, 500), handsOn = tx(s2, toTag3, c2, 300, 700, 600), paysTag2, paysS1;
        // Redrawn with a fresh change address, which changes the id, until its id sorts no later
        // than handsOn's.
        do paysTag2 = tx(s3, toTag2, address(0x42), 400, 100, 500);
        while (Arrays.compareUnsigned(paysTag2, 8792, 8824, handsOn, 8792, 8824) > 0);
        // Redrawn the same way until its id sorts no later than spendsS1's.
        do paysS1 = tx(s4, s1, address(0x42), 300, 100, 500);
        while (Arrays.compareUnsigned(paysS1, 8792, 8824, spendsS1, 8792, 8824) > 0);
        assertNull(validate(ledger, null, spendsS1, handsOn, paysTag2, paysS1));
        // s1 starts at 3500 and pays out 1000 + 2000 + 500 = 3500, then receives 300 from s4.
        assertEquals(BigInteger.valueOf(300), ledger.getBalance(bytesToHex(s1)));
        // s2 spends 300 + 700 + 600 = 1600, its whole balance, and the entry is gone.
        assertNull(ledger.getBalance(bytesToHex(s2)));
        assertEquals(BigInteger.valueOf(1000), ledger.getBalance(bytesToHex(d1)));
        assertEquals(BigInteger.valueOf(2000), ledger.getBalance(bytesToHex(c1)));
        // h3 starts at 10 and receives the 300 sent to its tag: 310.
        assertEquals(BigInteger.valueOf(310), ledger.getBalance(bytesToHex(h3)));
        // c2 gets s2's 700 of change plus the 400 that s3 sent to s2's tag, which now sits on c2:
        // 1100.
        assertEquals(BigInteger.valueOf(1100), ledger.getBalance(bytesToHex(c2)));
        // The miner gets the reward plus the four fees: 500 + 600 + 500 + 500 = 2100.
        assertEquals(Mochimo.reward(BigInteger.ONE).add(BigInteger.valueOf(2100)), ledger.getBalance(bytesToHex(miner)));
        byte[] raw = Files.readAllBytes(dir.resolve("block"));
        assertArrayEquals(raw, Block.from(new ByteArrayInputStream(raw)).serializeInMemory(new TransactionIterator(dir.resolve("block"))));
        // Reading the same bytes through the trickle stream, by declared length, must give the
        // identical serialization.
        assertArrayEquals(raw, Block.from(trickle(raw), raw.length).serializeInMemory(new TransactionIterator(dir.resolve("block"))));
        // The header is cut at 1000 bytes, short of the 2220 bytes its length field declares.
        assertThrows(IOException.class, () -> BlockHeader.from(new ByteArrayInputStream(Arrays.copyOf(raw, 1000))));
    }

    @Test
    void lengthLoaderReadsPseudoAndEmptyBlocksInSmallPieces() throws Exception {
        byte[] trailer = new byte[160];
        // A zeroed trailer whose height byte at offset 32 is 5.
        trailer[32] = 5;
        byte[] raw = concat(BlockHeader.getPseudoBlockHeaderSerial(), trailer);
        Block block = Block.from(trickle(raw), raw.length);
        assertTrue(block.isPseudoBlock());
        assertNull(block.getHeader());
        assertArrayEquals(raw, block.serializeInMemory(null));
        // An empty block is a 2220-byte header with a zero miner and reward, plus the 160-byte
        // trailer: 2380 bytes.
        byte[] empty = concat(ByteBuffer.allocate(2220).order(ByteOrder.LITTLE_ENDIAN).putInt(2220).array(), trailer);
        assertEquals(2380, Block.from(trickle(empty), empty.length).getRawLength());
    }

    @Test
    void tamperedTransactionWrongMerkelRootAndTagInUseAreRefused() throws Exception {
        byte[] tampered = tx(s1, d1, c1, 1000, 2000, 500);
        // One byte inside an address changes, so the stored id no longer matches the transaction's
        // hash.
        tampered[7000] ^= 1;
        assertTrue(validate(ledger(), null, tampered).contains("Invalid id"));
        byte[] otherRoot = new byte[32];
        R.nextBytes(otherRoot);
        assertTrue(validate(ledger(), otherRoot, tx(s1, d1, c1, 1000, 2000, 500)).startsWith("Expected merkel root"));
        // The change address takes h3's tag while h3 still holds it in the ledger.
        byte[] changeWithTag3 = Tag.tag(address(0x42), Tag.getTag(h3));
        assertTrue(validate(ledger(), null, tx(s1, d1, changeWithTag3, 1000, 2000, 500)).contains("already in use"));
    }

    @Test
    void trailerChainFromHeightZero() throws Exception {
        // Height 0 is a multiple of 256, so no nonce is mined for it.
        byte[] t0 = trailer(new byte[32], 0, 0, 0, NOW - 1000, 0, new byte[32], NOW - 900);
        byte[] mroot = new byte[32];
        R.nextBytes(mroot);
        // Each previous hash is the prior trailer's bytes 128 to 160, which are its random block
        // hash.
        byte[] t1 = trailer(Arrays.copyOfRange(t0, 128, 160), 1, 500, 1, NOW - 900, 0, mroot, NOW - 800);
        // Height 1 was solved in 100 s, so height 2 is one difficulty up.
        byte[] t2 = trailer(Arrays.copyOfRange(t1, 128, 160), 2, 500, 1, NOW - 800, 1, mroot, NOW - 500);
        Path file = Files.write(dir.resolve("trailers"), concat(t0, t1, t2));
        BlockTrailerChainValidation v = BlockTrailer.validateBlockTrailerChain(BigInteger.TWO, BigInteger.valueOf(3), new BlockTrailerChainIterator(file));
        assertNull(v.getError());
        assertEquals(BigInteger.TWO, v.getTrailer().getHeight());
        assertEquals(BigInteger.valueOf(3), v.getWeight());

        // Flipping a bit of t2's previous hash breaks its link to t1.
        t2[0] ^= 1;
        Files.write(file, concat(t0, t1, t2));
        v = BlockTrailer.validateBlockTrailerChain(null, null, new BlockTrailerChainIterator(file));
        assertTrue(v.getError().contains("Invalid previous hash"), v.getError());
    }

    @Test
    void neoGenesisLedgerMustBeSorted() throws Exception {
        // The two 2216-byte entries differ only in the first byte, so low sorts before high.
        byte[] low = new byte[2216], high = new byte[2216];
        low[0] = 1;
        high[0] = 2;
        byte[] trailer = trailer(new byte[32], 256, 0, 0, NOW - 100, 0, new byte[32], NOW - 50);
        // The length covers its own 4 bytes plus two entries: 4 + 2 × 2216 = 4436.
        byte[] length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + 2 * 2216).array();
        for (byte[][] entries : new byte[][][] {{low, high}, {high, low}}) {
            byte[] raw = concat(length, entries[0], entries[1], trailer);
            Path file = Files.write(dir.resolve("ng"), raw);
            NeoGenesisBlock ng = NeoGenesisBlock.from(trickle(raw));
            assertEquals(2, ng.getEntryCount());
            String error = NeoGenesisBlock.validate(BigInteger.valueOf(256), ng, null, new LedgerEntryIterator(file));
            // Only the low-then-high order validates, and the reverse order gives the sort error.
            assertEquals(entries[0] == low ? null : "Ledger not sorted", error);
        }
    }

    /** Hands out at most 7 bytes per read or skip, as a network or compressed stream may. */
    private static InputStream trickle(byte[] raw) {
        return new FilterInputStream(new ByteArrayInputStream(raw)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each read and skip at 7 bytes forces the parsers to loop over short
                // results.
                return super.read(b, off, Math.min(len, 7));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 7));
            }
        };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
