/*
 * Reads a tab-separated Cabal sales report whose first line must be the column header. getRecords
 * splits that header once and converts every later non-blank line, except the "Vendas no per..."
 * summary, into a VendaPagamento. It aborts with the 1-based line number on the first failure.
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

public class Cabal extends ParserMeioPagamento {

	private final static Logger LOGGER = Constantes.LOGGER;

	public final static String REGEX = "^.*Dt da Venda.*N.*Estabelecimento.*Dt de Pgto.*N.*CV.*Produto.*Plano de Venda.*Vlr da Venda.*Vlr.*L.quido.*$"; 

	public boolean recognize(final String texto, String[] linhas) {
		if (linhas.length<1)
			return false;
		if (linhas[0].matches(REGEX))
			return true;
		return false;
	}

	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<Entity>();
		String[] headers = getLinhas()[0].split("\t");
		for (int i=1; i<getLinhas().length; i++) {
			String l = getLinhas()[i];
			if (l.trim().isEmpty() || l.startsWith("Vendas no per"))
				continue;
			try {
				VendaPagamento vp = getVendaPagamento(l, headers);
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");
	
		result.set("_pag_hrlancamento", getDate(0, campos, headers));
		result.set("_pag_dtcredito", getDate(2, campos, headers));
		// The payment-form description is fixed for this report instead of being read from a
		// column.
		String desc = "Cabal";
		result.set("_fpg_desc", desc.trim());
		result.set("_pag_cartao", getString(3, campos, headers));
		double v = Util.round2(getDouble(6, campos, headers));
		result.set("_pag_valor", v);
		// Commission is gross minus net, e.g. gross 100.00 and net 97.50 give 2.50.
		double comissao = Util.round2(v-getDouble(7, campos, headers));
		result.set("_pag_comissao", comissao);
		// The percentage needs a non-zero gross; with 100.00 and 2.50 it is 2.5.
		if (v!=0) 
			result.set("__pag_comissao", Util.round2(100d*comissao/v));
		return result;
	}

}
