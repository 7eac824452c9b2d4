/*
 * Sets system properties naming a factory class and a manager class. It then checks that the
 * manager from getInstance is of that class, and that a captured channel is made by the counting
 * factory and comes back as a StatisticAspectedChannel. Both properties must be set before the
 * first getInstance call in the JVM.
 */
package ru.g4.phch2.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import ru.g4.phch2.DefaultChannelFactory;
import ru.g4.phch2.FreePorts;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.StatisticAspectedChannel;
import ru.g4.phch2.UDPParameters;

/**
 * Фабрика и класс менеджера из системных свойств (менеджер создаётся один раз на JVM)
 */
public class ConfiguredManagerTest {

	/**
	 * Counts createChannel calls in a static field and leaves creation to the default factory.
	 */
	public static class CountingFactory extends DefaultChannelFactory {
		static int created;

		@Override
		public IPhysicalChannel createChannel(ChannelParameters params) throws IOException {
			created++;
			return super.createChannel(params);
		}
	}

	/**
	 * Adds nothing to the manager except a public constructor taking the factory list.
	 */
	public static class OwnManager extends PhysicalChannelManager {
		public OwnManager(List<IChannelFactory> factoryList) {
			super(factoryList);
		}
	}

	@Test
	public void managerAndFactoryComeFromSystemProperties() throws Exception {
		System.setProperty("ru.g4.phch2.channel.factory.counting", CountingFactory.class.getName());
		System.setProperty("ru.g4.phch2.manager.class", OwnManager.class.getName());

		IChannelManager manager = PhysicalChannelManager.getInstance();
		assertEquals(OwnManager.class, manager.getClass());

		// Capture makes exactly one channel, so created must be 1, and the channel must come back
		// wrapped.
		IPhysicalChannel channel = manager.captureChannel(new UDPParameters(FreePorts.udp(), "127.0.0.1", FreePorts.udp()));
		assertTrue(channel instanceof StatisticAspectedChannel);
		assertEquals(1, CountingFactory.created);
	}
}
