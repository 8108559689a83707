/*
 * Holds one transaction as parsed fields. of() slices the raw bytes at fixed offsets into the
 * constructor, which copies each array to its fixed length, and serialize() writes the fields back
 * at the same offsets. validate() checks, in order, the minimum fee, an id strictly above the
 * previous transaction's, an id equal to the hash of the serialized bytes before it, a send total
 * equal to the entry sum for a multi-destination transaction, and finally an exact source balance
 * in the ledger; it returns the first failure message. The multi-destination entries are read from
 * the destination address bytes, which Ledger.transact uses to route amounts by tag.
 */
package io.valbenia.mochimo.jmochimo.transaction;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.ledger.Ledger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One 8824-byte transaction: source address 0, destination address 2208, change address 4416,
 * send total 6624, change total 6632, fee 6640 (amounts 8 bytes little-endian), signature 6648
 * (2144 bytes), id 8792 (32 bytes, the SHA-256 of the 8792 bytes before it).
 */
public class Transaction
{
    /**
     * Equals ID_OFFSET + ID_LENGTH (8792 + 32), so the id is the last field and serialize fills
     * the whole array.
     */
    private static final int LENGTH = 8824;

    private static final int ADDRESS_LENGTH = 2208;
    /**
     * Each offset is the previous field's offset plus its length: three 2208-byte addresses end at
     * 6624, three 8-byte amounts end at 6648, and the 2144-byte signature ends at 8792.
     */
    private static final int SOURCE_OFFSET = 0;
    private static final int DESTINATION_OFFSET = 2208;
    private static final int CHANGE_OFFSET = 4416;
    private static final int SEND_TOTAL_OFFSET = 6624;
    private static final int CHANGE_TOTAL_OFFSET = 6632;
    private static final int FEE_OFFSET = 6640;
    private static final int SIGNATURE_OFFSET = 6648;
    private static final int SIGNATURE_LENGTH = 2144;
    private static final int ID_OFFSET = 8792;
    private static final int ID_LENGTH = 32;

    /**
     * A multi-destination transaction has 0x00 0x01 in destination bytes 2196-2197. Destination
     * bytes 0-2195 then hold up to 100 entries of a 12-byte tag and an 8-byte amount.
     */
    private static final int MTX_MARK_OFFSET = 2196;
    /**
     * An entry is a 12-byte tag plus an 8-byte amount. 100 entries of 20 bytes end at byte 2000,
     * below the mark at 2196.
     */
    private static final int MTX_MAX_ENTRIES = 100;
    private static final int MTX_TAG_LENGTH = 12;
    private static final int MTX_ENTRY_LENGTH = 20;

    private final byte[] sourceAddress;
    private final byte[] destinationAddress;
    /**
     * Computed once in the constructor, because Ledger.transact and toString both need it.
     */
    private final String destinationAddressHex;
    private final byte[] changeAddress;
    private final BigInteger totalSend;
    private final BigInteger totalChange;
    private final BigInteger fee;
    private final byte[] signature;
    private final byte[] id;

    public Transaction(byte[] sourceAddress, byte[] destinationAddress, byte[] changeAddress, BigInteger totalSend,
                       BigInteger totalChange, BigInteger fee, byte[] signature, byte[] id)
    {
        // copyOf truncates a longer array and zero-pads a shorter one, so every field has the
        // exact length that serialize copies and the id hash covers.
        this.sourceAddress = Arrays.copyOf(sourceAddress, ADDRESS_LENGTH);
        this.destinationAddress = Arrays.copyOf(destinationAddress, ADDRESS_LENGTH);
        this.destinationAddressHex = Utils.bytesToHex(this.destinationAddress);
        this.changeAddress = Arrays.copyOf(changeAddress, ADDRESS_LENGTH);
        // Amounts are kept as given. When built through of(), they are unsigned 64-bit values in
        // the range 0 to 2^64 - 1.
        this.totalSend = totalSend;
        this.totalChange = totalChange;
        this.fee = fee;
        this.signature = Arrays.copyOf(signature, SIGNATURE_LENGTH);
        this.id = Arrays.copyOf(id, ID_LENGTH);
    }

    public byte[] getSourceAddress()
    {
        // Each array getter returns a copy, so changing the result leaves this transaction's
        // bytes, which validate hashes, unchanged.
        return Arrays.copyOf(sourceAddress, sourceAddress.length);
    }

