/*
 * Reads a tab-separated sheet with columns Data, Cr, Cr-Desc, Db, Db-Desc, Descrição, Valor, DocC
 * and DocD, and turns each data row into a manual Lancamento. recognize checks the header and a
 * record line through the inherited matcher and captures no variables. getRecords then applies
 * REGEX_REGISTRO to each later line and maps its groups to the entry fields.
 */
package renrenix.financeiro.banco;

import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class Excel extends ParserLancamento {
	public static class V {

	}

	private static final String REGEX_CABECALHO = "^\\s*Data\\s*\\t+\\s*Cr\\s*\\t+\\s*Cr-Desc\\s*\\t+\\s*Db\\s*\\t+\\s*Db-Desc\\s*\\t+\\s*Descri..o\\s*\\t+\\s*Valor\\s*\\t+\\s*DocC\\s*\\t+\\s*DocD.*";
	/**
	 * Groups: 1 is a yyyy-MM-dd date, 2 and 4 are the credit and debit CC codes, 6 is the
	 * description, 7 is the amount after "R$", and 8 and 9 are the credit and debit documents.
	 */
	private static final String REGEX_REGISTRO = "^(\\d{4}\\-\\d{2}\\-\\d{2})\\s*\\t+\\s*(\\S*?)\\s*\\t+\\s*(.*?)\\s*\\t+\\s*(\\S*?)\\s*\\t+\\s*(.*?)\\s*\\t+\\s*(.*?)\\s*\\t+\\s*R\\$\\s*(\\d+\\S*)\\s*\\t+\\s*(.*?)\\s*\\t+\\s*(.*?)$";
	private static final String TAB = "\\s*\\t+\\s*";
	private static final String VALOR = ".*\\$(\\d+\\S*)";

	public static final String[] REGEX = new String[] { 
		REGEX_CABECALHO, REGEX_REGISTRO
	};
	/**
	 * One null slot per REGEX entry, so no document variables are captured.
	 */
	public static final String[][] VARS = new String[2][];

	@Override
	public boolean recognize(String texto, String... linhas) {
		return recognize(texto, linhas.length == 0 ? texto.split("\n") : linhas, REGEX, VARS, null);
	}

	private int ordem, contador;

	@Override
	public List<Lancamento> getRecords() throws Exception {
		String[] linhas = getLinhas();
		List<Lancamento> result = new ArrayList<>();
		// Starts at index 1, which skips the first line. Lines that are not records are ignored.
		for (int i = 1; i < linhas.length; i++) {
			String linha = linhas[i];
			try {
				if (linha.trim().isEmpty())
					continue;
				if (linha.matches(REGEX_REGISTRO)) {
					Lancamento lancamento = getLancamento(linha);
					if (lancamento != null) {
						// The order counter lives on the instance and keeps growing across calls.
						lancamento.set("_ordem", ordem++);
						result.add(lancamento);
					}
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return result;
	}

	private Lancamento getLancamento(String linha) throws Exception {
		Lancamento result = new Lancamento();
		result.setTipo("Excel | Manual");
		Pattern pattern = Pattern.compile(REGEX_REGISTRO);
		Matcher matcher = pattern.matcher(linha);
		// Needed to fill the groups. The caller has already checked the line against the same
		// pattern, so it succeeds.
		matcher.matches();
		// Data
		String s = matcher.group(1);
		Date d = Datetime.toDate_YYYY_MM_DD(s);
		result.setData(d);
		//CC Crédito
		s=matcher.group(2);
		result.setCCCredCodigo(s);
		// CC Débito
		s=matcher.group(4);
		result.setCCDebCodigo(s);
		//Descricao
		s=matcher.group(6);
		result.setDesc(s);
		//Valor
		s=matcher.group(7);
		// The value comes without its "R$" prefix, since group 7 starts after it.
		result.setValor(Str.strToDouble(s));
		//Documento Credito
		s=matcher.group(8);
		result.setDocCredito(s);
		//Documento Debito
		s=matcher.group(9);
		result.setDocDebito(s);
		return result;
	}
	
	@Override
	public String getDescricao() {
		return "Excel - Lan\u00e7amentos Manuais";
	}
}
