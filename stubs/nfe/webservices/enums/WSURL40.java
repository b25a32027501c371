// Stand-in for the WSURL40 table of the NF-e web-service library (not served by any registry):
// the consumer portal addresses of layout 4.00, the same pages as WSURL.
package nfe.webservices.enums;

public class WSURL40 extends WSURL {

	private WSURL40(UF uf, SERVICO servico, AMBIENTE ambiente) {
		super(uf, servico, ambiente);
	}

	public static WSURL40 fromValues(UF uf, SERVICO servico, MODELO modelo, AMBIENTE ambiente, double versao) {
		return new WSURL40(uf, servico, ambiente);
	}
}
