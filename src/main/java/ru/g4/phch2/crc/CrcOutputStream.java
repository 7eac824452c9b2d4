/*
 * Filter stream that adds every written byte to a control-sum calculator before passing it on, and
 * writeControlSum then appends the current sum. If the target is null it only computes the sum.
 */
package ru.g4.phch2.crc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CrcOutputStream extends FilterOutputStream {

	private IControlSumCalculator controlSumCalculator;

	public CrcOutputStream(OutputStream outputStream, IControlSumCalculator calculator) {
		super(outputStream);
		if (calculator == null) {
			throw new NullPointerException("controlSumCalculator is null");
		}
		this.controlSumCalculator = calculator;
	}

	@Override
	public void write(int b) throws IOException {
		// The byte is summed before it is written, so bytes from a write that throws are already
		// counted.
		controlSumCalculator.addByte(b);
		if (out != null) {
			out.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		controlSumCalculator.addBytes(b, off, len);
		if (out != null) {
			out.write(b, off, len);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		controlSumCalculator.addBytes(b);
		if (out != null) {
			out.write(b);
		}
	}

	public void writeControlSum() throws IOException {
		if (out != null) {
			// Written straight to out, so the sum bytes are not fed back into the calculator.
			out.write(controlSumCalculator.getControlSum());
		}
	}

	public byte[] getControlSum() {
		return controlSumCalculator.getControlSum();
	}
}
