/*
 * Parses a tab-separated transaction export into VendaPagamento records. recognize checks that the
 * first non-blank line is the expected column-title row. getRecords uses that row as the header
 * and parses every line after it as one transaction with the fixed description "Ticket Vale
 * Refeicao".
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Ticket extends ParserMeioPagamento {
	public static final String REGEX = "^Data Transa..o\\tN. Transa..o\\tC.d. Cliente\\tProduto\\tValor Transa..o\\tN. Reembolso.*";
	private static final Logger LOGGER = Constantes.LOGGER;
			
	@Override
	public boolean recognize(String texto,String[] linhas) {
		if(linhas.length<2) return false;
		
		for (int i = 0; i < linhas.length; i++) {
			String s = linhas[i];
			// Lines holding only tabs and spaces are skipped. The first other line alone decides,
			// since the loop returns on it either way.
			if(s.replaceAll("\t", "").trim().isEmpty()) continue;
			if(s.matches(REGEX)) return true;
			return false;
		}
		
		return false;
	}

	@Override
	public List<Entity> getRecords() {
		int inicioRegistros = 1;
		for (int i = 0; i < linhas.length; i++) {
			if(!linhas[i].replaceAll("\t", "").trim().isEmpty()) {
				inicioRegistros = i + 1;
				break;
			}
		}
		
		List<Entity> result = new ArrayList<Entity>();
		String[] linhas = getLinhas();
		VendaPagamento vp;
		String headers[] = linhas[inicioRegistros-1].split("\t");

		// Every line after the header is parsed with no pattern filter, so any line that throws
		// aborts the whole import.
		for (int i=inicioRegistros; i < getLinhas().length; i++) {
			String l = " "+getLinhas()[i];
			try {
				vp = getVendaPagamento(l, headers);
				vp.set("_ordem",i);
				result.add(vp);
			}catch(Exception e){
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}

		 return result;
		
	}
	
	
	private static VendaPagamento getVendaPagamento(String l,String headers[]) {	
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");
		result.set("_pag_hrlancamento",getDate(0,campos, headers));
		String desc = "Ticket Vale Refeicao";
		result.set("_fpg_desc",desc.trim());
		result.set("_pag_cartao",getString(2, campos, headers));
		result.set("_pag_autorizacao",getString(1, campos, headers));
		String s = getString(4, campos, headers);
		// Only the text after the currency sign is kept, e.g. "R$ 25,90" becomes " 25,90" before
		// conversion.
		if (s.contains("$")) s=s.substring(s.indexOf('$')+1);
		double v = Util.round2(Str.strToDouble(s));
		result.set("_pag_valor",v);
		
		return result;
	}

}
