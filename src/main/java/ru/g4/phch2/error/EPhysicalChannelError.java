/*
 * Extends Error, so it is unchecked, and catch Exception or catch IOException blocks will not
 * catch it. The constructors only forward their message and cause.
 */
package ru.g4.phch2.error;

/**
 * Фатальная ошибка физического канала. Канал разрушен.
 * 
 */
public class EPhysicalChannelError extends Error {

	private static final long serialVersionUID = 3542128753986785900L;

	public EPhysicalChannelError() {
		super();
	}

	public EPhysicalChannelError(String message, Throwable cause) {
		super(message, cause);
	}

	public EPhysicalChannelError(String message) {
		super(message);
	}

	public EPhysicalChannelError(Throwable cause) {
		super(cause);
	}

}
