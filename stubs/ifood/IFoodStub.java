// Stand-in for iFood's merchant API (pos-api.ifood.com.br), the calls that iFoodCmd makes: the
// OAuth token of a merchant's account, the polling and acknowledgement of the account's order
// events, an order's details and a merchant's catalogue. It holds the orders placed with it and the
// catalogues given to it, as a merchant's test tool does (POST teste/pedido, teste/cardapio), and
// answers from them.
package ifood;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet("/stubs/ifood/*")
public class IFoodStub extends HttpServlet {
	private static final Map<String, String> contas = new HashMap<>(); // token -> username
	private static final Map<String, JSONArray> eventos = new HashMap<>(); // username -> events not acknowledged
	private static final Map<String, JSONObject> pedidos = new HashMap<>(); // id -> order
	private static final Map<String, JSONArray> cardapios = new HashMap<>(); // merchant -> categories with skus and optionGroups
	private static long sequencia = System.currentTimeMillis();

	/** An order placed by a customer with the account's restaurant: held, with a PLACED event; gives its id. */
	private static String pedido(String usuario, JSONObject pedido) {
		String id = "" + (++sequencia);
		String agora = utc(new Date());
		pedidos.put(id, pedido.put("id", id).put("reference", id).put("shortReference", id.substring(id.length() - 4)).put("createdAt", agora));
		eventos.computeIfAbsent(usuario, u -> new JSONArray())
				.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("code", "PLACED").put("correlationId", id).put("createdAt", agora));
		return id;
	}

	private static String utc(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	@Override
	protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		String[] p = req.getPathInfo().substring(1).split("/");
		if (p[0].equals("teste")) { // a merchant's test tool: teste/pedido?username= (the order), teste/cardapio?merchant= (categories with skus and optionGroups)
			String corpo = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p[1].equals("pedido"))
				resp.getWriter().write(new JSONObject().put("id", pedido(req.getParameter("username"), new JSONObject(corpo))).toString());
			else
				cardapios.put(req.getParameter("merchant"), new JSONArray(corpo));
			return;
		}
		if (p[0].equals("oauth")) { // oauth/token?grant_type=password&username&password
			String usuario = req.getParameter("username"), senha = req.getParameter("password");
			if (!"password".equals(req.getParameter("grant_type")) || usuario == null || usuario.isEmpty() || senha == null || senha.isEmpty()) {
				erro(resp, 401, "invalid_grant");
				return;
			}
			String token = UUID.randomUUID().toString();
			contas.put(token, usuario);
			resp.getWriter().write(new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600).toString());
			return;
		}
		String auth = req.getHeader("Authorization");
		String usuario = auth == null ? null : contas.get(auth.replaceFirst("(?i)^bearer ", ""));
		if (usuario == null) {
			erro(resp, 401, "Unauthorized");
			return;
		}
		JSONArray pendentes = eventos.computeIfAbsent(usuario, u -> new JSONArray());
		Object resposta = null;
		if (p[1].equals("events:polling")) {
			resposta = pendentes;
		} else if (p[1].equals("events") && p[2].equals("acknowledgment")) {
			JSONArray ids = new JSONArray(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < ids.length(); i++)
				for (int j = pendentes.length() - 1; j >= 0; j--)
					if (pendentes.getJSONObject(j).getString("id").equals(ids.getJSONObject(i).getString("id")))
						pendentes.remove(j);
			resp.setStatus(202);
			return;
		} else if (p[1].equals("orders")) {
			resposta = pedidos.get(p[2]);
		} else if (p[1].equals("merchants") && cardapios.containsKey(p[2])) {
			JSONArray categorias = cardapios.get(p[2]);
			if (p[3].equals("menus") && p.length == 5) { // the categories, without their skus
				JSONArray a = new JSONArray();
				for (int i = 0; i < categorias.length(); i++)
					a.put(new JSONObject().put("id", categorias.getJSONObject(i).get("id")).put("name", categorias.getJSONObject(i).get("name")));
				resposta = a;
			}
			for (int i = 0; i < categorias.length(); i++) {
				JSONObject c = categorias.getJSONObject(i);
				if (p[3].equals("menus") && p.length == 6 && c.get("id").toString().equals(p[5]))
					resposta = new JSONObject(c, "id", "name").put("skus", c.getJSONArray("skus")); // menus/categories/<id>
				for (int j = 0; p[3].equals("skus") && j < c.getJSONArray("skus").length(); j++) { // skus/<id>/option_groups
					JSONObject sku = c.getJSONArray("skus").getJSONObject(j);
					if (sku.get("id").toString().equals(p[4]))
						resposta = sku.optJSONArray("optionGroups") == null ? new JSONArray() : sku.getJSONArray("optionGroups");
				}
			}
		}
		if (resposta == null)
			erro(resp, 404, "Not found");
		else
			resp.getWriter().write(resposta.toString());
	}

	private static void erro(HttpServletResponse resp, int status, String mensagem) throws IOException {
		resp.setStatus(status);
		resp.getWriter().write(new JSONObject().put("message", mensagem).toString());
	}
}
