/*
 * Supplies trust managers to the JCA: each factory owns one IdyriaTrustManager, returned in a
 * one-element array on every call; engineInit(KeyStore) sets its trust keystore, while the
 * ManagerFactoryParameters form is ignored.
 */
package uni.hd.cag.utils.security.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public class TLSTrustManagerFactorySpi extends TrustManagerFactorySpi {

	private IdyriaTrustManager manager = new IdyriaTrustManager();

	@Override
	protected TrustManager[] engineGetTrustManagers() {
		TrustManager[] toReturn = { manager };
		return toReturn;
	}

	@Override
	protected void engineInit(KeyStore keyStore) throws KeyStoreException {

		manager.setTrustKeystore(keyStore);

	}

	@Override
	protected void engineInit(ManagerFactoryParameters params)
			throws InvalidAlgorithmParameterException {

	}

}
