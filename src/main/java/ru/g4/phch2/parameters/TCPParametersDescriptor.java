/*
 * Holds a host name and port that are fixed at construction, with equality that requires the exact
 * same runtime class, so client and server descriptors with equal fields stay unequal.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Класс - контейнер для параметров соединения TCP
 */
public class TCPParametersDescriptor {

	private String hostName;
	private int port;

	public TCPParametersDescriptor(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// Exact class match rather than instanceof, so a client and a server descriptor for the
		// same host and port are not equal.
		if (obj != null && obj.getClass() == getClass()) {
			TCPParametersDescriptor blockObj = (TCPParametersDescriptor) obj;
			return (new EqualsBuilder().append(hostName, blockObj.getHostName()).append(port, blockObj.getPort()).isEquals());
		}
		return false;
	}

	public int hashCode() {

		// The class is mixed into the hash to stay consistent with equals, and a null hostName is
		// accepted by both builders.
		return new HashCodeBuilder().append(getClass()).append(hostName).append(port)
				.toHashCode();
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}
}
