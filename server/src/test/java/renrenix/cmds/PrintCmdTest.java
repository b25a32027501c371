/*
 * Tests the kitchen ticket path. An item added with printing on queues a job for the printer of
 * the product's local. The local agent, using the company's token, takes that job as base64
 * content and then acknowledges it by ijb, which removes it. novaVenda gives each run a fresh open
 * sale on a given table of company 1.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Impressora;
import renrenix.entities.ImpressoraJob;
import renrenix.entities.Local;
import renrenix.entities.Produto;
import telnovo.db.DB;
import telnovo.json.Json;
import telnovo.util.FileUtil;

public class PrintCmdTest {

	/** Opens a shift of company 1 unless one is open, and a sale of that name in it, instead of one that an earlier run left open. */
	static JSONObject novaVenda(Cliente c, String mesa) throws Exception {
		// The left joins delete the sale even when it has no items or payments, while removing any
		// it has; only open sales, those without a closing time, are touched.
		new Produto().execUpdate("delete v, vi, vp from Venda v left join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd left join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd"
				+ " where v.emp=1 and v.vd_mesadesc=? and v.vd_hrfechamento is null", mesa);
		DB.closeThreadConnection();
		// novoTurno is posted every time; the test goes on once novaVenda returns 200.
		c.post("renrenix.cmds.GerenciaCmd/novoTurno", "emp", "1", "usr_gerente", "1", "trn_desc", "", "trn_dtgerencial", "", "trn_caixainicio", "0", "trn_couvert", "",
				"trn_manobrista", "0");
		String v = c.post("renrenix.cmds.vd.VendasCmd/novaVenda", "emp", "1", "mes", "0", "vd_mesadesc", mesa, "vd_pessoas", "1");
		assertEquals(v, 200, c.status);
		return new JSONObject(v);
	}

	@Test
	public void orderedItemsWithPrintingQueueATicketThatTheLocalAgentTakesAndClears() throws Exception {
		GuruDB.initTest();
		Impressora imp = new Impressora(1).setDesc("Caixa").setTipo("Epson");
		imp.insert();
		Local loc = new Local(1).setDesc("Cozinha").setImp(imp.getImp());
		// loc_imprimeconta "S" is set on the local whose printer the product's orders go to.
		loc.set("loc_imprimeconta", "S").insert();
		Produto p = new Produto(1).setDesc("Pastel de queijo").setPrecoVenda(8.5).setAtivo(true).setVenda(true).setLoc(loc.getLoc());
		p.insert();
		DB.closeThreadConnection();

		try {
			Cliente c = new Cliente();
			c.login(UsuarioCmdTest.ADMIN, "admin");
			// The table name includes the printer id, so each run's sale is tied to the printer
			// created in that run.
			int vd = novaVenda(c, "Balcao " + imp.getImp()).getInt("vd");
			// "_imprimeComanda" S asks for the kitchen ticket as the two units are added.
			c.post("renrenix.cmds.vd.VendasCmd/addVendaItemAutomaticaBalanca", "emp", "1", "vd", "" + vd, "prd", "" + p.getPrd(), "itm_qtd", "2", "_imprimeComanda", "S");
			assertEquals(200, c.status);

			// the local agent, with the company's token
			String agente = "renrenix.cmds.LocalAgentCmd/impressoraLocal", token = ConfigCmd.getStringConfig(1, Config.V.LOCAL_TOKEN);
			String r = c.post(agente, "emp", "1", "imp", "" + imp.getImp(), "_token", token);
			// The agent's answer is "OK" on its own line, followed by properties that
			// Json.fromProperties reads.
			assertTrue(r, r.startsWith("OK\n"));
			Json job = new Json().fromProperties(r);
			String ticket = new String(FileUtil.fromBase64(job.getString("ijb_conteudo")));
			// The ticket shows the sale, the quantity with the name, and 2 × 8.50 = 17,00 with a
			// decimal comma.
			assertTrue(ticket, ticket.contains("Vd:" + vd) && ticket.contains("2 Pastel de queijo") && ticket.contains("17,00"));

			// Posting the job's ijb back acknowledges it; afterwards no job remains for this
			// printer.
			assertEquals("OK", c.post(agente, "emp", "1", "imp", "" + imp.getImp(), "_token", token, "ijb", job.getString("ijb")).trim());
			assertNull(new ImpressoraJob().retrieveOne("select * from ImpressoraJob where emp=1 and imp=?", imp.getImp()));
		} finally {
			// The local is deleted even when an assertion fails.
			loc.delete();
			DB.closeThreadConnection();
		}
	}
}
