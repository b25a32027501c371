/*
 * Authenticates users of a multi-company system and builds their HTTP session: login, logout,
 * password change and reset, switching company, and listing the routines a user may use. Each
 * entry path looks up the user's active EmpresaUsuario links, picks one company, and writes
 * company, user, timezone and access data into the session. setDadosSessao also stores a Sessao
 * row whose token is the servlet session id. The SESSION_RECOVER cookie carries that same id, and
 * logout and trocaSenha delete Sessao rows by that token or by user. Access rights come from
 * getDireitos, which expands role grants into Rotina rows and removes revoked ones.
 */
package renrenix.cmds;

import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Log;
import renrenix.entities.Municipio;
import renrenix.entities.POS;
import renrenix.entities.Papel;
import renrenix.entities.Rotina;
import renrenix.entities.Sessao;
import renrenix.entities.Usuario;

import guru.Init;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.JsonCodec;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.HttpCode;
import telnovo.web.ToInterfaceException;

public class UsuarioCmd extends RenreNixCmd
{
	/**
	 * Name of the cookie that login sets to the new servlet session id; logout matches its value
	 * against Sessao.ses_token and deletes that row.
	 */
	public static final String	SESSION_RECOVERY	= "SESSION_RECOVER";

	/**
	 * When emp is negative, creates a company, a "root" user and the link between them before
	 * granting the session. Either way it then sets the company's Gmail to email, which
	 * setSessionAcreditada uses to find the company.
	 */
	public static void setSessionAcreditadaCriandoEmpresaEUsuario(HttpServletRequest request, int emp, String email) throws SQLException
	{
		Empresa e = new Empresa(emp).retrieve();
		// The optional inserts and the Gmail update run in one transaction, which the commit call
		// after them closes.
		DB.startTransaction();
		if (emp < 0)
		{
			Empresa ee = new Empresa().retrieveOne("select max(emp) as emp from Empresa");
			// The new id is the current maximum plus 5 plus a random fraction of 15, truncated.
			// With a maximum of 100 the id lands in 105..119, because Math.random() is in [0,1).
			int i = (int) (ee.getEmp() + 5 + Math.random() * 15);
			e.setEmp(i);
			e.insert();
			// The root password is a random 130-bit number written in base 32 and stored as-is,
			// without the "sha1:" prefix that login writes.
			Usuario u = new Usuario().setNome("root").setEmail(email).setPassword(new BigInteger(130, new SecureRandom()).toString(32)).setNomeCompleto("Superusuario");
			u.insert();
			EmpresaUsuario eu = new EmpresaUsuario(i, u.getUsr()).setAtivo(true);
			eu.insert();
		}
		e.setGMail(email).update();
		DB.commitTransactionIfStartedInThisMethod();
		setSessionAcreditada(request, email);
	}

	/**
	 * Opens a session for the user with this email without checking a password. The company is the
	 * one whose Gmail equals the email; otherwise it is the active link with the latest last
	 * login, with ties broken by lowest emp.
	 */
	public static void setSessionAcreditada(HttpServletRequest request, String email) throws SQLException
	{
		Usuario u = new Usuario().setEmail(email).retrieve();
		if (u == null) throw new ToInterfaceException(email + " não é um usuário do sistema");
		Empresa e = new Empresa().setGMail(email).retrieve();
		if (e == null)
		{
			List<EmpresaUsuario> list = new EmpresaUsuario().retrieveListParameters("select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + //
					" from EmpresaUsuario eu\n" + //
					"   join Empresa e on e.emp=eu.emp" + //
					"   left join NFeEmpresa n on e.emp=n.emp" + //
					"   left join Municipio m on m.mun=e.mun" + //
					"   left join Uf u on u.uf=m.uf\n" + //
					" where eu.usr=?" + //
					"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" + //
					" order by eu.Eus_UltimoLogin desc,eu.Emp", u.getUsr());
			if (list.size() == 0) throw new ToInterfaceException(email + MSG.NAO_E_UM_USUARIO_DE_NENHUMA_EMPRESA);
			EmpresaUsuario eu = list.get(0);
			e = new Empresa(eu.getEmp()).retrieve();
			// With several companies, the whole list is attached to the user under a key built
			// from the Empresa class name.
			if (list.size() > 1) u.set("_" + Empresa.class.getName(), list);
			u.setAll(eu);
		}
		HttpSession session = request.getSession(true);
		// Invalidating and then asking for a session again yields a new session id, so attributes
		// from an earlier session are not carried over.
		session.invalidate();
		session = request.getSession(true);
		session.setAttribute("emp", e.getEmp());
		session.setAttribute("emp_nome", e.getNome());
		session.setAttribute("usr", u.getUsr());
		// On the test instance the displayed user name gets "-" and the instance name appended.
		if (Init.instancia == Init.INSTANCIA.TESTE) u.setNome(u.getNome() + "-" + Init.instancia);
		session.setAttribute("usr_nome", u.getNome());
		session.setAttribute("usr_email", u.getEMail());

		// Uses the state timezone when the municipality has none.
		Municipio m = new Municipio().retrieveOne("select ifnull(Mun_Timezone,UF_Timezone) as Mun_Timezone, m.Mun_DDD from Municipio m join Uf u on u.uf=m.uf where m.mun=?", e.getMun());
		session.setAttribute("mun_timezone", m.getTimezone());
		session.setAttribute("mun_ddd", m.getDDD());

		RecordList<Rotina> direitos = getDireitos(e.getEmp(), u.getUsr());
		// The list of rights is stored in the session as a JSON string under "rtn".
		session.setAttribute("rtn", JsonCodec.toJson(direitos));
	}

