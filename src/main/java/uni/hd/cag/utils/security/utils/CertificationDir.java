/*
 * Keeps three JKS key stores, for server keys, client keys and trusted certificates, which start
 * empty and can be loaded from or saved to three fixed file names in one directory. Importing a
 * PKCS12 bundle puts each private key with its chain into the server or client store and copies
 * every chain certificate into the trust store. After that the directory is rewritten, but only if
 * initFromFile has set one. replaceSSLConfig turns the current stores into key and trust manager
 * factories, installs a default TLS context and publishes them as a platform MBean, so it reflects
 * only what the stores hold at that moment.
 */
package uni.hd.cag.utils.security.utils;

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
import uni.hd.cag.utils.security.ssl.config.SSLConfig;
import uni.hd.cag.utils.security.ssl.config.SSLConfigMBean;

public class CertificationDir {

	private KeyStore serverStore = null;
	private KeyStore clientStore = null;
	private KeyStore trustStore = null;
	private File directory = null;
	
	/**
	 * One password protects all three store files and every key entry copied into them.
	 * initFromFile uses it to open the files, so it must match the password they were saved with.
	 */
	private String storePassword = "octopass";
	
	/**
	 * Type selectors for importPKCS12; any value other than CLIENT sends keys to the server store.
	 */
	private static final short SERVER = 0;
	private static final short CLIENT = 1;
	
	/**
	 * Static and not final, so a change here affects every instance.
	 */
	private static String STORE_TYPE = "JKS";
	
	public CertificationDir() {
		//-- Init things
		initNew();
	}
	
		
		
	/**
	 * Initialize on an empty set of stores
	 */
	private void initNew()  {
		// Loading with a null stream initialises each store as empty; a KeyStore that was never
		// loaded throws KeyStoreException on use. Failures are only printed.
		try {
            serverStore = KeyStore.getInstance(STORE_TYPE);
			serverStore.load(null);
			
			clientStore = KeyStore.getInstance(STORE_TYPE);
			clientStore.load(null);
			
			trustStore = KeyStore.getInstance(STORE_TYPE);
			trustStore.load(null);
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
	 * Create a new server store as empty keystore
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 */
	private void newServerStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
		// A fresh instance replaces any store whose load failed, so no half-read state remains.
		serverStore = KeyStore.getInstance(STORE_TYPE);
		serverStore.load(null);
	}
	
	private void newTrustStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
		trustStore = KeyStore.getInstance(STORE_TYPE);
		trustStore.load(null);
	}
	
