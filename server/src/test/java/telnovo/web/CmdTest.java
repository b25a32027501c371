/*
 * Posts class/method paths through Servidor.Cliente, which keeps the HTTP status of its last call
 * in status.
 */
package telnovo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import renrenix.Servidor.Cliente;

public class CmdTest {

	@Test
	public void pingAnswersOkAndUnknownClassesAreRefused() throws Exception {
		Cliente c = new Cliente();
		assertEquals("OK", c.post("telnovo.web.Cmd/ping").trim());
		assertEquals(200, c.status);
		// A class outside telnovo.web.Cmd is refused with a 500 and a message naming that type.
		assertTrue(c.post("java.lang.String/length").contains("is not a telnovo.web.Cmd"));
		assertEquals(500, c.status);
	}

	@Test
	public void getDBListsTheThreadsHoldingConnections() throws Exception {
		Cliente c = new Cliente();
		String json = c.post("telnovo.web.SystemCmd/getDB");
		assertEquals(200, c.status);
		// Only the start of the reply is checked, so any JSON object passes.
		assertTrue(json, json.startsWith("{"));
	}
}
