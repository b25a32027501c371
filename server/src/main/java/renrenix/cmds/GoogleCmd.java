package renrenix.cmds;

import java.util.Properties;

import javax.mail.MessagingException;

import guru.GuruDB;
import telnovo.json.Json;
import telnovo.mail.GMailSend;

public class GoogleCmd extends RenreNixCmd {

	/**
	 * The value kept in Empresa.emp_gtoken: both tokens of the company's Google account.
	 */
	public static String getGToken(String accessToken, String refreshToken) {
		return new Json().set("access_token", accessToken).set("refresh_token", refreshToken).toJson();
	}

	/**
	 * Sends a text e-mail on behalf of company emp from the system's account (mail.* settings).
	 */
	public static void enviaEMailSincrono(int emp, String to, String subject, String text) throws MessagingException {
		Properties config = GuruDB.getConfig();
		GMailSend.sendEMailSMTP(config.getProperty("mail.user"), config.getProperty("mail.pass"), config.getProperty("mail.from"), to, text, subject, GMailSend.TEXT, null);
	}
}
