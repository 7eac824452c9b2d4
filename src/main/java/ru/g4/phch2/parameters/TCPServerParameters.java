/*
 * Holds the host and listening port of a TCP server channel inside a
 * TCPServerParametersDescriptor. Equality, hashing and cloning use host and port, while the
 * channel ID and toString use only the port. Without the two-argument constructor the descriptor
 * stays null, the getters return null and -1, and checkConstrains throws.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.g4.phch2.factory.ChannelParameters;

public class TCPServerParameters extends ChannelParameters<TCPParametersDescriptor> {
	private static final long serialVersionUID = 2854903195797366510L;
	/**
	 * Null after the no-argument constructor; every getter checks for that.
	 */
	private TCPServerParametersDescriptor tcpServerDescriptor = null;

	public TCPServerParameters() {
	}

	/**
	 * 
	 * @param hostName
	 *            - имя хоста удаленной стороны
	 * @param port
	 *            - порт удаленной стороны
	 */
	public TCPServerParameters(String hostName, int port) {
		tcpServerDescriptor = new TCPServerParametersDescriptor(hostName, port);
	}

	protected Object clone() throws CloneNotSupportedException {
		return new TCPServerParameters(getHostName(), getPort());
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getClass()).append(getHostName())
				.append(getPort()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// Compares exact runtime classes, so a subclass instance never equals a plain server
		// object.
		if (obj != null && obj.getClass() == getClass()) {
			TCPServerParameters tcpp = (TCPServerParameters) obj;
			return new EqualsBuilder()
					.append(getHostName(), tcpp.getHostName())
					.append(getPort(), tcpp.getPort()).isEquals();

		}
		return false;
	}

	@Override
	public String toString() {
		// Same text as the channel ID, e.g. "TCPServer AT_8080".
		return getChannelID();
	}

	@Override
	public String getChannelID() {
		// The host is left out, so two servers on port 8080 with different hosts get the same ID
		// "TCPServer AT_8080".
		return "TCPServer AT_" + getPort();
	}

	@Override
	public TCPParametersDescriptor getParameterDescriptor() {
		return tcpServerDescriptor;
	}

	public String getHostName() {
		// Null when no descriptor was set.
		return tcpServerDescriptor == null ? null : tcpServerDescriptor.getHostName();
	}

	public int getPort() {
		// -1 when no descriptor was set.
		return tcpServerDescriptor == null ? -1 : tcpServerDescriptor.getPort();
	}
	
	/**
	 * Only the host is checked; a port of -1 or out of range passes.
	 */
	public void checkConstrains() throws Throwable {
		if ((getHostName() == null) || ("".equals(getHostName())))
			throw new IllegalArgumentException("Не задан hostName");
	}
}
