/*
 * Parses the earlier GetNet statement layout, where the column header is spread over four
 * consecutive lines. recognize needs at least 12 lines and a line matching REGEX1 directly
 * followed by one matching REGEX2. getRecords rejoins those four lines into one header and scans
 * the lines after them. Only lines matching REGEX_REGISTRO become VendaPagamento records, each
 * tagged with its index as _ordem.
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

public class GetNet_Antes2019_07 extends ParserMeioPagamento {


	public static final String C = "\\d+\\*+\\d+";
	public static final String D = "\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d";
	public static final String H = "\\d\\d\\:\\d\\d\\:\\d\\d";
	public static final String N = "\\d*";
	public static final String R = "R\\$.*\\d+.\\d+";
	/**
	 * REGEX1 matches the first header line and REGEX2 the next one; recognize requires both, in
	 * that order.
	 */
	public static final String REGEX1 = "C.d. Estabelecimento.*Cart.es.*Data.Hora.*";
	public static final String REGEX2 = ".*da Venda.*Data Prevista do 1. Pagamento.*N.mero do Cart.o.*N.mero da Autoriza..o.*";

	public static final String S = "\\w*";
	public static final String TAB = "\\;";
	public static final String X = ".*";

	public static final String REGEX_REGISTRO =
		N+TAB+S+X+TAB+D+" "+H+TAB+D+TAB+C+TAB+X+TAB+X+TAB+X+TAB+S+X+TAB+X+TAB+X+TAB+N+TAB+R+TAB+X+TAB+"\\-"+R+TAB+X;

	private static final Logger LOGGER = Constantes.LOGGER;
	
	@Override
	public boolean recognize(String texto, String[] linhas){
		if(linhas.length < 12){
			LOGGER.debug("GetNet - linhas="+linhas.length);
			return false;
		}
		boolean regex1 = false;
		for (int i = 0; i < linhas.length; i++) {
			if(linhas[i].matches(REGEX1)){
				regex1 = true;
				// This check stops the last line from reading past the array when it matches
				// REGEX1.
				if(i<linhas.length-1){
					if(linhas[i+1].matches(REGEX2)){
						return true;
					}
				}
			}
		}
		// The debug message tells which half of the header was missing: REGEX1 matched somewhere
		// but never with a REGEX2 line after it, or REGEX1 never matched.
		if(regex1){
			LOGGER.debug("GetNet - regex2 nao encontrado="+REGEX2);
		}
		else{
			LOGGER.debug("GetNet - regex1 nao encontrado="+REGEX1);
		}
		return false;
	
	}
	@Override
	public List<Entity> getRecords(){
		int inicioRegistros = -1;
		String[] linhas = getLinhas();
		String[] headers = null;
		for (int i = 0; i < linhas.length; i++) {
			String s = linhas[i];
			if(s.matches(REGEX1)){
				// The lines are joined with nothing between them, so a cell broken across lines
				// merges back into one, e.g. "Data/Hora" plus "da Venda" gives "Data/Horada
				// Venda".
				String s1 = s+linhas[i+1]+linhas[i+2]+linhas[i+3];
				headers = s1.split(";");
				for (int j = 0; j < headers.length; j++) {
					if(headers[j].startsWith("\"")){
						headers[j]=headers[j].substring(1);
					}
					if(headers[j].endsWith("\"")){
						headers[j]=headers[j].substring(0, headers[j].length()-1);
					}
				}
				// Data rows are looked for from the line after the four header lines.
				inicioRegistros = i+4;
				break;
			}
		}
		List<Entity> result = new ArrayList<Entity>();
		
		for (int i=inicioRegistros ; i<linhas.length ; i++) {
			String s = linhas[i];
			if(s.matches(REGEX_REGISTRO)){
				try{
					VendaPagamento vp = getVendaPagamento(s, headers);
					vp.set("_ordem", i);
					result.add(vp);
				}
				catch(Exception e){
					throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
				}
			}
		}
		return result;
	}

	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split(";");
		// Columns here sit one index lower than in the newer layout: date-time 2, credit date 3,
		// card 4 and authorization 5. The gross value is in column 14.
		result.set("_pag_hrlancamento", getDateTimeDDMMYYYY_HHMMSS(2, campos, headers));
		result.set("_pag_dtcredito", getDate(3, "dd/MM/yyyy", campos, headers));
		String bandeira = getString(1, campos, headers);
		result.set("_fpg_desc", bandeira);
		result.set("_pag_cartao", getString(4, campos, headers));
		result.set("_pag_autorizacao", getString(5, campos, headers));
		
		
		double v = Util.round2(getDouble(14, campos, headers));
		result.set("_pag_valor", v);
		
		double c = Util.round2(getDouble(16, campos, headers));
		// The commission is read from column 16 and negated, so -2.50 is stored as 2.50.
		result.set("_pag_comissao", -c);
		return result;
	}

}
