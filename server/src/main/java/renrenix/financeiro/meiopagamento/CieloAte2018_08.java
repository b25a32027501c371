/*
 * Parses a semicolon-separated Cielo statement into VendaPagamento records. recognize accepts text
 * whose first three lines are a period line, a TOTAL line and a column header that has a quoted
 * TID column after a semicolon. getRecords splits that header and passes each later non-blank line
 * to getVendaPagamento. Each record keeps its zero-based line index as _ordem.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class CieloAte2018_08 extends ParserMeioPagamento {

	/**
	 * In all three patterns a lone dot stands for any one character, such as the accented letter
	 * in Período or Descrição, and matches() must cover the whole line.
	 */
	public static final String REGEX0 = "^.*Per.odo.* a .*";
	public static final String REGEX1 = "^.*TOTAL.*";
	public static final String REGEX2 = "^.*Data da venda.*Data prevista de pagamento.*Descri..o.*Resumo.*N.*cart.*;.*\"TID.*NSU.*DOC.*C.digo Autoriza..o.*Valor.*Bruto.*";
	private static final String _NUMPERFEITOS = "_numperfeitos";
	private static final String _NUMSUPERPERFEITOS = "_numsuperperfeitos";
	
	@Override
	public boolean recognize(String texto, String[] linhas){
		if(linhas.length < 3){
			return false;
		}
		return linhas[0].matches(REGEX0) && linhas[1].matches(REGEX1) && linhas[2].matches(REGEX2);
	
	}
	
	@Override
	public List<Entity> getRecords(){
		List<Entity> result = new ArrayList<Entity>();
		String[] headers = getLinhas()[2].split(";");
		for (int i=3 ; i<getLinhas().length ; i++) {
			String l = getLinhas()[i];
			try{
				if(!l.trim().isEmpty()){
					VendaPagamento vp = getVendaPagamento(l, headers);
					vp.set("_ordem", i);
					result.add(vp);
				}
			}
			catch(Exception e){
				// The message uses one-based line numbers, so a failure at i = 3 reads Erro na
				// linha 4; the first bad line stops the whole parse.
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}
		return result;
	}

	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split(";");
		result.set("_pag_hrlancamento", getDate(0, campos, headers));
		result.set("_pag_dtcredito", getDate(1, campos, headers));
		result.set("_fpg_desc", getString(2, campos, headers));
		// Column 3 is never read; the authorization comes from column 7 and the gross value from
		// column 8, rounded to two decimals.
		result.set("_pag_cartao", getString(4, campos, headers));
		result.set("_pag_autorizacao", getString(7, campos, headers));
		double v = Util.round2(getDouble(8, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}

}
