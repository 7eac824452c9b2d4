/*
 * Maps the one- and two-stop-bit settings to gnu.io SerialPort constants; getCode throws
 * EPhysicalChannelError for any other value.
 */
package ru.g4.phch2.parameters;

import gnu.io.SerialPort;

import ru.g4.phch2.error.EPhysicalChannelError;

public enum StopBits {

	STOP_BITS_1, STOP_BITS_2;

	public int getCode() {
		if (this.equals(STOP_BITS_1)) {
			return SerialPort.STOPBITS_1;
		} else if (this.equals(STOP_BITS_2)) {
			return SerialPort.STOPBITS_2;
		} else
			throw new EPhysicalChannelError("Unknown enum value");
	}
}
