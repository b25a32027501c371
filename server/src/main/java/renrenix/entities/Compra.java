package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "cmp"})
public class Compra extends Entity<Compra> {
	public static class F {
		public static final String CMP = "cmp";
		public static final String DT_ESTOQUE = "cmp_dtestoque";
		public static final String DT_GERENCIAL = "cmp_dtgerencial";
		public static final String DT_NF = "cmp_dtnf";
		public static final String DUPLICATAS = "_duplicatas";
		public static final String HR_ABERTURA = "cmp_hrabertura";
		public static final String HR_RECEBIMENTO = "cmp_hrrecebimento";
		public static final String ITENS = "_itens";
		public static final String NF = "cmp_nf";
		public static final String OBS = "cmp_obs";
		public static final String PRAZO = "cmp_prazo";
		public static final String QTD_ITENS = "cmp_qtditens";
		public static final String TIPO = "cmp_tipo";
		public static final String USR_ABRIU = "usr_abriu";
		public static final String VR_TOTAL = "cmp_vrtotal";
	}

	public static class SQL {
		/**
		 * Parameters bind in order emp, then cmp. The inner join drops purchases without a
		 * matching Fornecedor. The left join keeps those whose Fornecedor has no CC row, with the
		 * cc columns null.
		 */
		public static final String COM_FORNECEDOR_E_CC = ""
				+ "select c.*,f.*,cc.*"
				+ " from Compra c"
				+ "    join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
				+ "   left join CC cc on f.emp=cc.emp and f.cc=cc.cc"
				+ " where c.emp=? and c.cmp=?";
	}
	
	public static class TIPO{
		/**
		 * One-letter codes for setTipo.
		 */
		public static final String MANUAL = "M";
		public static final String TRANSFERENCIA = "T";
	}
	
	public Compra() {
		
	}
	
	public Compra(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	public Compra(int emp,int cmp) {
		setEmp(emp).setCmp(cmp);
		clearChanged();
	}
	
	/**
	 * Retorna a empresa;
	 * @return
	 */
	public int getEmp() {
		return getInt("emp");
	}
	
	/**
	 * Retorna o codigo unicade da compra dentrod a empresa;
	 * @return
	 */
	public int getCmp() {
		return getInt(F.CMP);
	}
	/**
	 * Retorna o codigo do fornecedor (frn);
	 * @return
	 */
	public int getFrn() {
		return getInt("frn");
	}
	
	/**
	 * Retorna o valor total da compra
	 */
	public double getVrTotal() {
		return asDouble(F.VR_TOTAL);
	}

	/**
	 * Seta o numero da empresa
	 * @param emp
	 * @return
	 */
	public Compra setEmp(int emp) {
		set("emp", emp);
		return this;
	}
	/**
	 * Seta o codigo unicode dentro da empresa
	 * @param cmp
	 * @return
	 */
	public Compra setCmp(int cmp) {
		set(F.CMP, cmp);
		return this;
	}
	
	/**
	 * seta o codigo do arquivo de origem, caso exista;
	 * @param arq
	 * @return
	 */
	public Compra setArq(int arq) {
		// The file and supplier references use set0IsNull, unlike the key setters.
		set0IsNull("arq", arq);
		return this;
	}
	
	public Compra setFrn(int frn) {
		set0IsNull("frn", frn);
		return this;
	}

	public Compra setDtNF(Date d){
		set(F.DT_NF, d);
		return this;
	}
	
	public Compra setNF(String nf){
		set(F.NF, nf);
		return this;
	}

	public Compra setObs(String obs){
		set(F.OBS, obs);
		return this;
	}

	public Compra setDtGerencial(Date d){
		set(F.DT_GERENCIAL, d);
		return this;
	}
	
	public Compra setVrTotal(double d){
		set(F.VR_TOTAL, d);
		return this;
	}
	
	public Compra setDtEstoque(Date d){
		set(F.DT_ESTOQUE, d);
		return this;
	}
	
	public Date getDtGerencial(){
		return getDate(F.DT_GERENCIAL);
	}
	
	public Date getDtNF(){
		return getDate(F.DT_NF);
	}
	
	public Date getDtEstoque(){
		return getDate(F.DT_ESTOQUE);
	}

	public Compra setPrazo(String prazo) {
		// A prazo over 44 characters becomes its first 40 plus "...", 43 in all, so a 50-character
		// value is stored as 43. Values of 41 to 44 characters are kept whole.
		setEmptyIsNull(F.PRAZO, ((prazo!=null) && (prazo.length()>44)) ? prazo.substring(0,40)+"..." : prazo);
		return this;
	}
	
	public int getArq() {
		return getInt("arq");
	}

	/**
	 * retorna true se a compra foi recebida (tem data de estoque)
	 *
	 * @return
	 */
	public boolean isRecebida() {
		// A purchase counts as received exactly when it has a stock date.
		return ! isNull(F.DT_ESTOQUE);
		}

	public Compra setTipo(String tipo){
		return setEmptyIsNull(F.TIPO,tipo);
	}

}
