/*
 * Tests that each chart endpoint answers with a PNG image for a shift's sales. Before each test,
 * company 1's rows keyed 901 to 903 are deleted and rebuilt: a cash payment form, a group and
 * product, three closed shifts on fixed dates, and for shifts 901 and 902 one sale of two units at
 * 10.00 paid 20 in cash. The tests log in as admin and post to ChartCmd/getGrafico plus a chart
 * name, checking results through png.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.FormaPagamento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class ChartCmdTest {
	private final Cliente c = new Cliente();

	/** Shifts 901 (10 May 2024) and 902 (20 April) with one sale each, two juices paid in cash; shift 903 without sales. */
	@Before
	public void turnos() throws Exception {
		GuruDB.initTest();
		// Each prefix ends with its key column, so appending "between 901 and 903" clears rows
		// left from an earlier run before the inserts.
		for (String t : new String[] {"Turno where emp=1 and trn", "Venda where emp=1 and vd", "VendaItem where emp=1 and vd", "VendaPagamento where emp=1 and vd",
				"FormaPagamento where emp=1 and fpg", "GrupoProduto where emp=1 and grp", "Produto where emp=1 and prd"})
			new Turno().execUpdate("delete from " + t + " between 901 and 903");
		new FormaPagamento(1, 901).setDesc("Dinheiro").setNFeTPAG("01").insert();
		new GrupoProduto(1, 901).setDesc("Bebidas").insert();
		new Produto(1, 901).setDesc("Suco").setGrp(901).insert();
		// Shift 901 + i is dated dias[i]; the loop below reuses dias[n - 901] to time each sale's
		// item at 20:30 that day.
		String[] dias = {"2024-05-10", "2024-04-20", "2024-05-11"};
		for (int i = 0; i < 3; i++)
			new Turno(1, 901 + i).setDtGerencial(Datetime.toDate_YYYY_MM_DD(dias[i])).setStatus("X").insert();
		for (int n = 901; n <= 902; n++) {
			new Venda(1, n).setTrn(n).setPessoas(2).setDesc("Mesa 1").setVrProdutos(20).insert();
			new VendaItem(1, n, 1).setPrd(901).setQtd(2).setVrUnitario(10.0).setStatus(VendaItem.STATUS.ENTREGUE).setUsrLancou(1)
					.setHrLancamento(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dias[n - 901] + " 20:30:00")).insert();
			new VendaPagamento(1, n, 1).setFpg(901).setValor(20).setUsrLancou(1).insert();
		}
		DB.closeThreadConnection();
		c.login(UsuarioCmdTest.ADMIN, "admin");
	}

	private String png(String grafico, String... parametros) throws Exception {
		String png = c.post("renrenix.cmds.ChartCmd/getGrafico" + grafico, parametros);
		assertEquals(png, 200, c.status);
		// A PNG starts with byte 0x89, which is not valid UTF-8 on its own and so reads back as
		// U+FFFD followed by "PNG".
		assertTrue(grafico, png.startsWith("\uFFFDPNG"));
		return png;
	}

	@Test
	public void salesOverTimeChartsAreImagesOfTheShiftsAndPeriodsSales() throws Exception {
		// Items are launched by user 1, so filtering by user 999 must draw a different image than
		// the unfiltered chart.
		assertNotEquals(png("VendasHoras", "emp", "1", "trn", "901", "usr", "999"), png("VendasHoras", "emp", "1", "trn", "901"));
		png("Presenca", "emp", "1", "trn", "901");
		png("VendasDia", "emp", "1", "trn", "901");
		png("VendasDia", "emp", "1", "trn", "901", "prd", "901");
		png("VendasMes", "emp", "1", "trn", "901");
	}

	@Test
	public void shiftBreakdownChartsAreImagesOfTheShiftsSales() throws Exception {
		for (String grafico : new String[] {"FormasPagamento", "Usuarios", "Grupos", "Produtos"})
			png(grafico, "emp", "1", "trn", "901");
	}

	@Test
	public void aShiftWithoutSalesOrAnUnknownShiftHasNoChart() throws Exception {
		// Shift 903 exists but has no sales, while shift 99999 does not exist; both answer "Sem
		// dados", and the status is checked only after the unknown shift, where it is 500.
		assertEquals("Sem dados", c.post("renrenix.cmds.ChartCmd/getGraficoFormasPagamento", "emp", "1", "trn", "903").trim());
		assertEquals("Sem dados", c.post("renrenix.cmds.ChartCmd/getGraficoVendasHoras", "emp", "1", "trn", "99999").trim());
		assertEquals(500, c.status);
	}
}
