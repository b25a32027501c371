/*
 * Reads XML attachments from an IMAP mailbox and hands them to an Importador. The constructor
 * opens the store and builds the message filter, so it must succeed before run is used; run then
 * scans the inbox, filters attachments by taxpayer id, and passes each to importer.take. Progress
 * and errors also go through take with null file name and content. run closes the store in its
 * finally block and then calls importer.finish, so each instance serves one run.
 */
package renrenix.nfe.importacao;

import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class Email implements Runnable {
	private Importador importer;
	private String cnpj;
	private TimeZone tz;
	private Store store;
	private SearchTerm term;

	public Email(String server, String email, String pass, int port, Date data, String cnpj, TimeZone tz, Importador importer) throws MessagingException {
		this.importer = importer;
		this.cnpj = cnpj;
		this.tz = tz;
		importer.take("Conectando a " + email, new Date(), null, null);

		// Setup properties for server
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", server);
		props.setProperty("mail.smtp.socketFactory.port", "" + port);
		props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.port", "" + port);

		Session defaultInstance = Session.getDefaultInstance(props, null);

		try {
			store = defaultInstance.getStore("imaps");
			// Host and port for the IMAPS connection are given here directly.
			store.connect(server, port, email, pass);
		} catch (MessagingException e) {
			// Only an unknown host becomes a readable error for the interface; any other
			// connection failure is rethrown as is.
			if (e.getNextException() != null && e.getNextException() instanceof UnknownHostException)
				throw new ToInterfaceException("Endereço não encontrado: " + e.getMessage());
			else
				throw e;
		}

		importer.take("Iniciando leitura em " + email, new Date(), null, null);

		// The filter matches messages already flagged as seen, further limited to those received
		// on or after data when it is given.
		term = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
		if (data != null) {
			ReceivedDateTerm dTerm = new ReceivedDateTerm(ComparisonTerm.GE, data);
			term = new AndTerm(term, dTerm);
		}
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(tz);
		try {
			Folder inbox = store.getFolder("inbox");
			// Opening read-only means reading messages here does not change their flags.
			inbox.open(Folder.READ_ONLY);
			int messageCount = inbox.getMessageCount();

			// This count covers the whole inbox, not just the messages the filter matches.
			importer.take("Lendo " + messageCount + " mensagens", new Date(), null, null);

			Message[] messages = inbox.search(term);
			for (int i = 0; i < messages.length; i++) {
				Message m = messages[i];

				// Only multipart messages are examined, and only parts marked as attachments whose
				// name ends in .xml, in any case.
				if (m.getContentType().contains("multipart")) {
					Multipart multiPart = (Multipart) m.getContent();
					for (int j = 0; j < multiPart.getCount(); j++) {
						MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);
						if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && part.getFileName().toLowerCase().endsWith(".xml")) {
							String from = m.getFrom()[0].toString();
							if (from.indexOf('<') != -1)
								from = from.substring(from.indexOf('<') + 1, from.lastIndexOf('>'));
							System.out.println(m.getSentDate() + "  " + part.getFileName() + "   " + from + "  " + m.getSubject());

							InputStream is = part.getInputStream();
							String content = FileUtil.loadStringInputStream(is);
							is.close();
							if (cnpj != null && !cnpj.isEmpty()) {
								// An 11-character id is checked as a CPF tag, any other length as
								// a CNPJ tag, by plain substring match; non-matching attachments
								// are skipped.
								if (cnpj.length() == 11) {
									if (!content.contains("<CPF>" + cnpj + "</CPF>")) {
										continue;
									}
								} else {
									if (!content.contains("<CNPJ>" + cnpj + "</CNPJ>")) {
										continue;
									}
								}
							}
							// A true return from take means stop; the exception thrown is caught
							// below, reported through take, and finish still runs.
							boolean abort = importer.take("Imap:" + from, m.getSentDate(), part.getFileName(), content);
							if (abort)
								throw new RuntimeException("Abort");
						}
					}
				}
			}
			importer.take("Fechando caixa postal", new Date(), null, null);
			inbox.close(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			importer.take(ex.getMessage(), new Date(), null, null);
		} finally {
			// Clearing the thread time zone undoes the setting made at the start of run.
			Datetime.setThreadTimezone(null);
			try {
				importer.take("Fechando conexão: ", new Date(), null, null);
				store.close();
			} catch (MessagingException e) {
			}
		}

		// finish runs after the store is closed, whether the scan completed or failed.
		importer.finish();
	}

}
