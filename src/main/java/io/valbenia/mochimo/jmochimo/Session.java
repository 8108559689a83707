package io.valbenia.mochimo.jmochimo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.IntSupplier;
import java.util.logging.Logger;

/**
 * A datagram session over one socket. The client side opens it with Hello / HelloAck, then sends
 * its request with both ids; the server side answers the Hello and reads the request.
 */
public class Session implements AutoCloseable
{
    private final String host;
    private final int port;
    private final IntSupplier idSupplier;
    private final Logger log;

    private Socket socket;
    private int id1;
    private int id2;

    public Session(String host, int port, IntSupplier idSupplier, Logger log)
    {
        this.host = host;
        this.port = port;
        this.idSupplier = idSupplier;
        this.log = log;
    }

    public Session(Socket socket, IntSupplier idSupplier, Logger log)
    {
        this(socket.getInetAddress().getHostAddress(), socket.getPort(), idSupplier, log);
        this.socket = socket;
    }

    public void connect() throws IOException
    {
        socket = new Socket(host, port);
    }

    public void connect(Duration connectTimeout, Duration readTimeout) throws IOException
    {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), (int) connectTimeout.toMillis());
        socket.setSoTimeout((int) readTimeout.toMillis());
    }

    /**
     * Client side: sends the request and returns the reply, whose ids must be this session's.
     */
    public Datagram send(Datagram request) throws IOException
    {
        return send(request, false);
    }

    /**
     * Client side: on first use, sends Hello with a new id1 and takes the server's id2 from its
     * HelloAck. Then sends the request with both ids.
     * @param oneWay true to return after sending, reading no reply (null)
     */
    public Datagram send(Datagram request, boolean oneWay) throws IOException
    {
        if(id1 == 0)
        {
            Datagram hello = new Datagram();
            hello.setOperation(Operation.Hello);
            hello.setId1(idSupplier.getAsInt());
            write(hello);
            Datagram ack = read(new Datagram());
            if(ack.getOperation() != Operation.HelloAck || ack.getId1() != hello.getId1())
                throw new IOException("Expected HelloAck with id1 " + hello.getId1() + " but got "
                        + ack.getOperation() + " with id1 " + ack.getId1() + " from " + host + ":" + port);
            id1 = hello.getId1();
            id2 = ack.getId2();
            log.fine("Session " + id1 + "/" + id2 + " opened with " + host + ":" + port);
        }
        request.setId1(id1);
        request.setId2(id2);
        write(request);
        if(oneWay)
            return null;
        Datagram reply = read(new Datagram());
        checkIds(reply);
        return reply;
    }

    /**
     * Server side: answers the client's Hello with HelloAck (its id1, a new id2), then reads the
     * request into {@code into}. The reply goes out with the same ids.
     */
    public Datagram receive(Datagram into) throws IOException
    {
        Datagram hello = read(new Datagram());
        if(hello.getOperation() != Operation.Hello)
            throw new IOException("Expected Hello but got " + hello.getOperation() + " from " + host + ":" + port);
        Datagram ack = new Datagram();
        ack.setOperation(Operation.HelloAck);
        ack.setId1(hello.getId1());
        ack.setId2(idSupplier.getAsInt());
        write(ack);
        id1 = ack.getId1();
        id2 = ack.getId2();
        read(into);
        checkIds(into);
        return into;
    }

    private void checkIds(Datagram datagram) throws IOException
    {
        if(datagram.getId1() != id1 || datagram.getId2() != id2)
            throw new IOException("Wrong ids " + datagram.getId1() + "/" + datagram.getId2() + ", expected "
                    + id1 + "/" + id2 + " from " + host + ":" + port);
    }

    private Datagram read(Datagram into) throws IOException
    {
        into.read(socket.getInputStream());
        return into;
    }

    private void write(Datagram datagram) throws IOException
    {
        socket.getOutputStream().write(datagram.serialize());
    }

    @Override
    public void close() throws IOException
    {
        if(socket != null)
            socket.close();
    }
}
