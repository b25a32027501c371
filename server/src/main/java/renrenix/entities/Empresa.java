/*
 * Maps a company row keyed by emp, with name, printer, service-tax default, allowed IPs and Google
 * account columns. SQL joins in tax registration, shift and municipality data. The getters for
 * those extra columns (timezone, area code, CNPJ, trade and legal names) return values only on
 * entities loaded through that query. The deprecated Google token methods build one combined token
 * string through GoogleCmd and store it with its expiry.
 */
package renrenix.entities;

import renrenix.cmds.GoogleCmd;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = { 
		Empresa.F.EMP 
})
public class Empresa extends Entity<Empresa> {
	public static class F {
		public static final String EMP = "emp"; // NOT NULL
		public static final String NOME = "emp_nome";
		public static final String IMPRESSORA = "emp_impressora";
		public static final String PERC_REPIQUE_DEFAULT = "emp_percrepiquedefault";
		public static final String IPs = "emp_ips";
		public static final String GMAIL = "emp_gmail";
		public static final String GTOKEN = "emp_gtoken"; // Token do Google (access token e refresh token)
		public static final String GEXPIRE = "emp_gexpire"; // Data de expiracao do token
	}

	// Columns kept for a client session: company id, name and current shift trn.
	public static class FIELD_LIST {
		public static final String[] SESSAO_CLIENTE = {
			Empresa.F.EMP,
			Empresa.F.NOME,
			"trn"
		};
	}

	public static class SQL {		
		public static final String
		EMPRESA_COM_TURNO_TIMEZONE_DDD
		= "select e.*, t.*, n.nfe_cnpj, n.nfe_razao, n.nfe_fantasia" +
		"  , ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone" +
		" , m.mun_ddd" +
				" from Empresa e" +
				" left join NFeEmpresa n on n.emp=e.emp" +
				" left join Turno t on t.emp=e.emp and t.trn=e.trn" +
				" left join Municipio m on e.mun=m.mun" +
				" left join Uf u on u.uf=m.uf" +
		" where e.emp=?";

		
	}
	
	public Empresa(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	public Empresa() {
	}
	
	public int getEmp() {
		return getInt(F.EMP);
	}

	public String getNome() {
		return getString(F.NOME);
	}

	public Empresa setEmp(int emp) {
		set(F.EMP, emp);
		return this;
	}
	
	public int getTrn() {
		return getInt("trn");
	}

	// Takes an Integer so null can be written to clear the shift.
	public Empresa setTrn(Integer trn) {
		set("trn", trn);
		return this;
	}

	public Empresa setMun(Integer mun) {
        set("mun", mun);
        return this;
    }
	
	public Empresa setUF(Integer uf) {
		set("uf", uf);
		return this;
	}

	// Both setMun overloads write the same mun column, one as Integer and one as String; getMun
	// reads it back as int.
	public Empresa setMun(String mun) {
		set("mun", mun);
		return this;
	}

	public Empresa setNome(String nome) {
		set(F.NOME, nome);
		return this;
	}

	public Empresa setGMail(String gmail) {
		set(F.GMAIL, gmail);
		return this;
	}

	@Deprecated
	public Empresa setGToken(String gtoken) {
		set(F.GTOKEN, gtoken);
		return this;
	}

	@Deprecated
	public Empresa setGExpire(Date gexpire) {
		set(F.GEXPIRE, gexpire);
		return this;
	}

	public int getMun() {
	    return getInt("mun");
	}
	
	public String getGMail() {
	    return getString(F.GMAIL);
	}

	@Deprecated
	public String getGToken() {
		return getString(F.GTOKEN);
	}

	@Deprecated
	public Date getGExpire() {
		return getDate(F.GEXPIRE);
	}

	public String getImpressora() {
		return getString(F.IMPRESSORA);
	}

	public String getIPs() {
		return getString(F.IPs);
	}

	/**
	 * @return Default percentual for service tax.
	 */
	public double getPercRepiqueDefault() {
		// A null column returns 10; a stored 12.5 returns 12.5, and a stored 0 returns 0, because
		// only null triggers the default.
		return isNull(F.PERC_REPIQUE_DEFAULT) ? 10 : asDouble(F.PERC_REPIQUE_DEFAULT);
	}

	public Empresa setIPs(String IPs) {
		// The value goes through setEmptyIsNull with the number 500.
		return setEmptyIsNull(F.IPs, IPs, 500);
	}

	/**
	 * 
	 * @param refreshToken
	 * @param accessToken
	 * @param tokenExpires data expiracao do token.
	 * @return A Empresa object for chaining commands...
	 */
	@Deprecated
	public Empresa setGoogle(String refreshToken, String accessToken, Date tokenExpires) {
		// GoogleCmd.getGToken takes the access token first and the refresh token second, the
		// reverse of this method's parameter order.
		String gtoken = GoogleCmd.getGToken(accessToken, refreshToken);
		setGToken(gtoken);
		setGExpire(tokenExpires);
		return this;
	}

	public String getMunicipioTimezone() {
		return getString("mun_timezone");
	}

	public String getMunicipioDDD() {
		return getString("mun_ddd");
	}

	public String getCNPJ() {
		return getString("nfe_cnpj");
	}

	public String getFantasia() {
		return getString("nfe_fantasia");
	}

	public String getRazao() {
		return getString("nfe_razao");
	}
}
