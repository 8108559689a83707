/*
 * Runs a WebSocketRemotePool against a local WebSocketServer that sends one 64-byte work frame on
 * open and queues every binary frame it receives. The test checks the work decoded from that
 * frame, the layout of a solution frame, that a repeated nonce is dropped, and that the pool
 * thread ends when it is interrupted during a solution with a changed trailer. The logger's
 * handler interrupts the thread that logs "Discarding outdated", which ties the interrupt to the
 * solution path.
 */
package io.valbenia.mochimo.pool.client.pool.impl.websocket;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Properties;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.impl.websocket.config.ImmutableWebSocketPoolConfig;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class WebSocketRemotePoolTest {

	@Test
	void solutionIsSentOnceAsOneFrame() throws Exception {
		long height = 0x12852, diff = 5;
		byte[] root = new byte[32], seed = new byte[16], payout = new byte[2208];
		Random random = new Random(7);
		random.nextBytes(root);
		random.nextBytes(seed);
		random.nextBytes(payout);
		BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();
		CountDownLatch started = new CountDownLatch(1);
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onStart() { started.countDown(); }
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
				// Big-endian, the ByteBuffer default: height (8), difficulty (8), root (32), seed
				// (16) = 64 bytes; flip readies the buffer for sending.
				conn.send(ByteBuffer.allocate(64).putLong(height).putLong(diff).put(root).put(seed).flip());
			}
			public void onMessage(org.java_websocket.WebSocket conn, ByteBuffer frame) { frames.add(frame); }
			public void onMessage(org.java_websocket.WebSocket conn, String message) { }
			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) { }
			public void onError(org.java_websocket.WebSocket conn, Exception e) { }
		};
		// Left running: a closed socket sets the pool reconnecting for good.
		server.setDaemon(true);
		server.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));

		java.util.Properties settings = new java.util.Properties();
		// Pool id ws, so its keys live under pool.ws.; the long offline trigger keeps the pool
		// online for the whole test.
		settings.setProperty("pool.ws.ws.uri", "ws://127.0.0.1:" + server.getPort());
		settings.setProperty("pool.ws.trigger.offline", "PT10S");
		// The random 2208-byte payout is given in hex and must come back unchanged in each frame.
		settings.setProperty("pool.ws.payout.address", Utils.bytesToHex(payout));
		Logger log = Logger.getLogger("ws");
		// Interrupted while it handles a solution rather than while it waits for work.
		log.addHandler(new Handler() {
			public void publish(LogRecord record) { if (record.getMessage().startsWith("Discarding outdated")) Thread.currentThread().interrupt(); }
			public void flush() { }
			public void close() { }
		});
		WebSocketRemotePool pool = new WebSocketRemotePool(ImmutableWebSocketPoolConfig.of("ws", new Properties(settings)), log);
		Thread thread = new Thread(pool);
		thread.setDaemon(true);
		thread.start();
		try {
			// The pool sleeps 2 s after connecting before reading work.
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
			while (pool.getWork().equals(Work.NO_WORK) && System.nanoTime() < deadline) Thread.sleep(50);
			Work work = pool.getWork();
			// The pool's Work must equal one built directly from the same height, difficulty, root
			// and seed.
			assertEquals(new Work(BigInteger.valueOf(height), diff, root, seed), work);

			byte[] bt = work.getRawBlockTrailer();
			// A nonce of all 3s at 92..124.
			Arrays.fill(bt, 92, 124, (byte) 3);
			pool.submit(new Solution("a", null, 0, null, 9, bt, true));
			ByteBuffer frame = frames.poll(10, TimeUnit.SECONDS);
			assertNotNull(frame);
			// 2384 = 8 height + 8 difficulty + 160 trailer + 2208 payout; the difficulty field is
			// the solution's 9, not the work's 5.
			assertEquals(2384, frame.remaining());
			assertEquals(height, frame.getLong());
			assertEquals(9, frame.getLong());
			assertArrayEquals(bt, read(frame, 160));
			assertArrayEquals(payout, read(frame, 2208));

			// The same nonce again is dropped: the next frame is the solution queued after it.
			pool.submit(new Solution("b", null, 0, null, 9, bt, true));
			byte[] other = work.getRawBlockTrailer();
			Arrays.fill(other, 92, 124, (byte) 4);
			pool.submit(new Solution("c", null, 0, null, 6, other, true));
			frame = frames.poll(10, TimeUnit.SECONDS);
			assertNotNull(frame);
			// Position 16 skips height and difficulty.
			assertArrayEquals(other, read(frame.position(16), 160));

			// Byte 32 is the low byte of the trailer's height, so the trailer no longer matches
			// the work; byte 92 changes the nonce so it is not dropped as a repeat.
			other[32] ^= 1;
			other[92] ^= 1;
			pool.submit(new Solution("d", null, 0, null, 6, other, true));
			thread.join(5000);
			// The interrupt set by the log handler must end the pool's run within 5 s.
			assertFalse(thread.isAlive());
		} finally {
			thread.interrupt();
		}
	}

	private static byte[] read(ByteBuffer buffer, int length) {
		byte[] bytes = new byte[length];
		// Reads from the buffer's current position and advances it by length.
		buffer.get(bytes);
		return bytes;
	}
}
