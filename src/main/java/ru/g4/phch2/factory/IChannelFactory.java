/*
 * Builds a physical channel from parameters, reporting failures as IOException.
 */
package ru.g4.phch2.factory;

import java.io.IOException;

import ru.g4.phch2.IPhysicalChannel;

public interface IChannelFactory {
    public IPhysicalChannel createChannel(ChannelParameters param) throws IOException;
}
