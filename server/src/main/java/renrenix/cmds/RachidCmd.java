/*
 * Serves the Rachid actions: login and logout with a session cookie, recovering a session,
 * creating Rachids and their items, and listing them with per-participant totals. login and
 * getSessao both go through setDadosSessao, which puts the user or Rachid id into the HTTP session
 * and records a Sessao row whose token is the session id. That same id is sent back in the cookie,
 * so getSessao can later find the Sessao row by cookie once the container session is gone. criar
 * and criarItem run their inserts in one transaction each, and getUsuarioDaSessao ties criar and
 * getRachids to the user id stored under "usr".
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Rachid;
import renrenix.entities.RachidItem;
import renrenix.entities.RachidLancamento;
import renrenix.entities.Sessao;
import renrenix.entities.Usuario;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.HttpCode;
import telnovo.web.ToInterfaceException;

public class RachidCmd extends RenreNixCmd {

    private static final Logger LOGGER = Constantes.LOGGER;

    @Cmd.Action
    public Usuario login(@Cmd.Param(name = "usr_email") String email, @Cmd.Param(name = "usr_password_sha1") String passSHA1) throws Exception {
        // The lowercased address is tried first and the address as typed second, so accounts
        // stored with capitals still match; only when both lookups return null is the login
        // refused.
        Usuario u = new Usuario().setEmail(email.toLowerCase()).retrieve();
        if (u == null) {
            u = new Usuario().setEmail(email).retrieve();
            if (u == null) {
                throw new ToInterfaceException("Usuário '" + email + "' inexistente.");
            }
        }
        // An account with no password takes the first hash it receives as its password, so the
        // first login sets it; otherwise the stored value must equal "sha1:" followed by the hash
        // sent by the client.
        if (u.isSemPassword()) {
            u.setPassword("sha1:" + passSHA1);
            u.update();
        } else if (!("sha1:" + passSHA1).equals(u.getPassword())) {
            throw new ToInterfaceException(HttpCode.FALHA_DE_AUTENTICACAO, "Login inválido.");
        }
        // Cleared on the returned object only after update has run, so the database keeps the hash
        // but the user returned to the caller carries none.
        u.setPassword(null);
        HttpSession session = setDadosSessao(u, null, request);
        // The cookie carries the session id that setDadosSessao also stored as the Sessao token,
        // which is what getSessao looks up when no live session exists.
        Cookie cookie = new Cookie(P.COOKIE, session.getId());
        cookie.setPath("/");
        cookie.setMaxAge(365 * 24 * 60 * 60); // 1 ano em segundos
        response.addCookie(cookie);
        return u;
    }

    @Cmd.Action
    public Usuario logout() throws Exception {
        // getSession(false) avoids creating a new session just to invalidate it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // Overwrites the client's cookie with an empty value on the same path, so the empty-token
        // check in getSessao finds nothing to relog with.
        Cookie cookie = new Cookie(P.COOKIE, "");
        cookie.setPath("/");
        cookie.setMaxAge(365 * 24 * 60 * 60); // 1 ano em segundos
        response.addCookie(cookie);
        return null;
    }

    /**
     * Parameter, cookie and field names shared by the actions; PARTICIPANTES is the key under
     * which getRachid attaches the per-participant totals.
     */
    public static class P {

        public static final String COOKIE = "rachidcookie";
        public static final String ANDROID_ID = "androidId";
        public static final String PARTICIPANTES = "_part";
    }

    @Cmd.Action
    /**
     * Recupera a sessão se o usuário estiver logado.
     */
    public Json<Json> getSessao(@Cmd.Param(name = P.ANDROID_ID) String androidId) throws Exception {
        Json<Json> result = new Json();
        HttpSession ses = request.getSession(false);
        // A live session that is not new already holds the ids set by setDadosSessao, so the user
        // and Rachid are reloaded from them.
        if (ses != null && !ses.isNew()) {
            Object usr = ses.getAttribute("usr");
            if (usr != null) {
                Usuario u = new Usuario().set("usr", usr).retrieve();
                u.setPassword(null);
                result.setTransient(u);
            }
            Object rch = ses.getAttribute("rch");
            if (rch != null) {
                Rachid u = new Rachid().set("rch", rch).retrieve();
                result.setTransient(u);
            }
        } else {
            // relogar usando os dados da sessão
            String token = getCookie(P.COOKIE);
            // Sessao rows are searched by token newest first, so when one token was recorded more
            // than once the latest row is used.
            if (token != null && !token.isEmpty()) {
                Sessao s = new Sessao().retrieveOne("select * from Sessao where ses_token=? order by ses desc", token);
                if (s != null) {
                    Usuario u = null;
                    Rachid r = null;
                    if (s.getUsr() != 0) {
                        u = new Usuario(s.getUsr()).retrieve();
                        u.setPassword(null);
                        result.setTransient(u);
                    }
                    if (s.getFrn() != 0) {
                        r = new Rachid(s.getFrn()).retrieve();
                        result.setTransient(r);
                    }
                    // Opens a session and records a new Sessao whose token is the new session id;
                    // the browser's cookie is not rewritten here and still holds the old id.
                    setDadosSessao(u, r, request);
                }
            }
        }
        return result;
    }

    public static HttpSession setDadosSessao(Usuario u, Rachid r, HttpServletRequest request) throws SQLException {
        // Creates the session if missing; when u is given only "usr" is stored, otherwise only
        // "rch".
        HttpSession session = request.getSession(true);
        if (u != null) {
            session.setAttribute("usr", u.getUsr());
        } else {
            session.setAttribute("rch", r.getRch());
        }
        try {
            // The Sessao row records the user, the time, the session id as token and the client
            // IP, and its id is kept in the session under "ses".
            Sessao s = new Sessao(u.getUsr()).setHora().setToken(session.getId()).setIP(request.getRemoteAddr());
            s.insert();
            session.setAttribute("ses", s.getSes());
        } catch (SQLException e) {
            // Insert failures are handed to throwIfNotReadonly instead of propagating directly.
            throwIfNotReadonly(e);
        }
        return session;
    }

    @Cmd.Action
    public Rachid criar(
            @Cmd.Param(name = "usr_email", defaultValue = "") String email,
            @Cmd.Param(name = "rch_desc") String desc,
            @Cmd.Param(name = "rch_participantes") String participantes,
            @Cmd.Param(name = "rch_moeda") String moeda,
            @Cmd.Param(name = "rch_dtinicio") Date dtInicio) throws Exception {
        // The transaction starts before the possible user insert, so the new user and the Rachid
        // are committed together.
        DB.startTransaction();
        Usuario u = getUsuarioDaSessao();
        if (u == null) {
            // With no logged-in user, the e-mail is trimmed and lowercased and must be non-empty
            // and not yet registered; a new account with only this address is then inserted.
            String s = email.trim().toLowerCase();
            if (s.isEmpty()) {
                throw new ToInterfaceException("e-mail inválido");
            }
            u = new Usuario().setEmail(s);
            if (u.retrieve() != null) {
                throw new ToInterfaceException("e-mail existente. Faça o login para criar um Rachid para ele.");
            }
            u.insert();
        }
        Rachid r = new Rachid()
                .setUsr(u.getUsr())
                .setDesc(desc)
                .setDtInicio(dtInicio)
                .setParticipantes(participantes)
                .setMoeda(moeda);
        r.insert();
        // Commits only when this method opened the transaction, so a caller that already started
        // one keeps control of it.
        DB.commitTransactionIfStartedInThisMethod();
        return r;
    }

    private Usuario getUsuarioDaSessao() throws SQLException {
        Usuario u;
        // Returns null when there is no session or no "usr" attribute, which is the case for
        // sessions that hold only a Rachid id.
        HttpSession ses = request.getSession(false);
        if (ses == null) {
            return null;
        }
        Object usr = ses.getAttribute("usr");
        if (usr == null) {
            return null;
        }
        u = new Usuario().set("usr", usr).retrieve();
        return u;
    }

    @Cmd.Action
    public RecordList<Rachid> getRachids() throws Exception {
        Usuario u = getUsuarioDaSessao();
        if (u == null) {
            throw new ToInterfaceException("Sem sessão");
        }
        // Only the Rachids owned by the session user, latest start date first.
        RecordList<Rachid> list = new Rachid().retrieveListParameters("select * from Rachid where usr=? order by rch_dtinicio desc", u.getUsr());
        return list;
    }

    @Cmd.Action
    public Rachid getRachid(@Cmd.Param(name = "rch") int rch) throws Exception {
        // The left join adds the owner's e-mail to the Rachid row even when no matching user is
        // found.
        Rachid r = new Rachid().retrieveOne("select r.*, u.usr_email from Rachid r left join Usuario u on u.usr=r.usr where r.rch=?", rch);
        // One total per participant from the existing entries, largest first.
        String sql = "select rln_participante, sum(rln_valor) as rln_valor from RachidLancamento where rch=? group by rln_participante order by rln_valor desc";
        RecordList<RachidLancamento> list = new RachidLancamento().retrieveListParameters(sql, rch);
        String participantes = r.getParticipantes();
        for (RachidLancamento rl : list) {
            // participantes is newline-separated; wrapping it in newlines lets a whole line be
            // removed. For "A\nB\nC" and a total for B, "\nA\nB\nC\n" becomes "\nA\nC\n". The
            // extra newlines added on each pass are dropped by the empty check below.
            participantes = ("\n" + participantes + "\n").replace("\n" + rl.getParticipante() + "\n", "\n");
        }
        // adicionando os participantes sem lançamentos
        String[] pp = participantes.split("\n");
        for (String p : pp) {
            if (!p.trim().isEmpty()) {
                // Participants still left have no entries and are appended with total 0 after
                // those ordered by value.
                list.add(new RachidLancamento().setParticipante(p).setValor(0));
            }
        }
        r.set(P.PARTICIPANTES, list);
        String sql1 = "select rl.*, ri.*"
                + " from RachidItem ri "
                + " left join RachidLancamento rl on rl.rch=ri.rch and rl.rit=ri.rit"
                + " where ri.rch=?"
                + " order by ri.rit_data desc, ri.rit desc, rl.rln";
        ArrayList<RachidItem> list2 = new ArrayList();
        // Rows come ordered by item, so all entries of one item are adjacent and a new RachidItem
        // starts whenever rit changes. Under each participant name the item keeps the list of that
        // participant's values, e.g. entries of 10 and 5 for A give A -> [10.0, 5.0].
        RecordList<RachidLancamento> list1 = new RachidLancamento().retrieveListParameters(sql1, rch);
        RachidItem ri = null;
        for (RachidLancamento rl : list1) {
            if (ri == null || ri.getRit() != rl.getRit()) {
                ri = new RachidItem().setRch(rl.getRch()).setRit(rl.getRit())
                        .setDesc(rl.getString("rit_desc")).setValor(rl.asDouble("rit_valor"))
                        .setData(rl.getDate("rit_data"));
                list2.add(ri);
            }
            ArrayList<Double> valores = (ArrayList) ri.getObject(rl.getParticipante());
            if (valores == null) {
                valores = new ArrayList<>();
            }
            valores.add(rl.getValor());
            ri.set(rl.getParticipante(), valores);
        }
        r.setTransient(RachidItem.class, list2);

        return r;
    }

    @Cmd.Action
    public RachidItem criarItem(Map<String, String> map) throws Exception {
        // All fields arrive as strings; rit_data must be in year-month-day form.
        int rch = Str.strToInt(map.get("rch"));
        String ritDesc = map.get("rit_desc");
        Date ritData = Datetime.toDate_YYYY_MM_DD(map.get("rit_data"));
        double ritValor = Str.strToDouble(map.get("rit_valor"));
        DB.startTransaction();
        RachidItem ri = new RachidItem()
                .setRch(rch)
                .setDesc(ritDesc)
                .setData(ritData)
                .setValor(ritValor);
        ri.insert();
        // Participants come as numbered pairs rln_participante0/rln_valor0,
        // rln_participante1/rln_valor1 and so on; reading stops at the first missing index and at
        // most 100 pairs are read.
        for (int i = 0; i < 100; i++) {
            String participante = map.get("rln_participante" + i);
            if (participante == null) {
                break;
            }
            double valor = Str.strToDouble(map.get("rln_valor" + i));
            // A zero value creates no entry, so that participant shows up in getRachid only as one
            // without entries.
            if (valor != 0) {
                RachidLancamento rl
                        = new RachidLancamento().setRch(rch).setRit(ri.getRit()).setParticipante(participante).setValor(valor);
                rl.insert();
            }
        }
        DB.commitTransactionIfStartedInThisMethod();
        return ri;
    }
}
