/*
 * Keeps three JKS keystores in memory (server keys, client keys and trusted certificates) and
 * loads or saves them in one directory under fixed file names, all under a single store password.
 * PKCS12 imports place keys in the client or server store, copy their chain certificates into the
 * trust store and then save. replaceSSLConfig registers IdyriaProvider, builds key and trust
 * manager factories from the stores, installs a default TLS context and publishes the factories as
 * an MBean. The constructor creates empty stores, so imports work before initFromFile, but the
 * no-argument save writes nothing until initFromFile has set a directory.
 */
package uni.hd.cag.utils.security.ssl.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import uni.hd.cag.utils.security.ssl.IdyriaProvider;

public class SimpleSSLConfigEnv {

	/**
	 * Holds server key entries with their chains; the default SSLContext built in replaceSSLConfig
	 * uses only this store's keys.
	 */
	private KeyStore serverStore = null;

	private KeyStore clientStore = null;

	/**
	 * Receives every chain certificate imported with a key, under aliases of the form alias.index.
	 */
	private KeyStore trustStore = null;

	private File directory = null;

	// Password of the stores and of their keys
	private String storePassword = "octopass";

	/**
	 * Selects the target store in importPKCS12; any value other than CLIENT goes to the server
	 * store.
	 */
	private static final short SERVER = 0;
	private static final short CLIENT = 1;

	private static String STORE_TYPE = "JKS";

	public SimpleSSLConfigEnv() {

		this.initNew();

	}

