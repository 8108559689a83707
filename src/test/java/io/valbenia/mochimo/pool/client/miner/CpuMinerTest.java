/*
 * Checks that the Peach and Trigg CPU miners produce trailers that their validators and
 * BlockTrailer accept, and that swapping the nonce's halves or setting its last byte breaks them.
 * mine() builds a seeded trailer, runs the miner on its own thread, feeds it work through onWork
 * and returns the trailer of the first solution. A third test checks that DatagramPusher moves on
 * to the next solution when the proxy accepts a connection but never replies.
 */
package io.valbenia.mochimo.pool.client.miner;

import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class CpuMinerTest {

	private static final Logger LOG = Logger.getLogger(CpuMinerTest.class.getName());
	/**
	 * Mining difficulty; mine() also writes it into the trailer at offset 56.
	 */
	private static final int DIFF = 6;

	@Test
	void peachSolutionPassesProxyAndTrailerChecks() throws Exception {
		// Height one above Mochimo.V24_TRIGGER_HEIGHT.
		byte[] bt = mine(new PeachCpuMiner(LOG), Mochimo.V24_TRIGGER_HEIGHT.longValue() + 1);
		// The nonce is the 32 bytes at 92..124; the first 32 bytes are passed to the check as the
		// previous hash.
		byte[] nonce = Arrays.copyOfRange(bt, 92, 124);
		byte[] phash = Arrays.copyOf(bt, 32);
		assertTrue(Peach.isValidSolution(nonce, phash, DIFF, bt));
		// The trailer's haiku must be the nonce expanded by trigg_expand2.
		assertEquals(Trigg.trigg_expand2(nonce), BlockTrailer.from(bt).getHaiku());

		// Swaps the nonce's two 16-byte halves, 92..108 and 108..124; both checks must then fail.
		swapHalves(bt);
		assertFalse(Peach.isValidSolution(Arrays.copyOfRange(bt, 92, 124), phash, DIFF, bt));
		assertNull(BlockTrailer.from(bt).getHaiku());

		// Every frame ends with a NIL slot: a word there fits no frame, whatever the hash.
		nonce[31] = 1;
		assertFalse(Peach.isValidSolution(nonce, phash, 0, bt));
	}

	@Test
	void triggSolutionPassesTriggAndTrailerChecks() throws Exception {
		// A Trigg height, far below the Peach trigger height used above.
		byte[] bt = mine(new TriggCpuMiner(LOG), 0x1234);
		byte[] bnum = Arrays.copyOfRange(bt, 32, 40);
		// The 64 bytes at 60..124 span the 9-filled bytes at 60..92 and the nonce; bnum is the
		// 8-byte height at 32..40.
		byte[] link = Arrays.copyOfRange(bt, 60, 124);
		// On success trigg_check returns the expanded haiku; on failure it returns null, as
		// asserted below.
		assertEquals(Trigg.trigg_expand2(Arrays.copyOfRange(bt, 92, 124)), Trigg.trigg_check(link, DIFF, bnum));
		assertNotNull(BlockTrailer.from(bt).getHaiku());

		swapHalves(bt);
		assertNull(Trigg.trigg_check(Arrays.copyOfRange(bt, 60, 124), DIFF, bnum));
		assertNull(BlockTrailer.from(bt).getHaiku());

		// link is a separate copy; its last byte is the nonce's last byte, so the check fails even
		// at difficulty 0, as in the Peach test.
		link[63] = 1;
		assertNull(Trigg.trigg_check(link, 0, bnum));
	}

	@Test
	void pusherGivesUpOnAProxyThatNeverAnswersAndSendsTheNext() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Bounds both accepts to 10 s, so the test fails instead of hanging.
			proxy.setSoTimeout(10_000);
			DatagramPusher pusher = new DatagramPusher("127.0.0.1", proxy.getLocalPort(), Duration.ofSeconds(1), Duration.ofMillis(300), LOG);
			Thread thread = new Thread(pusher);
			thread.start();
			try {
				Solution solution = new Solution("127.0.0.1", "rig", 0, null, DIFF, new byte[160], true);
				// Two solutions are queued; a second connection can only come after the first
				// exchange gives up.
				pusher.onSolution(null, solution);
				pusher.onSolution(null, solution);
				// The first connection never gets its HelloAck: the read times out and the second comes.
				try (Socket first = proxy.accept(); Socket second = proxy.accept()) {
					assertTrue(second.isConnected());
				}
			} finally {
				// Ends the pusher's run loop.
				thread.interrupt();
			}
		}
	}

	/** Mines a trailer (seeded, so the same every run) at DIFF and returns the solution's trailer. */
	private static byte[] mine(Miner miner, long height) throws Exception {
		// Layout: bytes 0..32 are 7, height is little-endian at 32, DIFF is a little-endian int at
		// 56, bytes 60..92 are 9, and the nonce area is left for the miner.
		byte[] raw = new byte[160];
		Arrays.fill(raw, 0, 32, (byte) 7);
		Arrays.fill(raw, 60, 92, (byte) 9);
		ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).putLong(32, height).putInt(56, DIFF);
		BlockingQueue<Solution> solutions = new ArrayBlockingQueue<>(8);
		// offer drops solutions beyond the 8 queued instead of blocking the miner's thread.
		miner.addListener((m, solution) -> solutions.offer(solution));
		Thread thread = new Thread((Runnable) miner);
		thread.start();
		try {
			((WorkerUpdaterListner) miner).onWork(new Work(raw, DIFF, new byte[] {1, 2, 3}));
			Solution solution = solutions.poll(60, TimeUnit.SECONDS);
			assertNotNull(solution);
			return solution.getBlockTrailer();
		} finally {
			thread.interrupt();
			// Waits up to 5 s for the interrupted miner thread to end.
			thread.join(5000);
		}
	}

	private static void swapHalves(byte[] bt) {
		// Example: bytes 92..107 move to 108..123 and bytes 108..123 move to 92..107.
		byte[] first = Arrays.copyOfRange(bt, 92, 108);
		System.arraycopy(bt, 108, bt, 92, 16);
		System.arraycopy(first, 0, bt, 108, 16);
	}
}
