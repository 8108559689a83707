/*
 * Holds one node's reported chain height and weight with the time of the report, or a failed
 * marker from the failed factory in which both values are null. Values are stored as given,
 * without checks; StateConsensus filters out null and zero values itself.
 */
package io.valbenia.mochimo.jmochimo.network.node;

import java.math.BigInteger;
import java.time.LocalDateTime;

public class NodeState
{
	private final Node node;
	
	private final BigInteger height;
	private final BigInteger weight;
	private final LocalDateTime time;
	private final boolean success;
	
	
	private NodeState(Node node, LocalDateTime time)
	{
		this.node = node;
		this.height = null;
		this.weight = null;
		this.time = time;
		this.success = false;
	}
	
	
	public NodeState(Node node, BigInteger height, BigInteger weight, LocalDateTime time)
	{
		this.node = node;
		this.height = height;
		this.weight = weight;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode()
	{
		return node;
	}
	
	public BigInteger getHeight()
	{
		return height;
	}
	
	public BigInteger getWeight()
	{
		return weight;
	}
	
	public LocalDateTime getTime()
	{
		return time;
	}
	
	public boolean isSuccessful()
	{
		return success;
	}
	
	
	public static NodeState failed(Node node, LocalDateTime time)
	{
		return new NodeState(node, time);
	}
}
