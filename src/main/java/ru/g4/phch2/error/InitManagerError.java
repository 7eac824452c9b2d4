package ru.g4.phch2.error;

/**
 * Extends Error, so it is unchecked and is not caught by catch Exception. The constructors just
 * forward to Error.
 */
public class InitManagerError extends Error {

	private static final long serialVersionUID = -7340841134258889262L;

	public InitManagerError() {
		super();
	}

	public InitManagerError(String message, Throwable cause) {
		super(message, cause);
	}

	public InitManagerError(String message) {
		super(message);
	}

	public InitManagerError(Throwable cause) {
		super(cause);
	}

}
