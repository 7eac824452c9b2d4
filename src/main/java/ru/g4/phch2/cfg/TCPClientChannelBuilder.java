/*
 * Builds TCP client parameters from the inherited host and port.
 */
package ru.g4.phch2.cfg;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.TCPClientParameters;

public class TCPClientChannelBuilder extends EthernetChannelBuilder {
	public Object getObject() {
    	return new TCPClientParameters(getHostName(), getPort());
    }

	@Override
	public ChannelParameters getParameterObject() {
	    return new TCPClientParameters(getHostName(), getPort());
	}

	/**
	 * Both the remote port and the host are required, and the port must be above 0, so the -1
	 * default and 0 both fail.
	 */
	public void checkConstrains() throws Throwable {
		if (getPort() <= 0) throw new IllegalArgumentException("Не указан удаленный порт.");
		if (getHostName() == null) throw new IllegalArgumentException("Не указан удаленный хост.");
	}
}