	/**
	 * Reduces getDireitos to its routine codes, keeping the rtn_posicao order; setDadosSessao
	 * stores the result on the user.
	 */
	private static String[] getRotinas(int emp, int usr) throws SQLException
	{
		List<Rotina> rotinas = getDireitos(emp, usr);
		String[] result = new String[rotinas.size()];
		int i = 0;
		for (Rotina r : rotinas)
			result[i++] = r.getRtn();

		return result;
	}

	public static RecordList<Rotina> getDireitos(int emp, int usr) throws SQLException
	{
		// Subquery x finds the user's link to the company, and EUs_Papeis holds a comma-separated
		// list of role ids. Wrapping both sides in commas makes a role match only as a whole item:
		// ',1,12,' matches '%,12,%' but not '%,2,%'. PapelRotina.rtn is a LIKE pattern, so a grant
		// of 'CAD%' covers every routine starting with CAD. The NOT IN half repeats the expansion
		// for rows with prt_revoke='S', so a revoke always beats a grant.
		String sql = "select distinct r.*, floor(rtn_posicao) as _grupoMenu, 'S' as _temAcesso\n"//
				+ " from  \n" //
				+ " ( select p.*, pr.rtn\n" //
				+ "   from ( select eu.EUs_Papeis, eu.Usr, eu.Emp\n"//
				+ "          from Usuario u "//
				+ "               join EmpresaUsuario eu on u.usr=eu.usr and eu.emp=?"//
				+ "          where u.usr=?\n" //
				+ "        ) x\n" //
				+ "    join Papel p on p.emp=x.emp\n" //
				+ "    join PapelRotina pr on p.Emp=pr.emp and p.pap=pr.pap\n" //
				+ "   where ifnull(pr.prt_revoke,'N')<>'S' and concat(',',EUs_Papeis,',') like concat('%,',p.pap,',%')\n" //
				+ " ) y\n" //
				+ " join Rotina r on r.rtn like y.rtn\n" //
				+ " where r.rtn not in\n" //
				+ "  (" //
				+ "select distinct r.rtn\n" //
				+ " from  \n" //
				+ " ( select p.*, pr.rtn\n" //
				+ "   from ( select eu.EUs_Papeis, eu.Usr, eu.Emp\n"//
				+ "          from Usuario u "//
				+ "               join EmpresaUsuario eu on u.usr=eu.usr and eu.emp=?"//
				+ "          where u.usr=?\n" //
				+ "        ) x\n" //
				+ "    join Papel p on p.emp=x.emp\n" //
				+ "    join PapelRotina pr on p.Emp=pr.emp and p.pap=pr.pap\n" //
				+ "   where pr.prt_revoke='S' and concat(',',EUs_Papeis,',') like concat('%,',p.pap,',%')\n" //
				+ " ) y\n" //
				+ " join Rotina r on r.rtn like y.rtn" + "\n)" //
				+ "\n order by rtn_posicao\n";
		// The four arguments fill the emp/usr placeholders of the granting half and then of the
		// revoking half, in that order.
		RecordList<Rotina> list = new Rotina().retrieveListParameters(sql, emp, usr, emp, usr);
		return list;
	}

