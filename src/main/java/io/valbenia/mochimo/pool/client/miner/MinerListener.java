/*
 * Callback invoked with the miner and each solution it finds.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.pool.client.Solution;

public interface MinerListener {

	void onSolution(Miner miner, Solution solution);

}
