package renrenix.cmds;

import java.util.Arrays;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import guru.GuruDB;
import renrenix.Constantes;
import renrenix.entities.Config;
import renrenix.entities.Venda;
import telnovo.json.Json;
import telnovo.web.ToInterfaceException;

/**
 * Cielo's checkout: payment links for the consumer to pay a sale online.
 */
public class CieloCmd extends RenreNixCmd {

	private static final Logger LOGGER = Constantes.LOGGER;

	/** Cielo's address for new checkout orders, unless the setting cielo.url names another. */
	public static final String URL_CHECKOUT = "https://cieloecommerce.cielo.com.br/api/public/v1/orders";

	/**
	 * Asks Cielo's checkout, as the company's checkout merchant, for the payment page of the amount
	 * (one item, in cents) of the sale; the consumer returns to referer. Answers {"cielo": link}.
	 */
	public static Json getUrlCieloCheckout(int emp, double valor, Venda v, String referer) throws Exception {
		String merchantId = ConfigCmd.getStringConfig(emp, Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT_MERCHANT_ID);
		if (merchantId.isEmpty())
			throw new ToInterfaceException("Cielo Checkout não configurado");
		Json item = new Json().set("Name", "Pagamento").set("Description", "Mesa " + v.getDesc())
				.set("UnitPrice", Math.round(valor * 100)).set("Quantity", 1).set("Type", "Service");
		Json pedido = new Json().set("OrderNumber", v.getVdSenha())
				.set("Cart", new Json().set("Items", Arrays.asList(item)))
				.set("Shipping", new Json().set("Type", "WithoutShipping"));
		if (referer != null)
			pedido.set("Options", new Json().set("ReturnUrl", referer));

		HttpPost post = new HttpPost(GuruDB.getConfig().getProperty("cielo.url", URL_CHECKOUT));
		post.setHeader("MerchantId", merchantId);
		post.setEntity(new StringEntity(pedido.toJson(), ContentType.APPLICATION_JSON));
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			String body = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() / 100 != 2) {
				LOGGER.warn(body);
				throw new ToInterfaceException("Houve um erro na chamada à Cielo [" + body + "]");
			}
			return new Json().set("cielo", new Json().fromJson(body).getString("settings", "checkoutUrl"));
		}
	}
}
