/*
 * Maps a row keyed by ver, with chained setters for its description and for the cest_obs column
 * that F.OBS names.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = { "ver" })
public class Versao extends Entity<Versao> {
	public Versao setDesc(String desc) {
		return set(F.DESC, desc);
	}

	public Versao setObs(String obs) {
		return set("cest_obs", obs);
	}

	public static class F {
		public static final String VER = "ver";
		public static final String DESC = "ver_desc";
		public static final String OBS = "cest_obs";
	}
}
