/*
 * Builds TCP server parameters from the inherited host name and port.
 */
package ru.g4.phch2.cfg;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

public class TCPServerChannelBuilder extends EthernetChannelBuilder {

	public Object getObject() {
	    return new TCPServerParameters(getHostName(), getPort());
	}

	@Override
	public ChannelParameters getParameterObject() {
		return new TCPServerParameters(getHostName(), getPort());
	}

	/**
	 * Only the port is required; a null host name passes and goes to TCPServerParameters as it
	 * stands.
	 */
	public void checkConstrains() throws Throwable {
		if (getPort() <= 0) throw new IllegalArgumentException("Не указан серверный порт.");
	}
}
