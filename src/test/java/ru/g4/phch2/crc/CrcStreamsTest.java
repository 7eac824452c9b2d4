/*
 * Round-trips five bytes through XOR checksum streams and checks that one flipped bit is caught on
 * read with ECrcException. One test uses CrcOutputStream and CrcInputStream over raw bytes; the
 * other uses CRCOutput and CRCInput over packet streams.
 */
package ru.g4.phch2.crc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

import ru.g4.phch2.error.ECrcException;
import ru.g4.phch2.proto.PacketInputStream;
import ru.g4.phch2.proto.PacketOutputStream;

public class CrcStreamsTest {

	private static final byte[] DATA = { 1, 2, 3, 0x40, (byte) 0x80 };

	/**
	 * Flips bit 4 of the third byte in a copy, so the written array stays intact for the good
	 * read.
	 */
	private static byte[] spoil(byte[] bytes) {
		byte[] spoiled = bytes.clone();
		spoiled[2] ^= 0x10;
		return spoiled;
	}

	/**
	 * Reads exactly the data bytes and then the sum, so the reader checks the same bytes the
	 * writer summed.
	 */
	private static byte[] readAndCheck(byte[] written) throws Exception {
		CrcInputStream in = new CrcInputStream(new ByteArrayInputStream(written), new XOR(0));
		byte[] data = new byte[DATA.length];
		new DataInputStream(in).readFully(data);
		in.readAndCheckControlSum();
		return data;
	}

	private static byte[] readAndCheckPacket(byte[] written) throws Exception {
		// XOR(0x55) matches the one the writer uses in the packet test.
		CRCInput in = new CRCInput(new PacketInputStream(new ByteArrayInputStream(written), Object.class), new XOR(0x55));
		byte[] data = new byte[DATA.length];
		in.read(data);
		in.readAndCheckControlSum();
		return data;
	}

	@Test
	public void crcStreamsCheckTheSum() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CrcOutputStream out = new CrcOutputStream(bytes, new XOR(0));
		out.write(DATA);
		out.writeControlSum();

		assertArrayEquals(DATA, readAndCheck(bytes.toByteArray()));
		try {
			readAndCheck(spoil(bytes.toByteArray()));
			fail("сумма не должна сойтись");
		} catch (ECrcException expected) {
		}
	}

	@Test
	public void crcOverPacketStreamsChecksTheSum() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CRCOutput out = new CRCOutput(new PacketOutputStream(bytes), new XOR(0x55));
		// Uses three different write methods, 2 + 1 + 2 = 5 bytes, so each write path adds to the
		// sum.
		out.write(DATA, 0, 2);
		out.write(DATA[2]);
		out.write(new byte[] { DATA[3], DATA[4] });
		out.writeControlSum();

		assertArrayEquals(DATA, readAndCheckPacket(bytes.toByteArray()));
		try {
			readAndCheckPacket(spoil(bytes.toByteArray()));
			fail("сумма не должна сойтись");
		} catch (ECrcException expected) {
		}
	}
}
