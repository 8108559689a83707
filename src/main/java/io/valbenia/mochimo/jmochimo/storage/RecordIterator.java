package io.valbenia.mochimo.jmochimo.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * Fixed-size records of a file, read one at a time from an offset on. Each next() opens the file,
 * reads one record and closes it, so there is nothing to close.
 */
class RecordIterator
{
    private final Path file;
    private final long offset;
    private final int recordLength;
    private final long size;
    private long index = 0;

    RecordIterator(Path file, long offset, int recordLength, long size)
    {
        this.file = file;
        this.offset = offset;
        this.recordLength = recordLength;
        this.size = size;
    }

    public boolean hasNext()
    {
        return index < size;
    }

    public byte[] next() throws IOException
    {
        byte[] record = new byte[recordLength];
        try(RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r"))
        {
            raf.seek(offset + index * recordLength);
            raf.readFully(record);
        }
        index++;
        return record;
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
