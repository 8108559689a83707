package io.valbenia.mochimo.jmochimo.storage;

import io.valbenia.mochimo.jmochimo.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * The 2216-byte ledger entries of a neo-genesis block file: they follow its 4-byte little-endian
 * header length and run up to that length.
 */
public class LedgerEntryIterator extends RecordIterator
{
    private static final int HEADER_LENGTH_LENGTH = 4;
    private static final int ENTRY_LENGTH = 2216;

    public LedgerEntryIterator(Path neoGenesisFile) throws IOException
    {
        super(neoGenesisFile, HEADER_LENGTH_LENGTH, ENTRY_LENGTH,
            (readHeaderLength(neoGenesisFile) - HEADER_LENGTH_LENGTH) / ENTRY_LENGTH);
    }

    private static long readHeaderLength(Path neoGenesisFile) throws IOException
    {
        byte[] headerLength = new byte[HEADER_LENGTH_LENGTH];
        try(RandomAccessFile file = new RandomAccessFile(neoGenesisFile.toFile(), "r"))
        {
            file.readFully(headerLength);
        }
        return Utils.readLittleEndianUnsigned(headerLength).longValueExact();
    }
}
