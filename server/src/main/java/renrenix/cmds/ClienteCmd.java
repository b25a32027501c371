/*
 * Serves the customer-facing web actions: restoring or creating a customer session, resolving a
 * Venda from a numeric code, listing the menu and products, adding and confirming items, calling
 * staff, starting payments, e-mail signup and confirmation, and SMS phone checks that match
 * Cliente rows. Session state is a Json kept in the HttpSession under this class's name, with the
 * Empresa, Venda, Cliente, Sessao and Usuario held as transients. Many actions read that Json
 * first; when it is absent and the request has a "vd" parameter, they call codigoVd to build it
 * and then read the Venda from it. The static bannedIPs set is read by several actions before any
 * work. The static novosUsuarios map carries pending users from signup or esqueci until confirma
 * inserts them. SMS checks run in order: pedeCodigoPorSMS stores a Sessao token, then validaFone,
 * validaCpf and validaDtNasc look it up again and count matching Cliente rows.
 */
package renrenix.cmds;

import guru.GuruDB;
import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Evento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Integracao;
import renrenix.entities.NF;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Sessao;
import renrenix.entities.Sms;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import nfe.danfe.NFCeQRCode;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.mail.GMailSend;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.Cors;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.HttpCode;
import telnovo.web.ToInterfaceException;

@Cors
@SuppressWarnings("unchecked")
public class ClienteCmd extends RenreNixCmd {
	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Static and shared by every request. garcom, pedir, carrinho, signup, esqueci, confirma,
	 * forgetMe, loginPelaVenda and solicitaMesa answer 503 "IP banido" when the caller's IP is in
	 * it. This class only reads the set.
	 */
	public static Set<String> bannedIPs = new HashSet<String>();
	/**
	 * Pending users keyed by e-mail. signup and esqueci put a Usuario that carries a random hash
	 * under P.HASH_KEY and the caller's IP under P.IP. confirma removes the entry after inserting
	 * it, and limpaNovosUsuarios removes entries whose last access is more than a day old. Single
	 * Hashtable calls are synchronized, but iteration needs the explicit lock that
	 * limpaNovosUsuarios takes.
	 */
	public static Hashtable<String, Usuario> novosUsuarios = new Hashtable<String, Usuario>();

	/**
	 * Cookie name written by novoObjetoSessaoECookie with the HttpSession id as its value.
	 * getSessao later looks for a Sessao whose ses_token equals that value, so a customer can get
	 * the session back after the HttpSession has expired.
	 */
	public static final String SESSION_RECOVERY = "CONSUMIDOR_SESSION_RECOVER";

	/**
	 * Returns the cached session Json when there is one. Otherwise it tries to rebuild the Json
	 * from the recovery cookie, and failing that it builds a fresh Json from emp. With no cached
	 * Json, no usable cookie and emp 0, it throws "Sem sessão".
	 */
	@Action
	@Cors
	public Json getSessao(@Param(name = "emp", defaultValue = "") int emp) throws Exception {

		HttpSession httpSession = request.getSession(true);
		Json result = (Json) httpSession.getAttribute(ClienteCmd.class.getName());

		// The cached Json is returned as it is; nothing in it is re-read from the database on this
		// path.
		if (result != null) { return result; }

		//recupera sessao perdida
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies, so the loop is guarded.
		if (cookies != null)
		for (Cookie cook : cookies)
			if (cook.getName().equals(SESSION_RECOVERY)) {
				// An empty value is what this method writes when it clears the cookie, so such a
				// cookie is skipped and the loop goes on to the next one.
				if (!cook.getValue().isEmpty()) {
					// Several Sessao rows can share a token, and "order by ses desc" makes the
					// newest one win.
					Sessao s = new Sessao().retrieveOne("select * from Sessao where ses_token=? order by ses desc", cook.getValue());
					// Recovery works only within 24 hours of the hour stored in the Sessao. For
					// example, a Sessao stored 25 hours ago is deleted in the else branch and the
					// cookie is cleared.
					if (s != null && Datetime.untilNowInHours(s.getHora()) <= 24) {
						// Updates the last-use time so the stored row reflects this recovery.
						s.setHrUltima();
						s.update();
						result = new Json();
						result.setTransient(s);

						Empresa e = _getEmpresaDoDB(s.getEmp());
						// Only these Empresa fields stay visible in the Json sent to the client.
						e.hideFieldsOutOf("emp", "emp_nome", "mun_timezone", "mun_ddd", "trn", "uf");
						result.setTransient(e);
						int cli = s.getCli();
						if (s.getVd() > 0) {
							Venda v = _getVenda(s.getEmp(), s.getVd());
							if (v != null) {
								// The Sessao's own cli takes priority; the Venda's cli is used
								// only when the Sessao has 0.
								cli = cli == 0 ? v.getCli() : cli;
								result.setTransient(v);
							}
						}
						if (cli > 0) {
							Cliente c = _getCliente(s.getEmp(), cli);
							if (c != null) {
								c.hideFieldsOutOf("cli", "cli_nome");
								result.setTransient(c);
							}
						}
						// The Json is stored before the config flag is added. The later result.set
						// still reaches the session because it is the same object.
						httpSession.setAttribute(ClienteCmd.class.getName(), result);

						// When the checkout payment option is enabled for this emp, the client
						// receives "S" under that config's name. Otherwise the key is absent.
						if (ConfigCmd.getBoooleanConfig(s.getEmp(), Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT)) {
							result.set(Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT.toString(), "S");
						}

						return result;
					} else {
						// An expired Sessao row is deleted before the cookie is cleared.
						if (s != null)
							s.delete();
					}
					// limpa o cookie de recuperação inválido
					Cookie cookie = new Cookie(SESSION_RECOVERY, "");
					cookie.setPath("/");
					response.addCookie(cookie);
					break;
				}
			}

		// This is reached when there is no cookie, no matching Sessao or an expired one; emp is
		// then the only way left to build a session.
		if (emp == 0)
			throw new ToInterfaceException("Sem sessão");

		// A fresh session holds only the Empresa. No Sessao row is inserted on this path, so no
		// recovery cookie is written either.
		result = new Json();
		Empresa e = _getEmpresaDoDB(emp);
		e.hideFieldsOutOf("emp", "emp_nome", "mun_timezone", "mun_ddd", "trn", "uf");
		result.setTransient(e);

		if (ConfigCmd.getBoooleanConfig(emp, Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT)) {
			result.set(Config.V.MEIO_PAGAMENTO_CIELO_CHECKOUT.toString(), "S");
		}

		httpSession.setAttribute(ClienteCmd.class.getName(), result);

		return result;
	}

	/**
	 * Starts over from a base64 "hash" whose decoded text holds key=value pairs (ses, vd,
	 * cli_email, cli_fone). It drops any existing HttpSession, then binds a Venda and a Sessao as
	 * the hash allows. Any ToInterfaceException raised inside the try is turned into a new
	 * anonymous Sessao, with the message returned under "_msg".
	 */
	@Action
	@Cors
	public Json getNovaSessao(@Param(name = "usr_token", defaultValue = "") String token, @Param(name = "emp", defaultValue = "") int emp, @Param(name = "hash") String hash) throws Exception {

		// getSession(false) returns null when no session exists; a new one is created only in that
		// case.
		HttpSession httpSession = request.getSession(false);

		if (httpSession != null) {
			Json attribute = (Json) httpSession.getAttribute(ClienteCmd.class.getName());
			httpSession.invalidate();
		} else
			httpSession = request.getSession(true);

		Empresa e = _getEmpresaDoDBeSetaTimezone(emp);
		e.hideFieldsOutOf("emp", "emp_nome", "mun_timezone", "mun_ddd", "trn", "uf");
		Json result = new Json();
		result.setTransient(e);

		Venda v = null;
		Cliente c = null;
		try {
			// The decoded text is read with getFromHash; a key that is missing yields "".
			String hashOpen = new String(FileUtil.fromBase64(hash));

			String sesMnemonico = getFromHash(hashOpen, "ses");
			String vdSenha = getFromHash(hashOpen, "vd");
			String email = getFromHash(hashOpen, "cli_email");
			String fone = getFromHash(hashOpen, "cli_fone");
			getFromHash(hashOpen, "cli");

			Sessao s = null;

			// A hash that has neither a ses nor a vd value fails here, and the catch below still
			// returns a usable fresh Sessao.
			if (vdSenha.isEmpty() && sesMnemonico.isEmpty())
				throw new ToInterfaceException("Token sem identificação de sessão");

			if (!vdSenha.isEmpty()) {
				// getVendaComSenha throws ToInterfaceException on bad or ambiguous codes, which
				// lands in the same catch as the null check.
				v = getVendaComSenha(emp, vdSenha);
				if (v == null)
					throw new ToInterfaceException("Token com venda inválida");
			}

			// With no ses value, a new Sessao is tied to the Venda from the vd code.
			if (sesMnemonico.isEmpty())
				s = novoObjetoSessaoECookie(emp, httpSession, v);
			else {
				// The Sessao must match both the mnemonic and this emp.
				s = new Sessao().setSesFromMnemonico(sesMnemonico).setEmp(emp).retrieve();
				if (s == null)
					throw new ToInterfaceException("Token com sessão inválida");
				String token1 = s.getToken();
				// The stored token must equal the incoming hash and, when a Venda was given, the
				// Sessao must point at that same vd. On a mismatch with a Venda, a new Sessao is
				// created for that Venda; without a Venda the call fails.
				if (!token1.equals(hash) || (v != null && s.getVd() != v.getVd())) {
					if (v == null)
						throw new ToInterfaceException("Sessão com token inválido");
					else
						s = novoObjetoSessaoECookie(emp, httpSession, v);
				} else {
					// marca e-mail e telefone do cliente como validados quando conferem com o token
					if (s.getCli() != 0) {
						c = _getCliente(s.getEmp(), s.getCli());
						// The e-mail is marked as validated only when it is not validated yet and
						// the hash's e-mail equals the Cliente's e-mail, ignoring case. The phone
						// check below follows the same rule.
						if (!email.isEmpty() && !c.isValidouEMail() && email.equalsIgnoreCase(c.getEMail())) {
							c.setValidouEMail();
							c.update();
							LogCmd.log(0, "Validou", c.getEMail(), new Entity[] { c, v });
						}
						if (!fone.isEmpty() && !c.isValidouFone() && fone.equalsIgnoreCase(c.getFone())) {
							c.setValidouFone();
							c.update();
							LogCmd.log(0, "Validou", c.getFone(), new Entity[] { c, v });
						}
					}
					// On a successful match the token is replaced with the current session id, so
					// the same hash no longer matches this Sessao afterwards.
					s.setToken(httpSession.getId()).setHrUltima();
					s.update();
				}

				// When the Sessao already names a vd but the hash gave no code, the full Venda is
				// loaded from the Sessao.
				if (s.getVd() != 0 && v == null)
					v = _getVendaCompleta(s.getEmp(), s.getVd());
			}

			// The Cliente of the Venda replaces the one found through the Sessao.
			if (v != null && v.getCli() > 0)
				c = _getCliente(v.getEmp(), v.getCli());

			// Only cli and cli_nome of the Cliente reach the client.
			if (c != null)
				c.hideFieldsOutOf("cli", "cli_nome");

			result.setTransient(v);
			result.setTransient(c);
			result.setTransient(s);
		} catch (ToInterfaceException ee) {
			result.set("_msg", ee.getMessage());
			Sessao s = novoObjetoSessaoECookie(emp, httpSession, null);
			result.setTransient(s);
		}
		return result;
	}

	/**
	 * Inserts a Sessao for emp with the current hour and the session id as token, adding vd and
	 * cli when a Venda is given. It then sets the recovery cookie at path "/" with the same
	 * session id, which is the value getSessao searches for in ses_token.
	 */
	private Sessao novoObjetoSessaoECookie(int emp, HttpSession httpSession, Venda v) throws SQLException {
		Sessao s;
		s = new Sessao();
		s.setEmp(emp).setHora().setToken(httpSession.getId());
		if (v != null)
			s.setVd(v.getVd()).setCli(v.getCli());

		s.insert();

		Cookie cookie = new Cookie(SESSION_RECOVERY, httpSession.getId());
		cookie.setPath("/");
		response.addCookie(cookie);
		return s;
	}