	public static boolean temDireitos(int emp, int usr, String rtn) throws SQLException
	{
		// Same query as getDireitos with a fifth placeholder, r.rtn=?; access exists when at least
		// one row comes back.
		String sql = "select distinct r.*, floor(rtn_posicao) as _grupoMenu, 'S' as _temAcesso\n" + " from  \n" + " ( select p.*, pr.rtn\n" + //
				"   from ( select eu.EUs_Papeis, eu.Usr, eu.Emp\n          from Usuario u                join EmpresaUsuario eu on u.usr=eu.usr and eu.emp=?          where u.usr=?\n        ) x\n"
				+ "    join Papel p on p.emp=x.emp\n" + "    join PapelRotina pr on p.Emp=pr.emp and p.pap=pr.pap\n   where ifnull(pr.prt_revoke,'N')<>'S' and concat(',',EUs_Papeis,',') like concat('%,',p.pap,',%')\n" + " ) y\n"
				+ " join Rotina r on r.rtn like y.rtn\n" + " where r.rtn not in\n" + //
				"  (" + "select distinct r.rtn\n" + " from  \n" + " ( select p.*, pr.rtn\n" + //
				"   from ( select eu.EUs_Papeis, eu.Usr, eu.Emp\n          from Usuario u                join EmpresaUsuario eu on u.usr=eu.usr and eu.emp=?          where u.usr=?\n        ) x\n"
				+ "    join Papel p on p.emp=x.emp\n" + "    join PapelRotina pr on p.Emp=pr.emp and p.pap=pr.pap\n   where pr.prt_revoke='S' and concat(',',EUs_Papeis,',') like concat('%,',p.pap,',%')\n" + " ) y\n" + " join Rotina r on r.rtn like y.rtn" + "\n)" + "\n and r.rtn=? order by rtn_posicao\n";
		return new Rotina().retrieveOne(sql, emp, usr, emp, usr, rtn) != null;
	}

	public static RecordList<Empresa> getEmpresas(int usr) throws SQLException
	{
		// Resets the MySQL session variable used below; without it the row numbers would continue
		// from an earlier value on that connection.
		new Empresa().execUpdate("SET @row_number = 0;");
		// Numbers the active links by latest login. The first 10 get group 'A' and the rest 'B',
		// and the final ordering sorts by group and then by name. The result is the ten most
		// recent companies in alphabetical order, followed by the others in alphabetical order.
		String sql = "select if(n<=10,'A','B') as a, x.*\n" + " from (\n" + " select (@row_number:=@row_number + 1) as n, eu.*, e.emp_nome\n" + " from  EmpresaUsuario eu\n" + " join Empresa e on e.emp=eu.emp\n" + " where ifnull(eu.eus_inativo,'N')<>'S'\n" + " and eu.usr=?\n"
				+ " order by eu.EUs_UltimoLogin desc\n" + " ) x\n" + " order by a, emp_nome";
		RecordList<Empresa> list = new Empresa().retrieveListParameters(sql, usr);
		return list;
	}

	@Cmd.Action
	public Usuario logout() throws Exception
	{
		// Deletes the Sessao row for the current session and for any recovery cookie, then clears
		// the cookie.
		HttpSession session = request.getSession();
		if (session != null)
		{
			// A failure to delete is ignored so that logout still invalidates the session and
			// clears the cookie.
			try {
				new Sessao().execUpdate("delete from Sessao where ses_token=?", session.getId());
			} catch (Exception e) {
			}

			session.invalidate();
		}
		if (request.getCookies() != null)
			for (Cookie c : request.getCookies())
				if (c.getName().equals(SESSION_RECOVERY))
				{
					try {
						new Sessao().execUpdate("delete from Sessao where ses_token=?", c.getValue());
					} catch (Exception e) {
					}

					c.setValue("");
					// The path must be "/" like the cookie set at login, or the browser would keep
					// the old cookie alongside the cleared one.
					c.setPath("/");
					response.addCookie(c);
				}
		return _getUsuario();
	}

