/*
 * Keeps PKCS#12 client certificates by name and remembers which name each thread last registered.
 * register loads the store and binds the name to the calling thread. signXmlWithThreadInstance,
 * run later on that same thread, follows thread to name to store, takes the first key entry and
 * its certificate, and signs matching elements of an XML string. Both maps are static Hashtables
 * shared by every thread.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client certificates (PKCS#12) by name; register() also makes the certificate the current
 * thread's, as PerThreadTrustManager does for trust stores.
 */
public class PerThreadKeyManager {
	/**
	 * Name to loaded certificate; a later register under the same name replaces the earlier entry.
	 */
	private static Hashtable<String, PerThreadKeyManager> hashPerName = new Hashtable<String, PerThreadKeyManager>();
	/**
	 * Thread.toString() to registered name, so a thread finds its certificate only while its name,
	 * priority and group still print the same as at registration.
	 */
	private static Hashtable<String, String> hashPerThread = new Hashtable<String, String>();
	static {
		// signatures without line breaks in their Base64 values, as SEFAZ takes them
		System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
	}
	private KeyStore keyStore;
	private char[] senha;
	private KeyManager keyManagers[];

	public static void register(String name, byte[] bytes, String pass)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		hashPerName.put(name, new PerThreadKeyManager(bytes, pass));
		// Binds the calling thread, replacing any name it registered before; other threads must
		// register themselves before they can sign.
		hashPerThread.put(Thread.currentThread().toString(), name);
	}

	public static void unregister(String name) {
		hashPerName.remove(name);
		// Removing from values() drops one thread entry holding this name; any other thread still
		// mapped to it finds no manager, and its signing throws.
		hashPerThread.values().remove(name);
	}

	private PerThreadKeyManager(byte[] bytes, String pass)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException {
		// A null password becomes an empty one, and the same chars open both the store and its
		// keys.
		senha = pass == null ? new char[0] : pass.toCharArray();
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new ByteArrayInputStream(bytes), senha);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, senha);
		keyManagers = factory.getKeyManagers();
	}

	/**
	 * Signs each tagToSign element whose parent is a parentTag with the certificate that the current
	 * thread registered: an enveloped XML-DSig in the parent after the element, as the NF-e manual
	 * has it (reference to the element's Id, enveloped and C14N transforms, SHA-1 digest, RSA-SHA1,
	 * the X509 certificate in KeyInfo). Returns the document without an XML declaration.
	 */
	public static String signXmlWithThreadInstance(String xml, String tagToSign, String parentTag) throws Exception {
		String name = hashPerThread.get(Thread.currentThread().toString());
		PerThreadKeyManager manager = name == null ? null : hashPerName.get(name);
		if (manager == null)
			throw new IllegalStateException("Nenhum certificado registrado para " + Thread.currentThread());
		KeyStore.PrivateKeyEntry chave = null;
		// Takes the first alias, in the store's enumeration order, that holds a key; later key
		// entries are ignored.
		for (String alias : Collections.list(manager.keyStore.aliases()))
			if (chave == null && manager.keyStore.isKeyEntry(alias))
				chave = (KeyStore.PrivateKeyEntry) manager.keyStore.getEntry(alias, new KeyStore.PasswordProtection(manager.senha));
		if (chave == null)
			throw new KeyStoreException("Certificado sem chave privada: " + name);
		PrivateKey privateKey = chave.getPrivateKey();
		X509Certificate certificado = (X509Certificate) chave.getCertificate();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform drops the Signature from the digest, then inclusive C14N
		// canonicalises the element; the same list serves every reference.
		List<Transform> transforms = List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificado))));
		NodeList elements = doc.getElementsByTagNameNS("*", tagToSign);
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			// Only the parent's local name is compared, in any namespace; a match under another
			// parent is skipped, and with no match the XML comes back unsigned.
			if (!parentTag.equals(element.getParentNode().getLocalName()))
				continue;
			// Marks Id as an ID attribute so that the "#..." reference below can be resolved to
			// this element while digesting.
			element.setIdAttribute("Id", true);
			Reference ref = fac.newReference("#" + element.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
			SignedInfo signedInfo = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
			DOMSignContext context = new DOMSignContext(privateKey, element.getParentNode());
			// Puts the Signature right after the signed element inside the parent, rather than at
			// the parent's end.
			context.setNextSibling(element.getNextSibling());
			fac.newXMLSignature(signedInfo, keyInfo).sign(context);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Serialises the whole document, signed or not, with default output settings apart from
		// the declaration.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(w));
		return w.toString();
	}
}
