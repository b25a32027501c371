/*
 * Turns a tab-separated payroll sheet into accounting entries. getRecords first reads the
 * preamble: a credit-account row, a debit-account row and a column header, each split on tabs. It
 * stops at the first line that looks like a record, and from there getLancamentos expands each
 * record line into one entry per non-zero amount column. getLancamentos indexes the preamble
 * arrays by column, so those rows must come before the first record line.
 */
package renrenix.financeiro.banco;

import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class Folha extends ParserLancamento {
	public static class V {

	}

	public static final String[][] VARS = new String[3][];

	private static final String TAB = "\\s*\\t+\\s*";
	private static final String VALOR = ".*\\$(\\d+\\S*)";
	/**
	 * A record starts with a date of four, two and two digits joined by any non-digit, then a tab
	 * and a token, followed by what Str.repl builds from the tab-plus-dollar-value pattern.
	 */
	private static final String REGEX_REGISTRO = "^(\\d{4}\\D\\d{2}\\D\\d{2})" + TAB + "(\\S+)" + Str.repl(TAB + VALOR, 1) + ".*";

	private static final String REGEX_CCCREDITO = "^\\s*CCCr.dito" + TAB + ".*";
	private static final String REGEX_CCDEBITO = "^\\s*CCD.bito" + TAB + ".*";
	private static final String REGEX_CABECALHO = "^\\s*M.s\\s*\\t+\\s*Admiss.o\\s*\\t+\\s*Funcion.rio" + TAB + "Sal.rio" + TAB + ".*";
	public static final String[] REGEX = new String[] { REGEX_CCCREDITO, REGEX_CCDEBITO, REGEX_CABECALHO };

	private String[] ccCredito;
	private String[] ccDebito;
	private String[] cabecalho;
	private int contador;
	private int ordem;


	@Override
	public boolean recognize(String texto, String... linhas) {
		// With no lines given, the text is split on newlines; no docVars map is passed.
		return this.recognize(texto, linhas.length == 0 ? texto.split("\n") : linhas, REGEX, VARS, null);
	}

	@Override
	public List<Lancamento> getRecords() throws Exception {
		String[] linhas = getLinhas();

		List<Lancamento> result = new ArrayList<Lancamento>();
		int i = 0;

		boolean encontrouRegistro = false;

		// Phase one breaks at the first record line without consuming it, so phase two starts on
		// that same line.
		for (; i < linhas.length; i++) {
			String l = linhas[i];
			try {
				if (l.trim().isEmpty())
					continue;

				if (l.matches(REGEX_REGISTRO)) {
					encontrouRegistro = true;
					break;
				}

				if (l.matches(REGEX_CCCREDITO)) {
					ccCredito = l.split("\\t"); // credito
					continue;
				}

				if (l.matches(REGEX_CCDEBITO)) {
					ccDebito = l.split("\\t"); // debito
					continue;
				}

				if (l.matches(REGEX_CABECALHO)) {
					cabecalho = l.split("\\t");
					continue;
				}

				System.out.println("'" + l + "' " + REGEX_REGISTRO);

			} catch (Exception e) {
				throw e;
			}
		}

		// Phase two skips, without error, any line that is neither blank nor a record.
		for (; i < linhas.length; i++) {
			String l = linhas[i];
			try {
				if (l.trim().isEmpty())
					continue;

				if (l.matches(REGEX_REGISTRO)) {
					List<Lancamento> list = getLancamentos(l);
					for (Lancamento ll : list) {
						if (ll == null)
							continue;
						ll.set("_ordem", ordem++);
						result.add(ll);
					}

					continue;
				}

			} catch (Exception e) {
				throw e;
			}
		}

		if (!encontrouRegistro)
			throw new ToInterfaceException("Nenhum registro reconhecido\n\nRegex: [" + REGEX_REGISTRO + "]");

		return result;
	}

	private List<Lancamento> getLancamentos(String l) throws Exception {
		List<Lancamento> result = new ArrayList<Lancamento>();

		String[] valores = l.split("\\t");

		Date d = Datetime.toDate_YYYY_MM_DD(valores[0]);

		String funcionario = valores[2];

		// Columns 0 to 2 hold month, admission and employee, as in the header, and each later
		// column is an amount. Its header cell names it, and its cells in the credit and debit
		// rows give account codes, with "<Funcionario>" replaced by the employee. Example: 1500
		// under "Salário" with credit cell "<Funcionario>" for employee X gives "Salário - X" and
		// credit code "X".
		for (int i = 3; i < valores.length; i++) {
			double v = Str.strToDouble(valores[i]);
			if (v == 0d)
				continue;

			Lancamento ll = new Lancamento();
			ll.setData(d).setValor(v).setDesc(cabecalho[i].trim() + " - " + funcionario).setTipo("RH | Folha");

			String ccC = "";
			String ccD = "";
			if (i < ccCredito.length)
				ccC = ccCredito[i].replaceAll("<Funcionario>", funcionario).trim();
			if (i < ccDebito.length)
				ccD = ccDebito[i].replaceAll("<Funcionario>", funcionario).trim();

			if (!ccC.isEmpty())
				ll.setCCCredCodigo(ccC);

			if (!ccD.isEmpty())
				ll.setCCDebCodigo(ccD);

			// An entry with neither account code is dropped; a credit or debit row shorter than
			// the record leaves that side blank.
			if (!ccC.isEmpty() || !ccD.isEmpty())
				result.add(ll);
		}

		return result;
	}

	@Override
	public String getDescricao() {
		return "RH - Folha";
	}

}
