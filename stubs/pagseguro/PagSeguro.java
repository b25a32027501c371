// Stand-in for PagSeguro's web services (API v2) and its payment page. A checkout (POST
// .../v2/checkout, with the seller's e-mail and token and the items) gets its code and a
// transaction of its amount and reference awaiting payment, as PagSeguro answers for a fresh,
// unpaid order; the transaction is read back by its code or its notification's code (GET
// .../v2/transactions/[notifications/]code) with the same e-mail and token, and the payment page
// (GET .../v2/checkout/payment.html?code=) shows the order with both codes.
package pagseguro;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

@WebServlet("/stubs/pagseguro/*")
public class PagSeguro extends HttpServlet {

	/** An order: the seller's credentials, the code of the transaction's notification and the transaction. */
	public static class Pedido {
		public final String email, token, notificacao;
		public final JSONObject transacao;

		Pedido(String email, String token, JSONObject transacao) {
			this.email = email;
			this.token = token;
			this.transacao = transacao;
			// The one notification code is made up front and never posted to the seller, unlike
			// PagSeguro, which sends a notification for each status change.
			this.notificacao = codigo();
		}
	}

	/** The orders, by checkout code. */
	public static final Map<String, Pedido> pedidos = new ConcurrentHashMap<>();

	private static String codigo() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	private static String agora() {
		return OffsetDateTime.now(ZoneId.of("America/Sao_Paulo")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"));
	}

	private static void xml(HttpServletResponse resp, int status, JSONObject conteudo, String raiz) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/xml;charset=ISO-8859-1");
		resp.getWriter().write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>" + XML.toString(conteudo, raiz));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String email = req.getParameter("email"), token = req.getParameter("token");
		if (!"/v2/checkout".equals(req.getPathInfo())) {
			resp.sendError(404);
			return;
		}
		// Any non-empty e-mail and token are accepted here and bound to the order, while PagSeguro
		// checks them against a seller account and answers 401 for unknown ones.
		if (email == null || email.isEmpty() || token == null || token.isEmpty()) {
			resp.sendError(401, "Unauthorized");
			return;
		}
		JSONArray itens = new JSONArray();
		BigDecimal total = BigDecimal.ZERO;
		for (int n = 1; req.getParameter("itemId" + n) != null; n++) {
			BigDecimal valor = new BigDecimal(req.getParameter("itemAmount" + n)).setScale(2, RoundingMode.HALF_UP);
			int quantidade = Integer.parseInt(req.getParameter("itemQuantity" + n));
			if (valor.signum() <= 0 || quantidade < 1) {
				xml(resp, 400, new JSONObject().put("error", new JSONObject().put("code", 11024).put("message", "Item " + n + " invalid amount or quantity")), "errors");
				return;
			}
			itens.put(new JSONObject().put("id", req.getParameter("itemId" + n)).put("description", req.getParameter("itemDescription" + n))
					.put("quantity", quantidade).put("amount", valor.toPlainString()));
			total = total.add(valor.multiply(BigDecimal.valueOf(quantidade)));
		}
		String data = agora();
		// Status is set to 1 (awaiting payment) and nothing in this stub ever changes it, whereas
		// PagSeguro moves the transaction on as the buyer pays.
		JSONObject t = new JSONObject().put("date", data).put("code", UUID.randomUUID().toString().toUpperCase())
				.put("reference", req.getParameter("reference")).put("type", 1).put("status", 1).put("lastEventDate", data)
				.put("grossAmount", total.toPlainString()).put("discountAmount", "0.00").put("feeAmount", "0.00")
				.put("netAmount", total.toPlainString()).put("extraAmount", "0.00").put("installmentCount", 1)
				.put("itemCount", itens.length()).put("items", new JSONObject().put("item", itens));
		String codigo = codigo();
		pedidos.put(codigo, new Pedido(email, token, t));
		xml(resp, 200, new JSONObject().put("code", codigo).put("date", data), "checkout");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		if (path.equals("/v2/checkout/payment.html")) {
			Pedido p = pedidos.get(String.valueOf(req.getParameter("code")));
			if (p == null) {
				resp.sendError(404);
				return;
			}
			resp.setContentType("text/html;charset=UTF-8");
			resp.getWriter().write("<html><body><h1>PagSeguro</h1><p>Pedido " + p.transacao.optString("reference") + ": R$ "
					+ p.transacao.getString("grossAmount") + ", situação " + p.transacao.get("status") + "</p><p>Transação "
					+ p.transacao.getString("code") + "</p><p>Notificação " + p.notificacao + "</p></body></html>");
			return;
		}
		String codigo = path.substring(path.lastIndexOf('/') + 1);
		boolean notificacao = path.startsWith("/v2/transactions/notifications/");
		if (!path.startsWith("/v2/transactions/")) {
			resp.sendError(404);
			return;
		}
		for (Pedido p : pedidos.values())
			if (codigo.equals(notificacao ? p.notificacao : p.transacao.getString("code"))) {
				if (!p.email.equals(req.getParameter("email")) || !p.token.equals(req.getParameter("token")))
					resp.sendError(401, "Unauthorized");
				else
					xml(resp, 200, p.transacao, "transaction");
				return;
			}
		resp.sendError(404, "Not Found");
	}
}
