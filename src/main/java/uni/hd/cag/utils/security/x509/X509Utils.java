/*
 * Builds an X.509 CertPath from a certificate array, printing the stack trace and returning null
 * if the factory cannot be created or rejects the chain.
 */
package uni.hd.cag.utils.security.x509;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class X509Utils {

    public static CertPath chainToCertPath(Certificate[] chain){
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X509");
            // Arrays.asList keeps the array's order, which becomes the path's certificate order.
            CertPath cpath = fact.generateCertPath(Arrays.asList(chain));
            return cpath;
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }
}
