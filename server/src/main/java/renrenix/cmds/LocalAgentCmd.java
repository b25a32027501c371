/*
 * Serves the HTTP actions that a local agent polls to upload integration files, fetch pending
 * integration rows, and pull kitchen and printer jobs. Each action resolves the company, which
 * also sets the thread timezone in most of them, and checks the company's local token before
 * touching data. The fetch actions hold the request open in a long-poll loop that queries, sleeps
 * in 200 ms slices and wakes early when LogCmd.ultimoLog changes. They answer "OK" plus
 * properties, "VAZIO" when time runs out, or "FECHADO" when no shift is open. Uploaded rows go
 * into Integracao and are handed to a Processador on a background thread, under a DBLock keyed by
 * type and company.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.Cron;
import renrenix.DBLock;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.ImpressoraJob;
import renrenix.entities.Integracao;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.integracao.IFood;
import renrenix.integracao.Processador;

import guru.Init;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

public class LocalAgentCmd extends RenreNixCmd {

	/**
	 * Lower and upper bounds, in seconds, of the random long-poll duration; the computed value
	 * falls from 15 up to 28 after truncation.
	 */
	private static final long SEGUNDOS_LONG_PULLING0 = 15;
	private static final long SEGUNDOS_LONG_PULLING1 = 29;
	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Number of long-poll requests in flight, raised on entry and lowered in a finally block by
	 * the printer actions; it is shared by all instances because it is static.
	 */
	private static int longPulling = 0;

	/**
	 * Same as upload, except that itg_id has no default here and must be sent by the caller.
	 */
	@Cmd.Action
	public String takeFile(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "itg_tipo") String tipo, @Cmd.Param(name = "itg_id") String id, @Cmd.Param(defaultValue = "", name = "_token") String token, @Cmd.Param(defaultValue = "", name = "itg_filename") String filename) throws SQLException, IOException {
		return upload(emp, tipo, id, token, filename);
	}

	/**
	 * Stores the raw request body as a new Integracao row of the given type, then starts
	 * background processing for that type. Processing is started even when the body is empty, so
	 * rows already pending still get handled. The empty-body error is thrown only after that step,
	 * so the client sees a failure while the queue still advances.
	 */
	@Cmd.Action
	public String upload(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "itg_tipo") String tipo, @Cmd.Param(defaultValue = "", name = "itg_id") String id, @Cmd.Param(defaultValue = "", name = "_token") String token, @Cmd.Param(defaultValue = "", name = "itg_filename") String filename) throws SQLException, IOException {
		_getEmpresaDoDBeSetaTimezone(emp);
		validaToken(emp, token);
		String s = getContentFromInputStream(request);

		if (!s.isEmpty()) {
			Integracao i = new Integracao();
			i.setEmp(emp).setTipo(tipo).setId(id).setFilename(filename);
			i.setDados(s);
			i.insert();
		} else {
			LOGGER.warn("Nao incluiu mas vai processar");
		}

		processaIntegracaoAssincrono(emp, tipo);

		if (s.isEmpty()) {
			LOGGER.warn("Conteudo vazio:" + s);
			throw new ToInterfaceException("Conteudo vazio [" + emp + "-" + filename + "]");
		}

		return "OK";
	}

	/**
	 * Reads the whole request body into one string through FileUtil; it is protected so a subclass
	 * can supply content another way.
	 */
	protected String getContentFromInputStream(final HttpServletRequest request) throws IOException, UnsupportedEncodingException {
		InputStream is = request.getInputStream();

		String s = FileUtil.loadStringInputStream(is);
		return s;
	}

	/**
	 * Reads the counter without synchronization, so the value can lag a concurrent increment or
	 * decrement.
	 */
	public static int getLongPullingCounter() {
		return longPulling;
	}

	/**
	 * Synchronized with longPullingMenos on the class, so concurrent requests do not lose updates
	 * to the shared counter.
	 */
	public static synchronized int longPullingMais() {
		longPulling++;
		return longPulling;
	}

	public static synchronized int longPullingMenos() {
		longPulling--;
		return longPulling;
	}

	/**
	 * Dual-purpose action: with vd set it acknowledges one item as printed; otherwise it
	 * long-polls for the next unprinted item of the company's current shift and returns it.
	 */
	@Cmd.Action
	public String impressora(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "loc") int loc, @Cmd.Param(defaultValue = "", name = "vd") int vd, @Cmd.Param(defaultValue = "", name = "itm") int itm, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		try {
			longPullingMais();

			_getEmpresaDoDBeSetaTimezone(emp);
			validaToken(emp, token);

			// Acknowledgement path: the agent sends back vd and itm after printing, and the update
			// makes the item drop out of the itm_impresso='N' filter below.
			if (vd != 0) {
				VendaItem i = new VendaItem();
				i.execUpdate("update VendaItem set itm_impresso='S' where emp=? and vd=? and itm=?", emp, vd, itm);
				return "OK";
			}

			// The first ? is the current time used for _tempoDesdeLancamento and the second is the
			// company; the join on e.trn limits results to sales of the company's current shift.
			String sql = "" + //
					"select i.* " + //
					"  , p.prd_desc, p.prd_produzido, p.prd_disponibilidadeturno, p.prd_vendaturno, p.prd_estoque, p.prd_controlaestoque, p.prd_validaestoquevenda, p.doc_fotoproducao, p.prd_descproducao " + //
					"  ,u.usr_nome " + //
					"  ,uA.usr_nome as _usrAbriu " + //
					"  , v.vd_mesadesc, vOrig.vd_mesadesc as _mesaOrigem, v.vd_delivery\n" + //
					"  ,l.loc_desc " + //
					"  ,if(itm_hrlancamento=null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento \n" + //
					"  ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega \n" + //
					"  ,if(itm_status='K',true,false) as _entregue\n" + //
					"  ,if(itm_status='G',true,false) as _pronto\n" + //
					"  ,if(itm_status='F',true,false) as _fazendo\n" + //
					"  ,if(itm_status='C',true,false) as _espera\n" + //
					"  ,if(itm_status='P',true,false) as _pausa\n" + //
					"from Empresa e\n" + //
					"   join Venda v on v.emp=e.emp and v.trn=e.trn\n" + //
					"   join VendaItem i on v.emp=i.emp and v.vd=i.vd\n" + //
					"   left join Usuario u on u.usr=i.usr_lancou " + //
					"   left join Usuario uA on uA.usr=v.usr_abriu " + //
					"   left join Venda vOrig on vOrig.emp=i.emp and vOrig.vd=i.vd_origem\n" + //
					"    left join Produto p on p.emp=i.emp and p.prd=i.prd\n" + //
					"    left join Local l on p.emp=l.emp and p.loc=l.loc\n" + //
					" where e.Emp=? " + //
					"   and (i.itm_qtd>0)\n" + //
					"   and (i.itm_status not in ('B','K','X','Y'))" + //
					"   and (ifnull(v.vd_interna,'N')<>'S')" + //
					"   and (ifnull(i.itm_impresso,'N')='N')" + //
					"";

			// Items without a location match every printer; a loc of zero or below disables the
			// filter. The value is an int, so only digits reach the SQL text.
			if (loc > 0) {
				sql += " and (i.loc is null or ifnull(i.loc," + loc + ")=" + loc + ")\n";
			}

			// Urgent items come first, then by status flag (ready, doing, waiting, paused), then
			// the oldest launch time.
			sql += //
					" order by " + //
							" ifnull(itm_urgente, 'N') desc" + //
							", _pronto desc" + //
							", _fazendo desc" + //
							", _espera desc" + //
							", _pausa desc" + //
							", itm_hrlancamento" + //
							"";
			Date inicio = new Date();
			boolean terminando = Cron.isStop();
			// Randomizes each poll's length between the two bounds so that many agents do not all
			// reconnect at the same moment.
			int segundos = (int) (Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0) + SEGUNDOS_LONG_PULLING0);
			while (!terminando && Datetime.secondsUntilNow(inicio) <= segundos) {
				// Only the first row of the ordered result is returned per request.
				VendaItem vi = new VendaItem().setLogSQL(false).retrieveOne(sql, new Date(), emp);
				if (vi != null) {
					return "OK\n" + vi.toProperties();
				}
				if (vi == null) {
					try {
						// When nothing is pending, this call decides between waiting again and
						// answering "FECHADO"; any exception it throws is read as a closed shift.
						_getTurnoAberto(emp);
					} catch (Exception ex) {
						return "FECHADO";
					}
				}
				// Releases the thread's database connection before sleeping, so a waiting request
				// does not hold a pooled connection for up to six seconds.
				DB.closeThreadConnection();
				int ultimoLog = LogCmd.ultimoLog;
				// Waits at most 30 × 200 ms = 6 s, leaving early once LogCmd.ultimoLog changes,
				// which usually means new activity is worth querying, or once Cron reports
				// shutdown.
				for (int i = 0; i < 30 && ultimoLog == LogCmd.ultimoLog; i++) {
					if (Cron.isStop()) {
						terminando = true;
						break;
					}
					Thread.sleep(200);
				}
			}
			return "VAZIO";
		} finally {
			// Runs on every exit path, including the early returns and exceptions, so the counter
			// stays balanced.
			longPullingMenos();
		}
	}

	/**
	 * Long-polls the ImpressoraJob queue of one printer; a nonzero ijb deletes that job as the
	 * agent's acknowledgement instead of polling.
	 */
	@Cmd.Action
	public String impressoraLocal(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "imp") int imp, @Cmd.Param(defaultValue = "", name = "ijb") int ijb, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		try {
			longPullingMais();
			_getEmpresaDoDBeSetaTimezone(emp);
			validaToken(emp, token);

			if (ijb != 0) {
				VendaItem i = new VendaItem();
				i.execUpdate("delete from ImpressoraJob where emp=? and imp=? and ijb=?", emp, imp, ijb);
				return "OK";
			}

			String sql = "" + //
					"select ij.*, i.* " + //
					"from ImpressoraJob ij " + //
					"   join Impressora i on i.emp=ij.emp and i.imp=ij.imp" + //
					" where ij.emp=? and ij.imp=? order by ij.ijb_hora limit 1";
			Date inicio = new Date();
			boolean terminando = Cron.isStop();
			int segundos = (int) (Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0) + SEGUNDOS_LONG_PULLING0);
			while (!terminando && Datetime.secondsUntilNow(inicio) <= segundos) {
				ImpressoraJob j = new ImpressoraJob().setLogSQL(false).retrieveOne(sql, emp, imp);
				if (j != null) {
					// Age of the job in seconds, compared with the printer's imp_timeout; a value
					// of zero or below falls back to 120 s. For example, a 150 s old job on a
					// printer with timeout 0 is discarded.
					long sec = Datetime.secondsUntilNow(j.getHora());
					int timeout = j.getInt("imp_timeout");
					timeout = (timeout > 0 ? timeout : 120);
					if (sec > timeout) {
						// job expirado: descarta e busca o próximo
						j.delete();
						// Skips the sleep below, so the next oldest job is queried right away.
						continue;
					} else {
						return "OK\n" + j.toProperties();
					}
				}
				if (j == null) {
					try {
						_getTurnoAberto(emp);
					} catch (Exception ex) {
						// The caller's IPs are recorded on the company only when the answer is
						// "FECHADO" or "VAZIO", not when a job is returned.
						setIPs(emp);
						return "FECHADO";
					}
				}
				DB.closeThreadConnection();
				int ultimoLog = LogCmd.ultimoLog;
				for (int i = 0; i < 30 && ultimoLog == LogCmd.ultimoLog; i++) {
					if (Cron.isStop()) {
						terminando = true;
						break;
					}
					Thread.sleep(200);
				}
			}
			setIPs(emp);
			return "VAZIO";
		} finally {
			longPullingMenos();
		}
	}

	/**
	 * Merges each address in the client IP string, split on commas, into the company's
	 * comma-separated IP list by prepending it. Wrapping both sides in commas matches whole
	 * entries only: with a stored "A,B", client "B" changes nothing, while client "C" gives
	 * "C,A,B". The company is updated even when nothing changed.
	 */
	private void setIPs( int emp) throws SQLException{
		String[] ips = getClientIP().split(",");
		Empresa e = _getEmpresaDoDB(emp);
		for(String ipp: ips){
			if(!(","+e.getIPs()+",").contains(","+ipp+",")){
				e.setIPs(ipp+","+e.getIPs());
			}
		}
		e.update();
	}

	// aceita apenas uma lista de números de itens separados por vírgula
	private static void validaItens(String itms) {
		// Accepts digits, commas, whitespace and hyphens, and the empty string too; this check
		// runs before itms is concatenated into an in (...) clause.
		if (!itms.matches("[0-9,\\s-]*")) {
			throw new ToInterfaceException("Itens inválidos");
		}
	}

	/**
	 * loc - locais
	 * vd - vendas
	 * itm - itens
	 * Se vd!=0 então está marcando como impresso no servidor
	 * Senão, retorna o próximo item ainda não impresso
	 * */
	@Cmd.Action
	public String impressoraProducao(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "loc") int loc, @Cmd.Param(defaultValue = "", name = "vd") int vd, @Cmd.Param(defaultValue = "", name = "itm") int itm, @Cmd.Param(defaultValue = "", name = "itms") String itms, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		try {
			String agrupaImpressao = "prd_agrupaimpressao";
			longPullingMais();
			validaToken(emp, token);

			// A single number in itms is treated as itm, so "7" takes the one-item branch and
			// "7,8" takes the list branch.
			if (vd != 0) {
				if (itm == 0 && !itms.isEmpty() && !itms.contains(",")) {
					itm = Str.strToInt(itms);
				}
				if (itm != 0) { // Um item
					VendaItem i = new VendaItem();
					i.execUpdate("update VendaItem set itm_impresso='S' where emp=? and vd=? and itm=?", emp, vd, itm);
					// Each acknowledgement writes a log entry, which changes LogCmd.ultimoLog and
					// so wakes other waiting polls early.
					LogCmd.log(0, "Impresso", getClientIP(), new Entity[] { new VendaItem(emp, vd, itm) });
				} else {
					validaItens(itms);
					VendaItem i = new VendaItem();
					i.execUpdate("update VendaItem set itm_impresso='S' where emp=? and vd=? and itm in (" + itms + ")", emp, vd);
					LogCmd.log(0, "Impressos Varios", itms, new Entity[] { new Venda(emp, vd) });
				}
				return "OK";
			}

			// Production-specific filters: deliveryImprime defaults to true, so delivery sales are
			// excluded only when the company turns it off. The other setting holds back items of
			// sales that still owe money (vd_vrfalta not 0).
			boolean producaoDepoisDePago = ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO);
			boolean deliveryImprime = ConfigCmd.getBoooleanConfig(emp, Config.V.DELIVERY_IMPRIME_FICHA_PRODUCAO, true);

			String sql = "" + //
					"select i.* " + //
					"  , p.prd_desc, p.prd_produzido, p.prd_disponibilidadeturno, p.prd_vendaturno, p.prd_estoque, p.prd_controlaestoque, p.prd_validaestoquevenda, p.doc_fotoproducao, p.prd_descproducao, p.prd_agrupaimpressao " + //
					"  ,u.usr_nome " + //
					"  ,uA.usr_nome as _usrAbriu " + //
					"  , v.vd_mesadesc, vOrig.vd_mesadesc as _mesaOrigem, v.vd_delivery\n" + //
					"  ,l.loc_desc " + //
					"  ,if(itm_hrlancamento=null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento \n" + //
					"  ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega \n" + //
					"  ,if(itm_status='K',true,false) as _entregue\n" + //
					"  ,if(itm_status='G',true,false) as _pronto\n" + //
					"  ,if(itm_status='F',true,false) as _fazendo\n" + //
					"  ,if(itm_status='C',true,false) as _espera\n" + //
					"  ,if(itm_status='P',true,false) as _pausa\n" + //
					"from Empresa e\n" + //
					"   join Venda v on v.emp=e.emp and v.trn=e.trn\n" + //
					"   join VendaItem i on v.emp=i.emp and v.vd=i.vd\n" + //
					"   left join Usuario u on u.usr=i.usr_lancou " + //
					"   left join Usuario uA on uA.usr=v.usr_abriu " + //
					"   left join Venda vOrig on vOrig.emp=i.emp and vOrig.vd=i.vd_origem\n" + //
					"    left join Produto p on p.emp=i.emp and p.prd=i.prd\n" + //
					"    left join Local l on p.emp=l.emp and p.loc=l.loc\n" + //
					" where e.Emp=? " + //
					"   and (i.itm_qtd>0)\n" + //
					"   and (i.itm_status not in ('B','K','X','Y'))" + //
					"   and (ifnull(v.vd_interna,'N')<>'S')" + //
					"   and (ifnull(i.itm_impresso,'N')='N')" + //
					"   and (ifnull(p.Prd_NaoImprimeProducao,'N')<>'S')" + //
					"";
			if (!deliveryImprime) {
				sql += " and (v.vd_delivery is null) ";
			}
			if (producaoDepoisDePago) { // navegacaoProducaoAposPagamentoCompleto
				sql += " and (v.vd_vrfalta=0)\n"; // navegacaoProducaoAposPagamentoCompleto
			}

			if (loc > 0) {
				sql += " and (i.loc is null or ifnull(i.loc,"+ loc + ")=" + loc + ")\n"; 
			}

			// Unlike impressora, itm is the final tiebreak, giving a fixed order between items
			// launched at the same moment, which the grouping below relies on.
			sql += //
					" order by " + //
							" ifnull(itm_urgente, 'N') desc" + //
							", _pronto desc" + //
							", _fazendo desc" + //
							", _espera desc" + //
							", _pausa desc" + //
							", itm_hrlancamento, itm" + //
							"";

			Date inicio = new Date();
			boolean terminando = Cron.isStop();
			int segundos = (int) (Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0) + SEGUNDOS_LONG_PULLING0);
			while (!terminando && Datetime.secondsUntilNow(inicio) <= segundos) {
				// The whole ordered list is loaded, not one row, because grouped printing may
				// attach later items to the first one.
				RecordList<VendaItem> list =new VendaItem().setLogSQL(false).retrieveListParameters(sql, new Date(), emp);

				VendaItem vi = list.isEmpty() ? null : list.get(0);
				if (vi != null) {
					// Accents are stripped from the first item's description and notes before they
					// are sent to the printer.
					vi.setDesc(Str.noAccent(vi.getDesc()));
					vi.setObs(Str.noAccent(vi.getObs()));
				}
				if (vi != null) {
					String result = "OK\n" + vi.toProperties();
					// When the first item's product is marked for grouped printing, later items of
					// the same sale and location whose product is also marked are appended with
					// every key suffixed _1, _2 and so on. For example, with first item A, then B
					// of the same sale, C of another sale and D of the same sale, B gets suffix _1
					// and D gets _2.
					if (vi.getBoolean(agrupaImpressao)) {
						int count = 1;
						for (int i = 1; i < list.size(); i++) {
							VendaItem vvi = list.get(i);
							if (vvi.getVd() == vi.getVd() && vvi.getLoc() == vi.getLoc() && vvi.getBoolean(agrupaImpressao)) {
								VendaItem vvvi = new VendaItem();
								for (Map.Entry<String, Object> entry : vvi.entrySet()) {
									vvvi.set(entry.getKey() + "_" + count, entry.getValue());
								}
								result += "\n" + vvvi.toProperties();
								count++;
							}
						}						
					}
					return result;
				}

				if (vi == null) {
					try {
						_getTurnoAberto(emp);
					} catch (Exception ex) {
						return "FECHADO";
					}
				}
				DB.closeThreadConnection();
				int ultimoLog = LogCmd.ultimoLog;
				for (int i = 0; i < 30 && ultimoLog == LogCmd.ultimoLog; i++) {
					if (Cron.isStop()) {
						terminando = true;
						break;
					}
					Thread.sleep(200);
				}
			}
			return "VAZIO";
		} finally {
			longPullingMenos();
		}
	}

	/**
	 * Combines the commit of the previous batch and the fetch of the next one in a single request.
	 * The acknowledgement does not return early, and marking the items first keeps them out of the
	 * query that follows.
	 */
	@Cmd.Action
	public String impressoraProducaoGetJobsAndCommit(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "loc") int loc, @Cmd.Param(defaultValue = "", name = "vd") int vd, @Cmd.Param(defaultValue = "", name = "itms") String itms, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		String agrupaImpressao = "prd_agrupaimpressao";
		try {
			longPullingMais();
			validaToken(emp, token);
			if (vd != 0) {
				// Any itms without a comma is parsed as one item number; only lists with commas
				// pass through validaItens.
				if (!itms.contains(",")) {
					VendaItem i = new VendaItem();
					i.execUpdate("update VendaItem set itm_impresso='S' where emp=? and vd=? and itm=?", emp, vd, Str.strToInt(itms));
				} else {
					validaItens(itms);
					VendaItem i = new VendaItem();
					i.execUpdate("update VendaItem set itm_impresso='S' where emp=? and vd=? and itm in (" + itms + ")", emp, vd);
				}
			}
			boolean producaoDepoisDePago = ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO);
			boolean deliveryImprime = ConfigCmd.getBoooleanConfig(emp, Config.V.DELIVERY_IMPRIME_FICHA_PRODUCAO, true);

			String sql = "" + //
					"select i.* " + //
					"  , p.prd_desc, p.prd_produzido, p.prd_disponibilidadeturno, p.prd_vendaturno, p.prd_estoque, p.prd_controlaestoque, p.prd_validaestoquevenda, p.doc_fotoproducao, p.prd_descproducao, p.prd_agrupaimpressao " + //
					"  ,u.usr_nome " + //
					"  ,uA.usr_nome as _usrAbriu " + //
					"  , v.vd_mesadesc, vOrig.vd_mesadesc as _mesaOrigem, v.vd_delivery\n" + //
					"  ,l.loc_desc " + //
					"  ,if(itm_hrlancamento=null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento \n" + //
					"  ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega \n" + //
					"  ,if(itm_status='K',true,false) as _entregue\n" + //
					"  ,if(itm_status='G',true,false) as _pronto\n" + //
					"  ,if(itm_status='F',true,false) as _fazendo\n" + //
					"  ,if(itm_status='C',true,false) as _espera\n" + //
					"  ,if(itm_status='P',true,false) as _pausa\n" + //
					"from Empresa e\n" + //
					"   join Venda v on v.emp=e.emp and v.trn=e.trn\n" + //
					"   join VendaItem i on v.emp=i.emp and v.vd=i.vd\n" + //
					"   left join Usuario u on u.usr=i.usr_lancou " + //
					"   left join Usuario uA on uA.usr=v.usr_abriu " + //
					"   left join Venda vOrig on vOrig.emp=i.emp and vOrig.vd=i.vd_origem\n" + //
					"    left join Produto p on p.emp=i.emp and p.prd=i.prd\n" + //
					"    left join Local l on p.emp=l.emp and p.loc=l.loc\n" + //
					" where e.Emp=? " + //
					"   and (i.itm_qtd>0)\n" + //
					"   and (i.itm_status not in ('B','K','X','Y'))" + //
					"   and (ifnull(v.vd_interna,'N')<>'S')" + //
					"   and (ifnull(i.itm_impresso,'N')='N')" + //
					"   and (ifnull(p.Prd_NaoImprimeProducao,'N')<>'S')" + //
					"";
			if (!deliveryImprime) {
				sql += " and (v.vd_delivery is null) ";
			}
			if (producaoDepoisDePago) { // navegacaoProducaoAposPagamentoCompleto
				sql += " and (v.vd_vrfalta=0)\n"; // navegacaoProducaoAposPagamentoCompleto
			}

			if (loc > 0) {
				sql += " and (i.loc is null or ifnull(i.loc,"+ loc + ")=" + loc + ")\n"; 
			}

			sql += //
					" order by " + //
							" ifnull(itm_urgente, 'N') desc" + //
							", _pronto desc" + //
							", _fazendo desc" + //
							", _espera desc" + //
							", _pausa desc" + //
							", itm_hrlancamento, itm" + //
							"";

			// Same long-poll loop, grouping and timing as impressoraProducao.
			Date inicio = new Date();
			boolean terminando = Cron.isStop();
			int segundos = (int) (Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0) + SEGUNDOS_LONG_PULLING0);
			while (!terminando && Datetime.secondsUntilNow(inicio) <= segundos) {
				RecordList<VendaItem> list =new VendaItem().setLogSQL(false).retrieveListParameters(sql, new Date(), emp);

				VendaItem vi = list.isEmpty() ? null : list.get(0);
				if (vi != null) {
					vi.setDesc(Str.noAccent(vi.getDesc()));
					vi.setObs(Str.noAccent(vi.getObs()));
				}
				if (vi != null) {
					String result = "OK\n" + vi.toProperties();
					if (vi.getBoolean(agrupaImpressao)) {
						int count = 1;
						for (int i = 1; i < list.size(); i++) {
							VendaItem vvi = list.get(i);
							if (vvi.getVd() == vi.getVd() && vvi.getLoc() == vi.getLoc()&& vvi.getBoolean(agrupaImpressao)) {
								VendaItem vvvi = new VendaItem();
								for (Map.Entry<String, Object> entry : vvi.entrySet()) {
									vvvi.set(entry.getKey() + "_" + count, entry.getValue());
								}
								result += "\n" + vvvi.toProperties();
								count++;
							}
						}						
					}
					return result;
				}

				if (vi == null) {
					try {
						_getTurnoAberto(emp);
					} catch (Exception ex) {
						return "FECHADO";
					}
				}
				DB.closeThreadConnection();
				int ultimoLog = LogCmd.ultimoLog;
				for (int i = 0; i < 30 && ultimoLog == LogCmd.ultimoLog; i++) {
					if (Cron.isStop()) {
						terminando = true;
						break;
					}
					Thread.sleep(200);
				}
			}
			return "VAZIO";
		} finally {
			longPullingMenos();
		}
	}

	/**
	 * Returns at once and runs processaIntegracao on a new thread. The caller's timezone is
	 * captured here because thread timezones are per thread and would otherwise be missing in the
	 * worker. Exceptions only print their stack trace, and the finally block clears the timezone
	 * and closes the worker's database connection.
	 */
	public static void processaIntegracaoAssincrono(final int emp, final String tipo) {
		final TimeZone tz = Datetime.getThreadTimezone();
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Datetime.setThreadTimezone(tz);
				RestServlet.setThreadName("processaLocalAgent-" + tipo + "-e" + emp);
				try {
					processaIntegracao(emp, tipo);
					LOGGER.debug("OK");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Datetime.setThreadTimezone(null);
					DB.closeThreadConnection();

					LOGGER.debug("Finalizando Thread");
				}
			}
		};
		new Thread(run).start();
	}

	/**
	 * Command-line entry point: it initializes the environment as a production instance and runs
	 * integration processing synchronously for one fixed company and processor class.
	 */
	public static void main(String args[]) throws Exception {
		System.out.println(Math.round(18.5));
		Init.init(true, Init.INSTANCIA.PRODUCAO);
		processaIntegracao(500, "renrenix.cmds.CeCmd");
	}

	/**
	 * Picks a Processador for the type, then feeds it each pending row in order while holding a
	 * named DBLock. A type equal to "iFood", ignoring case, uses IFood. Otherwise the text before
	 * the first hyphen is a class name, prefixed with renrenix.integracao when it has no dot, so
	 * "Xyz-status" loads renrenix.integracao.Xyz.
	 */
	private static void processaIntegracao(int emp, String tipo) throws Exception {
		_getEmpresaDoDBeSetaTimezone(emp);
		Processador processador;
		if (tipo.equalsIgnoreCase("iFood")) {
			processador = new IFood();
		} else {
			String classe = tipo;
			if (classe.contains("-")) {
				classe = classe.substring(0, classe.indexOf("-"));
			}
			if (!classe.contains(".")) {
				classe = "renrenix.integracao." + classe;
			}
			try {
				Class<?> classeProcessador = Class.forName(classe);
				// Rejects classes that exist but do not implement Processador; like a missing
				// class or failed construction, this surfaces as a ToInterfaceException.
				if (!Processador.class.isAssignableFrom(classeProcessador)) {
					throw new ClassCastException(classe);
				}
				processador = (Processador) classeProcessador.newInstance();
			} catch (Exception ee) {
				throw new ToInterfaceException("Não foi possível instanciar " + classe, ee);
			}
		}
		// The lock name uses the full type, suffix included, so "Xyz" and "Xyz-status" rows of the
		// same company can be processed at the same time while two runs for the same type cannot.
		String toLock = "local-" + tipo + "-" + emp;
		DBLock.lock(toLock);
		try {
			String sql = "" + //
					"select * " + //
					"from Integracao " + //
					"where emp=? and itg_processado is null and itg_tipo=? and itg_hrinclusao>? " + //
					"order by itg";
			// Only rows with itg_processado still null, of exactly this type, and included within
			// the last six hours are picked up, oldest itg first.
			RecordList<Integracao> list = new Integracao().retrieveListParameters(sql, emp, tipo, Datetime.sumHours(new Date(), -6));
			for (Integracao i : list) {
				try {
					processador.processa(i);
				} catch (Exception ee) {
					// A failing row gets its stack trace stored and is marked processed, so it is
					// not retried, and the loop goes on with the next row.
					i.setErro(Exceptions.getStackTraceAsString(ee)).setProcessado(true);
					i.update();
				}
			}
		} finally {
			DBLock.unlock(toLock);
		}
	}

	public static void geraImpressoesVendaItem(int emp, int vd) {
		// Todo a implementar
	}

	/**
	 * Long-polls for the oldest unprocessed Integracao row of the type and returns it without
	 * marking it; the same row keeps coming back until downloadCommit is called with its itg. The
	 * type goes through like, so the caller may use SQL wildcards.
	 */
	@Cmd.Action
	public String download(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "itg_tipo") String tipo, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		_getEmpresaDoDBeSetaTimezone(emp);
		validaToken(emp, token);
		String sql = "" + //
				"select i.* " + //
				"from Integracao i " + //
				" where i.emp=?" +
				"   and i.itg_tipo like ?" + //
				"   and ifnull(i.itg_processado,'N')<>'S' " + //
				"order by i.itg limit 1";
		Date inicio = new Date();
		boolean terminando = Cron.isStop();
		int segundos = (int) (Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0) + SEGUNDOS_LONG_PULLING0);
		while (!terminando && Datetime.secondsUntilNow(inicio) <= segundos) {
			Integracao i = new Integracao().setLogSQL(false).retrieveOne(sql, emp, tipo);
			if (i != null) {
				long sec = Datetime.secondsUntilNow(i.getHrInclusao());
				String result = "OK\n" + i.toProperties();
				System.out.println(result);
				return result;
			}
			if (i == null) {
				try {
					_getTurnoAberto(emp);
				} catch (Exception ex) {
					return "FECHADO";
				}
			}
			DB.closeThreadConnection();
			int ultimoLog = LogCmd.ultimoLog;
			for (int j = 0; j < 30 && ultimoLog == LogCmd.ultimoLog; j++) {
				if (Cron.isStop()) {
					terminando = true;
					break;
				}
				Thread.sleep(200);
			}
		}
		return "VAZIO";
	}

	/**
	 * Acknowledges a row fetched through download by marking it processed; "VAZIO" means no row
	 * with that id exists for the company.
	 */
	@Cmd.Action
	public String downloadCommit(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "itg") int itg, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		_getEmpresaDoDBeSetaTimezone(emp);
		validaToken(emp, token);

		String sql = "select i.* from Integracao i where i.emp=? and itg=?";
		Integracao i = new Integracao().retrieveOne(sql, emp, itg);
		if (i != null) {
			i.setProcessado(true);
			i.update();
			return "OK";
		}
		return "VAZIO";
	}

	/**
	 * Compares the token with the company's LOCAL_TOKEN setting; when no such setting exists the
	 * comparison is skipped, and a mismatch throws an error shown to the user.
	 */
	public static void validaToken(int emp, String token) throws SQLException {
		Config c = ConfigCmd.getConfig(emp, Config.V.LOCAL_TOKEN);
		if (c != null && !token.equals(c.getValorString())) {
			throw new ToInterfaceException("Token inválido. Configure em Variáveis/Agente Local");
		}
	}

	@Cmd.Action
	public String downloadStatus(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "itg_tipo") String tipo, @Cmd.Param(name = "itg_dados") String dados, @Cmd.Param(defaultValue = "", name = "_token") String token) throws Exception {
		_getEmpresaDoDBeSetaTimezone(emp);
		validaToken(emp, token);

		Integracao i = new Integracao();
		// Marks earlier pending "-status" rows of this type as processed, so only the status
		// inserted next is left waiting.
		i.execUpdate("update Integracao set itg_processado='S' where emp=? and ifnull(itg_processado,'N')='N' and itg_tipo=?", emp, tipo + "-status");

		// itg_dados arrives Base64-encoded; the decoded bytes become a string in the platform
		// default charset.
		i.setEmp(emp).setTipo(tipo + "-status").setDados(new String(FileUtil.fromBase64(dados)));
		i.insert();

		processaIntegracaoAssincrono(emp, tipo + "-status");

		return "OK";
	}

	/**
	 * Shared names used by the agent protocol: property keys, the agent version string and a
	 * message for a folder that was not created.
	 */
	public static class P {
		public final static String ARQUIVOS_AGUARDANDO = "arquivos";
		public final static String MAIS_ANTIGO = "maisantigo";
		public final static String NOME = "_nome";
		public final static String CLASSE = "_classe";
		public static final String TOKEN = "_token";
		public static final String VERSAO_AGENTE_LOCAL = "0.2";
		public static final String DIRETORIO_NAO_CRIADO = "Pasta não criada";
	}
}
