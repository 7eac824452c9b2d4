/*
 * Implements the channel's byte reads and writes over a pair of input and output streams that
 * subclasses install through the protected setters. Each operation copies the volatile stream
 * field into a local, checks that the channel is open and the stream present, and calls reset() on
 * an I/O failure so the reset thread reconnects. reset() and close() first close and drop both
 * streams through cleanConnection(). A failed write or flush is remembered and reported to the
 * next read as a reset.
 */
package ru.g4.phch2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EChannelResetException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.utils.log.LoggingUtils;

public abstract class StreamsBaseChannel extends PersistentChannel {

	private volatile InputStream	inputStream		= null;
	private volatile OutputStream	outputStream	= null;

	/**
	 * Set by a failed write() or flush(); the next read() throws EChannelResetException once and
	 * clears it.
	 */
	private volatile boolean	lastWriteError	= false;

	protected void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	protected InputStream getInputStream() {
		return inputStream;
	}

	protected void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	protected OutputStream getOutputStream() {
		return outputStream;
	}

	protected StreamsBaseChannel(ChannelParameters params)
	{
		super(params);
	}

	@Override
	protected void cleanConnection() {
		initLoggerParameters();

		if (getInputStream() != null) {
			try {
				getInputStream().close();
			} catch (IOException e) {
				log
						.warn("Не удалось закрыть inputStream:\n"
								+ LoggingUtils.dumpThrowable(e));
			}
			// Each stream is dropped even when closing it failed, so isConnected() turns false.
			setInputStream(null);
		}

		if (getOutputStream() != null) {
			try {
				getOutputStream().close();
			} catch (IOException e) {
				log
						.warn("Не удалось закрыть outputStream:\n"
								+ LoggingUtils.dumpThrowable(e));
			}
			setOutputStream(null);
		}
	}

	////////////////////////////////////////////////////////////

	private void checkChannelState(Object stream) throws IOException {
		// The closed state is checked before the stream, so a closed channel reports
		// EChannelClosedException rather than a disconnect.
		if (!isOpen()) {
			throw new EChannelClosedException();
		}

		if (stream == null) {
			throw new EChannelDisconnectedException();
		}
	}

	
	@Override
	//TODO Опаcно тут звать трогать стримы!
	public boolean isConnected() {
		// The reset thread's loop calls this override, so it keeps retrying until tryConnect() has
		// installed both streams.
		return super.isConnected()
				&& getInputStream() != null && getOutputStream() != null;
	}


	@Override
	protected int available() throws IOException {
		// The field is read once, so a concurrent cleanConnection() cannot null the stream between
		// the check and the call.
		InputStream in = getInputStream();
		checkChannelState(in);
		return in.available();
	}

	@Override
	protected int read(byte[] b, int off, int len) throws IOException {
		if (lastWriteError) {
			lastWriteError = false;
			throw new EChannelResetException();
		}

		InputStream in = getInputStream();
		checkChannelState(in);
		try {
			int count = in.read(b, off, len);
			if (count < 0) {
				// End of stream is turned into an exception, so callers never get the -1 count
				// from InputStream.
				throw new EOFException(); //Граница сообщения должна уметь принимать решение по исключению!
			}
			return count;
		} catch (InterruptedIOException e) {
			//TODO Надо будет дифференцировать InterruptedIOException
			throw new ETimeOutException(e.getMessage());
		} catch (IOException ex) {
			// Read timeouts arrive as InterruptedIOException and become ETimeOutException without
			// a reset; any other I/O failure triggers a reset before it is rethrown.
			reset();
			throw ex;
		}
	}

	@Override
	protected int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	protected int read() throws IOException {
		byte[] b = new byte[1];
		read(b, 0, 1);
		// Masks to 0..255, so a byte 0xFF held as -1 is returned as 255.
		return b[0] & 0xff;
	}

	////////////////////////////////////////////

	@Override
	protected long skip(long n) throws IOException {
		InputStream in = getInputStream();
		checkChannelState(in);
		try {
			return in.skip(n);
		} catch (IOException e) {
			reset();
			throw e;
		}
	}

	////////////////////////////////////////////

	@Override
	protected void write(byte b[], int off, int len) throws IOException {
		OutputStream out = getOutputStream();
		checkChannelState(out);
		try {
			out.write(b, off, len);
			if (isWriteAutoflush()) {
				out.flush();
			}
		} catch (IOException e) {
			reset();
			// The flag makes the next read() fail with EChannelResetException instead of silently
			// reading from the new connection.
			lastWriteError = true;
			throw e;
		}
	}

	@Override
	protected void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	protected void write(int b) throws IOException {
		write(new byte[]{ (byte) b }, 0, 1);
	}

	@Override
	protected void flush() throws IOException {
		OutputStream out = getOutputStream();
		checkChannelState(out);
		try {
			out.flush();
		} catch (IOException e) {
			reset();
			lastWriteError = true;
			throw e;
		}
	}

	/////////////////////

	@Override
	public synchronized void close() throws IOException {
		initLoggerParameters();
		// Settings go back to their defaults: read timeout zero and no autoflush.
		setReadTimeout(0);
		setWriteAutoflush(false);
		//TODO ПЕРВЫМ стоит разбудить всех ожидающих

		cleanConnection();

		// Streams are closed before super.close() interrupts the reset thread and wakes the
		// waiters.
		super.close();
		// Нить reset погасится
	}

	@Override
	public void reset() {
		initLoggerParameters();
		// Streams are dropped even on a closed channel, though super.reset() starts a reconnect
		// only for an open one.
		cleanConnection();
		super.reset();
	}
}
