/*
 * Describes a UDP channel by its local server port alone. The port is held in a
 * UDPParametersDescriptor built in the constructor, and the channel ID, validation, equality and
 * hash all read it back through getLocalServerPort.
 */
package ru.g4.phch2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.UDPParametersDescriptor;

public class BaseUDPParameters extends ChannelParameters<UDPParametersDescriptor> {
	
	private static final long serialVersionUID = 2095228586437170116L;		
	
	private UDPParametersDescriptor udpDescriptor = null;
	
	public BaseUDPParameters(int localServerPort) {		
		udpDescriptor = new UDPParametersDescriptor(localServerPort);
	}
	
	@Override
	public String getChannelID() {
		// The ID is the port as decimal text, so port 5000 gives "5000".
		return String.valueOf(getLocalServerPort());
	}

	public void checkConstrains() throws Throwable {
		// Zero and negative ports are rejected as unset; the constructor accepts any int, so this
		// check is where a port of at least 1 is enforced.
		if(getLocalServerPort() < 1){
			throw new IllegalArgumentException("Не задан локальный порт");
		}
	}

	
	public int getLocalServerPort() {
		return udpDescriptor.getLocalServerPort();
	}
		
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getClass()).
				append(getLocalServerPort()).
			toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)	return true;
		if(obj instanceof BaseUDPParameters){
			BaseUDPParameters udpp = (BaseUDPParameters)obj;
			return new EqualsBuilder().append(getLocalServerPort(), udpp.getLocalServerPort())
				.isEquals();
		}
		
		return false;
	}

	@Override
	public UDPParametersDescriptor getParameterDescriptor() {		
		return udpDescriptor;
	}
	
	
}
