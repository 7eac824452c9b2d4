package ru.g4.phch2;

public class UDPClientParameters extends UDPParameters {
	
	private static final long serialVersionUID = 1L;

	public UDPClientParameters(String remoteServerAddr, int remoteServerPort) {
		this(-1, remoteServerAddr, remoteServerPort);
	}

	/**
	 * 
	 * @param localServerPort
	 *            локальный порт
	 * @param remoteServerAddr
	 *            удалённый сервер
	 * @param remoteServerPort
	 *            удалённый порт
	 */
	public UDPClientParameters(int localServerPort, String remoteServerAddr, int remoteServerPort) {
		super(localServerPort, remoteServerAddr, remoteServerPort);
	}

	/**
	 * Проверка целостности настроек. Валит исключение если что-то не так.
	 */
	@Override
	public void checkConstrains() throws Throwable {
		if ((super.getRemoteServerAddr() == null) || ("".equals(super.getRemoteServerAddr()))) {
			throw new IllegalArgumentException("Не задан hostName удалённого сервера");
		}
		if (super.getRemoteServerPort() < 1) {
			throw new IllegalArgumentException("Не задан порт удалённого сервера");
		}
	}
}
