// Stand-in for Google's OAuth 2 token server, Drive v3 and Gmail v1, answering the REST calls that
// the Google API client libraries make for GDrive and GoogleCmd: under the google.url setting, and
// at the host's /upload/, where the Drive client puts uploads whatever its root. An authorisation
// code opens the account named by it; Drive and Gmail take only the access tokens issued here. Each
// account's files (uploaded through resumable uploads) and messages (put in with messages.insert)
// are kept in memory.
package google;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes every method through service: OAuth first, then a bearer token from ACESSOS names the
 * account, then Gmail, resumable-upload content or Drive. Accounts, tokens, files, upload sessions
 * and messages live in static maps for the life of the JVM. Failures become Google-style JSON
 * errors. Only the calls and query terms handled below are understood; others answer 400, 404 or
 * 405.
 */
@WebServlet({ "/stubs/google/*", "/upload/*" })
public class GoogleStub extends HttpServlet {
	private static final Map<String, String> ACESSOS = new ConcurrentHashMap<>(), RENOVACOES = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Arquivo>> DRIVES = new ConcurrentHashMap<>();
	private static final Map<String, List<Mensagem>> CAIXAS = new ConcurrentHashMap<>();
	private static final Map<String, Arquivo> ENVIOS = new ConcurrentHashMap<>();
	private static final Pattern TERMO = Pattern.compile("\\G\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|(\\w+)\\s*=\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*(and\\b|$)");

	private static class Arquivo {
		JSONObject meta;
		String conta;
		ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
	}