	@Cmd.Action
	public Usuario login(@Cmd.Param(name = "usr_email") String email, @Cmd.Param(defaultValue = "", name = "_emp") int emp, @Cmd.Param(defaultValue = "", name = "usr_password") String passAberta,
			@Cmd.Param(defaultValue = "", name = "usr_password_pbk") String passPBK, @Cmd.Param(defaultValue = "", name = "usr_password_sha1") String passSHA1) throws Exception
	{
		// When the _emp parameter is 0, the company is taken from the "emp" request header
		// instead.
		if (emp == 0) emp = Str.strToInt(request.getHeader("emp"));
		String sha = Util.getSHA1SecurePassword(passAberta);
		// A client that sends only the plain password gets its SHA-1 form computed here. The
		// stored value can then match in any of three ways: the plain text, the pbk value, or
		// "sha1:" plus the hash.
		if (passSHA1.isEmpty()) passSHA1 = sha;
		// Tries the lowercased email first, then the email exactly as typed.
		Usuario u = new Usuario().setEmail(email.toLowerCase()).retrieve();
		if (u == null)
		{
			u = new Usuario().setEmail(email).retrieve();
			if (u == null) throw new ToInterfaceException("Usuário '" + email + "' inexistente.");
		}
		if (u.isSemPassword())
		{
			// A user with no stored password has the first password given at login stored as its
			// "sha1:" hash, and the check below is skipped.
			u.setPassword("sha1:" + sha);
			u.update();
		}
		else if (!passAberta.equals(u.getPassword()) && !passPBK.equals(u.getPassword()) && !("sha1:" + passSHA1).equals(u.getPassword()))
		{
			throw new ToInterfaceException(HttpCode.FALHA_DE_AUTENTICACAO, "Login inválido.");
		}
		// Clears the password so the returned user carries no password value.
		u.setPassword(null);

		// When a company is requested, the ordering puts it first. If the first row is a different
		// company, the user has no active link to the requested one, and the check below rejects
		// the login.
		String sql = emp == 0 //
				? "select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + // 
						" from EmpresaUsuario eu\n" + //
						"   join Empresa e on e.emp=eu.emp" + //
						"   left join NFeEmpresa n on e.emp=n.emp" + //
						"   left join Municipio m on m.mun=e.mun" + //
						"   left join Uf u on u.uf=m.uf\n" + //
						" where eu.usr=?" + //
						"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" + //
						" order by eu.Eus_UltimoLogin desc,eu.Emp"
				// the requested company comes first
				: "select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + //
						" from EmpresaUsuario eu\n" + //
						"   join Empresa e on e.emp=eu.emp" + //
						"   left join NFeEmpresa n on e.emp=n.emp" + //
						"   left join Municipio m on m.mun=e.mun" + //
						"   left join Uf u on u.uf=m.uf\n" + //
						" where eu.usr=?" + //
						"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" + //
						" order by if(eu.emp=" + emp + ",0,1),eu.Eus_UltimoLogin desc,eu.Emp";
		List<EmpresaUsuario> list = new EmpresaUsuario().retrieveListParameters(sql, u.getUsr());
		if (list.size() == 0) throw new ToInterfaceException("Usuario sem acesso a nenhuma empresa");
		EmpresaUsuario eu = list.get(0);
		if (emp != 0 && emp != eu.getEmp()) throw new ToInterfaceException("Usuario sem acesso à empresa");
		if (list.size() > 1) u.set("_" + Empresa.class.getName(), list);

		u.setAll(eu);
		String timezone = eu.getMunicipioTimezone();
		// The thread timezone follows the company's municipality, or its state when the
		// municipality has none.
		Datetime.setThreadTimezone(TimeZone.getTimeZone(timezone));
		boolean readonly = false;
		try {
			// If this update fails, throwIfNotReadonly rethrows unless the database is read-only.
			// In that case the readonly flag skips the IP allowance and the login log entry below.
			new EmpresaUsuario().execUpdate("update EmpresaUsuario set eus_ultimologin=? where emp=? and usr=?", new Date(), eu.getEmp(), eu.getUsr());
		} catch (SQLException e) {
			throwIfNotReadonly(e);
			readonly = true;
		}
		// The session is replaced before setDadosSessao so that the cookie carries the new session
		// id.
		invalidateSession();
		HttpSession session = setDadosSessao(u, eu, request);
		Cookie cookie = new Cookie(SESSION_RECOVERY, session.getId());
		cookie.setPath("/");
		response.addCookie(cookie);
		if (!readonly)
		{
			// When the link is flagged to release the IP, the client's IP is allowed for that
			// company.
			if (eu.isLiberaIP()) RhCmd.allowIP(eu.getEmp(), getClientIP());

			LogCmd.log(u.getUsr(), "Login", getClientIP() + " " + getClientSO(), new Entity[] { eu });
		}

		return u;
	}

