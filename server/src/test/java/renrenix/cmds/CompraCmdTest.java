/*
 * Tests the purchasing actions of company 1 over HTTP against a fixed fixture: supplier 9701 and
 * its purchase 9701, which compra rebuilds from scratch at the start of each test along with the
 * products ProdutoCmdTest.produtos makes. Setup and checks mostly go straight to the database with
 * SQL or entity reads, while the actions under test are posts through a Cliente. associa maps both
 * supplier codes to products, and the tests that receive stock, list requisitions or list costs
 * call it first. Names starting with T mark the rows the fixture owns and wipes, so tests may
 * create T suppliers and groups freely.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renrenix.cmds.Restaurante.campo;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Compra;
import renrenix.entities.CompraItem;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Produto;
import telnovo.db.DB;

public class CompraCmdTest {
	static final String CMD = "renrenix.cmds.CompraCmd/";
	/**
	 * Today's day string, used for the purchase, receipt and due dates; the other days come from
	 * EstoqueCmdTest.dia with an offset.
	 */
	static final String HOJE = EstoqueCmdTest.dia(0);

	/** The products of ProdutoCmdTest.produtos; supplier 9701 "T Distribuidora" with its codes A1 (beer, NCM 22030000, CEST 0302100,
	 *  CSOSN 500) and B1, neither mapped; its purchase 9701 of 2 A1 for 60 and 1 B1 for 10, with one installment; and no other
	 *  purchases or suppliers named "T ...", nor suppliers of its CNPJ. */
	static Cliente compra(String... prds) throws Exception {
		GuruDB.initTest();
		Compra x = new Compra();
		// Selects purchase 9701 and every purchase of a T supplier; the child tables are cleared
		// through this subquery, so Compra itself has to be deleted after them.
		String deles = " where emp=1 and (cmp=9701 or frn in (select frn from Fornecedor where emp=1 and frn_alias like 'T %'))";
		// Stock movements go first, then installments and lines, all while their purchases still
		// exist for the subquery to find.
		x.execUpdate("delete from ProdutoIO where emp=1 and cmp in (select cmp from Compra" + deles + ")");
		for (String t : new String[] { "CompraDuplicata", "CompraItem" })
			x.execUpdate("delete from " + t + " where emp=1 and cmp in (select cmp from Compra" + deles + ")");
		x.execUpdate("delete from Compra" + deles);
		// Supplier codes are deleted before the suppliers that their subquery finds.
		x.execUpdate("delete from FornecedorProduto where emp=1 and frn in (select frn from Fornecedor where emp=1 and frn_alias like 'T %')");
		// Any supplier with the fixture's CNPJ is removed too, so the duplicate-CNPJ check in the
		// refusal test can only find T Distribuidora.
		x.execUpdate("delete from Fornecedor where emp=1 and (frn=9701 or frn_alias like 'T %' or frn_cnpj='11222333000181')");
		x.execUpdate("delete from GrupoProduto where emp=1 and grp_desc like 'T %'");
		x.execUpdate("insert into Fornecedor (emp, frn, frn_alias, frn_razao, frn_cnpj) values (1, 9701, 'T Distribuidora', 'T Distribuidora Ltda', '11222333000181')");
		x.execUpdate("insert into FornecedorProduto (emp, frn, fpr, fpr_desc, fpr_unid, fpr_ncm, fpr_cest, fpr_csosn) values (1, 9701, 'A1', 'Cerveja cx', 'CX', '22030000', '0302100', '500')");
		x.execUpdate("insert into FornecedorProduto (emp, frn, fpr, fpr_desc, fpr_unid) values (1, 9701, 'B1', 'Gelo 5kg', 'SC')");
		x.execUpdate("insert into Compra (emp, cmp, frn, cmp_dtgerencial, cmp_dtnf, cmp_nf, cmp_vrtotal) values (1, 9701, 9701, ?, ?, '123', 70)", HOJE, HOJE);
		// The values add up: 2 boxes at 30 give 60 and 1 bag at 10 gives 10, so the total and the
		// single installment are 70; neither line has a product or an internal quantity yet.
		x.execUpdate("insert into CompraItem (emp, cmp, cit, frn, fpr, cit_descfornecedor, cit_qtdfornecedor, cit_unidfornecedor, cit_vrunitario, cit_vrtotal, cit_nfncm)"
				+ " values (1, 9701, 1, 9701, 'A1', 'Cerveja cx', 2, 'CX', 30, 60, '22030000'), (1, 9701, 2, 9701, 'B1', 'Gelo 5kg', 1, 'SC', 10, 10, null)");
		x.execUpdate("insert into CompraDuplicata (emp, cmp, dup, dup_codigo, dup_dtvencimento, dup_vrface) values (1, 9701, 1, '', ?, 70)", HOJE);
		DB.closeThreadConnection();
		// Products are made last, after the SQL work; the client returned here is the one the
		// tests post with.
		return ProdutoCmdTest.produtos(prds);
	}

	@Test
	public void supplierCodesAreMappedToProductsOrToNewOnes() throws Exception {
		Cliente c = compra("T Cerveja");
		// Product 9701 first gets fiscal codes that differ from A1's, so the next step shows that
		// mapping replaces them.
		new Produto(1, 9701).setNFeNCM("21069090").setNFeCSOSN("102").update();
		DB.closeThreadConnection();
		String fp = c.post(CMD + "associaFprPrd", "emp", "1", "frn", "9701", "fpr", "A1", "fpr_conversao", "12", "prd", "9701");
		assertTrue(fp, fp.contains("\"prd\":9701") && fp.contains("\"fpr_conversao\":12"));
		CompraItem ci = new CompraItem(1, 9701, 1).retrieve();
		assertEquals(9701, ci.getPrd());
		assertEquals(24.0, ci.getQtd(), 0.001);
		Produto p = new Produto(1, 9701).retrieve();
		assertEquals("22030000", p.getNFeNCM());
		assertEquals("0302100", p.getNFeCEST());
		assertEquals("500", p.getNFeCSOSN());
		DB.closeThreadConnection();

		fp = c.post(CMD + "associaFprPrdNovo", "emp", "1", "frn", "9701", "fpr", "B1", "fpr_conversao", "5", "prd_desc", "T Gelo", "grp", "-1", "grp_desc", "T Gelados",
				"prd_venda", "N", "prd_unid", "KG", "prd_nfencm", "");
		// The new product's number is read from the answer's prd field.
		int gelo = Integer.parseInt(campo(fp, "prd"));
		p = new Produto(1, gelo).retrieve();
		assertEquals("T Gelo", p.getDesc());
		assertEquals("T Gelados", new GrupoProduto(1, p.getGrp()).retrieve().getDesc());
		assertEquals(5.0, new CompraItem(1, 9701, 2).retrieve().getQtd(), 0.001);
		DB.closeThreadConnection();

		String codigos = c.post(CMD + "getForncedorProdutoParaMudarFPR", "emp", "1", "cmp", "9701", "cit", "1", "fpr", "A1");
		assertTrue(codigos, codigos.contains("\"fpr\":\"A1\"") && codigos.contains("\"fpr\":\"B1\""));
		String mudado = c.post(CMD + "mudarFPRemCompra", "emp", "1", "cmp", "9701", "cit", "1", "fpr", "B1");
		assertTrue(mudado, mudado.contains("\"prd\":" + gelo) && mudado.contains("\"cit_qtd\":10"));
		// An unknown code clears the product and the quantity, and the code is created for the
		// supplier with the line's description.
		mudado = c.post(CMD + "mudarFPRemCompra", "emp", "1", "cmp", "9701", "cit", "1", "fpr", "C9");
		assertTrue(mudado, mudado.contains("\"cit_qtd\":null") && mudado.contains("\"prd\":null"));
		assertEquals("Cerveja cx", new FornecedorProduto(1, 9701, "C9").retrieve().getDesc());
		DB.closeThreadConnection();

		c.post(CMD + "desassociaFprPrd", "emp", "1", "frn", "9701", "fpr", "B1");
		assertEquals(0, new FornecedorProduto(1, 9701, "B1").retrieve().getPrd());
		ci = new CompraItem(1, 9701, 2).retrieve();
		assertEquals(0, ci.getPrd());
		assertEquals(0.0, ci.getQtd(), 0.001);
		DB.closeThreadConnection();
	}

	/** Maps A1 to product 9701 (12 a box) and B1 to product 9702 (5 a bag) in the code table and in purchase 9701. */
	static void associa() throws Exception {
		// Only ever called right after compra, which ran GuruDB.initTest; the internal quantities
		// match the factors, 2 × 12 = 24 and 1 × 5 = 5.
		Compra x = new Compra();
		x.execUpdate("update FornecedorProduto set prd=9701, fpr_conversao=12 where emp=1 and frn=9701 and fpr='A1'");
		x.execUpdate("update FornecedorProduto set prd=9702, fpr_conversao=5 where emp=1 and frn=9701 and fpr='B1'");
		x.execUpdate("update CompraItem set prd=9701, cit_qtd=24 where emp=1 and cmp=9701 and cit=1");
		x.execUpdate("update CompraItem set prd=9702, cit_qtd=5 where emp=1 and cmp=9701 and cit=2");
		DB.closeThreadConnection();
	}

	@Test
	public void purchaseIsReviewedAgainstEarlierOnes() throws Exception {
		Cliente c = compra("T Cerveja");
		Compra x = new Compra();
		x.execUpdate("update CompraItem set prd=9701, cit_qtd=24 where emp=1 and cmp=9701 and cit=1");
		// An earlier purchase, ten days back, bought 12 units of the same product for 27, which is
		// 2.25 each.
		x.execUpdate("insert into Compra (emp, cmp, frn, cmp_dtgerencial, cmp_dtnf) values (1, 9702, 9701, ?, ?)", EstoqueCmdTest.dia(-10), EstoqueCmdTest.dia(-10));
		x.execUpdate("insert into CompraItem (emp, cmp, cit, frn, fpr, prd, cit_qtd, cit_qtdfornecedor, cit_vrunitario, cit_vrtotal) values (1, 9702, 1, 9701, 'A1', 9701, 12, 1, 27, 27)");
		DB.closeThreadConnection();
		String[] compra = { "emp", "1", "cmp", "9701" };
		String itens = c.post(CMD + "getItens", compra);
		// Unmapped lines come before mapped ones and carry a note, and the mapped beer is also
		// flagged as a sale product without NCM.
		assertTrue(itens, itens.indexOf("\"_obs\":\"|Produto não associado\"") < itens.indexOf("\"prd_desc\":\"T Cerveja\"")
				&& itens.contains("|Produto para venda sem NCM"));
		String comparacao = c.post(CMD + "getItensComparacao", compra);
		// Against the earlier 2.25: the current 60 for 24 units is 2.5 each, while 24 at 2.25
		// would cost 54, so 6 could have been saved.
		assertTrue(comparacao, comparacao.contains("\"_menor\":2.25") && comparacao.contains("\"_podia\":6") && comparacao.contains("\"cmp\":9702"));
		assertTrue(c.post(CMD + "getDuplicatas", compra).contains("\"dup_vrface\":70"));
		String tudo = c.post(CMD + "getCompraItensEDuplicatas", compra);
		// getCompraItensEDuplicatas bundles the purchase, keyed by its entity class name, with its
		// lines and installments.
		assertTrue(tudo, tudo.contains("\"renrenix.entities.Compra\":{") && tudo.contains("\"cit_descfornecedor\":\"Gelo 5kg\"") && tudo.contains("\"dup\":1"));

		// Setting the line total to 48 recomputes the unit value over the 24 units, which gives 2.
		String ci = c.post(CMD + "setDtExpiracaoEValor", "emp", "1", "cmp", "9701", "cit", "1", "cit_dtexpiracao", EstoqueCmdTest.dia(90), "cit_vrtotal", "48");
		assertTrue(ci, ci.contains("\"cit_vrtotal\":48") && ci.contains("\"_vrunitario\":2"));
		c.post(CMD + "setDuplicataCodigo", "emp", "1", "cmp", "9701", "dup", "1", "dup_codigo", "34191.09008");
		assertTrue(c.post(CMD + "getDuplicatas", compra).contains("\"dup_codigo\":\"34191.09008\""));
		assertEquals(48.0, new CompraItem(1, 9701, 1).retrieve().getVrTotal(), 0.001);
		DB.closeThreadConnection();
	}

	@Test
	public void manualPurchaseIsMadeEditedAndDeleted() throws Exception {
		Cliente c = compra("T Alcatra");
		// frn 0 with an alias creates supplier T Acougue together with the purchase, and the due
		// date 30 days out appears as cmp_prazo 30.
		String cmp = c.post(CMD + "novaCompraAvulsa", "emp", "1", "frn", "0", "frn_alias", "T Acougue", "frn_cnpj", "", "cmp_dtgerencial", HOJE, "cmp_nf", "55",
				"cmp_dtnf", HOJE, "dup_dtvencimento", EstoqueCmdTest.dia(30), "cmp_vrtotal", "150", "dup_codigo", "", "cmp_obs", "");
		assertTrue(cmp, cmp.contains("\"cmp_prazo\":\"30\"") && cmp.contains("\"cmp_nf\":\"55\""));
		String n = campo(cmp, "cmp");
		// 3 units for 150 give a unit value of 50, and the first line is numbered 1.
		String ci = c.post(CMD + "addItemAvulsa", "emp", "1", "cmp", n, "prd", "9701", "cit_qtd", "3", "cit_vrtotal", "150", "cit_obs", "");
		assertTrue(ci, ci.contains("\"cit\":1") && ci.contains("\"_vrunitario\":50"));
		// Editing the line to 4 units for 160 also sets the purchase total to 160.
		c.post(CMD + "alteraItemAvulsa", "emp", "1", "cmp", n, "cit", "1", "cit_qtd", "4", "cit_vrtotal", "160", "cit_obs", "picanha");
		assertEquals(160.0, new Compra(1, Integer.parseInt(n)).retrieve().getVrTotal(), 0.001);
		DB.closeThreadConnection();
		// A second installment 60 days out is then moved to 45, so cmp_prazo lists both day
		// counts, 30 and 45, padded with spaces.
		String dup = c.post(CMD + "addDuplicataAvulsa", "emp", "1", "cmp", n, "dup_codigo", "B2", "dup_dtvencimento", EstoqueCmdTest.dia(60), "dup_vrface", "80");
		c.post(CMD + "alteraDuplicata", "emp", "1", "cmp", n, "dup", campo(dup, "dup"), "dup_codigo", "B2", "dup_dtvencimento", EstoqueCmdTest.dia(45), "dup_vrface", "80");
		String compra = c.post(CMD + "setNFAvulsa", "emp", "1", "cmp", n, "cmp_nf", "56", "cmp_obs", "conferida");
		assertTrue(compra, compra.contains("\"cmp_prazo\":\" 30  45 \"") && compra.contains("\"cmp_nf\":\"56\"") && compra.contains("\"cmp_obs\":\"conferida\""));
		// Both installments are removed, one through each deletion action; delDuplicataAvulsa
		// answers with the purchase.
		c.post(CMD + "deleteDuplicata", "emp", "1", "cmp", n, "dup", campo(dup, "dup"));
		assertTrue(c.post(CMD + "delDuplicataAvulsa", "emp", "1", "cmp", n, "dup", "1").contains("\"cmp\":" + n));
		assertTrue(c.post(CMD + "getDuplicatas", "emp", "1", "cmp", n).startsWith("{\"list\":[]"));
		// Then the line and the purchase itself are deleted, and each deletion is checked in the
		// database.
		c.post(CMD + "delItemAvulsa", "emp", "1", "cmp", n, "cit", "1");
		assertEquals(null, new CompraItem(1, Integer.parseInt(n), 1).retrieve());
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "excluirCompra", "emp", "1", "cmp", n).contains("\"cmp\":" + n));
		assertEquals(null, new Compra(1, Integer.parseInt(n)).retrieve());
		DB.closeThreadConnection();

		// novoFrn answers with the new supplier, and novaAvulsa opens an empty purchase for it
		// with total 0.
		String frn = campo(c.post(CMD + "novoFrn", "frn_alias", "T Horta"), "frn");
		String avulsas = c.post(CMD + "novaAvulsa", "frn", frn);
		assertTrue(avulsas, avulsas.contains("\"frn_alias\":\"T Horta\"") && avulsas.contains("\"cmp_vrtotal\":0"));
		c.post(CMD + "setFornecedorAlias", "emp", "1", "frn", frn, "frn_alias", "T Hortifruti");
		// With frn -1, the listing shows the purchase under the supplier's new alias.
		assertTrue(c.post(CMD + "getAvulsas", "frn", "-1").contains("\"frn_alias\":\"T Hortifruti\""));
		// Cancelling the only open purchase of this kind leaves an empty list.
		String resto = c.post(CMD + "cancelarAvulsa", "emp", "1", "cmp", campo(avulsas, "cmp"), "frn", frn);
		assertTrue(resto, resto.startsWith("{\"list\":[]"));
	}

	@Test
	public void manualPurchaseRefusesBadSuppliersValuesAndEditsAfterReceipt() throws Exception {
		Cliente c = compra("T Alcatra");
		// Index 7 holds the CNPJ, index 5 the alias and index 17 the total; each step below
		// changes one of them.
		String[] nova = { "emp", "1", "frn", "0", "frn_alias", "T Outro", "frn_cnpj", "11.222.333/0001-00", "cmp_dtgerencial", HOJE, "cmp_nf", "1", "cmp_dtnf", HOJE,
				"dup_dtvencimento", "", "cmp_vrtotal", "10", "dup_codigo", "", "cmp_obs", "" };
		// This CNPJ is malformed, and the next one belongs to T Distribuidora, so the new supplier
		// clashes with it.
		assertTrue(c.post(CMD + "novaCompraAvulsa", nova).contains("CNPJ/CPF inválido"));
		nova[7] = "11222333000181";
		assertTrue(c.post(CMD + "novaCompraAvulsa", nova).contains("Fornecedor Existente: T Distribuidora"));
		nova[7] = "";
		// With no CNPJ, the alias alone matches the existing supplier, which is named together
		// with its CNPJ.
		nova[5] = "T Distribuidora";
		assertTrue(c.post(CMD + "novaCompraAvulsa", nova).contains("Fornecedor Existente: T Distribuidora - 11222333000181"));
		// A negative total is refused even though the alias still clashes, so the value is checked
		// before the supplier.
		nova[17] = "-10";
		assertTrue(c.post(CMD + "novaCompraAvulsa", nova).contains("Valor inválido"));
		assertTrue(c.post(CMD + "novoFrn", "frn_alias", "T Distribuidora").contains("Nome já utilizado por T Distribuidora Ltda"));
		// A zero quantity is refused, and the message lists the rejected quantity and total.
		assertTrue(c.post(CMD + "addItemAvulsa", "emp", "1", "cmp", "9701", "prd", "9701", "cit_qtd", "0", "cit_vrtotal", "5", "cit_obs", "")
				.contains("Valores errados [0.0,5.0]"));
		// Once purchase 9701 is marked as received, later line edits and deletions are refused
		// with status 400.
		new Compra().execUpdate("update Compra set cmp_dtestoque=? where emp=1 and cmp=9701", HOJE);
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "alteraItemAvulsa", "emp", "1", "cmp", "9701", "cit", "1", "cit_qtd", "1", "cit_vrtotal", "5", "cit_obs", "").contains("Compra já recebida"));
		assertTrue(c.post(CMD + "delItemAvulsa", "emp", "1", "cmp", "9701", "cit", "1").contains("Compra já recebida"));
		assertEquals(400, c.status);
		// None of the refused requests left a purchase behind: 9701 is still the only purchase of
		// a T supplier.
		assertEquals(1, new Compra().retrieveListParameters("select * from Compra where emp=1 and frn in (select frn from Fornecedor where emp=1 and frn_alias like 'T %')").size());
		DB.closeThreadConnection();
	}

	@Test
	public void purchaseIsReceivedIntoStockOnceEveryLineHasAProductAndReverted() throws Exception {
		Cliente c = compra("T Cerveja", "T Gelo");
		// An open requisition of 24 units of product 9701, which the receipt is asked to link
		// through prq 9701-1, that is product and requisition number.
		new Compra().execUpdate("insert into ProdutoRequisicao (emp, prd, prq, prq_qtd, usr, prq_hora) values (1, 9701, 1, 24, 1, now())");
		DB.closeThreadConnection();
		String[] receber = { "emp", "1", "cmp", "9701", "cmp_dtestoque", HOJE, "prq", "9701-1" };
		assertTrue(c.post(CMD + "receber", receber).contains("Item não associado a produto [Cerveja cx]"));
		assertEquals(409, c.status);
		assertEquals(null, new Compra(1, 9701).retrieve().getDtEstoque());
		DB.closeThreadConnection();

		// After mapping, the receipt puts 24 units in stock at 60 / 24 = 2.5 each, records the
		// supplier and its last unit price, links the requisition and writes one stock movement
		// per line.
		associa();
		c.post(CMD + "receber", receber);
		assertEquals(200, c.status);
		assertEquals(HOJE, telnovo.util.Datetime.toStr_YYYY_MM_DD(new Compra(1, 9701).retrieve().getDtEstoque()));
		Produto p = new Produto(1, 9701).retrieve();
		assertEquals(24.0, p.getEstoque(), 0.001);
		assertEquals(2.5, p.getPrecoCusto(), 0.001);
		assertEquals(9701, p.getInt("frn_ultimo"));
		assertEquals(2.5, new FornecedorProduto(1, 9701, "A1").retrieve().asDouble("fpr_ultimovalor"), 0.001);
		assertEquals(9701, new Compra().retrieveOne("select cmp from ProdutoRequisicao where emp=1 and prd=9701 and prq=1").getCmp());
		assertEquals(2, new Compra().retrieveListParameters("select pio from ProdutoIO where emp=1 and cmp=9701").size());
		DB.closeThreadConnection();

		// Reverting clears the date, removes both movements and unlinks the requisition, which
		// reads back as 0 through ifnull.
		c.post(CMD + "reverterRecebimento", "emp", "1", "cmp", "9701");
		assertEquals(null, new Compra(1, 9701).retrieve().getDtEstoque());
		assertEquals(0, new Compra().retrieveListParameters("select pio from ProdutoIO where emp=1 and cmp=9701").size());
		assertEquals(0, new Compra().retrieveOne("select ifnull(cmp,0) as cmp from ProdutoRequisicao where emp=1 and prd=9701 and prq=1").getCmp());
		DB.closeThreadConnection();
		// A receipt date 31 days before the purchase's date is refused, because the limit is 30
		// days.
		receber[5] = EstoqueCmdTest.dia(-31);
		assertTrue(c.post(CMD + "receber", receber).contains("Data com mais de 30 dias de diferença da data da compra"));
	}

	@Test
	public void oldReceiptsAreRevertedOnlyWithTheRoutineForLateCounts() throws Exception {
		compra("T Cerveja", "T Gelo");
		associa();
		// The purchase is dated 60 days back and received 45 days back; the two dates are 15 days
		// apart, within the 30-day limit.
		new Compra().execUpdate("update Compra set cmp_dtnf=?, cmp_dtgerencial=? where emp=1 and cmp=9701", EstoqueCmdTest.dia(-60), EstoqueCmdTest.dia(-60));
		DB.closeThreadConnection();
		Cliente estoquista = EstoqueCmdTest.estoquista();
		estoquista.post(CMD + "receber", "emp", "1", "cmp", "9701", "cmp_dtestoque", EstoqueCmdTest.dia(-45), "prq", "");
		assertEquals(200, estoquista.status);
		// The stock keeper may receive but not revert this old receipt, so the date stays until
		// the admin login reverts it.
		assertTrue(estoquista.post(CMD + "reverterRecebimento", "emp", "1", "cmp", "9701").contains("Sem permissão"));
		assertTrue(new Compra(1, 9701).retrieve().getDtEstoque() != null);
		DB.closeThreadConnection();
		Cliente admin = ProdutoCmdTest.login();
		admin.post(CMD + "reverterRecebimento", "emp", "1", "cmp", "9701");
		assertEquals(null, new Compra(1, 9701).retrieve().getDtEstoque());
		DB.closeThreadConnection();
	}

	@Test
	public void requisitionsAreQuotedLinkedToPurchasesAndCancelled() throws Exception {
		Cliente c = compra("T Cerveja", "T Gelo");
		associa();
		// The first requisition of product 9701 is number 1, and the product's requisition field
		// then ends with the user's name and the quantity.
		String prq = c.post(CMD + "saveRequisicao", "emp", "1", "prd", "9701", "prq_qtd", "24", "prq_obs", "festa", "prq_urgente", "S", "prq_preferencias", "Marca X");
		assertTrue(prq, prq.contains("\"prq\":1") && prq.contains("\"prq_urgente\":\"S\""));
		assertTrue(new Produto(1, 9701).retrieve().getRequisicao().endsWith(":Administrador:24"));
		DB.closeThreadConnection();
		String abertas = c.post(CMD + "getRequisicoesAbertas", "emp", "1", "frn", "9701", "_comprados", "N");
		// Open requisitions show the supplier code with its description, and the last unit value
		// from purchase 9701, 60 for 24 units, which is 2.5.
		assertTrue(abertas, abertas.contains("\"prq_obs\":\"festa\"") && abertas.contains("\"fpr_desc\":\"A1 Cerveja cx\"") && abertas.contains("\"_vrunitario\":2.5"));

		// 12 units quoted at 27 give 2.25 each, while a zero quantity is refused.
		String cot = c.post(CMD + "setCotacao", "emp", "1", "prd", "9701", "frn", "9701", "fpr", "A1", "cot_qtd", "12", "cot_vrtotal", "27", "cot_obs", "", "cot_unid", "UN");
		assertTrue(cot, cot.contains("\"cot_vrunitario\":2.25"));
		assertTrue(c.post(CMD + "setCotacao", "emp", "1", "prd", "9701", "frn", "9701", "fpr", "A1", "cot_qtd", "0", "cot_vrtotal", "27", "cot_obs", "", "cot_unid", "UN")
				.contains("Quantidade inválida"));
		// Asking for both products of the supplier also lists code B1, which belongs to product
		// 9702.
		String cotacoes = c.post(CMD + "getCotacoes", "emp", "1", "prd", "9701,9702", "frn", "9701");
		assertTrue(cotacoes, cotacoes.contains("\"cot_vrunitario\":2.25") && cotacoes.contains("\"fpr\":\"B1\""));
		String req = c.post(CMD + "getRequisicoesComprasECotacoes", "emp", "1", "prd", "9701", "prq", "1");
		assertTrue(req, req.contains("\"cit_vrtotal\":60") && req.contains("\"cot_vrtotal\":27"));
		assertTrue(c.post(CMD + "getRequisicoesFichaECompras", "emp", "1", "prd", "9701").contains("\"prq_obs\":\"festa\""));
		assertTrue(c.post(CMD + "getGrpRequisicoesFichaECompras", "emp", "1", "grp", "9701").contains("\"prq_obs\":\"festa\""));

		assertTrue(c.post(CMD + "associaPrqCmpCit", "emp", "1", "prd", "9701", "prq", "1", "cmp", "9701", "cit", "2").contains("Produtos diferentes"));
		assertTrue(c.post(CMD + "associaPrqCmpCit", "emp", "1", "prd", "9701", "prq", "1", "cmp", "9701", "cit", "1").contains("\"cmp\":9701"));
		assertTrue(!c.post(CMD + "getRequisicoesAbertas", "emp", "1", "_comprados", "N").contains("\"prq_obs\":\"festa\""));

		c.post(CMD + "saveRequisicao", "emp", "1", "prd", "9702", "prq_qtd", "2", "prq_obs", "", "prq_urgente", "N");
		// The quantity changes from 2 to 3, with the previous value sent as _anterior.
		String qtd = c.post(CMD + "setProdutoRequisicaoValor", "emp", "1", "prd", "9702", "frn", "9701", "prq", "1", "_coluna", "prq_qtd", "_valor", "3", "_anterior", "2");
		assertTrue(qtd, qtd.contains("\"prq_qtd\":3"));
		// Cancelling records the note and the cancelling user and empties the product's
		// requisition field, and a second cancel is refused.
		String cancelada = c.post(CMD + "cancelaRequisicao", "emp", "1", "prd", "9702", "prq", "1", "prq_obs", "desistimos");
		assertTrue(cancelada, cancelada.contains("\"prq_obs\":\"desistimos\"") && cancelada.contains("\"usr_cancelou\":1"));
		assertTrue(c.post(CMD + "cancelaRequisicao", "emp", "1", "prd", "9702", "prq", "1", "prq_obs", "").contains("Requisição já cancelada"));
		assertEquals("", new Produto(1, 9702).retrieve().getRequisicao());
		DB.closeThreadConnection();
		c.post(CMD + "delRequisicao", "emp", "1", "prd", "9702", "prq", "1");
		assertEquals(null, new renrenix.entities.ProdutoRequisicao(1, 9702, 1).retrieve());
		DB.closeThreadConnection();
		// A fractional quantity of 1.5 is carried over as the quote quantity offered for the
		// product.
		c.post(CMD + "saveRequisicao", "emp", "1", "prd", "9702", "prq_qtd", "1.5", "prq_obs", "", "prq_urgente", "N");
		assertTrue(c.post(CMD + "getCotacoes", "emp", "1", "prd", "9702", "frn", "9701").contains("\"cot_qtd\":1.5"));
	}

	@Test
	public void partnersAreInvitedAcceptedRevokedAndSeeEachOthersPurchases() throws Exception {
		Cliente admin = compra();
		Compra x = new Compra();
		// Provisional companies have negative numbers; they are deleted before the partnerships,
		// since this delete finds them through EmpresaParceria.
		x.execUpdate("delete from Empresa where emp<0 and emp in (select emp1 from EmpresaParceria where emp0=1)");
		x.execUpdate("delete from EmpresaParceria where emp0=1 or emp1=1");
		// Company 9702 gets a supplier and a purchase line of 3 for 45, which company 1 should see
		// only while the partnership is valid.
		EstoqueCmdTest.empresa(9702, "11444777000161", "compras");
		x.execUpdate("insert into Fornecedor (emp, frn, frn_alias) values (9702, 1, 'Cervejaria')");
		x.execUpdate("insert into Compra (emp, cmp, frn, cmp_dtnf) values (9702, 1, 1, ?)", HOJE);
		x.execUpdate("insert into CompraItem (emp, cmp, cit, frn, cit_descfornecedor, cit_qtd, cit_vrtotal) values (9702, 1, 1, 1, 'Cerveja artesanal', 3, 45)");
		DB.closeThreadConnection();

		// Inviting creates a provisional company with a negative number, and the invitation link
		// carries that number.
		String convite = admin.post(CMD + "novoParceiro", "emp", "1", "emp_nome", "T Bar do Ze");
		int provisoria = Integer.parseInt(campo(convite, "emp1"));
		assertTrue(convite, provisoria < 0 && convite.contains("/parceria?emp=" + provisoria));
		// An anonymous client can read the invitation, with both company names.
		String ver = new Cliente().post(CMD + "getParceria", "emp1", "" + provisoria);
		assertTrue(ver, ver.contains("\"emp_nome0\":\"Empresa Modelo\"") && ver.contains("\"emp_nome1\":\"T Bar do Ze\""));
		// Before acceptance, the partner's purchases stay hidden.
		assertTrue(admin.post(CMD + "getComprasItensDeParceiros90dias", "emp", "1", "_busca", "artesanal").startsWith("{\"list\":[]"));

		Cliente parceiro = new Cliente();
		parceiro.post("renrenix.cmds.UsuarioCmd/login", "usr_email", "gerente9702@renrenix.example", "usr_password", "gerente", "_emp", "9702");
		// Accepting from company 9702's login replaces the provisional company, which is then
		// deleted.
		parceiro.post(CMD + "aceitarParceria", "emp0", "1", "emp1", "" + provisoria);
		assertEquals(200, parceiro.status);
		assertEquals(null, new renrenix.entities.Empresa(provisoria).retrieve());
		DB.closeThreadConnection();

		String parceiros = admin.post(CMD + "getParceiros", "emp", "1");
		assertTrue(parceiros, parceiros.contains("\"emp_nome\":\"Filial 9702\"") && parceiros.contains("\"par_valido\":\"S\""));
		assertTrue(admin.post(CMD + "getParceiro", "emp", "1", "emp0", "1", "emp1", "9702").contains("\"emp_nome1\":\"Filial 9702\""));
		String compras = admin.post(CMD + "getComprasItensDeParceiros90dias", "emp", "1", "_busca", "artesanal");
		assertTrue(compras, compras.contains("\"emp_nome\":\"Filial 9702\"") && compras.contains("\"cit_vrtotal\":45"));

		// Revoking hides the partner's purchases again and resuming makes the partnership valid;
		// the row is deleted at the end so that later runs start clean.
		assertTrue(admin.post(CMD + "revogaParceria", "emp", "1", "emp0", "1", "emp1", "9702").contains("\"par_valido\":\"N\""));
		assertTrue(admin.post(CMD + "getComprasItensDeParceiros90dias", "emp", "1", "_busca", "artesanal").startsWith("{\"list\":[]"));
		assertTrue(admin.post(CMD + "retomaParceria", "emp", "1", "emp0", "1", "emp1", "9702").contains("\"par_valido\":\"S\""));
		new Compra().execUpdate("delete from EmpresaParceria where emp0=1 and emp1=9702");
		DB.closeThreadConnection();
	}

	@Test
	public void purchaseLinesAreSearchedAndMonthlyCostsListed() throws Exception {
		Cliente c = compra("T Cerveja", "T Gelo");
		associa();
		// purchase 9701 received today, and an earlier month's purchase of 12 beers for 24
		Compra x = new Compra();
		x.execUpdate("update Compra set cmp_dtestoque=? where emp=1 and cmp=9701", HOJE);
		x.execUpdate("insert into Compra (emp, cmp, frn, cmp_dtgerencial, cmp_dtestoque) values (1, 9702, 9701, ?, ?)", EstoqueCmdTest.dia(-40), EstoqueCmdTest.dia(-40));
		x.execUpdate("insert into CompraItem (emp, cmp, cit, frn, fpr, prd, cit_qtd, cit_vrtotal) values (1, 9702, 1, 9701, 'A1', 9701, 12, 24)");
		DB.closeThreadConnection();
		// A window from yesterday to tomorrow; busca at index 7 is matched against the line text,
		// or against the supplier alias when it starts with *.
		String[] busca = { "emp", "1", "d0", EstoqueCmdTest.dia(-1), "d1", EstoqueCmdTest.dia(1), "busca", "cerveja" };
		String linhas = c.post(CMD + "getComprasItens", busca);
		assertTrue(linhas, linhas.contains("\"prd_desc\":\"T Cerveja\"") && !linhas.contains("Gelo 5kg"));
		busca[7] = "*Distribuidora";
		linhas = c.post(CMD + "getComprasItens", busca);
		assertTrue(linhas, linhas.contains("Gelo 5kg") && linhas.contains("\"frn_alias\":\"T Distribuidora\""));
		busca[7] = "*Ninguem";
		// An unknown supplier alias is reported by name.
		assertTrue(c.post(CMD + "getComprasItens", busca).contains("Fornecedor inexistente [Ninguem]"));
		// For the current month, product 9701 was bought at 24 for 60, which is 2.5 each, with 2
		// as the earlier cost from 12 units for 24; product 9702 was bought at 5 for 10, which is
		// 2 each.
		String mes = HOJE.substring(0, 7), custos = c.post(CMD + "getCustos", "emp", "1", "pct_anomes", mes);
		assertTrue(custos, custos.contains("\"prd\":9701,\"pct_anomes\":\"" + mes + "\",\"prd_qtdcomprado\":24,\"prd_vrtotal\":60,\"prd_custounit\":2.5,\"pct_custoanterior\":2,")
				&& custos.contains("\"prd\":9702,\"pct_anomes\":\"" + mes + "\",\"prd_qtdcomprado\":5,\"prd_vrtotal\":10,\"prd_custounit\":2,\"prd_desc\":\"T Gelo\""));
		// A month long before any test data gives an empty list.
		assertTrue(c.post(CMD + "getCustos", "emp", "1", "pct_anomes", "2000-01").startsWith("{\"list\":[]"));
	}
}
