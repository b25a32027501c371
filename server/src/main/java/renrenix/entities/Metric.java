/*
 * Holds one numeric reading for a table whose met key is auto-incremented. The reading is
 * identified by met_mac, a sensor number, a time and a sequence number. Each setter returns the
 * instance so that a reading can be built in a chain.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"met"},autoIncrement=true)
public class Metric extends Entity<Metric> {
	public static class F {
		public static final String MET="met";
		public static final String MAC="met_mac";
		public static final String SENSOR="met_sensor";
		public static final String TIME="met_time";
		public static final String SEQ="met_seq";
		public static final String VALUE="met_value";
		
	}

	public Metric setMac(String s) {
		// Unlike the other setters, this one goes through setEmptyIsNull.
		return setEmptyIsNull(F.MAC,s);
	}
	public String getMac() {
		return getString(F.MAC);
	}
	public Metric setSeq(long seq) {
		return set(F.SEQ,seq);
	}
	public Metric setTime(Date d) {
		return set(F.TIME,d);
	}
	public Metric setValue(double v) {
		return set(F.VALUE,v);
	}
	public Metric setSensor(int i) {
		return set(F.SENSOR,i);
	}

}
