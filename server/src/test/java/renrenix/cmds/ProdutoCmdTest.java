/*
 * Tests for the product catalogue commands on company 1. produtos() clears products 9701 to 9799
 * and any product described "T ...", together with the rows linked to them, rebuilds group 9701
 * with the given products and logs the admin in. Each test then edits, merges, costs recipes,
 * imports pasted sheets, reads histories and photos, or lists products for sale, checking both the
 * JSON answers and the stored rows.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.Documento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import telnovo.db.DB;

public class ProdutoCmdTest {
	/**
	 * Prefix for ProdutoCmd actions.
	 */
	static final String CMD = "renrenix.cmds.ProdutoCmd/";

	/** Company 1's group 9701 "Grupo T" and its products 9701.. with the given descriptions, sellable,
	 *  with nothing linked to them; and the admin logged in. */
	static Cliente produtos(String... descs) throws Exception {
		GuruDB.initTest();
		Produto x = new Produto();
		for (String t : new String[] { "ProdutoItem", "ProdutoIO", "ProdutoRequisicao", "ProdutoCotacao", "FornecedorProduto", "CompraItem", "VendaItem", "Produto" })
			x.execUpdate("delete from " + t + " where emp=1 and (prd between 9701 and 9799 or prd in (select prd from Produto where emp=1 and prd_desc like 'T %'))");
		GrupoProduto g = new GrupoProduto(1, 9701).setDesc("Grupo T").setAtivo(true).setVenda(true);
		// The group is deleted and inserted again, so its fields are reset on every run.
		g.delete();
		g.insert();
		for (int i = 0; i < descs.length; i++)
			new Produto(1, 9701 + i).setDesc(descs[i]).setUnid("UN").setAtivo(true).setVenda(true).setGrp(9701).insert();
		DB.closeThreadConnection();
		return login();
	}

	/** The admin logged in to company 1. */
	static Cliente login() throws Exception {
		Cliente c = new Cliente();
		c.post("renrenix.cmds.UsuarioCmd/login", "usr_email", UsuarioCmdTest.ADMIN, "usr_password", "admin", "_emp", "1");
		return c;
	}

	@Test
	public void catalogueIsEditedMergedAndListed() throws Exception {
		Cliente c = produtos("T Suco", "T Suco de laranja");
		// The price text "R$ 12,50" is stored as 12.5, and the answer includes the group's
		// description.
		String p = c.post(CMD + "setValor", "emp", "1", "prd", "9701", "_coluna", "prd_precovenda", "_valor", "R$ 12,50", "_anterior", "");
		assertTrue(p, p.contains("\"prd_precovenda\":12.5") && p.contains("\"grp_desc\":\"Grupo T\""));
		// Giving 9701 the description of 9702 is refused with status 400, and the message names
		// the other product.
		assertTrue(c.post(CMD + "setValor", "emp", "1", "prd", "9701", "_coluna", "prd_desc", "_valor", "T Suco de laranja", "_anterior", "")
				.contains("Há um outro produto com essa descrição [9702]"));
		assertEquals(400, c.status);

		p = c.post(CMD + "setProduto", "emp", "1", "prd", "9701", "prd_desc", "T Suco natural", "prd_unid", "L", "prd_ativo", "S", "prd_venda", "S",
				"prd_precovenda", "14", "prd_estoqueminimo", "", "grp", "9701", "prd_nfencm", "21069090", "cc_compra", "", "cc_venda", "", "cc_gasto", "");
		assertTrue(p, p.contains("\"prd_desc\":\"T Suco natural\"") && p.contains("\"prd_precovenda\":14") && p.contains("\"prd_nfencm\":\"21069090\""));
		p = c.post(CMD + "alteraPrd", "emp", "1", "prd", "9702", "prd_desc", "T Laranja", "prd_unid", "KG", "prd_nfencm", "22021000", "prd_nfeorigem", "0");
		assertTrue(p, p.contains("\"prd_unid\":\"KG\"") && p.contains("\"prd_nfencm\":\"22021000\""));

		p = c.post(CMD + "getProduto", "emp", "1", "prd", "9701");
		assertTrue(p, p.contains("\"prd_desc\":\"T Suco natural\"") && p.contains("\"_grp\":"));
		String lista = c.post(CMD + "getProdutos", "emp", "1", "grp", "9701", "prd_desc", " ");
		assertTrue(lista, lista.contains("T Suco natural") && lista.contains("T Laranja"));
		// Each of the nine data views lists the renamed product.
		for (String v : new String[] { "Online", "Basico", "Producao", "Estoque", "Compra", "Venda", "Fiscal", "Financeiro", "Inconsistencias" })
			assertTrue(v, c.post(CMD + "getProdutosDados" + v).contains("T Suco natural"));

		// Merging 9702 (prd0) into 9701 (prd1) keeps 9702's row, renames it with the target's
		// number and makes it inactive.
		p = c.post(CMD + "fundirProduto", "emp", "1", "prd0", "9702", "prd1", "9701");
		assertTrue(p, p.contains("\"prd_desc\":\"T Laranja\""));
		Produto fundido = new Produto(1, 9702).retrieve();
		assertEquals("T Laranja (Fundido ao prd #9701)", fundido.getDesc());
		assertTrue(!fundido.isAtivo());
		DB.closeThreadConnection();
	}

	@Test
	public void productFormSetsCostCentresByCodeOrIdClearsThemAndRefusesUnknownOnes() throws Exception {
		Cliente c = produtos("T Vinho");
		CC cc = new CC(1, 9701).setCodigo("T.EST").setDesc("Teste estoque");
		cc.delete();
		cc.insert();
		DB.closeThreadConnection();
		// Values sit at odd indexes: form[15] is cc_venda and form[17] is cc_gasto.
		String[] form = { "emp", "1", "prd", "9701", "prd_desc", "T Vinho", "prd_ativo", "S", "prd_venda", "S", "grp", "9701", "cc_compra", "T.EST", "cc_venda", "9701",
				"cc_gasto", "" };
		String p = c.post(CMD + "setProduto", form);
		// cc_compra is given by code, T.EST, and cc_venda by id, 9701; both resolve to the id
		// 9701.
		assertTrue(p, p.contains("\"cc_compra\":9701") && p.contains("\"cc_venda\":9701"));
		form[15] = "";
		// With cc_venda cleared, an unknown code in cc_gasto makes the whole form fail.
		form[17] = "T.NADA";
		assertTrue(c.post(CMD + "setProduto", form).contains("Centro de custo inexistente [T.NADA]"));
		form[17] = "";
		p = c.post(CMD + "setProduto", form);
		// An empty field removes the cost centre, while cc_compra stays as it was.
		assertTrue(p, !p.contains("\"cc_venda\":9701") && p.contains("\"cc_compra\":9701"));
	}

	@Test
	public void recipesAreBuiltCostedCopiedAndRefuseCircles() throws Exception {
		Cliente c = produtos("T Caipirinha", "T Limao", "T Batida");
		new Produto(1, 9702).setPrecoCusto(10.0).update();
		new Produto(1, 9701).setPrecoVenda(15.0).update();
		DB.closeThreadConnection();
		// item[3] is the product and item[5] its component; the quantity is written with a decimal
		// comma.
		String[] item = { "emp", "1", "prd", "9701", "prd_componente", "9702", "pit_qtd", "0,2", "pit_gastoautomatico", "S", "pit_lancaautomatico", "N",
				"pit_transformacao", "N", "pit_opcao", "" };
		String pi = c.post(CMD + "addProdutoItem", item);
		assertTrue(pi, pi.contains("\"pit\":1") && pi.contains("\"pit_qtd\":0.2"));
		// The cost becomes 0.2 × 10.00 = 2.00, and the markup is 15.00 / 2.00 = 7.5.
		assertEquals(2.0, new Produto(1, 9701).retrieve().getPrecoCusto(), 0.001);
		assertEquals(7.5, new Produto(1, 9701).retrieve().getMarkup(), 0.001);
		DB.closeThreadConnection();
		pi = c.post(CMD + "setProdutoItemValor", "emp", "1", "prd", "9701", "pit", "1", "prd_componente", "9702", "_coluna", "pit_qtd", "_valor", "0,3", "_anterior", "0.2");
		assertTrue(pi, pi.contains("\"pit_qtd\":0.3"));
		String ficha = c.post(CMD + "getProdutoItens", "emp", "1", "prd", "9701");
		// After the quantity is changed to 0.3, the recipe listing shows a cost of 3, which is 0.3
		// × 10.
		assertTrue(ficha, ficha.contains("\"prd_desc\":\"T Limao\"") && ficha.contains("\"prd_precocusto\":3"));

		// Item 1 of 9701's recipe is copied to 9703, so the lemon becomes an ingredient of both
		// drinks.
		c.post(CMD + "copiaFichaTecnica", "emp", "1", "prd0", "9701", "prd1", "9703", "pit0", "1");
		String usos = c.post(CMD + "getProdutoInsumoDe", "emp", "1", "prd_componente", "9702");
		assertTrue(usos, usos.contains("T Caipirinha") && usos.contains("T Batida"));

		// the lemon can't take the drink that holds it
		item[3] = "9702";
		item[5] = "9701";
		assertTrue(c.post(CMD + "addProdutoItem", item).contains("Referência circular em ficha técnica - T Limao"));
		// The refused circular item leaves no recipe row for 9702.
		assertEquals(0, new ProdutoItem().retrieveListParameters("select * from ProdutoItem where emp=1 and prd=9702").size());
		DB.closeThreadConnection();

		c.post(CMD + "delProdutoItem", "emp", "1", "prd", "9703", "pit", "1");
		// With its only item deleted, 9703's recipe list is empty.
		assertTrue(c.post(CMD + "getProdutoItens", "emp", "1", "prd", "9703").startsWith("{\"list\":[]"));
	}

	@Test
	public void pastedSheetIsPreviewedThenSavedWithGroupsAndCounts() throws Exception {
		Cliente c = produtos("T Agua");
		new GrupoProduto().execUpdate("delete from GrupoProduto where emp=1 and grp_desc='T Novo'");
		DB.closeThreadConnection();
		// The first row is the header. "Cor" is not a column and gets dropped, and prd_estoque
		// with pio_data records a stock count. The third data row has no description.
		String txt = "Descricao\tGrupo\tPreco\tUnid\tCor\tprd_estoque\tpio_data\n"
				+ "T Agua\tGrupo T\t3,50\tUN\tazul\n"
				+ "T Refri\tT Novo\t6\tLT\tverde\t12\t2026-01-05\n"
				+ "\tGrupo T\t4\tUN\n";
		String previa = c.post(CMD + "uploadTxt", "emp", "1", "_txt", txt);
		assertTrue(previa, previa.contains("\"Obs\":\"Produto já existente.\"") && previa.contains("\"Obs\":\"Novo \\/ Novo grupo\"")
				&& previa.contains("\"Obs\":\"Produto não pode ser incluido sem descricao\"") && previa.contains("Coluna removida:prd_cor"));
		// The preview saves nothing.
		assertEquals(null, new Produto(1).setDesc("T Refri").retrieve());

		String fim = c.post(CMD + "uploadTxtFinal", "emp", "1", "_txt", txt);
		assertEquals(fim, 200, c.status);
		Produto p = new Produto(1).setDesc("T Refri").retrieve();
		assertEquals(6.0, p.getPrecoVenda(), 0.001);
		assertEquals("T Novo", new GrupoProduto(1, p.getGrp()).retrieve().getDesc());
		assertEquals(12.0, p.getEstoque(), 0.001);
		// T Agua already existed; the 3,50 from the sheet does not set its price.
		assertEquals(null, new Produto(1, 9701).retrieve().getDouble("prd_precovenda"));
		DB.closeThreadConnection();
	}

	@Test
	public void sheetWithABadPriceOrACountWithoutDateIsReportedAndNothingIsSaved() throws Exception {
		Cliente c = produtos();
		// The second row's price "abc" fails at the database and the error names that product; the
		// first row, T Gelo, is not saved either.
		String erro = c.post(CMD + "uploadTxtFinal", "emp", "1", "_txt", "Descricao\tPreco\nT Gelo\t5\nT Bala\tabc\n");
		assertTrue(erro, erro.contains("Erro na inserção do produto [T Bala]") && erro.contains("Incorrect decimal value: 'abc'"));
		assertEquals(400, c.status);
		// A stock count without a pio_data column is refused before anything is saved.
		assertTrue(c.post(CMD + "uploadTxtFinal", "emp", "1", "_txt", "Descricao\tprd_estoque\nT Gelo\t5\n").contains("Faltando campo PIO_DATA para contagem de estoque"));
		assertEquals(null, new Produto(1).setDesc("T Gelo").retrieve());
		DB.closeThreadConnection();
	}

	@Test
	public void historyListsSalesPurchasesLogsSuppliersRequisitionsAndQuotes() throws Exception {
		Cliente c = produtos("T Cafe");
		Produto x = new Produto();
		// Fixed ids 9701 for the sale, shift, purchase and supplier are deleted and inserted
		// again, so each run reads the same history.
		x.execUpdate("delete from VendaItem where emp=1 and vd=9701");
		x.execUpdate("delete from Venda where emp=1 and vd=9701");
		x.execUpdate("delete from Turno where emp=1 and trn=9701");
		x.execUpdate("delete from Compra where emp=1 and cmp=9701");
		x.execUpdate("delete from Fornecedor where emp=1 and frn=9701");
		x.execUpdate("insert into Turno (emp, trn, trn_dtgerencial, trn_status) values (1, 9701, '2026-01-05', 'F')");
		x.execUpdate("insert into Venda (emp, vd, trn, vd_vrprodutos) values (1, 9701, 9701, 9)");
		x.execUpdate("insert into VendaItem (emp, vd, itm, prd, itm_qtd, itm_vrunitario) values (1, 9701, 1, 9701, 2, 4.5)");
		x.execUpdate("insert into Fornecedor (emp, frn, frn_alias) values (1, 9701, 'T Torrefacao')");
		x.execUpdate("insert into Compra (emp, cmp, frn, cmp_dtnf) values (1, 9701, 9701, '2026-01-04')");
		x.execUpdate("insert into FornecedorProduto (emp, frn, fpr, fpr_desc, prd, fpr_conversao) values (1, 9701, 'C-1', 'Cafe em graos', 9701, 1)");
		x.execUpdate("insert into CompraItem (emp, cmp, cit, frn, fpr, prd, cit_qtd, cit_vrtotal) values (1, 9701, 1, 9701, 'C-1', 9701, 3, 60)");
		x.execUpdate("insert into ProdutoRequisicao (emp, prd, prq, prq_qtd, prq_obs, usr) values (1, 9701, 1, 5, 'T urgente', 1)");
		x.execUpdate("insert into ProdutoCotacao (emp, prd, frn, fpr, cot_data, cot_qtd, cot_vrtotal, cot_vrunitario) values (1, 9701, 9701, 'C-1', '2026-01-03', 1, 21, 21)");
		DB.closeThreadConnection();
		// Changing the unit writes the log entry that getProdutoLogs must show.
		c.post(CMD + "setValor", "emp", "1", "prd", "9701", "_coluna", "prd_unid", "_valor", "KG", "_anterior", "UN");

		String[] p = { "emp", "1", "prd", "9701" };
		String vendas = c.post(CMD + "getProdutoVendas", p);
		// The sale in shift 9701 counts 2 units, and its description comes back as "Venda".
		assertTrue(vendas, vendas.contains("\"trn\":\"9701\"") && vendas.contains("\"itm_qtd_trn\":2") && vendas.contains("\"vd_mesadesc\":\"Venda\""));
		String compras = c.post(CMD + "getProdutoCompras", p);
		assertTrue(compras, compras.contains("\"frn_alias\":\"T Torrefacao\"") && compras.contains("\"cit_vrtotal\":60"));
		String logs = c.post(CMD + "getProdutoLogs", p);
		assertTrue(logs, logs.contains("\"log_texto\":\"Mudou Valor\"") && logs.contains("prd_unid=KG"));
		assertTrue(c.post(CMD + "getProdutoFornecedores", p).contains("\"fpr_desc\":\"Cafe em graos\""));
		assertTrue(c.post(CMD + "getProdutoRequisicoes", p).contains("\"prq_obs\":\"T urgente\""));
		assertTrue(c.post(CMD + "getProdutoCotacoes", p).contains("\"cot_vrunitario\":21"));
	}

	@Test
	public void productionPhotoIsReplacedAndReadWithoutLogin() throws Exception {
		Cliente c = produtos("T Bolo");
		String png1 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
		// The answer's doc id is taken from its JSON with a regular expression.
		String d1 = c.post(CMD + "saveFotoProducao", "emp", "1", "prd", "9701", "doc_bytes64", png1.replace('+', ' '));
		int doc1 = Integer.parseInt(d1.replaceAll(".*\"doc\":(\\d+).*", "$1").trim());
		// A second photo with different content replaces the first one.
		String d2 = c.post(CMD + "saveFotoProducao", "emp", "1", "prd", "9701", "doc_bytes64", png1.replace("ggg", "ggA"));
		int doc2 = Integer.parseInt(d2.replaceAll(".*\"doc\":(\\d+).*", "$1").trim());
		String foto = new Cliente().post(CMD + "getProdutoFotoProducao", "emp", "1", "prd", "9701");
		// An anonymous client reads the current photo, and the earlier document no longer exists.
		assertTrue(foto, foto.contains("\"doc\":" + doc2) && foto.contains("ggA=="));
		assertEquals(null, new Documento(1, doc1).retrieve());
		DB.closeThreadConnection();
	}

	@Test
	public void sellableProductsAreListedForThePOSAndFoundByNameOrGroup() throws Exception {
		Cliente c = produtos("T Pastel de carne", "T Pastel de queijo", "T Caldo");
		Produto x = new Produto();
		x.execUpdate("update Produto set prd_precovenda=8 where emp=1 and prd in (9701, 9702)");
		x.execUpdate("update Produto set prd_ativo='N', prd_precovenda=8 where emp=1 and prd=9703");
		// 9702 becomes an option "Sabor" of 9701.
		new ProdutoItem(1, 9701).setPrdComponente(9702).setQtd(1.0).setOpcao("Sabor").insert();
		DB.closeThreadConnection();
		String pdv = new Cliente().post(CMD + "getPrdGrpParaVenda", "emp", "1");
		// The sales listing needs no login, includes the active products with their group, and
		// leaves out inactive 9703.
		assertTrue(pdv, pdv.contains("\"grp_desc\":\"Grupo T\"") && pdv.contains("T Pastel de queijo") && !pdv.contains("T Caldo"));
		String busca = c.post(CMD + "buscaProdutoAVenda", "emp", "1", "prd_desc", "queijo");
		assertTrue(busca, busca.contains("T Pastel de queijo") && !busca.contains("T Pastel de carne"));
		// Searching by the group's name returns the group's active products.
		busca = c.post(CMD + "buscaProdutoAVenda", "emp", "1", "prd_desc", "Grupo T");
		assertTrue(busca, busca.contains("T Pastel de carne") && !busca.contains("T Caldo"));
	}
}
