/*
 * Talks to a pool with the jmochimo Datagram and Session types. A SendBL query fetches work, and
 * each solution is reported as a Found datagram on its own connection. getWork unpacks the work
 * from the response's source-address field as a block trailer, then 160 little-endian difficulty
 * bytes, then an optional seed. sendSolutions packs a trailer and a 4-byte difficulty into the
 * same field.
 */
package io.valbenia.mochimo.pool.client.pool.impl.socket.protocols;

import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Work;
import io.valbenia.mochimo.pool.client.pool.impl.socket.SocketRemotePool;
import io.valbenia.mochimo.pool.client.pool.impl.socket.config.SocketRemotePoolConfig;

import java.math.BigInteger;
import java.net.Socket;
import java.util.List;
import java.util.logging.Logger;

public class DatagramClientProtocol implements ClientProtocol{

    private final Logger log;

    public DatagramClientProtocol(Logger log) {
        this.log = log;
    }

    /**
     * @param host Pool host
     * @param port Pool port
     * @param poolConfig Pool configuration
     * @return A valid {@link Work} if one has been returned by the pool. May return null
     * @throws Exception Any Exception thrown during the data pulling
     */
    @Override
    public Work getWork(String host, int port, SocketRemotePoolConfig poolConfig) throws Exception {


        // The Session is closed on every path, including the null return and the exceptions below.
        Socket socket = SocketRemotePool.connect(host, port, poolConfig.getSocketConnectTimeout(), poolConfig.getSocketReadTimeout());
        try(Session session = new Session(socket, Utils.ID_SUPPLIER, log)){


            Datagram query = new Datagram();
            query.setOperation(Operation.SendBL);
            Datagram response = session.send(query);

            BigInteger height = response.getBlocknum();
            // A height of zero or less means no work is offered, and the method returns null.
            if(height.compareTo(BigInteger.ZERO) > 0){
                int dataLength = response.getTransactionBufferLength();
                byte[] bt = new byte[BlockTrailer.LENGTH];
                byte[] diffBytes = new byte[160];
                // The transaction buffer length tells how many bytes of the source-address field
                // are used; it must cover at least the trailer plus the 160 difficulty bytes.
                if(dataLength < bt.length + diffBytes.length)
                    throw new RuntimeException("Invalid transaction buffer length");


                byte[] data = response.getSourceAddress();
                System.arraycopy(data, 0, bt, 0, bt.length);
                System.arraycopy(data, bt.length, diffBytes, 0, diffBytes.length);

                // longValueExact throws ArithmeticException when the little-endian value does not
                // fit in a long.
                long minDiff = Utils.readLittleEndianUnsigned(diffBytes).longValueExact();

                // Whatever follows the difficulty is the seed. For example, dataLength =
                // BlockTrailer.LENGTH + 160 + 32 yields a 32-byte seed; with exactly the trailer
                // plus 160 bytes, the seed is an empty array, not null.
                byte[] seed = new byte[dataLength - bt.length - diffBytes.length];
                if(seed.length > 0)
                    System.arraycopy(data, bt.length+diffBytes.length, seed, 0, seed.length);

                return new Work(bt, minDiff, seed);
            }
        }
        return null;
    }

    @Override
    public void sendSolutions(String host, int port, SocketRemotePoolConfig poolConfig, byte[] payoutAddress, List<SolutionRequest> solutionRequests) throws Exception {
        // One buffer and one datagram are reused for all solutions; each pass overwrites the
        // height, trailer, difficulty and length before sending.
        byte[] sendBuffer = new byte[2208]; //Used for the 'found' request
        Datagram share = new Datagram();
        share.setOperation(Operation.Found);
        for(SolutionRequest solutionRequest : solutionRequests) {

            share.setBlocknum(solutionRequest.getHeight());
            byte[] bt = solutionRequest.getBlockTrailer();
            // The difficulty goes out as 4 little-endian bytes right after the trailer;
            // SolutionRequest rejects values at or above Integer.MAX_VALUE.
            byte[] maxDiff = Utils.toLittleEndian(solutionRequest.getMaxDifficulty(), 4);
            System.arraycopy(bt, 0, sendBuffer, 0, bt.length);
            System.arraycopy(maxDiff, 0, sendBuffer, bt.length, maxDiff.length);//4bytes
            share.setSourceAddress(sendBuffer);

            share.setTransactionBufferLength(bt.length + maxDiff.length);
            share.setDestinationAddress(payoutAddress); //Address that will receive the mining reward

            //One connection per item
            try(Session session = new Session(host, port, Utils.ID_SUPPLIER, log)){
                session.connect(poolConfig.getSocketConnectTimeout(), poolConfig.getSocketReadTimeout());
                session.send(share, true);
            }
        }
    }
}