    public byte[] getDestinationAddress()
    {
        return Arrays.copyOf(destinationAddress, destinationAddress.length);
    }

    public String getDestinationAddressHex()
    {
        return destinationAddressHex;
    }

    public byte[] getChangeAddress()
    {
        return Arrays.copyOf(changeAddress, changeAddress.length);
    }

    public BigInteger getTotalSend()
    {
        return totalSend;
    }

    public BigInteger getTotalChange()
    {
        return totalChange;
    }

    public BigInteger getFee()
    {
        return fee;
    }

    public byte[] getSignature()
    {
        return Arrays.copyOf(signature, signature.length);
    }

    public byte[] getId()
    {
        return Arrays.copyOf(id, id.length);
    }

    public boolean isMTX()
    {
        // Only destination bytes 2196 and 2197 decide this. Any destination with those two bytes
        // equal to 0x00 0x01 is read as multi-destination.
        return destinationAddress[MTX_MARK_OFFSET] == 0x00 && destinationAddress[MTX_MARK_OFFSET + 1] == 0x01;
    }

    /**
     * The entries of a multi-destination transaction, up to the first all-zero tag.
     */
    public List<MultiDestinationEntry> getMultiDestinationEntries()
    {
        List<MultiDestinationEntry> entries = new ArrayList<>();
        byte[] zeroTag = new byte[MTX_TAG_LENGTH];
        // At most 100 entries are read, and reading stops at the first all-zero tag. Entries after
        // a zero tag are ignored, and a zero first tag gives an empty list. Example: entry i=3
        // starts at offset 60, so its tag is bytes 60-71 and its amount is bytes 72-79.
        for(int i = 0; i < MTX_MAX_ENTRIES; i++)
        {
            int offset = i * MTX_ENTRY_LENGTH;
            byte[] tag = Arrays.copyOfRange(destinationAddress, offset, offset + MTX_TAG_LENGTH);
            if(Arrays.equals(tag, zeroTag))
            {
                break;
            }
            // The 8-byte amount directly after the tag, read as an unsigned little-endian value.
            BigInteger amount = Utils.readLittleEndianUnsigned(destinationAddress, offset + MTX_TAG_LENGTH, 8);
            entries.add(new MultiDestinationEntry(Utils.bytesToHex(tag), amount));
        }
        return entries;
    }

    /**
     * The 8824 bytes of this transaction.
     */
    private byte[] serialize()
    {
        // A fresh array built from the stored fields. validate hashes its first 8792 bytes.
        byte[] raw = new byte[LENGTH];
        System.arraycopy(sourceAddress, 0, raw, SOURCE_OFFSET, ADDRESS_LENGTH);
        System.arraycopy(destinationAddress, 0, raw, DESTINATION_OFFSET, ADDRESS_LENGTH);
        System.arraycopy(changeAddress, 0, raw, CHANGE_OFFSET, ADDRESS_LENGTH);
        // longValue keeps the low 64 bits, so amounts up to 2^64 - 1 are written back unchanged.
        System.arraycopy(Utils.toLittleEndian(totalSend.longValue(), 8), 0, raw, SEND_TOTAL_OFFSET, 8);
        System.arraycopy(Utils.toLittleEndian(totalChange.longValue(), 8), 0, raw, CHANGE_TOTAL_OFFSET, 8);
        System.arraycopy(Utils.toLittleEndian(fee.longValue(), 8), 0, raw, FEE_OFFSET, 8);
        System.arraycopy(signature, 0, raw, SIGNATURE_OFFSET, SIGNATURE_LENGTH);
        System.arraycopy(id, 0, raw, ID_OFFSET, ID_LENGTH);
        return raw;
    }

    @Override
    public String toString()
    {
        // Addresses are shortened through Utils.trimAddress, while the id is printed in full.
        return "id=" + Utils.bytesToHex(id) + ", source=" + Utils.trimAddress(Utils.bytesToHex(sourceAddress))
            + ", destination=" + Utils.trimAddress(destinationAddressHex) + ", change="
            + Utils.trimAddress(Utils.bytesToHex(changeAddress)) + ", send=" + totalSend + ", change total="
            + totalChange + ", fee=" + fee;
    }

