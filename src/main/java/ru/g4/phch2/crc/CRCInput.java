/*
 * Reads bytes from an ObjectInput and feeds each byte it returns to a control-sum calculator.
 * After the payload is read, readAndCheckControlSum takes the trailing sum from the stream and
 * throws ECrcException if it differs from the running sum.
 */
package ru.g4.phch2.crc;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.util.Arrays;

import ru.g4.phch2.error.ECrcException;

public class CRCInput extends InputStream {

	private ObjectInput in;
	private IControlSumCalculator controlSumCalculator;

	public CRCInput(ObjectInput in, IControlSumCalculator controlSumCalculator) {
		this.in = in;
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
		// Either fills all len bytes or throws before the sum is updated, so a normal return is
		// always len.
		in.readFully(b, off, len);
		controlSumCalculator.addBytes(b, off, len);
		return len;
	}

	@Override
	public int read(byte[] b) throws IOException {
		in.readFully(b);
		controlSumCalculator.addBytes(b);
		return b.length;
	}

	public byte[] getControlSum() {
		return controlSumCalculator.getControlSum();
	}

	public byte[] readAndCheckControlSum() throws IOException {
		byte[] calc = controlSumCalculator.getControlSum();
		byte[] readingSum = new byte[calc.length];
		// These bytes come directly from in, so the stored sum never enters the running sum, and
		// its length follows the calculator's.
		in.readFully(readingSum);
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
