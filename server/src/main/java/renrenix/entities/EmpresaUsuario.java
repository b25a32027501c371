/*
 * Maps one company-to-user link row, keyed by emp and usr, onto the generic entity. Chainable
 * setters write named columns through the inherited set, and getters read them back. getNome,
 * getPassword and getMunicipioTimezone read columns that only the joined queries in SQL select, so
 * an instance loaded by a plain select lacks them. The constructors and queries all treat a null
 * inactive flag as active.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "usr"})
public class EmpresaUsuario extends Entity<EmpresaUsuario> {

	public EmpresaUsuario(int Emp, int Usr) {
		setEmp(Emp).setUsr(Usr);
		// Runs after the key setters, so the change state they recorded is cleared before callers
		// set other fields.
		clearChanged();
	}

	public EmpresaUsuario() {
	}

	public EmpresaUsuario setEmp(int Emp) {
		set("emp", Emp);
		return this;
	}

	public EmpresaUsuario setUsr(int Usr) {
		set("usr", Usr);
		return this;
	}

	public EmpresaUsuario setAtivo(boolean ativo) {
		set(F.INATIVO, !ativo);
		return this;
	}

	public String getPapeis() {
		return getString(F.PAPEIS);
	}

	public EmpresaUsuario setPapeis(String papeis) {
		setTrimmedString(F.PAPEIS, papeis);
		return this;
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getUsr() {
		return getInt("usr");
	}

	public String getPassword() {
		return getString("usr_password");
	}

	public String getNome() {
		return getString("usr_nome");
	}

	public boolean isLancaProdutos() {
		return getBoolean(F.LANCA);
	}

	public String getMunicipioTimezone() {
		String tz = getString("mun_timezone");
		// An empty timezone throws, and the message includes the entity's toString, instead of
		// letting callers fall back to a default zone.
		if (tz.isEmpty())
			throw new RuntimeException("Timezone não setada: " + this);
		return tz;
	}

	public boolean isLiberaIP() {
		return getBoolean(F.LIBERA_IP);
	}

	public static class F {

		public static final String LIBERA_IP = "eus_liberaip";
		public static final String INATIVO = "eus_inativo";
		public static final String LETRA = "eus_letra";
		public static final String HORARIOS = "eus_horarios";
		public static final String TURNO = "eus_turnoespecifico";
		public static final String LANCA = "eus_lancaproduto";
		public static final String PAPEIS = "eus_papeis";
	}

	public static class SQL {

		/**
		 * ifnull maps a null flag to 'N', so only rows explicitly marked 'S' are left out as
		 * inactive.
		 */
		public static final String USUARIOS_ATIVOS = "select eu.*, u.usr_nome from EmpresaUsuario eu "
				+ "  join Usuario u on u.usr=eu.usr "
				+ "where eu.emp=? "
				+ " and ifnull(eu.EUs_Inativo,'N')!='S' "
				+ "order by u.usr_nome";

		public static final String EMPRESAUSUARIO_COM_SENHA = "select eu.*, u.usr_nome, u.usr_password from EmpresaUsuario eu "
				+ "  join Usuario u on u.usr=eu.usr "
				+ "where eu.emp=? and eu.usr=? "
				+ " and ifnull(eu.EUs_Inativo,'N')!='S'";

		/**
		 * The timezone prefers the municipality's value and falls back to the state's, aliased as
		 * mun_timezone so getMunicipioTimezone can read it; the left joins keep companies that
		 * have no NFe, municipality or state row.
		 */
		private static final String SELECT_JOIN =
				"select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n"
						+ " from EmpresaUsuario eu\n"
						+ "   join Empresa e on e.emp=eu.emp"
						+ "   left join NFeEmpresa n on e.emp=n.emp"
						+ "   left join Municipio m on m.mun=e.mun"
						+ "   left join Uf u on u.uf=m.uf\n";

		public static final String EMPRESAUSUARIO_COM_DADOS_NFE_TIMEZONE_DDD = SELECT_JOIN
				+ " where eu.emp=? and eu.usr=? "
				+ " and ifnull(eu.EUs_Inativo,'N')!='S'\n";

		/**
		 * Most recent login comes first, and emp breaks ties so the order is stable.
		 */
		public static final String EMPRESAS_DO_USUARIO_COM_DADOS_NFE_TIMEZONE_DDD = SELECT_JOIN
				+ " where eu.usr=? "
				+ " and ifnull(eu.EUs_Inativo,'N')!='S'\n"
				+ " order by eu.Eus_UltimoLogin desc,eu.Emp";

		public static final String EMPRESAS_DO_USUARIO_COM_DADOS_NFE_TIMEZONE_DDD_SEM_ORDER = SELECT_JOIN
				+ " where eu.usr=? "
				+ " and ifnull(eu.EUs_Inativo,'N')!='S'\n";

	}

}