	@Cmd.Action
	public Usuario trocaSenha(@Cmd.Param(name = "usr_email") String email, @Cmd.Param(defaultValue = "", name = "usr_password") String passAberta, @Cmd.Param(defaultValue = "", name = "usr_password_pbk") String passPBK,
			@Cmd.Param(defaultValue = "", name = "usr_password_sha1") String passSHA1, @Cmd.Param(name = "usr_password1") String novaPass, @Cmd.Param(defaultValue = "", name = "ses_token") String token) throws Exception
	{
		// Password change. With a ses_token from the reset email, the email comes from that
		// token's Sessao and no current password is needed. Without a token, the same three-way
		// password check as in login applies.
		String sha = Util.getSHA1SecurePassword(passAberta);
		if (passSHA1.isEmpty()) passSHA1 = sha;
		// A blank new password is rejected before any lookup.
		if (novaPass.trim().isEmpty()) throw new ToInterfaceException("Nova senha inválida");
		if (!token.trim().isEmpty())
		{
			Sessao s = new Sessao().retrieveOne("select * from Sessao s join Usuario u on u.usr=s.usr where s.ses_token=?", token);
			if (s == null) throw new ToInterfaceException("Token inválido");
			email = s.getString("usr_email");
		}

		Usuario u = new Usuario().setEmail(email.toLowerCase()).retrieve();
		if (u == null)
		{
			u = new Usuario().setEmail(email).retrieve();
			if (u == null) throw new ToInterfaceException("Usuário '" + email + "' inexistente.");
		}
		// without a reset token the current password is required
		if (token.trim().isEmpty() && !passAberta.equals(u.getPassword()) && !passPBK.equals(u.getPassword()) && !("sha1:" + passSHA1).equals(u.getPassword()))
			throw new ToInterfaceException(HttpCode.FALHA_DE_AUTENTICACAO, "Login inválido.");

		String sql = "select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + //
				" from EmpresaUsuario eu\n" + //
				"   join Empresa e on e.emp=eu.emp" + //
				"   left join NFeEmpresa n on e.emp=n.emp" + //
				"   left join Municipio m on m.mun=e.mun" + //
				"   left join Uf u on u.uf=m.uf\n" + //
				" where eu.usr=?" + //
				"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" + //
				" order by eu.Eus_UltimoLogin desc,eu.Emp";
		List<EmpresaUsuario> list = new EmpresaUsuario().retrieveListParameters(sql, u.getUsr());
		// Users with no active company link cannot change their password.
		if (list.size() == 0) throw new ToInterfaceException("Usuario sem acesso a nenhuma empresa");
		// The new password is trimmed, hashed and stored with the "sha1:" prefix, the same form
		// that login accepts.
		String sha1 = Util.getSHA1SecurePassword(novaPass.trim());
		u.setPassword("sha1:" + sha1);
		u.update();
		// First removes the reset token, which is empty when none was given, and then every Sessao
		// row of the user, including the rows recorded at login.
		new Sessao().execUpdate("delete from Sessao where ses_token=?", token);
		new Sessao().execUpdate("delete from Sessao where usr=?", u.getUsr());
		// One log entry is written for each active company of the user.
		for (EmpresaUsuario eu : list)
			LogCmd.log(u, "Trocou senha", getClientIP(), new Entity[] { eu });
		u.setPassword(null);
		return u;
	}

