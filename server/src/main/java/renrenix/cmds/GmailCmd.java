/*
 * Sends a test email through a GMail SMTP account with the given credentials and returns a JSON
 * object. The object holds the captured SMTP debug text, any exception message and, when that text
 * shows Google's sign-in continuation link, the link rejoined from its wrapped lines. A failed
 * send is caught, so the debug text is returned either way.
 */
package renrenix.cmds;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.mail.GMailSend;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.web.Cmd;

public class GmailCmd extends RenreNixCmd {

	/**
	 * Only callers with the config.emp role may run this action.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "config.emp")
	public Jsonnable teste(
			@Cmd.Param(name = P.CONTA) String email,
			@Cmd.Param(name = P.PASS)  String pass,
			@Cmd.Param(name = P.FROM)  String from,
			@Cmd.Param(name = P.TO)    String to
			
			) throws AddressException, MessagingException, UnsupportedEncodingException {

		Json<Json> result = new Json<Json>();
		
		Date d = new Date();
		String dt = Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d);

		String abuso = "<a href='http://mailcheck.example/abuso'>CLIQUE AQUI</a>";
		String subject = "Validacao de email - " + dt;
		String msg = "Conta de GMail funcionando!\n\nSe voce recebeu essa mensagem por engano " + abuso + ".";
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The stream flushes automatically into an in-memory buffer, so everything the sender
		// writes for debugging can be read back as UTF-8 text after the call.
		PrintStream debugOut = new PrintStream(os, true, "UTF-8");
		
		try {
			// An empty from falls back to the account address.
			GMailSend.sendEMailSMTP(email, pass, from.isEmpty() ? email : from, to, msg, subject, "text", debugOut);
		} catch (Exception e) {
			e.printStackTrace();
			// The error is recorded rather than rethrown, so the response still carries the debug
			// output gathered up to the failure.
			result.add(P.EXCEPTION, Exceptions.getMessage(e));
		}

		String s = os.toString("UTF-8");
		if (s.indexOf("https://accounts.google.com/signin/continue") > 0 && s.indexOf("try again")>0) {
			String link = s.substring(s.indexOf("https://accounts.google.com/signin/continue"));
			// Keeps the text from the start of the URL up to the first '>' after it, which may
			// span several wrapped debug lines.
			link = link.substring(0, link.indexOf('>'));
			
			link = limpaLinkGMail(link);
			
			result.add(P.LINK, link);
		}

		result.add(P.DEBUGOUT, s);
		return result;
	}

	// Junta as linhas do link quebrado no debug do SMTP, descartando o prefixo antes do primeiro espaco de cada linha
	private String limpaLinkGMail(String link) {
		String result="";
		for (String s : link.split("\n|\r")) {
			if (s.indexOf(' ')!=-1)
				s = s.substring(s.indexOf(' ')+1);
			result += s.trim();
		}
		
		return result;
	}


	public static class P {
		public static final String CONTA = "conta";
		public static final String LINK = "link";
		public static final String PASS = "pass";
		public static final String FROM = "from";
		public static final String TO = "to";
		public static final String DEBUGOUT = "debugout";
		public static final String EXCEPTION = "exception";
	}
}
