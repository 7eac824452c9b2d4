/*
 * Listens for TCP connections and hands each accepted client socket to the caller. open creates
 * the server socket bound to the configured host and port, accept waits for one client, and close
 * shuts the listener. open can be called again after close, because the socket is rebuilt whenever
 * it is missing or closed. The parameters must be TCPServerParameters, as the cast in
 * createServerSocket requires.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

/**
 * Class for receive network connections from different clients. Emulate system "classical" sockets : socket
 * listen on port and send new data channel from client.
 *
 */
public class TCPMultiClientServerChannel {

    private static final String serverTimeoutPropertyName = "ru.g4.phch2.tcp.multiclients_server.Socket_timeout";
    /**
     * Accept timeout in milliseconds, read once per instance from a system property, default 3000.
     */
    private int serverSocketTimeout = Integer.parseInt(System.getProperty(serverTimeoutPropertyName, "3000"));

    private volatile ServerSocket socket = null;
    protected Logger log = LoggerFactory.getLogger(getClass().getName());

    private ChannelParameters parameters;
    
    /**
     * Create new TCP-server
     * @param parameters server parameters (host and port to listen)
     */
    public TCPMultiClientServerChannel(ChannelParameters parameters) {
        this.parameters=parameters;
    }
    
    private synchronized void createServerSocket() throws UnknownHostException, IOException {
    	initLoggerParameters();
    	TCPServerParameters params = (TCPServerParameters) this.parameters;
        // A repeated open keeps the current listener; a new one is built only when none exists or
        // the old one is closed.
        if (socket == null || socket.isClosed()) {
            String ip = params.getHostName();
            int port = params.getPort();
            // A non-null host binds to that address with backlog 0, which ServerSocket replaces
            // with its default; a null host binds on all local addresses.
            if (ip != null) {
                socket = new ServerSocket(port, 0, InetAddress.getByName(ip));
                // With this timeout, accept throws SocketTimeoutException after 3000 ms by default
                // if no client arrives, so callers loop to keep listening.
                socket.setSoTimeout(serverSocketTimeout);
                log.info("Открыли сокет на " + ip + ":" + port);
            } else {
                socket = new ServerSocket(port);
                socket.setSoTimeout(serverSocketTimeout);
                log.info("Открыли сокет на порту " + port);
            }
        }
    }

    /**
     * Start server
     * @throws IOException
     * @throws UnknownHostException
     */
    public void open() throws UnknownHostException, IOException {
        createServerSocket();
    }

    /**
     * Stop server
     * @throws IOException
     */
    public void close() throws IOException {
        closeServerSocket();
    }

    private synchronized void closeServerSocket() throws IOException {
        // Copied to a local so the check and the close act on the same reference.
        ServerSocket s = socket;
        if (s == null || s.isClosed()) {
            log.warn("Не прошли проверку в методе закрытия s=" + s);
            return;
        }
        initLoggerParameters();
        log.info("Закрываем серверный сокет...");
        s.close();
        log.info("... закрыли серверный сокет ");
        socket = null;

    }

    /**
     * Wait new client socket
     * @throws IOException
     */
    public synchronized Socket accept() throws IOException {

        initLoggerParameters();
        ServerSocket s = socket;
        // A listener that was never opened or is already closed raises
        // EChannelDisconnectedException instead of blocking.
        if (s == null || s.isClosed()) {
            throw new EChannelDisconnectedException("Серверный сокет закрыт");
        }
        log.info("Ожидание входящего подключения...");
        // accept and closeServerSocket share this object's monitor, so a close waits until this
        // call returns, which takes at most the socket timeout.
        Socket client = s.accept();
        log.info("... подключен клиент " + client.getInetAddress().getHostAddress() + ":"
                + client.getPort());

        return client;

    }
    
    private void initLoggerParameters() {
        // MDC is per thread, so each thread that logs through this object sets the connection ID
        // first.
        MDC.put("connection",parameters.getChannelID());   
    }

}
