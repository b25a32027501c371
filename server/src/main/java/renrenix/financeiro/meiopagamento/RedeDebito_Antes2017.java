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

public class RedeDebito_Antes2017 extends ParserMeioPagamento {
	@Override
	public String getNome() {
		// Shares its name with the current debit parser.
		return "RedeDebito";
	}
	public static final String REGEX0 = "^.*Resumo de Vendas - Cart.es de D.bito.*";
	public static final String REGEX1 = "^.*Comprovantes de Vendas Aceitos.*";
	public static final String REGEX2 = "^.*TID.*N. do Comprovante.*Venda.*NSU.*N. Cart.o.*.ltimos 4 dig.*Data da Venda.*Hora.*Valor Bruto.*N. Estabelec.*Venda Cancelada.*";
	@Override
	public boolean recognize(String texto, String[] linhas) {
		if( linhas.length < 9 )
			return false;
		if( ! linhas[0].matches(REGEX0) )
			return false;
		for( int i=1 ; i<linhas.length && i<15 ; i++ ) {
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
		for(int i=2 ; i<linhas.length && i<20 ; i++) {
			String l = linhas[i];
			if( l.startsWith("Bandeira") ) {
				// The brand is the text between "Bandeira" and "Valor Descontado" on the same
				// line.
				bandeira = l.substring("Bandeira".length(),l.indexOf("Valor Descontado")).replace('\t', ' ').trim();
			}
			if( l.matches(REGEX1) ) {
				if( i<linhas.length-2 && linhas[i+1].matches(REGEX2) )
					inicio = i+2;
				break;
			}
		}
		if( inicio == 0 ) 
			return result;
		// Header names are taken from the row just above the data.
		String[] headers = linhas[inicio-1].split("\t");	
		for(int i = inicio; i < getLinhas().length; i++) {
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
		// Columns used: 2 card, 3 and 4 date and time, 5 gross value rounded to two decimals.
		result.set("_pag_hrlancamento", getHora(campos, headers));
		result.set("_fpg_desc", bandeira + " Débito");
		result.set("_pag_cartao", getString(2, campos, headers));
		double v = Util.round2(getDouble(5, campos, headers));
		result.set("_pag_valor", v);
		return result;
	}
	
	private static Date getHora(String[] campos, String[] headers) throws ParseException {
		// hora no formato 12h30min45s
		String h = campos[4].replace('h', ':').replaceAll("min",":").replaceAll("s","");
		Date d = Datetime.toDate_DD_MM_YYYY_HH_MM_SS(campos[3] + " " + h);
		return d;
	}
}
