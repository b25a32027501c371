/*
 * Turns a plain-text credit card statement into Lancamento records. recognize passes REGEX, the
 * VARS names aligned to it by index, and docVars to the inherited recognize. getRecords depends on
 * docVars already holding the card number, modality and statement date, so it belongs after a
 * successful recognize. It then picks the account for the card, reads the due date, takes column
 * positions from the header line, and sends each transaction line to getLancamento, which cuts the
 * date, description and amount at those positions.
 */
package renrenix.financeiro.banco;

import renrenix.entities.CC;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import telnovo.util.Datetime;
import telnovo.util.Str;

@SuppressWarnings("unchecked")
public class BB_PF_ExtratoCartao extends ParserLancamento {
	/**
	 * Each dot matches any single character, so accented letters match whatever their encoding.
	 */
	private static final String	REGEX_CABECALHO	= "^Data\\s*Transa..es\\s*Pa.s\\s*Valor R\\$\\s*Valor US\\$.*";

	/**
	 * Group 1, the token before "Auto-Atendimento", is stored as the statement date.
	 */
	private static final String	REGEX_DATA		= "^(\\S*)\\s*Auto-Atendimento\\s*\\S*.*";

	/**
	 * Six or more leading dashes end the transaction block.
	 */
	private static final String	REGEX_FIM		= "^-------*.*";

	/**
	 * The lazy group followed by trailing whitespace captures the rest of the line without its
	 * trailing blanks.
	 */
	private static final String	REGEX_MODALIDADE	= "^Modalidade.*: (.*?)\\s*";

	private static final String	REGEX_NUMERO	= "^Nr.Cart.o.*: (\\S*).*";
	private static final String	REGEX_VENCIMENTO	= "^Vencimento.*: (\\S*).*";

	/**
	 * VARS is indexed in step with this array: entries 1, 3 and 4 capture the date, card number
	 * and modality.
	 */
	public static final String[] REGEX			= {
			"^.*SISBB.*Sistema de Informa..es Banco do Brasil.*"
			, REGEX_DATA
			, "^.*Fatura do Cart.o de Cr.dito.*"
			, REGEX_NUMERO
			, REGEX_MODALIDADE
			, REGEX_CABECALHO};

	public static class V {
		public static final String	DT_EXTRATO	= "_dtextrato";
		public static final String	MODALIDADE	= "_modalidade";
		public static final String	NUMERO		= "_numero";
	}

	/**
	 * Row i names the capture groups of REGEX[i]; a null row captures nothing.
	 */
	public static final String[][]	VARS	= {
			null
			, { V.DT_EXTRATO }
			, null
			, { V.NUMERO }
			, { V.MODALIDADE }
			, null
	};

	public Hashtable<String, String>	docVars				= new Hashtable<String, String>();

	/**
	 * Character offsets taken from the header line and used to slice every transaction line.
	 */
	private int						posData0;
	private int						posTransacoes0;
	private int						posPais0;
	private int						posValor1;
	private int						posCD0;
	/**
	 * Keeps increasing across getRecords calls on the same instance and gives each record its
	 * source order.
	 */
	private int						ordem;
	private CC						ccConta				= null;

	private Date					dExtrato;
	private Date					dVencimento;

	/**
	 * Stays empty when exactly one account matched, so records get no observation.
	 */
	private String					obsCCConta			= "";

	private int						contador;

	@Override
	public boolean recognize(String texto, String... linhas) {
		return recognize(texto, (linhas.length == 0 ? texto.split("\n") : linhas), REGEX, VARS, docVars);
	}

