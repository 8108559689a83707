package io.valbenia.mochimo.jmochimo;

import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.miner.DatagramPusher;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkRequest;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkResponse;
import io.valbenia.mochimo.pool.client.proxy.protocols.DatagramProxyProtocol;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest {

    private static final Logger LOG = Logger.getLogger(SessionTest.class.getName());

    @Test
    void sendBLGetsTheProxysReply() throws Exception {
        Socket[] s = pair();
        byte[] bt = new byte[160];
        bt[32] = 9;
        bt[100] = 7;
        byte[] seed = new byte[32];
        seed[0] = 3;
        Future<?> server = async(() -> {
            DatagramProxyProtocol proxy = new DatagramProxyProtocol(LOG);
            ProxyWorkRequest request = (ProxyWorkRequest) proxy.read(s[1]);
            proxy.write(new ProxyWorkResponse(request.getRequest(), bt, 5, seed), s[1]);
            return null;
        });
        try (Session client = new Session(s[0], Utils.ID_SUPPLIER, LOG)) {
            Datagram query = new Datagram();
            query.setOperation(Operation.SendBL);
            Datagram reply = client.send(query);
            assertEquals(BigInteger.valueOf(9), reply.getBlocknum());
            assertEquals(160 + 4 + 32, reply.getTransactionBufferLength());
            byte[] data = reply.getSourceAddress();
            assertArrayEquals(bt, Arrays.copyOf(data, 160));
            assertEquals(5, data[160]);
            assertEquals(3, data[164]);
        }
        server.get(5, TimeUnit.SECONDS);
        s[1].close();
    }

    @Test
    void pusherSendsFoundWithNameAndHashRate() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            Future<Datagram> server = async(() -> {
                try (Socket socket = listener.accept()) {
                    socket.setSoTimeout(5000);
                    return new Session(socket, Utils.ID_SUPPLIER, LOG).receive(new Datagram());
                }
            });
            byte[] bt = new byte[160];
            bt[32] = 9;
            DatagramPusher.push(new Solution("127.0.0.1", "miner-1", 1234L, null, 6L, bt, true), "127.0.0.1", listener.getLocalPort(), LOG);
            Datagram found = server.get(5, TimeUnit.SECONDS);
            assertEquals(Operation.Found, found.getOperation());
            assertEquals(BigInteger.valueOf(9), found.getBlocknum());
            byte[] infos = found.getWeight();
            assertEquals("miner-1", new String(infos, 0, 24, StandardCharsets.US_ASCII).trim());
            assertEquals(1234L, Utils.readLittleEndianUnsigned(infos, 24, 8).longValueExact());
            assertEquals(164, found.getTransactionBufferLength());
            assertEquals(6, found.getSourceAddress()[160]);
        }
    }

    @Test
    void datagramWithWrongCrcIsRefused() {
        Datagram hello = new Datagram();
        hello.setOperation(Operation.Hello);
        hello.setId1(1);
        byte[] raw = hello.serialize();
        raw[200] ^= 1;
        assertThrows(IOException.class, () -> new Datagram().read(new ByteArrayInputStream(raw)));
    }

    @Test
    void replyWithOtherIdsIsRefused() throws Exception {
        Socket[] s = pair();
        Future<?> server = async(() -> {
            Datagram request = new Session(s[1], Utils.ID_SUPPLIER, LOG).receive(new Datagram());
            Datagram reply = new Datagram();
            reply.setOperation(Operation.SendBL);
            reply.setId1(request.getId1());
            reply.setId2(request.getId2() ^ 1);
            s[1].getOutputStream().write(reply.serialize());
            return null;
        });
        try (Session client = new Session(s[0], Utils.ID_SUPPLIER, LOG)) {
            Datagram query = new Datagram();
            query.setOperation(Operation.SendBL);
            assertThrows(IOException.class, () -> client.send(query));
        }
        server.get(5, TimeUnit.SECONDS);
        s[1].close();
    }

    /** A connected client and server socket on 127.0.0.1, with a read timeout. */
    private static Socket[] pair() throws IOException {
        try (ServerSocket listener = new ServerSocket(0)) {
            Socket client = new Socket("127.0.0.1", listener.getLocalPort());
            Socket server = listener.accept();
            client.setSoTimeout(5000);
            server.setSoTimeout(5000);
            return new Socket[]{client, server};
        }
    }

    private static <T> Future<T> async(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future);
        thread.setDaemon(true);
        thread.start();
        return future;
    }
}
