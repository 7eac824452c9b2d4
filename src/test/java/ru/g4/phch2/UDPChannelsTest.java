/*
 * Covers UDP channels from the manager over loopback. Two channels with fixed ports send to each
 * other; a client on a port it picks itself reads only its remote; a client takes its local port
 * from the available_ports property; and a dynamic channel learns its peer from the first packet.
 * Each test closes and then releases its channels in finally. Plain DatagramSockets play server,
 * peer or stranger where the test must see raw packets.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;

public class UDPChannelsTest {

	private final IChannelManager manager = PhysicalChannelManager.getInstance();
	/**
	 * getByName with a numeric address does no lookup, but it declares an exception, hence the
	 * throwing constructor below.
	 */
	private final InetAddress loopback = InetAddress.getByName("127.0.0.1");

	/**
	 * Exists only so the loopback field initialiser may throw.
	 */
	public UDPChannelsTest() throws Exception {
	}

	/**
	 * readFully loops on in(), so it passes whether the bytes arrive in one read or in several.
	 */
	private static byte[] readFully(IPhysicalChannel channel, int length) throws Exception {
		byte[] data = new byte[length];
		new DataInputStream(channel.in()).readFully(data);
		return data;
	}

	/**
	 * The 100-byte buffer exceeds every packet sent here; the 5 s socket timeout turns a lost
	 * packet into SocketTimeoutException instead of a hang until the test timeout.
	 */
	private static DatagramPacket receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		socket.setSoTimeout(5000);
		socket.receive(packet);
		return packet;
	}

	@Test(timeout = 20000)
	public void fixedPortsExchangeBothWaysAndTimeOut() throws Exception {
		int port1 = FreePorts.udp();
		int port2 = FreePorts.udp();
		// Each channel's local port is the other's remote port, so the two form a pair.
		IPhysicalChannel udp1 = manager.captureChannel(new UDPParameters(port1, "127.0.0.1", port2));
		IPhysicalChannel udp2 = manager.captureChannel(new UDPParameters(port2, "127.0.0.1", port1));
		try {
			udp1.open();
			udp2.open();
			udp1.setReadTimeout(5000);
			udp2.setReadTimeout(5000);

			// udp1 has no autoflush, so flush is called after the write; udp2 below sets autoflush
			// instead.
			udp1.out().write(new byte[] { 1, 2, 3 });
			udp1.out().flush();
			assertArrayEquals(new byte[] { 1, 2, 3 }, readFully(udp2, 3));

			udp2.setWriteAutoflush(true);
			udp2.out().write(new byte[] { 4, 5 });
			assertArrayEquals(new byte[] { 4, 5 }, readFully(udp1, 2));

			// Nothing more was sent, so a 200 ms timeout must end in ETimeOutException.
			udp1.setReadTimeout(200);
			try {
				udp1.in().read();
				fail("ожидался таймаут");
			} catch (ETimeOutException expected) {
			}
		} finally {
			udp1.close();
			udp2.close();
			manager.releaseChannel(udp1);
			manager.releaseChannel(udp2);
		}
	}

	@Test(timeout = 20000)
	public void clientOnFreePortReadsOnlyItsRemote() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, loopback); DatagramSocket stranger = new DatagramSocket(0, loopback)) {
			IPhysicalChannel client = manager.captureChannel(new UDPClientParameters("127.0.0.1", server.getLocalPort()));
			try {
				client.setWriteAutoflush(true);
				client.setReadTimeout(5000);
				client.open();
				client.out().write(new byte[] { 7, 8 });

				// The client's port was chosen by the channel, so its address is taken from the
				// request packet.
				DatagramPacket request = receive(server);
				assertEquals(2, request.getLength());
				assertEquals(7, request.getData()[0]);

				// The stranger's byte 66 is sent first, so reading 9 proves the client dropped the
				// packet that did not come from its remote.
				stranger.send(new DatagramPacket(new byte[] { 66 }, 1, request.getSocketAddress()));
				server.send(new DatagramPacket(new byte[] { 9 }, 1, request.getSocketAddress()));
				assertEquals(9, client.in().read());
			} finally {
				client.close();
				manager.releaseChannel(client);
			}
		}
	}

	@Test(timeout = 20000)
	public void clientTakesLocalPortFromAvailablePorts() throws Exception {
		int freePort = FreePorts.udp();
		try (DatagramSocket busy = new DatagramSocket(0, loopback); DatagramSocket server = new DatagramSocket(0, loopback)) {
			// Lists a busy port first and a free one second, so the client must skip the busy one
			// and send from freePort. The property is cleared right after capture, so the test
			// relies on it being read during capture.
			System.setProperty("ru.g4.phch2.UDPClientChannel.available_ports", busy.getLocalPort() + ", " + freePort);
			IPhysicalChannel client;
			try {
				client = manager.captureChannel(new UDPClientParameters("127.0.0.1", server.getLocalPort()));
			} finally {
				System.clearProperty("ru.g4.phch2.UDPClientChannel.available_ports");
			}
			try {
				client.setWriteAutoflush(true);
				client.open();
				client.out().write(1);
				assertEquals(freePort, receive(server).getPort());
			} finally {
				client.close();
				manager.releaseChannel(client);
			}
		}
	}

	@Test(timeout = 20000)
	public void dynamicChannelAnswersTheFirstSender() throws Exception {
		int port = FreePorts.udp();
		// Only a local port is given, so there is no remote until a packet arrives, and
		// waitConnection is false at first.
		IPhysicalChannel dynamic = manager.captureChannel(new BaseUDPParameters(port));
		try (DatagramSocket peer = new DatagramSocket(0, loopback)) {
			dynamic.setWriteAutoflush(true);
			dynamic.open();
			assertFalse(dynamic.waitConnection(300));

			// The first packet makes its sender the peer: waitConnection turns true, 42 can be
			// read, and the reply 43 goes back to the peer's port.
			peer.send(new DatagramPacket(new byte[] { 42 }, 1, loopback, port));
			assertTrue(dynamic.waitConnection(5000));
			assertEquals(42, dynamic.in().read());

			dynamic.out().write(43);
			DatagramPacket answer = receive(peer);
			assertEquals(1, answer.getLength());
			assertEquals(43, answer.getData()[0]);
		} finally {
			dynamic.close();
			manager.releaseChannel(dynamic);
		}
	}

	/**
	 * Counts live threads whose class simple name is ReadFirstPacketThread.
	 */
	private static long firstPacketReaders() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getSimpleName().equals("ReadFirstPacketThread")).count();
	}

	@Test(timeout = 20000)
	public void dynamicChannelClosedBeforeAnyPacketStopsListening() throws Exception {
		IPhysicalChannel dynamic = manager.captureChannel(new BaseUDPParameters(FreePorts.udp()));
		dynamic.open();
		dynamic.close();
		manager.releaseChannel(dynamic);
		// Waits up to 5 s, 50 tries of 100 ms, for such threads to end after a close with no
		// packet received.
		for (int i = 0; i < 50 && firstPacketReaders() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, firstPacketReaders());
	}
}
