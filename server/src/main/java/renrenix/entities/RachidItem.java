/*
 * Maps one item of a bill-splitting record, keyed by the parent rch plus its own rit. Each item
 * has a description limited to 100 characters, a date and a value. The key constructor sets both
 * parts of the key and then resets the change state, and the setters chain.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Two-part key, so rit only has to be distinct within one rch.
 */
@PK(columns = { "rch", RachidItem.F.RIT })
public class RachidItem extends Entity<RachidItem> {
	public RachidItem(int rch, int rit) {
		this.setRch(rch).setRit(rit);
		this.clearChanged();
	}
	public RachidItem() {
	}

	public RachidItem setRch(int rch) {
		return (RachidItem) set0IsNull("rch", rch);
	}

	public RachidItem setRit(int rit) {
		return (RachidItem) set0IsNull(F.RIT, rit);
	}

	public int getRch() {
		return getInt("rch");
	}

	public int getRit() {
		return getInt(F.RIT);
	}

	public RachidItem setDesc(String desc) {
		return (RachidItem) setEmptyIsNull(F.DESC, desc, 100);
	}

	public RachidItem setData(Date data) {
		return (RachidItem) set(F.DATA, data);
	}

	public RachidItem setValor(double valor) {
		return (RachidItem) set(F.VALOR, valor);
	}

	public static class F {
		public static final String RIT = "rit";
		public static final String DATA = "rit_data";
		public static final String DESC = "rit_desc";
		public static final String VALOR = "rit_valor";
	}
}
