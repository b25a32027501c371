/*
 * Builds CSV text row by row in a StringBuffer, with a delim field that puts a comma before every
 * field except a row's first. String and Date fields are quoted with inner quotes doubled, while
 * int, double and money fields go unquoted. Call nl after each row so the next row starts without
 * a comma.
 */
package telnovo.util;

import java.math.BigDecimal;
import java.util.Date;

public class CsvStringBuffer {
	StringBuffer sb;
	String delim;
	
	public CsvStringBuffer() {
		sb = new StringBuffer();
		delim = "";
	}
	public CsvStringBuffer append(String s) {
		// delim is empty at a row start, so only the following fields get a leading comma.
		sb.append(delim).append('"').append(String.valueOf(s).replace("\"", "\"\"")).append('"');
		delim=",";
		return this;
	}
	public CsvStringBuffer append() {
		return append("");
	}
	public CsvStringBuffer nl() {
		sb.append('\n');
		delim = "";
		return this;
	}
	public CsvStringBuffer append(int vd) {
		sb.append(delim).append(""+vd);
		delim=",";
		return this;
	}
	public CsvStringBuffer append(Date d) {
		// A null date becomes an empty quoted field, and any 00:00:00 in the formatted text is
		// removed.
		if(d==null)
			this.append("");
		else
			this.append(Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d).replaceAll("00:00:00", ""));
			
		return this;
	}
	public CsvStringBuffer append(double v) {
		String s = getDoubleAsStr(v);
		sb.append(delim).append(s);
		delim=",";
		return this;
	}
	/**
	 * Example: 3.0 gives "3", 2.5 stays "2.5"; v==0 also matches -0.0, which gives "0".
	 */
	private String getDoubleAsStr(double v) {
		// Double.toString switches to E notation at 1e7, so 1.5e7 goes through BigDecimal and
		// gives "15000000". Infinity is excluded because BigDecimal.valueOf rejects it.
		String s = Math.abs(v) >= 1e7 && !Double.isInfinite(v) ? BigDecimal.valueOf(v).toPlainString() : ""+v;
		if(v==0)
			s="0";
		else
			if(s.endsWith(".0"))
				s = s.substring(0,s.indexOf('.'));
		return s;
	}
	public CsvStringBuffer appendMoney(double v) {
		String s = getDoubleAsStr(v);
		// Numbers are written unquoted.
		sb.append(delim).append("$"+s);
		delim=",";
		return this;
	}
	@Override
	 public String toString() {
		 return sb.toString();
	 }

}
