/*
 * Maps a state row keyed by the uf column, with getters for the sigla and inf_cpl columns named in
 * F.
 */
package renrenix.entities;

import telnovo.db2.Entity;

public class UF extends Entity<UF>{

	/**
	 * The key is set from a String here, while getUF reads the same column back with getInt.
	 */
	public UF(String uf) {
		set(F.UF, uf).clearChanged();
	}

	public UF() {
	}

	public int getUF() {
		return getInt(F.UF);
	}
	public String getSigla() {
		return getString(F.SIGLA);
	}
	public String getInfCpl() {
		return getString(F.INF_CPL);
	}

	public static class F {
		public static final String UF = "uf";
		public static final String SIGLA = "uf_sigla";
		public static final String INF_CPL = "uf_infcpl";
		public static final String TIMEZONE = "uf_timezone";
	}
}
