/*
 * Runs one voice-driven sale end to end through the Restaurante harness: open a shift and a sale,
 * read the grammars the voice side fetches, post one order with its payment, then complete the
 * payment. Each post returns the sale as JSON text, checked by substring.
 */
package renrenix.cmds.vd;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renrenix.cmds.Restaurante;

public class VoiceCmdTest {
	/**
	 * The command path is the class name, a slash, then the method name appended at each call.
	 */
	static final String VOZ = "renrenix.cmds.vd.VoiceCmd/";

	@Test
	public void aVoiceOrderOpensTheSaleOrdersAndPays() throws Exception {
		Restaurante r = new Restaurante();
		r.turno();
		String aberta = r.venda("Mesa 1", "1", "1");
		String g = r.post(VOZ + "getVendaGrammar");
		assertTrue(g, g.contains("\"vd\":" + aberta + ",") && g.contains("{\"prd\":2,\"prd_desc\":\"Pizza\",\"prd_precovenda\":30}")
				&& g.contains("{\"fpg\":1,\"fpg_desc\":\"Dinheiro\"}"));
		assertTrue(r.post(VOZ + "getCompraGrammar").contains("{\"prd\":1,\"prd_desc\":\"Cerveja\",\"prd_precovenda\":10}"));

		// Indexed fields give one item or payment each: two of product 1 at 10 and one of product
		// 2 at 30 make 50 in products, paid with 50 in form 1.
		String v = r.post(VOZ + "comandoVoice", "vd_mesadesc", "Varanda", "prd0", "1", "itm_qtd0", "2", "itm_obs0", "gelada", "prd1", "2", "itm_qtd1", "1",
				"fpg0", "1", "pag_valor0", "50", "prd2", "0");
		assertTrue(v, v.contains("\"vd_mesadesc\":\"Varanda\"") && v.contains("\"itm_obs\":\"gelada\",\"itm_qtd\":2,\"itm_status\":\"C\"")
				&& v.contains("\"itm_desc\":\"Pizza\"") && v.contains("\"vd_vrpagamentos\":50") && v.contains("\"vd_vrfalta\":5"));
		// Passing the vd read from the previous reply adds this payment to that same sale, so 50
		// plus 5 paid leaves 0 missing.
		v = r.post(VOZ + "comandoVoice", "vd", Restaurante.campo(v, "vd"), "fpg0", "1", "pag_valor0", "5");
		assertTrue(v, v.contains("\"vd_vrpagamentos\":55") && v.contains("\"vd_vrfalta\":0"));
	}
}
