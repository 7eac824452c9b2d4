/*
 * Holds the remote host and port a TCP client channel connects to, wrapped in a
 * TCPClientParametersDescriptor. Equality, hashing, cloning, validation and the channel ID are all
 * computed from host and port through the two getters. The no-argument constructor leaves the
 * descriptor null, so the getters then return null and -1 and checkConstrains rejects the object.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.g4.phch2.factory.ChannelParameters;

public class TCPClientParameters extends
		ChannelParameters<TCPParametersDescriptor> {
	private static final long serialVersionUID = 2854903195797366510L;

	public TCPClientParameters() {
	}

	/**
	 * Package-private and null until the two-argument constructor runs, so code must go through
	 * the null-aware getters.
	 */
	TCPClientParametersDescriptor tcpClientDescr = null;

	/**
	 * @param hostName
	 *            - имя хоста удаленной стороны
	 * @param port
	 *            - порт удаленной стороны
	 */
	public TCPClientParameters(String hostName, int port) {
		tcpClientDescr = new TCPClientParametersDescriptor(hostName, port);

	}

	protected Object clone() throws CloneNotSupportedException {
		// Builds a fresh object from host and port rather than copying fields, so the copy gets
		// its own descriptor.
		return new TCPClientParameters(getHostName(), getPort());
	}

	@Override
	public int hashCode() {
		// Mixes in the runtime class as well as host and port.
		return new HashCodeBuilder().append(getClass()).append(getHostName())
				.append(getPort()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof TCPClientParameters) {
			TCPClientParameters tcpp = (TCPClientParameters) obj;
			return new EqualsBuilder()
					.append(getHostName(), tcpp.getHostName())
					.append(getPort(), tcpp.getPort()).isEquals();

		}
		return false;
	}

	public void checkConstrains() throws Throwable {
		if ((getHostName() == null) || ("".equals(getHostName())))
			throw new IllegalArgumentException("Не задан hostName");
	}

	@Override
	public String toString() {

		return "TCPClient " + getChannelID();
	}

	@Override
	public String getChannelID() {
		return getHostName() + "_" + getPort();
	}

	@Override
	public TCPParametersDescriptor getParameterDescriptor() {
		return tcpClientDescr;
	}

	public String getHostName() {
		// Null when no descriptor was set.
		return tcpClientDescr == null ? null : tcpClientDescr.getHostName();
	}

	public int getPort() {
		// -1 stands for no port when no descriptor was set.
		return tcpClientDescr == null ? -1 : tcpClientDescr.getPort();
	}
}
