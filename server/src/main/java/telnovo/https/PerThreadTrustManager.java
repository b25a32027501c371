/*
 * Keeps a static registry of trust managers built from JKS bytes under names, plus a map binding
 * each thread, keyed by its toString, to one of those names. register builds a manager once per
 * name and binds the calling thread to it. getForThread resolves the thread's name, falls back to
 * DEFAULT, and returns null with a warning when neither exists. Both maps are Hashtables shared by
 * all threads.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.Logger;

public class PerThreadTrustManager {
	public static final String DEFAULT = "_default";
	private static final Logger LOGGER = Logger.getLogger("TelnoVo.HTTPS");
	private static Hashtable<String, PerThreadTrustManager> hashPerName = new Hashtable<String, PerThreadTrustManager>();
	private static Hashtable<String, String> hashPerThread = new Hashtable<String, String>();
	private TrustManager trustManagers[];

	/**
	 * Registering an existing name keeps the first manager and ignores the new bytes, but still
	 * binds the thread.
	 */
	public static void register(String name, byte[] bytes)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		PerThreadTrustManager manager = hashPerName.get(name);
		if (manager == null) {
			manager = new PerThreadTrustManager(bytes);
			hashPerName.put(name, manager);
		}

		setForThread(name);
	}

	/**
	 * A null name removes the binding, so the thread falls back to DEFAULT.
	 */
	public static void setForThread(String name) {
		if (name == null)
			hashPerThread.remove(Thread.currentThread().toString());
		else
			hashPerThread.put(Thread.currentThread().toString(), name);
	}

	public static PerThreadTrustManager getForThread() {
		String name = hashPerThread.get(Thread.currentThread().toString());
		if (name == null)
			name = DEFAULT;
		PerThreadTrustManager result = hashPerName.get(name);
		if (result == null) {
			result = hashPerName.get(DEFAULT);
			if (result == null) {
				LOGGER.warn(
						"Could not get any Truststore: " + Thread.currentThread().toString() + " or " + DEFAULT);
			}
		}

		return result;
	}

	/**
	 * With a null password the store loads without an integrity check. Its certificate entries
	 * become the trust anchors of a default-algorithm TrustManagerFactory.
	 */
	private PerThreadTrustManager(byte[] bytes)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		// Carregar o arquivo como um KeyStore
		KeyStore keyStore = KeyStore.getInstance("JKS"); // Use o tipo
																// de KeyStore
																// adequado
		InputStream certificadoInputStream = new ByteArrayInputStream(bytes);
		keyStore.load(certificadoInputStream, null); // Nenhuma senha

		// Inicializar um TrustManagerFactory com o KeyStore carregado
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);

		// Obter o TrustManager
		trustManagers = trustManagerFactory.getTrustManagers();

	}

	public TrustManager[] getTrustManagers() {
		return trustManagers;
	}
}