	private static class Mensagem {
		String id = novoId();
		long data = System.currentTimeMillis();
		byte[] raw;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		String metodo = req.getHeader("X-HTTP-Method-Override") != null ? req.getHeader("X-HTTP-Method-Override") : req.getMethod();
		String[] p = (req.getServletPath() + req.getPathInfo()).replaceFirst("^/stubs/google", "").substring(1).split("/");
		try {
			if (p[0].equals("oauth2")) {
				token(req, resp);
				return;
			}
			byte[] corpo = corpo(req);
			String conta = ACESSOS.get(String.valueOf(req.getHeader("Authorization")).replaceFirst("^Bearer ", ""));
			if (conta == null)
				throw new Erro(401, "Invalid Credentials");
			if (p[0].equals("gmail"))
				gmail(conta, metodo, p, req, resp, corpo);
			else if (req.getParameter("upload_id") != null)
				envio(req.getParameter("upload_id"), req, resp, corpo);
			else
				drive(conta, metodo, p, req, resp, corpo);
		} catch (Erro e) {
			json(resp, e.codigo, new JSONObject().put("error", new JSONObject().put("code", e.codigo).put("message", e.getMessage())));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private static class Erro extends RuntimeException {
		final int codigo;

		Erro(int codigo, String mensagem) {
			super(mensagem);
			this.codigo = codigo;
		}
	}

	private static byte[] corpo(HttpServletRequest req) throws IOException {
		InputStream in = req.getInputStream();
		if ("gzip".equals(req.getHeader("Content-Encoding")))
			in = new GZIPInputStream(in);
		return in.readAllBytes();
	}

	private static void json(HttpServletResponse resp, int status, JSONObject o) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json; charset=UTF-8");
		resp.getOutputStream().write(o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String novoId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** oauth2/v4/token: a code opens its account; a refresh token issued here gives a new access token. */
	private static void token(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Any non-empty code is accepted and becomes the account name, unlike Google, which takes
		// only codes it issued. client_id only has to be present, and no client secret or redirect
		// URI is checked.
		String conta = "authorization_code".equals(req.getParameter("grant_type")) ? req.getParameter("code") : RENOVACOES.get(String.valueOf(req.getParameter("refresh_token")));
		if (conta == null || conta.isEmpty() || req.getParameter("client_id") == null) {
			json(resp, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "Bad Request"));
			return;
		}
		String acesso = "at-" + novoId();
		// Access tokens are never removed here, so they keep working after the reported 3600
		// seconds, unlike Google's, which expire.
		ACESSOS.put(acesso, conta);
		JSONObject result = new JSONObject().put("access_token", acesso).put("token_type", "Bearer").put("expires_in", 3600);
		if (req.getParameter("code") != null) {
			String renovacao = "rt-" + novoId();
			RENOVACOES.put(renovacao, conta);
			result.put("refresh_token", renovacao);
		}
		json(resp, 200, result);
	}

	private static Map<String, Arquivo> drive(String conta) {
		return DRIVES.computeIfAbsent(conta, c -> new ConcurrentHashMap<>());
	}

	private static Arquivo arquivo(String conta, String id) {
		Arquivo a = drive(conta).get(id);
		if (a == null)
			throw new Erro(404, "File not found: " + id);
		return a;
	}

	/**
	 * drive/v3/files (list with q, create a folder), download/drive/v3/files/{id} (alt=media),
	 * upload/drive/v3/files[/{id}] (resumable create and update).
	 */
	private static void drive(String conta, String metodo, String[] p, HttpServletRequest req, HttpServletResponse resp, byte[] corpo) throws IOException {
		boolean upload = p[0].equals("upload");
		int i = upload || p[0].equals("download") ? 4 : 3;
		String id = p.length > i ? p[i] : null;
		JSONObject meta = new JSONObject(corpo.length == 0 ? "{}" : new String(corpo, StandardCharsets.UTF_8));
		if (upload && "resumable".equals(req.getParameter("uploadType"))) {
			Arquivo a = new Arquivo();
			a.conta = conta;
			a.meta = id == null ? new JSONObject().put("kind", "drive#file").put("id", novoId()).put("trashed", false) : new JSONObject(arquivo(conta, id).meta.toString());
			meta.keySet().forEach(k -> a.meta.put(k, meta.get(k)));
			if (req.getHeader("X-Upload-Content-Type") != null && !meta.has("mimeType"))
				a.meta.put("mimeType", req.getHeader("X-Upload-Content-Type"));
			String envio = novoId();
			ENVIOS.put(envio, a);
			resp.setHeader("Location", req.getRequestURL() + "?uploadType=resumable&upload_id=" + envio);
			resp.setStatus(200);
		} else if (upload)
			throw new Erro(400, "Unsupported uploadType");
		else if (metodo.equals("POST") && id == null) {
			Arquivo a = new Arquivo();
			a.meta = meta.put("kind", "drive#file").put("id", novoId()).put("trashed", false);
			a.meta.put("mimeType", a.meta.optString("mimeType", "application/octet-stream"));
			drive(conta).put(a.meta.getString("id"), a);
			json(resp, 200, a.meta);
		} else if (metodo.equals("GET") && id == null) {
			JSONArray files = new JSONArray();
			for (Arquivo a : drive(conta).values())
				if (atende(a.meta, req.getParameter("q")))
					files.put(a.meta);
			// All matching files come back in one list; no page size, fields or nextPageToken is
			// honoured, unlike Drive, which pages results.
			json(resp, 200, new JSONObject().put("kind", "drive#fileList").put("files", files));
		} else if (metodo.equals("GET") && "media".equals(req.getParameter("alt"))) {
			Arquivo a = arquivo(conta, id);
			resp.setContentType(a.meta.getString("mimeType"));
			a.conteudo.writeTo(resp.getOutputStream());
		} else
			throw new Erro(405, metodo + " not supported");
	}

	/** The content of a resumable upload, whole or in chunks (Content-Range: bytes a-b/total). */
	private static void envio(String envio, HttpServletRequest req, HttpServletResponse resp, byte[] corpo) throws IOException {
		Arquivo a = ENVIOS.get(envio);
		if (a == null)
			throw new Erro(404, "Upload session not found");
		// Chunks are appended in arrival order and the start of Content-Range is not read, unlike
		// Drive, which places each chunk by its range.
		a.conteudo.write(corpo);
		String faixa = String.valueOf(req.getHeader("Content-Range"));
		String total = faixa.substring(faixa.indexOf('/') + 1);
		if (total.equals("*") || Long.parseLong(total) > a.conteudo.size()) {
			resp.setHeader("Range", "bytes=0-" + (a.conteudo.size() - 1));
			resp.setStatus(308);
			return;
		}
		ENVIOS.remove(envio);
		drive(a.conta).put(a.meta.getString("id"), a);
		json(resp, 200, a.meta);
	}

	/** Drive's query language as GDrive writes it: terms joined by "and" of field = 'value', field = true|false, 'id' in parents ('root' for a file made with no parents). */
	private static boolean atende(JSONObject meta, String q) {
		if (q == null || q.isBlank())
			return true;
		Matcher m = TERMO.matcher(q);
		boolean result = true, fim = false;
		while (!fim && m.find()) {
			if (m.group(1) != null)
				result &= meta.optJSONArray("parents") != null ? meta.getJSONArray("parents").toList().contains(m.group(1).replaceAll("\\\\(.)", "$1")) : m.group(1).equals("root");
			else if (m.group(2).matches("name|mimeType|trashed"))
				result &= String.valueOf(meta.opt(m.group(2))).equals(m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(4));
			else
				throw new Erro(400, "Invalid Value: " + q);
			fim = m.group(5).isEmpty();
		}
		if (!fim)
			throw new Erro(400, "Invalid Value: " + q);
		return result;
	}

	/** gmail/v1/users/{u}/messages (list with q, insert), .../messages/{id}, .../messages/{id}/attachments/{partId}. */
	private static void gmail(String conta, String metodo, String[] p, HttpServletRequest req, HttpServletResponse resp, byte[] corpo) throws Exception {
		List<Mensagem> caixa = CAIXAS.computeIfAbsent(conta, c -> new ArrayList<>());
		if (p.length == 5 && metodo.equals("POST")) {
			Mensagem m = new Mensagem();
			m.raw = Base64.getUrlDecoder().decode(new JSONObject(new String(corpo, StandardCharsets.UTF_8)).getString("raw"));
			synchronized (caixa) {
				caixa.add(m);
			}
			json(resp, 200, new JSONObject().put("id", m.id).put("threadId", m.id).put("labelIds", new JSONArray().put("INBOX")));
			return;
		}
		if (p.length == 5) {
			JSONArray messages = new JSONArray();
			synchronized (caixa) {
				for (int i = caixa.size() - 1; i >= 0; i--)
					if (atende(caixa.get(i), req.getParameter("q")))
						messages.put(new JSONObject().put("id", caixa.get(i).id).put("threadId", caixa.get(i).id));
			}
			JSONObject result = new JSONObject().put("resultSizeEstimate", messages.length());
			// Every match is returned newest first in one answer; maxResults and pageToken are
			// ignored, unlike Gmail, which pages results.
			json(resp, 200, messages.length() == 0 ? result : result.put("messages", messages));
			return;
		}
		Mensagem m = null;
		synchronized (caixa) {
			for (Mensagem x : caixa)
				m = x.id.equals(p[5]) ? x : m;
		}
		if (m == null)
			throw new Erro(404, "Requested entity was not found.");
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(m.raw));
		if (p.length == 6) {
			// The snippet is always empty here, unlike Gmail, which gives an excerpt of the
			// message text.
			json(resp, 200, new JSONObject().put("id", m.id).put("threadId", m.id).put("labelIds", new JSONArray().put("INBOX")).put("snippet", "")
					.put("internalDate", String.valueOf(m.data)).put("sizeEstimate", m.raw.length).put("payload", parte(mime, "")));
			return;
		}
		byte[] dados = conteudo(mime, p[7]);
		json(resp, 200, new JSONObject().put("attachmentId", p[7]).put("size", dados.length).put("data", Base64.getUrlEncoder().encodeToString(dados)));
	}

