/*
 * Checked exception for channel access problems, declared by IChannelManager.tryToCaptureChannel.
 */
package ru.g4.phch2.factory;

/**
 * Its constructors pass the message and cause straight to Exception without adding state.
 */
public class EChannelAccessException extends Exception {

    private static final long serialVersionUID = 5534109940433916164L;

    public EChannelAccessException() {
        super();
    }

    public EChannelAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public EChannelAccessException(String message) {
        super(message);
    }

    public EChannelAccessException(Throwable cause) {
        super(cause);
    }

}
