/*
 * Tests that corrupted exchanges are refused. A datagram with one flipped bit must fail to read,
 * and a reply whose ids differ from the request must make send throw. The second test runs the
 * server side on a daemon thread over a real loopback socket pair.
 */
package io.valbenia.mochimo.jmochimo;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

class SessionTest {

    private static final Logger LOG = Logger.getLogger(SessionTest.class.getName());

    @Test
    void datagramWithWrongCrcIsRefused() {
        Datagram hello = new Datagram();
        hello.setOperation(Operation.Hello);
        hello.setId1(1);
        byte[] raw = hello.serialize();
        // One bit of the serialized bytes is flipped, so the stored CRC no longer matches the
        // content.
        raw[200] ^= 1;
        assertThrows(IOException.class, () -> new Datagram().read(new ByteArrayInputStream(raw)));
    }

    @Test
    void replyWithOtherIdsIsRefused() throws Exception {
        Socket[] s = pair();
        Future<?> server = async(() -> {
            // The server reads the request through its own Session so that it can echo the ids.
            Datagram request = new Session(s[1], Utils.ID_SUPPLIER, LOG).receive(new Datagram());
            Datagram reply = new Datagram();
            reply.setOperation(Operation.SendBL);
            reply.setId1(request.getId1());
            // id1 is kept but the low bit of id2 is flipped, so exactly one id disagrees with what
            // the client sent.
            reply.setId2(request.getId2() ^ 1);
            s[1].getOutputStream().write(reply.serialize());
            return null;
        });
        try (Session client = new Session(s[0], Utils.ID_SUPPLIER, LOG)) {
            Datagram query = new Datagram();
            query.setOperation(Operation.SendBL);
            assertThrows(IOException.class, () -> client.send(query));
        }
        // Waiting on the future brings up any server-side exception and bounds the wait at five
        // seconds.
        server.get(5, TimeUnit.SECONDS);
        s[1].close();
    }

    /** A connected client and server socket on 127.0.0.1, with a read timeout. */
    private static Socket[] pair() throws IOException {
        // Port 0 lets the system pick a free port. The listener closes after accept, and both
        // connected sockets stay open.
        try (ServerSocket listener = new ServerSocket(0)) {
            Socket client = new Socket("127.0.0.1", listener.getLocalPort());
            Socket server = listener.accept();
            // The read timeouts keep a missing reply from hanging the test.
            client.setSoTimeout(5000);
            server.setSoTimeout(5000);
            return new Socket[]{client, server};
        }
    }

    private static <T> Future<T> async(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future);
        // A daemon thread, so a stuck server side does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return future;
    }
}
