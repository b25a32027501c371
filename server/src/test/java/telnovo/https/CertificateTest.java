/*
 * Creates a PKCS#12 keystore with the JDK keytool at the fixed path Certificate.main reads. It
 * captures what main prints and checks the printed lines against the subject name. Standard output
 * and the keystore file are restored and removed even if main throws.
 */
package telnovo.https;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class CertificateTest {

	@Test
	public void pkcs12AtTheReadPathPrintsTheCompanyOfTheCertificate() throws Exception {
		// on Linux the tool's Windows path is a file name in the working directory
		File p12 = new File("C:\\Users\\User\\Downloads\\certificado.p12");
		String dn = "CN=EMPRESA MODELO LTDA:12345678000195, OU=RFB e-CNPJ A1, O=ICP-Brasil, L=Fortaleza, ST=CE, C=BR";
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", dn, "-storetype",
				"pkcs12", "-keystore", p12.getPath(), "-storepass", "<certificate-password>").inheritIO().start();
		// Exit code 0 means the keystore exists before main tries to read it.
		assertEquals(0, keytool.waitFor());
		PrintStream out = System.out;
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		System.setOut(new PrintStream(impresso, true, "UTF-8"));
		try {
			Certificate.main(new String[0]);
		} finally {
			System.setOut(out);
			p12.delete();
		}
		String[] linhas = impresso.toString("UTF-8").split("\n");
		assertEquals("12345678000195", linhas[0]);
		assertEquals("EMPRESA MODELO LTDA", linhas[1]);
		assertEquals("Fortaleza", linhas[2]);
		assertEquals("CE", linhas[3]);
		assertEquals(dn, linhas[5]);
		assertEquals("true", linhas[7]);
	}
}
