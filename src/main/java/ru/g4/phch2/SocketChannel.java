/*
 * Adapts an already connected java.net.Socket to IPhysicalChannel: the socket's streams are
 * fetched once in the constructor and returned as is, and the read timeout maps onto the socket's
 * SO_TIMEOUT. The open, reset, setWriteAutoflush and no-argument waitConnection methods do
 * nothing, and waitConnection with a timeout returns true at once. getParameters wraps the same
 * socket in a SocketAddress, which reports the channel ID and the local and remote addresses.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.TCPParametersDescriptor;

public class SocketChannel implements IPhysicalChannel {

	private final Socket	socket;

	private final InputStream	in;
	private final OutputStream	out;

	/**
	 * The stream getters throw IOException on a closed or unconnected socket, so a channel can
	 * only be built over a socket that is open and connected.
	 */
	public SocketChannel(Socket socket)
			throws IOException
	{
		this.socket = socket;
		out = socket.getOutputStream();
		in = socket.getInputStream();
	}

	@Override
	public InputStream in() {
		return in;
	}

	@Override
	public void setReadTimeout(long timeout) throws IOException {
		// The long is narrowed to the int that setSoTimeout takes in milliseconds; 0 means reads
		// block without limit.
		socket.setSoTimeout((int) timeout);
	}

	@Override
	public long getReadTimeout() {
		// A SocketException here is reported as 0, the same value an unlimited timeout gives.
		try {
			return socket.getSoTimeout();
		} catch (SocketException e) {
			return 0;
		}
	}

	@Override
	public OutputStream out() {
		return out;
	}

	@Override
	public void setWriteAutoflush(boolean autoflush) throws IOException {
	}

	/**
	 * Reports false whatever was passed to setWriteAutoflush, since that method stores nothing.
	 */
	@Override
	public boolean isWriteAutoflush() {
		return false;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public boolean isOpen() {
		return !socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public void open() throws IOException {
	}

	@Override
	public ChannelParameters getParameters() {
		// A new view is built on each call, and it reads the live socket, so values reflect the
		// socket's current state.
		return new SocketAddress(socket);
	}

	@Override
	public void reset() {
	}

	@Override
	public boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException {
		return true;
	}

	@Override
	public void waitConnection() throws EChannelClosedException, InterruptedException {
	}

	/**
	 * Holds only the socket and derives every value from it when asked, rather than copying
	 * addresses at construction.
	 */
	static public class SocketAddress extends ChannelParameters<TCPParametersDescriptor> {

		private static final long	serialVersionUID	= 2762531325750418369L;

		private final Socket		socket;

		public SocketAddress(Socket socket) {
			this.socket = socket;
		}

		public void checkConstrains() throws Throwable {
		}

		@Override
		public String getChannelID() {
			return "SOCK_" + socket.getInetAddress() + "_" + socket.getPort() + "@" + socket.getLocalPort();
		}

		@Override
		public TCPParametersDescriptor getParameterDescriptor() {
			return new TCPParametersDescriptor(socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
		}

		/**
		 * Describes the peer side, while getParameterDescriptor describes the local end of the
		 * connection.
		 */
		public TCPParametersDescriptor getRemoteAddress() {
			return new TCPParametersDescriptor(socket.getInetAddress().getHostAddress(), socket
					.getPort());
		}
	}

}
