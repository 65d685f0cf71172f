package uni.hd.cag.utils.security.ssl;

import java.security.Provider;

/**
 * The "Idyria" security provider, serving this library's key and trust
 * manager factories
 */
public class IdyriaProvider extends Provider {

	public IdyriaProvider() {
		super("Idyria", 1.0, "Idyria key and trust managers");
		put("KeyManagerFactory.X509", TLSKeyManagerFactorySpi.class.getName());
		put("TrustManagerFactory.X509", TLSTrustManagerFactorySpi.class.getName());
	}

}
