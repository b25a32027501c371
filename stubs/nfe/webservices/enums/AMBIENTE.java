// Stand-in for the AMBIENTE enum of the NF-e web-service library (not served by any registry):
// SEFAZ's environments, with their tpAmb code.
package nfe.webservices.enums;

public enum AMBIENTE {
	Producao("1"), Homologacao("2");

	private final String tpAmb;

	private AMBIENTE(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public String tpAmb() {
		return tpAmb;
	}

	public static AMBIENTE fromValue(String tpAmb) {
		for (AMBIENTE a : values())
			if (a.tpAmb.equals(tpAmb))
				return a;
		throw new IllegalArgumentException("Ambiente inválido: " + tpAmb);
	}
}