	private void newClientStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
		clientStore = KeyStore.getInstance(STORE_TYPE);
		clientStore.load(null);
		
	}
	
	/**
	 * Init Keystores from a stored dir, creates a base dir if it does not exist
	 * @param file
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws NoSuchProviderException 
	 */
	public void initFromFile(File file) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, NoSuchProviderException {
		// Remembered so that later imports and the no-argument storeCertificationDirectory save
		// back here.
		this.directory = file;
		
		if (directory.isDirectory()) {
			
			
			//-- Server Store
			File serverpath = new File(file.getAbsolutePath()+"/SSLServerStore");
			// An IOException from load, such as from a wrong password or a damaged file, falls
			// back to an empty store instead of failing the call. Other exceptions propagate to
			// the caller.
			serverStore = KeyStore.getInstance(STORE_TYPE);
			

			if (serverpath.exists()) {
				try {
					serverStore.load(new FileInputStream(serverpath), storePassword.toCharArray());	
				} catch (IOException e) {
					newServerStore();
				}
			} else {
				newServerStore();
			}
			
			//-- Trust store
			File trustpath = new File(file.getAbsolutePath()+"/SSLTrustStore");
			trustStore = KeyStore.getInstance(STORE_TYPE);
			

			if (trustpath.exists()) {
				try {
					trustStore.load(new FileInputStream(trustpath), storePassword.toCharArray());
				} catch (IOException e) {
					newTrustStore();
				}
			} else {
				newTrustStore();
			}
			
			
			//-- Client store
			File clientpath = new File(file.getAbsolutePath()+"/SSLClientStore");
			clientStore = KeyStore.getInstance(STORE_TYPE);
			

			if (clientpath.exists()) {
				try {
					clientStore.load(new FileInputStream(clientpath), storePassword.toCharArray());
				} catch (IOException e) {
					newClientStore();
				}
			} else {
				newClientStore();
			}
			

			
		} else {
			
			// The path is not a directory: a plain file of that name is deleted, the directory is
			// created, and empty stores are written at once, so a later call finds all three
			// files.
			if (directory.exists()) {
				directory.delete();
			}
			directory.mkdir();
			this.initNew();
			this.storeCertificationDirectory(directory);
		}
		
	}
	
	/**
     * Import PKCS12 keystore to client store, this automatically adds to truststore 
     * @param pack
     * @param password
     */
    public void importClientPKCS12(File pack,String password) {
        this.importPKCS12(pack, password, CertificationDir.CLIENT);
    }
    
    public void importServerPKCS12(File pack, String password) {
        this.importPKCS12(pack, password, CertificationDir.SERVER);
    }
    
     
    /**
     * Method that constructs keystores
     * @param pack
     * @param password
     * @param type
     */
    private void importPKCS12(File pack,String password,short type) {
        
        //-- Load the pack 
        try {
            // The bundle password opens both the file and each key. Keys are re-protected with
            // storePassword when they are copied.
            KeyStore importStore = KeyStore.getInstance("PKCS12");
            importStore.load(new FileInputStream(pack),password.toCharArray());
            
            //-- Get key enum
            Enumeration<String> aliases = importStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                
                //-- Import key
                Key k = importStore.getKey(alias, password.toCharArray());
                // Aliases holding only a certificate have no key and are skipped, so none of their
                // certificates reach the trust store.
                if (k!=null) {
                    
                    Certificate[] chain = importStore.getCertificateChain(alias);
                    
                    if (type==CertificationDir.CLIENT)
                    {
                    	
                        clientStore.setKeyEntry(alias, k, storePassword.toCharArray() ,  chain);
                    } else {
                        serverStore.setKeyEntry(alias, k, storePassword.toCharArray() ,  chain);
                    }
                    
                    //-- Go in TrustKeyStore
                    
                    
                    if (chain!=null && chain.length>0) {
                    	// Entries are indexed by chain position: alias "node" with a
                    	// three-certificate chain yields trust entries node.0, node.1 and node.2.
                    	// Importing the same alias again overwrites them.
                    	int i=0;
                    	for (Certificate cert : chain) {
                    		trustStore.setCertificateEntry(alias+"."+i, cert);
                    		i++;
                    	}
                    	
                    }
                    
                }
                
            }
            
        } catch (KeyStoreException e) {
            // Any failure is printed and ends the loop. The directory is still saved below with
            // the entries copied up to that point.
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
        
        //-- Store directory
        this.storeCertificationDirectory();
    }
    
    
    
    
	/**
	 * Store the initialized directory
	 */
	public void storeCertificationDirectory() {
		
		if (this.directory!=null) {
			this.storeCertificationDirectory(directory);
		}
		
	}
	public void storeCertificationDirectory(File dir) {
		
		// The three names match those read by initFromFile, which builds its paths with "/" rather
		// than File.separator.
		File trustFile = new File(dir.getAbsolutePath()+File.separator+"SSLTrustStore");
		if (trustFile.exists())
			trustFile.delete();
		
		File tmpFile = new File(dir.getAbsolutePath()+File.separator+"SSLServerStore");
		if (tmpFile.exists())
			tmpFile.delete();
		
		tmpFile = new File(dir.getAbsolutePath()+File.separator+"SSLClientStore");
		if (tmpFile.exists())
			tmpFile.delete();
		
		try {
			
			
			// Stores are written in the order server, trust, client. A failure part way is only
			// printed, and files not yet reached stay absent because they were deleted above.
			serverStore.store(new FileOutputStream(dir.getAbsolutePath()+File.separator+"SSLServerStore"), storePassword.toCharArray());
			trustStore.store(new FileOutputStream(dir.getAbsolutePath()+File.separator+"SSLTrustStore") , storePassword.toCharArray());
			clientStore.store(new FileOutputStream(dir.getAbsolutePath()+File.separator+"SSLClientStore"), storePassword.toCharArray());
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
	/**
     * Replace the SSLConfig stored keystores in SSLConfig
     */
    public void replaceSSLConfig() {
    	
    	try {
    		//-- Init Key Managers
            Security.addProvider(new IdyriaProvider());

            KeyManagerFactory serverkeyfact = KeyManagerFactory.getInstance("X509", "Idyria");

            // Key entries are read with the current storePassword, which must still match the
            // password used when they were imported.
            serverkeyfact.init(serverStore,storePassword.toCharArray());
		
            KeyManagerFactory clientkeyfact = KeyManagerFactory.getInstance("X509", "Idyria");

            clientkeyfact.init(clientStore,storePassword.toCharArray());
			
            TrustManagerFactory trustkeyfact = TrustManagerFactory.getInstance("X509", "Idyria");
			
            trustkeyfact.init(trustStore);
            	
            
	            //-- Init Context and default config
	        	
            try {
            	// Only the server key managers go into the process-wide default context; the
            	// client key manager factory is passed on solely through SSLConfig. Failures here
            	// are printed, and the MBean is still registered.
            	SSLContext ctx = SSLContext.getInstance("TLS");
            	ctx.init(serverkeyfact.getKeyManagers(), trustkeyfact.getTrustManagers(), SecureRandom.getInstance("SHA1PRNG"));
            	SSLContext.setDefault(ctx);
            } catch (Throwable e)
            {
            	e.printStackTrace();
            }	
            	
            SSLConfig sslconfig = new SSLConfig();
            sslconfig.setSSLClientKeyManager(clientkeyfact);
            sslconfig.setSSLTrustKeyManager(trustkeyfact);
            sslconfig.setSSLServerKeyManager(serverkeyfact);

           
            //-- Register mbean
            try {
            	// A config registered earlier is removed first so that registering under the same
            	// name does not throw InstanceAlreadyExistsException. If none is registered,
            	// InstanceNotFoundException is ignored.
            	ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(SSLConfigMBean.OBJECTNAME));
            } catch (InstanceNotFoundException e) {} 
            ManagementFactory.getPlatformMBeanServer().registerMBean(sslconfig, new ObjectName(SSLConfigMBean.OBJECTNAME));
            
	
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
     * Counts only entries holding a private key; trusted-certificate entries are not counted.
     * Errors are printed and the count reached so far is returned.
     */
    public int countClientKeys() {
        
        int count = 0;
        
        try {
            Enumeration<String> aliases = clientStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (clientStore.isKeyEntry(alias))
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
     * Count keys present in server store
     * @return
     */
    public int countServerKeys() {
        
        // Same rule as countClientKeys, applied to the server store.
        int count = 0;
        
        try {
            Enumeration<String> aliases = serverStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                try {
                    if (serverStore.isKeyEntry(alias))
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
	 * Returns the live store, so entries changed through it are saved by the next
	 * storeCertificationDirectory.
	 */
	public KeyStore getClientStore() {
		return clientStore;
	}

	public KeyStore getServerStore() {
		return serverStore;
	}

	public KeyStore getTrustStore() {
		return trustStore;
	}

	public String getStorePassword() {
		return storePassword;
	}

	/**
	 * Affects later loads, saves, imports and manager setup. Entries already imported keep the
	 * password they were set with.
	 */
	public void setStorePassword(String storePassword) {
		this.storePassword = storePassword;
	}
	
	
	
	
}
