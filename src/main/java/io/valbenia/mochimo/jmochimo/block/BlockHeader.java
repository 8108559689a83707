/*
 * Parses and holds one block header read from a stream. The header is a 4-byte little-endian
 * length prefix, then, for a full header, a 2208-byte mining address and an 8-byte little-endian
 * reward. from accepts only the pseudo length 4 or the full length 2220. A pseudo header yields
 * null, and a full one yields a BlockHeader that keeps the whole raw buffer.
 * getPseudoBlockHeaderSerial produces the 4-byte prefix that from reads as a pseudo header.
 */
package io.valbenia.mochimo.jmochimo.block;

import io.valbenia.mochimo.jmochimo.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class BlockHeader
{
    /**
     * 2220 is the 4-byte length prefix plus the 2208-byte mining address plus the 8-byte reward.
     */
    public static final int LENGTH = 2220;
    public static final int PSEUDO_LENGTH = 4;

    private final long headerLength;
    /**
     * Fixed at 2208 bytes. The constructor rejects any other length and copies into this array, so
     * later changes to the caller's array do not reach it.
     */
    private final byte[] miningAddress = new byte[2208];
    private final String miningAddressHex;
    private final BigInteger reward;

    /**
     * Held as passed to the constructor; getRaw hands out copies.
     */
    private final byte[] raw;

    public BlockHeader(long headerLength, byte[] miningAddress, BigInteger reward, byte[] rawHeader)
    {
        this.headerLength = headerLength;

        if(miningAddress.length != this.miningAddress.length)
        {
            throw new IllegalArgumentException("Mining address must be " + this.miningAddress.length + " byte long");
        }

        System.arraycopy(miningAddress, 0, this.miningAddress, 0, this.miningAddress.length);
        // The hex form is computed once here because the address never changes after construction.
        this.miningAddressHex = Utils.bytesToHex(this.miningAddress);
        this.reward = reward;
        this.raw = rawHeader;
    }

    public byte[] getRaw()
    {
        return Arrays.copyOf(raw, raw.length);
    }

    public long getHeaderLength()
    {
        return headerLength;
    }

    public byte[] getMiningAddress()
    {
        return Arrays.copyOf(miningAddress, miningAddress.length);
    }

    public String getMiningAddressHex()
    {
        return miningAddressHex;
    }

    public BigInteger getReward()
    {
        return reward;
    }

    @Override
    public String toString()
    {
        return "mining addr=" + Utils.trimAddress(miningAddressHex);
    }

    public static byte[] getPseudoBlockHeaderSerial()
    {
        // The value 4 written as 4 little-endian bytes, the same prefix that from recognises as a
        // pseudo header.
        return Utils.toLittleEndian(PSEUDO_LENGTH, PSEUDO_LENGTH);
    }

    public static BlockHeader from(InputStream inputStream) throws IOException
    {
        int headerRead = 0;
        byte[] headerLengthBuffer = new byte[4];

        int read;
        // Loops because a single read may return fewer bytes than asked for.
        while(headerRead < headerLengthBuffer.length &&
            (read = inputStream.read(headerLengthBuffer, headerRead, headerLengthBuffer.length - headerRead)) > -1)
        {
            headerRead += read;
        }

        BigInteger headerLengthBigInteger = Utils.readLittleEndianUnsigned(headerLengthBuffer);
        // Only 4 (pseudo) or 2220 is accepted, which keeps intValueExact from overflowing and caps
        // the allocation.
        if(!headerLengthBigInteger.equals(BigInteger.valueOf(PSEUDO_LENGTH)) &&
            !headerLengthBigInteger.equals(BigInteger.valueOf(LENGTH)))
        {
            throw new IOException("Invalid block header length " + headerLengthBigInteger);
        }

        int headerLength = headerLengthBigInteger.intValueExact();

        ByteBuffer raw = ByteBuffer.allocate(headerLength);
        raw.order(ByteOrder.LITTLE_ENDIAN);
        // The prefix stays at the start so raw holds the full header bytes as they appeared in the
        // stream.
        raw.put(headerLengthBuffer);

        int read1;
        // Continues from offset 4, filling the rest of the buffer until headerLength bytes are in
        // or the stream ends.
        while(headerRead < headerLength &&
            (read1 = inputStream.read(raw.array(), headerRead, raw.array().length - headerRead)) > -1)
        {
            headerRead += read1;
        }
        if(headerRead < headerLength)
        {
            throw new IOException("Block header cut short at " + headerRead + " of " + headerLength + " bytes");
        }

        raw.rewind();
        raw.position(headerLengthBuffer.length);

        // Position 4 equals capacity only for a pseudo header, which carries no address or reward.
        if(raw.position() >= raw.capacity())
        {
            return null;
        }

        byte[] miningAddress = new byte[2208];
        raw.get(miningAddress);

        headerRead += miningAddress.length;

        // The reward is the 8 bytes right after the address, at offsets 2212 to 2219.
        BigInteger reward = Utils.readLittleEndianUnsigned(raw, new byte[8]);

        headerRead += 8;

        while(headerRead++ < headerLength)
        {
            raw.get();
        }

        return new BlockHeader(headerLength, miningAddress, reward, raw.array());
    }
}
