/*
 * Covers the TCP channels over loopback. A managed server and client exchange bytes, time out, and
 * reconnect after reset. The other tests cover a server closed while it waits, a client that
 * connects once its server appears, and a multi-client server whose accepted sockets each become
 * their own channel. Channels are closed in finally, so their ports are freed for the tests that
 * follow.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPMultiClientServerParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

public class TCPChannelsTest {

	static {
		// Set in a static block so the value is in place before any channel in this class is
		// created.
		System.setProperty("ru.g4.phch2.reset_thread.sleep", "100");
	}

	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	/**
	 * Reads one byte and requires ETimeOutException; a returned byte or -1 hits fail, and any
	 * other exception propagates and fails the test.
	 */
	private static void expectTimeOut(InputStream in) throws Exception {
		try {
			in.read();
			fail("ожидался таймаут");
		} catch (ETimeOutException expected) {
		}
	}

	@Test(timeout = 30000)
	public void serverAndClientExchangeAndReconnectAfterReset() throws Exception {
		int port = FreePorts.tcp();
		IPhysicalChannel server = manager.captureChannel(new TCPServerParameters("127.0.0.1", port));
		IPhysicalChannel client = manager.captureChannel(new TCPClientParameters("127.0.0.1", port));
		try {
			// Only the server gets a read timeout, because the client reads only after the server
			// has written.
			server.setReadTimeout(300);
			server.setWriteAutoflush(true);
			client.setWriteAutoflush(true);
			server.open();
			client.open();
			assertTrue(client.waitConnection(5000));
			assertTrue(server.waitConnection(5000));

			// Autoflush on both sides lets single-byte writes reach the peer without a flush call.
			client.out().write(1);
			assertEquals(1, server.in().read());
			server.out().write(2);
			assertEquals(2, client.in().read());
			expectTimeOut(server.in());

			// reset drops the client connection and makes a new one, and byte 3 goes on the new
			// one. The server still reads its old socket, which now ends with EOFException. Only
			// after waitConnection picks up the new client can the server read 3.
			client.reset();
			assertTrue(client.waitConnection(5000));
			client.out().write(3);
			try {
				server.in().read();
				fail("старое соединение сервера должно закрыться");
			} catch (EOFException expected) {
			}
			assertTrue(server.waitConnection(5000));
			assertEquals(3, server.in().read());
		} finally {
			client.close();
			server.close();
		}
	}

	@Test(timeout = 30000)
	public void serverClosesWhileWaitingForClient() throws Exception {
		// Built directly, not through the manager, on a free port with no client. waitConnection
		// gives false after 300 ms, and close must end the wait so that isOpen is false.
		IPhysicalChannel server = new TCPServerChannel(InetAddress.getByName("127.0.0.1"), FreePorts.tcp());
		server.open();
		assertFalse("клиента нет", server.waitConnection(300));
		server.close();
		assertFalse(server.isOpen());
	}

	@Test(timeout = 30000)
	public void clientReconnectsWhenServerComesBack() throws Exception {
		int port = FreePorts.tcp();
		IPhysicalChannel client = manager.captureChannel(new TCPClientParameters("127.0.0.1", port));
		try {
			client.open();
			// Nothing listens yet, so there is no connection within 300 ms; the client keeps
			// trying and connects once the ServerSocket is bound on that port.
			assertTrue("без сервера соединения нет", !client.waitConnection(300));
			try (ServerSocket server = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"))) {
				assertTrue(client.waitConnection(5000));
				client.setWriteAutoflush(true);
				client.out().write(5);
				// The connection is queued by the listening socket before accept runs, so the byte
				// 5 written earlier is read from the accepted socket.
				try (Socket accepted = server.accept()) {
					assertEquals(5, accepted.getInputStream().read());
				}
			}
		} finally {
			client.close();
		}
	}

	@Test(timeout = 30000)
	public void multiClientServerGivesOneChannelPerClient() throws Exception {
		int port = FreePorts.tcp();
		TCPMultiClientServerChannel server = new TCPMultiClientServerChannel(new TCPMultiClientServerParameters("127.0.0.1", port));
		server.open();
		// Both clients connect before any accept, and the test relies on accept returning them in
		// connection order. Writing 22 before 11 checks that each channel reads only its own
		// socket.
		try (Socket client1 = new Socket("127.0.0.1", port); Socket client2 = new Socket("127.0.0.1", port)) {
			IPhysicalChannel channel1 = new SocketChannel(server.accept());
			IPhysicalChannel channel2 = new SocketChannel(server.accept());
			client2.getOutputStream().write(22);
			client1.getOutputStream().write(11);
			assertEquals(11, channel1.in().read());
			assertEquals(22, channel2.in().read());
			channel2.out().write(33);
			assertEquals(33, client2.getInputStream().read());
			channel1.close();
			channel2.close();
		} finally {
			server.close();
		}
		// After close, accept must throw EChannelDisconnectedException instead of blocking.
		try {
			server.accept();
			fail("сервер закрыт");
		} catch (EChannelDisconnectedException expected) {
		}
	}
}
