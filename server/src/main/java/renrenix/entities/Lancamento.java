/*
 * Maps one row of the Lancamento table, keyed by emp and lan as the @PK annotation lists, onto the
 * inherited Entity field store, with chainable setters and typed getters. Most integer setters for
 * optional links turn 0 into SQL null, so callers pass 0 to mean no link. delete removes the row
 * and then tries to remove the Documento named by doc, swallowing any failure of that second step.
 * The nested classes hold strings the program shares with this entity: lan_tipo values, column and
 * alias names, and SQL texts that select columns under the same names F lists, such as
 * _cc_codigo_deb and lan_valor. Each SQL text that takes values does so through positional ?
 * markers, in the order its where clauses list them.
 */
package renrenix.entities;

import renrenix.Constantes;

import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Datetime;
import telnovo.util.Util;

/**
 * The key is the pair emp plus lan, so the same lan number can exist under different emp values
 * without clashing.
 */
@PK(columns = {"emp","lan"})
public class Lancamento extends Entity<Lancamento>{
	// Shared logger from Constantes; in this class only delete writes to it, at debug level.
	private static final Logger LOGGER = Constantes.LOGGER;
	// Leaves every column unset, the key included, and does not call clearChanged as the keyed
	// constructors do.
	public Lancamento(){
	}
	// Fills only emp and leaves lan unset; clearChanged is called after setEmp, so moving it
	// before the setter would change which assignments it runs after.
	public Lancamento(int emp){
		setEmp(emp);
		clearChanged();
	}
	// Fills the whole key by chaining setEmp into setLan, which works because both return this,
	// then calls clearChanged last, as the one-key constructor does.
	public Lancamento(int emp, int lan){
		setEmp(emp)
			.setLan(lan);
		clearChanged();
	}
	public Lancamento setLan(int lan) {
		set(F.LAN, lan);
		return this;
	}
	// emp is addressed by the literal column name here, in getEmp and in the SQL joins, not
	// through F; the same holds for trn, doc, grp, vd, pag, prd, fpg, cmp, cit and dup, so
	// renaming such a column means changing each spot by hand.
	public Lancamento setEmp(int emp) {
		set("emp", emp);
		return this;
	}
	public Lancamento setDesc(String desc) {
		set(F.DESC, desc);
		return this;
	}
	public Lancamento setData(Date d) {
		set(F.DATA, d);
		return this;
	}
	// A cc of 0 is written as null rather than 0, so passing 0 clears the credit link:
	// setCCCredito(0) stores null, setCCCredito(15) stores 15. setCCDebito and the doc, grp, vd,
	// pag, prd, fpg, cmp, cit and dup setters follow the same rule.
	public Lancamento setCCCredito(int cc) {
		if(cc == 0){
			set(F.CC_CRED, null);
		}else{
			set(F.CC_CRED, cc);
		}
		return this;
	}
	public Lancamento setCCDebito(int cc) {
		if(cc == 0){
			set(F.CC_DEB, null);
		}else{
			set(F.CC_DEB, cc);
		}
		return this;
	}
	public String getDesc() {
		return this.getString(F.DESC);
	}
	// The amount passes through Util.round2 before it is stored, so getValor reads back the figure
	// Util.round2 returned, not the raw double given here.
	public Lancamento setValor(double valor) {
		this.set(F.VALOR, Util.round2(valor));
		return this;
	}
	public Lancamento setTipo(String tipo) {
		set(F.TIPO, tipo);
		return this;
	}
	// Unlike the link setters around it, trn has no 0-to-null rule: a 0 is stored as 0.
	public Lancamento setTrn(int trn) {
		set("trn", trn);
		return this;
	}
	public Lancamento setDoc(int doc) {
		if(doc == 0){
			set("doc", null);
		}else{
			set("doc", doc);
		}
		return this;
	}
	public Lancamento setGrp(int grp) {
		if(grp == 0){
			set("grp", null);
		}else{
			set("grp", grp);
		}
		return this;
	}	
	public Lancamento setVd(int vd) {
		if(vd == 0){
			set("vd", null);
		}else{
			set("vd", vd);
		}
		return this;
	}
	public Lancamento setPag(int pag) {
		if(pag == 0){
			set("pag", null);
		}else{
			set("pag", pag);
		}
		return this;
	}
	public Lancamento setPrd(int prd) {
		if(prd == 0){
			set("prd", null);
		}else{
			set("prd", prd);
		}
		return this;
	}
	public Lancamento setFpg(int fpg) {
		if(fpg == 0){
			set("fpg", null);
		}else{
			set("fpg", fpg);
		}
		return this;
	}
	public Lancamento setObs(String obs) {
		set(F.OBS, obs);
		return this;
	}