	/** Gmail's search as Gmail.java writes it: words anywhere in the message, has:attachment, after:yyyy-mm-dd. */
	private static boolean atende(Mensagem m, String q) throws Exception {
		String texto = new String(m.raw, StandardCharsets.ISO_8859_1).toLowerCase();
		for (String termo : q == null ? new String[0] : q.trim().split("\\s+")) {
			termo = termo.toLowerCase();
			if (termo.equals("has:attachment") ? !texto.contains("filename=") : termo.startsWith("after:")
					? m.data < new SimpleDateFormat("yyyy-MM-dd").parse(termo.substring(6).replace('/', '-')).getTime() : !texto.contains(termo))
				return false;
		}
		return true;
	}

	/** A MIME part as Gmail's MessagePart: attached files by attachmentId (their partId), other leaves with their data. */
	private static JSONObject parte(Part part, String partId) throws Exception {
		JSONArray headers = new JSONArray();
		for (java.util.Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements();) {
			javax.mail.Header h = (javax.mail.Header) e.nextElement();
			headers.put(new JSONObject().put("name", h.getName()).put("value", h.getValue()));
		}
		String filename = part.getFileName() == null ? "" : part.getFileName();
		JSONObject result = new JSONObject().put("partId", partId).put("mimeType", part.getContentType().replaceAll(";.*", "").trim().toLowerCase())
				.put("filename", filename).put("headers", headers);
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			JSONArray parts = new JSONArray();
			for (int i = 0; i < mp.getCount(); i++)
				parts.put(parte(mp.getBodyPart(i), partId.isEmpty() ? "" + i : partId + "." + i));
			return result.put("body", new JSONObject().put("size", 0)).put("parts", parts);
		}
		byte[] dados = part.getInputStream().readAllBytes();
		JSONObject body = new JSONObject().put("size", dados.length);
		return result.put("body", filename.isEmpty() ? body.put("data", Base64.getUrlEncoder().encodeToString(dados)) : body.put("attachmentId", partId));
	}

	private static byte[] conteudo(Part part, String partId) throws Exception {
		for (String i : partId.isEmpty() ? new String[0] : partId.split("\\."))
			part = ((Multipart) part.getContent()).getBodyPart(Integer.parseInt(i));
		return part.getInputStream().readAllBytes();
	}
}
