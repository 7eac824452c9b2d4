/*
 * Holds a serial port number as a value object. Two descriptors are equal when their port numbers
 * match, and the hash code combines the runtime class with that number.
 */
package ru.g4.phch2.parameters;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class COMParametersDescriptor {
	/**
	 * The field is package-private and not final, so code in this package can change it after
	 * construction.
	 */
	int portNumber;
	public COMParametersDescriptor(int portNumber) {
		this.portNumber = portNumber;
	}
	public int hashCode() {

		return new HashCodeBuilder().append(getClass()).append(portNumber)
				.toHashCode();
	}

	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (obj instanceof COMParametersDescriptor) {
			COMParametersDescriptor blockObj = (COMParametersDescriptor) obj;
			return (new EqualsBuilder().append(portNumber, blockObj.portNumber).isEquals());
		}
		return false;
	}

	public int getPortNumber() {
		return portNumber;
	}
}
