/*
 * Maps a user row keyed by usr: name, full name, email, password, login token and expiry, and
 * last-access time. Most string setters go through setTrimmedString. Columns prefixed eus_ and the
 * routine list under X.ROTINAS are read and written on the same instance without being declared in
 * F. SQL.PARA_INCLUSAO_DE_FUNCIONARIO joins Usuario with EmpresaUsuario and Funcionario by email.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"usr"})
public class Usuario extends Entity<Usuario>{

	public Usuario(int usr) {
		setUsr(usr);
		clearChanged();
	}
	public Usuario() {}

	public int getUsr() {
		return getInteger(F.USR);
	}
	public String getNome() {
		return getTrimmedString(F.NOME);
	}
	public String getNomeCompleto() {
		return getTrimmedString(F.NOME_COMPLETO);
	}
	// The stored value must be the String[] given to setRotinas; any other type makes the cast
	// throw ClassCastException.
	public String[] getRotinas() {
		return (String[]) get(X.ROTINAS);
	}
	public Usuario setRotinas(String[] rotinas) {
		set(X.ROTINAS, rotinas);
		return this;
	}
	public Usuario setUsr(int usr) {
		set(F.USR, usr);
		return this;
	}
	public String getToken() {
		return getString(F.TOKEN);
	}

	public Date getTokenExpire() {
		return getDate(F.TOKEN_EXPIRE);
	}

	public String getFacebook() {
		return getTrimmedString(F.FACEBOOK);
	}
	public Usuario setEmail(String email) {
		setTrimmedString(F.EMAIL, email);
		return this;
	}
	public Usuario setNome(String nome) {
		setTrimmedString(F.NOME, nome);
		return this;
	}
	public Usuario setNomeCompleto(String nomeCompleto) {
		setTrimmedString(F.NOME_COMPLETO, nomeCompleto);
		return this;
	}
	public Usuario setToken(String token) {
		setTrimmedString(F.TOKEN, token);
		return this;
	}
	public Usuario setFacebook(String facebook) {
		setTrimmedString(F.FACEBOOK, facebook);
		return this;
	}
	public Usuario setFoto(String foto) {
		setTrimmedString(Usuario.F.FOTO, foto);
		return this;
	}
	public Usuario setPassword(String password) {
		setTrimmedString(F.PASSWORD, password);
		return this;
	}
	public Usuario setUltimoAcesso(Date ultimoAcesso) {
		set(F.ULTIMO, ultimoAcesso);
		return this;
	}
	public Usuario setTokenExpire(Date tokenExpire) {
		set(F.TOKEN_EXPIRE, tokenExpire);
		return this;
	}
	public Usuario hidePassword() {
		hide(F.PASSWORD);
		return this;
	}
	public Date getUltimoAcesso() {
		return getDate(F.ULTIMO);
	}
	public String getPassword() {
		return getString(F.PASSWORD);
	}
	public String getEMail() {
		return getString(F.EMAIL);
	}
	// True only when the password column holds null; it is checked with get, not getString.
	public boolean isSemPassword() {
		return get(F.PASSWORD)==null;
	}

	// Read by literal name, since eus_inativo is not one of the columns in F.
	public boolean isInativo() {
		return getBoolean("eus_inativo");
	}

	public static class F {
		public static final String USR = "usr";
		public static final String NOME = "usr_nome";
		public static final String NOME_COMPLETO = "usr_nomecompleto";
		public static final String FOTO = "usr_foto";
		public static final String FONE = "usr_fone";
		public static final String EMAIL = "usr_email";
		public static final String VOZ = "usr_voz";
		public static final String FACEBOOK = "usr_facebook";
		public static final String ULTIMO = "usr_hrultimoacesso";
		public static final String PASSWORD = "usr_password";
		public static final String TOKEN = "usr_token";
		public static final String TOKEN_EXPIRE = "usr_tokenexpire";
	}
	public static class X {
		public static final String PASSWORD_FACEBOOK = "FACEBOOK";
		public static final String ROTINAS = "_rtn";
	}
	public static class SQL {
		/**
		 * The three placeholders bind in order: the company id for the EmpresaUsuario join, the
		 * same id for the Funcionario join, and then the email. The left joins keep the user row
		 * even when neither company row exists.
		 */
		public static final String PARA_INCLUSAO_DE_FUNCIONARIO = "select u.usr, u.usr_nome, u.usr_nomecompleto, u.usr_email, eu.*, f.fun_nome, f.fun_nomecompleto from Usuario u   left join EmpresaUsuario eu on eu.emp=? and u.usr=eu.usr   left join Funcionario f on f.emp=? and u.usr=f.usr where u.usr_email=?";
	}
	// eus_letra is read and written by literal name, outside F.
	public String getLetra() {
		return getString("eus_letra");
	}
	public Usuario setLetra(String letra) {
		return set("eus_letra", letra);
	}
}
