// Stand-in for the CFeUtil of the CF-e-SAT library (not served by any registry): CF-e documents to
// and from the JAXB classes of cfe.schemas, and the text of the CF-e's QR code.
package cfe;

import java.util.Locale;

import cfe.schemas.V0008.CFe;
import nfe.NFeUtil;

public class CFeUtil {

	/** The CF-e (or its cancelling) as the SAT takes it: no XML declaration, no formatting. */
	public static String objetoToXmlString(Object cfe) {
		return NFeUtil.limpa(NFeUtil.objetoToXmlString(cfe));
	}

	public static CFe xmlToCFe(String xml) {
		return NFeUtil.xmlTo(NFeUtil.elemento(xml, "CFe"), CFe.class);
	}

	/** chave|dhEmi (AAAAMMDDHHMMSS)|vCFe|CPF or CNPJ of the consumer|assinaturaQRCODE */
	public static String getQRString(String chave, String dhEmi, double vCFe, String cnpj, String cpf, String assinaturaQRCODE) {
		String consumidor = cnpj != null && !cnpj.isEmpty() ? cnpj : cpf == null ? "" : cpf;
		return chave + "|" + dhEmi + "|" + String.format(Locale.US, "%.2f", vCFe) + "|" + consumidor + "|" + assinaturaQRCODE;
	}
}