	public Lancamento setCmp(int cmp) {
		if(cmp == 0){
			set("cmp", null);
		}else{
			set("cmp", cmp);
		}
		return this;
	}
	// Agrupamento is a double; 0, and -0.0 since it compares equal, is stored as null, which
	// ORDER_DATA_ORDER then sorts as 99999.
	public Lancamento setAgrupamento(double d) {
		if(d == 0){
			set(F.AGRUPAMENTO, null);
		}else{
			set(F.AGRUPAMENTO, d);
		}
		return this;
	}
	public Lancamento setCit(int cit) {
		if(cit == 0){
			set("cit", null);
		}else{
			set("cit", cit);
		}
		return this;
	}
	public Lancamento setDup(int dup) {
		if(dup == 0){
			set("dup", null);
		}else{
			set("dup", dup);
		}
		return this;
	}
	// Each getter must use the exact key its setter writes, e.g. getEmp and setEmp both use "emp";
	// a getter reading a different spelling would see a different column.
	public int getEmp() { return getInt("emp"); }
	public int getTrn() { return getInt("trn"); }
	public double getValor() {
		return asDouble(F.VALOR);
	}
	public int getLan() { return getInt(F.LAN); }
	public String getTipo() {
		return this.getString(F.TIPO);
	}
	public Date getData() {
		return this.getDate(F.DATA);
	}
	// These four read the alias columns _cc_codigo_cred, _cc_trava_cred, _cctrava_deb and
	// _cc_codigo_deb, which come from the CC joins in COM_CC_CODIGO and EXTRATO, or from
	// setCCCredCodigo and setCCDebCodigo; the Lancamento table columns alone do not carry them.
	public String getCCCredCodigo() {
		return this.getString(F.CC_CODIGO_CRED);
	}
	public Date getCCCredTrava() {
		return this.getDate(F.CC_TRAVA_CRED);
	}
	public Date getCCDebTrava() {
		return this.getDate(F.CC_TRAVA_DEB);
	}
	public String getCCDebCodigo() {
		return this.getString(F.CC_CODIGO_DEB);
	}
	public Lancamento setCCCredCodigo(String codigo) {
		set(F.CC_CODIGO_CRED,codigo);
		return this;
	}
	public Lancamento setCCDebCodigo(String codigo) {
		set(F.CC_CODIGO_DEB,codigo);
		return this;
	}
	public int getFpg() { return getInt("fpg"); }
	public int getVd() { return getInt("vd"); }
	public int getGrp() { return getInt("grp"); }
	public int getPrd() { return getInt("prd"); }
	public int getDup() { return getInt("dup"); }
	public int getCCDebito() { return getInt(F.CC_DEB); }
	public int getCCCredito() { return getInt(F.CC_CRED); }
	public int getCmp() { return getInt("cmp"); }
	public int getFrn() { return getInt("frn"); }
	public Lancamento setConsolidado(String s) {
		set(F.CONSOLIDADO, s);
		return this;
	}
	public int getDoc() { return getInt("doc"); }
	// Deletes this row through Entity.delete first and keeps that count as the return value; only
	// after it does a non-zero doc lead to a delete of Documento(emp, doc).
	@Override
	public int delete() throws SQLException {
		int result = super.delete();
		// A doc of 0 means no document, in line with setDoc's 0-to-null rule, so nothing more is
		// deleted.
		if(getDoc() != 0){
			// the document may still be referenced elsewhere; in that case it is kept
			try{
				// A fresh Documento is built from the key alone; any exception from its delete is
				// caught, so a failure here never undoes or hides the row delete above.
				new Documento(getEmp(), getDoc()).delete();
			}catch(Exception e){
				// Logged at debug level with the doc number only; the exception object itself is
				// not passed to the logger.
				LOGGER.debug("Documento referenciado em outro lugar:" + getDoc());
			}
		}
		return result;
	}
	public String getObs() {
		return this.getString(F.OBS);
	}
	public Lancamento setDocCredito(String s) {
		set(F.DOC_CREDITO, s);
		return this;
	}
	public Lancamento setDocDebito(String s) {
		set(F.DOC_DEBITO, s);
		return this;
	}
	public String getDocCredito() {
		return this.getString(F.DOC_CREDITO);
	}
	public String getDocDebito() {
		return this.getString(F.DOC_DEBITO);
	}
	// Appends with a " | " separator when an observation is already present: existing "a" plus
	// addObs("b") gives "a | b"; with an empty current value the new text simply replaces it.
	public Lancamento addObs(String obs) {
		setObs(!getObs().isEmpty() ? getObs() + " | " + obs : obs);
		return this;
	}
	// Uses new Date(), the clock of the running JVM at the moment of the call, rather than any
	// database time.
	public Lancamento setHrLancamentoAgora() {
		set(F.HR_LANCAMENTO, new Date());
		return this;
	}
	public int getPag() { return getInt("pag"); }
	public Date getHrLancamento() {
		return this.getDate(F.HR_LANCAMENTO);
	}
	// usr is stored as given, 0 included; COM_CC_CODIGO and EXTRATO join Usuario on this column to
	// get usr_nome.
	public Lancamento setUsrLancou(int usr) {
		set(F.USR_LANCOU, usr);
		return this;
	}
	public String getConsolidado() {
		return this.getString(F.CONSOLIDADO);
	}
	// Returns the result of the inherited set directly instead of this; set's result has type
	// Lancamento here, so chaining still works.
	public Lancamento setSaldo(double d) {
		return set(F.SALDO, d);
	}
	public int getUsrLancou() { return getInt(F.USR_LANCOU); }
	// Fixed description texts; their words match the sums REPIQUE_COUVERT_ETC returns:
	// vd_vrcouvert, vd_vrextras, vd_vrmanobrista and vd_vrrepique.
	public static class DESC {
		public final static String COUVERT = "Couvert";
		public final static String EXTRAS = "Extras";
		public final static String MANOBRISTA = "Manobrista";
		public final static String REPIQUE = "Repique";
	}
	// lan_tipo values. Several SQL texts below write the same strings as literals, e.g.
	// 'Contagem', 'Venda | Produto', 'Compra | Duplicata', 'Pag | Taxa' and 'Desconto | Total', so
	// changing a constant here without its SQL literal leaves one type under two spellings.
	public static class TIPO {
		public final static String BANCO_EXTRATO = "Banco | Extrato";
		public final static String CARTAO_EXTRATO = "Cartao | Extrato";
		public final static String COMPRA_DUP = "Compra | Duplicata";
		public final static String COMPRA_GRUPO = "Compra | Grupo";
		public final static String COMPRA_PRODUTO = "Compra | Produto";
		public final static String CONTAGEM = "Contagem";
		public static final String DESCONTO_CUSTO = "Desconto | Custo";
		public static final String DESCONTO_PARCIAL = "Desconto | Parcial";
		public static final String DESCONTO_TOTAL = "Desconto | Total";
		public final static String ESTOQUE_GRUPO = "Estoque | Grupo";
		public final static String ESTOQUE_PRODUTO = "Estoque | Produto";
		public final static String EXCEL = "Excel | Manual";
		public final static String MANUAL = "Manual";
		public final static String PAG_DEPOSITO = "Pag | Deposito";
		public final static String PAG_RECEB = "Pag | Recebimento";
		public final static String PAG_TAXA = "Pag | Taxa";
		public final static String RH_FOLHA = "RH | Folha";
		public final static String TURNO_CAIXA = "Turno | Caixa";
		public final static String VENDA_GRUPO = "Venda | Grupo";
		public final static String VENDA_PRODUTO = "Venda | Produto";
		public final static String VENDA_TAXA = "Venda | Taxa";
		/**
		 * The arrays group the types above by their leading word and hold references to the
		 * constants, so they pick up any change of the strings. BANCO_EXTRATO, CARTAO_EXTRATO,
		 * CONTAGEM, EXCEL, MANUAL, RH_FOLHA and TURNO_CAIXA are in none of them.
		 */
		public final static String[] TIPOS_VENDA = {VENDA_GRUPO,VENDA_PRODUTO,VENDA_TAXA};
		public final static String[] TIPOS_RECEBIMENTOS = {PAG_RECEB,PAG_DEPOSITO,PAG_TAXA};
		public final static String[] TIPOS_COMPRA = {COMPRA_DUP,COMPRA_GRUPO, COMPRA_PRODUTO};
		public final static String[] TIPOS_ESTOQUE = {ESTOQUE_GRUPO,ESTOQUE_PRODUTO};
		public final static String[] TIPOS_DESCONTO = {DESCONTO_CUSTO,DESCONTO_PARCIAL,DESCONTO_TOTAL};
	}
	
