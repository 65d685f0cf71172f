/*
 * Abstract bus listener whose annotated method receives CheckServerCertificate events.
 */
package uni.hd.cag.utils.security.ssl.events;

import uni.hd.cag.aib.core.bus.BusConnectedMethod;

public abstract class TrustEventsListener {
	
	@BusConnectedMethod
	public abstract void CheckServerCertificate(CheckServerCertificate e);
}
