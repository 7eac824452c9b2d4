/*
 * Contract for capturing physical channels described by parameters and handing them back through
 * releaseChannel.
 */
package ru.g4.phch2.factory;

import java.io.IOException;

import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.error.CaptureChannelTimeoutException;

public interface IChannelManager {

    public IPhysicalChannel tryToCaptureChannel(ChannelParameters param) throws IOException, EChannelAccessException;

    /**
     * Only this overload takes a timeout and declares CaptureChannelTimeoutException.
     */
    public IPhysicalChannel captureChannel(ChannelParameters param, long timeout) throws IOException, InterruptedException,
            CaptureChannelTimeoutException;

    /**
     * Declares InterruptedException but no timeout exception, unlike the timed overload.
     */
    public IPhysicalChannel captureChannel(ChannelParameters param) throws IOException, InterruptedException;

    public void releaseChannel(IPhysicalChannel channel);

}
