/*
 * Talks to a pool using protocol buffer messages over plain sockets, with one connection per
 * exchange. getWork half-closes the socket without writing, reads the whole reply up to a size cap
 * and parses it as an MPU. sendSolutions turns solutions into MPU messages and sends them in MPUS
 * batches that carry the payout address, without reading any reply.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.protocols;

import com.google.protobuf.ByteString;

import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.impl.socket.SocketRemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.SocketRemotePoolConfig;
import io.valbenia.mochimo.pool.client.pool.protobuffers.PoolProtobuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class ProtobufferClientProtocol implements ClientProtocol {


    /**
     * These cap the bytes accepted for one work reply and the number of MPUs in each MPUS batch.
     */
    public static int MAX_WORK_MSG_LENGTH = 4224;
    public static int MAX_MPUS_MSG_LENGTH = 120;
    private final Logger log;

    public ProtobufferClientProtocol(Logger log) {
        this.log = log;
    }


    /**
     * Pull work from the pool
     * @param host Pool host
     * @param port Pool port
     * @param poolConfig Pool configuration
     * @return A valid {@link Work} if one has been returned by the pool. May return null
     * @throws Exception Any Exception thrown during the data pulling
     */
    @Override
    public Work getWork(String host, int port, SocketRemotePoolConfig poolConfig) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[160];
        try (Socket socket = SocketRemotePool.connect(host, port, poolConfig.getSocketConnectTimeout(), poolConfig.getSocketReadTimeout());) {

            // Shutting down output sends end-of-stream to the pool without writing any request
            // bytes; the reply is then read until the pool closes its side.
            socket.shutdownOutput();
            InputStream inputStream = socket.getInputStream();
            int read;
            int total = 0;
            while ((read = inputStream.read(buffer)) > -1) {
                baos.write(buffer, 0, read);
                total += read;
                // Checked after each chunk, so a reply is rejected once its running total passes
                // 4224 bytes. For example, 27 full 160-byte reads give 4320 and throw.
                if(total > MAX_WORK_MSG_LENGTH)
                    throw new RuntimeException("Message length limit reached (read="+total+")");
            }
        }

        PoolProtobuffer.MPU response = PoolProtobuffer.MPU.parseFrom(baos.toByteArray());
        // An empty block trailer means the pool has no work, so null is returned.
        if (!response.getBlockTrailer().isEmpty()) {
            byte[] bt = response.getBlockTrailer().toByteArray();
            long minDifficulty = response.getDifficulty();
            // With protobuf an unset bytes field reads as empty, so the seed is then an empty
            // array.
            byte[] seed = response.getSeed() == null ? null : response.getSeed().toByteArray();

            return new Work(bt, minDifficulty, seed);
        }
        return null;
    }


    @Override
    public void sendSolutions(String host, int port, SocketRemotePoolConfig poolConfig, byte[] payoutAddress, List<SolutionRequest> solutionRequests) throws Exception {
        ByteString payoutAddressByteString = ByteString.copyFrom(payoutAddress);

        // A batch is sent every MAX_MPUS_MSG_LENGTH items, and once more for the remainder. For
        // example, 250 solutions go out as 120, 120 and 10 on three connections; an empty list
        // sends nothing.
        List<PoolProtobuffer.MPU> buffer = new ArrayList<>();
        for(SolutionRequest solutionRequest : solutionRequests) {

            ByteString bt = ByteString.copyFrom(solutionRequest.getBlockTrailer());
            // Each MPU carries only the trailer and the difficulty; the height is not sent by this
            // protocol.
            PoolProtobuffer.MPU mpu = PoolProtobuffer.MPU.newBuilder()
                    .setBlockTrailer(bt)
                    .setDifficulty(solutionRequest.getMaxDifficulty())
                    .build();
            buffer.add(mpu);

            if(buffer.size() >= MAX_MPUS_MSG_LENGTH){
                PoolProtobuffer.MPUS mpus = PoolProtobuffer.MPUS
                        .newBuilder()
                        .setPayoutAddress(payoutAddressByteString)
                        .addAllMpus(buffer)
                        .build();
                send(host, port, poolConfig, mpus.toByteArray());
                buffer.clear();
            }
        }

        if(!buffer.isEmpty()){
            PoolProtobuffer.MPUS mpus = PoolProtobuffer.MPUS
                    .newBuilder()
                    .setPayoutAddress(payoutAddressByteString)
                    .addAllMpus(buffer)
                    .build();
            send(host, port, poolConfig, mpus.toByteArray());
            buffer.clear();
        }
    }



    /**
     * Opens a fresh connection, writes the bytes, flushes and closes; no reply is read.
     */
    private static void send(String host, int port, SocketRemotePoolConfig poolConfig, byte[] data) throws IOException {
        try (Socket socket = SocketRemotePool.connect(host, port, poolConfig.getSocketConnectTimeout(), poolConfig.getSocketReadTimeout()); ) {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
        }
    }
}
