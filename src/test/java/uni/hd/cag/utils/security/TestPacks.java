package uni.hd.cag.utils.security;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import uni.hd.cag.utils.security.ssl.events.CheckServerCertificate;
import uni.hd.cag.utils.security.ssl.events.TrustEventsListener;

/**
 * What the tests share: a PKCS12 pack made with the JDK's keytool, and a
 * listener that answers every certificate check the same way
 */
public class TestPacks {

	public static final String PASSWORD = "packpass";

	/**
	 * Makes a PKCS12 pack holding one RSA key, alias "server", in the folder
	 */
	public static File make(File folder) throws Exception {
		File pack = new File(folder, "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "server",
				"-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", pack.getAbsolutePath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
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
		return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
	}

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
