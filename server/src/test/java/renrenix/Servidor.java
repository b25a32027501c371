package renrenix;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;

import guru.GuruDB;

/**
 * Test helper: the Rest servlet in an embedded Jetty on localhost (so the TESTE instance), and a
 * client that keeps its session cookie, as a browser does. The stand-ins of stubs/ are served beside it.
 */
public class Servidor {
	private static String url;

	public static synchronized String url() throws Exception {
		if (url == null) {
			Server server = new Server(0);
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.addServlet(Rest.class, "/rest/*");
			context.addServlet(cielo.Checkout.class, "/stubs/cielo/*");
			context.addServlet(ifood.IFoodStub.class, "/stubs/ifood/*");
			context.addServlet(pagseguro.PagSeguro.class, "/stubs/pagseguro/*");
			for (String s : new String[] { "/stubs/google/*", "/upload/*" }) context.addServlet(google.GoogleStub.class, s);
			// the JSPs of src/main/webapp, as the start command serves them
			context.setResourceBase("src/main/webapp");
			context.setClassLoader(Servidor.class.getClassLoader());
			context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
			context.addServlet(JettyJspServlet.class, "*.jsp").setInitParameter("scratchdir", "target/jsp");
			server.setHandler(context);
			server.start();
			String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
			// the settings name the start command's port: point them at this server
			GuruDB.getConfig().replaceAll((k, v) -> v.toString().replace("http://localhost:8080/", base));
			url = base + "rest/";
		}
		return url;
	}

	public static class Cliente {
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		private String base;
		public int status;

		public Cliente() {
		}

		/** A client of the server at that base URL (such as url() at 127.0.0.1, the PRODUCAO instance) instead of url(). */
		public Cliente(String base) {
			this.base = base;
		}

		/** POSTs the name/value pairs to the action ("Class/method") and returns the body. */
		public String post(String acao, String... parametros) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < parametros.length; i += 2)
				form.append(i == 0 ? "" : "&").append(parametros[i]).append('=').append(URLEncoder.encode(parametros[i + 1], StandardCharsets.UTF_8));
			HttpRequest request = HttpRequest.newBuilder(URI.create((base == null ? url() : base) + acao)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			status = response.statusCode();
			return response.body();
		}

		public String login(String email, String senha) throws Exception {
			return post("renrenix.cmds.UsuarioCmd/login", "usr_email", email, "usr_password", senha);
		}
	}
}