	@Cmd.Action
	public String esqueciSenha(@Cmd.Param(name = "usr_email") String email) throws Exception
	{
		// Sends a reset link. The user must exist and have an active company, and the identifier
		// must be an email address.
		Usuario u = new Usuario().setEmail(email.toLowerCase()).retrieve();
		if (u == null)
		{
			u = new Usuario().setEmail(email).retrieve();
			if (u == null) throw new ToInterfaceException("Usuário '" + email + "' inexistente.");
		}
		String sql = "select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + //
				" from EmpresaUsuario eu\n" + //
				"   join Empresa e on e.emp=eu.emp" + //
				"   left join NFeEmpresa n on e.emp=n.emp" + //
				"   left join Municipio m on m.mun=e.mun" + //
				"   left join Uf u on u.uf=m.uf\n" + //
				" where eu.usr=?" + //
				"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" + //
				" order by eu.Eus_UltimoLogin desc,eu.Emp";
		List<EmpresaUsuario> list = new EmpresaUsuario().retrieveListParameters(sql, u.getUsr());
		if (list.size() == 0) throw new ToInterfaceException("Usuario sem acesso a nenhuma empresa");

		// This check runs after the lookup, so an unknown identifier reports "inexistente" before
		// a non-email one is told to ask the superuser.
		if (!Tools.isEMail(email))
			throw new ToInterfaceException("Solicite ao superusuário do estabelecimento");
		Sessao s = new Sessao(u.getUsr());
		// The token is a random 128-bit number in hexadecimal, stored as a Sessao row of the user
		// with the client IP. trocaSenha later looks it up by ses_token.
		s.setIP(getClientIP()).setToken(new BigInteger(128, new SecureRandom()).toString(16));
		s.insert();
		// The token goes in the URL fragment after the application URL, followed by the
		// redefinirSenha flag.
		String texto = "Para trocar sua senha, clique no link abaixo:\n\n" + getAppUrl() + "#ses_token=" + s.getToken() + "&redefinirSenha\n\n* é necessário não está logado no sistema para acessar o link!";
		GoogleCmd.enviaEMailSincrono(1, email, "[Senha] Redefina sua senha", texto);
		return "OK";
	}

	public static HttpSession setDadosSessao(Usuario u, EmpresaUsuario eu, HttpServletRequest request) throws SQLException
	{
		// eu must come from a query that also selects emp_nome, mun_timezone, mun_ddd, mun_nome,
		// uf_sigla and nfe_crt, because these are read from it by name.
		HttpSession session = request.getSession();
		String timezone = eu.getMunicipioTimezone();
		// An empty timezone leaves the thread timezone unchanged.
		if (!timezone.isEmpty()) Datetime.setThreadTimezone(TimeZone.getTimeZone(timezone));

		u.setRotinas(getRotinas(eu.getEmp(), u.getUsr()));
		session.setAttribute("emp", eu.getEmp());
		session.setAttribute("emp_nome", eu.getString("emp_nome"));
		session.setAttribute("mun_timezone", timezone);
		session.setAttribute("mun_ddd", eu.getString("mun_ddd"));
		session.setAttribute("mun_nome", eu.getString("mun_nome"));
		session.setAttribute("uf_sigla", eu.getString("uf_sigla"));
		session.setAttribute("nfe_crt", eu.getString("nfe_crt"));
		session.setAttribute("usr", u.getUsr());
		session.setAttribute("usr_nome", u.getNome());
		session.setAttribute("usr_email", u.getEMail());
		session.setAttribute("eus_papeis", u.getString("eus_papeis"));
		try {
			// Records the login as a Sessao whose token is the servlet session id, and keeps its
			// key in the session. On a read-only database the insert failure is tolerated and
			// "ses" stays unset.
			Sessao s = new Sessao(u.getUsr()).setEmp(eu.getEmp()).setHora().setToken(session.getId()).setIP(request.getRemoteAddr());
			s.insert();
			session.setAttribute("ses", s.getSes());
		} catch (SQLException e) {
			throwIfNotReadonly(e);
		}

		// The suffix is added only when missing, so repeated calls do not stack it.
		if (Init.instancia == Init.INSTANCIA.TESTE && !u.getNome().endsWith("-" + Init.instancia)) u.setNome(u.getNome() + "-" + Init.instancia);
		return session;
	}

