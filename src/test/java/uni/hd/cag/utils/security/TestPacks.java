package uni.hd.cag.utils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import uni.hd.cag.aib.core.bus.main.AIBMainBus;
import uni.hd.cag.utils.security.ssl.TLSKeyManager;
import uni.hd.cag.utils.security.ssl.config.SSLConfigMBean;
import uni.hd.cag.utils.security.ssl.events.CheckServerCertificate;
import uni.hd.cag.utils.security.ssl.events.TrustEventsListener;

/**
 * What the tests share: a PKCS12 pack made with the JDK's keytool, a
 * listener that answers every certificate check the same way, and the checks
 * of an installed SSL configuration
 */
public class TestPacks {

	/**
	 * Store password and key password of every pack that make writes.
	 */
	public static final String PASSWORD = "packpass";

	/**
	 * Makes a PKCS12 pack holding one RSA key, alias "server", in the folder
	 */
	public static File make(File folder) throws Exception {
		File pack = new File(folder, "server.p12");
		// Call this once per folder. A second keytool run finds alias server already in
		// server.p12, exits nonzero and throws below. The certificate is valid for two days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", pack.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
		// A nonzero exit throws here, so callers never get back a pack that was not written.
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed");
		return pack;
	}

	/**
	 * Makes a pack in the folder and gives back its certificate chain
	 */
	public static X509Certificate[] chain(File folder) throws Exception {
		KeyStore pack = KeyStore.getInstance("PKCS12");
		pack.load(new FileInputStream(make(folder)), PASSWORD.toCharArray());
		Certificate[] chain = pack.getCertificateChain("server");
		// getCertificateChain returns Certificate[]. Copying into an X509Certificate[] gives the
		// right array type, where casting the array would throw ClassCastException.
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

	/**
	 * The server store of the directory and the key in it open with the
	 * password
	 */
	public static void assertStoredUnder(File certdir, String password) throws Exception {
		// The directory's stores are JKS, unlike the PKCS12 pack. The store and its key must both
		// open with the one password.
		KeyStore server = KeyStore.getInstance("JKS");
		server.load(new FileInputStream(new File(certdir, "SSLServerStore")), password.toCharArray());
		assertNotNull(server.getKey("server", password.toCharArray()));
	}

	/**
	 * After replace, the default SSLContext is new, the SSLConfig MBean answers
	 * with the Idyria factories, the server one over the given store, and the
	 * default context serves TLS while the bus approves the server
	 * certificate; after replace again, the handshake fails while it refuses
	 */
	public static void assertReplacesSSLConfig(Runnable replace, KeyStore serverStore) throws Exception {
		// The context is taken before replace so that the new default can be told apart from it.
		SSLContext before = SSLContext.getDefault();
		replace.run();
		assertNotSame(before, SSLContext.getDefault());

		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName(SSLConfigMBean.OBJECTNAME);
		KeyManagerFactory server = (KeyManagerFactory) mbeans.getAttribute(name, "SSLServerKeyManager");
		// Only the first key manager is checked. It must wrap the very store instance passed in.
		assertSame(serverStore, ((TLSKeyManager) server.getKeyManagers()[0]).getKeyStore());
		assertEquals("Idyria", ((KeyManagerFactory) mbeans.getAttribute(name, "SSLClientKeyManager")).getProvider().getName());
		assertEquals("Idyria", ((TrustManagerFactory) mbeans.getAttribute(name, "SSLTrustKeyManager")).getProvider().getName());

		assertEquals("hello", exchangeLine(true));

		// The first exchange approved only for now. After a second replace the handshake must ask
		// the bus again, and the refusal then fails it.
		replace.run();
		try {
			exchangeLine(false);
			fail("the refused server certificate was trusted");
		} catch (SSLHandshakeException expected) {
		}
	}

	/**
	 * A server and a client from the default SSLContext on 127.0.0.1 exchange
	 * a line, while a listener on the bus approves the server certificate for
	 * now, or refuses it
	 */
	private static String exchangeLine(boolean approve) throws Exception {
		Answering listener = new Answering(approve, false);
		AIBMainBus.connect(listener);
		SSLContext ctx = SSLContext.getDefault();
		// Port 0 takes any free port, with a backlog of one, bound to loopback only.
		ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Ten seconds, so accept cannot hang the test if the client never connects.
		server.setSoTimeout(10000);
		// Echoes one line back. When the client refuses the handshake, the IOException ends the
		// thread quietly.
		Thread echo = new Thread(() -> {
			try (Socket s = server.accept()) {
				new PrintStream(s.getOutputStream(), true)
						.println(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
			} catch (IOException e) {
				// the client refused the handshake
			}
		});
		echo.start();
		try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort())) {
			client.setSoTimeout(10000);
			// The handshake is started here so that a refusal throws SSLHandshakeException before
			// anything is written.
			client.startHandshake();
			new PrintStream(client.getOutputStream(), true).println("hello");
			return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
		} finally {
			// Disconnecting keeps this listener from answering later checks. Closing the server
			// ends a pending accept, so join cannot wait forever.
			AIBMainBus.disconnect(listener);
			server.close();
			echo.join();
		}
	}

	/**
	 * Gives the same answer to every server certificate check and counts how often it was asked.
	 */
	public static class Answering extends TrustEventsListener {

		private final boolean approve;
		private final boolean permanent;
		public int asked = 0;

		public Answering(boolean approve, boolean permanent) {
			this.approve = approve;
			this.permanent = permanent;
		}

		@Override
		public void CheckServerCertificate(CheckServerCertificate e) {
			asked++;
			e.setApproved(approve);
			e.setPermanentApprove(permanent);
		}
	}

}
