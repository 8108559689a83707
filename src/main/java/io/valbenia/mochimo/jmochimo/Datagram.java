/*
 * Holds one protocol datagram as a fixed 8920-byte array and reads and writes its fields in place
 * at the offsets above. Getters decode straight from the array and setters write straight into it.
 * serialize stamps the version, network, CRC and trailer, then hands out a copy. read fills the
 * array from a stream and rejects it unless the length, network, trailer, CRC and operation code
 * all check out, in that order.
 */
package io.valbenia.mochimo.jmochimo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * One 8920-byte transaction datagram, numbers little-endian: version 0-1, network 2-3, id1 4-5,
 * id2 6-7, operation 8-9, current block number 10-17, blocknum 18-25, current block hash 26-57,
 * previous block hash 58-89, weight 90-121, transaction buffer length 122-123, source address
 * 124-2331, destination address 2332-4539, change address 4540-6747, send total 6748-6755, change
 * total 6756-6763, fee 6764-6771, signature 6772-8915, CRC-16/XMODEM of bytes 0-8915 at 8916-8917,
 * trailer 0xABCD 8918-8919.
 */
public class Datagram
{
    private static final int LENGTH = 8920;

    private static final int NETWORK = 1337;
    private static final int TRAILER = 0xABCD;

    private static final int NETWORK_OFFSET = 2;
    private static final int ID1_OFFSET = 4;
    private static final int ID2_OFFSET = 6;
    private static final int OPERATION_OFFSET = 8;
    private static final int BLOCKNUM_OFFSET = 18;
    private static final int WEIGHT_OFFSET = 90;
    private static final int WEIGHT_LENGTH = 32;
    private static final int TRANSACTION_BUFFER_LENGTH_OFFSET = 122;
    private static final int SOURCE_ADDRESS_OFFSET = 124;
    private static final int DESTINATION_ADDRESS_OFFSET = 2332;
    private static final int CHANGE_ADDRESS_OFFSET = 4540;
    private static final int ADDRESS_LENGTH = 2208;
    private static final int CRC_OFFSET = 8916;
    private static final int TRAILER_OFFSET = 8918;

    /**
     * Every field lives here, so a datagram holds no other state and a setter changes only its own
     * byte range.
     */
    private final byte[] raw = new byte[LENGTH];

    public Operation getOperation()
    {
        return Operation.of(readShort(OPERATION_OFFSET));
    }

    public void setOperation(Operation operation)
    {
        writeShort(OPERATION_OFFSET, operation.code);
    }

    public int getId1()
    {
        return readShort(ID1_OFFSET);
    }

    public void setId1(int id1)
    {
        writeShort(ID1_OFFSET, id1);
    }

    public int getId2()
    {
        return readShort(ID2_OFFSET);
    }

    public void setId2(int id2)
    {
        writeShort(ID2_OFFSET, id2);
    }

    public BigInteger getBlocknum()
    {
        // The eight bytes are read as unsigned, so values up to 2^64-1 come back positive.
        return Utils.readLittleEndianUnsigned(raw, BLOCKNUM_OFFSET, 8);
    }

    public void setBlocknum(BigInteger blocknum)
    {
        // longValue keeps only the low 64 bits of blocknum, so a value of 2^64 or more wraps.
        System.arraycopy(Utils.toLittleEndian(blocknum.longValue(), 8), 0, raw, BLOCKNUM_OFFSET, 8);
    }

    /**
     * @return a copy of the 32 stored weight bytes
     */
    public byte[] getWeight()
    {
        return Arrays.copyOfRange(raw, WEIGHT_OFFSET, WEIGHT_OFFSET + WEIGHT_LENGTH);
    }

    /**
     * Stores the low 32 bytes of the weight's two's complement, little-endian.
     */
    public void setWeight(BigInteger weight)
    {
        // toByteArray is big-endian and may carry an extra sign byte, so the loop walks it from
        // the end to write little-endian. For example, 256 gives {0x01, 0x00}, stored as
        // raw[90]=0x00 and raw[91]=0x01.
        byte[] bigEndian = weight.toByteArray();
        // Pre-filling with the sign byte keeps negative values in two's complement when
        // toByteArray returns fewer than 32 bytes.
        Arrays.fill(raw, WEIGHT_OFFSET, WEIGHT_OFFSET + WEIGHT_LENGTH, (byte) (weight.signum() < 0 ? 0xFF : 0));
        for(int i = 0; i < Math.min(WEIGHT_LENGTH, bigEndian.length); i++)
            raw[WEIGHT_OFFSET + i] = bigEndian[bigEndian.length - 1 - i];
    }

