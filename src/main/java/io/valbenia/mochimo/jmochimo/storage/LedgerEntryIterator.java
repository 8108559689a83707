package io.valbenia.mochimo.jmochimo.storage;

import io.valbenia.mochimo.jmochimo.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * The 2216-byte ledger entries of a neo-genesis block file: they follow its 4-byte little-endian
 * header length and run up to that length.
 */
public class LedgerEntryIterator
{
    private static final int HEADER_LENGTH_LENGTH = 4;
    private static final int ENTRY_LENGTH = 2216;

    private final Path neoGenesisFile;
    private final long size;
    private long index = 0;

    public LedgerEntryIterator(Path neoGenesisFile) throws IOException
    {
        this.neoGenesisFile = neoGenesisFile;
        byte[] headerLength = new byte[HEADER_LENGTH_LENGTH];
        try(RandomAccessFile file = new RandomAccessFile(neoGenesisFile.toFile(), "r"))
        {
            file.readFully(headerLength);
        }
        this.size = (Utils.readLittleEndianUnsigned(headerLength).longValueExact() - HEADER_LENGTH_LENGTH) / ENTRY_LENGTH;
    }

    public boolean hasNext()
    {
        return index < size;
    }

    public byte[] next() throws IOException
    {
        byte[] entry = new byte[ENTRY_LENGTH];
        try(RandomAccessFile file = new RandomAccessFile(neoGenesisFile.toFile(), "r"))
        {
            file.seek(HEADER_LENGTH_LENGTH + index * ENTRY_LENGTH);
            file.readFully(entry);
        }
        index++;
        return entry;
    }
}
