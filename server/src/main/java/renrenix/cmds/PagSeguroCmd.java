/*
 * Receives PagSeguro payment notifications and settles them against sales, and also creates
 * checkout links. notifica logs the request, stores an Integracao row keyed by the notification
 * code, and starts a thread that runs processaNotificacoes. Under a per-company lock,
 * processaNotificacoes reads each pending row and fetches its transaction through leNotificacao.
 * When a paid transaction's reference matches a sale, it inserts a payment. getUrlPagamentoOnLine
 * builds that same "vd_senha" reference when it registers a checkout. UolConfig supplies each
 * company's credentials and the sandbox or production host, both of which can be redirected by the
 * pagseguro.url setting.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;
import renrenix.cmds.vd.VendasCmd;
import renrenix.uol.Transacao;

import guru.GuruDB;
import guru.Init;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.JsonPrettyfier;
import telnovo.json.XmlJson;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

public class PagSeguroCmd extends RenreNixCmd {

	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Runs processaNotificacoes outside any request, after initialising in test mode.
	 */
	public static void main(String[] args) throws Exception{
		Init.init(true,Init.INSTANCIA.TESTE);
		processaNotificacoes(179);
	}

	/**
	 * Recebe uma notificacao do PagSeguro, registra cabecalhos e parametros no log
	 * e monta a Integracao correspondente.
	 */
	@Cmd.Action(abortIfOverloaded = true)
	public String notifica() throws Exception{
		// Collects every header and parameter as key=value lines; the text is logged and is also
		// stored as the row's data when no notificationCode arrives.
		String s = "";
		LOGGER.debug("\n\n\n\n\n\nPagSeguro =============================");
		try{
			// Headers and parameters are read in separate try blocks, so a failure on the headers
			// still lets the parameters be logged.
			s="HEADERS---------------";
			Enumeration<String> keys = request.getHeaderNames();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				String value = request.getHeader(key);
				s+="\n" + key + "=" + value;
			}
		}catch(Exception e){
			LOGGER.warn(e);
		}
		try{
			s+="\nPARAMETERS---------------";
			Enumeration<String> keys = request.getParameterNames();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				String value = request.getParameter(key);
				s+="\n" + key + "=" + value;
			}
		}catch(Exception e){
			LOGGER.warn(e);
		}
		LOGGER.debug("\n\n\n" + s + "\n\n\n" );

		try{
			int emp = Str.strToInt(request.getParameter("emp"));
			// Called for its effect on the thread's timezone; the returned company is used only in
			// the warning below.
			Empresa e = _getEmpresaDoDBeSetaTimezone(emp);
			String token = ConfigCmd.getStringConfig(emp, Config.V.MEIO_PAGAMENTO_PAGSEGURO_TOKEN);
			String notificationCode = request.getParameter("notificationCode");
			String notificationType = request.getParameter("notificationType");
			// With notificationType "transaction" the type becomes
			// "PagSeguro-Notificacao-transaction", which matches the prefix that
			// processaNotificacoes selects on and the suffix it accepts.
			String tipo="PagSeguro-Notificacao";
			if(notificationType!=null) tipo += "-"+notificationType;
			Integracao i = new Integracao();
			i.setEmp(emp).setTipo(tipo).setId(notificationCode);

			if(notificationCode== null) i.setDados(s);//guarda a notificacao para investigacao

			// Without a token or a company the notification is only logged and is never inserted,
			// yet PagSeguro still gets "OK".
			if(token == null || token.isEmpty() || emp ==0){
				LOGGER.warn("Empresa não configurada para UOL: " + emp + " " + e + "\n\n" + i);
				System.out.println(s);
				return "OK";
			}
			// The row is inserted before the worker starts, so the worker's select already finds
			// it.
			i.insert();
			processaTransacoesAssincrono(emp);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Answers "OK" whether or not storing and processing started, because exceptions are only
		// printed.
		return "OK";
	}

	/**
	 * The work runs on a new thread so the HTTP reply is not delayed; the timezone is per thread,
	 * so it is captured here and set again inside the worker.
	 */
	private void processaTransacoesAssincrono(final int emp){
		final TimeZone tz = Datetime.getThreadTimezone();//passar o fuso horario para a thread
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Datetime.setThreadTimezone(tz);
				RestServlet.setThreadName("processaTransacoesAssincrono-e"+emp);
				try{
					processaNotificacoes(emp);
					LOGGER.debug("OK");
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					Datetime.setThreadTimezone(null);//limpa da thread o fuso horario
					DB.closeThreadConnection();//fecha as conexoes desta thread com o banco de dados
					LOGGER.debug("Finalizando Thread");
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Processa as notificacoes de transacoes.
	 * Se encontrar algum erro, se for transacao desconhecida, ou faltar dado, ja grava como processado.
	 */
	public static void processaNotificacoes(int emp)throws Exception{
		final String TIPO = "PagSeguro-Notificacao";
		String toLock = "uol-" + emp;
		// Notifications that arrive close together start several threads; the lock makes them run
		// one after another, and a later run finds the rows already handled.
		DBLock.lock(toLock);
		try{
			// Pending means itg_processado is null; rows are taken in insertion order.
			String sql = "select * from Integracao where emp=? and itg_processado is null and itg_tipo like '"+TIPO+"%' order by itg";
			RecordList<Integracao> list = new Integracao().retrieveListParameters(sql, emp);
			for(Integracao i : list){
				String tipo = i.getTipo();
				String id = i.getId();
				// Notification types that do not end in "transaction" are closed with sucesso
				// false.
				if(!tipo.endsWith("transaction")){
					i.setErro("Tipo desconhecido").setProcessado(true).setSucesso(false);
					i.update();
					continue;
				}
				if(id.isEmpty()){//se nao tem uma identificacao de transacao, nao faz nada aqui ainda
					i.setErro("Nada a fazer").setProcessado(true);
					i.update();
					continue;
				}

				//LE A NOTIFICACAO A PARTIR SE SUA IDENTIFICACAO
				Transacao t = leNotificacao(emp, id);
				String s = t.getExceptionAndTrace();
				if(!s.isEmpty()){
					// The error text is cut to at most 499 characters before it is stored.
					if(s.length()>499)s = s.substring(0,499);
					i.setErro(s).setProcessado(true);
					i.update();
					continue;
				}

				int st = t.getStatus();
				double v = t.getValor();
				i.setValor(v);
				String codigo = t.getCodigo();

				int type = t.getTipo();
				if(type != 1){//somente processa transacoes
					i.setErro("Tipo nao implementado [" +type+"]").setProcessado(true);

				}else if(v==0 || st == 0 || codigo.isEmpty()){
					i.setErro("Faltando dado excencial").setProcessado(true);

				}else{
					// The notification's id and arrival time are copied into the transaction data,
					// which is stored below as the row's data.
					t.set("itg_id", i.getId());
					t.set("itg_hrinclusao", i.getHrInclusao());//transfere hora da notificacao
					Date hr = t.getHora();
					if(hr != null) i.setHrInclusao(hr);
					// The row turns into a transaction record: the id becomes the transaction code
					// and the type "PagSeguro-transaction". That type no longer starts with
					// "PagSeguro-Notificacao", so later runs never select the row again.
					i.setValor(v).setId(codigo).setTipo("PagSeguro-transaction").setProcessado(false);


					t.set("pag_hrlancamento", hr);
					t.set("pag_valor", v);
					t.set("pag_autorizacao", codigo);
					String bandeira;
					int metodo = t.getMetodo();
					// Turns the payment method code into a label; a code missing from this table,
					// such as 999, becomes "Desconhecido[999]".
					switch(metodo){
					case 101: bandeira = "Visa Crédito"; break;
					case 102: bandeira = "Master Crédito"; break;
					case 103: bandeira = "Amex"; break;
					case 104: bandeira = "Diners"; break;
					case 105: bandeira = "Hipercard"; break;
					case 106: bandeira = "Aura"; break;
					case 107: bandeira = "Elo"; break;
					case 108: bandeira = "Hipercard"; break;
					case 701: bandeira = "BB-depósito"; break;
					case 801: bandeira = "Visa Débito"; break;
					case 802: bandeira = "Master Débito"; break;
					case 807: bandeira = "Elo Débito"; break;
					default:
						bandeira = "Desconhecido[" + t.getMetodo()+"]";
					}
					t.set("fpg_desc", bandeira);

					// Paga (status 3): o pagamento entra na venda da referencia (vd_senha), na forma
					// de pagamento "PagSeguro - bandeira", que se cria inativa quando falta.
					String[] ref = t.getString("transaction", "reference").split("_");
					// Reference "42_abc" splits into sale 42 and senha "abc". The sale is fetched
					// only when the status is 3 and there are exactly two parts, so a senha that
					// contains "_" leaves venda null.
					Venda venda = st != 3 || ref.length != 2 ? null : new Venda(emp, Str.strToInt(ref[0])).retrieve();
					// Both the sale number and its senha must match the reference built in
					// getUrlPagamentoOnLine before a payment is attached.
					if(venda != null && ref[1].equals(venda.getSenha())){
						// The payment method is found by its description, so each label gets one
						// method per company; a new one is created inactive and set to use the
						// transaction date.
						FormaPagamento fp = new FormaPagamento(emp).setDesc("PagSeguro - " + bandeira).retrieve();
						if(fp == null){
							fp = new FormaPagamento(emp).setDesc("PagSeguro - " + bandeira).setInativo(true).setUsaDtTransacao(true);
							fp.insert();
						}
						// The payment records the value, the transaction code as its authorisation
						// and the label; the sale's totals are then recalculated.
						VendaPagamento vp = GerenciaCmd.inserePagamento(emp, venda.getVd(), fp.getFpg(), 0, v, null, codigo, bandeira, null, 0);
						VendasCmd.updateVendaTotalizadores(venda);
						i.setVd(venda.getVd()).set("pag", vp.getPag());
						// Only this branch marks the row as successful and links it to the sale
						// and the payment.
						i.setProcessado(true).setSucesso(true);
					}
				}

				// Each branch of this if/else reaches here, including those that stop with an
				// error, so the full transaction is always stored as formatted JSON.
				String dados = JsonPrettyfier.prettify(t);
				i.setDados(dados);
				i.update();
			}
		}finally{
			DBLock.unlock(toLock);
		}
	}

	/**
	 * Queries abandoned transactions for a fixed time window and one page of at most 20 results,
	 * and only prints them; errors are printed as well.
	 */
	private static void abandonadas(int emp){
		try{
			UolConfig uol = new UolConfig(emp);
			//montando endpoint

			String server = uol.getWSServer();
			String path = UolConfig.ENTRYPOINT_TRANSACTION_ABANDONED;
			String protocol = UolConfig.PROTOCOL;

			URIBuilder builder = new URIBuilder();
			builder
				.setScheme(protocol)
				.setHost(server)
				.setPath(path)
				.setParameter("email", uol.usuario)
				.setParameter("token", uol.token)
				.setParameter("initialDate", "2017-08-16T00:00")
				.setParameter("finalDate", "2017-08-16T23:00")
				.setParameter("page", "1")
				.setParameter("maxPageResults", "20")
			;
			// getURI may move the request to the host and base path set in pagseguro.url.
			URI uri = uol.getURI(builder);

			//enviando dados para url
			CloseableHttpClient client = HttpClients.createDefault();
			HttpGet post = new HttpGet(uri);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("charset", "UTF-8");

			CloseableHttpResponse response = client.execute(post);

			//capturando retorno
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			// A reply without an XML declaration is treated as an error, and its body goes into
			// the message.
			if(!responseBody.contains("<?xml")){
				LOGGER.warn(responseBody);
				throw new ToInterfaceException("Houve um erro na chamada ao PagSeguro - resposta não é xml: " + responseBody + "]");
			}
			Json result = new XmlJson(responseBody);
			System.out.println(JsonPrettyfier.prettify(result));

			System.out.println(responseBody);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a notification by its code. On any failure it returns an empty Transacao holding the
	 * exception, so callers inspect getExceptionAndTrace instead of catching.
	 */
	private static Transacao leNotificacao(int emp, String codigoNotificacao){
		try{
			//montando endpoint
			UolConfig uol = new UolConfig(emp);
			String server = uol.getWSServer();
			String path = UolConfig.ENTRYPOINT_TRANSACTION_NOTIFICATION + "/" + codigoNotificacao;
			String protocol = UolConfig.PROTOCOL;

			URIBuilder builder = new URIBuilder();
			builder
				.setScheme(protocol)
				.setHost(server)
				.setPath(path)
				.setParameter("email", uol.usuario)
				.setParameter("token", uol.token)
			;
			URI uri = uol.getURI(builder);

			//enviando dados para url
			try(CloseableHttpClient client = HttpClients.createDefault()){
			HttpGet post = new HttpGet(uri);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("charset", "UTF-8");

			try(CloseableHttpResponse response = client.execute(post)){

			//capturando retorno
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);

			if(!responseBody.contains("<?xml")){
				LOGGER.warn(responseBody);
				throw new ToInterfaceException("Houve um erro na chamada ao PagSeguro - resposta não é xml: ["+responseBody+"]");
			}

			Transacao result = new Transacao(responseBody);
			return result;
			}}

		}catch(Exception e){
			e.printStackTrace();
			Transacao result = new Transacao();
			result.set(e);
			return result;
		}
	}

	/**
	 * busca a transacao a partir do seu codigo
	 */
	public static void codigoTransacao(int emp, Venda v, int fpg, String pagAutorizacao) {
		// Looks a transaction up by its code and only prints it; nothing is stored or returned,
		// and errors are printed.
		try{
			//montando endpoint
			UolConfig uol = new UolConfig(emp);
			String server = uol.getWSServer();
			String path = UolConfig.ENTRYPOINT_TRANSACTION + "/" + pagAutorizacao;
			String protocol = UolConfig.PROTOCOL;

			URIBuilder builder = new URIBuilder();
			builder
				.setScheme(protocol)
				.setHost(server)
				.setPath(path)
				.setParameter("email", uol.usuario)
				.setParameter("token", uol.token)
			;
			URI uri = uol.getURI(builder);

			//enviando dados para url
			try(CloseableHttpClient client = HttpClients.createDefault()){
			HttpGet post = new HttpGet(uri);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("charset", "UTF-8");

			try(CloseableHttpResponse response = client.execute(post)){

			//capturando retorno
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);
			if(!responseBody.contains("<?xml")){
				LOGGER.warn(responseBody);
				throw new ToInterfaceException("Houve um erro na chamada ao PagSeguro - resposta não é xml: " + responseBody + "]");
			}
			Json result = new XmlJson(responseBody);

			System.out.println(JsonPrettyfier.prettify(result));
			}}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * monta e envia as requisições HTTP
	 */
	public static Json getUrlPagamentoOnLine(int emp, double valor, Venda v) throws SQLException, URISyntaxException {
		// Registers a checkout for one item with the given value and returns {"uol": url}, where
		// url is the payment page plus the returned code. Any failure surfaces as a
		// ToInterfaceException.
		Json result = new Json();
		//montando endpoint
		UolConfig uol = new UolConfig(emp);

		String server = uol.getWSServer();
		String path = UolConfig.ENTRYPOINT_CHECKOUT;
		String protocol = UolConfig.PROTOCOL;

		URIBuilder builder = new URIBuilder();
		builder
			.setScheme(protocol)
			.setHost(server)
			.setPath(path)
			.setParameter("email", uol.usuario)
			.setParameter("token", uol.token)
			.setParameter("itemId1", "1")
			.setParameter("itemAmount1", ""+valor)
			.setParameter("currency", "BRL")
			.setParameter("itemDescription1", "Pagamento")
			.setParameter("itemQuantity1", "1")
			.setParameter("reference", v.getVd() + "_" + v.getSenha())
		;
		URI uri = uol.getURI(builder);

		//enviando dados para url
		try(CloseableHttpClient client = HttpClients.createDefault()){
			HttpPost post = new HttpPost(uri);
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("charset", "UTF-8");

			try(CloseableHttpResponse response = client.execute(post)){

			//capturando retorno
			HttpEntity entity = response.getEntity();
			String responseBody = EntityUtils.toString(entity);

			// The code is the text between the first <code> and the first </code>, so
			// "<checkout><code>AB12</code>" yields "AB12".
			if(!responseBody.contains("<code>") || !responseBody.contains("</code>")){
				LOGGER.warn(responseBody);
				throw new ToInterfaceException("Houve um erro na chamada ao PagSeguro [code]");
			}
			//pegando retorno
			String code =
					responseBody.substring(
							responseBody.indexOf("<code>")+"<code>".length(),
							responseBody.indexOf("</code>")
					);

			//montando endpoint de retorno
			String url = uol.getCheckoutURL();

			//retornando url pronta
			url += "?code=" + code;
			result.set("uol", url);
			return result;
			}
		}catch(ToInterfaceException e){
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			LOGGER.warn(e);
			throw new ToInterfaceException("Houve um erro na chamada ao PagSeguro ["+e.getMessage()+"]");
		}

	}
	/**
	 * Per-company PagSeguro credentials and addresses, read from configuration variables on each
	 * construction.
	 */
	public static class UolConfig{
		//WEBSERVICE SERVER
		private static final String WS_PRODUCAO ="ws.pagseguro.uol.com.br";
		private static final String WS_SANDBOX ="ws.sandbox.pagseguro.uol.com.br";
		//CHECKOUT URL
		private static final String URL_CHECKOUT_PAYMENT = "https://pagseguro.uol.com.br/v2/checkout/payment.html";
		private static final String URL_CHECKOUT_PAYMENT_SANDBOX = "https://sandbox.pagseguro.uol.com.br/v2/checkout/payment.html";
		//PROTOCOL
		public static final String PROTOCOL = "https";
		//ENDPOINTS
		public static final String ENTRYPOINT_CHECKOUT = "/v2/checkout";
		public static final String ENTRYPOINT_TRANSACTION = "/v2/transactions";
		public static final String ENTRYPOINT_TRANSACTION_NOTIFICATION = "/v2/transactions/notifications";
		public static final String ENTRYPOINT_TRANSACTION_ABANDONED = "/v2/transactions/abandoned";

		public boolean isProducao;
		public String usuario;
		public String token;
		/**
		 * Without a production flag the company uses the sandbox. It throws if the user or token
		 * setting is missing, which also stops every caller before any HTTP call is made.
		 */
		public UolConfig(int emp) throws SQLException {
			Config cProd = ConfigCmd.getConfig(emp, Config.V.MEIO_PAGAMENTO_PAGSEGURO_ISPRODUCAO);
			this.isProducao = cProd !=null && cProd.getValorBoolean();

			Config cUsuario = ConfigCmd.getConfig(emp, Config.V.MEIO_PAGAMENTO_PAGSEGURO_USUARIO);
			Config cToken = ConfigCmd.getConfig(emp, Config.V.MEIO_PAGAMENTO_PAGSEGURO_TOKEN);
			if(cUsuario == null || cToken == null) throw new ToInterfaceException("Empresa não configurada para UOL. Acesse Config-Variaveis");
			this.usuario = cUsuario.getValorString();
			this.token = cToken.getValorString();
		}
		public String getWSServer() {
			return this.isProducao?
					UolConfig.WS_PRODUCAO:
					UolConfig.WS_SANDBOX;
		}
		/**
		 * When pagseguro.url is set, it replaces the host for the payment page and the production
		 * flag is ignored.
		 */
		public String getCheckoutURL() {
			String url = GuruDB.getConfig().getProperty("pagseguro.url");
			if (url != null) return url + "/v2/checkout/payment.html";
			return this.isProducao?
					UolConfig.URL_CHECKOUT_PAYMENT:
					UolConfig.URL_CHECKOUT_PAYMENT_SANDBOX;
		}
		/**
		 * The builder's address, or, where the setting pagseguro.url names PagSeguro's address,
		 * the same path and parameters there.
		 */
		public URI getURI(URIBuilder builder) throws URISyntaxException {
			String url = GuruDB.getConfig().getProperty("pagseguro.url");
			if (url == null) return builder.build();
			URI base = new URI(url);
			// With pagseguro.url having base path "/ps" and a builder path of "/v2/checkout", the
			// result keeps the query and uses "/ps/v2/checkout" on the configured scheme, host and
			// port; a URL without a port yields -1, which leaves the port unset.
			return builder.setScheme(base.getScheme()).setHost(base.getHost()).setPort(base.getPort()).setPath(base.getPath() + builder.getPath()).build();
		}
	}
}
