/*
 * Checks GmailCmd/teste against a local GreenMail SMTP server. A correct login sends one test
 * message from the given account to the given recipient. A wrong password comes back as an
 * authentication exception with the SMTP dialogue in debugout, and no further message is sent.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import renrenix.Servidor;
import renrenix.Servidor.Cliente;

public class GmailCmdTest {

	@Test
	public void testMailGoesThroughTheGivenAccountAndARefusedLoginIsReported() throws Exception {
		// The account and password registered here are the ones the command logs in with; stop()
		// in the finally shuts the server down even when an assertion fails.
		GreenMail smtp = Servidor.smtp("loja@localhost", "segredo");
		try {
			Cliente c = new Cliente();
			c.login(UsuarioCmdTest.ADMIN, "admin");
			// "from" is sent empty, and the assertions below expect the account itself as the
			// sender.
			JSONObject ok = new JSONObject(c.post("renrenix.cmds.GmailCmd/teste", "conta", "loja@localhost", "pass", "segredo", "from", "", "to", "dono@localhost"));
			assertFalse(ok.toString(), ok.has("exception"));
			assertEquals("loja@localhost", smtp.getReceivedMessages()[0].getFrom()[0].toString());
			assertEquals("dono@localhost", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());

			JSONObject recusado = new JSONObject(c.post("renrenix.cmds.GmailCmd/teste", "conta", "loja@localhost", "pass", "errada", "from", "", "to", "dono@localhost"));
			assertTrue(recusado.toString(), recusado.get("exception").toString().contains("Authentication") && recusado.get("debugout").toString().contains("AUTH"));
			// Still one message: the refused login added none.
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
	}
}
