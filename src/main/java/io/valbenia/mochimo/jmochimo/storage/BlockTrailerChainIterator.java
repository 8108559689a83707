package io.valbenia.mochimo.jmochimo.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The 160-byte trailers of a trailer file, first to last.
 */
public class BlockTrailerChainIterator extends RecordIterator
{
    private static final int TRAILER_LENGTH = 160;

    public BlockTrailerChainIterator(Path trailerFile) throws IOException
    {
        super(trailerFile, 0, TRAILER_LENGTH, Files.size(trailerFile) / TRAILER_LENGTH);
    }
}
