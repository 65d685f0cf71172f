/*
 * Runs a TLS round trip with itself over loopback. The directory named by the third argument is
 * loaded, the PKCS#12 file and password from the first two are imported, and the SSL configuration
 * is replaced, all before SSLContext.getDefault is called. Certificate checks are answered by a
 * bus listener that reads the console. A second thread serves one connection while the main thread
 * sends a line and prints the reply, and the directory is stored last.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import uni.hd.cag.aib.core.bus.main.AIBMainBus;
import uni.hd.cag.utils.security.ssl.IdyriaTrustManager;
import uni.hd.cag.utils.security.ssl.events.CheckServerCertificate;
import uni.hd.cag.utils.security.ssl.events.TrustEventsListener;
import uni.hd.cag.utils.security.utils.CertificationDir;

/**
 * An application's part: keeps its keys in a certification directory, installs
 * the library's SSL configuration, answers the library's trust questions from
 * the console, and exchanges one line over TLS with itself.
 *
 * Run after the build:
 * java -cp target/classes example/TlsExample.java server.p12 PASSWORD certdir
 */
public class TlsExample {

	public static void main(String[] args) throws Exception {

		CertificationDir dir = new CertificationDir();
		dir.initFromFile(new File(args[2]));
		dir.importServerPKCS12(new File(args[0]), args[1]);
		dir.replaceSSLConfig();

		final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		AIBMainBus.connect(new TrustEventsListener() {
			@Override
			public void CheckServerCertificate(CheckServerCertificate e) {
				for (Object approving : e.getServerCertificates())
					System.out.println("Server certificate: " + ((X509Certificate) ((IdyriaTrustManager.CertificateApproving<?>) approving)
							.getCertificate()).getSubjectX500Principal());
				System.out.println("Trust it? y: for this run, p: permanently, anything else: no");
				String answer = null;
				try {
					answer = console.readLine();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// A null answer, from end of input or a read error, approves nothing; "p" sets
				// both flags, while "y" sets only approval.
				e.setApproved("y".equals(answer) || "p".equals(answer));
				e.setPermanentApprove("p".equals(answer));
			}
		});

		SSLContext ctx = SSLContext.getDefault();
		// Port 0 lets the system choose a free port, which the client reads back with
		// getLocalPort; the socket is bound to loopback only.
		final ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					new PrintStream(s.getOutputStream(), true)
							.println(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
				} catch (IOException e) {
					// the client refused the server
				}
			}
		};
		echo.start();

		try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
			// Starting the handshake explicitly reports a handshake failure through the catch
			// below before any line is sent.
			client.startHandshake();
			new PrintStream(client.getOutputStream(), true).println("Hello over TLS");
			System.out.println("Line back from the server: "
					+ new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
		} catch (IOException e) {
			System.out.println("Handshake failed: " + e);
		}
		// Closing first unblocks an accept still waiting when no client connected, so the join can
		// return.
		server.close();
		echo.join();

		dir.storeCertificationDirectory();
	}

}