	// Column and alias names. Names starting with an underscore are aliases produced by the SQL
	// texts below, not columns read through l.*; the others are the names the entity's own setters
	// write.
	public static class F{
		public static final String DESC = "lan_desc";
		public static final String DATA = "lan_data";
		public static final String CC_TRAVA_CRED = "_cc_trava_cred";
		public static final String CC_CODIGO_CRED = "_cc_codigo_cred";
		public static final String CC_DESC_CRED = "_cc_desc_cred";
		public static final String CC_DESC_DEB = "_cc_desc_deb";
		/**
		 * Spelled _cctrava_deb, without the underscore its credit twin has; it must stay equal to
		 * the alias in COM_CC_CODIGO and EXTRATO, which use this same spelling.
		 */
		public static final String CC_TRAVA_DEB = "_cctrava_deb";
		public static final String CC_CODIGO_DEB = "_cc_codigo_deb";
		/**
		 * These two and EXTRATO_SALDO are aliases that only EXTRATO selects.
		 */
		public static final String EXTRATO_VALOR_DEBITO = "_vdebito";
		public static final String EXTRATO_VALOR_CREDITO = "_vcredito";
		public static final String VALOR = "lan_valor";
		/**
		 * cc_credito and cc_debito are also the aliases the SQL texts give the account each one
		 * picks, so rows from those queries carry it under the keys getCCCredito and getCCDebito
		 * read.
		 */
		public static final String CC_CRED = "cc_credito";
		public static final String CC_DEB = "cc_debito";
		public static final String TIPO = "lan_tipo";
		public static final String LAN = "lan";
		public static final String OBS = "lan_obs";
		public static final String AGRUPAMENTO = "lan_agrupamento";
		public static final String SALDO = "lan_saldo";
		public static final String DOC_DEBITO = "lan_docdebito";
		public static final String DOC_CREDITO = "lan_doccredito";
		public static final String HR_LANCAMENTO = "lan_hrlancamento";
		public static final String USR_LANCOU = "usr_lancou";
		public static final String CONSOLIDADO = "lan_consolidado";
		public static final String EXTRATO_SALDO = "_saldo";
	}
	// SQL texts using ifnull, if and concat as SQL functions. Each text with markers takes emp
	// first and then a second value (lan, trn, cmp or a date); the UNION texts repeat that pair
	// once per branch.
	public static class SQL {
		/**
		 * Base select for entries with both account codes, descriptions and trava flags joined in.
		 * It has no where clause and ends in a space, so WHERE_EMP_LAN and ORDER_DATA_ORDER, which
		 * start with a space, can be concatenated straight on. CC is joined twice, as c0 on
		 * cc_debito and c1 on cc_credito, each matched within the same emp.
		 */
		public static final String COM_CC_CODIGO = "select l.*" +
			"      ,cast(now() as char) as now" +
			"      ,false as _alterado" +
			"      ,c0.cc_codigo as _cc_codigo_deb" +
			"      ,c1.cc_codigo as _cc_codigo_cred" +
			"      ,c0.cc_desc as _cc_desc_deb" +
			"      ,c1.cc_desc as _cc_desc_cred" +
			"      ,c0.cc_trava as _cctrava_deb" +
			"      ,c1.cc_trava as _cc_trava_cred" +
			"      ,u.usr_nome" +
			"      ,'' as cc_padrao" +
				" from Lancamento l" +
				"    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_debito" +
				"    left join CC c1 on c1.emp=l.emp and c1.cc=l.cc_credito" +
				"     left join Usuario u on u.usr=l.usr_lancou ";
		/**
		 * Two markers: emp, then lan.
		 */
		public static final String WHERE_EMP_LAN = " where l.emp=? and l.lan=? ";
		/**
		 * Within one lan_data, rows with a null lan_agrupamento sort as 99999, after any smaller
		 * grouping: agrupamento 3, null and 7 come out as 3, 7, null. Ties then fall through to
		 * cmp, trn and finally lan.
		 */
		public static final String ORDER_DATA_ORDER = " order by l.lan_data, ifnull(l.lan_agrupamento,99999), l.cmp, l.trn, l.lan ";
		/**
		 * One candidate entry per counted ProdutoIO row of an emp on one date (markers: emp,
		 * pio_data). Accounts take the product's CC first and fall back to the group's: debit from
		 * cc_compra, credit from cc_gasto. lan_valor is the unit cost prd_precocusto, else
		 * prd_ultimocustounitario, with no quantity applied here. lan_desc is "grp_desc |
		 * prd_desc", or only prd_desc when the group is missing, because concat with a null yields
		 * null and ifnull makes it ''. Items whose semcustoestoque flag, product first then group,
		 * is 'S' are left out.
		 */
		public static final String CONTAGEM = "select "+
				" pi.*"+
				"    , p.prd_nfencm, p.prd_unid, p.prd_contagemehperda, p.prd_venda180"+
				"    , g.grp"+
				"    , ifnull(cp0.cc, cg0.cc) as cc_debito"+
				"    , ifnull(cp0.cc_codigo, cg0.cc_codigo) as _cc_codigo_deb"+
				"    , ifnull(cp1.cc, cg1.cc) as cc_credito"+
				"    , ifnull(cp1.cc_codigo, cg1.cc_codigo) as _cc_codigo_cred"+
				"    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc"+
				"    , 'Contagem' as lan_tipo\n"+
				"    , ifnull(p.prd_precocusto, p.prd_ultimocustounitario) as lan_valor\n"+
				" from ProdutoIO pi\n"+
				"    left join Produto p on p.emp=pi.emp and p.prd=pi.prd\n"+
				"       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n"+
				"       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n"+
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"+
				"       left join CC cg0 on cg0.emp=p.emp and cg0.cc=g.cc_compra\n"+
				"       left join CC cg1 on cg1.emp=p.emp and cg1.cc=g.cc_gasto\n"+
				" where pi.emp=? "+
				" and pi.pio_data=? and pi.pio_contagem='S'" +
				"   and ifnull(p.prd_semcustoestoque,ifnull(g.grp_semcustoestoque,'N'))!='S'\n"+
				" order by lan_desc";
		/**
		 * Aggregates over Lancamento with no where clause and a trailing space, so a filter can be
		 * appended; it returns one row with the largest lan and the sum of lan_valor.
		 */
		public static final String SALDO_INICIAL = "select max(l.lan) as lan "
				+ "   ,sum(l.lan_valor) as lan_valor"
				+ " from Lancamento l ";
		/**
		 * One row per product and net unit price among the sale items of an emp and trn. The unit
		 * price is recomputed as (qtd*unit - discount)/qtd rounded to 2 places, e.g. qtd 2, unit
		 * 10, discount 3 gives 8.5; grouping on it splits a product sold at two net prices into
		 * two rows. Only positive quantities, non-zero net values and statuses other than Y and X
		 * count. Debit is the product's cc_venda, else the group's; vd_mesadesc0 and vd_mesadesc1
		 * give the smallest and largest vd_mesadesc per row.
		 */
		public static final String VENDAITEM = 
				"select g.grp, g.grp_desc, p.prd, p.prd_nfencm"+
				"    , ifnull(p.cc_venda,g.cc_venda) as cc_debito"+
				"    , ifnull(cp.cc_codigo,cg.cc_codigo) as _cc_codigo_deb"+
				"    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc"+
				"    , 'Venda | Produto' as lan_tipo"+
				"    , round((itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd,2) as itm_vrunitario"+
				"    , sum(itm_qtd*itm_vrunitario) as itm_vrcheio"+
				"    , sum(itm_vrdesconto) as itm_vrdesconto"+
				"    , sum(itm_qtd) as itm_qtd"+
				"    , min(v.vd_mesadesc) as vd_mesadesc0"+
				"    , max(v.vd_mesadesc) as vd_mesadesc1\n"+
				" from Venda v\n"+
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n"+
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"+
				"    left join CC cp on cp.emp=p.emp and cp.cc=p.cc_venda"+
				"    left join CC cg on cg.emp=g.emp and cg.cc=g.cc_venda\n"+
				" where v.emp=? " +
				" and v.trn=?\n" +
				"    and itm_qtd>0" +
				"    and (itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd<>0 \n" +
				"    and (itm_vrcheio - ifnull(itm_vrdesconto,0)) <> 0\n" +
				"    and itm_status not in ('Y','X')\n" +
				" group by " +
				"      g.grp, g.grp_desc, p.prd, p.prd_nfencm"+
				"    , ifnull(p.cc_venda,g.cc_venda)" +
				"    , ifnull(cp.cc_codigo,cg.cc_codigo)" +
				"    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc)" +
				"    , round((itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))/itm_qtd,2) " ;
		
