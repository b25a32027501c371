/*
 * Parses a semicolon-separated Sodexo export. recognize accepts the file if any line matches the
 * fixed header. getRecords moves to the line after that header, skips blank and total lines, and
 * turns each remaining line into a VendaPagamento.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Sodexo extends ParserMeioPagamento {
	/**
	 * Whole-line match, where each "." stands for one character such as an accented letter.
	 */
	public static final String REGEX = "CNPJ;Raz.o Social;Data do Processamento;Data da Transa..o;Rede Captura;Descri..o;N.mero do cart.o;N. de Autoriza..o;Valor Bruto R.;Data de Pagamento";
	private static final Logger LOGGER = Constantes.LOGGER;
	@Override
	public boolean recognize(String texto, String[] linhas) {
		if( linhas.length < 1 )
			return false;
		for(String s : linhas) {
			if( s.matches(REGEX) ) {
				return true;
			}
		}
		return false;
	}
	@Override
	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<>();
		String[] linhas = getLinhas();
		int i;
		for(i=0 ; i<linhas.length ; i++) {
			if( linhas[i].matches(REGEX) ) {
				// i now points at the first line after the header, so linhas[i-1] below is the
				// header itself.
				i++;
				break;
			}
		}
		String[] headers = linhas[i-1].split(";");	
		for(; i<linhas.length; i++) {
			String l = linhas[i];
			if( l.trim().isEmpty() )
				continue;
			// Total rows carry no single sale and are skipped, like blank lines.
			if( l.contains(";;TOTAL") )
				continue;
			try {
				VendaPagamento vp = getVendaPagamento(l, headers);
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split(";");
		// Columns used: 3 transaction date, 9 payment date, 6 card, 7 authorization, 8 gross value
		// rounded to two decimals.
		result.set("_pag_hrlancamento", getDate(3, campos, headers));
		result.set("_pag_dtcredito", getDate(9, campos, headers));
		String desc = "Sodexo";
		result.set("_fpg_desc", desc.trim());
		result.set("_pag_cartao", getString(6, campos, headers));
		result.set("_pag_autorizacao", getString(7, campos, headers));
		double v = Util.round2(getDouble(8, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}
}
