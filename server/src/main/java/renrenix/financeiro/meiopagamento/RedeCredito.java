/*
 * Recognizes a tab-separated Rede credit-card sales summary and turns it into VendaPagamento
 * records. recognize checks the title on the first line, then the accepted-sales marker and the
 * column header row below it. getRecords scans the top of the file for the card brand and the
 * credit date and finds the header row. It then passes every later line through getVendaPagamento
 * and getHora.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.entities.VendaPagamento;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.util.Datetime;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class RedeCredito extends ParserMeioPagamento {
	/**
	 * Each "." in these patterns stands for any one character, such as an accented letter, and
	 * matches() must cover the whole line.
	 */
	public static final String REGEX0 = "^.*resumo de vendas - cart.es de cr.dito.*";
	public static final String REGEX1 = "^.*comprovantes de vendas aceitos.*";
	public static final String REGEX2 = "^.*TID.*n. do comprovante de venda.*NSU.*n. cart.o.*";
	@Override
	public boolean recognize(String texto, String[] linhas) {
		if( linhas.length < 9 )
			return false;
		if( ! linhas[0].matches(REGEX0) )
			return false;
		for( int i=1 ; i<linhas.length && i<30 ; i++ ) {
			if( linhas[i].matches(REGEX1) ) {
				return i<linhas.length-2 && linhas[i+1].matches(REGEX2);
			}
		}
		return false;
	}
	@Override
	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<>();
		String[] linhas = getLinhas();
		int inicio = 0;
		String bandeira = null;
		Date dDeposito = null;
		for(int i=2 ; i<linhas.length && i<30 ; i++) {
			String l = linhas[i];
			if( l.startsWith("Bandeira") ) {
				bandeira = linhas[i+1].replace('\t', ' ').trim();
			}
			if( l.startsWith("vencimentos") ) {
				// The date sits two lines below the "vencimentos" label. Only a line that starts
				// with dd/mm/yyyy is parsed, and the error reports i+3, the 1-based number of that
				// line.
				String sVencimentos = linhas[i+2];
				if( sVencimentos.matches("\\d\\d/\\d\\d/\\d\\d\\d\\d.*") ) {
					try {
						dDeposito = Datetime.toDate_DD_MM_YYYY(sVencimentos.substring(0, 10));
					} catch (Exception e) {
						throw new ToInterfaceException("Erro na linha " + (i + 3) + " esperada data no formato dd/mm/yyyy");
					}
				}
			}
			if( l.matches(REGEX2) ){
				if( i<linhas.length-2 ) {
					// Data starts two lines below the header row. When too few lines follow,
					// inicio stays 0 and an empty list is returned.
					inicio = i+2;
				}					
				break;
			}
		}
		if( inicio == 0 ) 
			return result;
		// Fixed names, not read from the file, passed with each column index to the inherited
		// getters.
		String[] headers = new String[] {"TID","nº do comprovante de venda (NSU)","nº cartão(últimos 4 dig.)","país de origem","data da venda","hora","valor bruto","qtde de parcelas","nº estabelec.","tipo de captura","venda cancelada"};	
		for(int i = inicio; i < linhas.length; i++) {
			String l = getLinhas()[i];
			try {
				VendaPagamento vp = getVendaPagamento(l, headers, bandeira, dDeposito);
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers, String bandeira, Date dDeposito) throws ParseException {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");
		result.set("_pag_dtcredito", dDeposito);
		// Columns used: 0 authorization, 1 card, 3 and 4 date and time, 5 gross value rounded to
		// two decimals. Every record shares the file's brand and credit date.
		result.set("_pag_hrlancamento", getHora(campos, headers));
		result.set("_fpg_desc", bandeira + " Crédito");
		result.set("_pag_cartao", getString(1, campos, headers));
		result.set("_pag_autorizacao", getString(0, campos, headers));
		double v = Util.round2(getDouble(5, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}
	
	private static Date getHora(String[] campos, String[] headers) throws ParseException {
		// hora no formato 12h30min45s
		String h = campos[4].replace('h', ':').replaceAll("min",":").replaceAll("s","");
		// 'h' becomes ':', "min" becomes ':' and every 's' is removed, so 12h30min45s turns into
		// 12:30:45 before it is joined to the dd/mm/yyyy date column for one combined parse.
		Date d = Datetime.toDate_DD_MM_YYYY_HH_MM_SS(campos[3] + " " + h);
		return d;
	}
}
