package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * Client certificates (PKCS#12) by name; register() also makes the certificate the current
 * thread's, as PerThreadTrustManager does for trust stores.
 */
public class PerThreadKeyManager {
	private static Hashtable<String, PerThreadKeyManager> hashPerName = new Hashtable<String, PerThreadKeyManager>();
	private static Hashtable<String, String> hashPerThread = new Hashtable<String, String>();
	private KeyStore keyStore;
	private KeyManager keyManagers[];

	public static void register(String name, byte[] bytes, String pass)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		hashPerName.put(name, new PerThreadKeyManager(bytes, pass));
		hashPerThread.put(Thread.currentThread().toString(), name);
	}

	public static void unregister(String name) {
		hashPerName.remove(name);
		hashPerThread.values().remove(name);
	}

	private PerThreadKeyManager(byte[] bytes, String pass)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		char[] senha = pass == null ? new char[0] : pass.toCharArray();
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(bytes), senha);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, senha);
		keyManagers = factory.getKeyManagers();
	}
}