		/**
		 * Splits the sale items of an emp and trn into two UNION branches: products without their
		 * own cc_venda are summed per group as 'Venda | Grupo' with prd 0, and products with one
		 * are summed per product as 'Venda | Produto' with grp 0. The p.cc_venda null test puts
		 * each item in exactly one branch. Markers are emp, trn, then emp, trn again.
		 */
		public static final String VENDAITEM_OLD = 
				"select g.grp, 0 as prd" +
				"    , g.cc_venda as cc_debito" +
				"    , c.cc_codigo as _cc_codigo_deb" +
				"    , g.grp_desc as lan_desc" +
				"    , 'Venda | Grupo' as lan_tipo" +
				"    , sum(itm_vrcheio) as itm_vrcheio" +
				"    , sum(itm_vrdesconto) as itm_vrdesconto" +
				" from Venda v\n" +
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd" +
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
				"    left join CC c on c.emp=g.emp and c.cc=g.cc_venda\n" +
				" where v.emp=? " +
				" and v.trn=?" +
				"    and (itm_vrcheio - ifnull(itm_vrdesconto,0)) <> 0" +
				"    and p.cc_venda is null\n" +
				" group by g.grp, g.cc_venda, c.cc_codigo, g.grp_desc\n" +
				" \n UNION\n \n" +
				"select 0 as grp, p.prd" +
				"    , p.cc_venda as cc_debito" +
				"    , c.cc_codigo as _cc_codigo_deb" +
				"    , p.prd_desc as lan_desc" +
				"    , 'Venda | Produto' as lan_tipo" +
				"    , sum(itm_vrcheio) as itm_vrcheio" +
				"    , sum(itm_vrdesconto) as itm_vrdesconto" +
				" from Venda v\n" +
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd" +
				"    left join CC c on c.emp=p.emp and c.cc=p.cc_venda" +
				" where v.emp=? " +
				" and v.trn=?" +
				"    and (itm_vrcheio - ifnull(itm_vrdesconto,0)) <> 0" +
				"    and p.cc_venda is not null\n" +
				" group by p.prd, p.cc_venda, c.cc_codigo, p.prd_desc\n"
				;
		/**
		 * Totals over all sales of one emp and trn, returned as a single row of sums; when no sale
		 * matches, that row still comes back with every sum null.
		 */
		public static final String REPIQUE_COUVERT_ETC = 
			"select sum(vd_vrrepique) as vd_vrrepique" +
			"  , sum(vd_vrprodutos) as vd_vrprodutos" +
			"  , sum(vd_vrcouvert) as vd_vrcouvert" +
			"  , sum(vd_qtdcouvert) as vd_qtdcouvert" +
			"  , sum(vd_pessoas) as vd_pessoas" +
			"  , sum(vd_vrmanobrista) as vd_vrmanobrista" +
			"  , sum(vd_qtdmanobrista) as vd_qtdmanobrista" +
			"  , sum(vd_vrextras) as vd_vrextras" +
			" from Venda v\n" +
			" where v.emp=? " +
			" and v.trn=? "
			;

