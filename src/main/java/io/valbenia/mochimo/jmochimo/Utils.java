/*
 * Converts between bytes, hex text and unsigned BigIntegers in either byte order, supplies random
 * session ids, and shortens or flattens text for display.
 */
package io.valbenia.mochimo.jmochimo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.function.IntSupplier;

/**
 * Byte, hex and text helpers shared by the library and the pool client. Numbers on the wire and
 * on disk are little-endian unless a method says otherwise.
 */
public class Utils
{

    /**
     * nextInt(0xFFFF) gives 0..65534, so ID_SUPPLIER yields 1..65535. The id fits 16 bits and is
     * never 0, which Session treats as having no session yet.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random non-zero 16-bit session ids.
     */
    public static final IntSupplier ID_SUPPLIER = () -> 1 + RANDOM.nextInt(0xFFFF);

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The shift sign-extends negative bytes, and & 0xF keeps only the nibble wanted, so
            // byte 0xAB gives "ab".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex)
    {
        if (hex.length() % 2 != 0)
        {
            throw new IllegalArgumentException("Odd hex length " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Upper- and lower-case digits both parse; a non-hex character makes parseInt throw
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex, i * 2, i * 2 + 2, 16);
        }
        return bytes;
    }

    public static BigInteger readLittleEndianUnsigned(byte[] data)
    {
        return readLittleEndianUnsigned(data, 0, data.length);
    }

    public static BigInteger readLittleEndianUnsigned(byte[] data, int offset, int length)
    {
        byte[] bigEndian = new byte[length];
        for (int i = 0; i < length; i++)
        {
            bigEndian[i] = data[offset + length - 1 - i];
        }
        // Signum 1 makes the top bit part of the magnitude rather than a sign; for example, {0x01,
        // 0x02} becomes 0x0201 = 513.
        return new BigInteger(1, bigEndian);
    }

    /**
     * Reads scratch.length bytes at the buffer's position, which moves past them.
     */
    public static BigInteger readLittleEndianUnsigned(ByteBuffer buffer, byte[] scratch)
    {
        buffer.get(scratch);
        return readLittleEndianUnsigned(scratch);
    }

    /**
     * Big-endian unsigned.
     */
    public static BigInteger readUnsigned(byte[] data)
    {
        return new BigInteger(1, data);
    }

    public static byte[] toLittleEndian(long value, int length)
    {
        byte[] bytes = new byte[length];
        // A length above 8 leaves the extra high bytes zero, and a shorter length drops the high
        // bytes of value.
        for (int i = 0; i < length && i < Long.BYTES; i++)
        {
            bytes[i] = (byte) (value >>> (8 * i));
        }
        return bytes;
    }

    /**
     * A reversed copy.
     */
    public static byte[] toLittleEndian(byte[] data)
    {
        byte[] reversed = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            reversed[i] = data[data.length - 1 - i];
        }
        return reversed;
    }

    /**
     * The low-order length bytes of a big-endian number, padded with leading zeros.
     */
    public static byte[] fit(byte[] bigEndian, int length)
    {
        byte[] fitted = new byte[length];
        int n = Math.min(length, bigEndian.length);
        // For example, {1,2,3} fitted to 2 gives {2,3}, and fitted to 5 gives {0,0,1,2,3}.
        System.arraycopy(bigEndian, bigEndian.length - n, fitted, length - n, n);
        return fitted;
    }

    public static String trimAddress(String hex)
    {
        // Null and hex of 16 or fewer characters come back unchanged. A longer string keeps 8
        // characters at each end around "...".
        if (hex == null || hex.length() <= 16)
        {
            return hex;
        }
        return hex.substring(0, 8) + "..." + hex.substring(hex.length() - 8);
    }

    public static String sanitizeHaiku(String haiku)
    {
        // Both \n and \r\n line breaks become " / ", which puts a multi-line haiku on a single
        // line.
        return haiku == null ? null : haiku.replaceAll("\\r?\\n", " / ");
    }

    public static String formatException(Exception e)
    {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
