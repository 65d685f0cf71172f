/*
 * Carries server certificates, each wrapped for approval, over the event bus to listeners. It also
 * holds a flag that a handler may set to ask for permanent approval. The constructor keeps the
 * collection it is given as is.
 */
package uni.hd.cag.utils.security.ssl.events;

import java.security.cert.Certificate;
import java.util.Collection;

import uni.hd.cag.aib.core.events.AIBApprovedEvent;
import uni.hd.cag.utils.security.ssl.IdyriaTrustManager;

public class CheckServerCertificate<E extends Certificate> extends AIBApprovedEvent {

	private Collection<IdyriaTrustManager.CertificateApproving<E>> serverCertificates = null;
	
	/**
	 * Starts false and changes only through setPermanentApprove, so a handler that never sets it
	 * leaves the approval non-permanent.
	 */
	private boolean permanentApprove = false;
	
	
	
	public CheckServerCertificate(Collection<IdyriaTrustManager.CertificateApproving<E>> serverCertificates) {
		super();
		this.serverCertificates = serverCertificates;
	}

	public Collection<IdyriaTrustManager.CertificateApproving<E>> getServerCertificates() {
		return serverCertificates;
	}

	public boolean isPermanentApprove() {
		return permanentApprove;
	}

	public void setPermanentApprove(boolean permanentApprove) {
		this.permanentApprove = permanentApprove;
	}
	
	
	
}
