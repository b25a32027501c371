/*
 * Parses an older tab-separated Sodexo export whose first line must be the header. getRecords
 * reads column names from that line and converts every later line. The last credit date is carried
 * forward, so rows with no payment date inherit the one above.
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

public class Sodexo_Antes2019_07 extends ParserMeioPagamento {
	public static final String REGEX = "^.*Loja\tRaz.o Social\tData de Pagamento\tData do Processamento\tData Transa..o\tRede Captura\tDescri..o\tN.mero do cart.o\tNSU\tN. Autoriza..o\tValor R.*";
	private static final Logger LOGGER = Constantes.LOGGER;
	@Override
	public boolean recognize(String texto, String[] linhas) {
		if( linhas.length < 1 )
			return false;
		if( linhas[0].matches(REGEX) )
			return true;
		return false;
	}
	@Override
	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<>();
		String[] headers = getLinhas()[0].split("\t");	
		Date dtCredito = null;
		for(int i = 1; i < getLinhas().length; i++) {
			String l = " "+getLinhas()[i];
			try {
				VendaPagamento vp = getVendaPagamento(l, headers, dtCredito);
				// Kept for the next line. If the first data line has no payment date, its credit
				// date is null.
				dtCredito = vp.getDate("_pag_dtcredito");
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers, Date dtCredito) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");
		// Columns used: 4 transaction date, 2 payment date, 7 card, 9 authorization, 10 value
		// rounded to two decimals.
		result.set("_pag_hrlancamento", getDate(4, campos, headers));
		// sem data de pagamento na linha, usa a da linha anterior
		Date d = getDate(2, campos, headers);
		if( d == null )
			d = dtCredito;
		result.set("_pag_dtcredito", d);
		String desc = "Sodexo Vale Refeicao";
		result.set("_fpg_desc", desc.trim());
		result.set("_pag_cartao", getString(7, campos, headers));
		result.set("_pag_autorizacao", getString(9, campos, headers));
		double v = Util.round2(getDouble(10, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}
}
