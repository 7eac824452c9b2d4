/*
 * Connects a stream channel to a remote TCP server. The constructor resolves the host name once
 * into an address and port. tryConnect opens a socket to them, applies socket options read from
 * system properties and the current read timeout, and hands the socket's input and output streams
 * to the base class. cleanConnection lets the base class clear its state first, then closes and
 * drops the socket, so the next tryConnect starts from a fresh socket. The connect, clean and
 * timeout methods are synchronized on the channel, so they never interleave on the shared socket
 * field.
 */
package ru.g4.phch2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Random;

import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.utils.log.LoggingUtils;

/**
 * TCP-клиент
 * @see TCPServerChannel
 */
public class TCPClientChannel extends StreamsBaseChannel {
    private InetAddress remoteAddress;
    private int remotePort;

    /**
     * Wraps host and port in parameters, so an unresolvable host fails here with
     * EOpenFailedException rather than on the first connect.
     */
    public TCPClientChannel(String address, int port) throws EOpenFailedException {
        this(new TCPClientParameters(address, port));
    }

    protected TCPClientChannel(TCPClientParameters params) throws EOpenFailedException {
        super(params);
        // A null or empty host name is rejected with IllegalArgumentException before any lookup,
        // while a name that does not resolve becomes EOpenFailedException carrying the parameters.
        if(params.getHostName()!=null && !params.getHostName().equals(""))
            try {
                remoteAddress = InetAddress.getByName(params.getHostName());
            } catch (UnknownHostException e) {
                throw new EOpenFailedException("Не корректные настройки подключения "+ params, e);
            }
        else
            throw new IllegalArgumentException("Не задан адрес сервера");
        remotePort = params.getPort();
    }

    /**
     * Volatile so other threads see the latest socket or null; it stays null between
     * cleanConnection and the next successful tryConnect.
     */
    private volatile Socket socket;

    @Override
	protected synchronized void cleanConnection() {
    	initLoggerParameters();
        
        super.cleanConnection();
        if (socket != null) {
            try {
                log.info("Соединение разорвано");
                socket.close();
            } catch (IOException e) {
                log.info("Ошибка при закрытии сокета \n" + LoggingUtils.dumpThrowable(e));
            }
        }
        // Reset even when close failed, so setReadTimeout no longer touches the old socket.
        socket = null;
    }

    /**
     * Если true, клиент следит за исправностью соединения (посылая вспомогательные пакеты) 
     */
    private boolean socketKeepAlive = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.keep_alive","true"));
    /**
     * Enable/disable SO_OOBINLINE (receipt of TCP urgent data inline with normal data).
     */
    private boolean socketOOBInline = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.OOBInline","false"));
    /**
     * Enable/Disable the SO_REUSEADDR socket option
     */
    private boolean socketReuse = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.Reuse","false"));
    /**
     * Enable/disable SO_LINGER with the specified linger time if the flag is on false, turns off SO_LINGER.
     */
    private boolean socketSoLingerFlag = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.SoLinger.flag","false"));
    /**
     * Linger time used for SO_LINGER.
     */
    private int socketSoLingerTimeout = Integer.parseInt(System.getProperty("ru.g4.phch2.tcp_client.socket.SoLinger.timeout","0"));
    /**
     * Enable/disable TCP_NODELAY (disable/enable Nagle's algorithm). 
     */
    private boolean socketTcpNoDelay = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_client.socket.TcpNoDelay","false"));
    
    @Override
    protected synchronized void tryConnect() throws IOException {
            
                    // If connecting throws, the assignment never happens and the IOException goes
                    // to the caller with no streams set.
                    socket = new Socket(remoteAddress, remotePort);
                    
                    socket.setKeepAlive(socketKeepAlive);
                    socket.setOOBInline(socketOOBInline);
                    socket.setReuseAddress(socketReuse);
                    socket.setSoLinger(socketSoLingerFlag, socketSoLingerTimeout);
                    socket.setTcpNoDelay(socketTcpNoDelay);
                    long readTimeout=getReadTimeout();
					// A zero or negative read timeout maps to 0, which Socket treats as blocking
					// without limit; a timeout of 5000 makes a read throw SocketTimeoutException
					// after 5 seconds without data.
					socket.setSoTimeout(readTimeout>0?(int)readTimeout : 0);
                    setInputStream(socket.getInputStream());
                    setOutputStream(socket.getOutputStream());
    }
	@Override
	public synchronized void setReadTimeout(long timeout) throws IOException { 
		super.setReadTimeout(timeout);
		// Applies the new timeout to an open socket at once; with no socket it takes effect at the
		// next tryConnect.
		if(socket!=null) socket.setSoTimeout((int)timeout);
	}



	/**
     * @param args
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args) throws IOException,
            InterruptedException {
        // Prints the default options of a plain socket, then drives the channel: it writes the
        // current time every 5 seconds while a background thread resets the channel at random
        // intervals.
        Socket socket = new Socket(System.getProperty("ru.g4.phch2.tcp_client.main.host", "10.18.32.44"), 10010);
        
        System.out.println("res "+socket.getSendBufferSize());
        System.out.println("getOOBInline="+socket.getOOBInline());
        System.out.println("getReuseAddress="+socket.getReuseAddress());
        System.out.println("getSoLinger="+socket.getSoLinger());
        System.out.println("getTcpNoDelay="+socket.getTcpNoDelay());
        final IPhysicalChannel ch = new TCPClientChannel("localhost", 8899);
        ch.open();
        System.out.println("OPEN " + ch);
        DataOutputStream out = new DataOutputStream(ch.out());
        ch.waitConnection();
        System.out.println("CONNECTED");
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				Random r=new Random();
				while(!Thread.interrupted()){
					try {
						// Sleeps 25000 ms plus 0 to 9999 ms, so resets come 25 to just under 35
						// seconds apart.
						Thread.sleep( 25000+r.nextInt(10000) );
						ch.reset();
						System.err.println(" ! HARD RESET "+new Date().getTime()+" " + new Date());
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the loop condition sees it and the thread
						// ends.
						Thread.currentThread().interrupt();
					}
				}
			}
		}).start();
        while (true) {
            try {
				Date d = new Date();
				System.out.println(" < " + d );
				out.writeLong(d.getTime());
            } catch (IOException e) {
                System.err.println(" < " + e);
                // After a failed write, blocks until the channel reports a connection again before
                // the next attempt.
                ch.waitConnection();
            }
            Thread.sleep(5000);
        }
        

    }

}
