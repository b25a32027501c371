/*
 * Builds and saves the accounting entries (Lancamento) that assign debit and credit cost centres
 * to a company's purchases, shift sales, payments, discounts, stock cost, cash movements and stock
 * counts. getPossiveisLancamentos lists one month of source documents, each with a status showing
 * how many of its stored entries still lack a debit or credit centre. Each get…Lancamentos method
 * recomputes proposed entries from the source tables and fills their centres from configuration,
 * product, group or NCM defaults. It then pairs each proposal with a stored entry and returns the
 * stored one when description and value agree. Each set…Lancamentos method takes the edited rows
 * as indexed form fields. Under a per-company DBLock and a transaction, it deletes the stored
 * entries of those types, inserts the new rows with reserved ids, compares lock-check snapshots
 * taken before and after, commits, logs, and returns the refreshed get… result.
 */
package renrenix.cmds.fin;

import renrenix.DBLock;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.RenreNixCmd;
import renrenix.cmds.EstoqueCmd;
import renrenix.cmds.LogCmd;
import renrenix.cmds.NCMCmd;
import renrenix.entities.CC;
import renrenix.entities.Compra;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Lancamento;
import renrenix.entities.NCM;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.financeiro.CCPadrao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class ClassificacaoCmd extends RenreNixCmd {
	private final static Logger LOGGER = Logger.getLogger(ClassificacaoCmd.class);
	
	/**
	 * Orders entries so that any entry without both centres comes first. Collections.sort is
	 * stable, so within each group the order built by the caller is kept. A centre id of 0 counts
	 * as unset, so a zero product of the two ids means the entry is unclassified.
	 */
	static Comparator<Lancamento> comparadorNaoClassificadosPrimeiro = new Comparator<Lancamento>() {
		@Override
		public int compare(Lancamento a, Lancamento b) {
			// Example: credit 12 and debit 0 give a product of 0, so the entry is unclassified;
			// credit 12 and debit 7 give 84, so it is classified.
			boolean aClassificado = a.getCCCredito()*a.getCCDebito()!=0;
			boolean bClassificado = b.getCCCredito()*b.getCCDebito()!=0;
			if (bClassificado && !aClassificado)
				return -1;
			if (aClassificado && !bClassificado)
				return 1;
			return 0;
		}
	};
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> getPossiveisLancamentos(
			@Cmd.Param(name="emp")  int emp
			,@Cmd.Param(defaultValue="",name="d0") String anoMes
	) throws Exception {
		// Rows are appended in a fixed order: purchases, sales, receivables, discounts, stock,
		// cash and counts. Within each group the row order comes from the SQL ORDER BY of that
		// group.
		ArrayList<Lancamento> result = new ArrayList<>();
		// The company-wide lock on Lancamento(emp,0) is the same key that every set… method takes,
		// so this listing never reads a half-written classification. The finally block always
		// releases it.
		DBLock.lock(new Lancamento(emp,0));
		try {
			// The month defaults to the current one. anoMes, expected in the same YYYY-MM form
			// that toStr_YYYY_MM produces, replaces it only when it names a different month. d0
			// and d1 then bound the whole month for every query below.
			Date d0 = Datetime.getFirstDayOfMonth(new Date());
			if (!anoMes.isEmpty() && !anoMes.equals(Datetime.toStr_YYYY_MM(d0))) 
				d0 = Datetime.firstDayOfMonth(anoMes);
			Date d1 = Datetime.getLastDayOfMonth(d0);
			// --- Compras ---    
			String sql = 
			   "select 'Compra' as lan_tipo"
			+ "        , c.cmp as lan" 
			+ "        , c.cmp_dtgerencial as lan_data" 
			+ "        , c.cmp_vrtotal as lan_valor"
			+ "        , concat('Compra a ',f.frn_alias, if(c.cmp_dtestoque is not null,concat(' - Dt.Estoque:',c.cmp_dtestoque),'') ) as lan_desc"
			+ "        , if(c.cmp_dtestoque is not null,'RECEBIDO',if(a.arq_produtosassociados='S','Ñ RECEBIDO','Ñ ASSOCIADO')) as lan_consolidado" 
			+ " from Compra c" 
			+ "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
			+ "   left join Arquivo a on a.emp=c.emp and a.arq=c.arq"
			+ " where c.emp=?"
			+ "   and c.cmp_dtgerencial between ? and ?"
			+ " order by c.cmp_dtgerencial desc, c.cmp desc";
			// The SQL aliases map each purchase onto Lancamento fields: lan holds the purchase id,
			// and lan_consolidado starts with the receipt/association state, which the loop below
			// may extend.
			List<Lancamento> list = new Lancamento().retrieveListParameters(sql,emp,d0,d1);
			int c = 0;
			for (Lancamento l : list) {
				// Beyond the 30th row, purchases more than 61 days from the end of the period are
				// marked "?" and skip the two per-row count queries, which bounds the number of
				// queries for long lists.
				if (++c>30 && Datetime.dateDiffInDays(d1,l.getData())>61) {
					l.setConsolidado("?");
					continue;
				}
				
				// q counts the stored entries of this purchase, and classificados counts those
				// having both credit and debit centres. A purchase with no stored entries (q=0)
				// keeps its status from the SQL unchanged.
				String sql2 = "select count(*) q, sum( if((cc_credito is null || cc_debito is null), 0, 1) ) as classificados from Lancamento where emp=? and cmp=?";
				Lancamento ll = new Lancamento().retrieveOne(sql2, emp, l.getLan());
				int q = ll.getInt("q");
				if (q>0) {
					int qc = ll.getInt("classificados");
					if (qc == q) {
						// A fully classified purchase still needs at least one group or product
						// entry to be reported as "OK"; with only duplicates classified it gets
						// the "Sem lançamentos de Produtos" suffix.
						sql2 = "select count(*) q, sum( if((cc_credito is null || cc_debito is null), 0, 1) ) as classificados from Lancamento where emp=? and cmp=? and lan_tipo in (?,?)";
						Lancamento llTipos = new Lancamento().retrieveOne(sql2, emp, l.getLan(), "Compra | Grupo", "Compra | Produto");
						int qTipos = llTipos.getInt("q");
						if (qTipos==0)
							l.setConsolidado(l.getConsolidado()+" - Sem lançamentos de Produtos");
						else
							l.setConsolidado("OK");
					} else {
						// The suffix is appended to the SQL status. Example: status "RECEBIDO"
						// with q=5 and qc=3 becomes "RECEBIDO - 2/5 lançamentos a classificar".
						l.setConsolidado(l.getConsolidado()+" - "+(q-qc)+"/"+q+" lançamentos a classificar");				
					}					
				}
			}
			result.addAll(list);
			list.clear();
			
			
			// --- Vendas ---
			String sqlVendas = 
			   "select 'Vendas' as lan_tipo"
			   + "        , t.trn as lan" 
			   + "        , t.trn_dtgerencial as lan_data" 
			   + "        , concat('Vendas do Turno #', t.trn, ' ', ifnull(t.trn_desc,'')) as lan_desc"
			   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO') as lan_consolidado" 
			   + "        , sum(v.vd_vrpagamentos) as lan_valor"
			   + " from Turno t" 
			   + "   join Venda v on v.emp=t.emp and v.trn=t.trn"
			   + " where t.emp=?"
			   + "   and t.trn_dtgerencial between ? and ?"
			   + "   and v.vd_vrpagamentos>0"
			   + " group by t.trn, t.trn_dtgerencial"
			   + "        , concat('Vendas do Turno #', t.trn, ' ', ifnull(t.trn_desc,''))"
			   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO')"
			   + " order by t.trn_dtgerencial desc, t.trn desc";
			// Sales, receivables and discounts share one shape: one row per turn in the month,
			// with lan set to the turn id. lan_valor sums payments (vd_vrpagamentos) or discounts
			// over that turn's sales. Turns with no positive amount are excluded by the WHERE
			// filter.
			List<Lancamento> listaVendas = new Lancamento().retrieveListParameters(sqlVendas,emp,d0,d1);
			// The status comes from the entries of the sales types stored for the turn; see
			// setObsConsolidados.
			setObsConsolidados(emp, listaVendas, Lancamento.TIPO.TIPOS_VENDA,d1);
			result.addAll(listaVendas);
			listaVendas.clear();
			
			String sqlRecebiveis = 
					   "select 'Recebiveis' as lan_tipo"
					   + "        , t.trn as lan" 
					   + "        , t.trn_dtgerencial as lan_data" 
					   + "        , concat('Pagamentos Recebidos no Turno #', t.trn, ' ', ifnull(t.trn_desc,'')) as lan_desc"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO') as lan_consolidado" 
					   + "        , sum(v.vd_vrpagamentos) as lan_valor"
					   + " from Turno t" 
					   + "   join Venda v on v.emp=t.emp and v.trn=t.trn"
					   + " where t.emp=?"
					   + "   and t.trn_dtgerencial between ? and ?"
					   + "   and v.vd_vrpagamentos>0"
					   + " group by t.trn, t.trn_dtgerencial"
					   + "        , concat('Pagamentos Recebidos no Turno #', t.trn, ' ', ifnull(t.trn_desc,''))"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO')"
					   + " order by t.trn_dtgerencial desc, t.trn desc";
					List<Lancamento> listaRecebiveis = new Lancamento().retrieveListParameters(sqlRecebiveis,emp,d0,d1);
					// Receivables use the same turn totals as sales, but their status counts only
					// the receipt entry types.
					setObsConsolidados(emp, listaRecebiveis, Lancamento.TIPO.TIPOS_RECEBIMENTOS,d1);
					result.addAll(listaRecebiveis);
					listaRecebiveis.clear();
					
			String sqlDescontos = 
					   "select 'Descontos' as lan_tipo"
					   + "        , t.trn as lan" 
					   + "        , t.trn_dtgerencial as lan_data" 
					   + "        , concat('Descontos do Turno #', t.trn, ' ', ifnull(t.trn_desc,'')) as lan_desc"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO') as lan_consolidado" 
					   + "        , sum(v.vd_vrdescontos) as lan_valor"
					   + " from Turno t" 
					   + "   join Venda v on v.emp=t.emp and v.trn=t.trn"
					   + " where t.emp=?"
					   + "   and t.trn_dtgerencial between ? and ?"
					   + "   and v.vd_vrdescontos>0"
					   + " group by t.trn, t.trn_dtgerencial"
					   + "        , concat('Descontos do Turno #', t.trn, ' ', ifnull(t.trn_desc,''))"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO')"
					   + " order by t.trn_dtgerencial desc, t.trn desc";
					List<Lancamento> listaDescontos = new Lancamento().retrieveListParameters(sqlDescontos,emp,d0,d1);
					setObsConsolidados(emp, listaDescontos, Lancamento.TIPO.TIPOS_DESCONTO,d1);
					result.addAll(listaDescontos);
					listaDescontos.clear();
			
			String sqlEstoque = 
				   "select 'Estoque' as lan_tipo"
					   + "        , t.trn as lan" 
					   + "        , t.trn_dtgerencial as lan_data" 
					   + "        , concat('Custo de Estoque do Turno #', t.trn, ' ', ifnull(t.trn_desc,'')) as lan_desc"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO') as lan_consolidado" 
					   + "        , sum(vi.itm_qtd * p.prd_precocusto) as lan_valor"
					   + " from Turno t" 
					   + "   join Venda v on v.emp=t.emp and v.trn=t.trn"
					   + "   join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd"
					   + "   join Produto p on p.emp=vi.emp and p.prd=vi.prd"
					   + " where t.emp=?"
					   + "   and t.trn_dtgerencial between ? and ?"
					   + " group by t.trn, t.trn_dtgerencial"
					   + " order by t.trn_dtgerencial desc, t.trn desc"
					   ;
					// The stock cost of a turn is the sum of quantity times product cost price
					// over all its sold items. This query has no amount filter, so turns whose
					// items all have a null cost still appear.
					List<Lancamento> listaEstoque = new Lancamento().retrieveListParameters(sqlEstoque,emp,d0,d1);
					setObsConsolidados(emp, listaEstoque, Lancamento.TIPO.TIPOS_ESTOQUE,d1);
					result.addAll(listaEstoque);
					listaEstoque.clear();
					
			String sqlCaixa = 
					   "select 'Caixa' as lan_tipo"
					   + "        , t.trn as lan" 
					   + "        , t.trn_dtgerencial as lan_data" 
					   + "        , t.trn_caixalancamentosvalor as lan_valor"
					   + "        , concat('Lançamentos no Caixa do Turno #', t.trn, ' ', ifnull(t.trn_desc,'')) as lan_desc"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO') as lan_consolidado" 
					   + " from Turno t" 
					   + " where t.emp=?"
					   + "   and t.trn_dtgerencial between ? and ?"
					   + "   and exists(select * from Lancamento l where l.emp=t.emp and l.trn=t.trn and l.lan_tipo=?)"					   
					   + " group by t.trn, t.trn_dtgerencial"
					   + "        , concat('Custo de Estoque do Turno #', t.trn, ' ', ifnull(t.trn_desc,''))"
					   + "        , if(t.trn_status='X','TRN ENCERRADO','TRN EM ANDAMENTO')"
					   + " order by t.trn_dtgerencial desc, t.trn desc"
					   ;
					// Only turns that already hold at least one "Turno | Caixa" entry are listed.
					// Their amount is the cash total that setCaixaLancamentos stores on the turn.
					List<Lancamento> listaCaixa = new Lancamento().retrieveListParameters(sqlCaixa,emp,d0,d1,"Turno | Caixa");
					setObsConsolidados(emp, listaCaixa, new String[] {"Turno | Caixa"},d1);
					result.addAll(listaCaixa);
					listaCaixa.clear();
					
			String sqlContagem = 
					   "select 'Contagem' as lan_tipo"
			   		   + "        , p.pio_data as lan_data"
					   + "        , min(p.pio) as lan" 
					   + "        , sum(p.pio_valor) as lan_valor"
					   + "        , 'Ajuste de estoque por contagem' as lan_desc"
					   + " from ProdutoIO p"
					   + " where p.emp=?"
					   + "   and p.pio_data between ? and ?"
					   + "   and p.pio_contagem='S'"
					   + " group by p.pio_data"					   
					   + " order by p.pio_data desc";
					// Count adjustments are grouped by date rather than by turn. lan takes the
					// smallest ProdutoIO id of that date. The SQL sets no status, and no count
					// query runs for these rows.
					List<Lancamento> listaContagem = new Lancamento().retrieveListParameters(sqlContagem,emp,d0,d1);
					result.addAll(listaContagem);
					listaContagem.clear();
					
			return result;
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
		}
	}
	
	/**
	 * Sets the status of turn-based listing rows from their stored entries. Only entries of the
	 * given types are counted, and l.getLan() is used as the turn id. Unlike the purchase branch,
	 * the status is replaced, not appended to. Rows with no stored entries keep their SQL status,
	 * such as "TRN ENCERRADO".
	 */
	public static void setObsConsolidados(int emp, List<Lancamento> list, String[] tipos, Date d1) throws SQLException {
		int c = 0;
		for (Lancamento l : list) {
			// Same limit as for purchases: beyond 30 rows, rows more than 61 days away from d1 get
			// "?" and no query.
			if (++c>30 && Datetime.dateDiffInDays(d1,l.getData())>61) {
				l.setConsolidado("?");
				continue;
			}
			// Util.getIn turns the type names into the text of the SQL IN list, and that text is
			// placed into the statement; the emp and turn values are bound as parameters.
			String in = Util.getIn(tipos);
			String sql2 = "select count(*) q, sum( if((cc_credito is null || cc_debito is null), 0, 1) ) as classificados from Lancamento where emp=? and trn=? and lan_tipo in (" + in + ")";
			Lancamento ll = new Lancamento().retrieveOne(sql2, emp, l.getLan());
			int q = ll.getInt("q");
			if (q>0) {
				int qc = ll.getInt("classificados");
				// Example: q=4, qc=4 gives "OK"; q=4, qc=1 gives "3/4 lançamentos a classificar".
				if (qc == q) {
					l.setConsolidado("OK");
				} else {
					l.setConsolidado((q-qc)+"/"+q+" lançamentos a classificar");				
				}					
			}
		}
		
	}         

	
	///////////////////////////////////////////////////////////////////////////
	///////////// Classificadores
	///////////////////////////////////////////////////////////////////////////
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> getCaixaLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int trn
	) throws Exception {
		// A cash cost-centre configuration is required before anything is read; without it the
		// user receives a ToInterfaceException.
		Config c = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
		if (c==null)
			throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
		// The turn lookup runs for its side effect before any entry is read; its return value is
		// not used here.
		_getTurnoExistente(emp, trn);
		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		// Unlike the other classifiers, cash entries are not recomputed. The stored "Turno |
		// Caixa" entries of the turn are the proposal, in the order they were entered.
		RecordList<Lancamento> result = new Lancamento().retrieveListParameters(
				sql+" where l.emp=? and l.trn=? and l.lan_tipo=? order by lan_hrlancamento"
			, emp, trn, "Turno | Caixa");
		
		// set config valores default
		CCPadrao ccPadrao = new CCPadrao();
		// Entries without a credit centre get defaults that CCPadrao derives from their
		// description. The "_alterado"="S" marker tells the caller which rows were changed in
		// memory. Nothing is saved here; only setCaixaLancamentos writes.
		for (Lancamento l : result) {
			if (l.isNull("cc_credito")) {
				boolean alterado = ccPadrao.setCCPadrao(l,emp,l.getDesc(),true);
				if (alterado)
					l.set("_alterado","S");
			}
		}		
		
		return result;
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public static List<Lancamento> getVendasLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int trn
	) throws Exception {
		// Static so that setVendasLancamentos can call it directly to return the refreshed list.
		final String msgFalta = "Faltando configuração de ";
		// The receivables centre is the credit side of every generated sales row and of every fee
		// row, so an unset or zero configuration stops the method before any query.
		Config ccRecebiveis = ConfigCmd.getConfig(emp, Config.V.CC_ATIVO_RECEBIVEIS);
		if (ccRecebiveis==null || ccRecebiveis.getValorInt()==0)
			throw new ToInterfaceException(msgFalta+Config.V.CC_ATIVO_RECEBIVEIS.desc());
		Turno t = _getTurnoExistente(emp, trn);
		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		// The query only serves to obtain an empty RecordList<Lancamento> of the right type; it is
		// cleared at once and then filled by the matching below.
		RecordList<Lancamento> result = 
				new Lancamento().retrieveList(sql+" where  l.lan=1 and l.emp=200",0,1);
		result.clear();
		
		// get Produtos
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select g.grp, g.grp_desc, p.prd, p.prd_nfencm"
				+ "    , ifnull(p.cc_venda,g.cc_venda) as cc_debito"
				+ "    , ifnull(cp.cc_codigo,cg.cc_codigo) as _cc_codigo_deb"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc"
				+ "    , 'Venda | Produto' as lan_tipo"
				+ "    , round((itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd,2) as itm_vrunitario"
				+ "    , sum(itm_qtd*itm_vrunitario) as itm_vrcheio"
				+ "    , sum(itm_vrdesconto) as itm_vrdesconto"
				+ "    , sum(itm_qtd) as itm_qtd"
				+ "    , min(v.vd_mesadesc) as vd_mesadesc0"
				+ "    , max(v.vd_mesadesc) as vd_mesadesc1\n"
				+ " from Venda v\n"
				+ "    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd"
				+ "    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ "    left join CC cp on cp.emp=p.emp and cp.cc=p.cc_venda"
				+ "    left join CC cg on cg.emp=g.emp and cg.cc=g.cc_venda\n"
				+ " where v.emp=? "
				+ " and v.trn=?\n"
				+ "    and itm_qtd>0"
				+ "    and (itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd<>0 \n"
				+ "    and (itm_vrcheio - ifnull(itm_vrdesconto,0)) <> 0\n"
				+ "    and itm_status not in ('Y','X')\n"
				+ " group by "
				+ "      g.grp, g.grp_desc, p.prd, p.prd_nfencm"
				+ "    , ifnull(p.cc_venda,g.cc_venda)"
				+ "    , ifnull(cp.cc_codigo,cg.cc_codigo)"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc)"
				+ "    , round((itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd,2) "				
			, emp,trn);		
		
		// set condigs valores default
		String inNCM = "";
		// Builds a comma-separated list of distinct quoted NCM codes, such as 'a','b', so that one
		// NCMCmd.getNCMsDeUmaLista call loads every NCM needed for the fallback lookups below.
		// Empty NCMs are not added.
		String delimNCM = "";
		for (Lancamento l : list) {
			if (l.getCCCredCodigo().isEmpty()) {
				String ncm = l.getString("prd_nfencm");
				if (!inNCM.contains("'"+escapeNCM(ncm)) && !ncm.isEmpty()) {
					inNCM+=delimNCM+"'"+escapeNCM(ncm)+"'";
					delimNCM=",";
				}
			}	
		}
		RecordList<NCM> ncms = NCMCmd.getNCMsDeUmaLista(inNCM);
		
		// alimenta
		for (Lancamento l : list) {
			// Value is gross minus discount. Example: 3 items at 10.00 with a 5.00 discount give
			// itm_vrcheio 30 and a value of 25.
			l.setValor( l.asDouble("itm_vrcheio") - l.asDouble("itm_vrdesconto"));
			l.setEmp(emp)
				.setTrn(trn)
				.setData(t.getDtGerencial())
				.setCCCredito(ccRecebiveis.getValorInt())
				.setCCCredCodigo(ccRecebiveis.getValorString());
			// Rows with zero quantity are left out of the result entirely, because the continue
			// skips the matching step.
			if (l.asDouble("itm_qtd") == 0)
				continue;
			
			if (l.asDouble("itm_qtd") != 0) {
				// Whole quantities lose the ".0" that Double.toString adds; for example, 2.0
				// becomes "2". A formatted unit price ending in ",00" has that ending cut as well,
				// so the description reads like "2 x R$12".
				String qtdTexto = ""+ l.asDouble("itm_qtd");
				if (qtdTexto.endsWith(".0"))
					qtdTexto = qtdTexto.substring(0,qtdTexto.lastIndexOf('.'));
				if (l.getValor()!=0) {
					double unit = l.asDouble("itm_vrunitario");
					qtdTexto+=" x "+Str.money("R$",unit);
					if (qtdTexto.endsWith(",00"))
						qtdTexto = qtdTexto.substring(0,qtdTexto.lastIndexOf(','));
				}
				// When all grouped sales came from one table, the note shows it once; otherwise it
				// shows the first and last table descriptions, each cut to 5 characters.
				if (l.getString("vd_mesadesc0").equals(l.getString("vd_mesadesc1"))) 
						l.addObs("mesa:"+l.getString("vd_mesadesc0"));
				else
					l.addObs("mesas:"+Str.left(l.getString("vd_mesadesc0"),5)+" .. "+Str.left(l.getString("vd_mesadesc1"),5));
				l.setDesc(l.getDesc()+" ["+qtdTexto+"]");
			}	
			// A debit centre from the product or group takes precedence. Only when both are unset
			// is the centre looked up by NCM in the preloaded list. If no centre is found, the
			// note tells the user to configure the product group.
			if (l.getCCDebito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCVenda(emp,ncm,ncms);
					if (cc != null) {
						l.setCCDebito(cc.getCC()).setCCDebCodigo(cc.getCodigo());
					} else {
						l.addObs("NCM sem classificação: "+ncm+" Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
					}
				} else {
					l.addObs("Produto sem NCM. Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
				}
			}
			
			// Stored entries for the same turn, product and type are ranked by how close their
			// value is to the proposed one, so the first unused candidate is the nearest in value.
			String sql2 = 
					Lancamento.SQL.COM_CC_CODIGO
				+ " where l.emp=? and l.trn=? and l.prd=? and l.lan_tipo=?"
				+ " order by abs(l.lan_valor-"+l.getValor()+")";	
			if (l.getVd() > 0)
				sql2 += " and vd="+l.getVd();
			RecordList<Lancamento> listaExistentes = new Lancamento().retrieveListParameters(sql2, emp,trn,l.getPrd(), l.getTipo());
			// With no stored candidate, the proposal itself is returned as a new, unsaved row.
			if (listaExistentes.isEmpty())
				result.add(l);
			// Only the first candidate not already in the result is considered, and break stops
			// after it. When description and value agree, only the stored row is returned.
			// Otherwise both rows are returned, each carrying notes about the other through
			// FinanceiroCmd.setObs. If every candidate is already in the result, this proposal
			// adds nothing.
			for (Lancamento l2 : listaExistentes) {
				if (contem(result,l2))
					continue;
				if (l.getDesc().equals(l2.getDesc()) && l.getValor()==l2.getValor()) {
					FinanceiroCmd.setObs(l,l2);
					l2.setValor(l.getValor());
					result.add(l2);
				} else {
					result.add(l);
					FinanceiroCmd.setObs(l2,l);
					result.add(l2);
				}
				break;				
			}				
		}
		
		//get taxas   vd_repique, vd_couvert
		Venda v = new Venda().retrieveOne(
				"select sum(vd_vrrepique) as vd_vrrepique"
				+ "  , sum(vd_vrprodutos) as vd_vrprodutos"
				+ "  , sum(vd_vrcouvert) as vd_vrcouvert"
				+ "  , sum(vd_qtdcouvert) as vd_qtdcouvert"
				+ "  , sum(vd_pessoas) as vd_pessoas"
				+ "  , sum(vd_vrmanobrista) as vd_vrmanobrista"
				+ "  , sum(vd_qtdmanobrista) as vd_qtdmanobrista"
				+ "  , sum(vd_vrextras) as vd_vrextras"
				+ " from Venda v\n"
				+ " where v.emp=? "
				+ " and v.trn=? "
				, emp, trn);
		// The fees (repique, couvert, valet and extras) are each turned into one "Venda | Taxa"
		// row, but only when their sum over the turn is non-zero. Each fee then requires its own
		// cost-centre configuration.
		if (v.getVrRepique() != 0) {
			Config c = ConfigCmd.getConfig(emp, Config.V.CC_VENDA_REPIQUE);
			if (c==null || c.getValorInt()==0)
				throw new ToInterfaceException(msgFalta+Config.V.CC_VENDA_REPIQUE.desc());
			String desc = "Repique";
			String tipo = "Venda | Taxa";
			// The percentage is fee over product value, rounded to 2 places; for example, 12 on
			// 120 gives 10. ",00" is then stripped from the whole description, so the money
			// amounts lose their zero cents.
			if (v.getVrProdutos()>0) 
				desc += " sobre "+Str.money("R$",v.getVrProdutos())+" ["+Util.round2(100*v.getVrRepique()/v.getVrProdutos())+"%]";
			desc = desc.replaceAll(",00","");
			Lancamento l = new Lancamento()
					.setDesc(desc)
					.setTipo(tipo)
					.setEmp(emp)
					.setTrn(trn)
					.setData(t.getDtGerencial())
					.setCCCredito(ccRecebiveis.getValorInt())
					.setCCCredCodigo(ccRecebiveis.getValorString())
					.setCCDebito(c.getValorInt())
					.setCCDebCodigo(c.getValorString())
					.setValor(v.getVrRepique())
					;
			// Stored fee rows are matched by exact description. Once the amounts change, the
			// description no longer matches, and the old stored row is picked up by the final pass
			// below as no longer generated.
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.lan_tipo=? and l.lan_desc=?"
				, emp,trn,tipo,desc);			
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);
		}
		if (v.getVrCouvert() != 0) {	
			Config c = ConfigCmd.getConfig(emp, Config.V.CC_VENDA_COUVERT);
			if (c==null || c.getValorInt()==0)
				throw new ToInterfaceException(msgFalta+Config.V.CC_VENDA_COUVERT.desc());
			String desc = "Couvert";
			// Example: 20 covers totalling 200.00 for 35 people give "Couvert [20 x R$10 - 35p]"
			// after ",00" is removed.
			if (v.getQtdCouvert()> 0) 
				desc += " ["+v.getQtdCouvert()+" x "+Str.money("R$",v.getVrCouvert()/v.getQtdCouvert())+" - "+v.getPessoas()+"p]";
			desc = desc.replaceAll(",00","");
			String tipo = "Venda | Taxa";
			Lancamento l = new Lancamento()
					.setDesc(desc)
					.setTipo(tipo)
					.setEmp(emp)
					.setTrn(trn)
					.setData(t.getDtGerencial())
					.setCCCredito(ccRecebiveis.getValorInt())
					.setCCCredCodigo(ccRecebiveis.getValorString())
					.setCCDebito(c.getValorInt())
					.setCCDebCodigo(c.getValorString())
					.setValor(v.getVrCouvert())
					;
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.lan_tipo=? and l.lan_desc=?"
				, emp,trn,tipo,desc);			
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);
		}
		if (v.getVrManobrista() != 0) {
			Config c = ConfigCmd.getConfig(emp, Config.V.CC_VENDA_MANOBRISTA);
			if (c==null || c.getValorInt()==0)
				throw new ToInterfaceException(msgFalta+Config.V.CC_VENDA_MANOBRISTA.desc());
			String desc = "Manobrista";
			// Example: 4 valet services totalling 60.00 give "Manobrista [4 x R$15]".
			if (v.getQtdManobrista()> 0) 
				desc +=" ["+v.getQtdManobrista()+" x "+Str.money("R$",v.getVrManobrista()/v.getQtdManobrista())+"]";
			desc = desc.replaceAll(",00","");
			String tipo = "Venda | Taxa";
			Lancamento l = new Lancamento()
					.setDesc(desc)
					.setTipo(tipo)
					.setEmp(emp)
					.setTrn(trn)
					.setData(t.getDtGerencial())
					.setCCCredito(ccRecebiveis.getValorInt())
					.setCCCredCodigo(ccRecebiveis.getValorString())
					.setCCDebito(c.getValorInt())
					.setCCDebCodigo(c.getValorString())
					.setValor(v.getVrManobrista())
					;
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.lan_tipo=? and l.lan_desc=?"
				, emp,trn,tipo,desc);			
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);
		}
		if (v.getVrExtras() != 0) {
			Config c = ConfigCmd.getConfig(emp, Config.V.CC_VENDA_EXTRAS);
			if (c==null || c.getValorInt()==0)
				throw new ToInterfaceException(msgFalta+Config.V.CC_VENDA_EXTRAS.desc());
			// Extras have no quantity, so their description is always the fixed word, and at most
			// one extras row can match per turn.
			String desc = "Extras";
			String tipo = "Venda | Taxa";
			Lancamento l = new Lancamento()
					.setDesc(desc)
					.setTipo(tipo)
					.setEmp(emp)
					.setTrn(trn)
					.setData(t.getDtGerencial())
					.setCCCredito(ccRecebiveis.getValorInt())
					.setCCCredCodigo(ccRecebiveis.getValorString())
					.setCCDebito(c.getValorInt())
					.setCCDebCodigo(c.getValorString())
					.setValor(v.getVrExtras())
					;
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.lan_tipo=? and l.lan_desc=?"
				, emp,trn,tipo,desc);			
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);
		}
		
		// adiciona ao result lancamentos existentes , sem novos calculos
		String sql2 = 
				Lancamento.SQL.COM_CC_CODIGO
				+ " where l.emp=? and l.trn=? and l.lan_tipo in (?,?,?)";
		RecordList<Lancamento> listaTaxas = new Lancamento().retrieveListParameters(sql2, emp,trn,"Venda | Grupo", "Venda | Produto", "Venda | Taxa");
		for (Lancamento l : listaTaxas) {
			if (!contem(result,l)) {
				l.setObs("Registro não mais gerado automaticamente");
				result.add(0,l);
			}
		}
		
		// Unclassified rows come first; the stable sort keeps the flagged stored rows ahead of the
		// others within each group.
		Collections.sort(result,comparadorNaoClassificadosPrimeiro);
		return result;
		
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> getRecebiveisLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int trn
	) throws Exception {
		// Both the receivables centre and the card-fee centre must be configured: the first
		// becomes the debit of receipt rows, the second the credit of fee rows.
		Config ccRecebiveis = ConfigCmd.getConfig(emp, Config.V.CC_ATIVO_RECEBIVEIS);
		if (ccRecebiveis==null || ccRecebiveis.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_ATIVO_RECEBIVEIS.desc());

		Config ccTaxa = ConfigCmd.getConfig(emp, Config.V.CC_DESPESA_TAXA_CARTAO);
		if (ccTaxa==null || ccTaxa.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_DESPESA_TAXA_CARTAO.desc());
		
		_getTurnoExistente(emp, trn);
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		RecordList<Lancamento> result = 
				new Lancamento().retrieveList(sql+" where l.lan=1 and l.emp=200",0,1);
		result.clear();
		// get recebimentos
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select y.*\n"
				+ "     , concat(fpg_desc"
				+ "              ,' - '"
				+ "              ,_datas "
				+ "              ,if(q=1"
				+ "                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))"
				+ "                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')"
				+ "                  )"
				+ "              ) as lan_desc"
				+ "    , 'Pag | Recebimento' as lan_tipo"
				+ "\nfrom\n\n"
				+ "( select fpg, fpg_usadttransacao, fpg_desc"
				+ "      , cc_credito, _cc_codigo_cred"
				+ "      , vd,vd_mesadesc,pag"
				+ "      , _datas"
				+ "      , lan_data"
				+ "      , min(pag_valor) as pag_valor0"
				+ "      , max(pag_valor) as pag_valor1"
				+ "      , sum(pag_valor) as lan_valor"
				+ "      , count(*) as q\n"
				+" from\n"
				+"\n( select fp.fpg, fp.fpg_desc\n"
				+"      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao\n"
				+"      , ifnull(c2.cc,c.cc) as cc_credito\n"
				+"      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_cred\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag\n"
				+"      , if(ifnull(fp.fpg_usadttransacao,'N')='S',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)),v.vd_dtgerencial) as lan_data\n"
			    +"      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"            and (ifnull(fp.fpg_usadttransacao,'N')='S')\n"
			    +"           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"           , concat(v.vd_dtgerencial,'')\n"
			    +"          ) as _datas\n"
				+"      , v.vd_dtgerencial\n"
				+"      , vp.pag_valor\n"
				+"\n from Venda v\n"
				+"    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd\n"
				+ "    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg\n"
				+ "    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel\n"
				+ "    left join Mesa m on m.emp=v.emp and m.mes=v.mes\n"
				+ "    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento\n"
				+" where v.emp=? "
				+ " and v.trn=?"
				+"\n) x\n"
				+"\n group by fpg, fpg_usadttransacao, fpg_desc"
				+"\n      , cc_credito, _cc_codigo_cred"
				+"      , vd,vd_mesadesc,pag"
				+"\n      , _datas"
				+"      , lan_data) y\n"
				+"\n"  				
			, emp, trn);	
		//-- vendas cartao
		for (Lancamento l : list) {
			// Emp, turn and debit centre are set before the zero-value check, but a zero-valued
			// row is not added to the result.
			l.setEmp(emp).setTrn(trn)
			  .setCCDebito(ccRecebiveis.getValorInt())
			  .setCCDebCodigo(ccRecebiveis.getValorString());
			
			if (l.getValor() == 0)
				continue;
			// Candidates must share payment form, type and date. vd and pag are added only for
			// individually posted forms, which keeps the pairing one-to-one. Ranking by value
			// distance works as for sales products.
			String sql2 = Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.fpg=? and l.lan_tipo=?"
					+ " and l.lan_data=?";
			if (l.getVd() > 0)
				sql2 += " and vd="+l.getVd();
			if (l.getPag() > 0)
				sql2 += " and pag="+l.getPag();
			sql2 += " order by abs(l.lan_valor-"+l.getValor()+")";
			RecordList<Lancamento> listaExistentes = new Lancamento().retrieveListParameters(sql2, emp,trn, l.getFpg(),l.getTipo(),l.getData());
			if (listaExistentes.isEmpty())
				result.add(l);
			for (Lancamento l2 : listaExistentes) {
				if (contem(result,l2))
					continue;
				if (l.getDesc().equals(l2.getDesc()) && l.getValor()==l2.getValor()) {
					FinanceiroCmd.setObs(l,l2);
					l2.setValor(l.getValor());
					result.add(l2);
				} else {
					result.add(l);
					FinanceiroCmd.setObs(l2,l);
					result.add(l2);
				}
				break;				
			}				
		}

		
		// get taxas cartão
		RecordList<Lancamento> listaTaxa = new Lancamento().retrieveListParameters(
				"select y.*\n"
				+ "     , concat('Taxa '"
				+ "              , fpg_desc"
				+ "              ,' - '"
				+ "              ,_datas"
				+ ", ' '"
				+ "              ,round(100*lan_valor/pag_valor,2), '% x R$'"
				+ "              ,pag_valor"
				+ "              ,if(q=1"
				+ "                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))"
				+ "                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')"
				+ "                  )"
				+ "              ) as lan_desc"
				+ "    , 'Pag | Taxa' as lan_tipo\n"
				+ "from\n\n"
				+ "( select fpg, fpg_usadttransacao, fpg_desc"
				+ "      , cc_debito, _cc_codigo_deb"
				+ "      , vd,vd_mesadesc,pag"
				+ "      , _datas"
				+ "      , lan_data"
				+ "      , min(pag_valor) as pag_valor0"
				+ "      , max(pag_valor) as pag_valor1"
				+ "      , sum(pag_valor) as pag_valor"
				+ "      , sum(lan_valor) as lan_valor"
				+ "      , count(*) as q\n"
				+" from\n"
				+"\n( select fp.fpg, fp.fpg_desc\n"
				+"      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao\n"
				+"      , ifnull(c2.cc,c.cc) as cc_debito\n"
				+"      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_deb\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag\n"
				+"      , if(ifnull(fp.fpg_usadttransacao,'N')='S',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)),v.vd_dtgerencial) as lan_data\n"
			    +"      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"            and (ifnull(fp.fpg_usadttransacao,'N')='S')\n"
			    +"           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"           , concat(v.vd_dtgerencial,'')\n"
			    +"          ) as _datas\n"
				+"      , v.vd_dtgerencial\n"
				+"      , vp.pag_valor\n"
				+"      , ifnull(pag_comissao,round(pag_valor*fp.Fpg_PercentualComissao/100,2)) as lan_valor\n"
				+" from Venda v\n"
				+"    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd\n"
				+ "    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg\n"
				+ "    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel\n"
				+ "    left join Mesa m on m.emp=v.emp and m.mes=v.mes\n"
				+ "    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento\n"
				+" where v.emp=? "
				+ " and v.trn=?\n"
			    +"   and (ifnull(fp.Fpg_PercentualComissao,0)>0 or ifnull(vp.pag_comissao,0)>0)"
				+") x\n"
				+"\n group by fpg, fpg_usadttransacao, fpg_desc"
				+"\n      , cc_debito, _cc_codigo_deb"
				+"      , vd,vd_mesadesc,pag"
				+"\n      , _datas"
				+"      , lan_data) y\n"
				+ "\nwhere pag_valor!=0",
				emp, trn);	
		//-- taxas cartao
		for (Lancamento l : listaTaxa) {
			// The fee is credited to the configured card-fee centre, while its debit centre is the
			// receivable centre chosen by the SQL. Unlike receipts, a fee row is not skipped when
			// its value is zero.
			l.setEmp(emp).setTrn(trn)
				.setCCCredito(ccTaxa.getValorInt())
				.setCCCredCodigo(ccTaxa.getValorString());
			String sql2 = Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.fpg=? and l.lan_tipo=?"
					+ " and l.lan_data=?";
			if (l.getVd() > 0)
				sql2 += " and vd="+l.getVd();
			if (l.getPag() > 0)
				sql2 += " and pag="+l.getPag();
			sql2 += " order by abs(l.lan_valor-"+l.getValor()+")";
			RecordList<Lancamento> listaExistentes = new Lancamento().retrieveListParameters(sql2, emp,trn, l.getFpg(),l.getTipo(), l.getData());
			if (listaExistentes.isEmpty())
				result.add(l);
			for (Lancamento l2 : listaExistentes) {
				if (contem(result,l2))
					continue;
				if (l.getDesc().equals(l2.getDesc()) && l.getValor()==l2.getValor()) {
					FinanceiroCmd.setObs(l,l2);
					l2.setValor(l.getValor());
					result.add(l2);
				} else {
					result.add(l);
					FinanceiroCmd.setObs(l2,l);
					result.add(l2);
				}
				break;				
			}				
		}	
		
		
		// get depositos
		RecordList<Lancamento> listaDeposito = new Lancamento().retrieveListParameters(
				"select y.*\n"
				+ "     , concat('Depósito '"
				+ "              , fpg_desc"
				+ "              ,' - '"
				+ "              ,_datas"
				+ "              ,' R$',pag_valor,'-'"
				+ "              ,round(100*ifnull(pag_comissao,0)/pag_valor,2), '%'"
				+ "              ,if(q=1"
				+ "                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))"
				+ "                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')"
				+ "                  )"
				+ "              ) as lan_desc"
				+ "    , 'Pag | Deposito' as lan_tipo\n"
				+ "from\n\n"
				+ "( select fpg, fpg_usadttransacao, fpg_desc, fpg_dias\n"
				+ "      , cc_debito, _cc_codigo_deb"
				+ "      , cc_credito, _cc_codigo_cred"
				+ "      , vd,vd_mesadesc,pag, pag_hrlancamento\n"
				+ "      , _datas"
				+ "      , lan_data\n"
				+ "      , min(pag_valor) as pag_valor0"
				+ "      , max(pag_valor) as pag_valor1"
				+ "      , sum(pag_valor) as pag_valor"
				+ "      , sum(pag_comissao) as pag_comissao"
				+ "      , sum(pag_valor-ifnull(pag_comissao,0)) as lan_valor"
				+ "      , count(*) as q\n"
				+" from\n"
				+"\n( select fp.fpg, fp.fpg_desc, fp.fpg_dias\n"
				+"      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao\n"
				+"      , ifnull(c2.cc,c.cc) as cc_debito\n"
				+"      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_deb\n"
				+"      , c3.cc as cc_credito"
				+"      , c3.cc_codigo as _cc_codigo_cred"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc\n"
				+"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag\n"				
				+"      , vp.pag_dtcredito as lan_data"
			    +"      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"            and (ifnull(fp.fpg_usadttransacao,'N')='S')\n"
			    +"           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))\n"
			    +"           , concat(v.vd_dtgerencial,'')\n"
			    +"          ) as _datas\n"
				+"      , v.vd_dtgerencial\n"
				+"      , vp.pag_valor"
				+"      , left(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento),10) as pag_hrlancamento\n"
				+"      , ifnull(pag_comissao,round(pag_valor*fp.Fpg_PercentualComissao/100,2)) as pag_comissao\n"
				+" from Venda v\n"
				+"    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd\n"
				+ "    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg\n"
				+ "    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel\n"
				+ "    left join CC c3 on c3.emp=fp.emp and c3.cc=fp.CC_Deposito\n"
				+ "    left join Mesa m on m.emp=v.emp and m.mes=v.mes\n"
				+ "    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento\n"
				+" where v.emp=? "
				+ " and v.trn=?\n"
				+"   and ( (fp.Fpg_Dias is not null) or vp.pag_dtcredito is not null)\n"
				+"   and (fp.CC_Deposito is not null)"
				+") x\n"
				+"\n group by fpg, fpg_usadttransacao, fpg_desc, fpg_dias"
				+"\n      , cc_debito, _cc_codigo_deb"
				+"      , cc_credito,_cc_codigo_cred"
				+"      , vd,vd_mesadesc,pag, pag_hrlancamento"
				+"\n      , _datas"
				+"      , lan_data) y\n"
				+ "\nwhere pag_valor!=0",
				emp, trn);	
		//-- depositos
		for (Lancamento l : listaDeposito) {
			// A null credit date is computed from the payment date and the form's fpg_dias rule.
			// The rule is upper-cased, so "seg" and "SEG" both match.
			if (l.getData() == null) {
				String sDias = l.getString("fpg_dias").toUpperCase();
				int dias = Str.strToInt(sDias);
				Date dtLancamento = l.getDate("pag_hrlancamento");
				switch (sDias) {
				// D15+30: a payment on day 1–15 is due on the 15th of the next month (first day
				// plus 14); a payment on a later day is due on the first day of the next month
				// plus 29.
				case "D15+30":
					int dia = Datetime.getDay(dtLancamento);
					if (dia <=15) {
						dtLancamento = Datetime.sumDays(Datetime.firstDayOfNextMonth(dtLancamento), 14);
					} else {
						dtLancamento = Datetime.sumDays(Datetime.firstDayOfNextMonth(dtLancamento), 29);
					}
					l.setData(dtLancamento);
					break;
				case "SEGUNDA":
				case "MONDAY":
				case "MON":
				case "SEG":
					// jump to next monday
					int diasAteSegunda = 7 - (Datetime.getDayOfWeek(dtLancamento)-2);
					if (diasAteSegunda==8) diasAteSegunda=1;
					dtLancamento = Datetime.sumDays(dtLancamento, diasAteSegunda);
					l.setData(dtLancamento);
					break;
				default:
					// A numeric rule adds that many days. A result on a Saturday is pushed 2 days
					// and one on a Sunday 1 day, so the date lands on Monday.
					dtLancamento = Datetime.sumDays(dtLancamento, dias);
					//ajustes na data final
					switch (Datetime.getDayOfWeek(dtLancamento)) {
						case Calendar.SUNDAY:
							// jump over Sunday
							dtLancamento = Datetime.sumDays(dtLancamento, 1);
							break;
						case Calendar.SATURDAY:
							// jump over Saturday
							dtLancamento = Datetime.sumDays(dtLancamento, 2);
							break;
					}
					l.setData(dtLancamento);
				}
			}
			
			l.setEmp(emp).setTrn(trn);
			String sql2 = Lancamento.SQL.COM_CC_CODIGO 
					  + "\n where l.emp=? and l.trn=?"
					  + " and l.fpg=?"
					  + " and l.lan_tipo=?\n"
					  ;
			l.getData();
			if (l.getVd() > 0)
				sql2 += " and vd="+l.getVd();
			if (l.getPag() > 0)
				sql2 += " and pag="+l.getPag();
			sql2 += " order by abs(l.lan_valor-"+l.getValor()+")";
			// Deposit candidates are not filtered by date, because the proposed date may have been
			// computed and can differ from the one stored.
			RecordList<Lancamento> listaExistentes = new Lancamento().retrieveListParameters(sql2, emp,trn, l.getFpg(),l.getTipo());
			if (listaExistentes.isEmpty())
				result.add(l);
			for (Lancamento l2 : listaExistentes) {
				if (contem(result,l2))
					continue;
				if (l.getDesc().equals(l2.getDesc()) && l.getValor()==l2.getValor()) {
					FinanceiroCmd.setObs(l,l2);
					l2.setValor(l.getValor());
					result.add(l2);
				} else {
					result.add(l);
					FinanceiroCmd.setObs(l2,l);
					result.add(l2);
				}
				break;				
			}				
		}
		
		
		
		// adiciona ao result lancamentos existentes , sem novos calculos
		String sql2 = 
				Lancamento.SQL.COM_CC_CODIGO
				+ " where l.emp=? and l.trn=? and l.lan_tipo in (?,?,?)";
		// Stored receipt, fee and deposit entries that no proposal claimed are prepended with the
		// "no longer generated" note, as in the sales classifier. This method returns the list
		// unsorted.
		RecordList<Lancamento> listaTipos = new Lancamento().retrieveListParameters(sql2, emp,trn,"Pag | Deposito", "Pag | Taxa", "Pag | Recebimento");
		for (Lancamento l : listaTipos) {
			if (!contem(result,l)) {
				l.setObs("Registro não mais gerado automaticamente");
				result.add(0,l);
			}
		}
		
		
		return result;
		
	}
	/**
	 * Identity is only the lan id. Rows not yet saved carry whatever lan the proposal has, so this
	 * test only makes sense for stored rows.
	 */
	private static boolean contem(RecordList<Lancamento> list, Lancamento l2) {
		for (Lancamento l : list) {
			if (l.getLan()==l2.getLan())
				return true;
		}
		return false;
	}
	
	/**
	 * Doubles backslashes and single quotes so the NCM can be placed inside the quoted literal
	 * list sent to NCMCmd.getNCMsDeUmaLista.
	 */
	private static String escapeNCM(String ncm) {
		return ncm.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public static List<Lancamento> getDescontosLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int trn
	) throws Exception {
		// Total and partial discount centres are required. The rounding centre is optional and is
		// used only when it is present.
		Config ccTotal = ConfigCmd.getConfig(emp, Config.V.CC_DESCONTO_TOTAL);
		if (ccTotal==null || ccTotal.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_DESCONTO_TOTAL.desc());
		Config ccParcial = ConfigCmd.getConfig(emp, Config.V.CC_DESCONTO_PARCIAL);
		if (ccParcial==null || ccParcial.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_DESCONTO_PARCIAL.desc());
		Config ccArred = ConfigCmd.getConfig(emp, Config.V.CC_DESCONTO_ARREDONDAMENTO);
		Turno t = _getTurnoExistente(emp, trn);
		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		RecordList<Lancamento> result = new Lancamento()
				.retrieveList(sql+" where l.lan=1 and l.emp=200",0,1);
		result.clear();
		
		// get Vendas
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select v.vd, v.vd_qtditens"
				+ "    , c2.cc as cc_credito"
				+ "    , c2.cc_codigo as _cc_codigo_cred"
				+ "    , concat(v.vd_mesadesc,if(v.vd_motivodesconto is null,'',' - '), ifnull(v.vd_motivodesconto,''), ' - ', round(100*v.vd_vrdescontos/v.vd_vrcheio), '%', if(v.vd_vrdescontos<>v.vd_vrcheio,' de R$',''), if(v.vd_vrdescontos<>v.vd_vrcheio,v.vd_vrcheio,'')) as lan_desc"
				+ "    , if(v.vd_vrdescontos=v.vd_vrcheio,'Desconto | Total','Desconto | Parcial') as lan_tipo"
				+ "    , v.vd_vrdescontos as lan_valor"
				+ "    , v.vd_motivodesconto"
				+ " from Venda v\n"
				+ "    left join Mesa m on m.emp=v.emp and m.mes=v.mes\n"
				+ "    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_desconto\n"
				+ " where v.emp=? "
				+ " and v.trn=?"
				+ "   and v.vd_vrdescontos>0 "
			, emp,trn);
		for (Lancamento l : list) {
			String sql2 = "select Itm_Desc,sum(itm_vrdesconto) as itm_vrdesconto "
					+ " from VendaItem where emp=? and vd=? and itm_vrdesconto>0"
					+ " group by Itm_Desc order by itm_vrdesconto desc";
			RecordList<VendaItem> itens = new VendaItem().retrieveListParameters(sql2, emp, l.getVd());
			// Appends up to three discounted item names, taking the first token of each in
			// descending discount order, then "(+n)" for the rest. Example with 5 items and a
			// short description: ": A/B/C(+2)". The append also stops once the description exceeds
			// 40 characters.
			int c = 0;
			String desc = l.getDesc();
			String delim = ": ";
			for (VendaItem itemVenda : itens) {
				if (++c>3 || desc.length()>40) {
					desc += "(+"+(itens.size()-c+1)+")";
					break;
				}
				desc+= delim + Str.firstToken(itemVenda.getDesc());
				delim="/";
			}
			l.setDesc(desc).setEmp(emp).setTrn(trn).setData(t.getDtGerencial());
			if (l.getTipo().equals("Desconto | Total")) {
				l.setCCDebito(ccTotal.getValorInt()).setCCDebCodigo(ccTotal.getValorString());
			} else {
				l.setCCDebito(ccParcial.getValorInt()).setCCDebCodigo(ccParcial.getValorString());
				// A partial discount whose description contains " - arredondamento - ", which can
				// only come from the discount reason, has its credit moved to the rounding centre
				// when that centre is configured.
				if (ccArred != null && l.getDesc().matches(".*- arredondamento -.*"))
					l.setCCCredito(ccArred.getValorInt()).setCCCredCodigo(ccArred.getValorString());
			}
			// At most one stored entry per sale and type is paired. The value is not part of the
			// lookup, so a changed discount still pairs with the old row.
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.trn=? and l.vd=? and l.lan_tipo=?"
				, emp,trn,l.getVd(),l.getTipo());			
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);
		}
		
		return result;
		
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> getEstoqueLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int trn
	) throws Exception {
		Turno t = _getTurnoExistente(emp, trn);
		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		RecordList<Lancamento> result = 
				new Lancamento().retrieveList(sql+" where  l.lan=1 and l.emp=200",0,1);
		result.clear();
		
		// get Produtos
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select  p.prd, p.prd_nfencm"
				+ "    , g.grp\n"

				+ "    , ifnull(cp0.cc, cg0.cc) as cc_debito"
				+ "    , ifnull(cp0.cc_codigo, cg0.cc_codigo) as _cc_codigo_deb"

				+ "    , ifnull(cp1.cc, cg1.cc) as cc_credito"
				+ "    , ifnull(cp1.cc_codigo, cg1.cc_codigo) as _cc_codigo_cred"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc"
				+ "    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo')"
				+ " as lan_tipo\n"
				+ "    , concat(convert(count(*),CHAR),' itens') as lan_obs\n"
				+ "    , round(sum(itm_qtd * ifnull(p.prd_precocusto, p.prd_ultimocustounitario)),2) as lan_valor\n"
				+ "    , sum(itm_qtd) as itm_qtd\n"
				+ "    , min(vd_mesadesc) as vd_mesadesc0\n"
				+ "    , max(vd_mesadesc) as vd_mesadesc1\n"
				+ " from Venda v\n"
				+ "    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd\n"
				+ "    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n"
				+ "       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n"
				+ "       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ "       left join CC cg0 on cg0.emp=p.emp and cg0.cc=g.cc_compra\n"
				+ "       left join CC cg1 on cg1.emp=p.emp and cg1.cc=g.cc_gasto\n"
				+ " where v.emp=? "
				+ " and v.trn=? "
				+ "  and ifnull(p.prd_semcustoestoque,ifnull(g.grp_semcustoestoque,'N'))!='S'\n"
				+ "   and not exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd=p.prd and pit_gastoautomatico='S')\n"
				+ " group by \n"
				+ "      p.prd, p.prd_nfencm"
				+ "    , g.grp\n"
				+ "    , ifnull(cp0.cc, cg0.cc)"
				+ "    , ifnull(cp0.cc_codigo, cg0.cc_codigo)"
				+ "    , ifnull(cp1.cc, cg1.cc)\n"
				+ "    , ifnull(cp1.cc_codigo, cg1.cc_codigo)"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc)\n"
				+ "    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo')"
			, emp,trn);		
		
		// set condigs valores default
		String inNCM = "";
		String delimNCM = "";
		for (Lancamento l : list) {
			if (l.getCCCredCodigo().isEmpty()) {
				String ncm = l.getString("prd_nfencm");
				if (!inNCM.contains("'"+escapeNCM(ncm)) && !ncm.isEmpty()) {
					inNCM+=delimNCM+"'"+escapeNCM(ncm)+"'";
					delimNCM=",";
				}
			}	
		}		
		RecordList<NCM> ncms = NCMCmd.getNCMsDeUmaLista(inNCM);
		
		// alimenta
		for (Lancamento l : list) {
			l.setEmp(emp)
				.setTrn(trn)
				.setData(t.getDtGerencial())
				;
			// As in sales, rows with zero quantity never reach the result.
			if (l.asDouble("itm_qtd") == 0)
				continue;
			if (l.asDouble("itm_qtd") != 0) {
				String qtdTexto = ""+ l.asDouble("itm_qtd");
				if (qtdTexto.endsWith(".0"))
					qtdTexto = qtdTexto.substring(0,qtdTexto.lastIndexOf('.'));
				if (l.getValor()!=0) {
					// The unit cost is value over quantity, rounded to 3 places. Example: 7.50
					// over 3 gives 2.5, shown as "3 x $2.5"; 6.00 over 3 gives 2.0, whose ".0" is
					// trimmed to "3 x $2".
					double unit = Util.round3(l.getValor() / l.asDouble("itm_qtd"));
					qtdTexto += " x $"+unit;
					if (qtdTexto.endsWith(".0"))
						qtdTexto = qtdTexto.substring(0,qtdTexto.lastIndexOf('.'));						
				} else
					l.addObs("Produto sem custo");
				if (l.getString("vd_mesadesc0").equals(l.getString("vd_mesadesc1"))) 
						l.addObs("mesa:"+l.getString("vd_mesadesc0"));
				else
					l.addObs(" - mesas:"+Str.left(l.getString("vd_mesadesc0"),5)+" .. "+Str.left(l.getString("vd_mesadesc1"),5));
				l.setDesc(l.getDesc()+" ["+qtdTexto+"]");
			}	
			// The NCM fallbacks here use the purchase mapping for the debit and the expense
			// mapping for the credit, which matches the SQL's use of cc_compra and cc_gasto.
			if (l.getCCDebito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCCompra(emp,ncm,ncms);
					if (cc != null) {
						l.setCCDebito(cc.getCC()).setCCDebCodigo(cc.getCodigo());
					} else {
						l.addObs("NCM sem classificação: "+ncm+" Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
					}
				} else {
					l.addObs("Produto sem NCM. Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
				}
			}			
			if (l.getCCCredito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCGasto(emp,ncm,ncms);
					if (cc != null) {
						l.setCCCredito(cc.getCC()).setCCCredCodigo(cc.getCodigo());
					} else {
						l.addObs("NCM sem classificação: "+ncm+" Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
					}
				} else {
					l.addObs("Produto sem NCM. Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
				}
			}	

			// Pairing is by group and/or product. Rows with both group and product are looked up
			// under the "Estoque | Grupo" type, only product-only rows under "Estoque | Produto",
			// and rows with neither are not paired at all.
			Lancamento l2 = null;
			if (l.getGrp()>0 && l.getPrd()==0) 
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.trn=? and l.grp=? and l.lan_tipo=?"
						, emp,trn,l.getGrp(),"Estoque | Grupo");
			else {
				if (l.getGrp()>0 && l.getPrd()>0) 
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.trn=? and l.grp=? and l.prd=? and l.lan_tipo=?"
						, emp,trn,l.getGrp(), l.getPrd(),"Estoque | Grupo");
				else {
					if (l.getPrd()>0)
						l2 = new Lancamento().retrieveOne(
								Lancamento.SQL.COM_CC_CODIGO 
								+ " where l.emp=? and l.trn=? and l.prd=? and l.lan_tipo=?"
							, emp,trn,l.getPrd(), "Estoque | Produto");
				}
			}
				
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);			
		}
		
		// Unclassified rows come first. Rows without a stored match keep their SQL group order
		// within each classification group.
		Collections.sort(result,comparadorNaoClassificadosPrimeiro);
		
		return result;
		
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> getContagemLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan_data") Date d
	) throws Exception {		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		RecordList<Lancamento> result = 
				new Lancamento().retrieveList(sql+" where  l.lan=1 and l.emp=200",0,1);
		result.clear();
		
		// get Produtos
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select  pi.*"
				+ "    , p.prd_nfencm, p.prd_unid, p.prd_contagemehperda, p.prd_venda180"
				+ "    , g.grp"
				+ "    , ifnull(cp0.cc, cg0.cc) as cc_debito"
				+ "    , ifnull(cp0.cc_codigo, cg0.cc_codigo) as _cc_codigo_deb"
				+ "    , ifnull(cp1.cc, cg1.cc) as cc_credito"
				+ "    , ifnull(cp1.cc_codigo, cg1.cc_codigo) as _cc_codigo_cred"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc"
				+ "    , 'Contagem' as lan_tipo"
				+ "\n    , ifnull(p.prd_precocusto, p.prd_ultimocustounitario) as lan_valor"
				+ "\n from ProdutoIO pi\n"
				+ "    left join Produto p on p.emp=pi.emp and p.prd=pi.prd\n"
				+ "       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n"
				+ "       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ "       left join CC cg0 on cg0.emp=p.emp and cg0.cc=g.cc_compra\n"
				+ "       left join CC cg1 on cg1.emp=p.emp and cg1.cc=g.cc_gasto\n"
				+ " where pi.emp=? "
				+ " and pi.pio_data=?"
				+ " and pi.pio_contagem='S'"
				+ "   and ifnull(p.prd_semcustoestoque,ifnull(g.grp_semcustoestoque,'N'))!='S'\n"
				+ " order by lan_desc"
			, emp,Datetime.toStr_YYYY_MM_DD(d));
		
		// set condigs valores default
		String inNCM = "";
		String delimNCM = "";
		for (Lancamento l : list) {
			if (l.getCCCredCodigo().isEmpty()) {
				String ncm = l.getString("prd_nfencm");
				if (!inNCM.contains("'"+escapeNCM(ncm)) && !ncm.isEmpty()) {
					inNCM+=delimNCM+"'"+escapeNCM(ncm)+"'";
					delimNCM=",";
				}
			}	
		}
		RecordList<NCM> ncms = NCMCmd.getNCMsDeUmaLista(inNCM);

		// ontem
		Date d0 = Datetime.sumDays(d, -1);
		
		// alimenta
		for (Lancamento l : list) {
			l.setEmp(emp).setData(d);
			double unit = l.getValor();
			double saldo = l.asDouble("pio_saldo");
			String unid = l.getString("prd_unid");
			double saldo0 = EstoqueCmd.getSaldoFimDoDia(emp, l.getPrd(), d0);

			// When the count equals the previous balance, the row is dropped from the result: its
			// value is zeroed and the loop continues. The row stays in the list, however, so the
			// perda loop below still processes it.
			if (saldo == saldo0) {
				l.addObs("Sem diferença na contagem");
				l.setValor(0);
				continue;
			}
			
			// Example: counted 8, previous balance 10, unit cost 4.5 give qtd -2 and value -9,
			// with the quantity shown as "-2" followed by the unit, the ".0" having been removed.
			double qtd = Util.round3(saldo - saldo0);
			String descricao;
			if (unit != 0) 
				descricao = (""+qtd).replaceAll("\\.0$","")+unid+" x "+Str.moneyEconomize("$",unit); 
			else {
				l.addObs("Produto sem custo");
				descricao = (""+qtd).replaceAll("\\.0$","")+unid+" x ???";
			}
			l.setDesc(l.getDesc()+" ["+descricao+"] Ajuste");
			l.setValor(Util.round2(qtd*unit));
			
			if (l.getCCDebito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCCompra(emp,ncm,ncms);
					if (cc != null) {
						l.setCCDebito(cc.getCC()).setCCDebCodigo(cc.getCodigo());
					} else {
						l.addObs("NCM sem classificação: "+ncm+" Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
					}
				} else {
					l.addObs("Produto sem NCM. Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
				}
			}			
			if (l.getCCCredito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCGasto(emp,ncm,ncms);
					if (cc != null) {
						l.setCCCredito(cc.getCC()).setCCCredCodigo(cc.getCodigo());
					} else {
						l.addObs("NCM sem classificação: "+ncm+" Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
					}
				} else {
					l.addObs("Produto sem NCM. Configure Grupo "+l.getGrp()+" - acesse Config-Tabelas-Grupos");
				}
			}
			

			// Stored count entries are paired by date, not by turn, using group and/or product,
			// all under type "Contagem".
			Lancamento l2 = null;
			if (l.getGrp()>0 && l.getPrd()==0) 
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.lan_data=? and l.grp=? and l.lan_tipo=?"
						, emp,d,l.getGrp(),"Contagem");
			else {
				if (l.getGrp()>0 && l.getPrd()>0) 
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.lan_data=? and l.grp=? and l.prd=? and l.lan_tipo=?"
						, emp,d,l.getGrp(), l.getPrd(),"Contagem");
				else {
					if (l.getPrd()>0)
						l2 = new Lancamento().retrieveOne(
								Lancamento.SQL.COM_CC_CODIGO 
								+ " where l.emp=? and l.lan_data=? and l.prd=? and l.lan_tipo=?"
							, emp,d,l.getPrd(), "Contagem");
				}
			}
				
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
			} else
				result.add(l);			
		}
		
		// When the expense or adjustment configurations are empty, fixed default codes are used;
		// they act only as code prefixes in the rewrite below.
		String ccDespesaEstoque = ConfigCmd.getStringConfig(emp, Config.V.CC_DESPESA_ESTOQUE);
		if (ccDespesaEstoque.isEmpty())
			ccDespesaEstoque = "C.E";
		String ccAjusteEstoque = ConfigCmd.getStringConfig(emp, Config.V.CC_AJUSTE_ESTOQUE);
		if (ccAjusteEstoque.isEmpty())
			ccAjusteEstoque = "J.E";
		// produto com prd_venda180 tem a contagem tratada como perda: credito vai para o CC de ajuste de estoque
		for (Lancamento l : list) {
			// A product without a perda flag is classified once and for all. Any sales in
			// prd_venda180 set the flag to true and persist it on the Produto; otherwise false is
			// set only on this row, so the question is asked again on the next call.
			if (l.isNull("prd_contagemehperda")) {
				if (l.asDouble("prd_venda180") > 0) {
					new Produto(emp, l.getPrd()).setContagemEhPerda(true).update();
					l.set("prd_contagemehperda", true);
				} else
					l.set("prd_contagemehperda", false);
			}
			if (l.getBoolean("prd_contagemehperda")) {
				String ccCodigo = l.getCCCredCodigo();
				// For perda products, the credit code's prefix is swapped: the first
				// ccDespesaEstoque.length() characters are replaced by ccAjusteEstoque. Example
				// with the defaults: "C.E.01" becomes "J.E.01". Only the code changes, not the
				// numeric credit centre. The rewrite acts on the proposal objects, so rows
				// replaced in the result by a stored match are not affected.
				if (ccCodigo.length() > ccDespesaEstoque.length()) {
					ccCodigo = ccAjusteEstoque + l.getCCCredCodigo().substring(ccDespesaEstoque.length());
					l.setCCCredCodigo(ccCodigo);
				} else
					LOGGER.warn("Sem codigo:[" + ccCodigo + "] " + l);
			}
		}
		
		Collections.sort(result,comparadorNaoClassificadosPrimeiro);
		
		return result;
		
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public static List<Lancamento> getCompraLancamentos(
			@Cmd.Param(name="emp") int emp
			, @Cmd.Param(name="lan") int cmp
	) throws Exception {
		// The passive (supplier) centre is required. Both the duplicates' credit and the items'
		// debit take it, after it has been specialised for this supplier below.
		Config ccPassivo = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
		if (ccPassivo==null || ccPassivo.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_PASSIVO_FORNECEDORES.desc());
		// load ccPassivo
		Compra c = new Compra().retrieveOne(
					"select c.*,f.*,cc.* from Compra c "
					+ "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
					+ "   left join CC cc on f.emp=cc.emp and f.cc=cc.cc"
					+ " where c.emp=? and c.cmp=?"
				,emp,cmp);
		if (c==null)
			throw new RuntimeException("Compra inexistente");
		// A supplier without its own centre uses the configured code plus "." plus its CNPJ, with
		// any CNPJ longer than 12 characters losing its last 6 characters; for a 14-digit CNPJ, 8
		// digits remain. The numeric id is that code's centre, or 0 when no such centre exists,
		// which leaves the rows unclassified on that side.
		if (c.getInt("cc")==0) {
			String cnpj = c.getString("frn_cnpj");
			if (cnpj.isEmpty())
				throw new ToInterfaceException("Fornecedor sem CNPJ ou sem CC");
			if (cnpj.length()>12)
				cnpj = cnpj.substring(0,cnpj.length()-6);
			CC c2 = new CC().setEmp(emp).setCodigo(ccPassivo.getValorString()+"."+cnpj).retrieve();
			ccPassivo.setValorString(ccPassivo.getValorString()+"."+cnpj);
			if (c2 != null)
				ccPassivo.setValorInt(c2.getCC());
			else
				ccPassivo.setValorInt(0);
		} else {
			ccPassivo.setValorString(c.getString("cc_codigo"));
			ccPassivo.setValorInt(c.getInt("cc"));
		}
		
		// get classificados
		String sql = Lancamento.SQL.COM_CC_CODIGO;
		RecordList<Lancamento> result = 
				new Lancamento().retrieveList(sql+" where  l.lan=1 and l.emp=200",0,1);
		result.clear();

		// get duplicatas
		String inLan = "";
		String delim = "";
		// One row per payment duplicate, dated on its due date and valued at its face value. The
		// description names the purchase, the supplier, the invoice date (or management date) and
		// the payment term.
		RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
				  "select concat('Duplicata Cmp#', cd.cmp"
				+ "                , if((f.frn_alias is null) and (f.frn_razao is null), '',' '), ifnull(f.frn_alias,ifnull(f.frn_razao,''))"
				+ "                , if(c.cmp_dtnf is null, ' Dt:',' DtNF:'), ifnull(c.cmp_dtnf,c.cmp_dtgerencial)"
				+ "                , ' (', trim(ifnull(c.cmp_prazo,'?')), 'd) '"
				+ "             ) as lan_desc"
				+ "    , 'Compra | Duplicata' as lan_tipo"
				+ "    , dup_vrface as lan_valor"
				+ "    , dup_dtvencimento as lan_data"
				+ "    , cd.*\n from CompraDuplicata cd"
				+ "   join Compra c on c.emp=cd.emp and c.cmp=cd.cmp"
				+ "   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn\n"
				+ " where cd.emp=? "
				+ " and cd.cmp=? "
			, emp,cmp);		
		// alimenta duplicatas
		for (Lancamento l : list) {
			l.setEmp(emp).setCmp(cmp)
				.setCCCredito(ccPassivo.getValorInt())
				.setCCCredCodigo(ccPassivo.getValorString());
			// verifica se ja existe
			Lancamento l2 = new Lancamento().retrieveOne(
					Lancamento.SQL.COM_CC_CODIGO 
					+ " where l.emp=? and l.cmp=? and l.dup=?"
				, emp,cmp,l.getDup());
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
				inLan+=delim+l2.getLan();
				delim=",";
			} else
				result.add(l);
		}
		
		//get itens
		RecordList<Lancamento> listaItens = new Lancamento().retrieveListParameters(
				  "select g.grp, g.grp_desc, 0 as prd, null as prd_unid"
				+ "    , g.cc_compra as cc_credito"
				+ "    , c.cc_codigo as _cc_codigo_cred"
				+ "    , g.grp_desc as lan_desc"
				+ "    , 'Compra | Grupo' as lan_tipo"
				+ "    , cm.cmp_dtestoque"
				+ "    , ifnull(p.prd_nfencm,ci.cit_nfncm) as prd_nfencm"
				+ "    , sum(cit_qtd) as cit_qtd"
				+ "    , sum(cit_vrtotal) as lan_valor"
				+ " from Compra cm"
				+ "    inner join CompraItem ci on ci.emp=cm.emp and ci.cmp=cm.cmp"
				+ "    left join Produto p on p.emp=ci.emp and p.prd=ci.prd"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ "    left join CC c on c.emp=g.emp and c.cc=g.cc_compra\n"
				+ " where cm.emp=? "
				+ " and cm.cmp=? "
				+ "   and (p.cc_compra is null and g.cc_compra is not null)\n"
				+ "    and g.grp_cccompraagrupado='S'\n"
				+ " group by g.grp, g.grp_desc"
				+ "    , g.cc_compra"
				+ "    , c.cc_codigo"
				+ "    , cm.cmp_dtestoque"
				+ "    , ifnull(p.prd_nfencm,ci.cit_nfncm)\n"
				+ " \n UNION\n \n"
				+ "select p.grp, g.grp_desc, p.prd, p.prd_unid"
				+ "    , ifnull(p.cc_compra,g.cc_compra) as cc_credito"
				+ "    , ifnull(cP.cc_codigo,cG.cc_codigo) as _cc_codigo_cred"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''), ifnull(p.prd_desc, fp.fpr_desc)) as lan_desc"
				+ "    , 'Compra | Produto' as lan_tipo"
				+ "    , cm.cmp_dtestoque"
				+ "    , ifnull(p.prd_nfencm,ci.cit_nfncm)"
				+ "    , sum(cit_qtd) as cit_qtd"
				+ "    , sum(cit_vrtotal) as lan_valor"
				+ " from Compra cm"
				+ "    inner join CompraItem ci on ci.emp=cm.emp and ci.cmp=cm.cmp"
				+ "    left join Produto p on p.emp=ci.emp and p.prd=ci.prd"
				+ "    left join CC cP on cP.emp=p.emp and cP.cc=p.cc_compra\n"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ "    left join CC cG on cG.emp=g.emp and cG.cc=g.cc_compra\n"
				+ "    left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr"
				+ " where cm.emp=? "
				+ " and cm.cmp=? "
				+ "   and (ifnull(g.grp_cccompraagrupado,'N')='N' or p.cc_compra is not null or g.cc_compra is null)\n"
				+ " group by p.grp, g.grp_desc, p.prd, p.prd_unid"
				+ "\n    , ifnull(p.cc_compra,g.cc_compra)"
				+ "    , ifnull(cP.cc_codigo,cG.cc_codigo)"
				+ "    , concat(ifnull(concat(g.grp_desc,' | '),''), ifnull(p.prd_desc, fp.fpr_desc))"
				+ "    , cm.cmp_dtestoque"
				+ "    , ifnull(p.prd_nfencm,ci.cit_nfncm)"
			, emp,cmp,emp,cmp);		
		
		// set condigs valores default
		String inNCM = "";
		String delimNCM = "";
		for (Lancamento l : listaItens) {
			if (l.getCCCredCodigo().isEmpty()) {
				String ncm = l.getString("prd_nfencm");
				if (!inNCM.contains("'"+escapeNCM(ncm)) && !ncm.isEmpty()) {
					inNCM+=delimNCM+"'"+escapeNCM(ncm)+"'";
					delimNCM=",";
				}
			}	
		}
		RecordList<NCM> ncms = NCMCmd.getNCMsDeUmaLista(inNCM);
		
		// alimenta dados de item do lancamento
		for (Lancamento l : listaItens) {
			// For items, the debit side is the supplier passive centre and the credit side the
			// purchase centre. Every item row gets the purchase's management date.
			l.setEmp(emp).setCmp(cmp).setData(c.getDtGerencial()).setCCDebito(ccPassivo.getValorInt()).setCCDebCodigo(ccPassivo.getValorString());
			if (l.asDouble("cit_qtd") != 0) {
				String s = ""+ l.asDouble("cit_qtd");
				if (s.endsWith(".0"))
					s = s.substring(0,s.lastIndexOf('.'));
				// Group rows show "<qty> itens". Product rows show the quantity, the unit and the
				// unit price rounded to 2 places, with ",00" cut. The receipt date, or "*ñ
				// recebido", is appended in both cases.
				if (l.getPrd()==0) {
					s+=" itens";			
				} else if (l.getValor()!=0) {
					double unit = Util.round2(l.getValor() / l.asDouble("cit_qtd"));
					s += l.getString("prd_unid");
					s+=" x "+Str.money("R$",unit);
					if (s.endsWith(",00"))
						s = s.substring(0,s.lastIndexOf(','));
				} 
				s = l.getDesc()+" ["+s+"]";
				Date d = l.getDate("cmp_dtestoque");
				if (d==null)
					s+=" *ñ recebido";
				else
					s+=" *DtEstoq:"+Datetime.toStr_YYYY_MM_DD(d);
				l.setDesc(s);
			}	
			// With no purchase centre, the NCM purchase mapping supplies one. The note is set, not
			// added, so it replaces any earlier note.
			if (l.getCCCredito() == 0) {
				String ncm = l.getString("prd_nfencm");
				if (ncm.isEmpty()) {
					l.setObs("Produto sem NCM");
				} else if (!ncm.isEmpty()) {
					CC cc = NCMCmd.getCCCompra(emp,ncm,ncms);
					if (cc != null) {
						l.setCCCredito(cc.getCC()).setCCCredCodigo(cc.getCodigo());
					} else {
						l.setObs("NCM sem classificação: "+ncm);
						LOGGER.debug(ncm+" não classificado");
						LOGGER.debug(ncms);
					}
				}
			}						
			
			Lancamento l2;
			// Product rows pair on product alone. Group rows pair on group with no product. Rows
			// with neither pair on exact description and value.
			if (l.getPrd()>0) 
				l2 = new Lancamento().retrieveOne(
						Lancamento.SQL.COM_CC_CODIGO 
						+ " where l.emp=? and l.cmp=? and l.prd=? "
					, emp,cmp,l.getPrd());
			else
				if (l.getGrp()>0) 
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.cmp=? and l.grp=? and l.prd is null"
						, emp,cmp,l.getGrp());
				else
					l2 = new Lancamento().retrieveOne(
							Lancamento.SQL.COM_CC_CODIGO 
							+ " where l.emp=? and l.cmp=?"
							+ " and l.grp is null and l.prd is null"
							+ " and l.lan_desc=?"
							+ " and l.lan_valor=?"
						, emp,cmp,l.getDesc(),l.getValor());				
			if (l2 != null) {
				FinanceiroCmd.setObs(l,l2);
				result.add(l2);
				inLan+=delim+l2.getLan();
				delim=",";
			} else
				result.add(l);			
		}

		// descobre classificados nao calculados nessa compra		
		String where = " where l.emp=? and l.cmp=? ";
		// Stored entries of the purchase that were not paired are appended and marked as not
		// calculated. With no pairings at all, every stored entry of the purchase is marked.
		if (!inLan.isEmpty())
			where+=" and l.lan not in ("+inLan+")";
		RecordList<Lancamento> listaNaoCalculados = new Lancamento().retrieveListParameters(
				Lancamento.SQL.COM_CC_CODIGO + where, emp,cmp);
		for (Lancamento ll : listaNaoCalculados) {
			ll.addObs("REGISTRO NAO CALCULADO");
		}
		if (listaNaoCalculados.size()>0)
			result.addAll(listaNaoCalculados);
		
		Collections.sort(result,comparadorNaoClassificadosPrimeiro);
		
		return result;
		
	}
	
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setVendasLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		String prefixoTrn = " and l.trn=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();	
		int trn = l.getLan();
		// The turn check runs before the lock is taken, so a refused turn never blocks other
		// writers.
		Turno t = _getTurnoNaoAberto(emp, trn);
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		// Reserves as many lancamento ids as the form holds rows. The reservation is deleted in
		// finally whether or not the save succeeds.
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn(Lancamento.TIPO.TIPOS_VENDA);
			// The lock-check snapshot is taken on the entries about to be deleted. The second
			// snapshot after the inserts is compared with it by FinanceiroCmd.verificaTrava before
			// commit.
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and trn=? and lan_tipo in ("+in+")",emp,trn);
			// insere
			while (l.containsKey("lan_desc"+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setTrn(trn)
						.setDesc(l.getString("lan_desc"+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setData(t.getDtGerencial())
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				ll.setGrp(l.getInt("grp"+i));
				ll.setPrd(l.getInt("prd"+i));
				ll.setFpg(l.getInt("fpg"+i));
				// Zero-valued rows are dropped here, which is how the user removes a row. The
				// counter still advances, so the following indexes are read.
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));
				
				// Centre codes are resolved to ids through a cache. An empty code leaves that side
				// at 0, which the listing reports as unclassified.
				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				// Ids come from the reservation taken before the transaction, so inserts use
				// pre-allocated numbers.
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Vendas", i+" lancamentos", new Entity[]{new Turno(emp,trn)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}
		// Returns the recomputed proposal list, so the user sees the saved rows paired with fresh
		// proposals.
		return getVendasLancamentos(emp, trn);
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setDescontosLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		String prefixoTrn = " and l.trn=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		int trn = l.getLan();
		Turno t = _getTurnoNaoAberto(emp, trn);
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn(Lancamento.TIPO.TIPOS_DESCONTO);
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and trn=? and lan_tipo in ("+in+")",emp,trn);
			// insere
			while (l.containsKey("lan_desc"+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setTrn(trn)
						.setDesc(l.getString("lan_desc"+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setData(t.getDtGerencial())
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				ll.setVd(l.getInt("vd"+i));
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				// The literal text "undefined" coming from the form is treated as an empty
				// description and is therefore rejected.
				if ("undefined".equals(ll.getDesc()))
					ll.setDesc("");
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));				

				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Descontos", i+" lancamentos", new Entity[]{new Turno(emp,trn)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}
		return getDescontosLancamentos(emp, trn);
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setEstoqueLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		String prefixoTrn = " and l.trn=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		int trn = l.getLan();
		Turno t = _getTurnoNaoAberto(emp, trn);
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn(Lancamento.TIPO.TIPOS_ESTOQUE);
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and trn=? and lan_tipo in ("+in+")",emp,trn);
			// insere
			while (l.containsKey("lan_desc"+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setTrn(trn)
						.setDesc(l.getString("lan_desc"+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setData(t.getDtGerencial())
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				ll.setGrp(l.getInt("grp"+i));
				ll.setPrd(l.getInt("prd"+i));
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));

				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Estoque", i+" lancamentos", new Entity[]{new Turno(emp,trn)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}
		return getEstoqueLancamentos(emp, trn);
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setRecebiveisLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		String prefixoTrn = " and l.trn=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		int trn = l.getLan();
		_getTurnoNaoAberto(emp, trn);
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		int i = 0;
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn(Lancamento.TIPO.TIPOS_RECEBIMENTOS);
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and trn=? and lan_tipo in ("+in+")",emp,trn);
			// insere
			while (l.containsKey("lan_desc"+i) || l.containsKey("lan_valor"+i)) {	
				Date d = l.getDate("lan_data"+i);
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setTrn(trn)
						.setDesc(l.getString("lan_desc"+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setData(d)
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				ll.setGrp(l.getInt("grp"+i));
				ll.setPrd(l.getInt("prd"+i));
				ll.setFpg(l.getInt("fpg"+i));
				ll.setVd(l.getInt("vd"+i));
				ll.setPag(l.getInt("pag"+i));
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));
				// The date check comes after the zero-value skip, so an undated zero-valued row is
				// still accepted and dropped.
				if (d==null)
					throw new ToInterfaceException("Data vazia inválido");
				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Recebiveis", i+" lancamentos", new Entity[]{new Turno(emp,trn)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}
		return getRecebiveisLancamentos(emp, trn);
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setContagemLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		Date d = l.getData();
		String chaveDesc = "lan_desc";
		String tipoContagem = "Contagem";
		String aspas = "'";
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+" and l.lan_data='"+Datetime.toStr_YYYY_MM_DD(d)+"' and l.lan_tipo='"+tipoContagem+"'");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and lan_data=? and lan_tipo='Contagem'",emp,d);
			// insere
			while (l.containsKey(chaveDesc+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setData(d)
						.setDesc(l.getString(chaveDesc+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				int lan = l.getInt("lan"+i);
				if (ll.getValor()==0) {
					if (lan > 0)
						ll.delete();
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));


				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+" and l.lan_data='"+Datetime.toStr_YYYY_MM_DD(d)+"' and l.lan_tipo='"+tipoContagem+aspas);
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Contagem", i+" lancamentos", new Entity[]{new Empresa(emp)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}
		return getContagemLancamentos(emp, d);
	}
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setCompraLancamentos(Map<String, String> dados) throws Exception {
		String prefixoEmp = " l.emp=";
		String prefixoCmp = " and l.cmp=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		int cmp = l.getLan();		
		// load ccPassivo
		Config ccPassivo = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
		if (ccPassivo==null || ccPassivo.getValorInt()==0)
			throw new ToInterfaceException("Faltando configuração de "+Config.V.CC_PASSIVO_FORNECEDORES.desc());
		Compra c = new Compra().retrieveOne(
				"select c.*,f.*,cc.* from Compra c "
				+ "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
				+ "   left join CC cc on f.emp=cc.emp and f.cc=cc.cc"
				+ " where c.emp=? and c.cmp=?"
			,emp,cmp);
		if (c==null)
			throw new RuntimeException("Compra inexistente");
		if (c.getInt("cc")==0) {
			String cnpj = c.getString("frn_cnpj");
			if (cnpj.isEmpty())
				throw new ToInterfaceException("Fornecedor sem CNPJ ou sem CC");
			if (cnpj.length()>12)
				cnpj = cnpj.substring(0,cnpj.length()-6);
			ccPassivo.setValorString(ccPassivo.getValorString()+"."+cnpj);
		} else {
			ccPassivo.setValorString(c.getString("cc_codigo"));
		}
		//
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn(Lancamento.TIPO.TIPOS_COMPRA);
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoCmp+cmp+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and cmp=?",emp,cmp);
			// insere
			while (l.containsKey("lan_desc"+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setCmp(cmp)
						.setDesc(l.getString("lan_desc"+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo(l.getString("lan_tipo"+i))
						.setData(l.getDate("lan_data"+i))
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				ll.setGrp(l.getInt("grp"+i));
				ll.setPrd(l.getInt("prd"+i));
				ll.setDup(l.getInt("dup"+i));
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));

				String ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCDebito(c2.getCC());
				}			
				ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
				if (!ccCodigo.isEmpty()) {
					CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
					ll.setCCCredito(c2.getCC());
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);				
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoCmp+cmp+prefixoTipo+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();	
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Compra", i+" lancamentos", new Entity[]{new Compra(emp,cmp)});
		} finally {
			DBLock.unlock(new Lancamento(emp, 0));
			reservado.delete();
		}
		return getCompraLancamentos(emp,cmp);
	}
	
	
	@Cmd.Action
	@Cmd.Security(roles="financeiro")
	public List<Lancamento> setCaixaLancamentos(Map<String, String> dados) throws Exception {
		String chaveDesc = "lan_desc";
		String prefixoEmp = " l.emp=";
		String prefixoTrn = " and l.trn=";
		String prefixoTipo = " and l.lan_tipo in (";
		int usr = getUsr();
		Lancamento l = (Lancamento) new Lancamento().setAll(dados);
		int emp = l.getEmp();
		int trn = l.getLan();
		// Config
		Config c = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
		if (c==null)
			throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
		// verifica situação turno
		Turno t = _getTurnoExistente(emp, trn);
		// Running net cash effect of the saved rows: amounts credited to the cash centre add and
		// amounts debited from it subtract.
		double trnLancamentosValor = 0;
		String cxCodigo = c.getValorString();
		int cxCC = c.getValorInt();
		int i = 0;
		DBLock.lock(new Lancamento(emp,0));
		FinanceiroCmd.LancamentoReservado reservado = new FinanceiroCmd.LancamentoReservado(emp,
				FinanceiroCmd.getNumeroDeLancamentos(dados));
		try {
			DB.startTransaction();
			// verifica trava
			String in = Util.getIn("Turno | Caixa");
			List<CC> saldosDatas0 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+prefixoTipo+in+")");
			// clear
			new Lancamento().execUpdate("delete from Lancamento where emp=? and trn=? and lan_tipo in ("+in+")",emp,trn);
			while (l.containsKey(chaveDesc+i) || l.containsKey("lan_valor"+i)) {				
				Lancamento ll = (Lancamento) new Lancamento()
						.setEmp(emp)
						.setTrn(trn)
						.setDesc(l.getString(chaveDesc+i))
						.setValor( l.asDouble("lan_valor"+i))
						.setTipo("Turno | Caixa")
						.setData(t.getDtGerencial())
						.setHrLancamentoAgora()
						.setUsrLancou(usr)
						;		
				l.getInt("lan"+i);
				if (ll.getValor()==0) {
					i++;
					continue;
				}
				if (ll.getDesc().isEmpty())
					throw new ToInterfaceException("Descrição inválida no item "+(i+1));

				// Every row must have the configured cash code on exactly one side; rows with it
				// on neither side abort the whole save. Example: rows of 100 credited to cash and
				// 30 debited give 70.
				String ccCodigo = l.getString("_cc_codigo_cred"+i);
				if (ccCodigo.equals(cxCodigo)) {
					trnLancamentosValor += ll.getValor();
					ll.setCCCredito(cxCC);
					ccCodigo = l.getString("_cc_codigo_deb"+i).trim();
					if (!ccCodigo.isEmpty()) {
						CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
						ll.setCCDebito(c2.getCC());
					}					
				} else if (l.getString("_cc_codigo_deb"+i).equals(cxCodigo)) {
					trnLancamentosValor -= ll.getValor();
					ll.setCCDebito(cxCC);
					ccCodigo = l.getString("_cc_codigo_cred"+i).trim();
					if (!ccCodigo.isEmpty()) {
						CC c2 = _getCCExistentePeloCodigo_comCache(emp,ccCodigo);
						ll.setCCCredito(c2.getCC());
					}					
				} else {
					throw new ToInterfaceException("Lançamento "+(i+1)+" não contém Centro de Custo "+cxCodigo);
				}	
				FinanceiroCmd.setDocsAgrup(ll,l,i);
				ll.setLan(reservado.next());
				ll.insert();
				i++;
			}
			// The turn's final cash is set to its opening cash plus these movements plus its cash
			// payments, and it is updated inside the same transaction as the entries.
			t.setCaixaLancamentosValor(trnLancamentosValor)
				.setCaixaFim(t.getCaixaInicio()+trnLancamentosValor+t.getCaixaPagamentos())
				.update();
			
			List<CC> saldosDatas1 = FinanceiroCmd.getVerificacaoTrava(prefixoEmp+emp+prefixoTrn+trn+" and l.lan_tipo in ("+in+")");
			FinanceiroCmd.verificaTrava(saldosDatas0, saldosDatas1);
			// commit
			DB.commitTransactionIfStartedInThisMethod();		
			//
			LogCmd.log(_getUsuarioLogado(), "Classificar Caixa", i+" lancamentos", new Entity[]{new Turno(emp,trn)});
		} finally {
			DBLock.unlock(new Lancamento(emp,0));
			reservado.delete();
		}		
		return getCaixaLancamentos(emp, trn);
	}


}
