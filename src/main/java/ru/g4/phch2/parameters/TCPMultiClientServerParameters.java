/*
 * Server channel parameters for a server that accepts several clients; host and port storage,
 * validation and the channel ID all come from TCPServerParameters. Only clone, equals and hashCode
 * are redefined, so they keep this subclass type.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TCPMultiClientServerParameters extends TCPServerParameters {
	private static final long serialVersionUID = 6320625913776194447L;

	/**
	 * @param hostName
	 *            - имя хоста удаленной стороны
	 * @param port
	 *            - порт удаленной стороны
	 */
	public TCPMultiClientServerParameters(String hostName, int port) {
		super(hostName, port);

	}

	/**
	 * Returns this subclass rather than the parent type, so clones stay multi-client.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return new TCPMultiClientServerParameters(getHostName(), getPort());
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

		// Exact class match, so a plain TCPServerParameters with the same host and port is not
		// equal to this object.
		if (obj != null && obj.getClass() == getClass()) {
			// Casting to the parent type is enough because both getters are inherited.
			TCPServerParameters tcpp = (TCPServerParameters) obj;
			return new EqualsBuilder()
					.append(getHostName(), tcpp.getHostName())
					.append(getPort(), tcpp.getPort()).isEquals();

		}
		return false;
	}



}
