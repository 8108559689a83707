package io.valbenia.mochimo.jmochimo.ledger;

import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.transaction.Transaction;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Balances in memory by address hex, with the address that holds each valid tag.
 */
public class Ledger
{
    private final Map<String, BigInteger> balances = new HashMap<>();
    /**
     * Tag hex to the hex of the address that holds it.
     */
    private final Map<String, String> tagHolders = new HashMap<>();

    public void credit(BigInteger height, String addressHex, BigInteger amount)
    {
        balances.merge(addressHex, amount, BigInteger::add);
        String tagHex = Tag.getTag(addressHex);
        if(Tag.isValid(tagHex))
        {
            tagHolders.put(tagHex, addressHex);
        }
    }

    /**
     * The source gives send + change + fee and leaves the ledger. The change address is credited
     * before the destinations, so a tag the source hands on to its change address is found there.
     * What the source was paid above send + change + fee (a payment applied before its own
     * transaction in the same block) is kept: a tag's holder hands it on to the change address with
     * the tag (Block.validate sends payments to that tag there too), any other source stays in the
     * ledger with it.
     */
    public void transact(BigInteger height, Transaction transaction)
    {
        String sourceHex = Utils.bytesToHex(transaction.getSourceAddress());
        BigInteger balance = balances.remove(sourceHex);
        BigInteger change = transaction.getTotalChange();
        String sourceTagHex = Tag.getTag(sourceHex);
        BigInteger spent = transaction.getTotalSend().add(change).add(transaction.getFee());
        // A source the ledger does not hold (validationLedger is not checked) keeps nothing.
        BigInteger rest = balance == null ? BigInteger.ZERO : balance.subtract(spent).max(BigInteger.ZERO);
        if(sourceHex.equals(tagHolders.get(sourceTagHex)))
        {
            tagHolders.remove(sourceTagHex);
            change = change.add(rest);
        }
        else if(rest.signum() > 0)
        {
            balances.put(sourceHex, rest);
        }

        String changeHex = Utils.bytesToHex(transaction.getChangeAddress());
        credit(height, changeHex, change);

        if(transaction.isMTX())
        {
            // An entry whose tag nobody holds goes back to the change address.
            for(Transaction.MultiDestinationEntry entry : transaction.getMultiDestinationEntries())
            {
                String holder = tagHolders.get(entry.getTagHex());
                credit(height, holder == null ? changeHex : holder, entry.getAmount());
            }
        }
        else
        {
            String destinationHex = transaction.getDestinationAddressHex();
            String holder = tagHolders.get(Tag.getTag(destinationHex));
            credit(height, holder == null ? destinationHex : holder, transaction.getTotalSend());
        }
    }

    /**
     * The balance of the address, or null when the ledger does not hold it.
     */
    public BigInteger getBalance(String addressHex)
    {
        return balances.get(addressHex);
    }

    /**
     * The hex of the address that holds the tag, or null.
     */
    public String getAddressByTag(String tagHex)
    {
        return tagHolders.get(tagHex);
    }
}
