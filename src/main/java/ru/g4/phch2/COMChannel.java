/*
 * Runs a channel over a serial port. open captures the port named from the SerialParameters and
 * takes its input and output streams. The read, write, skip, flush and available methods check
 * that the port and both streams are present, then pass through to those streams, and close
 * releases them all. Reads can honour a millisecond timeout by polling the stream, and writes can
 * flush after each call.
 */
package ru.g4.phch2;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;

public class COMChannel extends AbstractChannel {
	
	/**
	 * Read timeout in milliseconds; zero or less means reads block until data arrives, and close
	 * sets it to -1.
	 */
	private long readTimeout;
	/**
	 * When true, each write flushes the output stream right after writing.
	 */
	private boolean autoflush = false;
	private SerialParameters params;

	protected COMChannel(SerialParameters params) {
		super(params);
		this.params = params;
	}
		
	/**
	 * Ресурс, обслуживающий удаленное соединение. Пока не аллоциируется,
	 * канал считается закрытым. После release ресурс больше не используется 
	 */
	protected volatile SerialPort serialPort;
	
	/**
	 * Поток ввода порта
	 */
	private volatile InputStream portInputStream = null;		
	
	/**
	 * Поток вывода порта
	 */
	private volatile OutputStream portOutputStream = null;
	
	
	protected int available() throws IOException {
		checkChannelState();
		
		// The volatile field is copied once so that a concurrent close nulling it cannot slip in
		// between the null check and the call.
		InputStream in = portInputStream;
		if(in == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		
		return in.available();
	}

	
	protected void flush() throws IOException {
		checkChannelState();
		
		OutputStream out = portOutputStream;
		if(out == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		out.flush();
	}

	
	protected int read(byte[] b, int off, int len) throws IOException {
		checkChannelState();
		
		InputStream in = portInputStream;
		if(in == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		
		// With no timeout the read is repeated while it returns 0 bytes, and a negative result
		// means the stream ended.
		if ( readTimeout <= 0 ) {
			int result = 0;
			while( result == 0 ) {
				result = in.read(b, off, len);
			}
			
			if ( result < 0 ) {
				throw new EOFException ("Поток закончился");
			}
			return result;
		}
		else {
			int waiting = 0;
			// The wait is counted in 30 ms steps rather than wall time: with a timeout of 100 the
			// stream is checked at 0, 30, 60 and 90, then waiting reaches 120 and the timeout is
			// thrown.
			while ( waiting < readTimeout ) {
				int availableByteCount = in.available();
				if ( availableByteCount > 0 ) {
					int result = in.read( b,off,len);
					if ( result < 0 ) {
						throw new EOFException ("Поток закончился");
					}
					return result;
				}
				else {
					waiting += 30;
					try {
						Thread.sleep( 30 );
					} catch ( InterruptedException e ) {
						// The interrupt flag is restored before the timeout exception so callers
						// can still see the interrupt.
						Thread.currentThread().interrupt();
						 throw new ETimeOutException("Нить чтения была прервана при попытке выждать timeout");
					}
				}
			}
		}
		
		// Reached only when the polling loop runs out, since the blocking branch returns or
		// throws.
		throw new ETimeOutException("Закончился timeout на чтение");	
	}

	
	protected int read(byte[] b) throws IOException {
		return read(b,0,b.length);
	}

	
	protected int read() throws IOException {
		checkChannelState();
		
		InputStream in = portInputStream;
		if(in == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		
		if ( readTimeout <= 0 ) {
			int result =  in.read();
			if ( result < 0 ) {
				throw new EOFException ("Поток закончился " + result);
			}
			return result;
		}
		else {
			int waiting = 0;
			while ( waiting < readTimeout ) {
				int availableByteCount = in.available();
				if ( availableByteCount > 0 ) {
					int result = in.read();
					if ( result < 0 ) {
						throw new EOFException ("Поток закончился");
					}
					return result;
				}
				else {
					waiting += 30;
					try {
						Thread.sleep( 30 );
					} catch ( InterruptedException e ) {
						Thread.currentThread().interrupt();
						 throw new ETimeOutException("Нить чтения была прервана при попытке выждать timeout");
					}
				}
			}
			throw new ETimeOutException("Закончился timeout на чтение");
		}
	}

	
	protected long skip(long n) throws IOException {
		checkChannelState();
		
		InputStream in = portInputStream;
		if(in == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		return in.skip(n);
	}

	
	protected void write(byte[] b, int off, int len) throws IOException {
		checkChannelState();
		
		OutputStream out = portOutputStream;
		if(out == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		
		out.write(b, off, len);
		
		if(autoflush)
			out.flush();
	}

	
	protected void write(int b) throws IOException {
		checkChannelState();
		
		OutputStream out = portOutputStream;
		if(out == null){
			throw new EChannelDisconnectedException("Канал не подключен.");
		}
		
		out.write(b);
		
		if(autoflush)
			out.flush();
	}

	
	protected void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	
	public synchronized void close() throws IOException {
		// Resetting these makes a reopened channel start with blocking reads and no autoflush.
		this.readTimeout = -1;
		this.autoflush = false;
		clearConnection();
	}

	
	private synchronized void clearConnection() throws IOException {
		// The port is closed first, then the streams; each field is nulled so isOpen and
		// isConnected report false afterwards.
		if ( serialPort != null ) {
			serialPort.close();
			serialPort = null;
		}
		
		if(portOutputStream != null){
			portOutputStream.close();
			portOutputStream = null;
		}
		if(portInputStream != null){
			portInputStream.close();
			portInputStream = null;
		}
	}

	
	public long getReadTimeout() {	
		return readTimeout;
	}

	
	public boolean isConnected() {		
		return portInputStream != null && portOutputStream != null;
	}

	
	public boolean isOpen() {		
		return serialPort != null;
	}

	
	public boolean isWriteAutoflush() {		
		return autoflush;
	}

	
	public synchronized void open() throws EOpenFailedException, IOException {
		try{
			capturePort();
		} catch (NoSuchPortException e) {
			throw new EOpenFailedException("Не удалось захватить COM порт!", e);
		} catch (PortInUseException e) {
			throw new EOpenFailedException("Не удалось захватить COM порт!", e);
		} catch (IOException e) {
			clearConnection();
			throw e;
		} catch (UnsupportedCommOperationException e) {
			clearConnection();
			throw new EOpenFailedException("Не удалось захватить COM порт!", e);
		}
	}

	
	public void reset() {

	}

	
	public void setReadTimeout(long timeout) {
		readTimeout = timeout;

	}

	
	public void setWriteAutoflush(boolean autoflush) {
		this.autoflush = autoflush;
	}
	
	private synchronized void capturePort() throws NoSuchPortException, PortInUseException, IOException, UnsupportedCommOperationException{
		initLoggerParameters();
		// Port number 3, for example, becomes "COM3", and the port is opened under this class's
		// name plus "-COM3", waiting up to 2000 ms if another owner holds it.
		String portName = "COM" + params.getPortNumber();
		
		CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
		serialPort = (SerialPort) portId.open(getClass().getName() + "-" + portName, 2000);
		// Speed, data bits, stop bits and parity are passed as the codes carried by the parameter
		// values.
		serialPort.setSerialPortParams(params.getSpeed(), params.getDataBits().getCode(), 
				params.getStopBits().getCode(), params.getParityCheck().getCode());
		portOutputStream = serialPort.getOutputStream();
		portInputStream = serialPort.getInputStream();
		log.info("Порт '" + portName + "' успешно захвачен.");		
	}
	
	/**
	 * Проверка состояния канала
	 * @throws IOException
	 */
	private void checkChannelState() throws IOException {
		// The open check comes first, so a channel that was never opened reports closed rather
		// than not connected.
		if(!isOpen()){
			throw new IOException("Операция невозможна канал закрыт!");
		}
		if(!isConnected()){
			throw new IOException("Операция невозможна канал не подключен!");
		}
	}

}
