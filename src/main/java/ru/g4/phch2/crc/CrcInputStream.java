/*
 * Filter stream that feeds every byte the wrapped InputStream actually returns to a control-sum
 * calculator. Reads may be partial, so only the returned count is summed. After the payload,
 * readAndCheckControlSum reads the trailing sum and throws ECrcException on a mismatch.
 */
package ru.g4.phch2.crc;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ru.g4.phch2.error.ECrcException;

public class CrcInputStream extends FilterInputStream {

	private IControlSumCalculator controlSumCalculator;

	public CrcInputStream(InputStream in, IControlSumCalculator controlSumCalculator) {
		super(in);
		if (controlSumCalculator == null) {
			throw new NullPointerException("controlSumCalculator is null");
		}
		this.controlSumCalculator = controlSumCalculator;
	}

	@Override
	public int read() throws IOException {
		int result = in.read();
		if (result >= 0) {
			controlSumCalculator.addByte(result);
		}
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// Only bytes that were delivered count: a short read of 3 out of 8 adds 3, and end of
		// stream (-1) or a zero count adds none.
		if (count > 0) {
			controlSumCalculator.addBytes(b, off, count);
		}
		return count;
	}

	@Override
	public int read(byte[] b) throws IOException {
		int count = in.read(b);
		if (count > 0) {
			controlSumCalculator.addBytes(b, 0, count);
		}
		return count;
	}

	public byte[] getControlSum() {
		return controlSumCalculator.getControlSum();
	}

	public byte[] readAndCheckControlSum() throws IOException {
		byte[] calc = controlSumCalculator.getControlSum();
		byte[] readingSum = new byte[calc.length];
		// DataInputStream keeps reading until the whole sum has arrived, and it reads from in
		// rather than this.read, so these bytes stay out of the sum.
		new DataInputStream(in).readFully(readingSum);
		checkControlSum(readingSum);
		return readingSum;
	}

	public void checkControlSum(byte[] extSum) throws ECrcException {
		byte[] calc = controlSumCalculator.getControlSum();
		if (!Arrays.equals(calc, extSum)) {
			throw new ECrcException(calc, extSum);
		}
	}

}
