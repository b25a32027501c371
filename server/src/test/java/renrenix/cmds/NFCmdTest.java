/*
 * Integration tests for the NF-e/NFC-e commands. Each test rebuilds company 70 through empresa(),
 * which also logs the admin in and opens a shift, and sells through venda(). It then posts to
 * NFCmd and checks the JSON, XML or HTML that comes back, often after changing rows directly to
 * simulate a lost answer, a lost row or a contingency mode. Tests that edit the database directly
 * close the thread's connection before the next request, and the shared homologation folder is
 * emptied first, so each test starts from number 1 in series 1.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renrenix.cmds.Restaurante.campo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import guru.GuruDB;
import renrenix.Servidor;
import renrenix.Servidor.Cliente;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import nfe.NFeUtil;
import nfe.webservices.NFeAutorizacao4;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.https.PerThreadKeyManager;
import telnovo.db.DB;

public class NFCmdTest {
	/**
	 * Command prefixes that Cliente.post joins with an action name, for example NFCMD + "emite".
	 */
	static final String NFCMD = "renrenix.cmds.NFCmd/", VD = "renrenix.cmds.vd.VendasCmd/", GER = "renrenix.cmds.GerenciaCmd/";
	/**
	 * Issuer CNPJ, used both in the NF-e settings and in the certificate that certificado()
	 * builds, so the two stay consistent.
	 */
	static final String CNPJ = "11222333000181";

	/**
	 * Company 70 of the tests, made anew, with the admin in it: its NF-e settings (homologation, state
	 * uf, the A1 certificate of its CNPJ), cash (tPag 01), beer at 10.00 with its tax codes, an open
	 * shift; SEFAZ's homologation folder emptied. Returns the admin's client logged in to it.
	 */
	static Cliente empresa(int uf) throws Exception {
		// Prepares the test database before any company-70 rows are touched.
		GuruDB.initTest();
		// Every table that can hold company-70 rows is cleared, so a failed earlier run cannot
		// leave numbers, shifts or sales that shift this test's NF numbering.
		for (String t : "Empresa EmpresaUsuario Papel PapelRotina NFeEmpresa NF Turno TurnoUsuario Venda VendaItem VendaPagamento FormaPagamento Produto Integracao Config Log"
				.split(" "))
			new Empresa().execUpdate("delete from " + t + " where emp=70");
		new Empresa(70).setNome("Empresa Fiscal").setMun(3550308).setUF(35).insert();
		new EmpresaUsuario(70, 1).setPapeis("1").setAtivo(true).insert();
		new Papel(70, 1).setDesc("Administrador").insert();
		new PapelRotina(70, 1, "%").insert();
		// Ambiente "2" is the homologation environment that the tests later query as nf_ambiente
		// "2", and the folder emptied below is also named "2".
		new NFeEmpresa(70).setUF(uf).setMun(3550308).setCNPJ(CNPJ).setRazao("EMPRESA FISCAL LTDA").setFantasia("Fiscal").setIE("111111111111").setCRT("1")
				.setCSC("0123456789ABCDEF").setCIdToken(1).setSerieNFCe(1).setAmbiente("2").setCertificado(certificado()).setPass("senha123")
				.setEndereco("xlgr=Rua A|nro=10|xbairro=Centro|xmun=Sao Paulo|enduf=SP|cep=01001000|fone=1133334444").insert();
		new FormaPagamento(70, 1).setDesc("Dinheiro").setNFeTPAG("01").insert();
		new Produto(70, 1).setDesc("Cerveja").setPrecoVenda(10.0).setAtivo(true).setVenda(true).setNFeNCM("22030000").setNFeCSOSN("102").setNFeOrigem("0").insert();
		// The direct inserts are followed by closing the thread connection and clearing the
		// configuration cache, so values cached before the rows were rewritten are not used.
		DB.closeThreadConnection();
		ConfigCmd.configCache.clear();
		// The SEFAZ folder for ambiente "2", under the configured sefaz.dir.
		File sefaz = new File(GuruDB.getConfig().getProperty("sefaz.dir"), "2");
		// The paths are sorted in descending order so each directory's children come before the
		// directory itself, which lets File::delete remove a directory once it is empty.
		if (sefaz.exists())
			Files.walk(sefaz.toPath()).map(p -> p.toFile()).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
		Cliente c = new Cliente();
		// "_emp" chooses company 70 at login, so later posts run with the admin's roles there.
		c.post("renrenix.cmds.UsuarioCmd/login", "usr_email", UsuarioCmdTest.ADMIN, "usr_password", "admin", "_emp", "70");
		// the admin's logins without a company still go to the seed's company 1
		new Empresa().execUpdate("update EmpresaUsuario set eus_ultimologin=null where emp=70");
		DB.closeThreadConnection();
		// A shift must be open before novaVenda can create the sale that the tests bill.
		c.post(GER + "novoTurno", "emp", "70", "usr_gerente", "1", "trn_desc", "Noite", "trn_dtgerencial", "", "trn_caixainicio", "0", "trn_couvert", "",
				"trn_manobrista", "0");
		return c;
	}

	/** A PKCS#12 of the company's CNPJ, password "senha123". */
	static byte[] certificado() throws Exception {
		// The subject ties the certificate to the same razão social and CNPJ that empresa()
		// stores.
		return ArquivoCmdTest.certificado("EMPRESA FISCAL LTDA:" + CNPJ);
	}

	/** A sale of two beers and the 10% service, paid in cash; returns its vd. */
	static String venda(Cliente c) throws Exception {
		// Mesa 0 with the description "Balcao" and one person; campo pulls the new sale's vd from
		// the JSON.
		String vd = campo(c.post(VD + "novaVenda", "emp", "70", "mes", "0", "vd_mesadesc", "Balcao", "vd_pessoas", "1"), "vd");
		// Two units of product 1 at 10.00 come to 20.00; the 10% service brings the total to
		// 22.00, which the payment below covers exactly.
		c.post(VD + "addVendaItemConfirmado", "emp", "70", "vd", vd, "prd", "1", "itm_qtd", "2");
		c.post(GER + "inserePagamento", "emp", "70", "vd", vd, "fpg", "1", "pag_valor", "22");
		return vd;
	}

	@Test
	public void emiteAuthorisesTheSalesNFCe() throws Exception {
		Cliente c = empresa(35);
		String vd = venda(c);
		// A CPF with a wrong check digit is refused with status 400 before anything is sent, and
		// the digits are shown without punctuation.
		assertTrue(c.post(NFCMD + "emite", "emp", "70", "vd", vd, "vd_cpf", "123.456.789-00").contains("CPF/CNPJ inválido: 12345678900"));
		assertEquals(400, c.status);
		// The same sale is then issued with a valid CPF, so the refusal left nothing that blocks a
		// second emite.
		String nf = c.post(NFCMD + "emite", "emp", "70", "vd", vd, "vd_cpf", "529.982.247-25", "vd_nome", "Ana");
		// nf_vrtotal 22 is the 2 × 10.00 plus 10% worked out in venda; the escaped quotes come
		// from the XML being embedded in JSON.
		assertTrue(nf, nf.contains("\"nf_autorizada\":\"S\"") && nf.contains("\"nf_vrtotal\":22,") && nf.contains("<nfeProc versao=\\\"4.00\\\""));
		String venda = c.post(NFCMD + "getVendaNF", "emp", "70", "vd", vd);
		// The sale's view shows the CPF stored as digits only and nf_xml as null, so the listing
		// does not carry the authorised XML.
		assertTrue(venda, venda.contains("\"nf_autorizada\":\"S\"") && venda.contains("\"vd_cpf\":\"52998224725\"") && venda.contains("\"nf_xml\":null"));
		// The QR code link carries the access key followed by fields that come from the company's
		// NF-e settings.
		assertTrue(venda, venda.contains("qrcode?p=" + campo(nf, "nf_chaveacesso") + "|2|2|1|"));
	}

	@Test
	public void consultaRecoversWhatSefazAuthorised() throws Exception {
		Cliente c = empresa(35);
		String chave = campo(c.post(NFCMD + "emite", "emp", "70", "vd", venda(c)), "nf_chaveacesso");
		// Identifies NF number 1 by company, ambiente and series; it is reused by each
		// consultation below.
		String[] nf1 = { "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "1" };
		// While the row still shows the NF as authorised, consulta answers with a message and does
		// not query again.
		assertTrue(c.post(NFCMD + "consulta", nf1).contains("NF já autorizada"));
		// the answer lost: both consultations find the authorisation
		for (String acao : new String[] { "consulta", "consulta3" }) {
			// Clearing nf_autorizada simulates an authorisation whose answer never arrived, and it
			// is repeated before each action.
			new Empresa().execUpdate("update NF set nf_autorizada=null where emp=70");
			DB.closeThreadConnection();
			String nf = c.post(NFCMD + acao, nf1);
			assertTrue(acao + nf, nf.contains("\"nf_autorizada\":\"S\"") && nf.contains("<nfeProc"));
		}
		// the NF lost: the consultation by key makes it again
		new Empresa().execUpdate("delete from NF where emp=70");
		DB.closeThreadConnection();
		// With the row gone, serie and number are 0 and ambiente is empty, so the access key alone
		// has to identify the NF.
		String nf = c.post(NFCMD + "consulta", "emp", "70", "nf_ambiente", "", "nf_serie", "0", "nf_nnf", "0", "nf_chaveacesso", chave);
		assertTrue(nf, nf.contains("\"nf_autorizada\":\"S\"") && nf.contains("\"nf_chaveacesso\":\"" + chave));
		// The rebuilt row is found again by series and number.
		assertTrue(c.post(NFCMD + "getNF", nf1).contains(chave));
		// getChave is given only the first 43 digits and answers with them followed by a space and
		// the check digit, which matches the original key.
		assertTrue(c.post(NFCMD + "getChave", "nf_chaveacesso", chave.substring(0, 43)).contains(chave.substring(0, 43) + " " + chave.substring(43)));
		// A 43-digit key with its digit at index 33 replaced by 9 must come back with SEFAZ's
		// check-digit rejection.
		assertTrue(c.post(NFCMD + "consulta", "emp", "70", "nf_ambiente", "", "nf_serie", "0", "nf_nnf", "0", "nf_chaveacesso", chave.substring(0, 33) + "9" + chave.substring(34, 43))
				.contains("236 - Rejeicao: Chave de Acesso com digito verificador invalido"));

		// an offline NF that another till sent in an asynchronous lot, of which only the receipt came back
		new Empresa().execUpdate("update NFeEmpresa set nfe_justcontingencia='Sem internet no estabelecimento', nfe_hrcontingencia=now() where emp=70");
		DB.closeThreadConnection();
		c.post(NFCMD + "emite", "emp", "70", "vd", venda(c));
		// NF 2 was issued offline; changing indSinc from 1 to 0 turns its XML into an asynchronous
		// lot.
		String lote = new NF(70, "NFCe", "2", 1, 2).retrieve().getXml().replace("<indSinc>1<", "<indSinc>0<");
		// The lot is sent directly to homologation and only the receipt number nRec is kept.
		String nRec = NFeAutorizacao4.transmite(AMBIENTE.Homologacao, UF.SP, MODELO.NFCe, lote, null).getInfRec().getNRec();
		// Marking the NF as transmitted with just the receipt leaves consultaEnvio to fetch the
		// result from that receipt.
		new Empresa().execUpdate("update NF set nf_xml=?, nf_transmitida='S', nf_enviorespostanrec=? where emp=70 and nf_nnf=2", lote, nRec);
		DB.closeThreadConnection();
		String[] nf2 = { "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "2" };
		nf = c.post(NFCMD + "consultaEnvio", nf2);
		assertTrue(nf, nf.contains("\"nf_autorizada\":\"S\"") && nf.contains("<nfeProc"));
	}

	@Test
	public void cancelaAndInutilizaAtSefaz() throws Exception {
		Cliente c = empresa(35);
		String vd = venda(c);
		c.post(NFCMD + "emite", "emp", "70", "vd", vd);
		String[] nf1 = { "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "1", "nf_erro" };
		// nf1 ends with the key "nf_erro", so append supplies its value, the cancellation reason.
		// "desistiu" has 8 characters, below the 15 required.
		assertTrue(c.post(NFCMD + "cancela", append(nf1, "desistiu")).contains("Motivo deve conter entre 15 e 255 caracteres"));
		// A 28-character reason falls within 15 to 255 and is accepted by SEFAZ.
		assertTrue(c.post(NFCMD + "cancela", append(nf1, "O cliente desistiu da compra")).contains("Evento registrado e vinculado a NF-e"));
		String[] nf = { "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf" };
		String cancelada = c.post(NFCMD + "getNF", append(nf, "1"));
		// A cancelled NF no longer carries its sale, and its XML holds the event's cStat 135.
		assertTrue(cancelada, cancelada.contains("\"nf_cancelada\":\"S\"") && cancelada.contains("<cStat>135<") && !cancelada.contains("\"vd\""));
		// Numbers 2 and 3 are voided by the two void actions, and each must end with cStat 102 in
		// the stored XML.
		for (String numero : new String[] { "2", "3" }) {
			c.post(NFCMD + (numero.equals("2") ? "inutiliza" : "inutiliza3"), append(nf, numero));
			String inutilizada = c.post(NFCMD + "getNF", append(nf, numero));
			assertTrue(inutilizada, inutilizada.contains("\"nf_inutilizada\":\"S\"") && inutilizada.contains("<cStat>102<"));
		}
		// A CFe row is inserted directly, so the void action meets a document type it refuses.
		new NF(70, "CFe", "2", 1, 5).setVd(Integer.parseInt(vd)).insert();
		DB.closeThreadConnection();
		assertEquals("Inutilização de CFe não permitida", c.post(NFCMD + "inutiliza", "emp", "70", "nf_tipo", "CFe", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "5").trim());
	}

	@Test
	public void contingencyDocumentsAreTransmittedLater() throws Exception {
		Cliente c = empresa(35);
		new Empresa().execUpdate("update NFeEmpresa set nfe_justcontingencia='Sem internet no estabelecimento', nfe_hrcontingencia=now() where emp=70");
		DB.closeThreadConnection();
		String offline = c.post(NFCMD + "emite", "emp", "70", "vd", venda(c));
		// With contingency justification and time set, emite signs offline: tpEmis 9, a dhCont
		// tag, and no transmission flag.
		assertTrue(offline, offline.contains("\"nf_tpemis\":\"9\"") && !offline.contains("nf_transmitida") && offline.contains("<dhCont>"));
		c.post(NFCMD + "emite", "emp", "70", "vd", venda(c));
		String[] nf = { "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf" };
		// Transmitting NF 1 authorises it at once; NF 2 goes out in the same lot.
		assertTrue(c.post(NFCMD + "transmitirEmContingencia", append(nf, "1")).contains("\"nf_autorizada\":\"S\""));
		// the rest of the lot, in the background
		String segunda = "";
		// Polls every 200 ms, up to 50 times (about 10 s), until the background thread has
		// authorised NF 2.
		for (int i = 0; i < 50 && !segunda.contains("\"nf_autorizada\":\"S\""); i++, Thread.sleep(200))
			segunda = c.post(NFCMD + "getNF", append(nf, "2"));
		assertTrue(segunda, segunda.contains("\"nf_autorizada\":\"S\"") && segunda.contains("<nfeProc"));
		// Asking again for an NF that is already authorised only reports it.
		assertTrue(c.post(NFCMD + "transmitirEmContingencia", append(nf, "2")).contains("NF autorizada"));

		// an NF of layout 3.10 issued in EPEC (tpEmis 4): the next offline one, so changed and signed anew
		c.post(NFCMD + "emite", "emp", "70", "vd", venda(c));
		String xml = new NF(70, "NFCe", "2", 1, 3).retrieve().getXml(), chave = campo(c.post(NFCMD + "getNF", append(nf, "3")), "nf_chaveacesso");
		// Position 34 of the 44-digit key is tpEmis; setting it to 4 and recomputing the modulo-11
		// check digit gives a valid EPEC key for the same NF.
		String epec = chave.substring(0, 34) + "4" + chave.substring(35, 43);
		epec += NFeUtil.getDVModulo11(epec);
		// The signature is stripped, the layout is set to 3.10 without detPag, tpEmis becomes 4,
		// and cDV and the key are replaced, so the XML matches the new key before it is signed
		// again.
		xml = xml.replaceAll("(?s)<Signature.*</Signature>", "").replace("versao=\"4.00\"", "versao=\"3.10\"").replace("<tpEmis>9<", "<tpEmis>4<").replaceAll("</?detPag>", "")
				.replace("<cDV>" + chave.charAt(43) + "<", "<cDV>" + epec.charAt(43) + "<").replace(chave, epec);
		// The certificate is registered for this thread so signXmlWithThreadInstance can sign the
		// infNFe element.
		PerThreadKeyManager.register(CNPJ, certificado(), "senha123");
		new Empresa().execUpdate("update NF set nf_tpemis='4', nf_chaveacesso=?, nf_xml=? where emp=70 and nf_nnf=3", epec,
				PerThreadKeyManager.signXmlWithThreadInstance(xml, "infNFe", "NFe"));
		DB.closeThreadConnection();
		// NF 1 was not issued with tpEmis 4, so enviaNFComEpec refuses it.
		assertTrue(c.post(NFCMD + "enviaNFComEpec", append(nf, "1")).contains("NF não emitida no modo EPEC"));
		String autorizada = c.post(NFCMD + "enviaNFComEpec", append(nf, "3"));
		assertTrue(autorizada, autorizada.contains("\"nf_autorizada\":\"S\"") && autorizada.contains(epec));
		// The DANFE is found by series and number with vd 0, and it must show the EPEC key and the
		// authorisation protocol.
		String danfe = c.post(NFCMD + "danfe/", "vd", "0", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "3");
		assertTrue(danfe, danfe.contains("<td>GORJETA</td>") && danfe.contains("Dinheiro") && danfe.contains(NFeUtil.chAcesso4(epec)) && danfe.contains("base64,")
				&& danfe.contains("Protocolo de autorização: 1352600"));
	}

	@Test(timeout = 60000)
	public void contingencyLotsGiveTheirConnectionsBack() throws Exception {
		Cliente c = empresa(35);
		new Empresa().execUpdate("update NFeEmpresa set nfe_justcontingencia='Sem internet no estabelecimento', nfe_hrcontingencia=now() where emp=70");
		DB.closeThreadConnection();
		// more transmissions than the pool has connections (8), each starting the thread of the rest of its lot
		for (int i = 1; i <= 9; i++) {
			// Each iteration issues a new offline NF and transmits it by number i, so nine
			// transmissions each start a background lot thread.
			c.post(NFCMD + "emite", "emp", "70", "vd", venda(c));
			assertTrue(c.post(NFCMD + "transmitirEmContingencia", "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "" + i).contains("\"nf_autorizada\":\"S\""));
		}
		// A login after the loop needs a free connection; if the lot threads had kept theirs, it
		// would hang until the 60 s timeout.
		c.login(UsuarioCmdTest.ADMIN, "admin");
		assertEquals(200, c.status);
	}

	@Test
	public void homologationTestDocuments() throws Exception {
		Cliente c = empresa(35);
		// The test document comes back as a signed enviNFe that includes SP's consultation URL,
		// with slashes escaped by the JSON.
		String xml = c.post(NFCMD + "getTesteNFeXml", "emp", "70", "prd", "1");
		assertTrue(xml, xml.contains("\"nf_xml\":\"<enviNFe") && xml.contains("<\\/Signature>") && xml.contains("nfce.sefaz.sp.gov.br\\/validacao"));
		// Both send actions, the current one and the OLD one, must get an authorisation for a test
		// document of product 1.
		for (String acao : new String[] { "enviaTesteNFe", "enviaTesteNFeOLD" }) {
			String nf = c.post(NFCMD + acao, "emp", "70", "prd", "1");
			assertTrue(acao + nf, nf.contains("\"nf_autorizada\":\"S\"") && nf.contains("<nfeProc"));
		}
		// A document sent with an ambiente that does not match the receiving one is stored as
		// rejected, with SEFAZ's reason.
		String erro = c.post(NFCMD + "enviaNFeComErro", "emp", "70");
		assertTrue(erro, erro.contains("\"nf_rejeitada\":\"S\"") && erro.contains("Rejeicao: Ambiente informado diverge do Ambiente de recebimento"));
		// Number 2 is still found authorised after the rejected send.
		assertTrue(c.post(NFCMD + "getNF", "emp", "70", "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "2").contains("\"nf_autorizada\":\"S\""));
	}

	@Test
	public void danfeEmailAndDriveBackupOfTheNF() throws Exception {
		Cliente c = empresa(35);
		String vd = venda(c);
		// The CPF is given already as digits and appears the same way in the DANFE.
		String chave = campo(c.post(NFCMD + "emite", "emp", "70", "vd", vd, "vd_cpf", "52998224725"), "nf_chaveacesso");
		// The DANFE lists 2.0 UN at 10.00, the GORJETA line, the 22.00 total and the payment
		// method, plus the QR code as an inline PNG.
		String danfe = c.post(NFCMD + "danfe/", "vd", vd);
		assertTrue(danfe, danfe.contains("EMPRESA FISCAL LTDA") && danfe.contains("<td>2.0</td><td>UN</td><td align=\"right\">10.00</td>") && danfe.contains("<td>GORJETA</td>")
				&& danfe.contains("22.00") && danfe.contains("Dinheiro") && danfe.contains("CPF: 52998224725") && danfe.contains(NFeUtil.chAcesso4(chave)) && danfe.contains("data:image/png;base64,"));
		Cliente consumidor = new Cliente();
		// A client that is not logged in can open the DANFE when it passes the sale, company and
		// full key.
		assertTrue(consumidor.post(NFCMD + "danfeChave/", "vd", vd, "emp", "70", "nf_chaveacesso", chave).contains(NFeUtil.chAcesso4(chave)));
		// Changing the key's 1s to 2s yields a key that is refused.
		assertEquals("Chave de Acesso inválida", consumidor.post(NFCMD + "danfeChave/", "vd", vd, "emp", "70", "nf_chaveacesso", chave.replace('1', '2')).trim());

		// A local SMTP server catches the mail, and the finally block stops it even when an
		// assertion fails.
		GreenMail smtp = Servidor.smtp("renrenix@localhost", "renrenix");
		try {
			c.post(NFCMD + "enviaNFporEMail", "emp", "70", "vd", vd, "vd_email", "ana@cliente.example");
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("ana@cliente.example", mail.getAllRecipients()[0].toString());
			Multipart partes = (Multipart) mail.getContent();
			// Part 2 of the message is the XML attachment, named nfce + key + .xml, and holds the
			// nfeProc.
			assertEquals("nfce" + chave + ".xml", partes.getBodyPart(2).getFileName());
			assertTrue(partes.getBodyPart(2).getContent().toString().contains("<nfeProc"));
			// Part 1 carries the DANFE with the key in its printed form.
			assertTrue(partes.getBodyPart(1).getContent().toString().contains(NFeUtil.chAcesso4(chave)));
		} finally {
			smtp.stop();
		}

		// A Google token for the fiscal account is stored in the company's row, so backupGDrive
		// has a Drive account to write to.
		GoogleTokenResponse token = GoogleCmd.getAccessTokenFromCode("fiscal@empresa.example");
		new Empresa(70).setGToken(GoogleCmd.getGToken(token.getAccessToken(), token.getRefreshToken())).update();
		DB.closeThreadConnection();
		String[] nf1 = { "emp", "70", "vd", vd, "nf_ambiente", "2", "nf_serie", "1", "nf_nnf", "1" };
		String nf = c.post(NFCMD + "backupGDrive", nf1);
		// The file uploaded to Drive has the same text as the NF's stored XML and is found by the
		// nf_driveid that comes back.
		assertEquals(new NF(70, "NFCe", "2", 1, 1).retrieve().getXml(), GoogleCmd.getFileTextContent(70, campo(nf, "nf_driveid")));
		// A second backup of the same NF is refused with this message.
		assertEquals("Arquivo já existente ou conta GoogleDrive não configurada", c.post(NFCMD + "backupGDrive", nf1).trim());
	}

	/**
	 * Returns a new array that holds a and then b; for example, 7 items plus "1" gives 8, which
	 * supplies the value for a trailing key such as nf_nnf.
	 */
	static String[] append(String[] a, String... b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
