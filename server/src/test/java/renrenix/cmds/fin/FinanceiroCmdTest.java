/*
 * Tests the FinanceiroCmd actions over HTTP against the account plan that Plano.cria builds before
 * each test. It covers account tree edits and date locks, manual and shift cash entries, bank
 * statement and card settlement imports matched to existing rows, monthly balances, stored
 * documents and ledger search. Tests insert their own rows with fixed numbers from 950 up, some
 * deleting rows with those numbers first. They then call the command and check the JSON reply,
 * read with campo, or the entities read back.
 */
package renrenix.cmds.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renrenix.cmds.Restaurante.campo;


import org.junit.Before;
import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.Documento;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Lancamento;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class FinanceiroCmdTest {
	private static final String F = "renrenix.cmds.fin.FinanceiroCmd/";
	private final Cliente c = new Cliente();

	@Before
	public void plano() throws Exception {
		Plano.cria(c);
	}

	@Test
	public void accountsAreAddedRenamedLockedAndDeleted() throws Exception {
		// Adds top-level account Z and then z.1 below it; the reply shows the code without its
		// trailing space and in the case it was sent.
		String z = c.post(F + "addCC", "emp", "1", "cc_codigo", "Z", "cc_desc", "Outros");
		assertEquals(z, 200, c.status);
		String z1 = c.post(F + "addCC", "emp", "1", "cc_codigo", "z.1 ", "cc_desc", "Sub");
		assertTrue(z1, z1.contains("\"cc_codigo\":\"z.1\""));
		assertTrue(c.post(F + "getCCs").contains("\"cc_desc\":\"Sub\""));

		String cc1 = campo(z1, "cc");
		// setCC edits one column: _coluna names it, _valor holds the new value and _anterior the
		// previous one.
		assertTrue(c.post(F + "setCC", "emp", "1", "cc", cc1, "_coluna", "cc_codigo", "_valor", "Z.2", "_anterior", "z.1").contains("\"cc_codigo\":\"Z.2\""));
		// Z cannot be deleted while its child Z.2 exists; once the child is deleted, Z can be
		// deleted as well.
		assertEquals("Centro de Custo com sub-contas", c.post(F + "delCC", "emp", "1", "cc", campo(z, "cc")).trim());
		c.post(F + "delCC", "emp", "1", "cc", cc1);
		assertEquals(200, c.status);
		c.post(F + "delCC", "emp", "1", "cc", campo(z, "cc"));
		assertNull(new CC(1, Integer.parseInt(cc1)).retrieve());

		// Locking A also sets the same lock date on its child A.CX.
		c.post(F + "setTrava", "emp", "1", "cc_codigo", "A", "cc_trava", "2023-01-31");
		assertEquals(200, c.status);
		assertEquals("2023-01-31", Datetime.toStr_YYYY_MM_DD(new CC(1, Plano.cc("A.CX")).retrieve().getTrava()));
		DB.closeThreadConnection();
	}

	@Test
	public void accountCodesFollowTheTreeAndSettingsKeepTheirAccounts() throws Exception {
		// Code rules: a first-level code has one letter, a child's parent must already exist, and
		// a code may not be used twice.
		assertEquals("Código de primeiro nível admite somente 1 letra.", c.post(F + "addCC", "emp", "1", "cc_codigo", "ZZ", "cc_desc", "x").trim());
		assertEquals("Centro de Custo inexistente. [Q]", c.post(F + "addCC", "emp", "1", "cc_codigo", "Q.1", "cc_desc", "x").trim());
		assertEquals("Código já utilizado.", c.post(F + "addCC", "emp", "1", "cc_codigo", "A", "cc_desc", "x").trim());
		// Deleting A.CX is refused because a setting refers to it, and it is still refused after
		// renaming it to A.CZ.
		assertEquals("Centro de Custo referenciado em Configuracoes", c.post(F + "delCC", "emp", "1", "cc", "" + Plano.cc("A.CX")).trim());
		c.post(F + "setCC", "emp", "1", "cc", "" + Plano.cc("A.CX"), "_coluna", "cc_codigo", "_valor", "A.CZ", "_anterior", "A.CX");
		assertEquals("Centro de Custo referenciado em Configuracoes", c.post(F + "delCC", "emp", "1", "cc", "" + Plano.cc("A.CX")).trim());
	}

	@Test
	public void theLedgerTakesCashEntriesOfAShiftEditsAndDeletesThem() throws Exception {
		// Shift 950 is recreated as open, with 100 in the drawer.
		new Turno().execUpdate("delete from Turno where emp=1 and trn=950");
		new Turno(1, 950).setDtGerencial(Datetime.toDate_YYYY_MM_DD("2023-02-10")).setStatus("A").setCaixaInicio(100).insert();
		DB.closeThreadConnection();
		// A Turno | Caixa entry of -30 lowers the shift's closing cash from 100 to 70.
		String l = c.post(F + "addLancamento", "emp", "1", "trn", "950", "lan_tipo", "Turno | Caixa", "lan_valor", "-30", "lan_desc", "Sangria");
		assertEquals(l, 200, c.status);
		String lan = campo(l, "lan");
		assertEquals(70, new Turno(1, 950).retrieve().getCaixaFim(), 0.001);

		// The text search for lower-case sangria finds the entry described Sangria.
		assertTrue(c.post(F + "getLancamentos", "emp", "1", "d0", "2023-02-01", "d1", "2023-02-28", "busca", "sangria").contains("\"lan\":" + lan));
		assertTrue(c.post(F + "getLancamento", "emp", "1", "lan", lan).contains("\"_cc_codigo_deb\":\"A.CX\""));
		// The statement for A starts with an opening balance row and shows this entry as a debit
		// of 30, leaving a balance of -30.
		String extrato = c.post(F + "getExtrato", "emp", "1", "d0", "2023-02-01", "d1", "2023-02-28", "cc_codigo", "A");
		assertTrue(extrato, extrato.contains("\"lan_desc\":\"Saldo inicial\"") && extrato.contains("\"_vdebito\":30,\"_saldo\":-30"));

		// setLancamentos takes numbered rows, with field suffixes 0, 1 and so on. A row whose lan
		// is 0 inserts a new entry, while an existing number updates that entry, as the checks
		// below show.
		String s = c.post(F + "setLancamentos", "emp", "1", "lan0", lan, "lan_data0", "2023-02-10", "lan_desc0", "Sangria p/ banco", "lan_valor0", "30",
				"_cc_codigo_deb0", "A.CX", "_cc_codigo_cred0", "A.B", "lan1", "0", "lan_data1", "2023-02-11", "lan_desc1", "Tarifa", "lan_valor1", "5",
				"_cc_codigo_deb1", "A.B", "_cc_codigo_cred1", "D");
		assertEquals(s, 200, c.status);
		Lancamento editado = new Lancamento(1, Integer.parseInt(lan)).retrieve();
		assertEquals("Sangria p/ banco", editado.getDesc());
		assertEquals(Plano.cc("A.B"), editado.getCCCredito());
		assertEquals(1, new Lancamento().retrieveList("select * from Lancamento where emp=1 and lan_desc='Tarifa'").size());

		// Deleting the shift's cash entry, even after its edit, restores the closing cash to 100.
		c.post(F + "delLancamento", "emp", "1", "lan", lan);
		assertEquals(200, c.status);
		assertNull(new Lancamento(1, Integer.parseInt(lan)).retrieve());
		assertEquals(100, new Turno(1, 950).retrieve().getCaixaFim(), 0.001);
		DB.closeThreadConnection();
	}

	@Test
	public void anEntryInALockedPeriodIsRefused() throws Exception {
		// A lock on A.B refuses an entry dated before the lock date and stores nothing; the same
		// entry dated after it is accepted.
		c.post(F + "setTrava", "emp", "1", "cc_codigo", "A.B", "cc_trava", "2023-01-31");
		String s = c.post(F + "setLancamentos", "emp", "1", "lan0", "0", "lan_data0", "2023-01-15", "lan_desc0", "Tarifa", "lan_valor0", "5",
				"_cc_codigo_deb0", "A.B", "_cc_codigo_cred0", "D");
		assertTrue(s, s.startsWith("Centro(s) de Custo com travas de data") && s.contains("CC [A.B]"));
		assertEquals(0, new Lancamento().retrieveList("select * from Lancamento where emp=1 and lan_desc='Tarifa'").size());
		c.post(F + "setLancamentos", "emp", "1", "lan0", "0", "lan_data0", "2023-02-01", "lan_desc0", "Tarifa", "lan_valor0", "5",
				"_cc_codigo_deb0", "A.B", "_cc_codigo_cred0", "D");
		assertEquals(200, c.status);
		DB.closeThreadConnection();
	}

	@Test
	public void aBankStatementIsMatchedToTheLedgerAndItsEntriesSaved() throws Exception {
		// cc_padrao gives A.B the statement's account id and gives D the memo pattern TARIFA*;
		// entry 950 of 12.5 is the row the statement's debit should match.
		new CC().execUpdate("update CC set cc_padrao='12345-6' where emp=1 and cc=?", Plano.cc("A.B"));
		new CC().execUpdate("update CC set cc_padrao='TARIFA*' where emp=1 and cc=?", Plano.cc("D"));
		new Lancamento(1, 950).setDesc("Tarifa do mes").setValor(12.5).setData(Datetime.toDate_YYYY_MM_DD("2023-03-06"))
				.setCCDebito(Plano.cc("A.B")).setCCCredito(Plano.cc("D")).setTipo("Manual").insert();
		DB.closeThreadConnection();
		// OFX text with a debit of -12.50 and a credit of 200.00; the credit's posting date has no
		// time part.
		String ofx = "OFXHEADER:100\nDATA:OFXSGML\n<OFX>\n<BANKMSGSRSV1><STMTTRNRS><STMTRS>\n<BANKACCTFROM>\n<BANKID>0341\n<ACCTID>12345-6\n</BANKACCTFROM>\n"
				+ "<BANKTRANLIST>\n<STMTTRN>\n<TRNTYPE>DEBIT\n<DTPOSTED>20230306120000[-3:BRT]\n<TRNAMT>-12.50\n<FITID>F1\n<MEMO>TARIFA PACOTE\n</STMTTRN>\n"
				+ "<STMTTRN>\n<TRNTYPE>CREDIT\n<DTPOSTED>20230307\n<TRNAMT>200.00\n<FITID>F2\n<MEMO>DEPOSITO\n</STMTTRN>\n</BANKTRANLIST>\n</STMTRS></STMTTRNRS></BANKMSGSRSV1>\n</OFX>\n";
		String l = c.post(F + "uploadLancamentos", "emp", "1", "_texto", ofx);
		assertEquals(l, 200, c.status);
		// the debit matches entry 950 and takes its number; the credit is new, on the bank's account
		assertTrue(l, l.contains("\"lan\":950,") && l.contains("MUITO PROVAVEL") && l.contains("\"lan_docdebito\":\"F1\""));
		assertTrue(l, l.contains("\"lan_desc\":\"DEPOSITO\"") && l.contains("\"_cc_codigo_cred\":\"A.B\"") && l.contains("CCd? [DEPOSITO]"));

		// Saving keeps the statement ids: F1 becomes the debit document of entry 950, and F2 the
		// credit document of the new deposit row.
		c.post(F + "setLancamentos", "emp", "1", "lan0", "950", "lan_data0", "2023-03-06", "lan_desc0", "Tarifa do mes", "lan_valor0", "12.5",
				"_cc_codigo_deb0", "A.B", "_cc_codigo_cred0", "D", "lan_docdebito0", "F1", "lan1", "0", "lan_data1", "2023-03-07",
				"lan_desc1", "DEPOSITO", "lan_valor1", "200", "_cc_codigo_deb1", "A.CX", "_cc_codigo_cred1", "A.B", "lan_doccredito1", "F2");
		assertEquals(200, c.status);
		assertEquals("F1", new Lancamento(1, 950).retrieve().getDocDebito());
		assertEquals(1, new Lancamento().retrieveList("select * from Lancamento where emp=1 and lan_doccredito='F2' and lan_valor=200").size());
		// Text that matches no known statement format is refused.
		assertEquals("Arquivo não reconhecido", c.post(F + "uploadLancamentos", "emp", "1", "_texto", "qualquer\ncoisa").trim());
		DB.closeThreadConnection();
	}

	@Test
	public void aCardSettlementFileIsMatchedToTheSalesCardPaymentsAndConsolidated() throws Exception {
		// Clears sale 950 and its payments, and payment methods from 950 up, before inserting a
		// 50.00 card payment at 20:15:00.
		for (String t : new String[] {"Venda", "VendaPagamento", "FormaPagamento"})
			new Turno().execUpdate("delete from " + t + " where emp=1 and " + (t.equals("FormaPagamento") ? "fpg>=950" : "vd=950"));
		new FormaPagamento(1, 950).setDesc("Visa Credito").insert();
		new Venda(1, 950).setDesc("Mesa 5").insert();
		new VendaPagamento(1, 950, 1).setFpg(950).setValor(50).setHrLancamento(Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2023-02-10 20:15:00")).setUsrLancou(1).insert();
		DB.closeThreadConnection();
		// A settlement line of the same amount at 20:16:40 is matched to payment 1 of sale 950
		// even though the times differ by 1 minute 40 seconds.
		String stone = "\"HORA DA VENDA\";\"TIPO\";\"BANDEIRA\";\"STATUS\";\"STONE ID\";\"VALOR BRUTO\";\"VALOR LIQUIDO\";\"N CARTAO\";\"SERIAL NUMBER\"\n"
				+ "\"10/02/2023 20:16:40\";\"Credito 1x\";\"Visa\";\"Aprovada\";\"777\";\"50,00\";\"48,50\";\"4111****1111\";\"SN1\"\n";
		String r = c.post(F + "uploadArquivoCartao", "_texto", stone);
		assertEquals(r, 200, c.status);
		assertTrue(r, r.contains("\"_parser\":\"Stone\"") && r.contains("\"vd\":950,\"pag\":1") && r.contains("\"_fpg_desc\":\"Visa Credito\""));
		// A second, comma-separated layout is detected by another parser and matches the same
		// payment.
		String elavon = "Data do Processamento,Data do Pagamento,Data da Transação,Hora da Transação,Produto,,,Bandeira,,,Nº Cartão,,Cód de Autorização,"
				+ "Valor Total da Transação,Valor da Transação,Valor Líquido,Taxa\n11/02/2023,12/03/2023,10/02/2023,20:16:40,Credito,,,Visa Credito,,,4111****1111,,777,50.00,50.00,48.50,3\n";
		r = c.post(F + "uploadArquivoCartao", "_texto", elavon);
		assertTrue(r, r.contains("\"_parser\":\"Elavon\"") && r.contains("\"vd\":950,\"pag\":1"));

		// Consolidating stores the authorization code and a consolidation time on the payment. The
		// payment's method then has a description that joins the parser name and the card brand
		// with a dash.
		String vp = c.post(F + "consolidaCartao", "vd", "950", "pag", "1", "pag_cartao", "4111****1111", "pag_autorizacao", "777",
				"pag_hrtransacao", "2023-02-10 20:16:40", "fpg_desc", "Visa Credito", "_parser", "Stone");
		assertEquals(vp, 200, c.status);
		VendaPagamento p = new VendaPagamento(1, 950, 1).retrieve();
		assertEquals("777", p.getAutorizacao());
		assertTrue(p.getHrConsolidado() != null);
		assertEquals("Stone - Visa Credito", new FormaPagamento(1, p.getFpg()).retrieve().getDesc());
		assertEquals("Arquivo não reconhecido", c.post(F + "uploadArquivoCartao", "_texto", "qualquer\ncoisa").trim());
		DB.closeThreadConnection();
	}

	@Test
	public void monthlyBalancesSumEachAccountAndItsParents() throws Exception {
		// Two entries fall in d0's month: 100 credited to A.CX against R.P, then 40 moved from
		// A.CX to A.B. One entry of 10 to A.CX falls in d1's month. Suffix 0 marks the d0 month
		// and suffix 1 the d1 month.
		new Lancamento(1, 950).setDesc("Vendas").setValor(100).setData(Datetime.toDate_YYYY_MM_DD("2023-03-10"))
				.setCCCredito(Plano.cc("A.CX")).setCCDebito(Plano.cc("R.P")).insert();
		new Lancamento(1, 951).setDesc("Deposito").setValor(40).setData(Datetime.toDate_YYYY_MM_DD("2023-03-11"))
				.setCCCredito(Plano.cc("A.B")).setCCDebito(Plano.cc("A.CX")).insert();
		new Lancamento(1, 952).setDesc("Vendas de fevereiro").setValor(10).setData(Datetime.toDate_YYYY_MM_DD("2023-02-10"))
				.setCCCredito(Plano.cc("A.CX")).setCCDebito(Plano.cc("R.P")).insert();
		DB.closeThreadConnection();
		String s = c.post(F + "processarCCSaldo", "emp", "1", "d0", "2023-03", "d1", "2023-02");
		assertEquals(s, 200, c.status);
		// A's own accounts move 40 between them: only the sale counts for A
		assertTrue(s, s.contains("\"cc_codigo\":\"A\",\"cc_desc\":\"Ativo\""));
		// A.CX: opening 10 from the earlier month, plus 100 credits, minus 40 debits, gives a
		// balance of 60 and a final balance of 70.
		assertTrue(s, s.contains("\"cc_codigo\":\"A.CX\"") && s.contains("\"sld_inicial0\":10,\"sld_creditos0\":100,\"sld_debitos0\":40,\"_balanco0\":60,\"sld_final0\":70"));
		// The parent row: opening 10 plus 100 gives 110, since the 40 between its children nets to
		// zero.
		assertTrue(s, s.contains("\"sld_inicial0\":10,\"sld_creditos0\":100,\"sld_debitos0\":0,\"_balanco0\":100,\"sld_final0\":110"));
		assertTrue(s, s.contains("\"sld_mes1\":\"2023-02\",\"sld_inicial1\":0,\"sld_creditos1\":10"));
		// getCCsESaldo called right after processarCCSaldo returns the same body.
		assertEquals(s, c.post(F + "getCCsESaldo", "emp", "1", "d0", "2023-03", "d1", "2023-02"));
	}

	@Test
	public void anAttachedDocumentIsFetchedAndAPurchaseInstallmentPaid() throws Exception {
		// The text stored as the document's bytes comes back unchanged in doc_bytes64; an unknown
		// document number gets an error message.
		new Documento().execUpdate("delete from Documento where emp=1 and doc=950");
		new Documento(1, 950).setBytes("aGVsbG8=").setContentType("image/png").insert();
		DB.closeThreadConnection();
		assertTrue(c.post(F + "foto", "emp", "1", "doc", "950").contains("\"doc_bytes64\":\"aGVsbG8=\""));
		assertEquals("Documento inexistente", c.post(F + "foto", "emp", "1", "doc", "99999").trim());

		Compras.cria(950, "12345678000199", 300);
		// FinanceiroCmd also takes setContaAPagarLan. With dup 0 and lan 0 it creates the payment
		// and ties it to an installment whose number is read from the stored row. The payment's
		// credit is the supplier's P.F. account, and that installment's paid value becomes 300.
		String cd = c.post(F + "setContaAPagarLan", "emp", "1", "cmp", "950", "dup", "0", "lan", "0", "_cc_codigo_deb", "A.B", "lan_desc", "Boleto",
				"lan_valor", "300", "lan_data", "2023-03-15");
		assertEquals(cd, 200, c.status);
		Lancamento l = new Lancamento().retrieveOne("select * from Lancamento where emp=1 and cmp=950");
		assertEquals(Plano.cc("A.B"), l.getCCDebito());
		assertEquals("P.F.12345678", new CC(1, l.getCCCredito()).retrieve().getCodigo());
		assertEquals(300, new CompraDuplicata(1, 950, l.getDup()).retrieve().asDouble("dup_vrpago"), 0.001);
		DB.closeThreadConnection();
	}

	@Test
	public void theLedgerIsSearchedByAccountValueDocumentOrTextAndTakesOnlyCashEntries() throws Exception {
		// Entry 950 has both accounts and document D9; entry 951 has only a debit account.
		new Lancamento(1, 950).setDesc("Aluguel").setValor(1200).setData(Datetime.toDate_YYYY_MM_DD("2023-03-05")).setCCDebito(Plano.cc("A.B"))
				.setCCCredito(Plano.cc("D")).setDocDebito("D9").insert();
		new Lancamento(1, 951).setDesc("Sem conta").setValor(80).setData(Datetime.toDate_YYYY_MM_DD("2023-03-06")).setCCDebito(Plano.cc("A.B")).insert();
		DB.closeThreadConnection();
		// Each pair is a query and the one lan it must return. A bare * finds the entry lacking an
		// account, *D filters by account code, $1200 and 80 search by value, #D9 by document, and
		// other text by description. Splitting on "lan": must give exactly two pieces.
		String[][] buscas = {{"*", "951"}, {"*D", "950"}, {"$1200", "950"}, {"80", "951"}, {"#D9", "950"}, {"aluguel", "950"}};
		for (String[] b : buscas) {
			String l = c.post(F + "getLancamentos", "emp", "1", "d0", "2023-03-01", "d1", "2023-03-31", "busca", b[0]);
			assertTrue(b[0] + l, l.contains("\"lan\":" + b[1]) && l.split("\"lan\":").length == 2);
		}
		String todos = c.post(F + "getLancamentos", "emp", "1", "d0", "2023-03-01", "d1", "2023-03-31", "busca", "");
		assertTrue(todos, todos.contains("\"lan\":950") && todos.contains("\"lan\":951"));
		// nothing in the period: 30 days on each side
		assertTrue(c.post(F + "getLancamentos", "emp", "1", "d0", "2023-03-20", "d1", "2023-03-31", "busca", "aluguel").contains("\"lan\":950"));
		// An unknown account code after * is reported by name.
		assertEquals("CC inexistente [XYZ]", c.post(F + "getLancamentos", "emp", "1", "d0", "2023-03-01", "d1", "2023-03-31", "busca", "*XYZ").trim());

		// A zero value is refused ahead of the type check; a Manual entry of 5 then fails as not
		// implemented.
		assertEquals("Valor inválido", c.post(F + "addLancamento", "emp", "1", "lan_tipo", "Manual", "lan_valor", "0", "lan_desc", "x").trim());
		assertEquals("Nao implementado: Manual", c.post(F + "addLancamento", "emp", "1", "lan_tipo", "Manual", "lan_valor", "5", "lan_desc", "x").trim());
	}
}
