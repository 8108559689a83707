/*
 * Runs the whole client through PoolClient.main against a DATAGRAM pool server on loopback, then
 * acts as an outside miner and as an HTTP API user. The server thread takes one datagram per
 * connection: Found datagrams go into a queue the test polls, and any other request gets a SendBL
 * reply that carries work only once hasWork is set. The test checks that the proxy repacks that
 * work, that the CPU miner's Peach solution reaches the pool, and that login, statistics and
 * logout behave as expected.
 */
package io.valbenia.mochimo.pool.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class PoolClientTest {

	private static final Logger LOG = Logger.getLogger(PoolClientTest.class.getName());
	/**
	 * Difficulty handed to the client in the work; the mined solution is later checked against it.
	 */
	private static final int DIFF = 10;
	/**
	 * Written into the trailer's 8 little-endian bytes at offset 32 and into the reply's block
	 * number, so the proxy's reply can be recognised by it.
	 */
	private static final long HEIGHT = 7;

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	/**
	 * Base URL of the HTTP API, set inside the test before call() is used.
	 */
	private String api;

	/**
	 * PoolClient.main on the repo's pool-client.properties, with one DATAGRAM pool pointed at a
	 * server here, one Peach CPU miner, the DATAGRAM proxy and the HTTP API on free ports.
	 */
	@Test
	void startMinesForThePoolAndServesProxyAndApi(@TempDir Path dir) throws Exception {
		// Seeded, so the trailer and seed are the same on every run.
		Random random = new Random(1);
		byte[] bt = new byte[160];
		random.nextBytes(bt);
		// Clears bytes 32..39 and sets byte 32, so the little-endian value at offset 32 reads as
		// HEIGHT (7).
		Arrays.fill(bt, 32, 40, (byte) 0);
		bt[32] = (byte) HEIGHT;
		byte[] seed = new byte[32];
		random.nextBytes(seed);
		// Shared with the server thread; while false, SendBL replies carry no work and block
		// number 0.
		AtomicBoolean hasWork = new AtomicBoolean();
		BlockingQueue<Datagram> found = new LinkedBlockingQueue<>();

		try (ServerSocket pool = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			Thread server = new Thread(() -> {
				while (!pool.isClosed()) {
					try (Socket socket = pool.accept()) {
						socket.setSoTimeout(5000);
						// Each connection carries exactly one datagram; the socket closes when the
						// try block ends.
						Datagram request = new Session(socket, Utils.ID_SUPPLIER, LOG).receive(new Datagram());
						if (request.getOperation() == Operation.Found) {
							// A Found gets no reply; continue still closes the socket through the
							// try-with-resources.
							found.add(request);
							continue;
						}
						Datagram reply = new Datagram();
						reply.setOperation(Operation.SendBL);
						reply.setId1(request.getId1());
						reply.setId2(request.getId2());
						if (hasWork.get()) {
							// trailer, difficulty in 160 bytes little-endian, seed
							byte[] data = new byte[2208];
							System.arraycopy(bt, 0, data, 0, 160);
							data[160] = DIFF;
							System.arraycopy(seed, 0, data, 320, 32);
							reply.setBlocknum(BigInteger.valueOf(HEIGHT));
							reply.setSourceAddress(data);
							reply.setTransactionBufferLength(352);
						}
						socket.getOutputStream().write(reply.serialize());
					} catch (IOException e) {
						LOG.fine("Test pool: " + e);
					}
				}
			});
			// Daemon, so the accept loop cannot keep the JVM alive; closing pool at the end of the
			// try makes accept throw and isClosed end the loop.
			server.setDaemon(true);
			server.start();

			java.util.Properties settings = new java.util.Properties();
			// Starts from the repository's own settings file, relative to the working directory,
			// and overrides only what the test needs.
			try (Reader reader = Files.newBufferedReader(Path.of("pool-client.properties"))) {
				settings.load(reader);
			}
			int proxyPort = freePort();
			int httpPort = freePort();
			settings.setProperty("pools.ids", "datagram");
			settings.setProperty("pool.datagram.socket.port", String.valueOf(pool.getLocalPort()));
			// Short work-update and heartbeat periods, so the client picks up the work soon after
			// hasWork flips.
			settings.setProperty("pool.datagram.work.update", "PT0.2S");
			settings.setProperty("pool.datagram.heartbeat", "PT0.2S");
			settings.setProperty("proxy.socket.port", String.valueOf(proxyPort));
			settings.setProperty("proxy.socket.protocol", "datagram");
			settings.setProperty("miner.cpu.threads", "1");
			settings.setProperty("miner.cpu.algorithm", "PEACH");
			settings.setProperty("http.port", String.valueOf(httpPort));
			settings.setProperty("http.accounts", "admin:changeme");
			Path file = dir.resolve("pool-client.properties");
			try (Writer writer = Files.newBufferedWriter(file)) {
				settings.store(writer, null);
			}
			api = "http://127.0.0.1:" + httpPort;

			// The test carries on after this call, so main must start its services and then
			// return.
			PoolClient.main(new String[] {file.toString()});

			// An outside miner's SendBL through the proxy: block number 0 while there is no work...
			Datagram none = await(() -> sendBL(proxyPort), r -> true);
			assertEquals(BigInteger.ZERO, none.getBlocknum());

			// ...then the pool's work: trailer, 4-byte difficulty and seed.
			hasWork.set(true);
			Datagram work = await(() -> sendBL(proxyPort), r -> r.getBlocknum().longValue() == HEIGHT);
			// The proxy shrinks the difficulty to 4 bytes: 160 + 4 + 32 = 196, with the seed at
			// 164.
			assertEquals(160 + 4 + 32, work.getTransactionBufferLength());
			byte[] data = work.getSourceAddress();
			assertArrayEquals(bt, Arrays.copyOf(data, 160));
			assertArrayEquals(Utils.toLittleEndian(DIFF, 4), Arrays.copyOfRange(data, 160, 164));
			assertArrayEquals(seed, Arrays.copyOfRange(data, 164, 196));

			// The CPU miner's solution reaches the pool through pusher, proxy and pool connector.
			Datagram share = found.poll(60, TimeUnit.SECONDS);
			assertNotNull(share, "no Found datagram");
			byte[] solved = Arrays.copyOf(share.getSourceAddress(), 160);
			// Only the nonce at 92..124 may differ; the first 32 bytes act as the previous hash
			// for the Peach check.
			assertArrayEquals(Arrays.copyOf(bt, 92), Arrays.copyOf(solved, 92));
			assertTrue(Peach.isValidSolution(Arrays.copyOfRange(solved, 92, 124), Arrays.copyOf(bt, 32), DIFF, solved));

			assertEquals(401, call("POST", "/auth", null, "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
			HttpResponse<String> auth = call("POST", "/auth", null, "{\"username\":\"admin\",\"password\":\"changeme\"}");
			assertEquals(200, auth.statusCode());
			String token = JsonParser.parseString(auth.body()).getAsJsonObject().get("token").getAsString();

			// Shares show after the pool's next statistics tick (every 10 s).
			JsonObject stats = await(() -> {
				HttpResponse<String> r = call("GET", "/statistics", token, null);
				assertEquals(200, r.statusCode());
				return JsonParser.parseString(r.body()).getAsJsonArray().get(0).getAsJsonObject();
			}, s -> s.getAsJsonArray("miners").size() > 0);
			assertEquals("datagram", stats.get("pool").getAsString());
			JsonArray miners = stats.getAsJsonArray("miners");
			assertEquals(1, miners.size());
			JsonObject miner = miners.get(0).getAsJsonObject();
			// The id joins the pusher's host with the miner's name.
			assertEquals("127.0.0.1/peach miner 1", miner.get("id").getAsString());
			assertTrue(miner.getAsJsonObject("shares").get("1").getAsDouble() > 0);

			assertEquals(200, call("POST", "/logout", token, "").statusCode());
			// After logout the same token is rejected.
			assertEquals(401, call("GET", "/statistics", token, null).statusCode());
		}
	}

	private static Datagram sendBL(int port) throws IOException {
		// Opens a fresh session for each query, with 5 s connect and read timeouts, and returns
		// the reply datagram.
		try (Session session = new Session("127.0.0.1", port, Utils.ID_SUPPLIER, LOG)) {
			session.connect(Duration.ofSeconds(5), Duration.ofSeconds(5));
			Datagram query = new Datagram();
			query.setOperation(Operation.SendBL);
			return session.send(query);
		}
	}

	private HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
		// A null body is sent as no body; a token adds a Bearer Authorization header.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api + path)).timeout(Duration.ofSeconds(10))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (token != null)
			request.header("Authorization", "Bearer " + token);
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Like Callable, for await's polled calls that may throw.
	 */
	interface Call<T> {
		T call() throws Exception;
	}

	/** Calls every 2 s until the result passes, for at most 40 s; failures in between are retried. */
	private static <T> T await(Call<T> call, Predicate<T> done) throws Exception {
		// Example: with a 40 s deadline and a 2 s sleep there are about 21 attempts. An exception
		// or AssertionError is rethrown only once the deadline has passed. A result that fails the
		// predicate ends in fail("timed out").
		long deadline = System.currentTimeMillis() + 40_000;
		while (true) {
			try {
				T result = call.call();
				if (done.test(result))
					return result;
			} catch (Exception | AssertionError e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
			}
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			Thread.sleep(2000);
		}
	}

	private static int freePort() throws IOException {
		// The port is free only when checked; another process could take it before the client
		// binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
