package ru.g4.phch2;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;

/**
 * Параметры образования модемного конекта с удаленной стороной
 * COM порта. Параметры COM порта (базового класса) относятся к локальной стороне
 * конекта. 
 */
public class ModemParameters extends SerialParameters {
		
	private static final long serialVersionUID = -2688997004782689033L;
	
	/**
	 * Номер телефона для соединения с удаленной стороной
	 */
	private String phoneNumber = null;
	
	/**
	 * Строка настройки модема в специфическом формате
	 */
	private String initString = "";
	
	/**
	 * Конструктор по пустым данным
	 */
	public ModemParameters() {	
		super();
		// Both constructors go through the setters. The empty one leaves the phone number "", so
		// such an instance fails checkConstrains until a number is set.
		setInitString("");
		setPhoneNumber("");
	}
	
	/**
	 * Конструктор
	 * @param portNumber - номер COM порта
	 * @param speed - скорость обмена с COM портом
	 * @param dataBits - разрядность данных COM порта
	 * @param stopBits - кол-во стоп-битов
	 * @param parityCheck - контроль четности COM порта
	 * @param initString - cтрока настройки модема. Строка зависит от производителя
	 * @param phoneNumber - номер телефона для соединения с удаленной стороной
	 */
	public ModemParameters(int portNumber, int speed, DataBits dataBits, StopBits stopBits, ParityCheck parityCheck, 
			String initString, String phoneNumber) {
		super(portNumber, speed, dataBits, stopBits, parityCheck);
		setInitString(initString);
		setPhoneNumber(phoneNumber);
	}
	
	/**
	 * Задать номер телефона удаленной стороны для конекта
	 * @param phoneNumber - номер телефона
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * Получить номер телефона удаленной стороны для конекта
	 * @return - номер телефона
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	/**
	 * Задать настроечную строку модема.
	 * @param initString - настроечная строка модема в специфическом формате
	 */
	public void setInitString(String initString) {
		this.initString = initString;
	}

	/**
	 * Получить настроечную строку модема. Фориат строки специфичный, зависит от 
	 * производителя.
	 * @return - настроечная строка модема
	 */
	public String getInitString() {
		return initString;
	}

	/**
	 * Builds a new instance from the getters and fields instead of calling super.clone. The
	 * strings and enum values are shared, not duplicated.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return new ModemParameters(getPortNumber(), getSpeed(), getDataBits(), getStopBits(), getParityCheck(), 
				initString, phoneNumber);
	}
	
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("port", getPortNumber())
			.append("speed", getSpeed())
			.append("dataBits", getDataBits())
			.append("stopBits", getStopBits())
			.append("parityCheck", getParityCheck())
			.append("phoneNumber", getPhoneNumber())
			.append("initString", getInitString())
		.toString();
	}
	
	public boolean equals(Object obj) {
		if(this == obj) return true;
		if(obj instanceof ModemParameters){
			ModemParameters p = (ModemParameters)obj;
			// All seven fields take part, the five COM port ones and the two modem ones.
			return new EqualsBuilder()
				.append(getPortNumber(), p.getPortNumber())
				.append(getSpeed(), p.getSpeed())
				.append(getDataBits(), p.getDataBits())
				.append(getStopBits(), p.getStopBits())
				.append(getParityCheck(), p.getParityCheck())
				.append(getPhoneNumber(), p.getPhoneNumber())
				.append(getInitString(), p.getInitString())
			.isEquals();
		}
		
		return false;
	}
	
	public int hashCode() {
		// Combines the base class hash with the two modem fields.
		return new HashCodeBuilder()
			.append(super.hashCode())
			.append(getPhoneNumber())
			.append(getInitString())
		.toHashCode();
	}

	public void checkConstrains() throws Throwable {
		// Base COM port rules are checked first. After that the phone number must be neither null
		// nor empty, and both cases throw NullPointerException.
		super.checkConstrains();
		if(phoneNumber == null || "".equals(phoneNumber))
			throw new NullPointerException("phoneNumber is NULL");		
	}
}
