/*
 * Collects the serial-port settings (port number, speed, data bits, stop bits, parity) through
 * chained setters and turns them into a new SerialParameters. Until a setter is called, each field
 * holds its "not set" marker: -1 for the numbers, null for the enums. checkConstrains looks for
 * those markers, so it is meant to run before the parameters are built.
 */
package ru.g4.phch2.cfg;

import ru.g4.config.interfaces.IConstrainCheckable;
import ru.g4.phch2.SerialParameters;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;

public class COMChannelBuilder implements IPhysicalChannelBuilder, IConstrainCheckable {
    
    /**
     * A value of -1 means "not set"; any value of 0 or more passes the check, so port 0 is
     * accepted.
     */
    private int portNumber = -1;
    
    private int speed = -1;
    
    /**
     * Null means "not set"; the same holds for stopBits and parityCheck.
     */
    private DataBits dataBits = null;
    
    private StopBits stopBits = null;
    
    private ParityCheck parityCheck = null;

	/**
	 * Builds a new object on each call and does not run checkConstrains, so unset markers such as
	 * -1 or null pass straight into SerialParameters.
	 */
	public Object getObject() {
		return new SerialParameters(portNumber, speed, dataBits, stopBits, parityCheck);
	}

	@Override
	public ChannelParameters getParameterObject() {
		return new SerialParameters(portNumber, speed, dataBits, stopBits, parityCheck);
	}

	/**
	 * Checks the fields in order and throws on the first one still unset, so only one missing
	 * setting is reported per call; for example, with the speed and parity both unset, only the
	 * speed is named.
	 */
	public void checkConstrains() throws Throwable {
		if (portNumber < 0) throw new IllegalArgumentException("Не указан номер COM порта.");
		if (speed < 0) throw new IllegalArgumentException("Не указана скорость.");
		if (dataBits == null) throw new IllegalArgumentException("Не указано количество бит данных.");
		if (stopBits == null) throw new IllegalArgumentException("Не указано число стоповых бит.");
		if (parityCheck == null) throw new IllegalArgumentException("Не указана чётность.");
	}

	public int getPortNumber() {
		return portNumber;
	}

	public COMChannelBuilder setPortNumber(int portNumber) {
		this.portNumber = portNumber;
		return this;
	}

	public int getSpeed() {
		return speed;
	}

	public COMChannelBuilder setSpeed(int speed) {
		this.speed = speed;
		return this;
	}

	public DataBits getDataBits() {
		return dataBits;
	}

	public COMChannelBuilder setDataBits(DataBits dataBits) {
		this.dataBits = dataBits;
		return this;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public COMChannelBuilder setStopBits(StopBits stopBits) {
		this.stopBits = stopBits;
		return this;
	}

	public ParityCheck getParityCheck() {
		return parityCheck;
	}

	public COMChannelBuilder setParityCheck(ParityCheck parityCheck) {
		this.parityCheck = parityCheck;
		return this;
	}
}
