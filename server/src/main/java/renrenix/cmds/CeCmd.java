/*
 * Exchanges fiscal documents (CF-e through the MF-e, NFC-e) and card-payment messages (VFP-e) with
 * an external integrator by way of Integracao rows. Senders build the request XML with
 * XmlIntegrador and store it as an Integracao row whose type starts with "CE-", and the inherited
 * download and downloadCommit actions are exposed with the "CE-%" pattern. Answers arrive through
 * upload, are saved as rows typed with this class's name, and are handed through
 * processaIntegracaoAssincrono to processa, which routes each one by the type of the request it
 * names to a handler that updates NF, Venda or VendaPagamento. Many senders commit their own
 * transaction and then poll the database every two seconds, up to ten times, for the state that
 * handler leaves behind. RetornoDoIntegrador parses the pipe-separated MF-e return and the
 * Resposta and Erro tags of an answer.
 */
package renrenix.cmds;

import cfe.CFeUtil;
import cfe.schemas.V0008.CFe;
import cfe.schemas.V0008.CFe.InfCFe.Dest;
import cfe.schemas.V0008.CFe.InfCFe.Det;
import cfe.schemas.V0008.CFe.InfCFe.Det.Prod;
import cfe.schemas.V0008.CFe.InfCFe.Emit;
import cfe.schemas.V0008.CFe.InfCFe.Emit.EnderEmit;
import cfe.schemas.V0008.CFe.InfCFe.Ide;
import cfe.schemas.V0008.CFe.InfCFe.InfAdic;
import cfe.schemas.V0008.CFe.InfCFe.Pgto;
import cfe.schemas.V0008.CFe.InfCFe.Pgto.MP;
import cfe.schemas.V0008.CFe.InfCFe.Total;
import cfe.schemas.V0008.canc.CFeCanc;

import renrenix.Constantes;
import renrenix.entities.Config;
import renrenix.entities.Integracao;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;
import renrenix.integracao.Processador;
import renrenix.nfe.CFeMapper_0008;

import guru.Init;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXB;
import javax.xml.parsers.ParserConfigurationException;

