/*
 * Holds the settings for a UDP channel: a local port from the base class plus a remote host and
 * port. The constructor stores the values and builds a UDPClientParametersDescriptor from the same
 * three values, which getParameterDescriptor later returns. getChannelID, equals and hashCode all
 * key on the remote address, remote port and local port.
 */
package ru.g4.phch2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.g4.phch2.parameters.UDPClientParametersDescriptor;

public class UDPParameters extends BaseUDPParameters {
	private static final long serialVersionUID = 2095228586437170116L;
	
	/**
	 * Built once in the constructor and never rebuilt, since no setters change the values it was
	 * made from.
	 */
	private UDPClientParametersDescriptor udpDescriptor = null;

	private String remoteServerAddr;
	private int remoteServerPort;

	public UDPParameters(int localServerPort, String remoteServerAddr,
			int remoteServerPort) {
		super(localServerPort);

		this.remoteServerAddr = remoteServerAddr;
		this.remoteServerPort = remoteServerPort;
		udpDescriptor = new UDPClientParametersDescriptor(localServerPort,
				remoteServerPort, remoteServerAddr);
	}

	@Override
	public String getChannelID() {
		// For remote address "host", remote port 5000 and local port 6000 this gives
		// "udp_host_5000_6000".
		return "udp_" + getRemoteServerAddr() + "_" + getRemoteServerPort()
				+ "_" + getLocalServerPort();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void checkConstrains() throws Throwable {
		if (getRemoteServerAddr() == null || "".equals(getRemoteServerAddr()))
			throw new IllegalArgumentException(
					"Не задан hostName удалённого сервера");

		if (getRemoteServerPort() < 1)
			throw new IllegalArgumentException(
					"Не задан порт удалённого сервера");

		if (getLocalServerPort() < 1)
			throw new IllegalArgumentException("Не задан локальный порт");
	}

	public String getRemoteServerAddr() {
		return remoteServerAddr;
	}

	public int getRemoteServerPort() {
		return remoteServerPort;
	}

	@Override
	public int hashCode() {
		// Mixes in the runtime class along with the three fields that equals compares.
		return new HashCodeBuilder().append(getClass()).append(
				getRemoteServerAddr()).append(getRemoteServerPort()).append(
				getLocalServerPort()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof UDPParameters) {
			UDPParameters udpp = (UDPParameters) obj;
			// The descriptor is left out of the comparison; it is derived from these same three
			// values.
			return new EqualsBuilder()
					.append(this.getRemoteServerAddr(),
							udpp.getRemoteServerAddr()).append(
							this.getRemoteServerPort(),
							udpp.getRemoteServerPort()).append(
							this.getLocalServerPort(),
							udpp.getLocalServerPort()).isEquals();
		} else {
			return false;
		}
	}
	
	@Override
	public UDPClientParametersDescriptor getParameterDescriptor() {
		return udpDescriptor;
	}
}
