/*
 * Exercises a serial channel against a socat pseudo-terminal pair. The class setup creates the
 * link COM1 in the working directory, and the test opens its other end, COM1.peer, as plain files.
 * Bytes written through the channel can then be read from the peer, and the other way round. One
 * socat process serves every test in the class and is stopped after them. The channel comes from
 * the shared manager, using parameters filled in by a COMChannelBuilder.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.g4.phch2.cfg.COMChannelBuilder;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;

public class COMChannelTest {

	private static PortPair pair;

	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	@BeforeClass
	public static void startPortPair() throws Exception {
		// The serial library only sees ports named in this property, so COM1 must be declared
		// before any channel is opened; here it is a link name, not a real device.
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM1");
		pair = new PortPair("COM1", "pty,raw,echo=0,link=COM1.peer", new File("COM1.socat.log"));
	}

	@AfterClass
	public static void stopPortPair() throws Exception {
		pair.stop();
	}

	/**
	 * Fills every setting so the builder yields complete parameters: the given port number at 9600
	 * baud, 8 data bits, 1 stop bit, no parity.
	 */
	private static COMChannelBuilder port(int number) {
		return new COMChannelBuilder().setPortNumber(number).setSpeed(9600).setDataBits(DataBits.DATA_BITS_8)
				.setStopBits(StopBits.STOP_BITS_1).setParityCheck(ParityCheck.PARITY_CHECK_NONE);
	}

	@Test(timeout = 30000)
	public void portCarriesBytesBothWays() throws Exception {
		IPhysicalChannel port = manager.captureChannel(port(1).getParameterObject());
		// The peer link is opened twice to get separate read and write ends; both exist before the
		// port writes, so no byte is sent with nobody reading.
		try (FileInputStream peerIn = new FileInputStream("COM1.peer"); FileOutputStream peerOut = new FileOutputStream("COM1.peer")) {
			// Autoflush makes each write reach the pty at once; without it peerIn would wait until
			// the 30 s test timeout.
			port.setWriteAutoflush(true);
			port.open();
			port.out().write(new byte[] { 1, 2, (byte) 0xc8 });
			byte[] received = new byte[3];
			new DataInputStream(peerIn).readFully(received);
			assertArrayEquals(new byte[] { 1, 2, (byte) 0xc8 }, received);

			peerOut.write(new byte[] { 4, 5 });
			byte[] answer = new byte[2];
			new DataInputStream(port.in()).readFully(answer);
			assertArrayEquals(new byte[] { 4, 5 }, answer);

			// With a 3000 ms timeout a byte already sent is read normally; with 200 ms and nothing
			// sent, read must throw ETimeOutException rather than return -1 or block.
			port.setReadTimeout(3000);
			peerOut.write(6);
			assertEquals(6, port.in().read());

			port.setReadTimeout(200);
			try {
				port.in().read();
				fail("ожидался таймаут");
			} catch (ETimeOutException expected) {
			}
		} finally {
			port.close();
		}
	}

	@Test(expected = EOpenFailedException.class)
	public void portThatDoesNotExistFailsToOpen() throws Exception {
		// Port 99 is not in the listed ports, so open must fail with EOpenFailedException.
		manager.captureChannel(port(99).getParameterObject()).open();
	}
}
