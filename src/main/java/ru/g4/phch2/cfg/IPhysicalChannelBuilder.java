/*
 * Builders here return their settings as a ChannelParameters object.
 */
package ru.g4.phch2.cfg;

import ru.g4.config.interfaces.IDescriptorHolder;
import ru.g4.phch2.factory.ChannelParameters;

public interface IPhysicalChannelBuilder extends IDescriptorHolder {
    ChannelParameters getParameterObject();
}
