/*
 * Imports iFood delivery orders into the point-of-sale database and compares the iFood menu with
 * the local products. A per-company iFoodConfig reads the merchant credentials and keeps an OAuth
 * bearer token stored as a Config row, refreshing it through atualizaToken when the row is missing
 * or expired. eventsPooling saves each pending event as an "iFood-evento" Integracao and eventsAck
 * confirms them. processaEventos runs under a per-company DBLock, directly or on a new thread, and
 * routes PLACED events to pedidoColocado and CANCELLED events to pedidoCancelado. pedidoColocado
 * downloads the order, and pedido then builds a Venda with its items and payments in one
 * transaction. getGruposEProdutos walks categories, SKUs and option groups and matches each one
 * against Produto rows by PDV code.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Produto;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import guru.GuruDB;
import guru.Init;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.JSONWraper;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

/**
 * All methods are static; those that call the API either build an iFoodConfig from the company
 * number or receive one from their caller.
 */
public class iFoodCmd extends RenreNixCmd {
	private static final Logger LOGGER = Constantes.LOGGER;

	
	/**
	 * Manual run: it polls and acknowledges events, starts background processing, reprocesses one
	 * stored order Integracao through pedido, and then sleeps five seconds before returning.
	 */
	public static void main(String[] args) throws Exception {
		Init.init(true, Init.INSTANCIA.PRODUCAO);
		int emp = 433; 
		
		@SuppressWarnings("unused")
		Empresa e = _getEmpresaDoDBeSetaTimezone(emp);
		
		List<Integracao> j = iFoodCmd.eventsPooling(emp);
		System.out.println(j);
		// eventsAck returns at once on null or an empty list, and eventsPooling returns null when
		// the reply is not a JSON array.
		iFoodCmd.eventsAck(j);

		
		// Processa os eventos em outra thread
		iFoodCmd.processaEventosAssincrono(emp);
		
		// ------------------------------------------
		// Reprocessa uma Integracao já criada a partir dos eventos
		Integracao i = new Integracao(140564).retrieve();
		// Reprocessing goes through the same duplicate checks as a fresh order, so a recent Venda
		// with the same reference and a non-zero shift makes pedido refuse it.
		iFoodCmd.pedido(i);
		
		Thread.sleep(5000);
	}

	public static class P {
		public static final String
			CHECKOUT_URL = "_checkout_url",
			MSG = "_msg",
			N = "_n",
			WAIT = "_wait_seconds"
		;
	}

	
	// ==============================================================================================================
	// INTEGRACAO COM IFOOD
	// ==============================================================================================================
	public static class iFoodConfig {
		
		public static class STATUS {
			public static final String
				DRAFT = "DRAFT",
				APPROVED = "APPROVED",
				REJECTED = "REJECTED",
				CANCELED = "CANCELED", 
				CLOSED = "CLOSED", 
				ENTERED = "ENTERED",
				REENTERED = "RE-ENTERED",
				PAID = "PAID";
		}
		
		public static class OPERATION {
			public static final String CLOSE = "close";

		}

		// -------------------
		public static final String
			SERVER = "pos-api.ifood.com.br",
			PROTOCOL = "https",
			CLIENT_ID = "<CLIENT_ID>",
			CLIENT_SECRET = "<CLIENT_SECRET>",
			ENTRYPOINT_TOKEN = "oauth/token",
			ENTRYPOINT_MERCHANT = "v1.0/merchants",
			ENTRYPOINT_EVENTS_POOLING = "v1.0/events:polling",
			ENTRYPOINT_EVENTS_ACK = "v1.0/events/acknowledgment",
			ENTRYPOINT_ORDERS = "v2.0/orders"
		;

		/** The path at iFood's API, PROTOCOL://SERVER/, unless the setting ifood.url names another address. */
		public static URIBuilder uri(String path) throws URISyntaxException {
			// The configured base replaces protocol and host, and the given path is appended to
			// the base's own path. With the default base, whose path is "/", "oauth/token" becomes
			// "/oauth/token"; a configured base without a trailing slash would have the path glued
			// directly onto its last segment.
			URIBuilder b = new URIBuilder(GuruDB.getConfig().getProperty("ifood.url", PROTOCOL + "://" + SERVER + "/"));
			return b.setPath(b.getPath() + path);
		}
		// -------------------
		private int emp;
		/**
		 * Read once from the company settings in the constructor; all three are required.
		 */
		private String
			merchantId,
			merchantUsername,
			merchantPassword
		;
		/**
		 * The Config row that carries the token text and its expiry date; after construction it is
		 * either loaded or refreshed.
		 */
		private Config cToken;
		
		/**
		 * Construction can make a network call: when no token row exists, or its date has already
		 * passed, atualizaToken fetches a new token before the constructor returns.
		 */
		public iFoodConfig(int emp) throws Exception {
			this.emp = emp;
			merchantId = ConfigCmd.getStringConfig(emp, Config.V.DELIVERY_IFOOD_MERCHANT_ID);
			merchantUsername = ConfigCmd.getStringConfig(emp, Config.V.DELIVERY_IFOOD_USERNAME);
			merchantPassword = ConfigCmd.getStringConfig(emp, Config.V.DELIVERY_IFOOD_PASSWORD);
			if( merchantId.isEmpty() || merchantUsername.isEmpty()|merchantPassword.isEmpty()) {
				throw new ToInterfaceException("Empresa não configurada para iFood (Merchant Id/Usuário/Senha). Acesse Config-Variaveis/Delivery");
			}
			cToken = ConfigCmd.getConfig(emp, Config.V.DELIVERY_IFOOD_TOKEN);
			if(cToken==null || cToken.getValorDate().before(new Date())) {
				iFoodCmd.atualizaToken(this);
			}
		}

		/**
		 * The token is kept 10 seconds shorter than the lifetime iFood reports, so it is renewed
		 * slightly early; expires_in 3600 gives an expiry of now plus 3590 seconds. The row is
		 * re-read first to decide between insert and update, so each company keeps one token row.
		 */
		public void setToken(String token, int segundos) throws SQLException {
			Date d = Datetime.sumSeconds(new Date(), segundos-10);
			cToken = ConfigCmd.getConfig(emp, Config.V.DELIVERY_IFOOD_TOKEN);
			if(cToken==null) {
				cToken = new Config().setEmp(emp);
				cToken.setVariavel(Config.V.DELIVERY_IFOOD_TOKEN)
					.setValorText(token)
					.setValorDate(d)
					.insert();
			} else {
				cToken.clearChanged()
					.setValorText(token)
					.setValorDate(d)
					.update();
			}
			ConfigCmd.clearCache(); // the next calls read the new token
		}
		
