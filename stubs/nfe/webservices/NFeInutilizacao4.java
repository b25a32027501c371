// Stand-in for the NFeInutilizacao4 client of the NF-e web-service library (not served by any
// registry): the voiding of a range of numbers, layout 4.00, signed with the thread's certificate
// and answered by the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import nfe.schemas.inut.TRetInutNFe;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class NFeInutilizacao4 {

	public static TRetInutNFe inutiliza(AMBIENTE amb, UF uf, String cnpj, String ano, int serie, int nnf0, int nnf1, MODELO mod, Observer observer) {
		String pedido = getXml(amb, uf, cnpj, ano, serie, nnf0, nnf1, mod);
		return Sefaz.resposta(Sefaz.inutiliza(pedido, amb, uf, "4.00"), TRetInutNFe.class, pedido, observer);
	}

	/** The signed inutNFe of the numbers nnf0 to nnf1 of the series, in the year (two digits). */
	public static String getXml(AMBIENTE amb, UF uf, String cnpj, String ano, int serie, int nnf0, int nnf1, MODELO mod) {
		return Sefaz.pedidoInutilizacao("4.00", amb, uf, cnpj, ano, serie, nnf0, nnf1, mod.mod());
	}
}
