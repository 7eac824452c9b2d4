/*
 * Control sum that XORs all bytes together into a single byte, starting from init.
 */
package ru.g4.phch2.crc;

public class XOR implements IControlSumCalculator {

	private int sum;

	public XOR(int init) {
		sum = init;
	}

	@Override
	public void addByte(int b) {
		// The mask keeps sum in 0..255; starting from 0, the bytes 0x12 and 0x34 give 0x26.
		sum = (sum ^ b) & 0xff;
	}

	@Override
	public void addBytes(byte[] bytes) {
		addBytes(bytes, 0, bytes.length);
	}

	@Override
	public byte[] getControlSum() {
		return new byte[] { (byte) sum };
	}

	@Override
	public void addBytes(byte[] bytes, int off, int len) {
		if (len < 0) {
			throw new IllegalArgumentException();
		}

		for (int i = 0; i < len; i++) {
			// Turns a signed byte such as -128 into 128.
			addByte(bytes[off + i] & 0xff);
		}
	}

}