    public int getTransactionBufferLength()
    {
        return readShort(TRANSACTION_BUFFER_LENGTH_OFFSET);
    }

    public void setTransactionBufferLength(int length)
    {
        writeShort(TRANSACTION_BUFFER_LENGTH_OFFSET, length);
    }

    public byte[] getSourceAddress()
    {
        return Arrays.copyOfRange(raw, SOURCE_ADDRESS_OFFSET, SOURCE_ADDRESS_OFFSET + ADDRESS_LENGTH);
    }

    public void setSourceAddress(byte[] address)
    {
        // Only the first 2208 bytes of the address are copied; a shorter array makes arraycopy
        // throw.
        System.arraycopy(address, 0, raw, SOURCE_ADDRESS_OFFSET, ADDRESS_LENGTH);
    }

    public byte[] getDestinationAddress()
    {
        return Arrays.copyOfRange(raw, DESTINATION_ADDRESS_OFFSET, DESTINATION_ADDRESS_OFFSET + ADDRESS_LENGTH);
    }

    public void setDestinationAddress(byte[] address)
    {
        System.arraycopy(address, 0, raw, DESTINATION_ADDRESS_OFFSET, ADDRESS_LENGTH);
    }

    public byte[] getChangeAddress()
    {
        return Arrays.copyOfRange(raw, CHANGE_ADDRESS_OFFSET, CHANGE_ADDRESS_OFFSET + ADDRESS_LENGTH);
    }

    /**
     * Fills version, network, CRC and trailer.
     * @return the 8920 bytes to send
     */
    public byte[] serialize()
    {
        // The version and network must be written before the CRC, which covers them. The trailer
        // lies past the CRC range, so it can come last.
        raw[0] = 4;
        raw[1] = 0;
        writeShort(NETWORK_OFFSET, NETWORK);
        writeShort(CRC_OFFSET, crc16(raw, CRC_OFFSET));
        writeShort(TRAILER_OFFSET, TRAILER);
        // Returning a copy means later setter calls do not change bytes already handed out.
        return raw.clone();
    }

    /**
     * Reads one datagram from the stream into this one.
     * @throws IOException on a closed stream, a wrong network, CRC or trailer, or an unknown operation
     */
    void read(InputStream in) throws IOException
    {
        // readNBytes blocks until all 8920 bytes arrive or the stream ends, so a short count means
        // end of stream. When any check fails, the rejected bytes stay in raw.
        int read = in.readNBytes(raw, 0, LENGTH);
        if(read < LENGTH)
            throw new EOFException("Stream closed after " + read + " of " + LENGTH + " bytes");
        if(readShort(NETWORK_OFFSET) != NETWORK)
            throw new IOException("Wrong network " + readShort(NETWORK_OFFSET));
        if(readShort(TRAILER_OFFSET) != TRAILER)
            throw new IOException("Wrong trailer " + Integer.toHexString(readShort(TRAILER_OFFSET)));
        if(readShort(CRC_OFFSET) != crc16(raw, CRC_OFFSET))
            throw new IOException("Wrong CRC " + Integer.toHexString(readShort(CRC_OFFSET)));
        if(getOperation() == null)
            throw new IOException("Unknown operation code " + readShort(OPERATION_OFFSET));
    }

    /**
     * CRC-16/XMODEM: polynomial 0x1021, initial value 0.
     */
    static int crc16(byte[] data, int length)
    {
        int crc = 0;
        for(int i = 0; i < length; i++)
        {
            // crc is an int and grows past 16 bits, but bits above 15 never flow back, because
            // shifts only go left and the test reads bit 15, so the final mask is enough. For the
            // single byte 0x01: crc starts at 0x0100, seven shifts reach 0x8000, and the eighth
            // gives 0x10000 ^ 0x1021, masked to 0x1021.
            crc ^= (data[i] & 0xFF) << 8;
            for(int bit = 0; bit < 8; bit++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    private int readShort(int offset)
    {
        // The & 0xFF masks stop byte sign extension, so the result is unsigned 0..65535; bytes
        // 0xCD, 0xAB read as 0xABCD.
        return (raw[offset] & 0xFF) | (raw[offset + 1] & 0xFF) << 8;
    }

    private void writeShort(int offset, int value)
    {
        // Only the low 16 bits of value are stored; anything higher is dropped.
        raw[offset] = (byte) value;
        raw[offset + 1] = (byte) (value >> 8);
    }
}
