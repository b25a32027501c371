// Stand-in for the MODELO enum of the NF-e web-service library (not served by any registry):
// the fiscal document models, with their mod code.
package nfe.webservices.enums;

public enum MODELO {
	NFe("55"), NFCe("65"), CFe("59");

	private final String mod;

	private MODELO(String mod) {
		this.mod = mod;
	}

	public String mod() {
		return mod;
	}
}
