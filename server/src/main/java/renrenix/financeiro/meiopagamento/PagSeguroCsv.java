/*
 * Reads the semicolon-separated PagSeguro export with the same column layout and mapping as the
 * tab version, turning each credit row into a VendaPagamento and naming the format PagSeguro
 * through getNome. recognize checks only the first line, and getRecords treats that line as the
 * header for every later row.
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

public class PagSeguroCsv extends ParserMeioPagamento {
	public static final String REGEX = "^.*Transacao_ID;Cliente_Nome;Cliente_Email;Debito_Credito;Tipo_Transacao;Status;Tipo_Pagamento;Valor_Bruto;Valor_Desconto;Valor_Taxa;Valor_Liquido;Transportadora;Num_Envio;Data_Transacao;Data_Compensacao;Ref_Transacao;Parcelas;Codigo_Usuario;Codigo_Venda;Serial_Leitor;Recebimentos;Recebidos;Valor_Recebido;Valor_Tarifa_Intermediacao;Valor_Taxa_Intermediacao;Valor_Taxa_Parcelamento;Valor_Tarifa_Boleto;Bandeira_Cartao_Credito.*";

	@SuppressWarnings("unused")
	private static final Logger LOGGER = Constantes.LOGGER;

	@Override
	public boolean recognize(String texto, String[] linhas) {
		if (linhas.length < 1) {
			return false;
		}

		if (linhas[0].matches(REGEX)) {
			return true;
		}

		return false;
	}

	@Override
	public List<Entity> getRecords() {
		List<Entity> result = new ArrayList<>();
		String[] headers = getLinhas()[0].split(";");
		for (int i = 1; i < getLinhas().length; ++i) {
			final String l = " " + getLinhas()[i];
			
			try {
				VendaPagamento vp = getVendaPagamento(l, headers);
				
				if (vp != null) {
					// _ordem records i, so the first data row is 1 and skipped debit rows leave
					// gaps in the sequence.
					vp.set("_ordem", i);
					result.add(vp);
				}
			} catch (Exception e) {
				throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
			}
		}
		
		return result;
	}

	private static VendaPagamento getVendaPagamento(String l, String[] headers) {
		VendaPagamento result = new VendaPagamento();
		
		// String.split drops trailing empty strings, so a row whose last columns are blank yields
		// fewer fields than headers.
		final String[] campos = l.split(";");
		if (getString(3, campos, headers).startsWith("D")) { // Ignorar transacoes de debito
			return null;
		}
		
		// Column 13 (Data_Transacao) supplies the launch timestamp and column 14
		// (Data_Compensacao) the credit date.
		result.set("_pag_hrlancamento", getDateTimeDDMMYYYY_HHMMSS(13, campos, headers));
		
		Date d = getDate(14, campos, headers);
		result.set("_pag_dtcredito", d);
		
		// When column 27 (Bandeira_Cartao_Credito) is empty, column 6 (Tipo_Pagamento) describes
		// the payment instead.
		String bandeira = getString(27, campos, headers); // PEGA BANDEIRA
		if (bandeira.isEmpty()) {
			bandeira = getString(6, campos, headers); // SENAO USA O METODO DE PAGTO
		}
		result.set("_fpg_desc", Str.noAccent(bandeira).trim());
		
		result.set("_pag_cartao", getString(18, campos, headers));
		result.set("_pag_autorizacao", getString(0, campos, headers));
		
		// Column 7 (Valor_Bruto) becomes the value and column 9 (Valor_Taxa) the commission, each
		// rounded to two decimals.
		final double vv = Util.round2(getDouble(7, campos, headers));
		final double vt = Util.round2(getDouble(9, campos, headers));
		
		result.set("_pag_valor", vv);
		result.set("_pag_comissao", vt);
		
		return result;
	}

	@Override
	public String getNome() {
		return "PagSeguro";
	}
}
