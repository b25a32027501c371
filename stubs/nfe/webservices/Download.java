// Stand-in for the Download client of the NF-e web-service library (not served by any registry):
// DF-e distribution (the documents addressed to a CNPJ, by NSU or by access key, gzipped in
// Base64), the recipient's ciência da operação (event 210210, signed with the thread's
// certificate) and the NF-e download, answered by the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import nfe.NFeUtil;
import nfe.schemas.dist.RetDistDFeInt;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class Download {

	/** The documents of the CNPJ after the NSU ultNsu, or, with a key, that NF-e. */
	public static RetDistDFeInt consultaDocumentosDisponiveis(AMBIENTE amb, UF uf, String cnpj, String ultNsu, String chave, Observer observer) {
		String pedido = "<distDFeInt versao=\"1.01\" xmlns=\"" + NFeUtil.NS + "\">" + Sefaz.tag("tpAmb", amb.tpAmb()) + Sefaz.tag("CNPJ", cnpj) + "</distDFeInt>";
		return Sefaz.resposta(Sefaz.distribuicao(amb, cnpj, ultNsu, chave), RetDistDFeInt.class, pedido, observer);
	}

	/** The retEnvEvento (text) of the recipient's ciência da operação. */
	public static String darCiencia(AMBIENTE amb, UF uf, String cnpj, String chave, Observer observer) {
		String pedido = Sefaz.pedidoEvento(amb, "91", cnpj, chave, "210210", Sefaz.tag("descEvento", "Ciencia da Operacao"));
		return texto(Sefaz.evento(pedido, amb), pedido, observer);
	}

	/** The nfeProc of the key as DF-e distribution gives it, or the retDistDFeInt (text) that refuses it. */
	public static String downloadViaDistribuicao(AMBIENTE amb, UF uf, String cnpj, String chave, Observer observer) {
		return texto(Sefaz.downloadViaDistribuicao(amb, cnpj, chave), chave, observer);
	}

	/** The retDownloadNFe (text) of the key, with the nfeProc when it is given. */
	public static String download(AMBIENTE amb, UF uf, String cnpj, String chave, Observer observer) {
		return texto(Sefaz.download(amb, cnpj, chave), chave, observer);
	}

	private static String texto(String resposta, String pedido, Observer observer) {
		if (observer != null) {
			observer.take(pedido);
			observer.take(resposta);
		}
		return resposta;
	}
}
