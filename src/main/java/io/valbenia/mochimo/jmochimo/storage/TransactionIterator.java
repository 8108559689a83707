package io.valbenia.mochimo.jmochimo.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The 8824-byte transactions of a block file, read one at a time after its 2220-byte header. The
 * 160-byte trailer at the end is not one of them.
 */
public class TransactionIterator
{
    private static final long HEADER_LENGTH = 2220;
    private static final long TRAILER_LENGTH = 160;
    private static final int TRANSACTION_LENGTH = 8824;

    private final Path blockFile;
    private final long size;
    private long index = 0;

    public TransactionIterator(Path blockFile) throws IOException
    {
        this.blockFile = blockFile;
        this.size = (Files.size(blockFile) - HEADER_LENGTH - TRAILER_LENGTH) / TRANSACTION_LENGTH;
    }

    public boolean hasNext()
    {
        return index < size;
    }

    public byte[] next() throws IOException
    {
        byte[] transaction = new byte[TRANSACTION_LENGTH];
        try(RandomAccessFile file = new RandomAccessFile(blockFile.toFile(), "r"))
        {
            file.seek(HEADER_LENGTH + index * TRANSACTION_LENGTH);
            file.readFully(transaction);
        }
        index++;
        return transaction;
    }

    public void rewind()
    {
        index = 0;
    }

    public long size()
    {
        return size;
    }
}
