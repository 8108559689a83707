/*
 * Reads and checks a neo-genesis block, whose header holds a ledger of fixed 2216-byte entries
 * followed by a 160-byte trailer. from counts the entries by skipping over them, keeping only the
 * header length, entry count, total length and parsed trailer. validate checks the trailer's
 * height and its link to the previous trailer. It then walks the ledger through a separate
 * iterator to confirm the entries are in strictly ascending index order. The static helpers decide
 * from a height or from raw trailer bytes whether a block falls on the neo-genesis cycle.
 */
package io.valbenia.mochimo.jmochimo.block;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.ledger.LedgerRawEntry;
import io.valbenia.mochimo.jmochimo.storage.LedgerEntryIterator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NeoGenesisBlock
{
    private final long headerLength;
    private final BlockTrailer trailer;
    private final long entryCount;
    private final long rawLength;

    public NeoGenesisBlock(long headerLength, BlockTrailer trailer,
                           long entryCount, long rawLength)
    {
        this.headerLength = headerLength;
        this.trailer = trailer;
        this.entryCount = entryCount;
        this.rawLength = rawLength;
    }

    public long getHeaderLength()
    {
        return headerLength;
    }

    public BlockTrailer getTrailer()
    {
        return trailer;
    }

    public long getEntryCount()
    {
        return entryCount;
    }

    public long getRawLength()
    {
        return rawLength;
    }

    @Override
    public String toString()
    {
        return "total ledger entries=" + this.entryCount + ", " + trailer;
    }

    public static BigInteger getNeoGenesisHeight(BigInteger height)
    {
        // Rounds down to a multiple of NEO_GENESIS_CYCLE: with cycle c, height 5c + 3 gives 5c,
        // and 5c stays 5c.
        return height.subtract(height.mod(Mochimo.NEO_GENESIS_CYCLE));
    }

    public static boolean isNeoGenesis(BigInteger height)
    {
        // Height 0 always qualifies, since 0 mod any cycle is 0.
        return height.mod(Mochimo.NEO_GENESIS_CYCLE).signum() == 0;
    }

    public static boolean isNeoGenesis(byte[] blockTrailer)
    {
        return isNeoGenesis(blockTrailer, 0);
    }

    public static boolean isNeoGenesis(byte[] blockTrailer, int offset)
    {
        // Only the lowest byte of the block number is checked
        return blockTrailer[offset + BlockTrailer.BNUM_OFFSET] == 0;
    }

    public static NeoGenesisBlock from(InputStream inputStream) throws IOException
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // Reads the 4-byte little-endian length prefix one byte at a time.
        bb.put((byte)inputStream.read());
        bb.put((byte)inputStream.read());
        bb.put((byte)inputStream.read());
        bb.put((byte)inputStream.read());

        bb.rewind();

        BigInteger headerLengthBigInteger = Utils.readLittleEndianUnsigned(bb, new byte[4]);
        long headerLength = headerLengthBigInteger.longValueExact();

        long headerRead = 4;

        long count = 0;
        // Each pass skips one 2216-byte entry, and skipNBytes throws EOFException if the stream
        // ends first. For example, a header length of 4 + 3 * 2216 = 6652 gives count 3 after
        // three passes.
        while(headerRead < headerLength)
        {
            inputStream.skipNBytes(2216);
            headerRead += 2216;
            count++;
        }

        byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
        int read;
        int total = 0;

        // Loops because read may return fewer bytes than requested.
        while(total < rawTrailer.length && (read = inputStream.read(rawTrailer, total,
            rawTrailer.length - total)) > -1)
        {
            total += read;
        }
        if(total < rawTrailer.length)
        {
            throw new IOException("Invalid trailer length");
        }

        BlockTrailer trailer = BlockTrailer.from(rawTrailer);

        // Total bytes consumed by the prefix, the skipped entries and the trailer, e.g. 4 + 3 *
        // 2216 + 160 = 6812.
        return new NeoGenesisBlock(headerLength, trailer, count, 4 + (count * 2216) +
            BlockTrailer.LENGTH);
    }

    public static String validate(BigInteger expectedHeight, NeoGenesisBlock neoGenesisBlock,
                                  BlockTrailer previousBlockTrailer,
                                  LedgerEntryIterator ledgerEntryIterator) throws Exception
    {
        if(!NeoGenesisBlock.isNeoGenesis(neoGenesisBlock.getTrailer().getHeight()))
        {
            return "Invalid Neo Genesis block height";
        }

        // Requires a header length of at least 2220; the 4-byte pseudo header fails.
        if(neoGenesisBlock.headerLength < BlockHeader.LENGTH)
        {
            return "Not a neo genesis block";
        }

        if(expectedHeight != null && neoGenesisBlock.getTrailer().getHeight().compareTo(expectedHeight) != 0)
        {
            return "Height mismatch (expected " + expectedHeight + " (" + expectedHeight.toString(16)
                + ") but found " + neoGenesisBlock.trailer.getHeight() + " ("
                + neoGenesisBlock.trailer.getHeight().toString(16) + "))";
        }

        // Uses the overload without expected height or difficulty, since the height was already
        // compared above.
        String trailerError = BlockTrailer.validate(neoGenesisBlock.trailer, previousBlockTrailer);

        if(trailerError != null)
        {
            return trailerError;
        }

        LedgerRawEntry previous = null;

        // Consumes the iterator, and an empty ledger passes. A repeated index fails, since a
        // compareTo result of 0 counts as not ascending.
        while(ledgerEntryIterator.hasNext())
        {
            byte[] raw = ledgerEntryIterator.next();
            LedgerRawEntry le = LedgerRawEntry.from(raw);

            if(previous != null && le.getIndex().compareTo(previous.getIndex()) <= 0)
            {
                return "Ledger not sorted";
            }

            previous = le;
        }

        return null;
    }
}
