package ru.g4.phch2.error;

import java.io.IOException;

/**
 * Исключение не подключен. Канал к которому идет обирашение не подключен или
 * уже отключен.
 */
public class ENotConnectedException extends IOException {

	private static final long serialVersionUID = -5075747450951307632L;

	public ENotConnectedException() {
		super();
	}

	public ENotConnectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ENotConnectedException(String message) {
		super(message);
	}

	public ENotConnectedException(Throwable cause) {
		super(cause);
	}

}
