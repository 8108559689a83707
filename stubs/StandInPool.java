// A stand-in for remote mining pools: it serves one work on the client's three pool connectors
// (DATAGRAM, PROTOBUFFER, WEBSOCKET) and checks each solution sent back with Peach.
// java -cp "target/classes:$(cat target/classpath.txt)" stubs/StandInPool.java <datagram port> <protobuffer port> <websocket port> <share difficulty>

import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Mochimo;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.protobuffers.PoolProtobuffer;

import com.google.protobuf.ByteString;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * The work is built once at start-up from a random merkel root and seed at the height just past
 * the V24 trigger, and it never changes, so every request on every connector gets the same work.
 * Solutions get no reply: check only prints whether the trailer passes Peach at the fixed
 * difficulty, whatever max difficulty the client reports. DATAGRAM and PROTOBUFFER each run one
 * accept loop on its own thread and serve one connection at a time with a ten-second read timeout,
 * and errors are printed while the loop goes on.
 */
public class StandInPool {

    interface Handler {
        void handle(Socket socket) throws Exception;
    }

    static BigInteger height;
    static long difficulty;
    static byte[] merkelRoot = new byte[32];
    static byte[] seed = new byte[32];
    static byte[] trailer;

    public static void main(String[] args) throws Exception {
        difficulty = Long.parseLong(args[3]);

        // One work for all three connectors: the trailer holds only the height and merkel root.
        SecureRandom random = new SecureRandom();
        random.nextBytes(merkelRoot);
        random.nextBytes(seed);
        height = Mochimo.V24_TRIGGER_HEIGHT.add(BigInteger.ONE);
        Work work = new Work(height, difficulty, merkelRoot, seed);
        trailer = work.getRawBlockTrailer();
        InetAddress host = InetAddress.getLoopbackAddress();
        Logger log = Logger.getLogger("StandInPool");

        serve("DATAGRAM", new ServerSocket(Integer.parseInt(args[0]), 50, host), socket -> {
            try (Session session = new Session(socket, Utils.ID_SUPPLIER, log)) {
                Datagram request = session.receive(new Datagram());
                if (request.getOperation() == Operation.SendBL) {
                    // The trailer, the difficulty in 160 bytes little-endian, then the seed.
                    byte[] data = new byte[2208];
                    System.arraycopy(trailer, 0, data, 0, 160);
                    System.arraycopy(Utils.toLittleEndian(difficulty, 160), 0, data, 160, 160);
                    System.arraycopy(seed, 0, data, 320, seed.length);
                    Datagram reply = new Datagram();
                    reply.setOperation(Operation.SendBL);
                    reply.setId1(request.getId1());
                    reply.setId2(request.getId2());
                    reply.setBlocknum(height);
                    reply.setSourceAddress(data);
                    reply.setTransactionBufferLength(320 + seed.length);
                    socket.getOutputStream().write(reply.serialize());
                } else if (request.getOperation() == Operation.Found) {
                    // The trailer, then the max difficulty in 4 bytes little-endian.
                    byte[] data = request.getSourceAddress();
                    check("DATAGRAM", Arrays.copyOf(data, 160), Utils.readLittleEndianUnsigned(data, 160, 4).longValue());
                }
            }
        });

        serve("PROTOBUFFER", new ServerSocket(Integer.parseInt(args[1]), 50, host), socket -> {
            try (socket) {
                // A message ends when the client closes its side: an empty one asks for work.
                byte[] message = socket.getInputStream().readAllBytes();
                if (message.length == 0) {
                    PoolProtobuffer.MPU mpu = PoolProtobuffer.MPU.newBuilder()
                            .setBlockTrailer(ByteString.copyFrom(trailer))
                            .setDifficulty(difficulty)
                            .setSeed(ByteString.copyFrom(seed))
                            .build();
                    socket.getOutputStream().write(mpu.toByteArray());
                } else {
                    for (PoolProtobuffer.MPU mpu : PoolProtobuffer.MPUS.parseFrom(message).getMpusList())
                        check("PROTOBUFFER", mpu.getBlockTrailer().toByteArray(), mpu.getDifficulty());
                }
            }
        });

        WebSocketServer webSocketServer = new WebSocketServer(new InetSocketAddress(host, Integer.parseInt(args[2]))) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // Height 8 bytes, difficulty 8, merkel root 32, then the seed.
                ByteBuffer message = ByteBuffer.allocate(48 + seed.length);
                message.putLong(height.longValueExact()).putLong(difficulty).put(merkelRoot).put(seed).flip();
                conn.send(message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                // Height 8 bytes, max difficulty 8, the trailer 160, the payout address 2208.
                message.getLong();
                long maxDiff = message.getLong();
                byte[] bt = new byte[160];
                message.get(bt);
                check("WEBSOCKET", bt, maxDiff);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {}

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

            @Override
            public void onError(WebSocket conn, Exception e) {
                System.err.println("WEBSOCKET " + Utils.formatException(e));
            }

            @Override
            public void onStart() {}
        };
        webSocketServer.setReuseAddr(true);
        webSocketServer.start();

        System.out.println("Stand-in pool: work " + work + " on 127.0.0.1, DATAGRAM port " + args[0]
                + ", PROTOBUFFER port " + args[1] + ", WEBSOCKET port " + args[2]);
    }

    static void serve(String connector, ServerSocket server, Handler handler) {
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    socket.setSoTimeout(10000);
                    handler.handle(socket);
                } catch (Exception e) {
                    System.err.println(connector + " " + Utils.formatException(e));
                }
            }
        }, connector).start();
    }

    static synchronized void check(String connector, byte[] bt, long maxDiff) {
        boolean holds = Peach.isValidSolution(Arrays.copyOfRange(bt, 92, 124), Arrays.copyOf(bt, 32), difficulty, bt);
        System.out.println(connector + " solution: height " + Utils.readLittleEndianUnsigned(bt, 32, 8)
                + ", max difficulty " + maxDiff + ", " + (holds ? "holds" : "does not hold"));
    }
}
