/*
 * Sends one packet over a pair of local UDP channels and reads it back as an instance of the
 * expected class. Then checks that an object which is not a packet is refused when written.
 */
package ru.g4.phch2.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.junit.Test;

import ru.g4.phch2.FreePorts;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.UDPParameters;
import ru.g4.phch2.factory.IChannelManager;
import ru.g4.phch2.factory.PhysicalChannelManager;

public class PacketStreamsTest {

	/** Пакет вызывающей стороны */
	public static class Reading implements IPacket {
		int sensor;
		String value;

		/**
		 * Kept public with no arguments so that an empty packet can be built from the class alone
		 * before readExternal fills it.
		 */
		public Reading() {
		}

		Reading(int sensor, String value) {
			this.sensor = sensor;
			this.value = value;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(sensor);
			out.writeUTF(value);
		}

		/**
		 * Reads the fields in the order writeExternal wrote them: the int first, then the UTF
		 * string.
		 */
		public void readExternal(ObjectInput in) throws IOException {
			sensor = in.readInt();
			value = in.readUTF();
		}
	}

	@Test(timeout = 20000)
	public void packetCrossesTheChannelAsItsClass() throws Exception {
		IChannelManager manager = PhysicalChannelManager.getInstance();
		int port1 = FreePorts.udp();
		int port2 = FreePorts.udp();
		IPhysicalChannel sender = manager.captureChannel(new UDPParameters(port1, "127.0.0.1", port2));
		// Each channel's parameters name the other's port, so the two form a loop-back pair on
		// 127.0.0.1.
		IPhysicalChannel receiver = manager.captureChannel(new UDPParameters(port2, "127.0.0.1", port1));
		try {
			sender.open();
			receiver.open();
			// Bounds the wait for the datagram to 5000 ms, well inside the test's 20-second limit.
			receiver.setReadTimeout(5000);
			PacketOutputStream out = new PacketOutputStream(sender.out());
			out.writeObject(new Reading(7, "тепло"));

			Reading read = (Reading) new PacketInputStream(receiver.in(), Reading.class).readObject();
			assertEquals(7, read.sensor);
			assertEquals("тепло", read.value);

			try {
				out.writeObject("не пакет");
				fail("строка не Externalizable");
			} catch (NotSerializableException expected) {
			}
		} finally {
			sender.close();
			receiver.close();
		}
	}
}
