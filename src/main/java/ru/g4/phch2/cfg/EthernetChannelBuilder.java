/*
 * Holds the host name and remote port shared by the TCP and UDP builders; each subclass supplies
 * its own checks and parameter object.
 */
package ru.g4.phch2.cfg;

import ru.g4.config.interfaces.IConstrainCheckable;

public abstract class EthernetChannelBuilder implements IPhysicalChannelBuilder, IConstrainCheckable {

	private String hostName = null;
	private int port = -1;

	/**
	 * Returns the base type, so in a chain the subclass setters, such as
	 * UDPChannelBuilder.setLocalPort, must be called before this one.
	 */
	public EthernetChannelBuilder setHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public EthernetChannelBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	public int getPort() {
		return port;
	}

	
}
