/*
 * Checks the channel builders. Each builder must reject a missing value in checkConstrains with
 * IllegalArgumentException. A filled builder must return, from both getObject and
 * getParameterObject, parameters equal to ones built by hand. The TCP and UDP parameters are then
 * captured through the manager and opened to show they work.
 */
package ru.g4.phch2.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.g4.config.interfaces.IConstrainCheckable;
import ru.g4.phch2.BaseUDPParameters;
import ru.g4.phch2.FreePorts;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.SerialParameters;
import ru.g4.phch2.UDPParameters;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

public class ChannelBuildersTest {

	private final IChannelManager manager = PhysicalChannelManager.getInstance();

	@Test
	public void buildersRefuseMissingValues() {
		// Each builder lacks one value: the TCP client its host or its port, the TCP server its
		// port, UDP its local or remote port, dynamic UDP its local port, and COM its parity.
		List<IConstrainCheckable> incomplete = Arrays.<IConstrainCheckable> asList(
				new TCPClientChannelBuilder().setPort(1),
				new TCPClientChannelBuilder().setHostName("127.0.0.1"),
				new TCPServerChannelBuilder().setHostName("127.0.0.1"),
				new UDPChannelBuilder().setHostName("127.0.0.1").setPort(1),
				new UDPChannelBuilder().setLocalPort(1).setHostName("127.0.0.1"),
				new UDPDinamicChannelBuilder(),
				new COMChannelBuilder().setPortNumber(1).setSpeed(9600).setDataBits(DataBits.DATA_BITS_8)
						.setStopBits(StopBits.STOP_BITS_1));
		for (IConstrainCheckable builder : incomplete) {
			try {
				builder.checkConstrains();
				fail("не хватает значения: " + builder);
			} catch (Throwable expected) {
				// Any Throwable is caught so its type can be asserted, with its toString as the
				// failure message.
				assertTrue(expected.toString(), expected instanceof IllegalArgumentException);
			}
		}
	}

	/**
	 * Validates first, then compares both getters to the hand-built parameters by equals, and
	 * returns them for capture.
	 */
	private static ChannelParameters build(IPhysicalChannelBuilder builder, ChannelParameters byHand) throws Throwable {
		((IConstrainCheckable) builder).checkConstrains();
		assertEquals(byHand, builder.getObject());
		assertEquals(byHand, builder.getParameterObject());
		return builder.getParameterObject();
	}

	@Test(timeout = 30000)
	public void filledBuildersGiveParametersTheManagerOpens() throws Throwable {
		// The COM parameters are only built and compared; no channel is opened for them.
		build(new COMChannelBuilder().setPortNumber(3).setSpeed(9600).setDataBits(DataBits.DATA_BITS_8)
				.setStopBits(StopBits.STOP_BITS_1).setParityCheck(ParityCheck.PARITY_CHECK_NONE),
				new SerialParameters(3, 9600, DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, ParityCheck.PARITY_CHECK_NONE));

		int tcpPort = FreePorts.tcp();
		IPhysicalChannel server = manager.captureChannel(build(new TCPServerChannelBuilder().setHostName("127.0.0.1").setPort(tcpPort),
				new TCPServerParameters("127.0.0.1", tcpPort)));
		IPhysicalChannel client = manager.captureChannel(build(new TCPClientChannelBuilder().setHostName("127.0.0.1").setPort(tcpPort),
				new TCPClientParameters("127.0.0.1", tcpPort)));
		server.open();
		client.open();
		assertTrue(client.waitConnection(5000));
		assertTrue(server.waitConnection(5000));
		client.close();
		server.close();

		int udpPort = FreePorts.udp();
		int dynamicPort = FreePorts.udp();
		// Sends from udpPort to dynamicPort, where the dynamic channel listens.
		IPhysicalChannel udp = manager.captureChannel(build(
				new UDPChannelBuilder().setLocalPort(udpPort).setHostName("127.0.0.1").setPort(dynamicPort),
				new UDPParameters(udpPort, "127.0.0.1", dynamicPort)));
		IPhysicalChannel dynamic = manager.captureChannel(build(new UDPDinamicChannelBuilder().setLocalPort(dynamicPort),
				new BaseUDPParameters(dynamicPort)));
		// The dynamic channel is opened before udp writes, so it is bound when 77 arrives, and
		// that packet makes it connected.
		dynamic.open();
		udp.open();
		udp.setWriteAutoflush(true);
		udp.out().write(77);
		assertTrue(dynamic.waitConnection(5000));
		assertEquals(77, dynamic.in().read());
		udp.close();
		dynamic.close();
	}
}
