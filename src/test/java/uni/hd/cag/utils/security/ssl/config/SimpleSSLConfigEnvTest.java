/*
 * Runs the certification directory's checks against the simple environment: importing a keytool
 * pack as both server and client key, reading the stores back from disk, and installing the JVM's
 * SSL configuration.
 */
package uni.hd.cag.utils.security.ssl.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.utils.security.TestPacks;

public class SimpleSSLConfigEnvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsIntoItsStoresAndReadsThemBack() throws Exception {
		File pack = TestPacks.make(tmp.getRoot());
		File certdir = new File(tmp.getRoot(), "certdir");

		SimpleSSLConfigEnv env = new SimpleSSLConfigEnv();
		env.setStorePassword("secret");
		env.initFromFile(certdir);
		env.importServerPKCS12(pack, TestPacks.PASSWORD);
		env.importClientPKCS12(pack, TestPacks.PASSWORD);
		TestPacks.assertStoredUnder(certdir, "secret");

		// A fresh instance on the same directory and password must find what the first one wrote:
		// one key in each key store and the certificate in the trust store as "server.0".
		SimpleSSLConfigEnv reread = new SimpleSSLConfigEnv();
		reread.setStorePassword("secret");
		reread.initFromFile(certdir);
		assertEquals(1, reread.countServerKeys());
		assertEquals(1, reread.countClientKeys());
		assertNotNull(reread.getTrustStore().getCertificate("server.0"));
	}

	@Test
	public void replaceSSLConfigServesTlsAndAsksTheBus() throws Exception {
		SimpleSSLConfigEnv env = new SimpleSSLConfigEnv();
		env.setStorePassword("secret");
		env.initFromFile(new File(tmp.getRoot(), "certdir"));
		env.importServerPKCS12(TestPacks.make(tmp.getRoot()), TestPacks.PASSWORD);

		// The store object itself is passed, because the installed server key manager must hold
		// that very instance.
		TestPacks.assertReplacesSSLConfig(env::replaceSSLConfig, env.getServerStore());
	}

}
