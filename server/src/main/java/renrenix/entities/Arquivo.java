/*
 * Wraps a row keyed by emp and arq, reading and writing columns through the inherited set and get
 * helpers, using the names held in F. Setters return the same object so calls can be chained, and
 * both key constructors set their columns before calling clearChanged. Flag columns are written as
 * the strings S or N and read back through getBoolean.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "arq"})
public class Arquivo extends Entity<Arquivo> {
	public static class F {
		public static final String ARQ = "arq";
		public static final String CHAVE = "arq_chave";
		public static final String CONTEUDO = "arq_conteudo";
		public static final String DATA = "arq_data";
		public static final String DESCARTADO = "arq_descartado";
		public static final String DT_PAGAMENTO = "arq_dtpagamento"; //Data prevista de pagamento;
		public static final String ERRO = "arq_erro";
		public static final String NSU = "arq_nsu";
		public static final String PATH = "arq_path";
		public static final String PROCESSADO = "arq_processado";
		public static final String PRODUTOS_ASSOCIADOS = "arq_produtosassociados";  // S/N
		public static final String TIPO = "arq_tipo";
		public static final String VALOR = "arq_valor";
		public static final String DRIVE_ID ="arq_driveid";
	}

	public Arquivo() {
	}

	public Arquivo(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public Arquivo(int emp, int arq) {
		setEmp(emp).setArq(arq);
		clearChanged();
	}
	
	public String getPath() {
		return getString(F.PATH);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getArq() {
		return getInt(F.ARQ);
	}

	// cmp is read here, but no setter in this class writes it.
	public int getCmp() {
		return getInt("cmp");
	}

	public Arquivo setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public Arquivo setArq(int arq) {
		set(F.ARQ, arq);
		return this;
	}

	public Arquivo setFrn(int frn) {
		set0IsNull("frn", frn);
		return this;
	}

	public Arquivo setData(Date d) {
		set(F.DATA, d);
		return this;
	}

	public Arquivo setValor(double d) {
		set(F.VALOR, d);
		return this;
	}

	public Arquivo setChave(String s) {
		set(F.CHAVE, s);
		return this;
	}
	
	public Arquivo setTipo(String s) {
		set(F.TIPO, s);
		return this;
	}

	public Arquivo setNSU(String nsu) {
		set(F.NSU, nsu);
		return this;
	}

	public String getChave() {
		return getString(F.CHAVE);
	}

	public Arquivo setConteudo(String xml) {
		set(F.CONTEUDO, xml);
		return this;
	}

	/**
	 * retorna o conteudo do arquivo
	 * 
	 * @return
	 */
	public String getConteudo() {
		return getString(F.CONTEUDO);
	}

	public Arquivo setErro(String xMotivo) {
		set(F.ERRO,xMotivo);
		return this;
	}

	public String getErro() {
		return getString(F.ERRO);
	}

public boolean isProdutosAssociados(){
	return getBoolean(F.PRODUTOS_ASSOCIADOS);
}

	// Stores the flag as S or N rather than as a boolean, which is the form isProdutosAssociados
	// reads back through getBoolean; setProcessado and isProcessado pair up the same way.
	public Arquivo setProdutosAssociados(boolean b) {
		set(F.PRODUTOS_ASSOCIADOS,b?"S":"N");
		return this;
	}

	public int getFrn() {
		return getInt("frn");
	}

	public Date getDt() {
		return getDate(F.DATA);
	}

	public double getValor(){
		return asDouble(F.VALOR);
	}

	public Arquivo setProcessado(boolean b) {
		set(F.PROCESSADO,b?"S":"N");
		return this;
	}
	
	/**
	 * retorna true se ja foi processado
	 * @return
	 */
	public boolean isProcessado(){
		return getBoolean(F.PROCESSADO);
	}
	
	/**
	 * retorna a data de pagamento prevista no arquivo
	 *
	 * @return
	 */
	public Date getDtPagamento(){
		return getDate(F.DT_PAGAMENTO);
		}
	public Arquivo setDtPagamento(Date d){
		set(F.DT_PAGAMENTO,d);
		return this;

	}


	// Caps the path at 200 characters: a 250-character path keeps its first 200, while null or
	// shorter strings pass through unchanged. The null test comes first, so null never reaches
	// length().
	public Arquivo setPath(String d){
		set(F.PATH,d!=null&&d.length()>200?d.substring(0,200):d);
		return this;
	}

	public String getTipo(){
		return getString(F.TIPO);
	}

	public String getNSU(){
		return getString(F.NSU);

	}

	public String getDriveId(){
		return getString(F.DRIVE_ID);
	}

	// Returns the result of set instead of this; that result is typed as Arquivo because the class
	// extends Entity of Arquivo.
	public Arquivo setDriveId(String id){
		return set(F.DRIVE_ID,id);
	}

}
