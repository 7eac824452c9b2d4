/*
 * I/O failure type that callers can tell apart by its class, while IOException handlers still
 * catch it. The constructors only forward their message and cause.
 */
package ru.g4.phch2.error;

import java.io.IOException;

/**
 * Канальное исключение. Канал сброшен.
 */
public class EChannelResetException extends IOException {

	private static final long serialVersionUID = -1653817598707114579L;

	public EChannelResetException() {
		super();
	}

	public EChannelResetException(String message, Throwable cause) {
		super(message, cause);
	}

	public EChannelResetException(String message) {
		super(message);
	}

	public EChannelResetException(Throwable cause) {
		super(cause);
	}

}
