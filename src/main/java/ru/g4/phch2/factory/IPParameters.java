/*
 * Wraps an optional TCP parameter descriptor as channel parameters, exposing its host and port
 * with null and -1 as fallbacks when no descriptor was given, and rejects any configuration whose
 * port is below 1.
 */
package ru.g4.phch2.factory;

import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.g4.config.ex.EConfigurationException;
import ru.g4.phch2.parameters.TCPParametersDescriptor;

public abstract class IPParameters extends ChannelParameters<TCPParametersDescriptor> {

    private static final long serialVersionUID = -422263162176055770L;

    public IPParameters(){
        super();
    }
    
    /**
     * Stays null when the no-argument constructor is used, which makes every accessor fall back.
     */
    private TCPParametersDescriptor tcpDescriptor = null;
    
    public IPParameters(TCPParametersDescriptor descr){
        super();
        tcpDescriptor = descr; 
    }
    
    public String getHostName(){
        return tcpDescriptor == null ? null : tcpDescriptor.getHostName();
    }

    public int getPort(){
        return tcpDescriptor == null ? -1 : tcpDescriptor.getPort();
    }

    @Override
    public void checkConstrains() throws Throwable {
        // A missing descriptor yields -1 here, so parameters built without a descriptor also fail
        // this check.
        if (getPort() < 1) {
            throw new EConfigurationException("Не указан номер порта");
        }
    }
    
    public String toString(){
        return new ToStringBuilder(this)
            .append("host",getHostName())
            .append("port", getPort())
            .toString();
    }
    
    public TCPParametersDescriptor getParameterDescriptor(){
        return tcpDescriptor;
    }
}
