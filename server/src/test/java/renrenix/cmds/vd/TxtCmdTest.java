/*
 * Tests the command that turns an order's text, pasted from a delivery service's screen, into a
 * sale. Three layouts are recognised: one per service, each with its own payment form. The tests
 * cover the generic-product precondition, a refused repeat by order id, refused unknown text, and
 * per-service numbering that resumes at 01 after 99 and 00. Every test starts from company 60's
 * restaurant with an open shift and the products, payment forms, fee setting and postal code that
 * the texts rely on.
 */
package renrenix.cmds.vd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import renrenix.cmds.Restaurante;
import renrenix.entities.CEP;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Produto;
import telnovo.db.DB;

public class TxtCmdTest {
	static final String TXT = "renrenix.cmds.vd.TxtCmd/vendaTxt";
	/**
	 * "#1" after an item name points at product 1, the fee line maps to the fee product, and the
	 * trailing number is the customer's tax id.
	 */
	static final String IFOOD = "\nAna Souza\nPedido #4321 (iFood)\nFeito às 19:30 de hoje\nLocalizador do pedido 55512345 (telefone)\nEntregar em\n"
			+ "Rua das Flores, 10 - Centro - São Paulo, CEP 01234000\nBuscando entregador\n1\nCerveja #1\nR$20,00\nbem gelada\n2\nPizza Especial\nR$60,00\n"
			+ "Taxa de Entrega\nR$5,00\nSubtotal\nR$85,00\n\nPago através do aplicativo\nIncluir CPF na nota fiscal 12345678909";
	/**
	 * The short code on the second line stands for the order number in this layout, and the total
	 * 52 is 12 + 40.
	 */
	static final String UBER = "Carlos Lima\nA1B2C\nPara às 20:15\n1 ×\nCerveja #1\nR$ 12,00\nsem copo\n2 ×\nHamburguer\nR$ 40,00\nSubtotal\nTotal\n"
			+ "R$ 52,00\nVoltar ao painel";
	/**
	 * This layout gives a long numeric id, whose last four digits end the sale's description.
	 */
	static final String RAPPI = "ID 123456789\nRappi\nClient: Bruno Alves\nPhone\n11 98888-7777\n2x\nSuco #1\nLaranja\n\nBRL 16\n1x\nSalada\nsem molho\n\n"
			+ "BRL 24\nSubtotal\nBRL 40\nTotal\nBRL 40\nRappiTendero: José";
	private Restaurante r;

	@Before
	public void restaurante() throws Exception {
		r = new Restaurante();
		r.turno();
		new Produto(60, 8).setDesc("Taxa de entrega").setAtivo(true).setVenda(true).insert();
		new Produto(60, 9).setDesc("Diversos").setAtivo(true).setVenda(true).insert();
		new FormaPagamento(60, 4).setDesc("iFood").setNFeTPAG("99").insert();
		new FormaPagamento(60, 5).setDesc("Uber Eats").setNFeTPAG("99").insert();
		new FormaPagamento(60, 6).setDesc("Rappi").setNFeTPAG("99").insert();
		// The fee line of the first layout is launched on product 8 through this setting.
		new Config(60, Config.V.DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD).setValorString("8").insert();
		// Deleting first lets the insert succeed whether or not the code is already there. The row
		// supplies the city, district and state that the customer's address is checked against.
		new CEP("01234000").delete();
		new CEP("01234000").set("cep_cidade", "São Paulo").set("cep_bairro", "Centro").set("cep_uf", "SP").insert();
	}

	@Test
	public void pastedDeliveryOrdersBecomeSalesOnlyOnce() throws Exception {
		// Lines without a known product need the generic product, so the whole text is refused
		// until that setting exists.
		assertTrue(r.post(TXT, "_txt", IFOOD).contains("Produto genérico não configurado"));
		Restaurante.config(Config.V.DELIVERY_PRODUTO_GENERICO, "9");

		String v = r.post(TXT, "_txt", IFOOD);
		// 85 paid is 20 + 60 + the 5 fee, leaving nothing owed.
		assertTrue(v, v.contains("\"vd_cpf\":\"12345678909\"") && v.contains("\"vd_mesadesc\":\"iF 01 Ana 4321\"") && v.contains("\"vd_vrpagamentos\":85")
				&& v.contains("\"vd_vrfalta\":0"));
		String vd = Restaurante.campo(v, "vd");
		String itens = r.post(Restaurante.VD + "getVendaCompleta", "vd", vd);
		// The pizza line's 60 is the line total for 2, and "#1" is stripped from the beer's
		// description.
		assertTrue(itens, itens.contains("\"itm_desc\":\"Cerveja\",") && itens.contains("\"itm_obs\":\"bem gelada\"") && itens.contains("\"itm_desc\":\"Pizza Especial\"")
				&& itens.contains("\"itm_qtd\":2,\"itm_status\":\"C\",\"itm_vrcheio\":60") && itens.contains("\"prd\":8") && itens.contains("\"fpg_desc\":\"iFood\""));
		Cliente ana = new Cliente().retrieveOne("select * from Cliente where emp=60 and cli_cpf='12345678909'");
		DB.closeThreadConnection();
		// The state SP appears nowhere in the text, so it can only come from the postal code row.
		assertEquals("Rua das Flores, 10 [Centro, São Paulo, SP]",
				ana.getEndereco() + " [" + ana.getString("cli_bairro") + ", " + ana.getString("cli_cidade") + ", " + ana.getString("cli_uf") + "]");
		// The same text again is refused by its order number.
		assertEquals("Venda com ID 4321 já existente.", r.post(TXT, "_txt", IFOOD).trim());

		v = r.post(TXT, "_txt", UBER);
		assertTrue(v, v.contains("\"vd_mesadesc\":\"uB 01 Carlos A1B2C\"") && v.contains("\"vd_vrpagamentos\":52"));
		v = r.post(TXT, "_txt", RAPPI);
		assertTrue(v, v.contains("\"vd_mesadesc\":\"rP 01 Bruno 6789\"") && v.contains("\"vd_nome\":\"Bruno Alves\"") && v.contains("\"vd_vrpagamentos\":40"));
		assertEquals("Texto não reconhecido.", r.post(TXT, "_txt", "Pedido qualquer").trim());
	}

	@Test
	public void deliveryOrderNumbersGoOnAfterTheyWrapPastNinetyNine() throws Exception {
		Restaurante.config(Config.V.DELIVERY_PRODUTO_GENERICO, "9");
		// Each service's last numbers are set to 99 and then 00, the order in which they wrap.
		for (String mesa : new String[] {"iF 99 Bia 1", "iF 00 Caio 2", "uB 99 Bia 3", "uB 00 Caio 4"})
			r.post(Restaurante.VD + "novaVenda", "mes", "0", "vd_mesadesc", mesa, "vd_pessoas", "1");
		String v = r.post(TXT, "_txt", IFOOD);
		// After 00 the count goes on at 01 rather than reaching 100.
		assertTrue(v, v.contains("\"vd_mesadesc\":\"iF 01 Ana 4321\""));
		v = r.post(TXT, "_txt", UBER);
		assertTrue(v, v.contains("\"vd_mesadesc\":\"uB 01 Carlos A1B2C\""));
	}
}
