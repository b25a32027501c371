/*
 * Reads a quoted, comma-separated card-sales report into VendaPagamento entities. getRecords finds
 * the header line, then walks the lines after it. "Resumo de Vendas" lines set the credit date.
 * Each following sale row is converted by getVendaPagamento with that date until the next summary
 * changes it.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Datetime;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Bin extends ParserMeioPagamento {

	private final static Logger LOGGER = Constantes.LOGGER;

	public final static String REGEX = "^.*Data da Transa..o.*Produto.*Tipo de transa..o.*Autoriza..o.*Num.*Cart.o.*Valor Bruto Parcela.*Desc.*Valor L.quido.*"; 
	/**
	 * A sale row begins with a quoted dd/mm/yy date followed by a quoted number.
	 */
	public final static String REGEX_REGISTRO = "^\\\"\\d\\d\\/\\d\\d\\/\\d\\d\\\"\\,\\\"\\d+.*"; 

	public boolean recognize(final String texto, String[] linhas) {
		// A text with fewer than five lines is not accepted.
		if (linhas.length<5)
			return false;
		for (int i=0; i<linhas.length; i++)
			if (linhas[i].matches(REGEX))
				return true;
		return false;
	}

	public List<Entity> getRecords() {
		String s;
		int inicioRegistros = -1;
		int i;
		String[] linhas = getLinhas();
		String[] headers = null;
		for (i=0; i<linhas.length; i++) {
			s = linhas[i];
			if (s.matches(REGEX)) {
				headers = s.split(",");
				inicioRegistros = i+1;
				break;
			}
		}
		List<Entity> result = new ArrayList<Entity>();
		Date dtCredito = null;
		for (i=inicioRegistros; i<linhas.length; i++) {
			s = linhas[i];
			if (s.startsWith("\"Resumo de Vendas")) {
				// Takes the text after "Data de Crédito: " up to the next double quote and reads
				// it as dd/MM/yy.
				s = s.substring(s.indexOf("Data de Crédito: ")+"Data de Crédito: ".length());
				s = s.substring(0, s.indexOf('"'));
				try {
					dtCredito = Datetime.toDate_DD_MM_YY(s);
				} catch (Exception e) {
					throw new ToInterfaceException("Data de crédito com formato errado. Linha "+i+" - "+s);
				}
			} else if (s.matches(REGEX_REGISTRO)) {
				// Deposit rows match the sale pattern but are not sales, so they are skipped.
				if (s.contains("Depósito pelo EC"))
					continue;
				try {
					VendaPagamento vp = getVendaPagamento(s, headers, dtCredito);
					// The order value is the line index, so entries keep file order.
					vp.set("_ordem", i);
					result.add(vp);
				} catch (Exception e) {
					throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
				}
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers, Date dtCredito) {
		VendaPagamento result = new VendaPagamento();
		// Drops the opening quote and splits on the "," separators between quoted fields.
		String[] campos = l.substring(1).split("\",\"");
	
		result.set("_pag_dtcredito", dtCredito);
		result.set("_pag_hrlancamento", getDate(0, campos, headers));
		result.set("_fpg_desc", getString(3, campos, headers));
		result.set("_pag_cartao", getString(7, campos, headers));
		result.set("_pag_autorizacao", getString(6, campos, headers));
		
		// Columns 14 and 15 hold the gross value and the discount; the discount is stored as
		// commission.
		double v = Util.round2(getDouble(14, campos, headers));
		result.set("_pag_valor", v);
		double vComissao = Util.round2(getDouble(15, campos, headers));
		result.set("_pag_comissao", vComissao);
		return result;
	}

}
