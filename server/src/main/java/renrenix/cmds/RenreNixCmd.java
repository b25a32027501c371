/*
 * Serves as the base for web commands: it finds the caller's company and user from the HTTP
 * session, checks access, and offers static lookups for sales, shifts, products, purchases and
 * related records. The company is found once per command object and kept in the field e; the user,
 * with the routine codes from UsuarioCmd.getDireitos, is stored back into the session so later
 * requests reuse it. The plain _getX lookups return null when no row matches, and each
 * _getXExistente variant throws instead; stricter variants build on those, such as Ativo, then
 * AVenda, then AVendaOnline for products. A lazily filled table of CC records keyed by code, and a
 * log override that writes to LogCmd, complete the shared state.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Arquivo;
import renrenix.entities.CC;
import renrenix.entities.Cliente;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.Funcionario;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Lancamento;
import renrenix.entities.Mesa;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.POS;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoRequisicao;
import renrenix.entities.Rotina;
import renrenix.entities.Turno;
import renrenix.entities.TurnoUsuario;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import nfe.webservices.enums.UF;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.HttpCode;
import telnovo.web.ToInterfaceException;

public class RenreNixCmd extends Cmd {
  private static final Logger LOGGER = Constantes.LOGGER;
  /**
   * Per-instance cache of the company resolved by _getEmpresa; once set, later calls on this
   * command object skip both the session and the database.
   */
  private Empresa           e; // cache
/**
 * Swallows the exception only when its message contains "read-only"; a null message or any other
 * text is rethrown, so a caller can ignore read-only failures and still see every other SQL error.
 */
