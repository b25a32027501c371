/*
 * Maps an SMS message with an auto-increment key, holding company, direction flag, sender,
 * recipient, body, callback address and several timestamps. The no-argument setters stamp the
 * current time. The text setters use setEmptyIsNull with limits of 45 characters for the
 * addresses, 1500 for the body and 200 for the callback. As in Sessao, getMnemonico and
 * setSmsFromMnemonico turn the key into a short code and back.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Datetime;
import telnovo.util.Str;

@PK(columns = { Sms.F.SMS }, autoIncrement = true)
public class Sms extends Entity<Sms> {
	public Sms() {
	}
	
	public Sms(int emp) {
		setEmp(emp).clearChanged();
	}
	
	public Sms setEmp(int emp) {
		return (Sms) set0IsNull("emp", emp);
	}

	public int getEmp() {
		return getInt("emp");
	}

	/**
	 * Mnemonico eh o numero do sms seguido de 4 digitos derivados
	 * do horario de inclusao do sms.
	 */
	public String getMnemonico() {
		// Uses the same scheme as Sessao.getMnemonico, but it reads the inclusion time, so
		// setHrInclusao must run first.
		String seq = Datetime.toStr_HH_MM_SS(getHrInclusao());
		seq = Str.onlyDigits("" + (getSms() * Str.strToDouble(seq + ".13")));
		return getSms() + Str.right(seq, 4);
	}
	
	public Sms setSmsFromMnemonico(String mnemonico) {
		// The last four characters are dropped, so "121234" sets sms 12, and codes under five
		// characters leave the key unchanged.
		if (mnemonico.length() < 5)
			return this; // Nem 1 digito de sms e mais 4 do horario.
		else {
			return setSms(Str.strToInt(Str.left(mnemonico, mnemonico.length() - 4)));
		}
	}

	// Private, so from outside the key can only be set through setSmsFromMnemonico.
	private Sms setSms(int sms) {
		return (Sms) set0IsNull(F.SMS, sms);
	}

	public int getSms() {
		return getInt(F.SMS);
	}
	
	public Date getHrInclusao() {
		return getDate(F.HR_INCLUSAO);
	}
	
	public Sms setHrInclusao() {
		return set(F.HR_INCLUSAO, new Date()); 
	}
	
	public Sms setHrLimite(Date d) {
		return (Sms) set(F.HR_LIMITE, d);
	}
	
	public Sms setHrFone(Date d) {
		return (Sms) set(F.HR_FONE, d);
	}
	
	public Sms setHrFone() {
		return (Sms) set(F.HR_FONE, new Date());
	}
	
	public Sms setBody(String textBody) {
		return (Sms) setEmptyIsNull(F.BODY, textBody, 1500);
	}
	
	public Sms setFrom(String from) {
		return (Sms) setEmptyIsNull(F.FROM, from, 45);
	}
	
	public Sms setTo(String to) {
		return (Sms) setEmptyIsNull(F.TO, to, 45);
	}
	
	public Sms setCallback(String callback) {
		return (Sms) setEmptyIsNull(F.CALLBACK, callback, 200);
	}

	public Date getHrFone() {
		return getDate(F.HR_FONE);
	}

	public Sms setOut(boolean b) {
		return (Sms) set(F.OUT, b);
	}

	public Date getHrCallback() {
		return getDate(F.HR_CALLBACK);
	}

	public Sms setHrCallback() {
		return (Sms) set(F.HR_CALLBACK, new Date());
	}

	public String getFrom() {
		return getString(F.FROM);
	}

	public static class F {
		public static final String SMS = "sms";
		public static final String OUT = "sms_out";
		public static final String HR_INCLUSAO = "sms_hrinclusao";
		public static final String HR_LIMITE = "sms_hrlimite";
		public static final String HR_FONE = "sms_hrfone";
		public static final String HR_CALLBACK = "sms_hrcallback";
		public static final String TO = "sms_to";
		public static final String FROM = "sms_from";
		public static final String BODY = "sms_body";
		public static final String CALLBACK = "sms_callback";
	}
}
