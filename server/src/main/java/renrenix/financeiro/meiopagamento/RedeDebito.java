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

public class RedeDebito extends ParserMeioPagamento {
	public static final String REGEX0 = "^.*resumo de vendas - cart.es de d.bito.*";
	public static final String REGEX1 = "^.*comprovantes de vendas aceitos.*";
	public static final String REGEX2 = "^.*TID.*n. do comprovante.*";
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
		for(int i=2 ; i<linhas.length && i<30 ; i++) {
			String l = linhas[i];
			// The label is lowercase here, and the brand is on the next line.
			if( l.startsWith("bandeira") ) {
				bandeira = linhas[i+1].replace('\t', ' ').trim();
			}
			if( l.matches(REGEX2) ){
				if( i<linhas.length-2 ) {
					// Data starts three lines below the header row, so the two lines in between
					// are skipped. Any failure later on aborts with the 1-based line number.
					inicio = i+3;
				}					
				break;
			}
		}
		if( inicio == 0 ) 
			return result;
		// Fixed names, without the country, installment and capture columns of the credit layout.
		String[] headers = new String[] {"TID","nº do comprovante de venda (NSU)","nº cartão(últimos 4 dig.)","data da venda","hora","valor bruto","nº estabelec.","venda cancelada"};	
		for(int i = inicio; i < linhas.length; i++) {
			String l = getLinhas()[i];
			try {
				VendaPagamento vp = getVendaPagamento(l, headers, bandeira);
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		return result;
	}
	
	private static VendaPagamento getVendaPagamento(String l, String[] headers, String bandeira) throws ParseException {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split("\t");
		Date hrLancamento = getHora(campos, headers);
		result.set("_pag_hrlancamento", hrLancamento);
		// credito no dia seguinte, adiado para segunda se cair no fim de semana
		Date dDeposito = Datetime.trunc(Datetime.sumDays(hrLancamento, 1));
		switch(Datetime.dayOfWeek(dDeposito)) {
		case 1: dDeposito = Datetime.sumDays(dDeposito, 1); break;
		case 7: dDeposito = Datetime.sumDays(dDeposito, 2); break;
		}
		result.set("_pag_dtcredito", dDeposito);

		result.set("_fpg_desc", bandeira + " Débito");
		// Column 0 is authorization, 1 is card and 4 is gross value rounded to two decimals.
		// getHora reads columns 2 and 3.
		result.set("_pag_cartao", getString(1, campos, headers));
		result.set("_pag_autorizacao", getString(0, campos, headers));
		double v = Util.round2(getDouble(4, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}
	
	private static Date getHora(String[] campos, String[] headers) throws ParseException {
		// hora no formato 12h30min45s
		String h = campos[3].replace('h', ':').replaceAll("min",":").replaceAll("s","");
		Date d = Datetime.toDate_DD_MM_YYYY_HH_MM_SS(campos[2] + " " + h);
		return d;
	}
}
