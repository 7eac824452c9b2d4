/*
 * Builds a concrete channel from a parameters object by testing its runtime type. The instanceof
 * branches are tried in order and the first match wins, so a parameters class that extends another
 * listed one must be tested above it. Unknown parameter types fall through to null.
 */
package ru.g4.phch2;

import java.io.IOException;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.factory.IChannelFactory;
import ru.g4.phch2.parameters.TCPClientParameters;
import ru.g4.phch2.parameters.TCPServerParameters;

public class DefaultChannelFactory implements IChannelFactory {

	public IPhysicalChannel createChannel(ChannelParameters params) throws IOException {
		if(params instanceof TCPClientParameters){
			return new TCPClientChannel((TCPClientParameters) params);
		}else if(params instanceof TCPServerParameters){
			return new TCPServerChannel((TCPServerParameters) params);
		}else if(params instanceof UDPClientParameters){
			return new UDPClientChannel((UDPParameters) params);
		}else if(params instanceof UDPParameters){
			return new UDPChannel((UDPParameters) params);
		}else if(params instanceof BaseUDPParameters){
			return new UDPDinamicChannel((BaseUDPParameters) params);
		}else if(params instanceof SerialParameters){
			return new COMChannel((SerialParameters) params);
		}
		
		// No exception for an unrecognised type; callers must check for null.
		return null;
	}

}
