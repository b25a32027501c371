// Stand-in for the NFeXML of the NF-e library (not served by any registry): the request messages
// of SEFAZ's web services, as an integrator relays them (SOAP 1.2 envelope, consSitNFe).
package nfe;

public class NFeXML {

	/** The SOAP 1.2 envelope of a request to the web service servico, with its header. */
	public static String soap(String servico, String dados, String versaoDados, String cUF) {
		String ns = "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico;
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Header><nfeCabecMsg xmlns=\"" + ns + "\"><cUF>" + cUF + "</cUF><versaoDados>" + versaoDados + "</versaoDados></nfeCabecMsg></soap12:Header>"
				+ "<soap12:Body><nfeDadosMsg xmlns=\"" + ns + "\">" + dados.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</nfeDadosMsg></soap12:Body>"
				+ "</soap12:Envelope>";
	}

	/** The consultation of an NF-e's situation by its access key. */
	public static String consSitNFe(String tpAmb, String chNFe) {
		return "<consSitNFe versao=\"4.00\" xmlns=\"" + NFeUtil.NS + "\"><tpAmb>" + tpAmb + "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + chNFe + "</chNFe></consSitNFe>";
	}
}