	private void initNew() {

		try {
			this.serverStore = KeyStore.getInstance(STORE_TYPE);
			// load(null) initialises an empty store; failures here are only printed, so a field
			// can be left null or uninitialised and later calls on it throw.
			this.serverStore.load(null);

			this.clientStore = KeyStore.getInstance(STORE_TYPE);
			this.clientStore.load(null);

			this.trustStore = KeyStore.getInstance(STORE_TYPE);
			this.trustStore.load(null);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike initNew, these replacements pass their exceptions to the caller; initFromFile uses
	 * them when a file is absent or fails to load with IOException.
	 */
	private void newServerStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {

		this.serverStore = KeyStore.getInstance(STORE_TYPE);
		this.serverStore.load(null);
	}

	private void newTrustStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {

		this.trustStore = KeyStore.getInstance(STORE_TYPE);
		this.trustStore.load(null);

	}

	private void newClientStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {

		this.clientStore = KeyStore.getInstance(STORE_TYPE);
		this.clientStore.load(null);

	}

	/**
	 * Inits from the store files of the given directory, and uses empty
	 * stores where the directory or a file is missing or unreadable
	 * 
	 * @param file
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public void initFromFile(File file) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			NoSuchProviderException {

		// Remembered so that imports and the no-argument save write back to this directory.
		this.directory = file;

		// If not directory exists, we place default
		if ((this.directory.exists() == false)
				|| (this.directory.exists() && !this.directory.isDirectory())) {

			// A plain file with the directory's name is deleted so a directory can be created in
			// its place.
			if (this.directory.exists())
				this.directory.delete();

			this.directory.mkdir();

			// Existing stores are replaced by empty ones here, so keys imported before this call
			// are dropped, and the empty stores are written out at once.
			this.initNew();
			this.storeCertificationDirectory(this.directory);
			return;
		}

		// Else we read from server store file

		File serverpath = new File(file.getAbsolutePath()
				+ "/SSLServerStore");
		this.serverStore = KeyStore.getInstance(STORE_TYPE);
		if (serverpath.exists())
			try {
				// An IOException, which JKS loading raises for a wrong password or a damaged file,
				// falls back to an empty store; other loading exceptions propagate.
				this.serverStore.load(new FileInputStream(serverpath),
						this.storePassword.toCharArray());
			} catch (IOException e) {
				newServerStore();
			}
		else {
			this.newServerStore();
		}

		File trustpath = new File(file.getAbsolutePath()
				+ "/SSLTrustStore");
		this.trustStore = KeyStore.getInstance(STORE_TYPE);
		if (trustpath.exists())
			try {
				this.trustStore.load(new FileInputStream(trustpath),
						this.storePassword.toCharArray());
			} catch (IOException e) {
				newTrustStore();
			}
		else {
			this.newTrustStore();
		}

		File clientpath = new File(file.getAbsolutePath()
				+ "/SSLClientStore");
		this.clientStore = KeyStore.getInstance(STORE_TYPE);
		if (clientpath.exists())
			try {
				this.clientStore.load(new FileInputStream(clientpath),
						this.storePassword.toCharArray());
			} catch (IOException e) {
				newClientStore();
			}
		else {
			this.newClientStore();
		}

	}

	public void importClientPKCS12(File pack, String password) {
		this.importPKCS12(pack, password, CLIENT);
	}

	public void importServerPKCS12(File pack, String password) {
		this.importPKCS12(pack, password, SERVER);
	}

	/**
	 * For each alias whose key can be read, the key and its chain are copied under the same alias,
	 * re-protected with the store password, replacing any entry with that alias. Chain
	 * certificates go to the trust store numbered from zero: alias srv with a two-certificate
	 * chain adds srv.0 and srv.1.
	 */
	private void importPKCS12(File pack, String password, short type) {

		try {

			KeyStore importStore = KeyStore.getInstance("PKCS12");
			importStore.load(new FileInputStream(pack), password
					.toCharArray());

			Enumeration<String> aliases = importStore.aliases();

			// Iterate on aliases and set the correct store for type
			// ------------
			while (aliases.hasMoreElements()) {

				String alias = aliases.nextElement();

				// Key
				// --------------
				Key k = importStore.getKey(alias, password.toCharArray());

				// Certificate-only entries give a null key here and are skipped, so they never
				// reach the trust store.
				if (k != null) {

					Certificate[] chain = importStore
							.getCertificateChain(alias);

					if (type == CLIENT) {
						this.clientStore.setKeyEntry(alias, k,
								this.storePassword.toCharArray(), chain);
					} else {
						this.serverStore.setKeyEntry(alias, k,
								this.storePassword.toCharArray(), chain);
					}

					if ((chain != null) && (chain.length > 0)) {
						int i = 0;
						for (Certificate cert : chain) {
							this.trustStore.setCertificateEntry(alias + "."
									+ i, cert);
							i++;
						}
					}

				}
			}

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}

		// Runs even after a failed import, saving whatever was copied before the failure.
		this.storeCertificationDirectory();

	}

	/**
	 * Stores into the directory set by initFromFile, if any
	 */
	public void storeCertificationDirectory() {
		// Without a directory nothing is written and the stores live only in memory.
		if (this.directory != null)
			this.storeCertificationDirectory(this.directory);
	}

	/**
	 * Store all keystores to files in specified directory
	 * 
	 * @param dir
	 */
	public void storeCertificationDirectory(File dir) {

		// Remove previous if necessary
		// ---------------

		// Trust store
		File trustFile = new File(dir.getAbsolutePath() + File.separator
				+ "SSLTrustStore");
		// All three old files are deleted before any is written; if saving fails partway, the
		// stores after the failing one (order server, trust, client) are left with no file.
		if (trustFile.exists())
			trustFile.delete();

		// Server store
		File serverFile = new File(dir.getAbsolutePath() + File.separator
				+ "SSLServerStore");
		if (serverFile.exists())
			serverFile.delete();

		// Client Store
		File clientFile = new File(dir.getAbsolutePath() + File.separator
				+ "SSLClientStore");

		if (clientFile.exists())
			clientFile.delete();

		try {

			// Save Files
			// ------------------
			this.serverStore.store(new FileOutputStream(serverFile), this.storePassword
					.toCharArray());

			this.trustStore.store(new FileOutputStream(trustFile), this.storePassword
					.toCharArray());

			this.clientStore.store(new FileOutputStream(clientFile),
					this.storePassword.toCharArray());

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void replaceSSLConfig() {

		try {
			// addProvider leaves an already installed provider of the same name in place, so
			// repeated calls do not stack providers.
			Security.addProvider(new IdyriaProvider());
			// If no provider is installed under the name Idyria, NoSuchProviderException ends the
			// method before the context or the MBean is changed.
			KeyManagerFactory serverkeyfact = KeyManagerFactory.getInstance(
					"X509", "Idyria");
			serverkeyfact.init(this.serverStore, this.storePassword.toCharArray());

			KeyManagerFactory clientkeyfact = KeyManagerFactory.getInstance(
					"X509", "Idyria");
			clientkeyfact.init(this.clientStore, this.storePassword.toCharArray());

			TrustManagerFactory trustkeyfact = TrustManagerFactory
					.getInstance("X509", "Idyria");
			trustkeyfact.init(this.trustStore);

			// Replace Default SSl Context now
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				// The default context gets only the server key managers, together with the trust
				// managers from the trust store; the client factory is published only through the
				// MBean.
				ctx.init(serverkeyfact.getKeyManagers(),
						trustkeyfact.getTrustManagers(), SecureRandom
								.getInstance("SHA1PRNG"));

				SSLContext.setDefault(ctx);
			} catch (Throwable t) {
				// Any failure building the context is printed and the MBean is still registered.
				t.printStackTrace();
			}

			// Create and register new SSL Config MBean
			// +++++++++
			SSLConfig sslconfig = new SSLConfig();
			sslconfig.setSSLClientKeyManager(clientkeyfact);
			sslconfig.setSSLTrustKeyManager(trustkeyfact);
			sslconfig.setSSLServerKeyManager(serverkeyfact);

			// Nothing to unregister on first registration
			try {
				// Unregistering first lets repeated calls replace the earlier MBean; on the first
				// call nothing is registered and InstanceNotFoundException is ignored.
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(
						new ObjectName(SSLConfigMBean.OBJECTNAME));
			} catch (InstanceNotFoundException e) {
			}
			
			ManagementFactory.getPlatformMBeanServer().registerMBean(
					sslconfig,
					new ObjectName(SSLConfigMBean.OBJECTNAME));

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (InstanceAlreadyExistsException e) {
			e.printStackTrace();
		} catch (MBeanRegistrationException e) {
			e.printStackTrace();
		} catch (NotCompliantMBeanException e) {
			e.printStackTrace();
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts key entries only, so certificate entries in the client store are not counted; an
	 * alias that fails its check is skipped, and a failed listing returns the count so far.
	 */
	public int countClientKeys() {

		int count = 0;

		try {
			Enumeration<String> aliases = this.clientStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				try {
					if (this.clientStore.isKeyEntry(alias))
						count++;
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}

			}
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}

		return count;
	}

	public int countServerKeys() {

		int count = 0;

		try {
			Enumeration<String> aliases = this.serverStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				try {
					if (this.serverStore.isKeyEntry(alias))
						count++;
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}

			}
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}

		return count;
	}

	/**
	 * @return KeyStore
	 */
	public KeyStore getClientStore() {
		// Returns the live store, so entries changed through it are saved by the next
		// storeCertificationDirectory call.
		return clientStore;
	}

	/**
	 * @return KeyStore
	 */
	public KeyStore getServerStore() {
		return serverStore;
	}

	/**
	 * @return KeyStore
	 */
	public KeyStore getTrustStore() {
		return trustStore;
	}

	/**
	 * @return String
	 */
	public String getStorePassword() {
		return storePassword;
	}

	/**
	 * @param string
	 */
	public void setStorePassword(String string) {
		// Applies only to later loads, saves and imports; files saved under the old password then
		// fail to load with IOException, and initFromFile replaces them with empty stores.
		storePassword = string;
	}

}
