/*
 * Adds a local port to the inherited remote host and port and builds UDPParameters from all three
 * values.
 */
package ru.g4.phch2.cfg;

import ru.g4.phch2.UDPParameters;
import ru.g4.phch2.factory.ChannelParameters;

public class UDPChannelBuilder extends EthernetChannelBuilder {
    /**
     * A value of -1 means "not set" and, like 0, is rejected by checkConstrains.
     */
    private int localPort = -1;

    public UDPChannelBuilder setLocalPort(int localPort) {
		this.localPort = localPort;
		return this;
	}

	public int getLocalPort() {
		return localPort;
	}

    public Object getObject() {
        return new UDPParameters(getLocalPort(), getHostName(), getPort());
    }

	@Override
	public ChannelParameters getParameterObject() {
        return new UDPParameters(getLocalPort(), getHostName(), getPort());
	}
	
	/**
	 * All three values are required, and they are checked local port first, then remote port, then
	 * host; the first missing one stops the check.
	 */
	public void checkConstrains() throws Throwable {
		if (getLocalPort() <= 0) throw new IllegalArgumentException("Не указан локальный порт.");
		if (getPort() <= 0) throw new IllegalArgumentException("Не указан удаленный порт.");
		if (getHostName() == null) throw new IllegalArgumentException("Не указан удаленный хост.");		
	}
}
