/*
 * Maps a row whose single key, cest, is marked autoIncrement, so the constructor sets nothing.
 * Callers fill codigo, the descriptions and obs through chained setters.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(autoIncrement = true, columns = "cest")
public class CEST extends Entity<CEST> {
	public static class F {
		public static final String CEST = "cest";
		public static final String CODIGO = "cest_codigo";
		public static final String DESC = "cest_desc";
		public static final String DESC_OFICIAL = "cest_descoficial";
		public static final String OBS = "cest_obs";
	}

	public CEST() {
	}

	public CEST setCodigo(String cest) {
		return set(F.CODIGO, cest);
	}

	public CEST setDesc(String desc) {
		return set(F.DESC, desc);
	}

	public CEST setDescOficial(String desc) {
		return set(F.DESC_OFICIAL, desc);
	}

	public CEST setObs(String obs) {
		return set(F.OBS, obs);
	}

	public String getObs() {
		return getString(F.OBS);
	}

	public int getCEST() {
		return getInt(F.CEST);
	}

	public int getVer() {
		return getInt("ver");
	}

	public String getCodigo(){
		return getString(F.CODIGO);
	}

	/**
	 * Returns the first two characters of codigo. A shorter codigo makes substring throw, and a
	 * null one throws on the call.
	 */
	public String get2(){
		return getCodigo().substring(0,2);
	}

	/**
	 * Returns the first five characters of codigo, or an empty string when it is shorter: 1234567
	 * gives 12345, and 123 gives an empty string.
	 */
	public String get5(){
		String result =getCodigo();
		if(result.length()<5)return"";
		return result.substring(0,5);
	}
}
