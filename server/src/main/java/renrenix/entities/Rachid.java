/*
 * Maps a bill-splitting record keyed by its own number, with user, description, participant list,
 * currency and start date. The string setters go through setEmptyIsNull with column limits of 100
 * characters for the description, 500 for participants and 10 for the currency. The key
 * constructor resets the change state after setting the number.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = Rachid.F.RCH)
public class Rachid extends Entity<Rachid> {
	public Rachid(int rch) {
		this.setRch(rch);
		this.clearChanged();
	}
	public Rachid() {
	}

	public Rachid setRch(int rch) {
		return (Rachid) set0IsNull(F.RCH, rch);
	}

	public int getRch() {
		return getInt(F.RCH);
	}

	public Rachid setUsr(int usr) {
		return (Rachid) set0IsNull("usr", usr);
	}

	public Rachid setDesc(String desc) {
		return (Rachid) setEmptyIsNull(F.DESC, desc, 100);
	}

	public Rachid setParticipantes(String list) {
		return (Rachid) setEmptyIsNull(F.PARTICIPANTES, list, 500);
	}

	public Rachid setMoeda(String moeda) {
		return (Rachid) setEmptyIsNull(F.MOEDA, moeda, 10);
	}

	public Rachid setDtInicio(Date data) {
		return (Rachid) set(F.DT_INICIO, data);
	}

	public String getParticipantes() {
		return getString(F.PARTICIPANTES);
	}

	public static class F {
		public static final String RCH = "rch";
		public static final String DESC = "rch_desc";
		public static final String PARTICIPANTES = "rch_participantes";
		public static final String MOEDA = "rch_moeda";
		public static final String DT_INICIO = "rch_dtinicio";
		public static final String DT_FIM = "rch_dtfim";
	}
}
