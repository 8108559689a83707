/*
 * Sends mining solutions to a pool server as Found datagrams, opening a new session for each one.
 * Miners call onSolution, which only enqueues, so mining threads never wait on the network. run,
 * on its own thread, drains the queue and calls push. push packs the miner name and hash rate into
 * the weight, and the block trailer plus max difficulty into the source address buffer.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Solution;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class DatagramPusher implements Runnable, MinerListener {

	private static final Duration RESTART_DELAY = Duration.ofSeconds(1);

	private final String host;
	private final int port;
	private final Duration socketConnectTimeout;
	private final Duration socketReadTimeout;
	private final Logger log;

	/**
	 * Unbounded, so onSolution never blocks the miner thread that calls it.
	 */
	private final BlockingQueue<Solution> queue;


	public DatagramPusher(String host, int port, Duration socketConnectTimeout, Duration socketReadTimeout, Logger log) {
		this.queue = new LinkedBlockingQueue<>();
		this.host = host;
		this.port = port;
		this.socketConnectTimeout = socketConnectTimeout;
		this.socketReadTimeout = socketReadTimeout;
		this.log = log;
	}



	@Override
	public void run() {
		try {
			while (!Thread.interrupted()) {
				try {
					// The one-second timeout lets the loop recheck the interrupt flag even when no
					// solutions arrive.
					Solution solution = queue.poll(1000L, TimeUnit.MILLISECONDS);
					if (solution == null)
						continue;

					push(solution, this.host, this.port, this.socketConnectTimeout, this.socketReadTimeout, log);

				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					// A solution whose push throws is dropped, not re-queued; the thread waits
					// RESTART_DELAY and then takes the next one.
					log.severe("Error in work updater  engine - " + Utils.formatException(e));
					log.info("Waiting " + RESTART_DELAY + " before restart");
					Thread.sleep(RESTART_DELAY.toMillis());
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.severe("Critical error in work updater engine - " + Utils.formatException(e));
		} finally {
			log.severe("Stopped");
		}
	}

	@Override
	public void onSolution(Miner miner, Solution solution) {
		queue.add(solution);
	}



	public static void push(Solution solution, String host, int port, Duration socketConnectTimeout, Duration socketReadTimeout, Logger log) throws IOException, Exception{
		Datagram share = new Datagram();
		share.setOperation(Operation.Found);
		share.setBlocknum(solution.getHeight());

		// Set Datagram Weight
		byte[] infos = new byte[32];

		// Bytes 0–23 hold the name as US-ASCII, cut to 24 characters and zero-padded; bytes 24–31
		// hold hps little-endian. For the name "rig-01", bytes 0–5 are the name and bytes 6–23
		// stay zero.
		String name = solution.getName();
		if(name != null) {
			if(name.length() > 24) {
				name = name.substring(0, 24);
			}
			byte ascii[] = name.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(ascii, 0, infos, 0, ascii.length);
		}

		System.arraycopy(Utils.toLittleEndian(solution.getHps(), 8), 0, infos, 24, 8);
		share.setWeight(new BigInteger(Utils.toLittleEndian(infos)));

		// Build the whole block data to push to the server
		byte[] data = new byte[2208];

		// Copy BT2 and MaxDiff into the byte array
		byte bt[] = solution.getBlockTrailer();
		// The trailer and the 4-byte max difficulty must fit in 2208 bytes or arraycopy throws.
		// The rest stays zero, and the transaction buffer length covers only the used part.
		System.arraycopy(bt, 0, data, 0, bt.length);
		byte diff[] = Utils.toLittleEndian(solution.getMaxDiff(), 4);
		System.arraycopy(diff, 0, data, bt.length, diff.length);

		// Push the work to the server
		share.setSourceAddress(data);
		share.setTransactionBufferLength(bt.length + diff.length);



		// try-with-resources closes the session after the send, and on failure too.
		try(Session session = new Session(host, port, Utils.ID_SUPPLIER, log)) {
			session.connect(socketConnectTimeout, socketReadTimeout);
			session.send(share, true);
		}
	}
}
