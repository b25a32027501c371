/*
 * Parses a semicolon-separated GetNet statement whose single header line may sit anywhere after a
 * preamble. recognize needs at least 12 lines and any line matching REGEX. getRecords finds that
 * line again, strips the quotes from its cells and scans from four lines below it. Only lines
 * matching REGEX_REGISTRO become VendaPagamento records, so other lines drop out without error.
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

public class GetNet extends ParserMeioPagamento {


	/**
	 * C matches a masked card such as 123456******7890. D matches a date like 31/12/2020 and H a
	 * time like 23:59:59. R matches an amount such as "R$ 1.234,56".
	 */
	public static final String C = "\\d+\\*+\\d+";
	public static final String D = "\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d";
	public static final String H = "\\d\\d\\:\\d\\d\\:\\d\\d";
	public static final String N = "\\d*";
	public static final String R = "R\\$.*\\d+.\\d+";
	public static final String REGEX = 
		"C.d. Estabelecimento.*Cart\u00f5es.*Data.Hora da Venda.Data Prevista do 1. Pagamento.*N.mero do Cart.o.*N.mero da Autoriza.*Descri..o do Lan.amento.*Valor Bruto.*Valor da Taxa.*Valor L.quido.*";

	public static final String S = "\\w*";
	public static final String TAB = "\\;";
	public static final String X = ".*";

	/**
	 * A row must start with a number, a word, a date-time, a date and a masked card, and later
	 * hold an R$ amount and a field beginning with "-R$". The X pieces are ".*" and can swallow
	 * semicolons, so a row may have more columns than the pattern lists.
	 */
	public static final String REGEX_REGISTRO =
		N+TAB+S+X+TAB+D+" "+H+TAB+D+TAB+C+TAB+X+TAB+X+TAB+X+TAB+S+X+TAB+X+TAB+X+TAB+N+TAB+R+TAB+X+TAB+"\\-"+R+TAB+X;

	private static final Logger LOGGER = Constantes.LOGGER;
	
	@Override
	public boolean recognize(String texto, String[] linhas){
		if(linhas.length < 12){
			LOGGER.debug("GetNet - linhas="+linhas.length);
			return false;
		}
		for (int i = 0; i < linhas.length; i++) {
			if(linhas[i].matches(REGEX)){
				return true;
			}
		}
		LOGGER.debug("GetNet - regex nao encontrado="+REGEX);
		return false;
	
	}
	@Override
	public List<Entity> getRecords(){
		int inicioRegistros = -1;
		String[] linhas = getLinhas();
		String[] headers = null;
		for (int i = 0; i < linhas.length; i++) {
			String s = linhas[i];
			if(s.matches(REGEX)){
				headers = s.split(";");
				for (int j = 0; j < headers.length; j++) {
					// One leading and one trailing double quote are removed, so a cell written
					// "Valor Bruto" with quotes is stored without them.
					if(headers[j].startsWith("\"")){
						headers[j]=headers[j].substring(1);
					}
					if(headers[j].endsWith("\"")){
						headers[j]=headers[j].substring(0, headers[j].length()-1);
					}
				}
				// Data rows are looked for from four lines below the header onward.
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
		// The sale date-time comes from column 3, the credit date from column 4 in dd/MM/yyyy, the
		// card brand from column 1, the card number from column 5 and the authorization from
		// column 6.
		result.set("_pag_hrlancamento", getDateTimeDDMMYYYY_HHMMSS(3, campos, headers));
		result.set("_pag_dtcredito", getDate(4, "dd/MM/yyyy", campos, headers));
		String bandeira = getString(1, campos, headers);
		result.set("_fpg_desc", bandeira);
		result.set("_pag_cartao", getString(5, campos, headers));
		result.set("_pag_autorizacao", getString(6, campos, headers));
		
		
		double v = Util.round2(getDouble(15, campos, headers));
		result.set("_pag_valor", v);
		
		double c = Util.round2(getDouble(16, campos, headers));
		// The commission is the negation of the rounded column-16 value, so -2.50 in the file is
		// stored as 2.50.
		result.set("_pag_comissao", -c);
		return result;
	}
}
