package uni.hd.cag.utils.security.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.utils.security.TestPacks;
import uni.hd.cag.utils.security.ssl.IdyriaTrustManager.CertificateApproving;

/**
 * Checks that a chain counts as approved against a keystore only once it has been recorded there.
 */
public class KeyStoreUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordedChainIsApproved() throws Exception {
		X509Certificate[] chain = TestPacks.chain(tmp.getRoot());
		KeyStore keystore = KeyStore.getInstance("JKS");
		keystore.load(null, null);
		// The approval list is built from the chain alone; updateChainApprovement sets its flags
		// from what the keystore holds, so against the empty store not all of them are approved.
		Collection<CertificateApproving<X509Certificate>> approving = CertificateApproving.createApprovingList(chain);

		KeyStoreUtils.updateChainApprovement(keystore, approving);
		assertFalse(CertificateApproving.isAllApproved(approving));

		// recordCertificateChain is an instance method, hence the new object.
		new KeyStoreUtils().recordCertificateChain(keystore, chain);
		KeyStoreUtils.updateChainApprovement(keystore, approving);
		assertTrue(CertificateApproving.isAllApproved(approving));
	}

}
