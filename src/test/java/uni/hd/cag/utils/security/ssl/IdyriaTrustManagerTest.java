/*
 * Checks how the trust manager handles a one-certificate chain made by keytool. Server chains are
 * approved or refused by a bus listener, and an approval is either kept in the trust keystore or
 * held for now. Client chains are judged against the trust keystore. Each test gets a fresh
 * manager and an empty trust keystore, and connects its own answering listener before calling the
 * manager.
 */
package uni.hd.cag.utils.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.aib.core.bus.main.AIBMainBus;
import uni.hd.cag.utils.security.TestPacks;
import uni.hd.cag.utils.security.utils.Base64;

public class IdyriaTrustManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private X509Certificate[] chain;
	private KeyStore trust;
	private IdyriaTrustManager manager = new IdyriaTrustManager();
	private TestPacks.Answering listener;

	@Before
	public void setUp() throws Exception {
		chain = TestPacks.chain(tmp.getRoot());
		trust = KeyStore.getInstance("JKS");
		// Loading with a null stream gives an empty store, so nothing is trusted until a test adds
		// it.
		trust.load(null, null);
		manager.setTrustKeystore(trust);
	}

	@After
	public void disconnect() {
		AIBMainBus.disconnect(listener);
	}

	private void answer(boolean approve, boolean permanent) {
		listener = new TestPacks.Answering(approve, permanent);
		AIBMainBus.connect(listener);
	}

	@Test
	public void permanentApprovalGoesIntoTrustKeystoreAndIsNotAskedAgain() throws Exception {
		answer(true, true);

		manager.checkServerTrusted(chain, "RSA");
		manager.checkServerTrusted(chain, "RSA");

		// The listener must be asked only once, because the permanent approval stores the leaf
		// under the Base64 of its signature and the second check finds it there.
		assertEquals(1, listener.asked);
		assertNotNull(trust.getCertificate(Base64.encodeBytes(chain[0].getSignature())));
	}

	@Test
	public void approvalForNowGoesIntoTemporaryKeystore() throws Exception {
		answer(true, false);

		manager.checkServerTrusted(chain, "RSA");

		assertNull(trust.getCertificate(Base64.encodeBytes(chain[0].getSignature())));
		// Approval for now leaves the trust keystore untouched, but the whole chain, in order,
		// becomes the accepted issuers.
		assertEquals(Arrays.asList(chain), Arrays.asList(manager.getAcceptedIssuers()));
	}

	@Test
	public void clientChainMustLeadToTrustKeystore() throws Exception {
		try {
			manager.checkClientTrusted(chain, "RSA");
			fail("an unknown client was trusted");
		} catch (CertificateException e) {
		}

		trust.setCertificateEntry("client.0", chain[0]);
		manager.checkClientTrusted(chain, "RSA");
	}

	@Test(expected = CertificateException.class)
	public void refusalThrows() throws Exception {
		answer(false, false);

		manager.checkServerTrusted(chain, "RSA");
	}

}
