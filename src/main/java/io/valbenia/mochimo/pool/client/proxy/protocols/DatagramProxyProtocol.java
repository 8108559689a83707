/*
 * Implements the proxy protocol on top of datagrams exchanged through a Session. A SendBL datagram
 * becomes a work request that keeps the datagram, so write can answer with the same ids, and a
 * Found datagram is unpacked into a Solution. Payloads travel in the address fields. A solution's
 * trailer and difficulty span the source and destination addresses, while a work reply puts the
 * trailer, minimum difficulty and seed in the source address. The weight field carries an optional
 * worker name and an 8-byte count, and the change address carries an optional mining address.
 */
package io.valbenia.mochimo.pool.client.proxy.protocols;

import io.valbenia.mochimo.jmochimo.Datagram;
import io.valbenia.mochimo.jmochimo.Operation;
import io.valbenia.mochimo.jmochimo.Session;
import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkRequest;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkResponse;

import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

public class DatagramProxyProtocol implements ProxyProtocol {

    private final Logger log;

    public DatagramProxyProtocol(Logger log) {
        this.log = log;
    }


    @Override
    public Object read(Socket socket) throws Exception {
        String host = socket.getInetAddress().getHostAddress();
        Session session = new Session(socket, Utils.ID_SUPPLIER, log);
        // Receives one datagram. Only SendBL and Found are handled; any other operation throws.
        Datagram response = session.receive(new Datagram());
        Object data;
        switch (response.getOperation()) {
            case SendBL:
                data = new ProxyWorkRequest(response);
                break;
            case Found:
                // No reply is sent for a solution, so the socket is closed right after reading.
                socket.close();
                // Joins the two 2208-byte address fields into one 4416-byte buffer, from which the
                // trailer and then the difficulty are read.
                byte[] dataBuffer = new byte[4416];
                System.arraycopy(response.getSourceAddress(), 0, dataBuffer, 0, 2208);
                System.arraycopy(response.getDestinationAddress(), 0, dataBuffer, 2208, 2208);

                byte[] bt = new byte[BlockTrailer.LENGTH];
                byte[] diffBytes = new byte[4];
                int dataLength = response.getTransactionBufferLength();
                // The declared transaction buffer length must cover the trailer plus the four
                // difficulty bytes, and shorter payloads are rejected.
                if(dataLength < bt.length + diffBytes.length)
                    throw new RuntimeException("Invalid transaction buffer length");
                System.arraycopy(dataBuffer, 0, bt, 0, bt.length);
                System.arraycopy(dataBuffer, bt.length, diffBytes, 0, diffBytes.length);
                long diff = Utils.readLittleEndianUnsigned(diffBytes).longValueExact();

                byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
                System.arraycopy(bt, BlockTrailer.NONCE_OFFSET, nonce, 0, nonce.length);

                byte[] phash = new byte[32];
                System.arraycopy(bt, 0, phash, 0, phash.length);

                long maxDiff;

                // A valid share records the difficulty from Peach.maxDiff. An invalid one keeps
                // the claimed difficulty and is flagged invalid in the Solution.
                if(Peach.isValidSolution(nonce, phash, diff, bt))
                    maxDiff = Peach.maxDiff(nonce, phash, bt, diff, 255L);
                else
                    maxDiff = -1;

                // All but the last 8 bytes of the weight hold an ASCII worker name. The name is
                // used only when some byte is nonzero, and trim strips the surrounding spaces and
                // NUL padding.
                byte[] infos = response.getWeight();
                boolean validName = false;
                for (int i = 0; i < infos.length - 8; i++) {
                    if(infos[i] == 0)
                        continue;
                    else {
                        validName = true;
                        break;
                    }
                }
                String name = null;
                if(validName)
                    name = new String(infos, 0, infos.length - 8, StandardCharsets.US_ASCII).trim();

                // The last 8 bytes are read as an unsigned little-endian value into hps, and
                // longValueExact throws if that value does not fit in a long.
                long hps =  Utils.readLittleEndianUnsigned(infos, infos.length - 8, 8).longValueExact();
                byte[] miningAddress = response.getChangeAddress();
                // An all-zero change address means none was given, and null is passed instead.
                boolean validMiningAddress = false;
                for (int i = 0; i < miningAddress.length; i++) {
                    if(miningAddress[i] == 0)
                        continue;
                    else {
                        validMiningAddress = true;
                        break;
                    }
                }
                data = new Solution(host, name, hps, validMiningAddress ? miningAddress : null, maxDiff < 0 ? diff : maxDiff, bt, maxDiff >= 0);
                break;
            default:
                throw new RuntimeException("Unhandled operation " + response.getOperation());
        }
        return data;
    }

    @Override
    public void write(Object data, Socket socket) throws Exception {
        if(data instanceof ProxyWorkResponse) {
            ProxyWorkResponse proxyWorkResponse = (ProxyWorkResponse) data;
            // The request must be the datagram stored by read, and the reply copies its two ids.
            Datagram request = (Datagram) proxyWorkResponse.getRequest();
            Datagram response = new Datagram();
            response.setOperation(Operation.SendBL);
            response.setId1(request.getId1());
            response.setId2(request.getId2());
            byte[] bt = proxyWorkResponse.getBlockTrailer();
            // Without work the reply carries block number zero and no payload.
            if(bt == null)
                response.setBlocknum(BigInteger.ZERO);
            else {
                // block number is stored after the 32-byte previous hash
                response.setBlocknum(BlockTrailer.readHeight(bt));
                // The source address holds the trailer, the four-byte little-endian minimum
                // difficulty and the seed. For example, a trailer of n bytes with no seed gives a
                // transaction buffer length of n + 4.
                byte[] minDiff = Utils.toLittleEndian(proxyWorkResponse.getMinDifficulty(), 4);
                // A null seed is sent as zero bytes.
                byte[] seed = proxyWorkResponse.getSeed() == null ? new byte[0] : proxyWorkResponse.getSeed();
                byte[] dataBuffer = new byte[2208];
                System.arraycopy(bt, 0, dataBuffer, 0, bt.length);
                System.arraycopy(minDiff, 0, dataBuffer, bt.length, minDiff.length);
                System.arraycopy(seed, 0, dataBuffer, bt.length + minDiff.length, seed.length);
                response.setSourceAddress(dataBuffer);
                response.setTransactionBufferLength(bt.length + minDiff.length + seed.length);
            }
            socket.getOutputStream().write(response.serialize());
        } else {
            throw new Exception("Unhandled data type " + data.getClass().getName() + " [" + data + "]");
        }
    }
}
