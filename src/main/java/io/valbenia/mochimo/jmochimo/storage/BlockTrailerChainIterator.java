package io.valbenia.mochimo.jmochimo.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The 160-byte trailers of a trailer file, first to last.
 */
public class BlockTrailerChainIterator
{
    private static final int TRAILER_LENGTH = 160;

    private final Path trailerFile;
    private final long size;
    private long index = 0;

    public BlockTrailerChainIterator(Path trailerFile) throws IOException
    {
        this.trailerFile = trailerFile;
        this.size = Files.size(trailerFile) / TRAILER_LENGTH;
    }

    public boolean hasNext()
    {
        return index < size;
    }

    public byte[] next() throws IOException
    {
        byte[] trailer = new byte[TRAILER_LENGTH];
        try(RandomAccessFile file = new RandomAccessFile(trailerFile.toFile(), "r"))
        {
            file.seek(index * TRAILER_LENGTH);
            file.readFully(trailer);
        }
        index++;
        return trailer;
    }
}
