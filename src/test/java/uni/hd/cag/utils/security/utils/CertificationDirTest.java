package uni.hd.cag.utils.security.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.utils.security.TestPacks;

/**
 * Checks the certification directory's three JKS stores: created on disk by initFromFile, filled
 * by importing a keytool pack, read back by a new instance, left empty after a wrong pack
 * password, and installed as the JVM's SSL configuration.
 */
public class CertificationDirTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void importsIntoItsStoresAndReadsThemBack() throws Exception {
		File pack = TestPacks.make(tmp.getRoot());
		File certdir = new File(tmp.getRoot(), "certdir");

		CertificationDir dir = new CertificationDir();
		dir.setStorePassword("secret");
		dir.initFromFile(certdir);
		// initFromFile on a directory that does not exist yet must leave all three store files in
		// it.
		for (String store : new String[] { "SSLServerStore", "SSLTrustStore", "SSLClientStore" })
			assertTrue(store, new File(certdir, store).isFile());

		dir.importServerPKCS12(pack, TestPacks.PASSWORD);
		dir.importClientPKCS12(pack, TestPacks.PASSWORD);
		assertEquals(1, dir.countServerKeys());
		assertEquals(1, dir.countClientKeys());
		// After both imports, the trust store holds the pack's certificate under "server.0".
		assertNotNull(dir.getTrustStore().getCertificate("server.0"));
		TestPacks.assertStoredUnder(certdir, "secret");

		CertificationDir reread = new CertificationDir();
		reread.setStorePassword("secret");
		reread.initFromFile(certdir);
		assertEquals(1, reread.countServerKeys());
		assertEquals(1, reread.countClientKeys());
		assertNotNull(reread.getTrustStore().getCertificate("server.0"));
	}

	@Test
	public void wrongPasswordImportsNothing() throws Exception {
		File pack = TestPacks.make(tmp.getRoot());
		CertificationDir dir = new CertificationDir();
		dir.initFromFile(new File(tmp.getRoot(), "certdir"));

		// A password that cannot open the pack must not throw here, and it must leave both the
		// server store and the trust store empty.
		dir.importServerPKCS12(pack, "wrong");

		assertEquals(0, dir.countServerKeys());
		assertEquals(0, dir.getTrustStore().size());
	}

	@Test
	public void replaceSSLConfigServesTlsAndAsksTheBus() throws Exception {
		CertificationDir dir = new CertificationDir();
		dir.setStorePassword("secret");
		dir.initFromFile(new File(tmp.getRoot(), "certdir"));
		dir.importServerPKCS12(TestPacks.make(tmp.getRoot()), TestPacks.PASSWORD);

		// These are the same checks as for the simple environment, run on the directory's own
		// server store.
		TestPacks.assertReplacesSSLConfig(dir::replaceSSLConfig, dir.getServerStore());
	}

}
