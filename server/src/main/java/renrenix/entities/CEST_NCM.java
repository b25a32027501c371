/*
 * Links an int cest to an int ncm, which together form the composite key, through two chained
 * setters.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"cest", "ncm"})
public class CEST_NCM extends Entity<CEST_NCM> {

	public CEST_NCM() {
	}

	public CEST_NCM setCEST(int cest) {
		return set("cest", cest);
	}

	public CEST_NCM setNCM(int ncm) {
		return set("ncm", ncm);
	}
}