public static void throwIfNotReadonly(SQLException e) throws SQLException {
  String s = e.getMessage();
  if (s == null) throw e;
  if (s.contains("read-only")) return;
  throw e;
}
  /**
   * Allows the user into the shift only when the query finds the shift, the user and an
   * EmpresaUsuario link between them. TurnoUsuario is left-joined, so the row exists even without
   * a per-shift record, and temAcesso decides on what was loaded.
   */
  public static void _validaUsuarioTurno(int emp, int trn, int usr) throws SQLException {
    if (usr == 0) {
      System.out.println("TODO:  ----------------- porque ZERO    ");
      return;
    }
    String sql = "select u.*, tu.*, eu.*, t.*\n" +
        " from Turno t " +
        " join Usuario u on u.usr=? " +
        " join EmpresaUsuario eu on eu.emp=t.emp and eu.usr=u.usr " +
        " left join TurnoUsuario tu on tu.emp=t.emp and tu.trn=t.trn and tu.usr=u.usr " +
        "where t.emp=? and t.trn=?";
    // Arguments are given as usr, emp, trn because the usr placeholder sits in a join clause and
    // comes before the two in the where clause.
    TurnoUsuario tu = new TurnoUsuario().setLogSQL(false).retrieveOne(sql, usr, emp, trn);
    if (tu == null) {
      System.out.println("TODO:  ----------------- porque null    " + sql);
      return;
    }
    if (!tu.temAcesso()) throw new ToInterfaceException("Usuário não tem acesso a este turno");
  }
  @Override
  public void verifyAccess() {
    super.verifyAccess();
    int emp = getIntParam("emp");
    if (emp != 0) checkEmp2(emp);
  }
  /**
   * A session with no resolvable company (getEmp returns 0) accepts any emp. For example, emp=5
   * against a session company of 3 throws with "5 != 3".
   */
  protected void checkEmp2(int emp) {
    int empSessao = getEmp();
    if (empSessao != 0 && emp != empSessao)
      throw new ToInterfaceException("Verifique se você possui 2 sessões abertas. Empresa errada: " + emp + " != " + empSessao);
  }
  /**
   * All three joins are inner, so a missing Funcionario, EmpresaUsuario or Usuario row produces
   * the same "Funcionario inexistente" error.
   */
  public static Funcionario _getFuncionarioExistente(int emp, int usr) throws SQLException {
    Funcionario f = new Funcionario().retrieveOne(
        "select f.*, eu.*, u.* from Funcionario f " +
            "  join EmpresaUsuario eu on eu.emp=f.emp and eu.usr=f.usr " +
            "  join Usuario u on u.usr=f.usr where f.emp=? and f.usr=? ",
        emp, usr);
    if (f == null) throw new RuntimeException("Funcionario inexistente");
    return f;
  }
  public static Turno _getTurnoExistente(int emp, int trn) throws SQLException {
    Turno t = new Turno(emp, trn).retrieve();
    if (t == null) throw new RuntimeException("Turno inexistente");
    return t;
  }
  /**
   * Builds on _getTurnoExistente, so a missing shift throws "Turno inexistente" before the open
   * check runs.
   */
  public static Turno _getTurnoNaoAberto(int emp, int trn) throws SQLException {
    Turno t = _getTurnoExistente(emp, trn);
    if (t.isAberto()) throw new RuntimeException("Turno aberto");
    return t;
  }
  /**
   * The current shift is the one whose trn the Empresa row points to. The result is null when the
   * company has no trn or no Turno row matches it.
   */
  public static Turno _getTurnoCorrente(int emp) throws SQLException {
    return new Turno().setLogSQL(false).retrieveOne(
        "select t.* from Empresa e join Turno t on e.emp=t.emp and e.trn=t.trn where e.emp=?",
        emp);
  }
  public static Turno _getTurno(int emp, int trn) throws SQLException {
    return new Turno().setLogSQL(false).retrieveOne("select t.* from Turno t where t.emp=? and t.trn=?", emp, trn);
  }
  /**
   * Rejects a missing current shift and shifts with status P or X, compared without regard to
   * case. Every other status is accepted as open.
   */
  public static Turno _getTurnoAberto(int emp) throws SQLException {
    Turno t = _getTurnoCorrente(emp);
    if (t == null) throw new ToInterfaceException("Turno não aberto");
    if (t.getStatus().equalsIgnoreCase("P")) throw new ToInterfaceException("Turno " + t.getTrn() + " pausado");
    if (t.getStatus().equalsIgnoreCase("X")) throw new ToInterfaceException("Turno " + t.getTrn() + " encerrado");
    return t;
  }
  @Override
  protected String getParamAutoFill(String parName) {
    switch (parName) {
      case "imp":
        int imp = 0;
        try {
          imp = getImp();
        } catch (Exception e) {}
        if (imp == 0) return "";
        return imp + "";
      case "usr":
        int usr = 0;
        try {
          usr = getUsr();
        } catch (Exception e) {}
        if (usr == 0) return "";
        return usr + "";
    }
    return "";
  }
  /**
   * Returns 0 when no company can be resolved; checkEmp2 and the deprecated single-key lookups
   * depend on this.
   */
  protected int getEmp() {
    Empresa e = _getEmpresa();
    if (e == null) return 0;
    return e.getEmp();
  }
  /**
   * Resolution order: the field cache, then the session attribute "emp" (a Number or an Empresa),
   * then the session attribute keyed by the Empresa class name, then defineEmpresaPelaURL.
   * Whatever is found is reloaded through _getEmpresaDoDB, so the cached copy carries the shift,
   * NFe and timezone columns. An SQLException is wrapped in a RuntimeException.
   */
  protected Empresa _getEmpresa() {
    Empresa e = this.e;
    if (e != null) return e;
    Empresa e1 = null;
    try {
      Object emp = getSessionAttribute("emp");
      if (emp == null) {
        emp = getSessionAttribute(Empresa.class);
      }
      if (emp == null) {
        // The URL hook is consulted only when both session lookups come back null.
        e1 = defineEmpresaPelaURL();
      }
      if (emp != null) {
        if (emp instanceof Number) {
          e1 = new Empresa((int) emp);
        } else if (emp instanceof Empresa) {
          e1 = (Empresa) emp;
        }
      }
      if (e1 != null) {
        // If the reload finds no row, e1 becomes null and the field stays unset, so the next call
        // tries the whole resolution again.
        e1 = _getEmpresaDoDB(e1.getEmp());
        this.e = e1;
      }
      return e1;
    } catch (SQLException ee) {
      throw new RuntimeException(ee);
    }
  }
  /**
   * Every join is a left join, so the Empresa row alone is enough. mun_timezone takes the
   * municipality's timezone and falls back to the UF's through ifnull. Only three NFeEmpresa
   * columns are fetched. The result is null when emp matches no row.
   */
  public static Empresa _getEmpresaDoDB(int emp) throws SQLException {
    Empresa result = new Empresa().setLogSQL(false).retrieveOne(
        "select e.*, t.*, n.nfe_cnpj, n.nfe_razao, n.nfe_fantasia " +
            " , ifnull(m.mun_timezone,u.uf_timezone) as mun_timezone " +
            ", m.mun_ddd " +
            "from Empresa e " +
            "left join NFeEmpresa n on n.emp=e.emp " +
            "left join Turno t on t.emp=e.emp and t.trn=e.trn " +
            "left join Municipio m on e.mun=m.mun " +
            "left join Uf u on u.uf=m.uf " +
            "where e.emp=?", emp);
    return result;
  }
  /**
   * Also sets the database and thread timezone through EmpresaCmd, so callers that work with local
   * times get them in the company's zone.
   */
  public static Empresa _getEmpresaDoDBeSetaTimezone(int emp) throws SQLException {
    Empresa e = _getEmpresaDoDB(emp);
    EmpresaCmd.setDBandThreadTimezone(e);
    return e;
  }
  /**
   * The join to NFeEmpresa is inner, so a company without an NFeEmpresa row yields null.
   */
  public static NFeEmpresa _getNFeEmpresa(int emp) throws SQLException {
    NFeEmpresa result = new NFeEmpresa().setLogSQL(false).retrieveOne(
        "select ne.*, e.* from NFeEmpresa ne join Empresa e on e.emp=ne.emp where ne.emp=?", emp);
    return result;
  }
  @Override
  protected Object getSessionAttribute(Class<?> c) {
    HttpSession session = request.getSession();
    if (session == null) return null;
    Object result = session.getAttribute(c.getName());
    if (result == null) {
      Integer emp = (Integer) session.getAttribute("emp");
      if (emp != null) {
        try {
          Empresa e = new Empresa(emp).retrieve();
          setSessionAttribute(e);
          if (c.isInstance(e)) {
            result = e;
          } else {
            System.out.println(c);
          }
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
    }
    return result;
  }
  /**
   * Hook that returns null here. It is public and not final, so a subclass may resolve the company
   * from the request instead.
   */
  public Empresa defineEmpresaPelaURL() throws SQLException {
    return null;
  }
  /**
   * Prefers a nonzero session "usr". Otherwise it falls back to the Usuario object from
   * _getUsuario, and returns 0 when neither exists.
   */
  protected int getUsr() throws SQLException {
    Integer usr = (Integer) getSessionAttribute("usr");
    if (usr != null && usr != 0) return usr;
    Usuario u = _getUsuario();
    if (u == null) return 0;
    return u.getUsr();
  }
  /**
   * Reads only the session; a missing or zero "imp" both give 0.
   */
  protected int getImp() throws SQLException {
    Integer imp = (Integer) getSessionAttribute("imp");
    if (imp != null && imp != 0) return imp;
    return 0;
  }
  /**
   * Returns the Usuario cached in the session when present. Otherwise it builds one from the
   * scalar session attributes, loads its routine codes and stores it in the session, so later
   * requests in the same session never reload those rights. It returns null when the session has
   * no "usr".
   */
  protected Usuario _getUsuario() throws SQLException {
    Usuario u = (Usuario) getSessionAttribute(Usuario.class);
    if (u != null) return u;
    Integer usr = (Integer) getSessionAttribute("usr");
    Integer emp = (Integer) getSessionAttribute("emp");
    if (usr == null) return null;
    u = (Usuario)
        (Usuario) new Usuario(usr)
            .set("usr_nome", getSessionAttribute("usr_nome"))
            .set("usr_email", getSessionAttribute("usr_email"))
            .set("emp", emp)
            .set("emp_nome", getSessionAttribute("emp_nome"))
            .set("eus_papeis", getSessionAttribute("eus_papeis")
            );
    RecordList<Rotina> rotinas = UsuarioCmd.getDireitos(emp, usr);
    // Copies each routine's rtn code in list order; this array is what _getUserRoles hands back as
    // the user's roles.
    String rtns[] = new String[rotinas.size()];
    int i = 0;
    for (Rotina r : rotinas)
      rtns[i++] = r.getRtn();
    u.setRotinas(rtns);
    setSessionAttribute(Usuario.class, u);
    return u;
  }
  /**
   * Adds an inactivity check on top of the existence check, and the user's name goes into the
   * message.
   */
  public static Usuario _getUsuarioAtivo(int emp, int usr) throws SQLException {
    Usuario u = _getUsuarioExistente(emp, usr);
    if (u.isInativo()) throw new ToInterfaceException("Usuário inativo [" + u.getNome() + "]");
    return u;
  }
  public static Usuario _getUsuarioExistente(int emp, int usr) throws SQLException {
    Usuario u = _getUsuario(emp, usr);
    return u;
  }
  /**
   * The user must be linked to the company through EmpresaUsuario. The query fetches only four
   * Usuario columns plus all link columns, and throws instead of returning null, so
   * _getUsuarioExistente adds nothing beyond it.
   */
  public static Usuario _getUsuario(int emp, int usr) throws SQLException {
    String sql = "select u.usr, u.usr_nome, u.usr_email, u.usr_hrultimoacesso " +
        ", eu.*  " +
        "from EmpresaUsuario eu  " +
        "join Usuario u on u.usr=eu.usr " +
        "where eu.emp=? and eu.usr=?";
    Usuario u = new Usuario().retrieveOne(sql, emp, usr);
    if (u == null) throw new RuntimeException("Usuário inexistente [" + usr + "]");
    return u;
  }
  /**
   * Turns a missing session user into a ToInterfaceException carrying HttpCode.SEM_SESSAO.
   */
  protected Usuario _getUsuarioLogado() throws SQLException {
    Usuario u = _getUsuario();
    if (u == null) throw new ToInterfaceException(HttpCode.SEM_SESSAO);
    return u;
  }
  /**
   * Turns an unresolvable company into a ToInterfaceException with
   * HttpCode.SERVICO_INDISPONIVEL_503.
   */
  protected Empresa _getEmpresaLogado() {
    Empresa e = _getEmpresa();
    if (e == null) throw new ToInterfaceException(HttpCode.SERVICO_INDISPONIVEL_503, "Usuário não está em nenhum estabelecimento");
    return e;
  }
  @Override
  protected String[] _getUserRoles() {
    Usuario u;
    try {
      u = _getUsuario();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    if (u == null) return null;
    String rotinas[] = u.getRotinas();
    if (rotinas == null) return new String[0];
    return rotinas;
  }
  public static Cliente _getClienteExistente(int emp, int cli) throws SQLException {
    Cliente result = _getCliente(emp, cli);
    if (result == null) throw new RuntimeException("Cliente inexistente [" + cli + "]");
    return result;
  }
  @Action
  public static Cliente _getCliente(int emp, int cli) throws SQLException {
    String sql = "select * from Cliente where emp=? and cli=?";
    Cliente result = new Cliente().retrieveOne(sql, emp, cli);
    return result;
  }
  public Arquivo _getArquivoExistente(int emp, int arq) throws SQLException {
    Arquivo result = _getArquivo(emp, arq);
    if (result == null) throw new RuntimeException("Arquivo inexistente [" + arq + "]");
    return result;
  }
  @Action
  @Security(roles = "estoque")
  public Arquivo _getArquivo(@Param(name = "emp") int emp, @Param(name = "arq") int arq) throws SQLException {
    String sql = "select a.*, c.cmp, c.cmp_dtestoque from Arquivo a left join Compra c on c.emp=a.emp and c.arq=a.arq where a.emp=? and a.arq=?";
    Arquivo result = new Arquivo().retrieveOne(sql, emp, arq);
    return result;
  }
  public static GrupoProduto _getGrupoExistente(int emp, int grp) throws SQLException {
    GrupoProduto result = _getGrupoProduto(emp, grp);
    if (result == null) throw new RuntimeException("Grupo inexistente [" + grp + "]");
    return result;
  }
  /**
   *
   * @deprecated usa {@link #_getProdutoExistente(int, int)}
   */
  @Deprecated
  public Produto _getProdutoExistente(int prd) throws SQLException {
    Produto result = _getProduto(prd);
    if (result == null) throw new RuntimeException("Produto inexistente [" + prd + "]");
    return result;
  }
  /**
   * Each level calls the one below and adds one check: Existente, then Ativo, then AVenda, then
   * AVendaOnline. A product therefore fails with the message of the first check it breaks.
   */
  public static Produto _getProdutoAVendaOnline(int emp, int prd) throws SQLException {
    Produto result = _getProdutoAVenda(emp, prd);
    if (!result.isOnline()) throw new RuntimeException("Produto não está a venda online [" + prd + "]");
    return result;
  }
  public static Produto _getProdutoAVenda(int emp, int prd) throws SQLException {
    Produto result = _getProdutoAtivo(emp, prd);
    if (!result.isVenda()) throw new RuntimeException("Produto não está a venda [" + prd + "]");
    return result;
  }
  public static Produto _getProdutoAtivo(int emp, int prd) throws SQLException {
    Produto result = _getProdutoExistente(emp, prd);
    if (!result.isAtivo()) throw new RuntimeException("Produto inativo [" + prd + "]");
    return result;
  }
  public static Produto _getProdutoExistente(int emp, int prd) throws SQLException {
    Produto result = _getProduto(emp, prd);
    if (result == null) throw new RuntimeException("Produto inexistente [" + prd + "]");
    return result;
  }
  public ProdutoRequisicao _getProdutoRequisicaoExistente(int emp, int prd, int prq) throws SQLException {
    // Product is an inner join and the user a left join, so a request whose product row is gone
    // counts as nonexistent.
    String sql = "select pr.*, p.*, u.usr_nome from ProdutoRequisicao pr join Produto p on p.emp=pr.emp and p.prd=pr.prd left join Usuario u on u.usr=pr.usr where pr.emp=? and pr.prd=? and pr.prq=?";
    ProdutoRequisicao pr = new ProdutoRequisicao().retrieveOne(sql, emp, prd, prq);
    if (pr == null) throw new ToInterfaceException("Requisicao inexistente");
    return pr;
  }
  /**
   *
   * @deprecated usa {@link #_getProduto(int, int)}
   */
  @Deprecated
  public Produto _getProduto(int prd) throws SQLException {
    return _getProduto(getEmp(), prd);
  }
  /**
   * The where clause comes from p.getWhere("p") on the key set in the constructor. prd_estoque1 is
   * stock minus the shift's sales with nulls read as 0: stock 10 and vendaturno 3 give 7, while a
   * null stock with vendaturno 2 gives -2. prd_disponibilidadeturno1 is derived the same way.
   */
  public static Produto _getProduto(int emp, int prd) throws SQLException {
    Produto p = new Produto(emp, prd);
    String sql = "select g.Grp,g.Grp_Order,g.Grp_Desc " +
        "  ,p.* " +
        "  ,ifnull(p.prd_estoque,0)-ifnull(p.prd_vendaturno,0) as prd_estoque1 " +
        "  ,ifnull(p.prd_disponibilidadeturno,0)-ifnull(p.prd_vendaturno,0) as prd_disponibilidadeturno1 " +
        "  ,l.loc_desc " +
        "from Produto p " +
        "left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp  " +
        "left join Local l on l.emp=p.emp and l.loc=p.loc " +
        p.getWhere("p");
    return p.retrieveOne(sql);
  }
  public static GrupoProduto _getGrupoProduto(int emp, int grp) throws SQLException {
    GrupoProduto result = new GrupoProduto(emp, grp).retrieve();
    return result;
  }
  /**
   *
   * @deprecated usa {@link #_getFornecedorExistente(int, int)}
   */
  @Deprecated
  public Fornecedor _getFornecedorExistente(int frn) throws SQLException {
    Fornecedor result = _getFornecedor(frn);
    if (result == null) throw new RuntimeException("Fornecedor inexistente [" + frn + "]");
    return result;
  }
  public static Fornecedor _getFornecedorExistente(int emp, int frn) throws SQLException {
    Fornecedor result = _getFornecedor(emp, frn);
    if (result == null) throw new RuntimeException("Fornecedor inexistente [" + frn + "]");
    return result;
  }
  public static FormaPagamento _getFormaPagamentoExistente(int emp, int fpg) throws SQLException {
    FormaPagamento result = _getFormaPagamento(emp, fpg);
    if (result == null) throw new RuntimeException("Forma de Pagamento inexistente [" + fpg + "]");
    return result;
  }
  /**
   * Picks the FormaPagamento with the lowest fpg among those whose fpg_nfetpag equals "01", and
   * throws when the company has none.
   */
  public static FormaPagamento _getFormaPagamentoDinheiro(int emp) throws SQLException {
    FormaPagamento result = new FormaPagamento().retrieveOne(
        "select * from FormaPagamento where emp=? and fpg_nfetpag=? order by fpg limit 1",
        emp, "01");
    if (result == null) throw new RuntimeException("Forma de Pagamento em dinheiro inexistente");
    return result;
  }
  public static FormaPagamento _getFormaPagamento(int emp, int fpg) throws SQLException {
    return new FormaPagamento(emp, fpg).retrieve();
  }
  /**
   *
   * @deprecated usa {@link #_getFornecedor(int,int)}
   */
  @Deprecated
  public Fornecedor _getFornecedor(int frn) throws SQLException {
    return new Fornecedor(getEmp(), frn).retrieve();
  }
  public static Fornecedor _getFornecedor(int emp, int frn) throws SQLException {
    return new Fornecedor(emp, frn).retrieve();
  }
  /**
   *
   * @deprecated usa {@link #_getVendaExistente(int,int)}
   */
  @Deprecated
  public Venda _getVendaExistente(int vd) throws SQLException {
    Venda result = _getVenda(vd);
    if (result == null) throw new RuntimeException("Venda inexistente [" + vd + "]");
    return result;
  }
  /**
   *
   * @deprecated usa {@link #_getVenda(int,int)}
   */
  @Deprecated
  public Venda _getVenda(int vd) throws SQLException {
    return _getVenda(getEmp(), vd);
  }
  public static Venda _getVendaExistente(int emp, int vd) throws SQLException {
    Venda result = _getVenda(emp, vd);
    if (result == null) throw new RuntimeException("Venda inexistente [" + vd + "]");
    return result;
  }
  public static List<VendaPagamento> _getVendaPagamentos(int emp, int vd) throws Exception {
    return _getVendaPagamentos(new Venda(emp, vd));
  }
  /**
   * The emp and vd values are concatenated into the SQL as integers. The FormaPagamento join is
   * inner, so a payment without a matching form is left out, while POS and user are optional. Rows
   * are ordered by Pag.
   */
  public static List<VendaPagamento> _getVendaPagamentos(Venda v) throws Exception {
    String sql = "select vp.*, fp.*, u.usr_nome, p.* " +
        "from VendaPagamento vp " +
        "  join FormaPagamento fp on (fp.Emp=vp.Emp and fp.Fpg=vp.Fpg) " +
        "  left join POS p on (p.Emp=vp.Emp and p.pos=vp.pos)  " +
        "  left join Usuario u on u.usr=vp.usr_lancou" +
        " where vp.Emp=" + v.getEmp() + " and vp.Vd=" + v.getVd() + " order by vp.Pag";
    return new VendaPagamento().retrieveList(sql);
  }
  public VendaPagamento _getVendaPagamentoExistente(int emp, int vd, int pag) throws Exception {
    VendaPagamento result = _getVendaPagamento(emp, vd, pag);
    if (result == null) throw new ToInterfaceException("VendaPagamento inexistente [" + emp + "," + vd + "," + pag + "]");
    return result;
  }
  /**
   * Requires the parent Venda row. Unlike the list query, FormaPagamento is left-joined here, so a
   * payment whose form is missing is still returned.
   */
  public static VendaPagamento _getVendaPagamento(int emp, int vd, int pag) throws Exception {
    String sql = "select vp.*   " +
        ", fp.*   " +
        ", u.usr_nome   " +
        ", v.*   " +
        ", p.*\n" +
        " from VendaPagamento vp\n" +
        "    join Venda v on v.emp=vp.emp and v.vd=vp.vd   " +
        " left join Usuario u on u.usr=vp.usr_lancou   " +
        " left join FormaPagamento fp on (fp.Emp=vp.Emp and fp.Fpg=vp.Fpg)   " +
        " left join POS p on (p.Emp=vp.Emp and p.pos=vp.pos)\n" +
        " where vp.Emp=? and vp.Vd=? and vp.pag=?";
    return new VendaPagamento().retrieveOne(sql, emp, vd, pag);
  }
  /**
   * itm_desc takes the item's own description and falls back to the product's through ifNull.
   * Three extra Usuario aliases supply the names of who delivered, produced and transferred or
   * cancelled. Produto is an inner join, so items with no product row are dropped.
   */
  public static List<VendaItem> _getVendaItensOrdemItm(Venda v) throws Exception {
    String sql = "" +
        "select ifNull(v.itm_desc,p.prd_desc) as itm_desc " +
        "        ,v.* " +
        "        ,p.* " +
        "        ,u.usr_nome " +
        "         ,uE.usr_nome as usr_nome_entregou " +
        "         ,uP.usr_nome as usr_nome_produziu " +
        "         ,uT.usr_nome as usr_nome_transferiucancelou " +
        " from VendaItem v  " +
        " left join Usuario u on u.usr=v.usr_lancou  " +
        " left join Usuario uE on uE.usr=v.usr_entregou  " +
        " left join Usuario uP on uP.usr=v.usr_produziu  " +
        " left join Usuario uT on uT.usr=v.usr_transferiucancelou  " +
        " join Produto p on p.emp=v.emp and p.prd=v.prd" +
        " where v.Emp=" + v.getEmp() + " and v.Vd=" + v.getVd() + " order by v.Itm";
    return new VendaItem().retrieveList(sql);
  }
  /**
   * Throws when the sale is missing, then loads items and payments in two further queries and
   * attaches both lists to the returned sale.
   */
  public static Venda _getVendaCompleta(int emp, int vd) throws Exception {
    Venda v = _getVendaExistente(emp, vd);
    List<VendaItem> itens = _getVendaItensOrdemItm(v);
    List<VendaPagamento> pags = _getVendaPagamentos(v);
    v.setItens(itens);
    v.setPagamentos(pags);
    return v;
  }
  /**
   * Chains the existence check, then rejects a closed sale, then rejects one that no longer
   * accepts orders. Each step throws its own message.
   */
  public static Venda _getVendaAceitandoPedidos(int emp, int vd) throws SQLException {
    Venda result = _getVendaNaoFechada(emp, vd);
    if (result.isEncerrada()) throw new ToInterfaceException("Venda encerrada para pedidos [" + vd + "]");
    return result;
  }
  /**
   * Rejects an open table, and the message names the sale it is open under.
   */
  public static Mesa _getMesaFechada(int emp, int mes) throws SQLException {
    Mesa result = _getMesaExistente(emp, mes);
    if (result.isAberta()) throw new ToInterfaceException("Mesa aberta [vd=" + result.getVd() + "]");
    return result;
  }
  public static Mesa _getMesaExistente(int emp, int mes) throws SQLException {
    Mesa result = _getMesa(emp, mes);
    if (result == null) throw new RuntimeException("Mesa inexistente [" + mes + "]");
    return result;
  }
  public static Mesa _getMesa(int emp, int mes) throws SQLException {
    Mesa result = new Mesa(emp, mes).retrieve();
    return result;
  }
  public static Venda _getVendaNaoFechada(int emp, int vd) throws SQLException {
    Venda result =
        _getVendaExistente(emp, vd);
    if (result.isFechada()) throw new ToInterfaceException("Venda fechada [" + vd + "]");
    return result;
  }
  /**
   * Mirrors _getVendaNaoFechada: here only a closed sale passes.
   */
  public static Venda _getVendaFechada(int emp, int vd) throws SQLException {
    Venda result = _getVendaExistente(emp, vd);
    if (!result.isFechada()) throw new ToInterfaceException("Venda aberta não pode ser desagregada [" + vd + "]");
    return result;
  }
  /**
   * Every join is a left join, so the Venda row alone is enough. It returns null when the sale
   * does not exist, and fetches only five NF columns.
   */
  public static Venda _getVenda(int emp, int vd) throws SQLException {
    return new Venda().retrieveOne("" +
        "select v.*  " +
        ", n.nf_nnf, n.nf_autorizada, n.nf_cancelada, n.nf_rejeitada, n.NF_ConsultaRespostaXMotivo  " +
        ", t.*   " +
        ", m.*  " +
        ", c.* " +
        "from Venda v  " +
        "   left join Turno t on t.emp=v.emp and t.trn=v.trn  " +
        "   left join NF n on n.emp=v.emp and n.vd=v.vd " +
        "   left join Mesa m on m.emp=v.emp and m.mes=v.mes " +
        "   left join Cliente c on c.emp=v.emp and c.cli=v.cli" +
        " where v.emp=? and v.vd=?", emp, vd);
  }
  public static VendaItem _getVendaItemExistente(int emp, int vd, int itm) throws SQLException {
    VendaItem result = _getVendaItem(emp, vd, itm);
    if (result == null) throw new RuntimeException("VendaItem inexistente [" + emp + "," + vd + "," + itm + "]");
    return result;
  }
  /**
   * The Venda join is inner and the product join is left, so an item whose product is gone still
   * loads.
   */
  private static VendaItem _getVendaItem(int emp, int vd, int itm) throws SQLException {
    String sql = "select vi.*, v.*, p.* from VendaItem vi " +
        "   join Venda v on v.emp=vi.emp and v.vd=vi.vd" +
        "   left join Produto p on p.emp=vi.emp and p.prd=vi.prd" +
        " where vi.emp=? and vi.vd=? and vi.itm=?";
    return new VendaItem().retrieveOne(sql, emp, vd, itm);
  }
  /**
   * @deprecated da CompraItem Use _getCompraItem(emp, cmp, cit)
   */
  @Deprecated
  public CompraItem _getCompraItemExistente(int cmp, int cit) throws SQLException {
    CompraItem result = _getCompraItem(cmp, cit);
    if (result == null) throw new RuntimeException("CompraItem inexistente [" + cmp + "," + cit + "]");
    return result;
  }
  /**
   *
   * @deprecated da CompraDuplicata {@link #_getCompraDuplicataExistente(int, int, int)}
   */
  @Deprecated
  public CompraDuplicata _getCompraDuplicataExistente(int cmp, int dup) throws SQLException {
    CompraDuplicata result = _getCompraDuplicata(cmp, dup);
    if (result == null) throw new RuntimeException("CompraDuplicata inexistente [" + cmp + "," + dup + "]");
    return result;
  }
  /**
   *
   * @deprecated da CompraDuplicata {@link #_getCompraDuplicata(int, int, int)}
   */
  @Deprecated
  public CompraDuplicata _getCompraDuplicata(int cmp, int dup) throws SQLException {
    // The company comes from the session through getEmp.
    return new CompraDuplicata(getEmp(), cmp, dup).retrieve();
  }
  /**
   *
   * @deprecated da CompraItem {@link #_getCompraItem(int,int,int)}
   */
  @Deprecated
  public CompraItem _getCompraItem(int cmp, int cit) throws SQLException {
    return new CompraItem(getEmp(), cmp, cit).retrieve();
  }
  public static Compra _getCompraExistente(int emp, int cmp) throws SQLException {
    Compra c = _getCompra(emp, cmp);
    if (c == null) throw new RuntimeException("Compra inexistente [" + emp + "," + cmp + "]");
    return c;
  }
  public static POS _getPOSExistente(int emp, int pos) throws SQLException {
    POS result = _getPOS(emp, pos);
    if (result == null) throw new RuntimeException("POS inexistente [" + emp + "," + pos + "]");
    return result;
  }
  public static POS _getPOS(int emp, int pos) throws SQLException {
    return new POS(emp, pos).retrieve();
  }
  public static Lancamento _getLancamentoExistente(int emp, int lan) throws SQLException {
    Lancamento l = _getLancamento(emp, lan);
    if (l == null) throw new RuntimeException("Lancamento inexistente [" + emp + "," + lan + "]");
    return l;
  }
  public static CompraItem _getCompraItemExistente(int emp, int cmp, int cit) throws SQLException {
    CompraItem c = _getCompraItem(emp, cmp, cit);
    if (c == null) throw new RuntimeException("Compra Item inexistente [" + emp + "," + cmp + "," + cit + "]");
    return c;
  }
  public static CompraDuplicata _getCompraDuplicataExistente(int emp, int cmp, int dup) throws SQLException {
    CompraDuplicata c = _getCompraDuplicata(emp, cmp, dup);
    if (c == null) throw new RuntimeException("Compra Item inexistente [" + emp + "," + cmp + "," + dup + "]");
    return c;
  }
  public static Compra _getCompra(int emp, int cmp) throws SQLException {
    return new Compra(emp, cmp).retrieve();
  }
  /**
   * The where clause uses alias l, so it relies on Lancamento.SQL.COM_CC_CODIGO selecting
   * Lancamento as l.
   */
  public static Lancamento _getLancamento(int emp, int lan) throws SQLException {
    return new Lancamento().retrieveOne(Lancamento.SQL.COM_CC_CODIGO + " where l.emp=? and l.lan=?", emp, lan);
  }
  public static CompraItem _getCompraItem(int emp, int cmp, int cit) throws SQLException {
    return new CompraItem(emp, cmp, cit).retrieve();
  }
  public static CompraDuplicata _getCompraDuplicata(int emp, int cmp, int dup) throws SQLException {
    return new CompraDuplicata(emp, cmp, dup).retrieve();
  }
  /**
   *
   * @deprecated FornecedorProduto usa {@link #_getFornecedorProdutoExistente(int, int, String)}
   */
  @Deprecated
  public FornecedorProduto _getFornecedorProdutoExistente(int frn, String fpr) throws SQLException {
    FornecedorProduto result = _getFornecedorProduto(frn, fpr);
    if (result == null) throw new RuntimeException("FornecedorProduto inexistente [" + frn + "-" + fpr + "]");
    return result;
  }
  /**
   * Same contract as the static lookups, except these two are instance methods.
   */
  public FornecedorProduto _getFornecedorProdutoExistente(int emp, int frn, String fpr) throws SQLException {
    FornecedorProduto result = _getFornecedorProduto(emp, frn, fpr);
    if (result == null) throw new RuntimeException("FornecedorProduto inexistente [" + emp + "-" + frn + "-" + fpr + "]");
    return result;
  }
  /**
   *
   * @deprecated da FornecedorProduto {@link #_getFornecedorProduto(int, int, String)}
   */
  @Deprecated
  public FornecedorProduto _getFornecedorProduto(int frn, String fpr) throws SQLException {
    return new FornecedorProduto(getEmp(), frn, fpr).retrieve();
  }
  public FornecedorProduto _getFornecedorProduto(int emp, int frn, String fpr) throws SQLException {
    return new FornecedorProduto(emp, frn, fpr).retrieve();
  }
  public static CC _getCCExistente(int emp, String codigo) throws SQLException {
    CC result = _getCC(emp, codigo);
    if (result == null) throw new RuntimeException("CC inexistente [" + codigo + "]");
    return result;
  }
  /**
   * Looks the record up by company and code, not by a numeric key, and returns null when no row
   * matches.
   */
  public static CC _getCC(int emp, String codigo) throws SQLException {
    return new CC(emp).setCodigo(codigo).retrieve();
  }
  @Action
  public Jsonnable getTabelas(@Param(name = "_class") String classes) throws Exception {
    Json result = new Json();
    for (String c : classes.split(" ")) {
      Class<?> k = Class.forName(c, false, RenreNixCmd.class.getClassLoader());
      if (!Entity.class.isAssignableFrom(k)) throw new ToInterfaceException("Classe inválida [" + c + "]");
      Entity e = (Entity) k.newInstance();
      RecordList r = e.retrieveList(e.getSqlForLookup() + " where emp=" + getEmp());
      result.set(c, new Json().set("list", r).set("meta", r.getMeta()));
    }
    return result;
  }
  /**
   * Dropping the table makes the next cached lookup reload it from the database.
   */
  public synchronized void limpaCache(){
    ccsCache = null;
  }
  /**
   * Keyed by CC code and filled for the emp of the first cached lookup after construction or
   * limpaCache; it stays null until then.
   */
  private Hashtable<String, CC> ccsCache = null;
  /**
   * Fills the table on first use. A code that is absent throws a ToInterfaceException, not a null.
   */
  public CC _getCCExistentePeloCodigo_comCache(int emp, String ccCodigo) throws SQLException {
    if (ccsCache == null) fillCCs(emp);
    CC c = ccsCache.get(ccCodigo);
    if (c == null) throw new ToInterfaceException("CC inexistente [" + ccCodigo + "].");
    return c;
  }
  /**
   * Goes to the database on every call and never reads or updates the cache.
   */
  public CC _getCCExistentePeloCodigo(int emp, String ccCodigo) throws SQLException {
    CC result = new CC(emp).setCodigo(ccCodigo).retrieve();
    if (result == null) throw new ToInterfaceException("CC inexistente [" + ccCodigo + "].");
    return result;
  }
  /**
   * Synchronized, and it checks for null again inside, so two threads that both saw a null cache
   * fill it only once.
   */
  private synchronized void fillCCs(int emp) throws SQLException {
    if (ccsCache != null) return;
    RecordList<CC> list = new CC().retrieveList("select * from CC where emp=" + emp);
    ccsCache = new Hashtable<>();
    for (CC c : list) {
      addCache(c);
    }
  }
  /**
   * Needs the cache to be filled already. A later record with the same code replaces the earlier
   * one.
   */
  public void addCache(CC c) {
    ccsCache.put(c.getCodigo(), c);
  }
  /**
   * Names of the underscore-prefixed request parameters, kept in one place as constants.
   */
  public static class _P {
    public static final String CLASSE   = "_class";
    public static final String ROWINDEX = "_rowindex";
    public static final String COLUNA   = "_coluna";
    public static final String VALOR    = "_valor";
    public static final String ANTERIOR = "_anterior";
  }
  @Override
  public void log(Object result, String methodName, LogIt logIt) {
    String params[] = logIt.params();
    try {
      if (result instanceof Entity) {
        Entity e = (Entity) result;
        String s = "";
        String delim = "";
        for (String p : params) {
          if (!e.isNull(p)) {
            s += delim + e.getString(p);
          } else if (request.getParameter(p) != null) {
            s += delim + request.getParameter(p);
          } else {
            s += delim + p;
          }
          delim = " ";
        }
        LogCmd.log(getUsr(), methodName, s, new Entity[]{e});
      } else {
        String s = "";
        String delim = "";
        for (String p : params) {
          if (request.getParameter(p) != null) {
            s += delim + request.getParameter(p);
          } else {
            s += delim + p;
          }
          delim = " ";
        }
        LogCmd.log(getUsr(), methodName, s, new Entity[0]);
      }
    } catch (Exception e) {
      super.log(result, methodName, logIt);
    }
  }
  /**
   * NFeEmpresa is an inner join and NF a left join. Rows are ordered by send time descending, so
   * the latest-sent NF comes first.
   */
  public static NF _getVendaNFComUsuarioUF(int emp, int vd) throws SQLException {
    String sql = "select v.*,n.*,u.usr_nome, ne.nfe_ambiente, ne.nfe_justcontingencia, ne.nfe_hrcontingencia from Venda v"
        + "    left join NF n on (n.Emp=v.Emp and n.Vd=v.Vd)"
        + "    left join Usuario u on (u.Usr=n.Usr)"
        + "    join NFeEmpresa ne on (v.emp=ne.emp)"
        + " where v.Emp=? and v.Vd=? order by n.nf_hrenvio desc";
    NF n = new NF().retrieveOne(sql, emp, vd);
    // The UF comes from the integer "uf" column through UF.fromCUF, and it sets the _CE flag to
    // "S" or "N".
    UF uf = UF.fromCUF(n.getInt("uf"));
    n.set("_CE", uf == UF.CE ? "S" : "N");
    // An empty type is filled in: in CE it is CFe unless the FISCAL_NFCe_CONTINGENCIA config is
    // on, and everywhere else it is NFCe. For example, a CE sale with that config off gets CFe.
    if (n.getTipo().isEmpty()) {
      boolean cfe = false;
      if (uf == UF.CE) {
        // A true config leaves cfe false, so a CE sale in contingency gets NFCe.
        if (ConfigCmd.getBoooleanConfig(emp, Config.V.FISCAL_NFCe_CONTINGENCIA)) {
        } else {
          cfe = true;
        }
      }
      if (cfe) {
        n.setTipo("CFe");
      } else {
        n.setTipo("NFCe");
      }
    }
    return n;
  }
  /**
   * Summarizes the entity's changed columns as name=value pairs joined by "|". Each value goes
   * through Str.left with 10. Once the text passes 220 characters, it appends the count of columns
   * not yet written and stops; after 20 of 25 columns that is " +5 colunas".
   */
  public String _getLogAlteracao(Entity e) {
    String logTxt = "";
    String delim = "";
    int c = 0;
    Set cc = e.getChangedColumns();
    for (Object key: cc) {
      if(logTxt.length()>220){
        logTxt+=" +"+(e.getChangedColumns().size()-c)+" colunas";
        break;
      } 
      c++;
      String s = key.toString();
      // Keeps only the text after the first underscore, so "prd_desc" becomes "desc" while "vd"
      // stays unchanged.
      if(s.indexOf('_')!=-1){
        s=s.substring(s.indexOf('_')+1);
      }
      logTxt += delim + s + "=" +Str.left( e.getString(key.toString()),10);
      delim = "|";
    }

    return logTxt;
  }
}
