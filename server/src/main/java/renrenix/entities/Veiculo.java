/*
 * Maps a vehicle row keyed by emp and vcl; only emp has a setter here, and F names vcl and its
 * description column.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","vcl"})
public class Veiculo extends Entity<Veiculo> {
	public Veiculo setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public static class F {
		public static final String VCL = "vcl";
		public static final String DESC = "vcl_desc";
	}
}
