/*
 * Signals a control-sum mismatch while reading a packet, as a kind of EReadPacketException; the
 * two-array constructor puts both the calculated and the received sums, in hex, into the message.
 */
package ru.g4.phch2.error;

import ru.g4.utils.HEXUtils;

/**
 * Исключение поднимается, если контрольная сумма не совпала
 */
public class ECrcException extends EReadPacketException {

	private static final long serialVersionUID = 3606681555065148957L;

	public ECrcException(byte[] controlSumCalc,byte[] controlSumReceived) {
		super("Не сошлась контрольная сумма рассчитана: " + HEXUtils.toString(controlSumCalc)
		        + ", получена: " + HEXUtils.toString(controlSumReceived));
	}

	public ECrcException(String message, Throwable cause) {
		super(message, cause);
	}

	public ECrcException(String message) {
		super(message);
	}

	public ECrcException(Throwable cause) {
		super(cause);
	}

}
