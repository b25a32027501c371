/*
 * Builds MIME messages and sends them over SMTP with STARTTLS and login, creating a new Session
 * and Transport on each call. HOST and PORT are mutable statics that every send reads when it
 * builds its properties, so main can point them at the configured server first. sendEMailSMTP
 * sends a body with optional Part attachments, while sendMultipartEMailSMTP builds the message
 * only from Parts. Part carries a filename, the content and its MIME type.
 */
package telnovo.mail;

import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import guru.GuruDB;
import telnovo.util.Datetime;

public class GMailSend {

	public static final String HTML ="html";
	public static final String TEXT ="text";
	/**
	 * Not final: main replaces both from the settings, and later sends pick up the new values.
	 */
	public static String PORT = "587";
	public static String HOST = "smtp.gmail.com";


	public static void main(String args[]) throws Exception {
		// the SMTP server of the settings, as guru.GuruDB.init takes it
		HOST = GuruDB.getConfig().getProperty("mail.host", HOST);
		PORT = GuruDB.getConfig().getProperty("mail.port", PORT);

		String username = "sender@mail.example";
		String password = "PASSWORD_PLACEHOLDER";
		String from = "noreply@company.example";
		String to = "recipient@mail.example";
		

		String subject = "xxxx " + Datetime.nowYYYY_MM_DD_HH_MM_SS_SSS();
		String msg = "Dear Mail Crawler,\n\n Teste \n\n " + subject;

		String port = GMailSend.PORT;

		// Any argument switches to reading five of them, so one to four arguments throw
		// ArrayIndexOutOfBoundsException.
		if (args.length > 0) {
			username = args[0];
			password = args[1];
			from = args[2];
			to = args[3];
			port = args[4];
		}

		sendEMailSMTP(username, password, from, to, msg, subject,port, HTML, null, System.out);
		System.out.println("Done");
	}
	
	/**
	 * envia email sem anexos, na porta padrao
	 * @param username
	 * @param password
	 * @param from
	 * @param to
	 * @param text
	 * @param subject
	 * @param tipo - text / html
	 * @param debugOut
	 * @throws MessagingException 
	 * @throws AddressException 
	 */
	public static void sendEMailSMTP(String username
			,  String password
			,  String from
			,  String to
			,  String text
			,  String subject
			,  String tipo
			,  PrintStream debugOut) throws MessagingException, AddressException {
		
		// PORT is read at call time and attachments are null, so the body goes out as a single
		// text or html part.
		sendEMailSMTP(username
				,  password
				,  from
				,  to
				,  text
				,  subject
				,  PORT
				,  tipo
				,  null
				,  debugOut);		
	}

