package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

import renrenix.Servidor;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Local;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;

public class LocalAgentCmdTest {
	static final String AGENTE = "renrenix.cmds.LocalAgentCmd/";

	/** The sale's number, from the JSON that novaVenda answers. */
	static int vd(String json) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"vd\":(\\d+)").matcher(json);
		assertTrue(json, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** The value of a property of the agent's answer. */
	static String prop(String resposta, String chave) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^" + chave + "=(.*)$").matcher(resposta);
		assertTrue(chave + " in " + resposta, m.find());
		return m.group(1);
	}

	@Test
	public void productionPrintersTakeTheConfirmedItemsOfTheirPlaceAndMarkThemPrinted() throws Exception {
		Loja l = new Loja();
		new Local(l.emp, 1).setDesc("Cozinha").insert();
		new Local(l.emp, 2).setDesc("Bar").insert();
		int pizza = l.produto("Pizza", 30, 1), chopp = l.produto("Chopp", 10, 2), suco = l.produto("Suco", 8, 2);
		int vd = vd(l.post("renrenix.cmds.vd.VendasCmd/novaVenda", "mes", "0", "vd_mesadesc", "Mesa 5", "vd_pessoas", "2"));
		for (int prd : new int[] { pizza, chopp, suco })
			l.post("renrenix.cmds.vd.VendasCmd/addVendaItemConfirmado", "vd", "" + vd, "prd", "" + prd, "itm_qtd", "1");

		String r = l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "_token", "errado");
		assertTrue(r, l.c.status == 400 && r.contains("Token inválido"));
		r = l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "_token", Loja.TOKEN);
		assertTrue(r, r.startsWith("OK\n") && prop(r, "prd_desc").equals("Pizza") && prop(r, "vd_mesadesc").equals("Mesa 5"));
		assertEquals("OK", l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "vd", "" + vd, "itm", prop(r, "itm"), "_token", Loja.TOKEN).trim());

		r = l.c.post(AGENTE + "impressoraProducaoGetJobsAndCommit", "emp", "" + l.emp, "loc", "2", "_token", Loja.TOKEN);
		assertEquals(r, "Chopp", prop(r, "prd_desc"));
		r = l.c.post(AGENTE + "impressoraProducaoGetJobsAndCommit", "emp", "" + l.emp, "loc", "2", "vd", "" + vd, "itms", prop(r, "itm"), "_token", Loja.TOKEN);
		assertEquals(r, "Suco", prop(r, "prd_desc"));
		r = l.c.post(AGENTE + "impressora", "emp", "" + l.emp, "loc", "2", "_token", Loja.TOKEN);
		assertEquals(r, "Suco", prop(r, "prd_desc"));
		assertEquals("OK", l.c.post(AGENTE + "impressora", "emp", "" + l.emp, "loc", "2", "vd", "" + vd, "itm", prop(r, "itm"), "_token", Loja.TOKEN).trim());
		assertEquals(3, new VendaItem().retrieveListParameters("select * from VendaItem where emp=? and vd=? and itm_impresso='S'", l.emp, vd).size());
		DB.closeThreadConnection();
	}

	@Test
	public void groupedItemsOfASaleComeInOneTicketAndAClosedShiftPrintsNothing() throws Exception {
		Loja l = new Loja();
		int a = l.produto("Espetinho", 12, 1), b = l.produto("Farofa", 5, 1);
		new Produto(l.emp, a).setAgrupaImpressao(true).update();
		new Produto(l.emp, b).setAgrupaImpressao(true).update();
		int vd = vd(l.post("renrenix.cmds.vd.VendasCmd/novaVenda", "mes", "0", "vd_mesadesc", "Mesa 7", "vd_pessoas", "2"));
		for (int prd : new int[] { a, b })
			l.post("renrenix.cmds.vd.VendasCmd/addVendaItemConfirmado", "vd", "" + vd, "prd", "" + prd, "itm_qtd", "1");
		String r = l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "_token", Loja.TOKEN);
		assertTrue(r, prop(r, "prd_desc").equals("Espetinho") && prop(r, "prd_desc_1").equals("Farofa"));
		String itms = prop(r, "itm") + "," + prop(r, "itm_1");
		r = l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "vd", "" + vd, "itms", itms + " or 1=1", "_token", Loja.TOKEN);
		assertTrue(r, l.c.status == 400 && r.contains("Itens inválidos"));
		assertEquals("OK", l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "vd", "" + vd, "itms", itms, "_token", Loja.TOKEN).trim());
		new Empresa().execUpdate("update Empresa set trn=null where emp=?", l.emp);
		DB.closeThreadConnection();
		assertEquals("FECHADO", l.c.post(AGENTE + "impressoraProducao", "emp", "" + l.emp, "loc", "1", "_token", Loja.TOKEN).trim());
	}

	static String envia(String acao, String corpo) throws Exception {
		return Loja.envia(Servidor.url() + AGENTE + acao, corpo);
	}

	/** The row once the background work has processed it (bounded wait). */
	static Integracao processada(int emp, String tipo) throws Exception {
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Integracao itg = new Integracao().retrieveOne("select * from Integracao where emp=? and itg_tipo=? and itg_processado is not null", emp, tipo);
			DB.closeThreadConnection();
			if (itg != null)
				return itg;
		}
		throw new AssertionError("not processed: " + tipo);
	}

	@Test
	public void agentExchangesFilesAnIFoodPrintoutBecomesASale() throws Exception {
		Loja l = new Loja();
		int pizza = l.produto("Pizza", 28, 0), generico = l.produto("Delivery", 1, 0), taxa = l.produto("Taxa", 1, 0);
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_PRODUTO_GENERICO, "" + generico);
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD, "" + taxa);
		new FormaPagamento(l.emp, 7).setDesc("iFood Online").insert();
		DB.closeThreadConnection();
		String pedido = "iFood\n"
				+ "Pedido: #4321     Data " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "\n"
				+ "Nome: Maria Souza\nTelefone: 11 99998888\nEndereco: Rua das Flores, 10\nBairro: Centro\nCidade: Sao Paulo - SP\n"
				+ "itens do pedido\nqtd item preco\n"
				+ "1 Pizza #" + pizza + " R$ 30,00\n"
				+ "2 Refrigerante R$ 10,00\n"
				+ "   Sub-Total:   R$ 40,00\n   Taxa de Entrega:   R$ 5,00\n   Total:   R$ 45,00\n"
				+ "Forma de Pagamento\nPAGO ONLINE - CARTAO. NAO LEVAR MAQUINA\n";
		String q = "?emp=" + l.emp + "&_token=" + Loja.TOKEN;
		assertEquals("OK", envia("upload" + q + "&itg_tipo=iFood&itg_id=4321&itg_filename=4321.txt", pedido).trim());
		Integracao itg = processada(l.emp, "iFood");
		assertTrue(itg.getErro(), itg.getVd() > 0 && itg.getValor() == 45);
		Venda v = new Venda(l.emp, itg.getVd()).retrieve();
		assertEquals("4321", v.getIdExterno());
		assertTrue(v.getDesc(), v.getDesc().startsWith("iF 01 "));
		String itens = "";
		for (VendaItem vi : new VendaItem().retrieveListParameters("select * from VendaItem where emp=? and vd=? order by itm", l.emp, v.getVd()))
			itens += vi.getPrd() + ":" + vi.getDesc() + ":" + vi.getQtd() + "x" + vi.getVrUnitario() + ";";
		assertEquals(pizza + ":Pizza:1.0x30.0;" + generico + ":Refrigerante:2.0x5.0;" + taxa + ":Taxa:1.0x5.0;", itens);
		VendaPagamento vp = new VendaPagamento().retrieveOne("select * from VendaPagamento where emp=? and vd=?", l.emp, v.getVd());
		assertTrue(vp.getFpg() == 7 && vp.getValor() == 45);
		DB.closeThreadConnection();

		// a file for the agent to take, its commit, and the agent's status
		assertEquals("OK", envia("takeFile" + q + "&itg_tipo=arquivos&itg_id=a1", "conteúdo").trim());
		String r = l.c.post(AGENTE + "download", "emp", "" + l.emp, "itg_tipo", "arq%", "_token", Loja.TOKEN);
		assertTrue(r, r.startsWith("OK\n") && prop(r, "itg_dados").equals("conteúdo"));
		assertEquals("OK", l.c.post(AGENTE + "downloadCommit", "emp", "" + l.emp, "itg", prop(r, "itg"), "_token", Loja.TOKEN).trim());
		assertTrue(new Integracao(Integer.parseInt(prop(r, "itg"))).retrieve().isProcessado());
		String status = Base64.getEncoder().encodeToString("<status/>".getBytes());
		assertEquals("OK", l.c.post(AGENTE + "downloadStatus", "emp", "" + l.emp, "itg_tipo", "renrenix.cmds.CeCmd", "itg_dados", status, "_token", Loja.TOKEN).trim());
		itg = processada(l.emp, "renrenix.cmds.CeCmd-status");
		assertTrue(itg.getDados().equals("<status/>") && itg.getErro().contains("Integrador"));
	}
}
