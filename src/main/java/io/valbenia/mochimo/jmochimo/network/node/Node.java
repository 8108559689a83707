/*
 * Exposes the host and port through which a node is reached.
 */
package io.valbenia.mochimo.jmochimo.network.node;

public interface Node
{
	public String getHost();
	
	public int getPort();
}