	/**
	 * 
	 * @param username
	 * @param password
	 * @param from
	 * @param to
	 * @param text - corpo da mensagem
	 * @param subject
	 * @param port
	 * @param tipo - text / html
	 * @param attaches - Parts
	 * @param debugOut
	 * @throws MessagingException
	 * @throws AddressException
	 */
	public static void sendEMailSMTP(String username
			,  String password
			,  String from
			,  String to
			,  String text
			,  String subject
			,  String port
			,  String tipo
			,  Part[] attaches
			,  PrintStream debugOut) throws MessagingException, AddressException {
		
		// Sender to fall back on when from is empty.
		String s = username;

		if (port == null || port.isEmpty())
			port = PORT;

		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", HOST);
		props.put("mail.smtp.user", username);
		props.put("mail.smtp.password", password);
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.auth", "true");

		// getInstance, unlike getDefaultInstance, builds a fresh session each call, so the current
		// host and port take effect.
		Session session = Session.getInstance(props, new GMailAuthenticator(username, password));
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from.isEmpty() ? s : from));
		// InternetAddress.parse takes a comma-separated list, so a list of two addresses yields
		// two TO recipients.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		
		
		// Any non-null array, even an empty one, makes the message multipart; attachments are
		// added first and the body is then inserted at index 0 so it comes before them.
		if(attaches != null){
			
			MimeMultipart multipart = new javax.mail.internet.MimeMultipart();
			
			for (Part p : attaches) {
		     MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();
		     messageBodyPart.setFileName(p.getFilename());
		     messageBodyPart.setContent(p.getText(),p.getContentType());
		     
		     multipart.addBodyPart(messageBodyPart);
			}			

			if (text != null) {
				MimeBodyPart bodyPart = new javax.mail.internet.MimeBodyPart();
				// Any tipo other than HTML sends the body as plain text.
				bodyPart.setText(text, "utf-8", HTML.equals(tipo) ? "html" : "plain");
				multipart.addBodyPart(bodyPart, 0);
			}

			message.setContent(multipart);
			
		}
		else if (TEXT.equals(tipo)) {
			message.setText(text, "utf-8");
		}
		else if (HTML.equals(tipo)) {
			message.setText(text, "utf-8", "html");
		}

		if (debugOut != null) {
			session.setDebug(true);
			session.setDebugOut(debugOut);
		}

		Transport transport = session.getTransport("smtp");
		// connect() with no arguments uses the session's host, port and user and gets the password
		// from the authenticator; close sits in finally so a failed send still releases the
		// connection.
		transport.connect();
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}

	}
	
	public static void sendMultipartEMailSMTP(String username
			,  String password
			,  String from
			,  String to
			,  String subject
			,  Part[] parts
			,  PrintStream debugOut) throws AddressException, MessagingException {
		
		// An empty from falls back to the login name; a null from throws here.
		if (from.isEmpty())
			from = username; 
		
		Properties props = new Properties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", HOST);
		props.put("mail.smtp.user", username);
		props.put("mail.smtp.password", password);
		// This route has no port parameter and always uses the current PORT.
		props.put("mail.smtp.port", PORT);
		props.put("mail.smtp.auth", "true");

		Session session = Session.getInstance(props, new GMailAuthenticator(username, password));
		MimeMessage message = new javax.mail.internet.MimeMessage(session);
		message.setFrom(new javax.mail.internet.InternetAddress(from));
		message.setRecipients(javax.mail.Message.RecipientType.TO, javax.mail.internet.InternetAddress.parse(to));
		
		message.setSubject(subject);		
		
		// A single part gives a one-part message; parts must hold at least one element, since the
		// else branch reads parts[0].
		boolean isMultipart = parts != null && parts.length > 1;
		
		if (isMultipart) {

			javax.mail.internet.MimeMultipart multipart = new javax.mail.internet.MimeMultipart();			 

			for (Part p : parts) {
				javax.mail.internet.MimeBodyPart messageBodyPart = new javax.mail.internet.MimeBodyPart();

				// Only this route skips a null filename, leaving the body part without a file
				// name.
				if (p.getFilename() != null)
					messageBodyPart.setFileName(p.getFilename());
				
				messageBodyPart.setContent(p.getText(), p.getContentType());
				multipart.addBodyPart(messageBodyPart);
			}

			message.setContent(multipart);
		} else {
			
			// The text subtype is taken from after the slash: text/html gives html and text/plain
			// gives plain, while a type without a slash is used whole because indexOf returns -1.
			// The part's filename is not applied here.
			message.setText(parts[0].getText(), "utf-8", parts[0].getContentType().substring(parts[0].getContentType().indexOf('/') + 1));
		}
		
		if (debugOut != null) {
			session.setDebug(true);
			session.setDebugOut(debugOut);
		}

		Transport transport = session.getTransport("smtp");
		transport.connect();

		Address[] addresses = message.getAllRecipients();
		
		try {
			transport.sendMessage(message, addresses);
		} finally {
			transport.close();
		}
	}
	
	/**
	 * Immutable holder of one MIME body part: text becomes the content under contentType, and
	 * filename, when set, names it as a file.
	 */
	public static class Part{
		private String filename;
		private String text;
		private String contentType;
		
		public Part(String filename, String text,String contentType){
			
			this.filename=filename;
			this.text=text;
			this.contentType = contentType;
			
		}
		public String getFilename() {
			return filename;
		}
		public String getText() {
			return text;
		}	
		public String getContentType() {
			return contentType;
		}
	}
	
}
