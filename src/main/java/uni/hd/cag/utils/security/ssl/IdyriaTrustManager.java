/*
 * Decides whether certificate chains seen during a TLS handshake are trusted. A server chain is
 * split into CertificateApproving trackers. KeyStoreUtils.updateChainApprovement checks these
 * against the fixed trust keystore and then against an in-memory temporary keystore. If any
 * certificate is still unapproved, a CheckServerCertificate event goes out on AIBMainBus, and its
 * answer either rejects the chain or stores the unapproved certificates in one of the two
 * keystores. Client chains are checked by a PKIX trust manager built over the trust keystore.
 */
package uni.hd.cag.utils.security.ssl;

import com.idyria.utils.java.logging.TeaLogging;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import uni.hd.cag.aib.core.bus.main.AIBMainBus;
import uni.hd.cag.utils.security.ssl.events.CheckServerCertificate;
import uni.hd.cag.utils.security.utils.Base64;
import uni.hd.cag.utils.security.utils.KeyStoreUtils;

public class IdyriaTrustManager implements X509TrustManager {

	/**
	 * Supplied through setTrustKeystore; while null, server checks skip it and permanent approvals
	 * go to the temporary keystore instead.
	 */
	private KeyStore trustKeystore = null;
	/**
	 * Created empty for each instance and not written anywhere by this class, so temporary
	 * approvals last only as long as this trust manager.
	 */
	private KeyStore tempKeystore = null;

	public IdyriaTrustManager() {

		try {
			this.tempKeystore = KeyStore.getInstance("JKS");
			// Loading with a null stream initialises an empty keystore; without it any entry call
			// would throw KeyStoreException. On failure the field becomes null and the temporary
			// checks are skipped.
			tempKeystore.load(null,null);

		} catch (Exception e) {
			e.printStackTrace();
			tempKeystore = null;
		}

	}

	/**
	 * Tracks the approval state of a single certificate of a chain.
	 * 
	 * @param <E>
	 *            The type of certificate into which the whole chain is broken
	 *            down for approving/not approving
	 */
	public static class CertificateApproving<E extends Certificate> {

		private E certificate = null;

		private boolean approved = false;

		public CertificateApproving(E certificate) {
			this.certificate = certificate;

		}

		public boolean isApproved() {
			return approved;
		}

		public void setApproved(boolean approved) {
			this.approved = approved;
		}

		public E getCertificate() {
			return certificate;
		}

		/**
		 * Keeps the array order, and a null array gives an immutable empty list; the cast to T is
		 * unchecked, so a certificate of another type only fails where it is later used as T.
		 */
		public static <T extends Certificate> Collection<CertificateApproving<T>> createApprovingList(
				Certificate[] certs) {
			if (certs == null)
				return Collections.emptyList();

			LinkedList<CertificateApproving<T>> list = new LinkedList<CertificateApproving<T>>();

			for (Certificate cer : certs)
				list.add(new CertificateApproving<T>((T) cer));

			return list;

		}

		/**
		 * Returns true for an empty collection, so a null or empty chain is accepted by
		 * checkServerTrusted at the first keystore check that runs.
		 */
		public static <T extends Certificate> boolean isAllApproved(
				Collection<CertificateApproving<T>> certs) {

			for (CertificateApproving<T> cer : certs)
				if (cer.isApproved() == false)
					return false;

			return true;

		}

	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		System.out.println("Checking client trusted " + authType);

		// The client chain must lead to a certificate of the trust keystore
		try {
			// The factory is rebuilt on every call, so a keystore set later through
			// setTrustKeystore takes effect on the next check.
			TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
			factory.init(this.trustKeystore);
			((X509TrustManager) factory.getTrustManagers()[0])
					.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// Rethrown as is so certificate failures keep their own type; only other failures are
			// wrapped below.
			throw e;
		} catch (Exception e) {
			// An empty trust keystore trusts no client
			throw new CertificateException(e);
		}

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		TeaLogging.teaLogInfo("Checking server trusted");

