package uni.hd.cag.utils.security.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;

import uni.hd.cag.utils.security.ssl.IdyriaTrustManager;

public class KeyStoreUtils {
	
	
	/**
	 * Tell if a certificate chain is already in the keystore;
	 * currently always returns false
	 * @param keystore
	 * @param chain
	 * @return
	 */
	public static boolean containsCertificateChain(KeyStore keystore,Certificate[] chain) {
		
		return false;
	}
	
	/**
	 * Each certificate is stored under Base64.encodeBytes of its signature, the alias
	 * updateChainApprovement looks up. An existing entry with that alias is replaced. Non-X509
	 * certificates raise ClassCastException.
	 */
	public void recordCertificateChain(KeyStore keystore, Certificate[] chain) {
		
		for (Certificate cert : chain) {
			try {
				keystore.setCertificateEntry(Base64.encodeBytes(((X509Certificate) cert).getSignature()), cert);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Mark as approved every certificate whose Base64 signature is an alias in the keystore
	 */
	public static <T extends Certificate> void updateChainApprovement(KeyStore keystore,Collection<IdyriaTrustManager.CertificateApproving<X509Certificate>> chain) {
		
		
		// This only ever sets approval to true. Certificates whose alias is absent keep their
		// current state.
		for (IdyriaTrustManager.CertificateApproving<X509Certificate> cer : chain) {
			
			try {
				if (keystore.getCertificate(Base64.encodeBytes(cer.getCertificate().getSignature()))!=null)
					cer.setApproved(true);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			
		}
		
		
	}
}
