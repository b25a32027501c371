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

public class PagSeguro extends ParserMeioPagamento {
	/**
	 * Needs all 28 column names in this order, joined by tabs; any text may precede the first name
	 * or follow the last.
	 */
	public static final String REGEX = "^.*Transacao_ID\tCliente_Nome\tCliente_Email\tDebito_Credito\tTipo_Transacao\tStatus\tTipo_Pagamento\tValor_Bruto\tValor_Desconto\tValor_Taxa\tValor_Liquido\tTransportadora\tNum_Envio\tData_Transacao\tData_Compensacao\tRef_Transacao\tParcelas\tCodigo_Usuario\tCodigo_Venda\tSerial_Leitor\tRecebimentos\tRecebidos\tValor_Recebido\tValor_Tarifa_Intermediacao\tValor_Taxa_Intermediacao\tValor_Taxa_Parcelamento\tValor_Tarifa_Boleto\tBandeira_Cartao_Credito.*";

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
		String[] headers = getLinhas()[0].split("\t");
		for (int i = 1; i < getLinhas().length; ++i) {
			final String l = " " + getLinhas()[i];
			
			try {
				VendaPagamento vp = getVendaPagamento(l, headers);
				
				if (vp != null) {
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
		
		final String[] campos = l.split("\t");
		// Column 3 is Debito_Credito in the header; rows starting with D return null and
		// getRecords leaves them out, while _ordem on the kept rows still holds their original
		// index.
		if (getString(3, campos, headers).startsWith("D")) { // Ignorar transacoes de debito
			return null;
		}
		
		result.set("_pag_hrlancamento", getDateTimeDDMMYYYY_HHMMSS(13, campos, headers));
		
		Date d = getDate(14, campos, headers);
		result.set("_pag_dtcredito", d);
		
		String desc = getString(27, campos, headers); // PEGA BANDEIRA
		if (desc.isEmpty()) {
			desc = getString(6, campos, headers); // SENAO USA O METODO DE PAGTO
		}
		result.set("_fpg_desc", Str.noAccent(desc).trim());
		
		result.set("_pag_cartao", getString(18, campos, headers));
		result.set("_pag_autorizacao", getString(0, campos, headers));
		
		final double vv = Util.round2(getDouble(7, campos, headers));
		final double vt = Util.round2(getDouble(9, campos, headers));
		
		result.set("_pag_valor", vv);
		result.set("_pag_comissao", vt);
		
		return result;
	}
}
