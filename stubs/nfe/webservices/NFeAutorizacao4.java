// Stand-in for the NFeAutorizacao4 client of the NF-e web-service library (not served by any
// registry): authorisation and consultation of layout 4.00, answered by the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import nfe.NFeXML;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetConsSitNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class NFeAutorizacao4 {

	/** Sends a signed enviNFe 4.00. */
	public static TRetEnviNFe transmite(AMBIENTE amb, UF uf, MODELO mod, String xml, Observer observer) {
		return Sefaz.resposta(Sefaz.autoriza(xml, amb, uf, "4.00"), TRetEnviNFe.class, xml, observer);
	}

	public static TRetConsSitNFe consultaProtocolo(AMBIENTE amb, UF uf, MODELO mod, String chave, Observer observer) {
		return Sefaz.resposta(Sefaz.consulta(amb, uf, chave, "4.00"), TRetConsSitNFe.class, NFeXML.consSitNFe(amb.tpAmb(), chave), observer);
	}
}
