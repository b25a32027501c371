/*
 * Maps a user session with an auto-increment key, holding company, token, IP, browser, creation
 * time and time of last use. A session may also carry a client, a sale or a supplier.
 * isIdentificada reports whether any of the three is non-zero. getMnemonico derives a short code
 * from the session number and its creation time, and setSesFromMnemonico recovers the number from
 * that code.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Datetime;
import telnovo.util.Str;

/**
 * Sessao de um usuario em uma empresa, que pode ser identificada por cliente, venda ou fornecedor.
 */
@PK(columns = { Sessao.F.SES }, autoIncrement = true)
public class Sessao extends Entity<Sessao> {
	public Sessao() {
	}
	
	public Sessao(int usr) {
		setUsr(usr).clearChanged();
	}
	
	public Sessao setUsr(int usr) {
		return (Sessao) set0IsNull("usr", usr);
	}

	public Sessao setEmp(int emp) {
		return (Sessao) set0IsNull("emp", emp);
	}

	public Sessao setSes(int ses) {
		return (Sessao) set0IsNull(F.SES, ses);
	}

	public Date getHora() {
		return getDate(F.HORA);
	}

	public Date getHrUltima() {
		return getDate(F.HR_ULTIMA);
	}
	
	// The creation time is the input that getMnemonico scrambles, so it must be set before a
	// mnemonic is produced, and changing it changes the code.
	public Sessao setHora() {
		return setHora(new Date());
	}
	
	public Sessao setHrUltima() {
		return set(F.HR_ULTIMA, new Date());
	}

	public Sessao setHora(Date hora) {
		return (Sessao) set(F.HORA, hora);
	}
	
	public Sessao setToken(String tok) {
		return (Sessao) setEmptyIsNull(F.TOKEN, tok, 200);
	}

	public Sessao setIP(String remoteIP) {
		return (Sessao) setEmptyIsNull(F.IP, remoteIP, 100);
	}

	public Sessao setBrowser(String uA) {
		return (Sessao) setEmptyIsNull(F.BROWSER, uA, 200);
	}

	public int getUsr() {
		return getInt("usr");
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getCli() {
		return getInt("cli");
	}

	public int getVd() {
		return getInt("vd");
	}

	public int getFrn() {
		return getInt("frn");
	}

	// The three ids are summed, so a session with only cli 5 gives 0 + 0 + 5 = 5 and counts as
	// identified.
	public boolean isIdentificada() {
		return getCli() + getVd() + getFrn() != 0;
	}

	public Sessao setCli(int cli) {
		return (Sessao) set0IsNull("cli", cli);
	}

	public Sessao setFrn(int frn) {
		return (Sessao) set0IsNull("frn", frn);
	}

	public Sessao setVd(int vd) {
		return (Sessao) set0IsNull("vd", vd);
	}

	public String getIp() {
		return getString(F.IP);
	}

	public String getBrowser() {
		return getString(F.BROWSER);
	}

	public int getSes() {
		return getInt(F.SES);
	}

	/**
	 * Mnemonico eh o numero da sessao seguido de 4 digitos derivados
	 * do horario de criacao da sessao.
	 */
	public String getMnemonico() {
		// Formats the creation time, appends ".13", parses the result as a double and multiplies
		// it by the session number. The digits of that product, with the last four kept by
		// Str.right, are appended to the session number.
		String seq = Datetime.toStr_HH_MM_SS(getHora());
		seq = Str.onlyDigits("" + (getSes() * Str.strToDouble(seq + ".13")));
		return getSes() + Str.right(seq, 4);
	}
	
	public Sessao setSesFromMnemonico(String mnemonico) {
		// Anything under five characters is left unused, so the current number stays. Otherwise
		// the last four characters are dropped, so "71234" sets session 7. Those four digits are
		// not checked against the creation time here.
		if (mnemonico.length() < 5)
			return this; // Nem 1 digito de sessao e mais 4 do horario.
		else {
			return setSes(Str.strToInt(Str.left(mnemonico, mnemonico.length() - 4)));
		}
	}
	
	public static class F { 
		public static final String SES = "ses";
		public static final String TOKEN = "ses_token";
		public static final String HORA = "ses_hrcriacao";
		public static final String HR_ULTIMA = "ses_hrultima";
		public static final String IP = "ses_ip";
		public static final String BROWSER = "ses_browser";
	}

	public static class BROWSER {
		public static final String ALEXA = "Alexas";
	}

	public String getToken() {
		return getString(F.TOKEN);
	}
}
