/*
 * Maps NCM rows. Each row holds a code, descriptions, the partial-code columns ncm_2 to ncm_7, a
 * search field and the CC columns for compra, gasto and venda. calculaStringDeBusca turns a
 * description into unique upper-case keywords, dropping the DESCONSIDERA words. getBusca splits
 * the stored search field into terms. isGenerico compares a code, reduced to its digits, with
 * GENERICO.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

/**
 * Lista de NCMs, com as CCs padrões de compra, gasto e venda.
 */
@PK(columns={"ncm"},autoIncrement=true)
public class NCM extends Entity<NCM> {
	public static class F {
		public static final String NCM="ncm";
		public static final String CODIGO="ncm_codigo";
		public static final String DESC="ncm_desc";
		public static final String DESC_OFICIAL="ncm_descoficial";
		public static final String OBS="ncm_obs";
		public static final String CODIGO2="ncm_2";		
		public static final String CODIGO4="ncm_4";
		public static final String CODIGO5="ncm_5";
		public static final String CODIGO6="ncm_6";
		public static final String CODIGO7="ncm_7";
		public static final String NIVEL="ncm_nivel";
		public static final String SESSAO="ncm_sessao";
		public static final String CC_COMPRA="cc_compra";
		public static final String CC_GASTO="cc_gasto";
		public static final String CC_VENDA="cc_venda";
		public static final String BUSCA="ncm_busca";
	}
	public static class SQL {
		/**
		 * Selects only the rows that have no ncm_4 value, ordered by sessao and then by codigo.
		 */
		public static final String CAPITULO = 
			"select n.* from NCM n where ncm_4 is null order by ncm_sessao,ncm_codigo";
	}

	public static final String GENERICO = "21069090";
	
	public NCM(int ncm) {
		setNCM(ncm);
		clearChanged();
	}

	public NCM() {
		super();
	}

	public NCM setCodigo(String codigo) {
		return set(F.CODIGO,codigo);
	}
	public NCM setNCM(int ncm) {
		return set(F.NCM,ncm);
	}

	public NCM setDesc(String desc) {
		return setEmptyIsNull(F.DESC, desc);
	}
	public NCM setDescOficial(String desc) {
		return setEmptyIsNull(F.DESC_OFICIAL, desc);
	}
	public NCM setObs(String obs) {
		return setEmptyIsNull(F.OBS, obs);
	}
	
	public int getNCM() {
		return getInt(F.NCM);
	}
	
	public String getCodigo() {
		return getString(F.CODIGO);
	}
	
	public String getDescOficial() {
		return getString(F.DESC_OFICIAL);
	}
	
	// Entries are separated by pipes, and lookups wrap the token in pipes, so only whole entries
	// match. For example, "DE" matches "|DE|", but "DESTINO" matches nothing.
	public static final String DESCONSIDERA =
		"|DE|DO|DA|OU|NAO|NEM|EM|NA|NO|NAS|NOS|E|MAS|UM|UMA|POR|DAS|DOS|POSICAO|COM|SEM|PARA|QUE|QUAL|COMO|CUJA|CUJO|MESMO|A|AO|AOS|AS|OS|OUTRAS|OUTROS|OUTRA|OUTRO|NOUTRAS|NOUTROS|NOUTRA|NOUTRO|SEUS|SUAS|SEU|SUA||DESDE|DESDES|DESTE|DESTES|DESTA|DESTAS|EXCETO|QUALQUER|QUAISQUER|CONTENHA|CONTENHAM|INCLUIDO|INCLUINDO|IGUAL|SUPERIOR|INFERIOR|CONTEUSO|PESO|POSICAO|POSICOES|CAPITULO|CAPITULOS|GRUPO|PARTE|PARTES||SEMELHANTE|SEMELHANTES|MAIS|";

	// Digits are replaced by spaces, and noSymbol is also given a space as replacement, before the
	// text is split on single spaces. Empty tokens from repeated spaces are skipped, as are
	// one-character tokens. Each token is then stripped of accents and upper-cased, dropped if it
	// is in DESCONSIDERA, and added only once. For the sample above, DE is dropped, 50 and 2
	// vanish, and SACOS and PLASTICOS are kept.
	public static String calculaStringDeBusca(String desc) {
		//"PRODUCAO DE SACOS PLASTICOS.....UMA CONTRIBUICAO 50 2 PARA MELHORIA DA QUALIDADE DO AMBIENTE"
		String result="",delim="";
	    String[] tokens=Str.replaceChars(Str.noSymbol(desc,' '),"0123456789",' ').split(" ");
	    String incluidos="|";
	    for (String tok:tokens) {
	    	// The length check runs on the raw token, before accents and odd characters are
	    	// removed.
	    	if (tok.isEmpty() || tok.length()==1) continue;
	    	tok=Str.noStrangeChars(Str.noAccent(tok)).toUpperCase();
	    	if (DESCONSIDERA.contains("|"+tok+"|")) continue;
	    	if (!incluidos.contains("|"+tok+"|")) {
	    		result+=delim+tok;
	    		delim=" ";
	    		incluidos+=tok+"|";
	    	}
	    	// A kept token longer than 4 characters and ending in S also contributes
	    	// Str.singular's form of it, unless that form is already included.
	    	if (tok.length()>4 && tok.endsWith("S")) {
	    		tok=Str.singular(tok);
	    		if (!incluidos.contains("|"+tok+"|")) {
	    			result+=delim+tok;
		    		delim=" ";
	    			incluidos+=tok+"|";
	    		}
	    	}
	    }
	    return result;
	}

	public NCM setBusca(String s) {
		return set(F.BUSCA,s);
	}
	public String get2() {
		return getString(F.CODIGO2);
	}
	public String get4() {
		return getString(F.CODIGO4);
	}
	public String get5() {
		return getString(F.CODIGO5);
	}
	public String get6() {
		return getString(F.CODIGO6);
	}
	public String get7() {
		return getString(F.CODIGO7);
	}
	public String getCCCompra() {
		return getString(F.CC_COMPRA);
	}
	public String getCCGasto() {
		return getString(F.CC_GASTO);
	}
	public String getCCVenda() {
		return getString(F.CC_VENDA);
	}
	// The stored value is comma-separated terms, optionally followed by a bracketed suffix that is
	// appended to every term. For example, "arroz, feijao [tipo 1]" gives "arroz tipo 1" and
	// "feijao tipo 1". Anything after the last ']' is discarded. An empty value returns null
	// rather than an empty array.
	public String[] getBusca() {
		String s=getString(F.BUSCA);
		if (s.isEmpty()) return null;
		String s2="";
		if (s.contains("[") && s.indexOf('[')<s.indexOf(']')) {
			s2=s.substring(s.indexOf('[')+1, s.lastIndexOf(']'));
			s=s.substring(0,s.indexOf('['));
		}
		String ss[]=s.split(",");
		for (int i=0;i<ss.length;i++) {
			if (!s2.isEmpty()) ss[i]+=" "+s2;
			ss[i]=ss[i].trim();
		}
		return ss;
	}
	
	// Only digits are compared, so punctuation in the argument does not affect the result.
	public static boolean isGenerico(String ncm) {
		return Str.onlyDigits(ncm).equals(GENERICO);		
	}
	
}
