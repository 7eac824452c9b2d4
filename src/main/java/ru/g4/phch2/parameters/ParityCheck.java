/*
 * Maps each of the five parity settings to the matching gnu.io SerialPort parity constant through
 * getCode.
 */
package ru.g4.phch2.parameters;

import gnu.io.SerialPort;

import ru.g4.phch2.error.EPhysicalChannelError;

public enum ParityCheck {

	PARITY_CHECK_NONE, PARITY_CHECK_EVEN, PARITY_CHECK_MARK, PARITY_CHECK_ODD, PARITY_CHECK_SPACE;

	public int getCode() {

		// The chain compares enum identity one value at a time, and the final branch throws
		// EPhysicalChannelError for any constant not listed here.
		if (this == PARITY_CHECK_EVEN)
			return SerialPort.PARITY_EVEN;
		else if (this == PARITY_CHECK_NONE)
			return SerialPort.PARITY_NONE;
		else if (this == PARITY_CHECK_MARK)
			return SerialPort.PARITY_MARK;
		else if (this == PARITY_CHECK_ODD)
			return SerialPort.PARITY_ODD;
		else if (this == PARITY_CHECK_SPACE)
			return SerialPort.PARITY_SPACE;
		else
			throw new EPhysicalChannelError("Unknown constant");

	}

}
