/*
 * Tallies per-node resolve results for one tag and picks the address and balance reported by the
 * most successful nodes. Failed results are skipped, and each successful one is counted under an
 * address-and-balance pair. A strictly largest count wins; a tie for first place, or no successful
 * results, leaves the outcome unsuccessful. Every field is computed once in the constructor and
 * only read afterwards.
 */
package io.valbenia.mochimo.jmochimo.network;

import io.valbenia.mochimo.jmochimo.Tag;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.network.node.NodeResolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ResolveConsensus
{
	private final byte[] tag = new byte[12];
	private final String tagHex;
	
	private final byte[] addressConsensus;
	
	private final String addressConsensusHex;
	
	private final BigInteger balanceConsensus;
	
	private final int consensusSize;
	
	private final boolean unanimous;
	
	private final List<NodeResolve> nodeResolves;
	
	private final boolean success;
	
	
	
	public ResolveConsensus(byte[] tag, List<NodeResolve> nodeResolves)
	{
		if(!Tag.isValid(tag))
			throw new IllegalArgumentException("Invalid address length");
		// Only a tag of exactly 12 bytes gets through: a shorter one makes arraycopy throw, and
		// the Arrays.equals check below rejects a longer one.
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if(!Arrays.equals(tag, this.tag))
			throw new IllegalStateException("Tag mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		
		// The list is copied and wrapped, so later changes to the caller's list affect neither the
		// tally nor what getNodeResolves returns.
		this.nodeResolves = Collections.unmodifiableList(new ArrayList<>(nodeResolves));
		
		Map<AddressBalancePair, AtomicInteger> counter = new HashMap<>();
		for(NodeResolve nr : this.nodeResolves)
		{
			if(!nr.isSuccessful())
				continue;
			// A successful result for a different tag aborts construction instead of being
			// counted.
			if(!nr.getTagHex().equals(tagHex))
				throw new IllegalArgumentException("Unexpected tag "+nr.getTagHex());
			AddressBalancePair pair = new AddressBalancePair(nr.getAddressHex(), nr.getBalance());
			AtomicInteger count = counter.get(pair);
			if(count == null)
			{
				count = new AtomicInteger(0);
				counter.put(pair, count);
			}
			count.incrementAndGet();
		}
		
		// The count is compared with the full list size, failed results included. With 3 results
		// where 2 agree and 1 failed, the single count is 2, not 3, so the outcome is successful
		// but not unanimous.
		unanimous = counter.size() == 1 
				&& counter.entrySet().iterator().next().getValue().get() == this.nodeResolves.size();
		
		// No consensus when the largest count is shared by several pairs
		Map.Entry<AddressBalancePair, AtomicInteger> greatest = null;
		boolean tie = false;
		for (Map.Entry<AddressBalancePair, AtomicInteger> entry : counter.entrySet())
		{
			// Counts 2, 3, 3 in iteration order make the first 3 the leader and clear tie, then
			// the equal 3 sets it. Counts 3, 3, 2 set tie and the 2 changes nothing. Either order
			// ends with no consensus.
			if (greatest == null || entry.getValue().get() > greatest.getValue().get())
			{
				greatest = entry;
				tie = false;
			}
			else if(entry.getValue().get() == greatest.getValue().get())
				tie = true;
		}
		if(tie)
			greatest = null;
		
		if(greatest == null)
		{
			success = false;
			addressConsensus = null;
			addressConsensusHex = null;
			balanceConsensus = null;
			// Without a winner, the size reports every result, failed ones included, not a count
			// of agreeing nodes.
			consensusSize = this.nodeResolves.size();
		}
		else
		{
			success = true;
			addressConsensusHex = greatest.getKey().address;
			// A winning pair may have a null address, meaning the majority resolved successfully
			// but returned no address.
			if(addressConsensusHex == null)
				addressConsensus = null;
			else
				addressConsensus = Utils.hexToBytes(addressConsensusHex);
			balanceConsensus = greatest.getKey().balance;
			consensusSize = greatest.getValue().get();
		}
	}
	
	public String getTagHex()
	{
		return tagHex;
	}
	
	public List<NodeResolve> getNodeResolves()
	{
		return nodeResolves;
	}
	
	
	public byte[] getAddressConsensus()
	{
		if(addressConsensus == null)
			return null;
		return Arrays.copyOf(addressConsensus, addressConsensus.length);
	}
	
	public String getAddressConsensusHex()
	{
		return addressConsensusHex;
	}
	
	public BigInteger getBalanceConsensus()
	{
		return balanceConsensus;
	}
	
	public int getConsensusSize()
	{
		return consensusSize;
	}
	
	public boolean isUnanimous()
	{
		return unanimous;
	}
	
	public boolean isSuccessful()
	{
		return success;
	}
	
	
	@Override
	public String toString()
	{
		return "tag="+tagHex+", address consensus="+addressConsensusHex+", balance consensus="+balanceConsensus+", consensus size="+consensusSize+", unanimous="+unanimous;
	}
	
	private static class AddressBalancePair
	{
		private final String address;
		private final BigInteger balance;
		
		public AddressBalancePair(String address, BigInteger balance)
		{
			this.address = address;
			// The balance is dropped when the address is null, so all address-less results fall
			// into one pair whatever balance they carried.
			this.balance = this.address == null ? null : balance;
		}
		
		@Override
		public int hashCode()
		{
			return (address == null ? 0 : address.hashCode()) + (balance == null ? 0 : balance.hashCode());
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (o instanceof AddressBalancePair)
			{
				AddressBalancePair other = (AddressBalancePair)o;
				return (address == null ? other.address == null : address.equals(other.address))
						&& (balance == null ? other.balance == null : balance.equals(other.balance));
			}
			return false;
		}
	}
}
