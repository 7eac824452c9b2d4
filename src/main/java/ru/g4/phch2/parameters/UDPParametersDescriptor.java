/*
 * Wraps a local UDP server port as a value object, so two descriptors with the same port compare
 * equal and hash alike.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Класс - контейнер для параметров соединения UDP
 */
public class UDPParametersDescriptor{
	
	/**
	 * The constructor always replaces the -1 initializer with its argument.
	 */
	protected int localServerPort = -1;
	

	
	public UDPParametersDescriptor(int clientPort) {
		localServerPort = clientPort;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof UDPParametersDescriptor) {
			UDPParametersDescriptor blockObj = (UDPParametersDescriptor) obj;
			// The other side is read through its getter, so a subclass that overrides the getter
			// affects the comparison.
			return (new EqualsBuilder().append(localServerPort, blockObj.getLocalServerPort()).isEquals());
		}
		return false;
	}
	public int hashCode() {

		return new HashCodeBuilder().append(getClass()).append(localServerPort)
				.toHashCode();
	}
	
	public int getLocalServerPort() {
		return localServerPort;
	}
}
