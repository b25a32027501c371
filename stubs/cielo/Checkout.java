// Stand-in for Cielo's checkout service: POST .../api/public/v1/orders, with the store's MerchantId
// header and the order as JSON, answers as Cielo does for a fresh, unpaid order: the link of its
// payment page, built from the order received, where the order shows with its amount, unpaid.
package cielo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a checkout order with a payment link and serves that link as a plain page showing the
 * order unpaid. It accepts any MerchantId shaped as a UUID. The link's id is a name-based UUID of
 * merchant, order number and total, so resending the same order gives the same link.
 */
@WebServlet("/stubs/cielo/*")
public class Checkout extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		String merchantId = req.getHeader("MerchantId");
		if (merchantId == null || !merchantId.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
			resp.setStatus(401);
			resp.getWriter().write(new JSONObject().put("message", "Invalid MerchantId").toString());
			return;
		}
		JSONObject pedido = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		String orderNumber = pedido.optString("OrderNumber");
		JSONArray itens = pedido.getJSONObject("Cart").getJSONArray("Items");
		long total = 0;
		for (int i = 0; i < itens.length(); i++)
			total += itens.getJSONObject(i).getLong("UnitPrice") * itens.getJSONObject(i).getLong("Quantity");
		if (total <= 0) {
			resp.setStatus(400);
			resp.getWriter().write(new JSONObject().put("message", "Cart total must be greater than zero").toString());
			return;
		}
		String id = UUID.nameUUIDFromBytes((merchantId + orderNumber + total).getBytes(StandardCharsets.UTF_8)).toString();
		String link = req.getRequestURL().toString().replaceFirst("/stubs/cielo/.*", "/stubs/cielo/transacao/checkout/") + id
				+ "?OrderNumber=" + orderNumber + "&Amount=" + total;
		resp.setStatus(201);
		resp.getWriter().write(new JSONObject().put("settings",
				new JSONObject().put("checkoutUrl", link).put("profile", "CheckoutCielo").put("version", 1)).toString());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "" : req.getPathInfo(), amount = String.valueOf(req.getParameter("Amount"));
		if (!path.startsWith("/transacao/checkout/") || !amount.matches("\\d+")) {
			resp.sendError(404);
			return;
		}
		long centavos = Long.parseLong(amount);
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write("<html><body><h1>Cielo Checkout</h1><p>Pedido " + req.getParameter("OrderNumber") + ": R$ " + centavos / 100 + ","
				+ String.format("%02d", centavos % 100) + ", não pago</p></body></html>");
	}
}
