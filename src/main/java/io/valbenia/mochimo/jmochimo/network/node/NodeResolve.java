/*
 * Records one node's answer to resolving a 12-byte tag into an address, balance and block number,
 * stamped with a time. A successful result may carry no address, in which case the address and its
 * hex form stay null. A given address must be 2208 bytes and must contain the queried tag, or
 * construction throws. The failed factory keeps only the tag and time, and getters return copies
 * of the byte arrays.
 */
package io.valbenia.mochimo.jmochimo.network.node;

import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;

public class NodeResolve
{
	private final Node node;
	
	private final byte[] tag = new byte[12];
	private final String tagHex;
	
	private final byte[] address;
	private final String addressHex;
	
	private final BigInteger balance;
	
	private final BigInteger blockNumber;
	
	private final LocalDateTime time;
	
	private final boolean success;
	
	
	
	private NodeResolve(Node node, byte[] tag, LocalDateTime time)
	{
		this.node = node;
		if(!Tag.isValid(tag))
			throw new IllegalArgumentException("Invalid tag");
		// Only a tag of exactly 12 bytes passes both this copy and the equality check that
		// follows.
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if(!Arrays.equals(tag, this.tag))
			throw new IllegalStateException("tags mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		this.success = false;
		this.address = null;
		this.addressHex = null;
		this.balance = null;
		this.blockNumber = null;
		this.time = time;
	}
	
	
	public NodeResolve(Node node, byte[] tag, byte[] address, 
			BigInteger balance, BigInteger blockNumber,
			LocalDateTime time)
	{
		this.node = node;
		if(!Tag.isValid(tag))
			throw new IllegalArgumentException("Invalid tag");
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if(!Arrays.equals(tag, this.tag))
			throw new IllegalStateException("Tag mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		if(address == null)
		{
			this.address = null;
			this.addressHex = null;
		}
		else
		{
			if(address.length != 2208)
				throw new IllegalArgumentException("Invalid address length");
			this.address = new byte[2208];
			System.arraycopy(address, 0, this.address, 0, this.address.length);
			if(!Arrays.equals(address, this.address))
				throw new IllegalStateException("Addresses mismatch");
			
			// Tag.getTag takes the tag carried inside the returned address. A mismatch means the
			// node answered with an address for another tag, and the whole result is rejected
			// instead of recorded.
			byte[] addressTag = Tag.getTag(this.address);
			if(!Arrays.equals(tag, addressTag))
				throw new IllegalStateException("Tag in address does not match query tag (rogue node)");
			
			this.addressHex = Utils.bytesToHex(this.address);
		}
		// Balance and block number are stored unchecked, null included.
		this.balance = balance;
		this.blockNumber = blockNumber;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode()
	{
		return node;
	}
	
	public String getTagHex()
	{
		return tagHex;
	}
	
	public byte[] getTag()
	{
		return Arrays.copyOf(tag, tag.length);
	}
	
	public String getAddressHex()
	{
		return addressHex;
	}
	
	public byte[] getAddress()
	{
		if(address == null)
			return null;
		return Arrays.copyOf(address, address.length);
	}
	
	public BigInteger getBalance()
	{
		return balance;
	}
	
	public BigInteger getBlockNumber()
	{
		return blockNumber;
	}
	
	public LocalDateTime getTime()
	{
		return time;
	}
	
	public boolean isSuccessful()
	{
		return success;
	}
	
	
	public static NodeResolve failed(Node node, byte[] tag, LocalDateTime time)
	{
		return new NodeResolve(node, tag, time);
	}
}
