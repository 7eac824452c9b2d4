/*
 * Sends and receives datagrams through one socket bound to a local port, exchanging data with a
 * fixed remote address and port. open validates the inherited buffer sizes, binds the socket,
 * applies timeout, broadcast and reuse options, clears both buffers and resolves the remote host.
 * Written bytes accumulate in writeBuffer until flush sends them as a single datagram, while
 * readNextPacket waits for one datagram and replaces readBuffer with its payload. Since no
 * connection exists, isConnected reports true and both waitConnection methods return at once.
 */
package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.PhysicalChannelManager;

/**
 * Класс организует UDP соединение. Использует один сокет как для
 * приема, так и для отправки данных
 */
public class UDPChannel extends UDPClientChannel {
	/**
	 * main obtains channels through PhysicalChannelManager.captureChannel rather than calling this
	 * constructor.
	 */
	protected UDPChannel(UDPParameters params) {
		super(params);
	}
    
    /**
     * Дожидаемся прихода UDP-пакета с удаленного сервера
     * @throws IOException
     */
    @Override
    protected void readNextPacket() throws IOException{
        // Copying the field to a local keeps a concurrent close, which nulls it, from causing a
        // NullPointerException between the check and receive.
        DatagramSocket socket = localServerSocket;
		if (socket == null) throw new EChannelDisconnectedException();
        // A datagram longer than RECEIVE_BUFFER_SIZE is cut to that size by DatagramSocket.
        DatagramPacket pack = new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE],RECEIVE_BUFFER_SIZE);
        try {
            
            socket.receive(pack);
        }
        catch (SocketTimeoutException e){
            throw new ETimeOutException();
        }
        synchronized (readMutex) {
				// Only pack.getLength() bytes are exposed, and any unread bytes of the previous
				// packet are discarded.
				readBuffer = new ByteArrayInputStream(pack.getData(),0,pack.getLength());
		}
    }
    
    
    /**
     * Отправляет накопленные данные одним UDP-пакетом
     */
    @Override
    protected synchronized void flush() throws IOException{
        if(!isOpen()){
            throw new EChannelClosedException();
        }
        byte [] data;
        // Snapshot and reset happen together under writeMutex, so bytes written during the send go
        // into the next packet; an empty buffer sends a zero-length datagram.
        synchronized(writeMutex){
            data = writeBuffer.toByteArray();
            writeBuffer.reset();
        }
     
       
        DatagramPacket pack =  new DatagramPacket(data, data.length, remoteServerAddr, remoteServerPort);
        localServerSocket.send(pack);
    }
    
  
    /**
     * @throws IOException
     * @throws EOpenFailedException
     */
    @Override
    public synchronized void open() throws EOpenFailedException, IOException{
        initLoggerParameters();
        if(WRITE_BUFFER_SIZE<=0 || RECEIVE_BUFFER_SIZE<=0)
            throw new EOpenFailedException("В системных свойствах заданы неверные настройки размеров буфферов чтения/записи. WRITE_BUFFER_SIZE и RECEIVE_BUFFER_SIZE должны быть больше 0!");
        log.info("Открываем сокет...");
        // A local port of 0 binds an ephemeral port, which is why the actual port is logged below.
        localServerSocket = new DatagramSocket(localServerPort);
        long readTimeout=getReadTimeout();
		localServerSocket.setSoTimeout(readTimeout>0?(int)readTimeout : 0);
		localServerSocket.setBroadcast(socketBroadcast);
		localServerSocket.setReuseAddress(socketReuse);
        reset();//Очистка буфферов
        
        log.info("... открыли UDP-сокет на "+localServerSocket.getLocalPort());
        // The remote name is resolved anew on each open; flush sends to this address.
        remoteServerAddr = InetAddress.getByName(remoteServerAddrStr);
    }
    
    /**
     * Закрывает UDP-сокет
     */
    @Override
    public synchronized void close() throws IOException{
        initLoggerParameters();
        if(localServerSocket!=null){
            localServerSocket.close();
            // Nulling makes later readNextPacket calls throw EChannelDisconnectedException.
            localServerSocket = null;
            log.info("Закрыли UDP-сокет на "+ ((BaseUDPParameters)this.getParameters()).getLocalServerPort()  );
        }
        
    }
    
    @Override
    public void reset() {
    	synchronized (readBuffer) {
			readBuffer = new ByteArrayInputStream(new byte[]{});
		}
    	synchronized (writeBuffer) {
    		writeBuffer.reset();
    	}
        
    }

	@Override
	public boolean isConnected() {
		return true;
	}
	
    /**
     * @param args
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static void main(String[] args) throws IOException, InterruptedException {
    	// Two channels point at each other on ports 9999 and 9998; udp2 reads and prints the byte
    	// 25 written by udp1, waiting up to ten seconds.
    	IPhysicalChannel udp1 = PhysicalChannelManager.getInstance().captureChannel(new UDPParameters(9999, "localhost", 9998));
    	IPhysicalChannel udp2 = PhysicalChannelManager.getInstance().captureChannel(new UDPParameters(9998, "localhost", 9999));
    	udp1.setWriteAutoflush(true);
		udp1.open();
		udp2.open();
		udp1.out().write(25);
		udp2.setReadTimeout(10000L);
		
		System.out.println(udp2.in().read());
		System.out.println("ok");
    }

	@Override
	public void waitConnection() throws EChannelClosedException,
			InterruptedException {
	}

	@Override
	public boolean waitConnection(long timeout) throws EChannelClosedException,
			InterruptedException {
		return true;
	}

}
