/*
 * Represents a block as header, trailer and transaction count; parses it from a stream, writes it
 * to a byte array and validates it against the previous trailer and two ledgers. Transactions are
 * not kept in the object: parsing reads past them, and serialization and validation take them from
 * a TransactionIterator. A pseudo block has no header and no transactions, only a fixed pseudo
 * header serial and a trailer. validate checks trailer, header, transactions, block hash, length
 * and merkle root in that order, and only once all pass applies the transactions and mining credit
 * to the ledger.
 */
package io.valbenia.mochimo.jmochimo.block;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.MochimoHasher;
import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.ledger.Ledger;
import io.valbenia.mochimo.jmochimo.storage.TransactionIterator;
import io.valbenia.mochimo.jmochimo.transaction.Transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Block
{
    public static final int MAX_BLOCK_LENGTH = 289147212;
    private final BlockHeader header;
    private final BlockTrailer trailer;
    /**
     * transactionCount counts fixed 8824-byte transactions; rawLength is the serialized size in
     * bytes.
     */
    private final long transactionCount, rawLength;

    /**
     * Builds a pseudo block: null header, zero transactions.
     */
    public Block(BlockTrailer pseudoBlockTrailer) {
        this.header = null;
        this.trailer = pseudoBlockTrailer;
        this.transactionCount = 0;
        // 4-byte pseudo header + 160-byte trailer
        this.rawLength = BlockHeader.PSEUDO_LENGTH + BlockTrailer.LENGTH;
    }

    public Block(BlockHeader header, BlockTrailer trailer, long transactionCount) {
        this.header = header;
        this.trailer = trailer;
        this.transactionCount = transactionCount;
        // Example: 3 transactions give BlockHeader.LENGTH + 26472 + 160 bytes; the long literal
        // keeps the product in 64-bit arithmetic.
        rawLength = BlockHeader.LENGTH + (this.transactionCount * 8824L) + BlockTrailer.LENGTH;
    }

    public BlockHeader getHeader() {
        return header;
    }

    public BlockTrailer getTrailer() {
        return trailer;
    }

    public boolean isPseudoBlock() {
        return trailer.isPseudoBlockTrailer();
    }

    public long getRawLength() {
        return rawLength;
    }


    /**
     * Allocates exactly rawLength bytes; sizes at or above Integer.MAX_VALUE are rejected because
     * Java arrays are indexed by int.
     */
    public byte[] serializeInMemory(TransactionIterator transactionIterator) throws Exception
    {
        long blockLength = getRawLength();
        if(blockLength >= Integer.MAX_VALUE)
        {
            throw new RuntimeException("Block length is too large");
        }
        return serializeInMemory(new byte[(int)blockLength], 0, transactionIterator);
    }

    /**
     * Writes header, each transaction and trailer from offset onward and returns destination. The
     * iterator is rewound first so earlier reads do not shorten the output; a pseudo block writes
     * the pseudo header serial and never touches the iterator.
     */
    public byte[] serializeInMemory(byte[] destination, int offset, TransactionIterator transactionIterator) throws Exception
    {
        if((destination.length - offset) < getRawLength()){
            throw new RuntimeException("Destination array cannot be less than raw length");
        }else
        {
            if(isPseudoBlock()){
                byte[] rawHeader = BlockHeader.getPseudoBlockHeaderSerial();
                System.arraycopy(rawHeader, 0, destination, offset, rawHeader.length);
                offset += rawHeader.length;
            }else
            {
                byte[] rawHeader = header.getRaw();
                System.arraycopy(rawHeader, 0, destination, offset, rawHeader.length);
                offset += rawHeader.length;
                transactionIterator.rewind();
                while(transactionIterator.hasNext())
                {
                    byte[] tx = transactionIterator.next();
                    System.arraycopy(tx, 0, destination, offset, tx.length);
                    offset += tx.length;
                }
            }
            byte[] rawTrailer = trailer.getRaw();
            System.arraycopy(rawTrailer, 0, destination, offset, rawTrailer.length);
            return destination;
        }
    }


    @Override
    public String toString() {
        return getHeader() + ", " + getTrailer();
    }




    /**
     * Reads a block whose total byte length is known; a null header from BlockHeader.from marks a
     * pseudo block, whose trailer follows at once.
     */
    public static Block from(InputStream inputStream, long length) throws IOException
    {
        BlockHeader header = BlockHeader.from(inputStream);
        if(header == null){
            BlockTrailer pseudoBlockTrailer = BlockTrailer.from(inputStream);
            return new Block(pseudoBlockTrailer);
        }
        // Example: length BlockHeader.LENGTH + 2 × 8824 + 160 gives 2; integer division drops
        // leftover bytes.
        long transactionCount = (length - BlockHeader.LENGTH - BlockTrailer.LENGTH) / 8824L;

        byte[] rawTransaction = new byte[8824];
        // Transactions are read only to move past them; the block keeps just their count.
        for(long i = 0 ; i < transactionCount; i++){
            // readNBytes keeps reading until the transaction is complete or the stream ends.
            int read = inputStream.readNBytes(rawTransaction, 0, rawTransaction.length);
            if(read != rawTransaction.length){
                throw new IOException("Invalid transaction length");
            }
        }
        byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
        int read = inputStream.readNBytes(rawTrailer, 0, rawTrailer.length);
        if(read != rawTrailer.length){
            throw new IOException("Invalid trailer length");
        }
        BlockTrailer trailer = BlockTrailer.from(new ByteArrayInputStream(rawTrailer));
        return new Block(header, trailer, transactionCount);
    }


    /**
     * Reads a block of unknown length by consuming the stream to its end one byte at a time and
     * counting bytes; the final 160 bytes become the trailer.
     */
    public static Block from(InputStream inputStream) throws IOException
    {
        BlockHeader header = BlockHeader.from(inputStream);
        if(header == null){
            BlockTrailer pseudoBlockTrailer = BlockTrailer.from(inputStream);
            return new Block(pseudoBlockTrailer);
        }



        long dataLength = BlockHeader.LENGTH;
        // Keep only the last 160 bytes read: they form the trailer
        LinkedList<Byte> buffer = new LinkedList<>();
        int b;
        while ((b = inputStream.read()) > -1){
            buffer.add((byte)b);
            if(buffer.size() > BlockTrailer.LENGTH){
                buffer.removeFirst();
            }
            dataLength += 1;
        }
        // Fewer than 160 bytes after the header cannot hold the trailer.
        if(buffer.size() < BlockTrailer.LENGTH){
            throw new IOException("Invalid trailer length");
        }
        byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
        b = 0;
        for (Byte bb: buffer){
            rawTrailer[b++] = bb;
        }

        // Bytes between header and trailer divided by 8824, remainder dropped, as in the
        // length-based reader.
        long transactionCount = (dataLength - BlockHeader.LENGTH - BlockTrailer.LENGTH) / 8824L;

        BlockTrailer trailer = BlockTrailer.from(new ByteArrayInputStream(rawTrailer));
        return new Block(header, trailer, transactionCount);
    }


    /**
     * Returns null when the block is valid, otherwise a message. A null validationLedger skips tag
     * checks and its updates; a null ledger skips applying the block.
     */
    public static String validate(BigInteger expectedHeight, Block block, TransactionIterator transactionIterator, BlockTrailer previousBlockTrailer, Ledger ledger, Ledger validationLedger) throws Exception
    {
        return validate(expectedHeight, block, transactionIterator, previousBlockTrailer, ledger, validationLedger, false);
    }

    /**
     * Runs the same checks but skips Tag.validate and Transaction.validate for each transaction.
     */
    public static String validateWithoutTransactionCheck(BigInteger expectedHeight, Block block, TransactionIterator transactionIterator, BlockTrailer previousBlockTrailer, Ledger ledger, Ledger validationLedger) throws Exception
    {
        return validate(expectedHeight, block, transactionIterator, previousBlockTrailer, ledger, validationLedger, true);
    }

    private static String validate(BigInteger expectedHeight, Block block, TransactionIterator transactionIterator, BlockTrailer previousBlockTrailer, Ledger ledger, Ledger validationLedger, boolean skipTransactionValidation) throws Exception
    {
        // Neo genesis heights are refused with an exception rather than a message.
        if(NeoGenesisBlock.isNeoGenesis(block.getTrailer().getHeight()))
        {
            throw new IllegalArgumentException("Neo Genesis block");
        }
        // Trailer checks against the expected height and previous trailer run before anything
        // else.
        String trailerError = BlockTrailer.validate(expectedHeight, block.trailer, previousBlockTrailer);
        if(trailerError != null){
            return trailerError;
        }


        long transactionCount;
        if(block.isPseudoBlock())
        {
            transactionCount = 0;
        }else
        {
            byte[] rawHeader = block.getHeader().getRaw();
            if(rawHeader.length != BlockHeader.LENGTH){
                return "Invalid header length";
            }
            // A tagged mining address is refused.
            if(Tag.isTagged(block.getHeader().getMiningAddress())){
                return "Reward address is tagged";
            }

            // The header reward must equal Mochimo.reward for this height exactly.
            BigInteger expectedReward = Mochimo.reward(block.getTrailer().getHeight());
            if(block.getHeader().getReward().compareTo(expectedReward) != 0){
                return "Invalid mining credit (expected "+expectedReward+" but was "+block.getHeader().getReward()+")";
            }

            // The iterator's size must match the trailer's count, be nonzero and not exceed 32768.
            transactionCount = transactionIterator.size();
            if(transactionCount != block.getTrailer().getTransactionCount()){
                return "Invalid transaction count (expected "+block.getTrailer().getTransactionCount()+" but was "+transactionCount+")";
            }
            if(transactionCount == 0){
                return "No transaction in block";
            }

            if(transactionCount > 32768L){
                return "Too many transactions (max transactions is 32768 but found "+transactionCount+")";
            }
        }


        // blockHasher covers every byte before the stored block hash; merkelRootHasher covers the
        // transactions and, from V23_TRIGGER_HEIGHT on, also the header and the trailer bytes
        // before the merkle root.
        MochimoHasher blockHasher = Mochimo.getHasher();
        MochimoHasher merkelRootHasher = Mochimo.getHasher();


        List<Transaction> transactions = new ArrayList<>();
        // Maps a source tag in hex to the last transaction in this block whose change address
        // keeps that tag; payments to that tag are redirected later.
        Map<String, Transaction> rolledTransactions = new LinkedHashMap<>();

        byte[] buffer;
        if(block.isPseudoBlock()){
            buffer = BlockHeader.getPseudoBlockHeaderSerial();
            blockHasher.update(buffer);
        }else{
            buffer = block.getHeader().getRaw();
            if(block.getTrailer().getHeight().compareTo(Mochimo.V23_TRIGGER_HEIGHT) >= 0)
            {
                merkelRootHasher.update(buffer);
            }
            blockHasher.update(buffer);

            // Each transaction is validated with the one before it passed in, so iteration order
            // matters.
            Transaction previousTransaction = null;
            transactionIterator.rewind();
            List<Transaction> mtxs = new ArrayList<>();
            while (transactionIterator.hasNext()) {
                buffer = transactionIterator.next();
                blockHasher.update(buffer);
                merkelRootHasher.update(buffer);
                Transaction transaction = Transaction.of(buffer);

                if(!skipTransactionValidation)
                {
                    if(validationLedger != null){
                        String tagError = Tag.validate(transaction, validationLedger);
                        if(tagError != null){
                            return "Invalid transaction ["+transaction+"] -> "+tagError;
                        }
                    }

                    BigInteger minFee;
                    // A multi-destination transaction must pay the trailer fee once per entry;
                    // example: a fee of 500 with 3 entries requires 1500.
                    if(transaction.isMTX()){
                        minFee = block.getTrailer().getTransactionFee().multiply(BigInteger.valueOf(transaction.getMultiDestinationEntries().size()));
                    }else{
                        minFee = block.getTrailer().getTransactionFee();
                    }
                    String transactionError = Transaction.validate(transaction, minFee, ledger, previousTransaction);
                    if(transactionError != null){
                        return "Invalid transaction ["+transaction+"] -> "+transactionError;
                    }
                }

                // Single transactions reach validationLedger in block order; multi-destination
                // ones wait in mtxs and are applied after all others.
                if(validationLedger != null) {
                    if (transaction.isMTX()) {
                        mtxs.add(transaction);
                    } else {
                        validationLedger.transact(block.getTrailer().getHeight(), transaction);
                    }
                }
                transactions.add(transaction);

                byte[] srcTag = Tag.getTag(transaction.getSourceAddress());
                if(Tag.isValid(srcTag))
                {
                    byte[] chg = transaction.getChangeAddress();
                    byte[] chgTag = Tag.getTag(chg);
                    // Only a transaction whose change address keeps the source tag counts; a later
                    // one with the same tag replaces the earlier map entry.
                    if(Arrays.equals(srcTag, chgTag))
                    {
                        rolledTransactions.put(Utils.bytesToHex(srcTag), transaction);
                    }
                }
                previousTransaction = transaction;
            }

            for(Transaction mtx: mtxs)
            {
                validationLedger.transact(block.getTrailer().getHeight(), mtx);
            }
        }


        buffer = block.getTrailer().getRaw();
        if(block.getTrailer().getHeight().compareTo(Mochimo.V23_TRIGGER_HEIGHT) >= 0)
        {
            merkelRootHasher.update(buffer, 0, BlockTrailer.MERKEL_ROOT_OFFSET);
        }
        // The trailer's last BLOCK_HASH_LENGTH bytes hold the hash itself, so they are left out of
        // its input.
        blockHasher.update(buffer, 0, buffer.length - BlockTrailer.BLOCK_HASH_LENGTH);
        byte[] blockHash = blockHasher.digest();
        if(!Arrays.equals(blockHash, block.getTrailer().getBlockHash())){
            return "Expected hash "+block.getTrailer().getBlockHashHex()+" but found "+Utils.bytesToHex(blockHash);
        }
        // transactionCount here comes from the iterator, while rawLength came from the parsed
        // length, so a block whose size disagrees with its transactions is rejected.
        long expectedBlockLength = (block.isPseudoBlock()?BlockHeader.PSEUDO_LENGTH:BlockHeader.LENGTH)+(transactionCount * 8824L)+ BlockTrailer.LENGTH;
        if(expectedBlockLength != block.getRawLength()){
            return "Invalid block length (expected"+expectedBlockLength+" but was "+block.getRawLength();
        }



        // A pseudo block's stored root must equal a fresh zero-filled array of MERKEL_ROOT_LENGTH
        // bytes.
        byte[] merkelRoot = block.isPseudoBlock() ? new byte[BlockTrailer.MERKEL_ROOT_LENGTH] : merkelRootHasher.digest();
        if(!Arrays.equals(merkelRoot, block.getTrailer().getMerkelRoot())){
            return "Expected merkel root "+Utils.bytesToHex(merkelRoot)+" but found "+block.getTrailer().getMerkelRootHex();
        }



        // The ledger changes only after every check above has passed.
        if(!block.isPseudoBlock() && ledger != null)
        {
            List<Transaction> consolidatedTransactions = new ArrayList<>();
            List<Transaction> consolidatedMTX = new ArrayList<>();
            for(Transaction tx: transactions)
            {
                if(tx.isMTX()){
                    consolidatedMTX.add(tx);
                    continue;
                }
                byte[] destinationAddress = tx.getDestinationAddress();
                String destinationTag = Tag.getTag(tx.getDestinationAddressHex());
                // A payment to a tag rolled in this block goes to that roll's new change address
                // instead, rebuilt as a new Transaction with every other field kept.
                if(Tag.isValid(destinationTag))
                {
                    Transaction rolled = rolledTransactions.get(destinationTag);
                    if(rolled != null) {
                        byte[] newDestination = rolled.getChangeAddress();
                        if(!Arrays.equals(destinationAddress, newDestination)){
                            tx = new Transaction(
                                    tx.getSourceAddress(),
                                    newDestination,
                                    tx.getChangeAddress(),
                                    tx.getTotalSend(),
                                    tx.getTotalChange(),
                                    tx.getFee(),
                                    tx.getSignature(),
                                    tx.getId()
                            );
                        }
                    }
                }
                consolidatedTransactions.add(tx);
            }

            BigInteger totalReward = block.getHeader().getReward();

            // Single transactions are applied before multi-destination ones, and every fee is
            // added to the header reward. Example: reward 5000 with fees 500 and 700 credits 6200
            // to the mining address.
            for(Transaction transaction:consolidatedTransactions){
                ledger.transact(block.getTrailer().getHeight(), transaction);
                totalReward = totalReward.add(transaction.getFee());

            }

            for(Transaction transaction:consolidatedMTX){
                ledger.transact(block.getTrailer().getHeight(), transaction);
                totalReward = totalReward.add(transaction.getFee());
            }

            ledger.credit(block.getTrailer().getHeight(), block.getHeader().getMiningAddressHex(), totalReward);
        }
        return null;
    }
}
