/*
 * Listens on a TCP port, accepts one client at a time and exposes that client's streams through
 * the base stream channel. open() creates the server socket when none is live, bound to the
 * configured host or to every local address, and then calls the base open. tryConnect blocks in
 * accept while the channel is open and holds no client, applies socket options taken from system
 * properties, and hands the client's input and output streams to the base. cleanConnection drops
 * the current client so a later tryConnect can accept another, and close also shuts the server
 * socket.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.parameters.TCPServerParameters;
import ru.g4.utils.log.LoggingUtils;

public class TCPServerChannel extends StreamsBaseChannel {
	
    /**
     * Volatile because open and tryConnect read these outside the monitor before locking.
     */
    private volatile ServerSocket socket = null;
    private volatile Socket client = null;
	
	/**
	 * A null host makes open take the ServerSocket(port) branch, which binds on all local
	 * addresses.
	 */
	public TCPServerChannel(int port){
		this(new TCPServerParameters(null,port));
	}
	
	public TCPServerChannel(TCPServerParameters params) {
		super(params);
	}

	public TCPServerChannel(InetAddress ip, int port) {
		this(new TCPServerParameters(ip.getHostAddress(), port));
	}

	@Override
	protected synchronized void cleanConnection() {
		super.cleanConnection();
		try {
			if (client != null) {
				client.close();
				client=null;
				log.info("Cоединение разорвано.");
			}
		} catch (Throwable e) {
			log.warn("Ошибка закрытия сокета.\n" + LoggingUtils.dumpThrowable(e));
		}
	}
	
	@Override
	public synchronized void close() throws IOException {
		super.close();
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				log.warn("Не могу закрыть серверный сокет.\n" + LoggingUtils.dumpThrowable(e));
			} catch (Throwable e) {
				log.warn("Ошибка закрытия серверного сокета.\n" + LoggingUtils.dumpThrowable(e));
			}
		
	}

    /**
     * Создаем сокет на серевере и начинаем ждать подключения
     * @throws IOException
     * @throws EOpenFailedException 
     */
    @Override
    public void open() throws EOpenFailedException, IOException {
    	// Inside the lock, the server socket is only created when absent or closed, so a repeated
    	// open reuses a live listening socket.
    	if(!isOpen())
	    	synchronized (this) {
    		initLoggerParameters();
    		TCPServerParameters params=(TCPServerParameters)getParameters();
		        if (socket == null || socket.isClosed()) {
		            String ip = params.getHostName();
		            int port = params.getPort();
		            if (ip != null) {
		            	// A backlog of 0 tells ServerSocket to use its default queue length.
		            	socket = new ServerSocket(port, 0, InetAddress.getByName(ip));
	            		log.info("Открыли сокет на " + ip + ":" + port);
		            } else {
		            	socket = new ServerSocket(port);
			            log.info("Открыли сокет на порту " + port);
		            }
		             
		        }
		        super.open();
		    }
	}

	/**
	 * These options are read once per instance at construction; a non-numeric SoLinger timeout
	 * makes Integer.parseInt throw there.
	 */
	private boolean socketKeepAlive = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.keep_alive","true"));
	private boolean socketOOBInline = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.OOBInline","false"));
	private boolean socketReuse = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.Reuse","false"));
	private boolean socketSoLingerFlag = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.SoLinger.flag","false"));
	private int socketSoLingerTimeout = Integer.parseInt(System.getProperty("ru.g4.phch2.tcp_server.client_socket.SoLinger.timeout","0"));
	private boolean socketTcpNoDelay = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.tcp_server.client_socket.TcpNoDelay","false"));
	
	@Override
	protected void tryConnect() throws IOException {
		initLoggerParameters();
		if(isOpen() && client==null){
			log.info("Ожидание входящего подключения...");
			// accept blocks outside the monitor, so synchronized close and cleanConnection can
			// still run while waiting.
			Socket s = socket.accept();
			
			log.info("... подключен клиент " + s.getInetAddress().getHostAddress() + ":"
                    + s.getPort());
			synchronized (this) {
				client=s;
				long readTimeout=getReadTimeout();
				client.setKeepAlive(socketKeepAlive);
				client.setOOBInline(socketOOBInline);
				client.setReuseAddress(socketReuse);
				client.setSoLinger(socketSoLingerFlag, socketSoLingerTimeout);
				client.setTcpNoDelay(socketTcpNoDelay);
				// Non-positive read timeouts become 0, meaning reads block indefinitely; 1000
				// makes a read throw SocketTimeoutException after one second.
				client.setSoTimeout(readTimeout>0?(int)readTimeout : 0);
				// Streams are handed over only after every option is set, under the same lock that
				// cleanConnection takes.
				setInputStream(client.getInputStream());
				setOutputStream(client.getOutputStream());
			}
		}
	}
	
	
    /**
     * @param args
     * @throws IOException
     * @throws InterruptedException
     */
    public static void main(String[] args) throws IOException,
            InterruptedException {
        // Demo: listens on 8899, waits for a client, then reads one byte with a one-second
        // timeout.
        System.out.println('R');
        final IPhysicalChannel ch = new TCPServerChannel(8899);
        ch.setReadTimeout(1000);
        ch.open();
        System.out.println("OPEN " + ch);
        ch.waitConnection();
        System.out.println("CONNECTED");
        ch.in().read();

    }





}