		// Prepare approving tracks
		Collection<CertificateApproving<X509Certificate>> achain = CertificateApproving
				.createApprovingList(chain);

		// First check against our fixed keystore
		// --------------------
		if (this.trustKeystore != null) {
			if (TeaLogging.teaIsLoggable(Level.FINE))
				TeaLogging.teaLogFine("Asking fixed keystore");

			// The same trackers are shared with the temporary check and the storing loop below;
			// whatever is still marked unapproved after both checks is what gets stored.
			KeyStoreUtils.updateChainApprovement(trustKeystore, achain);

			// If All approved, we return
			if (CertificateApproving.isAllApproved(achain))
				return;
		}

		// Check against temporary keystore
		// -------------------
		if (this.tempKeystore != null) {
			if (TeaLogging.teaIsLoggable(Level.FINE))
				TeaLogging.teaLogFine("Asking temp keystore");

			KeyStoreUtils.updateChainApprovement(tempKeystore, achain);

			// If All approved, we return
			if (CertificateApproving.isAllApproved(achain))
				return;
		}

		TeaLogging.teaLogInfo("Need to check server certificate");
		// We now take the final decision to trust the certificate and place it
		// in our keystore
		CheckServerCertificate<X509Certificate> checkevent = new CheckServerCertificate<X509Certificate>(
				achain);
		AIBMainBus.writeEvent(checkevent);
		// The approval flags are read only after waitFinished, so the outcome set by whoever
		// handles the event decides this handshake.
		checkevent.waitFinished();

		TeaLogging.teaLogInfo("Approving certificate result : ok => "
				+ checkevent.isApproved() + ", permanent: "
				+ checkevent.isPermanentApprove());

		System.out.println("Checking server trusted " + authType);

		// We get the approved and permanent flag of the certificate
		KeyStore approveKs = null;
		// A refusal throws before any certificate is stored.
		if (!checkevent.isApproved()) {
			throw new CertificateException();
		}

			// Permanent approval needs a trust keystore; without one, or for a one-off approval,
			// certificates land in the temporary keystore.
			if (checkevent.isPermanentApprove() && this.trustKeystore != null) {
				TeaLogging.teaLogInfo("Approving certificate permanently");
				approveKs = this.trustKeystore;
			} else {
				TeaLogging.teaLogInfo("Approving certificate temporary");
				approveKs = this.tempKeystore;
			}

			// Place not approved certificates
			for (CertificateApproving<X509Certificate> xcert : achain) {
				if (xcert.isApproved() == false) {

					try {

						TeaLogging.teaLogInfo("Adding certificate into keystore: ");

						// The alias is the Base64 form of the certificate's signature bytes, so
						// approving the same certificate again overwrites its entry instead of
						// adding a second one.
						approveKs.setCertificateEntry(
								Base64.encodeBytes(xcert.getCertificate()
										.getSignature()), xcert
										.getCertificate());

					} catch (KeyStoreException e) {
						// A failed store is only printed; the method still returns normally, so
						// this handshake goes ahead.
						e.printStackTrace();
					}

				}
			}

	}

	/**
	 * Trust keystore entries come first, then temporary ones; if reading fails, the certificates
	 * gathered up to that point are still returned.
	 */
	@Override
	public synchronized X509Certificate[] getAcceptedIssuers() {

		Vector<X509Certificate> acerts = new Vector<X509Certificate>();
		try {

			if (this.trustKeystore != null) {
				Enumeration<String> aliases = this.trustKeystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					acerts.add((X509Certificate) this.trustKeystore
							.getCertificate(alias));
				}
			}

			if (this.tempKeystore != null) {
				Enumeration<String> aliases = this.tempKeystore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					acerts.add((X509Certificate) this.tempKeystore
							.getCertificate(alias));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		TeaLogging.teaLogInfo("Listing accepted issuers, res: " + acerts.size());
		return acerts.toArray(new X509Certificate[acerts.size()]);

	}

	public void setTrustKeystore(KeyStore trustKeystore) {
		this.trustKeystore = trustKeystore;
	}

}
