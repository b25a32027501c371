/*
 * Imports invoice XML files found as Gmail attachments into an Importador. The constructor
 * optionally exchanges an OAuth code for a token on the company, builds the Gmail service and
 * lists matching messages; run() then fetches each message's attachments and decodes every .xml
 * file from URL-safe base64. Files not naming the given CPF or CNPJ are skipped, and the rest go
 * to importer.take with the message date until stop, abort or error, followed by finish().
 */
package renrenix.nfe.importacao;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.services.gmail.model.Message;

import renrenix.Cron;
import renrenix.Rest;
import renrenix.cmds.GoogleCmd;
import renrenix.entities.Empresa;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.web.ToInterfaceException;

public class Gmail implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(Gmail.class);

	private Importador importer;
	private String cnpj;
	private com.google.api.services.gmail.Gmail service;
	private List<Message> list;

	/**
	 * With a non-empty code the new token replaces the company's stored one; without it the stored
	 * token must already exist.
	 */
	public Gmail(int emp, String code, Date data, String cnpj, Importador importer) throws SQLException, IOException {
		this.importer = importer;
		this.cnpj = cnpj;

		Empresa empresa = new Empresa(emp).retrieve();
		if (code != null && !code.isEmpty()) {
			GoogleTokenResponse token = GoogleCmd.getAccessTokenFromCode(code);
			Datetime.sumSeconds(new Date(), token.getExpiresInSeconds());
			empresa.setGToken(token.toString());
		}

		if (empresa.getGToken().isEmpty()) {
			throw new ToInterfaceException("Sem autorização do Google");
		}

		importer.take("Conectando a GMAIL", new Date(), null, null);
		service = GoogleCmd.getGmailService(empresa);
		// Only messages with attachments matching "xml"; a given date appends " after:" with the
		// date in year-month-day form.
		String filtro = "xml has:attachment"+(data != null ? " after:"+Datetime.toStr_YYYY_MM_DD(data) : "");

		importer.take("Lendo mensagens ["+filtro+"]", new Date(), null, null);
		list = GoogleCmd.listMessagesMatchingQuery(service, filtro);

	}

	@Override
	public void run() {

		Rest rest = new Rest();
		Rest.setThreadName("GMail");

		try {
			// Walks the list from its last entry to its first.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (Cron.isStop())
					break;

				String messageId = list.get(i).getId();
				Message message = GoogleCmd.getPayload(service, messageId);

				Hashtable<String, String> attachs = GoogleCmd.getAttachmentsContents(service, message);

				for (Map.Entry<String, String> attach : attachs.entrySet()) {
					String filename = attach.getKey();

					if (filename.toLowerCase().endsWith(".xml")) {
						String xml = attach.getValue();

						// Gmail usa base64 URL safe (troca os caracteres /+ por _-)
						Base64 base64 = new Base64(true);
						xml = new String(base64.decodeBase64(xml));

						System.out.println(messageId+"  "+filename+"   "+xml);
						// An 11-character value is matched as a CPF tag and any other length as a
						// CNPJ tag; a null or empty value accepts every file.
						if ( cnpj == null || cnpj.isEmpty() ) {
						} else if (cnpj.length() == 11 && !xml.contains("<CPF>"+cnpj+"</CPF>")) {
							continue;
						} else if (cnpj.length() != 11 && !xml.contains("<CNPJ>"+cnpj+"</CNPJ>")) {
							continue;
						}

						Date data = message.getInternalDate() != null ? new Date(message.getInternalDate().longValue()) : null;

						boolean abort = importer.take("GMail:"+messageId, data, filename, xml);
						if (abort)
							throw new RuntimeException("Abort");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			importer.take(e.getMessage(), new Date(), null, null);
		}

		importer.finish();
		LOGGER.debug("OK");
	}
}