	@Cmd.Action
	public Usuario mudaEmpresa(@Cmd.Param(name = "_emp") int emp, @Cmd.Param(defaultValue = "", name = "pos") int pos, @Cmd.Param(defaultValue = "", name = "fpg") int fpg) throws Exception
	{
		// Requires a logged-in user and an active link to the target company, then rebuilds the
		// session for that company and updates its last-login time.
		Usuario u = _getUsuarioLogado();
		if (u == null) throw new ToInterfaceException("Sessão inválida.");
		EmpresaUsuario eu = new EmpresaUsuario().retrieveOne("select eu.*, e.emp_nome, n.nfe_crt, n.nfe_cnpj, ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone , m.mun_ddd, m.mun_nome, u.uf_sigla\n" + //
				" from EmpresaUsuario eu\n" + //
				"   join Empresa e on e.emp=eu.emp" + //
				"   left join NFeEmpresa n on e.emp=n.emp" + //
				"   left join Municipio m on m.mun=e.mun" + //
				"   left join Uf u on u.uf=m.uf\n" + //
				" where eu.emp=? and eu.usr=?" + //
				"  and ifnull(eu.EUs_Inativo,'N')!='S'\n" //
				, emp, u.getUsr());
		if (eu == null) throw new ToInterfaceException("Usuario sem acesso a esta empresa");
		setDadosSessao(u, eu, request);
		try {
			new EmpresaUsuario().execUpdate("update EmpresaUsuario set eus_ultimologin=? where emp=? and usr=?", new Date(), eu.getEmp(), eu.getUsr());
		} catch (SQLException e) {
			throwIfNotReadonly(e);
		}
		u.setAll(eu);
		// A nonzero pos attaches the company's POS list to the user, ordered by pos.
		if (pos != 0)
			u.setTransient(POS.class, new POS().retrieveListParameters("select * from POS p where p.Emp=? order by pos", emp));
		// A nonzero fpg attaches the active payment methods plus that fpg even when it is
		// inactive. They are ordered by fpg_order, with 999 when empty, and then by description.
		if (fpg != 0)
			u.setTransient(FormaPagamento.class,
					new FormaPagamento().retrieveListParameters("select * from FormaPagamento f where f.Emp=?" + //
							"   and (IfNull(f.fpg_inativo,'N')<>'S'" + //
							"       or f.fpg=?" + //
							"       )" + //
							" order by IfNull(f.fpg_order,999), f.fpg_desc", emp, fpg));

		LogCmd.log(u.getUsr(), "MudaEmpresa", getClientIP() + " " + getClientSO(), new Entity[] { eu });
		return u;
	}

