/*
 * Drives the ClassificacaoCmd actions over HTTP through a Cliente, posting shift 960's sales,
 * receivables, discounts, cash, stock cost and stock counts, plus a purchase, into the ledger. It
 * checks both the JSON replies and the Lancamento rows stored. Before each test, Plano.cria and
 * Plano.turno prepare the account plan and the shift. Most postings go through posta, which reads
 * the rows a get action proposes and sends them back with the matching set action. lancados counts
 * the stored rows. Direct entity writes end with DB.closeThreadConnection before the next server
 * call.
 */
package renrenix.cmds.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Lancamento;
import renrenix.entities.ProdutoIO;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class ClassificacaoCmdTest {
	/**
	 * Action prefix: the action name is appended to it to form each request path.
	 */
	private static final String K = "renrenix.cmds.fin.ClassificacaoCmd/";
	/**
	 * One client per test instance; its status field is read right after a post to check the reply
	 * code of that call.
	 */
	private final Cliente c = new Cliente();

	@Before
	public void turno() throws Exception {
		Plano.cria(c);
		Plano.turno();
	}

	/**
	 * Round trip used by most tests. It calls the get action whose name is acao with set replaced
	 * by get, passing emp=1 and chave=valor. Plano.linhas turns that reply, plus emp=1 and
	 * lan=valor, into the fields posted to acao. A status other than 200 fails the test, with the
	 * reply as the message. For example, posta("setVendasLancamentos", "lan", "960") reads
	 * getVendasLancamentos for lan 960 and stores what it proposes.
	 */
	private String posta(String acao, String chave, String valor) throws Exception {
		String r = c.post(K + acao, Plano.linhas(c.post(K + acao.replace("set", "get"), "emp", "1", chave, valor), "emp", "1", "lan", valor));
		assertEquals(r, 200, c.status);
		return r;
	}

	/**
	 * Counts company 1's Lancamento rows matching a raw SQL condition pasted into the query text,
	 * then closes the thread's connection. Callers compare accounts by the numbers Plano.cc
	 * returns.
	 */
	private static int lancados(String where) throws Exception {
		int n = new Lancamento().retrieveList("select * from Lancamento where emp=1 and " + where).size();
		DB.closeThreadConnection();
		return n;
	}

	@Test
	public void aShiftsSalesReceivablesDiscountsAndCashArePostedToTheLedger() throws Exception {
		// Sales of shift 960: a juice line of 3 at R$8,33 and a 10% service charge on R$30. Two
		// sale rows credit A.R, and the row debiting R.P holds 25.
		String v = posta("setVendasLancamentos", "lan", "960");
		assertTrue(v, v.contains("\"lan_desc\":\"Bebidas | Suco [3 x R$8,33]\"") && v.contains("\"lan_desc\":\"Repique sobre R$30 [10.0%]\""));
		assertEquals(2, lancados("trn=960 and lan_tipo like 'Venda |%' and cc_credito=" + Plano.cc("A.R")));
		assertEquals(25, new Lancamento().retrieveOne("select * from Lancamento where emp=1 and trn=960 and cc_debito=?", Plano.cc("R.P")).getValor(), 0.001);

		// Receivables split the shift's 28 into a fee of 0.7 credited to D.T and a deposit of 27.3
		// credited to A.B; 0.7 + 27.3 = 28, the sales value the worklist test expects for this
		// shift.
		String r = posta("setRecebiveisLancamentos", "lan", "960");
		assertTrue(r, r.contains("\"lan_valor\":0.7,") && r.contains("\"lan_valor\":27.3,"));
		assertEquals(1, lancados("trn=960 and lan_tipo='Pag | Deposito' and lan_data='2023-04-10' and cc_credito=" + Plano.cc("A.B")));
		assertEquals(1, lancados("trn=960 and lan_tipo='Pag | Taxa' and lan_valor=0.7 and cc_credito=" + Plano.cc("D.T")));

		// Discounts yield one partial discount of 5, tied to sale 960 and debited to D.DP.
		posta("setDescontosLancamentos", "lan", "960");
		assertEquals(1, lancados("trn=960 and lan_tipo='Desconto | Parcial' and vd=960 and lan_valor=5 and cc_debito=" + Plano.cc("D.DP")));

		// Cash rows are sent by hand rather than through posta: row 0 is Troco of 20, credited to
		// A.CX and debited to A.B. The shift's closing cash must then be 120, and reading the cash
		// rows back must return the very same body.
		String cx = c.post(K + "setCaixaLancamentos", "emp", "1", "lan", "960", "lan_desc0", "Troco", "lan_valor0", "20", "_cc_codigo_cred0", "A.CX",
				"_cc_codigo_deb0", "A.B");
		assertTrue(cx, cx.contains("\"lan_desc\":\"Troco\"") && cx.contains("\"_cc_codigo_cred\":\"A.CX\""));
		assertEquals(120, new Turno(1, 960).retrieve().getCaixaFim(), 0.001);
		assertEquals(cx, c.post(K + "getCaixaLancamentos", "emp", "1", "lan", "960"));
		DB.closeThreadConnection();
	}

	@Test
	public void aShiftsStockCostAndADaysCountArePostedToTheLedger() throws Exception {
		// Stock cost: 3 units at 4 give 12, debited to E.B and credited to C.E.B, with the
		// product's group name leading the description.
		String e = posta("setEstoqueLancamentos", "lan", "960");
		assertTrue(e, e.contains("\"lan_desc\":\"Bebidas | Suco [3 x $4]\""));
		assertEquals(1, lancados("trn=960 and lan_tipo='Estoque | Grupo' and lan_valor=12 and cc_debito=" + Plano.cc("E.B") + " and cc_credito=" + Plano.cc("C.E.B")));

		// counted 10 on 1 Mar, 3 sold on the 5th, 5 counted on the 11th: 2 missing at 4.00
		String[][] io = {{"2023-03-01", "0", "10", "S"}, {"2023-03-05", "-3", "0", "N"}, {"2023-03-11", "0", "5", "S"}};
		// Inserts ProdutoIO rows 960, 961 and 962 for product 960 from the table above; an S in
		// the fourth column marks a count, anything else a plain movement.
		for (int i = 0; i < io.length; i++)
			new ProdutoIO(1, 960 + i).setPrd(960).setData(Datetime.toDate_YYYY_MM_DD(io[i][0])).setQtd(Double.parseDouble(io[i][1]))
					.setSaldo(Double.parseDouble(io[i][2])).setContagem(io[i][3].equals("S")).insert();
		DB.closeThreadConnection();
		// The count date selects what getContagemLancamentos proposes; the reply is posted back
		// unchanged.
		String k = c.post(K + "setContagemLancamentos", Plano.linhas(c.post(K + "getContagemLancamentos", "emp", "1", "lan_data", "2023-03-11"),
				"emp", "1", "lan_data", "2023-03-11"));
		assertTrue(k, k.contains("\"lan_desc\":\"Bebidas | Suco [-2un x $4] Ajuste\""));
		// The shortfall of 2 units at 4 is booked as -8 against E.B.
		assertEquals(1, lancados("lan_data='2023-03-11' and lan_tipo='Contagem' and lan_valor=-8 and cc_debito=" + Plano.cc("E.B")));
	}

	@Test
	public void aPurchasesInstallmentsAndItemsArePostedAgainstTheSuppliersAccount() throws Exception {
		// Purchase 960 totals 40, with one installment of 40 and one item line of 10 units for 40,
		// hence R$4 each. Account 969 carries P.F. plus the first eight digits of the supplier's
		// CNPJ, the code pattern Compras.cria deletes.
		Compras.cria(960, "98765432000155", 40);
		new CompraDuplicata(1, 960, 1).setVrFace(40).setDtVencimento(Datetime.toDate_YYYY_MM_DD("2023-03-31")).insert();
		new CompraItem(1, 960, 1).setPrd(960).setQtd(10).setVrTotal(40).insert();
		new CC(1, 969).setCodigo("P.F.98765432").setDesc("Distribuidora").insert();
		DB.closeThreadConnection();
		// The installment row is dated on its due date and credited to supplier account 969; the
		// item row debits 969 and credits E.B.
		String l = posta("setCompraLancamentos", "lan", "960");
		assertTrue(l, l.contains("\"lan_desc\":\"Bebidas | Suco [10un x R$4] *ñ recebido\""));
		assertEquals(1, lancados("cmp=960 and dup=1 and lan_tipo='Compra | Duplicata' and lan_data='2023-03-31' and cc_credito=969"));
		assertEquals(1, lancados("cmp=960 and prd=960 and lan_tipo='Compra | Produto' and cc_debito=969 and cc_credito=" + Plano.cc("E.B")));
	}

	@Test
	public void theMonthsWorklistShowsWhatIsLeftToPost() throws Exception {
		Compras.cria(960, "98765432000155", 40);
		// The month's worklist shows the purchase as not yet linked and the closed shift's sales
		// with value 28.
		String p = c.post(K + "getPossiveisLancamentos", "emp", "1", "d0", "2023-03");
		assertTrue(p, p.contains("{\"lan_tipo\":\"Compra\",\"lan\":960,\"lan_data\":\"2023-03-01 00:00:00\",\"lan_valor\":40,\"lan_desc\":\"Compra a Distribuidora\",\"lan_consolidado\":\"Ñ ASSOCIADO\"}"));
		assertTrue(p, p.contains("\"lan_desc\":\"Vendas do Turno #960 \",\"lan_consolidado\":\"TRN ENCERRADO\",\"lan_valor\":28"));
		posta("setDescontosLancamentos", "lan", "960");
		// Clearing the credit account on every shift 960 row leaves the single discount row
		// unclassified, so the worklist reports 1/1 with value 5.
		new Lancamento().execUpdate("update Lancamento set cc_credito=null where emp=1 and trn=960");
		p = c.post(K + "getPossiveisLancamentos", "emp", "1", "d0", "2023-03");
		assertTrue(p, p.contains("\"lan_desc\":\"Descontos do Turno #960 \",\"lan_consolidado\":\"1\\/1 lançamentos a classificar\",\"lan_valor\":5"));
		DB.closeThreadConnection();
	}

	@Test
	public void postingNeedsAClosedShiftEachFeesAccountAndTheCashAccount() throws Exception {
		// A couvert of 10 on sale 960 makes the sales read fail, naming the missing couvert
		// revenue account setting.
		new Turno().execUpdate("update Venda set vd_vrcouvert=10 where emp=1 and vd=960");
		assertEquals("Faltando configuração de Conta de Receita de Couvert (ex:R.C)", c.post(K + "getVendasLancamentos", "emp", "1", "lan", "960").trim());
		// A cash row needs A.CX on one side; here neither side is A.CX, so the first row is
		// refused.
		assertEquals("Lançamento 1 não contém Centro de Custo A.CX", c.post(K + "setCaixaLancamentos", "emp", "1", "lan", "960", "lan_desc0", "Troco",
				"lan_valor0", "20", "_cc_codigo_cred0", "A.B", "_cc_codigo_deb0", "D").trim());
		// With the shift reopened, posting fails with status 500, and no row exists for shift 960
		// afterwards.
		new Turno().execUpdate("update Turno set trn_status='A' where emp=1 and trn=960");
		DB.closeThreadConnection();
		assertEquals("Turno aberto", c.post(K + "setDescontosLancamentos", "emp", "1", "lan", "960", "lan_desc0", "x", "lan_valor0", "1").trim());
		assertEquals(500, c.status);
		assertEquals(0, lancados("trn=960"));
	}

	@Test
	public void storedRowsThatTheShiftNoLongerGivesAreMarked() throws Exception {
		// Stock is posted first while product 960 still has its group, so a stored row exists
		// before its accounts change.
		posta("setEstoqueLancamentos", "lan", "960");
		// without its group, the product takes its accounts from its tax code (NCM 0901, coffee)
		new Turno().execUpdate("delete from NCM where ncm=960");
		new Turno().execUpdate("insert into NCM (ncm, ncm_codigo, ncm_nivel, cc_compra, cc_gasto) values (960, '0901', 2, 'E.B', 'C.E.B')");
		// The product's code 09012100 begins with 0901, the level-2 entry inserted above. The
		// expected row drops the group prefix and shows that entry's cc_compra as debit and its
		// cc_gasto as credit.
		new Turno().execUpdate("update Produto set grp=null, prd_nfencm='09012100' where emp=1 and prd=960");
		DB.closeThreadConnection();
		String e = c.post(K + "getEstoqueLancamentos", "emp", "1", "lan", "960");
		assertTrue(e, e.contains("\"lan_desc\":\"Suco [3 x $4]\"") && e.contains("\"_cc_codigo_deb\":\"E.B\",\"cc_credito\":" + Plano.cc("C.E.B")));
		posta("setVendasLancamentos", "lan", "960");
		// Raising the service charge on sale 960 to 4 brings back the stored 10% row, marked as no
		// longer generated. A new row appears beside it at 4 / 30 = 13.33%.
		new Turno().execUpdate("update Venda set vd_vrrepique=4 where emp=1 and vd=960");
		DB.closeThreadConnection();
		String v = c.post(K + "getVendasLancamentos", "emp", "1", "lan", "960");
		assertTrue(v, v.contains("\"lan_desc\":\"Repique sobre R$30 [10.0%]\"") && v.contains("Registro não mais gerado automaticamente")
				&& v.contains("\"lan_desc\":\"Repique sobre R$30 [13.33%]\""));
	}

	@Test
	public void paymentsPostedOneByOneKeepTheirOwnStoredRows() throws Exception {
		// Payment method 961 is flagged for individual posting, with A.B as its receivable
		// account. Sales 961 and 962 on shift 960 each get one payment, of 10 and 11 (vd - 951).
		new FormaPagamento(1, 961).setDesc("Pix").set("fpg_lancamentoindividual", "S").set("cc_recebivel", Plano.cc("A.B")).insert();
		for (int vd = 961; vd <= 962; vd++) {
			new Venda(1, vd).setTrn(960).setDesc("Mesa " + vd).setDtGerencial(Datetime.toDate_YYYY_MM_DD("2023-03-10")).insert();
			new VendaPagamento(1, vd, 1).setFpg(961).setValor(vd - 951).setHrLancamento(Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2023-03-10 22:00:00")).insert();
		}
		DB.closeThreadConnection();
		// posted from the last row up, so that the later sale's row is stored first
		String lista = c.post(K + "getRecebiveisLancamentos", "emp", "1", "lan", "960");
		// Swaps the JSON objects of Mesa 961 and Mesa 962. The pattern matches only when 961 comes
		// directly before 962 and neither object has nested braces. The next assertion fails the
		// test if nothing was swapped.
		String invertida = lista.replaceAll("(\\{[^{}]*Mesa 961[^{}]*\\}),(\\{[^{}]*Mesa 962[^{}]*\\})", "$2,$1");
		assertTrue(invertida, !invertida.equals(lista));
		c.post(K + "setRecebiveisLancamentos", Plano.linhas(invertida, "emp", "1", "lan", "960"));
		String r = c.post(K + "getRecebiveisLancamentos", "emp", "1", "lan", "960");
		// Splitting on the Pag | type marker gives one piece more than there are matches, so 6
		// means five receivable rows; none may contain the text Desc (.
		assertEquals(r, 6, r.split("\"lan_tipo\":\"Pag \\|").length);
		assertTrue(r, !r.contains("Desc ("));
	}
}
