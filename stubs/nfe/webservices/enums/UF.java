// Stand-in for the UF enum of the NF-e web-service library (not served by any registry):
// the Brazilian states with their IBGE codes.
package nfe.webservices.enums;

public enum UF {
	RO(11), AC(12), AM(13), RR(14), PA(15), AP(16), TO(17), MA(21), PI(22), CE(23), RN(24), PB(25), PE(26), AL(27), SE(28), BA(29),
	MG(31), ES(32), RJ(33), SP(35), PR(41), SC(42), RS(43), MS(50), MT(51), GO(52), DF(53);

	private final int cUF;

	private UF(int cUF) {
		this.cUF = cUF;
	}

	public int getCUF() {
		return cUF;
	}

	// Ceará's card payments go through its VFP-e validator, which needs the card data and the NSU
	public boolean exigeCard() {
		return this == CE;
	}

	public boolean exigeNSU() {
		return this == CE;
	}

	public static UF fromCUF(int cUF) {
		for (UF uf : values())
			if (uf.cUF == cUF)
				return uf;
		return null;
	}
}
