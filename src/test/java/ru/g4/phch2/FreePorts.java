/*
 * Returns a port the system assigned to a socket bound to port 0; the socket is closed on return,
 * so the caller binds that port itself.
 */
package ru.g4.phch2;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

/**
 * Свободные порты для тестов на loopback
 */
public class FreePorts {

	public static int tcp() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static int udp() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
