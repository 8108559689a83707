/*
 * Implements a raw-bytes proxy protocol in which the client sends its whole message and then ends
 * its output. A message shorter than SHARE_DATA_LENGTH bytes is a work request. A full-length
 * message is a share made of a block trailer followed by a four-byte little-endian difficulty, and
 * it is checked with Peach before it becomes a Solution. A work reply holds the trailer, a
 * four-byte little-endian minimum difficulty and the seed, or a zero-filled block when no work
 * exists.
 */
package io.valbenia.mochimo.pool.client.proxy.protocols;

import io.valbenia.mochimo.jmochimo.Utils;
import io.valbenia.mochimo.jmochimo.algo.peach.Peach;
import io.valbenia.mochimo.jmochimo.block.BlockTrailer;
import io.valbenia.mochimo.pool.client.Solution;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkRequest;
import io.valbenia.mochimo.pool.client.proxy.messages.ProxyWorkResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class BinaryProxyProtocol implements ProxyProtocol {

    public static final int SHARE_DATA_LENGTH = 164;
    public static final int WORK_MIN_DATA_LENGTH = 164;
    public static final int WORK_MAX_DATA_LENGTH = 228;

    private final Logger log;

    public BinaryProxyProtocol(Logger log) {
        this.log = log;
    }

    @Override
    public Object read(Socket socket) throws Exception {

        String host = socket.getInetAddress().getHostAddress();
        byte[] buffer = new byte[128];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream inputStream = socket.getInputStream();
        int read, total = 0;
        // Reads until the peer closes its output or the read timeout fires. Reading more than
        // SHARE_DATA_LENGTH bytes in total aborts, so any accepted message is at most 164 bytes.
        while((read = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, read);
            total += read;
            if(total > SHARE_DATA_LENGTH)
                throw new RuntimeException("Message length limit reached (read=" + total+")");
        }

        Object data;

        // Any shorter message, including an empty one, counts as a work request whatever its
        // content.
        if(baos.size() < SHARE_DATA_LENGTH) {
            data = new ProxyWorkRequest(null);
        } else {
            byte[] raw = baos.toByteArray();
            byte[] bt = new byte[BlockTrailer.LENGTH];
            System.arraycopy(raw, 0, bt, 0, bt.length);

            byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
            System.arraycopy(bt, BlockTrailer.NONCE_OFFSET, nonce, 0, nonce.length);

            byte[] phash = new byte[32];
            System.arraycopy(bt, 0, phash, 0, phash.length);

            byte[] diffBytes = new byte[4];
            System.arraycopy(raw, bt.length, diffBytes, 0, diffBytes.length);
            long diff = Utils.readLittleEndianUnsigned(diffBytes).longValueExact();

            long maxDiff;

            // For a valid share the recorded difficulty is the one computed by Peach.maxDiff.
            // Otherwise the claimed difficulty is kept and the Solution is flagged invalid.
            if(Peach.isValidSolution(nonce, phash, diff, bt))
                    maxDiff = Peach.maxDiff(nonce, phash, bt, diff, 255L);
            else
                maxDiff = -1;

            data = new Solution(host, null, 0L, null, maxDiff < 0 ? diff : maxDiff, bt, maxDiff >= 0);
        }
        return data;
    }

    @Override
    public void write(Object data, Socket socket) throws Exception {
        if(data instanceof ProxyWorkResponse) {
            ProxyWorkResponse proxyWorkResponse = (ProxyWorkResponse) data;
            byte[] response;
            // Without work the miner receives 60 zero bytes.
            if(proxyWorkResponse.getBlockTrailer() == null)
                response = new byte[60];
            else {
                byte[] seed = proxyWorkResponse.getSeed();
                // The buffer is sized for the trailer and difficulty plus the seed, so the seed
                // must be non-null here.
                ByteBuffer bb  = ByteBuffer.allocate(WORK_MIN_DATA_LENGTH + seed.length);
                bb.put(proxyWorkResponse.getBlockTrailer());
                bb.put(Utils.toLittleEndian(proxyWorkResponse.getMinDifficulty(), 4));
                bb.put(proxyWorkResponse.getSeed());
                response = bb.array();
            }
            socket.getOutputStream().write(response);
        } else {
            throw new Exception("Unhandled data type " + data.getClass().getName() + " [" + data + "]");
        }
    }
}