    /**
     * Only the first 8824 bytes of raw are read, and any bytes after them are ignored.
     */
    public static Transaction of(byte[] raw)
    {
        return new Transaction(
            Arrays.copyOfRange(raw, SOURCE_OFFSET, SOURCE_OFFSET + ADDRESS_LENGTH),
            Arrays.copyOfRange(raw, DESTINATION_OFFSET, DESTINATION_OFFSET + ADDRESS_LENGTH),
            Arrays.copyOfRange(raw, CHANGE_OFFSET, CHANGE_OFFSET + ADDRESS_LENGTH),
            Utils.readLittleEndianUnsigned(raw, SEND_TOTAL_OFFSET, 8),
            Utils.readLittleEndianUnsigned(raw, CHANGE_TOTAL_OFFSET, 8),
            Utils.readLittleEndianUnsigned(raw, FEE_OFFSET, 8),
            Arrays.copyOfRange(raw, SIGNATURE_OFFSET, SIGNATURE_OFFSET + SIGNATURE_LENGTH),
            Arrays.copyOfRange(raw, ID_OFFSET, ID_OFFSET + ID_LENGTH));
    }

    /**
     * Returns null when valid, otherwise what is wrong. A null ledger skips the balance check and a
     * null previous transaction the order check.
     */
    public static String validate(Transaction transaction, BigInteger minimumFee, Ledger ledger,
                                  Transaction previousTransaction)
    {
        // A fee equal to the minimum passes, because only a negative comparison fails.
        if(transaction.fee.compareTo(minimumFee) < 0)
        {
            return "Fee too low (minimum " + minimumFee + " but was " + transaction.fee + ")";
        }

        // Blocks are sorted by id.
        if(previousTransaction != null && Arrays.compareUnsigned(transaction.id, previousTransaction.id) <= 0)
        {
            // compareUnsigned treats each byte as 0 to 255, so an id starting 0x80 sorts above one
            // starting 0x7f. An equal id also fails here, so a duplicate is rejected.
            return "Transaction id not above the previous transaction id " + Utils.bytesToHex(previousTransaction.id);
        }

        // Hashes bytes 0 to 8791 of the re-serialized transaction, which is every field but the
        // id. A change to any field, the signature included, changes the expected id.
        byte[] expectedId = Mochimo.getHasher().digest(transaction.serialize(), 0, ID_OFFSET);
        if(!Arrays.equals(expectedId, transaction.id))
        {
            return "Invalid id (expected " + Utils.bytesToHex(expectedId) + ")";
        }

        if(transaction.isMTX())
        {
            // BigInteger sums cannot overflow. Entries of 5 and 7 need a send total of 12, and an
            // empty entry list needs a send total of 0.
            BigInteger sum = BigInteger.ZERO;
            for(MultiDestinationEntry entry : transaction.getMultiDestinationEntries())
            {
                sum = sum.add(entry.getAmount());
            }
            if(sum.compareTo(transaction.totalSend) != 0)
            {
                return "Send total " + transaction.totalSend + " differs from the sum of the destinations " + sum;
            }
        }

        if(ledger != null)
        {
            // The source balance must equal send + change + fee exactly; a larger or smaller
            // balance fails. Example: send 100, change 50 and fee 500 need a balance of 650. A
            // source the ledger does not hold gives null and also fails.
            BigInteger expectedBalance = transaction.totalSend.add(transaction.totalChange).add(transaction.fee);
            BigInteger balance = ledger.getBalance(Utils.bytesToHex(transaction.sourceAddress));
            if(balance == null || balance.compareTo(expectedBalance) != 0)
            {
                return "Source balance " + balance + " is not send + change + fee " + expectedBalance;
            }
        }

        // Reached only when every check above passed.
        return null;
    }

    /**
     * One destination of a multi-destination transaction: a 12-byte tag and an amount.
     */
    public static class MultiDestinationEntry
    {
        private final String tagHex;
        private final BigInteger amount;

        public MultiDestinationEntry(String tagHex, BigInteger amount)
        {
            this.tagHex = tagHex;
            this.amount = amount;
        }

        public String getTagHex()
        {
            return tagHex;
        }

        public BigInteger getAmount()
        {
            return amount;
        }
    }
}
