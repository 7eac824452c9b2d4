/*
 * Builds UDP parameters from a local port alone, with no remote host or port.
 */
package ru.g4.phch2.cfg;

import ru.g4.config.interfaces.IConstrainCheckable;
import ru.g4.phch2.BaseUDPParameters;

public class UDPDinamicChannelBuilder implements IPhysicalChannelBuilder, IConstrainCheckable {
	private int localPort = -1;

	public UDPDinamicChannelBuilder setLocalPort(int localPort) {
		this.localPort = localPort;
		return this;
	}

	public int getLocalPort() {
		return localPort;
	}

	public Object getObject() {
		return new BaseUDPParameters(getLocalPort());
	}
	
	/**
	 * Narrows the return type to BaseUDPParameters, so callers of this class get the concrete type
	 * without a cast.
	 */
	@Override
	public BaseUDPParameters getParameterObject() {
		return new BaseUDPParameters(getLocalPort());
	}

	/**
	 * The local port must be above 0, so both the -1 default and 0 fail.
	 */
	public void checkConstrains() throws Throwable {
		if (getLocalPort() <= 0) throw new IllegalArgumentException("Не указан локальный порт.");
	}
}
