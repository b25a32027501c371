/*
 * Records one integration event, keyed by an auto-increment number: its type, an id, raw data, a
 * value, an error, flags and timestamps, plus links to company, user, sale and payment. insert
 * always stamps the inclusion time, and setProcessado stamps the processing time on the first
 * switch to processed. TIPO lists the type strings, and SQL holds queries that match unlinked,
 * processed card transactions of a company to a sale by amount and time, and statements that set
 * or clear that link.
 */
package renrenix.entities;

import java.sql.SQLException;
import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Single auto-increment key.
 */
@PK( columns={"itg"}, autoIncrement=true )
public class Integracao extends Entity<Integracao>{
	
	public Integracao(int itg){
		// set0IsNull returns Integracao, so clearChanged can be chained onto setItg.
		setItg(itg).clearChanged();
	}
	
	public Integracao(){
		super();
	}

	
	public Integracao setItg(int itg) {
		// Goes through set0IsNull, the same helper used for emp, usr, vd and pag.
		return set0IsNull(F.ITG,itg);
	}

	
	public Integracao setEmp(int emp) {
		return set0IsNull("emp", emp);
	}

	public Integracao setUsr(int usr) {
		return set0IsNull("usr", usr);
	}
	
	// A null clears the column, a String is stored as given and a Class stores its simple name.
	// Any other object recurses with its own class's simple name, so passing an Integracao
	// instance stores "Integracao" and the recursion ends in the String branch.
	public Integracao setTipo(Object tipo){
		if( tipo==null )return setNull(F.TIPO);
		if( tipo instanceof String )return set(F.TIPO, tipo);
		if( tipo instanceof Class )return set(F.TIPO, ((Class<?>)tipo).getSimpleName());
		return setTipo(tipo.getClass().getSimpleName());
	}
		
	public Integracao setId(Entity<?> entity ){
		if(entity==null )return setNull(F.ID);
		// Stores the entity's class name and key as one string, as built by getClassnameAndKey.
		return set(F.ID, entity.getClassnameAndKey());
	}
	
	public Integracao setId(String s){
		return setEmptyIsNull(F.ID,s);
	}
	
	public Integracao setId(int i){
		return set0IsNull(F.ID,i);
	}

	public Integracao setDados(String dados){
		return set(F.DADOS, dados);
	}
	
	public Integracao setHrInclusao( Date hora){
		return set(F.HR_INCLUSAO, hora);
	}
	
	public Integracao setHrProcessamento( Date hora){
		return set(F.HR_PROCESSAMENTO, hora);
	}
	
	public String getId(){
		return getString(F.ID);
	}
	
	@Deprecated
	public Date getHora(){
		return getDate(F.HORA);
	}
	
	public Date getHrInclusao(){
		return getDate(F.HR_INCLUSAO);
	}

	
	public Date getHrProcessamento(){
		return getDate(F.HR_PROCESSAMENTO);
	}

	public String getTipo() {
		return getString(F.TIPO);
	}
	
	public Integracao setErro(String erro) {
		// Passes 499 to setEmptyIsNull along with the text.
		return setEmptyIsNull(F.ERRO, erro,499);
	}
	
	// isProcessado is read before the flag is written, so only a change from not processed to
	// processed stamps the time. Repeated true calls keep the first stamp, and false leaves an
	// existing stamp in place.
	public Integracao setProcessado(boolean processado) {
		if( processado && !isProcessado()){
			set(F.HR_PROCESSAMENTO,new Date());
		}
		return set(F.PROCESSADO, processado);
	}
	
	public Integracao setValor(double valor) {
		// Zero is stored as null.
		if( valor==0 ){
			return set(F.VALOR, null);
		}
		return set(F.VALOR, valor);
	}
	
