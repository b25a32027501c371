/*
 * Exercises EstoqueCmd, the stock commands, by posting to CMD through logged-in clients and
 * checking the replies against rows read straight from the database. The helpers build the
 * fixtures: dia turns a day offset into a yyyy-MM-dd string, and papel recreates a role with a
 * single routine pattern. estoquista logs in a user whose role grants only routines matching
 * estoque%. empresa recreates a company with its NFe data, a manager in role 1 and no products or
 * purchases. The tests cover counts, batch counts, corrections and deletions guarded by the
 * current balance, the date window for a user without the extra routine, transfers between
 * companies, and the ledger and stock value.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoIO;
import renrenix.entities.Usuario;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class EstoqueCmdTest {
	static final String CMD = "renrenix.cmds.EstoqueCmd/";

	/**
	 * Offsets are whole days of 86,400,000 ms from now, computed as long so large offsets cannot
	 * overflow int; dia(-2) is the date two days ago.
	 */
	static String dia(int dias) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + dias * 86400000L));
	}

	/** User 9701 "Estoquista" of company 1 whose role 9701 grants only the routines estoque*; logged in. */
	static Cliente estoquista() throws Exception {
		GuruDB.initTest();
		Usuario u = new Usuario(9701).setNome("Estoquista").setEmail("estoquista@renrenix.example");
		u.delete();
		u.insert();
		papel(1, 9701, "estoque%");
		EmpresaUsuario eu = new EmpresaUsuario(1, 9701).setPapeis("9701").setAtivo(true);
		eu.delete();
		eu.insert();
		DB.closeThreadConnection();
		Cliente c = new Cliente();
		c.login("estoquista@renrenix.example", "estoque");
		return c;
	}

	static void papel(int emp, int pap, String rtn) throws Exception {
		// The role's routine rows are cleared first, so afterwards the role holds exactly the one
		// routine rtn.
		new Papel().execUpdate("delete from PapelRotina where emp=? and pap=?", emp, pap);
		Papel p = new Papel(emp, pap).setDesc("Papel " + pap);
		p.delete();
		p.insert();
		new PapelRotina(emp, pap, rtn).insert();
	}

	/** Company emp, with the given CNPJ and no products or purchases, where user 9702 "Gerente" has role 1 with the given routines. */
	static void empresa(int emp, String cnpj, String rtn) throws Exception {
		Usuario u = new Usuario(9702).setNome("Gerente").setEmail("gerente9702@renrenix.example");
		// Both companies of the transfer test share the manager user, so it is inserted only when
		// missing.
		if (u.retrieve() == null)
			u.insert();
		Empresa e = new Empresa(emp).setNome("Filial " + emp);
		e.set("mun", 3550308);
		e.delete();
		e.insert();
		new Empresa().execUpdate("delete from NFeEmpresa where emp=?", emp);
		// The company's NFeEmpresa row is replaced with the given CNPJ and with names built from
		// emp.
		new Empresa().execUpdate("insert into NFeEmpresa (emp, nfe_cnpj, nfe_razao, nfe_fantasia) values (?, ?, ?, ?)", emp, cnpj, "Filial " + emp + " Ltda", "Filial " + emp);
		papel(emp, 1, rtn);
		EmpresaUsuario eu = new EmpresaUsuario(emp, 9702).setPapeis("1").setAtivo(true);
		eu.delete();
		eu.insert();
		// Tables are emptied with each dependent one before the one it joins to: items before
		// purchases, supplier products before suppliers, and products last.
		for (String t : new String[] { "ProdutoIO", "CompraItem", "Compra", "FornecedorProduto", "Fornecedor", "Produto" })
			new Empresa().execUpdate("delete from " + t + " where emp=?", emp);
	}

	@Test
	public void stockIsCountedCorrectedAndListed() throws Exception {
		Cliente c = ProdutoCmdTest.produtos("T Arroz", "T Feijao");
		// Secos, the purchase group set here, is what the count spreadsheet shows later.
		new Produto().execUpdate("update Produto set prd_grupocompra='Secos' where emp=1 and prd in (9701, 9702)");
		DB.closeThreadConnection();
		// A single count dated two days ago; the reply marks it as a count with pio_contagem S.
		String pio = c.post(CMD + "inserirContagem", "emp", "1", "prd", "9701", "pio_data", dia(-2), "pio_saldo", "10");
		assertTrue(pio, pio.contains("\"pio_saldo\":10") && pio.contains("\"pio_contagem\":\"S\""));
		// Batch rows are numbered 0 to c−1 by suffix. The value 7,5 uses a decimal comma and is
		// read as 7.5, and prd_requisicao1 records a request of 20 for the second product.
		assertEquals("OK", c.post(CMD + "setContagemEmLote", "emp", "1", "c", "2", "pio_data", dia(0), "prd0", "9701", "pio_saldo0", "7,5", "prd1", "9702",
				"pio_saldo1", "3", "prd_requisicao1", "20").trim());
		// The latest count sets the product's stock: today's 7.5 replaces the 10 of two days ago.
		assertEquals(7.5, new Produto(1, 9701).retrieve().getEstoque(), 0.001);
		// The request is stored as text ending in the user's name and the quantity.
		assertTrue(new Produto(1, 9702).retrieve().getRequisicao().endsWith(":Administrador:20"));
		DB.closeThreadConnection();

		String info = c.post(CMD + "getInfoContagem", "prd", "9701", "pio_data", dia(0));
		// For today's date the info gives that date's count and the earlier count with its date.
		assertTrue(info, info.contains("Contagem existente na data: 7.5 | Em " + dia(-2) + ": 10"));
		String lista = c.post(CMD + "getProdutosParaContagem", "emp", "1");
		assertTrue(lista, lista.contains("\"prd_desc\":\"T Arroz\"") && lista.contains("\"prd_contagemsaldo\":7.5"));
		String planilha = c.post(CMD + "getPlanilhaContagem", "emp", "1");
		assertTrue(planilha, planilha.contains("<td>T Feijao</td>") && planilha.contains("Secos"));

		// The count's id is taken from the first reply with a last-match regex.
		int id = Integer.parseInt(pio.replaceAll(".*\"pio\":(\\d+).*", "$1").trim());
		// pio_saldo0 must equal the stored balance and pio_saldo1 is the new one. Here 9 differs
		// from the stored 10, so the correction is refused, while 10 to 11 goes through.
		assertTrue(c.post(CMD + "corrigePIO", "prd", "9701", "pio", "" + id, "pio_saldo0", "9", "pio_saldo1", "11").contains("Saldo desatualizado não pode ser corrigido."));
		assertTrue(c.post(CMD + "corrigePIO", "prd", "9701", "pio", "" + id, "pio_saldo0", "10", "pio_saldo1", "11").contains("\"pio_saldo\":11"));
		// Deletion likewise needs the current balance, now 11, so the stale 10 is refused.
		assertTrue(c.post(CMD + "deletePIO", "prd", "9701", "pio", "" + id, "pio_saldo", "10").contains("Saldo desatualizado. Não pode ser excluído."));
		c.post(CMD + "deletePIO", "prd", "9701", "pio", "" + id, "pio_saldo", "11");
		assertEquals(null, new ProdutoIO(1, id).retrieve());
		DB.closeThreadConnection();
	}

	@Test
	public void countsOlderThanTheWindowNeedTheirRoutine() throws Exception {
		ProdutoCmdTest.produtos("T Sal");
		Cliente c = estoquista();
		// With only the estoque% routines, a count dated 10 days back is refused while one dated 3
		// days back is accepted, so the allowed window ends between the two.
		assertTrue(c.post(CMD + "setContagemEmLote", "emp", "1", "c", "1", "pio_data", dia(-10), "prd0", "9701", "pio_saldo0", "4").contains("Sem permissão"));
		assertEquals("OK", c.post(CMD + "setContagemEmLote", "emp", "1", "c", "1", "pio_data", dia(-3), "prd0", "9701", "pio_saldo0", "4").trim());
		assertEquals(4.0, new Produto(1, 9701).retrieve().getEstoque(), 0.001);
		DB.closeThreadConnection();
	}

	@Test
	public void stockIsTransferredToACompanyWhereTheUserMayReceiveIt() throws Exception {
		GuruDB.initTest();
		// Role 1 gets the routine pattern % in both companies, so the manager may use every
		// routine in each.
		empresa(9701, "11222333000181", "%");
		empresa(9702, "11444777000161", "%");
		// Source product 1 and destination product 5 share the description T Farinha, and only the
		// source has an NCM.
		new Produto(9701, 1).setDesc("T Farinha").setUnid("KG").setAtivo(true).setNFeNCM("21069090").insert();
		new Produto(9702, 5).setDesc("T Farinha").setUnid("KG").setAtivo(true).insert();
		DB.closeThreadConnection();
		Cliente c = new Cliente();
		// Logs in through UsuarioCmd directly, choosing company 9701 with _emp.
		c.post("renrenix.cmds.UsuarioCmd/login", "usr_email", "gerente9702@renrenix.example", "usr_password", "gerente", "_emp", "9701");
		String lista = c.post(CMD + "getProdutosParaTransferencia", "emp", "9701");
		// Products are named across companies as company-product, here 9701-1.
		assertTrue(lista, lista.contains("\"prd_idexterno_\":\"9701-1\""));
		// One row moves 2 units of source product 1 at 4,5 each from emp to emp1, on today's stock
		// date.
		String[] transf = { "emp", "9701", "emp1", "9702", "c", "1", "cmp_dtestoque", dia(0), "prd0", "1", "cit_qtd0", "2", "_vrunitario0", "4,5" };
		assertEquals("OK", c.post(CMD + "transfere", transf).trim());

		Produto destino = new Produto(9702, 5).retrieve();
		String entrada = "select c.cmp_tipo, c.cmp_vrtotal, ci.prd, ci.cit_qtd, f.frn_alias, fp.prd as fpr_prd from Compra c join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp"
				+ " join Fornecedor f on f.emp=c.emp and f.frn=c.frn join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr where c.emp=9702";
		// On the receiving side the transfer is a purchase of type T totalling 2 × 4.5 = 9 for
		// product 5. It comes from a supplier named after the source company, whose supplier
		// product also points at 5.
		Produto e = new Produto().retrieveOne(entrada);
		assertEquals("T", e.getString("cmp_tipo"));
		assertEquals(9.0, e.asDouble("cmp_vrtotal"), 0.001);
		assertEquals(5, e.getInt("prd"));
		assertEquals(5, e.getInt("fpr_prd"));
		assertEquals(2.0, e.asDouble("cit_qtd"), 0.001);
		assertEquals("Filial 9701", e.getString("frn_alias"));
		// The source records the same movement with negated quantity and total, −2 and −9.
		Produto s = new Produto().retrieveOne("select c.cmp_vrtotal, ci.cit_qtd from Compra c join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp where c.emp=9701");
		assertEquals(-2.0, s.asDouble("cit_qtd"), 0.001);
		assertEquals(-9.0, s.asDouble("cmp_vrtotal"), 0.001);
		DB.closeThreadConnection();

		// without the transfer routine in the destination, or without a place there, the transfer is refused
		papel(9702, 1, "compras");
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "transfere", transf).contains("Usuário sem acesso a transferência no destino"));
		// With the user's link to company 9702 removed, the transfer is refused on the user
		// instead.
		new EmpresaUsuario(9702, 9702).delete();
		DB.closeThreadConnection();
		assertTrue(c.post(CMD + "transfere", transf).contains("Usuário inexistente [9702]"));
		// Neither refusal added a purchase: only the first transfer's remains.
		assertEquals(1, new Produto().retrieveListParameters("select cmp from Compra where emp=9702").size());
		DB.closeThreadConnection();
	}

	@Test
	public void ledgerShowsCountsAndMovementsAndValuesTheStock() throws Exception {
		Cliente c = ProdutoCmdTest.produtos("T Oleo");
		new Produto(1, 9701).setPrecoCusto(8.0).setNFeNCM("21069090").update();
		// Counts of 5 and 13 bracket movements of +12 and −3 on the days between them.
		new ProdutoIO(1).setPrd(9701).setData(Datetime.toDate_YYYY_MM_DD(dia(-3))).setContagem(true).setSaldo(5).insert();
		new ProdutoIO(1).setPrd(9701).setData(Datetime.toDate_YYYY_MM_DD(dia(-2))).setContagem(false).setQtd(12).insert();
		new ProdutoIO(1).setPrd(9701).setData(Datetime.toDate_YYYY_MM_DD(dia(-1))).setContagem(false).setQtd(-3).insert();
		new ProdutoIO(1).setPrd(9701).setData(Datetime.toDate_YYYY_MM_DD(dia(0))).setContagem(true).setSaldo(13).insert();
		DB.closeThreadConnection();
		// The ledger carries the balance from each count through the movements after it: 5 + 12 =
		// 17, then 17 − 3 = 14.
		String extrato = c.post(CMD + "getProdutoExtrato", "emp", "1", "prd", "9701");
		// 5 counted, +12, -3 gives 14, and the count of 13 shows one out
		assertTrue(extrato, extrato.contains("\"pio_saldo\":17") && extrato.contains("\"pio_saldo\":14") && extrato.contains("\"pio_qtd_out\":1,"));
		// The stock follows the latest count, 13, not the running balance of 14.
		assertEquals(13.0, new Produto(1, 9701).retrieve().getEstoque(), 0.001);
		DB.closeThreadConnection();

		String valor = c.post(CMD + "getProdutosParaValorEstoque", "emp", "1");
		int i = valor.indexOf("\"prd_desc\":\"T Oleo\"");
		// Cuts out the T Oleo object between its surrounding braces, as in ConfigCmdTest.
		String oleo = valor.substring(valor.lastIndexOf('{', i), valor.indexOf('}', i));
		// At cost 8, the stock of 13 is valued at 13 × 8 = 104, and the one unit lost at the count
		// at −1 × 8 = −8.
		assertTrue(oleo, oleo.contains("\"prd_precocusto_\":104") && oleo.contains("\"pio_qtd\":-1") && oleo.contains("\"pio_valor\":-8"));

		String es = c.post(CMD + "getEntradasESaidasDoProduto", "emp", "1", "prd", "9701", "_dt", dia(0));
		// Today has only the count of 13 and no movement, so _saidas comes back empty.
		assertTrue(es, es.contains("\"_dt\":") && es.contains("\"_saidas\":[]"));
	}
}
