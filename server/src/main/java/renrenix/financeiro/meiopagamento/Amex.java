/*
 * Parses an Amex report into VendaPagamento entities, after recognize has found the header regex
 * within the first 30 lines. getRecords takes the lines from getLinhas, skips past the header and
 * reads fixed seven-line blocks. From each block it passes lines at set offsets to
 * getVendaPagamento, which builds one entity.
 */
package renrenix.financeiro.meiopagamento;

import renrenix.Constantes;
import renrenix.entities.VendaPagamento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

/**
 * Reads a report where each sale spans seven consecutive lines after the header.
 */
public class Amex extends ParserMeioPagamento {

	private final static Logger LOGGER = Constantes.LOGGER;

	public final static String REGEX = "Data Receb.*Data da venda.*N. da transa..o.*N. do cart.o.*Qtde total de parcelas.*Valor total bruto.*EC Submiss.o.*"; 

	public boolean recognize(final String texto, String[] linhas) {
		if (linhas.length<1)
			return false;
		// The header is searched for only within the first 30 lines.
		for (int i=0; i<linhas.length && i<30; i++)
			if (linhas[i].matches(REGEX))
				return true;
		return false;
	}

	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<Entity>();
		String[] linhas = getLinhas();
		
		linhas[0].split("\t");

		int ordem = 1;
		int i=0;
		
		for (; i<linhas.length && i<30; i++)
			if (linhas[i].matches(REGEX)) {
				i++;
				break;
			}
			
		// Cada registro ocupa 7 linhas
		while (i<linhas.length-6) {
			try {
				String dtVenda = linhas[i+1];
				String transacao = linhas[i+2];
				String cartao = linhas[i+3];
				String valor = linhas[i+5];

				VendaPagamento vp = getVendaPagamento(dtVenda, transacao, cartao, valor);
				// _ordem counts parsed blocks from 1, not file lines.
				vp.set("_ordem", ordem++);
				result.add(vp);
			    i += 7;
			} catch (Exception e) {
				// The error points to the 1-based start of the block.
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage());
			}
		}
		return result;
	}
	
	private VendaPagamento getVendaPagamento(String dtVenda, String transacao, String cartao, String valor) {
		VendaPagamento result = new VendaPagamento();
	
		try {	
			// The date must start in dd/MM/yyyy form; SimpleDateFormat.parse ignores any trailing
			// text, such as a time.
			result.set("_pag_hrlancamento", new SimpleDateFormat("dd/MM/yyyy").parse(dtVenda));
		} catch (Exception e) {
			throw new ToInterfaceException("Coluna 'Data da venda' com valor de data inválido: '"+dtVenda+"'. Formato é DD/MM/YYYY");
		}
		result.set("_fpg_desc", "Amex");
		result.set("_pag_cartao", cartao);
		double v = Util.round2(Str.strToDouble(valor));
		result.set("_pag_valor", v);
		return result;
	}

}
