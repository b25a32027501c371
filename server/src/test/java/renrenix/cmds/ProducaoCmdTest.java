/*
 * Tests the production commands against a Restaurante fixture of company 60. Each test gets a new
 * fixture and an open shift in @Before, then sells through r.venda or posts to
 * ProducaoCmd/VendasCmd. The kitchen queue and its item status steps are covered, along with
 * concurrent status checks, recipe consumption on delivery, per-shift availability limits,
 * internal consumption and transformations, and the shift and month reports.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renrenix.cmds.Restaurante.PROD;
import static renrenix.cmds.Restaurante.VD;
import static renrenix.cmds.Restaurante.campo;

import org.junit.Before;
import org.junit.Test;

import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import telnovo.db.DB;

public class ProducaoCmdTest {
	/**
	 * A new fixture for each test, built in restaurante().
	 */
	private Restaurante r;
	/**
	 * The shift opened by the fixture, needed by the per-shift reports.
	 */
	private String trn;

	@Before
	public void restaurante() throws Exception {
		r = new Restaurante();
		trn = r.turno();
	}

	// kitchen display

	@Test
	public void theKitchenDisplayFollowsAnItemFromTheQueueToTheTable() throws Exception {
		String vd = r.venda("Mesa 1", "2", "1");
		String init = r.post(PROD + "getInitFila");
		// The queue starts with the new sale's item 1 and one item waiting; the returned log is
		// the point from which getFila reports changes.
		assertTrue(init, init.contains("\"_fila\":[{\"emp\":60,\"vd\":" + vd + ",\"itm\":1") && init.contains("\"_espera\":1"));
		String log = campo(init, "log");
		assertTrue(r.post(PROD + "getFila", "log", "0").contains("\"vd_mesadesc\":\"Mesa 1\""));
		// Asking from the current log returns an empty object, since nothing changed after it.
		assertEquals("{}", r.post(PROD + "getFila", "log", log).trim());

		// Triples of action, the status the item must still have, and the status it ends with: C
		// to F, F to G, G to P, P to K.
		String[] passos = {"iniciarProducao", "C", "F", "finalizarProducao", "F", "G", "pausar", "G", "P", "entregar", "P", "K"};
		for (int i = 0; i < passos.length; i += 3)
			assertEquals(passos[i], passos[i + 2], campo(r.post(PROD + passos[i], "vd", vd, "itm", "1", "itm_status", passos[i + 1]), "itm_status"));
		assertTrue(r.post(PROD + "getEntregues").contains("\"itm_status\":\"K\""));
		// Printing again sets the item back to not printed.
		assertTrue(r.post(PROD + "imprimeNovamente", "vd", vd, "itm", "1").contains("\"itm_impresso\":\"N\""));

		// a prioritized item leads its table's items, though another table's item stands between them
		String a = r.venda("Mesa 2", "2", "1"), b = r.venda("Mesa 3", "2", "1");
		r.post(VD + "addVendaItemConfirmado", "vd", a, "prd", "1", "itm_qtd", "1");
		r.post(PROD + "iniciarProducao", "vd", a, "itm", "1", "itm_status", "C");
		r.post(PROD + "finalizarProducao", "vd", a, "itm", "1", "itm_status", "F");
		r.post(PROD + "iniciarProducao", "vd", b, "itm", "1", "itm_status", "C");
		r.post(VD + "setItemPrioritario", "vd", a, "itm", "2");
		String fila = r.post(PROD + "getInitFila");
		// The pattern only needs sale a's item 2 to come before its item 1 anywhere in the queue.
		assertTrue(fila, fila.matches("(?s).*\"vd\":" + a + ",\"itm\":2,.*\"vd\":" + a + ",\"itm\":1,.*"));
	}

	@Test
	public void aStatusChangeNeedsTheStatusTheItemStillHas() throws Exception {
		String vd = r.venda("Mesa 1", "2", "1");
		// itm_status0 lists the statuses the item may have; "CF" contains its current one, so it
		// moves to G.
		assertEquals("G", campo(r.post(PROD + "setStatus", "vd", vd, "itm", "1", "itm_status0", "CF", "itm_status1", "G"), "itm_status"));
		// The item is G, not the expected F, so the change is refused and the message shows both
		// values.
		assertEquals("Item com status alterado por outro usuário [G!=F]",
				r.post(PROD + "setStatus", "vd", vd, "itm", "1", "itm_status0", "F", "itm_status1", "K").trim());
		assertEquals("Item com status alterado por outro usuário [G!=C]", r.post(PROD + "iniciarProducao", "vd", vd, "itm", "1", "itm_status", "C").trim());
		assertEquals("G", new VendaItem(60, Integer.parseInt(vd), 1).retrieve().getString("itm_status"));
		// The refused changes leave both the item and the sale's signal at G.
		assertEquals("G", new Venda(60, Integer.parseInt(vd)).retrieve().getString("vd_sinalizacao"));
	}

	@Test
	public void deliveringAnItemConsumesTheIngredientsOfItsRecipe() throws Exception {
		new Produto(60, 3).setDesc("Queijo").setAtivo(true).insert();
		// Each unit of product 2 uses 0.2 of cheese, consumed automatically.
		new ProdutoItem(60, 2, 1).setPrdComponente(3).setQtd(0.2).setGastoAutomatico(true).insert();
		DB.closeThreadConnection();
		String vd = r.venda("Mesa 1", "2", "2");
		r.post(PROD + "entregar", "vd", vd, "itm", "1", "itm_status", "C");
		String gastos = r.post(PROD + "getGastosDoTurno", "trn", trn);
		// Delivering 2 pizzas consumes 2 × 0.2 = 0.4 of cheese, recorded with a note that names
		// the quantity, sale and item.
		assertTrue(gastos, gastos.contains("\"prd\":3,\"itm_desc\":\"Queijo\",\"itm_qtd\":0.4") && gastos.contains("\"itm_obs\":\"2x Pizza - Vd:" + vd + ",Itm:1\""));
	}

	// availability

	@Test
	public void theShiftOrdersNoMoreThanTheAvailability() throws Exception {
		String vd = r.venda("Mesa 1", "2", "1");
		// Setting a shift availability turns on stock validation for the product.
		assertTrue(r.post(PROD + "setDisponibilidade", "prd", "2", "prd_disponibilidadeturno", "2").contains("\"prd_validaestoquevenda\":\"S\""));
		r.post(VD + "addVendaItemConfirmado", "vd", vd, "prd", "2", "itm_qtd", "1");
		// The sale already had one pizza and one more makes two, equal to the availability of 2,
		// so a third is refused.
		assertEquals("Quantidade indisponível", r.post(VD + "addVendaItemConfirmado", "vd", vd, "prd", "2", "itm_qtd", "1").trim());
		// setDisponibilidadeAtual is given what is left, 1; with 2 already sold, the shift's
		// availability becomes 3.
		assertEquals("3", campo(r.post(PROD + "setDisponibilidadeAtual", "prd", "2", "prd_disponibilidadeturno", "1"), "prd_disponibilidadeturno"));
		r.post(VD + "addVendaItemConfirmado", "vd", vd, "prd", "2", "itm_qtd", "1");
		assertEquals("Quantidade indisponível", r.post(VD + "addVendaItemConfirmado", "vd", vd, "prd", "2", "itm_qtd", "1").trim());
		assertTrue(r.post(PROD + "desligaDisponibilidade", "prd", "2").contains("\"prd_validaestoquevenda\":\"N\""));
		r.post(VD + "addVendaItemConfirmado", "vd", vd, "prd", "2", "itm_qtd", "1");
		// Turning the limit off lets a fourth pizza through, and the shift's sales count is 4.
		assertEquals(4, new Produto(60, 2).retrieve().getVendaTurno(), 0);
	}

	// internal consumption and transformations

	@Test
	public void internalConsumptionIsRecordedEditedAndDeleted() throws Exception {
		// Consumption goes into an internal sale named by vd_mesadesc; the first addGasto creates
		// it.
		String consumo = r.post(PROD + "addGasto", "prd", "1", "itm_qtd", "2", "vd_mesadesc", "Consumo");
		String vd = campo(consumo, "vd");
		r.post(PROD + "addGasto", "prd", "2", "itm_qtd", "0", "vd_mesadesc", "Perda", "itm_obs", "queimou");
		// A later addGasto with the same description goes into the same sale.
		assertEquals(vd, campo(r.post(PROD + "addGasto", "prd", "2", "itm_qtd", "1", "vd_mesadesc", "Consumo"), "vd"));
		assertEquals("5", campo(r.post(PROD + "setGasto", "vd", vd, "itm", "1", "itm_qtd", "5"), "itm_qtd"));
		// Deleting is refused unless the given quantity matches the item's, here 5 rather than 2.
		assertEquals("Item inválido.", r.post(PROD + "delGasto", "vd", vd, "itm", "1", "itm_qtd", "2").trim());
		r.post(PROD + "delGasto", "vd", vd, "itm", "1", "itm_qtd", "5");
		// One item is removed, the zero-quantity "Perda" entry, which is why the report below has
		// no "Perda".
		assertEquals("{\"q\":1}", r.post(PROD + "delGastoZero", "trn", trn).trim());

		// A positive quantity marks an input (2 of product 1) and a negative one marks the result
		// (1 of product 2).
		String t = r.post(PROD + "incluiTransformacao", "vd_mesadesc", "Molho", "prd0", "1", "itm_qtd0", "2", "prd1", "2", "itm_qtd1", "-1");
		assertTrue(t, t.contains("\"itm_qtd\":-1"));
		String gastos = r.post(PROD + "getGastosDoTurno", "trn", trn);
		assertTrue(gastos, gastos.contains("\"itm_desc\":\"Pizza\",\"itm_qtd\":1") && gastos.contains("\"vd_mesadesc\":\"Molho\"") && !gastos.contains("Perda"));
		assertTrue(r.post(PROD + "getPrdGrpFrnFprLoc").contains("{\"prd\":2,\"prd_desc\":\"Pizza\""));
	}

	@Test
	public void onlyInternalSalesHoldConsumptionAndATransformationNeedsInputsAndOutputs() throws Exception {
		String vd = r.venda("Mesa 1", "1", "1");
		// A sale made by r.venda is not internal, so editing or deleting consumption in it is
		// refused.
		assertEquals("Venda não interna.", r.post(PROD + "delGasto", "vd", vd, "itm", "1", "itm_qtd", "1").trim());
		assertEquals("Venda não interna.", r.post(PROD + "setGasto", "vd", vd, "itm", "1", "itm_qtd", "3").trim());
		// With no negative quantity there is no resulting product.
		assertEquals("Transformação sem Produto Resultante", r.post(PROD + "incluiTransformacao", "vd_mesadesc", "Molho", "prd0", "1", "itm_qtd0", "2").trim());
		// With only a negative quantity there are no inputs.
		assertEquals("Transformação sem Insumos", r.post(PROD + "incluiTransformacao", "vd_mesadesc", "Molho", "prd0", "2", "itm_qtd0", "-1").trim());
		// A blank description is refused even when the items are valid.
		assertEquals("Descrição invalida", r.post(PROD + "incluiTransformacao", "vd_mesadesc", " ", "prd0", "2", "itm_qtd0", "-1").trim());
	}

	// outputs and consumption reports

	@Test
	public void theReportsListTheShiftsOutputsAndConsumption() throws Exception {
		r.venda("Mesa 1", "2", "2");
		r.post(PROD + "addGasto", "prd", "1", "itm_qtd", "3", "vd_mesadesc", "Consumo");
		String saidas = r.post(PROD + "getSaidas", "trn", trn);
		// The outputs list both the sale of 2 pizzas and the consumption of product 1, Cerveja.
		assertTrue(saidas, saidas.contains("\"trn\":" + trn) && saidas.contains("\"itm_desc\":\"Pizza\",\"itm_qtd\":2") && saidas.contains("\"itm_desc\":\"Cerveja\""));
		// The month is the first seven characters of today's date; only the consumption of 3
		// Cervejas appears there.
		String gasto = r.post(PROD + "getGasto", "_mes", EstoqueCmdTest.dia(0).substring(0, 7));
		assertTrue(gasto, gasto.contains("\"itm_desc\":\"Cerveja\",\"itm_qtd\":3") && !gasto.contains("Pizza"));
		r.post(PROD + "setDisponibilidade", "prd", "2", "prd_disponibilidadeturno", "5");
		String pizza = r.post(PROD + "getSaidasDoProdutoEFoto", "prd", "2");
		// Besides the item in status C with 2 units, the product's outputs include its
		// availability of 5 as an entry whose status field is prd_disponibilidadeturno.
		assertTrue(pizza, pizza.contains("{\"itm_status\":\"C\",\"itm_qtd\":2},{\"itm_status\":\"prd_disponibilidadeturno\",\"itm_qtd\":5}"));
	}
}
