/*
 * Supplies TLS key managers to the JCA. One TLSKeyManager is made with each factory, and
 * engineGetKeyManagers returns that same instance in a one-element array on every call.
 * engineInit(KeyStore, char[]) gives it the keystore and passphrase; the ManagerFactoryParameters
 * form does nothing, leaving the manager without a keystore.
 */
package uni.hd.cag.utils.security.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

public class TLSKeyManagerFactorySpi extends KeyManagerFactorySpi {

	private TLSKeyManager keyManager = new TLSKeyManager();

	public TLSKeyManagerFactorySpi() {
		super();
		System.out.println("Init SPI");
	}

	@Override
	protected KeyManager[] engineGetKeyManagers() {
		KeyManager[] ret = { keyManager };
		return ret;
	}

	@Override
	protected void engineInit(ManagerFactoryParameters parameters)
			throws InvalidAlgorithmParameterException {

	}

	@Override
	protected void engineInit(KeyStore ks, char[] passphrase)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {

		keyManager.setKeyStore(ks);
		keyManager.setPassword(passphrase);

	}

}
