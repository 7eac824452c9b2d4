/*
 * Checked exception that does not extend IOException, so it has to be caught or declared apart
 * from I/O failures. Each constructor just forwards to Exception.
 */
package ru.g4.phch2.error;

public class CaptureChannelTimeoutException extends Exception {

	private static final long serialVersionUID = -4779610955808360560L;

	public CaptureChannelTimeoutException() {
		super();
	}

	public CaptureChannelTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public CaptureChannelTimeoutException(String message) {
		super(message);
	}

	public CaptureChannelTimeoutException(Throwable cause) {
		super(cause);
	}

}
