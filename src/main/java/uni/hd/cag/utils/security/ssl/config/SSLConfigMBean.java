package uni.hd.cag.utils.security.ssl.config;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL Configuration MBean contains KeyManagers that can be used by the whole
 * application for TLS/SSL management 
 *
 */
public interface SSLConfigMBean {
    
    /**
     * Name under which replaceSSLConfig registers SSLConfig. It must stay a valid domain:key=value
     * ObjectName, or registration throws MalformedObjectNameException.
     */
    public static final String OBJECTNAME = "com.idyria.security.utils.ssl:type=SSLConfig";

    /** 
     * Key Store Manager used by SSL Clients to determine the client key
     * used for certificate auth. against the server
     */
    public KeyManagerFactory getSSLClientKeyManager();
    
    /**
     * KS manager used by servers to determine the server key to send during client auth
     */
    public KeyManagerFactory getSSLServerKeyManager();
    
    /** 
     * KS Manager to determine if remote certificates during SSL handshake should
     * be trusted or no
     */
    public TrustManagerFactory getSSLTrustKeyManager();

}
