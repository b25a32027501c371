/*
 * Gives read-only access to the name, timezone, DDD and uf columns of a Municipio row; the class
 * has no @PK annotation. getUfCodigo and getUF both read "uf", and getUfSigla and getUFSigla both
 * read "uf_sigla", so each pair returns the same value.
 */
package renrenix.entities;

import telnovo.db2.Entity;

public class Municipio extends Entity<Municipio> {
	public static class F {
		public static final String MUN = "mun";
		public static final String NOME = "mun_nome";
		public static final String TIMEZONE = "mun_timezone";
		public static final String DDD = "mun_ddd";
	}

	public int getMun() {
		return getInt(F.MUN);
	}
	public String getNome() {
		return getString(F.NOME);
	}
	public int getUfCodigo() {
		return getInt("uf");
	}
	public String getUfSigla() {
		return getString("uf_sigla");
	}
	public String getTimezone() {
		return getString(F.TIMEZONE);
	}
	public String getDDD() {
		return getString(F.DDD);
	}
	
	public String getUFSigla() {
		return getString("uf_sigla");
	}
	public int getUF() {
		return getInt("uf");
	}
}
