/*
 * Web actions for the production side of the sales system: they build the production queue of sale
 * items, move items through status letters, and record internal sales that hold consumed
 * ingredients, transformations and other stock outputs. The queue screen loads through
 * getInitFila, then polls getFila and getEntregues, which all read getItensNaFila or
 * getItensEntregues and use the highest sale-related Log id as a change marker. The status actions
 * setStatus, iniciarProducao, finalizarProducao, entregar and pausar all compare the status the
 * client saw with the stored one. They then update the item, log the change and recompute the
 * sale's signal string through updateVendaSinalizacao. Delivery also writes ingredient items
 * through insereInsumos, which finds or creates the internal "Insumo" sale through getVendaGasto.
 * Stock recalculation runs under the DBLock on the company's Produto.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.entities.Config;
import renrenix.entities.Documento;
import renrenix.entities.Empresa;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Local;
import renrenix.entities.Log;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.ToInterfaceException;

public class ProducaoCmd extends RenreNixCmd {
	private final static Logger LOGGER = Constantes.LOGGER;
	/**
	 * JSON key names used in the responses below; the client reads results under these keys.
	 */
	public static class P {
		public final static String SAIDAS = "_saidas";
		public final static String META = "_meta";
		public final static String FILA = "_fila";
		public final static String TURNOS = "_turnos";
		public final static String ENTREGUES = "_entregues";
		public final static String MESES = "_meses";
		public final static String QTD = "_q";
		public final static String MES = "_mes";
		public final static String HORA = "_h";
	}
	public static class FILTRO{
		public final static int PRODUTO_VENDA1 = -1;
		public final static int PRODUTO_VENDA7 = -7;
	}
	private static Hashtable<String,Integer> vendas = new Hashtable<>();

	/**
	 * Lists the company's months that have shifts, picks one shift and returns every item of every
	 * sale in that shift, internal sales included.
	 */
	@Action  @Security(roles = {"producao"})	
	public Jsonnable getSaidas(@Param(defaultValue="", name="_mes") String anoMes
			, @Param(defaultValue="", name="trn") int trn
			) throws Exception {
		int emp = getEmp();
		// Groups shifts by year and month of the managerial date, newest month first; each row
		// carries the first and last shift number (trn0, trn1) and the '%Y-%m' label that the
		// client sends back as _mes.
		String sql = "select year(t.trn_dtgerencial) as ano, month(t.trn_dtgerencial) as mes"
				+ "   , date_format(t.trn_dtgerencial,'%Y-%m') as _mes"
				+ "   , count(*) as q"
				+ "   , min(t.trn_dtgerencial) as trn_dtgerencial0"
				+ "   , max(t.trn_dtgerencial) as trn_dtgerencial1"
				+ "   , min(t.trn) as trn0"
				+ "   , max(t.trn) as trn1"
				+ " from Turno t"
				+" where t.Emp="+emp
				+" group by year(t.trn_dtgerencial), month(t.trn_dtgerencial)"
				+ "   , date_format(t.trn_dtgerencial,'%Y-%m')"
				+ " order by ano desc,mes desc"
				;
		List<Turno> meses = new Turno().retrieveList(sql);
		// An empty list means the company has no shift at all, so there is nothing to pick.
		if (meses.size()==0) {
			throw new ToInterfaceException("Nenhum turno aberto");
		}
		// The newest month's range is the default; a matching anoMes label replaces it, and an
		// unknown label leaves the newest month in place.
		int trn0 = meses.get(0).getInt("trn0");
		int trn1 = meses.get(0).getInt("trn1");
		
		for (Turno m : meses) {
			if ( m.getString("_mes").equals(anoMes) ) {
				trn0 = m.getInt("trn0");
				trn1 = m.getInt("trn1");
				break;
			}
		}
		Turno t;
		// An explicit shift wins over the month: the month label and the range are recomputed from
		// that shift's own managerial date, so the returned shift list always contains the
		// selected shift.
		if (trn>0) {
			t = _getTurnoExistente(emp, trn);
			trn = t.getTrn();
			anoMes = Datetime.toStr_YYYY_MM(t.getDtGerencial());
			for (Turno m : meses) {
				if ( m.getString("_mes").equals(anoMes) ) {
					trn0 = m.getInt("trn0");
					trn1 = m.getInt("trn1");
					break;
				}
			}
		} else {
			// With neither shift nor month, the highest-numbered shift is shown. With only a
			// month, the last shift of the matched month is shown; if the label matched nothing,
			// the last shift of the newest month is shown while the unmatched label is still
			// echoed back.
			if ( anoMes.isEmpty() ) {
				t = new Turno().retrieveOne("select * from Turno where emp="+emp+" order by trn desc");
				anoMes = Datetime.toStr_YYYY_MM(t.getDtGerencial());
				trn    = t.getTrn();
			} else {
				trn    = trn1;
			}
		}
		// These are the shifts of the chosen month, newest first, for the client's shift picker.
		List<Turno> trns = new Turno().retrieveList("select * from Turno where emp="+emp+" and trn between "+trn0+" and "+trn1+" order by trn desc");
		// There is no filter on vd_interna, so the list holds both customer items and internal
		// (gasto) items; the left joins keep items whose group, local or launching user is
		// missing.
		sql	= " select vi.vd, vi.itm, vi.prd, vi.itm_desc, vi.itm_qtd"
			+ "  , vi.itm_hrlancamento "
			+ "  , vi.itm_obs "
			+ "  , v.vd_mesadesc, v.trn "
			+ "  , l.loc_desc "
			+ "  , g.grp_desc "
			+ "  , p.prd_unid "
			+ "  , u.usr_nome"
			+ " from Venda v "
			+ "  join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd "
			+ "  join Produto p on p.emp=vi.emp and p.prd=vi.prd "
			+ "  left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
			+ "  left join Local l on l.emp=vi.emp and l.loc=vi.loc "
			+ "  left join Usuario u on u.usr=vi.usr_lancou"
			+ " where v.emp="+emp
			+" and v.trn="+trn
			+" order by vi.vd desc, vi.itm desc"
			;
		RecordList<VendaItem> itms = new VendaItem().retrieveList(sql);
		Json result = new Json();
		// The transient sets carry full record lists under their class keys, and P.META carries
		// the column metadata of the item query.
		result
			.set(P.MES,  anoMes)
			.set("trn", trn)
			.set(P.MESES, meses)
			.setTransient(Turno.class, trns)
			.setTransient(VendaItem.class, itms)
			.set(P.META,  itms.getMeta())
			;
		return result;
	}

	@Action    @Security(roles = {"producao"})
	public Json getSaidasDoProdutoEFoto(@Param(name="emp") int emp, @Param(name="prd") int prd) throws Exception {
		// Each status of this product in the company's current shift (Empresa.trn) gets one row
		// with its summed quantity. Two more rows are unioned in whose status column holds the
		// literal names 'prd_disponibilidadeturno' and 'prd_estoque', with the product's value in
		// the quantity column, so the client reads everything from one list.
		String sql = "select vi.itm_status, sum(vi.itm_qtd) as itm_qtd"
			+ " from Empresa e "
			+ " join Venda v on e.emp=v.emp and e.trn=v.trn "
			+ " join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd and vi.prd="+prd
			+ " where e.Emp="+emp
			+ " group by vi.itm_status"
			+ " UNION select 'prd_disponibilidadeturno', prd_disponibilidadeturno from Produto where emp="+emp+" and prd="+prd
			+ " UNION select 'prd_estoque', prd_estoque from Produto where emp="+emp+" and prd="+prd
			;
		List<VendaItem> list = new VendaItem().retrieveList(sql);
		Json result = new Json();
		result.set(P.SAIDAS, list);
		Produto p = _getProduto(emp, prd);
		result.setTransient(p);
		// The left join still returns a row when the product has no production photo; the document
		// fields are then empty.
		Documento d = new Documento().retrieveOne("select d.* from Produto p left join Documento d on d.emp=p.emp and d.doc=p.doc_fotoproducao where p.emp=? and p.prd=?",emp,prd);
		result.setTransient(d);
		return result;
	}

	/**
	 * Sets the shift availability to an absolute amount and turns on stock validation at sale
	 * time.
	 */
	@Action    @Security(roles = {"producao"})
	public Produto setDisponibilidade(
		@Param(name="emp") int emp
	  , @Param(name="prd") int prd
	  , @Param(name="prd_disponibilidadeturno") double disp
	  ) throws Exception {
		Produto p = _getProdutoExistente(emp, prd);
		p.setDispTurno(disp);
		p.setValidaEstoqueNaVenda(true);
		p.update();
		return p;
	}

	/**
	 * Clears the shift availability to zero and turns off stock validation, so sales of the
	 * product are no longer checked against it.
	 */
	@Action    @Security(roles = {"producao"})
	public Produto desligaDisponibilidade(
		@Param(name="emp") int emp
	  , @Param(name="prd") int prd
	  ) throws Exception {
		Produto p = _getProdutoExistente(emp, prd);
		p.setDispTurno(0);
		p.setValidaEstoqueNaVenda(false);
		p.update();
		return p;
	}

	/**
	 * disp is the amount still to be available from now on, so the quantity already sold this
	 * shift is added to it. Example: 12 sold and disp 5 gives a shift availability of 17, which
	 * leaves 5 to sell.
	 */
	@Action    @Security(roles = {"producao"})
	public Produto setDisponibilidadeAtual(
		@Param(name="emp") int emp
	  , @Param(name="prd") int prd
	  , @Param(name="prd_disponibilidadeturno") double disp
	  ) throws Exception {
		Produto p = _getProdutoExistente(emp, prd);
		p.setDispTurno(p.getVendaTurno()+disp);
		p.setValidaEstoqueNaVenda(true);
		p.update();
		return p;
	}

	/**
	 * Same month and shift selection as getSaidas, but the items come only from internal sales
	 * with no mes set.
	 */
	@Action  @Security(roles = {"producao"})	
	public Jsonnable getGasto(@Param(defaultValue="", name="_mes") String mes
			, @Param(defaultValue="", name="trn") int trn
			) throws Exception {
		int emp = getEmp();
		String sql = "select year(t.trn_dtgerencial) as ano, month(t.trn_dtgerencial) as mes"
				+ "   , date_format(t.trn_dtgerencial,'%Y-%m') as _mes"
				+ "   , count(*) as q"
				+ "   , min(t.trn_dtgerencial) as trn_dtgerencial0"
				+ "   , max(t.trn_dtgerencial) as trn_dtgerencial1"
				+ "   , min(t.trn) as trn0"
				+ "   , max(t.trn) as trn1"
				+ " from Turno t"
				+" where t.Emp="+emp
				+" group by year(t.trn_dtgerencial), month(t.trn_dtgerencial)"
				+ "   , date_format(t.trn_dtgerencial,'%Y-%m')"
				+ " order by ano desc,mes desc"
				;
		List<Turno> meses = new Turno().retrieveList(sql);
		if (meses.size()==0) {
			throw new ToInterfaceException("Nenhum turno aberto");
		}
		int trn0 = meses.get(0).getInt("trn0");
		int trn1 = meses.get(0).getInt("trn1");
		for (Turno m : meses) {
			if ( m.getString("_mes").equals(mes) ) {
				trn0 = m.getInt("trn0");
				trn1 = m.getInt("trn1");
				break;
			}
		}
		Turno t;
		// Unlike getSaidas, an explicit shift does not recompute trn0/trn1, so the shift list
		// keeps the range matched from mes or from the newest month.
		if (trn>0) {
			t = _getTurnoExistente(emp, trn);
			trn = t.getTrn();
			mes = Datetime.toStr_YYYY_MM(t.getDtGerencial());
		} else {
			if ( mes.isEmpty() ) {
				t = new Turno().retrieveOne("select * from Turno where emp="+emp+" order by trn desc");
				mes = Datetime.toStr_YYYY_MM(t.getDtGerencial());
				trn    = t.getTrn();
			} else {
				trn    = trn1;
			}
		}
		List<Turno> trns = new Turno().retrieveList("select * from Turno where emp="+emp+" and trn between "+trn0+" and "+trn1+" order by trn desc");
		sql	= " select vi.vd, vi.itm, vi.prd, vi.itm_desc, vi.itm_qtd"
			+ "  , vi.itm_hrlancamento "
			+ "  , vi.itm_obs "
			+ "  , v.vd_mesadesc, v.trn "
			+ "  , l.loc_desc "
			+ "  , g.grp_desc "
			+ "  , p.prd_unid "
			+ "  , u.usr_nome"
			+ " from Venda v "
			+ "  join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd "
			+ "  join Produto p on p.emp=vi.emp and p.prd=vi.prd "
			+ "  left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
			+ "  left join Local l on l.emp=vi.emp and l.loc=vi.loc "
			+ "  left join Usuario u on u.usr=vi.usr_lancou"
			+ " where v.vd_interna='S' and v.mes is null and v.emp="+emp
			+" and v.trn="+trn
			+" order by vi.vd desc, vi.itm desc"
			;
		RecordList<VendaItem> itms = new VendaItem().retrieveList(sql);
		Json result = new Json();
		result
			.set(P.MES,  mes)
			.set("trn", trn)
			.set(P.MESES, meses)
			.setTransient(Turno.class, trns)
			.setTransient(VendaItem.class, itms)
			.set(P.META,  itms.getMeta())
			;
		return result;
	}
	
	/**
	 * Returns the lookup tables for the stock-output forms in one call, each as JSON under its
	 * entity class key.
	 */
	@Action
	public Jsonnable getPrdGrpFrnFprLoc() throws Exception {
		int emp = getEmp();
		RecordList<Produto> prds = new Produto().retrieveListParameters(
				"select p.prd, p.prd_desc, p.prd_venda, p.prd_ativo, p.prd_insumo, p.prd_unid, p.prd_estoque, p.prd_order, p.prd_qtddouble, p.prd_balanca, p.grp, p.loc from Produto p where p.emp=?"
				+ "   and p.prd_ativo='S'"
				,emp);
		// Only groups for sale that are active and contain at least one active, non-produced
		// product are listed.
		RecordList<GrupoProduto> grps = new GrupoProduto().retrieveListParameters(
				"select g.grp, g.grp_desc, g.grp_order from GrupoProduto g where g.emp=?"
				+ "   and g.grp_venda='S'"	
				+ "   and g.grp_ativo='S'"	
				+ "   and exists("
				+ "          select * from Produto p where p.emp=g.emp and p.grp=g.grp"
				+ "         and ifnull(p.prd_produzido,'N')<>'S'"
				+ "         and p.prd_ativo='S'"
				+ "       )"
				+ " order by g.grp"
				,emp);
		// distinct is needed because one supplier can be linked to several qualifying products and
		// would otherwise repeat.
		RecordList<Fornecedor> frns = new Fornecedor().retrieveListParameters("select distinct f.frn, f.frn_alias, f.frn_inativo, f.frn_ultimacompra from Produto p"
				+ "   join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd"
				+ "   join Fornecedor f on fp.emp=f.emp and fp.frn=f.frn"
				+ " where p.emp=?"
				+ "   and ifnull(p.prd_produzido,'N')<>'S'"	
				+ "   and p.prd_ativo='S'",emp);
		RecordList<FornecedorProduto> fprs = new FornecedorProduto().retrieveListParameters("select fp.frn, fp.fpr, fp.fpr_desc, fp.fpr_unid, fp.fpr_conversao, fp.prd from Produto p"
				+ "   join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd"
				+ " where p.emp=?"
				+ "   and ifnull(p.prd_produzido,'N')<>'S'"	
				+ "   and p.prd_ativo='S'",emp);
		// Only active locals are returned; a null loc_inativo counts as active.
		RecordList<Local> locs = new Local().retrieveListParameters("select * from Local l where l.emp=?"
				+ "   and ifnull(l.loc_inativo,'N')<>'S'"
				, emp);		
		
		Json result = new Json();
		result.setTransient(Produto.class, prds.getJson());
		result.setTransient(GrupoProduto.class, grps.getJson());
		result.setTransient(FornecedorProduto.class, fprs.getJson());
		result.setTransient(Fornecedor.class, frns.getJson());
		result.setTransient(Local.class, locs.getJson());
		return result;
	}

	
	/**
	 * Records a transformation as one new internal sale whose items come from numbered form keys
	 * prd0/itm_qtd0, prd1/itm_qtd1 and so on. Positive quantities are the consumed inputs and
	 * negative ones are the resulting products.
	 */
	@Action  @Security(roles = {"producao"})	
	public List<VendaItem> incluiTransformacao(Map<String,String> dados) throws Exception {
		int emp = Str.strToInt(dados.get("emp"));
		int trn = Str.strToInt(dados.get("trn"));
		int usr = getUsr();
		String desc = dados.get("vd_mesadesc");
		// A blank description is rejected, and a longer one is cut to its first 20 characters.
		if (desc.trim().isEmpty()) {
			throw new ToInterfaceException("Descrição invalida");
		} else if (desc.length()>20) {
			desc = desc.substring(0, 20);
		}
		Turno t;
		// A given shift number is used as is; otherwise the current shift is required. Writing
		// into a shift that is no longer open also needs the "estoque" role.
		if (trn > 0) {
			t = _getTurnoExistente(emp, trn);
		} else {
			t = _getTurnoCorrente(emp);
			if (t==null) {
				throw new ToInterfaceException("Turno não aberto");
			}
		}
		if ( ! t.isAberto() ) {
			verifyAccess("estoque");
		}
		List<VendaItem> result = new ArrayList<>();
		// The sale and all of its items are written inside one transaction, and the commit comes
		// only after both count checks pass.
		DB.startTransaction();
		Venda v = new Venda(emp);
		v = new Venda(emp);
		v
			.setTrn   (t.getTrn())
			.setDesc  (desc)
			.setInterna(true)
			.setUsrAbriu(usr)
			.setDtGerencial(t.getDtGerencial())
			.setHrAbertura(new Date())
			;
		v.insert();
		int positivos = 0;
		int negativos = 0;
		// Reading stops at the first missing index, so a gap such as prd0, prd2 ignores prd2. Zero
		// quantities are skipped and count toward neither side.
		for (int i=0; dados.containsKey("prd"+i); i++) {
			int prd = Str.strToInt(dados.get("prd"+i));
			double qtd = Str.strToDouble(dados.get("itm_qtd"+i));
			if (qtd==0) continue;
			if (qtd > 0) {
				positivos++;
			} else {
				negativos++;
			}
			Produto p = _getProduto(emp, prd);
			VendaItem vi = new VendaItem(emp, v.getVd());
			// Items are zero-valued and created already delivered ('K'), so they never show up in
			// the production queue.
			vi
				.setPrd(prd)
				.setDesc(p.getDesc())
				.setQtd(qtd)
				.setVrUnitario(0d)
				.setVrCheio(0.0)
				.setHrLancamento(new Date())
				.setHrEntrega(new Date())
				.setStatus('K')
				.setUsrLancou(usr)
				;
			vi.insert();
			result.add(vi);
		}
		// Both sides are required: at least one positive input and at least one negative result.
		if (positivos==0) {
			throw new ToInterfaceException("Transformação sem Insumos");
		}
		if (negativos==0) {
			throw new ToInterfaceException("Transformação sem Produto Resultante");
		}
		// For a shift that is not open, the product inputs and outputs of that shift are
		// recalculated before the commit.
		if ( ! t.isAberto()) {
			EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(t.getEmp(), t.getTrn());
		}
		DB.commitTransactionIfStartedInThisMethod();
		return result;
	}

	/**
	 * Adds one item to the internal sale named by desc in the given shift, or in the company's
	 * current shift when trn is 0. It fails when neither exists.
	 */
	@Action  @Security(roles = {"producao"})	
	public VendaItem addGasto(
			@Param(name="emp") int emp, @Param(name="prd") int prd
		  , @Param(defaultValue="",name="trn") int trn, @Param(defaultValue="",name="loc") int loc
	      , @Param(name="itm_qtd") double qtd, @Param(name="vd_mesadesc") String desc
	      , @Param(defaultValue="",name="itm_obs") String obs) throws Exception {
		Empresa e = _getEmpresa();
		if (trn==0) {
			trn = e.getTrn();
		}
		int usr = getUsr();
		if (trn==0) {
			throw new ToInterfaceException("Turno não aberto");
		}
		Produto p = _getProdutoExistente(emp, prd);
		// The sale is found or created before the lock is taken; the lock on the company's Produto
		// then covers only the item insert and the stock recalculation.
		Venda v = getVendaGasto(emp, trn, desc, usr, true);
		DBLock.lock(new Produto(emp));
		try {
		VendaItem vi = new VendaItem(emp, v.getVd());
		vi
			.setPrd(prd)
			.setDesc(p.getDesc())
			.setQtd(qtd)
			.setVrUnitario(0d)
			.setVrCheio(0.0)
			.setHrLancamento(new Date())
			.setHrEntrega(new Date())
			.setStatus('K')
			.setUsrLancou(usr)
			;
		// loc and obs are optional: a zero local or a blank note leaves the field unset.
		if (loc>0) {
			vi.setLoc(loc);
		}
		if ( ! obs.trim().isEmpty()) {
			vi.setObs(obs);
		}
		vi.insert();
		// The recalculation targets the company's current shift (e.getTrn()), not the trn
		// parameter.
		EstoqueCmd.calculaVendasTurnoProduto(emp, e.getTrn(), prd);	
		return vi;
		} finally {
			DBLock.unlock(new Produto(emp));
		}
	}

	/**
	 * Finds or creates the internal sale named desc in shift trn. synchronized serializes
	 * find-or-create within this server so that two threads do not both create the sale.
	 */
	public static synchronized Venda getVendaGasto(int emp, int trn, String desc, int usr, boolean retry) throws Exception {
		// A sale qualifies while it is still open, or at any time once the shift is closed. Null
		// closing times are ordered as "now", so an open sale comes first, followed by the most
		// recently closed one.
		Venda v = new Venda().retrieveOne(
				"select v.* from Venda v"
				+ "  join Turno t on t.emp=v.emp and t.trn=v.trn"
				+ " where v.emp=?"
				+ "   and v.trn=?"
				+ "   and v.vd_mesadesc=?"
				+ "   and v.vd_interna='S'"
				+ "   and ( (t.trn_hrfechamento is not null) or (v.vd_hrfechamento is null) )" //recupera venda sem fechamento do turno ou turno já fechado
				+ " order by ifnull(v.vd_hrfechamento,?) desc"
				, emp, trn, desc, new Date());
		if (v==null) {
			Turno t = new Turno(emp, trn).retrieve();
			v = new Venda(emp);
			v
				.setTrn      (trn)
				.setDesc     (desc)
				.setInterna  (true)
				.setUsrAbriu (usr)
				.setDtGerencial(t.getDtGerencial())
				;
			// A failed insert with retry on waits one second and looks again, since another writer
			// may have created the same sale in the meantime.
			try {
				v.insert();
			} catch (Exception e) {
				if ( ! retry ) {
					throw e;
				}
				int vd = v.getVd();
				Thread.sleep(1000);
				v = new Venda().retrieveOne(
						"select v.* from Venda v"
						+ "  join Turno t on t.emp=v.emp and t.trn=v.trn"
						+ " where v.emp=?"
						+ "   and v.trn=?"
						+ "   and v.vd_mesadesc=?"
						+ "   and v.vd_interna='S'"
						+ "   and ( (t.trn_hrfechamento is not null) or (v.vd_hrfechamento is null) )" //recupera venda sem fechamento do turno ou turno já fechado
						+ " order by ifnull(v.vd_hrfechamento,?) desc"
						, emp, trn, desc, new Date());
				// If the sale is still missing, the insert is repeated with an explicit sale
				// number one above the number the failed attempt left on v.
				if (v==null) {
					v = new Venda(emp,vd+1);
					v
						.setTrn      (trn)
						.setDesc     (desc)
						.setInterna  (true)
						.setUsrAbriu (usr)
						.setDtGerencial(t.getDtGerencial())
						;
					v.insert();
				}
			}
		}
		return v;
	}

	/**
	 * First load of the production screen: it checks that the shift is open and that the user
	 * belongs to it, then returns the change marker, the active locals, the queue and the recently
	 * delivered items.
	 */
	@Action
	@Security(roles = {"producao"})
	public Json<Json> getInitFila(@Param(name="emp") int emp, @Param(autofill=true,name="usr") int usr, @Param(defaultValue="0",name="loc") int loc) throws Exception {
		Turno t = _getTurnoAberto(emp);
		_validaUsuarioTurno(emp, t.getTrn(), usr);
		Json<Json> result = new Json<>();
		// The highest Log id tied to a sale acts as a version number; the client sends it back to
		// getFila and getEntregues to learn whether anything changed.
		String sql = "select max(log) as log from Log where emp=? and vd is not null";
		Log l = new Log().retrieveOne(sql,emp);
		result.set("log", l.getLog());
		String sql1 = "select * from Local where ifnull(loc_inativo,'N')!='S' and emp=?";
		RecordList<Local> locs = new Local().retrieveListParameters(sql1, emp);
		result.set("loc", locs);
		RecordList<VendaItem> fila = getItensNaFila(emp, loc);
		result.set(P.FILA, fila);
		// Delivered items from the last 60 minutes are tried first; if there are none, the window
		// widens to 1440 minutes (24 hours). P.HORA returns whichever cut-off was used.
		Date d = Datetime.sumMinutes(new Date(),-60);
		RecordList<VendaItem> entregues = getItensEntregues(emp, loc, d);
		if (entregues.size()==0) {
			d = Datetime.sumMinutes(new Date(),-1440);
			entregues = getItensEntregues(emp, loc, d);
		}
		result.set(P.ENTREGUES, entregues);
		result.set(P.HORA, d);
		return result;
	}

	/**
	 * Polling call: it returns null when no sale-related log is newer than the client's log value,
	 * so an unchanged queue is not sent again.
	 */
	@Action
	@Security(roles = {"producao"})
	public Json<Json> getFila(
			 @Param(name="emp") int emp
			,@Param(autofill=true,name="usr") int usr
			,@Param(defaultValue="0",name="loc") int loc
			,@Param(defaultValue="0",name="log") int log
		) throws Exception {
		Turno t = _getTurnoAberto(emp);
		_validaUsuarioTurno(emp, t.getTrn(), usr);
		Json<Json> result = new Json<>();
		String sql = "select max(log) as log from Log where emp=? and vd is not null";
		Log l = new Log().setLogSQL(false).retrieveOne(sql,emp);
		if ( l.getLog() <= log ) {
			return null;
		}
		result.set("log", l.getLog());
		RecordList<VendaItem> fila = getItensNaFila(emp, loc);
		LOGGER.debug("***** Itens na fila:"+fila.size()+" emp="+emp);
		result.set(P.FILA, fila);
		return result;
	}

	
	/**
	 * Polling call for the delivered list. It uses the same null-when-unchanged rule as getFila
	 * and always uses the 60-minute window.
	 */
	@Action
	@Security(roles = {"producao"})
	public Json<Json> getEntregues(
			 @Param(defaultValue="0",name="loc") int loc
			,@Param(defaultValue="0",name="log") int log
			) throws Exception {
		int emp = getEmp();
		Json<Json> result = new Json<>();
		String sql = "select max(log) as log from Log where emp=? and vd is not null";
		Log l = new Log().retrieveOne(sql,emp);
		if ( l.getLog() <= log ) {
			return null;
		}
		result.set("log", l.getLog());
		Date d = Datetime.sumMinutes(new Date(),-60);
		RecordList<VendaItem> entregues = getItensEntregues(emp, loc, d);
		result.set(P.ENTREGUES, entregues);
		result.set(P.HORA, d);
		return result;
	}

	/**
	 * Builds the production queue for the company's current shift. It includes items with a
	 * positive quantity, a status other than B, K, X or Y, and a non-internal sale.
	 */
	public static RecordList<VendaItem> getItensNaFila(int emp, int loc) throws SQLException {
		boolean producaoDepoisDePago = ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO);
		// _tempoDesdeLancamento is the number of seconds from launch to the "now" parameter.
		// _tempoLancamentoAEntrega runs from launch to delivery, or to production end when there
		// is no delivery yet. The _entregue/_pronto/_fazendo/_espera/_pausa columns flag one
		// status letter each.
		String sql = "select i.*"
				+ "   , p.prd_desc, p.prd_produzido, p.prd_disponibilidadeturno, p.prd_vendaturno, p.prd_estoque, p.prd_controlaestoque, p.prd_validaestoquevenda, p.doc_fotoproducao, p.prd_descproducao, p.prd_img"
				+ "   ,u.usr_nome"
				+ "   ,uA.usr_nome as _usrAbriu"
				+ "   , v.vd_mesadesc, vOrig.vd_mesadesc as _mesaOrigem, v.vd_delivery\n"
				+ "   ,l.loc_desc"
				+ "   ,if(itm_hrlancamento is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento \n"
				+ "   ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega \n"
				+ "   ,if(itm_status='K',true,false) as _entregue\n"
				+ "   ,if(itm_status='G',true,false) as _pronto\n"
				+ "   ,if(itm_status='F',true,false) as _fazendo\n"
				+ "   ,if(itm_status='C',true,false) as _espera\n"
				+ "   ,if(itm_status='P',true,false) as _pausa\n"
				+ " from Empresa e\n"
				+ "    join Venda v on v.emp=e.emp and v.trn=e.trn\n"
				+ "    join VendaItem i on v.emp=i.emp and v.vd=i.vd\n"
				+ "    left join Usuario u on u.usr=i.usr_lancou"
				+ "    left join Usuario uA on uA.usr=v.usr_abriu"
				+ "    left join Venda vOrig on vOrig.emp=i.emp and vOrig.vd=i.vd_origem\n"
				+ "     left join Produto p on p.emp=i.emp and p.prd=i.prd\n"
				+ "     left join Local l on p.emp=l.emp and p.loc=l.loc\n"
				+ "  where e.Emp=? \n"
				+ "    and (i.itm_qtd>0)\n"
				+ "    and (i.itm_status not in ('B','K','X','Y'))"
				+ "    and (ifnull(v.vd_interna,'N')<>'S')\n"
				;
		// With the configuration that sends items to production only after full payment, sales
		// with any amount still due (vd_vrfalta not 0) are left out.
		if (producaoDepoisDePago) {
			sql+= "and (v.vd_vrfalta=0)\n"
				;
		}
		// A local filter keeps items with no local as well as items of that local, so unassigned
		// items appear on every station.
		if (loc>0) {
			sql+=" and (i.loc is null or ifnull(i.loc,"+loc+")="+loc+")\n"; 
		}
		sql+= " order by"
			+ "  ifnull(itm_urgente, 'N') desc"
			+ ", _pronto desc"
			+ ", _fazendo desc"
			+ ", _espera desc"
			+ ", _pausa desc"
			+ ", itm_hrlancamento"
			;
		// The first placeholder is the current time and the second is the company.
		// Collections.sort is stable, so wherever the comparator returns 0 the SQL order (urgent,
		// ready, making, waiting, paused, then launch time) is kept.
		RecordList<VendaItem> fila = new VendaItem().retrieveListParameters(sql,new Date(),emp);
		Collections.sort(fila, comparadorPrioridadeMesaMaisAntigoDepois);
		return fila;
	}

	/**
	 * Returns the delivered ('K') items of the company's current shift whose delivery time is at
	 * or after d, newest delivery first.
	 */
	public static RecordList<VendaItem> getItensEntregues(int emp, int loc, Date d) throws SQLException {
		String sql = "select i.*"
			+ "   ,u.usr_nome"
			+ "   ,uA.usr_nome as _usrAbriu"
			+ "   , v.vd_mesadesc, vOrig.vd_mesadesc as _mesaOrigem\n"
			+ "   ,l.loc_desc"
			+ "   , p.prd_desc, p.prd_produzido, p.prd_disponibilidadeturno, p.prd_vendaturno, p.prd_estoque, p.prd_controlaestoque, p.prd_validaestoquevenda, p.doc_fotoproducao, p.prd_descproducao, p.prd_img"
			+ "   ,if(itm_hrlancamento is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento \n"
			+ "   ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega \n"
			+ "   ,if(itm_status='F',true,false) as _fazendo\n"
			+ "   ,if(itm_status='G',true,false) as _pronto\n"
			+ "   ,if(itm_status='K',true,false) as _entregue\n"
			+ "   ,if(itm_status='P',true,false) as _pausa\n"
			+ " from Empresa e\n"
			+ "    join Venda v on v.emp=e.emp and v.trn=e.trn\n"
			+ "    join VendaItem i on v.emp=i.emp and v.vd=i.vd\n"
			+ "    left join Usuario u on u.usr=i.usr_lancou"
			+ "    left join Usuario uA on uA.usr=v.usr_abriu"
			+ "    left join Venda vOrig on vOrig.emp=i.emp and vOrig.vd=i.vd_origem\n"
			+ "     left join Produto p on p.emp=i.emp and p.prd=i.prd\n"
			+ "     left join Local l on p.emp=l.emp and p.loc=l.loc\n"
			+ "  where e.Emp=? \n"
			+ "    and (i.itm_status='K' and i.itm_hrentrega>= ? )\n"
			+ "    and (i.itm_qtd>0)\n"
			+ "    and (ifnull(v.vd_interna,'N')<>'S')\n"
			;
		if (loc>0) {
			sql+=" and (i.loc is null or ifnull(i.loc,"+loc+")="+loc+")\n"; 
		}
		sql+=" order by itm_hrentrega desc, itm_hrlancamento";
		// The parameters follow the placeholder order: now for the elapsed-time column, then the
		// company, then the cut-off.
		RecordList<VendaItem> entregues = new VendaItem().retrieveListParameters(sql, new Date(), emp, d);
		return entregues;
	}

	/**
	 * Lists the internal items of a shift, defaulting to the company's current shift when trn is
	 * 0. The rows come back in no defined order.
	 */
	@Action  @Security(roles = {"producao"})
	public List<VendaItem> getGastosDoTurno(
			@Param(name="emp") int emp
		  , @Param(name="trn") int trn
	      ) throws Exception {
		if (trn==0) {
			Empresa e = _getEmpresa();
			trn = e.getTrn();
		}
		if (trn==0) {
			throw new ToInterfaceException("Turno não aberto");
		}
		String sql = " select vi.vd, vi.itm, vi.prd, vi.itm_desc, vi.itm_qtd"
			+ "  , vi.itm_hrlancamento "
			+ "  , vi.itm_obs "
			+ "  , v.vd_mesadesc, v.trn "
			+ "  , l.loc_desc "
			+ "  , p.prd_unid "
			+ "  , g.grp_desc "
			+ "  , u.usr_nome"
			+ " from Venda v "
			+ "  join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd "
			+ "  join Produto p on p.emp=vi.emp and p.prd=vi.prd "
			+ "  left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
			+ "  left join Local l on l.emp=vi.emp and l.loc=vi.loc "
			+ "  left join Usuario u on u.usr=vi.usr_lancou"
			+ " where v.vd_interna='S' and v.mes is null and v.emp="+emp
			+" and v.trn="+trn
			;
		List<VendaItem> result = new VendaItem().retrieveList(sql);
		return result;
	}

	/**
	 * Deletes one internal item. The client's quantity must equal the stored one, which guards
	 * against deleting an item that changed after the screen was loaded.
	 */
	@Action  @Security(roles = {"producao"})	
	public VendaItem delGasto(
		  @Param(name="emp") int emp
		, @Param(name="vd" ) int vd
	    , @Param(name="itm") int itm
	    , @Param(name="itm_qtd") double qtd
	    , @Param(autofill=true,name="usr") int usr
	) throws Exception {
		Empresa e = _getEmpresa();
		Venda v = _getVenda(emp, vd);
		int trn = v.getTrn();
		// Only internal sales with no mes value are editable here.
		if ( ! v.isInterna() || v.getMes()!=0 ) {
			throw new ToInterfaceException("Venda não interna.");
		}
		VendaItem vi = new VendaItem(emp, vd, itm).retrieve();
		if (vi==null) {
			throw new ToInterfaceException("Item inexistente.");
		} else if ( vi.getQtd() != qtd) {
			throw new ToInterfaceException("Item inválido.");
		}
		vi.delete();
		// Sales of the product are recalculated for the company's current shift, and inputs and
		// outputs for the sale's own shift when that shift is not open. The log entry is tied to
		// the sale's shift.
		EstoqueCmd.calculaVendasTurnoProduto(emp, e.getTrn(), vi.getPrd());
		EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(emp, trn);
		LogCmd.log(usr,"exclui Gasto",vi.getDesc()+" "+vi.getQtd()+" "+vi.getVrUnitario(), vi, new Turno(v));
		return vi;
	}

	/**
	 * Overwrites the quantity of one internal item with no check against a previous value, then
	 * runs the same recalculation and logging as delGasto.
	 */
	@Action  @Security(roles = {"producao"})	
	public VendaItem setGasto(
			@Param(name="emp") int emp
		  , @Param(name="vd" ) int vd
	      , @Param(name="itm") int itm
	      , @Param(name="itm_qtd") double qtd
	      , @Param(autofill=true,name="usr") int usr
	      ) throws Exception {
		Venda v = _getVenda(emp, vd);
		int trn = v.getTrn();
		if ( ! v.isInterna() ||  v.getMes()!=0 ) {
			throw new ToInterfaceException("Venda não interna.");
		}
		VendaItem vi = new VendaItem(emp, vd, itm).retrieve();
		if (vi==null) {
			throw new ToInterfaceException("Item inexistente.");
		}
		vi.setQtd(qtd);
		vi.update();
		EstoqueCmd.calculaVendasTurnoProduto(emp, _getEmpresa().getTrn(), vi.getPrd());
		EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(emp, trn);
		LogCmd.log(usr,"altera Gasto",vi.getDesc()+" "+vi.getQtd()+" "+vi.getVrUnitario(), vi, new Turno(v));
		return vi;
	}

	/**
	 * Deletes the zero-quantity items of the shift's internal sales that have no mes value, and
	 * returns the number of deleted rows under "q".
	 */
	@Action  @Security(roles = {"producao"})	
	public Json delGastoZero (@Param(name="trn") int trn) throws Exception {
		int emp = getEmp();
		String sql = "delete "
				+" from VendaItem "
				+" where emp="+emp
		        +" and vd in (select v.vd from Venda v where v.emp="+emp+" and v.trn="+trn+" and vd_interna='S' and mes is null)"
		        +" and itm_qtd=0";
		int result = new VendaItem().execUpdate(sql);
		return new Json().set("q", result);
	}

	/**
	 * Generic status change. status0 lists the statuses the client accepts as current and status1
	 * is the target; identical strings return null without reading anything.
	 */
	@Action  @Security(roles = {"producao"})	
	public Json setStatus (
			@Param(name="emp") int emp
		  , @Param(defaultValue="",name="loc") int loc
		  , @Param(name="vd" ) int vd
	      , @Param(name="itm") int itm
	      , @Param(name="itm_status0") String status0
	      , @Param(name="itm_status1") String status1
	     ) throws Exception {
		if ( status0.equals(status1)) {
			return null;
		}
		Usuario u = _getUsuarioLogado();
		VendaItem vi = _getVendaItemExistente(emp, vd, itm);
		// The stored status letter must appear somewhere in status0. Example: status0 "CF" accepts
		// a stored 'F' but rejects 'G', which means another user moved the item first.
		if (status0.indexOf(vi.getStatus())==-1) {
			throw new ToInterfaceException("Item com status alterado por outro usuário ["+vi.getStatus()+"!="+status0+"]");
		} else if ( vi.isTransferidoOuCancelado() ) {
			throw new ToInterfaceException("Item transferido/cancelado.");
		}
		if (loc>0) {
			vi.setLoc(loc);
		}
		char st1 = status1.charAt(0);
		vi.setStatus(status1.charAt(0));
		// Timestamps follow the target. 'C' clears production and delivery. 'F' sets the start
		// only if missing and clears the end and delivery. 'G' sets the end only if missing and
		// clears delivery. 'K' sets delivery only if missing. Any other letter changes only the
		// status.
		switch (st1) {
		case 'C':
			vi.setHrProducaoInicio(null).setUsrProduziu(null).setHrProducaoFim(null).setHrEntrega(null).setUsrEntregou(null);
			break;
		case 'F':
			if (vi.getHrProducaoInicio()==null) {
				vi.setHrProducaoInicio(new Date()).setUsrProduziu(u.getUsr()).setHrProducaoFim(null).setHrEntrega(null).setUsrEntregou(null);
			}
			vi.setHrProducaoFim(null).setHrEntrega(null).setUsrEntregou(null);
			break;
		case 'G':
			if (vi.getHrProducaoFim()==null) {
				vi.setHrProducaoFim(new Date()).setUsrProduziu(u.getUsr());
			}
			vi.setHrEntrega(null).setUsrEntregou(null);
			break;
		case 'K':
			if (vi.getHrEntrega()==null) {
				vi.setHrEntrega(new Date()).setUsrEntregou(u.getUsr());
			}
			break;
		}
		vi.update();
		LogCmd.log(u,"status", status0+"->"+status1, vi);
		// The sale's signal string is recomputed after every change so that it reflects the new
		// set of pending statuses.
		updateVendaSinalizacao(emp, vd);
		return vi;
	}

	/**
	 * Moves the item to 'F'. Unlike setStatus, it always restarts the production start time with
	 * the current user and clears the end and delivery fields.
	 */
	@Action  @Security(roles = {"producao"})	
	public Json iniciarProducao (
			@Param(name="emp") int emp
		  , @Param(defaultValue="",name="loc") int loc
		  , @Param(name="vd" ) int vd
	      , @Param(name="itm") int itm
	      , @Param(name="itm_status") String status0
	     ) throws Exception {
		Usuario u = _getUsuarioLogado();
		VendaItem vi = _getVendaItemExistente(emp, vd, itm);
		if (status0.indexOf(vi.getStatus())==-1) {
			throw new ToInterfaceException("Item com status alterado por outro usuário ["+vi.getStatus()+"!="+status0+"]");
		} else if ( vi.isTransferidoOuCancelado() ) {
			throw new ToInterfaceException("Item transferido/cancelado.");
		}
		if (loc>0) {
			vi.setLoc(loc);
		}
		char status1 = 'F';
		vi
			.setStatus(status1)
			.setHrProducaoInicio(new Date())
			.setHrProducaoFim(null)
			.setUsrProduziu(u.getUsr())
			.setHrEntrega(null)
			.setUsrEntregou(null)
			;
		vi.update();
		LogCmd.log(u,"status", status0+"->"+status1, vi);
		updateVendaSinalizacao(emp, vd);
		return vi;
	}

	/**
	 * Moves the item to 'G', always overwriting the production end time and clearing delivery; the
	 * production start is left unchanged.
	 */
	@Action  @Security(roles = {"producao"})	
	public Json finalizarProducao (
			@Param(name="emp") int emp
		  , @Param(defaultValue="",name="loc") int loc 
		  , @Param(name="vd" ) int vd
	      , @Param(name="itm") int itm
	      , @Param(name="itm_status") String status0
	     ) throws Exception {
		Usuario u = _getUsuarioLogado();
		VendaItem vi = _getVendaItemExistente(emp, vd, itm);
		if (status0.indexOf(vi.getStatus())==-1) {
			throw new ToInterfaceException("Item com status alterado por outro usuário ["+vi.getStatus()+"!="+status0+"]");
		} else if ( vi.isTransferidoOuCancelado() ) {
			throw new ToInterfaceException("Item transferido/cancelado.");
		}
		if (loc>0) {
			vi.setLoc(loc);
		}
		char status1 = 'G';
		vi
			.setStatus(status1)
			.setHrProducaoFim(new Date())
			.setUsrProduziu(u.getUsr())
			.setHrEntrega(null)
			.setUsrEntregou(null)
			;
		vi.update();
		LogCmd.log(u,"status", status0+"->"+status1, vi);
		updateVendaSinalizacao(emp, vd);
		return vi;
	}

	/**
	 * Writes the automatic ingredient consumption for a delivered item. p is the chain from the
	 * sold product down to the product whose components are expanded now, and the method recurses
	 * into each automatic component.
	 */
	public static void insereInsumos(VendaItem vi, int usr, Produto... p) throws Exception {
		List list = (List) ProdutoCmd.getProdutoItens(vi.getEmp(),p[p.length-1].getPrd()).get("list");
		// The quantity is the item quantity times pit_qtd of every chain element after the first.
		// Example: 2 sold of A, A uses 3 of B, B uses 0.5 of C. At chain [A,B], q is 2×3=6, so C
		// gets 0.5×6=3.
		double q = vi.getQtd();
		// multiplica a quantidade pelas quantidades da cadeia de componentes
		for (int i=1;i<p.length;i++) {
			List<ProdutoItem> listItens = list;
			double x = p[i].asDouble("pit_qtd");
			q = q * x;
		}
		Venda vInsumo = null;
		for (ProdutoItem pp : (List<ProdutoItem>) list) {
			boolean gastoAutomatico = pp.isGastoAutomatico();
			double qtd = pp.getQtd()*q;
			if ( gastoAutomatico ) {
				if (qtd==0) continue;
				// An optional component is used only when its pit is among the item's chosen
				// options. Commas are added on both sides so that ids match whole values: for
				// options "3,12", ",3,12," contains ",12," but not ",2,".
				if ( ! pp.getOpcao().isEmpty() ) {
					String opcoes = ","+vi.getPrdOpcoes()+",";
					if ( ! opcoes.contains(","+pp.getPit()+",") ) continue; 
				}
				// The "Insumo" internal sale is looked up at most once per call, and only when
				// something is actually written.
				if (vInsumo==null) vInsumo = ProducaoCmd.getVendaGasto(vi.getEmp(), vi.getInt("trn"), "Insumo", usr, true);
				Produto p2 = new Produto().setAll(pp); p2.setPrd(pp.getPrdComponente());
				String obs = vi.getString("prd_desc");
				obs = obs.isEmpty() ? vi.getDesc() : obs;
				// The note reads like "2x description - Vd:n,Itm:m". In nested calls it is
				// prefixed with the description of the product whose components are being
				// expanded.
				obs = Str.doubleNoDecimalsIf0(vi.getQtd())+"x "+obs+" - Vd:"+vi.getVd()+",Itm:"+vi.getItm()
					;
				if (p.length > 1) {
					obs = p[p.length-1].getDesc()+" | "+obs;
				}
				VendaItem vii = new VendaItem(vi.getEmp(), vInsumo.getVd());
				vii
					.setUsrLancou(vi.getUsrLancou())
					.setHrLancamento(new Date())
					.setPrd       (pp.getPrdComponente())
					.setDesc      (p2.getDesc())
					.setQtd       (qtd)
					.setVdItmOrig (vi.getVd(), vi.getItm())
					.setVrUnitario (0d)
					.setVrCheio   (0.0)
					.setStatus    ('K')
					.setHrEntrega(new Date())
					.setUsrEntregou(usr)
					.setObs(obs)
					;
				// The local comes from the sold item first, then from the root product of the
				// chain, then from the component itself.
				if (vi.getLoc() > 0) {
					vii.setLoc(vi.getLoc());
				} else if (p[0].getLoc() > 0) {
					vii.setLoc(p[0].getLoc());
				} else if (p2.getLoc() > 0) {
					vii.setLoc(p2.getLoc());
				}
				vii.insert();
				EstoqueCmd.calculaVendasTurnoProduto(vi.getEmp(), vi.getInt("trn"), vii.getPrd());
				// p2 is a copy of the component-link fields with its product set to the component,
				// so the next level reads the component's list and multiplies by this link's
				// pit_qtd. Only automatic components are recursed into.
				Produto [] cadeiaP = Arrays.copyOf(p, p.length+1);
				cadeiaP[p.length] = p2;
				insereInsumos(vi, usr, cadeiaP);
			}
		}
	}

	/**
	 * Marks an item delivered and records its ingredient consumption. The item lock and the
	 * company's product lock are held for the whole step and released in finally in both success
	 * and failure.
	 */
	@Action  
	@Security(roles = {"producao","vendas"})	
	public Json entregar (
			  @Param(name="emp") int emp
			, @Param(defaultValue="",name="loc") int loc
		    , @Param(name="vd" ) int vd
	        , @Param(name="itm") int itm
	        , @Param(name="itm_status") String status0
	     ) throws Exception {
		DBLock.lock(new VendaItem(emp, vd, itm));
		DBLock.lock(new Produto(emp));
		VendaItem vi;
		try {
		Usuario u = _getUsuario();
			Venda v = _getVendaExistente(emp, vd);
			vi = _getVendaItemExistente(emp, vd, itm);
			if (status0.indexOf(vi.getStatus())==-1) {
				throw new ToInterfaceException("Item com status alterado por outro usuário ["+vi.getStatus()+"!="+status0+"]");
			} else if ( vi.isTransferidoOuCancelado() ) {
				throw new ToInterfaceException("Item transferido/cancelado.");
			}
			Produto p = _getProdutoExistente(emp, vi.getPrd());
			if (loc>0) {
				vi.setLoc(loc);
			}
			char status1 = 'K';
			vi
				.setStatus(status1)
				.setHrEntrega(new Date())
				.setUsrEntregou(u.getUsr())
				;
			// The transaction starts after all checks pass and covers the status update, the log,
			// the ingredient items and the stock recalculation; any exception rolls it back and is
			// rethrown.
			DB.startTransaction();  
		vi.update();
		LogCmd.log(u,"status", status0+"->"+status1, vi);
		
		// The method looks for ingredient items already written for this item in an "Insumo" sale
		// of the same shift; if any exist, none are written again, so a second delivery does not
		// consume stock twice.
		VendaItem vii = new VendaItem().retrieveOne(
				    "select * from Venda v"
				  + " join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd"
				  + " where v.emp=? and v.trn=?"
				  + " and v.vd<>?"
				  + " and v.vd_mesadesc like 'Insumo%'"
				  + " and vi.vd_origem=? and vi.itm_origem=?"
				  ,emp,v.getTrn(),v.getVd(),vi.getVd(),vi.getItm()
				  );
		if (vii==null) {
			insereInsumos(vi, getUsr(), p);
		}
		EstoqueCmd.calculaVendasTurnoProduto(vi.getEmp(), vi.getInt("trn"), vi.getPrd());
		DB.commitTransactionIfStartedInThisMethod();
		// The sale's signal is refreshed after the commit.
		updateVendaSinalizacao(emp, vd);
		} catch (Exception e) {
			DB.rollbackTransaction();
			throw e;
		} finally {
			DBLock.unlock(new VendaItem(emp, vd, itm));
			DBLock.unlock(new Produto(emp));
		}
		return vi;
	}

	/**
	 * Sets status 'P' only; the production and delivery times are kept, so the original start time
	 * survives a later resume.
	 */
	@Action  @Security(roles = {"producao", "vendas"})	
	public Json pausar (
			@Param(name="emp") int emp
		  , @Param(defaultValue="",name="loc") int loc
		  , @Param(name="vd" ) int vd
	      , @Param(name="itm") int itm
	      , @Param(name="itm_status") String status0
	     ) throws Exception {
		Usuario u = _getUsuarioLogado();
		VendaItem vi = _getVendaItemExistente(emp, vd, itm);
		if (status0.indexOf(vi.getStatus())==-1) {
			throw new ToInterfaceException("Item com status alterado por outro usuário ["+vi.getStatus()+"!="+status0+"]");
		} else if ( vi.isTransferidoOuCancelado() ) {
			throw new ToInterfaceException("Item transferido/cancelado.");
		}
		if (loc>0) {
			vi.setLoc(loc);
		}
		char status1 = 'P';
		vi.setStatus(status1);
		vi.update();
		updateVendaSinalizacao(emp, vd);
		LogCmd.log(u,"status", status0+"->"+status1, vi);
		return vi;
	}

	/**
	 * Clears the printed flag so that the item is printed again, unless its product is configured
	 * never to print for production.
	 */
	@Action  @Security(roles = {"producao","vendas"})	
	public Json imprimeNovamente(
		  @Param(name="emp") int emp
		, @Param(name="vd") int vd
		, @Param(name="itm") int itm
	     ) throws Exception {
		Usuario u = _getUsuarioLogado();
		VendaItem vi = _getVendaItemExistente(emp, vd, itm);
		if (vi.getBoolean("prd_naoimprimeproducao")) {
			throw new ToInterfaceException("Produto está configurado para não ser impresso");
		}
		vi.setImpresso(false);
		vi.update();
		LogCmd.log(u,"altera","Reimprimir Produção",vi);
		return vi;
	}

	/**
	 * Stores in vd_sinalizacao the distinct statuses of the sale's items that are not 'K',
	 * concatenated in query order. Example: items C, C, F and K give "CF"; a sale whose items are
	 * all delivered gets an empty string.
	 */
	private void updateVendaSinalizacao (int emp, int vd) throws SQLException {
		String sql = "select itm_status"
		  + " from VendaItem as i"
		  + "   where i.emp="+emp
		  + "     and i.vd="+vd
		  + "     and i.itm_status not in ('K') group by itm_status"
		  ;
		List<VendaItem> list = new VendaItem().retrieveList(sql);
		String sinalizacao = "";
		for (VendaItem vi : list) {
			sinalizacao += vi.getStatus();
		}
		new Venda().execUpdate("update Venda set vd_sinalizacao=? "
				+ " where emp=? and vd=?", sinalizacao, emp, vd
				);
	}

	/**
	 * Returns the logged-in company's rows and raises an error when there are more than two.
	 */
	@Action  @Security(roles = {"producao","vendas"})
	public List<Empresa> getQualquerCoisa () throws Exception {
		
		RecordList<Empresa> e = new Empresa().retrieveList("select * from Empresa where emp="+getEmp());
		if (e.size() > 2) {
			throw new ToInterfaceException("DEU ERRO");
		}
		return e;
		
	}


	/**
	 * Queue order: undelivered before delivered, urgent before not urgent, and prioritized
	 * (priority above 0) before not prioritized. Within one sale a higher priority comes first.
	 * Between two prioritized sales the lower sale number comes first. Every other pair ties,
	 * which leaves the SQL order in place.
	 */
	public static Comparator<VendaItem> comparadorPrioridadeMesaMaisAntigoDepois = new Comparator<VendaItem>() {
		public int compare(VendaItem primeiro, VendaItem segundo) {
			if ( primeiro.get("itm_hrentrega") == null && segundo.get("itm_hrentrega") != null) return -1;
			if ( primeiro.get("itm_hrentrega") != null && segundo.get("itm_hrentrega") == null) return 1;
			if ( primeiro.isUrgente() && ! segundo.isUrgente() ) return -1;
			if ( segundo.isUrgente() && ! primeiro.isUrgente() ) return 1;
			if ( primeiro.getPrioridade() > 0 != segundo.getPrioridade() > 0 ) return primeiro.getPrioridade() > 0 ? -1 : 1;
			if ( primeiro.getVd() == segundo.getVd() ) {
				if ( primeiro.getPrioridade() > segundo.getPrioridade() ) return -1;
				if ( primeiro.getPrioridade() < segundo.getPrioridade() ) return 1;
			}
			else if ( primeiro.getPrioridade() > 0 ) return Integer.compare(primeiro.getVd(), segundo.getVd());
			return 0;
		}
	};
	/**
	 * Same order as the previous comparator, but ties are broken by launch time, earliest first,
	 * with a missing launch time placed before any set one.
	 */
	public static Comparator<VendaItem> comparadorPrioridadeMesaMaisAntigoAntes = new Comparator<VendaItem>() {
		public int compare(VendaItem primeiro, VendaItem segundo) {
			if ( primeiro.get("itm_hrentrega") == null && segundo.get("itm_hrentrega") != null) return -1;
			if ( primeiro.get("itm_hrentrega") != null && segundo.get("itm_hrentrega") == null) return 1;
			if ( primeiro.isUrgente() && ! segundo.isUrgente() ) return -1;
			if ( segundo.isUrgente() && ! primeiro.isUrgente() ) return 1;
			if ( primeiro.getPrioridade() > 0 != segundo.getPrioridade() > 0 ) return primeiro.getPrioridade() > 0 ? -1 : 1;
			if ( primeiro.getVd() == segundo.getVd() ) {
				if ( primeiro.getPrioridade() > segundo.getPrioridade() ) return -1;
				if ( primeiro.getPrioridade() < segundo.getPrioridade() ) return 1;
			}
			else if ( primeiro.getPrioridade() > 0 ) return Integer.compare(primeiro.getVd(), segundo.getVd());
			if ( primeiro.get("itm_hrlancamento") == null && segundo.get("itm_hrlancamento") != null) return -1;
			if ( primeiro.get("itm_hrlancamento") != null && segundo.get("itm_hrlancamento") == null) return 1;
			return primeiro.getHrLancamento().compareTo(segundo.getHrLancamento());
		}
	};


}
