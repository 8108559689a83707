/*
 * Tests the socket pool connectors as built by Quartermaster.of from Properties, each talking to a
 * loopback server run by serve(). The datagram server answers SendBL with work and records other
 * datagrams; the protobuffer server answers an empty half-closed request with an MPU and records
 * MPUS batches. The tests check how work is taken up, how solutions are encoded and sent, what
 * happens when building a pool fails, and how a pool goes offline. stop() closes the servers and
 * interrupts pool threads by name after each test.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.pool.client.Properties;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.log.LogFactory;
import io.valbenia.mochimo.pool.client.pool.RemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.ImmutableSocketPoolConfig;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.DatagramClientProtocol;
import io.valbenia.mochimo.pool.client.pool.impl.socket.protocols.SolutionRequest;
import io.valbenia.mochimo.pool.client.pool.protobuffers.PoolProtobuffer;
import io.valbenia.mochimo.pool.client.quartermaster.Quartermaster;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SocketRemotePoolTest {

    /**
     * Twelve bytes in hex, used as every pool's payout address; payout() shows how the pool sends
     * it.
     */
    private static final String TAG = "0102030405060708090a0b0c";
    private static final Logger LOG = Logger.getLogger("test");
    /**
     * Discards every log record.
     */
    private static final LogFactory LOGS = new LogFactory(record -> { });
    /**
     * Seeded and shared, so the works made depend on the order of calls.
     */
    private static final Random RANDOM = new Random(6);

    /**
     * Recorded so stop() can close every server and find every pool thread.
     */
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<String> poolIds = new ArrayList<>();

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    @AfterEach
    void stop() throws IOException {
        for (ServerSocket server : servers) server.close();
        // Quartermaster.of gives no handle on the pool threads: they are found by their names.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            for (String id : poolIds)
                if (thread.getName().endsWith(" pool " + id)) thread.interrupt();
    }

    /** A server on 127.0.0.1 that handles one connection after the other until it is closed. */
    private int serve(Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // Handler exceptions are swallowed by the loop, which then takes the next
                    // connection.
                    socket.setSoTimeout(2000);
                    handler.handle(socket);
                } catch (Exception e) {
                    // the next connection
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** Answers SendBL with the trailer, the difficulty in 160 bytes and the seed; keeps the rest. */
    private static Handler datagramServer(Work work, List<Datagram> received) {
        // Reply layout: trailer at 0..160, minimum difficulty as 160 little-endian bytes at
        // 160..320, seed from 320. The transaction buffer length is 320 plus the seed length,
        // which is 352 for a 32-byte seed.
        return socket -> {
            Datagram request = new Session(socket, Utils.ID_SUPPLIER, LOG).receive(new Datagram());
            // Found and any other non-SendBL datagram are kept and get no reply.
            if (request.getOperation() != Operation.SendBL) {
                received.add(request);
                return;
            }
            byte[] bt = work.getRawBlockTrailer();
            byte[] seed = work.getRandomSeed();
            byte[] data = new byte[2208];
            System.arraycopy(bt, 0, data, 0, 160);
            System.arraycopy(Utils.toLittleEndian(work.getMinDiff(), 160), 0, data, 160, 160);
            System.arraycopy(seed, 0, data, 320, seed.length);
            Datagram reply = new Datagram();
            reply.setOperation(Operation.SendBL);
            reply.setId1(request.getId1());
            reply.setId2(request.getId2());
            // Block number read from the trailer's 8 little-endian bytes at 32.
            reply.setBlocknum(Utils.readLittleEndianUnsigned(bt, 32, 8));
            reply.setSourceAddress(data);
            reply.setTransactionBufferLength(320 + seed.length);
            socket.getOutputStream().write(reply.serialize());
        };
    }

    /** Answers a half-closed empty request with an MPU; keeps the MPUS messages. */
    private static Handler protobufferServer(Work work, List<PoolProtobuffer.MPUS> received) {
        return socket -> {
            // readAllBytes returns only after the client half-closes; an empty request asks for
            // work, a non-empty one is an MPUS batch.
            byte[] request = socket.getInputStream().readAllBytes();
            if (request.length > 0) {
                received.add(PoolProtobuffer.MPUS.parseFrom(request));
                return;
            }
            socket.getOutputStream().write(PoolProtobuffer.MPU.newBuilder()
                    .setBlockTrailer(ByteString.copyFrom(work.getRawBlockTrailer()))
                    .setDifficulty(work.getMinDiff())
                    .setSeed(ByteString.copyFrom(work.getRandomSeed())).build().toByteArray());
        };
    }

    /**
     * Each call appends its id and rewrites pools.ids, so successive calls add pools in order. The
     * timeouts are short: work is refreshed every 50 ms and the pool counts as offline after 0.3 s
     * without an exchange.
     */
    private void pool(java.util.Properties settings, String id, String connector, int port, String heartbeat) {
        poolIds.add(id);
        settings.setProperty("pools.ids", String.join(",", poolIds));
        String key = "pool." + id + ".";
        settings.setProperty(key + "connector", connector);
        settings.setProperty(key + "socket.host", "127.0.0.1");
        settings.setProperty(key + "socket.port", Integer.toString(port));
        settings.setProperty(key + "socket.timeout.connect", "PT1S");
        settings.setProperty(key + "socket.timeout.read", "PT1S");
        settings.setProperty(key + "heartbeat", heartbeat);
        settings.setProperty(key + "work.update", "PT0.05S");
        settings.setProperty(key + "trigger.offline", "PT0.3S");
        settings.setProperty(key + "payout.address", TAG);
    }

    private static Work work(int height) {
        byte[] bt = new byte[160];
        RANDOM.nextBytes(bt);
        // The height goes little-endian at 32, where the datagram server reads the block number;
        // the minimum difficulty is 12.
        System.arraycopy(Utils.toLittleEndian(height, 8), 0, bt, 32, 8);
        byte[] seed = new byte[32];
        RANDOM.nextBytes(seed);
        return new Work(bt, 12, seed);
    }

    /** The work's trailer with a nonce of its own. */
    private static Solution solution(Work work, int nonce) {
        byte[] bt = work.getRawBlockTrailer();
        // Nonce as 4 little-endian bytes at 92..96; the solution's difficulty of 20 is what the
        // pool forwards.
        System.arraycopy(Utils.toLittleEndian(nonce, 4), 0, bt, 92, 4);
        return new Solution("127.0.0.1", "rig", 1000, null, 20, bt, true);
    }

    /** The tag payout address as the pool sends it: 2208 bytes holding only the tag. */
    private static byte[] payout() {
        byte[] address = new byte[2208];
        // The tag occupies the last 12 bytes, 2196..2208.
        System.arraycopy(Utils.hexToBytes(TAG), 0, address, 2196, 12);
        return address;
    }

    /**
     * Polls every 10 ms and fails after 5 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    void datagramPoolPullsWorkAndSendsFound() throws Exception {
        Work work = work(0x12852);
        List<Datagram> found = new CopyOnWriteArrayList<>();
        java.util.Properties settings = new java.util.Properties();
        int port = serve(datagramServer(work, found));
        pool(settings, "d", "datagram", port, "PT0.05S");
        Quartermaster quartermaster = Quartermaster.of(new Properties(settings), LOGS);

        // The pool must fetch the server's work before a solution for it can be accepted.
        await(() -> quartermaster.getWork().equals(work));
        Solution solution = solution(work, 7);
        // A solution for another work, handed straight to the pool, is dropped.
        quartermaster.getRemotePools().get(0).submit(solution(work(5), 7));
        quartermaster.submit(solution);
        await(() -> !found.isEmpty());

        Datagram share = found.get(0);
        assertEquals(Operation.Found, share.getOperation());
        assertEquals(BigInteger.valueOf(0x12852), share.getBlocknum());
        assertArrayEquals(solution.getBlockTrailer(), Arrays.copyOf(share.getSourceAddress(), 160));
        // Found source address: the trailer, then the solution's difficulty (20) as 4
        // little-endian bytes at 160.
        assertEquals(20, Utils.readLittleEndianUnsigned(share.getSourceAddress(), 160, 4).intValue());
        assertArrayEquals(payout(), share.getDestinationAddress());
        // The pool's statistics are keyed by solution id.
        assertTrue(quartermaster.getRemotePools().get(0).getStatistics(new HashMap<>()).containsKey(solution.getId()));

        // The protocol sends to the host and port its caller gives, not to the configured ones.
        java.util.Properties elsewhere = new java.util.Properties();
        pool(elsewhere, "elsewhere", "datagram", 1, "PT1S");
        new DatagramClientProtocol(LOG).sendSolutions("127.0.0.1", port, ImmutableSocketPoolConfig.of("elsewhere", new Properties(elsewhere)),
                payout(), List.of(new SolutionRequest(solution)));
        // The second Found, sent by the protocol call above, reaches the same server.
        await(() -> found.size() == 2);
    }

    @Test
    void aPoolThatFailsToBuildLeavesNoPoolRunning() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        pool(settings, "first", "datagram", serve(datagramServer(work(1), new ArrayList<>())), "PT1S");
        // Building this second pool, with connector udp, throws; the first pool, built before it,
        // must not leave its thread running.
        pool(settings, "second", "udp", 1, "PT1S");
        assertThrows(RuntimeException.class, () -> Quartermaster.of(new Properties(settings), LOGS));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("datagram pool first")));
    }

    @Test
    void protobufferPoolBatchesSolutionsAndGoesOffline() throws Exception {
        Work first = work(100);
        Work second = work(200);
        List<PoolProtobuffer.MPUS> received = new CopyOnWriteArrayList<>();
        java.util.Properties settings = new java.util.Properties();
        // A long heartbeat, so that all 121 solutions are queued before it sends them.
        pool(settings, "p1", "protobuffer", serve(protobufferServer(first, received)), "PT1S");
        // Short heartbeat; its work becomes the quartermaster's work once p1 goes offline.
        pool(settings, "p2", "protobuffer", serve(protobufferServer(second, new ArrayList<>())), "PT0.05S");
        List<String> logs = new CopyOnWriteArrayList<>();
        Quartermaster quartermaster = Quartermaster.of(new Properties(settings), new LogFactory(record -> logs.add(record.getMessage())));
        RemotePool firstPool = quartermaster.getRemotePools().get(0);

        await(() -> quartermaster.getWork().equals(first) && quartermaster.getRemotePools().get(1).getWork().equals(second));
        for (int i = 0; i < 121; i++)
            quartermaster.submit(solution(first, i));
        await(() -> received.size() == 2);

        assertEquals(120, received.get(0).getMpusCount());
        assertEquals(1, received.get(1).getMpusCount());
        // Each batch carries the payout address in its 2208-byte form.
        assertArrayEquals(payout(), received.get(1).getPayoutAddress().toByteArray());
        PoolProtobuffer.MPU last = received.get(1).getMpus(0);
        assertArrayEquals(solution(first, 120).getBlockTrailer(), last.getBlockTrailer().toByteArray());
        assertEquals(20, last.getDifficulty());

        // With p1's server gone, no exchange succeeds; after trigger.offline (0.3 s) p1 is offline
        // and the quartermaster switches to p2's work.
        servers.get(0).close();
        await(() -> quartermaster.getWork().equals(second));
        assertFalse(firstPool.isOnline());
        assertTrue(logs.contains("Pool is offline - No exchange since PT0.3S"), logs.toString());
    }
}