	@Cmd.Action
	public List<EmpresaUsuario> getUsuariosParaLogin(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "rtn") String rtn) throws Exception
	{
		// Lists the company's active users ordered by name.
		List<EmpresaUsuario> list = new EmpresaUsuario().retrieveListParameters("select eu.*, u.usr_nome from EmpresaUsuario eu " + //
				"  join Usuario u on u.usr=eu.usr" + //
				" where eu.emp=?" + //
				"  and ifnull(eu.EUs_Inativo,'N')!='S'" + //
				" order by u.usr_nome", emp);
		return list;

	}

	@Cmd.Action
	public List<Log> getUltimosIPs(@Cmd.Param(name = "emp") int emp) throws Exception
	{
		// Returns the company's 30 most recent login log rows, newest first by log id.
		String sql = "SELECT u.usr_nome, l.* FROM Log l" + //
				"  join Usuario u on u.usr=l.usr_log" + //
				" where l.emp=? " + //
				"  and Log_Classe='EmpresaUsuario' " + //
				"  and Log_Texto='login'" + //
				" order by log desc limit 30";
		List<Log> list = new Log().retrieveListParameters(sql, emp);
		// A synthetic first entry labelled "Este IP" carries the caller's current IP.
		list.add(0, new Log().setHora().set("usr_nome", "Este IP").setParametro(getClientIP()));
		return list;
	}

	@Cmd.Action
	public Usuario validaSenha(Map<String, String> dados) throws Exception
	{
		int usr = Str.strToInt(dados.get("usr"));
		int emp = Str.strToInt(dados.get("emp"));
		EmpresaUsuario u = new EmpresaUsuario().retrieveOne("select eu.*, u.usr_nome, u.usr_password from EmpresaUsuario eu" + //
				"  join Usuario u on u.usr=eu.usr" + //
				" where eu.emp=? and eu.usr=? " + //
				" and ifnull(eu.EUs_Inativo,'N')!='S'", emp, usr);
		if (u == null) throw new RuntimeException("Usuário Inexistente");
		// Tries the numbered fields usr_password1, usr_password2 and so on, each with _pbk and
		// _sha1 variants. It returns at the first match and stops with "Senha inválida" at the
		// first missing plain field. For example, if fields 1 and 2 are sent and neither matches,
		// i=3 finds no field and throws.
		for (int i = 1;; i++)
		{
			String pass = dados.get("usr_password" + i), passPBK = dados.get("usr_password" + i + "_pbk"), passSHA1 = "sha1:" + dados.get("usr_password" + i + "_sha1");
			if (pass == null) throw new ToInterfaceException("Senha inválida");

			String password = u.getPassword();
			// The returned user carries the stored password value that matched.
			if (password.equals(pass) || password.equals(passPBK) || password.equals(passSHA1)) return new Usuario(usr).setNome(u.getNome()).setPassword(password);
		}
	}

	public static Usuario validaSenha(int emp, int usr, String... pass) throws SQLException
	{
		EmpresaUsuario u = new EmpresaUsuario().retrieveOne("select eu.*, u.usr_nome, u.usr_password from EmpresaUsuario eu" + //
				"  join Usuario u on u.usr=eu.usr" + //
				" where eu.emp=? and eu.usr=? " + //
				" and ifnull(eu.EUs_Inativo,'N')!='S'", emp, usr);
		if (u == null) throw new RuntimeException("Usuário Inexistente");
		// Each candidate is compared as-is with the stored value, with no hashing; the first match
		// is returned.
		for (String p : pass)
			if (p.equals(u.getPassword())) return new Usuario(usr).setNome(u.getNome()).setPassword(p);
		throw new ToInterfaceException("Senha inválida");
	}

	public static int getUltimoPapel(int emp) throws SQLException
	{
		// Returns the highest role id of the company, or 0 when the query returns no row.
		String sql = "select max(pap) as pap from Papel where emp=?";
		Papel p = new Papel().retrieveOne(sql, emp);
		if (p == null) return 0;
		return p.getPap();
	}

	public static List<Usuario> getUsuariosParaTrocaDeLogin(int emp) throws SQLException
	{
		// Active users of the company who either have access on the company's current turno or are
		// not restricted to a specific turno.
		String sql = "select eu.*, u.*, tu.*"
				+ " from EmpresaUsuario eu join Usuario u on u.usr=eu.usr join Empresa e on e.emp=eu.emp left join TurnoUsuario tu on tu.emp=eu.emp and tu.trn=e.trn and tu.usr=eu.usr"
				+ " where eu.emp=? and ifnull(eus_inativo,'N')!='S' and (ifnull(tu.tus_acesso,'N')='S'"
				+ " or ifnull(eu.eus_turnoespecifico,'N')<>'S')"
				+ " order by eus_letra, usr_nome";
		List<Usuario> list = new Usuario().retrieveListParameters(sql, emp);
		boolean temLetra = false;
		for (Usuario uu : list)
			if (!uu.getLetra().isEmpty())
			{
				temLetra = true;
				break;
			}
		// If any user has a letter, only users with letters are kept. The backward loop means
		// removing an element never shifts indices that are still to be visited.
		if (temLetra)
		{
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).getLetra().isEmpty()) list.remove(i);
				else list.get(i).setPassword(null);
			return list;
		}
		// no user has a letter: assign 0-9, then letters in list order
		int i = 0;
		for (Usuario uu : list)
		{
			// Indices 0-9 become digits, and 10-35 become 'A'-'Z' because 10+55 is 65, the code
			// for 'A'. From 36 the offset is 61, so index 36 gives 'a'. For example, the eleventh
			// user gets 'A'.
			if (i <= 9) uu.setLetra("" + i);
			else if (i <= 35) uu.setLetra("" + (char) (i + 55));
			else uu.setLetra("" + (char) (i + 55 + 6));
			uu.setPassword(null);

			i++;
		}
		return list;
	}

	public static class MSG
	{
		/**
		 * Suffix appended after the email in the error raised when the user has no active company.
		 */
		public static final String NAO_E_UM_USUARIO_DE_NENHUMA_EMPRESA = " não é um usuário de nenhuma empresa.";
	}
}