import nfe.NFeUtil;
import nfe.NFeXML;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe;
import nfe.webservices.NFeCancelamento4;
import nfe.webservices.NFeInutilizacao4;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.JsonPrettyfier;
import telnovo.json.XmlJson;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class CeCmd extends LocalAgentCmd implements Processador {
	/**
	 * Number of polling rounds; each round sleeps 2000 ms, so a sender waits about 20 seconds at
	 * most before giving up or returning what it has.
	 */
	private final static int LOOP_ESPERA_2S = 10;
	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Returns the sale's credit/debit payments, each carrying its request rows and their linked
	 * answers as a transient list, so the screen can show what the integrator said about every
	 * payment to be validated.
	 */
	@Cmd.Action
	public List<VendaPagamento> getPagamentosAValidar(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			) throws Exception {
		List<VendaPagamento> result = _getVendaPagamentos(emp, vd);
		// Walks backwards so that remove(i) only shifts entries that were already visited.
		for (int i = result.size()-1; i>=0; i--) {
			VendaPagamento vp = result.get(i);
			if (!vp.isCreditoDebito()) {
				result.remove(i);
			}
			Class<Integracao> c = Integracao.class;
			// The left join pairs each request row i0 with the answer row whose itg_id is
			// "Integracao-" plus i0's itg, exposing that answer's data and inclusion time as
			// itg_dados1 and itg_hrinclusao1; rows of this class's own type are the answers
			// themselves and are left out of i0.
			String sql = "select i0.*, i1.itg_dados as itg_dados1, i1.itg_hrinclusao as itg_hrinclusao1 from Integracao i0 "+
								" left join Integracao i1 on i1.emp=i0.emp and i1.vd=i0.vd and i1.itg_id=concat('Integracao-', i0.itg)"+
								" where i0.emp=? and i0.vd=? and i0.pag=? and i0.itg_tipo<>'renrenix.cmds.CeCmd' order by itg";
			RecordList<Integracao> list = new Integracao().retrieveListParameters(sql, vp.getEmp(), vp.getVd(), vp.getPag());
				// The list is stored under the Integracao class as key, so one payment holds one
				// such list.
				vp.setTransient(c, list);
		}
		return result;
	}

	/**
	 * Same query as getPagamentosAValidar, but for every payment of the sale at once and without
	 * filtering by payment.
	 */
	@Cmd.Action
	public RecordList<Integracao> getIntegracoesDaVenda(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			) throws Exception {
			String sql = "select i0.*, i1.itg_dados as itg_dados1, i1.itg_hrinclusao as itg_hrinclusao1 from Integracao i0 "+
								" left join Integracao i1 on i1.emp=i0.emp and i1.vd=i0.vd and i1.itg_id=concat('Integracao-', i0.itg)"+
								" where i0.emp=? and i0.vd=? and i0.itg_tipo<>'renrenix.cmds.CeCmd' order by itg";
			RecordList<Integracao> list = new Integracao().retrieveListParameters(sql, emp, vd);
		return list;
	}

	/**
	 * Copies manually typed authorization codes and NSUs onto the sale's credit/debit payments;
	 * the request parameters are suffixed with the payment number, so payment 2 reads
	 * pag_autorizacao2 and pag_nsu2.
	 */
	@Cmd.Action
	public List<VendaPagamento> setPagamentosAValidar(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			) throws Exception {
		List<VendaPagamento> result = _getVendaPagamentos(emp, vd);
		for (int i = result.size()-1; i>=0; i--) {
			VendaPagamento vp = result.get(i);
			if (vp.isCreditoDebito()) {
				// A missing parameter leaves the stored value untouched, while a present but empty
				// one clears it.
				String aut = request.getParameter("pag_autorizacao"+vp.getPag());
				if (aut!=null) {
					vp.setAutorizacao(aut);
				}
				String nsu = request.getParameter("pag_nsu"+vp.getPag());
				if (nsu!=null) {
					vp.setNSU(nsu);
				}
				// Every credit/debit payment is saved even when neither parameter was sent; the
				// returned list still includes non-card payments.
				vp.update();
			}
		}
		return result;
	}

	/**
	 * Queues a VerificarStatusValidador request and returns the queued row immediately; the answer
	 * is applied later by processaRespostaStatusPagamento.
	 */
	@Cmd.Action
	public Integracao verificaStatusPagamento(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			, @Cmd.Param(name = "pag") int pag
			) throws Exception {
		VendaPagamento vp = _getVendaPagamentoExistente(emp, vd, pag);
		return consultaPagamentoEnviado(vp);
	}

	/**
	 * Loads the sale, the payment and the company's fiscal settings and delegates to the static
	 * enviarPagamento, which blocks for up to about 20 seconds.
	 */
	@Cmd.Action
	public Integracao enviarPagamento(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			, @Cmd.Param(name = "pag") int pag
			) throws Exception {
		Venda v = _getVendaExistente(emp, vd);
		VendaPagamento vp = _getVendaPagamentoExistente(emp, vd, pag);
		NFeEmpresa nfeEmpresa = _getNFeEmpresa(emp);
		return enviarPagamento(nfeEmpresa, v, vp);
	}

	/**
	 * Sends the fiscal answer of one card payment on demand and waits for the integrator's reply;
	 * NSU, authorization and an authorized NF are required before anything is queued.
	 */
	@Cmd.Action
	public Integracao enviarRespostaFiscal(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "vd") int vd
			, @Cmd.Param(name = "pag") int pag
			) throws Exception {
		VendaPagamento vp = _getVendaPagamentoExistente(emp, vd, pag);
		if (vp.getNsu().isEmpty()) {
			throw new ToInterfaceException("NSU vazio");
		}
		if (vp.getAutorizacao().isEmpty()) {
			throw new ToInterfaceException("Autorização vazia");
		}
		NFeEmpresa nfeEmpresa = _getNFeEmpresa(emp);
		NF n = _getVendaNFComUsuarioUF(emp, vd);
		if (n==null || !n.isAutorizada()) {
			throw new ToInterfaceException("NF não emitida/autorizada");
		}
		// reenviar is true, so a payment whose idExterno already carries a "-code" suffix is sent
		// again using the part before the dash.
		Integracao i = enviaRespostaFiscal(nfeEmpresa, n, vp, true);
		if (i==null) {
			throw new ToInterfaceException("Pagamento local ou sem IdFila");
		}
		// Looks every two seconds for the answer row that processa links to the queued request; an
		// answer with an error becomes a user-facing exception, otherwise it is returned.
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			// Answers are stored with this class's name as type, and processa sets their itg_id to
			// the request's class-and-key string, which is what this query matches.
			Integracao itgConfirmado = new Integracao().retrieveOne("select * from Integracao where emp=? and itg_tipo=? and itg_id=?", vp.getEmp(), CeCmd.class.getName(), i.getClassnameAndKey());
			if (itgConfirmado!=null) {
				if (!itgConfirmado.getErro().isEmpty()) {
					throw new ToInterfaceException(itgConfirmado.getErro());
				}
				return itgConfirmado;
			}
		}
		// After the wait, reloading the request tells whether the agent took it (processado) but
		// no answer came back, or whether it was never consumed.
		Integracao itgRetorno = i.retrieve();
		if (itgRetorno.isProcessado()) {
			throw new ToInterfaceException("Resposta fiscal enviada para o integrador, mas sem retorno");
		} else {
			throw new ToInterfaceException("Integrador não consumiu resposta fiscal");
		}
	}

	/**
	 * Receives one answer file from the local agent, stores it as an unprocessed row of this
	 * class's type and triggers asynchronous processing of that type for the company.
	 */
	@Cmd.Action
	public String upload(
			@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "_token", defaultValue = "") String token
			, @Cmd.Param(name = "itg_filename", defaultValue = "") String filename
			, @Cmd.Param(name = "itg_dados", defaultValue = "") String conteudo
			) throws SQLException, IOException {
		// Receiving anything clears the trouble flag that the trouble action sets to "S".
		ConfigCmd.setConfig(emp, Config.V.FISCAL_CE_TROUBLE_INTEGRADOR, "N");
		validaToken(emp, token);
		// Status replies whose Valor starts with 99 and carry one of these device-state texts are
		// acknowledged without being stored.
		if (conteudo.contains("<Valor>99") && (conteudo.contains("MFE em operação") || conteudo.contains("MFE não encontrado") || conteudo.contains("Erro desconhecido"))) {
			LOGGER.warn("PING");
			return "OK";
		}
		String tipo = CeCmd.class.getName();
		String id = "";
		// The id stays empty here; processa later fills it with the request the answer refers to.
		if (!conteudo.isEmpty()) {
			Integracao i = new Integracao();
			i.setEmp(emp).setTipo(tipo).setId(id).setFilename(filename);
			i.setDados(conteudo);
			i.insert();
		} else {
			LOGGER.warn("Nao incluiu mas vai processar");
		}
		// Processing is triggered even for empty content, so rows already waiting are handled
		// before the empty upload is reported as an error.
		processaIntegracaoAssincrono(emp, tipo);
		if (conteudo.isEmpty()) {
			LOGGER.warn("Conteudo vazio:"+conteudo);
			throw new ToInterfaceException("Conteudo vazio ["+emp+"-"+filename+"]");
		}
		return "OK";
	}

	/**
	 * Hands out pending rows through the inherited download, restricted to types matching "CE-%".
	 */
	@Cmd.Action
	public String download(@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="_token", defaultValue="") String token
			) throws Exception {
		return super.download(emp, "CE-%", token);
	}

	@Override
	@Cmd.Action
	public String downloadCommit(@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="itg") int itg
			, @Cmd.Param(name="_token", defaultValue="") String token
			) throws Exception {
		return super.downloadCommit(emp, itg, token);
	}

	/**
	 * Marks the integrator as in trouble for the company; the next upload resets the flag to "N".
	 */
	@Cmd.Action
	public String trouble(@Cmd.Param(name="emp") int emp) throws Exception {
		ConfigCmd.setConfig(emp, Config.V.FISCAL_CE_TROUBLE_INTEGRADOR, "S");
		return "OK";
	}

	/**
	 * Stores the agent's reported status as text in FISCAL_CE_STATUS_INTEGRADOR: one key=value
	 * line per request parameter other than _token and emp, repeated values joined by "|", and a
	 * final hora line with the server time. For a=1&b=x&b=y this yields "a=1", "b=x|y" and
	 * "hora=..." on three lines.
	 */
	@Cmd.Action
	public String status(@Cmd.Param(name = "emp") int emp
			, @Cmd.Param(name = "_token", defaultValue = "") String token
			) throws Exception {
		validaToken(emp, token);
		Map<String, String[]> map = request.getParameterMap();
		
		String s = "";
		String delim = "";
		// Line order follows the iteration order of the request's parameter map.
		for (Map.Entry<String, String[]> e: map.entrySet()) {
			String key = e.getKey();
			if (key.equalsIgnoreCase("_token") || key.equalsIgnoreCase("emp")) {
				continue;
			}
			String value = e.getValue()[0];
			if (e.getValue().length>0) {
				for (int i=1; i<e.getValue().length; i++) {
					value += ("|"+e.getValue()[i]);
				}
			}
			s += delim+key+"="+value;
			delim="\n";
		}
		// delim is still empty when no other parameter was sent, so the text is then just the hora
		// line.
		s += delim+"hora="+Datetime.nowYYYY_MM_DD_HH_MM_SS();
		
		ConfigCmd.setConfig(emp, Config.V.FISCAL_CE_STATUS_INTEGRADOR, s);
		return "OK";
	}

	/**
	 * Manual entry point: initializes the production instance and runs processa on one stored
	 * Integracao row chosen by its itg.
	 */
	public static void main(String[] args) throws Exception {
		Init.init(true, Init.INSTANCIA.PRODUCAO);
		Integracao i = new Integracao(51661).retrieve();
		new CeCmd().processa(i);

	}
	/**
	 * Manual entry point that pulls the base64 "dados" parameter out of a saved integrator XML and
	 * writes it decoded to a text file.
	 */
	public static void main3(String[] args) throws IOException, SAXException, ParserConfigurationException {
		String conteudo = FileUtil.loadTextFile("C:\\_\\O\\Desenv2\\cfe\\docs\\integrador\\HRecepcaoEvento-cancelamento.xml");
		if (conteudo.isEmpty()) {
			throw new ToInterfaceException("Conteúdo vazio");
		}
		XmlJson json = new XmlJson(conteudo);
		// Cuts from the dados parameter name, then past its next Valor tag, and stops at the first
		// closing tag, leaving only the base64 text.
		String xml = conteudo.substring(conteudo.indexOf("<Nome>dados</Nome>"));
		xml = xml.substring(xml.indexOf("<Valor>")+"<Valor>".length());
		byte[] bytes = FileUtil.fromBase64(xml.substring(0, xml.indexOf("</")));
		xml = new String(bytes);
		System.out.println(xml);
		FileUtil.saveTextFile("C:\\_\\O\\Desenv2\\cfe\\docs\\integrador\\UnutilizaNFCe.xml", xml);
	}
	/**
	 * Manual entry point that queues a ConsultarSAT request for one company.
	 */
	public static void main2(String[] args) throws Exception {
		Init.init(true, Init.INSTANCIA.PRODUCAO);
		consultaSAT(500);
	}
	/**
	 * Applies one stored answer: parses it, finds the request it names, links the two rows,
	 * dispatches on the request's type and finally saves both rows. The handlers only change
	 * fields on i and itgOrig in most paths, so the updates at the end are what persist them.
	 */
	@Override
	public Object processa(Integracao i) throws Exception {
		Object result = null;
		String conteudo = i.getDados();
		// An empty answer throws, leaving the row unprocessed.
		if (conteudo.isEmpty()) {
			throw new ToInterfaceException("Conteúdo vazio");
		}
		XmlJson json = new XmlJson(conteudo);
		LOGGER.debug(JsonPrettyfier.prettify(json));
		Json integrador = json.getSubJson("Integrador");
		if (integrador==null) {
			throw new ToInterfaceException("Tag 'Integrador' inexistente.");
		}
		// Identificador/Valor carries the itg that XmlIntegrador wrote into the request, so it is
		// the key of the original row; the company is taken from the answer row.
		String identificador = integrador.getString("Identificador", "Valor");
		Integracao itgOrig = new Integracao(Str.strToInt(identificador))
														.setEmp(i.getEmp()).retrieve();
		// A missing request is recorded as a processed failure and returned normally, so the
		// answer is not picked up again.
		if (itgOrig==null) {
			i.setErro("ITG não encontrado.\nidentificador:"+identificador);
			i.setProcessado(true).setSucesso(false);
			i.update();
			return i; // ITG não encontrado
		}
		// Linking the answer to the request is what the polling loops in enviarPagamento and
		// enviarRespostaFiscal look for; vd and pag are copied so the answer shows up in the
		// sale's queries.
		i.setId(itgOrig).setVd(itgOrig.getVd()).setPag(itgOrig.getPag());
		i.update();
		try {
			NF n = new NF();
			// Handlers that touch a document need an NF; a blank NF stands in when the request has
			// no sale or the sale has no NF.
			if (i.getVd()!=0) {
				n = _getVendaNFComUsuarioUF(i.getEmp(), i.getVd());
				if (n==null) {
					n = new NF();
				}
			}
			// Types without a case here (CE-NFCeConsulta, CE-ConsultaSessao, CE-MFeConsulta,
			// CE-SATConsulta, CE-MFeConsultaStatusOp) are only marked processed and the method
			// returns null.
			switch (itgOrig.getTipo()) {
			case "CE-VFPeEnvia":
				result = processaRespostaEnviaPagamento(i, itgOrig);
				break;
			case "CE-CFeConsulta":
				processaRespostaConsultaCFe(i, itgOrig, n);
				break;
			case "CE-NFCeInutiliza":
				result = processaRespostaInutilizaNFCe(i, itgOrig, n);
				break;
			case "CE-VFPeStatus":
				result = processaRespostaStatusPagamento(i, itgOrig);
				break;
			case "CE-NFCeCancela":
				result = processaRespostaCancelaNFCe(i, itgOrig, n);
				break;
			case "CE-NFCe":
				result = processaRespostaEmiteNFCe(i, itgOrig, n);
				break;
			case "CE-VFPeResposta":
				result = processaRespostaRespostaFiscalPagamento(i, itgOrig);
				break;
			case "CE-CFe":
				processaRespostaEmiteCFe(i, itgOrig, n);
				break;
			case "CE-CFeCanc":
				processaRespostaCancelaCFe(i, itgOrig, n);			
				break;
			}
			i.setProcessado(true);
			i.update();
			itgOrig.update();
			return result;
		} catch (Exception e) {
			// Rolls back whatever the handler wrote before rethrowing, so a failed answer leaves
			// NF and payment rows unchanged.
			DB.rollbackTransaction();
			throw e;
		}
	}

	/**
	 * Applies the answer to a CancelarUltimaVenda request: an integrator-level or MF-e error is
	 * copied onto both rows; a valid return marks the NF cancelled.
	 */
	private NF processaRespostaCancelaCFe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		// Integrator-level errors are checked first because getErroNoNivelIntegrador returns null
		// whenever a pipe-separated MF-e return exists, and only then may the MF-e level be
		// inspected.
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg).setSucesso(false);
			i.setErro(erro.msg).setSucesso(false);
			return n;
		}
		// Codes other than the valid ones without an error leave both rows without success and
		// nothing changed.
		if (retorno.isCodigoValido()) {
			String xml = retorno.getBase64();
			String dataHora = retorno.getDatahora();
			String chave = retorno.getChave();
			String valor = retorno.getValor();
			String urlQRCodeQueryString = retorno.getAssinaturaQR();
			LOGGER.debug("CHAVE:"+chave+"  valor:"+valor+"  dataHora:"+dataHora+"\n\n"+xml+"\n\n");
			
			// Must run before setVd(0) below, since the statement uses the NF's sale number to
			// free the sale's nf_nnf.
			n.execUpdate("update Venda set nf_nnf=null where emp=? and vd=? and nf_nnf=?", n.getEmp(), n.getVd(), n.getNnf());
			// The NF keeps the cancellation XML for preparaDanfeCFeCanc8 and is detached from its
			// sale, so the sale can be invoiced again.
			n.setCancelada(true).setCancelamentoRespostaXML(xml).setVd(0);
			n.update();
			i.setValor(Str.strToDouble(valor));
			i.setSucesso(true);
			itgOrig.setId(n);
			itgOrig.setSucesso(true);
		}
		return n;
	}

	/**
	 * Applies the answer to a RespostaFiscal request by appending the returned code to the
	 * payment's idExterno after a dash, which is the marker enviaRespostaFiscal uses to tell an
	 * answered payment.
	 */
	private VendaPagamento processaRespostaRespostaFiscalPagamento(Integracao i, Integracao itgOrig) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		// An empty retorno is stored as an error on both rows and no payment is touched.
		String resposta = retorno.getCodigoResposta();
		if (resposta.isEmpty()) {
			i.setErro("Nao veio resposta");
			itgOrig.setErro("Nao veio resposta:"+i.toJson());
			return null;
		}
		VendaPagamento vp = _getVendaPagamentoExistente(itgOrig.getEmp(), itgOrig.getVd(), itgOrig.getPag());
		String idExterno = vp.getIdExterno();
		// For idExterno "abc" and code "0" the result is "abc-0"; a second answer with the same
		// code leaves "abc-0" as it is.
		if (idExterno.contains("-")) {
			if (!idExterno.contains("-"+resposta)) {
				idExterno+="-"+resposta;
			}
		} else {
			idExterno+="-"+resposta;
		}
		vp.setIdExterno(idExterno);
		vp.update();
		itgOrig.setSucesso(true);
		i.setSucesso(true);
		return vp;
	}

	/**
	 * Applies the answer to an EnviarPagamento request: the returned IdPagamento becomes the
	 * payment's idExterno (the idFila used by later status and fiscal-answer requests).
	 */
	private VendaPagamento processaRespostaEnviaPagamento(Integracao i, Integracao itgOrig) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		String idPagamento = retorno.getIdPagamento();
		if (idPagamento.isEmpty()) {
			// Without an IdPagamento the error text joins Resposta/retorno and
			// IntegradorResposta/Valor, trimmed.
			String erro = retorno.getErroEnviarPagamento();
			i.setErro(erro);
			itgOrig.setErro(erro);
			return null; // ITG não tem pag
		}
		itgOrig.setSucesso(true);
		i.setSucesso(true);
		VendaPagamento vp = _getVendaPagamentoExistente(itgOrig.getEmp(), itgOrig.getVd(), itgOrig.getPag());
		vp.setIdExterno(idPagamento);
		vp.update();
		// The constructor starts its own thread, which keeps queuing status requests until the
		// payment gets an NSU or the attempts run out.
		new ConsultaPagamentoEnviadoRunnable(vp, 0);
		return vp;
	}

	/**
	 * Applies the answer to a VerificarStatusValidador request; a zero or unparsable
	 * ValorPagamento counts as no payment, and the CodigoAutorizacao text is then recorded as the
	 * error.
	 */
	private VendaPagamento processaRespostaStatusPagamento(Integracao i, Integracao itgOrig) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		String codigoAutorizacao = retorno.getCodigoAutorizacao();
		String nsu = retorno.getNSU();
		if (retorno.getValorPagamento()==0.0) {
			i.setErro(codigoAutorizacao);
			itgOrig.setErro(codigoAutorizacao);
			return null; // ITG não teve pag
		}
		VendaPagamento vp = _getVendaPagamentoExistente(itgOrig.getEmp(), itgOrig.getVd(), itgOrig.getPag());
		// The NSU comes from Resposta/CodigoPagamento.
		vp.setAutorizacao(codigoAutorizacao).setNSU(nsu);
		vp.update();
		itgOrig.setSucesso(true);
		i.setSucesso(true);
		return vp;
	}

	/**
	 * Applies the answer to an EnviarDadosVenda request: errors mark the NF rejected with the
	 * error code as CStat, valid codes register the CF-e on the NF and send fiscal answers for the
	 * sale's card payments.
	 */
	private NF processaRespostaEmiteCFe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg);
			n.setErro(erro.msg)
					.setConsultaRespostaCStat(erro.cod)
					.setConsultaRespostaXMotivo(erro.msg)
					.setRejeitada(true)
					;
			n.update();
			return n;
		}
		// Any other code throws, so processa rolls back and leaves the answer unprocessed.
		if (!retorno.isCodigoValido()) {
			throw new RuntimeException("Retorno inesperado:"+retorno.codigoRetornoMFE);
		}
		registraCFeNaNota(i, itgOrig, n, retorno);
		// reenviar true resends fiscal answers even for payments already answered.
		enviaRespostaFiscal(n, true);
		return n;
	}
	/**
	 * Applies the answer to a ConsultarNumeroSessao request sent by consultaCFe; unlike emission,
	 * an error only marks both rows failed and leaves the NF as it is.
	 */
	private NF processaRespostaConsultaCFe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg);
			i.setErro(erro.msg);
			itgOrig.setSucesso(false);
			i.setSucesso(false);
			return n;
		}
		if (!retorno.isCodigoValido()) {
			throw new RuntimeException("Retorno inesperado:"+retorno.codigoRetornoMFE);
		}
		registraCFeNaNota(i, itgOrig, n, retorno);
		// reenviar false skips payments whose idExterno already carries a response suffix.
		enviaRespostaFiscal(n, false);
		return n;
	}

	/**
	 * Copies the authorized CF-e onto the NF from the MF-e return tokens: decoded XML, receipt
	 * time, key, value and QR signature, then renumbers the NF to the series and number the device
	 * assigned.
	 */
	public void registraCFeNaNota(Integracao i, Integracao itgOrig, NF n, RetornoDoIntegrador retorno) throws ParseException, SQLException {
		// hrRecibo is set from token 7, the return's own timestamp, while hrEnvio below comes from
		// the emission date and time inside the XML.
		String xml = retorno.getBase64();
		String dataHora = retorno.getDatahora();
		String chave = retorno.getChave();
		String valor = retorno.getValor();
		String assinaturaQR = retorno.getAssinaturaQR();
		LOGGER.debug("CHAVE:"+chave+"  valor:"+valor+"  dataHora:"+dataHora+"\n\n"+xml+"\n\n");
//<dEmi>20210608</dEmi><hEmi>120012</hEmi>
		n.setHrRecibo(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dataHora));
		dataHora = xml.substring(xml.indexOf("<dEmi>")+"<dEmi>".length(), xml.indexOf("</dEmi>")) + xml.substring(xml.indexOf("<hEmi>")+"<hEmi>".length(), xml.indexOf("</hEmi>"));
		// Turns the 14 digits of dEmi followed by hEmi into "yyyy-MM-dd HH:mm:ss"; 20210505 and
		// 111810 give "2021-05-05 11:18:10".
		dataHora = dataHora.substring(0, 4)+"-"+dataHora.substring(4,6)+"-"+dataHora.substring(6, 8)+" "+
							 dataHora.substring(8,10)+":"+dataHora.substring(10, 12)+":"+dataHora.substring(12, 14);
		// The returned key carries a three-character prefix ("CFe", the same prefix cancelaCFe
		// adds back), so substring(3) keeps only the digits.
		n.setUrlConsulta(assinaturaQR).setChave(chave.substring(3)).setHrEnvio(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dataHora)).setDtContabil(n.getHrEnvio());
		i.setValor(Str.strToDouble(valor));
		int serie = n.getSerie();
		int nnf = n.getNnf();
		String s = xml.substring(xml.indexOf("<nserieSAT>")+"<nserieSAT>".length(), xml.indexOf("</nserieSAT>"));
		// The series is the last four characters of nserieSAT; the number is nCFe.
		int serieNova = Str.strToInt(Str.right(s, 4));
		String sNCFe = xml.substring(xml.indexOf("<nCFe>")+"<nCFe>".length(), xml.indexOf("</nCFe>"));
		int nnfNovo = Str.strToInt(sNCFe);;
		n.setXml(xml).setAutorizada(true)
			.setConsultaRespostaXMotivo(retorno.getMensagem())
			;
		// Accounting date is the emission date truncated by Datetime.trunc, replacing the value
		// set above.
		Date d = n.getHrEnvio();
		d = Datetime.trunc(d);
		n.setDtContabil(d);
		n.update();
		// While waiting for the answer the NF's number is the request's itg (set by transmiteCFe);
		// when the device's number differs, the key columns are rewritten with raw SQL on the old
		// key, the sale's nf_nnf follows, and clearChanged keeps a later update from writing the
		// stale key again.
		if (serieNova!=n.getSerie() || nnfNovo!=n.getNnf()) {
			n.execUpdate("update NF set nf_serie=?, nf_nnf=? where emp=? and nf_tipo=? and nf_ambiente=? and nf_serie=? and nf_nnf=?"
					, serieNova, nnfNovo, n.getEmp(), n.getTipo(), n.getAmbiente(), n.getSerie(), n.getNnf());
			n.execUpdate("update Venda set nf_nnf=? where emp=? and vd=? and nf_nnf=?"
					, nnfNovo, n.getEmp(), n.getVd(), n.getNnf());
			n.setSerie(serieNova).setNNF(nnfNovo).clearChanged();
		}
		itgOrig.setId(n);
		itgOrig.setSucesso(true);
		itgOrig.update();
		i.setSucesso(true);
		i.update();
	}

	/**
	 * Applies the answer to an NFC-e authorization request: the decoded payload must contain a
	 * retEnviNFe element, which NFCmd.processaRetornoDaTransmissao turns into the NF's status.
	 */
	private NF processaRespostaEmiteNFCe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		String identificador = retorno.getIdentificador();
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg);
			i.setErro(erro.msg);
			return n;
		}
		if (retorno.isCodigoValido()) {
			String xml = retorno.getBase64();
			if (!xml.contains("<retEnviNFe")) {
				throw new RuntimeException("<retEnviNFe> esperado: "+Str.left(xml, 400));
			}
			// Passes only the retEnviNFe element, from its opening tag through its closing tag.
			xml = xml.substring(xml.indexOf("<retEnviNFe"), xml.indexOf("</retEnviNFe>")+"</retEnviNFe>".length());
			try {
				n = NFCmd.processaRetornoDaTransmissao(n, null, xml);
				n.update();
				if (n.isAutorizada()) {
					itgOrig.setSucesso(true);
					i.setSucesso(true);
				} else if (!n.getConsultaRespostaXMotivo().isEmpty()) {
					i.setErro(n.getConsultaRespostaXMotivo());
					i.setSucesso(false);
					itgOrig.setErro(n.getConsultaRespostaXMotivo());
					itgOrig.setErro(n.getConsultaRespostaXMotivo());
				}
				itgOrig.update();
				i.update();
				enviaRespostaFiscal(n, true);
			} catch (Exception e) {
				itgOrig.setErro(e.getMessage());
				itgOrig.setSucesso(false);
				i.setErro(e.getMessage());
				i.setSucesso(false);
			}
		}
		return n;
	}

	/**
	 * Applies the answer to an NFC-e number-voiding request; the NF's environment, series and
	 * number identify the range passed to NFCmd.processaRetornoDeInutilizacao, and success is set
	 * only when the returned NF is inutilizada.
	 */
	private NF processaRespostaInutilizaNFCe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		String identificador = retorno.getIdentificador();
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg);
			i.setErro(erro.msg);
			return n;
		}
		if (retorno.isCodigoValido()) {
			String xml = retorno.getBase64();
			if (!xml.contains("<retInutNFe")) {
				throw new RuntimeException("<retInutNFe> esperado: "+Str.left(xml, 400));
			}
			// The retInutNFe element is cut out of the decoded payload, from its opening tag
			// through its closing tag.
			String xmlInut = xml.substring(xml.indexOf("<retInutNFe"), xml.indexOf("</retInutNFe>")+"</retInutNFe>".length());
			try {
				n = NFCmd.processaRetornoDeInutilizacao(i.getEmp(), null, xmlInut, AMBIENTE.fromValue(n.getAmbiente()), n.getSerie(), n.getNnf(), MODELO.NFCe);
				if (n.isInutilizada()) {
					itgOrig.setSucesso(true);
					i.setSucesso(true);
				}
			} catch (Exception e) {
				itgOrig.setErro(e.getMessage());
				i.setErro(e.getMessage());
			}
		}
		return n;
	}

	/**
	 * Applies the answer to an NFC-e cancellation event: the retEnvEvento element goes to
	 * NFCmd.processaRetornoCancelamentoNFe, and both rows succeed only when the NF comes back
	 * cancelled.
	 */
	private NF processaRespostaCancelaNFCe(Integracao i, Integracao itgOrig, NF n) throws Exception {
		RetornoDoIntegrador retorno = new RetornoDoIntegrador(i);
		String identificador = retorno.getIdentificador();
		RetornoDoIntegrador.Erro erro = retorno.getErroNoNivelIntegrador();
		if (erro==null) {
			erro = retorno.getErroNoNivelMFe();
		}
		if (erro!=null) {
			itgOrig.setErro(erro.msg).setSucesso(false);
			i.setErro(erro.msg).setSucesso(false);
			return n;
		}
		if (retorno.isCodigoValido()) {
			String xml = retorno.getBase64();
			if (!xml.contains("<retEnvEvento")) {
				throw new RuntimeException("<retEnvEvento> esperado: "+Str.left(xml, 400));
			}
			xml = xml.substring(xml.indexOf("<retEnvEvento"), xml.indexOf("</retEnvEvento>")+"</retEnvEvento>".length());
			try {
				// Processing failures become errors with success false on both rows instead of an
				// exception.
				n = NFCmd.processaRetornoCancelamentoNFe(0, n, null, xml);
				if (n.isCancelada()) {
					itgOrig.setSucesso(true);
					i.setSucesso(true);
				}
			} catch (Exception e) {
				itgOrig.setErro(e.getMessage()).setSucesso(false);
				i.setErro(e.getMessage()).setSucesso(false);
			}
		}
		return n;
	}

	/**
	 * Adds an explanatory error to a transmitted CF-e that is still pending, and after five
	 * minutes without an answer queues a session query and waits for it.
	 */
	public static NF carregaInformacoesCFe(NF n) throws SQLException {
		// Returns unchanged for documents that are not CF-e or that have no number yet.
		if (n.getNnf()==0 | !n.isCFe()) {
			return n;
		}
		// Documents already in a final state need no explanation.
		if (n.isAutorizada() || n.isRejeitada() || n.isCancelada()) {
			return n;
		}
		n.isTransmitida();
		if (n.isTransmitida()) {
			// Finds the sale's emission request, which tells whether the agent took it.
			String sql = "select * from Integracao i where i.itg_tipo='CE-CFe' "+
								 "   and i.emp=? and i.vd=?";
			Integracao i = new Integracao().retrieveOne(sql, n.getEmp(), n.getVd());
			if (i==null) {
				n.setErro("CF-e não transmitido. Erro de Integração");
			} else {
				if (i.isProcessado()) {
					// Processed more than five minutes ago: queue a ConsultarNumeroSessao and
					// poll; a final state reached during that wait is returned without an error.
					if (i.getHrProcessamento().before(Datetime.sumMinutes(new Date(), -5))) {
						n = consultaCFe(n);
						if (n.isAutorizada() || n.isRejeitada() || n.isCancelada()) {
							return n;
						}
						n.setErro("CF-e enviado para o Integrador mas ainda sem resposta. Uma consulta foi enviada. Se o erro persistir, cancele o CF-e.");
					} else {
						n.setErro("CF-e enviado para o Integrador mas ainda sem resposta. Aguarde alguns minutos.");
					}
				} else {
					// Not processed means the agent has not downloaded the request yet.
					n.setErro("CF-e não foi enviada para o Integrador. Verifique o agente Local.");
				}
			}
		}
		return n;
	}

	/**
	 * Queues a ConsultarNumeroSessao request for a pending CF-e and polls the NF for up to about
	 * 20 seconds.
	 */
	private static NF consultaCFe(NF n) throws SQLException {
		String codigoAtivacao = getMFeCodigoAtivacao(n);
		DB.startTransaction();
		String filename = "ConsultarNumeroSessao.xml";
		boolean H = n.isHomologacao();
		// The row is inserted before the XML is built because XmlIntegrador needs its itg for the
		// Identificador and numeroSessao.
		Integracao i = new Integracao();
		i.insert();
		// Until the answer arrives the NF's number holds the itg of its CE-CFe request (set by
		// transmiteCFe), so cNumeroDeSessao asks about the session that request used.
		String xml = new XmlIntegrador(i, "MF-e", "ConsultarNumeroSessao")
				.set("codigoDeAtivacao", codigoAtivacao)
				.set("cNumeroDeSessao", n.getNnf())
				.toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-CFeConsulta").setFilename(filename)
		   .setDados(xml).setValor(n.getVrTotal()).setId(n);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			// Reloads the NF by sale so state written by processa on another connection is seen;
			// stops on authorized or rejected.
			n = _getVendaNFComUsuarioUF(n.getEmp(), n.getVd());
			if (n.isAutorizada() || n.isRejeitada()) {
				break;
			}
		}
		return n;
	}

	/**
	 * Queues a CancelarUltimaVenda request for a CF-e and polls the request row itself, whose
	 * error or success processaRespostaCancelaCFe sets.
	 */
	public static NF cancelaCFe(NF n, String motivo) throws Exception {
		String codigoAtivacao = getMFeCodigoAtivacao(n);
		String filename = "CancelarUltimaVenda.xml";
		boolean H = n.isHomologacao();
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		// The cancellation document is mapped from the NF, serialized and embedded unescaped as
		// CDATA.
		CFeCanc canc = CFeMapper_0008.getCFeCanc(n);
		String xml = CFeUtil.objetoToXmlString(canc);
		xml = xml.trim();
		// The chave parameter puts back the "CFe" prefix that registraCFeNaNota removed.
		xml = new XmlIntegrador(i.getItg(), "MF-e", "CancelarUltimaVenda")
			 .set("codigoDeAtivacao", codigoAtivacao)
			 .set("chave", "CFe"+n.getChave())
			 .setCData("dadosCancelamento", xml) 
			 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-CFeCanc").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal());
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			i.retrieve();
			// An error recorded on the request becomes a user-facing exception; after the last
			// round the reloaded NF is returned whatever its state.
			if (!i.getErro().isEmpty()) {
				throw new ToInterfaceException(i.getErro());
			}
			if (i.isSucesso()) {
				break;
			}
		}
		return n.retrieve();
	}

	/**
	 * Queues an NFC-e number-voiding request for the range nnf0..nnf1 and waits up to about 20
	 * seconds for an error or an id on the request row.
	 */
	public static NF inutilizaNFCe(NF n,
			AMBIENTE amb,
			UF uf,
			String cnpj,
			String ano2digitos,
			int serie,
			int nnf0,
			int nnf1,
			MODELO mod) throws Exception {
		String filename = "EnviarInutilizacaoNFCe.xml";
		String metodo = "NfeInutilizacao2Soap12";
		// Homologation uses the method name with an "H" prefix.
		if (amb==AMBIENTE.Homologacao) {
			metodo = "HNfeInutilizacao2Soap12";
		}
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		// The voiding XML is wrapped in a SOAP envelope and sent base64-encoded in the dados
		// parameter.
		String comandoNFCe = NFeInutilizacao4.getXml(amb, uf, cnpj, ano2digitos, serie, nnf0, nnf1, mod);
		String soap = NFeXML.soap("NfeInutilizacao2", comandoNFCe, "4.00", "23");

		String xml = new XmlIntegrador(i, "NFCE", metodo)
				 .set("versaoDados", "4.00")
				 .set("cUf", "23") // CE
				 .setBase64("dados", soap)
				 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-NFCeInutiliza").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal()).setId(n);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			i.retrieve();
			if (!i.getErro().isEmpty() || !i.getId().isEmpty()) {
				break;
			}
		}
		// An error found on the last reload is thrown; otherwise the NF is reloaded and returned.
		if (!i.getErro().isEmpty()) {
			throw new ToInterfaceException(i.getErro());
		}
		return n.retrieve();
	}

	/**
	 * Queues an NFC-e cancellation event with the given protocol and reason and waits like
	 * inutilizaNFCe.
	 */
	public static NF cancelaNFCe(NF n, 
			AMBIENTE ambiente,
			UF uf,
			String cnpj,
			String nProt,
			String motivo) throws Exception {
		String filename = "RecepcaoEvento.xml";
		String metodo = "RecepcaoEvento";
		if (n.isHomologacao()) {
			metodo = "HRecepcaoEvento";
		}
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		String comandoNFCe = NFeCancelamento4.getXml(AMBIENTE.fromValue(n.getAmbiente()), uf, cnpj, n.getChave(), nProt, motivo);
		// The event is wrapped in a SOAP envelope with version 1.00; the request's versaoDados
		// parameter still says 4.00.
		String soap = NFeXML.soap("RecepcaoEvento", comandoNFCe, "1.00", "23");

		// Here cUf is sent as the letters CE and NumeroNFCe carries the access key base64-encoded.
		String xml = new XmlIntegrador(i, "NFCE", metodo)
				 .set("versaoDados", "4.00")
				 .set("cUf", "CE")
				 .setBase64("dados", soap)
				 .setBase64("NumeroNFCe", n.getChave())
				 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-NFCeCancela").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal());
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			i.retrieve();
			if (!i.getErro().isEmpty() || !i.getId().isEmpty()) {
				break;
			}
		}
		if (!i.getErro().isEmpty()) {
			throw new ToInterfaceException(i.getErro());
		}
		return n.retrieve();
	}

	/**
	 * Queues an EnviarDadosVenda request with the NF's CF-e XML, renumbers the NF to the request's
	 * itg and polls until the NF is authorized or rejected.
	 */
	public static NF transmiteCFe(NF n) throws SQLException {
		// A failed earlier attempt with a negative itg lets the new request reuse that number.
		Integracao itgAReutilizar = verificaIntegracaoAReutilizar(n);
		Integracao itgNegativo = null;
		if (itgAReutilizar!=null) {
			itgNegativo = new Integracao(-itgAReutilizar.getItg()).retrieve();
		}
		String codigoAtivacao = getMFeCodigoAtivacao(n);
		DB.startTransaction();
		String filename = "EnviarDadosVenda.xml";
		boolean H = n.isHomologacao();
		Integracao i = new Integracao();
		// The new row takes the reused itg, so that number is freed first: the old row is deleted
		// when a row with the opposite-sign itg exists, otherwise it is moved to the opposite sign
		// and rows whose itg_id pointed to it are rewritten with the "Integracao--" prefix plus
		// the old itg.
		if (itgAReutilizar!=null) {
			i.setItg(itgAReutilizar.getItg());
			if (itgNegativo!=null) {
				itgAReutilizar.delete();
			} else {
				itgAReutilizar.execUpdate("update Integracao set itg=? where itg=?", -itgAReutilizar.getItg(), itgAReutilizar.getItg());
				itgAReutilizar.execUpdate("update Integracao set itg_id=? where emp=? and vd=? and itg_id=?", "Integracao--"+itgAReutilizar.getItg(), itgAReutilizar.getEmp(), itgAReutilizar.getVd(), itgAReutilizar.getClassnameAndKey());
			}
		}
		i.insert();
		String xml = new XmlIntegrador(i, "MF-e", "EnviarDadosVenda")
				 .set("codigoDeAtivacao", codigoAtivacao)
				 .setCData("dadosVenda", n.getXml())
				 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-CFe").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal()).setId(n);
		i.update();
		n.setTransmitida(true);
		n.update();
		// The NF's number becomes the request's itg, which is also the numeroSessao in the XML;
		// nnf is part of the key, so it changes through raw SQL and clearChanged stops the object
		// from writing the old value. registraCFeNaNota swaps in the device's real number later.
		n.execUpdate("update NF set nf_nnf=? where emp=? and nf_tipo=? and nf_ambiente=? and nf_serie=? and nf_nnf=?"
				, i.getItg(), n.getEmp(), n.getTipo(), n.getAmbiente(), n.getSerie(), n.getNnf());
		n.setNNF(i.getItg()).clearChanged();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			n = _getVendaNFComUsuarioUF(n.getEmp(), n.getVd());
			if (n.isAutorizada() || n.isRejeitada()) {
				break;
			}
		}
		return n;
	}

	/**
	 * Chooses the homologation or production activation code from the NF's environment.
	 */
	private static String getMFeCodigoAtivacao(NF n) throws SQLException {
		return getMFeCodigoAtivacao(n.getEmp(), n.isHomologacao());
	}

	private static String getMFeCodigoAtivacao(int emp, boolean homologacao) throws SQLException {
		String codigoAtivacao;
		if (homologacao) {
			codigoAtivacao = ConfigCmd.getStringConfig(emp, Config.V.FISCAL_MFe_HOMOLOGACAO_CODIGO_ATIVACAO);
		} else {
			codigoAtivacao = ConfigCmd.getStringConfig(emp, Config.V.FISCAL_MFe_CODIGO_ATIVACAO);
		}
		// An unset code is reported to the user instead of being sent empty.
		if (codigoAtivacao.isEmpty()) {
			throw new ToInterfaceException("Código de Ativação não configurado");
		}
		return codigoAtivacao;
	}
	/**
	 * Environment comes from the company's fiscal settings; an unset code is returned as an empty
	 * string.
	 */
	private static String getMFeCodigoAtivacao(int emp) throws SQLException {
		NFeEmpresa e = _getNFeEmpresa(emp);
		String codigoAtivacao;
		if (e.isHomologacao()) {
			codigoAtivacao = ConfigCmd.getStringConfig(emp, Config.V.FISCAL_MFe_HOMOLOGACAO_CODIGO_ATIVACAO);
		} else {
			codigoAtivacao = ConfigCmd.getStringConfig(emp, Config.V.FISCAL_MFe_CODIGO_ATIVACAO);
		}
		return codigoAtivacao;
	}
	/**
	 * Queues a ConsultarNumeroSessao about an earlier request's session; the session number is
	 * that request's itg padded to six characters.
	 */
	private static Integracao consultaSessao(Integracao itgOrig) throws SQLException {
		String codigoAtivacao = getMFeCodigoAtivacao(itgOrig.getEmp(), false); // somente de PRODUCAO
		String filename = "ConsultarNumeroSessao.xml";
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		// Str.right keeps the last six characters of the zero-prefixed number, so itg 4521 becomes
		// 004521.
		String xml = new XmlIntegrador(i, "MF-e", "ConsultarNumeroSessao")
				.set("codigoDeAtivacao", codigoAtivacao)
				.set("cNumeroDeSessao", Str.right("0000000"+itgOrig.getItg(), 6))
				.toXml();
		i.setEmp(itgOrig.getEmp()).setId(itgOrig).setVd(itgOrig.getVd()).setTipo("CE-ConsultaSessao").setFilename(filename)
		   .setDados(xml).setValor(itgOrig.getValor());
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		return i;
	}
	/**
	 * Queues a parameterless ConsultarMFe request; with no constructor parameters XmlIntegrador
	 * still adds numeroSessao.
	 */
	public static Integracao consultaMFe(int emp) throws SQLException {
		String filename = "ConsultarMFe.xml";
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		String xml = new XmlIntegrador(i, "MF-e", "ConsultarMFe").toXml();
		i.setEmp(emp).setTipo("CE-MFeConsulta").setFilename(filename)
		   .setDados(xml);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		return i;
	}
	/**
	 * Queues a ConsultarSAT request the same way; processa has no case for its answer.
	 */
	public static Integracao consultaSAT(int emp) throws SQLException {
		String filename = "ConsultarSAT.xml";
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		String xml = new XmlIntegrador(i, "MF-e", "ConsultarSAT").toXml();
		i.setEmp(emp).setTipo("CE-SATConsulta").setFilename(filename)
 		   .setDados(xml);
 		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		return i;
	}

	/**
	 * Queues a ConsultarStatusOperacionalMFE request with the activation code of the company's
	 * current environment.
	 */
	public static Integracao consultaStatusOperacionalMFE(int emp) throws SQLException {
		String codigoAtivacao = getMFeCodigoAtivacao(emp); // producao ou homologacao
		String filename = "ConsultarStatusOperacionalMFE.xml";
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		String xml = new XmlIntegrador(i.getItg(), "MF-e", "ConsultarStatusOperacionalMFE")
			 .set("codigoDeAtivacao", codigoAtivacao)
			 .toXml();
		i.setEmp(emp).setTipo("CE-MFeConsultaStatusOp").setFilename(filename)
		   .setDados(xml);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		return i;
	}

	/**
	 * Queues an NFC-e authorization with the NF's XML in a SOAP envelope, marks the NF transmitted
	 * in the same transaction and polls until it is authorized or rejected.
	 */
	public static NF transmiteNFCe(NF n) throws SQLException {
		DB.startTransaction();
		String filename = "EnviarVendaNFCe.xml";
		String metodo = "NfeAutorizacaoLote12";
		if (n.isHomologacao()) {
			metodo = "HNfeAutorizacaoLote12";
		}
		Integracao i = new Integracao();
		i.insert();
		String soap = NFeXML.soap("NfeAutorizacao", n.getXml(), "4.00", "23");
		// DataHoraNFCeGerado keeps only the digits of the send time, so 2021-05-05 11:18:10
		// becomes 20210505111810; ValorNFCe has two decimals.
		String xml = new XmlIntegrador(i, "NFCE", metodo)
				 .set("versaoDados", "4.00")
				 .set("cUf", "23") // CE
				 .setBase64("dados", soap) // autorizacao
				 .set("NumeroNFCe", n.getChave())
				 .set("DataHoraNFCeGerado", Str.onlyDigits(Datetime.toStr_YYYY_MM_DD_HH_MM_SS(n.getHrEnvio())))
				 .set("ValorNFCe", Str.doubleToStr2decimais(n.getVrTotal()))
				 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-NFCe").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal()).setId(n);
		i.update();
		n.setTransmitida(true);
		n.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			n = _getVendaNFComUsuarioUF(n.getEmp(), n.getVd());
			if (n.isAutorizada() || n.isRejeitada()) {
				break;
			}
		}
		return n;
	}

	/**
	 * Queues a situation query for the NF's access key and polls the NF; processa has no case for
	 * CE-NFCeConsulta, so its answer is only marked processed.
	 */
	public static NF consultaNFCe(NF n) throws SQLException {
		String filename = "EnviarConsultaNFCe.xml";
		String metodo = "NfeConsulta2Soap12";
		if (n.isHomologacao()) {
			metodo = "HNfeConsulta2Soap12";
		}
		DB.startTransaction();
		Integracao i = new Integracao();
		i.insert();
		String comandoNFCe = NFeXML.consSitNFe(n.getAmbiente(), n.getChave());
		String soap = NFeXML.soap("NfeConsulta2", comandoNFCe, "4.00", "23");
		String xml = new XmlIntegrador(i, "NFCE", metodo)
				 .set("versaoDados", "4.00")
				 .set("cUf", "23") // CE
				 .setBase64("dados", soap)
				 .toXml();
		i.setEmp(n.getEmp()).setVd(n.getVd()).setTipo("CE-NFCeConsulta").setFilename(filename)
		 .setDados(xml).setValor(n.getVrTotal());
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			n = _getVendaNFComUsuarioUF(n.getEmp(), n.getVd());
			if (n.isAutorizada() || n.isRejeitada()) {
				break;
			}
		}
		return n;
	}

	/**
	 * Sends the sale's payments one by one; each call waits up to about 20 seconds and throws on
	 * failure, which stops the remaining ones.
	 */
	@Deprecated
	public static void enviaPagamentos(NFeEmpresa nfeEmpresa, Venda v, NF n) throws Exception {
		List<VendaPagamento> list = _getVendaPagamentos(n.getEmp(), n.getVd());
		for (VendaPagamento vp: list) {
			enviarPagamento(nfeEmpresa, v, vp);
		}
	}

	/**
	 * Queues a fiscal answer for each credit/debit payment of the NF's sale; non-card payments are
	 * skipped.
	 */
	private void enviaRespostaFiscal(NF n, boolean reenviar) throws Exception {
		NFeEmpresa nfeEmpresa = _getNFeEmpresa(n.getEmp());
		List<VendaPagamento> list = _getVendaPagamentos(n.getEmp(), n.getVd());
		for (VendaPagamento vp: list) {
			if (vp.isCreditoDebito()) {
				enviaRespostaFiscal(nfeEmpresa, n, vp, reenviar);
			}
		}
	}

	/**
	 * Builds and queues a RespostaFiscal telling the VFP-e which document settled the payment, or
	 * returns null when there is nothing to answer; the caller does not wait here.
	 */
	private Integracao enviaRespostaFiscal(NFeEmpresa nfeEmpresa, NF n, VendaPagamento vp, boolean reenviar) throws Exception {
		String cnpj;
		boolean homologacao = n.isHomologacao();
		String chaveAcessoValidador = getVFPeChaveAcesso(vp.getEmp(), homologacao);
		String idFila = vp.getIdExterno();
		// Payments whose idExterno contains "Local" have no queue id to answer.
		if (idFila.contains("Local")) {
			return null;
		}
		// A dash marks a payment already answered (processaRespostaRespostaFiscalPagamento appends
		// "-code"); resending strips it, so "abc-0" goes out as "abc".
		if (idFila.indexOf('-')!=-1) {
			if (!reenviar) {
				return null; // já foi enviado
			}
			idFila = idFila.substring(0, idFila.indexOf('-'));
		}
		if (idFila.isEmpty()) {
			return null;
		}
		// Homologation sends a configured CNPJ instead of the company's own.
		if (homologacao) {
			cnpj = ConfigCmd.getStringConfig(nfeEmpresa.getEmp(), Config.V.FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ);
		} else {
			cnpj = nfeEmpresa.getCNPJ();
		}
		DB.startTransaction();
		String filename = "RespostaFiscal.xml";
		Integracao i = new Integracao();
		i.insert();

		// The receipt text is built before the transaction's XML and travels as the
		// ImpressaoFiscal parameter.
		String slip = getSlip(n);
		String xml = new XmlIntegrador(i, "VFP-e", "RespostaFiscal")
			 .setConstrutor("chaveAcessoValidador", chaveAcessoValidador)
			 .set("idFila", idFila)
			 .set("ChaveAcesso", n.getChave())
			 .set("Nsu", vp.getNsu())
			 .set("NumerodeAprovacao", vp.getAutorizacao())
			 .set("Bandeira", vp.getString("fpg_nfcbandeira"))
			 .set("Adquirente", vp.getString("fpg_vfpeadiquirente"))
			 .set("Cnpj", cnpj).
			  set("ImpressaoFiscal", slip) // cupom
			 .set("NumeroDocumento", n.getNnf())
			 .toXml();
		i.setEmp(vp.getEmp()).setVd(vp.getVd()).setPag(vp.getPag())
		 .setTipo("CE-VFPeResposta").setFilename(filename)
		 .setDados(xml).setValor(vp.getValor()).setId(vp);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		return i;
	}

	/**
	 * Chooses the CF-e or NF-e layout by checking whether the stored XML contains a CFe element.
	 */
	public static String getSlip(NF n) throws Exception {
		String xml = n.getXml();
		if (xml.contains("<CFe")) {
			return getSlip(CFeUtil.xmlToCFe(xml));
		} else {
			return getSlip(NFeUtil.xmlToNFe400(xml));
			
		}
	}

	/**
	 * NF-e documents get an empty receipt text.
	 */
	private static String getSlip(TNFe cfe) {
		return "";
	}

	/**
	 * Renders the CF-e as plain receipt text: issuer and address, extract number, consumer, one
	 * line per item with tax and discount, totals, payments, device series, emission time, grouped
	 * key and QR string.
	 */
	public static String getSlip(CFe cfe) throws Exception {
		StringBuffer result = new StringBuffer();
		CFe.InfCFe infCFe = cfe.getInfCFe();
		String chave = Str.onlyDigits(infCFe.getId());
		Ide ide = infCFe.getIde();
		Emit emit = infCFe.getEmit();
		Dest dest = infCFe.getDest();
		List<Det> det = infCFe.getDet();
		Pgto pag = infCFe.getPgto();
		Total.ICMSTot total = infCFe.getTotal().getICMSTot();
		double vNF = Str.strToDouble(infCFe.getTotal().getVCFe());
		double vTributos = Str.strToDouble(infCFe.getTotal().getVCFeLei12741());
		InfAdic infAdic = infCFe.getInfAdic();
		EnderEmit en = emit.getEnderEmit();
		// end1 joins street, number and complement, e.g. "Rua A, 10 - Sala 2"; end2 joins
		// district, city and CEP, e.g. "Centro - Cidade - 60000000"; empty or null parts are left
		// out with their separator.
		String end1 = en.getXLgr();
		if (en.getNro()!=null && !en.getNro().isEmpty()) {
			end1+=", "+en.getNro();
		}
		if (en.getXCpl()!=null && !en.getXCpl().isEmpty()) {
			end1+=" - "+en.getXCpl();
		}
		String end2 = en.getXMun();
		if (en.getXBairro()!=null && !en.getXBairro().isEmpty()) {
			end2=en.getXBairro()+" - "+end2;
		}
		if (en.getCEP()!=null && !en.getCEP().isEmpty()) {
			end2+=" - "+en.getCEP();
		}
		String icmsInfo;
		if (infAdic!=null && infAdic.getInfCpl()!=null) {
			icmsInfo = infAdic.getInfCpl();
		} else {
			icmsInfo = "";
		}
		// Compares the document's tpAmb with the homologation code to decide whether the TESTE
		// banner is printed.
		boolean ehHomologacao = ide.getTpAmb().equals(AMBIENTE.Homologacao.tpAmb());
		// The consumer is "CPF:" or "CNPJ:" (CPF preferred) followed by " - " and the name when
		// present; a non-empty value starts on a new line, an empty one becomes NÃO IDENTIFICADO.
		String consumidor = "";
		if (dest!=null) {
			consumidor = "";
			String s = "";
			if (dest.getCPF()!=null && !dest.getCPF().isEmpty()) {
				consumidor += "CPF:"+dest.getCPF();
				s = " - ";
			} else if (dest.getCNPJ()!=null && !dest.getCNPJ().isEmpty()) {
				consumidor += "CNPJ:"+dest.getCNPJ();
				s = " - ";
			}
			if (dest.getXNome()!=null && !dest.getXNome().isEmpty()) {
				consumidor += s+dest.getXNome();
			}
		}
		if (consumidor.isEmpty()) {
			consumidor = "NÃO IDENTIFICADO";
		} else {
			consumidor = "\n"+consumidor;
		}

		String dhEmi = ide.getDEmi()+ide.getHEmi();
		String cnpj = dest.getCNPJ();
		String cpf = dest.getCPF();
		String assinaturaQRCODE = ide.getAssinaturaQRCODE();
		String s= "\n";
		// The QR string is derived from the key, emission date and time, total, consumer document
		// and the QR signature.
		String urlQRCodeQueryString = CFeUtil.getQRString(chave, dhEmi, vNF, cnpj, cpf, assinaturaQRCODE);
		// dEmi 20210608 and hEmi 120012 print as "08/06/2021 12:00".
		String dhEmi1 = ide.getDEmi().substring(6)+'/'+ide.getDEmi().substring(4, 6)+'/'+ide.getDEmi().substring(0, 4)+
										" "+ide.getHEmi().substring(0, 2)+":"+ide.getHEmi().substring(2, 4);
		result.append(s);
		result.append(emit.getXFant());
		result.append(s);
		result.append(emit.getXNome());
		result.append("\n\n");
		result.append(end1);
		result.append(s);
		result.append(end2);
		result.append("\n\n");
		result.append("\nCNPJ:");
		result.append(NFeUtil.formatCNPJ(emit.getCNPJ()));
		result.append("\nIE:");
		result.append(emit.getIE());
		result.append("\n-----------------------------------");
		result.append("\nExtrato: ");
		result.append(ide.getNCFe());
		result.append("\nCUPOM FISCAL ELETRÔNICO - SAT");
		if (ehHomologacao) {
			result.append("\n\nTESTE\n");
		}
		result.append("\nConsumidor:");
		result.append(consumidor);
		result.append("\n\n# | COD | Descrição | Qtde | Vl Unit | (Vl Tr)* | Vl Item");
		double desconto = 0.0;
		double vNFexato = 0.0; 
		for (Det d: det) {
			Prod p = d.getProd();
			vTributos += Str.strToDouble(d.getImposto().getVItem12741());
			result.append(s);
			result.append(d.getNItem());
			result.append(" | ");
			result.append(p.getCProd());
			result.append(" | ");
			result.append(p.getXProd());
			result.append(" | ");
			result.append(Str.doubleNoDecimalsIf0(Str.strToDouble(p.getQCom())));
			result.append(" ");
			result.append(p.getUCom());
			result.append(" | ");
			result.append(Str.money("", p.getVUnCom()));
			result.append(" | ");
			result.append(Str.money("", d.getImposto().getVItem12741()));
			result.append(" | ");
			result.append(Str.money("", p.getVProd()));
			// Item discounts get their own indented line only when greater than zero.
			if (Str.strToDouble(p.getVDesc())>0) {
				result.append("\n   desconto sobre item: -");
				result.append(Str.money("", p.getVDesc()));
				desconto+=Str.strToDouble(p.getVDesc());
			}
		}
		// The gross-items and discount lines appear only when the total discount is not zero.
		if (Str.strToDouble(total.getVDesc())!=0) {
			result.append("\nTotal bruto de itens:");
			result.append(Str.money("", total.getVProd()));
			result.append("\nTotal de descontos/acréscimos sobre itens: -");
			result.append(Str.money("", total.getVDesc()));
		}
		result.append("\nTOTAL:");
		result.append(Str.money("", vNF));
		result.append("\n-----------------------------------");
		result.append("\nPagamentos");
		// Each payment line shows the description NFeUtil.getFormaPag gives for the payment code
		// and its value.
		for (MP p: pag.getMP()) {
			result.append(s);
			result.append(NFeUtil.getFormaPag(p.getCMP()));
			result.append(": ");
			result.append(Str.money("", p.getVMP()));
		}
		result.append("\n\nICMS a ser recolhido conforme LC 123/2006 - Simples Nacional");
		result.append("\n-----------------------------------");
		result.append("\n\nSAT número: ");
		result.append(ide.getNserieSAT());
		result.append(s);
		result.append(dhEmi1);
		result.append(s);
		result.append(NFeUtil.chAcesso4(chave));
		result.append("\n\n");
		result.append(urlQRCodeQueryString);
		return result.toString();
	}
	/**
	 * Queues a VerificarStatusValidador for a payment's queue id; the answer is applied by
	 * processaRespostaStatusPagamento, and the caller polls if needed.
	 */
	private static Integracao consultaPagamentoEnviado(VendaPagamento vp) throws SQLException {
		String cnpj;
		NFeEmpresa nfeEmpresa = _getNFeEmpresa(vp.getEmp());
		boolean homologacao = nfeEmpresa.isHomologacao();
		String chaveAcessoValidador = getVFPeChaveAcesso(vp.getEmp(), homologacao);
		String idFila = vp.getIdExterno();
		// Without the id returned by EnviarPagamento there is no queue to ask about.
		if (idFila.isEmpty()) {
			throw new ToInterfaceException("IdFila vazio");
		}
		if (homologacao) {
			cnpj = ConfigCmd.getStringConfig(nfeEmpresa.getEmp(), Config.V.FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ);
		} else {
			cnpj = nfeEmpresa.getCNPJ();
		}
		DB.startTransaction();
		String filename = "VerificarStatusValidador.xml";
		Integracao i = new Integracao();
		i.insert();
		String xml = new XmlIntegrador(i, "VFP-e", "VerificarStatusValidador")
			 .setConstrutor("chaveAcessoValidador", chaveAcessoValidador)
			 .set("idFila", idFila)
			 .set("CNPJ", cnpj)
			 .toXml();
		i.setEmp(vp.getEmp()).setVd(vp.getVd()).setPag(vp.getPag())
		 .setTipo("CE-VFPeStatus").setFilename(filename)
		 .setDados(xml).setValor(vp.getValor()).setId(vp);
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(Math.random()*-100);
		return i;
	}

	/**
	 * Queues an EnviarPagamento for one payment, records the request on the payment and waits up
	 * to about 20 seconds for the integrator's answer; an answer with an error, or none, becomes a
	 * user-facing exception.
	 */
	public static Integracao enviarPagamento(NFeEmpresa nfeEmpresa, Venda v, VendaPagamento vp) throws Exception {
		// Reloads the payment so the joined columns read below (pos_serial, fpg_vfpeadiquirente)
		// are present.
		vp = _getVendaPagamento(vp.getEmp(), vp.getVd(), vp.getPag());
		boolean homologacao = nfeEmpresa.isHomologacao();
		String chaveAcessoValidador = getVFPeChaveAcesso(vp.getEmp(), homologacao);
		String serialPos = vp.getString("pos_serial");
		String chaveRequisicao;
		if (homologacao) {
			chaveRequisicao = getVFPeChaveRequisicaoHomologacao(vp.getEmp());
		} else {
			// In production the request key is a name-based UUID of the company CNPJ plus the
			// acquirer, so the same pair always produces the same key.
			byte[] bytes = (nfeEmpresa.getCNPJ()+vp.get("fpg_vfpeadiquirente")).getBytes("UTF-8");
			UUID uuid = UUID.nameUUIDFromBytes(bytes);
			chaveRequisicao = uuid.toString();
		}
		String cnpj;
		if (homologacao) {
			cnpj = ConfigCmd.getStringConfig(nfeEmpresa.getEmp(), Config.V.FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ);
		} else {
			cnpj = nfeEmpresa.getCNPJ();
		}
		DB.startTransaction();
		String filename = "EnviarPagamento.xml";
		Integracao i = new Integracao();
		i.insert();
		// Sale totals use a comma as decimal separator, so 123.5 becomes "123,50"; multiple
		// payments are flagged whenever this payment's value differs from the sale's payment
		// total.
		String xml = new XmlIntegrador(i, "VFP-e", "EnviarPagamento")
			 .setConstrutor("chaveAcessoValidador", chaveAcessoValidador)
			 .set("ChaveRequisicao", chaveRequisicao)
			 .set("Estabelecimento", 1)
			 .set("SerialPos", serialPos)
			 .set("Cnpj", cnpj)
			 .set("IcmsBase", Str.doubleToStr2decimais(v.getVrPagamentos()).replace('.', ','))
			 .set("ValorTotalVenda", Str.doubleToStr2decimais(v.getVrPagamentos()).replace('.', ','))
			 .set("HabilitarMultiplosPagamentos", v.getVrPagamentos()!=vp.getValor()) // true quando for pagamento multiplo
			 .set("HabilitarControleAntiFraude", false)
			 .set("CodigoMoeda", "BRL")
			 .set("EmitirCupomNFCE", "false")
			 .set("OrigemPagamento", ""+vp.getVd()+Str.str0(vp.getPag(),2))
			 .toXml();
		i.setEmp(vp.getEmp()).setVd(vp.getVd()).setPag(vp.getPag())
		 .setTipo("CE-VFPeEnvia").setFilename(filename)
		 .setDados(xml).setValor(vp.getValor()).setId(vp);
		// The payment keeps the itg of its latest request.
		vp.setItg(i.getItg()).update();
		i.update();
		DB.commitTransactionIfStartedInThisMethod();
		LogCmd.ultimoLog =(int)(-100*Math.random());
		// Same confirmation wait as enviarRespostaFiscal, matching the answer row by the request's
		// class-and-key.
		for (int j=0; j<LOOP_ESPERA_2S; j++) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				//
			}
			Integracao itgConfirmado = new Integracao().retrieveOne("select * from Integracao where emp=? and itg_tipo=? and itg_id=?", vp.getEmp(), CeCmd.class.getName(), i.getClassnameAndKey());
			if (itgConfirmado!=null) {
				if (!itgConfirmado.getErro().isEmpty()) {
					throw new ToInterfaceException(itgConfirmado.getErro());
				}
				return itgConfirmado;
			}
		}
		Integracao itgRetorno = i.retrieve();
		if (itgRetorno.isProcessado()) {
			throw new ToInterfaceException("Autorização de pagamento enviada para o integrador, mas sem retorno");
		} else {
			throw new ToInterfaceException("Integrador não consumiu autorização de pagamento");
		}
	}

	/**
	 * Homologation request key comes from configuration and must be set.
	 */
	private static String getVFPeChaveRequisicaoHomologacao(int emp) throws SQLException {
		Config.V v = Config.V.FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_REQUISICAO;
		String result = ConfigCmd.getStringConfig(emp, v);
		if (result.isEmpty()) {
			throw new ToInterfaceException("Não configurado: "+v.desc());
		}
		return result;
	}
	/**
	 * Picks the validator access key for the environment; an unset key is reported with the
	 * setting's description.
	 */
	private static String getVFPeChaveAcesso(int emp, boolean homologacao) throws SQLException {
		Config.V v;
		if (homologacao) {
			v = Config.V.FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_ACESSO;
		} else {
			v = Config.V.FISCAL_CE_VFPe_CHAVE_ACESSO;
		}
		String result = ConfigCmd.getStringConfig(emp, v);
		if (result.isEmpty()) {
			throw new ToInterfaceException("Não configurado: "+v.desc());
		}
		return result;
	}

	/**
	 * Unmarshals the NF's stored XML into a CFe object through JAXB for rendering.
	 */
	public static Object preparaDanfeCFe8(NF n) {
		String xml = n.getXml();
		StringReader reader = new StringReader(xml);
		CFe cfe = JAXB.unmarshal(reader, CFe.class);
		Object objeto = cfe;
		return objeto;
	}

	/**
	 * Only a cancelled NF has a cancellation XML; otherwise null is returned.
	 */
	public static Object preparaDanfeCFeCanc8(NF n) {
		Object objeto = null;
		if (n.isCancelada()) {
			String xml = n.getCancelamentoRespostaXml();
			StringReader reader = new StringReader(xml);
			CFeCanc cfeCanc = JAXB.unmarshal(reader, CFeCanc.class);
			objeto = cfeCanc;
		}
		return objeto;
	}

	// integração CE-CFe da venda com itg negativo e sem sucesso, para reaproveitar o número
	public static Integracao verificaIntegracaoAReutilizar(NF n) throws SQLException {
		// Ordering by itg descending returns the highest CE-CFe request of the sale; if even that
		// one is negative, the sale has no positive emission request, and it is reused only when
		// it did not succeed.
		String sql = "select i0.*, i1.itg_dados as itg_dados1, i1.itg_hrinclusao as itg_hrinclusao1 from Integracao i0 "+
							" left join Integracao i1 on i1.emp=i0.emp and i1.vd=i0.vd and i1.itg_id=concat('Integracao-', i0.itg)"+
							" where i0.emp=? and i0.vd=? and i0.itg_tipo=? order by Itg desc";
		Integracao i = new Integracao().retrieveOne(sql, n.getEmp(), n.getVd(), "CE-CFe");
		if (i!=null && i.getItg()<0 && !i.isSucesso()) {
			return i;
		}
		return null;
	}

	/**
	 * Background follow-up after a successful EnviarPagamento: queues status requests with growing
	 * pauses until the payment has an NSU, disappears, or the attempts run out.
	 */
	public static class ConsultaPagamentoEnviadoRunnable implements Runnable {
		/**
		 * Pause in seconds before the next attempt, indexed by attempt number; the ten entries add
		 * up to 250 seconds.
		 */
		static int [] segundos = {10,10,10,10,10,20,30,40,50,60};
		private VendaPagamento vp;
		private int tentativa; // 10 tentativas
		
		/**
		 * Starting the thread inside the constructor means creating the object is enough to launch
		 * the attempt.
		 */
		public ConsultaPagamentoEnviadoRunnable(VendaPagamento vp, int tentativa) {
			this.vp = vp;
			this.tentativa = tentativa;
			new Thread(this).start();
		}

		@Override
		public void run() {
			try {
				// Reloading before each step lets an NSU typed by hand or set by an earlier status
				// answer stop the chain.
				vp = vp.retrieve();
				if (vp==null || !vp.getNsu().isEmpty()) {
					return;
				}
				Integracao i = consultaPagamentoEnviado(vp);
				// A four-second pause gives the agent time to answer before the status request is
				// checked.
				Thread.sleep(4000);
				i = i.retrieve();
				if (i.isSucesso()) {
					return; // não demorou nada
				}
				vp = vp.retrieve();
				if (vp==null || !vp.getNsu().isEmpty()) {
					return;
				}
				// Attempt numbers run 0 through 10, each sending one status request; attempt 10
				// returns before pausing, so segundos is indexed only 0..9.
				if (tentativa>=10) {
					return; // encerra depois de 10 tentativas
				}
				Thread.sleep(segundos[tentativa]*1000);
				vp = vp.retrieve();
				if (vp==null || !vp.getNsu().isEmpty()) {
					return;
				}
				// The next attempt runs on a new thread while this one ends.
				new ConsultaPagamentoEnviadoRunnable(vp, tentativa+1); // prox tentativa
			} catch (Exception e) {
				LOGGER.warn("Erro no ConsultaPagamentoEnviadoRunnable", e);
				e.printStackTrace();
			}finally {
				// Each attempt runs on its own thread, so its database connection is closed here
				// whether it ended normally or with an error.
				DB.closeThreadConnection();
			}
		}
	}
	/**
	 * Parses an answer row: the Integrador element, and when Resposta/retorno contains "|", the
	 * MF-e return split into tokens whose positions carry code, message and payload.
	 */
	public static class RetornoDoIntegrador {
		private Json integrador;
		private String [] tokens;
		private String codigoRetornoMFE;
		private String mensagemRetornoMFE;
		private String mensagemSefaz;

		/**
		 * Missing Integrador or Resposta/retorno throws, so processa rolls back and leaves the
		 * answer unprocessed.
		 */
		public RetornoDoIntegrador(Integracao i) throws SAXException, IOException, ParserConfigurationException {
			String conteudo = i.getDados();
			this.integrador = new XmlJson(conteudo).getSubJson("Integrador");
			if (integrador==null) {
				throw new RuntimeException("Tag 'Integrador' inexistente.");
			}
			String retornoMFE = integrador.getString("Resposta", "retorno");
			if (retornoMFE==null) {
				throw new RuntimeException("Tag 'Resposta/retorno' inexistente.");
			}
			// For a return like "x|06000|y|msg|z|sefaz|..." the code is "06000", the message "msg"
			// and the extra message "sefaz"; fewer than four tokens throws.
			if (retornoMFE.contains("|")) {
				tokens = retornoMFE.split("\\|");
				if (tokens.length<4) {
					throw new RuntimeException("Menor que 4 tokens: ["+retornoMFE+"]");
				}
				codigoRetornoMFE = tokens[1];
				mensagemRetornoMFE = tokens[3];
				if (tokens.length>5) {
					mensagemSefaz = tokens[5];
				}
			}
		}
		/**
		 * Returns the itg that the request carried in Identificador/Valor.
		 */
		public String getIdentificador() {
			return integrador.getString("Identificador", "Valor");
		}

		/**
		 * tokens stays null when the return has no "|", which is what marks an integrator-level
		 * answer.
		 */
		public boolean hasRetornoMFE() {
			return tokens!=null;
		}
		
		/**
		 * Returns null when an MF-e return exists; otherwise reads Erro/Codigo and Erro/Valor, and
		 * an empty Erro/Valor throws because the answer then has neither part.
		 */
		public Erro getErroNoNivelIntegrador() {
			if (hasRetornoMFE()) {
				return null;
			}
			String cod = integrador.getString("Erro", "Codigo");
			String msg = integrador.getString("Erro", "Valor");
			if (msg.isEmpty()) {
				throw new ToInterfaceException("Tag 'Resposta/retorno' e 'Erro/Valor' vazias."); // erro do Integrador
			}
			Erro result = new Erro(cod, msg);
			return result;
		}
		/**
		 * Reached only after getErroNoNivelIntegrador returned null, so tokens is set; a return of
		 * six tokens or fewer is treated as an error, longer ones carry the payload read by the
		 * getters below.
		 */
		public Erro getErroNoNivelMFe() {
			// se: 08000|Problema de validacao detectado|1594|Chave acesso validador nao possui permissao para comunicar com o MF-e|43963|Codigo nCFe deve ser numerico e possuir 6 posicoes|43963|
			if (tokens.length>6) {
				return null;
			}
			Erro result = new Erro(codigoRetornoMFE, getMensagem());
			return result;
		}

		/**
		 * Token 6 holds the base64 document, decoded with the platform default charset.
		 */
		public String getBase64() {
			String base64 = tokens[6];
			byte[] bytes = FileUtil.fromBase64(base64);
			return new String(bytes);
		}
		
		public String getDatahora() { // 20210505111810 para "2021-05-05 11:18:10"
			String dataHora = tokens[7];
			dataHora = dataHora.substring(0, 4)+"-"+dataHora.substring(4,6)+"-"+dataHora.substring(6, 8)+" "+
								 dataHora.substring(8,10)+":"+dataHora.substring(10, 12)+":"+dataHora.substring(12, 14);
			return dataHora;
		}
		/**
		 * Tokens 8, 9 and 11 hold the key, the value and the QR signature.
		 */
		public String getChave() {
			return tokens[8];
		}
		public String getValor() {
			return tokens[9];
		}
		public String getAssinaturaQR() {
			return tokens[11];
		}
		
		/**
		 * Callers take these two codes as success; any other code without an error is handled by
		 * each caller.
		 */
		public boolean isCodigoValido() {
			return codigoRetornoMFE.equals("06000") || codigoRetornoMFE.equals("07000"); // envia ou reenvia com sucesso
		}
		/**
		 * Appends the extra message when present, e.g. "Emitido com sucesso" and "Autorizado" give
		 * "Emitido com sucesso + Autorizado".
		 */
		public String getMensagem() {
			String msg = mensagemRetornoMFE;
			if (mensagemSefaz!=null && !mensagemSefaz.isEmpty()) {
				msg += " + "+mensagemSefaz;
			}
			return msg;
		}
		
		public String getIdPagamento() {
			//            <Resposta>
			//                <IdPagamento>178bca9d-6d5a-45b7-b774-18a90caeb3f6</IdPagamento>
			//            </Resposta>
			return integrador.getString("Resposta", "IdPagamento");
		}
		/**
		 * getCodigoResposta reads the same Resposta/retorno that the constructor splits when it
		 * contains "|".
		 */
		public String getCodigoResposta() {
			//            <Resposta>
			//	              <retorno>0</retorno>
			return integrador.getString("Resposta", "retorno");
		}
		public String getCodigoAutorizacao() {
			//            <Resposta>
			//                <CodigoAutorizacao>999917480161007</CodigoAutorizacao>
			return integrador.getString("Resposta", "CodigoAutorizacao");
		}
		public String getNSU() {
			return integrador.getString("Resposta", "CodigoPagamento");
		}
		public double getValorPagamento() {
			return Str.strToDouble(integrador.getString("Resposta", "ValorPagamento"));
		}
		/**
		 * Joins Resposta/retorno and IntegradorResposta/Valor with a space and trims, so a missing
		 * part leaves no stray space.
		 */
		public String getErroEnviarPagamento() {
			String result = integrador.getString("Resposta", "retorno");
			String erro = integrador.getString("IntegradorResposta", "Valor");
			result = (result+" "+erro).trim();
			return result;
		}

		/**
		 * Inner class whose private fields are read directly by the handlers; cod becomes the NF's
		 * CStat when a CF-e is rejected.
		 */
		public class Erro {
			private String cod;
			private String msg;
			public Erro(String cod, String msg) {
				this.cod = cod;
				this.msg = msg;
			}
		}
	}


	public static class P {
		public static final String ARQUIVOS = "_arquivos";
		public static final String VAZIO = "vazio";
		public static final String OUTPUT_FOLDER = "outputFolder";
		public static final String ENVIADOS_FOLDER = "enviadosFolder";
		public static final String ERRO_FOLDER = "erroFolder";
		public static final String WORKING_FOLDER = "workingFolder";
		public static final String TAMANHO = "_tamanho";
		public static final String INPUT_FOLDER = "inputFolder";
		public static final String TOKEN = "_token";
		public static final String NAO_EXISTENTE = "nao_existente";
		public static final String NOVO = "_novo";
		public static final String ANTIGO = "_antigo";
		public static final String EMITIDO_COM_SUCESSO = "Emitido com sucesso";
	}
	/**
	 * Builds the Integrador request envelope: Identificador with the request's itg (read back by
	 * processa), the Componente and Metodo names, optional constructor parameters and the method
	 * parameters in insertion order.
	 */
	private static class XmlIntegrador {
		public static final String COMPONENTE_NFCe = "NFCE";
		public static final String COMPONENTE_VFPe = "VFP-e";
		public static final String COMPONENTE_MFe = "MF-e";
		private boolean virgula;
		/**
		 * LinkedHashMap keeps parameters in call order; setting a name twice replaces the value
		 * but keeps its first position.
		 */
		private LinkedHashMap<String, String> parametros = new LinkedHashMap<>();
		private LinkedHashMap<String, String> parametrosConstrutor = new LinkedHashMap<>();
		private int itg;
		private Object componente;
		private Object metodo;
		
		/**
		 * itg must already exist, which is why every sender inserts the row before building the
		 * XML.
		 */
		public XmlIntegrador(int itg, String componente, String metodo) {
			this.itg = itg;
			this.componente = componente;
			this.metodo = metodo;
		}
		
		public XmlIntegrador(Integracao i, String componente, String metodo) {
			this(i.getItg(), componente, metodo);
		}

		public XmlIntegrador virgula(boolean virgula) {
			this.virgula = virgula;
			return this;
		}
		
		/**
		 * Stores valor.toString(), so a null value throws NullPointerException; booleans and
		 * numbers become their toString forms.
		 */
		public XmlIntegrador set(String nome, Object valor) {
			String v = valor.toString();
			if (valor instanceof Double && virgula) {
				v.replace('.', ',');
			}
			parametros.put(nome, valor.toString());
			return this;
		}

		/**
		 * Constructor values are written without escaping.
		 */
		public XmlIntegrador setConstrutor(String nome, String valor) {
			parametrosConstrutor.put(nome, valor.toString());
			return this;
		}

		/**
		 * The CDATA wrapper makes escapa pass the value through unchanged.
		 */
		public XmlIntegrador setCData(String nome, Object valor) {
			return set(nome, "<![CDATA["+valor+"]]>");
		}

		/**
		 * Emits the envelope as text; the Parametros element is opened in either branch and closed
		 * after the method parameters.
		 */
		public String toXml() {
			StringBuffer result = new StringBuffer();
			result.append("<?xml version=\"1.0\"?>\n"+
								"<Integrador>\n"+
								"  <Identificador>\n"+
								"     <Valor>"+itg+"</Valor>\n"+
								"  </Identificador>\n"+
								"  <Componente Nome=\""+componente+"\">\n"+
								"     <Metodo Nome=\""+metodo+"\">\n");
			// With constructor parameters the Construtor block comes first; without them a
			// numeroSessao parameter, the itg padded to six characters, opens the list.
			if (!parametrosConstrutor.isEmpty()) {
				result.append(
						"        <Construtor>\n" +
		                "        <Parametros>\n");
				for (Map.Entry<String, String> e: parametrosConstrutor.entrySet()) {
					result.append(
					"           <Parametro>\n" +
	                "              <Nome>"+e.getKey()+"</Nome>\n" +
	                "              <Valor>"+e.getValue()+"</Valor>\n" +
	                "           </Parametro>\n");
				}
				result.append(
						"        </Parametros>\n" +
		                "        </Construtor>\n" +
		               "        <Parametros>\n");
			} else {
				result.append(
		               "        <Parametros>\n" +
		               "           <Parametro>\n" +
		               "              <Nome>numeroSessao</Nome>\n" +
		               "              <Valor>"+Str.right("0000000"+itg, 6)+"</Valor>\n" +
		               "           </Parametro>\n");
			}
			// Method parameter values are escaped unless they are CDATA.
			for (Map.Entry<String, String> e: parametros.entrySet()) {
				result.append(
		               "           <Parametro>\n" +
		               "              <Nome>"+e.getKey()+"</Nome>\n" +
		               "              <Valor>"+escapa(e.getValue())+"</Valor>\n" +
		               "           </Parametro>\n");
			}
			result.append(
			               "        </Parametros>\n" +
			               "     </Metodo>\n" +
			               "   </Componente>\n" +
			               "</Integrador>\n");
			return result.toString();
		}

		/**
		 * Encodes the text's bytes in the platform default charset as base64, which needs no
		 * escaping.
		 */
		public XmlIntegrador setBase64(String nome, String valor) {
			return set(nome, FileUtil.toBase64(valor.getBytes()));
		}

		/**
		 * Replaces the ampersand first so the entities produced for angle brackets are not escaped
		 * again; "a<b&c" becomes "a&lt;b&amp;c".
		 */
		private static String escapa(String v) {
			if (v.startsWith("<![CDATA[")) {
				return v;
			}
			return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		
	}
}
