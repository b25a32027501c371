// Stand-in for the NFeCancelamento4 client of the NF-e web-service library (not served by any
// registry): the cancelling event (110111), signed with the thread's certificate and answered by
// the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import nfe.schemas.EventoSuframaVistoriaPLv101.TRetEnvEvento;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class NFeCancelamento4 {

	public static TRetEnvEvento cancela(AMBIENTE amb, UF uf, String cnpj, String chave, String nProt, MODELO mod, String motivo, Observer observer) {
		String pedido = getXml(amb, uf, cnpj, chave, nProt, motivo);
		return Sefaz.resposta(Sefaz.evento(pedido, amb), TRetEnvEvento.class, pedido, observer);
	}

	/** The signed envEvento that cancels the NF-e of that key and authorisation protocol. */
	public static String getXml(AMBIENTE amb, UF uf, String cnpj, String chave, String nProt, String motivo) {
		String detEvento = Sefaz.tag("descEvento", "Cancelamento") + Sefaz.tag("nProt", nProt) + Sefaz.tag("xJust", motivo);
		return Sefaz.pedidoEvento(amb, "" + uf.getCUF(), cnpj, chave, "110111", detEvento);
	}
}
