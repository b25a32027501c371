/*
 * Wraps a row keyed by the cep string alone, with getters for its uf, cidade and bairro columns.
 * logradouro and tipo have column names in F but no accessors here.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = "cep")
public class CEP extends Entity<CEP> {
	public static class F {
		public static final String BAIRRO = "cep_bairro";
		public static final String CEP = "cep";
		public static final String CIDADE = "cep_cidade";
		public static final String LOGRADOURO = "cep_logradouro";
		public static final String TIPO = "cep_tipologradouro";
		public static final String UF = "cep_uf";
	}

	public CEP() {
	}

	/**
	 * The key is written through setEmptyIsNull before clearChanged runs.
	 */
	public CEP(String cep) {
		setEmptyIsNull(F.CEP,cep);
		clearChanged();
	}

	public String getCEP() {
		return getString(F.CEP);
	}

	public String getUF() {
		return getString(F.UF);
	}

	public String getCidade() {
		return getString(F.CIDADE);
	}

	public String getBairro() {
		return getString(F.BAIRRO);
	}

}
