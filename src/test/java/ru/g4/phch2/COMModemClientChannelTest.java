/*
 * Tests a modem client channel against a stub Hayes modem that socat runs through EXEC on the
 * other end of the COM2 link. The combined socat output goes to COM2.modem.log, and the tests poll
 * that file to see which AT commands arrived. Each test starts its own pair, and the @After hook
 * stops it. The tests cover a good dial with echo and hang-up, a refused dial, and freeing the
 * port when setup fails.
 */
package ru.g4.phch2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;

public class COMModemClientChannelTest {

	private static final File MODEM_LOG = new File("COM2.modem.log");

	private PortPair pair;

	@BeforeClass
	public static void listPort() {
		System.setProperty("gnu.io.rxtx.SerialPorts", "COM2");
	}

	@After
	public void stopModem() throws Exception {
		pair.stop();
	}

	/**
	 * Builds the channel for port 2 at 9600 8N1 with the given number and an empty last argument.
	 * open returns before dialing ends, so the helper waits until ATD shows in the log and then
	 * sleeps past the carrier wait.
	 */
	private static COMModemClientChannel dial(String phone) throws Exception {
		COMModemClientChannel modem = new COMModemClientChannel(2, 9600, DataBits.DATA_BITS_8, StopBits.STOP_BITS_1,
				ParityCheck.PARITY_CHECK_NONE, phone, "");
		modem.open();
		waitInLog("ATD");
		Thread.sleep(1500); // после CONNECT нить соединения до секунды ждёт несущую
		return modem;
	}

	private void startModem() throws Exception {
		String stub = new File("../stubs/HayesModem.java").getCanonicalPath();
		pair = new PortPair("COM2", "EXEC:java " + stub, MODEM_LOG);
	}

	private static String modemLog() throws IOException {
		return new String(Files.readAllBytes(MODEM_LOG.toPath()), StandardCharsets.US_ASCII);
	}

	/**
	 * Polls every 100 ms for at most 200 tries, about 20 s, and returns silently if the text never
	 * shows; a missing command then fails a later assertion, not this helper.
	 */
	private static void waitInLog(String command) throws Exception {
		for (int i = 0; i < 200 && !modemLog().contains(command); i++) {
			Thread.sleep(100);
		}
	}

	@Test(timeout = 60000)
	public void dialledModemCarriesDataAndHangsUpOnClose() throws Exception {
		startModem();
		COMModemClientChannel modem = dial("5551234");
		modem.setWriteAutoflush(true);
		modem.setReadTimeout(5000);
		modem.out().write(new byte[] { 10, 20, (byte) 0xc8 });
		// The echo is read in two parts: two bytes through readFully, then 0xc8 through a single
		// read, which returns it as the unsigned value 200.
		byte[] echo = new byte[2];
		new DataInputStream(modem.in()).readFully(echo);
		assertArrayEquals(new byte[] { 10, 20 }, echo);
		assertEquals(0xc8, modem.in().read());

		modem.close();
		waitInLog("ATH");
		// The whole log is the failure message, so a failure shows what the stub actually
		// received.
		assertTrue(modemLog(), modemLog().contains("ATD5551234") && modemLog().contains("ATH"));
	}

	@Test(timeout = 60000)
	public void refusedDialMakesDeviceUnavailable() throws Exception {
		startModem();
		// An empty number makes the stub refuse the dial; the first write must then fail with the
		// channel's IOException message.
		COMModemClientChannel modem = dial("");
		try {
			modem.out().write(1);
			fail("номер не набран");
		} catch (IOException expected) {
			assertEquals("Устройство недоступно", expected.getMessage());
		} finally {
			modem.close();
		}
	}

	@Test(timeout = 60000)
	public void portIsFreedWhenModemCannotSetItUp() throws Exception {
		startModem();
		// Speed 12345 is chosen so the port opens but its speed cannot be set, leaving setup half
		// done.
		COMModemClientChannel modem = new COMModemClientChannel(2, 12345, DataBits.DATA_BITS_8, StopBits.STOP_BITS_1,
				ParityCheck.PARITY_CHECK_NONE, "5551234", "");
		modem.open();
		Thread.sleep(1000); // нить соединения успевает открыть порт и не настроить скорость
		modem.close();
		// Capturing COM2 again with valid settings and opening it works only if close freed the
		// port that the failed setup held.
		IPhysicalChannel port = PhysicalChannelManager.getInstance().captureChannel(new SerialParameters(2, 9600,
				DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, ParityCheck.PARITY_CHECK_NONE));
		port.open();
		port.close();
	}
}
