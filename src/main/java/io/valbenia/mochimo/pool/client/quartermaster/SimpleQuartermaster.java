/*
 * Serves work from the first online pool that has some, and forwards each solution to every pool
 * whose current work it matches.
 */
package io.valbenia.mochimo.pool.client.quartermaster;

import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.RemotePool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleQuartermaster implements Quartermaster {

	private final List<RemotePool> pools;

	public SimpleQuartermaster(List<RemotePool> pools) {
		// The copy keeps later changes to the caller's list out, and getRemotePools returns this
		// same read-only view.
		this.pools = Collections.unmodifiableList(new ArrayList<>(pools));
	}

	@Override
	public Work getWork() {
		// Pools are tried in configuration order, so an earlier online pool with work wins, and
		// Work.NO_WORK comes back when none has any.
		for (RemotePool pool : pools) {
			if (pool.isOnline()) {
				Work work = pool.getWork();
				if (work != null) {
					return work;
				}
			}
		}
		return Work.NO_WORK;
	}

	@Override
	public void submit(Solution s) {
		// Online status is not checked here, and a solution matching several pools' work goes to
		// each of them.
		for (RemotePool pool : pools) {
			// a pool may not have received any work yet
			Work work = pool.getWork();
			if (work != null && work.match(s)) {
				pool.submit(s);
			}
		}
	}

	@Override
	public List<RemotePool> getRemotePools(){
		return pools;
	}
}
