/*
 * Records one node's answer to a balance query for a 2208-byte address, with the time of the
 * answer. The public constructor builds a successful result and requires a non-null, non-negative
 * balance. The failed factory keeps the address and time but leaves balance and block number null.
 * The address is copied and its hex form computed once.
 */
package io.valbenia.mochimo.jmochimo.network.node;

import io.valbenia.mochimo.jmochimo.Utils;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;

public class NodeBalance
{
	private final Node node;
	
	private final byte[] address = new byte[2208];
	private final String addressHex;
	private final BigInteger balance;
	private final BigInteger blockNumber;
	private final LocalDateTime time;
	private final boolean success;
	
	
	/**
	 * This constructor is only reached through failed; success stays false, and balance and block
	 * number are null.
	 */
	private NodeBalance(Node node, byte[] address, LocalDateTime time)
	{
		this.node = node;
		if(address.length != 2208)
			throw new IllegalArgumentException("Invalid address length");
		System.arraycopy(address, 0, this.address, 0, this.address.length);
		if(!Arrays.equals(address, this.address))
			throw new IllegalStateException("Addresses mismatch");
		this.addressHex = Utils.bytesToHex(this.address);
		this.balance = null;
		this.blockNumber = null;
		this.time = time;
		this.success = false;
	}
	
	public NodeBalance(Node node, byte[] address, BigInteger balance, 
			BigInteger blockNumber, LocalDateTime time)
	{
		this.node = node;
		if(address.length != 2208)
			throw new IllegalArgumentException("Invalid address length");
		System.arraycopy(address, 0, this.address, 0, this.address.length);
		if(!Arrays.equals(address, this.address))
			throw new IllegalStateException("Addresses mismatch");
		this.addressHex = Utils.bytesToHex(this.address);
		this.balance = balance;
		// A negative or missing balance is rejected, so every successful instance holds a balance
		// of zero or more. The block number is stored unchecked and may be null.
		if(this.balance == null || this.balance.signum() < 0)
			throw new IllegalArgumentException("Invalid balance '"+this.balance+"'");
		this.blockNumber = blockNumber;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode()
	{
		return node;
	}
	
	public String getAddressHex()
	{
		return addressHex;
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
	
	
	public static NodeBalance failed(Node node, byte[] address, LocalDateTime time)
	{
		return new NodeBalance(node, address, time);
	}
}
