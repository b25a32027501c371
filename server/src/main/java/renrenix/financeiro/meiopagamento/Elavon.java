/*
 * Parses a comma-separated Elavon statement whose first line is the column header. Each later
 * non-blank line becomes a VendaPagamento record. The record holds the transaction date-time, the
 * payment date, the card type with the word Internacional removed, and the card number and
 * authorization. It also holds the gross value, a commission equal to gross minus net, and that
 * commission as a percentage of gross.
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

public class Elavon extends ParserMeioPagamento {

	public static final String REGEX = "^.*Data do Processamento.*Data do Pagamento.*Data da Transa.*Hora da Transa.*Produto.*N.*Cart.*C.*de Autoriza.*Valor Total da Transa.*Valor da Transa.*Valor.*quido.*Taxa.*$";

	private static final Logger LOGGER = Constantes.LOGGER;
	
	@Override
	public boolean recognize(String texto, String[] linhas){
		if(linhas.length < 1){
			return false;
		}
		if(linhas[0].matches(REGEX)){
			return true;
		}
		return false;
	
	}

	@Override
	public List<Entity> getRecords(){
		List<Entity> result = new ArrayList<Entity>();
		String[] headers = getLinhas()[0].split(",");
		// Data starts at index 1, and _ordem stores that zero-based index.
		for (int i=1 ; i<getLinhas().length ; i++) {
			String l = getLinhas()[i];
			try{
				if(!l.trim().isEmpty()){
					VendaPagamento vp = getVendaPagamento(l, headers);
					vp.set("_ordem", i);
					result.add(vp);
				}
			}
			catch(Exception e){
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}
		return result;
	}

	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split(",");
		// Columns 2 and 3 hold the transaction date and time in the header's order, and
		// getDateTime2Columns combines them into one launch timestamp.
		result.set("_pag_hrlancamento", getDateTime2Columns(2, 3, campos, headers));
		result.set("_pag_dtcredito", getDate(1, campos, headers));
		String desc = getString(7, campos, headers);
		// This turns, for example, "Visa Internacional" into "Visa" once the trim below removes
		// the leftover space.
		if(desc.contains("Internacional")){
			desc = desc.replaceAll("Internacional", "");
		}
		result.set("_fpg_desc", desc.trim());
		result.set("_pag_cartao", getString(10, campos, headers));
		result.set("_pag_autorizacao", getString(12, campos, headers));
		double v = Util.round2(getDouble(13, campos, headers));
		result.set("_pag_valor", v);
		double c = getDouble(15, campos, headers);
		// Column 15 is the net value, so gross 200.00 with net 194.00 gives a commission of 6.00.
		c = Util.round2(v-c);
		result.set("_pag_comissao", c); 
		// The percentage is computed only for a non-zero gross, which avoids dividing by zero;
		// 6.00 of 200.00 stores 3.0 under the double-underscore key.
		if(v != 0){
			double cp = 100d*c/v;
			cp=Util.round2(cp);
			result.set("__pag_comissao", cp); 
		}
		return result;
	}

}
