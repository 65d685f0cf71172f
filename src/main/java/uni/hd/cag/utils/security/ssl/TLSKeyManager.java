package uni.hd.cag.utils.security.ssl;

import com.idyria.utils.java.logging.TeaLogging;

import java.net.Socket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

/**
 * Key manager over one keystore and one password, both set by TLSKeyManagerFactorySpi. The
 * client-side methods always return null.
 */
public class TLSKeyManager implements X509KeyManager {

    /**
     * KeyStore where the key can be found
     */
    private KeyStore keyStore = null;

    /**
     * Password protecting the key
     */
    private char[] password = new char[0];

    /**
     * Returns null since client side is not implemented
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        TeaLogging.teaLogInfo("[Client] Choosing client key : " + keyType[0]);
        return null;
    }

    /**
     * Returns the first key entry of the keystore that has a certificate,
     * whatever its algorithm
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        TeaLogging.teaLogInfo("Choosing server key : " + keyType);
        // The keystore must be set before this is called. The first key entry with a certificate
        // wins, in enumeration order, whatever keyType or issuers ask for.
        try {
            Enumeration<String> enu = keyStore.aliases();

            while (enu.hasMoreElements()) {
                String al = enu.nextElement();
                System.out.println("\tExploring alias: " + al);
                if (keyStore.isKeyEntry(al)) {
                    try {
                        // The key is read only to log its algorithm. An unrecoverable key skips to
                        // the next alias.
                        Key k = keyStore.getKey(al, password);
                        Certificate c = keyStore.getCertificate(al);
                        System.out.println("\t Found key alg: " + k.getAlgorithm());
                        if (c != null)
                            return al;
                    } catch (UnrecoverableKeyException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // Reached when no key entry has a certificate or the keystore could not be listed.
        return null;
    }

    /**
     * Return the chain of certificates for the key with the given alias
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {

        TeaLogging.teaLogInfo("Certificate Chain for : " + alias);
        try {
            Vector<X509Certificate> x509certs = new Vector<X509Certificate>();
            Certificate[] certs = keyStore.getCertificateChain(alias);
            for (Certificate c : certs) {
                // The keystore is expected to hold X.509 chains only, since each entry is cast.
                x509certs.add((X509Certificate) c);
            }
            return x509certs.toArray(new X509Certificate[x509certs.size()]);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null since client side is not implemented
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {

        TeaLogging.teaLogInfo("[Client] Listing client alias : " + keyType);
        return null;
    }

    /**
     * Returns the key stored under the given alias, or a freshly generated
     * RSA key for the alias "generated"
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {

        // Each call generates a new key pair, so two calls for "generated" return different keys,
        // and neither is stored in the keystore.
        if (alias.equals("generated")) {

            TeaLogging.teaLogInfo("Generating Private Key");

            try {
                KeyPairGenerator gene = KeyPairGenerator.getInstance("RSA");

                gene.initialize(1024);

                KeyPair kp = gene.generateKeyPair();

                return kp.getPrivate();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
        } else

            try {
                // Keys are read with the keystore password, so every key entry must be protected
                // with that same password.
                return (PrivateKey) keyStore.getKey(alias, password);
            } catch (UnrecoverableKeyException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        return null;
    }

    /**
     * Returns the single alias "generated"
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        TeaLogging.teaLogInfo("Aliases for " + keyType);

        // Advertises only "generated", whatever the keyType or keystore content. chooseServerAlias
        // picks from the keystore instead.
        return new String[] { "generated" };

    }

    /**
     * Returns the keyStore.
     * 
     * @return KeyStore
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Sets the keyStore.
     * 
     * @param keyStore
     *            The keyStore to set
     */
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Returns the password.
     * 
     * @return char[]
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * Sets the password.
     * 
     * @param password
     *            The password to set
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

}
