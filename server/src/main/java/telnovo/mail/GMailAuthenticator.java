/*
 * Supplies one fixed user name and password to JavaMail whenever a mail session asks for
 * authentication.
 */
package telnovo.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class GMailAuthenticator extends Authenticator {
	private final PasswordAuthentication authentication;

	public GMailAuthenticator(String user, String pass) {
		authentication = new PasswordAuthentication(user, pass);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return authentication;
	}
}
