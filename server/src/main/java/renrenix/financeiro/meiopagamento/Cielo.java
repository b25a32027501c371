/*
 * Reads a semicolon-separated Cielo sales export into VendaPagamento entities. getRecords finds
 * the header line, strips quotes from its cells and passes them to posicoes.ajeita, which moves
 * each column index to where its header was found. getVendaPagamento then reads every later line
 * using those indices. Since posicoes is an instance field, the header scan must run before any
 * row is parsed.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.entities.VendaPagamento;

import java.util.ArrayList;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Cielo extends ParserMeioPagamento {

	/**
	 * Column indices with default positions; ajeita overrides only those whose header is found,
	 * and the rest keep their defaults.
	 */
	public static class POSICAO {

		public int DATA_VENDA 	= 0;
		public int BANDEIRA 	= 3;
		public int FORMA		= 4;
		public int VALOR 		= 6;
		public int DATA_CREDITO = 9;
		public int LIQUIDO 		= 10;
		public int AUTORIZACAO 	= 13;
		public int NSU 			= 14;
		public int CARTAO 		= 15;

		
		/**
		 * Each header is tested in order and sets at most one index; if two headers match the same
		 * pattern, the later column wins.
		 */
		public void ajeita(String[] headers) {
			for (int i=0; i<headers.length; i++) {
				String h = headers[i];
				if (h.matches("Data da venda.*"))
					DATA_VENDA = i;
				else if (h.matches("Bandeira.*"))
					BANDEIRA = i;
				else if (h.matches("Forma de pagamento.*"))
					FORMA = i;
				else if (h.matches("Valor da venda.*"))
					VALOR = i;
				else if (h.matches("Valor l.quido da venda.*"))
					LIQUIDO = i;
				else if (h.matches("Previs.o de pagamento.*"))
					DATA_CREDITO = i;
				else if (h.matches("C.digo de autoriza..o.*"))
					AUTORIZACAO = i;
				else if (h.matches("NSU.*"))
					NSU = i;
				else if (h.matches("N.mero do cart.o.*")) 
					CARTAO = i;
			}
		}
	}
	
	public final static String REGEX_CABECALHO = "^Data da venda.*;Bandeira;Forma de pagamento.*;Valor da venda;.*;Previs.o de pagamento;Valor l.quido da venda.*;C.digo de autoriza..o;NSU;N.mero do cart.o.*"; 

	public boolean recognize(final String texto, final String[] linhas) {
		// At least eight lines are required, in addition to finding the header.
		if (linhas.length<8)
			return false;
		
		for (String s: linhas)
			if (s.matches(REGEX_CABECALHO))
				return true;
		return false;
	}

	public List<Entity> getRecords() {
		int inicioRegistros = -1;
		String[] linhas = getLinhas();

		String s;
		int i;
		String[] headers = null;
		for (i=0; i<linhas.length; i++) {
			s = linhas[i];
			if (s.matches(REGEX_CABECALHO)) {
				headers = s.split(";");
				for (int j=0; j<headers.length; j++) {
					// Quotes are removed so that ajeita's anchored patterns, such as "Data da
					// venda.*", can match quoted cells.
					if (headers[j].startsWith("\""))
						headers[j] = headers[j].substring(1);
					if (headers[j].endsWith("\""))
						headers[j] = headers[j].substring(0, headers[j].length()-1);
				}
				posicoes.ajeita(headers);
				inicioRegistros = i+1;
				break;
			}
		}
		List<Entity> result = new ArrayList<Entity>();
		// Every line after the header is parsed with no blank-line skip, so any line that fails
		// aborts the import with its 1-based number.
		for (i=inicioRegistros; i<linhas.length; i++) {
			s = linhas[i];
			try {
				VendaPagamento vp = getVendaPagamento(s, headers);
				vp.set("_ordem", i);
				result.add(vp);
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Shared between getRecords, which adjusts it from the header, and getVendaPagamento, which
	 * reads it per row.
	 */
	private POSICAO posicoes = new POSICAO();
	private VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		String[] campos = l.split(";");
		// The sale timestamp comes from column 0 and includes date and time.
		result.set("_pag_hrlancamento", getDate(0, "dd/MM/yyyy HH:mm", campos, headers));

		String bandeira = getString(posicoes.BANDEIRA, campos, headers);

		// Usa apenas a primeira palavra da forma de pagamento
		String tipo = getString(posicoes.FORMA, campos, headers);
		// For example, "Crédito à vista" becomes "Crédito", and the description is the brand, a
		// space and that word.
		if (tipo.contains(" "))
			tipo = tipo.substring(0, tipo.indexOf(' '));
		result.set("_fpg_desc", bandeira+" "+tipo);
		result.set("_pag_cartao", getString(posicoes.CARTAO, campos, headers));
		result.set("_pag_autorizacao", getString(posicoes.AUTORIZACAO, campos, headers));

		double v = Util.round2(getDouble(posicoes.VALOR, campos, headers));
		result.set("_pag_valor", v);

		// Comissão é a diferença entre o valor bruto e o líquido, quando houver líquido
		double liquido = Util.round2(getDouble(posicoes.LIQUIDO, campos, headers));
		// A zero net leaves the commission unset; otherwise gross 100.00 and net 96.80 give 3.20.
		if (liquido!=0) {
			double vComissao = Util.round2(v-liquido);
			result.set("_pag_comissao", vComissao);
		}

		// The credit date is read as date only, without time.
		result.set("_pag_dtcredito", getDate(posicoes.DATA_CREDITO, "dd/MM/yyyy", campos, headers));
		return result;
	}

	@Override
	public String getNome() {
		return "Cielo";
	}

}
