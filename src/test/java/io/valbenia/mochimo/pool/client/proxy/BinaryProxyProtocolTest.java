/*
 * Runs a SocketProxyServer with BinaryProxyProtocol over a minimal Quartermaster whose submit
 * queues solutions for the test. exchange() connects, writes a request, half-closes and reads
 * until the server closes. An empty request returns the work (trailer, 4-byte little-endian
 * difficulty, seed), and a 164-byte trailer plus difficulty is a share. The tests check the work
 * reply, that a mined share is submitted, and that the server thread ends when stopped while
 * waiting in accept or while taking a connection.
 */
package io.valbenia.mochimo.pool.client.proxy;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.jmochimo.algo.trigg.Trigg;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.proxy.config.ImmutableSocketProxyServerConfig;
import io.valbenia.mochimo.pool.client.proxy.protocols.BinaryProxyProtocol;
import io.valbenia.mochimo.pool.client.quartermaster.Quartermaster;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class BinaryProxyProtocolTest {

	private static final long DIFF = 4;

	/**
	 * Filled by the quartermaster's submit; share() takes from it.
	 */
	private final BlockingQueue<Solution> submitted = new LinkedBlockingQueue<>();
	/**
	 * Chosen by start() and used by exchange() and serverThread().
	 */
	private int port;

	@Test
	void servesWorkAndChecksShares() throws Exception {
		Random random = new Random(11);
		byte[] root = new byte[32], seed = new byte[16];
		random.nextBytes(root);
		random.nextBytes(seed);
		Work work = new Work(BigInteger.valueOf(0x12852), DIFF, root, seed);
		SocketProxyServer server = start(work, 4, Logger.getLogger("proxy"));
		try {
			byte[] bt = work.getRawBlockTrailer();
			// 160 + 4 + 16 = 180 bytes for a 16-byte seed.
			byte[] expected = ByteBuffer.allocate(164 + seed.length).put(bt).put(Utils.toLittleEndian(DIFF, 4)).put(seed).array();
			assertArrayEquals(expected, exchange(new byte[0]));

			// Mines at DIFF.
			byte[] good = null;
			// Up to 10,000 nonces, each built from two trigg_gen halves at 0 and 16, checked
			// against DIFF with 32 zero bytes as the previous hash.
			for (int i = 0; i < 10_000 && good == null; i++) {
				byte[] nonce = new byte[32];
				Trigg.trigg_gen(nonce, 0, random);
				Trigg.trigg_gen(nonce, 16, random);
				if (Peach.isValidSolution(nonce, new byte[32], DIFF, bt)) good = nonce;
			}
			assertNotNull(good);
			share(bt, good);
		} finally {
			server.stop();
		}
	}

	@Test
	void proxyWithNoConnectionLimitServesAndStops() throws Exception {
		// Backlog 0: no limit on connections.
		SocketProxyServer server = start(Work.NO_WORK, 0, Logger.getLogger("proxy"));
		Thread thread = serverThread();
		// With NO_WORK the reply is 60 zero bytes.
		assertArrayEquals(new byte[60], exchange(new byte[0]));
		// Stopped while it waits in accept.
		server.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());

		// Stopped while it takes a connection.
		Logger log = Logger.getLogger("proxy stopped on a connection");
		// ALL, so the "Connection from" record reaches the handler below.
		log.setLevel(Level.ALL);
		SocketProxyServer[] stopping = new SocketProxyServer[1];
		log.addHandler(new Handler() {
			// Stops the server from inside its own connection handling; stopping[0] is set before
			// any connection can arrive.
			public void publish(LogRecord record) { if (record.getMessage().startsWith("Connection from")) stopping[0].stop(); }
			public void flush() { }
			public void close() { }
		});
		stopping[0] = start(Work.NO_WORK, 0, log);
		thread = serverThread();
		exchange(new byte[0]);
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	private SocketProxyServer start(Work work, int backlog, Logger log) throws Exception {
		Quartermaster quartermaster = new Quartermaster() {
			public Work getWork() { return work; }
			public void submit(Solution solution) { submitted.add(solution); }
			public List<RemotePool> getRemotePools() { return List.of(); }
		};
		// Binds and releases a free port; the server binds it later, which exchange() covers by
		// retrying ConnectException.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Host, port, backlog and a 5 s timeout.
		SocketProxyServer server = new SocketProxyServer(new ImmutableSocketProxyServerConfig("127.0.0.1", port, backlog, Duration.ofSeconds(5)),
				new BinaryProxyProtocol(log), quartermaster, LocalDateTime::now, log);
		server.start();
		return server;
	}

	private Thread serverThread() {
		// Found by name; orElseThrow fails the test if the server thread is not running.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("SocketProxyServer 127.0.0.1:" + port)).findFirst().orElseThrow();
	}

	private Solution share(byte[] bt, byte[] nonce) throws Exception {
		byte[] trailer = bt.clone();
		System.arraycopy(nonce, 0, trailer, 92, 32);
		// The trailer with the nonce at 92..124, then DIFF as 4 little-endian bytes: 164 bytes.
		exchange(ByteBuffer.allocate(164).put(trailer).put(Utils.toLittleEndian(DIFF, 4)).array());
		Solution solution = submitted.poll(5, TimeUnit.SECONDS);
		assertNotNull(solution);
		assertArrayEquals(trailer, solution.getBlockTrailer());
		return solution;
	}

	/** Retries while the server is not yet bound. */
	private byte[] exchange(byte[] request) throws Exception {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(request);
				// Half-closing marks the end of the request; readAllBytes then waits for the
				// server to close its side.
				socket.shutdownOutput();
				return socket.getInputStream().readAllBytes();
			} catch (ConnectException e) {
				if (System.nanoTime() > deadline) throw e;
				Thread.sleep(50);
			}
		}
	}
}
