/*
 * Runs ArquivoCmd's NF-e imports end to end for test company 80 through a logged-in HTTP client,
 * then checks what lands in Arquivo, in Compra, and in its items and installments. Each test
 * begins with empresa(), which wipes and rebuilds company 80, then builds NF-e XML with nfe(). The
 * XML is either wrapped with proc() or authorised by SEFAZ through autorizada(). Imports run in
 * the background: segue() polls getImport until the list ends with FIM, and paths() flattens that
 * list into lines for the asserts to match. Certificates made by keytool are cached by CN in
 * CERTIFICADOS across tests.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.Gmail;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import guru.GuruDB;
import nfe.NFeUtil;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TProtNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe;
import nfe.webservices.NFeCancelamento4;
import nfe.webservices.NFeAutorizacao4;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import renrenix.Servidor;
import renrenix.Servidor.Cliente;
import renrenix.entities.Arquivo;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.nfe.importacao.Importador;
import telnovo.db.DB;
import telnovo.google.GDrive;
import telnovo.https.PerThreadKeyManager;

public class ArquivoCmdTest {
	/**
	 * Prefix of every ArquivoCmd action path. It ends in a slash, so the method name is appended
	 * directly.
	 */
	static final String CMD = "renrenix.cmds.ArquivoCmd/";
	/**
	 * The company's CNPJ and the supplier's. The supplier's sits at offset 6 of every access key
	 * built by nfe(), which the cleanup in empresa() relies on.
	 */
	static final String CNPJ = "22333444000181", FORNECEDOR = "33444555000181";
	/**
	 * Keystore bytes per CN, kept for the whole run so each certificate is generated only once. No
	 * entry is ever removed.
	 */
	private static final Map<String, byte[]> CERTIFICADOS = new HashMap<>();

	/**
	 * Company 80 of the tests, made anew with the admin in it and its NF-e settings (São Paulo, the A1
	 * certificate of its CNPJ); what SEFAZ's production folder holds of it and of its supplier removed.
	 * Returns the admin's client logged in to it.
	 */
	static Cliente empresa() throws Exception {
		GuruDB.initTest();
		// Each listed table loses its company-80 rows, so no file, purchase, supplier, entry or
		// setting from an earlier test or run remains. The Empresa instance serves only as a
		// handle for execUpdate.
		for (String t : "Empresa EmpresaUsuario Papel PapelRotina NFeEmpresa Arquivo Fornecedor FornecedorProduto Produto Compra CompraItem CompraDuplicata CC Lancamento Config Turno"
				.split(" "))
			new Empresa().execUpdate("delete from " + t + " where emp=80");
		new Empresa(80).setNome("Empresa Compras").setMun(3550308).setUF(35).insert();
		new EmpresaUsuario(80, 1).setPapeis("1").setAtivo(true).insert();
		new Papel(80, 1).setDesc("Administrador").insert();
		new PapelRotina(80, 1, "%").insert();
		// The password saved here is the store password that certificado() gives keytool, so the
		// server can open the PKCS#12 it stores.
		new NFeEmpresa(80).setUF(35).setMun(3550308).setCNPJ(CNPJ).setCertificado(certificado("EMPRESA COMPRAS LTDA:" + CNPJ)).setPass("senha123").insert();
		DB.closeThreadConnection();
		// Company 80's Config rows were just deleted, so the cache is emptied to keep an earlier
		// test's settings from being served.
		ConfigCmd.configCache.clear();
		// Folder "1" under sefaz.dir holds what was saved from SEFAZ. Paths naming the company's
		// CNPJ are deleted, as are file names whose text from index 6 starts with the supplier's
		// CNPJ, the place an access key holds the issuer.
		File sefaz = new File(GuruDB.getConfig().getProperty("sefaz.dir"), "1");
		// Paths are sorted in reverse, so a folder's files come before the folder itself, whose
		// delete would fail while it still holds files.
		if (sefaz.exists())
			Files.walk(sefaz.toPath()).filter(p -> p.toString().contains(CNPJ) || p.getFileName().toString().startsWith(FORNECEDOR, 6)).sorted((a, b) -> b.compareTo(a))
					.forEach(p -> p.toFile().delete());
		Cliente c = new Cliente();
		// Logging in with _emp 80 binds the session to the new company, and the cookie stays in
		// the returned client.
		c.post("renrenix.cmds.UsuarioCmd/login", "usr_email", UsuarioCmdTest.ADMIN, "usr_password", "admin", "_emp", "80");
		// the admin's logins without a company still go to the seed's company 1
		new Empresa().execUpdate("update EmpresaUsuario set eus_ultimologin=null where emp=80");
		DB.closeThreadConnection();
		return c;
	}

	/** A PKCS#12 of that CN, password "senha123", made by keytool. */
	static byte[] certificado(String cn) throws Exception {
		// Only the first call for a CN runs keytool; later calls return the cached bytes.
		if (!CERTIFICADOS.containsKey(cn)) {
			File f = File.createTempFile("certificado", ".p12");
			// The temporary file is deleted at once to leave a free path, because keytool creates
			// the keystore there itself.
			f.delete();
			// Runs keytool from the running JDK: an RSA 2048 key under alias a1, valid for 30
			// days. inheritIO sends its output to the test console.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048",
					"-dname", "CN=" + cn, "-validity", "30", "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", "senha123").inheritIO().start();
			// A non-zero exit fails the test before the keystore file is read.
			assertEquals(0, p.waitFor());
			CERTIFICADOS.put(cn, Files.readAllBytes(f.toPath()));
			f.delete();
		}
		return CERTIFICADOS.get(cn);
	}

	/** Now in São Paulo, as the NF-e writes it. */
	static String agora() {
		// XXX writes the offset with a colon, such as -03:00, the form that dhEmi and dhRecbto
		// take.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		return f.format(new Date());
	}

	static String nfe(int n) {
		return nfe(n, "55");
	}

	/**
	 * An NF-e 4.00 (mod 55, or an NFC-e: 65) of the supplier to the company, number n: 2 boxes of beer at 36.00
	 * with 3.00 of freight and 4 bags of ice at 7.00; 103.00 in two installments, in 30 and 60 days.
	 */
	static String nfe(int n, String mod) {
		// One instant serves both the key and dhEmi. Characters 2-3 are the year and 5-6 the
		// month, so a dh starting 2024-05 gives 2405.
		String dh = agora();
		// The key is 35, YYMM, the supplier's 14-digit CNPJ, the two-digit model, series 001, the
		// number in 9 digits, a 1, then 10000000+n in 8 digits: 43 digits in all. For n=1 it ends
		// 000000001 1 10000001.
		String chave = "35" + dh.substring(2, 4) + dh.substring(5, 7) + FORNECEDOR + mod + "001" + String.format("%09d", n) + "1" + String.format("%08d", 10000000 + n);
		// The modulo-11 check digit brings the key to the 44 digits that chave() looks for.
		chave += NFeUtil.getDVModulo11(chave);
		String endereco = "<cMun>3550308</cMun><xMun>Sao Paulo</xMun><UF>SP</UF><CEP>01001000</CEP><cPais>1058</cPais><xPais>BRASIL</xPais><fone>1133334444</fone>";
		// cNF repeats the 8-digit code at key positions 35-42, and cDV the digit at 43. Beer of
		// 72.00 plus ice of 28.00 gives vProd 100.00; adding 3.00 of freight gives vNF 103.00,
		// paid as 2 × 51.50. Only a model other than 55 gets infNFeSupl with its QR code.
		return "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + chave + "\"><ide><cUF>35</cUF><cNF>" + chave.substring(35, 43)
				+ "</cNF><natOp>Venda</natOp><mod>" + mod + "</mod><serie>1</serie><nNF>" + n + "</nNF><dhEmi>" + dh + "</dhEmi><tpNF>1</tpNF><idDest>1</idDest>"
				+ "<cMunFG>3550308</cMunFG><tpImp>1</tpImp><tpEmis>1</tpEmis><cDV>" + chave.charAt(43) + "</cDV><tpAmb>1</tpAmb><finNFe>1</finNFe><indFinal>0</indFinal>"
				+ "<indPres>9</indPres><procEmi>0</procEmi><verProc>1.0</verProc></ide><emit><CNPJ>" + FORNECEDOR + "</CNPJ><xNome>DISTRIBUIDORA DE BEBIDAS LTDA</xNome>"
				+ "<xFant>Distribuidora</xFant><enderEmit><xLgr>Rua B</xLgr><nro>20</nro><xBairro>Centro</xBairro>" + endereco + "</enderEmit><IE>222222222222</IE>"
				+ "<CRT>3</CRT></emit><dest><CNPJ>" + CNPJ + "</CNPJ><xNome>EMPRESA COMPRAS LTDA</xNome><enderDest><xLgr>Rua A</xLgr><nro>10</nro><xBairro>Centro</xBairro>"
				+ endereco + "</enderDest><indIEDest>1</indIEDest><IE>111111111111</IE></dest>"
				+ "<det nItem=\"1\"><prod><cProd>CRV01</cProd><cEAN>7891234567895</cEAN><xProd>CERVEJA LATA 350ML CX 12</xProd><NCM>22030000</NCM><CEST>0302100</CEST>"
				+ "<CFOP>5405</CFOP><uCom>CX</uCom><qCom>2.0000</qCom><vUnCom>36.0000000000</vUnCom><vProd>72.00</vProd><cEANTrib>7891234567895</cEANTrib><uTrib>CX</uTrib>"
				+ "<qTrib>2.0000</qTrib><vUnTrib>36.0000000000</vUnTrib><vFrete>3.00</vFrete><indTot>1</indTot></prod><imposto><ICMS><ICMS60><orig>0</orig><CST>60</CST>"
				+ "</ICMS60></ICMS><PIS><PISNT><CST>04</CST></PISNT></PIS><COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto></det>"
				+ "<det nItem=\"2\"><prod><cProd>GEL05</cProd><cEAN>SEM GTIN</cEAN><xProd>GELO 5KG</xProd><NCM>22019000</NCM><CFOP>5102</CFOP><uCom>SC</uCom>"
				+ "<qCom>4.0000</qCom><vUnCom>7.0000000000</vUnCom><vProd>28.00</vProd><cEANTrib>SEM GTIN</cEANTrib><uTrib>SC</uTrib><qTrib>4.0000</qTrib>"
				+ "<vUnTrib>7.0000000000</vUnTrib><indTot>1</indTot></prod><imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>28.00</vBC>"
				+ "<pICMS>18.00</pICMS><vICMS>5.04</vICMS></ICMS00></ICMS><PIS><PISNT><CST>04</CST></PISNT></PIS><COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto></det>"
				+ "<total><ICMSTot><vBC>28.00</vBC><vICMS>5.04</vICMS><vICMSDeson>0.00</vICMSDeson><vFCP>0.00</vFCP><vBCST>0.00</vBCST><vST>0.00</vST><vFCPST>0.00</vFCPST>"
				+ "<vFCPSTRet>0.00</vFCPSTRet><vProd>100.00</vProd><vFrete>3.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII><vIPI>0.00</vIPI>"
				+ "<vIPIDevol>0.00</vIPIDevol><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro><vNF>103.00</vNF></ICMSTot></total><transp><modFrete>0</modFrete>"
				+ "</transp><cobr><fat><nFat>" + n + "</nFat><vOrig>103.00</vOrig><vDesc>0.00</vDesc><vLiq>103.00</vLiq></fat><dup><nDup>001</nDup><dVenc>" + EstoqueCmdTest.dia(30)
				+ "</dVenc><vDup>51.50</vDup></dup><dup><nDup>002</nDup><dVenc>" + EstoqueCmdTest.dia(60) + "</dVenc><vDup>51.50</vDup></dup></cobr><pag><detPag><tPag>15</tPag>"
				+ "<vPag>103.00</vPag></detPag></pag></infNFe>" + (mod.equals("55") ? "" : "<infNFeSupl><qrCode>" + qrCode(chave)
						+ "</qrCode><urlChave>www.nfce.fazenda.sp.gov.br/consulta</urlChave></infNFeSupl>") + "</NFe>";
	}

	static String qrCode(String chave) {
		// The access key follows p=. A code whose key is one digit short is refused by importaQR,
		// as importaQRFetchesTheNFCeOfTheCode checks.
		return "https://www.nfce.fazenda.sp.gov.br/qrcode?p=" + chave + "|2|1|1|0123456789ABCDEF0123456789ABCDEF01234567";
	}

	static String chave(String nfe) {
		// Pulls the 44 digits after Id="NFe. (?s) lets .* cross line breaks, and text without such
		// an Id comes back whole.
		return nfe.replaceAll("(?s).*Id=\"NFe(\\d{44}).*", "$1");
	}

	/** The NF-e with SEFAZ's protocol, as the supplier hands it on. */
	static String proc(String nfe) {
		// The NFe element drops its own xmlns and inherits nfeProc's. The protocol repeats the
		// key, stamps the receipt time and carries cStat 100, the authorised status.
		return "<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + nfe.replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "")
				+ "<protNFe versao=\"4.00\"><infProt><tpAmb>1</tpAmb><verAplic>SP_NFE_PL009_V4</verAplic><chNFe>" + chave(nfe) + "</chNFe><dhRecbto>" + agora()
				+ "</dhRecbto><nProt>135260000000001</nProt><digVal>AAAAAAAAAAAAAAAAAAAAAAAAAAA=</digVal><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>"
				+ "</infProt></protNFe></nfeProc>";
	}

	/** The NF-e signed by the supplier and authorised by SEFAZ; its protocol. */
	static TProtNFe.InfProt autorizada(String nfe) throws Exception {
		// The supplier's certificate is registered under its CNPJ before the signing below, so the
		// envelope goes out signed as the supplier.
		PerThreadKeyManager.register(FORNECEDOR, certificado("DISTRIBUIDORA DE BEBIDAS LTDA:" + FORNECEDOR), "senha123");
		// A batch of one NF-e with indSinc 1, so the answer carries the protocol itself. The inner
		// xmlns is dropped as in proc().
		String envi = "<enviNFe versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><idLote>1</idLote><indSinc>1</indSinc>"
				+ nfe.replace(" xmlns=\"http://www.portalfiscal.inf.br/nfe\"", "") + "</enviNFe>";
		// infNFe is signed inside NFe, and the batch is sent as a model-55 NF-e to SP's production
		// environment.
		TRetEnviNFe ret = NFeAutorizacao4.transmite(AMBIENTE.Producao, UF.SP, MODELO.NFe, PerThreadKeyManager.signXmlWithThreadInstance(envi, "infNFe", "NFe"), null);
		// Fails with SEFAZ's xMotivo as the message whenever cStat is not 100.
		assertEquals(ret.getProtNFe().getInfProt().getXMotivo(), "100", ret.getProtNFe().getInfProt().getCStat());
		return ret.getProtNFe().getInfProt();
	}

	/**
	 * Follows with getImport the import that an action started, until it ends and lets the next one start; its last
	 * list. A pasted text's import shows nothing when it starts: getImport is asked once it shows something.
	 */
	static JSONArray segue(Cliente c, String inicio) throws Exception {
		JSONArray a = new JSONObject(inicio).getJSONArray("list");
		// Up to 50 pauses of 100 ms, 5 s in all, while the first list is empty and company 80's
		// importer holds no files yet.
		for (int i = 0; i < 50 && a.length() == 0 && Importador.getInstance(80).getArquivos().isEmpty(); i++)
			Thread.sleep(100);
		// Up to 20 getImport calls, each passing in _n the length of the list held so far, until
		// the last entry's arq_path is FIM. Each answer replaces the list.
		for (int i = 0; i < 20 && (a.length() == 0 || !a.getJSONObject(a.length() - 1).optString("arq_path").equals("FIM")); i++)
			a = new JSONObject(c.post(CMD + "getImport", "emp", "80", "_n", "" + a.length())).getJSONArray("list");
		// Another 5 s at most for company 80's importer to disappear. An import started while it
		// remains is answered "Importação em execução".
		for (int i = 0; i < 50 && Importador.getInstance(80) != null; i++)
			Thread.sleep(100);
		return a;
	}

	static String paths(JSONArray lista) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lista.length(); i++)
			s.append(lista.getJSONObject(i).optString("arq_path")).append(" ").append(lista.getJSONObject(i).optString("arq_erro")).append("\n");
		return s.toString();
	}

	static Arquivo arquivo(String chave) throws Exception {
		// Finds the file by its access key within company 80, then closes this thread's connection
		// before returning.
		Arquivo a = new Arquivo().retrieveOne("select * from Arquivo where emp=80 and arq_chave=?", chave);
		DB.closeThreadConnection();
		return a;
	}

	/** The Arquivo of the NF-e, pasted into the import and followed. */
	static Arquivo importada(Cliente c, String nfe) throws Exception {
		segue(c, c.post(CMD + "importaUpload", "emp", "80", "arq_conteudo", proc(nfe)));
		return arquivo(chave(nfe));
	}

	static int arquivos() throws Exception {
		// Counts every Arquivo row of company 80, so tests can show that repeats add none.
		int n = new Arquivo().retrieveList("select arq from Arquivo where emp=80").size();
		DB.closeThreadConnection();
		return n;
	}

	/** A message from the supplier with the XML attached. */
	static byte[] mensagem(String xml) throws Exception {
		// A session without properties serves only to build and serialise the message; nothing is
		// sent from here.
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("Distribuidora <nfe@distribuidora.example>");
		m.setRecipients(Message.RecipientType.TO, "compras@localhost");
		m.setSubject("NF-e");
		MimeBodyPart texto = new MimeBodyPart(), anexo = new MimeBodyPart();
		texto.setText("Segue a nota");
		// The XML becomes an attachment named nfe.xml, of subtype xml in UTF-8, beside a plain
		// text part.
		anexo.setText(xml, "UTF-8", "xml");
		anexo.setFileName("nfe.xml");
		anexo.setDisposition(Part.ATTACHMENT);
		m.setContent(new MimeMultipart(texto, anexo));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The raw bytes are what both the IMAP delivery and the Gmail raw insert take.
		m.writeTo(b);
		return b.toByteArray();
	}

	// ---- import and follow

	@Test
	public void importaUploadImportsEachNFeOnceAndReportsWhatIsNot() throws Exception {
		Cliente c = empresa();
		// An SMTP server on mail.port, for the settings' mail account, catches the error mail the
		// import sends.
		GreenMail smtp = Servidor.smtp(GuruDB.getConfig().getProperty("mail.user"), GuruDB.getConfig().getProperty("mail.pass"));
		try {
			String nfe = nfe(1), xml = proc(nfe);
			// One pasted text holds a prefix, the same nfeProc twice, and a broken nfeProc. The
			// first is imported, the second is reported as already loaded, the third as invalid
			// XML, then FIM closes the list.
			String fim = paths(segue(c, c.post(CMD + "importaUpload", "emp", "80", "arq_conteudo", "notas: " + xml + "\n" + xml + "\n<nfeProc versao=\"4.00\"><NFe></nfeProc>")));
			assertTrue(fim, fim.matches("(?s)Txt:[-0-9: ]+\\|NFe4\\.00-" + chave(nfe) + " \nTxt:.*Já carregado: \nTxt:[^\n]* XML inválido: .*\nFIM \n"));
			// Only the first makes a row, valued at vNF 103.
			assertEquals(1, arquivos());
			assertEquals(103, arquivo(chave(nfe)).getValor(), 0.001);
			// Waits up to 5 s for one mail whose subject names the xmlToObject exception of
			// company 80, raised by the broken XML.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("[Exception] xmlToObject emp 80"));
		} finally {
			// Stopped in finally so the port is free for the next test that uses it.
			smtp.stop();
		}
	}

	@Test
	public void importaFazendaDownloadsTheNFeAddressedToTheCompany() throws Exception {
		Cliente c = empresa();
		// SEFAZ first authorises the supplier's NF-e number 3, which names the company as
		// recipient.
		String chave = autorizada(nfe(3)).getChNFe();
		// An empty key and an empty NSU ask for a sync, which finds one file and lists it as
		// fazenda with a 15-digit NSU.
		String fim = paths(segue(c, c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", "")));
		assertTrue(fim, fim.matches("(?s)Conectando à Fazenda \nProcessando 1 arquivos \nfazenda:\\d{15} \nFIM \n"));
		Arquivo a = arquivo(chave);
		// The stored file is the whole signed nfeProc, of type NFe4.00.
		assertTrue(a.getConteudo(), a.getTipo().equals("NFe4.00") && a.getConteudo().startsWith("<nfeProc") && a.getConteudo().contains("<Signature"));
		// The company's last NSU is saved as the NSU of that file.
		assertEquals(a.getNSU(), new JSONObject(c.post(CMD + "getEmpresaParaImportar")).getString("nfe_ultnsu"));
		// then the whole NF-e that the ciência made available, and then nothing
		assertTrue(paths(segue(c, c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", ""))).contains("Já carregado"));
		assertEquals(1, arquivos());
		// With nothing new, the direct answer holds "Nenhum documento localizado".
		assertTrue(c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", "").contains("Nenhum documento localizado"));
	}

	@Test(timeout = 60000)
	public void aSefazSyncWithNothingNewLeavesTheCompanyFree() throws Exception {
		Cliente c = empresa();
		// Cron's pass: SEFAZ has nothing new for company 80; the pass then sleeps before its second round
		Thread cron = new Thread(() -> {
			try {
				ArquivoCmd.sincronizaFazendas();
			} catch (Exception e) {
				// interrupted in its sleep
			}
		});
		cron.start();
		// Polls every 100 ms until the thread's stack shows Thread.sleep, that is, the pause after
		// its first round. The 60-second timeout ends the test if the pass never gets there.
		while (!java.util.Arrays.toString(cron.getStackTrace()).contains("Thread.sleep"))
			Thread.sleep(100);
		// While the pass sleeps, opening a shift for company 80 must still work and come back with
		// status A.
		String turno = c.post("renrenix.cmds.GerenciaCmd/novoTurno", "emp", "80", "usr_gerente", "1", "trn_desc", "Noite", "trn_dtgerencial", "", "trn_caixainicio", "0",
				"trn_couvert", "", "trn_manobrista", "0");
		// Interrupting wakes the pass from its sleep; the catch in the lambda swallows the
		// exception.
		cron.interrupt();
		assertTrue(turno, turno.contains("\"trn_status\":\"A\""));
	}

	@Test
	public void importaEmailReadsTheMailboxOverImaps() throws Exception {
		Cliente c = empresa();
		// the mail server's certificate is GreenMail's own
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		// antes keeps the previous default, which finally restores for later tests.
		SSLContext ssl = SSLContext.getInstance("TLS"), antes = SSLContext.getDefault();
		ssl.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ssl);
		int porta;
		// Binding port 0 yields a free port, and closing the socket at once leaves it to
		// GreenMail.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		GreenMail imaps = new GreenMail(new ServerSetup(porta, "localhost", "imaps"));
		imaps.start();
		try {
			// Login compras with password segredo, the same values posted to importaEmail below.
			GreenMailUser u = imaps.setUser("compras@localhost", "compras", "segredo");
			// GreenMail takes jakarta.mail messages, so the javax bytes from mensagem() are parsed
			// again as one.
			jakarta.mail.internet.MimeMessage m = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(new Properties()),
					new ByteArrayInputStream(mensagem(proc(nfe(6)))));
			// The message is marked as read, yet the import still reads it, as "Lendo 1 mensagens"
			// shows.
			m.setFlag(jakarta.mail.Flags.Flag.SEEN, true);
			u.deliver(m);
			String fim = paths(segue(c, c.post(CMD + "importaEmail", "nfe_cnpj", "", "XML_IN_EMAIL_SERVER", "localhost", "XML_IN_EMAIL", "compras", "XML_IN_EMAIL_PASS",
					"segredo", "XML_IN_EMAIL_PORT", "" + porta, "_dtAPartir", "")));
			// The entry names the sender and the NF-e's type and key, and the mailbox is then
			// closed.
			assertTrue(fim, fim.contains("Lendo 1 mensagens \nImap:nfe@distribuidora.example|NFe4.00-" + chave(nfe(6)) + " \nFechando caixa postal"));
			// The posted mailbox settings were saved for the company and come back from
			// getEmpresaParaImportar.
			JSONObject e = new JSONObject(c.post(CMD + "getEmpresaParaImportar"));
			assertEquals("localhost compras segredo " + porta, e.get("XML_IN_EMAIL_SERVER") + " " + e.get("XML_IN_EMAIL") + " " + e.get("XML_IN_EMAIL_PASS") + " "
					+ e.get("XML_IN_EMAIL_PORT"));
		} finally {
			imaps.stop();
			SSLContext.setDefault(antes);
		}
	}

	@Test
	public void importaGMailReadsTheAttachmentsOfTheAuthorisedAccount() throws Exception {
		Cliente c = empresa();
		// The code compras80 is exchanged for an access token, which a Gmail client rooted at
		// GDrive.ROOT_URL sends as Bearer.
		GoogleTokenResponse t = GoogleCmd.getAccessTokenFromCode("compras80");
		Gmail gmail = new Gmail.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), r -> r.getHeaders().setAuthorization("Bearer " + t.getAccessToken()))
				.setRootUrl(GDrive.ROOT_URL).setApplicationName("teste").build();
		// The message is inserted into the account's mailbox, and its id is what the import
		// reports.
		String id = gmail.users().messages().insert("me", new com.google.api.services.gmail.model.Message().encodeRaw(mensagem(proc(nfe(5))))).execute().getId();
		// With nfe_cnpj set to the supplier's CNPJ and the same code, the import searches "xml
		// has:attachment" and stores the NF-e of that message.
		String fim = paths(segue(c, c.post(CMD + "importaGMail", "nfe_cnpj", FORNECEDOR, "code", "compras80")));
		assertTrue(fim, fim.contains("Lendo mensagens [xml has:attachment] \nGMail:" + id + "|NFe4.00-" + chave(nfe(5)) + " \nFIM"));
		assertEquals(1, arquivos());
	}

	@Test
	public void importaQRFetchesTheNFCeOfTheCode() throws Exception {
		Cliente c = empresa();
		// An NFC-e, model 65, is authorised; its QR code carries the key.
		String chave = autorizada(nfe(4, "65")).getChNFe();
		// importaQR consults SEFAZ by the key in the code and stores the file as NFCe4.00.
		String fim = paths(segue(c, c.post(CMD + "importaQR", "emp", "80", "nf_xml", qrCode(chave))));
		assertTrue(fim, fim.contains("Consultando " + chave + " \nQRCode:" + chave + "|NFCe4.00-" + chave + " \nFIM"));
		// A key one digit short is refused in the direct answer, so no import follows.
		assertTrue(c.post(CMD + "importaQR", "emp", "80", "nf_xml", qrCode(chave.substring(0, 43))).contains("QR-Code sem chave de acesso válida"));
	}

	@Test
	public void importaAbortStopsTheRunningImport() throws Exception {
		Cliente c = empresa();
		StringBuilder xml = new StringBuilder();
		// Twenty-five NF-e, numbers 101 to 125, in one text, so the import is still running when
		// the abort comes.
		for (int i = 1; i <= 25; i++)
			xml.append(proc(nfe(100 + i)));
		// With no import running, abort answers an empty list.
		assertEquals("{\"list\":[]}", c.post(CMD + "importaAbort"));
		c.post(CMD + "importaUpload", "emp", "80", "arq_conteudo", xml.toString());
		// A second import while the first runs is refused.
		assertTrue(c.post(CMD + "importaUpload", "emp", "80", "arq_conteudo", proc(nfe(1))).contains("Importação em execução"));
		// After the abort, the followed list shows Abortando and ends with Abort and FIM, and
		// fewer than 25 files were stored.
		String fim = paths(segue(c, c.post(CMD + "importaAbort")));
		assertTrue(fim, fim.contains("Abortando") && fim.endsWith("Abort \nFIM \n"));
		assertTrue(arquivos() < 25);
	}

	// ---- browse

	@Test
	public void getArquivosListsTheFilesAndThePurchasesWithout() throws Exception {
		Cliente c = empresa();
		String nfe = nfe(2);
		Arquivo a = importada(c, nfe);
		// Purchase 9 of the same supplier is added with no file behind it.
		new Empresa().execUpdate("insert into Compra (emp, cmp, frn, cmp_dtgerencial, cmp_vrtotal) values (80, 9, ?, now(), 20)", a.getFrn());
		DB.closeThreadConnection();
		// frn 0 lists everything: the file with its key and the supplier's alias, and the
		// file-less purchase as Manual.
		String todos = c.post(CMD + "getArquivos", "frn", "0");
		assertTrue(todos, todos.contains("\"arq_chave\":\"" + chave(nfe)) && todos.contains("\"arq_tipo\":\"Manual\"") && todos.contains("\"frn_alias\":\"Distribuidora\""));
		// Filtering by the supplier still shows the manual purchase.
		assertTrue(c.post(CMD + "getArquivos", "frn", "" + a.getFrn()).contains("\"arq_tipo\":\"Manual\""));
		// The negative filters -4 and -6 are asserted to include and to exclude the new file.
		assertTrue(c.post(CMD + "getArquivos", "frn", "-4").contains(chave(nfe)));
		assertTrue(!c.post(CMD + "getArquivos", "frn", "-6").contains(chave(nfe)));
		// Asking for the file's purchase creates it. Its cmp then leads back to the file through
		// getUmArquivo, marked as processed.
		String cmp = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", "" + a.getArq())).getJSONObject("renrenix.entities.Compra").get("cmp").toString();
		String um = c.post(CMD + "getUmArquivo", "emp", "80", "cmp", cmp);
		assertTrue(um, um.contains("\"arq\":" + a.getArq() + ",") && um.contains("\"arq_processado\":\"S\""));
		// getXml answers in JSON, so the XML's quotes arrive escaped.
		assertTrue(c.post(CMD + "getXml", "emp", "80", "arq", "" + a.getArq()).contains("<nfeProc versao=\\\"4.00\\\""));
		// a file whose content went to the company's Drive comes back from it
		GoogleTokenResponse t = GoogleCmd.getAccessTokenFromCode("drive80");
		// The Google token obtained from the code drive80 is stored in the company's emp_gtoken.
		new Empresa().execUpdate("update Empresa set emp_gtoken=? where emp=80", GoogleCmd.getGToken(t.getAccessToken(), t.getRefreshToken()));
		// The file is backed up synchronously, then its content is nulled in the database.
		GoogleCmd.backupArquivoSincrono(80, a.getArq(), null);
		new Empresa().execUpdate("update Arquivo set arq_conteudo=null where emp=80");
		DB.closeThreadConnection();
		// getXml now fetches the content from Drive, and the next line shows the row holds it
		// again.
		assertTrue(c.post(CMD + "getXml", "emp", "80", "arq", "" + a.getArq()).contains("<nfeProc versao=\\\"4.00\\\""));
		assertTrue(arquivo(chave(nfe)).getConteudo().startsWith("<nfeProc"));
	}

	// ---- from the file to the purchase

	@Test
	public void getCompraItensEDuplicatasMakesThePurchaseOfTheNFe() throws Exception {
		Cliente c = empresa();
		String arq = "" + importada(c, nfe(7)).getArq();
		JSONObject compra = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", arq));
		JSONObject cmp = compra.getJSONObject("renrenix.entities.Compra");
		// The purchase total is vNF, 103.
		assertEquals(103, cmp.getDouble("cmp_vrtotal"), 0.001);
		// The term lists the installment days 30 and 60.
		assertEquals(" 30  60 ", cmp.getString("cmp_prazo"));
		JSONArray itens = compra.getJSONObject("renrenix.entities.CompraItem").getJSONArray("list");
		// Beer is 2 at 36, totalling 75, that is 72 plus 3 of freight, with 3 in additionals. Ice
		// is 4 at 7, totalling 28, with none.
		assertEquals("CRV01 2 36 75 3 | GEL05 4 7 28 0", item(itens, 0) + " | " + item(itens, 1));
		JSONArray dups = compra.getJSONObject("renrenix.entities.CompraDuplicata").getJSONArray("list");
		// Due dates are compared on their first 10 characters, the day alone.
		assertEquals(EstoqueCmdTest.dia(30) + " 51.5 " + EstoqueCmdTest.dia(60) + " 51.5", dups.getJSONObject(0).getString("dup_dtvencimento").substring(0, 10) + " "
				+ dups.getJSONObject(0).getDouble("dup_vrface") + " " + dups.getJSONObject(1).getString("dup_dtvencimento").substring(0, 10) + " " + dups.getJSONObject(1).getDouble("dup_vrface"));
		// The supplier created by the import holds the emitter's CNPJ and name.
		String fornecedor = new renrenix.entities.Fornecedor().retrieveOne("select * from Fornecedor where emp=80 and frn=?", cmp.getInt("frn")).toJson();
		assertTrue(fornecedor, fornecedor.contains("\"frn_cnpj\":\"" + FORNECEDOR) && fornecedor.contains("DISTRIBUIDORA DE BEBIDAS LTDA"));
		// The full purchase has the same cmp, an item of GEL05 and the 51.5 installments.
		String completa = c.post(CMD + "getCompraCompletaDoArquivo", "emp", "80", "arq", arq);
		assertTrue(completa, completa.contains("\"cmp\":" + cmp.getInt("cmp") + ",") && completa.contains("\"fpr\":\"GEL05\"") && completa.contains("\"dup_vrface\":51.5"));
		// the beer box linked to a product of 12 cans: the purchase made again counts cans (the linked items come last)
		new Empresa().execUpdate("insert into Produto (emp, prd, prd_desc) values (80, 5, 'Cerveja lata')");
		new Empresa().execUpdate("update FornecedorProduto set prd=5, fpr_conversao=12 where emp=80 and fpr='CRV01'");
		DB.closeThreadConnection();
		// With the link in place, reprocessing rebuilds the purchase's items.
		c.post(CMD + "reprocessar", "emp", "80", "arq", arq);
		itens = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", arq)).getJSONObject("renrenix.entities.CompraItem").getJSONArray("list");
		// The beer item now comes second, points at product 5 and counts 24 cans, 2 boxes × 12.
		// substring(0,6) keeps "CRV01 ".
		assertEquals("CRV01 5 24", item(itens, 1).substring(0, 6) + itens.getJSONObject(1).get("prd") + " " + itens.getJSONObject(1).get("cit_qtd"));
	}

	static String item(JSONArray itens, int i) {
		JSONObject o = itens.getJSONObject(i);
		// Supplier code, supplier quantity, unit value, total and additionals, joined by spaces.
		return o.getString("fpr") + " " + o.get("cit_qtdfornecedor") + " " + o.get("cit_vrunitario") + " " + o.get("cit_vrtotal") + " " + o.get("cit_vradicionais");
	}

	// ---- the rules that the jobs rest on

	@Test
	public void importsRefuseWhatTheyCannotStart() throws Exception {
		Cliente c = empresa();
		// Mailbox settings shared by two calls. naoexiste.invalid uses the reserved .invalid
		// domain, whose names never resolve.
		String[] email = { "XML_IN_EMAIL_SERVER", "naoexiste.invalid", "XML_IN_EMAIL", "compras", "XML_IN_EMAIL_PASS", "segredo", "XML_IN_EMAIL_PORT", "993", "_dtAPartir", "" };
		// An nfe_cnpj of 123 is refused as an invalid CNPJ or CPF.
		assertTrue(c.post(CMD + "importaEmail", NFCmdTest.append(email, "nfe_cnpj", "123")).contains("CNPJ ou CPF inválido"));
		// With an empty CNPJ the import tries the mailbox, and the unknown host gives "Endereço
		// não encontrado".
		assertTrue(c.post(CMD + "importaEmail", NFCmdTest.append(email, "nfe_cnpj", "")).contains("Endereço não encontrado"));
		// Without a code there is no Google authorisation to read the mailbox.
		assertTrue(c.post(CMD + "importaGMail", "nfe_cnpj", "").contains("Sem autorização do Google"));
		// A past expiry date is refused with that date while the certificate is still stored.
		new Empresa().execUpdate("update NFeEmpresa set nfe_certexpira='2020-01-01' where emp=80");
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", "").contains("Certificado expirado em"));
		// With no certificate at all, the refusal says it is not configured.
		new Empresa().execUpdate("update NFeEmpresa set nfe_certificado=null where emp=80");
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", "").contains("Certificado digital não configurado"));
	}

	@Test
	public void importaFazendaByKeyKeepsTheNSUAndBringsTheCancellationLater() throws Exception {
		Cliente c = empresa();
		TProtNFe.InfProt p = autorizada(nfe(10));
		// An import by the NF-e's key alone, with no NSU.
		String fim = paths(segue(c, c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", p.getChNFe(), "nfe_ultnsu", "")));
		// The file is listed with an NSU of fifteen zeros.
		assertTrue(fim, fim.contains("fazenda:000000000000000 \nFIM"));
		assertEquals("NFe4.00", arquivo(p.getChNFe()).getTipo());
		// No nfe_ultnsu is saved, so the key import leaves the sync position untouched.
		assertTrue(!c.post(CMD + "getEmpresaParaImportar").contains("nfe_ultnsu"));
		// The supplier cancels the NF-e through SEFAZ with its protocol number, and SEFAZ answers
		// cStat 135.
		assertEquals("135", NFeCancelamento4.cancela(AMBIENTE.Producao, UF.SP, FORNECEDOR, p.getChNFe(), p.getNProt(), MODELO.NFe, "Mercadoria nao foi entregue", null)
				.getRetEvento().get(0).getInfEvento().getCStat());
		// The next sync finds 3 documents. Two are reported as already loaded against the stored
		// file's zero NSU, and one is new, the cancellation.
		fim = paths(segue(c, c.post(CMD + "importaFazenda", "emp", "80", "nf_chaveacesso", "", "nfe_ultnsu", "")));
		assertTrue(fim, fim.matches("(?s).*Processando 3 arquivos \n(fazenda:\\d{15} Já carregado: 0{15}\n){2}fazenda:\\d{15} \nFIM \n"));
		String canceladas = c.post(CMD + "getArquivos", "frn", "-10");
		// Filter -10 lists a cancNFe and no NFe4.00.
		assertTrue(canceladas, canceladas.contains("\"arq_tipo\":\"cancNFe\"") && !canceladas.contains("NFe4.00"));
	}

	@Test
	public void thePurchaseFollowsTheLayoutAndTheKindOfTheNFe() throws Exception {
		Cliente c = empresa();
		// The suppliers' account of company 80 is set to 2.1.1.
		ConfigCmd.setConfig(80, Config.V.CC_PASSIVO_FORNECEDORES, "2.1.1");
		// The 3.10 layout: versions are changed, and vFCP, vFCPST, vFCPSTRet, vIPIDevol and the
		// detPag wrappers are removed.
		String nfe3 = nfe(8).replace("\"4.00\"", "\"3.10\"").replaceAll("<vFCP(ST|STRet)?>0.00</vFCP(ST|STRet)?>|<vIPIDevol>0.00</vIPIDevol>|</?detPag>", "");
		// tpNF 0 turns the NF-e into an entry.
		String entrada = nfe(9).replace("<tpNF>1<", "<tpNF>0<");
		// proc's own version attributes are changed to 3.10 as well, and both files go in one
		// pasted text.
		segue(c, c.post(CMD + "importaUpload", "emp", "80", "arq_conteudo", proc(nfe3).replace("\"4.00\"", "\"3.10\"") + proc(entrada)));
		// the supplier that the first one made has its account under the suppliers' one
		assertTrue(c.post("renrenix.cmds.fin.FinanceiroCmd/getCCs").contains("\"cc_codigo\":\"2.1.1.33444555\",\"cc_desc\":\"DISTRIBUIDORA DE BEBIDAS LTDA\""));
		Arquivo a3 = arquivo(chave(nfe3)), ae = arquivo(chave(entrada));
		// The file type carries the layout version and, for the entry, the suffix -Entrada.
		assertEquals("NFe3.10 NFe4.00-Entrada", a3.getTipo() + " " + ae.getTipo());
		JSONObject compra = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", "" + a3.getArq()));
		JSONArray itens = compra.getJSONObject("renrenix.entities.CompraItem").getJSONArray("list");
		// The 3.10 file gives the same items and two installments as a 4.00 one.
		assertEquals("CRV01 2 36 75 3 | GEL05 4 7 28 0", item(itens, 0) + " | " + item(itens, 1));
		assertEquals(2, compra.getJSONObject("renrenix.entities.CompraDuplicata").getJSONArray("list").length());
		// what the supplier takes back counts against the stock
		compra = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", "" + ae.getArq()));
		itens = compra.getJSONObject("renrenix.entities.CompraItem").getJSONArray("list");
		// The entry's quantities and totals turn negative, as does the purchase total of -103,
		// while unit values and additionals stay positive.
		assertEquals("CRV01 -2 36 -75 3 | GEL05 -4 7 -28 0", item(itens, 0) + " | " + item(itens, 1));
		assertEquals(-103, compra.getJSONObject("renrenix.entities.Compra").getDouble("cmp_vrtotal"), 0.001);
	}

	@Test
	public void reprocessarKeepsAPurchaseReceivedOrPaid() throws Exception {
		Cliente c = empresa();
		String arq = "" + importada(c, nfe(12)).getArq();
		// Until getCompraItensEDuplicatas runs, the file has no purchase, so reprocessar refuses.
		assertTrue(c.post(CMD + "reprocessar", "emp", "80", "arq", arq).contains("Compra inexistente"));
		// That call creates the purchase, and its cmp is kept for the checks below.
		String cmp = new JSONObject(c.post(CMD + "getCompraItensEDuplicatas", "emp", "80", "arq", arq)).getJSONObject("renrenix.entities.Compra").get("cmp").toString();
		// A financial entry on the purchase blocks reprocessing.
		new Empresa().execUpdate("insert into Lancamento (emp, lan, cmp, lan_valor) values (80, 1, ?, 51.5)", cmp);
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "reprocessar", "emp", "80", "arq", arq).contains("Compra com lançamentos financeiros. Exclua-os antes de reprocessar"));
		// Once a stock date is set, the refusal names the receipt, even though the entry is still
		// there.
		new Empresa().execUpdate("update Compra set cmp_dtestoque=now() where emp=80");
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "reprocessar", "emp", "80", "arq", arq).contains("Compra já recebida. Reverta o recebimento para reprocessar"));
		// The refused calls left the purchase in place.
		assertTrue(c.post(CMD + "getCompraCompletaDoArquivo", "emp", "80", "arq", arq).contains("\"cmp\":" + cmp + ","));
	}
}