		/**
		 * Cost of goods sold per product for an emp and trn: lan_valor is round(sum(qtd * cost),
		 * 2), cost being prd_precocusto else prd_ultimocustounitario, so 3 units at 4.10 give
		 * 12.30. Debit comes from cc_compra, credit from cc_gasto, product first, group as
		 * fallback. lan_tipo is 'Estoque | Produto' only when the product has both accounts;
		 * otherwise 'Estoque | Grupo', even if one side came from the product. lan_obs counts item
		 * rows, e.g. '3 itens'. Products flagged semcustoestoque or with a ProdutoItem marked
		 * pit_gastoautomatico='S' are left out.
		 */
		public static final String VENDAITEM_GASTO = 
				"select  p.prd, p.prd_nfencm" +
				"    , g.grp\n" +
				"    , ifnull(cp0.cc, cg0.cc) as cc_debito" +
				"    , ifnull(cp0.cc_codigo, cg0.cc_codigo) as _cc_codigo_deb" +
				"    , ifnull(cp1.cc, cg1.cc) as cc_credito" +
				"    , ifnull(cp1.cc_codigo, cg1.cc_codigo) as _cc_codigo_cred" +
				"    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc) as lan_desc" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo') as lan_tipo\n" +
				"    , concat(convert(count(*),CHAR),' itens') as lan_obs\n" +
				"    , round(sum(itm_qtd * ifnull(p.prd_precocusto, p.prd_ultimocustounitario)),2) as lan_valor\n" +
				"    , sum(itm_qtd) as itm_qtd\n" +
				"    , min(vd_mesadesc) as vd_mesadesc0\n" +
				"    , max(vd_mesadesc) as vd_mesadesc1\n" +
				" from Venda v\n" +
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd\n" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n" +
				"       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n" +
				"       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n" +
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
				"       left join CC cg0 on cg0.emp=p.emp and cg0.cc=g.cc_compra\n" +
				"       left join CC cg1 on cg1.emp=p.emp and cg1.cc=g.cc_gasto\n" +
				" where v.emp=? " +
				" and v.trn=?" +
				"   and ifnull(p.prd_semcustoestoque,ifnull(g.grp_semcustoestoque,'N'))!='S'\n" +
				"   and not exists(select * from ProdutoItem pi where pi.emp=p.emp and pi.prd=p.prd and pit_gastoautomatico='S')\n" +
				" group by \n" +
				"      p.prd, p.prd_nfencm" +
				"    , g.grp\n" +
				"    , ifnull(cp0.cc, cg0.cc)" +
				"    , ifnull(cp0.cc_codigo, cg0.cc_codigo)" +
				"    , ifnull(cp1.cc, cg1.cc)\n" +
				"    , ifnull(cp1.cc_codigo, cg1.cc_codigo)" +
				"    , concat(ifnull(concat(g.grp_desc,' | '),''),p.prd_desc)\n" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo')"
				;
		/**
		 * Two UNION branches for an emp and trn, markers repeated per branch. The first lists
		 * products with no cost at all, with lan_valor 0 and lan_obs 'Produto sem Custo', and
		 * tests only the product's semcustoestoque flag. The second covers costed items, grouped
		 * per product when the product has both cc_compra and cc_gasto, else per group with prd 0
		 * and the group description as lan_desc.
		 */
		public static final String VENDAITEM_GASTO_OLD = 
				"select  p.prd as prd" +
				"    , 0 as grp" +
				"    , cp0.cc as cc_debito" +
				"    , cp0.cc_codigo as _cc_codigo_deb" +
				"    , cp1.cc as cc_credito" +
				"    , cp1.cc_codigo as _cc_codigo_cred" +
				"    , concat(g.grp_desc, ' | ', p.prd_desc) as lan_desc" +
				"    , 'Estoque | Produto' as lan_tipo\n"+
				"    , 0 as lan_valor\n" +
				"    , 'Produto sem Custo' as lan_obs\n" +
				"    , sum(itm_qtd) as itm_qtd\n" +
				" from Venda v\n" +
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd\n" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n" +
				"       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n" +
				"       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n" +
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
				" where v.emp=? " +
				" and v.trn=?" +
				"   and ifnull(p.prd_precocusto, p.prd_ultimocustounitario) is null" +
				"   and ifnull(p.prd_semcustoestoque,'N')!='S'\n" +
				" group by p.prd" +
				"    , cp0.cc,cp0.cc_codigo,cp1.cc,cp1.cc_codigo" +
				"    , p.prd_desc, g.grp_desc" +
				"\nUNION" +
				"\nselect  if(cp0.cc is not null and cp1.cc is not null, p.prd, 0) as prd" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 0, g.grp) as grp" +
				"    , ifnull(cp0.cc, cg0.cc) as cc_debito" +
				"    , ifnull(cp0.cc_codigo, cg0.cc_codigo) as _cc_codigo_deb" +
				"    , ifnull(cp1.cc, cg1.cc) as cc_credito" +
				"    , ifnull(cp1.cc_codigo, cg1.cc_codigo) as _cc_codigo_cred" +
				"    , if(cp0.cc is not null and cp1.cc is not null, p.prd_desc, g.grp_desc) as lan_desc" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo') as lan_tipo\n" +
				"    , round(sum(itm_qtd * ifnull(p.prd_precocusto, p.prd_ultimocustounitario)),2) as lan_valor\n" +
				"    , concat(convert(count(*),CHAR),' itens') as lan_obs\n" +
				"    , sum(itm_qtd) as itm_qtd\n" +
				" from Venda v\n" +
				"    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd\n" +
				"    left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n" +
				"       left join CC cp0 on cp0.emp=p.emp and cp0.cc=p.cc_compra\n" +
				"       left join CC cp1 on cp1.emp=p.emp and cp1.cc=p.cc_gasto\n" +
				"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
				"       left join CC cg0 on cg0.emp=p.emp and cg0.cc=g.cc_compra\n" +
				"       left join CC cg1 on cg1.emp=p.emp and cg1.cc=g.cc_gasto\n" +
				" where v.emp=? " +
				" and v.trn=?" +
				"   and ifnull(p.prd_precocusto, p.prd_ultimocustounitario) is not null\n" +
				"   and ifnull(p.prd_semcustoestoque,ifnull(g.grp_semcustoestoque,'N'))!='S'\n" +
				" group by if(cp0.cc is not null and cp1.cc is not null, p.prd, 0)\n" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 0, g.grp)\n" +
				"    , ifnull(cp0.cc, cg0.cc)\n" +
				"    , ifnull(cp0.cc_codigo, cg0.cc_codigo)" +
				"    , ifnull(cp1.cc, cg1.cc)" +
				"    , ifnull(cp1.cc_codigo, cg1.cc_codigo)" +
				"    , if(cp0.cc is not null and cp1.cc is not null, p.prd_desc, g.grp_desc)" +
				"    , if(cp0.cc is not null and cp1.cc is not null, 'Estoque | Produto', 'Estoque | Grupo')\n";


		/**
		 * Turns the items of one purchase into entries crediting the purchase account (markers
		 * emp, cmp, then again for the second branch). The first branch sums items per group when
		 * the product has no cc_compra, the group has one and grp_cccompraagrupado is 'S'; the
		 * second covers the rest per product, account and code taken from the product first. The
		 * second condition negates the first while grp_cccompraagrupado holds only 'S', 'N' or
		 * null, so each item then lands in one branch. Union column names come from the first
		 * branch, so the second's unaliased ncm expression is read as prd_nfencm.
		 */
		public static final String COMPRAITEM = 
			"select g.grp, g.grp_desc, 0 as prd, null as prd_unid" +
			"    , g.cc_compra as cc_credito" +
			"    , c.cc_codigo as _cc_codigo_cred" +
			"    , g.grp_desc as lan_desc" +
			"    , 'Compra | Grupo' as lan_tipo" +
			"    , cm.cmp_dtestoque" +
			"    , ifnull(p.prd_nfencm,ci.cit_nfncm) as prd_nfencm" +
			"    , sum(cit_qtd) as cit_qtd" +
			"    , sum(cit_vrtotal) as lan_valor" +
			" from Compra cm" +
			"    inner join CompraItem ci on ci.emp=cm.emp and ci.cmp=cm.cmp" +
			"    left join Produto p on p.emp=ci.emp and p.prd=ci.prd" +
			"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
			"    left join CC c on c.emp=g.emp and c.cc=g.cc_compra\n" +
			" where cm.emp=? " +
			" and cm.cmp=?" +
			"    and (p.cc_compra is null and g.cc_compra is not null)\n" +
			"    and g.grp_cccompraagrupado='S'\n" +
			" group by g.grp, g.grp_desc" +
			"    , g.cc_compra" +
			"    , c.cc_codigo" +
			"    , cm.cmp_dtestoque" +
			"    , ifnull(p.prd_nfencm,ci.cit_nfncm)\n" +
			" \n UNION\n \n"+
			"select p.grp, g.grp_desc, p.prd, p.prd_unid" +
			"    , ifnull(p.cc_compra,g.cc_compra) as cc_credito" +
			"    , ifnull(cP.cc_codigo,cG.cc_codigo) as _cc_codigo_cred" +
			"    , concat(ifnull(concat(g.grp_desc,' | '),''), ifnull(p.prd_desc, fp.fpr_desc)) as lan_desc" +
			"    , 'Compra | Produto' as lan_tipo" +
			"    , cm.cmp_dtestoque" +
			"    , ifnull(p.prd_nfencm,ci.cit_nfncm)" +
			"    , sum(cit_qtd) as cit_qtd" +
			"    , sum(cit_vrtotal) as lan_valor" +
			" from Compra cm" +
			"    inner join CompraItem ci on ci.emp=cm.emp and ci.cmp=cm.cmp" +
			"    left join Produto p on p.emp=ci.emp and p.prd=ci.prd" +
			"    left join CC cP on cP.emp=p.emp and cP.cc=p.cc_compra\n" +
			"    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp" +
			"    left join CC cG on cG.emp=g.emp and cG.cc=g.cc_compra\n" +
			"    left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" +
			" where cm.emp=? " +
			" and cm.cmp=?" +
			"    and (" +
			"ifnull(g.grp_cccompraagrupado,'N')='N'" +
			" or p.cc_compra is not null" +
			" or g.cc_compra is null" +
			")\n" +
			" group by p.grp, g.grp_desc, p.prd, p.prd_unid\n" +
			"    , ifnull(p.cc_compra,g.cc_compra)" +
			"    , ifnull(cP.cc_codigo,cG.cc_codigo)" +
			"    , concat(ifnull(concat(g.grp_desc,' | '),''), ifnull(p.prd_desc, fp.fpr_desc))" +
			"    , cm.cmp_dtestoque" +
			"    , ifnull(p.prd_nfencm,ci.cit_nfncm)" 
		;


		/**
		 * One entry per duplicata of a purchase (markers emp, cmp), dated by dup_dtvencimento and
		 * valued at dup_vrface. lan_desc joins the purchase number, frn_alias else frn_razao, the
		 * NF date else cmp_dtgerencial, and the prazo with '?' when null: cmp 12, alias 'Abc', no
		 * NF date, prazo 30 give 'Duplicata Cmp#12 Abc Dt:', then cmp_dtgerencial, then ' (30d) '.
		 * The space before the name is dropped when both supplier names are null.
		 */
		public static final String COMPRADUPLICATA = 
			"select concat('Duplicata Cmp#', cd.cmp" +
			"                , if((f.frn_alias is null) and (f.frn_razao is null), '',' ')" +
			", ifnull(f.frn_alias,ifnull(f.frn_razao,''))" +
			"                , if(c.cmp_dtnf is null, ' Dt:',' DtNF:')" +
			", ifnull(c.cmp_dtnf,c.cmp_dtgerencial)" +
			"                , ' (', trim(ifnull(c.cmp_prazo,'?')), 'd) '" +
			"             ) as lan_desc" +
			"    , 'Compra | Duplicata' as lan_tipo" +
			"    , dup_vrface as lan_valor" +
			"    , dup_dtvencimento as lan_data" +
			"    , cd.*\n" +
			" from CompraDuplicata cd " +
			"  join Compra c on c.emp=cd.emp and c.cmp=cd.cmp " +
			"  left join Fornecedor f on f.emp=c.emp and f.frn=c.frn\n" +
			" where cd.emp=? " +
			" and cd.cmp=? "
		;
		/**
		 * Deposit entries from the sale payments of an emp and trn, in three layers. x reads each
		 * payment whose form has CC_Deposito and either fpg_dias or a pag_dtcredito; debit is
		 * Mesa's cc_pagamento else CC_Recebivel, credit is CC_Deposito, and a missing pag_comissao
		 * becomes pag_valor*Fpg_PercentualComissao/100 rounded to 2. y groups them, keeping vd and
		 * pag only for forms with fpg_lancamentoindividual 'S'. lan_valor is payments minus
		 * commission: 100 at 2.5% gives 97.50. The outer where drops zero totals.
		 */
		public static final String PAG_DEPOSITO = 
			"select y.*" +
			"\n     , concat('Depósito '" +
			"              , fpg_desc" +
			"              ,' - '" +
			"              ,_datas" +
			"              ,' R$',pag_valor,'-'" +
			"              ,round(100*ifnull(pag_comissao,0)/pag_valor,2), '%'" +
			"              ,if(q=1" +
			"                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))" +
			"                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')" +
			"                  )" +
			"              ) as lan_desc" +
			"    , 'Pag | Deposito' as lan_tipo" +
			"\nfrom" +
			"\n" +
			"\n( select fpg, fpg_usadttransacao, fpg_desc, fpg_dias" +
			"\n      , cc_debito" +
			", _cc_codigo_deb" +
			"      , cc_credito" +
			", _cc_codigo_cred" +
			"      , vd,vd_mesadesc,pag, pag_hrlancamento" +
			"\n      , _datas" +
			"      , lan_data" +
			"\n      , min(pag_valor) as pag_valor0" +
			"      , max(pag_valor) as pag_valor1" +
			"      , sum(pag_valor) as pag_valor" +
			"      , sum(pag_comissao) as pag_comissao" +
			"      , sum(pag_valor-ifnull(pag_comissao,0)) as lan_valor" +
			"      , count(*) as q" +
			"\n from" +
			"\n" +
			"\n( select fp.fpg, fp.fpg_desc, fp.fpg_dias" +
			"\n      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao" +
			"\n      , ifnull(c2.cc,c.cc) as cc_debito" +
			"\n      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_deb" +
			"\n      , c3.cc as cc_credito" +
			"      , c3.cc_codigo as _cc_codigo_cred" +
			"      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd" +
			"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc" +
			"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag" +
			"\n      , vp.pag_dtcredito as lan_data" +
			"      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))" +
			"\n            and (ifnull(fp.fpg_usadttransacao,'N')='S')" +
			"\n           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))" +
			"\n           , concat(v.vd_dtgerencial,'')" +
			"\n          ) as _datas" +
			"\n      , v.vd_dtgerencial" +
			"\n      , vp.pag_valor" +
			"      , left(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento),10) as pag_hrlancamento" +
			"\n      , ifnull(pag_comissao,round(pag_valor*fp.Fpg_PercentualComissao/100,2)) as pag_comissao" +
			"\n from Venda v" +
			"\n    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd" +
			"\n    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg" +
			"\n    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel" +
			"\n    left join CC c3 on c3.emp=fp.emp and c3.cc=fp.CC_Deposito" +
			"\n    left join Mesa m on m.emp=v.emp and m.mes=v.mes" +
			"\n    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento" +
			"\n where v.emp=? " +
			" and v.trn=?" +
			"\n   and ( (fp.Fpg_Dias is not null) or vp.pag_dtcredito is not null)" +
			"\n   and (fp.CC_Deposito is not null)) x" +
			"\n" +
			"\n group by fpg, fpg_usadttransacao, fpg_desc, fpg_dias" +
			"\n      , cc_debito" +
			", _cc_codigo_deb" +
			"      , cc_credito" +
			",_cc_codigo_cred" +
			"      , vd,vd_mesadesc,pag, pag_hrlancamento" +
			"\n      , _datas" +
			"      , lan_data) y" +
			"\n" +
			"\nwhere pag_valor!=0" ;

		/**
		 * Same three-layer shape as PAG_DEPOSITO for the received side: credit only, from Mesa's
		 * cc_pagamento else CC_Recebivel, lan_valor the plain sum of pag_valor, and no filter on
		 * commission, deposit account or zero totals. lan_data is the transaction date when
		 * fpg_usadttransacao is 'S', else vd_dtgerencial; _datas adds "|" and the transaction date
		 * only when that flag is 'S' and the dates differ. lan_desc ends with vd_mesadesc and
		 * "(vd:vd-pag)" for one individual payment, nothing for one pooled payment, and "q pgtos
		 * (R$min..R$max)" for several.
		 */
		public static final String PAG_RECEBIMENTO = 
				"select y.*"+
				"\n     , concat(fpg_desc"+
				"              ,' - '"+
				"              ,_datas"+
				"               ,if(q=1"+
				"                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))"+
				"                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')"+
				"                  )"+
				"              ) as lan_desc"+
				"    , 'Pag | Recebimento' as lan_tipo"+
				"\nfrom"+
				"\n"+
				"\n( select fpg, fpg_usadttransacao, fpg_desc"+
				"      , cc_credito"+
				", _cc_codigo_cred"+
				"      , vd,vd_mesadesc,pag"+
				"      , _datas"+
				"      , lan_data"+
				"      , min(pag_valor) as pag_valor0"+
				"      , max(pag_valor) as pag_valor1"+
				"      , sum(pag_valor) as lan_valor"+
				"      , count(*) as q"+
				"\n from"+
				"\n"+
				"\n( select fp.fpg, fp.fpg_desc"+
				"\n      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao"+
				"\n      , ifnull(c2.cc,c.cc) as cc_credito"+
				"\n      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_cred"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag"+
				"\n      , if(ifnull(fp.fpg_usadttransacao,'N')='S',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)),v.vd_dtgerencial) as lan_data"+
				"\n      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))"+
				"\n            and (ifnull(fp.fpg_usadttransacao,'N')='S')"+
				"\n           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))"+
				"\n           , concat(v.vd_dtgerencial,'')"+
				"\n          ) as _datas"+
				"\n      , v.vd_dtgerencial"+
				"\n      , vp.pag_valor"+
				"\n"+
				"\n from Venda v"+
				"\n    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd"+
				"\n    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"+
				"\n    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel"+
				"\n    left join Mesa m on m.emp=v.emp and m.mes=v.mes"+
				"\n    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento"+
				"\n where v.emp=? "+
				" and v.trn=?"+
				"\n) x"+
				"\n"+
				"\n group by fpg, fpg_usadttransacao, fpg_desc"+
				"\n      , cc_credito"+
				", _cc_codigo_cred"+
				"      , vd,vd_mesadesc,pag"+
				"\n      , _datas"+
				"      , lan_data) y"+
				"\n"+
				"\n";

		/**
		 * Single-level form of the received entries for an emp and trn: grouping runs directly on
		 * the payment rows, lan_data is always the transaction date, and lan_desc starts with
		 * 'Vendas de ' and vd_dtgerencial. A null fpg_lancamentoindividual is not turned into 'N'
		 * here, so the if tests on it take their else branch for null.
		 */
		public static final String PAG_RECEBIMENTO_OLD = 
			"select fp.fpg, fp.fpg_usadttransacao" +
			"\n    , if(fp.fpg_lancamentoindividual='S',v.vd,null) as vd" +
			"\n    , if(fp.fpg_lancamentoindividual='S',vp.pag,null) as pag" +
			"\n    , date(ifnull(pag_hrtransacao, pag_hrlancamento)) as lan_data" +
			"\n    , ifnull(c2.cc,c.cc) as cc_credito" +
			"\n    , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_cred" +
			"\n    , concat('Vendas de '"+
			"              ,v.vd_dtgerencial"+
			"              , if(ifnull(fp.fpg_usadttransacao,'N')='S'"+
			"                  ,''"+
			"                  ,concat('|'"+
			"                         , date(ifnull(pag_hrtransacao, pag_hrlancamento))"+
			"                         )"+
			"                   )"+
			"               , ' - ' , fp.fpg_desc"+
			"               ,if(((fp.fpg_lancamentoindividual='S') or (count(*)=1))"+
			"                  ,concat(' - ',v.vd_mesadesc,' (',v.vd,'-',vp.pag,')')"+
			"                  ,concat(' - ',count(*),' pgtos (R$',min(vp.pag_valor),'...R$',max(vp.pag_valor),')')"+
			"                  )"+
			"              ) as lan_desc" +
			"\n    , 'Pag | Recebimento' as lan_tipo"+
			"\n    , sum(pag_valor) as lan_valor" +
			"\n from Venda v" +
			"\n    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd" +
			"    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg" +
			"    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel"+
			"\n    left join Mesa m on m.emp=v.emp and m.mes=v.mes" +
			"\n    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento" +
			"\n where v.emp=? " +
			" and v.trn=?" +
			"\n group by fp.fpg, fp.fpg_usadttransacao" +
			"\n    , if(fp.fpg_lancamentoindividual='S',v.vd,null) "+
			"\n    , if(fp.fpg_lancamentoindividual='S',vp.pag,null) "+
			"\n    , date(ifnull(pag_hrtransacao, pag_hrlancamento)) "+
			"\n    , ifnull(c.cc,c2.cc)"+
			"\n    , ifnull(c.cc_codigo,c2.cc_codigo)"+
			"\n    , v.vd_dtgerencial"+
			"    , if(ifnull(fp.fpg_usadttransacao,'N')='S'"+
			"         ,''"+
			"         ,concat('|', date(ifnull(pag_hrtransacao, pag_hrlancamento)))"+
			"        )"
			;
		
		/**
		 * Fee entries for an emp and trn, shaped like PAG_DEPOSITO: only payments whose form has a
		 * positive Fpg_PercentualComissao, or that carry a positive pag_comissao, enter x.
		 * lan_valor is the commission, stored or computed as pag_valor*percent/100 rounded to 2,
		 * debited to Mesa's cc_pagamento else CC_Recebivel, with no credit account. lan_desc shows
		 * the rate over the summed payments: commission 3 on 120 gives round(100*3/120,2), a rate
		 * of 2.5, then '% x R$' and pag_valor. Zero totals are dropped.
		 */
		public static final String PAG_TAXA = 
				"select y.*"+
				"\n     , concat('Taxa '"+
				"              , fpg_desc"+
				"              ,' - '"+
				"              ,_datas, ' '"+
				"              ,round(100*lan_valor/pag_valor,2), '% x R$'"+
				"              ,pag_valor"+
				"              ,if(q=1"+
				"                  ,if(vd is null,'',concat(' - ',vd_mesadesc,' (vd:',vd,'-',pag,')'))"+
				"                  ,concat(' - ',q,' pgtos (R$',pag_valor0,'..R$',pag_valor1,')')"+
				"                  )"+
				"              ) as lan_desc"+
				"    , 'Pag | Taxa' as lan_tipo"+
				"\nfrom"+
				"\n"+
				"\n( select fpg, fpg_usadttransacao, fpg_desc"+
				"      , cc_debito, _cc_codigo_deb"+
				"      , vd,vd_mesadesc,pag"+
				"      , _datas"+
				"      , lan_data"+
				"      , min(pag_valor) as pag_valor0"+
				"      , max(pag_valor) as pag_valor1"+
				"      , sum(pag_valor) as pag_valor"+
				"      , sum(lan_valor) as lan_valor"+
				"      , count(*) as q"+
				"\n from"+
				"\n"+
				"\n( select fp.fpg, fp.fpg_desc"+
				"\n      , ifnull(fp.fpg_usadttransacao,'N') as fpg_usadttransacao"+
				"\n      , ifnull(c2.cc,c.cc) as cc_debito"+
				"\n      , ifnull(c2.cc_codigo,c.cc_codigo) as _cc_codigo_deb"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd,null) as vd"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',v.vd_mesadesc,null) as vd_mesadesc"+
				"\n      , if(ifnull(fp.fpg_lancamentoindividual,'N')='S',vp.pag,null) as pag"+
				"\n      , if(ifnull(fp.fpg_usadttransacao,'N')='S',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)),v.vd_dtgerencial) as lan_data"+
				"\n      , if(     (v.vd_dtgerencial<>date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))"+
				"\n            and (ifnull(fp.fpg_usadttransacao,'N')='S')"+
				"\n           ,concat(v.vd_dtgerencial,'|',date(ifnull(vp.pag_hrtransacao, vp.pag_hrlancamento)))"+
				"\n           , concat(v.vd_dtgerencial,'')"+
				"\n          ) as _datas"+
				"\n      , v.vd_dtgerencial"+
				"\n      , vp.pag_valor"+
				"\n      , ifnull(pag_comissao,round(pag_valor*fp.Fpg_PercentualComissao/100,2)) as lan_valor"+
				"\n from Venda v"+
				"\n    join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd"+
				"\n    left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"+
				"\n    left join CC c on c.emp=fp.emp and c.cc=fp.CC_Recebivel"+
				"\n    left join Mesa m on m.emp=v.emp and m.mes=v.mes"+
				"\n    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_pagamento"+
				"\n where v.emp=? "+
				" and v.trn=?"+
				"\n   and (ifnull(fp.Fpg_PercentualComissao,0)>0 or ifnull(vp.pag_comissao,0)>0)) x"+
				"\n"+
				"\n group by fpg, fpg_usadttransacao, fpg_desc"+
				"\n      , cc_debito, _cc_codigo_deb"+
				"      , vd,vd_mesadesc,pag"+
				"\n      , _datas"+
				"      , lan_data) y"+
				"\n"+
				"\nwhere pag_valor!=0" ;

		/**
		 * Base select with l.*, both account codes, trava flags and usr_nome, plus the _vcredito,
		 * _vdebito and _saldo aliases that F names as EXTRATO_VALOR_CREDITO, EXTRATO_VALOR_DEBITO
		 * and EXTRATO_SALDO. Like COM_CC_CODIGO it has no where clause and ends in a space, so
		 * filters and ORDER_DATA_ORDER can be appended.
		 */
		public static final String EXTRATO = 
			"select l.* " +
			"     ,'' as cc_codigo" +
			"      ,c0.cc_codigo as _cc_codigo_deb" +
			"      ,c1.cc_codigo as _cc_codigo_cred" +
			"      ,c0.cc_trava as _cctrava_deb" +
			"      ,c1.cc_trava as _cc_trava_cred" +
			"      ,u.usr_nome" +
			"      ,0.01 as _vcredito" +
			"      ,0.01 as _vdebito" +
			"      ,0.01 as _saldo" +
			" from Lancamento l" +
			"    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_debito" +
			"    left join CC c1 on c1.emp=l.emp and c1.cc=l.cc_credito" +
			"     left join Usuario u on u.usr=l.usr_lancou ";


		/**
		 * One entry per discounted sale of an emp and trn, valued at vd_vrdescontos and credited
		 * to Mesa's cc_desconto. lan_tipo is 'Desconto | Total' when the discount equals
		 * vd_vrcheio, else 'Desconto | Parcial', the same strings as TIPO. lan_desc is
		 * vd_mesadesc, then ' - ' and the motivo when one exists, then the whole-number percent:
		 * 25 off 100 gives ' - 25%', then ' de R$' and vd_vrcheio, while a total discount ends at
		 * '100%'.
		 */
		public static final String DESCONTO_VALOR =
				"select v.vd, v.vd_qtditens"+
				"    , c2.cc as cc_credito"+
				"    , c2.cc_codigo as _cc_codigo_cred"+
				"    , concat(v.vd_mesadesc,if(v.vd_motivodesconto is null,'',' - '), ifnull(v.vd_motivodesconto,''), ' - ', round(100*v.vd_vrdescontos/v.vd_vrcheio), '%', if(v.vd_vrdescontos<>v.vd_vrcheio,' de R$',''), if(v.vd_vrdescontos<>v.vd_vrcheio,v.vd_vrcheio,'')) as lan_desc"+
				"    , if(v.vd_vrdescontos=v.vd_vrcheio,'Desconto | Total','Desconto | Parcial') as lan_tipo"+
				"    , v.vd_vrdescontos as lan_valor"+
				"    , v.vd_motivodesconto"+
				" from Venda v"+
				"\n    left join Mesa m on m.emp=v.emp and m.mes=v.mes"+
				"\n    left join CC c2 on c2.emp=m.emp and c2.cc=m.cc_desconto"+
				"\n where v.emp=? "+ 
				" and v.trn=? "+
				"  and v.vd_vrdescontos>0 "
				;
	}

}
