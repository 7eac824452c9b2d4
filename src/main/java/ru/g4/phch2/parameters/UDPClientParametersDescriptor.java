/*
 * Adds the remote server's port and host to the local port kept by UDPParametersDescriptor. equals
 * compares all three values, while hashCode uses the class and remote port only.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Класс - контейнер для параметров соединения UDP-клиента,
 * связанных с сервером
 */
public class UDPClientParametersDescriptor extends UDPParametersDescriptor{
	
	/**
	 * -1 is only the field's initial value; the constructor always overwrites it.
	 */
	private int remoteServerPort = -1;
	private String serverHost;
	
	public UDPClientParametersDescriptor(int clientPort, int serverPort, String serverHost) {
		// The client's own port is handed to the superclass, which exposes it as localServerPort.
		super(clientPort);
		remoteServerPort = serverPort;
		this.serverHost = serverHost;
		
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof UDPClientParametersDescriptor) {
			UDPClientParametersDescriptor blockObj = (UDPClientParametersDescriptor) obj;
			// Local port, remote port and server host must all match; the host comparison accepts
			// two nulls as equal.
			return (new EqualsBuilder().append(localServerPort, blockObj.getLocalServerPort()).append(remoteServerPort, blockObj.getRemoteServerPort()).append(serverHost, blockObj.getServerHost()).isEquals());
		}
		return false;
	}
	public int hashCode() {

		// Equal objects always share a remote port, so hashes stay consistent with equals;
		// descriptors differing only in host or local port collide.
		return new HashCodeBuilder().append(getClass()).append(remoteServerPort)
				.toHashCode();
	}
	
	public int getRemoteServerPort() {
		return remoteServerPort;
	}
	
	public String getServerHost() {
		return this.serverHost;
	}
}