	/**
	 * Returns the text after the first "param=" up to the first '&', '#' or space. For example,
	 * with "ses=AB&vd=1234567#x" and param "vd", the text after "vd=" is "1234567#x", which is cut
	 * at '#' to give "1234567". If "param=" does not occur, it returns "".
	 */
	private String getFromHash(String hash, String param) {
		param = param + "=";
		if (!hash.contains(param)) { return ""; }

		hash = hash.substring(hash.indexOf(param) + param.length());

		if (hash.contains("&"))
			hash = hash.substring(0, hash.indexOf('&'));
		if (hash.contains("#"))
			hash = hash.substring(0, hash.indexOf('#'));
		if (hash.contains(" "))
			hash = hash.substring(0, hash.indexOf(' '));

		return hash;
	}

	/**
	 * Older session entry point. It takes the vd code from the decoded hash when one is present
	 * (digits only), keeps the Json in the session, loads the Empresa when emp changes, swaps or
	 * refreshes the Venda, passes payment data on when fpg is given, and records the logged
	 * Usuario's emp and last access.
	 */
	@Action
	@Cors
	public Json getSessaoOld(@Param(name = "usr_token", defaultValue = "") String token, @Param(name = "emp", defaultValue = "") int emp, @Param(name = "vd", defaultValue = "") String vdMaisSenha, @Param(name = "ses", defaultValue = "") String ses, @Param(name = "hash", defaultValue = "") String hash, @Param(name = "fpg", defaultValue = "") int fpg, @Param(name = "pag_autorizacao", defaultValue = "") String pagAutorizacao) throws SQLException {
		if (!hash.isEmpty()) {
			hash = new String(FileUtil.fromBase64(hash));
			if (hash.contains("vd=")) {
				String s = hash.substring(hash.indexOf("vd=") + "vd=".length());
				if (s.contains("&"))
					s = s.substring(0, s.indexOf('&'));
				if (s.contains("#"))
					s = s.substring(0, s.indexOf('#'));
				if (s.contains(" "))
					s = s.substring(0, s.indexOf(' '));
				// Only digits are kept, so "12-3456" becomes "123456" before the Venda is looked
				// up.
				s = Str.onlyDigits(s);
				vdMaisSenha = s;
			}
		}

		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result == null)
			setSessionAttribute(ClienteCmd.class, result = new Json());

		Empresa e = (Empresa) result.getTransient(Empresa.class);

		// The Empresa is reloaded only when a positive emp differs from the cached one.
		if (emp > 0 && (e == null || e.getEmp() != emp)) {
			e = getEmpresa(emp);
			Config c = ConfigCmd.getConfig(emp, Config.V.MEIO_PAGAMENTO_PAGSEGURO_TOKEN);
			// The client is sent "uol"="S" when this emp has a non-empty payment token config.
			if (c != null && !c.getValorString().isEmpty()) {
				e.set("uol", "S");
			}
			result.setTransient(e);

		}

		Venda v = (Venda) result.getTransient(Venda.class);

		if (!vdMaisSenha.isEmpty()) {
			Venda v2 = getVendaComSenha(e.getEmp(), vdMaisSenha);
			if (v2 == null)
				result.set(P.MSG, "A venda referenciada pelo código " + vdMaisSenha + " é inválida.");
			else
				result.setTransient(v2);
		} else if (v != null) {
			// A cached Venda that belongs to another emp is dropped; otherwise it is re-read so
			// its totals are current.
			if (v.getEmp() != e.getEmp()) // mudou de emp
				result.removeTransient(Venda.class);
			else
				// soh pra pegar os dados atuais
				result.setTransient(v.retrieve());
		}

		if (v != null && hash.contains("cli_email=*")) {
			String s = hash.substring(hash.indexOf("vd=") + "vd=".length());
			if (s.contains("&"))
				s = s.substring(0, s.indexOf('&'));
			if (s.contains("#"))
				s = s.substring(0, s.indexOf('#'));
			if (s.contains(" "))
				s = s.substring(0, s.indexOf(' '));
			if (s.startsWith("*"))
				s = s.substring(1);

			if (v.getEMail().contains(s)) { // okkk email confere.
			}
		}

		// A positive fpg passes the authorization code on to the online-payment helper, together
		// with the Venda read from the session before this call.
		if (fpg > 0) {
			PagSeguroCmd.codigoTransacao(emp, v, fpg, pagAutorizacao);
		}

