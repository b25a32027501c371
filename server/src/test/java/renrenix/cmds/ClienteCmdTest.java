/*
 * Exercises the diner-facing ClienteCmd actions over HTTP as anonymous clients, with staff logins
 * used only to set up sales and settings or to check what staff see. Static helpers build the
 * shared fixtures: novaVenda opens a sale at a fresh table, codigo derives the check-in code from
 * it, config and produto write settings and products of company 1, and pediu checks a diner in and
 * leaves a confirmed order of two units. Several later requests send no sale or company and rely
 * on the session that an earlier codigoVd, getNovaSessao or login left on the same Cliente, so the
 * calls in each test must keep their order.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import guru.GuruDB;
import jakarta.mail.internet.MimeMessage;
import renrenix.Servidor;
import renrenix.Servidor.Cliente;
import renrenix.entities.Cliente.F;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Integracao;
import renrenix.entities.NF;
import renrenix.entities.Produto;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import telnovo.db.DB;

public class ClienteCmdTest {
	/**
	 * Prefix for ClienteCmd actions; the method name is appended to it to form the posted path.
	 */
	static final String CMD = "renrenix.cmds.ClienteCmd/";

	/** The staff (the seed's admin) opens a shift where none is open, and a sale at a new table. */
	static JSONObject novaVenda() throws Exception {
		// The table name takes the last five digits of nanoTime, so 123456789 gives Mesa 56789,
		// and repeated runs rarely reuse a table.
		return PrintCmdTest.novaVenda(ProdutoCmdTest.login(), "Mesa " + System.nanoTime() % 100000);
	}

	/** The code a diner types to check in: sale number (at least 3 digits) and its password. */
	static String codigo(JSONObject venda) {
		// The sale number is zero-padded to at least three digits and never cut, with no
		// separator: sale 7 gives 007 followed by the password, while sale 1234 gives 1234
		// followed by it.
		return String.format("%03d", venda.getInt("vd")) + venda.getString("vd_senha");
	}

	/** Sets a company 1 setting as the staff does. */
	static JSONObject config(String variavel, String valor) throws Exception {
		GuruDB.initTest();
		// Removes any stored value first, so setVar runs against a variable with no earlier value,
		// which matches the empty _anterior sent with it.
		new renrenix.entities.Config().execUpdate("delete from Config where emp=1 and cfg_variavel=?", variavel);
		DB.closeThreadConnection();
		// The answer is returned whole; one test reads its cfg field as the setting's id.
		return new JSONObject(ProdutoCmdTest.login().post("renrenix.cmds.ConfigCmd/setVar", "emp", "1", "cfg_variavel", variavel, "_valor", valor, "_anterior", ""));
	}

	/** A product of company 1 at 8.50, in a group of its own; on the online menu or not. */
	static Produto produto(String desc, boolean cardapio) throws Exception {
		GuruDB.initTest();
		GrupoProduto g = new GrupoProduto(1).set("grp_desc", "Grupo " + desc);
		g.insert();
		// One flag drives both online columns, so the product is either listed and orderable
		// online or neither; the 8.5 price is what later bill totals are built on.
		Produto p = new Produto(1).set("grp", g.getInt("grp")).set("prd_desc", desc).set("prd_ativo", "S").set("prd_venda", "S").set("prd_precovenda", 8.5)
				.set("prd_cardapioonline", cardapio ? "S" : "N").set("prd_disponivelonline", cardapio ? "S" : "N");
		p.insert();
		DB.closeThreadConnection();
		return p;
	}

	/** A diner checked in at the sale, who ordered 2 of the product and confirmed the basket. */
	static Cliente pediu(JSONObject venda, Produto p) throws Exception {
		Cliente c = new Cliente();
		c.post(CMD + "codigoVd", "emp", "1", "vd", codigo(venda));
		// pedir leaves the item in the basket with status B, two units and a note; the staff queue
		// later shows that note as cliente:sem gelo.
		JSONObject item = new JSONObject(c.post(CMD + "pedir", "emp", "1", "vd", codigo(venda), "prd", "" + p.getPrd(), "itm_qtd", "2", "itm_obs", "sem gelo"));
		assertEquals("B", item.getString("itm_status"));
		// Confirmation sends indexed pairs (itm0, itm_qtd0) that must repeat the basket's
		// quantity, since another quantity is refused as an outdated basket; the item then turns
		// to status C at the product's unit price.
		String conta = c.post(CMD + "carrinho", "emp", "1", "vd", codigo(venda), "_op", "confirmar", "itm0", "" + item.getInt("itm"), "itm_qtd0", "2");
		assertTrue(conta, conta.contains("\"itm_status\":\"C\"") && conta.contains("\"itm_vrunitario\":8.5"));
		return c;
	}

	@Test
	public void checkInBySaleCodeOrLinkAndSessionRecovery() throws Exception {
		JSONObject venda = novaVenda();
		config("CONSUMIDOR_SAUDACAO", "Bem-vindo");
		Cliente c = new Cliente();
		// Before any check-in, the session already answers with the company's data.
		assertTrue(c.post(CMD + "getSessao", "emp", "1").contains("Empresa Modelo"));
		String s = c.post(CMD + "codigoVd", "emp", "1", "vd", codigo(venda));
		assertTrue(s, s.contains("\"vd\":" + venda.getInt("vd")));
		assertTrue(c.post(CMD + "getEmpresa", "emp", "1").contains("\"mun_ddd\":\"11\""));
		// The consumer settings answer is compared whole, so it must hold only this one setting.
		assertEquals("{\"CONSUMIDOR_SAUDACAO\":\"Bem-vindo\"}", c.post(CMD + "getConfigConsumidor", "emp", "1"));

		// Dropping the sale leaves the session without one: getConta, which sends no sale, then
		// reports an invalid table.
		assertEquals("OK", c.post(CMD + "esquecerVenda", "emp", "1").trim());
		assertTrue(c.post(CMD + "getConta").contains("Mesa inválida"));

		// a link opens a new session with the sale; a later request recovers it from the cookie
		String hash = Base64.getEncoder().encodeToString(("vd=" + codigo(venda)).getBytes());
		s = c.post(CMD + "getNovaSessao", "emp", "1", "hash", hash);
		assertTrue(s, s.contains("\"vd\":" + venda.getInt("vd")) && s.contains("\"ses\":"));
		s = c.post(CMD + "getSessao");
		assertTrue(s, s.contains("\"vd\":" + venda.getInt("vd")));
	}

	@Test
	public void wrongCodesQuantitiesAndAmountsAreRefused() throws Exception {
		JSONObject venda = novaVenda();
		long n = System.nanoTime();
		Produto online = produto("Cafe " + n, true), balcao = produto("Cha " + n, false);
		// A wrong password is made from the real one plus one, kept to three digits, so 999 wraps
		// to 000; this relies on the password being numeric.
		String senhaErrada = String.format("%03d", (Integer.parseInt(venda.getString("vd_senha")) + 1) % 1000);
		Cliente c = new Cliente();
		// A two-character code is rejected as malformed, while the well-formed code with the wrong
		// password finds no sale and returns 400.
		assertTrue(c.post(CMD + "codigoVd", "emp", "1", "vd", "12").contains("Código de mesa inválido"));
		assertTrue(c.post(CMD + "codigoVd", "emp", "1", "vd", String.format("%03d", venda.getInt("vd")) + senhaErrada).contains("Nenhuma venda encontrada"));
		assertEquals(400, c.status);
		c.post(CMD + "codigoVd", "emp", "1", "vd", codigo(venda));
		// One parameter array is reused: index 5 holds the product and index 7 the quantity, so
		// the next calls change only those.
		String[] pedido = { "emp", "1", "vd", codigo(venda), "prd", "" + online.getPrd(), "itm_qtd", "11" };
		// Eleven units are outside the allowed range of 1 to 10.
		assertTrue(c.post(CMD + "pedir", pedido).contains("Quantidade deve ser entre 1 e 10"));
		pedido[5] = "" + balcao.getPrd();
		pedido[7] = "1";
		// A product off the online menu is refused even with a valid quantity.
		assertTrue(c.post(CMD + "pedir", pedido).contains("Produto não está a venda online"));
		pedido[5] = "" + online.getPrd();
		int itm = new JSONObject(c.post(CMD + "pedir", pedido)).getInt("itm");
		// The basket holds one unit, so confirming three is refused as an outdated basket.
		assertTrue(c.post(CMD + "carrinho", "emp", "1", "vd", codigo(venda), "_op", "confirmar", "itm0", "" + itm, "itm_qtd0", "3")
				.contains("Cesta de produtos desatualizada"));
		// Half a real is under the one-real minimum that also applies to the Cielo link.
		assertTrue(c.post(CMD + "getUOL", "emp", "1", "pag_valor", "0.5").contains("Valor mínimo para pagamentos é R$1"));
	}

	@Test
	public void onlineMenuShowsWhatTheCompanyOffersOnline() throws Exception {
		long n = System.nanoTime();
		Produto suco = produto("Suco " + n, true);
		produto("Agua " + n, false);
		Cliente c = new Cliente();
		// The menu lists only the products flagged for online, together with their group's name.
		String s = c.post(CMD + "getCardapio", "emp", "1");
		assertTrue(s, s.contains("Suco " + n) && s.contains("Grupo Suco " + n) && !s.contains("Agua " + n));
		// getProdutos and getGrupos are not limited to the online menu, so the offline product and
		// its group show up there too.
		s = c.post(CMD + "getProdutos", "emp", "1");
		assertTrue(s, s.contains("Suco " + n) && s.contains("Agua " + n));
		assertTrue(c.post(CMD + "getGrupos", "emp", "1").contains("Grupo Agua " + n));
		assertTrue(c.post(CMD + "getProduto", "emp", "1", "prd", "" + suco.getPrd()).contains("\"prd_precovenda\":8.5"));
	}

	@Test
	public void dinerOrdersFromTheTableAndCallsTheWaiter() throws Exception {
		JSONObject venda = novaVenda();
		Produto p = produto("Pastel " + System.nanoTime(), true);
		Cliente c = pediu(venda, p);
		// Calling the waiter needs only the session; it yields an event of type 1 that carries the
		// note.
		String s = c.post(CMD + "garcom", "evt_obs", "mais gelo");
		assertTrue(s, s.contains("\"evt_tipo\":1") && s.contains("mais gelo"));

		Cliente staff = ProdutoCmdTest.login();
		// The staff queue shows the confirmed item, with the diner's note prefixed by cliente:.
		s = staff.post("renrenix.cmds.vd.VendasCmd/getFila", "emp", "1");
		assertTrue(s, s.contains("\"prd\":" + p.getPrd()) && s.contains("cliente:sem gelo"));
		GuruDB.initTest();
		// The call also marks the sale as calling the waiter.
		assertEquals("S", new Venda(1, venda.getInt("vd")).retrieve().getString("vd_chamando"));
		DB.closeThreadConnection();
	}

	@Test
	public void billNfceAndOnlinePaymentLinks() throws Exception {
		JSONObject venda = novaVenda();
		int vd = venda.getInt("vd");
		// The payment settings are written before ordering, so the link commands below have
		// credentials and a merchant id to use.
		config("MEIO_PAGAMENTO_PAGSEGURO_USUARIO", "loja@renrenix.example");
		config("MEIO_PAGAMENTO_PAGSEGURO_TOKEN", "T0KEN");
		config("MEIO_PAGAMENTO_CIELO_CHECKOUT_MERCHANT_ID", "c8bbd5a5-1d5b-4ec6-a5a2-0f9b8e6a3c21");
		Cliente c = pediu(venda, produto("Torta " + System.nanoTime(), true));
		String s = c.post(CMD + "getConta");
		// Two units at 8.5 give the 17 in vd_vrprodutos.
		assertTrue(s, s.contains("\"vd_vrprodutos\":17") && s.contains("Torta"));
		s = c.post(CMD + "getClienteVenda", "emp", "1", "vd", "" + vd);
		assertTrue(s, s.contains("\"itm_qtd\":2") && s.contains("VendaPagamento"));

		// Without an NFC-e for the sale, getNF reports it as not issued.
		assertTrue(c.post(CMD + "getNF").contains("NFC-e não emitida"));
		GuruDB.initTest();
		// An authorised NFC-e row whose stored XML carries a qrCode element; after it is inserted,
		// getNF answers with just that element's text.
		new NF().set("emp", 1).set("nf_tipo", NF.TIPO.NFCe).set("nf_ambiente", "2").set("nf_serie", 1).set("nf_nnf", vd).set("vd", vd).set("nf_autorizada", "S")
				.set("nf_xml", "<nfeProc><NFe><infNFeSupl><qrCode>https://nfce.example/qrcode?p=" + vd + "|2|1</qrCode></infNFeSupl></NFe></nfeProc>").insert();
		DB.closeThreadConnection();
		assertEquals("https://nfce.example/qrcode?p=" + vd + "|2|1", c.post(CMD + "getNF").trim());

		// The UOL link is fetched for real, and the page it serves names the order as sale number,
		// underscore and password, followed by the amount and situação 1.
		String uol = new JSONObject(c.post(CMD + "getUOL", "emp", "1", "pag_valor", "10")).getString("uol");
		String pagina = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uol)).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(pagina, pagina.contains("Pedido " + vd + "_" + venda.getString("vd_senha") + ": R$ 10.00, situação 1"));
		String cielo = new JSONObject(c.post(CMD + "getCieloCheckoutUrl", "emp", "1", "pag_valor", "10")).getString("cielo");
		// Ten reais give Amount=1000, in cents.
		assertTrue(cielo, cielo.endsWith("Amount=1000"));
	}

	@Test
	public void consumerSignsUpConfirmsAndLogsInThroughTheSale() throws Exception {
		String email = "diner" + System.nanoTime() + "@renrenix.example";
		JSONObject venda = novaVenda();
		int vd = venda.getInt("vd");
		GuruDB.initTest();
		// The sale carries the new email, which is what ties it to the account created below.
		new Venda(1, vd).set("vd_email", email).update();
		DB.closeThreadConnection();
		// A local SMTP server with the configured mail credentials catches the messages, and the
		// finally block stops it even when an assertion fails.
		GreenMail smtp = Servidor.smtp(GuruDB.getConfig().getProperty("mail.user"), GuruDB.getConfig().getProperty("mail.pass"));
		Cliente c = new Cliente();
		try {
			c.post(CMD + "signup", "usr_email", email, "usr_nome", "Ana", "usr_password", "segredo", "_url", "https://app.example/");
			assertEquals(200, c.status);
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(email, mail.getAllRecipients()[0].toString());
			// The confirmation mail carries a numeric _hash parameter; confirming with a 1
			// prepended must be refused, and only the real value confirms the account.
			Matcher hash = Pattern.compile("_hash=(\\d+)").matcher((String) mail.getContent());
			assertTrue(hash.find());
			assertTrue(c.post(CMD + "confirma", "usr_email", email, "_hash", "1" + hash.group(1)).contains("Hash inválido"));
			assertTrue(c.post(CMD + "confirma", "usr_email", email, "_hash", hash.group(1)).contains("\"usr_nome\":\"Ana\""));
			// Asking for a password reset sends a second message, read by its subject.
			c.post(CMD + "esqueci", "usr_email", email, "_url", "https://app.example/");
			assertEquals("Redefinição de senha", smtp.getReceivedMessages()[1].getSubject());
		} finally {
			smtp.stop();
		}

		// A session of company 1 is opened before logging in through the sale.
		c.post(CMD + "getSessao", "emp", "1");
		// loginPelaVenda takes the sale number and its password as _hash, and logs in the user
		// whose email the sale holds.
		int usr = new JSONObject(c.post(CMD + "loginPelaVenda", "vd", "" + vd, "_hash", venda.getString("vd_senha"))).getInt("usr");
		assertTrue(c.post(CMD + "getPerfil").contains(email));
		assertTrue(c.post(CMD + "getHistorico", "usr", "" + usr).contains("\"vd\":" + vd));
		// A table request yields an event of type 2, and it appears later in getTudo together with
		// the sale.
		assertTrue(c.post(CMD + "solicitaMesa", "evt_obs", "janela", "evt_desc", "2 pessoas").contains("\"evt_tipo\":2"));
		Produto cha = produto("Cha " + usr, true);
		c.post(CMD + "incluiItem", "emp", "1", "vd", "" + vd, "prd", "" + cha.getPrd(), "itm_qtd", "3", "itm_obs", "");
		String conta = c.post(CMD + "getClienteVenda", "emp", "1", "vd", "" + vd);
		assertTrue(conta, conta.contains("Cha " + usr) && conta.contains("\"itm_qtd\":3"));
		String s = c.post(CMD + "getTudo");
		assertTrue(s, s.contains("janela") && s.contains("\"vd\":" + vd));

		// forgetMe deletes the user and clears the sale's link to it, but keeps the sale itself.
		c.post(CMD + "forgetMe");
		assertEquals(200, c.status);
		GuruDB.initTest();
		assertNull(new Usuario(usr).retrieve());
		assertTrue(new Venda(1, vd).retrieve().isNull("usr_cliente"));
		DB.closeThreadConnection();
		// After logout the session has no user, so getPerfil refuses.
		c.post(CMD + "logout");
		assertTrue(c.post(CMD + "getPerfil").contains("Sessão sem usuario."));
	}

	@Test
	public void customerIdentifiedBySmsCodeCpfAndBirthDate() throws Exception {
		// A nine-digit phone is 9 followed by a number between 10000000 and 99999999 taken from
		// nanoTime; the CPF's last two digits are changed below to get one that is refused.
		String fone = "9" + (10000000 + System.nanoTime() % 90000000), cpf = "52998224725";
		String android = "android-" + fone;
		// The setting's id is sent by the simulated phone along with the android id.
		int cfg = config("SMS_ANDROID_ID", android).getInt("cfg");
		GuruDB.initTest();
		// The customer is stored with area code 11 and a hyphen, while the SMS request below sends
		// the area code as 011.
		new renrenix.entities.Cliente(1).set(F.NOME, "Rita Souza").set("cli_fone", "11-" + fone).set("cli_cpf", cpf).set("cli_dtnasc", "1990-05-04").insert();
		DB.closeThreadConnection();

		// The code request runs on another thread, and its answer is read only after the simulated
		// phone has taken the message and reported it sent.
		CompletableFuture<String> pedido = CompletableFuture.supplyAsync(() -> {
			try {
				return new Cliente().post(CMD + "pedeCodigoPorSMS", "emp", "1", "cli_fone1", "011", "cli_fone2", fone);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// the phone takes the message to send, then says that it sent it
		Cliente phone = new Cliente();
		String[] celular = { "emp", "1", "androidId", android, "cfg", "" + cfg, "cfg_int", "1", "_wait", "5" };
		JSONObject sms = null;
		// Polls up to 20 times, 500 ms apart, and picks out the message addressed to 011 plus the
		// phone; if none arrives, sms stays null and the next line throws.
		for (int i = 0; sms == null && i < 20; i++, Thread.sleep(500)) // other messages of the company may be waiting too
			for (Object o : new JSONObject(phone.post("renrenix.cmds.SmsCmd/getSmsToSend", celular)).getJSONArray("list"))
				if (((JSONObject) o).getString("sms_to").equals("011" + fone))
					sms = (JSONObject) o;
		// The code is the first five characters of the message body.
		String codigo = sms.getString("sms_body").substring(0, 5);
		// Index 9 is the _wait value, now 0; the second call lists the message's id under sms to
		// report it sent.
		celular[9] = "0";
		phone.post("renrenix.cmds.SmsCmd/getSmsToSend", NFCmdTest.append(celular, "sms", "[" + sms.get("sms") + "]"));
		// Only after that report does the code request answer with a session.
		assertTrue(pedido.get().contains("\"ses\":"));

		Cliente c = new Cliente();
		// validaFone takes the area code without the leading 0, and a wrong five-digit code is
		// refused.
		assertTrue(c.post(CMD + "validaFone", "emp", "1", "cli_fone1", "11", "cli_fone2", fone, "ses_token", "00000").contains("Token inválido"));
		String s = c.post(CMD + "validaFone", "emp", "1", "cli_fone1", "11", "cli_fone2", fone, "ses_token", codigo);
		// soUm and temCPF show that exactly one customer has this phone and that a CPF is on file.
		assertTrue(s, s.contains("\"soUm\":1") && s.contains("\"temCPF\":1"));
		// The later steps send area code, phone and code joined by hyphens as the token.
		String token = "11-" + fone + "-" + codigo;
		// The same CPF with other final digits is refused, while the stored one, punctuated,
		// matches the customer.
		assertTrue(c.post(CMD + "validaCpf", "emp", "1", "cli_cpf", "529.982.247-00", "ses_token", token).contains("CPF inválido"));
		s = c.post(CMD + "validaCpf", "emp", "1", "cli_cpf", "529.982.247-25", "ses_token", token);
		assertTrue(s, s.contains("\"pareceOMesmo\":1") && s.contains("Rita Souza"));
		// With an empty CPF, the birth date alone picks out the one customer.
		s = c.post(CMD + "validaDtNasc", "emp", "1", "cli_cpf", "", "cli_dtnasc", "1990-05-04", "ses_token", token);
		assertTrue(s, s.contains("\"soUm\":1") && s.contains("Rita Souza"));
	}

	@Test
	public void preCheckinIsCapturedAndLookedUpByStaff() throws Exception {
		String email = "pre" + System.nanoTime() + "@renrenix.example";
		GuruDB.initTest();
		if (new Integracao(10001).retrieve() == null) // the lookup takes numbers above 10000 for pre-check-in codes
			new Integracao().setItg(10001).setEmp(1).setTipo("teste").insert();
		DB.closeThreadConnection();
		Cliente c = new Cliente();
		// preCheckin takes only an email and answers OK.
		assertEquals("OK", c.post(CMD + "preCheckin", "emp", "1", "cli_email", email).trim());
		// The page step's token is tk followed by the email's hashCode; the same value is later
		// the itg_id that unlocks the QR code, and the answer gives the integration number.
		JSONObject i = new JSONObject(c.post(CMD + "preCheckinPagina", "emp", "1", "ses_token", "tk" + email.hashCode(), "cli_nome", "Bia Lima"));
		String png = c.post(CMD + "getQRCodeIntegracao", "itg", "" + i.getInt("itg"), "itg_id", "tk" + email.hashCode());
		// The answer is Base64 of an image; more than 100 decoded bytes marks it as an image
		// rather than an error text.
		assertTrue(png, Base64.getDecoder().decode(png.trim()).length > 100);
		assertTrue(c.post(CMD + "getQRCodeIntegracao", "itg", "" + i.getInt("itg"), "itg_id", "x").contains("Código inválido"));

		// Without a login the lookup answers 401, while the staff login finds the entry by its
		// integration number.
		c.post(CMD + "getPreCheckin", "emp", "1", "busca", "" + i.getInt("itg"));
		assertEquals(401, c.status);
		Cliente staff = ProdutoCmdTest.login();
		String s = staff.post(CMD + "getPreCheckin", "emp", "1", "busca", "" + i.getInt("itg"));
		assertTrue(s, s.contains("\"cli_nome\":\"Bia Lima\""));
		GuruDB.initTest();
		// Searching by email is checked after a customer row with that email has been added.
		new renrenix.entities.Cliente(1).set(F.NOME, "Bia Lima").set("cli_email", email).insert();
		DB.closeThreadConnection();
		s = staff.post(CMD + "getPreCheckin", "emp", "1", "busca", email);
		assertTrue(s, s.contains(email));
	}
}
