package ru.g4.phch2.parameters;

/*
 * Класс - контейнер для параметров TCP-сервера
 */
public class TCPServerParametersDescriptor extends TCPParametersDescriptor {

	public TCPServerParametersDescriptor(String hostName, int port) {
		super(hostName, port);
	}
}
