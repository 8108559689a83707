package io.valbenia.mochimo.jmochimo.ledger;

import io.valbenia.mochimo.jmochimo.Utils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * One 2216-byte ledger entry of a neo-genesis block: a 2208-byte address and an 8-byte
 * little-endian balance, of which the address is read.
 */
public class LedgerRawEntry
{
    private static final int ADDRESS_LENGTH = 2208;

    private final byte[] address;

    private LedgerRawEntry(byte[] address)
    {
        this.address = address;
    }

    /**
     * The address as an unsigned big-endian number: the ledger's sort order.
     */
    public BigInteger getIndex()
    {
        return Utils.readUnsigned(address);
    }

    public static LedgerRawEntry from(byte[] raw)
    {
        return new LedgerRawEntry(Arrays.copyOf(raw, ADDRESS_LENGTH));
    }
}
