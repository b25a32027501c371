/*
 * Maps one production request or cancellation item, keyed by company, product and request number,
 * onto the Entity base. Setters chain by returning the same instance, and getters read values back
 * by column name. The constructors set the key columns first and then call clearChanged, so the
 * change state is reset once the key is in place. Column names are kept in F, and X holds
 * pipe-delimited lists of the boolean and double columns.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

/**
 * Itens de requisicao/cancelamento de producao.
 */
@PK(columns = {"emp", "prd", ProdutoRequisicao.F.PRQ})
public class ProdutoRequisicao extends Entity<ProdutoRequisicao> {
	public ProdutoRequisicao() {
	}
	
	public ProdutoRequisicao(int emp) {
		setEmp(emp);
		// Called only after the key setters, so only values set later count as changes.
		clearChanged();
	}
	
	public ProdutoRequisicao(int emp, int prd) {
		setEmp(emp).setPrd(prd);
		clearChanged();
	}
	
	public ProdutoRequisicao(int emp, int prd, int prq) {
		setEmp(emp).setPrd(prd).setPrq(prq);
		clearChanged();
	}
	
	public ProdutoRequisicao setEmp(int emp) {
		return (ProdutoRequisicao) set("emp", emp);
	}
	
	public ProdutoRequisicao setPrd(int prd) {
		// Unlike setEmp, the product goes through set0IsNull, so a zero product is handled by that
		// base method rather than by plain set.
		return (ProdutoRequisicao) set0IsNull("prd", prd);
	}
	
	public ProdutoRequisicao setPrq(int prq) {
		return (ProdutoRequisicao) set(F.PRQ, prq);
	}
	
	public ProdutoRequisicao setQtd(Double qtd) {
		return (ProdutoRequisicao) set(F.QTD, qtd);
	}
	
	public int getPrd() {
		return getInt("prd");
	}
	
	public double getQtd() {
		return asDouble(F.QTD);
	}
	
	public ProdutoRequisicao setObs(String obs) {
		return set(F.OBS, obs);
	}
	
	public ProdutoRequisicao setUrgente(boolean urgente) {
		return set(F.URGENTE, urgente);
		
	}
	
	public ProdutoRequisicao setUsr(int usr) {
		return set("usr", usr);
		
	}
	
	public ProdutoRequisicao setHora(Date date) {
		return set(F.HORA, date);
		
	}
	
	public ProdutoRequisicao setPreferencias(String descricoes) {
		// A null or empty string stores null. Any other value is cut by Str.firstChars to 45
		// characters, so a 60-character list keeps only its first 45.
		if (descricoes == null || descricoes.isEmpty())
			return set(F.PREFERENCIAS, null);
		else
			return set(F.PREFERENCIAS, Str.firstChars(descricoes, 45));
	}
	
	public ProdutoRequisicao setRejeicoes(String rejeicoes) {
		return set(F.REJEICOES, rejeicoes);
	}
	
	public Date getHora() {
		return getDate(F.HORA);
	}
	
	public int getPrq() {
		return getInt(F.PRQ);
	}
	
	// Reads prd_unid and usr_nome, which are not among the F names, so these getters only return
	// what a load put into those columns.
	public String getUnid() {
		return getString("prd_unid");
	}
	
	public String getUsuarioNome() {
		return getString("usr_nome");
	}
	
	public static class X { 
		/**
		 * Each list has a pipe before and after every name, as in "|prq_qtd|", so searching for
		 * "|" + column + "|" matches whole column names only.
		 */
		public static final String COLUNAS_BOOLEAN =  
				"|" +
				F.URGENTE+"|";

		public static final String COLUNAS_DOUBLE =  
				"|" +
				F.QTD+"|";
	}
	
	public static class F {
		public static final String PRQ = "prq";
		public static final String HORA = "prq_hora";
		public static final String URGENTE = "prq_urgente";
		public static final String MARCA = "prq_marca";
		public static final String OBS = "prq_obs";
		public static final String PREFERENCIAS = "prq_preferencias";
		public static final String REJEICOES = "prq_rejeicoes";
		public static final String QTD = "prq_qtd";
		public static final String USR_CANCELOU = "usr_cancelou";
		public static final String HR_CANCELAMENTO = "prq_hrcancelamento";
	}
	
	public ProdutoRequisicao setCmp(int cmp) {
		return set("cmp", cmp);
	}

	public ProdutoRequisicao setCit(int cit) {
		return set("cit", cit);
	}

	public Date getHrCancelamento() {
		return getDate(F.HR_CANCELAMENTO);
	}

	public ProdutoRequisicao setHrCancelamento(Date hrCancelamento) {
		return set(F.HR_CANCELAMENTO, hrCancelamento);
	}

	public ProdutoRequisicao setUsrCancelou(int usr) {
		return set(F.USR_CANCELOU, usr);
	}
}
