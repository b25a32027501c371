// Stand-in for the NFeInutilizacao client of the NF-e web-service library (not served by any
// registry): the voiding of a range of numbers, layout 3.10, signed with the thread's certificate
// and answered by the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import nfe.schemas.inut.TRetInutNFe;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class NFeInutilizacao {

	public static TRetInutNFe inutiliza(AMBIENTE amb, UF uf, String cnpj, String ano, int serie, int nnf0, int nnf1, MODELO mod, Observer observer) {
		String pedido = Sefaz.pedidoInutilizacao("3.10", amb, uf, cnpj, ano, serie, nnf0, nnf1, mod.mod());
		return Sefaz.resposta(Sefaz.inutiliza(pedido, amb, uf, "3.10"), TRetInutNFe.class, pedido, observer);
	}
}
