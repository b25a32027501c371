/*
 * Checks the monthly financial summary page against a known ledger. The shared chart and closed
 * shift supply 30 of products, 5 of discount and 3 of service charge. A purchase of 40 with one
 * bill due inside the month is added before the report is requested.
 */
package renrenix.cmds.fin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class ResumosCmdTest {
	private final Cliente c = new Cliente();

	@Test
	public void theMonthsFinancialSummaryShowsSalesPurchasesDiscountsAndPayables() throws Exception {
		Plano.cria(c);
		Plano.turno();
		Compras.cria(980, "44555666000177", 40);
		// Ten units of the shift's product 960 put the purchase's cost under that product group's
		// stock account, which is why E.B shows under purchases below.
		new CompraItem(1, 980, 1).setPrd(960).setQtd(10).setVrTotal(40).insert();
		new CompraDuplicata(1, 980, 1).setVrFace(40).setDtVencimento(Datetime.toDate_YYYY_MM_DD("2023-03-31")).insert();
		// Done after each batch of direct inserts in these tests, before a request reads the rows.
		DB.closeThreadConnection();
		String h = c.post("renrenix.cmds.ResumosCmd/getResumoFinanceiro", "emp", "1", "anomes", "2023-03");
		assertEquals(h, 200, c.status);
		assertTrue(h, h.contains("[Empresa Modelo] Resumo Financeiro") && !h.contains("Não foi possível"));
		assertTrue(h, h.contains("<nobr>2023-03</td><td align=right style='padding-left:10;padding-right:10;'><nobr><b>&#8660;</b> R$ 30</td>"));
		assertTrue(h, h.contains("<h3>Contas a Pagar</h3>") && h.contains("<td align=right>R$40,00</td>") && h.contains("<i>980</td>"));
		assertTrue(h, h.contains("<h3>Descontos por Centro de Custo</h3>") && h.contains(">X._Outros<td align=right style='padding-right:20'>R$5</td>"));
		// R.P shows 25, the 30 of juices less the 5 discount, and R.R shows the 3 of service
		// charge.
		assertTrue(h, h.contains(">R.P<td align=right style='padding-right:20'>R$25</td>") && h.contains(">R.R<td align=right style='padding-right:20'>R$3</td>"));
		assertTrue(h, h.contains("<h3>Compras por Centro de Custo</h3>") && h.contains("#980") && h.contains(">E.B<td"));
	}
}
