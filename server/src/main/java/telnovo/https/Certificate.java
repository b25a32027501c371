/*
 * Loads a PKCS#12 key store and keeps the certificate, chain and private key of its first alias.
 * It reads subject and issuer fields from the certificate's distinguished name. Instances can be
 * turned into Java-serialized bytes or Base64 and restored by getInstance, so all four fields
 * travel together. Fields derived from CN split it at the first colon into a name part and a code
 * part.
 */
package telnovo.https;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class Certificate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String alias;
	private X509Certificate x509cert;
	private java.security.cert.Certificate[] chain;
	private PrivateKey privateKey;

	public Certificate(byte[] bytes, String pass) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableKeyException {
		this(new ByteArrayInputStream(bytes), pass);
	}

	/**
	 * The same password opens the store and recovers the key. Errors from loading the store are
	 * rethrown as ToInterfaceException with messages for the user.
	 */
	public Certificate(InputStream inputStream, String pass) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, UnrecoverableKeyException {

		KeyStore p12 = KeyStore.getInstance("pkcs12");
		try {
			p12.load(inputStream, pass.toCharArray());
		} catch (CertificateException e) {
			throw new ToInterfaceException("Certificado e/ou Senha inválidos", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ToInterfaceException("Certificado com criptografia não implementada", e);
		} catch (Exception e) {
			throw new ToInterfaceException("Erro: " + e.getMessage(), e);
		}

		Enumeration<String> e = p12.aliases();
		// Only the first alias the store enumerates is used and any others are ignored. A store
		// with no aliases throws KeyStoreException.
		if (e.hasMoreElements()) {
			alias = e.nextElement();
			x509cert = (X509Certificate) p12.getCertificate(alias);
			chain = p12.getCertificateChain(alias);
			privateKey = (PrivateKey) p12.getKey(alias, pass.toCharArray());

		} else {
			throw new KeyStoreException("Certificado sem alias");
		}

	}

	public Certificate(String certBase64, String pass)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		this(FileUtil.fromBase64(certBase64), pass);
	}

	public X509Certificate getX509cert() {
		return x509cert;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Splits the subject string on commas and each entry on '='. It returns the value of the first
	 * entry whose attribute name equals key exactly, or null. Example: for "CN=X, O=Y", get("O")
	 * gives "Y".
	 */
	public String get(String key) {
		Principal subject = x509cert.getSubjectDN();
		String[] subjectArray = subject.toString().split(",");

		for (String entry : subjectArray) {
			String[] parts = entry.trim().split("=");
			if (key.equals(parts[0]))
				return parts[1];
		}

		return null;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Serializes the whole object, private key included. Returns null when serialization throws.
	 */
	public byte[] getBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(this);
			byte[] result = bos.toByteArray();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public String getBase64Bytes() {
		return FileUtil.toBase64(getBytes());
	}

	/**
	 * Reverses getBase64Bytes. Bytes that hold some other serialized type fail at the cast.
	 */
	public static Certificate getInstance(String base64String) throws ClassNotFoundException, IOException {
		byte[] bytes = FileUtil.fromBase64(base64String);
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream in = new ObjectInputStream(bis);
		Object result = in.readObject();
		return (Certificate) result;
	}

	public Date getExpirationDate() {
		return getX509cert().getNotAfter();
	}

	public String getIssuerDN() {
		return getX509cert().getIssuerDN().getName();
	}

	public String getDN() {
		return getX509cert().getSubjectDN().getName();
	}

	public String getCN() {
		return getDNField("CN");
	}

	public String getUF() {
		return getDNField("ST");
	}

	public String getCidade() {
		return getDNField("L");
	}

	// O,OU,CN
	public String getDNField(String field) {
		String prefix = field + "=";
		String dn = getDN();
		if (dn.contains(prefix)) {
			dn = dn.substring(dn.indexOf(prefix) + prefix.length());
			if (dn.indexOf(',') != -1) {
				dn = dn.substring(0, dn.indexOf(','));
			}
		} else {
			dn = "";
		}
		return dn;
	}

	/**
	 * For CN "ACME:123" this gives "ACME" and getCNPJ gives "123". Without a colon this returns
	 * the whole CN and getCNPJ returns "".
	 */
	public String getRazaoSocial() {
		String cn = getCN();
		if (cn.contains(":")) {
			cn = cn.substring(0, cn.indexOf(':'));
		}
		return cn;
	}

	public String getCNPJ() {
		String cn = getCN();
		if (!cn.contains(":")) {
			cn = "";
		} else {
			cn = cn.substring(cn.indexOf(':') + 1);
		}
		return cn;
	}

	/**
	 * True only when the issuer DN contains ", O=ICP-Brasil," exactly, so O must be neither the
	 * first nor the last component.
	 */
	public boolean isIcpBrasil() {
		return getIssuerDN().contains(", O=ICP-Brasil,");
	}

	/**
	 * Loads a local .p12 file and prints the derived fields.
	 */
	public static void main(String[] args)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		FileInputStream is = new FileInputStream(
				"C:\\Users\\User\\Downloads\\certificado.p12");
		Certificate c = new Certificate(is, "<certificate-password>");
		System.out.println(c.getCNPJ());
		System.out.println(c.getRazaoSocial());
		System.out.println(c.getCidade());
		System.out.println(c.getUF());
		System.out.println(c.getExpirationDate());
		System.out.println(c.getDN());
		System.out.println(c.getIssuerDN());
		System.out.println(c.isIcpBrasil());
	}
}
