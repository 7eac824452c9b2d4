package ru.g4.phch2.parameters;

/*
 * Класс - контейнер для параметров соединения TCP-клиента
 */
public class TCPClientParametersDescriptor extends TCPParametersDescriptor {

	public TCPClientParametersDescriptor(String hostName, int port) {
		super(hostName, port);
	}
}
