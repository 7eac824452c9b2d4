/*
 * Base for all physical channels: subclasses implement the protected byte-level read, write,
 * flush, skip and available methods, and callers reach them only through the stream facades
 * returned by in() and out(), which forward each call back to the enclosing channel. Closing
 * either facade closes the whole channel. reset(), isConnected() and both waitConnection() methods
 * default to a channel that counts as always connected and that subclasses may override.
 * initLoggerParameters() tags the calling thread's log context with the channel ID.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Базовый коммуникационный канал. ВСЕ каналы надо отсюда наследовать.
 */
public abstract class AbstractChannel implements IPhysicalChannel {
	/**
	 * Named after the runtime subclass, so each concrete channel logs under its own class name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass().getName());
	
	private ChannelParameters params;
	
	protected AbstractChannel(ChannelParameters params){
		this.params = params;
		
	}
	
	/**
	 * Input facade over the subclass's protected read methods; mark throws and reset does nothing,
	 * so a caller cannot rewind the channel.
	 */
	private InputStream facadeInput = new InputStream() {
		public int available() throws IOException {
			return AbstractChannel.this.available();
		}
		
		public void close() throws IOException {
			AbstractChannel.this.close();
		}
		
		public synchronized void mark(int readlimit) {
			throw new UnsupportedOperationException();
		}
		
		public boolean markSupported() {
			return false;
		}
		
		public int read() throws IOException {
			return AbstractChannel.this.read();
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			return AbstractChannel.this.read(b, off, len);
		}
		
		public int read(byte[] b) throws IOException {
			return AbstractChannel.this.read(b);
		}
		
		public synchronized void reset() throws IOException {}
		
		public long skip(long n) throws IOException {
			return AbstractChannel.this.skip(n);
		}
	};
	
	public InputStream in() {
		return facadeInput;
		
	}
	
	/**
	 * Output facade; closing it closes the channel itself, which also ends the input side.
	 */
	private OutputStream facadeOutput = new OutputStream() {
		
		public void close() throws IOException {
			AbstractChannel.this.close();
		}
		
		public void flush() throws IOException {
			AbstractChannel.this.flush();
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			AbstractChannel.this.write(b, off, len);
		}
		
		public void write(byte[] b) throws IOException {
			AbstractChannel.this.write(b);
		}
		
		public void write(int b) throws IOException {
			AbstractChannel.this.write(b);
		}
		
	};
	
	public OutputStream out() {
		return facadeOutput;
	}
	
	public ChannelParameters getParameters(){
		return this.params;
	}
	
	/**
	 * Переподключение (даже если функция не определена для ресура)
	 */
	public void reset(){
		
	}
	
	/**
	 * Default for channels with no notion of a connection.
	 */
	public boolean isConnected(){
		return true;
		
	}
	
	protected abstract int available()throws IOException;
	protected abstract int read(byte[] b, int off, int len)throws IOException;
	protected abstract int read(byte[] b)throws IOException;
	protected abstract int read()throws IOException;
	protected abstract void write(byte[] b, int off, int len)throws IOException;
	protected abstract void write(int b)throws IOException;	
	protected abstract void write(byte[] b)throws IOException;	
	protected abstract void flush()throws IOException;
	protected abstract long skip(long n)throws IOException;

	/**
	 * Returns at once because the base channel counts as already connected.
	 */
	public void waitConnection() throws EChannelClosedException, InterruptedException {
		// nothing to do
	}

	public boolean waitConnection(long timeout) throws EChannelClosedException,
			InterruptedException {
		// Reports success at once, whatever the timeout.
		return true;
	}
	
	protected void initLoggerParameters(){		
		// The MDC is per thread, so this must run on each thread whose log lines should carry the
		// channel ID under "connection".
		MDC.put("connection", getParameters().getChannelID());		
	}
}
