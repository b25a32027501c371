/*
 * Reads a semicolon-separated card sales export. recognize accepts text in which any line matches
 * the column-title pattern REGEX. getRecords finds that row and treats each later line that starts
 * with a quoted date-time as one sale. Each sale becomes a VendaPagamento, with fields read by
 * position through the inherited getDate, getString and getDouble helpers.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Stone extends ParserMeioPagamento{
	public static final String REGEX = ".*HORA DA VENDA.*TIPO.*BANDEIRA.*VALOR BRUTO.*VALOR L.QUIDO.*N.*CART.O.*SERIAL NUMBER.*";
	public static final String REGEX_REGISTRO = "^\\\"\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d\\s\\d\\d\\:\\d\\d\\:\\d\\d\\\"\\;\\\".*;.*;.*;.*;.*;.*;.*";
	private static final Logger LOGGER = Constantes.LOGGER;
	@Override
	public boolean recognize(String texto, String[] linhas) {
		// A document needs at least a title row and one record row.
		if(linhas.length<2) return false;
		
		for (int i = 0; i < linhas.length; i++) {
			if(linhas[i].matches(REGEX)) return true;
		}
		
		return false;
	}

	@Override
	public List<Entity> getRecords() {
		String[] headers=null;
		int inicioRegistros=-1;
		Entity e;

		String linhas[]=getLinhas();
		
		
		for (int i=0;i < linhas.length;i++) {
			String s = linhas[i];
			if(s.matches(REGEX)){
				headers = s.split(";");
				for (int j = 0; j < headers.length; j++) {
					// One quote is stripped from each end of every header cell, so the names are
					// kept as bare text.
					if(headers[j].startsWith("\"")) headers[j] = headers[j].substring(1);
					if(headers[j].endsWith("\"")) headers[j] = headers[j].substring(0,headers[j].length()-1);
				}
				inicioRegistros = ++i;
				break;
			}		
		}
		
		List<Entity> result = new ArrayList<Entity>();
		
		Date dtCredito = null;
		for (int i = inicioRegistros; i < linhas.length; i++) {
			String s = linhas[i];
			// A line that does not start with a quoted date and time followed by at least six more
			// semicolons is skipped without error.
			if(s.matches(REGEX_REGISTRO)){				
					try {
					e = getVendaPagamento(s, headers,dtCredito);
					e.set("_ordem",i);
					result.add(e);
					}catch(Exception ex){
						throw new ToInterfaceException("Erro na linha "+(i+1)+": "+ex.getMessage());
					}
			}
		}

		 return result;
	}
	
	
	
	private static VendaPagamento getVendaPagamento(String l,String headers[],Date dtCredito) {	
		VendaPagamento result = new VendaPagamento();
		// Dropping the first quote and splitting on the quote-semicolon-quote sequence gives
		// unquoted fields, with the date-time as field 0.
		String[]campos = l.substring(1).split("\";\"");
		result.set("_pag_hrlancamento",getDate(0,"dd/MM/yyyy HH:mm:ss" , campos, headers));

		String bandeira = getString(2, campos, headers);
		String tipo = getString(1, campos, headers);
		// A trailing " 1x" is cut from the type. The brand is then followed by a space and the
		// converted type, except for Voucher, where the description is the brand alone.
		if(tipo.endsWith(" 1x")) tipo=tipo.substring(0, tipo.length()-" 1x".length());
		if(!tipo.equalsIgnoreCase("Voucher")) {
			tipo = Str.noAccent(tipo);
			bandeira=bandeira+" "+tipo;
		}
		result.set("_fpg_desc",bandeira);
		result.set("_pag_cartao",getString(7, campos, headers));
		result.set("_pag_autorizacao",getString(4, campos, headers));
		double v = Util.round2(getDouble(5, campos, headers));
		result.set("_pag_valor",v);
		//O valor liquido as vezes está vazio...
		double liquido = Util.round2(getDouble(6, campos, headers));
		// Commission is gross minus net, e.g. 100.00 gross and 97.50 net gives 2.50. A net of zero
		// leaves the commission unset.
		if(liquido!=0){
			double vComissao = Util.round2(v-liquido);
			result.set("_pag_comissao",vComissao);
		}
		
		return result;
	}

}
