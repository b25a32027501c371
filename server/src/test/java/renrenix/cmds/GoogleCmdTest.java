/*
 * End-to-end tests of the company's Google Drive backup and shift-summary mail. The first test
 * turns an authorization code into tokens and stores them on company 1. It then reads the sale's
 * CSV back from Drive through the sale's drive id, first after an item is added and again after
 * payment. The second test sets the EMAIL_RESUMO_TURNO config, closes a sale and its shift, and
 * waits for the mail on a local GreenMail server. Each test puts back the company setting it
 * changed in its finally block.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import guru.GuruDB;
import renrenix.Servidor;
import renrenix.Servidor.Cliente;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import telnovo.db.DB;

public class GoogleCmdTest {

	@Test
	public void aSaleIsBackedUpToTheCompanysDriveUntilItIsSettled() throws Exception {
		Servidor.url();
		GoogleTokenResponse t = GoogleCmd.getAccessTokenFromCode("empresa-modelo");
		GuruDB.initTest();
		Empresa e = new Empresa(1).retrieve();
		e.setGToken(GoogleCmd.getGToken(t.getAccessToken(), t.getRefreshToken())).setGExpire(null).update();
		Produto p = new Produto(1).setDesc("Suco de caju").setPrecoVenda(7.0).setAtivo(true).setVenda(true);
		p.insert();
		FormaPagamento fp = new FormaPagamento(1).setDesc("Dinheiro").setNFeTPAG("01");
		fp.insert();
		DB.closeThreadConnection();
		try {
			Cliente c = new Cliente();
			c.login(UsuarioCmdTest.ADMIN, "admin");
			int vd = PrintCmdTest.novaVenda(c, "Drive " + p.getPrd()).getInt("vd");
			c.post("renrenix.cmds.vd.VendasCmd/addVendaItemConfirmado", "emp", "1", "vd", "" + vd, "prd", "" + p.getPrd(), "itm_qtd", "1");
			// The first backup only needs the item; its CSV must hold a "VENDA:" header cell
			// followed by the sale number.
			String csv = backup(vd, "Suco de caju");
			assertTrue(csv, csv.contains("\"VENDA:\"," + vd));
			// Pays exactly what is still due, so the sale is settled; the next backup waits until
			// the payment form's description shows up.
			String falta = "" + new Venda(1, vd).retrieve().getVrFalta();
			c.post("renrenix.cmds.GerenciaCmd/inserePagamento", "emp", "1", "vd", "" + vd, "fpg", "" + fp.getFpg(), "pag_valor", falta);
			csv = backup(vd, "Dinheiro");
			assertTrue(csv, csv.contains("Suco de caju") && csv.contains("Dinheiro"));
		} finally {
			// Leaves company 1 without a Drive token again, even if an assertion failed.
			e.setGToken(null).update();
			DB.closeThreadConnection();
		}
	}

	@Test
	public void closingAShiftMailsItsSummaryToTheCompanysAddresses() throws Exception {
		GreenMail smtp = Servidor.smtp("renrenix@localhost", "renrenix");
		// the PRODUCAO instance, which mails the summary: its address does not say localhost
		Cliente c = new Cliente(Servidor.url().replace("localhost", "127.0.0.1"));
		String config = "renrenix.cmds.ConfigCmd/setVar";
		try {
			c.login(UsuarioCmdTest.ADMIN, "admin");
			// Uses GuruDB.init() rather than initTest() for the direct Config delete; the finally
			// switches back to initTest().
			GuruDB.init();
			// whatever address the company held before
			new Empresa().execUpdate("delete from Config where emp=1 and cfg_variavel='EMAIL_RESUMO_TURNO'");
			DB.closeThreadConnection();
			// _anterior is empty because the row was just deleted.
			c.post(config, "emp", "1", "cfg_variavel", "EMAIL_RESUMO_TURNO", "_valor", "dono@localhost", "_anterior", "");
			int vd = PrintCmdTest.novaVenda(c, "Resumo").getInt("vd");
			Venda v = new Venda(1, vd).retrieve();
			// The sale gets a closing time before its shift is finished.
			v.setHrFechamento(new Date()).update();
			DB.closeThreadConnection();
			c.post("renrenix.cmds.GerenciaCmd/finalizaTurno", "emp", "1", "trn", "" + v.getTrn());
			assertEquals(200, c.status);

			// The mail may arrive after the post returns, so this waits up to 10 s for one
			// message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("dono@localhost", mail.getAllRecipients()[0].toString());
			// The subject must open with the company name in brackets, prefixed "T-".
			assertTrue(mail.getSubject(), mail.getSubject().startsWith("[T-Empresa Modelo]"));
			assertTrue(GreenMailUtil.getBody(mail).contains("Resumo de Turno #" + v.getTrn()));
		} finally {
			// Empties the variable again, passing the address set above as its previous value.
			c.post(config, "emp", "1", "cfg_variavel", "EMAIL_RESUMO_TURNO", "_valor", "", "_anterior", "dono@localhost");
			smtp.stop();
			GuruDB.initTest();
		}
	}

	/** The sale's backup in the Drive, waiting up to 10 s for it to hold the text. */
	static String backup(int vd, String texto) throws Exception {
		String csv = "";
		// Up to 100 rounds of 100 ms each, stopping as soon as the CSV contains the text.
		for (int i = 0; i < 100 && !csv.contains(texto); i++) {
			Thread.sleep(100);
			String driveId = new Venda(1, vd).retrieve().getDriveId();
			// An empty drive id means no backup exists yet; it counts as empty text, so the loop
			// keeps waiting.
			csv = driveId.isEmpty() ? "" : GoogleCmd.getFileTextContent(1, driveId);
			DB.closeThreadConnection();
		}
		return csv;
	}
}
