/*
 * Holds the client and server key manager factories and the trust manager factory behind the
 * SSLConfigMBean attributes. SimpleSSLConfigEnv.replaceSSLConfig calls all three setters before
 * registering the object on the platform MBean server; until a setter runs, its getter returns
 * null.
 */
package uni.hd.cag.utils.security.ssl.config;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLConfig implements SSLConfigMBean {
    private KeyManagerFactory SSLClientKeyManager = null;
    private KeyManagerFactory SSLServerKeyManager = null;
    /**
     * Read by MBean clients through getSSLTrustKeyManager; replaceSSLConfig sets it to the factory
     * initialised with the trust store.
     */
    private TrustManagerFactory SSLTrustKeyManager = null;

    @Override
    public KeyManagerFactory getSSLClientKeyManager() {
        return SSLClientKeyManager;
    }

    @Override
    public KeyManagerFactory getSSLServerKeyManager() {
        return SSLServerKeyManager;
    }

    @Override
    public TrustManagerFactory getSSLTrustKeyManager() {
        return SSLTrustKeyManager;
    }

    /**
     * Sets the SSLClientKeyManager.
     * 
     * @param clientKeyManager
     *            The SSLClientKeyManager to set
     */
    public void setSSLClientKeyManager(KeyManagerFactory clientKeyManager) {
        SSLClientKeyManager = clientKeyManager;
    }

    /**
     * Sets the SSLServerKeyManager.
     * 
     * @param serverKeyManager
     *            The SSLServerKeyManager to set
     */
    public void setSSLServerKeyManager(KeyManagerFactory serverKeyManager) {
        SSLServerKeyManager = serverKeyManager;
    }

    /**
     * Sets the SSLTrustKeyManager.
     * 
     * @param trustKeyManager
     *            The SSLTrustKeyManager to set
     */
    public void setSSLTrustKeyManager(TrustManagerFactory trustKeyManager) {
        SSLTrustKeyManager = trustKeyManager;
    }

}
