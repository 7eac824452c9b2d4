/*
 * Maps each of the two data-bit settings to its gnu.io SerialPort constant; getCode throws
 * EPhysicalChannelError for any other value.
 */
package ru.g4.phch2.parameters;

import gnu.io.SerialPort;

import ru.g4.phch2.error.EPhysicalChannelError;

public enum DataBits {

	DATA_BITS_8, DATA_BITS_7;

	public int getCode() {
		if (this == DATA_BITS_8)
			return SerialPort.DATABITS_8;
		else if (this == DATA_BITS_7)
			return SerialPort.DATABITS_7;
		else
			throw new EPhysicalChannelError("Unknown constant");
	}
}
