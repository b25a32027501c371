/*
 * Parses an Itaú business account statement pasted from the bank's site into entries. getRecords
 * resolves the statement's own account from the CC table, reads the period from the "Extrato de …
 * até …" line, and skips to the column header. After the header, each transaction spans two lines,
 * a date line and a detail line, which getLancamento turns into one entry. Reading stops at
 * "Lançamentos Futuros", and that section is then read with the same two-line scheme. The chosen
 * account, its note and the period dates are shared fields that getLancamento reads, so getRecords
 * must set them first.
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

public class Itau_PJ_ExtratoCcCopyPasteSite extends ParserLancamento {
	private static final String N = "(\\d*)";
	private static final String D = "(\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d)";
	private static final String DD = "(\\d\\d\\/\\d\\d)";
	private static final String TAB_ = "\\t*";
	private static final String TAB = "\\t";
	private static final String VAL = "(\\d\\S*)";

	/**
	 * Names for the two capture groups of the period pattern, paired with it in VARS.
	 */
	public static class V {
		public static final String D0 = "_d0";
		public static final String D1 = "_d1";
	}

	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Each pattern captures parts of a description; getPadraoReconhecimento joins them into a
	 * matching key, and only the first pattern that matches counts.
	 */
	String[] REGEX_PADRAO = {
			"\\d* (Transfer.ncia Agendada) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
			"\\d* (Transfer.ncia enviada) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
			"\\d* (Transfer.ncia recebida) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
			"\\d* (Transferido para Poupança) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
			"\\d* (Compra com Cart.o) - \\d\\S*\\s\\d\\S*\\s(\\S*.*)",
			"(\\d* Cielo Vendas D.bito)",
			"(\\d* Cielo Vendas Cr.dito)",
			"(\\d* Resgate)\\s(.*)",
			"\\d* (TED-).*? - (\\d*)\\s(\\d*)\\s(\\d*)\\s(.*)",
	};

	private static final String REGEX_SALDO_ALTERIOR = "^.*SALDO ANTERIOR\\s*\\t*\\s*(" + VAL + ").*";

	private static final String REGEX_REGISTRO_DATA = "^" + DD + TAB_ + ".*";
	/**
	 * Detail line: description, optional token, an amount starting with a digit, a tab, then one
	 * sign character in which a space means credit.
	 */
	private static final String REGEX_REGISTRO = "^(\\S*.*?)\\t*(\\S*?)\\t*(\\d\\S*)\\t([\\-|\\s])\\t*";

	private static final String REGEX_CRED_DEB = TAB_ + "\\s+ Cr.ditos\\s+D.bitos.*";
	private static final String REGEX_CABECALHO = "^Data\\s*\\t*\\s*Lan.amento\\s*\\t*\\s*Ag./Origem\\s*\\t*\\s*Valor\\s*\\(R\\$\\)\\s*\\t*\\s*Saldo \\(R\\$\\).*";
	private static final String REGEX_CABECALHO_FUTUROS = "^Data\\s*\\t*\\s*Lan.amento\\s*\\t*\\s*Ag./Origem\\s*\\t*\\s*Valor\\s*\\(R\\$\\).*";
	private static final String REGEX_ITAU = ".*Itaú.*";
	private static final String REGEX_DATAS = "Extrato de " + D + " até " + D;
	private static final String REGEX_LANCAMENTOS_FUTUROS = "^Lançamentos Futuros.*";
	public static final String[] REGEX = new String[] { REGEX_DATAS, REGEX_CRED_DEB, REGEX_CABECALHO, REGEX_ITAU };
	public static final String[][] VARS = new String[][] { { V.D0, V.D1 }, null, null, null };
	private Date dExtrato0;
	private Date dExtrato1;
	private int ordem;
	public Hashtable<String, String> docVars = new Hashtable<String, String>();
	private CC ccConta = null;
	private String obsCCConta = "";

	@Override
	public boolean recognize(String texto, String... linhas) {
		return this.recognize(texto, linhas.length == 0 ? texto.split("\n") : linhas, REGEX, VARS, docVars);
	}

	@Override
	public List<Lancamento> getRecords() throws Exception {

		String s = getIdentificadorCC();

		// First tries the identifier against cc_padrao as a LIKE pattern, then as one entry of a
		// pipe-separated list in cc_padrao.
		List<CC> ccs = new CC().retrieveListParameters("select * from CC where emp=? and ? like cc_padrao", emp, s);
		if (ccs.size() == 0) {
			ccs = new CC().retrieveListParameters("select * from CC where emp=? and locate(concat('|',?,'|'), concat('|',cc_padrao, '|'))>0",
					emp, s);

			if (ccs.size() == 0)
				obsCCConta = "CC? [" + s + "]";
		}

		// With several matches the note lists every code, the first included, and the first one is
		// still used.
		if (ccs.size() > 1) {
			String msg = "";
			for (int i = 1; i < ccs.size(); i++)
				;
			for (CC cc : ccs)
				msg += cc.getCodigo() + " ";

			obsCCConta = "Outros CC=[" + msg.trim() + "] para '" + s + "'";
		}

		if (ccs.size() > 0)
			ccConta = ccs.get(0);

		String[] linhas = getLinhas();

		int i = 0;
		while (i < linhas.length) {
			String l = linhas[i];

			if (l.matches(REGEX_DATAS)) {
				// Both period dates come from the text around " até"; they let getLancamento infer
				// each entry's year.
				String s1 = l.substring("Extrato de ".length(), l.indexOf(" até")).trim();
				dExtrato0 = Datetime.toDate_DD_MM_YYYY(s1);

				String s2 = l.substring(l.indexOf(" até") + " até".length()).trim();
				dExtrato1 = Datetime.toDate_DD_MM_YYYY(s2);
			}

			if (l.matches(REGEX_CABECALHO)) {
				i++;
				break;
			}

			i++;
		}

		List<Lancamento> result = new ArrayList<Lancamento>();
		// Stops one line early because each record needs the following detail line.
		while (i < linhas.length - 1) {
			String l = linhas[i];

			try {
				if (l.matches(REGEX_LANCAMENTOS_FUTUROS)) {
					// fora esta parte
					break;
				}

				if (!l.trim().isEmpty() && !l.matches(REGEX_SALDO_ALTERIOR) && l.matches(REGEX_REGISTRO_DATA)) {
					// Advancing here plus at the end consumes both lines of the pair.
					i++;
					Lancamento ll = getLancamento(l, linhas[i]);
					if (ll != null) {
						ll.set("_ordem", ordem++);
						result.add(ll);
					}
				}

				i++;
			} catch (Exception e) {
				// Reports the failing line number counted from 1.
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage(), e);
			}
		}

		if (i < linhas.length && linhas[i].matches(REGEX_LANCAMENTOS_FUTUROS)) {
			for (; i < linhas.length - 1; i++) {
				String l = linhas[i];

				try {
					if (l.matches(REGEX_REGISTRO_DATA)) {
						// Passing only the day and month leaves nothing after position 5, so here
						// the sign comes only from the detail line.
						String dt = l.substring(0, 5).trim();
						i++;

						l = linhas[i];

						Lancamento ll = getLancamento(dt, l);
						if (ll == null)
							continue;

						ll.set("_ordem", ordem++);
						result.add(ll);
					}

				} catch (Exception e) {
					throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage(), e);
				}
			}
		}

		return result;
	}

	private Lancamento getLancamento(String l0, String l1) throws Exception {
		String dt = l0.substring(0, 5).trim();

		Lancamento result = new Lancamento();
		result.setTipo("Banco | Extrato");

		Pattern pattern = Pattern.compile(REGEX_REGISTRO);
		Matcher matcher = pattern.matcher(l1);

		// A detail line that does not match yields null, and the callers skip it.
		if (!matcher.matches())
			return null;

		String desc = matcher.group(1);
		String v = matcher.group(3);

		// A "C" after the date on the first line, or a space in the sign column, marks a credit;
		// the amount itself stays unsigned.
		boolean positivo = l0.substring(5).trim().equals("C") || matcher.group(4).equals(" ");

		result.setDesc(desc);
		result.setValor(Util.round3(Str.strToDouble(v)));
		result.set("cc_padrao", getPadraoReconhecimento(desc));

		ccPadrao.setCCPadrao(result, emp, desc, !positivo);

		if (ccConta != null) {
			// The statement's own account goes on the credit side for money in and on the debit
			// side for money out.
			if (positivo)
				result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
			else
				result.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
		}

		if (!obsCCConta.isEmpty())
			result.setObs(obsCCConta);

		// Assumes the start year first and falls back to the end year when the date would precede
		// the period. Example: for a period crossing a year end, an entry dated in January first
		// lands before the period start and so takes the end year.
		String s = dt + "/" + Datetime.toStr_YYYY(dExtrato0);
		Date d = Datetime.toDate_DD_MM_YYYY(s);

		if (d.before(dExtrato0))
			d = Datetime.toDate_DD_MM_YYYY(dt + "/" + Datetime.toStr_YYYY(dExtrato1));

		result.setData(d);

		return result;
	}

	private String getPadraoReconhecimento(String hist) {
		for (String regex : REGEX_PADRAO) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(hist);
			if (matcher.matches()) {
				String result = "";
				// Example: "7 Resgate X" matches the resgate pattern, giving "*7 Resgate*X*"; when
				// no pattern matches the result is null.
				for (int k = 1; k <= matcher.groupCount(); k++)
					result += "*" + matcher.group(k);

				return result + "*";
			}
		}

		return null;
	}

	@Override
	public String getDescricao() {
		return "Itaú-PJ - Extrato Conta Corrente";
	}

	/**
	 * The fixed text used to find this statement's account in the CC table.
	 */
	public String getIdentificadorCC() {
		return "Itaú";
	}
}
