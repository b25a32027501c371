package renrenix.cmds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;

import guru.GuruDB;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.NF;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import telnovo.db.DB;
import telnovo.google.GDrive;
import telnovo.google.TokenHandler;
import telnovo.google.UserData;
import telnovo.json.Json;
import telnovo.mail.GMailSend;
import telnovo.util.Datetime;
import telnovo.util.EMailStringBuffer;
import telnovo.util.Exceptions;
import telnovo.web.RestServlet;

/**
 * The company's Google account (Empresa.emp_gtoken): backups to its Drive, in the folder
 * RenreNix/&lt;emp&gt; &lt;emp_nome&gt;/&lt;kind&gt;/&lt;yyyy-MM&gt; (kind: Vendas, Turnos, NFCe, Arquivos; Log by year),
 * under the names that VendasCmd, GerenciaCmd, NFCmd and CompraCmd give; its Gmail; and the
 * system's e-mails (mail.* settings).
 */
public class GoogleCmd extends RenreNixCmd {
	private static final Logger LOGGER = Logger.getLogger(GoogleCmd.class);
	private static final String PASTA = "RenreNix";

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
		envia(to, subject, text, GMailSend.TEXT);
	}

	private static void envia(String to, String subject, String text, String tipo) throws MessagingException {
		Properties config = GuruDB.getConfig();
		GMailSend.sendEMailSMTP(config.getProperty("mail.user"), config.getProperty("mail.pass"), config.getProperty("mail.from"), to, text, subject, tipo, null);
	}

	public static void sendMultipartEMail(int emp, String from, String to, String subject, GMailSend.Part[] parts) throws MessagingException {
		Properties config = GuruDB.getConfig();
		GMailSend.sendMultipartEMailSMTP(config.getProperty("mail.user"), config.getProperty("mail.pass"), from.isEmpty() ? config.getProperty("mail.from") : from, to, subject, parts, null);
	}

	/**
	 * Mails the system's account the exception that a company's file raised; a failure to send is only logged.
	 */
	public static void relataException(Arquivo a, String metodo, Exception ex) {
		try {
			envia(GuruDB.getConfig().getProperty("mail.from"), "[Exception] " + metodo + " emp " + a.getEmp() + " arq " + a.getArq(),
					Exceptions.getStackTraceAsString(ex) + "\n\n" + a.toJson(), GMailSend.TEXT);
		} catch (Exception e) {
			LOGGER.warn(metodo, e);
		}
	}

	/**
	 * The shift summary (ResumosCmd), to the given addresses or else to the company's EMAIL_RESUMO_TURNO.
	 */
	public static void enviaEMailResumoTurnoAssincrono(int emp, int trn, String to) {
		assincrono("enviaEMailResumoTurnoAssincrono-e" + emp + "-t" + trn, () -> {
			Config c = to == null ? ConfigCmd.getConfig(emp, Config.V.EMAIL_RESUMO_TURNO) : null;
			String para = c == null ? to : c.getValorString();
			if (para == null || para.isEmpty())
				return;
			EMailStringBuffer resumo = ResumosCmd.getResumoTurnoHtml(emp, trn);
			resumo.inlineImages();
			envia(para, resumo.getSubject(), resumo.toString(), GMailSend.HTML);
		});
	}

	/**
	 * The system's Google app (google.* settings), whose APIs and token server are at google.url.
	 */
	private static GDrive getGDrive() {
		Properties config = GuruDB.getConfig();
		GDrive.ROOT_URL = config.getProperty("google.url", GDrive.ROOT_URL);
		return new GDrive(config.getProperty("google.client.id"), config.getProperty("google.client.secret"), PASTA);
	}

	public static GoogleTokenResponse getAccessTokenFromCode(String code) throws IOException {
		return getGDrive().getAccessTokenFromCode(code);
	}

	/**
	 * The tokens of emp_gtoken, expiring at emp_gexpire (unknown: expired).
	 */
	private static UserData getUserData(Empresa e) {
		UserData u = new UserData().fromJson(e.getGToken());
		return u.setAccessToken(u.getAccessToken(), e.getGExpire() == null ? new Date(0) : e.getGExpire());
	}

	/**
	 * Keeps a refreshed access token in the company.
	 */
	private static TokenHandler guardaToken(Empresa e) {
		return u -> e.setGToken(getGToken(u.getAccessToken(), u.getRefreshToken())).setGExpire(u.getExpire()).update();
	}

	/**
	 * Null when the company has no Google account.
	 */
	public static Drive getDriveService(int emp) throws Exception {
		Empresa e = new Empresa(emp).retrieve();
		if (e == null || e.getGToken().isEmpty())
			return null;
		return getGDrive().getDriveService(getUserData(e), guardaToken(e));
	}

	public static Gmail getGmailService(Empresa e) throws IOException {
		try {
			return new Gmail.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), getGDrive().createCredential(getUserData(e), guardaToken(e)))
					.setRootUrl(GDrive.ROOT_URL).setApplicationName(PASTA).build();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	public static List<Message> listMessagesMatchingQuery(Gmail service, String query) throws IOException {
		List<Message> result = new ArrayList<Message>();
		Gmail.Users.Messages.List request = service.users().messages().list("me").setQ(query);
		do {
			ListMessagesResponse response = request.execute();
			if (response.getMessages() != null)
				result.addAll(response.getMessages());
			request.setPageToken(response.getNextPageToken());
		} while (request.getPageToken() != null);
		return result;
	}

	public static Message getPayload(Gmail service, String messageId) throws IOException {
		return service.users().messages().get("me", messageId).execute();
	}

	/**
	 * The message's attached files, at any depth of its parts, by file name: their content as Gmail gives it (base64url).
	 */
	public static Hashtable<String, String> getAttachmentsContents(Gmail service, Message message) throws IOException {
		Hashtable<String, String> result = new Hashtable<String, String>();
		List<MessagePart> parts = new ArrayList<MessagePart>();
		parts.add(message.getPayload());
		for (int i = 0; i < parts.size(); i++) {
			MessagePart p = parts.get(i);
			if (p.getParts() != null)
				parts.addAll(p.getParts());
			if (p.getFilename() == null || p.getFilename().isEmpty())
				continue;
			String id = p.getBody().getAttachmentId();
			result.put(p.getFilename(), id == null ? p.getBody().getData() : service.users().messages().attachments().get("me", message.getId(), id).execute().getData());
		}
		return result;
	}

	/**
	 * The text of a file of the company's Drive; null when the company has no account or the Drive no such file.
	 */
	public static String getFileTextContent(int emp, String fileId) throws Exception {
		Drive drive = getDriveService(emp);
		if (drive == null)
			return null;
		try (InputStream in = drive.files().get(fileId).executeMediaAsInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 404)
				return null;
			throw e;
		}
	}

	public static void update(Drive drive, String fileId, String contentType, String content) throws IOException {
		drive.files().update(fileId, null, ByteArrayContent.fromString(contentType, content)).execute();
	}

	private static File getPasta(Drive drive, int emp, String tipo, String periodo) throws Exception {
		return GDrive.ensureFolder(drive, null, PASTA, emp + " " + new Empresa(emp).retrieve().getNome(), tipo, periodo);
	}

	/**
	 * Saves the CSV under that name: a new file, or new content for the one of that name.
	 */
	private static File backupCsv(Drive drive, String nome, String csv, int emp, String tipo, Date data) throws Exception {
		File pasta = getPasta(drive, emp, tipo, Datetime.toStr_YYYY_MM(data));
		File f = GDrive.searchFile(drive, pasta, nome);
		if (f == null)
			return GDrive.uploadTextFile(drive, pasta, nome, csv, "text/csv");
		update(drive, f.getId(), "text/csv", csv);
		return f;
	}

	/**
	 * Uploads the XML under that name unless the folder holds it already, and hands the file's id to guarda: the
	 * uploaded file, null when it was there.
	 */
	private static File backupXml(Drive drive, File pasta, String nome, String xml, Consumer<String> guarda) throws IOException {
		File f = GDrive.searchFile(drive, pasta, nome);
		File result = f == null ? GDrive.uploadTextFile(drive, pasta, nome, xml, "text/xml") : null;
		guarda.accept(f == null ? result.getId() : f.getId());
		return result;
	}

	/**
	 * The sale's CSV (VendasCmd), its id in vd_driveid.
	 */
	public static void backupVdAssincrono(int emp, int vd) {
		assincrono("backupVdAssincrono-e" + emp + "-v" + vd, () -> {
			Drive drive = getDriveService(emp);
			Venda v = new Venda(emp, vd).retrieve();
			if (drive != null && v != null)
				v.setDriveId(backupCsv(drive, VendasCmd.getCsvFilename(v), VendasCmd.getCsv(v), emp, "Vendas", v.getDtGerencial()).getId()).update();
		});
	}

	/**
	 * The shift's CSV (GerenciaCmd).
	 */
	public static void backupTrnAssincrono(int emp, int trn) {
		assincrono("backupTrnAssincrono-e" + emp + "-t" + trn, () -> {
			Drive drive = getDriveService(emp);
			Turno t = new Turno(emp, trn).retrieve();
			if (drive != null && t != null)
				backupCsv(drive, GerenciaCmd.getCsvFilename(t), GerenciaCmd.getCsv(t), emp, "Turnos", t.getDtGerencial());
		});
	}

	public static void backupNFCeAssincrono(int emp, int vd) {
		assincrono("backupNFCeAssincrono-e" + emp + "-v" + vd, () -> backupNFCeSincrono(emp, vd, null));
	}

	/**
	 * The NFs of the sale.
	 */
	public static Object backupNFCeSincrono(int emp, int vd, Drive drive) throws Exception {
		return backupNFs(drive, emp, "select * from NF where emp=? and vd=?", vd);
	}

	/**
	 * The NFs of the shift's sales.
	 */
	public static void backupTrnNFEs(int emp, int trn) throws Exception {
		backupNFs(null, emp, "select n.* from NF n join Venda v on v.emp=n.emp and v.vd=n.vd where n.emp=? and v.trn=?", trn);
	}

	private static Object backupNFs(Drive drive, int emp, String sql, int id) throws Exception {
		Object result = null;
		if (drive == null)
			drive = getDriveService(emp);
		if (drive != null)
			for (NF n : new NF().retrieveListParameters(sql, emp, id)) {
				Object f = backupNFCeSincrono(drive, n);
				result = f == null ? result : f;
			}
		return result;
	}

	/**
	 * The authorised NF's XML (id in nf_driveid) and, once cancelled, its cancelling (nf_driveidcanc), named by NFCmd
	 * and filed by the month it was sent. The last file uploaded; null when all were there already or the company has
	 * no Google account.
	 */
	public static Object backupNFCeSincrono(Drive drive, NF n) throws Exception {
		if (drive == null)
			drive = getDriveService(n.getEmp());
		if (drive == null)
			return null;
		File pasta = getPasta(drive, n.getEmp(), "NFCe", Datetime.toStr_YYYY_MM(n.getHrEnvio()));
		File result = null;
		if (n.isAutorizada() && !n.getXml().isEmpty())
			result = backupXml(drive, pasta, NFCmd.getNFCeFilename(n), n.getXml(), n::setDriveId);
		if (n.isCancelada() && !n.getCancelamentoRespostaXml().isEmpty()) {
			File f = backupXml(drive, pasta, NFCmd.getNFCeCancFilename(n), n.getCancelamentoRespostaXml(), n::setDriveIdCanc);
			result = f == null ? result : f;
		}
		n.update();
		return result;
	}

	public static void backupArquivoAssincrono(int emp, int arq) {
		assincrono("backupArquivoAssincrono-e" + emp + "-a" + arq, () -> backupArquivoSincrono(emp, arq, null));
	}

	/**
	 * The file's content (a purchase's XML), named by CompraCmd, its id in arq_driveid; the content stays in the
	 * database.
	 */
	public static void backupArquivoSincrono(int emp, int arq, Drive drive) throws Exception {
		Arquivo a = new Arquivo().retrieveOne("select a.*, f.frn_alias from Arquivo a left join Fornecedor f on f.emp=a.emp and f.frn=a.frn where a.emp=? and a.arq=?", emp, arq);
		if (drive == null)
			drive = getDriveService(emp);
		if (drive == null || a == null || a.getConteudo().isEmpty())
			return;
		String nome = a.getTipo().toLowerCase().startsWith("canc") ? CompraCmd.getCancelamentoFilename(a) : CompraCmd.getFilename(a);
		backupXml(drive, getPasta(drive, emp, "Arquivos", Datetime.toStr_YYYY_MM(a.getDt())), nome, a.getConteudo(), a::setDriveId);
		a.update();
	}

	/**
	 * This month's files that are not in the Drive yet.
	 */
	public static void backupArquivosDoMesAssincrono(int emp) {
		assincrono("backupArquivosDoMesAssincrono-e" + emp, () -> {
			Drive drive = getDriveService(emp);
			if (drive == null)
				return;
			String sql = "select emp, arq from Arquivo where emp=? and arq_data>=? and arq_conteudo is not null and arq_driveid is null";
			for (Arquivo a : new Arquivo().retrieveListParameters(sql, emp, Datetime.getFirstDayOfMonth(new Date())))
				backupArquivoSincrono(emp, a.getArq(), drive);
		});
	}

	/**
	 * A month's log, written to the file f in that charset, into the folder of its year; false when the company has
	 * no Google account.
	 */
	public static boolean backupLogSincrono(int emp, String ano, java.io.File f, String charset) throws Exception {
		Drive drive = getDriveService(emp);
		if (drive == null)
			return false;
		String texto = new String(Files.readAllBytes(f.toPath()), charset);
		GDrive.uploadTextFile(drive, getPasta(drive, emp, "Log", ano), f.getName(), texto, "text/tab-separated-values");
		return true;
	}

	private interface Tarefa {
		void run() throws Exception;
	}

	/**
	 * Runs the task in a thread of that name, in the caller's time zone.
	 */
	private static void assincrono(String nome, Tarefa tarefa) {
		final TimeZone tz = Datetime.getThreadTimezone();
		new Thread(() -> {
			Datetime.setThreadTimezone(tz);
			RestServlet.setThreadName(nome);
			try {
				tarefa.run();
				LOGGER.debug("OK");
			} catch (Exception e) {
				LOGGER.warn(nome, e);
			} finally {
				Datetime.setThreadTimezone(null);
				DB.closeThreadConnection();
				LOGGER.debug("Finalizando Thread");
			}
		}).start();
	}
}
