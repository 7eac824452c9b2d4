/*
 * Decorator over another channel: every I/O call, timeout and autoflush setting and lifecycle call
 * goes unchanged to the wrapped channel, with reads and writes passing through its in() and out()
 * streams. A subclass can override one protected read or write method to change data in transit
 * and inherit the rest. The filter shares the wrapped channel's parameters and keeps no state of
 * its own, so filters can be stacked.
 */
package ru.g4.phch2;

import java.io.IOException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EOpenFailedException;

/**
 * Фильтр канала связи
 */
public class FilterChannel extends AbstractChannel {
	/**
	 * Подключенный канал связи
	 */
	protected IPhysicalChannel underlying;
	
	/**
	 * The wrapped channel is dereferenced here, so passing null throws NullPointerException.
	 */
	public FilterChannel(IPhysicalChannel underlying){
		super(underlying.getParameters());
		this.underlying = underlying;
	}
	
	
	protected int available() throws IOException {		
		// Going through the public in() stream lets a wrapped AbstractChannel, including another
		// filter, reach its own protected available().
		return  underlying.in().available();
	}

	
	protected int read() throws IOException {		
		return underlying.in().read();
	}

	
	protected int read(byte[] b, int off, int len) throws IOException {		
		return underlying.in().read(b, off, len);
	}

	
	protected int read(byte[] b) throws IOException {		
		return underlying.in().read(b);
	}

	
	protected long skip(long n) throws IOException {
		return underlying.in().skip(n);
	}

	
	public void setReadTimeout(long timeout) throws IOException {
		underlying.setReadTimeout(timeout);

	}

	
	public long getReadTimeout() {
		return underlying.getReadTimeout();
	}

	
	public boolean isWriteAutoflush() {
		return underlying.isWriteAutoflush();
	}

	
	public void setWriteAutoflush(boolean autoflush) throws IOException {
		underlying.setWriteAutoflush(autoflush);

	}

	
	protected void write(int b) throws IOException {
		underlying.out().write(b);

	}

	
	protected void write(byte[] b) throws IOException {
		underlying.out().write(b);

	}

	
	protected void write(byte[] b, int off, int len) throws IOException {
		underlying.out().write(b, off, len);

	}

	
	protected void flush() throws IOException {
		underlying.out().flush();

	}

	
	/**
	 * Opening, closing and connection state all live in the wrapped channel.
	 */
	public void open() throws EOpenFailedException, IOException {
		underlying.open();

	}

	
	/**
	 * Unlike the base no-op, this reconnects the wrapped channel.
	 */
	public void reset() {
		underlying.reset();

	}

	
	/**
	 * Closes the wrapped channel too; the filter holds no resources of its own.
	 */
	public void close() throws IOException {
		underlying.close();

	}

	
	public boolean isConnected() {
		return underlying.isConnected();
	}

	
	public boolean isOpen() {
		return underlying.isOpen();
	}

	
	public void waitConnection() throws EChannelClosedException,
			InterruptedException {
		underlying.waitConnection();

	}

	
	public boolean waitConnection(long timeout) throws EChannelClosedException,
			InterruptedException {
		return underlying.waitConnection(timeout);
	}

	

}
