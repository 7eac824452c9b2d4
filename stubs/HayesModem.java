// Stand-in for a Hayes-compatible dial-up modem at the far end of a serial line: a device, not rebuilt here.
// socat runs it on one end of a pseudo-terminal pair, e.g. from the folder where the port link should be:
//   socat pty,raw,echo=0,link=COM2 EXEC:"java /path/to/stubs/HayesModem.java"
// Each command line "AT..." is answered OK; "ATD<number>" is answered CONNECT and from then on the data is echoed
// back (a loop-back far end), "ATD" without a number NO CARRIER; "+++" goes back to commands with OK; "ATH" hangs up
// with OK. Every command it receives is printed to stderr.
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HayesModem {

	public static void main(String[] args) throws IOException {
		InputStream in = System.in;
		OutputStream out = System.out;
		byte[] buffer = new byte[1024];
		StringBuilder line = new StringBuilder();
		boolean online = false;
		int count;
		while ((count = in.read(buffer)) > 0) {
			if (online) {
				if ("+++".equals(new String(buffer, 0, count, "US-ASCII"))) {
					System.err.println("+++");
					online = false;
					answer(out, "OK");
				} else {
					out.write(buffer, 0, count);
					out.flush();
				}
				continue;
			}
			for (int i = 0; i < count; i++) {
				char c = (char) buffer[i];
				if (c != '\r' && c != '\n') {
					line.append(c);
					continue;
				}
				String command = line.toString().trim().toUpperCase();
				line.setLength(0);
				if (command.isEmpty()) {
					continue;
				}
				System.err.println(command);
				if (command.startsWith("ATD")) {
					online = command.length() > 3;
					answer(out, online ? "CONNECT 9600" : "NO CARRIER");
				} else {
					answer(out, command.startsWith("AT") ? "OK" : "ERROR");
				}
			}
		}
	}

	private static void answer(OutputStream out, String text) throws IOException {
		out.write(("\r\n" + text + "\r\n").getBytes("US-ASCII"));
		out.flush();
	}
}
