package uni.hd.cag.utils.security.x509;

import static org.junit.Assert.assertEquals;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uni.hd.cag.utils.security.TestPacks;

/**
 * Checks that chainToCertPath keeps the chain's certificates and their order, using a
 * one-certificate chain made by keytool.
 */
public class X509UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void certPathHoldsTheChain() throws Exception {
		X509Certificate[] chain = TestPacks.chain(tmp.getRoot());

		assertEquals(Arrays.asList(chain), X509Utils.chainToCertPath(chain).getCertificates());
	}

}
