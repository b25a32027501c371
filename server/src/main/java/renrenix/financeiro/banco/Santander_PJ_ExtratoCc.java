/*
 * Parses a tab-separated Santander business checking-account statement into Lancamento entries.
 * recognize checks the text against REGEX and stores the agency and account captured by the first
 * pattern in docVars. getRecords joins those two values into an identifier, looks up the matching
 * CC account, and then turns each movement line after the column header into a Lancamento through
 * getLancamento. The chosen account and any lookup note are kept in fields, so every entry built
 * in the same call receives them.
 */
package renrenix.financeiro.banco;

import renrenix.Constantes;
import renrenix.entities.CC;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Santander_PJ_ExtratoCc extends ParserLancamento {
	
	private final static Logger LOGGER = Constantes.LOGGER;
	
	private final static String TAB = "\\t";
	private final static String D = "(\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d)";
	/**
	 * Amount column: first character from the class [-|\d], then any run of non-space characters;
	 * a leading minus marks a debit in getLancamento.
	 */
	private final static String VAL = "([-|\\d]\\S*)";
	private final static String N = "(\\d*)";
	 
	 private final static String REGEX_AGENCIA_CONTA = "^AG.NCIA.*?"+TAB+".*?(\\d+).*?"+TAB+".*?CONTA.*?"+TAB+".*?(\\d+).*?";
	
	 // Cabecalho
	private final static String REGEX_CABECALHO = "^Data.*"+TAB+".*?"+TAB+"*?"+"Hist.rico.*"+TAB+"Documento.*"+TAB+"Valor \\(R\\$\\).*"+TAB+"Saldo \\(R\\$\\).*"; 
	// Registro
	private final static String REGEX_REGISTRO = "^"+D+TAB+".*?"+TAB+"*?"+"(\\S*.*)"+TAB+N+TAB+VAL+TAB+"(\\S*).*";
	
	/**
	 * Opening-balance line: a date, the literal SALDO ANTERIOR, three tabs and the amount;
	 * getRecords skips it so the balance is not imported as a movement.
	 */
	private final static String REGEX_SALDO_ALTERIOR = "^"+D+TAB+".*?"+TAB+"*?"+"(SALDO ANTERIOR)"+TAB+TAB+TAB+VAL+".*"; 
	
	/**
	 * Patterns handed to the inherited recognize; VARS lines up with them by index, so only the
	 * first pattern's two capture groups are saved, as agency and account.
	 */
	public final static String[] REGEX = {REGEX_AGENCIA_CONTA, REGEX_CABECALHO, REGEX_SALDO_ALTERIOR
	};
	
	public static class V {
		/**
	     * Agência
	     */
		public final static String AGENCIA = "_agencia";
		/**
	     * Número da conta
	     */
		public final static String CONTA = "_conta";
	}
	
	// Indices
	public final static String[][] VARS = {
		{V.AGENCIA, V.CONTA},
		null,
		null,
	};

	// Campos extraídos
	public Hashtable<String, String> docVars = new Hashtable<>();
	
	// Reconhecimento
	@Override
	public boolean recognize(final String texto, String... linhas) {
		// When no lines are passed, the text is split on newlines.
		return recognize(texto, linhas.length==0 ? texto.split("\n") : linhas, REGEX, VARS, docVars);
	}

	private Date dExtrato;
	private int ordem;
	private CC ccConta = null;
	/**
	 * Note copied into every entry's obs; it stays empty when exactly one CC matched.
	 */
	private String obsCCConta = "";
	String[] REGEX_PADRAO = new String[] {
	};
	
	@Override
	public List<Lancamento> getRecords() throws Exception {
		String s = this.getIdentificadorCC();
		// The statement identifier is the left operand of LIKE, so cc_padrao holds the wildcard
		// pattern, e.g. '1234 %' matches the identifier "1234 5678".
		List<CC> ccs = new CC().retrieveListParameters("select * from CC where emp=? and ? like cc_padrao", emp, s);
		
		if (ccs.size()==0) {
			// Fallback where cc_padrao is a '|'-separated list; wrapping both sides in '|' makes
			// only a whole element match, so "1234 5678" matches "x|1234 5678" but not "1234
			// 56789".
			ccs = new CC().retrieveListParameters("select * from CC where emp=? and locate(concat('|',?,'|'), concat('|',cc_padrao, '|'))>0", emp, s);
			if (ccs.size()==0) {
				this.obsCCConta = "CC? [" + s + "]";
			}	
		}
		// With several matches the first is still used, and the note lists every code so the
		// choice can be checked.
		if (ccs.size()>1) {
			String msg = "";
			for (int i=1; i<ccs.size(); i++) {}
			
			for (CC cc: ccs) {
				msg += cc.getCodigo() + " ";
			}
			this.obsCCConta = "Outros CC="+ "[" + msg.trim()+ "]"+" para '" + s + "'";
		}
		if (ccs.size()>0)
			this.ccConta = ccs.get(0);

		int i;
		String[] linhas = this.getLinhas();
		// Records start right after the column header; with no header, i ends at linhas.length and
		// no entries are returned.
		for (i=0; i<linhas.length; i++) {
			if (linhas[i].matches(REGEX_CABECALHO)) {
				i++;
				break;
			}
		}
		List<Lancamento> result = new ArrayList<Lancamento>();
		for (; i<linhas.length; i++) {
			String l = linhas[i];
			try {
				if (l.trim().isEmpty())
					continue;
				if (l.matches(REGEX_SALDO_ALTERIOR))
					continue;
				if (l.matches(REGEX_REGISTRO)) {
					Lancamento ll = getLancamento(l);
					if (ll!=null) {
						// ordem is a field and counts only the lines that became entries.
						ll.set("_ordem", ordem++);
						result.add(ll);
					}
				}
			} catch (Exception e) {
				// Reports a 1-based line number to the user and keeps the cause.
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage(), e);
			}
		}
		return result;
	}
	
	private Lancamento getLancamento(String l) throws Exception {
		Lancamento result = new Lancamento();
		result.setTipo("Banco | Extrato");
		
		Pattern pattern = Pattern.compile(REGEX_REGISTRO);  
		Matcher matcher = pattern.matcher(l);
		boolean matches = matcher.matches();
		if (!matches)
			return null;
		
		String desc = matcher.group(2);
		String doc = matcher.group(3);
		String v = matcher.group(4);
		// The sign decides the side: positive amounts credit the statement account and store the
		// document as the credit document; negative ones do the same on the debit side.
		boolean positivo = !v.startsWith("-");
		if (!doc.isEmpty())
			if (positivo)
				result.setDocCredito(doc);
			else 
				result.setDocDebito(doc);  
		result.setDesc(desc);
		// Stored as an absolute value rounded to two decimals; the direction lives in the
		// credit/debit fields.
		result.setValor(Util.round2(Math.abs(Str.strToDouble(v))));
		// REGEX_PADRAO is empty, so this currently sets null.
		result.set("cc_padrao", getPadraoReconhecimento(desc));
		ccPadrao.setCCPadrao(result, emp, desc, !positivo);
		if (this.ccConta!=null) {
			if (positivo)
				result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
			else
				result.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
		}
		if (!obsCCConta.isEmpty())
			result.setObs(obsCCConta);
		
		String s = matcher.group(1);
		Date d = Datetime.toDate_DD_MM_YYYY(s);
		result.setData(d);
		return result;
	}

	/**
	 * Returns the first matching pattern's captured groups joined with '*', e.g. groups "PIX" and
	 * "LOJA" give "*PIX*LOJA*"; returns null when none matches.
	 */
	private String getPadraoReconhecimento(String hist) {
		for (String regex: REGEX_PADRAO) {
			Pattern pattern = Pattern.compile(regex);  
			Matcher matcher = pattern.matcher(hist);
			
			
			if (matcher.matches()) {
				String result = "";
				for (int k=1; k<=matcher.groupCount(); k++) {
					result += "*"+matcher.group(k);
				}
				return result+"*";
			}	
		}
		return null;
	}	
		
	
	@Override
	public String getDescricao() {
		return "Santander-PJ - Extrato Conta Corrente";
	}
	
	public String getIdentificadorCC() {
		// For example, agency 1234 and account 5678 give "1234 5678"; a missing value appears as
		// "null".
		return this.docVars.get(V.AGENCIA)+" "+this.docVars.get(V.CONTA);
	}

	
}