	@Override
	public List<Lancamento> getRecords() throws Exception {
		String identificador = getIdentificadorCC();
		List ccs = ccPadrao.getPossiveisCCs(emp, identificador);

		if (ccs.size() == 0) {
			obsCCConta = "CC? [" + identificador + "]";
		}

		// The list includes the first match, which is still the one chosen below.
		if (ccs.size() > 1) {
			String msg = "";
			for (Iterator it = ccs.iterator(); it.hasNext();) {
				CC ccc = (CC) it.next();
				msg += ccc.getCodigo() + " ";
			}
			obsCCConta = "Outros CC=[" + msg.trim() + "] para '" + identificador + "'";
		}

		if (ccs.size() > 0) {
			ccConta = (CC) ccs.get(0);
		}

		try {
			// A missing or badly formed date is rethrown with the raw text in the message.
			dExtrato = Datetime.toDate_DD_MM_YYYY_HH_MM_SS(docVars.get(V.DT_EXTRATO));
		} catch (Exception e) {
			throw new RuntimeException("Data de extrato inválida: " + docVars.get(V.DT_EXTRATO));
		}

		String linhas[] = getLinhas();
		String l;
		int i;
		for (i = 0; i < linhas.length; i++) {
			l = linhas[i];
			if (l.matches(REGEX_VENCIMENTO)) {
				try {
					// The date starts two characters after the last colon, after ": ", and
					// DD.MM.YYYY becomes DD/MM/YYYY for the parser.
					dVencimento = Datetime.toDate_DD_MM_YYYY(l.substring(l.lastIndexOf(':') + 2).trim().replace('.', '/'));
				} catch (Exception e) {
					throw new RuntimeException("Data de vencimento inválida: " + l);
				}
			} else if (l.matches(REGEX_CABECALHO)) {
				posData0 = l.indexOf("Data");
				posTransacoes0 = l.indexOf("Transa");
				posPais0 = l.indexOf("Pa", posTransacoes0);
				// Marks the end of the "Valor R$" label, so the search for the amount's closing
				// gap starts there and skips the US$ column.
				posValor1 = l.indexOf("Valor R$") + "Valor R$".length();
				// Skips the header and the line after it; because of the break the loop's i++ does
				// not run. Without a header, i equals the length and no records come out.
				i += 2;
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
				// A line opening with posTransacoes0 blanks has no date, so it is not a
				// transaction.
				if (l.startsWith(Str.repl(" ", posTransacoes0))) {
					continue;
				}
				Lancamento ll = getLancamento(l);
				if (ll != null) {
					ll.set("_ordem", ordem++);
					result.add(ll);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	private Lancamento getLancamento(String l) throws Exception {
		Lancamento result = new Lancamento();

		result.setTipo("Cartao | Extrato");
		Date d;
		if (l.matches("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d.*")) {
			String s = l.substring(posData0, 10).trim().replace('.', '/');
			// A descrição começa, no mínimo, depois da data.
			posTransacoes0 = posTransacoes0 >= 10 ? posTransacoes0 : 10;
			d = Datetime.toDate_DD_MM_YYYY(s);
		} else {
			// Short dates have no year. It comes from the due date, or from today when there is
			// none, and moves back one year if the date would fall after that reference. With a
			// January due date in year Y, "28/12" becomes 28/12/(Y-1).
			int ano = Datetime.getYear(new Date());
			if (dVencimento != null) {
				ano = Datetime.getYear(dVencimento);
			}
			String s = l.substring(0, l.indexOf(' '));
			if (s.length() < 8) {
				s += "/" + ano;
			}
			try {
				d = Datetime.toDate_DD_MM_YYYY(s);
				if (dVencimento != null && d.compareTo(dVencimento) > 0) {
					s = l.substring(posData0, l.indexOf(' ')).trim() + "/" + (ano - 1);
					d = Datetime.toDate_DD_MM_YYYY(s);
				} else if (dVencimento == null && d.compareTo(new Date()) > 0) {
					s = l.substring(posData0, l.indexOf(' ')).trim() + "/" + (ano - 1);
					d = Datetime.toDate_DD_MM_YYYY(s);
				}
			} catch (Exception e) {
				// An unparseable date makes the caller drop the line.
				return null;
			}
		}

		result.setData(d);

		String s = l.substring(l.indexOf("  ", posPais0), l.indexOf("  ", posValor1)).trim();
		// The sign is flipped, so only amounts printed negative come out positive. They are booked
		// as credits and the rest as debits, both stored as absolute values.
		result.setValor(Str.strToDouble(s) * -1);
		boolean positivo = result.getValor() > 0;
		if (!positivo) {
			result.setValor(result.getValor() * -1);
		}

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

		if (dVencimento != null) {
			// The due date as YYYYMMDD plus a running counter gives each record of the statement a
			// distinct document number.
			String doc = Datetime.toStr_YYYYMMDD(dVencimento) + "#" + (contador++);
			if (!doc.isEmpty()) {
				if (positivo) {
					result.setDocCredito(doc);
				} else {
					result.setDocDebito(doc);
				}
			}
		}

		// The description fills the columns from the transactions header to the country header.
		String desc = l.substring(posTransacoes0, posPais0).trim();
		result.setDesc(desc);

		ccPadrao.setCCPadrao(result, emp, desc, !positivo);

		return result;
	}

	@Override
	public String getDescricao() {
		return "BB-PF - Extrato Cartão";
	}

	/**
	 * A value recognize did not capture shows up as the text "null" in the identifier.
	 */
	public String getIdentificadorCC() {
		return docVars.get(V.NUMERO) + " " + docVars.get(V.MODALIDADE);
	}
}
