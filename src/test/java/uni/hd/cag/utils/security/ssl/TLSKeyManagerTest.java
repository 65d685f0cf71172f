/*
 * Checks the key manager over a server store filled from a keytool pack, and its answer for the
 * alias "generated" when no store is set.
 */
package uni.hd.cag.utils.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.security.KeyStore;
import java.security.PrivateKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.utils.security.TestPacks;
import uni.hd.cag.utils.security.utils.CertificationDir;

public class TLSKeyManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void answersForTheServerStoreKey() throws Exception {
		CertificationDir dir = new CertificationDir();
		dir.importServerPKCS12(TestPacks.make(tmp.getRoot()), TestPacks.PASSWORD);
		KeyStore store = dir.getServerStore();
		TLSKeyManager manager = new TLSKeyManager();
		manager.setKeyStore(store);
		// The key is read back with this password, not the pack's, so the imported store is
		// expected to hold it under "octopass".
		manager.setPassword("octopass".toCharArray());

		String alias = manager.chooseServerAlias("RSA", null, null);

		assertEquals("server", alias);
		assertEquals(store.getCertificate(alias), manager.getCertificateChain(alias)[0]);
		assertEquals(store.getKey(alias, "octopass".toCharArray()), manager.getPrivateKey(alias));
	}

	@Test
	public void generatedAliasGivesFreshRsaKey() {
		// No key store is set here; the alias alone must yield a new RSA key.
		PrivateKey key = new TLSKeyManager().getPrivateKey("generated");

		assertNotNull(key);
		assertEquals("RSA", key.getAlgorithm());
	}

}
