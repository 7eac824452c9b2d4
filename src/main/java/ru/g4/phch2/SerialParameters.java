/*
 * Holds serial port settings: port number, speed, data bits, stop bits and parity. The port number
 * lives in a COMParametersDescriptor created by the full constructor. getChannelID(), equals(),
 * hashCode() and toString() all read it through getPortNumber(), which gives -1 when no descriptor
 * exists.
 */
package ru.g4.phch2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.COMParametersDescriptor;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;

public class SerialParameters extends ChannelParameters<COMParametersDescriptor>
{
	private static final long	serialVersionUID	= -4510564515929204184L;

	/**
	 * The no-argument constructor leaves these defaults of -1 and null, and also leaves no
	 * descriptor.
	 */
	private int					speed				= -1;
	private DataBits			dataBits			= null;
	private StopBits			stopBits			= null;
	private ParityCheck			parityCheck			= null;

	private COMParametersDescriptor comDescriptor;

	public SerialParameters() {
	}

	public SerialParameters(int portNumber, int speed, DataBits dataBits, StopBits stopBits,
			ParityCheck parityCheck)
	{
		this.speed = speed;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parityCheck = parityCheck;
		comDescriptor = new COMParametersDescriptor(portNumber);
	}

	public int getPortNumber() {
		// Without a descriptor, -1 stands for an unknown port.
		return comDescriptor == null ? -1 : comDescriptor.getPortNumber();
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public DataBits getDataBits() {
		return dataBits;
	}

	public void setDataBits(DataBits dataBits) {
		this.dataBits = dataBits;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public void setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
	}

	public ParityCheck getParityCheck() {
		return parityCheck;
	}

	public void setParityCheck(ParityCheck parityCheck) {
		this.parityCheck = parityCheck;
	}

	public void checkConstrains() throws Throwable {
	}


	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("port", getPortNumber()).append("speed", speed).append("dataBits", dataBits)
				.append("stopBits", stopBits).append("parityCheck", parityCheck).toString();
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Rebuilds through the full constructor instead of copying fields, so the copy always has
		// a descriptor, made from getPortNumber().
		return new SerialParameters(getPortNumber(), speed, dataBits, stopBits, parityCheck);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof SerialParameters) {
			SerialParameters p = (SerialParameters) obj;
			// Compares the same five values that hashCode() combines, so equal objects share a
			// hash code.
			return new EqualsBuilder().append(getPortNumber(), p.getPortNumber()).append(speed, p.getSpeed())
					.append(dataBits, p.getDataBits()).append(stopBits, p.getStopBits()).append(parityCheck, p
							.getParityCheck()).isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getPortNumber()).append(speed).append(dataBits).append(stopBits)
				.append(parityCheck).toHashCode();
	}

	@Override
	public String getChannelID() {
		// For port 3 this gives COM_3; without a descriptor it gives COM_-1.
		return "COM_" + getPortNumber();
	}

	@Override
	public COMParametersDescriptor getParameterDescriptor() {
		return comDescriptor;
	}
}
