/*
 * Starts a GreenMail SMTP server with one user and password and runs GMailSend.main with those
 * credentials, a sender, a recipient and a port. It then inspects the first message the server
 * received.
 */
package telnovo.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import guru.GuruDB;
import renrenix.Servidor;

public class GMailSendTest {

	@Test
	public void argumentsSendThroughTheSettingsSmtpServer() throws Exception {
		// The port given to main is the config's mail.port property.
		String porta = GuruDB.getConfig().getProperty("mail.port");
		GreenMail smtp = Servidor.smtp("dev@localhost", "segredo");
		try {
			GMailSend.main(new String[] { "dev@localhost", "segredo", "dev@localhost", "destino@localhost", porta });
			// Index 0 throws if no message arrived, which fails the test.
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("destino@localhost", mail.getAllRecipients()[0].toString());
			assertEquals("dev@localhost", mail.getFrom()[0].toString());
			assertTrue(mail.getSubject().startsWith("xxxx "));
		} finally {
			smtp.stop();
		}
	}
}