		Usuario u = (Usuario) result.getTransient(Usuario.class);
		// Stores the current emp and the time on the Usuario row of the logged user.
		if (u != null && e != null)
			u.execUpdate("update Usuario set emp=?, usr_hrultimoacesso=? where usr=?", e.getEmp(), new Date(), u.getUsr());
		return result;
	}

	/**
	 * Resolves the Venda from a code and stores it in the session Json, creating the Json and
	 * loading the Empresa as needed. Several actions call it as a fallback when the request has a
	 * "vd" but the session has no Json.
	 */
	@Action
	@Cors
	public Json codigoVd(@Param(name = "emp", defaultValue = "") int emp, @Param(name = "vd") String vdMaisSenha) throws SQLException {
		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result == null)
			setSessionAttribute(ClienteCmd.class, result = new Json());

		Empresa e = (Empresa) result.getTransient(Empresa.class);

		// The Empresa is reloaded only when a positive emp differs from the cached one.
		// setSessionAttribute is called again after each change so the stored attribute is
		// refreshed.
		if (emp > 0 && (e == null || e.getEmp() != emp)) {
			e = getEmpresa(emp);
			result.setTransient(e);
			setSessionAttribute(ClienteCmd.class, result);
		}

		if (e == null)
			throw new ToInterfaceException("Sem estabelecimento definido");

		Usuario u = (Usuario) result.getTransient(Usuario.class);
		Venda v = (Venda) result.getTransient(Venda.class);
		if (!vdMaisSenha.isEmpty()) {
			Venda v2 = getVendaComSenha(e.getEmp(), vdMaisSenha);
			if (v2 == null)
				throw new ToInterfaceException("Código inválido");
			// A Venda with no customer user yet is assigned to the logged Usuario. One that is
			// already assigned is left as it is.
			if (v2.getUsrCliente() == 0 && u != null) {
				v2.setUsrCliente(u.getUsr());
				v2.update();
			}
			result.setTransient(v2);
			setSessionAttribute(ClienteCmd.class, result);
		} else if (v != null && v.getEmp() != emp) {
			result.removeTransient(Venda.class);
			setSessionAttribute(ClienteCmd.class, result);
		}
		return result;
	}

	/**
	 * Passes only when the session Json holds a Usuario whose usr equals the argument. It throws
	 * when the ids differ, and "Sem sessão" when either the Json or the Usuario is missing.
	 */
	private void checkUsr(int usr) {
		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result != null) {
			Usuario u = (Usuario) result.getTransient(Usuario.class);
			if (u != null) {
				if (u.getUsr() != usr) { throw new ToInterfaceException("Você está conectado com dois usuários diferentes"); }
				return;
			}
		}
		throw new ToInterfaceException("Sem sessão");
	}

	/**
	 * Builds the online menu from three queries: groups that have at least one active, sellable,
	 * online, positively priced product; those products; and the option items of sellable
	 * products. Option items are attached to their parent products in memory.
	 */
	@Action
	@Cors
	public Json getCardapio(@Param(name = "emp") int emp) throws Exception {
		// ifnull(grp_order, 9999) puts groups with no order after the ordered ones, and the group
		// id breaks ties.
		RecordList<GrupoProduto> grps = new GrupoProduto().retrieveListParameters(""
				+ " select"
				+ " g.grp, g.grp_desc, g.grp_order, g.grp_observacoes, g.grp_img, g.grp_disponivelonline"
				+ " from GrupoProduto g"
				+ " where g.emp=?"
				+ "   and exists("
				+ "         select * from Produto p where p.emp=g.emp and p.grp=g.grp"
				+ "        and p.prd_ativo='S' and p.prd_venda='S' and p.prd_cardapioonline='S'"
				+ "        and p.prd_precovenda>0"
				+ "       )"
				+ " order by ifnull(g.grp_order,9999),g.grp", emp);
		// Products marked available online come first, then by prd_order (9999 when unset), then
		// by the long description, falling back to prd_desc.
		RecordList<Produto> prds = new Produto()
				.retrieveListParameters(""
						+ " select p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_order"
						+ "   ,p.prd_qtddouble, p.prd_horariocliente, p.prd_tipo, p.prd_disponivelonline, p.prd_img, p.prd_opcoes"
						+ "   ,p.prd_desccompleta "
						+ "   ,p.prd_estoque, p.prd_disponibilidadeturno, p.prd_vendaturno,p.prd_validaestoquevenda "
						+ "   , g.grp, g.grp_order, g.grp_desc"
						+ " from Produto p "
						+ " left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
						+ " where p.emp=? "
						+ "   and p.prd_venda='S' "
						+ "   and p.prd_ativo='S' "
						+ "   and p.prd_precovenda>0 and p.prd_cardapioonline='S' order by ifnull(p.prd_disponivelonline,'N') desc, ifnull(p.prd_order,9999), ifnull(p.prd_desccompleta,p.prd_desc)",
						emp);

		// This query does not require prd_cardapioonline or a positive price on the parent. Items
		// whose parent is not in prds are dropped by the null check below.
		RecordList<ProdutoItem> prdItens = new ProdutoItem().retrieveListParameters(""
				+ "select pi.*, p1.*"
				+ " from Produto p0 "
				+ "   join ProdutoItem pi on pi.emp=p0.emp and pi.prd=p0.prd "
				+ "   join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente "
				+ "where p0.emp=? "
				+ "   and p0.prd_venda='S' "
				+ "   and p0.prd_ativo='S' "
				+ "   and p0.prd_precovenda is not null "
				+ "   and ifnull(pi.pit_opcao,'')<>'' "
				+ "order by pi.prd, pi.pit_opcao, p1.prd_desc, pi.pit", emp);

		for (ProdutoItem pi : prdItens) {
			// The SQL already excludes empty pit_opcao; this check also guards values that read as
			// empty through getOpcao.
			if (pi.getOpcao().isEmpty()) { continue;
			}
			Produto p = ProdutoCmd.getProduto(prds, pi.getPrd());
			if (p != null) {
				p.setItemOpcional(pi);
			}
		}

		// When the session has a Venda, products already ordered in it are added with grp -99
		// instead of their real group. As a result, a product can appear twice in the list.
		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao != null) {
			Venda v = (Venda) sessao.getTransient(Venda.class);
			if (v != null) {
				// acrescenta os produtos já pedidos na venda
				String sql;

				// The emp and vd are concatenated into the SQL as ints from the session Venda.
				// This query does not filter on prd_cardapioonline.
				sql = "select distinct p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_order"
						+ "   ,p.prd_qtddouble, p.prd_horariocliente, p.prd_disponivelonline, p.prd_img"
						+ "   ,p.prd_desccompleta "
						+ "   ,p.prd_estoque, p.prd_disponibilidadeturno, p.prd_vendaturno,p.prd_validaestoquevenda, p.prd_venda7"
						+ "   , -99 as grp"
                        + " from VendaItem vi"
                        + " join Produto p on p.emp=vi.emp and p.prd=vi.prd"
                        + " where p.prd_ativo='S' "
                        + "   and  p.prd_venda='S' "
                        + "   and p.prd_precovenda>0 "
                        + "   and vi.emp=" + v.getEmp()
                        + " and vi.vd=" + v.getVd()
						+ " order by ifnull(p.prd_disponivelonline,'N') desc, ifnull(p.prd_order,9999), p.prd_venda7 desc, p.prd_desc";
				prds.addAll(new Produto().retrieveList(sql));
			}
		}

		Json result = new Json();
		result.setTransient(GrupoProduto.class, grps).setTransient(Produto.class, prds);

		return result;
	}

	/**
	 * Reloads the session's Venda with its Empresa, Turno and NF state, its items in launch order
	 * and its payments with form descriptions. It recomputes the derived totals and stores the
	 * fresh Venda back in the session.
	 */
	@Action
	public Venda getConta() throws Exception {
		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			// Without a session, a "vd" request parameter is required, and codigoVd builds the
			// session from it and the "emp" parameter.
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");

		String sql = ""
				+ " select"
				+ "  e.emp_nome"
				+ ",v.*"
				+ ",t.*"
				+ ",n.nf_transmitida,n.nf_autorizada,n.nf_rejeitada,n.nf_cancelada"
				+ ", n.nf_tpemis, n.nf_epecprotocolo "
				+ " ,u.usr_nome "
				+ " from Venda v "
				+ "   join Empresa e on e.emp=v.emp "
				+ "   join Turno t on t.emp=v.emp and t.trn=v.trn "
				+ "   left outer join Mesa m on m.Emp=v.Emp and m.Mes=v.Mes "
				+ "   left outer join NF n on n.Emp=v.Emp and n.Vd=v.Vd "
				+ "   left outer join Usuario u on u.Usr=v.Usr_Abriu "
				+ " where v.Emp=? "
				+ "   and v.Vd=?";
		// retrieveOne re-reads the Venda with the joined columns, replacing the session copy.
		v = v.retrieveOne(sql, v.getEmp(), v.getVd());

		sql = ""
				+ " select vi.* "
				+ " from VendaItem vi "
				+ " where vi.emp=? "
				+ "  and vi.vd=? "
				+ " order by vi.itm_hrlancamento";
		RecordList<VendaItem> list = new VendaItem().retrieveListParameters(sql, v.getEmp(), v.getVd());
		v.setTransient(VendaItem.class, list);

		sql = ""
				+ " select vp.*, fp.fpg_desc"
				+ " from VendaPagamento vp "
				+ "   join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"
				+ " where vp.emp=? "
				+ "  and vp.vd=?"
				+ " order by vp.pag_hrlancamento";
		RecordList<VendaPagamento> list2 = new VendaPagamento().retrieveListParameters(sql, v.getEmp(), v.getVd());
		v.setTransient(VendaPagamento.class, list2);

		// Runs after the item and payment lists are attached, since the recalculation uses the
		// Venda with those lists.
		VendasCmd.calculaRepiqueEtcTransientEAtualizaFalta(v);

		sessao.setTransient(v);

		return v;
	}

	/**
	 * Starts an online payment of valor for the session's Venda and returns what the payment
	 * helper builds.
	 */
	@Action
	public Json getUOL(@Param(name = "emp") int emp, @Param(name = "pag_valor") double valor) throws Exception {
		// The minimum is checked before any session lookup; for example, 0.99 is rejected at once.
		if (valor < 1)
			throw new ToInterfaceException("Valor mínimo para pagamentos é R$1");

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");
		// A Venda that is fechada takes no payments.
		if (v.isFechada())
			throw new ToInterfaceException("Mesa encerrada não aceita pagamentos");

		Json result = PagSeguroCmd.getUrlPagamentoOnLine(emp, valor, v);
		return result;
	}

	/**
	 * Same flow as getUOL but for the card checkout. The Venda is re-read through _getVenda for
	 * this emp, and the caller's referer is passed along to build the checkout URL.
	 */
	@Action
	public Json getCieloCheckoutUrl(@Param(name = "emp") int emp, @Param(name = "pag_valor") double valor) throws Exception {

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v != null)
			v = _getVenda(emp, v.getVd());

		if (v == null)
			throw new ToInterfaceException("Mesa inválida");
		if (v.isFechada())
			throw new ToInterfaceException("Mesa encerrada não aceita pagamentos");

		// A value below 1 is rejected only when it is also below what is still owed. For example,
		// with 0.50 owed, a payment of 0.50 passes; with 10.00 owed, 0.50 fails.
		if (valor < 1 && valor < v.getVrFalta())
			throw new ToInterfaceException("Valor mínimo para pagamentos é R$1");

		Json result = CieloCmd.getUrlCieloCheckout(emp, valor, v, getReferer());
		return result;
	}

	/**
	 * Returns the logged Usuario re-read from the database with the password hidden, and keeps
	 * that refreshed copy in the session.
	 */
	@Action
	public Usuario getPerfil() throws Exception {
		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null)
			throw new ToInterfaceException("Sem sessão");
		Usuario u = (Usuario) sessao.getTransient(Usuario.class);
		if (u == null)
			throw new ToInterfaceException("Sessão sem usuario.");
		u = u.retrieve();
		u.hidePassword();
		sessao.setTransient(u);
		return u;
	}

	/**
	 * Returns the text between the first <qrCode> and the following </qrCode> in the XML of the
	 * session Venda's NF. It requires the NF to exist and be authorized. For example,
	 * "<a><qrCode>X</qrCode></a>" yields "X".
	 */
	@Action
	public String getNF() throws Exception {
		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null)
			throw new ToInterfaceException("Sem sessão");

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");

		NF n = NFCmd.getNFComXML(v.getEmp(), v.getVd());
		if (n == null)
			throw new ToInterfaceException("NFC-e não emitida");
		if (!n.isAutorizada())
			throw new ToInterfaceException("NFC-e não autorizada");

		String xml = n.getXml();

		// Cutting at <qrCode> first makes the later indexOf("</qrCode>") search only from that tag
		// onward.
		xml = xml.substring(xml.indexOf("<qrCode>"));

		return xml.substring("<qrCode>".length(), xml.indexOf("</qrCode>"));
	}

	/**
	 * Clears vd and cli on the stored Sessao row and drops the Venda from the session Json, so a
	 * later getSessao recovery no longer brings the Venda back. It returns "OK" even when there
	 * was nothing to clear.
	 */
	@Action
	public String esquecerVenda(@Param(name = "emp") int emp) throws Exception {

		HttpSession httpSession = request.getSession(true);
		Json result = (Json) httpSession.getAttribute(ClienteCmd.class.getName());
		if (result != null) {
			Sessao s = (Sessao) result.getTransient(Sessao.class);
			if (s != null)
				s.setVd(0).setCli(0).update();
			result.setTransient(Venda.class, null);
		}
		return "OK";
	}

	/**
	 * Mail subjects and bodies. The placeholders in angle brackets (<usr_nome>, <link>,
	 * <emp_nome>, <opt-out>) are replaced with replaceAll before sending.
	 */
	public static class EMAIL {

		public static final String CADASTRO_SUBJ = "Confirmação de cadastro";
		public static final String CADASTRO_TEXT = ""
				+ "Olá! <usr_nome>\n"
				+ "\n"
				+ "Você está recebendo esse e-mail para confirmar seu cadastro no MesaApp.\n"
				+ "A única informação necessária para passar a utilizar nosso sistema é seu e-mail.\n"
				+ "Lembramos que NUNCA enviamos e-mails indesejáveis para nossos usuários!\n"
				+ "\n"
				+ "Clique aqui para confirmar seu cadastro:\n"
				+ "   <link>\n"
				+ "\n"
				+ "* este link estará disponível por tempo limitado.";

		public static final String ESQUECI_SUBJ = "Redefinição de senha";
		public static final String ESQUECI_TEXT = ""
				+ "Olá! <usr_nome>\n"
				+ "\n"
				+ "Você está recebendo esse e-mail porque solicitou uma redefinição de senha.\n"
				+ "Se não reconhece esse pedido, é só ignorar essa mensagem, mas, por favor, nos avise.\n"
				+ "Lembramos que NUNCA enviamos e-mails indesejáveis para nossos usuários!\n"
				+ "\n"
				+ "Clique aqui para definir uma nova senha:\n"
				+ "   <link>\n"
				+ "\n"
				+ "* este link estará disponível por tempo limitado.";

		public static final String VENDA_SUBJ = "Sua mesa";
		public static final String VENDA_TEXT = ""
				+ "Olá!\n"
				+ "\n"
				+ "Você está recebendo esse e-mail para confirmar seu check-in em uma mesa do <emp_nome>.\n"
				+ "\n"
				+ "Por esse canal você pode:\n"
				+ "   - Visualizar o cardápio\n"
				+ "   - Chamar o garçom\n"
				+ "   - Comandar pedidos\n"
				+ "   - Fechar sua conta\n"
				+ "\n"
				+ "Clique aqui para acessar sua conta:\n"
				+ "   <link>\n"
				+ "\n"
				+ "\n"
				+ "Não foi você? Clique aqui para não receber mais esse tipo de mensagem:\n"
				+ "   <opt-out>\n"
				+ "\n"
				+ "\n"
				+ "*Lembramos que temos a política de NUNCA enviar e-mails indesejáveis para nossos usuários!\n"
				+ "\n";

		// the account of the settings (mail.*), where they name one
		public static final String USER = GuruDB.getConfig().getProperty("mail.user", "sender@mail.example");
		/**
		 * These values are static final, so they are read once when the class is loaded; later
		 * config changes are not seen until a restart.
		 */
		public static final String PASS = GuruDB.getConfig().getProperty("mail.pass", "<SMTP_PASSWORD>");
		public static final String FROM = GuruDB.getConfig().getProperty("mail.from", "sender@mail.example");
	}

	/**
	 * Keys shared between requests and entity extras. IP and HASH_KEY are stored on pending
	 * Usuario objects, MSG matches the "_msg" key that getNovaSessao sets, and CONFIRMAR and
	 * LIMPAR equal the op values that carrinho compares.
	 */
	public static class P {
		public static final String IP = "_IP";
		public static final String HASH_KEY = "_hash";
		public static final String URL = "_url";
		public static final String OPERACAO = "_op";
		public static final String CONFIRMAR = "confirmar";
		public static final String LIMPAR = "limpar";
		public static final String OLD_PASSWORD = "usr_password0";
		public static final String NEW_PASSWORD = "usr_password1";
		public static final String MSG = "_msg";
		public static final String UOL = "uol";
	}

	/**
	 * Records a GARCOM Evento for the session's Venda and sets vd_chamando to 'S' on it. Both
	 * writes run between startTransaction and the commit call. A fechada Venda is refused.
	 */
	@Action
	@Cors
	public Evento garcom(@Param(name = "evt_obs") String obs) throws SQLException, AddressException, MessagingException {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");

		// The session copy can be stale, so the Venda is re-read before its state is checked.
		v = v.retrieve(); // só pra pegar atual

		if (v.isFechada()) {
			throw new ToInterfaceException("Mesa fechada");
		}
		Usuario u = (Usuario) sessao.getTransient(Usuario.class);

		DB.startTransaction();

		Evento ev = new Evento().setEmp(v.getEmp()).setVd(v.getVd()).setTipo(Evento.TIPO.GARCOM.ID).setFechadoNull()
				.setHora(new Date()).setIP(getClientIP());
		if (u != null)
			ev.setUsr(u.getUsr());
		// An obs that is blank after trimming is not stored.
		if (!obs.trim().isEmpty())
			ev.setObs(obs);

		ev.insert();
		v.execUpdate("update Venda set vd_chamando='S' where emp=? and vd=?", v.getEmp(), v.getVd());

		DB.commitTransactionIfStartedInThisMethod();

		return ev;
	}

	/**
	 * Adds qtd of product prd to the session Venda as a customer order. The checks are: the IP is
	 * not banned, a session exists (or is built from "vd"), emp matches the Venda, vdSenha matches
	 * the end of its password, the Venda is neither fechada nor encerrada, qtd is 1 to 10, and the
	 * product's schedule allows it now.
	 */
	@Action
	@Cors
	public VendaItem pedir(@Param(name = "emp") int emp, @Param(name = "vd") String vdSenha, @Param(name = "prd") int prd, @Param(name = "itm_qtd") int qtd, @Param(name = "itm_obs", defaultValue = "") String obs, @Param(name = "prd_opcoes", defaultValue = "") String prdOpcoes) throws Exception {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");

		if (emp != v.getEmp()) {
			throw new ToInterfaceException("Estabelecimento incorreto. Você está com duas janelas abertas?");
		}
		// endsWith accepts any ending of the stored password. For example, with "123" stored, both
		// "123" and "23" pass.
		if (!v.getVdSenha().endsWith(vdSenha)) {
			throw new ToInterfaceException("Mesa incorreta. Você está com duas janelas abertas?");
		}

		v = v.retrieve(); // só pra pegar atual

		if (v.isFechada()) {
			throw new ToInterfaceException("Mesa fechada");
		}
		if (v.isEncerrada())
			throw new ToInterfaceException("Mesa está encerrada para pedidos");
		Usuario u = (Usuario) sessao.getTransient(Usuario.class);

		// The product is looked up before the quantity check, so an unknown product fails first.
		Produto p = _getProdutoAVendaOnline(emp, prd);

		if (qtd < 1 || qtd > 10) {
			throw new ToInterfaceException("Quantidade deve ser entre 1 e 10");
		}

		// The customer schedule takes priority; the waiter schedule applies only when the customer
		// one is empty, and with both empty there is no time limit.
		String horario = p.getHorarioCliente();
		if (horario.isEmpty())
			horario = p.getHorarioGarcom();
		if (!horario.isEmpty()) {
			GradeHorario grade = new GradeHorario(horario);
			if (!grade.podeAgora())
				throw new ToInterfaceException("Produto fora de horário: " + Datetime.toStr_HH_MM(new Date()));
		}

		// "cliente:" is prefixed to the note so the item shows it was launched by the customer.
		// Only the first returned item is logged and returned.
		List<VendaItem> vi = VendasCmd.addVendaItemStatic(u, v, p, qtd, "cliente:" + obs, prdOpcoes, true, true);
		LogCmd.log(u, "lancamento", "CLIENTE", new Entity[] { vi.get(0), p });

		return vi.get(0);
	}

	/**
	 * Confirms ("confirmar") or removes ("limpar") basket items listed as itm0, itm1, … in dados,
	 * each with its expected quantity in itm_qtd0, itm_qtd1, …. Totals are updated afterward and
	 * the refreshed account from getConta is returned.
	 */
	@Action
	@Cors
	public Venda carrinho(@Param(name = "emp") int emp, @Param(name = "vd") String vdSenha, @Param(name = "_op") String op, Map<String, String> dados) throws Exception {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		if (sessao == null) {
			if (request.getParameter("vd") == null)
				throw new ToInterfaceException("Sem sessão");
			codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
			sessao = (Json) getSessionAttribute(ClienteCmd.class);
		}

		Venda v = (Venda) sessao.getTransient(Venda.class);
		if (v == null)
			throw new ToInterfaceException("Mesa inválida");

		if (emp != v.getEmp()) {
			throw new ToInterfaceException("Estabelecimento incorreto. Você está com duas janelas abertas?");
		}
		if (!v.getVdSenha().endsWith(vdSenha)) {
			throw new ToInterfaceException("Mesa incorreta. Você está com duas janelas abertas?");
		}

		v = v.retrieve(); // só pra pegar atual

		if (v.isFechada()) {
			throw new ToInterfaceException("Mesa fechada");
		}

		Usuario u = (Usuario) sessao.getTransient(Usuario.class);

		// The lock is taken before the transaction and released in finally, even when a basket
		// check throws midway.
		DBLock.lock(v);
		try {
			DB.startTransaction();

			// Indexes are read in order until the first missing one. For example, with itm0, itm1
			// and itm3 present, only itm0 and itm1 are processed.
			for (int i = 0; dados.containsKey("itm" + i); i++) {
				VendaItem vi = new VendaItem().retrieveOne("select vi.*, p.* from VendaItem vi join Produto p on p.emp=vi.emp and p.prd=vi.prd where vi.emp=? and vi.vd=? and vi.itm=?", emp, v.getVd(), dados.get("itm" + i));
				// Each item must still exist, have exactly the quantity the client saw, and have
				// status 'B'. Otherwise the whole request stops with the "recarregue" message.
				if (vi == null || vi.getQtd() != Str.strToDouble(dados.get("itm_qtd" + i)) || vi.getStatus() != 'B') {
					throw new ToInterfaceException("Cesta de produtos desatualizada. Recarregue a página");
				}
				// The join loaded the Produto columns into vi; setAll copies them into a Produto
				// for the price and schedule checks.
				Produto p = new Produto().setAll(vi);

				if (op.equals("confirmar")) {
					String horario = p.getHorarioCliente();
					if (horario.isEmpty())
						horario = p.getHorarioGarcom();
					if (!horario.isEmpty()) {
						GradeHorario grade = new GradeHorario(horario);
						if (!grade.podeAgora())
							throw new ToInterfaceException("Produto fora de horário: " + Datetime.toStr_HH_MM(new Date()));
					}

					double preco = 0;
					// A delivery Venda uses the delivery price, falling back to the normal sale
					// price; other Vendas use the sale price.
					if (v.isDelivery())
						preco = p.getPrecoDeliveryOuVenda();
					else
						preco = p.getPrecoVenda();

					// Confirmation sets the price at this moment, stamps the time and moves the
					// status from 'B' to 'C'.
					vi.setVrUnitario(preco).setVrCheio().setHrLancamento(new Date()).setStatus('C');
					LogCmd.log(u, "lancamento", "CONFIRMA", new Entity[] { vi });
					vi.update();
					VendasCmd.insereItensLancaAutomatico(v, vi, p);
				} else if (op.equals("limpar")) {
					vi.delete();
					// After deletion, the turn's sales for the product are recalculated, so the
					// stock figures leave out the removed basket item.
					EstoqueCmd.calculaVendasTurnoProduto(emp, v.getTrn(), vi.getPrd());
					LogCmd.log(u, "exclui", "LIMPA CESTA", new Entity[] { vi });
				}
			}

			// Any other op value runs the checks but changes no item; the totals are still
			// recalculated.
			VendasCmd.updateVendaTotalizadores(v);

			DB.commitTransactionIfStartedInThisMethod();
		} finally {
			DBLock.unlock(v);
		}

		return getConta();
	}

	/**
	 * Returns one sellable product with its option items and, when the session has a Venda, the
	 * items of that product already in it, newest first.
	 */
	@Action
	public Produto getProduto(@Param(name = "emp") int emp, @Param(name = "prd") int prd) throws Exception {
		Produto p = _getProdutoAVenda(emp, prd);

		String sql;

		RecordList<ProdutoItem> prdItens = new ProdutoItem().retrieveListParameters(""
				+ "select pi.*, p1.*"
				+ " from ProdutoItem pi  "
				+ "   join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente "
				+ "where pi.emp=? and pi.prd=? "
				+ "   and ifnull(pi.pit_opcao,'')<>'' "
				+ "order by pi.prd, pi.pit_opcao, p1.prd_desc, pi.prd_componente", emp, prd);
		for (ProdutoItem pi : prdItens) {
			if (pi.getOpcao().isEmpty()) { continue;
			}
			p.setItemOpcional(pi);
		}

		if (p.getHorarioCliente().isEmpty()) {
			String horarioGarcom = p.getHorarioGarcom();
		}

		LOGGER.debug(p.toJson());

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		// A failure to build the session from "vd" is logged and ignored, so the product is still
		// returned without Venda items.
		if (sessao == null && request.getParameter("vd") != null)
			try {
				codigoVd(Str.strToInt(request.getParameter("emp")), request.getParameter("vd"));
				sessao = (Json) getSessionAttribute(ClienteCmd.class);
			} catch (Exception e) {
				// ignorado: o produto é retornado mesmo sem venda válida
				LOGGER.debug(e);
			}

		if (sessao != null) {
			Venda v = (Venda) sessao.getTransient(Venda.class);
			if (v != null) {
				sql = "select vi.*, u.usr_nome "
						+ " from VendaItem vi "
						+ "  left join Usuario u on u.usr=vi.usr_lancou "
						+ " where vi.emp=? and vi.vd=? and vi.prd=? order by vi.itm_hrlancamento desc";
				RecordList<VendaItem> list = new VendaItem().retrieveListParameters(sql, emp, v.getVd(), prd);
				p.setTransient(VendaItem.class, list);
			}
		}
		return p;
	}

	/**
	 * Finds the Venda in the Empresa's current trn from a code whose last three digits are
	 * vd_senha and whose leading digits are the final digits of vd. Non-digits are removed first.
	 * mil is "1" followed by the zeros Str.repl builds for the prefix length, and the SQL compares
	 * v.vd modulo mil with the prefix. For example, "12345-678" gives senha "678" and prefix
	 * 12345; with mil 100000, vd 12345 and 212345 both qualify.
	 */
	@SuppressWarnings("static-access")
	public static Venda getVendaComSenha(int emp, String vdMaisSenha) throws SQLException {
		String s = Str.onlyDigits(vdMaisSenha);
		// At least four digits are needed: three for the password and at least one for the vd.
		if (s.length() < 4)
			throw new ToInterfaceException("Código de mesa inválido");

		String senha = s.substring(s.length() - 3);
		String s1 = s.substring(0, s.length() - 3);
		int vd = Str.strToInt(s1);
		String mil = "1" + Str.repl("0", s1.length());
		String sql = "select v.*"
				+ "       , u.usr_nome from Empresa e "
				+ " join Venda v on v.emp=e.emp and v.trn=e.trn "
				+ " left join Cliente c on c.emp=v.emp and c.cli=v.cli "
				+ " left join Usuario u on u.usr=v.usr_abriu where e.emp=? and v.vd_senha=? "
				+ " and v.vd-floor(v.vd/" + mil + ")*" + mil + "=?";
		RecordList<Venda> list = new Venda().retrieveListParameters(sql, emp, senha, vd);
		// No match and more than one match both throw, so an ambiguous short prefix fails instead
		// of picking a row.
		if (list.size() == 0)
			throw new ToInterfaceException("Nenhuma venda encontrada");
		if (list.size() > 1)
			throw new ToInterfaceException("Não foi possível localizar venda");

		return list.get(0);
	}

	/**
	 * Loads the Empresa with its current trn, the Municipio DDD, and the timezone of the
	 * Municipio, falling back to the timezone of its Uf through ifnull.
	 */
	@Action
	@Cors
	public static Empresa getEmpresa(@Param(name = "emp") int emp) throws SQLException {
		String sql = ""
				+ " select e.emp,e.emp_nome,e.trn"
				+ " , ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone "
				+ " , m.mun_ddd"
				+ " from Empresa e "
				+ " join Municipio m on m.mun=e.mun "
				+ " join Uf u on u.uf=m.uf "
				+ " where e.emp=?";

		Empresa result = new Empresa().retrieveOne(sql, emp);

		return result;
	}

	/**
	 * Attaches to the Usuario, under Venda.class, every Venda without a closing time where the
	 * user is usr_cliente or the Venda e-mail equals the user's e-mail.
	 */
	private void incluiVendasAbertas(Usuario u) throws SQLException {
		// recarrega as vendas em aberto do usuário
		int usr = u.getUsr();
		String eMail = u.getEMail();
		final Class<Venda> c = Venda.class;
		final String sql = ""
				+ "select v.emp, v.vd, v.vd_mesadesc, v.vd_dtgerencial, v.vd_hrprimeiro, v.vd_hrultimo"
				+ ", vd_vrprodutos, vd_vrdescontos, vd_vrpagamentos, vd_qtditens, vd_vrrepique, vd_vrcouvert"
				+ ", vd_pessoas, vd_vrfalta, vd_nome, vd_cpf, vd_email"
				+ ", u.usr_nome as garcom"
				+ " from Venda v"
				+ "    join Turno t on t.emp=v.emp and t.trn=v.trn"
				+ "    left join Usuario u on u.usr=v.usr_abriu"
				+ " where v.vd_hrfechamento is null    and (v.usr_cliente=?"
				+ "     or v.vd_email=?)";
		List<Venda> vendas = new Venda().retrieveListParameters(sql, usr, eMail);
		u.setTransient(c, vendas);
	}

	/**
	 * Starts a signup: it rejects banned IPs, blank names or e-mails, and existing users (409). It
	 * then mails a confirmation link that carries the e-mail and a random hash, and keeps the
	 * pending Usuario in novosUsuarios until confirma receives that hash. It returns null on
	 * success.
	 */
	@Action
	@Cors
	public Jsonnable signup(@Param(name = "usr_email") String email, @Param(name = "usr_nome") String nome, @Param(name = "usr_password") String pass, @Param(name = "_url") String url) throws SQLException, AddressException, MessagingException {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		String email1 = email.trim();
		String nome1 = nome.trim();
		if (email1.isEmpty()) { throw new ToInterfaceException("Email inválido"); }
		if (nome1.isEmpty()) { throw new ToInterfaceException("Nome inválido"); }
		Usuario u = new Usuario().setEmail(email1);
		if (u.retrieve() != null) { throw new ToInterfaceException(HttpCode.CONFLITO_409, "Usuário já existente em nossos cadastros."); }

		String hash = getHash();
		u = new Usuario().setNome(nome1).setEmail(email1).setPassword(pass).set(P.HASH_KEY, hash).setUltimoAcesso(new Date()).set(P.IP, getClientIP());

		Usuario uu = novosUsuarios.get(email1);
		if (uu != null) { // troca pelo existente, (salvo se "nome" ou "password" estiver alterado)
			if (pass.equals(uu.getPassword()) && nome1.equals(uu.getNome())) {
				u = uu;
			} else
				novosUsuarios.remove(uu);
		}

		// The link becomes url#usr_email=E#_hash=H, followed by #vd=V and #emp=M when the session
		// holds a Venda and an Empresa.
		url += "#" + "usr_email" + "=" + email1 + "#" + P.HASH_KEY + "=" + hash;
		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result != null) { // pegando venda e empresa, se tiver
			Venda v = (Venda) result.getTransient(Venda.class);
			Empresa e = (Empresa) result.getTransient(Empresa.class);
			if (v != null) {
				url += "#vd=" + v.getVd();
			}
			if (e != null) {
				url += "#emp=" + e.getEmp();
			}
		}

		String text = EMAIL.CADASTRO_TEXT;
		text = text.replaceAll("<link>", url);
		text = text.replaceAll("<usr_nome>", nome1);
		// The mail is sent before the pending entry is stored, so if sending throws, no entry is
		// kept for this e-mail.
		GMailSend.sendEMailSMTP(EMAIL.USER, EMAIL.PASS, EMAIL.FROM, email1, text, EMAIL.CADASTRO_SUBJ, null, "text", null, System.out);
		// Expired entries are cleared before the new one is added, so each signup also trims the
		// map.
		limpaNovosUsuarios();
		novosUsuarios.put(email1, u);
		return null;
	}

	/**
	 * Mails a reset link with a new hash to an existing user and stores that user, with the
	 * password hidden, in novosUsuarios under the e-mail. An unknown e-mail gets 401.
	 */
	@Action
	@Cors
	public Jsonnable esqueci(@Param(name = "usr_email") String email, @Param(name = "_url") String url) throws SQLException, AddressException, MessagingException {
		getReferer();

		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Usuario u = new Usuario().setEmail(email).retrieve();

		if (u == null) { throw new ToInterfaceException(HttpCode.NAO_AUTORIZADO_401, "Usuário inexistente em nossos cadastros"); }
		String hash = getHash();
		u.set(P.HASH_KEY, hash).setUltimoAcesso(new Date()).set(P.IP, getClientIP()).hidePassword();
		// Same link layout as signup: #usr_email, #_hash, then #vd and #emp when the session has
		// them.
		url += "#" + "usr_email" + "=" + email + "#" + P.HASH_KEY + "=" + hash;

		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result != null) { // pegando venda e empresa, se tiver
			Venda v = (Venda) result.getTransient(Venda.class);
			Empresa e = (Empresa) result.getTransient(Empresa.class);
			if (v != null) {
				url += "#vd=" + v.getVd();
			}
			if (e != null) {
				url += "#emp=" + e.getEmp();
			}
		}

		String text = EMAIL.ESQUECI_TEXT;
		text = text.replaceAll("<link>", url);
		text = text.replaceAll("<usr_nome>", u.getNome());
		GMailSend.sendEMailSMTP(EMAIL.USER, EMAIL.PASS, EMAIL.FROM, email, text, EMAIL.ESQUECI_SUBJ, null, "text", null, System.out);
		limpaNovosUsuarios();
		novosUsuarios.put(email, u);
		return null;
	}

	/**
	 * Scales a SecureRandom double in [0, 1) by one million and replaces the decimal point with
	 * '0', so the result is digits only. For example, 123456.789 becomes "1234560789".
	 */
	public static String getHash() {
		return ("" + new SecureRandom().nextDouble() * 1E06).replace('.', '0');
	}

	/**
	 * Turns a pending signup into a real Usuario. It refuses e-mails that already have a Usuario
	 * (409), and missing pending entries or wrong hashes (404). It then hides the hash and IP
	 * extras, inserts the user, removes the pending entry and returns the user with the password
	 * hidden.
	 */
	@Action
	@Cors
	public Usuario confirma(@Param(name = "usr_email") String email, @Param(name = "_hash") String hash) throws SQLException {

		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Usuario u = new Usuario().setEmail(email).retrieve();
		if (u != null) { throw new ToInterfaceException(HttpCode.CONFLITO_409, "Usuário já existente em nossos cadastros"); }

		u = novosUsuarios.get(email);
		if (u == null) { throw new ToInterfaceException(HttpCode.NAO_ENCONTRADO_404, "E-mail não cadastrado ou link inválido."); }

		if (!hash.equals(u.getString(P.HASH_KEY))) { throw new ToInterfaceException(HttpCode.NAO_ENCONTRADO_404, "Hash inválido"); }

		u.hide(P.HASH_KEY).hide(P.IP).setUltimoAcesso(new Date());
		u.insert();
		novosUsuarios.remove(email);

		u.hidePassword();

		return u;
	}

	/**
	 * Removes every pending user whose last access is more than 24 × 3,600,000 ms (86,400,000 ms,
	 * one day) before now. The lock on the map keeps other Hashtable calls out while the iterator
	 * walks and removes.
	 */
	private static void limpaNovosUsuarios() {
		Date d = new Date();
		synchronized (novosUsuarios) {
			for (Iterator<Map.Entry<String, Usuario>> it = novosUsuarios.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Usuario> e = it.next();
				if (e.getValue().getUltimoAcesso().getTime() < d.getTime() - 24 * 3600000) { // um dia = 24h
					LOGGER.debug("limpando 'novosUsuarios' >> " + e);
					it.remove();
				}
			}
		}
	}

	/**
	 * Removes only the Usuario and the Venda from the session Json; the Empresa and the Sessao
	 * stay, so the page keeps its company context.
	 */
	@Action
	@Cors
	public Jsonnable logout() throws SQLException {
		Json result = (Json) getSessionAttribute(ClienteCmd.class);
		if (result != null) {
			result.setTransient(Usuario.class, null);
			result.setTransient(Venda.class, null);
		}
		return null;
	}

	/**
	 * Works on the Usuario stored as its own session attribute, as loginPelaVenda stores it, not
	 * on the session Json. Vendas are detached and the user's Eventos deleted before the Usuario
	 * row is deleted, and the session attribute is then cleared.
	 */
	@Action
	@Cors
	public Jsonnable forgetMe() throws SQLException, AddressException, MessagingException {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Usuario u = (Usuario) getSessionAttribute(Usuario.class);
		if (u == null)
			throw new ToInterfaceException("Sem sessão");
		new Venda().execUpdate("update Venda set usr_cliente=null where usr_cliente=" + u.getUsr());
		new Evento().execUpdate("delete from Evento where usr=" + u.getUsr());
		u.delete();

		setSessionAttribute(Usuario.class, null);
		return u;
	}

	/**
	 * Logs a customer in from a Venda of the session's Empresa (or of _getEmpresa when there is no
	 * session Json) when hash equals the Venda's non-empty token. The user is the Venda's
	 * usr_cliente or, failing that, the Usuario with the Venda's e-mail, created when absent and
	 * then linked to the Venda.
	 */
	@Action
	@Cors
	public Jsonnable loginPelaVenda(@Param(name = "vd") int vd, @Param(name = "_hash") String hash) throws SQLException, AddressException, MessagingException {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Json sessao = (Json) getSessionAttribute(ClienteCmd.class);
		Empresa e = sessao == null ? _getEmpresa() : (Empresa) sessao.getTransient(Empresa.class);

		Venda v = new Venda().setEmp(e.getEmp()).setVd(vd).retrieve();
		if (v == null) { throw new ToInterfaceException(HttpCode.NAO_AUTORIZADO_401, "Venda inexistente"); }

		Usuario u;

		String tokenVenda = v.getToken();
		if (tokenVenda == null || tokenVenda.isEmpty() || !hash.equals(tokenVenda)) { throw new ToInterfaceException(HttpCode.NAO_AUTORIZADO_401, "Hash inválido"); }
		if (v.getUsrCliente() != 0) {
			u = new Usuario().setUsr(v.getUsrCliente()).retrieve();
			// A Venda that points at a Usuario that no longer exists is reported as a conflict
			// with the id.
			if (u == null) { throw new ToInterfaceException(HttpCode.CONFLITO_409, "Erro: USR=" + v.getUsrCliente()); }

		} else { // preenche o usrcliente baseado no e-mail
			String email = v.getEMail();
			u = new Usuario().setEmail(email).retrieve();
			if (u == null) { // se tb não tiver um usuário pelo e-mail, cria-se u.
				u = new Usuario().setEmail(email);
				u.insert();
			}
			v.setUsrCliente(u).update();
		}

		u.setUltimoAcesso(new Date()).update();

		if (e != null) {
			e.hideFieldsOutOf(Empresa.FIELD_LIST.SESSAO_CLIENTE);
			u.setTransient(e);

			// The Empresa, its timezone and DDD, the Usuario and the Venda are each stored as
			// separate session attributes, and also placed in the session Json when one exists.
			setSessionAttribute(e);
			setSessionAttribute("mun_timezone", e.getMunicipioTimezone());
			setSessionAttribute("mun_ddd", e.getMunicipioDDD());
		}
		setSessionAttribute(u);
		setSessionAttribute(v);
		if (sessao != null)
			sessao.setTransient(u).setTransient(v);

		return u;
	}

	/**
	 * Keeps at most one open SOLICITA_MESA Evento per user and emp from this path. When
	 * ev.retrieve() finds one, only its obs and desc are updated and it is returned; otherwise ev
	 * is inserted with the current time and the caller's IP.
	 */
	@Action
	@Cors
	public Evento solicitaMesa(@Param(name = "evt_obs") String obs, @Param(name = "evt_desc") String desc)
			throws SQLException, AddressException, MessagingException {
		String ip = getClientIP();
		if (bannedIPs.contains(ip)) { throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "IP banido"); }

		Usuario u = _getUsuarioLogado();
		Empresa e = _getEmpresaLogado();

		Evento ev = new Evento().setEmp(e.getEmp()).setUsr(u.getUsr()).setTipo(Evento.TIPO.SOLICITA_MESA.ID).setFechadoNull();
		Evento ee = ev.retrieve();
		if (ee != null) {
			ee.setObs(obs).setDesc(desc).update();
			return ee;
		}

		Date d = new Date();
		ev.setHora(d).setObs(obs).setDesc(desc).setIP(getClientIP()).insert();
		return ev;
	}

	/**
	 * Returns the logged user's open Eventos in the logged Empresa, and the Vendas of its current
	 * trn where the user is usr_cliente, each filled with payments, items and totals. The Evento
	 * list is in the result even when there are no Vendas.
	 */
	@Action
	@Cors
	public Json getTudo() throws Exception {
		Usuario u = _getUsuarioLogado();
		Empresa e = _getEmpresaLogado();
		List<Evento> eventos = new Evento().retrieveList("select * from Evento ev where ev.emp=" + e.getEmp() + " and ev.usr=" + u.getUsr() + " and ev.evt_fechado is null");
		Json result = new Json();
		result.set(Evento.class.getName(), eventos);
		String sql = ""
				+ "select v.*, u.usr_nome as usr_nome_abriu"
				+ " from Empresa e"
				+ "    join Venda v on v.emp=e.emp and v.trn=e.trn"
				+ " left join Usuario u on u.usr=v.usr_abriu"
				+ " where e.Emp=" + e.getEmp() + " and Usr_Cliente=" + u.getUsr();
		List<Venda> list = new Venda().retrieveList(sql);
		if (list != null && list.size() > 0) {
			for (Venda v : list) {
				VendasCmd.fillComPagamentosItensETotais(v);
			}
			result.set(Venda.class.getName(), list);
		} else
			return result;
		return result;
	}

	/**
	 * Lists active, sellable products with a positive price for emp, with their group.
	 * prd_desccompleta falls back to prd_desc.
	 */
	@Action
	@Cors
	public List<Produto> getProdutos(@Param(name = "emp") int emp) throws Exception {
		String sql = ""
				+ " select p.emp,p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_percrepique, p.prd_order  "
				+ " ,p.prd_qtddouble, p.prd_horariocliente, p.prd_disponivelonline, p.prd_img"
				+ "   ,ifnull(p.prd_desccompleta,p.prd_desc) as prd_desccompleta, p.prd_qtddouble, g.grp, g.grp_desc"
				+ " from Produto p "
				+ " left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
				+ " where p.prd_ativo='S' "
				+ " and p.prd_precovenda>0 "
				+ " and p.prd_venda='S' "
				+ " and p.emp=" + emp;

		List<Produto> result = new Produto().retrieveList(sql);
		return result;
	}

	/**
	 * Lists the distinct groups of active, positively priced products for emp. Unlike getProdutos,
	 * this query does not filter on prd_venda.
	 */
	@Action
	@Cors
	public List<GrupoProduto> getGrupos(@Param(name = "emp") int emp) throws Exception {
		String sql = ""
				+ " select distinct g.emp,g.grp, g.grp_desc, g.grp_order, g.grp_observacoes, g.grp_img, g.grp_disponivelonline"
				+ " from Produto p "
				+ " left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
				+ " where p.prd_ativo='S' "
				+ " and p.prd_precovenda>0 "
				+ " and p.emp=" + emp;

		List<GrupoProduto> result = new GrupoProduto().retrieveList(sql);
		return result;
	}

	/**
	 * checkUsr makes the caller's session user match usr before the history is read, so only the
	 * user's own Vendas across every Empresa are returned, newest first.
	 */
	@Action
	@Cors
	public List<Venda> getHistorico(@Param(name = "usr") int usr) throws Exception {
		checkUsr(usr);
		String sql = ""
				+ "select"
				+ " e.emp, e.emp_nome"
				+ " ,v.vd,v.vd_dtgerencial "
				+ ",v.vd_mesadesc "
				+ ",v.vd_vrprodutos "
				+ ",v.vd_hrprimeiro "
				+ ",v.vd_hrultimo "
				+ ",v.vd_vrfalta "
				+ ",v.vd_sinalizacao "
				+ ",v.vd_senha "
				+ ",v.vd_pessoas "
				+ ",v.usr_cliente "
				+ ",v.mes "
				+ " from Venda v "
				+ "   join Empresa e on e.emp=v.emp "
				+ " where v.usr_cliente=? "
				+ " order by v.vd_dtgerencial desc, v.emp, v.vd desc";
		return new Venda().retrieveListParameters(sql, usr);
	}

	/**
	 * Returns an existing Venda with its items and payments. The item total is computed in SQL as
	 * qtd × unit price − discount; for example, 2 × 10.50 − 1.00 = 20.00. The left joins keep
	 * items and payments whose product, group, user or payment form rows are missing.
	 */
	@Action
	@Cors
	public Venda getClienteVenda(@Param(name = "emp") int emp, @Param(name = "vd") int vd) throws Exception {
		Venda result = _getVendaExistente(emp, vd);

		String s = ""
				+ "select"
				+ "  vi.emp, vi.vd, vi.itm, vi.itm_desc, vi.itm_qtd, vi.Itm_VrUnitario,"
				+ " vi.itm_vrdesconto, (vi.itm_qtd*vi.Itm_VrUnitario)-vi.itm_vrdesconto as itm_vrtotal, vi.itm_obs, vi.itm_status, "
				+ " vi.itm_hrlancamento, vi.itm_hrproducaoinicio, vi.itm_hrproducaofim, vi.itm_hrentrega,"
				+ " p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_percrepique, p.prd_order "
				+ "   ,p.prd_qtddouble, p.prd_horariocliente, p.prd_disponivelonline, p.prd_img, p.prd_qtddouble "
				+ "   ,ifnull(p.prd_desccompleta,p.prd_desc) as prd_desccompleta "
				+ ", g.grp, g.grp_desc"
				+ ", u.usr_nome as garcom "
				+ " from VendaItem vi "
				+ "   left join Produto p on vi.emp=p.emp and vi.prd=p.prd "
				+ "   left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "
				+ "   left join Usuario u on u.usr=vi.usr_lancou "
				+ " where vi.emp=" + emp + " and vi.vd=" + vd;
		List<VendaItem> itens = new VendaItem().retrieveList(s);
		result.setTransient(VendaItem.class, itens);

		s = ""
				+ "select"
				+ "  vp.emp, vp.vd, vp.pag, "
				+ " vp.pag_hrlancamento, vp.pag_valor, fp.fpg, fp.fpg_desc, u.usr_nome as garcom "
				+ " from VendaPagamento vp "
				+ "   left join Usuario u on u.usr=vp.usr_lancou "
				+ "   left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg "
				+ " where vp.emp=" + emp + " and vp.vd=" + vd;
		List<VendaPagamento> pags = new VendaPagamento().retrieveList(s);
		result.setTransient(VendaPagamento.class, pags);

		return result;
	}

	/**
	 * Serves as an existence check: it throws "Venda inexistente [vd]" when no row for emp and vd
	 * joins its Turno.
	 */
	private Venda getClienteVendaExistente(int emp, int vd) throws SQLException {

		final String sql = ""
				+ "select"
				+ " v.emp, v.vd, v.vd_mesadesc, v.vd_dtgerencial, v.vd_hrprimeiro, v.vd_hrultimo"
				+ ", vd_vrprodutos, vd_vrdescontos, vd_vrpagamentos, vd_qtditens, vd_vrrepique, vd_vrcouvert"
				+ ", vd_pessoas, vd_vrfalta, vd_nome, vd_cpf, vd_email"
				+ ", u.usr_nome as garcom"
				+ " from Venda v"
				+ "    join Turno t on t.emp=v.emp and t.trn=v.trn"
				+ "    left join Usuario u on u.usr=v.usr_abriu"
				+ " where v.emp=" + emp + " and v.vd=" + vd;
		Venda result = new Venda().retrieveOne(sql);
		if (result == null) { throw new ToInterfaceException("Venda inexistente [" + vd + "]"); }
		return result;
	}

	/**
	 * Lets a logged user add an item directly as confirmed ('C'), marked as launched by the
	 * customer. No price is set here, and the Venda is returned through _getVenda.
	 */
	@Action
	@Cors
	public Venda incluiItem(@Param(name = "emp") int emp, @Param(name = "vd") int vd, @Param(name = "prd") int prd, @Param(name = "itm_qtd") double qtd, @Param(name = "itm_obs") String obs) throws Exception {
		int usr = getUsr();
		if (usr == 0)
			throw new ToInterfaceException(HttpCode.NAO_AUTORIZADO_401, "Usuário sem sessão");

		// verifica a existência da venda
		getClienteVendaExistente(emp, vd);

		// getClienteVendaExistente is called above only for its exception, so no item is inserted
		// into a Venda that does not exist.
		VendaItem it = new VendaItem(emp, vd);
		it.setPrd(prd).setQtd(qtd).setHrLancamento(new Date()).setUsrLancou(usr).setStatus('C').setClienteLancou(true);
		if (obs != null && !obs.isEmpty())
			it.setObs(obs);
		it.insert();

		return _getVenda(emp, vd);
	}

	/**
	 * Overridden with an empty body, so calls to checkEmp2 on this class do nothing.
	 */
	@Override
	protected void checkEmp2(int emp) {

	}

	@Action
	@Cors
	public static Json getConfigConsumidor(@Param(name = "emp") int emp) throws SQLException {
		return ConfigCmd.getConfigParaPagina(emp, Config.V_CONSUMIDOR);
	}

	/**
	 * Stores a text dump of the request (headers, parameters, then body) as an Integracao of type
	 * "sms-precheckin" for emp. Each part is read in its own try, so a failure in one part still
	 * keeps the others. Errors while saving are only printed, and "OK" is returned in every case.
	 */
	@Action
	public String preCheckin() throws Exception {
		String s = "";

		LOGGER.debug("\n\n\n\n\n\npreCheckin =============================");

		try {
			s = "HEADERS---------------";
			Enumeration<String> keys = request.getHeaderNames();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = request.getHeader(key);
				s += "\n" + key + "=" + value;
			}
		} catch (Exception e) {
			LOGGER.warn(e);
		}

		try {
			s += "\nPARAMETERS---------------";
			Enumeration<String> keys = request.getParameterNames();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = request.getParameter(key);
				s += "\n" + key + "=" + value;
			}
		} catch (Exception e) {
			LOGGER.warn(e);
		}

		// The parameters are read before the body. For a form-encoded POST, the container may
		// already have consumed the body to parse them, leaving this part empty.
		try {
			s += "\nBODY---------------\n";
			ServletInputStream is = request.getInputStream();
			s += FileUtil.loadStringInputStream(is);
		} catch (Exception e) {
			LOGGER.warn(e);
		}

		LOGGER.debug("\n\n\n" + s + "\n\n\n");

		try {
			String tipo = "sms-precheckin";
			Integracao i = new Integracao();
			int emp = Str.strToInt(request.getParameter("emp"));
			if (emp != 0)
				_getEmpresaDoDBeSetaTimezone(emp);
			i.setEmp(emp).setTipo(tipo);
			i.setDados(s);
			i.insert();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "OK";
	}

	/**
	 * Same dump as preCheckin but without the body. It uses the ses_token parameter as the
	 * Integracao id, lets save errors propagate, and returns the stored record, whose itg and id
	 * getQRCodeIntegracao accepts.
	 */
	@Action
	public Integracao preCheckinPagina() throws Exception {
		String s = "";

		try {
			s = "HEADERS---------------";
			Enumeration<String> keys = request.getHeaderNames();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = request.getHeader(key);
				s += "\n" + key + "=" + value;
			}
		} catch (Exception e) {
			LOGGER.warn(e);
		}

		try {
			s += "\nPARAMETERS---------------";
			Enumeration<String> keys = request.getParameterNames();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String value = request.getParameter(key);
				s += "\n" + key + "=" + value;
			}
		} catch (Exception e) {
			LOGGER.warn(e);
		}

		String tipo = "sms-precheckin";
		Integracao i = new Integracao();
		int emp = Str.strToInt(request.getParameter("emp"));
		if (emp != 0)
			_getEmpresaDoDBeSetaTimezone(emp);
		i.setEmp(emp).setTipo(tipo).setId(request.getParameter("ses_token"));
		i.setDados(s);

		i.insert();

		return i;
	}

	/**
	 * Sends a short numeric code by SMS and stores it in a new Sessao token shaped
	 * "DDD-phone-code". It then waits up to 30 seconds for the SMS to show a phone time before
	 * returning the Sessao id under "ses".
	 */
	@Action
	public Json pedeCodigoPorSMS(@Param(name = "emp") int emp, @Param(name = "cli_fone1") String ddd, @Param(name = "cli_fone2") String fone) throws Exception {

		String s = Str.onlyDigits(ddd);
		// A three-digit DDD with a leading zero is cut to two digits, so "011" becomes "11".
		if (s.length() == 3 && s.startsWith("0"))
			s = Str.right(s, 2);
		if (s.length() != 2) { throw new ToInterfaceException("Código de área (DDD) inválido [" + s + "]"); }

		String s1 = Str.onlyDigits(fone);
		// Only nine-digit numbers starting with 9 are accepted, for example "912345678".
		if (s1.length() != 9) { throw new ToInterfaceException("Número de telefone inválido [" + s1 + "]"); }
		if (!s1.startsWith("9")) { throw new ToInterfaceException("Número de telefone deve iniciar por 9"); }

		String token = "";
		Sessao s2 = new Sessao().setHora().setEmp(emp);

		for (int i = 0; i < 5; i++) {
			// The code is the last five characters of "0000", emp, a random value up to 1000 and
			// the current seconds, with non-digits removed. A '.' among those five characters
			// leaves a four-digit code.
			token = Str.onlyDigits(Str.right("" + "0000" + emp + new SecureRandom().nextDouble() * 1000 + Datetime.toStr_SS(new Date()), 5));
			s2.setToken(s + "-" + s1 + "-" + token);
			// Up to five codes are tried until one is not already a token for this emp; a
			// collision on the fifth try throws.
			if (s2.retrieveOne("select * from Sessao where emp=? and ses_token=?", emp, s2.getToken()) == null)
				break;
			if (i == 4)
				throw new ToInterfaceException("Não foi possível gerar um Token. Tente novamente!");
		}
		s2.insert();
		// The phone is sent with a leading "0" plus DDD and number, and the SMS gets a 30-second
		// limit from now.
		Sms sm = SmsCmd.enviaSMS(emp, "0" + s + s1, token + "\neste é seu código", Datetime.sumSeconds(new Date(), 30));

		if (sm == null) { throw new ToInterfaceException("O estabelecimento não possui esse serviço."); }

		boolean enviou = false;
		// Polls once per second, re-reading the Sms, until its phone time is set. After 30 polls
		// without it, the Sms is deleted and the call fails.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(1000);
			sm.retrieve();
			if (sm.getHrFone() != null) {
				enviou = true;
				break;
			}
		}
		if (!enviou) {
			sm.delete();
			throw new ToInterfaceException("O SMS não foi enviado em 30s. O serviço de envio provavelmente não está ativo.");
		}

		Json result = new Json();
		result.set("ses", s2.getSes());
		return result;
	}

	/**
	 * Checks the SMS code and summarizes the Cliente rows for that phone, putting counters on the
	 * Sessao returned to the client: row count, one-row and any-row flags, distinct CPFs, birth
	 * dates and names, and how many rows are validated or have a CPF or e-mail.
	 */
	@Action
	public Sessao validaFone(@Param(name = "emp") int emp, @Param(name = "cli_fone1") String ddd, @Param(name = "cli_fone2") String fone, @Param(name = "ses_token") String token) throws Exception {

		String s = Str.onlyDigits(ddd);
		if (s.length() == 3 && s.startsWith("0"))
			s = Str.right(s, 2);
		String s1 = Str.onlyDigits(fone);
		// Rebuilds the token exactly as pedeCodigoPorSMS stored it, for example
		// "11-912345678-4821".
		String token1 = s + "-" + s1 + "-" + token;
		Sessao s2 = new Sessao();
		Sessao s3 = s2.retrieveOne("select * from Sessao where emp=? and ses_token=?", emp, token1);
		if (s3 == null) { throw new ToInterfaceException("Token inválido"); }

		// Rows with a validated phone, then a validated e-mail, then the newest cli come first.
		List<Cliente> list = new Cliente().retrieveListParameters(
				""
						+ "select Emp, Cli, Cli_Nome, Cli_EMail, Cli_DtCadastro, Cli_DtUltima, Cli_CPF, Cli_Endereco, Cli_PontoReferencia, Cli_Bairro, Cli_Cidade, Cli_UF, Cli_CEP, Cli_Fone, Cli_Ultimo, Cli_Sexo, Cli_DtNasc, Cli_ValidouEMail, Cli_ValidouFone, Cli_Documento, Cli_TipoDocumento from Cliente"
						+ " where emp=?"
						+ "    and cli_fone=?" +
                        " order by Cli_ValidouFone desc, Cli_ValidouEMail desc, Cli desc", emp, s + "-" + s1);
		s3.set("numero", list.size());
		s3.set("soUm", list.size() == 1 ? 1 : 0);
		s3.set("jaTem", list.size() > 0 ? 1 : 0);

		s3.set("quantosCPF", 0);
		s3.set("quantosNome", 0);
		s3.set("quantasDtNasc", 0);

		String cpf = "";
		String dtNasc = "";
		String nome = "";
		for (Cliente c : list) {
			// Seen values are kept in a string as "|value|" so that contains matches whole values
			// only; for example, "|123|" does not match inside "|1234|".
			if (!c.getCpf().isEmpty() && !cpf.contains("|" + c.getCpf() + "|")) {
				cpf += "|" + c.getCpf() + "|";
				s3.set("quantosCPF", s3.getInt("quantosCPF") + 1);
			}
			if (c.getDtNascimento() != null && !dtNasc.contains("|" + Datetime.toStr_YYYY_MM_DD(c.getDtNascimento()) + "|")) {
				dtNasc += "|" + Datetime.toStr_YYYY_MM_DD(c.getDtNascimento()) + "|";
				s3.set("quantasDtNasc", s3.getInt("quantasDtNasc") + 1);
			}
			// A name counts as new only when none of its upper-cased words was seen before. For
			// example, after "ANA SILVA", the name "ANA SOUZA" is not counted, though SOUZA is
			// added to the seen words.
			if (!c.getNome().isEmpty()) {
				String[] nn = c.getNome().toUpperCase().split(" ");
				boolean jaTa = false;
				String nome2 = "";
				for (String n : nn) {
					if (nome.contains("|" + n + "|"))
						jaTa = true;
					else
						nome2 += "|" + n + "|";
				}
				nome += nome2;
				if (!jaTa) {
					s3.set("quantosNome", s3.getInt("quantosNome") + 1);
				}
			}

			s3.set("validouFone", s3.getInt("validouFone") + (c.isValidouFone() ? 1 : 0));
			s3.set("validouEMail", s3.getInt("validouEMail") + (c.isValidouEMail() ? 1 : 0));
			s3.set("temCPF", s3.getInt("temCPF") + (c.getCpf().isEmpty() ? 0 : 1));
			s3.set("temEMail", s3.getInt("temEMail") + (c.getEMail().isEmpty() ? 0 : 1));
		}

		// The rows look like one person only when there is exactly one distinct name, one birth
		// date and one CPF.
		s3.set("pareceOMesmo", s3.getInt("quantosNome") == 1 && s3.getInt("quantasDtNasc") == 1 && s3.getInt("quantosCPF") == 1 ? 1 : 0);

		return s3;
	}

	/**
	 * With the full token already known, this narrows the phone's Cliente rows to a valid CPF and
	 * computes the same counters. When they look like one person, the matching Cliente list is
	 * attached.
	 */
	@Action
	public Sessao validaCpf(@Param(name = "emp") int emp, @Param(name = "cli_cpf") String cpf, @Param(name = "ses_token") String token) throws Exception {

		// The token is "DDD-phone-code": the first two characters are the DDD and the phone lies
		// between index 3 and the last '-'. For example, "11-912345678-4821" gives "11" and
		// "912345678".
		String ddd = Str.left(token, 2);
		String fone = token.substring(3, token.lastIndexOf('-'));
		Sessao s3 = new Sessao().retrieveOne("select * from Sessao where emp=? and ses_token=?", emp, token);
		if (s3 == null) { throw new ToInterfaceException("Token inválido"); }

		cpf = Str.onlyDigits(cpf);
		if (!Tools.isCPF(cpf)) { throw new ToInterfaceException("CPF inválido"); }

		List<Cliente> list = new Cliente().retrieveListParameters(
				""
						+ "select Emp, Cli, Cli_Nome, Cli_EMail, Cli_DtCadastro, Cli_DtUltima, Cli_CPF, Cli_Endereco, Cli_PontoReferencia, Cli_Bairro, Cli_Cidade, Cli_UF, Cli_CEP, Cli_Fone, Cli_Ultimo, Cli_Sexo, Cli_DtNasc, Cli_ValidouEMail, Cli_ValidouFone, Cli_Documento, Cli_TipoDocumento from Cliente"
						+ " where emp=?"
						+ "    and cli_fone=?"
						+ "    and cli_cpf=?" +
                        " order by Cli_ValidouFone desc, Cli_ValidouEMail desc, Cli desc", emp, ddd + "-" + fone,
                        cpf);
		s3.set("numero", list.size());
		s3.set("soUm", list.size() == 1 ? 1 : 0);
		s3.set("jaTem", list.size() > 0 ? 1 : 0);

		s3.set("quantosCPF", 0);
		s3.set("quantosNome", 0);
		s3.set("quantasDtNasc", 0);

		String dtNasc = "";
		String nome = "";
		for (Cliente c : list) {
			if (c.getDtNascimento() != null && !dtNasc.contains("|" + Datetime.toStr_YYYY_MM_DD(c.getDtNascimento()) + "|")) {
				dtNasc += "|" + Datetime.toStr_YYYY_MM_DD(c.getDtNascimento()) + "|";
				s3.set("quantasDtNasc", s3.getInt("quantasDtNasc") + 1);
			}
			if (!c.getNome().isEmpty()) {
				String[] nn = c.getNome().toUpperCase().split(" ");
				boolean jaTa = false;
				String nome2 = "";
				for (String n : nn) {
					if (nome.contains("|" + n + "|"))
						jaTa = true;
					else
						nome2 += "|" + n + "|";
				}
				nome += nome2;
				if (!jaTa) {
					s3.set("quantosNome", s3.getInt("quantosNome") + 1);
				}
			}

			s3.set("validouFone", s3.getInt("validouFone") + (c.isValidouFone() ? 1 : 0));
			s3.set("validouEMail", s3.getInt("validouEMail") + (c.isValidouEMail() ? 1 : 0));
			s3.set("temCPF", s3.getInt("temCPF") + (c.getCpf().isEmpty() ? 0 : 1));
			s3.set("temEMail", s3.getInt("temEMail") + (c.getEMail().isEmpty() ? 0 : 1));
		}

		// The CPF already filters the rows, so only one name and one birth date are required here;
		// quantosCPF stays 0.
		s3.set("pareceOMesmo", s3.getInt("quantosNome") == 1 && s3.getInt("quantasDtNasc") == 1 ? 1 : 0);
		if (s3.getInt("pareceOMesmo") == 1) {
			s3.setTransient(Cliente.class, list);
		}

		return s3;
	}

	/**
	 * Matches by phone, CPF and birth date. When that finds nothing, or no CPF is given, it falls
	 * back to phone and birth date, plus CPF and birth date with any phone. The same row can
	 * appear in both fallback lists.
	 */
	@Action
	public Sessao validaDtNasc(@Param(name = "emp") int emp, @Param(name = "cli_cpf") String cpf, @Param(name = "cli_dtnasc") Date dtNasc, @Param(name = "ses_token") String token) throws Exception {

		String ddd = Str.left(token, 2);
		String fone = token.substring(3, token.lastIndexOf('-'));
		Sessao s3 = new Sessao().retrieveOne("select * from Sessao where emp=? and ses_token=?", emp, token);
		if (s3 == null) { throw new ToInterfaceException("Token inválido"); }

		cpf = Str.onlyDigits(cpf);
		List<Cliente> list = new ArrayList();
		if (!cpf.isEmpty()) {
			list = new Cliente().retrieveListParameters(
					""
							+ "select Emp, Cli, Cli_Nome, Cli_EMail, Cli_DtCadastro, Cli_DtUltima, Cli_CPF, Cli_Endereco, Cli_PontoReferencia, Cli_Bairro, Cli_Cidade, Cli_UF, Cli_CEP, Cli_Fone, Cli_Ultimo, Cli_Sexo, Cli_DtNasc, Cli_ValidouEMail, Cli_ValidouFone, Cli_Documento, Cli_TipoDocumento from Cliente"
							+ " where emp=?"
							+ "    and cli_fone=?"
							+ "    and cli_cpf=?"
							+ "    and cli_dtnasc=? " +
                            " order by Cli_ValidouFone desc, Cli_ValidouEMail desc, Cli desc", emp,
                            ddd + "-" + fone, cpf, dtNasc);
		}
		if (list.size() == 0) {
			list = new Cliente().retrieveListParameters(
					""
							+ "select Emp, Cli, Cli_Nome, Cli_EMail, Cli_DtCadastro, Cli_DtUltima, Cli_CPF, Cli_Endereco, Cli_PontoReferencia, Cli_Bairro, Cli_Cidade, Cli_UF, Cli_CEP, Cli_Fone, Cli_Ultimo, Cli_Sexo, Cli_DtNasc, Cli_ValidouEMail, Cli_ValidouFone, Cli_Documento, Cli_TipoDocumento from Cliente"
							+ " where emp=?"
							+ "    and cli_fone=?"
							+ "    and cli_dtnasc=? " +
                            " order by Cli_ValidouFone desc, Cli_ValidouEMail desc, Cli desc", emp, ddd + "-" + fone,
                            dtNasc);

			if (!cpf.isEmpty()) {
				list.addAll(new Cliente().retrieveListParameters(
						""
								+ "select Emp, Cli, Cli_Nome, Cli_EMail, Cli_DtCadastro, Cli_DtUltima, Cli_CPF, Cli_Endereco, Cli_PontoReferencia, Cli_Bairro, Cli_Cidade, Cli_UF, Cli_CEP, Cli_Fone, Cli_Ultimo, Cli_Sexo, Cli_DtNasc, Cli_ValidouEMail, Cli_ValidouFone, Cli_Documento, Cli_TipoDocumento from Cliente"
								+ " where emp=?"
								+ "    and cli_cpf=?"
								+ "    and cli_dtnasc=? " +
                                " order by Cli_ValidouFone desc, Cli_ValidouEMail desc, Cli desc", emp, cpf,
                                dtNasc));
			}
		}

		s3.set("numero", list.size());
		s3.set("soUm", list.size() == 1 ? 1 : 0);
		s3.set("jaTem", list.size() > 0 ? 1 : 0);

		s3.set("quantosCPF", 0);
		s3.set("quantosNome", 0);
		s3.set("quantasDtNasc", 0);

		String nome = "";
		for (Cliente c : list) {
			// cpf is reused as the seen-set. It starts as the input digits without bars, so the
			// first CPF found is always counted.
			if (!c.getCpf().isEmpty() && !cpf.contains("|" + c.getCpf() + "|")) {
				cpf += "|" + c.getCpf() + "|";
				s3.set("quantosCPF", s3.getInt("quantosCPF") + 1);
			}

			if (!c.getNome().isEmpty()) {
				String[] nn = c.getNome().toUpperCase().split(" ");
				boolean jaTa = false;
				String nome2 = "";
				for (String n : nn) {
					if (nome.contains("|" + n + "|"))
						jaTa = true;
					else
						nome2 += "|" + n + "|";
				}
				nome += nome2;
				if (!jaTa) {
					s3.set("quantosNome", s3.getInt("quantosNome") + 1);
				}
			}

			s3.set("validouFone", s3.getInt("validouFone") + (c.isValidouFone() ? 1 : 0));
			s3.set("validouEMail", s3.getInt("validouEMail") + (c.isValidouEMail() ? 1 : 0));
			s3.set("temCPF", s3.getInt("temCPF") + (c.getCpf().isEmpty() ? 0 : 1));
			s3.set("temEMail", s3.getInt("temEMail") + (c.getEMail().isEmpty() ? 0 : 1));
		}

		// Here one distinct name and at most one CPF are enough to attach the list.
		s3.set("pareceOMesmo", s3.getInt("quantosNome") == 1 && s3.getInt("quantosCPF") <= 1 ? 1 : 0);
		if (s3.getInt("pareceOMesmo") == 1) {
			s3.setTransient(Cliente.class, list);
		}

		return s3;
	}

	/**
	 * Needs both itg and its id to match, which ties the QR code to a record built by
	 * preCheckinPagina. It returns a base64 image encoding itg, id and emp.
	 */
	@Action
	public String getQRCodeIntegracao(@Param(name = "itg") int itg, @Param(name = "itg_id") String id) throws Exception {
		Integracao i = new Integracao().retrieveOne("select * from Integracao where itg=? and itg_id=?", itg, id);
		if (i == null) { throw new ToInterfaceException("Código inválido"); }
		return NFCeQRCode.getImageBase64("itg:" + i.getItg() + "&itg_id:" + i.getId() + "&emp:" + i.getEmp());
	}

	/**
	 * Staff search for a pre-checkin, tried in order: an Integracao number above 10000, an e-mail,
	 * a phone, a CPF or a name, and finally a mesa number among the current trn's Vendas. The
	 * first search that finds rows wins, each capped at 15 rows, and null is returned when none
	 * does.
	 */
	@Action
	@Security(roles = "check")
	public Json getPreCheckin(@Param(name = "emp") int emp, @Param(name = "busca") String busca) throws Exception {
		Empresa e = _getEmpresaDoDB(emp);
		busca = busca.trim();
		if (busca.isEmpty()) { return null; }

		int itg = Str.strToInt(busca);
		if (itg > 10000) { // é um id de integração, então procura de cara
			Integracao i = new Integracao().retrieveOne("select * from Integracao where emp=? and itg=? and itg_tipo=?", emp, itg, "sms-precheckin");
			if (i != null) {
				String s = i.getDados();
				if (s.contains("PARAMETERS---")) {
					// Every line after the PARAMETERS marker that contains '=' becomes a field,
					// including body lines that preCheckin stored after it. Keys end at the first
					// '=', so values may contain '='.
					String ss[] = s.substring(s.indexOf("PARAMETERS---")).split("\n");
					for (String x : ss) {
						if (x.indexOf('=') != -1) {
							String key = x.substring(0, x.indexOf('='));
							String value = x.substring(x.indexOf('=') + 1);
							i.set(key, value);
						}
					}
				}
				return i;
			}
		}

		// não localizou a integração (ou não é um codigo pra buscar)

		if (busca.contains("@")) {

			// Spaces become SQL wildcards and a trailing % is added. The search runs only when the
			// pattern is longer than 10 characters.
			String email = busca.replace(' ', '%') + "%";
			if (email.length() > 10) {
				String sql = "select * from Cliente where emp=? and cli_email like ? order by cli desc limit 15";
				List<Cliente> list = new Cliente().retrieveListParameters(sql, emp, email);
				if (!list.isEmpty()) {
					incluiVendasCliente(emp, list);
					return new Json().setTransient(Cliente.class, list);
				}
			}

		} else {

			if (Str.onlyDigits(busca).length() > 5) {
				String fone = Str.onlyDigits(busca);
				String ddd = e.getMunicipioDDD();
				// A leading 0 means the DDD is the second and third digits; otherwise it is the
				// first two. For example, "011912345678" gives "11" and "912345678".
				if (fone.startsWith("0")) {
					ddd = Str.right(Str.left(fone, 3), 2);
					fone = fone.substring(3);
				} else {
					ddd = Str.left(fone, 2);
					fone = fone.substring(2);
				}

				if (busca.length() > 5 && fone.length() > 3) { // Validate FONE
					String sql = "select * from Cliente where emp=? and cli_fone like ? order by cli desc limit 15";
					List<Cliente> list = new Cliente().retrieveListParameters(sql, emp, ddd + "-" + fone + "%");
					if (!list.isEmpty()) {
						incluiVendasCliente(emp, list);
						return new Json().setTransient(Cliente.class, list);
					}
					// tenta com o ddd local da empresa
					fone = Str.onlyDigits(busca);
					ddd = e.getMunicipioDDD();
					list = new Cliente().retrieveListParameters(sql, emp, ddd + "-" + fone + "%");
					if (!list.isEmpty()) {
						incluiVendasCliente(emp, list);
						return new Json().setTransient(Cliente.class, list);
					}

					// tenta de forma mais ampla, ignorando o 0 (zero) inicial se houver
					fone = Str.onlyDigits(busca);
					if (fone.startsWith("0"))
						fone = fone.substring(1);
					if (fone.length() > 5) {
						// Third try: the first two digits and the rest are searched anywhere in
						// cli_fone, for example "%11%912345678%".
						fone = "%" + Str.left(fone, 2) + "%" + fone.substring(2) + "%";
						list = new Cliente().retrieveListParameters(sql, emp, fone);
						if (!list.isEmpty()) {
							incluiVendasCliente(emp, list);
							return new Json().setTransient(Cliente.class, list);
						}
					}

				}

				String cpf = Str.onlyDigits(busca);
				if (cpf.length() > 5) {
					String sql = "select * from Cliente where emp=? and cli_cpf like ? order by cli desc limit 15";
					List<Cliente> list = new Cliente().retrieveListParameters(sql, emp, cpf + "%");
					if (!list.isEmpty()) {
						incluiVendasCliente(emp, list);
						return new Json().setTransient(Cliente.class, list);
					}
				}
			} else { // é um nome talvez
				String nome = busca.replace(' ', '%') + "%";
				if (Str.onlyLetters(nome).length() > 5) { // Validate NOME
					String sql = "select * from Cliente where emp=? and cli_nome like ? order by cli desc limit 15";
					List<Cliente> list = new Cliente().retrieveListParameters(sql, emp, nome);
					if (!list.isEmpty()) {
						incluiVendasCliente(emp, list);
						return new Json().setTransient(Cliente.class, list);
					}
				}

			}
		}

		// Any busca that parses as a nonzero number is also tried as a mesa description. Rows
		// closest to the number come first, then rows without vd_hrsaida, then rows with
		// vd_hrfechamento before those without.
		int vd = Str.strToInt(busca);
		if (vd != 0) {
			String sql = "select v.*, c.*"
					+ " from Empresa e"
					+ " join Venda v on v.emp=e.emp and v.trn=e.trn "
					+ " left join Cliente c on c.emp=v.emp and c.cli=v.cli"
					+ " where e.emp=?"
					+ "    and (v.vd_mesadesc=? "
					+ "  or v.vd_mesadesc*1=? )"
					+ " order by abs(v.vd_mesadesc*1-?), if(v.vd_hrsaida is null,0,1), if(v.vd_hrfechamento is null,1,0) limit 15";
			// The rows carry both Venda and Cliente columns, are read as Cliente, and are returned
			// under Venda.class.
			List<Cliente> list = new Cliente().retrieveListParameters(sql, emp, busca, vd, vd);
			if (!list.isEmpty()) {
				incluiVendasCliente(emp, list);
				return new Json().setTransient(Venda.class, list);
			}
		}

		return null;
	}

	/**
	 * Appends to list up to 15 more Venda rows of the current trn for the cli ids found in it,
	 * skipping any vd already present in the rows. Nothing is added when list has no nonzero cli.
	 */
	private void incluiVendasCliente(int emp, List<Cliente> list) throws SQLException {
		if (list == null || list.isEmpty()) { return; }

		ArrayList<Integer> clis = new ArrayList();
		String sCli = "";
		String delim = "";
		for (Cliente c : list) {
			int cli = c.getCli();
			if (cli != 0 && !clis.contains(cli)) {
				clis.add(cli);
				// The ids are ints, so the IN lists are built only from numbers, without
				// duplicates and without 0.
				sCli += delim + cli;
				delim = ",";
			}
		}
		if (sCli.isEmpty()) { return; }

		ArrayList<Integer> vds = new ArrayList();
		String sVd = "";
		String delim1 = "";
		for (Cliente c : list) {
			int vd = c.getInt("vd");
			if (vd != 0 && !vds.contains(vd)) {
				vds.add(vd);
				sVd += delim1 + vd;
				delim1 = ",";
			}
		}

		String sql = "select v.*, c.*"
				+ " from Empresa e"
				+ " join Venda v on v.emp=e.emp and v.trn=e.trn "
				+ " left join Cliente c on c.emp=v.emp and c.cli=v.cli"
				+ " where e.emp=?"
				+ "    and v.cli in (" + sCli + ")";
		if (!sVd.isEmpty())
			sql += "   and v.vd not in (" + sVd + ")";
		// Rows without vd_hrsaida come first; within each of those groups, rows with
		// vd_hrfechamento set come before rows without it.
		sql += " order by if(v.vd_hrsaida is null,0,1), if(v.vd_hrfechamento is null,1,0) limit 15";

		List<Cliente> list2 = new Cliente().retrieveListParameters(sql, emp);

		if (list2.isEmpty()) { return; }

		list.addAll(list2);
	}

}
