package io.valbenia.mochimo.jmochimo.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The 8824-byte transactions of a block file, read one at a time after its 2220-byte header. The
 * 160-byte trailer at the end is not one of them.
 */
public class TransactionIterator extends RecordIterator
{
    private static final long HEADER_LENGTH = 2220;
    private static final long TRAILER_LENGTH = 160;
    private static final int TRANSACTION_LENGTH = 8824;

    public TransactionIterator(Path blockFile) throws IOException
    {
        super(blockFile, HEADER_LENGTH, TRANSACTION_LENGTH,
            (Files.size(blockFile) - HEADER_LENGTH - TRAILER_LENGTH) / TRANSACTION_LENGTH);
    }
}
