/*
 * Mines Trigg solutions on the thread running run, using the latest Work given through onWork or
 * push. When new work arrives, run takes the block number, minimum difficulty and a 64-byte link
 * from the trailer and seeds a Random. It then solves a chain, expands it into a haiku, checks
 * that haiku against trigg_check and builds a Solution with its max difficulty. Solutions go
 * synchronously to each registered listener. A non-empty queue abandons haiku generation so the
 * new work takes over.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 *
 * Implementation for offloading Trigg
 * computation to the local machine's CPU.
 *
 */
public class TriggCpuMiner implements Miner, WorkerUpdaterListner, Runnable {

	private static final Duration RESTART_DELAY = Duration.ofSeconds(1);

	private final Logger log;
	private final Queue<Work> queue;
	private final List<MinerListener> listeners;


	public TriggCpuMiner(Logger log) {
		this.log = log;
		this.queue = new ConcurrentLinkedQueue<>();
		this.listeners = new ArrayList<>();
	}


	@Override
	public void run() {
		try {
			Work work = Work.NO_WORK;

			byte[] bnum = new byte[BlockTrailer.BNUM_LENGTH];
			long diff = -1L;
			byte link[] = new byte[64];
			// Held in a one-element array so the anonymous function below, which can only capture
			// effectively final locals, sees each Random that new work installs.
			final Random[] random = new Random[1];
			Function<byte[], byte[]> rand = null;


			mining: while (!Thread.interrupted()) {
				try {
					Work newWork = null;
					// Only the newest queued item is kept; older ones are dropped.
					while (!queue.isEmpty()) {
						newWork = queue.poll();
					}
					if (newWork != null){
						if(newWork.equals(Work.NO_WORK)) {
							if(!work.equals(Work.NO_WORK)) {
								log.warning("'No work' signal received - Alting mining");
							}
							work = newWork;
						}else {
							work = newWork;
							log.info("Mining new work [" + work + "]");

							// These buffers are refilled only when real work arrives. They persist
							// across solutions for the same work, and NO_WORK leaves them as they
							// were.
							System.arraycopy(work.getRawBlockTrailer(), BlockTrailer.BNUM_OFFSET, bnum, 0, bnum.length);
							diff = work.getMinDiff();
							System.arraycopy(work.getRawBlockTrailer(), BlockTrailer.MERKEL_ROOT_OFFSET, link, 0, link.length);
							byte seed[] = work.getRandomSeed();
							if (seed == null || seed.length == 0) {
								random[0] = new Random();
							} else {
								random[0] = new Random(Utils.readUnsigned(seed).longValue());
							}

							// Fills the caller's array in place with bytes from the current Random
							// and returns that same array.
							rand = new Function<byte[], byte[]>() {
								@Override
								public byte[] apply(byte[] t) {
									random[0].nextBytes(t);
									return t;
								}
							};
						}
					}

					if (work.equals(Work.NO_WORK)) {
						Thread.sleep(200);
						continue;
					}

					// Find solution
					byte[] tchain = Trigg.trigg_solve(link, diff, bnum, rand);

					// Build Haiku
					String haiku = null;
					// trigg_generate is retried until it returns a haiku, with the queue checked
					// before each try.
					while (haiku == null) {
						// Give up if we have a new block to mine
						if(!queue.isEmpty()) {
							log.fine("New work waiting - Stop mining");
							continue mining;
						}

						haiku = Trigg.trigg_generate(link, tchain, diff, random[0]);
					}

					// Verify
					String checkedHaiku = Trigg.trigg_check(link, diff, bnum);
					String clean = Utils.sanitizeHaiku(haiku);
					String clean2 = Utils.sanitizeHaiku(checkedHaiku);

					// A mismatch, or a null from trigg_check, throws; the handler logs it, waits
					// RESTART_DELAY and mines the same work again.
					if (clean2 == null || !clean2.equals(clean))
						throw new Exception();

					// Build solution
					long mdiff = Trigg.maxDiff(bnum, link, diff, 255L);
					// The nonce is read from link starting at byte 32, after the Trigg calls above
					// have run on link.
					byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
					System.arraycopy(link, 32, nonce, 0, nonce.length);
					// Get last block trailer
					byte bt[] = work.getRawBlockTrailer();
					// Set new nonce (Solution)
					System.arraycopy(nonce, 0, bt, BlockTrailer.NONCE_OFFSET, nonce.length);

					// Build solution
					Solution solution = new Solution("localhost", null, 0, null, mdiff, bt, true);

					// Unlike the Peach miner, this one reports no miner name and an hps of 0.
					log.info("Found acceptable solution [" + solution + "]");
					// Listeners run on this thread under the list lock, so a slow listener delays
					// mining.
					synchronized(listeners) {
						for(MinerListener ml : listeners) {
							ml.onSolution(this, solution);
						}
					}

				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					log.severe("Error in cpu miner engine - " + Utils.formatException(e));
					log.info("Waiting " + RESTART_DELAY + " before restart");
					Thread.sleep(RESTART_DELAY.toMillis());
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.severe("Critical error in cpu miner engine - " + Utils.formatException(e));
		} finally {
			log.severe("Stopped");
		}
	}

	@Override
	public void onWork(Work work) {
		queue.add(work);
	}

	@Override
	public void push(Work work) throws Exception{
		queue.add(work);
	}

	@Override
	public boolean addListener(MinerListener listener) {
		// Returns false without adding when the listener is already registered.
		synchronized(listeners) {
			if(listeners.contains(listener))
				return false;

			return listeners.add(listener);
		}
	}

	@Override
	public boolean removeListener(MinerListener listener) {
		synchronized(listeners) {
			return listeners.remove(listener);
		}
	}

}
