/*
 * Wraps a managed TCP server and client in ZipChannel and checks that blocks cross both ways
 * intact. Bytes on the wire are measured with the underlying client's out counter from the
 * statistics. Highly repetitive data must shrink. A short random block must go out as one marker
 * byte, a four-byte length and the data unchanged.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPServerParameters;
import ru.g4.stat.face.ICounter;
import ru.g4.stat.face.StatisticFactory;

public class ZipChannelTest {

	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	/**
	 * Writes and flushes, then reads exactly data.length bytes on the other side; the flush is
	 * needed because autoflush is never set here.
	 */
	private static byte[] send(IPhysicalChannel from, IPhysicalChannel to, byte[] data) throws Exception {
		from.out().write(data);
		from.out().flush();
		byte[] received = new byte[data.length];
		new DataInputStream(to.in()).readFully(received);
		return received;
	}

	@Test(timeout = 30000)
	public void blocksCrossZippedOrDirect() throws Exception {
		int port = FreePorts.tcp();
		IPhysicalChannel server = manager.captureChannel(new TCPServerParameters("127.0.0.1", port));
		IPhysicalChannel client = manager.captureChannel(new TCPClientParameters("127.0.0.1", port));
		// Counts the bytes written by the underlying TCP client, that is, after any compression.
		ICounter wireOut = StatisticFactory.getCounter("ru.g4.phch2.StatisticAspectedChannel.127.0.0.1_" + port + ".out");
		IPhysicalChannel zipServer = new ZipChannel(server);
		IPhysicalChannel zipClient = new ZipChannel(client);
		try {
			zipServer.open();
			zipClient.open();
			assertTrue(zipClient.waitConnection(5000));
			assertTrue(zipServer.waitConnection(5000));

			byte[] repetitive = new byte[20000];
			Arrays.fill(repetitive, (byte) 'z');
			assertArrayEquals(repetitive, send(zipClient, zipServer, repetitive));
			long zipped = wireOut.getValue();
			// 20000 bytes of 'z' must go out as fewer than 1000.
			assertTrue("сжатый блок: " + zipped, zipped < 1000);

			byte[] random = new byte[32];
			new Random(1).nextBytes(random);
			assertArrayEquals(random, send(zipClient, zipServer, random));
			// 32 random bytes from seed 1, the same every run, do not compress, so the counter
			// grows by 1 + 4 + 32 = 37.
			assertEquals("метка, длина, данные как есть", 1 + 4 + 32, wireOut.getValue() - zipped);

			// Checks the server-to-client direction too; it leaves wireOut unchanged.
			assertArrayEquals(random, send(zipServer, zipClient, random));
		} finally {
			zipClient.close();
			zipServer.close();
		}
	}
}
