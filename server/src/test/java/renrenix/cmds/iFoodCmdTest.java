/*
 * Exercises the delivery platform integration from both ends. An order is placed through the
 * platform's test endpoint, one scheduled-job pass turns it into a sale and acknowledges the
 * event, and a second pass must find nothing new. The catalogue test reads the platform's items
 * beside the store's own products and checks how they are matched and flagged. conta writes the
 * account settings the integration needs, ifood posts to the test endpoint, and item and sku build
 * the JSON pieces.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Cron;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;

public class iFoodCmdTest {

	/** The company's iFood account: merchant m-&lt;emp&gt;, user &lt;emp&gt;@ifood. */
	static Loja conta(Loja l) throws Exception {
		// The three settings are keyed on the store's emp, so each Loja gets its own merchant and
		// user name, and these are what the requests below address.
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_IFOOD_MERCHANT_ID, "m-" + l.emp);
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_IFOOD_USERNAME, l.emp + "@ifood");
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_IFOOD_PASSWORD, "senha");
		DB.closeThreadConnection();
		return l;
	}

	/** What iFood's test tool posts to the stand-in. */
	static JSONObject ifood(String acao, Object corpo) throws Exception {
		// org.json refuses to parse an empty string, so an empty reply is read as an empty object
		// for callers that ignore the answer.
		String r = Loja.envia(GuruDB.getConfig().getProperty("ifood.url") + "teste/" + acao, corpo.toString());
		return new JSONObject(r.isEmpty() ? "{}" : r);
	}

	/**
	 * totalPrice is quantity times price, for example 2 × 6 = 12, with sub-items and discount left
	 * at zero.
	 */
	static JSONObject item(String nome, Object codigo, int qtd, double preco) {
		return new JSONObject().put("name", nome).put("externalCode", codigo).put("quantity", qtd).put("price", preco).put("totalPrice", qtd * preco)
				.put("subItemsPrice", 0).put("discount", 0).put("observations", "");
	}

	@Test
	public void anOrderPlacedWithIFoodIsPolledAcknowledgedAndBecomesASale() throws Exception {
		Loja l = conta(new Loja());
		int pizza = l.produto("Pizza", 28, 0), generico = l.produto("Delivery", 1, 0);
		// Order lines whose externalCode matches no product fall back to this generic product, as
		// the juice with an empty code shows below.
		ConfigCmd.setConfig(l.emp, Config.V.DELIVERY_PRODUTO_GENERICO, "" + generico);
		new FormaPagamento(l.emp, 7).setDesc("iFood").insert();
		DB.closeThreadConnection();
		// The 47 paid is the items' 30 + 2 × 6 = 42 plus the delivery fee of 5. The reply's id
		// identifies the order in everything that follows.
		String id = ifood("pedido?username=" + l.emp + "@ifood", new JSONObject().put("customer", new JSONObject().put("name", "Ana Lima"))
				.put("items", new JSONArray().put(item("Pizza", pizza, 1, 30)).put(item("Suco da casa", "", 2, 6)))
				.put("payments", new JSONArray().put(new JSONObject().put("name", "CRÉDITO").put("code", "CRE").put("value", 47).put("prepaid", true)))
				.put("deliveryFee", 5).put("isTest", false).put("scheduled", false)).getString("id");

		// One pass of the scheduled jobs does the polling, the import and the acknowledgement;
		// nothing here calls the integration directly.
		Cron.executa();
		Venda v = new Venda().retrieveOne("select * from Venda where emp=? and vd_idexterno=?", l.emp, "iF-" + id);
		// The description is a prefix, the sequence 01, the customer's first name and the last
		// four characters of the order id, and the sale must be on a shift.
		assertTrue(v.getDesc(), v.getDesc().matches("iF 01 Ana " + id.substring(id.length() - 4)) && v.getTrn() > 0);
		String itens = "";
		for (VendaItem vi : new VendaItem().retrieveListParameters("select * from VendaItem where emp=? and vd=? order by itm", l.emp, v.getVd()))
			itens += vi.getPrd() + ":" + vi.getDesc() + ":" + vi.getQtd() + "x" + vi.getVrUnitario() + ";";
		// The pizza line keeps its own product through its externalCode. The juice, with no code,
		// lands on the generic product but keeps the order's description.
		assertEquals(pizza + ":Pizza:1.0x30.0;" + generico + ":Suco da casa:2.0x6.0;", itens);
		VendaPagamento vp = new VendaPagamento().retrieveOne("select * from VendaPagamento where emp=? and vd=?", l.emp, v.getVd());
		// The payment goes to form 7 for 42, the items alone, not the 47 charged, which included
		// the fee.
		assertTrue(vp.getFpg() == 7 && vp.getValor() == 42);
		Integracao evento = new Integracao().retrieveOne("select * from Integracao where emp=? and itg_tipo='iFood-evento'", l.emp);
		assertTrue(evento.isProcessado() && evento.getVd() == 0);
		DB.closeThreadConnection();
		// acknowledged: the next pass finds no event
		Cron.executa();
		// A second event row here would mean the order's event had been fetched again.
		assertEquals(1, new Integracao().retrieveListParameters("select * from Integracao where emp=? and itg_tipo='iFood-evento'", l.emp).size());
		DB.closeThreadConnection();
	}

	static JSONObject sku(String id, String nome, Object codigo, double preco) {
		// The catalogue nests the price under "value", unlike order items, which carry it flat.
		return new JSONObject().put("id", id).put("name", nome).put("externalCode", codigo).put("price", new JSONObject().put("value", preco)).put("availability", "AVAILABLE");
	}

	@Test
	public void theCatalogueIsReadFromIFoodBesideTheProducts() throws Exception {
		Loja l = new Loja();
		String r = l.post("renrenix.cmds.ProdutoCmd/getProdutosDadosiFood");
		// Without the account settings the command answers 400 instead of calling out.
		assertTrue(r, l.c.status == 400 && r.contains("Empresa não configurada para iFood"));
		conta(l);
		int pizza = l.produto("Pizza", 25, 0);
		// An option group allowing zero or one choice, whose single option has no external code.
		JSONArray bordas = new JSONArray().put(new JSONObject().put("name", "Borda").put("minQuantity", 0).put("maxQuantity", 1)
				.put("options", new JSONArray().put(sku("o1", "Catupiry", "", 5))));
		ifood("cardapio?merchant=m-" + l.emp, new JSONArray().put(new JSONObject().put("id", "c1").put("name", "Pizzas")
				.put("skus", new JSONArray().put(sku("s1", "Pizza", pizza, 30).put("optionGroups", bordas)).put(sku("s2", "Calzone #999", "", 35)))));
		r = l.post("renrenix.cmds.ProdutoCmd/getProdutosDadosiFood");
		// perc 20 is the platform price against the store's own: (30 - 25) / 25 = 20%. AVAILABLE
		// is reported as "S".
		assertTrue(r, r.contains("{\"id\":\"item:s1\",\"externalcode\":" + pizza + ",\"name\":\"Pizza\",\"precoifood\":30,\"category\":\"Pizzas\",\"availability\":\"S\",\"perc\":20,"));
		assertTrue(r, r.contains("\"prd_desc\":\"Pizza\",\"prd_precovenda\":25,"));
		// The option becomes a row of its own, with the group written as name:min~max.
		assertTrue(r, r.contains("\"id\":\"opcao:o1\",\"name\":\"Pizza\",\"category\":\"Pizzas\",\"availability\":\"S\",\"opcoes\":\"Borda:0~1\",\"opcao\":\"Catupiry\",\"sub\":\"S\",\"temprd\":\"S\",\"precoifood\":5}"));
		// The calzone has no externalCode, so the 999 is taken from "#999" in its name. No product
		// of the store carries that code, so the row is flagged.
		assertTrue(r, r.contains("\"externalcode\":999,\"name\":\"Calzone #999\",\"precoifood\":35,") && r.contains("\"prd_observacoes\":\"Codigo PDV não encontrado\"}"));
	}
}
