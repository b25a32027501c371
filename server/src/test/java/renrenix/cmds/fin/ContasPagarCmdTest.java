/*
 * Exercises the ContasPagarCmd actions over HTTP: listing and editing a purchase's installments,
 * linking a ledger payment to an installment and unlinking it, and the rules that refuse changes
 * to paid, invalid or locked ones. The @Before fixture runs Plano.cria and Compras.cria for
 * purchase 970, then inserts its two installments and a bank payment, numbered 970, that has no
 * purchase set. Each test drives the command, then reads CompraDuplicata and Lancamento back to
 * check what was stored.
 */
package renrenix.cmds.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.Lancamento;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class ContasPagarCmdTest {
	private static final String P = "renrenix.cmds.fin.ContasPagarCmd/";
	private final Cliente c = new Cliente();

	/** Purchase 970 of 300.00 in two installments of 150.00 (15 Mar and 15 Apr), and a bank payment of 150.00 on 15 Mar. */
	@Before
	public void compra() throws Exception {
		Plano.cria(c);
		Compras.cria(970, "11222333000181", 300);
		new CompraDuplicata(1, 970, 1).setVrFace(150).setDtVencimento(Datetime.toDate_YYYY_MM_DD("2023-03-15")).insert();
		new CompraDuplicata(1, 970, 2).setVrFace(150).setDtVencimento(Datetime.toDate_YYYY_MM_DD("2023-04-15")).insert();
		// Payment 970 has only a debit account and no purchase or installment, which is the state
		// the listing and linking tests start from.
		new Lancamento(1, 970).setDesc("Boleto").setValor(150).setData(Datetime.toDate_YYYY_MM_DD("2023-03-15")).setCCDebito(Plano.cc("A.B")).insert();
		DB.closeThreadConnection();
	}

	@Test
	public void theMonthsInstallmentsAreListedWithTheirLikelyPaymentsAndEdited() throws Exception {
		String l = c.post(P + "getContasAPagar", "emp", "1", "d0", "2023-03");
		assertEquals(l, 200, c.status);
		// Before linking, installment 1 shows the payment as ?970; once linked, the same field
		// reads 970.
		assertTrue(l, l.contains("\"dup\":1,") && l.contains("\"lan\":\"?970\"") && l.contains("\"dup\":2,") && l.contains("\"frn_alias\":\"Distribuidora\""));
		String d = c.post(P + "getContaAPagar", "emp", "1", "cmp", "970", "dup", "1");
		assertTrue(d, d.contains("\"dup_vrface\":150,") && d.contains("\"_renrenix.entities.Lancamento\":[{\"emp\":1,\"lan\":970,"));

		// Saves every field of installment 2; an empty dup_dtpago is sent because it is unpaid.
		c.post(P + "saveContaAPagarDup", "emp", "1", "cmp", "970", "dup", "2", "dup_codigo", "BOL-2", "dup_vrface", "160", "dup_vrpago", "0",
				"dup_dtvencimento", "2023-04-20", "dup_dtpago", "");
		assertEquals(200, c.status);
		CompraDuplicata cd = new CompraDuplicata(1, 970, 2).retrieve();
		assertEquals("BOL-2", cd.getCodigo());
		assertEquals(160, cd.getVrFace(), 0.001);
		assertEquals("2023-04-20", Datetime.toStr_YYYY_MM_DD(cd.getDtVencimento()));
		c.post(P + "delContaAPagarDup", "emp", "1", "cmp", "970", "dup", "2");
		assertNull(new CompraDuplicata(1, 970, 2).retrieve());
		DB.closeThreadConnection();
	}

	@Test
	public void aPaymentIsLinkedToAnInstallmentUnlinkedAndDeleted() throws Exception {
		// Linking gives the payment the new description, installment 1 and the supplier's P.F.
		// account as its credit, and sets the installment's paid value to 150.
		String cd = c.post(P + "setContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970", "_cc_codigo_deb", "A.B Banco", "lan_desc", "Boleto 1/2",
				"lan_valor", "150", "lan_data", "2023-03-15");
		assertEquals(cd, 200, c.status);
		Lancamento l = new Lancamento(1, 970).retrieve();
		assertEquals("Boleto 1/2", l.getDesc());
		assertEquals(1, l.getDup());
		assertEquals("P.F.11222333", new CC(1, l.getCCCredito()).retrieve().getCodigo());
		assertEquals(150, new CompraDuplicata(1, 970, 1).retrieve().asDouble("dup_vrpago"), 0.001);
		assertTrue(c.post(P + "getContasAPagar", "emp", "1", "d0", "2023-03").contains("\"lan\":\"970\""));

		// Unlinking clears the purchase on payment 970 but keeps the row, so deleting it as an
		// installment payment is then refused.
		c.post(P + "desassociaContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970");
		assertEquals(0, new Lancamento(1, 970).retrieve().getCmp());
		assertEquals("Lançamento não associado a duplicata", c.post(P + "delContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970").trim());

		// Once relinked, the payment can be deleted through the installment, which removes the
		// Lancamento row itself.
		c.post(P + "setContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970", "_cc_codigo_deb", "A.B", "lan_desc", "Boleto 1/2",
				"lan_valor", "150", "lan_data", "2023-03-15");
		c.post(P + "delContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970");
		assertEquals(200, c.status);
		assertNull(new Lancamento(1, 970).retrieve());
		DB.closeThreadConnection();
	}

	@Test
	public void paidOrLockedInstallmentsAndPaymentsAreKept() throws Exception {
		c.post(P + "setContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970", "_cc_codigo_deb", "A.B", "lan_desc", "Boleto 1/2",
				"lan_valor", "150", "lan_data", "2023-03-15");
		// With a 150 payment linked, the installment cannot be deleted, and its paid value must
		// equal the payment's value, so 140 is refused.
		assertEquals("Duplicata com lançamento associado não pode ser excluida", c.post(P + "delContaAPagarDup", "emp", "1", "cmp", "970", "dup", "1").trim());
		assertEquals("Valor pago diferente do valor do lançamento [150.0]", c.post(P + "saveContaAPagarDup", "emp", "1", "cmp", "970", "dup", "1",
				"dup_codigo", "", "dup_vrface", "150", "dup_vrpago", "140", "dup_dtvencimento", "2023-03-15", "dup_dtpago", "2023-03-15").trim());
		// A face value of 0 is refused even on an unlinked installment.
		assertEquals("Valor de face invalido [0.0]", c.post(P + "saveContaAPagarDup", "emp", "1", "cmp", "970", "dup", "2",
				"dup_codigo", "", "dup_vrface", "0", "dup_vrpago", "0", "dup_dtvencimento", "", "dup_dtpago", "").trim());
		// Locking top-level account A spreads the lock to its child A.B, so deleting the payment
		// dated before the lock is refused with A.B named.
		c.post("renrenix.cmds.fin.FinanceiroCmd/setTrava", "emp", "1", "cc_codigo", "A", "cc_trava", "2023-03-31");
		String s = c.post(P + "delContaAPagarLan", "emp", "1", "cmp", "970", "dup", "1", "lan", "970");
		assertTrue(s, s.startsWith("Centro(s) de Custo com travas de data") && s.contains("CC [A.B]"));
		DB.closeThreadConnection();
	}
}
