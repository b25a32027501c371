/*
 * Maps a row keyed by the emp and tot columns, with chainable setters that return the same
 * instance and typed getters over the column names held in F; the constructors set the key columns
 * first and then call clearChanged.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","tot"})
public class Totem extends Entity<Totem> {

	public Totem() {
	}

	public Totem(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public Totem(int emp, int tot) {
		setEmp(emp).setTot(tot);
		clearChanged();
	}

	public Totem setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public Totem setTot(int pos) {
		set(F.TOT, pos);
		return this;
	}
	public Totem setAndroidId(String androidId) {
		set(F.ANDROID_ID, androidId);
		return this;
	}
	public Totem setInativo(boolean inativo) {
		set(Totem.F.INATIVO, inativo);
		return this;
	}

	// The description is read from tot_androidid, the same column that setAndroidId writes.
	public String getDesc() {
		return getString(F.ANDROID_ID);
	}

	public static class F {
		public static final String TOT = "tot";
		public static final String ANDROID_ID = "tot_androidid";
		public static final String INATIVO = "tot_inativo";
		public static final String CONFIG = "tot_config";
	}
	public int getTot() {
		return getInt(F.TOT);
	}

	public boolean isInativo() {
		return getBoolean(F.INATIVO);
	}
	public int getEmp() {
		return getInt("emp");
	}
	public Totem setConfig(String config) {
		return setEmptyIsNull(F.CONFIG, config);
	}
	// vd is read and written by its literal column name, not through F, and setVd stores it
	// through set0IsNull.
	public int getVd() {
		return getInt("vd");
	}
	public Totem setVd(int vd) {
		return set0IsNull("vd",vd);
	}

}
