/*
 * Abstract, serializable, cloneable parameter set that identifies a channel by ID and exposes a
 * descriptor of type T.
 */
package ru.g4.phch2.factory;

import java.io.Serializable;

import ru.g4.config.interfaces.IConstrainCheckable;

public abstract class ChannelParameters<T> implements Serializable, IConstrainCheckable, Cloneable{
    private static final long serialVersionUID = -4123438052262470925L;
    public abstract String getChannelID();
    public abstract T getParameterDescriptor();
}
