/*
 * Turns a plain-text checking-account statement into Lancamento records. recognize fills docVars
 * with the statement date, branch and account. getRecords then looks up the account in the CC
 * table with that identifier, reads the column positions from the header, and passes each
 * transaction line, along with the line after it, to getLancamento. Each line is cut at fixed
 * offsets: date, history, document, amount, and a C/D marker that decides credit or debit.
 */
package renrenix.financeiro.banco;

import renrenix.Constantes;
import renrenix.entities.CC;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

@SuppressWarnings("unchecked")
public class BB_PF_ExtratoCc extends ParserLancamento {
	private static final String			REGEX_CABECALHO			= "^Data\\s*Ag.Org\\s*Hist.rico\\s*Documento\\s*Valor.*";

	private static final String			REGEX_DATA				= "^(\\S*)\\s*Auto-Atendimento\\s*\\S*.*";

	private static final String			REGEX_FIM				= "^-------*.*";

	/**
	 * Group 1 is the branch and group 2 the account; both make up the lookup identifier.
	 */
	private static final String			REGEX_AG_CONTA			= "^Ag.ncia: (\\S*)\\s*Conta: (\\S*).*";
	private static final Logger			LOGGER					= Constantes.LOGGER;

	/**
	 * REGEX_FIM is included, so recognition also requires the dash line that closes the statement.
	 */
	public static final String[]		REGEX					= {
			"^.*SISBB.*Sistema de Informa..es Banco do Brasil.*"
			, REGEX_DATA
			, "^.*Extrato de conta corrente.*"
			, REGEX_AG_CONTA
			, REGEX_FIM};

	public static class V {
		public static final String	DT_EXTRATO		= "_dtextrato";
		public static final String	AGENCIA			= "_agencia";
		public static final String	CONTA			= "_conta";
		public static final String	DT_VENCIMENTO	= "_vencimento";
	}

	public static final String[][]		VARS					= {
			null
			, { V.DT_EXTRATO }
			, null
			, { V.AGENCIA, V.CONTA }
			, null
	};

	public Hashtable<String, String>	docVars					= new Hashtable<String, String>();

	private int							posData0;
	private int							posHistorico0;
	private int							posDoc0;
	private int							posValor1;
	private int							posCD0;
	private int							ordem;
	private CC							ccConta					= null;

	private Date						dExtrato;

	private String						obsCCConta				= "";

	@Override
	public boolean recognize(String texto, String... linhas) {
		return recognize(texto, (linhas.length == 0 ? texto.split("\n") : linhas), REGEX, VARS, docVars);
	}

	@Override
	public List<Lancamento> getRecords() throws Exception {
		String identificador = getIdentificadorCC();
		// The first query treats cc_padrao as a LIKE pattern tested against the identifier.
		List ccs = new CC().retrieveListParameters("select * from CC where emp=? and ? like cc_padrao", emp, identificador);

		if (ccs.size() == 0) {
			// The fallback matches when the identifier equals one of the pipe-separated entries in
			// cc_padrao. Wrapping both sides in pipes keeps one entry from matching part of
			// another.
			ccs = new CC().retrieveListParameters("select * from CC where emp=? and locate(concat('|',?,'|'), concat('|',cc_padrao, '|'))>0", emp, identificador);
			if (ccs.size() == 0) {
				obsCCConta = "CC? [" + identificador + "]";
			}
		}

		if (ccs.size() > 1) {
			String msg = "";
			for (int i = 1; i < ccs.size(); i++) {
			}
			for (Iterator it = ccs.iterator(); it.hasNext();) {
				CC cc = (CC) it.next();
				msg += cc.getCodigo() + " ";
			}
			obsCCConta = "Outros CC=[" + msg.trim() + "] para '" + identificador + "'";
		}

		if (ccs.size() > 0) {
			ccConta = (CC) ccs.get(0);
		}

		try {
			dExtrato = Datetime.toDate_DD_MM_YYYY_HH_MM_SS(docVars.get(V.DT_EXTRATO));
		} catch (Exception e) {
			throw new RuntimeException("Data de extrato inválida: " + docVars.get(V.DT_EXTRATO));
		}

		String linhas[] = getLinhas();
		String l;
		int i;
		for (i = 0; i < linhas.length; i++) {
			l = linhas[i];
			if (l.matches(REGEX_CABECALHO)) {
				posData0 = l.indexOf("Data");
				posHistorico0 = l.indexOf("Hist");
				posDoc0 = l.indexOf("Documento");
				// Valor's index plus 3 is where the amount ends, and posCD0 right after it is
				// where the C or D marker sits.
				posValor1 = l.indexOf("Valor") + "Valor".length() - 2;
				posCD0 = posValor1 + 1;
				// Only the header line is skipped here.
				i++;
				break;
			}
		}

		List<Lancamento> result = new ArrayList<Lancamento>();
		try {
			for (; i < linhas.length; i++) {
				l = linhas[i];
				if (l.trim().isEmpty()) {
					continue;
				}
				if (l.matches(REGEX_FIM)) {
					break;
				}
				if (l.startsWith(Str.repl(" ", posHistorico0))) {
					continue;
				}
				// The next line is passed so a continuation line can be added to this record's
				// description.
				Lancamento ll = getLancamento(l, linhas[i + 1]);
				if (ll != null) {
					ll.set("_ordem", ordem++);
					result.add(ll);
				}
			}
		} catch (Exception e) {
			// Any failure is reported with the 1-based line number of the line being parsed.
			throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
		}
		return result;
	}

	private Lancamento getLancamento(String l, String proxima) throws Exception {
		// A 'C' at the marker column makes the entry a credit; any other character makes it a
		// debit.
		boolean positivo = l.charAt(posCD0) == 'C';

		Lancamento result = new Lancamento();

		result.setTipo("Banco | Extrato");

		if (ccConta != null) {
			if (positivo) {
				result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
			} else {
				result.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
			}
		}

		if (!obsCCConta.isEmpty()) {
			result.setObs(obsCCConta);
		}

		String s = l.substring(posData0, l.indexOf(' ')).trim();
		// Dates in this format have a two-digit year.
		Date d = Datetime.toDate_DD_MM_YY(s);

		result.setData(d);

		// The document number runs from its column to the first double space; when it is blank, no
		// document is set.
		s = l.substring(posDoc0, l.indexOf("  ", posDoc0)).trim();
		if (!s.isEmpty()) {
			if (positivo) {
				result.setDocCredito(s);
			} else {
				result.setDocDebito(s);
			}
		}

		// The amount starts at the double space that ends the document and stops at the end offset
		// of the Valor column.
		s = l.substring(l.indexOf("  ", posDoc0), posValor1).trim();
		result.setValor(Str.strToDouble(s));

		s = l.substring(posHistorico0, posDoc0).trim();
		// A following line indented to the history column continues the description and is joined
		// with " - ".
		if (proxima.startsWith(Str.repl(" ", posHistorico0))) {
			s += " - " + proxima.trim();
		}
		// Runs of spaces are reduced until only single spaces remain.
		while (s.contains("  ")) {
			s = s.replaceAll("  ", " ");
		}

		if (s.contains("GIL")) {
			LOGGER.debug(s);
		}
		result.setDesc(s);

		ccPadrao.setCCPadrao(result, emp, s, !positivo);

		return result;
	}

	@Override
	public String getDescricao() {
		return "BB-PF - Extrato Conta Corrente";
	}

	public String getIdentificadorCC() {
		return docVars.get(V.AGENCIA) + " " + docVars.get(V.CONTA);
	}
}