	public String getDados() {
		return getString(F.DADOS);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getItg() {
		return getInt(F.ITG);
	}

	public Integracao setVd(int vd) {
		return set0IsNull("vd", vd);
	}

	public boolean isProcessado() {
		return getBoolean(F.PROCESSADO);
	}
	

	public Integracao setFilename(String filename) {
		return setEmptyIsNull(F.FILENAME, filename);
	}
	
	public String getFilename() {
		return getString(F.FILENAME);
	}
	
	// Overwrites any inclusion time set earlier, so every inserted row carries the time of its
	// insert.
	@Override
	public int insert() throws SQLException {
		setHrInclusao(new Date());
		return super.insert();
	}

	public double getValor() {
		return asDouble(F.VALOR);
	}

	public Integracao setPag(int pag) {
		return set0IsNull("pag", pag);
	}

	public int getVd() {
		return getInt("vd");
	}

	public int getPag() {
		return getInt("pag");
	}
	
	public Integracao setHrProcessamento(){
		return setHrProcessamento(new Date());
	}

	public String getErro() {
		return getString(F.ERRO);
	}

	public boolean isSucesso() {
		return getBoolean(F.SUCESSO);
	}

	public Integracao setSucesso(boolean b) {
		return set(F.SUCESSO, b);
	}

	public static class F{
		public static final String DADOS = "itg_dados";
		public static final String FILENAME = "itg_filename";
		public static final String TIPO = "itg_tipo";
		public static final String HORA = "itg_hora";
		public static final String ITG = "itg";
		public static final String ID = "itg_id";
		public static final String PROCESSADO = "itg_processado";
		public static final String VALOR = "itg_valor";
		public static final String ERRO = "itg_erro";
		public static final String HR_INCLUSAO = "itg_hrinclusao";
		public static final String HR_PROCESSAMENTO = "itg_hrprocessamento";
		public static final String SUCESSO = "itg_sucesso";
	}
	
	// The two iFood constants typed Object still hold Strings, so setTipo takes its String branch
	// for them.
	public static class TIPO{

		public static final Object IFOOD_CANCELAMENTO="iFood-cancelamento";
		public static final Object IFOOD_ORDER = "iFood-order";
		public static final String IFOOD_EVENTO = "iFood-evento";
		public static final String SMS_PRECHECKIN= "sms-precheckin";
		public static final String SECREL_DOWNLOAD= "Secrel-download";

		/**
		 * Every type in CE starts with this prefix, e.g. NFCe.EMITE is "CE-NFCe".
		 */
		public static class CE{
			public static final String PREFIXO = "CE-";
			
			public static class NFCe{
				public static final String EMITE = PREFIXO+"NFCe";
				public static final String CANCELA = PREFIXO+"NFCeCancela";
				public static final String CONSULTA = PREFIXO+"NFCeConsulta";
				public static final String INUTILIZA = PREFIXO+"NFCeInutiliza";
			}
			
			public static class CFe{
				public static final String EMITE = PREFIXO+"CFe";
				public static final String CANCELA = PREFIXO+"CFeCanc";
				public static final String CONSULTA = PREFIXO+"CFeConsulta";
			}
			public static class VFPe{
				public static final String ENVIA = PREFIXO+"VFPeEnvia";
				public static final String RESPOSTA = PREFIXO+"VFPeResposta";
				public static final String STATUS = PREFIXO+"VFPeStatus";
			}
			public static final String SAT_CONSULTA = PREFIXO+"SATConsulta";
			public static final String MFe_CONSULTA = PREFIXO+"MFeConsulta";
			public static final String MFe_CONSULTA_STATUS_OPERACIONAL = PREFIXO+"MFeConsultaStatusOp";
			public static final String CONSULTA_SESSAO = PREFIXO+"ConsultaSessao";
			
		}
	}
	
	public static class SQL{
		/**
		 * Bound in order: falta, perCapta, h0, h1, company, earliest inclusion time. An exact
		 * match to either amount scores 0, otherwise 10 within ±10% of either or else 20, plus the
		 * distance from falta. With falta 100, perCapta 50 and a value of 105 the score is
		 * 10+5=15. Rows outside h0..h1 add 10, the lowest total comes first, ties go to the newest
		 * itg, and at most 20 rows return.
		 */
		public static final String PARA_INCLUSAO_DE_PAGAMENTO = "select  if(x.itg_valor=falta or x.itg_valor=perCapta"+
        "    ,0"+
        "    ,if( (itg_valor between falta*0.9 and falta*1.1) or "+
        " (itg_valor between perCapta*0.9 and perCapta*1.1)"+
        "        ,10"+
        "       ,20)"+
        "     + abs(itg_valor-falta)"+
        "   ) as valorOK, if(x.itg_hrinclusao between h0 and h1,0,10) as horaOK, x.* from (select i.*, ? as falta, ? as perCapta, ? as h0, ? as h1 from Integracao i"+
        " where Emp=?"+
        "   and itg_valor>0"+
        "   and vd is null"+
        "   and itg_hrinclusao >= ?"+
        "   and itg_processado='S'"+
        "   and itg_tipo in ('Cielo-Transaction')) x order by valorOK + horaOK, itg desc limit 20";
		/**
		 * Bound in order: amount, company, amount, amount, start, end. Only rows within ±10% of
		 * the amount and inside the time window qualify; exact matches get valorOK 0 and sort
		 * first, and at most 20 rows return.
		 */
		public static final String PARA_CONSOLIDACAO_DE_PAGAMENTO = "select x.*, if(x.itg_valor=valor,0,1) as valorOK from ( select i.*, ? as valor from Integracao i"+
		" where Emp=?"+
		"   and (itg_valor between ?*0.9 and ?*1.1)"+
		"   and vd is null"+
		"   and itg_hrinclusao between ? and ?"+
		"   and itg_processado='S'"+
		"   and itg_tipo in ('Cielo-Transaction')) x  order by valorOK limit 20";
		/**
		 * Bound in order: vd, pag, company, value, itg_id, reference time. It touches only rows
		 * not yet linked to a sale and included no more than 10 hours before the reference time.
		 */
		public static final String SETA_VENDA_PAGAMENTO = "update Integracao set vd=?, pag=? where emp=? and itg_valor=? and itg_id=?  and vd is null and itg_hrinclusao >= DATE_SUB(?, INTERVAL 10 HOUR)";
		/**
		 * Clears the link only where company, sale and payment all match.
		 */
		public static final String UNSETA_VENDA_PAGAMENTO = "update Integracao set vd=null, pag=null where emp=? and vd=? and pag=?";
		/**
		 * Bound as company, start, end; returns unlinked processed card transactions with a
		 * positive value, oldest first.
		 */
		public static final String NAO_CONSOLIDADOS_DO_DIA = "select i.itg, i.itg_hrinclusao, i.itg_valor, i.itg_dados, i.itg_id from Integracao i where Emp=?"+
		"   and itg_hrinclusao between ? and ?"+
		"   and vd is null"+
		"   and itg_processado='S'"+
		"   and itg_valor>0"+
		"   and itg_tipo in ('Cielo-Transaction')"+
		"order by itg_hrinclusao";
	}
}
