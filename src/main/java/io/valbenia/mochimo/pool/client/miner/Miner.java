/*
 * Contract for a miner that takes work and reports solutions to registered listeners.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.pool.client.Work;

public interface Miner {

	void push(Work work) throws Exception;

	boolean addListener(MinerListener listener);
	boolean removeListener(MinerListener listener);


}
