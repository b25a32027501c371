package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import telnovo.db.DB;

public class CieloCmdTest {

	@Test
	public void theConsumerGetsTheCheckoutLinkOfTheAmountAskedAndNoneUnderOneReal() throws Exception {
		GuruDB.initTest();
		ConfigCmd.setConfig(1, Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT_MERCHANT_ID, UUID.randomUUID().toString());
		Produto p = new Produto(1).setDesc("Moqueca").setPrecoVenda(80.0).setAtivo(true).setVenda(true);
		p.insert();
		DB.closeThreadConnection();
		Cliente c = new Cliente();
		c.login(UsuarioCmdTest.ADMIN, "admin");
		int vd = PrintCmdTest.novaVenda(c, "Cielo " + p.getPrd());
		c.post("renrenix.cmds.vd.VendasCmd/addVendaItemConfirmado", "emp", "1", "vd", "" + vd, "prd", "" + p.getPrd(), "itm_qtd", "1");
		String codigo = new Venda(1, vd).retrieve().getVdSenha();
		DB.closeThreadConnection();

		// the consumer, with the code of the table's bill
		Cliente consumidor = new Cliente();
		String acao = "renrenix.cmds.ClienteCmd/getCieloCheckoutUrl";
		String link = new JSONObject(consumidor.post(acao, "emp", "1", "vd", codigo, "pag_valor", "30,50")).getString("cielo");
		assertTrue(link, link.contains("/stubs/cielo/") && link.endsWith("OrderNumber=" + codigo + "&Amount=3050"));
		assertTrue(consumidor.post(acao, "emp", "1", "vd", codigo, "pag_valor", "0,99").contains("Valor mínimo para pagamentos é R$1"));
		assertEquals(400, consumidor.status);
	}
}
