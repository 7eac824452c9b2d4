/*
 * Checks that channels from the manager record statistics and log their traffic. Counters and
 * parameters are looked up as the prefix, then the channel id, then a suffix; the server state
 * monitor is looked up by its own name. As the test builds them, the client id is host_port and
 * the server id is "TCPServer AT_" plus the port.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.Test;

import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPServerParameters;
import ru.g4.stat.face.StatisticFactory;

public class StatisticAspectedChannelTest {

	static {
		// Set when the class loads, so debug level is in place before any channel in this test
		// logs.
		System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
	}

	private static final String PREFIX = "ru.g4.phch2.StatisticAspectedChannel.";

	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	private static long counter(String name) {
		return StatisticFactory.getCounter(PREFIX + name).getValue();
	}

	private static long parameter(String name) {
		return StatisticFactory.getParameter(PREFIX + name).getValue();
	}

	private static String state(String name) {
		return StatisticFactory.getStateMonitor(name).getState();
	}

	@Test(timeout = 30000)
	public void managedChannelsCountAndLogTheirTraffic() throws Exception {
		int port = FreePorts.tcp();
		String serverId = "TCPServer AT_" + port;
		String clientId = "127.0.0.1_" + port;
		String serverState = "ru.g4.phch2.TCPServerChannel." + serverId;
		IPhysicalChannel server = manager.captureChannel(new TCPServerParameters("127.0.0.1", port));
		IPhysicalChannel client = manager.captureChannel(new TCPClientParameters("127.0.0.1", port));

		// The settings show up in the statistics before open: the timeout as 300 ms and autoflush
		// as 1.
		server.setReadTimeout(300);
		client.setWriteAutoflush(true);
		assertEquals(300, parameter(serverId + ".timeout"));
		assertEquals(1, parameter(clientId + ".autoflush"));

		server.open();
		// No client is connected yet, so waitConnection gives false after 200 ms and the monitor
		// reads DISCONNECTED.
		assertFalse(server.waitConnection(200));
		assertEquals("DISCONNECTED", state(serverState));
		client.open();
		assertTrue(server.waitConnection(5000));
		assertTrue(client.waitConnection(5000));
		assertEquals("CONNECTED", state(serverState));

		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Standard error is swapped for a buffer only around the one write, and finally restores
		// it even if the write fails.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			client.out().write(new byte[] { 0x0a, (byte) 0xff, 0x10 });
		} finally {
			System.setErr(err);
		}
		// The three bytes 0x0a, 0xff and 0x10 must show as "OUT : 0A FF 10", the spaced hex form
		// that HEXUtils produces.
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("OUT : 0A FF 10"));

		// Reading all three bytes at the server puts 3 in both counters: out on the client and in
		// on the server.
		new DataInputStream(server.in()).readFully(new byte[3]);
		assertEquals(3, counter(clientId + ".out"));
		assertEquals(3, counter(serverId + ".in"));

		// Nothing more was sent, so the 300 ms timeout throws, and that one timeout counts as 1
		// under error.
		try {
			server.in().read();
			fail("ожидался таймаут");
		} catch (ETimeOutException expected) {
		}
		assertEquals(1, counter(serverId + ".error"));

		client.reset();
		assertEquals(1, counter(clientId + ".reset"));

		client.close();
		server.close();
		// Closing the server sets its monitor to CLOSED.
		assertEquals("CLOSED", state(serverState));
	}
}