		public String getUsername() {
			return merchantUsername;
		}

		public String getPassword() {
			return merchantPassword;
		}
		
		public String getMerchantId() {
			return merchantId;
		}
		
		public String getToken() {
			return cToken.getValorString();
		}
		
		
	}

	// ==============================================================================================================

	public static iFoodConfig atualizaToken(iFoodConfig config) throws Exception {
        // Requests a token with the password grant. The client id and secret go with the
        // merchant's username and password as query parameters of a POST. The reply counts as a
        // success only if it is a JSON object with a non-empty access_token, whose expires_in is
        // then passed to setToken; any other reply raises a RuntimeException carrying the body.
        // The same config object is returned.
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_TOKEN,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        builder = iFoodConfig.uri(path);
        builder.setParameter("client_id", iFoodConfig.CLIENT_ID);
        builder.setParameter("client_secret", iFoodConfig.CLIENT_SECRET);
        builder.setParameter("grant_type", "password");
        builder.setParameter("username", config.getUsername());
        builder.setParameter("password", config.getPassword());
        URI uri = builder.build();
        // Sem os parâmetros, que contêm credenciais
        System.out.println(protocol+"://"+server+"/"+path);
        // Both try-with-resources blocks close the client and the response on every path,
        // including the thrown exception.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpPost post = new HttpPost(uri);
        post.addHeader("cache-control", "no-cache");
    	try (CloseableHttpResponse response = client.execute(post)) {
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	// A reply that is not a JSON object, such as an error page, skips the parsing and reaches
    	// the exception below.
    	if(responseBody.startsWith("{")) {
	    	Json  result = new Json<>().fromJson(responseBody);
	    	if(!result.getString("access_token").isEmpty()) {
	    		config.setToken(result.getString("access_token"), result.getInt("expires_in"));
	    		return config;
	    	}
    	}
    	throw new RuntimeException("Não foi possível atualizar token ifood: "+responseBody); 
    	}
        }
	}

	/**
	 * Sends a PUT with no body to the merchant's statuses path and returns the parsed JSON object.
	 * A reply that is not an object is thrown with the body as the message.
	 */
	private static Json merchants(int emp) throws Exception {
		iFoodConfig ifood = new iFoodConfig(emp);
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_MERCHANT,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path+"/"+ifood.getMerchantId()+"/statuses";
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri);
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPut put = new HttpPut(uri);
        put.addHeader("cache-control", "no-cache");
        put.addHeader("Content-Type","application/json");
        put.addHeader("Authorization", "bearer "+ifood.getToken());
    	CloseableHttpResponse response = client.execute(put);
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	
    	if(!responseBody.startsWith("{")) {
    		throw new RuntimeException(responseBody);
    	}
    	return new Json<>().fromJson(responseBody);
	}
	
	// Grava cada evento recebido como Integracao "iFood-evento"
	public static List<Integracao> eventsPooling(int emp) throws Exception {
		// Building the config may refresh the token before the poll is sent.
		iFoodConfig ifood = new iFoodConfig(emp);
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_EVENTS_POOLING,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path;
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpGet get = new HttpGet(uri);
        get.addHeader("cache-control", "no-cache");
        get.addHeader("Content-Type","application/json");
        get.addHeader("Authorization", "bearer "+ifood.getToken());
    	try (CloseableHttpResponse response = client.execute(get)) {
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	System.out.println(responseBody);
    	// A JSON array means events are waiting. Each event's full JSON is inserted as its own row
    	// here, before any acknowledgment, so an acknowledgment that fails still leaves the events
    	// stored for processaEventos.
    	if(responseBody.startsWith("[")) {
    		JSONArray a = new JSONArray(responseBody);
    		List<Integracao> result = new ArrayList<>(a.length());
    		for(int i = 0; i < a.length(); i++) {
    			JSONObject j = a.getJSONObject(i);
    			Integracao itg = new Integracao();
    			itg.setEmp(emp).setTipo("iFood-evento").setDados(j.toString());
    			itg.insert();
    			result.add(itg);
    		}
    		return result;
    	}
    	// Any other reply, including an error object, gives null rather than an empty list, so
    	// callers must check for null.
    	return null;
    	}
        }
	}
	
	/**
	 * Acknowledges stored events by building the JSON array of their ids by string concatenation;
	 * two events with ids a and b give [{"id":"a"},{"id":"b"}]. The company comes from the last
	 * item, so the list is expected to belong to one company. The reply is only printed; an error
	 * status does not raise an exception.
	 */
	public static void eventsAck(List<Integracao> list) throws Exception {
		int emp;
        if(list==null || list.size()==0) return;
        emp = 0;
        // Corpo: [{"id":"..."},{"id":"..."}]
        String data = "[";
        String delim = "";
        for(Integracao i:list) {
        	emp = i.getEmp();
        	Json j = new Json<>().fromJson(i.getDados());
        	data+=delim+"{\"id\":\""+j.getString("id")+"\"}";
        	delim =","; 
        }
        data+="]";
        iFoodConfig ifood = new iFoodConfig(emp);
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_EVENTS_ACK,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path;
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri+" body:"+data);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpPost post = new HttpPost(uri);
        post.addHeader("cache-control", "no-cache");
        post.addHeader("Content-Type","application/json");
        post.addHeader("Authorization", "bearer "+ifood.getToken());
    	StringEntity postingString = new StringEntity(data);
    	post.setEntity(postingString);
    	try (CloseableHttpResponse response = client.execute(post)) {
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	System.out.println(responseBody);
    	}
        }
	}
	
	/**
	 * Returns immediately; the caller does not wait for the work to finish. The caller's thread
	 * timezone is copied into the worker because timezones are held per thread. The finally block
	 * clears that timezone and closes the worker's own DB connection whether processing succeeds
	 * or fails.
	 */
	private static void processaEventosAssincrono(final int emp) throws SQLException {
		final TimeZone tz = Datetime.getThreadTimezone();
		Runnable run = new Runnable() {
			public void run() {
				Datetime.setThreadTimezone(tz);
				RestServlet.setThreadName("processaIFoodEventosAssincrono-e"+emp);
				try {
					processaEventos(emp);
					LOGGER.debug("OK");
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					Datetime.setThreadTimezone(null);
					DB.closeThreadConnection();	
					LOGGER.debug("Finalizando Thread");
				}
			}
		};
		// Exceptions from processaEventos are printed inside run and do not reach the code that
		// started the thread.
		new Thread(run).start();
	}
	
	/**
	 * Processes one company's stored events in insertion order (order by itg). The lock named
	 * "iFood-" plus the company number means two runs for the same company do not work on the same
	 * rows at once, and the finally block releases it even when an exception escapes.
	 */
	public static void processaEventos(int emp) throws Exception {
		String toLock = "iFood-"+emp;
		DBLock.lock(toLock);
		try {
			String sql = "select * from Integracao where emp=? and itg_processado is null and itg_tipo like ? order by itg";
			RecordList<Integracao> list = new Integracao().retrieveListParameters(sql, 
					emp, "iFood-evento");
			for(Integracao i:list) {
				String s = i.getDados();
				// A payload without any JSON object is closed at once as processed and failed,
				// with no API call.
				if(!s.contains("{")) {
					i.setProcessado(true).setSucesso(false).setErro("BODY Vazio");
					i.update();
					continue;
				}
				// Drops any text before the first brace so that only the JSON object is parsed.
				s = s.substring(s.indexOf("{"));
				Json j = new Json<>().fromJson(s);
				// ----------------
				// processar evento.
				try {
					String id = j.getString("id");
					i.setId(id);
					// Finds another row with the same event id that is already marked processed;
					// when one exists, this row is saved with an error instead of creating a
					// second sale.
					List<Integracao> ii = new Integracao().retrieveListParameters(
							"select * from Integracao where emp=? and itg_id=? and itg<>? and itg_processado='S'", 
							emp, id, i.getItg());
					if(ii.size()>0) {
						i.setProcessado(false).setHrProcessamento(new Date()).setErro("ID já processado");
						i.update();
						continue;
					}
					String code = j.getString("code");
					// Event codes are matched exactly; any other code is stored with an error
					// message and processed set to false.
					switch(code) {
					case "PLACED":
						pedidoColocado(i, j);
						break;
					case "CANCELLED" :
						pedidoCancelado(i, j);
						break;
					default :
						i.setProcessado(false).setHrProcessamento(new Date()).setErro("Evendo desconhecido: "+code);						
					}
				} catch(Exception e) {
					e.printStackTrace();
					i.setErro(e.getMessage()+"\n"+Exceptions.getStackTraceAsString(e));
				}
				// A single update saves whatever the handler set on the event: flags, sale number,
				// error or the new type for cancellations.
				i.update();
			}
		} finally {
			DBLock.unlock(toLock);
		}
	}
	/**
	 * Fetches the full order by its correlationId and stores the raw body as a new IFOOD_ORDER
	 * Integracao before parsing it, so the order can be rerun later through pedido. The event is
	 * marked processed whether or not pedido succeeds, and its success flag copies pedido's
	 * result.
	 */
	private static void pedidoColocado(Integracao i,Json j) throws Exception {
		String s = "iF-"+j.getString("correlationId");
		int emp = i.getEmp();
        iFoodConfig ifood = new iFoodConfig(emp);
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_ORDERS,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path+"/"+j.getString("correlationId");
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        String responseBody;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpGet get = new HttpGet(uri);
        get.addHeader("cache-control", "no-cache");
        get.addHeader("Content-Type","application/json");
        get.addHeader("Authorization", "bearer "+ifood.getToken());
    	try (CloseableHttpResponse response = client.execute(get)) {
    	// -------------
    	HttpEntity entity = response.getEntity();
    	responseBody = EntityUtils.toString(entity);
    	}
        }
    	System.out.println(responseBody);
    	Integracao itg = new Integracao();
    	itg.setEmp(emp).setTipo(Integracao.TIPO.IFOOD_ORDER).setDados(responseBody);
    	itg.insert();
    	i.setProcessado(true).setHrProcessamento();
    	boolean sucesso = pedido(itg);
    	i.setSucesso(sucesso);
	}
	/**
	 * Looks up the newest sale whose external id is "iF-" plus the correlationId. A missing sale
	 * or a closed sale is recorded as an error. Otherwise the event receives the sale number and
	 * is retyped as IFOOD_CANCELAMENTO, and the caller's update saves both changes.
	 */
	private static void pedidoCancelado(Integracao i,Json j) throws SQLException {
		String correlationId = "iF-"+j.getString("correlationId");
		Venda v = new Venda().retrieveOne("select * from Venda where emp=? and vd_idexterno=? order by vd desc",
				i.getEmp(), correlationId);
		if(v==null) {
			i.setProcessado(false).setHrProcessamento(new Date()).setErro("Cancelamento de venda não criada");
			return;
		}
		if(v.isFechada()) {
			i.setProcessado(false).setHrProcessamento(new Date()).setErro("Cancelamento de venda fechada");
			return;
		}
		// Tudo OK, passou pela validação.
		i.setVd(v.getVd());
		i.setTipo(Integracao.TIPO.IFOOD_CANCELAMENTO);
	}


	/**
	 * Creates a sale from a stored order payload. It first checks the newest sale with the same
	 * "iF-" reference, then requires the company to have an open shift. After that it inserts the
	 * sale, items, payments and delivery fee in one transaction and finally marks the Integracao
	 * as processed and successful with the sale number and total.
	 */
	private static boolean pedido(Integracao i) throws Exception {
		int emp = i.getEmp();
		Empresa e = _getEmpresaDoDBeSetaTimezone(emp);
		Json j = new Json<>().fromJson(i.getDados());
		String reference = "iF-" + j.getString("reference");
		Venda v = new Venda().retrieveOne("select * from Venda where emp=? and vd_idexterno=? order by vd desc", emp,
				reference);
		if (v != null) {
			// 7 * 24 = 168 hours. A matching sale opened, for example, 200 hours ago is treated as
			// a reused id: the method only logs a warning and creates a new sale.
			if (Datetime.untilNowInHours(v.getHrAbertura()) > 7 * 24) {
				LOGGER.warn("Venda muito antiga com mesmo ID " + v);
			} else {
				// A recent matching sale that is still tied to a shift is a duplicate and is
				// refused. One whose shift is 0 only logs a warning, and a new sale is created.
				if (v.getTrn() != 0) {
					i.setProcessado(false).setHrProcessamento(new Date())
							.setErro("Venda já incluida:" + v.getDesc());
					i.update();
					return false;
				} else {
					LOGGER.warn("Venda foi encerrada sem confirmação anteriormente");
				}
			}
		}
		// Without an open shift on the company the order cannot be attached to a shift, so it is
		// saved with an error and false is returned.
		if (e.getTrn() == 0) {
			i.setProcessado(false).setHrProcessamento(new Date()).setErro("Nenhum turno aberto");
			i.update();
			return false;
		}
		
		Venda v1 = new Venda(i.getEmp());

		String mesaDesc = getMesaDesc(emp, j);
		
		// createdAt is parsed as UTC and becomes the opening time; getVI later also uses it as
		// each item's launch time.
		Date d = Datetime.toDate_UTC(j.getString("createdAt"));
		v1.setDesc(mesaDesc).setIdExterno(reference).setDelivery(true)
				.setHrAbertura(d).setTrn(e.getTrn()).setVrRepique(0).setQtdCouvert(0).setPessoas(1);
		// For scheduled orders, the preparation start time is stored as the schedule time.
		if (j.getBoolean("scheduled")) {
			d = Datetime.toDate_UTC(j.getString("preparationStartDateTime"));
			v1.setHrAgendamento(d);
		}
		String cpf = j.getString("customer","taxPayerIdentificationNumber");
		if (!cpf.isEmpty()) {
			v1.setCpf(cpf);
		}
		// The sale, items, payments, fee handling, total update and Integracao update commit
		// together. Any exception inside rolls all of them back, prints the trace and returns
		// false.
		DB.startTransaction();
		try {
			v1.insert();
			List<VendaItem> listItem = vendaItens(v1, (List) j.get("items"));
			List<VendaPagamento> listPag = vendaPagamentos(v1, (List) j.get("payments"));
			double txEntrega = j.asDouble("deliveryFee");
			if (txEntrega > 0) {
				// Reduz o valor do pagamento principal (o primeiro pagamento não negativo),
				// a menos que tenha a config DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD.
				// Nesse caso, adiciona um item para a taxa de entrega.
				int prdTaxa = ConfigCmd.getIntConfig(emp, Config.V.DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD, 0);
				if(prdTaxa==0) {
					VendaPagamento vpPrincipal = null;
					// Selects the first payment that is not negative; negative rows are the change
					// rows added by vendaPagamentos. For example, payments of 50 by card with a
					// fee of 7 leave the card row at 43.
					for(VendaPagamento vp:listPag) {
						if(vp.getValor()<0) continue; // Troco
						if(vpPrincipal==null) {
							vpPrincipal = vp;
							continue;
						} else if(vpPrincipal.getValor()<vp.getValor()) {
						}
					}
					if(vpPrincipal==null) {
						throw new ToInterfaceException("Algo errado nos pagamentos");
					}
					vpPrincipal.setValor(vpPrincipal.getValor()-txEntrega);
					vpPrincipal.update();
				} else {
					Produto pTaxa = _getProduto(emp, prdTaxa);
					if(pTaxa==null) {
						throw new ToInterfaceException("Taxa de entrega iFood configurada com produto inexistente");
					}
					// With a fee product configured, the fee becomes its own sale line, priced at
					// the fee and added to the returned item list.
					List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v1, pTaxa, 1.0, null, null,false,false);
					VendaItem vi2 = list.get(0);
					vi2.setVrUnitario(txEntrega).update();
					listItem.addAll(list);
				}
			}
			// Totals are recomputed only after every line and payment exists, and the sale number
			// and total are read from the returned object.
			v1 = VendasCmd.updateVendaTotalizadores(v1);
			i.setProcessado(true).setSucesso(true).setVd(v1.getVd()).setValor(v1.getVrTotal());
			i.update();
			DB.commitTransactionIfStartedInThisMethod();
		} catch (Exception ee) {
			ee.printStackTrace();
			DB.rollbackTransaction();
			return false;
		}
		return true;
	}

	/**
	 * Inserts one payment row per payment JSON. When change is requested, the row records the
	 * amount the customer hands over and a second, negative "Troco" row records the change. For
	 * example, value 42 with changeFor 50 gives rows of 50 and -8, which net to 42. Prepaid
	 * payments use the iFood payment method, which is looked up only once; any other payment is
	 * resolved by getFpg.
	 */
	private static List<VendaPagamento> vendaPagamentos(Venda v, List<Json> list) throws Exception {
		List<VendaPagamento> listPag = new ArrayList<>();
		int fpgIFood = 0; // Determinar somente o necessario
		for (Json jPag : list) {
			VendaPagamento vp = new VendaPagamento(v.getEmp(), v.getVd());
			double changeFor = jPag.asDouble("changeFor");
			double value = jPag.asDouble("value");
			String name = jPag.getString("name");
			String code = jPag.getString("code");
			if (changeFor > 0) {
				vp.setValor(changeFor);
			} else {
				vp.setValor(value);
			}
			int fpg;
			if (jPag.getBoolean("prepaid")) {
				if (fpgIFood == 0)
					fpgIFood = getFpgIFood(v.getEmp());
				fpg = fpgIFood;
			} else {
				fpg = getFpg(v.getEmp(), code, name);
			}
			// An unresolved method is stored as -1, with iFood's payment code kept in the
			// authorization field and a warning logged.
			if (fpg == 0) {
				LOGGER.warn("Não foi possível determinar Forma de Pagamento: " + jPag);
				fpg = -1;
				vp.setAutorizacao(code);
			}
			vp.setFpg(fpg);
			vp.insert();
			listPag.add(vp);
			
			if (changeFor > 0) {
				// Incluir pagamento negativo (troco)
				VendaPagamento vp2 = new VendaPagamento(v.getEmp(), v.getVd());
				vp2.setValor(value-changeFor).setFpg(vp.getFpg()).setAutorizacao("Troco");
				vp2.insert();
				listPag.add(vp2);
			}
		}
		return listPag;
	}

	/**
	 * Tries four lookups in turn and returns the first one that finds exactly one method: the
	 * code, then the name, inside the pipe-separated fpg_reconhecimento list, then the description
	 * matched against the code, then against the name. A list "VIS|VISA" is wrapped to
	 * "|VIS|VISA|", which matches code VISA but not VI. Zero or several matches move on to the
	 * next lookup, and 0 is returned when all four fail.
	 */
	private static int getFpg(int emp, String code, String name) throws SQLException {
		String sql = "select * from FormaPagamento fp where emp=? and concat('|',fp.fpg_reconhecimento,'|') like ?";
		List<FormaPagamento> list = new FormaPagamento().retrieveListParameters(sql, emp, "%|" + code + "|%");
		if (list.size() == 1)
			return list.get(0).getFpg();
		sql = "select * from FormaPagamento fp where emp=? and concat('|',fp.fpg_reconhecimento,'|') like ?";
		List<FormaPagamento> list2 = new FormaPagamento().retrieveListParameters(sql, emp, "%|" + name + "|%");
		if (list2.size() == 1)
			return list2.get(0).getFpg();
		sql = "select * from FormaPagamento fp where emp=? and fp.fpg_desc like ?";
		// The code is used as the LIKE pattern itself, so without % or _ in it, only a description
		// equal to the code can match.
		List<FormaPagamento> list3 = new FormaPagamento().retrieveListParameters(sql, emp, code);
		if (list3.size() == 1) {
			return list3.get(0).getFpg();
		}
		sql = "select * from FormaPagamento fp where emp=? and fp.fpg_desc like ?";
		List<FormaPagamento> list4 = new FormaPagamento().retrieveListParameters(sql, emp, name);
		if (list4.size() == 1) {
			return list4.get(0).getFpg();
		}
		return 0;
	}
	
	/**
	 * Uses the DELIVERY_FPG_IFOOD setting when it is not zero. Otherwise it looks for a
	 * description matching 'iFood' with no wildcards, then for descriptions containing iFood, and
	 * uses the result only when exactly one method matches; otherwise it returns 0.
	 */
	private static int getFpgIFood(int emp) throws SQLException {
		int result = ConfigCmd.getIntConfig(emp, Config.V.DELIVERY_FPG_IFOOD, 0);
		if (result == 0) {
			String sql = "select * from FormaPagamento fp where emp=? and fp.fpg_desc like 'iFood'";
			List<FormaPagamento> list = new FormaPagamento().retrieveListParameters(sql, emp);
			if (list.size() == 0) {
				sql = "select * from FormaPagamento fp where emp=? and fp.fpg_desc like '%iFood%'";
				list = new FormaPagamento().retrieveListParameters(sql, emp);
			}
			if (list.size() == 1) {
				result = list.get(0).getFpg();
			}
		}
		return result;
	}

    /**
     * Turns the order's items into sale lines. Each item and its subitems are first converted by
     * getVI and then sent to one of four builders, chosen by whether the item and any of its
     * subitems carry a product code. The generic product is loaded once and is needed only when a
     * line has no code.
     */
    public static List<VendaItem> vendaItens(Venda v, List<Json> itens) throws Exception {
    	int prdGenerico = ConfigCmd.getIntConfig(v.getEmp(), Config.V.DELIVERY_PRODUTO_GENERICO, 0);
    	Produto pGenerico;
    	if (prdGenerico == 0) {
    		pGenerico = null;
    	} else {
    		pGenerico = _getProduto(v.getEmp(), prdGenerico);
    	}

    	List<VendaItem> listVI = new ArrayList<>();
		for(Json jItem:itens) {
			VendaItem vi = getVI(v, jItem);
			List<VendaItem> listSubVI = new ArrayList<>();
			List<Json> itens2 = (List) jItem.get("subItems");
			boolean temPrd = vi.getPrd() != 0;
			boolean subTemPrd = false;
			if(itens2!=null) {
				for(Json jjj:itens2) {
					VendaItem subVI = getVI(v, jjj);
					listSubVI.add(subVI);
					// True when any subitem carries a code, so the branch below follows the coded
					// subitems.
					subTemPrd = subTemPrd || subVI.getPrd() != 0;
				}
			}
			// casos:
			// ----------
			// - Sem subitem: item direto (ou produto genérico)
			// - Subitens sem código: subitens agrupados na descrição do item
			// - Item sem código e subitens com código: cada subitem vira um item
			// - Item e subitens com código: item e subitens lançados separadamente
			// ----------
			if(listSubVI.isEmpty()) {
				List<VendaItem> list = vendaitemSemSubitem(v, vi, pGenerico);
				listVI.addAll(list);
			} else {
				if(subTemPrd) {
					if(!temPrd) {
						List<VendaItem> list = vendaitemNaoItendificadoComSubitemIdentificado(v, vi, listSubVI);
						listVI.addAll(list);
					} else {
						List<VendaItem> list = vendaitemIdentificadoComSubitemIdentificado(v, vi, listSubVI);
						listVI.addAll(list);
					}
				} else {
					if(!temPrd) {
						// With no code on the item or on any subitem, the generic product's code
						// is copied into the item so that the builder below can look it up.
						if(pGenerico==null) {
		    				throw new ToInterfaceException("Sem código do produto e produto genérico não configurado ["+vi.getDesc()+"]");
						}
						vi.setPrd(pGenerico.getPrd());
					}
					// jogar subitens dentro do item
					List<VendaItem> list = vendaitemComSubitemNaoIdentificado(v, vi, pGenerico, listSubVI);
					listVI.addAll(list);
				}
			}
			
 		}
		// Recalcula as vendas do turno, uma vez por produto
		String prds = "";
		// prds holds each product once between commas; after products 5 and 12 it reads ",5,,12,",
		// so another 5 is skipped, and ",1," is not found inside ",12,".
		for(VendaItem vi:listVI) {
			if(prds.contains(","+vi.getPrd()+",")) continue;
			EstoqueCmd.calculaVendasTurnoProduto(v.getEmp(), v.getTrn(), vi.getPrd());
			prds += ","+vi.getPrd()+",";
		}
		
		return listVI;
    }

	/**
	 * Starts by appending each uncoded subitem to the parent's description with " | ". Coded
	 * subitems have their quantity multiplied by the parent's, so a parent of 2 with a subitem of
	 * 3 gives a line of 6. The parent line is added only when its iFood unit price is non-zero.
	 * Each coded subitem line then takes the parent's description and observation as its own
	 * observation.
	 */
	public static List<VendaItem> vendaitemIdentificadoComSubitemIdentificado(Venda v, VendaItem vi,
			List<VendaItem> listSubVI) throws SQLException, Exception {
		Produto p = _getProduto(v.getEmp(), vi.getPrd());
		if(p==null) {
			throw new ToInterfaceException("Código de produto inexistente ["+vi.getPrd()+":"+vi.getDesc()+"]");
		}
		List<VendaItem> listVI2 = new ArrayList<>();
		// The parent's price is its totalPrice per unit minus the coded subitems, which become separate
		// lines scaled by the parent quantity. For example, totalPrice 30 with one coded subitem
		// of 2 x 5 leaves 20 for the parent.
		double totalPrice = vi.getDouble("_totalPrice"); 
		for(VendaItem subVI:listSubVI) {
			if(subVI.getPrd()==0) {
				// Agrupar com '|'
				String desc = vi.getDesc()+" | ";
				desc += (subVI.getQtd()==1?"":Str.doubleNoDecimalsIf0(subVI.getQtd())+"x ")+subVI.getDesc();
				vi.setDesc(desc);
			} else {
				totalPrice -= (subVI.getQtd() * subVI.getVrUnitario());
				subVI.setQtd(subVI.getQtd()*vi.getQtd());
			}
		}
		
		// Item com valor zerado não é lançado, somente os subitens
		if(vi.getVrUnitario()!=0) {
			List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v, p, vi.getQtd(), vi.getObs(), null,false,false);
			VendaItem vi2 = list.get(0);
			vi2.setVrUnitario(totalPrice).setDesc(vi.getDesc()).update();
			listVI2.addAll(list);
		}
		for(VendaItem subVI:listSubVI) {
			if(subVI.getPrd()==0) continue;
			Produto p2 = _getProduto(v.getEmp(), subVI.getPrd());
			if(p2==null) {
				throw new ToInterfaceException("Código de produto inexistente ["+subVI.getPrd()+":"+subVI.getDesc()+"]");
			}
			List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v, p2, subVI.getQtd(), vi.getDesc()+" "+vi.getObs(), null,false,false);
			VendaItem vi2 = list.get(0);
			vi2.setVrUnitario(subVI.getVrUnitario()).setDesc(subVI.getDesc()).update();
			listVI2.addAll(list);
		}
		return listVI2;
	}

	/**
	 * Each coded subitem becomes a standalone line. Its price is the parent unit price plus the
	 * subitem's, its quantity is the parent's times the subitem's, and its description is
	 * "parent:subitem". A parent at 10 with qty 1 and "2x Calabresa" at 15 gives a line of qty 2
	 * at 25. Any subitem without a code throws, since there is no product to post it under.
	 */
	public static List<VendaItem> vendaitemNaoItendificadoComSubitemIdentificado(Venda v, VendaItem vi,
			List<VendaItem> listSubVI) throws SQLException, Exception {
		List<VendaItem> listVI2 = new ArrayList<>();
		for(VendaItem subVI:listSubVI) {
			double preco = vi.getVrUnitario()+subVI.getVrUnitario();
			double d = vi.getVrDesconto()+subVI.getVrDesconto();
			double qtd = vi.getQtd()*subVI.getQtd();
			String desc = vi.getDesc()+":";
			desc += (subVI.getQtd()==1?"":Str.doubleNoDecimalsIf0(subVI.getQtd())+"x ")+subVI.getDesc();
			if(subVI.getPrd()==0) {
				throw new ToInterfaceException("Sem código do produto e produto genérico não configurado ["+desc+"]");
			}
			subVI.setQtd(qtd).setVrUnitario(preco).setDesc(desc);
			Produto p = _getProduto(v.getEmp(), subVI.getPrd());
			if(p==null) {
				throw new ToInterfaceException("Código de produto inexistente ["+subVI.getPrd()+":"+subVI.getDesc()+"]");
			}
			List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v, p, subVI.getQtd(), vi.getObs(), null,false,false);
			VendaItem vi2 = list.get(0);
			vi2.setVrUnitario(subVI.getVrUnitario()).update();
			listVI2.addAll(list);
		}
		return listVI2;
	}

	/**
	 * Folds every uncoded subitem into a single line whose description lists them after " | ",
	 * with a quantity prefix when it is not 1.
	 */
	public static List<VendaItem> vendaitemComSubitemNaoIdentificado(Venda v, VendaItem vi, Produto pGenerico,
			List<VendaItem> listSubVI) throws SQLException, Exception {
		// Todos não identificados, 
		// no item pai vamos considerar a descrição e o nome dos itens.
		// Não deixar grande demais
		String desc = vi.getDesc();
		for(VendaItem subVI:listSubVI) {
			desc+= " | "+(subVI.getQtd()==1?"":Str.doubleNoDecimalsIf0(subVI.getQtd())+"x ")+subVI.getDesc();
		}
		String obs = vi.getObs();
		// Descriptions longer than 100 characters are cut at the last '|' within the first 100, or
		// at the last space when there is no '|'. The separator is dropped, and the rest moves to
		// the observation, followed by the original observation after " obs:". If the last '|' is
		// at position 90, the description keeps the first 90 characters and the observation starts
		// after position 91.
		if(desc.length()>100) {
			String d100 = desc.substring(0,100);
			if(d100.contains("|")) {
				d100 = d100.substring(0,d100.lastIndexOf('|'));
			} else {
				d100 = d100.substring(0,d100.lastIndexOf(' '));
			}
			String dComp = desc.substring(d100.length()+1).trim();
			if(!obs.isEmpty()) {
				dComp+=" obs:"+obs;
			}
			desc = d100.trim();
			obs = dComp;
		}
		vi.setDesc(desc)
			.setVrUnitario(vi.getDouble("_totalPrice")); 
		// The line uses the item's product (pGenerico's when the item had no code) and the item's
		// totalPrice per unit, which includes the subitems.
		Produto p = _getProduto(v.getEmp(), vi.getPrd());
		if(p==null) {
			throw new ToInterfaceException("Código de produto inexistente ["+vi.getPrd()+":"+vi.getDesc()+"]");
		}
		List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v, p, vi.getQtd(), obs, null,false,false);
		VendaItem vi2 = list.get(0);
		vi2.setVrUnitario(vi.getDouble("_totalPrice")).setDesc(vi.getDesc()).update();
		return list;
	}

	public static List<VendaItem> vendaitemSemSubitem(
			Venda v, VendaItem vi, Produto pGenerico) throws
			SQLException, Exception {
		Produto p; 
		// A coded item uses its own product and an uncoded one uses the generic product; if
		// neither exists, the order fails with a message naming the item.
		if (vi.getPrd() == 0) {
			p = pGenerico;
		} else {
			p = _getProduto(v.getEmp(), vi.getPrd());
		}
		if (p == null) {
			throw new ToInterfaceException("Sem código do produto e produto genérico não configurado [" + vi.getDesc() + "]");
		}
		// addVendaItemStatic prices the line from the product. The iFood totalPrice per unit and
		// description then overwrite it.
		List<VendaItem> list = VendasCmd.addVendaItemStatic(null, v, p, vi.getQtd(), vi.getObs(), null,false,false);
		VendaItem vi2 = list.get(0);
		vi2.setVrUnitario(vi.getDouble("_totalPrice")).setDesc(vi.getDesc()).update();
		return list;
	}

	/**
	 * Builds an unsaved VendaItem from an order item or subitem. The product code comes from
	 * externalCode or, when that is 0, from the text after the last '#' in the name. The "PEDIDO
	 * DE TESTE -" prefix is removed, customer notes are prefixed with "cliente:", the status is
	 * set to 'B', and the launch time is the sale's opening time.
	 */
	private static VendaItem getVI(Venda v, Json j) throws Exception {
		int emp = v.getEmp();
		int vd = v.getVd();
		int prd = j.getInt("externalCode");
		String desc = j.getString("name");
		if(prd==0 && desc.contains("#")) { 
			// Código do produto informado no nome. Ex: Coca #1029
			prd = Str.strToInt(desc.substring(desc.lastIndexOf('#')+1));
			desc = desc.substring(0,desc.lastIndexOf('#')).trim();
		}
		if(desc.contains("PEDIDO DE TESTE -")) {
			desc = desc.substring(desc.indexOf('-')+1).trim();
		}
		double preco = j.asDouble("price");
		double totalPrice = j.asDouble("totalPrice");
		double discount = j.asDouble("discount");
		double subItensPrice = j.asDouble("subItemsPrice");
		double qtd = j.asDouble("quantity");
		String obs = j.getString("observations").trim();
		if(!obs.isEmpty()) {
			obs = "cliente:"+obs;
		}
		
		VendaItem vi = new VendaItem(emp,vd);
		vi.setDesc(desc).setPrd(prd).setVrUnitario(preco).setQtd(qtd).setObs(obs)
				.setHrLancamento(v.getHrAbertura()).setStatus('B')
				.set("_subItemsPrice", subItensPrice);
		// Kept as an extra field so the item builders can choose between unit price and the full
		// item total, per unit.
		vi.set("_totalPrice", totalPrice / qtd);
		return vi;
	}
	
	/**
	 * Builds the table label from "iF", a two-digit counter, an abbreviated customer name, the
	 * order's short reference and, for test orders, " teste".
	 */
	public static String getMesaDesc(int emp, Json j) throws SQLException {
		int numero = 1;
		// Takes the latest table label in the current shift. Characters 3 to 5 hold the counter,
		// so "iF 07 Ana 1234" yields 7 and the next order gets 8.
		Venda v = new Venda().retrieveOne("select vd_mesadesc from Empresa e join Venda v on v.emp=e.emp and v.trn=e.trn where e.emp=? and vd_mesadesc like 'iF _% %' order by v.vd desc limit 1", emp);
		if(v!=null && !v.getDesc().isEmpty()) {
			String s = v.getDesc().substring(3,6).trim();
			numero = Str.strToInt(s)+1; 	
		}
		String nome = j.getString("customer","name");
		if(!nome.isEmpty()) {
			if(nome.startsWith("PEDIDO DE TESTE - ")) {
				nome = nome.substring(nome.indexOf('-')+1).trim();
			}
			// Trailing words are dropped while the name is longer than 5 characters and still
			// contains a space, and the result is then cut to 8 characters. "Alpha Beta Gamma"
			// becomes "Alpha Beta" and then "Alpha", so the label reads "iF 08 Alpha 1234".
			while(nome.length()>5 && nome.indexOf(' ')!=-1) {
				// abreviando
				nome = nome.substring(0,nome.lastIndexOf(' '));
			}
			nome = " "+Str.left(nome, 8);
		}
		String s = "iF "+Str.str0(numero,2)+nome+" "+j.getString("shortReference");
		if(j.getBoolean("isTest")) s+=" teste";
		return s;
    }
	
	/**
	 * Builds the menu comparison list. Every iFood SKU becomes a Produto row with an "item:" id,
	 * and every option becomes a row with an "opcao:" id. All product codes found are collected
	 * into an IN list and loaded from Produto in one query. Each row is then marked when its code
	 * is empty or unknown, or filled with the local product's data and the percentage difference
	 * between the iFood price and the local sale price.
	 */
	public static List<Produto> getGruposEProdutos(int emp) throws Exception {
		iFoodConfig ifood = new iFoodConfig(emp);
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_MERCHANT,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path+"/"+ifood.merchantId+"/menus/categories";
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri);
        String responseBody;
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpGet get = new HttpGet(uri);
        get.addHeader("cache-control", "no-cache");
        get.addHeader("Content-Type","application/json");
        get.addHeader("Authorization", "bearer "+ifood.getToken());
    	try (CloseableHttpResponse response = client.execute(get)) {
    	// -------------
    	HttpEntity entity = response.getEntity();
    	responseBody = EntityUtils.toString(entity);
    	}
        }
    	
    	JSONArray a = new JSONArray(responseBody);
    	List<Produto> list = new Produto().retrieveListParameters("select p.*, g.*, '' as externalcode, '' as id, '' as category, '' as name, '' as opcoes, '' as opcao, 'S' as availability, 0.1 as precoifood, 10.1 as perc from Produto p left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp where p.emp=? order by prd_venda30 desc limit 1",emp);
    	list.clear();
    	String inPrd = "";
    	String delim = "(";
    	// The loop makes one categories call plus, for each category, one SKU call and, for each
    	// SKU, one option-group call, so a large menu means many requests in sequence.
    	for(int i = 0; i < a.length();i++) {
    		JSONWraper jGrupo  = new JSONWraper(a.getJSONObject(i));
    		JSONArray produtos = iFoodCmd.getProdutos(ifood, jGrupo);
    		for(int j = 0; j < produtos.length();j++) {
    			JSONWraper jProd  = new JSONWraper(produtos.getJSONObject(j));
    			System.out.println(jProd.pretty());
    			JSONArray opcoes = getOpcoes(ifood, jProd);
    			System.out.println(opcoes.toString(3));
    			Produto p = new Produto()
    					.set("id", "item:"+jProd.getString("id"))
    					.set0IsNull("externalcode", getPrd(jProd))
    					.set("name", jProd.getString("name"))
    					.set("precoifood", jProd.getJSONWrapper("price").getDouble("value"))
    					.set("category", jGrupo.getString("name"))
    					.set("availability", "AVAILABLE".equalsIgnoreCase(jProd.getString("availability")))
    					.set("perc", 0.0)
    					;
    			list.add(p);
    			boolean temPrd = p.getInt("externalcode")>0;
    			if(temPrd) {
    				inPrd+=delim + p.getInt("externalcode"); 
    				delim=",";
    			}
    			for(int k = 0; k < opcoes.length();k++) {
    				JSONWraper jOpcoes = new JSONWraper(opcoes.getJSONObject(k));
    				String s = jOpcoes.getString("name");
	    			// The option group label carries its limits, for example "Borda:0~1".
	    			s+=":"+jOpcoes.getInt("minQuantity")+"~"+jOpcoes.getInt("maxQuantity");
    				JSONArray opp = jOpcoes.getJSONArray("options");
    				for(int t = 0; t < opp.length();t++) {
    	    			JSONWraper jOpcao = new JSONWraper(opp.getJSONObject(t));
    	    			Produto pOpcao = new Produto()
    	    					.set("id", "opcao:"+jOpcao.getString("id"))
    	    					.set0IsNull("externalcode", getPrd(jOpcao))
    	    					.set("name", jProd.getString("name"))
    	    					.set("category", jGrupo.getString("name"))
    	    					.set("availability", "AVAILABLE".equalsIgnoreCase(jOpcao.getString("availability")))
    	    					.set("opcoes", s)
    	    					.set("opcao", jOpcao.getString("name"))
    	    					.set("sub", true)
    	    					.set("temprd", temPrd)
    	    					;
    	    			if(pOpcao.getInt("externalcode")>0) {
    	    				inPrd+=delim + pOpcao.getInt("externalcode"); 
    	    				delim=",";
    	    				// The parent is flagged when any of its options carries a code, so
    	    				// that an uncoded parent is not reported as "Codigo PDV vazio" when
    	    				// its options are coded.
    	    				p.set("temsubprd", true);
    	    			}
    	    			double preco = jOpcao.getJSONWrapper("price").getDouble("value");
    	    			// When the parent has no code, the option's price has the parent's price
    	    			// added, matching how vendaitemNaoItendificadoComSubitemIdentificado
    	    			// prices a coded subitem under an uncoded item.
    	    			if(!temPrd) {
    	    				preco+=p.asDouble("precoifood");
    	    			}
    	    			pOpcao.set("precoifood", preco);
    	    			list.add(pOpcao);
    				}
    			}
    		}
    	}
    	if(inPrd.isEmpty()) {
    		// Nenhum código PDV: mantém a cláusula "in" válida
    		inPrd = "(0";
    	}
    	// The closing parenthesis is added here, so "(5,12" becomes "(5,12)".
    	String sql = "select p.*, g.* from Produto p left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp where p.emp=? and p.prd in "+inPrd+") order by prd";
    	List<Produto> list2 = new Produto().retrieveListParameters(sql,emp);
    	Map<Object, Produto> m = new Produto().getMapFromList(list2, "prd");
    	for(Produto p:list) {
    		int prd = p.getInt("externalcode");
    		if(prd==0) {
    			// An empty code is reported only when nothing else covers the row: an option whose
    			// parent has no code, or a parent none of whose options has a code.
    			if((p.getBoolean("sub") && !p.getBoolean("temprd")) || (!p.getBoolean("sub") && !p.getBoolean("temsubprd"))) {
    					setObs(p, "Codigo PDV vazio");
    			}
    		} else {
    			Produto p2 = m.get(prd);
    			if(p2==null) {
    				setObs(p, "Codigo PDV não encontrado");	
    			} else {
    				// The local product's observation is cleared first, so it holds only the notes
    				// from this comparison before it is copied into the row.
    				p2.setObs(null);
       				// This is the iFood price as a percentage of the local sale price. An iFood
       				// price of 11 against 10 gives 110, stored as perc 10.0; a local price of 0
       				// leaves perc at 0.
       				double perc = p2.getPrecoVenda()==0?0:p.asDouble("precoifood")*100/p2.getPrecoVenda();
    				// A delivery price that is set and differs from the iFood price is noted on
    				// the local product, and setAll then copies that note into the row.
    				if(!p2.isNull("prd_precodelivery") && p.asDouble("precoifood")!=p2.getPrecoDelivery()) {
    					setObs(p2, "PreçoDelivery diferente: "+Str.moneyEconomize("R$", p2.getPrecoDelivery()));
    				}
    				p.setAll(p2);
    				if(perc!=0) {
    					p.set("perc", Util.round1(perc-100));
    				}
    			}
    		}
    	}
		return list;
	}
	
	/**
	 * Appends to any existing observation with " | " as separator.
	 */
	private static Produto setObs(Produto p, String obs) {
		String s  = p.getObs();
		s = s.isEmpty()?obs:s+" | "+obs;
		return p.setObs(s);
	}

	/**
	 * Applies the same '#' rule as getVI but leaves the name unchanged; returns 0 when there is no
	 * code.
	 */
	private static int getPrd(JSONWraper j) {
		int prd = j.getInt("externalCode");
		if(prd==0) {
			// Código do produto informado no nome, após '#'
			String name = j.getString("name");
			if(name.contains("#")) { 
				prd = Str.strToInt(name.substring(name.lastIndexOf('#')+1));
			}
		}
		return prd;
	}
	
	/**
	 * Fetches one category by its id and returns its "skus" array; a reply without that key makes
	 * the JSON library throw.
	 */
	public static JSONArray getProdutos(iFoodConfig ifood, JSONWraper g) throws Exception {
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_MERCHANT,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String url = path+"/"+ifood.merchantId+"/menus/categories/"+g.getString("id");
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpGet get = new HttpGet(uri);
        get.addHeader("cache-control", "no-cache");
        get.addHeader("Content-Type","application/json");
        get.addHeader("Authorization", "bearer "+ifood.getToken());
    	try (CloseableHttpResponse response = client.execute(get)) {
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	JSONObject jObj = new JSONObject(responseBody);
    	JSONArray a = jObj.getJSONArray("skus");
		return a;
    	}
        }
	}
	public static JSONArray getOpcoes(iFoodConfig ifood, JSONWraper p) throws Exception {
        String 
        	server = iFoodConfig.SERVER,
        	path = iFoodConfig.ENTRYPOINT_MERCHANT,
        	protocol = iFoodConfig.PROTOCOL;
        URIBuilder builder = new URIBuilder();
        String id = p.getString("id");
        // Drops any prefix up to the first ':', so "abc:123" requests the option groups of SKU
        // 123.
        if(id.indexOf(':')>-1) id = id.substring(id.indexOf(':')+1);
        String url = path+"/"+ifood.merchantId+"/skus/"+id+"/option_groups";
        builder = iFoodConfig.uri(url);
        URI uri = builder.build();
        System.out.println(uri);
        try (CloseableHttpClient client = HttpClients.createDefault()) {
        HttpGet get = new HttpGet(uri);
        get.addHeader("cache-control", "no-cache");
        get.addHeader("Content-Type","application/json");
        get.addHeader("Authorization", "bearer "+ifood.getToken());
    	try (CloseableHttpResponse response = client.execute(get)) {
    	// -------------
    	HttpEntity entity = response.getEntity();
    	String responseBody = EntityUtils.toString(entity);
    	
    	// The reply is expected to be a top-level JSON array of option groups, each with an
    	// "options" array.
    	JSONArray a = new JSONArray(responseBody);
    	return a;
    	}
        }
	}
	
}
