/*
 * Tallies per-node chain state reports and picks the height-and-weight pair reported by the most
 * nodes. Failed reports, and those with a null or zero height or weight, are ignored; the rest are
 * counted per distinct pair. A unique largest count becomes the consensus, while a tie or an empty
 * tally leaves it unsuccessful. All results are fixed in the constructor.
 */
package io.valbenia.mochimo.jmochimo.network;

import io.valbenia.mochimo.jmochimo.network.node.NodeState;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StateConsensus
{
	private static final BigInteger DEFAULT = BigInteger.ZERO;
	
	private final BigInteger heightConsensus;
	private final BigInteger weightConsensus;
	
	private final int consensusSize;
	
	private final boolean unanimous;
	
	private final List<NodeState> states;
	
	private final boolean success;
	
	
	public StateConsensus(List<NodeState> states)
	{
		this.states = Collections.unmodifiableList(new ArrayList<>(states));

		Map<NetworkState, AtomicInteger> counter = new HashMap<>();
		for(NodeState ns : this.states)
		{
			if(!ns.isSuccessful())
				continue;
			// A zero height or weight counts the same as a missing one, so such reports never
			// vote. This also keeps nulls out of NetworkState, whose hashCode and equals
			// dereference both fields.
			if(ns.getHeight() == null || ns.getHeight().equals(DEFAULT) 
					|| ns.getWeight() == null || ns.getWeight().equals(DEFAULT))
				continue;
			
			NetworkState state = new NetworkState(ns.getHeight(), ns.getWeight());
			AtomicInteger count = counter.get(state);
			if(count == null)
			{
				count = new AtomicInteger(0);
				counter.put(state, count);
			}
			count.incrementAndGet();
		}
		
		// Unanimity needs exactly one distinct state whose count equals the whole list size, so a
		// single failed or zero-valued report rules it out.
		unanimous = counter.size() == 1 
				&& counter.entrySet().iterator().next().getValue().get() == this.states.size();
		
		// No consensus when the largest count is shared by several states
		Map.Entry<NetworkState, AtomicInteger> greatest = null;
		boolean tie = false;
		for (Map.Entry<NetworkState, AtomicInteger> entry : counter.entrySet())
		{
			// This is the same strict-maximum scan as in ResolveConsensus: a later equal count
			// sets tie, and a later larger count clears it.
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
			heightConsensus = null;
			weightConsensus = null;
			// With no winner, the size is the total number of reports, not an agreeing count.
			consensusSize = this.states.size();
		}
		else
		{
			success = true;
			heightConsensus = greatest.getKey().getHeight();
			weightConsensus = greatest.getKey().getWeight();
			consensusSize = greatest.getValue().get();
		}
	}
	
	
	// Getters - START
	
	public BigInteger getHeightConsensus()
	{
		return heightConsensus;
	}
	
	public BigInteger getWeightConsensus()
	{
		return weightConsensus;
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
	
	
	// Getters - END
	
	
	private class NetworkState
	{
		private final BigInteger height;
		private final BigInteger weight;
		
		public NetworkState(BigInteger height, BigInteger weight)
		{
			this.height = height;
			this.weight = weight;
		}

		public BigInteger getHeight()
		{
			return height;
		}

		public BigInteger getWeight()
		{
			return weight;
		}
		
		@Override
		public int hashCode()
		{
			return this.height.hashCode();
		}

		// Hashed on height only; equality also requires the same weight
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (o instanceof NetworkState)
			{
				NetworkState other = (NetworkState)o;
				return this.weight.equals(other.weight) && this.height.equals(other.height);
			}
			return false;
		}
	}
}
