/*
 * Tests for PagSeguro notifications to company 1. A notification code is posted anonymously, and
 * an Integracao row is awaited by polling. A sale's payment is recorded and the row processed only
 * after the PagSeguro.pedidos transaction has its status and payment method set. An unknown code
 * still ends as a processed row that carries the error.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import pagseguro.PagSeguro;
import renrenix.Servidor.Cliente;
import renrenix.entities.Integracao;
import telnovo.db.DB;
import telnovo.db2.Entity;

public class PagSeguroCmdTest {

	/** Waits, up to 10 s, for the row that the query finds. */
	static <T extends Entity<T>> T espera(T entity, String sql, Object... parametros) throws Exception {
		// 50 attempts 200 ms apart give about 10 s, since the notification is handled outside the
		// request that returns "OK".
		for (int i = 0; i < 50; i++) {
			// Each attempt prepares the test database, reads and closes the connection again, so a
			// row committed by the server meanwhile can be seen.
			GuruDB.initTest();
			T t = entity.retrieveOne(sql, parametros);
			DB.closeThreadConnection();
			if (t != null)
				return t;
			Thread.sleep(200);
		}
		// The query is placed in the failure message to show which row never appeared.
		throw new AssertionError("not found: " + sql);
	}

	static String notifica(String codigo) throws Exception {
		// Posted by a new client with no login, as an outside notification would be; the answer is
		// trimmed before the test compares it with "OK".
		return new Cliente().post("renrenix.cmds.PagSeguroCmd/notifica", "emp", "1", "notificationCode", codigo, "notificationType", "transaction").trim();
	}

	@Test
	public void notificationIsStoredAndThePaymentRecordedOnlyWhenPaid() throws Exception {
		JSONObject venda = ClienteCmdTest.novaVenda();
		int vd = venda.getInt("vd");
		ClienteCmdTest.config("MEIO_PAGAMENTO_PAGSEGURO_USUARIO", "loja@renrenix.example");
		ClienteCmdTest.config("MEIO_PAGAMENTO_PAGSEGURO_TOKEN", "T0KEN");
		Cliente c = new Cliente();
		// The sale's code links this anonymous client to the sale before the payment link is
		// requested.
		c.post(ClienteCmdTest.CMD + "codigoVd", "emp", "1", "vd", ClienteCmdTest.codigo(venda));
		String uol = new JSONObject(c.post(ClienteCmdTest.CMD + "getUOL", "emp", "1", "pag_valor", "12.5")).getString("uol");
		// The text after "code=" (5 characters) in the returned link is the key of the order in
		// PagSeguro.pedidos.
		PagSeguro.Pedido pedido = PagSeguro.pedidos.get(uol.substring(uol.indexOf("code=") + 5));
		String transacao = pedido.transacao.getString("code");

		assertEquals("OK", notifica(pedido.notificacao));
		Integracao i = espera(new Integracao(), "select * from Integracao where emp=1 and itg_tipo='PagSeguro-transaction' and itg_id=?", transacao);
		assertEquals(12.5, i.getDouble("itg_valor"), 0);
		// The first notification is stored with its value, but no sale is linked and the row stays
		// unprocessed.
		assertTrue(i.isNull("vd") && !i.isProcessado());

		// the diner pays (the stand-in's state, as PagSeguro would have it)
		pedido.transacao.put("status", 3).put("paymentMethod", new JSONObject().put("type", 1).put("code", 101));
		assertEquals("OK", notifica(pedido.notificacao));
		// After the transaction's status and payment method are changed, the same notification
		// code leads to a row that carries the sale's vd.
		i = espera(new Integracao(), "select * from Integracao where emp=1 and itg_id=? and vd=?", transacao, vd);
		assertTrue(i.isProcessado());
		String pags = new Cliente().post(ClienteCmdTest.CMD + "getClienteVenda", "emp", "1", "vd", "" + vd);
		// The sale now has a 12.5 payment whose method is named after PagSeguro plus the card
		// brand and type.
		assertTrue(pags, pags.contains("\"pag_valor\":12.5,\"fpg\":") && pags.contains("\"fpg_desc\":\"PagSeguro - Visa Crédito\""));
		GuruDB.initTest();
		// Only one row for this transaction has a vd, so the two notifications did not record the
		// payment twice.
		assertEquals(1, new Integracao().retrieveListParameters("select * from Integracao where emp=1 and itg_id=? and vd is not null", transacao).size());
		DB.closeThreadConnection();
	}

	@Test
	public void unknownNotificationIsClosedWithItsError() throws Exception {
		ClienteCmdTest.config("MEIO_PAGAMENTO_PAGSEGURO_USUARIO", "loja@renrenix.example");
		ClienteCmdTest.config("MEIO_PAGAMENTO_PAGSEGURO_TOKEN", "T0KEN");
		// nanoTime gives a code that no earlier run or order has used.
		String codigo = "X" + System.nanoTime();
		assertEquals("OK", notifica(codigo));
		Integracao i = espera(new Integracao(), "select * from Integracao where emp=1 and itg_id=? and itg_processado='S'", codigo);
		// The unknown code is closed as processed, with an error saying the answer is not XML.
		assertTrue(i.getString("itg_erro"), i.getString("itg_erro").contains("resposta não é xml"));
	}
}
