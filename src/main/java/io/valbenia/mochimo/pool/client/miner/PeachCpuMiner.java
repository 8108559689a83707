/*
 * Mines Peach solutions on the thread running run, using the latest Work it has been given. onWork
 * and push only enqueue. Each pass, run drains the queue and keeps just the newest entry. It then
 * either idles on NO_WORK or tries random nonces until one passes Peach.isValidSolution. Each
 * solution, with its max difficulty and a measured hash rate, goes synchronously to every
 * registered listener. New work arriving mid-search abandons the current attempt.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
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
import java.util.logging.Logger;

public class PeachCpuMiner implements Miner, WorkerUpdaterListner, Runnable {

	private static final Duration RESTART_DELAY = Duration.ofSeconds(1);

	private final Logger log;
	/**
	 * Lock-free, so any thread can hand in work while run polls it.
	 */
	private final Queue<Work> queue;
	/**
	 * Guarded by locking on the list itself; listeners run on the mining thread while that lock is
	 * held.
	 */
	private final List<MinerListener> listeners;


	public PeachCpuMiner(Logger log) {
		this.log = log;
		this.queue = new ConcurrentLinkedQueue<>();
		this.listeners = new ArrayList<>();
	}


	@Override
	public void run() {
		try {
			Work work = Work.NO_WORK;

			byte[] phash = new byte[32];
			byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
			Random random = null;

			long start = System.currentTimeMillis();
			double count = 0;// number of haikus for avg HPS calculation
			long hps = 0L;
			mining: while (!Thread.interrupted()) {
				try {
					Work newWork = null;
					// Only the last queued item counts; earlier ones are discarded unread.
					while (!queue.isEmpty()) {
						newWork = queue.poll();
					}
					if (newWork != null) {
						if(newWork.equals(Work.NO_WORK)) {
							if(!work.equals(Work.NO_WORK)) {
								log.warning("'No work' signal received - Alting mining");
							}
							work = newWork;
						}else {
							work = newWork;
							log.info("Mining new work [" + work + "]");
							// A non-empty seed makes the nonce sequence repeatable for the same
							// work; otherwise an unseeded Random is used. random is set whenever
							// real work is taken, so it is never null below.
							byte[] seed = work.getRandomSeed();
							if(seed == null || seed.length == 0) {
								random = new Random();
							}else {
								random = new Random(Utils.readUnsigned(seed).longValue());
							}
						}
					}

					if (work.equals(Work.NO_WORK)) {
						Thread.sleep(200);
						continue;
					}

					// phash takes the first 32 bytes of the trailer, while bt is a full-length
					// copy whose nonce field is overwritten on every attempt.
					System.arraycopy(work.getRawBlockTrailer(), 0, phash, 0, phash.length);

					// Create a BT2 without the Nonce and Solution
					// to be used to find the correct difficulty
					byte[] bt = new byte[BlockTrailer.LENGTH];
					System.arraycopy(work.getRawBlockTrailer(), 0, bt, 0, bt.length);

					String haiku = null;
					while (haiku == null) {
						// Create the nonce with the
						// Haiku we need
						Trigg.trigg_gen(nonce, 0, random);
						Trigg.trigg_gen(nonce, 16, random);

						// Copy the Generated Nonce (solution) into the BT2
						System.arraycopy(nonce, 0, bt, BlockTrailer.NONCE_OFFSET, nonce.length);

						// Checked on every attempt so a new job is picked up at once; the outer
						// loop then drains the queue and switches to it.
						if(!queue.isEmpty()) {
							log.fine("New work waiting - Stop mining");
							continue mining;
						}
						// Verify solution
						if (Peach.isValidSolution(nonce, phash, work.getMinDiff(), bt)) {
							// Build Haiku that represents the valid
							// solution needed by the miner
							haiku = Trigg.trigg_expand2(nonce);
						}

						// count includes failed attempts, so hps is attempts per second: 900000
						// attempts over 30.0 seconds give 30000. Until the first 30-second window
						// ends, hps stays 0.
						count++;// increment haiku count for avg
						// Display Mining information every n
						// seconds
						double elapsed = (System.currentTimeMillis() - start) / 1000.0;
						if (elapsed > 30) {
							hps = (long) (count / elapsed);
							log.fine(hps + " Haikus/sec");
							count = 0;
							start = System.currentTimeMillis();
						}
					}
					// Calculate the difficulty using the new BT2
					// with included solution
					long maxDiff = Peach.maxDiff(nonce, phash, bt, work.getMinDiff(), 255L);

					Solution solution = new Solution("localhost", Thread.currentThread().getName(), hps,null, maxDiff, bt, true);

					log.info("Found acceptable solution [" + solution + "]");
					synchronized(listeners) {
						for(MinerListener ml : listeners) {
							ml.onSolution(this, solution);
						}
					}

					// Reset counter
					count = 0;
					// The rate window restarts after each solution, so if solutions come faster
					// than every 30 seconds the reported hps keeps its previous value.
					start = System.currentTimeMillis();

				} catch (InterruptedException e) {
					// Rethrown so the outer handler restores the interrupt flag and stops; other
					// errors keep the current work and retry after RESTART_DELAY.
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
		synchronized(listeners) {
			// A listener already registered is rejected with false, so it never receives a
			// solution twice.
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
