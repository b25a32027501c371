// Stand-in for the OutroDocumentoFiscal of the NF-e library (not served by any registry): a fiscal
// document that is not an NF-e (an event, a CT-e ...), read as its type, access key, issuer and date.
package nfe;

import org.w3c.dom.Element;

public class OutroDocumentoFiscal {
	final String tipo;
	final String chave;
	final String cnpj;
	final String razao;
	final String dh;

	OutroDocumentoFiscal(Element raiz) {
		// a cancellation is filed as "canc...", the other documents by their root element
		tipo = "110111".equals(NFeUtil.texto(raiz, "tpEvento")) ? "cancNFe" : raiz.getLocalName();
		String ch = NFeUtil.texto(raiz, "chNFe");
		chave = ch != null ? ch : NFeUtil.texto(raiz, "chCTe");
		cnpj = NFeUtil.texto(raiz, "CNPJ");
		razao = NFeUtil.texto(raiz, "xNome");
		String d = NFeUtil.texto(raiz, "dhEmi");
		dh = d != null ? d : NFeUtil.texto(raiz, "dhEvento");
	}

	public String getCNPJ() {
		return cnpj;
	}

	public String getRazao() {
		return razao;
	}
}
