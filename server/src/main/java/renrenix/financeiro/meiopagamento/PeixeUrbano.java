/*
 * Reads a tab-separated export whose first line holds the column titles in REGEX into
 * VendaPagamento records. recognize tests only that header line. getRecords then parses every
 * later line by fixed column positions, keeps only rows that have a credit date, and tags each
 * kept row with its line index in _ordem.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class PeixeUrbano extends ParserMeioPagamento {

	/**
	 * Each . matches any single character, so the accented letters in the titles need not be
	 * spelled exactly.
	 */
	public static final String REGEX = "^.*ID da Oferta\tOferta\tT.tulo\tDescri..o\tStatus\tCupom\tC.digo Verificador\tData da Compra\tHora da Compra\tData de Valida..o\tHora de Valida..o\tValidado por\tM.todo de valida..o\tData de cancelamento\tTipo de cancelamento\tPre.o\tTaxa operacional\tValor do repasse\tData do repasse\tNome do Usuario.*";
	private static final Logger LOGGER = Constantes.LOGGER;

	@Override
	public boolean recognize(String texto, String[] linhas) {
		if (linhas.length < 1) {
			return false;
		}
		if (linhas[0].matches(REGEX)) {
			return true;
		}
		return false;
	}

	@Override
	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<>();
		String[] headers = getLinhas()[0].split("\t");
		for (int i = 1; i < getLinhas().length; i++) {
			// The added space changes only the first field's text, not the column positions used
			// below.
			String l = " " + getLinhas()[i];
			try {
				VendaPagamento vp = getVendaPagamento(l, headers);
				Date dtCredito = vp.getDate("_pag_dtcredito");
				// Rows whose repasse date (column 18) is empty parse to null and are skipped. For
				// example, the first data line gets _ordem 1.
				if (dtCredito != null) {
					vp.set("_ordem", i);
					result.add(vp);
				}
			} catch (Exception e) {
				// i indexes the lines with the header at 0, so i + 1 gives the 1-based line number
				// shown to the user.
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		return result;
	}

	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");

		// In REGEX order, columns 9 and 10 are the validation date and time, 15 the price and 17
		// the repasse value.
		Date hora = getDateTime2Columns(9, 10, campos, headers);
		result.set("_pag_hrlancamento", hora);

		Date d = getDate(18, campos, headers);
		result.set("_pag_dtcredito", d);

		String desc = "Peixe Urbano";
		result.set("_fpg_desc", desc.trim());

		result.set("_pag_cartao", getString(5, campos, headers));

		result.set("_pag_autorizacao", getString(6, campos, headers));

		double v = Util.round2(getDouble(15, campos, headers));

		double vRepasse = Util.round2(getDouble(17, campos, headers));

		result.set("_pag_valor", v);
		// Commission is price minus repasse; e.g. 50.00 and 42.50 give 7.50.
		result.set("_pag_comissao", v - vRepasse);
		return result;
	}
}
