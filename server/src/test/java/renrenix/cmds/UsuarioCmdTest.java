/*
 * Tests login and password handling. A protected action answers 401 until login and again after
 * logout. A forgotten password is reset with the token mailed to a local GreenMail server.
 * validaSenha checks a supervisor's password, and getUltimosIPs lists recent login addresses.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import renrenix.Servidor;
import renrenix.Servidor.Cliente;

public class UsuarioCmdTest {
	/**
	 * User 1, "Administrador", logs in here with "admin"; other test classes use this address to
	 * log in too.
	 */
	static final String ADMIN = "admin@renrenix.example";

	@Test
	public void loginOpensTheRoleProtectedActionsUntilLogout() throws Exception {
		Cliente c = new Cliente();
		// _getArquivo stands for any action that needs a session: 401 before login, 200 after.
		c.post("renrenix.cmds.RenreNixCmd/_getArquivo", "emp", "1", "arq", "1");
		assertEquals(401, c.status);
		assertTrue(c.login(ADMIN, "errada").contains("Login inválido."));
		assertEquals(401, c.status);

		assertTrue(c.login(ADMIN, "admin").contains("\"usr\":1"));
		c.post("renrenix.cmds.RenreNixCmd/_getArquivo", "emp", "1", "arq", "1");
		assertEquals(200, c.status);
		// mudaEmpresa takes the company as _emp and replies with its name.
		assertTrue(c.post("renrenix.cmds.UsuarioCmd/mudaEmpresa", "_emp", "1").contains("Empresa Modelo"));
		assertTrue(c.post("renrenix.cmds.UsuarioCmd/getUsuariosParaLogin", "emp", "1", "rtn", "vendas").contains("Administrador"));

		c.post("renrenix.cmds.UsuarioCmd/logout");
		assertEquals(200, c.status);
		c.post("renrenix.cmds.RenreNixCmd/_getArquivo", "emp", "1", "arq", "1");
		assertEquals(401, c.status);
	}

	@Test
	public void forgottenPasswordIsResetThroughTheMailedToken() throws Exception {
		// Servidor.smtp starts the GreenMail server with these credentials; the finally block
		// stops it even when an assertion fails.
		GreenMail smtp = Servidor.smtp("renrenix@localhost", "renrenix");
		try {
			Cliente c = new Cliente();
			assertEquals("OK", c.post("renrenix.cmds.UsuarioCmd/esqueciSenha", "usr_email", ADMIN).trim());
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(ADMIN, mail.getAllRecipients()[0].toString());
			// The plain-text body carries ses_token=, and the word characters after it are the
			// token.
			Matcher token = Pattern.compile("ses_token=(\\w+)").matcher((String) mail.getContent());
			assertTrue(token.find());

			// With the mailed token, trocaSenha sets "nova" without the old password; "admin" then
			// fails with 401 and "nova" succeeds.
			c.post("renrenix.cmds.UsuarioCmd/trocaSenha", "usr_email", ADMIN, "ses_token", token.group(1), "usr_password1", "nova");
			assertEquals(200, c.status);
			c.login(ADMIN, "admin");
			assertEquals(401, c.status);
			c.login(ADMIN, "nova");
			assertEquals(200, c.status);
		} finally {
			smtp.stop();
			// Restores "admin" by giving "nova" as the current password, so later tests can still
			// log in even if this one failed partway.
			new Cliente().post("renrenix.cmds.UsuarioCmd/trocaSenha", "usr_email", ADMIN, "usr_password", "nova", "usr_password1", "admin");
		}
		Cliente c = new Cliente();
		// Repeating the restore now fails because the password is no longer "nova", which shows
		// the finally block's restore worked.
		assertTrue(c.post("renrenix.cmds.UsuarioCmd/trocaSenha", "usr_email", ADMIN, "usr_password", "nova", "usr_password1", "x").contains("Login inválido."));
		c.login(ADMIN, "admin");
		assertEquals(200, c.status);
	}

	@Test
	public void supervisorPasswordIsCheckedAndLoginIPsAreListed() throws Exception {
		Cliente c = new Cliente();
		c.login(ADMIN, "admin");
		// The call succeeds although both plain passwords are wrong, since a usr_password2_sha1
		// value is also sent; with only a wrong usr_password1 it fails with 400 "Senha inválida".
		String u = c.post("renrenix.cmds.UsuarioCmd/validaSenha", "emp", "1", "usr", "1", "usr_password1", "errada", "usr_password2", "errada", "usr_password2_sha1",
				"d033e22ae348aeb5660fc2140aec35850c4da997");
		assertTrue(u, u.contains("\"usr_nome\":\"Administrador\""));
		assertTrue(c.post("renrenix.cmds.UsuarioCmd/validaSenha", "emp", "1", "usr", "1", "usr_password1", "errada").contains("Senha inválida"));
		assertEquals(400, c.status);

		String ips = c.post("renrenix.cmds.UsuarioCmd/getUltimosIPs", "emp", "1");
		assertTrue(ips, ips.contains("Este IP") && ips.contains("\"usr_nome\":\"Administrador\",") && ips.contains("127.0.0.1"));
	}
}
