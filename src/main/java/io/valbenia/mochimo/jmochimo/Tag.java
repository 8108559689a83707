package io.valbenia.mochimo.jmochimo;

import io.valbenia.mochimo.jmochimo.ledger.Ledger;
import io.valbenia.mochimo.jmochimo.transaction.Transaction;

import java.util.Arrays;

/**
 * The tag of a 2208-byte address is its last 12 bytes (2196-2207). A tag whose first byte is 0x42
 * is the default tag, which means "no tag".
 */
public class Tag
{
    private static final int ADDRESS_LENGTH = 2208;
    private static final int LENGTH = 12;
    private static final int OFFSET = ADDRESS_LENGTH - LENGTH;
    private static final byte DEFAULT_TAG_MARK = 0x42;

    public static boolean isValid(byte[] tag)
    {
        return tag.length == LENGTH && tag[0] != DEFAULT_TAG_MARK;
    }

    public static boolean isValid(String tagHex)
    {
        return tagHex.length() == LENGTH * 2 && isValid(Utils.hexToBytes(tagHex));
    }

    public static byte[] getTag(byte[] address)
    {
        return Arrays.copyOfRange(address, OFFSET, ADDRESS_LENGTH);
    }

    public static String getTag(String addressHex)
    {
        return addressHex.substring(OFFSET * 2, ADDRESS_LENGTH * 2);
    }

    public static boolean isTagged(byte[] address)
    {
        return isValid(getTag(address));
    }

    /**
     * Writes the tag into the address and returns the same address array.
     */
    public static byte[] tag(byte[] address, byte[] tag)
    {
        System.arraycopy(tag, 0, address, OFFSET, LENGTH);
        return address;
    }

    /**
     * Returns null when the transaction's tags are in order with the ledger, otherwise what is
     * wrong.
     */
    public static String validate(Transaction transaction, Ledger ledger)
    {
        byte[] sourceTag = getTag(transaction.getSourceAddress());
        byte[] changeTag = getTag(transaction.getChangeAddress());

        // A tag stays with its owner: a tagged source must hand it on to its change address.
        if(isValid(sourceTag) && !Arrays.equals(sourceTag, changeTag))
        {
            return "Change address does not carry the source tag " + Utils.bytesToHex(sourceTag);
        }

        String changeTagHex = Utils.bytesToHex(changeTag);
        if(isValid(changeTag) && !Arrays.equals(sourceTag, changeTag) && ledger.getAddressByTag(changeTagHex) != null)
        {
            return "Tag " + changeTagHex + " is already in use";
        }

        // Multi-destination transactions carry their tags in the entries, not in the destination.
        if(!transaction.isMTX())
        {
            String destinationTagHex = getTag(transaction.getDestinationAddressHex());
            if(isValid(destinationTagHex) && ledger.getAddressByTag(destinationTagHex) == null)
            {
                return "Destination tag " + destinationTagHex + " not found";
            }
        }

        return null;
    }
}
