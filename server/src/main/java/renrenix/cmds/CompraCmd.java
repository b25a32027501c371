/*
 * Handles the purchasing side of the system as web actions. It covers purchases tied to an Arquivo
 * or entered by hand ("avulsa"), their items and duplicatas (due date, face value, code), and
 * receiving them into stock. It also links supplier product codes to internal products and handles
 * stock requisitions, price quotations and partnerships that let companies search each other's
 * purchases. Most actions load rows through the entity classes, wrap writes in
 * DB.startTransaction/commitTransactionIfStartedInThisMethod and log through LogCmd. Derived
 * values go back to the client as extra record fields or transient lists on the returned entity.
 * The static helpers in the class are shared by several actions.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.entities.Arquivo;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaParceria;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.GrupoProduto;
import renrenix.entities.NCM;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoCotacao;
import renrenix.entities.ProdutoCusto;
import renrenix.entities.ProdutoIO;
import renrenix.entities.ProdutoItem;
import renrenix.entities.ProdutoRequisicao;
import renrenix.entities.Usuario;

import guru.Init;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.HttpCode;
import telnovo.web.ToInterfaceException;

@SuppressWarnings("unchecked")
public class CompraCmd extends RenreNixCmd {

  private static final Logger LOGGER = Constantes.LOGGER;
  /**
   * Orders comparison rows alphabetically by product description. getItensComparacao applies it
   * last, so each purchase item ends up next to the earlier purchases of the same product that
   * were appended after it.
   */
  private static Comparator<CompraItem> comparadorItensComparacao = new Comparator<CompraItem>() {
    @Override
    public int compare(CompraItem ci1, CompraItem ci2) {
      return ci1.getDescProduto().compareTo(ci2.getDescProduto());
    }
  };
  /**
   * Moves rows whose _obs field is non-empty ahead of rows whose _obs is empty and treats two rows
   * of the same kind as equal. Because Collections.sort is stable, the query order (by product
   * description) is kept inside each group. getCompraItens selects _obs as an empty placeholder
   * column.
   */
  private static Comparator<CompraItem> comparadorObs = new Comparator<CompraItem>() {
    @Override
    public int compare(CompraItem ci1, CompraItem ci2) {
      if (ci1.getString("_obs").isEmpty() && !ci2.getString("_obs").isEmpty()) {
        return 1;
      }
      if (ci2.getString("_obs").isEmpty() && !ci1.getString("_obs").isEmpty()) {
        return -1;
      }
      return 0;
    }
  };
  /**
   * Sorts purchase and quotation rows newest first. A row's date is the first non-null of
   * cmp_dtnf, cmp_dtgerencial and cot_data, so purchase rows compare by invoice or management date
   * and quotation rows, which carry only cot_data, by quotation date. If either row has none of
   * the three, the pair compares as equal.
   */
  private static Comparator<CompraItem> comparatorComprasCotacoes = new Comparator<CompraItem>() {
    @Override
    public int compare(CompraItem item1, CompraItem item2) {
      Date d1 = item1.getDate("cmp_dtnf");
      if (d1 == null) {
        d1 = item1.getDate("cmp_dtgerencial");
        if (d1 == null) {
          d1 = item1.getDate("cot_data");
          if (d1 == null) {
            return 0;
          }
        }
      }
      Date d2 = item2.getDate("cmp_dtnf");
      if (d2 == null) {
        d2 = item2.getDate("cmp_dtgerencial");
        if (d2 == null) {
          d2 = item2.getDate("cot_data");
          if (d2 == null) {
            return 0;
          }
        }
      }
      return d2.compareTo(d1);
    }
  };
  /**
   * Puts requisitions that getCompraRequisicoesAtendidas flagged with _cit_qtd, because the
   * purchased quantity differs from the requested total, ahead of the rest. Rows keep their query
   * order within each group.
   */
  private static Comparator<ProdutoRequisicao> comparadorRequisicoesQtdCorreta = new Comparator<ProdutoRequisicao>() {
    @Override
    public int compare(ProdutoRequisicao req1, ProdutoRequisicao req2) {
      if (req1.getBoolean("_cit_qtd") && !req2.getBoolean("_cit_qtd")) {
        return -1;
      }
      if (req2.getBoolean("_cit_qtd") && !req1.getBoolean("_cit_qtd")) {
        return 1;
      }
      return 0;
    }
  };
  /**
   * Orders recipe items so rows whose product is not marked prd_produzido come before rows that
   * are. getRequisicoesFichaECompras uses it to list bought inputs first.
   */
  private Comparator<ProdutoItem> comparadorInsumoPrimeiro = new Comparator<ProdutoItem>() {
    @Override
    public int compare(ProdutoItem item1, ProdutoItem item2) {
      if (item1.getBoolean("prd_produzido") && !item2.getBoolean("prd_produzido")) {
        return 1;
      }
      if (item2.getBoolean("prd_produzido") && !item1.getBoolean("prd_produzido")) {
        return -1;
      }
      return 0;
    }
  };

  /**
   * Links supplier code (frn, fpr) to product prd with conversion factor conv. When that changes
   * anything, it hands the old and new link to trocaFprPrd, which reassigns past purchase items.
   * prd 0 skips the product lookup and every product update. ativo true also reactivates the
   * product. The log call runs even when nothing was written.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque" })
  public FornecedorProduto associaFprPrd(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "fpr") String fpr, //
      @Cmd.Param(name = "fpr_conversao") double conv, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prd_ativo", defaultValue = "N") boolean ativo//
  ) throws Exception {
    Produto p = prd == 0 ? null : _getProdutoExistente(emp, prd);
    FornecedorProduto fp0 = _getFornecedorProdutoExistente(emp, frn, fpr);
    // fp1 starts as a copy of the stored link with its change flags cleared, so isChanged below
    // reports only what is set after the clear. fp0 keeps the old values for trocaFprPrd to
    // compare against.
    FornecedorProduto fp1 = new FornecedorProduto().setAll(fp0).clearChanged().setPrd(prd).setDiluiNaCompra(false);
    // The conversion is set only when it differs, so resending the current factor adds no change
    // of its own.
    if (fp0.getConversao() != conv) {
      fp1.setConversao(conv);
    }
    // When no field differs from the stored link, nothing is written and past purchases are left
    // alone.
    if (fp1.isChanged()) {
      DB.startTransaction();
      fp1.update();
      if (p != null) {
        if (ativo) {
          fp1.execUpdate("update Produto set prd_ativo='S' where emp=? and prd=?", emp, prd);
        }
        // Tax data is copied from the supplier code to the product only when three things hold:
        // NCM.isGenerico accepts the product's NCM, it rejects the supplier code's NCM, and that
        // NCM is non-empty. A product whose NCM is not generic keeps its tax fields.
        if (NCM.isGenerico(p.getNFeNCM()) && !NCM.isGenerico(fp1.getNCM()) && !fp1.getNCM().isEmpty()) {
          String sql = "update Produto set prd_nfencm='" + fp1.getNCM() + "'";
          // CEST and CSOSN change together, and only when the supplier code has a CEST. If the
          // product's current CSOSN is 102 or 500, ST on the supplier code picks 500 and no ST
          // picks 102. Any other current value becomes 10 with ST or 2 without. Example: a product
          // at 102 and a supplier code with ST gives 500.
          if (!fp1.getCEST().isEmpty()) {
            sql += ",prd_nfecest='" + fp1.getCEST() + "'";
            if (p.getNFeCSOSN().equals("102") || p.getNFeCSOSN().equals("500")) {
              if (fp1.isSubstituicaoTributaria()) {
                sql += ",prd_nfecsosn='500'";
              } else {
                sql += ",prd_nfecsosn='102'";
              }
            } else if (fp1.isSubstituicaoTributaria()) {
              sql += ",prd_nfecsosn='10'";
            } else {
              sql += ",prd_nfecsosn='2'";
            }
          }
          // The supplier's origin is copied as is when it is 0 or 2, and origin 1 is stored on the
          // product as 2. Other origins leave prd_nfeorigem unchanged.
          if ("02".contains(fp1.getOrigem())) {
            sql += ",prd_nfeorigem='" + fp1.getOrigem() + "'";
          } else if ("1".contains(fp1.getOrigem())) {
            sql += ",prd_nfeorigem='2'";
          }
          sql += " where emp=? and prd=?";
          p.execUpdate(sql, emp, prd);
        }
      }
      // Runs inside the same transaction and after fp1 is saved, so purchase items are reassigned
      // and average costs recomputed before the commit.
      trocaFprPrd(fp0, fp1);
      DB.commitTransactionIfStartedInThisMethod();
    }
    // A logging failure is printed and swallowed, so it cannot fail an association that is already
    // committed.
    try {
      LogCmd.log(_getUsuarioLogado(), "altera", "conv=" + conv, new Entity[] { fp1 });
    } catch (Exception ee) {
      ee.printStackTrace();
    }
    return fp1;
  }

  /**
   * Removes the product link from a supplier code. trocaFprPrd(fp0, null) first detaches the
   * purchase items that used the code, and only then are prd and conversion zeroed on the link.
   * The order matters because trocaFprPrd reads fp0's current product to decide what to undo and
   * which product balance to recompute.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque" })
  public FornecedorProduto desassociaFprPrd(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "fpr") String fpr //
  ) throws Exception {
    FornecedorProduto fp0 = _getFornecedorProdutoExistente(emp, frn, fpr);
    DB.startTransaction();
    trocaFprPrd(fp0, null);
    fp0.setPrd(0).setConversao(0).update();
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuarioLogado(), "Desassociado", "produto=" + fp0.get("prd_desc"), new Entity[] { fp0 });
    return fp0;
  }

  /**
   * Sets the expiry date and total value of one purchase item and derives the real unit price from
   * the stored quantity; for example, total 25 over quantity 5 gives 5. With quantity 0 the unit
   * price keeps its previous value instead of dividing by zero.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque" })
  public CompraItem setDtExpiracaoEValor(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit, //
      @Cmd.Param(name = "cit_dtexpiracao") Date d, //
      @Cmd.Param(name = "cit_vrtotal") double v//
  ) throws Exception {
    CompraItem ci = _getCompraItemExistente(emp, cmp, cit);
    ci.setDtExpiracao(d).setVrTotal(v);
    if (ci.getQtd() != 0) {
      ci.setVrUnitarioReal(v / ci.getQtd());
    }
    ci.update();
    return ci;
  }

  /**
   * Stores the code text of one duplicata, the same field novaCompraAvulsa fills from its boleto
   * parameter, and returns the updated row.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque" })
  public CompraDuplicata setDuplicataCodigo(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "dup") int dup, //
      @Cmd.Param(name = "dup_codigo") String codigo //
  ) throws Exception {
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    cd.setCodigo(codigo).update();
    return cd;
  }

  /**
   * Carries a change of a supplier code's link over to stored purchases. fp0 is the old state and
   * fp1 the new one, or null for removal. Codes flagged as diluted in the purchase, on either
   * side, go to recalculaCompras. Otherwise trocaProduto reassigns the items, and its count of
   * affected purchases is returned. Afterwards the balance is recalculated for every non-zero
   * product involved.
   */
  public static int trocaFprPrd(FornecedorProduto fp0, FornecedorProduto fp1) throws Exception {
    int result = 0;
    if (fp1 == null) {
      /* remover o produto atual */
      if (fp0.isDiluiNaCompra()) {
        result = recalculaCompras(fp0, null);
      } else if (fp0.getPrd() != 0) {
        // Removal of a linked code: items bought under it lose their product and quantity.
        result = trocaProduto(fp0, null);
      } else {
        System.out.println("Esquisito");
      }
      recalculaSaldos(new int[] { fp0.getPrd() });
    } else {
      /* trocando */
      if (fp0.isDiluiNaCompra() || (fp1 != null && fp1.isDiluiNaCompra())) {
        // Dilution on either side routes to recalculaCompras. Otherwise a non-zero product sum
        // means at least one side has a product: 0 to 42 sums to 42 and goes to trocaProduto,
        // while 0 to 0 does nothing.
        result = recalculaCompras(fp0, fp1);
      } else if (fp0.getPrd() + fp1.getPrd() != 0) {
        /* Houve troca de Produto */
        result = trocaProduto(fp0, fp1);
      } else {
        System.out.println("Esquisito");
      }
      // Both the old and the new product are recalculated; recalculaSaldos drops ids that are 0.
      recalculaSaldos(new int[] { fp0.getPrd(), fp1.getPrd() });
    }
    return result;
  }

  /**
   * Calls recalculaSaldo for each non-zero id, so callers can pass an unlinked side as 0 without
   * checking it first.
   */
  private static void recalculaSaldos(int[] prds) {
    for (int prd : prds) {
      if (prd != 0) {
        recalculaSaldo(prd);
      }
    }
  }

  private static int recalculaCompras(FornecedorProduto fp0, FornecedorProduto fp1) {
    System.out.println("recalculaCompras " + fp0 + fp1);
    return 0;
  }

  private static int recalculaSaldo(int prd) {
    System.out.println("recalculaSaldo " + prd);
    return 0;
  }

  /**
   * Reassigns the purchase items bought under fp0's supplier code to fp1's product and conversion,
   * or detaches them when fp1 is null, one purchase at a time. Returns how many purchases contain
   * the code. The same product and the same conversion on both sides is a no-op that returns 0.
   */
  public static int trocaProduto(FornecedorProduto fp0, FornecedorProduto fp1) throws Exception {
    if (fp1 != null && fp0.getPrd() == fp1.getPrd() && fp0.getConversao() == fp1.getConversao()) {
      System.out.println("Nada a fazer");
      return 0;
    }
    // Selects purchases of the company that have at least one item with this supplier and code.
    // The subquery keeps each purchase once even when several of its items match.
    String sql = ""//
        + "select c.*" //
        + "  from Compra c" //
        + "  where c.emp=?" //
        + " and c.cmp in (select ci.cmp" //
        + "  from CompraItem ci" //
        + " where ci.emp=?" //
        + " and ci.frn=?" //
        + " and ci.fpr=?)";
    List<Compra> compras = new Compra().retrieveListParameters(sql, fp0.getEmp(), fp0.getEmp(), fp0.getFrn(), fp0.getFpr());
    for (Compra c : compras) {
      trocaProduto(fp0, fp1, c);
    }
    return compras.size();
  }

  /**
   * Rewrites the items of one purchase that use fp0's supplier code and returns how many matched.
   * Each item comes with the id of its ProdutoIO row (pio, read as 0 when the left join finds
   * none) and the purchase's management date.
   */
  public static int trocaProduto(FornecedorProduto fp0, FornecedorProduto fp1, Compra c) throws Exception {
    String sql = ""//
        + "select ci.*, pi.pio, c.cmp_dtgerencial" //
        + "  from CompraItem ci" //
        + "   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "   left join ProdutoIO pi on pi.emp=ci.emp and pi.cmp=ci.cmp and pi.cit=ci.cit" //
        + "  where ci.emp=?" //
        + " and ci.cmp=?" //
        + " and ci.frn=?" //
        + " and ci.fpr=?";
    List<CompraItem> compras = new CompraItem().retrieveListParameters(sql, c.getEmp(), c.getCmp(), fp0.getFrn(), fp0.getFpr());
    for (CompraItem ci : compras) {
      if (fp1 == null) {
        // Detaching: the item's ProdutoIO row is deleted, its quantity and product are zeroed, and
        // the former product's average cost is recomputed without this entry.
        int pio = ci.getInt("pio");
        if (pio > 0) {
          ProdutoIO pi = new ProdutoIO(ci.getEmp(), pio);
          pi.delete();
        }
        int prdAnterior = ci.getPrd();
        ci.setQtd(0).setPrd(0).update();
        EstoqueCmd.calculaCustoMedioProduto(ci.getEmp(), prdAnterior);
      } else {
        // The internal quantity is the supplier quantity times the new conversion; for example, 3
        // boxes at 12 per box gives 36. The ProdutoIO row, when present, moves to the new product
        // with that quantity.
        double qtd = ci.getQtdFrn() * fp1.getConversao();
        int pio = ci.getInt("pio");
        if (pio > 0) {
          ProdutoIO pi = new ProdutoIO(ci.getEmp(), pio).setPrd(fp1.getPrd()).setQtd(qtd);
          pi.update();
        }
        int prdAnterior = ci.getPrd();
        ci.setQtd(qtd).setPrd(fp1.getPrd()).update();
        // The product's last purchase date, last unit cost and last supplier/code change only when
        // this purchase's management date is not older than the stored one. Reprocessing an old
        // purchase therefore leaves newer data in place. The unit cost is total over internal
        // quantity, e.g. 72 over 36 gives 2. No product or a quantity of 0 or less skips the
        // update.
        if (ci.getPrd() != 0 && ci.getQtd() > 0) {
          double vUnit = ci.getVrTotal() / ci.getQtd();
          String sql2 = "update Produto set prd_ultimacompra=?, prd_ultimocustounitario=?, frn_ultimo=?, fpr_ultimo=? where emp=? and prd=? and (prd_ultimacompra is null or prd_ultimacompra<=?)";
          new Produto().execUpdate(sql2//
              , c.getDtGerencial(), vUnit, c.getFrn(), ci.getFpr() //
              , ci.getEmp(), ci.getPrd(), c.getDtGerencial());
        }
        // Average cost is recomputed for the new product and also for the previous product, when
        // the item had a different non-zero one.
        EstoqueCmd.calculaCustoMedioProduto(ci.getEmp(), ci.getPrd());
        if (prdAnterior != 0 && prdAnterior != ci.getPrd()) {
          EstoqueCmd.calculaCustoMedioProduto(ci.getEmp(), prdAnterior);
        }
      }
    }
    return compras.size();
  }

  /**
   * Creates a product from the given fields, and optionally a new product group, then links the
   * supplier code to it through associaFprPrd after the transaction below is opened. Tax and price
   * fields are stored only for products marked for sale.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque" })
  public FornecedorProduto associaFprPrdNovo(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "fpr") String fpr, //
      @Cmd.Param(name = "fpr_conversao") double conv, //
      @Cmd.Param(name = "prd_desc") String desc, //
      @Cmd.Param(name = "grp") int grp, //
      @Cmd.Param(name = "grp_desc", defaultValue = "") String grpDesc, //
      @Cmd.Param(name = "loc", defaultValue = "") int loc, //
      @Cmd.Param(name = "prd_venda") boolean venda, //
      @Cmd.Param(name = "prd_unid") String unid, //
      @Cmd.Param(name = "prd_nfencm") String ncm, //
      @Cmd.Param(name = "prd_nfecest", defaultValue = "") String cest, //
      @Cmd.Param(name = "prd_nfeorigem", defaultValue = "") String origem, //
      @Cmd.Param(name = "prd_precovenda", defaultValue = "") double precoVenda, //
      @Cmd.Param(name = "prd_nfeean", defaultValue = "") String ean, //
      @Cmd.Param(name = "prd_nfecsosn", defaultValue = "") String csosn, //
      @Cmd.Param(name = "prd_nfeicms", defaultValue = "") double icms, //
      @Cmd.Param(name = "prd_nfecstpiscofins", defaultValue = "") String cstPisCofins, //
      @Cmd.Param(name = "prd_nfepis", defaultValue = "") double pis, //
      @Cmd.Param(name = "prd_nfecofins", defaultValue = "") double cofins//
  ) throws Exception {
    if (desc.isEmpty()) {
      throw new ToInterfaceException("Descrição inválida");
    }
    FornecedorProduto fp = _getFornecedorProdutoExistente(emp, frn, fpr);
    // An empty unit is accepted only with conversion 1, and then the supplier code's own unit is
    // reused. Any other conversion needs an explicit internal unit.
    if (unid.isEmpty()) {
      if (conv != 1) {
        throw new ToInterfaceException("Unidade inválida");
      }
      unid = fp.getUnid();
    }
    DB.startTransaction();
    // Group -1 asks for a new group named grpDesc. A blank name, or one already used in the
    // company, is rejected before inserting, and the new group's id replaces grp for the product.
    if (grp == -1) {
      if (grpDesc.trim().isEmpty()) {
        throw new ToInterfaceException("Unidade inválida");
      }
      GrupoProduto g = new GrupoProduto().retrieveOne("select * from GrupoProduto where emp=? and grp_desc=?",//
          emp, grpDesc);

      if (g != null) {
        throw new ToInterfaceException("Grupo com a mesma descrição já existente");
      }
      g = new GrupoProduto(emp).setDesc(grpDesc).setVenda(false);
      g.insert();
      grp = g.getGrp();
      LogCmd.log(_getUsuario(), "novo", null, new Entity[] { g });
    }
    Produto p = new Produto(emp) //
        .setDesc(desc)//
        .setUnid(unid)//
        .setAtivo(true)//
        .setVenda(venda)//
        .setNFeNCM(ncm)//
        .setGrp(grp)//
        .setLoc(loc);//

    if (p.isVenda()) {
      p.setNFeCSOSN(csosn) //
          .setNFeOrigem(origem)//
          .setNFeEAN(ean)//
          .setNFeCEST(cest) //
          .setNFeICMS(icms) //
          .setNFeCSTPisCofins(cstPisCofins) //
          .setNFePIS(pis) //
          .setNFeCOFINS(cofins) //
          .setPrecoVenda(precoVenda) //
      ;//
    }
    p.insert();
    LogCmd.log(_getUsuario(), "novo", null, new Entity[] { p });
    // Linking happens after the insert so p.getPrd() holds the new id. associaFprPrd then
    // reassigns earlier purchases of this code to the new product.
    FornecedorProduto result = associaFprPrd(emp, frn, fpr, conv, p.getPrd(), false);
    LogCmd.log(_getUsuario(), "novo", "conv=" + conv, new Entity[] { result });
    DB.commitTransactionIfStartedInThisMethod();
    return result;
  }

  /**
   * Loads a purchase through _getCompraExistente and attaches two transient lists. Its items, each
   * with the supplier code description fpr_desc, go under CompraItem.class, and its duplicatas
   * under CompraDuplicata.class. Unlike getCompraCompleta, no null check follows the lookup.
   */
  public static Compra getCompraExistenteCompleta(//
      int emp, //
      int cmp//
  ) throws SQLException {
    Compra c = _getCompraExistente(emp, cmp);
    List<CompraItem> itens = new CompraItem().retrieveListParameters(//
        "select ci.*, fp.fpr_desc" //
            + "  from CompraItem ci" //
            + " left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
            + " where ci.emp=? and ci.cmp=?", //
        emp, //
        c.getCmp()//
    );
    List<CompraDuplicata> duplicatas = new CompraDuplicata(emp, c.getCmp()).retrieveAllThatMatch();
    c.setTransient(CompraItem.class, itens);
    c.setTransient(CompraDuplicata.class, duplicatas);
    return c;
  }

  /**
   * Finds the purchase generated from an Arquivo by matching emp and arq. The result can be null,
   * which getCompraDoArqCompleta and addDuplicataAvulsa check.
   */
  public static Compra getCompraDoArq(//
      int emp, //
      int arq//
  ) throws SQLException {
    Compra c = new Compra(emp)//
        .setArq(arq)//
        .retrieve();//
    return c;
  }

  /**
   * Attaches items and duplicatas the same way as getCompraExistenteCompleta, for the purchase of
   * an Arquivo, and returns null when the file has no purchase yet.
   */
  public static Compra getCompraDoArqCompleta(//
      int emp, //
      int arq//
  ) throws SQLException {
    Compra c = getCompraDoArq(emp, arq);
    if (c != null) {
      List<CompraItem> itens = new CompraItem().retrieveListParameters(//
          "select ci.*, fp.fpr_desc" //
              + "  from CompraItem ci" //
              + " left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
              + " where ci.emp=? and ci.cmp=?", //
          emp, //
          c.getCmp()//
      );
      List<CompraDuplicata> duplicatas = new CompraDuplicata(emp, c.getCmp()).retrieveAllThatMatch();
      c.setTransient(CompraItem.class, itens);
      c.setTransient(CompraDuplicata.class, duplicatas);
    }
    return c;
  }

  /**
   * Like getCompraExistenteCompleta but built on _getCompra. Its null result is passed through, so
   * receberCompra, reverterRecebimento and excluirCompra can report or skip a missing purchase.
   */
  public static Compra getCompraCompleta(//
      int emp, //
      int cmp//
  ) throws SQLException {
    Compra c = _getCompra(emp, cmp);
    if (c != null) {
      List<CompraItem> itens = new CompraItem().retrieveListParameters(//
          "select ci.*, fp.fpr_desc" //
              + "  from CompraItem ci" //
              + " left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
              + " where ci.emp=? and ci.cmp=?", //
          emp, //
          c.getCmp()//
      );
      List<CompraDuplicata> duplicatas = new CompraDuplicata(emp, c.getCmp()).retrieveAllThatMatch();
      c.setTransient(CompraItem.class, itens);
      c.setTransient(CompraDuplicata.class, duplicatas);
    }
    return c;
  }

  /**
   * Runs geraXObs on every item and returns how many items got at least one observation; a null
   * list gives 0.
   */
  public static int geraObs(List<CompraItem> list) {
    int result = 0;
    if (list != null) {
      for (CompraItem ci : list) {
        if (geraXObs(ci) > 0) {
          ++result;
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Fills a purchase item's prq (display text) and prq_qtd (total requested) from stock
   * requisitions and attaches the list found as a transient. Requisitions already linked to this
   * item (cmp, cit) take precedence. Only when there are none does it fall back to the product's
   * open requisitions (cmp null). geraXObs and getCompraRequisicoesAtendidas later read prq_qtd.
   */
  public static void carregaRequisicoes(//
      CompraItem ci
  ) throws SQLException {
    String sql;
    RecordList<ProdutoRequisicao> result;
    Class<ProdutoRequisicao> c = ProdutoRequisicao.class;
    sql = ""//
        + "select pr.*, p.prd_unid, u.usr_nome" //
        + " from ProdutoRequisicao pr " //
        + "   left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "   left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.cmp=? and pr.cit=? ";
    result = new ProdutoRequisicao().retrieveListParameters(sql, //
        ci.getEmp(), //
        ci.getCmp(), //
        ci.getCit()//
    );
    ci.setTransient(c, result);
    // A single linked requisition shows quantity, unit, day/month and requester name. A quantity
    // of 5 in unit kg gives text starting 5kg, with whole numbers printed without decimals by
    // Str.doubleNoDecimalsIf0.
    if (result.size() == 1) {
      ProdutoRequisicao pr = result.get(0);
      String s = "";
      s = "" + Str.doubleNoDecimalsIf0(pr.getQtd()) + pr.getUnid() + " " + Datetime.toStr_DD_MMM(pr.getHora()) + " " + pr.getUsuarioNome();
      ci.set("prq", s);
      ci.set("prq_qtd", pr.getQtd());
      return;
    } else if (result.size() > 0) {
      double q = 0;
      String qtd = "";
      String delim = "";
      String unid = "";
      for (ProdutoRequisicao pr : result) {
        q += pr.getQtd();
        qtd += delim + Str.doubleNoDecimalsIf0(pr.getQtd());
        delim = "+";
        unid = pr.getUnid();
      }
      String s = "";
      s = "" + qtd + unid + " - " + result.size() + "reqs";
      ci.set("prq", s);
      ci.set("prq_qtd", q);
      return;
    }

    /* For the case there are not requisitions set at Compra yet */
    c = ProdutoRequisicao.class;
    // With nothing linked yet, the product's open requisitions stand in, so an item can be
    // compared with what was asked for before receipt. The transient list is replaced. When this
    // query is also empty, prq and prq_qtd keep the values selected by getCompraItens.
    sql = ""//
        + "select pr.*, p.prd_unid, u.usr_nome" //
        + " from ProdutoRequisicao pr " //
        + "   left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "   left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? and pr.cmp is null";
    result = new ProdutoRequisicao().retrieveListParameters(sql, //
        ci.getEmp(), //
        ci.getPrd()//
    );
    ci.setTransient(c, result);
    if (result.size() == 1) {
      ProdutoRequisicao pr = result.get(0);
      String s = "";
      s = "" + Str.doubleNoDecimalsIf0(pr.getQtd()) + pr.getUnid() + " " + Datetime.toStr_DD_MMM(pr.getHora()) + " " + pr.getUsuarioNome();
      ci.set("prq", s);
      ci.set("prq_qtd", pr.getQtd());
    } else if (result.size() > 0) {
      double q = 0;
      String qtd = "";
      String delim = "";
      String unid = "";
      for (ProdutoRequisicao pr : result) {
        q += pr.getQtd();
        qtd += delim + Str.doubleNoDecimalsIf0(pr.getQtd());
        delim = "+";
        unid = pr.getUnid();
      }
      String s = "";
      // Same summary as above but without the dash, e.g. "3+2kg 2reqs", which tells open
      // requisitions apart from linked ones in the text.
      s = "" + qtd + unid + " " + result.size() + "reqs";
      ci.set("prq", s);
      ci.set("prq_qtd", q);
    }
  }

  /**
   * Loads every item of a purchase with its product and supplier-code columns and the stored unit
   * price. Placeholder columns prq, prq_qtd and _obs are added so later set calls fill existing
   * fields. Requisition info is then loaded for each item that has a product.
   */
  public static RecordList<CompraItem> getCompraItens(int emp, int cmp) throws SQLException {
    String sql = "";
    sql += "select ci.*\n";
    // Unit price from the stored total and quantity, or null instead of a division by zero when
    // the quantity is 0.
    sql += " , if(ci.cit_qtd<>0,ci.cit_vrtotal/ci.cit_qtd, null) as _vrunitario";
    sql += " , p.*";
    sql += " , fp.*";
    sql += " , '' as prq, 0 as prq_qtd, '' as _obs";
    sql += " from CompraItem ci ";
    sql += "   left join Produto p on p.emp=ci.emp and p.prd=ci.prd";
    sql += "   left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr";
    // Items without a product sort with a description of five spaces, which places them before
    // most named products. Ties go by supplier description.
    sql += " where ci.emp=" + emp + " and ci.cmp=" + cmp //
        + " order by ifnull(p.prd_desc,'     '), fp.fpr_desc";
    RecordList<CompraItem> result = new CompraItem().retrieveList(sql);
    for (CompraItem ci : result) {
      if (ci.getPrd() != 0) {
        carregaRequisicoes(ci);
      }
    }
    return result;
  }

  /**
   * Lists the requisitions a purchase served: those already linked to it and, while jaRecebido is
   * false, the open requisitions for any product among its items. When itens is given, each
   * requisition gets its product's purchased quantity as cit_qtd. It also gets _cit_qtd S when
   * that quantity differs from a non-zero requested total. This relies on the prq_qtd that
   * getCompraItens fills.
   */
  public static RecordList<ProdutoRequisicao> getCompraRequisicoesAtendidas(//
      int emp, //
      int cmp, //
      RecordList<CompraItem> itens, //
      boolean jaRecebido//
  ) throws SQLException {
    String sql;
    sql = ""//
        + "select pr.*, p.prd_desc, p.prd_unid, u.usr_nome" //
        + " from ProdutoRequisicao pr" + "\n"//
        + "    left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "    left join Usuario u on u.usr=pr.usr" + "\n"//
        + " where pr.emp=" + emp + " and (" //
        + "   pr.cmp=" + cmp;
    if (!jaRecebido) {
      sql += ""//
          + "      or ((pr.cmp is null) and (pr.prd in (select prd from CompraItem ci where ci.emp=" + emp + " and ci.cmp=" + cmp + ")))" + "\n";
    }
    sql += ""//
        + "     )" + "\n"//
        + " order by p.prd_desc";
    RecordList<ProdutoRequisicao> result = new ProdutoRequisicao().retrieveList(sql);
    if (itens != null) {
      for (ProdutoRequisicao pr : result) {
        for (CompraItem ci : itens) {
          // With several items for the same product, the last matching item sets cit_qtd. The
          // _cit_qtd flag can only be set here, never cleared. Example: item quantity 10 with
          // prq_qtd 8 is flagged; prq_qtd 0 is not.
          if (ci.getPrd() == (pr.getPrd())) {
            pr.set("cit_qtd", ci.getQtd());
            if (ci.getQtd() != ci.getDouble("prq_qtd") && ci.getDouble("prq_qtd") != 0) {
              pr.set("_cit_qtd", "S");
            }
          }
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * Lists open requisitions the purchase's supplier could have served. Either the requisition
   * names that supplier, or its product is linked to one of that supplier's codes. Before receipt,
   * products already in the purchase are left out because getCompraRequisicoesAtendidas shows
   * them; after receipt that filter is dropped.
   */
  public static RecordList<ProdutoRequisicao> getCompraRequisicoesNaoAtendidas(//
      int emp, //
      int cmp, //
      boolean jaRecebido//
  ) throws SQLException {
    String sql = ""//
        + "select pr.*, p.prd_desc, p.prd_unid, u.usr_nome" + "\n" //
        + " from ProdutoRequisicao pr" + "\n" //
        + "   left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "    left join Usuario u on u.usr=pr.usr" + "\n" //
        + " where pr.emp=" + emp + " and pr.cmp is null" + "\n";
    if (!jaRecebido) {
      sql += "" //
          + " and pr.prd not in (select prd from CompraItem ci where ci.emp=" + emp + " and ci.cmp=" + cmp + ")" + "\n" //
      ;
    }
    sql += "" //
        + " and (" //
        + "   pr.frn in (select frn from Compra c where c.emp=" + emp + " and c.cmp=" + cmp + ")" + "\n"//
        + "      or pr.prd in (select fp.prd from Compra c join FornecedorProduto fp on fp.emp=c.emp and fp.frn=c.frn where c.emp=" + emp + " and c.cmp=" + cmp + ")" + "\n"//
        + "     )" + "\n";
    sql += " order by p.prd_desc";
    return new ProdutoRequisicao().retrieveList(sql);
  }

  /**
   * Returns a purchase's items with observations, rows with _obs text first. For purchases reached
   * through an Arquivo (arq > 0), it records on the Arquivo whether every item has a product (S)
   * or not (N).
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque", "compras" })
  public List<CompraItem> getItens(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "arq", defaultValue = "") int arq, //
      @Cmd.Param(name = "cmp", defaultValue = "") int cmp//
  ) throws Exception {
    // Without cmp, the purchase comes from the Arquivo. If the Arquivo has none yet,
    // ArquivoCmd.geraCompra creates one and the Arquivo is reloaded to read the new cmp.
    if (cmp == 0) {
      Arquivo a = _getArquivoExistente(emp, arq);
      if (a.getCmp() == 0) {
        ArquivoCmd.geraCompra(a);
        a = _getArquivoExistente(emp, arq);
      }
      cmp = a.getCmp();
    }
    List<CompraItem> cis = getCompraItens(emp, cmp);
    // Observations are generated before the sort by comparadorObs, which orders by the _obs field.
    geraObs(cis);
    Collections.sort(cis, comparadorObs);
    if (arq > 0) {
      boolean naoAssociado = false;
      for (CompraItem ci : cis) {
        if (ci.getPrd() == 0) {
          naoAssociado = true;
          break;
        }
      }
      if (naoAssociado) {
        new Arquivo().execUpdate("update Arquivo a set arq_produtosassociados='N' where emp=? and arq=?", emp, arq);
      } else {
        new Arquivo().execUpdate("update Arquivo a set arq_produtosassociados='S' where emp=? and arq=?", emp, arq);
      }
    }
    return cis;
  }

  /**
   * Builds a price comparison for a purchase. For each item it pulls recent purchases of the same
   * product elsewhere and keeps a small deduplicated set. From that set it takes the lowest and
   * highest real unit price and reports how much this purchase saved or could have saved. The
   * result is the purchase's own rows plus the comparison rows, sorted by product description. A
   * non-zero frn limits comparisons to that supplier.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque", "compras" })
  public List<CompraItem> getItensComparacao(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "arq", defaultValue = "") int arq, //
      @Cmd.Param(name = "cmp", defaultValue = "") int cmp, //
      @Cmd.Param(name = "frn", defaultValue = "") int frn//
  ) throws Exception {
    // Same Arquivo-to-purchase resolution as in getItens, creating the purchase when missing.
    if (cmp == 0) {
      Arquivo a = _getArquivoExistente(emp, arq);
      if (a.getCmp() == 0) {
        ArquivoCmd.geraCompra(a);
        a = _getArquivoExistente(emp, arq);
      }
      cmp = a.getCmp();
    }
    // One row per item of this purchase, with purchase, supplier, product and supplier-code
    // columns and zeroed placeholders for the figures computed below.
    List<CompraItem> list = new CompraItem().retrieveListParameters(""//
        + "select distinct c.*" //
        + "      ,Cit_DescFornecedor, Cit_Qtd, Cit_UnidFornecedor, Cit_QtdFornecedor, Cit_VrUnitario, Cit_VrAdicionais, Cit_VrTotal" //
        + "      ,f.frn_alias,f.frn_razao" //
        + "      ,p.*" //
        + "      ,fp.*" //
        + "      ,0.0 _menor, 0.0 _maior, 0.0 _economizou, 0.0 _podia" //
        + " from Compra c" //
        + "   join CompraItem ci on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "   left join Produto p on p.emp=ci.emp and p.prd=ci.prd" //
        + "   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn" //
        + "   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr" //
        + " where c.emp=? and c.cmp=? " //
        + " order by c.cmp_dtgerencial desc ", //
        emp, //
        cmp//
    );
    // Comparison rows are collected across all items. A row already taken for one item is
    // therefore not added again for another, and the min/max pass below sees every collected row
    // of the current item's product.
    List<CompraItem> toAdd = new ArrayList<>();
    for (CompraItem ci : list) {
      int prd = ci.getPrd();
      // Fetches up to 10 of the most recent purchases of the same product in other purchases. Rows
      // that repeat both this item's supplier and its supplier unit price are excluded.
      RecordList<CompraItem> list2 = new CompraItem().retrieveListParameters(""//
          + "select c.*" //
          + "      ,ci.*" //
          + "      ,f.frn_alias,f.frn_razao" //
          + "      ,p.*" //
          + "      ,fp.*" //
          + " from Produto p" //
          + "   join CompraItem ci on p.emp=ci.emp and p.prd=ci.prd" //
          + "   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
          + "   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn" //
          + "   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr" //
          + " where p.emp=? and p.prd=? " //
          + " and c.cmp!=? " //
          + " and (ci.frn!=? or ci.cit_vrunitario!=?)" //
          + (frn == 0 ? "" : " and ci.frn=" + frn + " ") //
          + " order by c.cmp_dtgerencial desc "//
          + " limit 10"//
          , //
          emp, //
          prd, ci.getCmp(), ci.getFrn(), ci.getVrUnitarioFrn()//
      );
      // 999999 marks that no comparison price was found yet; it stays unless a collected row
      // belongs to this product. count limits how many rows this item contributes.
      double menorPreco = 999999;
      double maiorPreco = 0;
      int count = 0;
      for (CompraItem ci2 : list2) {
        // Skips rows from the same supplier whose real unit price rounds to the same cents as this
        // item, rows without a positive price, and rows without a positive quantity.
        if (ci2.getFrn() == ci.getFrn()) {
          if (Util.round2(ci2.getVrUnitarioReal()) == Util.round2(ci.getVrUnitarioReal())) {
            continue;
          }
        }
        if (Util.round2(ci2.getVrUnitarioReal()) <= 0) {
          continue;
        }
        if (ci2.getQtd() <= 0) {
          continue;
        }
        // A row already collected with the same supplier, rounded price and supplier code counts
        // as a duplicate and is dropped.
        boolean jaIncluiu = false;
        for (CompraItem ci3 : toAdd) {
          if (ci3.getFrn() != ci2.getFrn()) {
            continue;
          }
          if (Util.round2(ci3.getVrUnitarioReal()) != Util.round2(ci2.getVrUnitarioReal())) {
            continue;
          }
          if (ci3.getFpr().equals(ci2.getFpr())) {
            jaIncluiu = true;
            break;
          }
        }
        if (!jaIncluiu) {
          if (ci2.getString("prd_desc").equalsIgnoreCase("Filet Mignon") && ci2.getCmp() == 2238) {
            System.out.println(ci.getString("prd_desc"));
            System.out.println(ci2);
            System.out.println(ci2.getVrUnitarioReal() + " {" + ci2.getFpr() + "}");
          }
          // The first three new rows (count 0, 1 and 2) are taken unconditionally. Later rows are
          // taken only when Datetime.dateDiffInDays between their management date and this item's
          // is at most 90.
          if (count <= 2) {
            toAdd.add(ci2);
            ++count;
          } else if (Datetime.dateDiffInDays(ci2.getDate("cmp_dtgerencial"), ci.getDate("cmp_dtgerencial")) <= 90) {
            toAdd.add(ci2);
            ++count;
          }
        }
      }
      // Lowest and highest real unit price over the collected rows of this product, including rows
      // collected for earlier items of the same product.
      for (CompraItem ci2 : toAdd) {
        if (ci2.getPrd() != ci.getPrd()) {
          continue;
        }
        if (menorPreco > ci2.getVrUnitarioReal()) {
          menorPreco = ci2.getVrUnitarioReal();
        }
        if (maiorPreco < ci2.getVrUnitarioReal()) {
          maiorPreco = ci2.getVrUnitarioReal();
        }
      }
      // Worked example: 10 units bought for 120 (12 each), with comparison prices 10 and 15.
      // Against the lowest price it could have saved 120 - 10×10 = 20. Against the highest it
      // saved 10×15 - 120 = 30. Each figure is set only when the bound lies on the right side of
      // this item's own price.
      if (menorPreco != 999999) {
        ci.set(P.MENOR_PRECO, menorPreco);
        ci.set(P.MAIOR_PRECO, maiorPreco);
        if (menorPreco < ci.getVrUnitarioReal()) {
          ci.set(P.PODIA_ECONOMIZAR, Util.round2(ci.getVrTotal() - (ci.getQtd() * menorPreco)));
        }
        if (maiorPreco > ci.getVrUnitarioReal()) {
          ci.set(P.ECONOMIZOU, Util.round2((ci.getQtd() * (maiorPreco)) - ci.getVrTotal()));
        }
        // The same bounds are copied onto the comparison rows of the product, so every row can
        // show them.
        for (CompraItem ci2 : toAdd) {
          if (ci2.getPrd() != ci.getPrd()) {
            continue;
          }
          ci2.set(P.MENOR_PRECO, menorPreco);
          ci2.set(P.MAIOR_PRECO, maiorPreco);
        }
      }
    }
    // Items were added before their comparison rows, so the stable sort by description keeps each
    // item ahead of its own comparisons.
    list.addAll(toAdd);
    Collections.sort(list, comparadorItensComparacao);

    return list;
  }

  /**
   * Returns the duplicatas of a purchase given directly or through its Arquivo, creating the
   * purchase from the Arquivo when it does not exist yet.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque", "compras" })
  public List<CompraDuplicata> getDuplicatas(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "arq", defaultValue = "") int arq, //
      @Cmd.Param(name = "cmp", defaultValue = "") int cmp//
  ) throws Exception {
    if (cmp == 0) {
      Arquivo a = _getArquivoExistente(emp, arq);
      if (a.getCmp() == 0) {
        ArquivoCmd.geraCompra(a);
        a = _getArquivoExistente(emp, arq);
      }
      cmp = a.getCmp();
    }
    List<CompraDuplicata> result = getCompraDuplicatas(emp, cmp);
    return result;
  }

  /**
   * All duplicatas of a purchase, unordered and with no extra columns.
   */
  public static RecordList<CompraDuplicata> getCompraDuplicatas(int emp, int cmp) throws SQLException {
    String sql = ""//
        + "select cd.*" //
        + " from CompraDuplicata cd" //
        + "  where cd.emp=" + emp + " and cd.cmp=" + cmp;
    return new CompraDuplicata().retrieveList(sql);
  }

  /**
   * Checks one purchase item against its product's registration. It builds a text of observations,
   * each starting with |, and returns how many were found. Product fields are copied from the item
   * row itself into a Produto, i.e. the p.* columns joined by getCompraItens. The text is stored
   * only when there is at least one observation.
   */
  private static int geraXObs(CompraItem ci) {
    int result = 0;
    String obs = "";
    Produto p = new Produto().setAll(ci);
    if (p.getPrd() == 0) {
      obs += "|Produto não associado";
      ++result;
    } else {
      // A requested total more than 10% off the purchased quantity is flagged. With quantity 10,
      // anything from 9 to 11 passes, while 8 or 12 does not. With no requisition (prq_qtd 0) the
      // check is skipped.
      double prqQtd = p.asDouble("prq_qtd");
      if (prqQtd != 0 && (prqQtd < ci.getQtd() * 0.9 || prqQtd > ci.getQtd() * 1.1)) {
        obs += "|Quantidade da requisição diferente";
        ++result;
      }
      if (p.isProduzido()) {
        obs += "|Produto marcado como Produzido Internamente";
        ++result;
      }
      // An inactive product gets that observation only; the tax checks below run only for active
      // products marked for sale.
      if (!p.isAtivo()) { // Ativo.
        obs += "|Produto Inativo";
        ++result;
      } else if (p.isVenda()) {
        /* NCM */
        if (p.getNFeNCM().isEmpty()) {
          // NCM: a sale product must have one. Otherwise a difference from the invoice NCM counts
          // only when the invoice value is 8 characters long.
          obs += "|Produto para venda sem NCM";
          ++result;
        } else if (ci.getNFNCM().length() == 8 && !p.getNFeNCM().equals(ci.getNFNCM())) {
          obs += "|Produto com NCM de venda diferente da compra " //
              + "[p:" + p.getNFeNCM() + "-f:" + ci.getNFNCM() + "]" //
              + " - verifique cadastro";
          ++result;
        }
        /* CEST */
        if (p.isSubstituicaoTributaria() && p.getNFeCEST().isEmpty()) {
          // CEST: ST without a CEST is flagged first. Otherwise a non-empty invoice CEST must
          // equal the product's.
          obs += "|Produto com ST sem CEST";
          ++result;
        } else if (!ci.getNFCEST().isEmpty() && !p.getNFeCEST().equals(ci.getNFCEST())) {
          obs += "|Produto com CEST de venda diferente da compra " //
              + "[p:" + p.getNFeCEST() + "-f:" + ci.getNFCEST() + "]" //
              + " - verifique cadastro";
          ++result;
        }
        /* CST */
        if (p.getNFeCSOSN().isEmpty()) {
          // CSOSN: a missing one suppresses the ST comparisons. Bought without ST and sold with ST
          // is flagged only when the invoice field cit_nfst is not null. Bought with ST and sold
          // without is flagged whenever it occurs.
          obs += "|Produto para venda sem CSOSN";
          ++result;
        } else if (p.isSubstituicaoTributaria() && !ci.isSubstituicaoTributaria() && !ci.isNull("cit_nfst")) {
          obs += "|Produto comprado sem ST e vendido com ST";
          ++result;
        } else if (ci.isSubstituicaoTributaria() && !p.isSubstituicaoTributaria()) {
          obs += "|Produto comprado com ST e vendido sem ST";
          ++result;
        }
        /* EAN */
        if (!p.getNFeEAN().isEmpty() && !ci.getNFEAN().isEmpty()) {
          // The EAN is compared only when both the product and the invoice have one.
          if (!p.getNFeEAN().equals(ci.getNFEAN())) {
            obs += "|Produto com EAN de venda diferente da compra " //
                + "[p:" + p.getNFeEAN() + "-f:" + ci.getNFEAN() + "]";
            ++result;
          }
        }
        /* Origem */
        if (p.getNFeOrigem().isEmpty()) {
          // Origin: a missing product origin is flagged. Otherwise the invoice origin is placed in
          // group 0,3,4,5,8 or group 1,2,6,7, and a product origin outside that group is flagged.
          // Example: invoice origin 1 with product origin 0 produces the second message.
          obs += "|Produto para venda sem Origem";
          ++result;
        } else if (!ci.getNFOrigem().isEmpty()) {
          String orig = ci.getNFOrigem();

          if ("03458".contains(orig) && !"03458".contains(p.getNFeOrigem())) {
            obs += "|Produto vendido como Importado e comprado como Nacional " //
                + "[p:" + p.getNFeOrigem() + "-f:" + orig + "]";
            ++result;
          }
          if ("1267".contains(orig) && !"1267".contains(p.getNFeOrigem())) {
            obs += "|Produto vendido como Nacional e comprado como Importado " //
                + "[p:" + p.getNFeOrigem() + "-f:" + orig + "]";
            ++result;
          }
        }
      }
    }
    if (result > 0) {
      ci.setXObs(obs);
    }
    return result;
  }

  /**
   * Lists purchases without an Arquivo for the session company, newest first. The frn parameter
   * chooses the filter. The negative BUSCA codes select the last 7, 30 or 180 days by management
   * date, or purchases not yet received. 0 selects everything, and any other value is taken as a
   * supplier id.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<Arquivo> getAvulsas(//
      @Cmd.Param(name = "frn") int frn//
  ) throws Exception {
    int emp = getEmp();
    String sql = ""//
        + "select c.*" //
        + "   ,f.frn_alias, u.usr_nome" //
        + " from Compra c" //
        + "    left join Fornecedor f on f.emp=c.emp and f.frn=c.frn" //
        + "    left join Usuario u on u.usr=c.usr_abriu" //
        + " where c.arq is null and c.Emp=" + emp;
    switch (frn) {
    case BUSCA.ULTIMOS_30_DIAS:
      // The cut-off is now minus the window, written into the query as a quoted date-time literal.
      sql += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(Datetime.sumDays(new Date(), -30)) + "'";
      break;
    case BUSCA.ULTIMOS_7_DIAS:
      sql += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(Datetime.sumDays(new Date(), -7)) + "'";
      break;
    case BUSCA.ULTIMOS_180_DIAS:
      sql += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(Datetime.sumDays(new Date(), -180)) + "'";
      break;
    case BUSCA.SEM_RECEBIMENTO:
      sql += " and c.cmp_dtestoque is null";
      break;
    case 0:
      break;
    default:
      sql += " and c.frn=" + frn;
      break;
    }
    sql += " order by cmp_dtgerencial desc, cmp desc";
    List<Arquivo> result = new Arquivo().retrieveList(sql);
    return result;
  }

  /**
   * Records a purchase entered by hand in one transaction. It finds or creates the supplier and
   * inserts the purchase with its total. When a due date is given, it also adds one duplicata for
   * the full value. Returns the new purchase.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras.avulsa" })
  public static Compra novaCompraAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "usr", autofill = true) int usr, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "frn_alias") String alias, //
      @Cmd.Param(name = "frn_cnpj") String cnpj, //
      @Cmd.Param(name = "cmp_dtgerencial") Date dtGerencial, //
      @Cmd.Param(name = "cmp_nf") String nf, //
      @Cmd.Param(name = "cmp_dtnf") Date dtNF, //
      @Cmd.Param(name = "dup_dtvencimento") Date dtVencimento, //
      @Cmd.Param(name = "cmp_vrtotal") double valor, //
      @Cmd.Param(name = "dup_codigo") String boleto, //
      @Cmd.Param(name = "cmp_obs") String obs//
  ) throws Exception {
    // Management date: the given one, else the invoice date, else now.
    Date dtGerencial1 = dtNF;
    if (dtGerencial == null) {
      if (dtNF == null) {
        dtGerencial1 = new Date();
      }
    } else {
      dtGerencial1 = dtGerencial;
    }
    // Only the digits of the document number are kept and checked, so formatted input with dots,
    // dashes and slashes is accepted.
    String cnpj1 = Str.onlyDigits(cnpj);
    String alias1 = alias.trim();

    if (valor < 0) {
      throw new ToInterfaceException("Valor inválido");
    }
    DB.startTransaction();
    Fornecedor f;
    // frn 0 means a new supplier. It is refused when the document already belongs to a supplier or
    // is neither a valid CNPJ nor CPF. It is also refused when the name matches an existing alias
    // or legal name. An empty document skips the document checks.
    if (frn == 0) {
      if (!cnpj1.isEmpty()) {
        if (Tools.isCNPJ(cnpj1) || Tools.isCPF(cnpj1)) {
          f = new Fornecedor(emp).setCNPJ(cnpj1).retrieve();
          if (f != null) {
            throw new ToInterfaceException("Fornecedor Existente: " + f.getDesc());
          }
        } else {
          throw new ToInterfaceException("CNPJ/CPF inválido");
        }
      }
      f = new Fornecedor(emp).setAlias(alias1).retrieve();
      if (f != null) {
        throw new ToInterfaceException("Fornecedor Existente: " + f.getDesc() + " - " + f.getCnpj());
      }
      f = new Fornecedor(emp).setRazao(alias1).retrieve();
      if (f != null) {
        throw new ToInterfaceException("Fornecedor Existente: " + f.getDesc() + " - " + f.getCnpj());
      }
      f = new Fornecedor(emp)//
          .setAlias(alias1)//
          .setRazao(alias1)//
          .setFantasia(alias1)//
          .setCNPJ(cnpj1)//
          .setUltimaCompra(dtGerencial1)//
      ;
      f.insert();
    } else {
      // For an existing supplier, the document is filled in only if none was stored, and the last
      // purchase date only moves forward.
      f = _getFornecedorExistente(emp, frn);
      if (f.getCnpj().isEmpty() && !cnpj1.isEmpty()) {
        f.setCNPJ(cnpj1);
      }
      if (f.getUltimaCompra() == null || f.getUltimaCompra().before(dtGerencial1)) {
        f.setUltimaCompra(dtGerencial1);
      }
      f.update();
    }
    Compra c = new Compra(emp)//
        .setDtGerencial(dtGerencial1)//
        .setDtNF(dtNF) //
        .setNF(nf) //
        .setFrn(f.getFrn())//
        .setVrTotal(valor)//
    ;
    // The payment term text is the day count Datetime.dateDiffInDays gives between due date and
    // management date.
    if (dtVencimento != null) {
      c.setPrazo("" + Datetime.dateDiffInDays(dtVencimento, dtGerencial1));
    }
    c.insert();
    CompraDuplicata cd = null;
    if (dtVencimento != null) {
      cd = new CompraDuplicata(emp, c.getCmp()) //
          .setDtVencimento(dtVencimento) //
          .setVrFace(valor) //
          .setCodigo(boleto) //
      ;
      cd.insert();
    }
    DB.commitTransactionIfStartedInThisMethod();
    // cd is null when no due date was given, and it goes into the log array as it is.
    LogCmd.log(usr, "novo", "valor:" + valor + " nf:" + nf, new Entity[] { c, f, cd });
    return c;
  }

  /**
   * Opens an empty manual purchase dated now for supplier frn and returns that supplier's manual
   * purchases. frn must be positive, which also keeps getAvulsas from reading it as a BUSCA code.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<Arquivo> novaAvulsa(//
      @Cmd.Param(name = "frn") int frn//
  ) throws Exception {
    int emp = getEmp();
    if (frn <= 0) {
      throw new RuntimeException("Fornecedor inválido [" + frn + "]");
    }
    Compra c = new Compra(emp)//
        .setDtGerencial(new Date())//
        .setFrn(frn)//
        .setVrTotal(0);//
    c.insert();

    LogCmd.log(_getUsuario(), "novo", null, new Entity[] { c });

    return getAvulsas(frn);
  }

  /**
   * Creates a supplier whose alias, legal name and trade name are all the given text. A blank
   * name, or an alias already used in the session company, is refused.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Fornecedor novoFrn(//
      @Cmd.Param(name = "frn_alias") String alias//
  ) throws Exception {
    int emp = getEmp();
    if (alias.trim().isEmpty()) {
      throw new ToInterfaceException("Nome inválido [" + alias + "]");
    }
    Fornecedor f = new Fornecedor().retrieveOne("select * from Fornecedor where emp=? and frn_alias=?", //
        emp, //
        alias//
    );
    if (f != null) {
      throw new ToInterfaceException("Nome já utilizado por " + f.getRazao());
    }
    f = new Fornecedor(emp) //
        .setAlias(alias) //
        .setRazao(alias) //
        .setFantasia(alias) //
    ;
    f.insert();
    LogCmd.log(_getUsuario(), "novo", null, new Entity[] { f });

    return f;
  }

  /**
   * Adds an item with product, quantity and total to a manual purchase. The purchase total is then
   * set to the sum of all item totals, between DBLock.lock and DBLock.unlock on the purchase.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraItem addItemAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "cit_qtd") double qtd, //
      @Cmd.Param(name = "cit_vrtotal") double vrTotal, //
      @Cmd.Param(name = "cit_obs") String obs//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    _getProdutoExistente(emp, prd);
    DBLock.lock(c);

    // Zero quantity or zero value is rejected. A negative quantity with a positive total makes the
    // total negative so the unit price stays positive: quantity -2 and total 10 become total -10
    // and unit price 5.
    if (vrTotal == 0 || qtd == 0) {
      throw new ToInterfaceException("Valores errados [" + qtd + "," + vrTotal + "]");
    }
    if (qtd < 0 && vrTotal > 0) {
      vrTotal = -vrTotal;
    }
    double v = vrTotal / qtd;
    DB.startTransaction();
    CompraItem ci = new CompraItem(emp, cmp).setPrd(prd).setQtd(qtd).setVrUnitarioReal(v).setVrTotal(vrTotal);
    if (!obs.isEmpty()) {
      ci.setObs(obs);
    }
    ci.insert();
    // The total is recomputed from the stored rows, so it equals the sum of every item including
    // the one just inserted.
    String sql = ""//
        + "update Compra c join ("//
        + "       select sum(ci.Cit_VrTotal) as Cit_VrTotal" //
        + "       from CompraItem ci" //
        + "        where ci.emp=?" //
        + "         and ci.cmp=?" //
        + "      ) x set c.cmp_vrtotal=x.cit_vrtotal" //
        + "  where c.emp=? and c.cmp=?" //
    ;
    new Compra().execUpdate(sql, emp, cmp, emp, cmp);
    DB.commitTransactionIfStartedInThisMethod();
    DBLock.unlock(c);
    LogCmd.log(_getUsuario(), "novo", "avulso", new Entity[] { ci });
    return ci;
  }

  /**
   * Changes quantity, total and note of an item in a manual purchase that has no stock date yet.
   * The purchase total is adjusted by the difference: a purchase of 100 with an item going from 20
   * to 30 becomes 110. The sign rule matches addItemAvulsa.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraItem alteraItemAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit, //
      @Cmd.Param(name = "cit_qtd") double qtd, //
      @Cmd.Param(name = "cit_vrtotal") double vrTotal, //
      @Cmd.Param(name = "cit_obs") String obs//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    if (c.getDtEstoque() != null) {
      throw new ToInterfaceException("Compra já recebida");
    }
    CompraItem ci = _getCompraItemExistente(emp, cmp, cit);
    DBLock.lock(c);
    if (vrTotal == 0 || qtd == 0) {
      throw new ToInterfaceException("Valores errados [" + qtd + "," + vrTotal + "]");
    }
    if (qtd < 0 && vrTotal > 0) {
      vrTotal = -vrTotal;
    }
    double v = vrTotal / qtd;
    c.setVrTotal(c.getVrTotal() + vrTotal - ci.getVrTotal());
    DB.startTransaction();
    ci.setQtd(qtd).setVrUnitarioReal(v).setVrTotal(vrTotal).setObs(obs);
    ci.update();
    c.update();
    DB.commitTransactionIfStartedInThisMethod();
    DBLock.unlock(c);
    LogCmd.log(_getUsuario(), "altera", "avulso", new Entity[] { ci, new Produto(ci) });
    return ci;
  }

  /**
   * Adds a duplicata to the purchase given by cmp or, when cmp is 0, by its Arquivo. Then it
   * rebuilds the purchase's payment term from all its duplicatas. A zero value or a missing due
   * date is refused.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraDuplicata addDuplicataAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp", defaultValue = "0") int cmp, //
      @Cmd.Param(name = "arq", defaultValue = "0") int arq, //
      @Cmd.Param(name = "dup_codigo") String codigo, //
      @Cmd.Param(name = "dup_dtvencimento") Date dVenc, //
      @Cmd.Param(name = "dup_vrface") double v//
  ) throws Exception {
    Compra c;
    if (cmp > 0) {
      c = _getCompraExistente(emp, cmp);
    } else {
      c = getCompraDoArq(emp, arq);
      if (c == null) {
        throw new ToInterfaceException("Compra inexistente [" + arq + "," + cmp + "]");
      }
      cmp = c.getCmp();
    }
    if (v == 0 || dVenc == null) {
      throw new ToInterfaceException("Valores errados [" + v + "," + dVenc + "]");
    }
    DB.startTransaction();
    CompraDuplicata cd = new CompraDuplicata(emp, cmp) //
        .setVrFace(v) //
        .setCodigo(codigo).setDtVencimento(dVenc) //
    ;
    cd.insert();
    atualizaPrazo(c);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "novo", codigo, new Entity[] { cd });
    return cd;
  }

  /**
   * Updates value, code and due date of a duplicata and rebuilds the payment term, which is
   * derived from the due dates.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraDuplicata alteraDuplicata(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "dup") int dup, //
      @Cmd.Param(name = "dup_codigo") String codigo, //
      @Cmd.Param(name = "dup_dtvencimento") Date dVenc, //
      @Cmd.Param(name = "dup_vrface") double v//
  ) throws Exception {
    if (v == 0 || dVenc == null) {
      throw new ToInterfaceException("Valores errados [" + v + "," + dVenc + "]");
    }
    Compra c = _getCompraExistente(emp, cmp);
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    DB.startTransaction();
    cd.setVrFace(v).setCodigo(codigo).setDtVencimento(dVenc);
    cd.update();
    atualizaPrazo(c);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "altera", codigo, new Entity[] { cd });
    return cd;
  }

  /**
   * Deletes a duplicata, rebuilds the payment term without it and returns the deleted row.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraDuplicata deleteDuplicata(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "dup") int dup//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    DB.startTransaction();
    cd.delete();
    atualizaPrazo(c);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "exclui", cd.getCodigo(), new Entity[] { cd });
    return cd;
  }

  /**
   * Rebuilds a purchase's prazo text from the due dates of its duplicatas and saves the purchase.
   * Days are counted from the invoice date or, without one, from the management date. With no base
   * date nothing changes; with no due dates, prazo becomes null.
   */
  public static void atualizaPrazo(Compra c) throws SQLException {
    Date d = c.getDtNF();
    if (d == null) {
      d = c.getDtGerencial();
      if (d == null) {
        return;
      }
    }
    List<CompraDuplicata> list = new CompraDuplicata().retrieveListParameters(//
        "select dup_dtvencimento from CompraDuplicata where emp=? and cmp=?", //
        c.getEmp(), c.getCmp()//
    );
    String prazo = "";
    for (CompraDuplicata x : list) {
      if (x.getDtVencimento() != null) {
        // Whole days from the base date to the due date, truncated toward zero by integer division
        // of the millisecond difference.
        int dias = (int) ((x.getDtVencimento().getTime() - d.getTime()) / (1000L * 60L * 60L * 24L));
        // Values from 0 to 99 go through Str.str0 with width 2, and others are written as they
        // are. Each value is wrapped in spaces and added once. Due dates 30 and 60 days out give "
        // 30  60 ", and a second duplicata at 30 days adds nothing.
        String s = " " + (dias > 99 || dias < 0 ? dias : Str.str0(dias, 2)) + " ";
        if (!prazo.contains(s)) {
          prazo += s;
        }
      }
    }
    if (prazo.isEmpty()) {
      c.setPrazo(null);
    } else {
      c.setPrazo(prazo);
    }
    c.update();
  }

  /**
   * Deletes an item of a manual purchase that is not yet received, together with its ProdutoIO
   * row, and recomputes the purchase total from the remaining items. The ProdutoIO delete comes
   * first so no stock row is left pointing at the removed item.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Compra delItemAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    CompraItem ci = _getCompraItemExistente(emp, cmp, cit);
    if (c.getDtEstoque() != null) {
      throw new ToInterfaceException("Compra já recebida");
    }
    DB.startTransaction();
    new ProdutoIO().execUpdate("delete from ProdutoIO where emp=? and cmp=? and cit=?", emp, cmp, cit);
    ci.delete();
    // This sets only the returned object's total; the stored total comes from the update below.
    c.setVrTotal(c.getVrTotal() - ci.getVrTotal());
    String sql = ""//
        + "update Compra c join ("//
        + "       select sum(ci.Cit_VrTotal) as Cit_VrTotal" //
        + "       from CompraItem ci" //
        + "        where ci.emp=?" //
        + "         and ci.cmp=?" //
        + "      ) x set c.cmp_vrtotal=x.cit_vrtotal" //
        + "  where c.emp=? and c.cmp=?" //
    ;
    new Compra().execUpdate(sql, emp, cmp, emp, cmp);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "exclui", null, new Entity[] { ci });
    return c;
  }

  /**
   * Same as deleteDuplicata, but returns the purchase instead of the duplicata.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Compra delDuplicataAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "dup") int dup//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    DB.startTransaction();
    cd.delete();
    atualizaPrazo(c);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "exclui", null, new Entity[] { cd });
    return c;
  }

  /**
   * Edits invoice number, invoice date, management date and note of a purchase. Each parameter
   * defaults to the marker .$%^, so only fields actually sent are changed. Dates are parsed with
   * Datetime.toDate_YYYY_MM_DD_HH_MM_SS, and s collects the changed fields for the log.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Compra setNFAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cmp_nf", defaultValue = ".$%^") String nf, //
      @Cmd.Param(name = "cmp_dtnf", defaultValue = ".$%^") String dNF, //
      @Cmd.Param(name = "cmp_dtgerencial", defaultValue = ".$%^") String dGer, //
      @Cmd.Param(name = "cmp_obs", defaultValue = ".$%^") String obs//
  ) throws Exception {
    Compra c = _getCompraExistente(emp, cmp);
    String s = "";
    if (!obs.equals(".$%^")) {
      c.setObs(obs);
      s += " obs=" + obs;
    }
    if (!nf.equals(".$%^")) {
      c.setNF(nf);
      s += " nf=" + nf;
    }
    if (!dNF.equals(".$%^")) {
      c.setDtNF(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dNF));
      s += " dtnf=" + Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dNF);
    }
    if (!dGer.equals(".$%^")) {
      c.setDtGerencial(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dGer));
      s += " dtger=" + Datetime.toDate_YYYY_MM_DD_HH_MM_SS(dGer);
    }
    c.update();
    // The payment term is rebuilt after saving because the invoice and management dates are its
    // base.
    atualizaPrazo(c);
    LogCmd.log(_getUsuario(), "altera", s, new Entity[] { c });
    return c;
  }

  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Fornecedor setFornecedorAlias(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "frn_alias") String alias//
  ) throws Exception {
    Fornecedor f = _getFornecedorExistente(emp, frn);
    f.setAlias(alias).update();
    LogCmd.log(_getUsuario(), "altera", alias, new Entity[] { f });
    return f;
  }

  /**
   * Deletes a purchase with everything attached to it, plus the Arquivo it came from, given either
   * arq or cmp. Requisitions are unlinked rather than deleted, so they become open again.
   * ProdutoIO rows, duplicatas, items and the purchase are removed. Stock is then recomputed for
   * each item's product, using the item list loaded before the deletes. Returns a Compra holding
   * only the keys.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Compra excluirCompra(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "arq", defaultValue = "") int arq, //
      @Cmd.Param(name = "cmp", defaultValue = "") int cmp//
  ) throws Exception {
    Compra c;
    if (cmp == 0) {
      // For an Arquivo with no purchase, c stays null and cmp 0, so only the Arquivo row is
      // deleted.
      c = ArquivoCmd.getCompraCompletaDoArquivo(emp, arq);
      if (c != null) {
        cmp = c.getCmp();
      }
    } else {
      c = getCompraCompleta(emp, cmp);
      arq = c.getArq();
    }
    DB.startTransaction();
    if (cmp != 0) {
      new ProdutoRequisicao().execUpdate(""//
          + "update ProdutoRequisicao"//
          + " set cmp=null" //
          + ",cit=null" //
          + " where emp=? and cmp=?" //
          , //
          emp, //
          cmp//
      );
      new ProdutoIO().execUpdate("delete from ProdutoIO where emp=? and cmp=?", emp, cmp);
      new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp=? and cmp=?", emp, cmp);
      new CompraItem().execUpdate("delete from CompraItem where emp=? and cmp=?", emp, cmp);
      new Compra().execUpdate("delete from Compra where emp=? and cmp=?", emp, cmp);

      if (c != null) {
        // Items come from the transient list loaded before the deletes, since the rows themselves
        // are gone by now.
        List<CompraItem> itens = (List) c.getTransient(CompraItem.class);
        for (CompraItem ci : itens) {
          LOGGER.warn("TODO: recalcular estoque: " + ci);
          EstoqueCmd.recalculaProdutoEstoque(emp, ci.getPrd());
        }
      }
    }
    if (arq != 0) {
      new Arquivo().execUpdate("delete from Arquivo where emp=? and arq=?", emp, arq);
    }
    DB.commitTransactionIfStartedInThisMethod();
    return new Compra(emp, cmp);
  }

  /**
   * Deletes a manual purchase with its ProdutoIO rows, duplicatas and items, and frees its
   * requisitions. Stock is recomputed for each former item's product. Returns getAvulsas(frn), so
   * a BUSCA code works here as well as a supplier id.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<Arquivo> cancelarAvulsa(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "frn") int frn//
  ) throws Exception {
    Compra c = getCompraExistenteCompleta(emp, cmp);
    DB.startTransaction();
    new ProdutoIO().execUpdate("delete from ProdutoIO where emp=? and cmp=?", emp, cmp);
    new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp=? and cmp=?", emp, cmp);
    new CompraItem().execUpdate("delete from CompraItem where emp=? and cmp=?", emp, cmp);
    new CompraItem().execUpdate("update ProdutoRequisicao set cmp=null,cit=null where emp=? and cmp=?", emp, c.getCmp());
    c.delete();
    List<CompraItem> itens = (List<CompraItem>) c.getTransient(CompraItem.class);
    for (CompraItem ci : itens) {
      EstoqueCmd.recalculaProdutoEstoque(emp, ci.getPrd());
    }
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuario(), "exclui", "avulsa", new Entity[] { c });
    return getAvulsas(frn);
  }

  /**
   * Lists the company's partnerships in either direction. Rows where the company is emp1 go
   * through ep.troca() first. Valid partnerships then get partner activity counts for ep.getEmp1()
   * over the last 180 days by invoice date. Those counts are suppliers and purchases as frn and
   * cmp, and supplier codes and item rows as fpr and cit.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<EmpresaParceria> getParceiros(//
      @Cmd.Param(name = "emp") int emp//
  ) throws Exception {
    // The union returns the other company's id and name as emp and emp_nome in both arms: first
    // where the caller is emp0, then where it is emp1.
    RecordList<EmpresaParceria> result = new EmpresaParceria().retrieveListParameters(//
        "select e1.emp, e1.emp_nome, ep.*" //
            + " from Empresa e0" //
            + "   join EmpresaParceria ep on ep.emp0=e0.emp" //
            + "   join Empresa e1 on e1.emp=ep.emp1" //
            + " where e0.emp=?" //
            + " UNION" //
            + " select e0.emp, e0.emp_nome, ep.*" //
            + " from Empresa e1" //
            + "   join EmpresaParceria ep on ep.emp1=e1.emp" //
            + "   join Empresa e0 on e0.emp=ep.emp0" //
            + " where e1.emp=?"//
        , //
        emp, //
        emp//
    );
    for (EmpresaParceria ep : result) {
      if (ep.getEmp1() == emp) {
        ep.troca();
      }
      if (ep.isValido()) {
        Date d0 = Datetime.sumDays(new Date(), -180);
        // Purchases are counted per supplier inside the subquery. The outer select then gives the
        // number of suppliers as frn and the summed purchases as cmp. For example, 2 suppliers
        // with 3 and 4 purchases give frn 2 and cmp 7.
        EmpresaParceria q = new EmpresaParceria().retrieveOne(//
            ""//
                + " select count(*) as frn, sum(qCmp) as cmp" //
                + " from (select frn, count(*) qCmp" //
                + " from Compra c where c.emp=? and cmp_dtnf>? group by frn) x", //
            ep.getEmp1(), //
            d0//
        );
        ep.setAll(q);
        // Same shape for items: distinct supplier/code pairs as fpr and total item rows as cit.
        // Because of the left join, a purchase without items still adds one group.
        EmpresaParceria q1 = new EmpresaParceria().retrieveOne(//
            ""//
                + " select count(*) as fpr, sum(qCit) as cit" //
                + " from (" //
                + "select ci.frn,ci.fpr" //
                + "        , count(*) as qCit" //
                + "       from Compra c left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp" //
                + "       where c.emp=? and cmp_dtnf>?" //
                + "       group by ci.frn,ci.fpr) x", //
            ep.getEmp1(), //
            d0//
        );
        ep.setAll(q1);
      }
    }
    return result;
  }

  /**
   * Returns the product cost rows for the month key pct_anomes as sent, with product, group and
   * location descriptions, ordered by product id.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<ProdutoCusto> getCustos(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "pct_anomes") String anoMes//
  ) throws Exception {
    RecordList<ProdutoCusto> result = new ProdutoCusto().retrieveListParameters(//
        "select pc.*, p.prd_desc" //
            + ", p.prd_produzido"//
            + ", p.prd_ativo"//
            + ", p.prd_venda"//
            + ", p.prd_unid"//
            + ", p.prd_precovenda"//
            + ", g.grp_desc"//
            + ", l.loc_desc"//
            + " from ProdutoCusto pc" //
            + "   join Produto p on p.emp=pc.emp and p.prd=pc.prd" //
            + "   left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp" //
            + "   left join Local l on l.emp=p.emp and l.loc=p.loc" //
            + " where pc.emp=?" //
            + "   and pc.pct_anomes=?" //
            + " order by p.prd"//
        , //
        emp, //
        anoMes//
    );
    return result;
  }

  /**
   * Reads one partnership with both company names, whichever way emp0 and emp1 were stored, for a
   * caller that is one of the two companies. When either id is negative, which is how novoParceiro
   * creates invitations, the response also carries the invitation link for emp1.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public EmpresaParceria getParceiro(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "emp0") int emp0, //
      @Cmd.Param(name = "emp1") int emp1//
  ) throws Exception {
    // The caller's company must be one of the pair; anything else is refused before reading.
    if (emp != emp0 && emp != emp1) {
      throw new RuntimeException("Não permitido: " + emp + "," + emp0 + "," + emp1);
    }
    // Both arms bind the same emp0 and emp1 values, with the roles swapped in the second where
    // clause, so the pair is found in either stored order.
    EmpresaParceria result = new EmpresaParceria().retrieveOne(//
        ""//
            + "select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp0=? and ep.emp1=?" //
            + " UNION"//
            + " select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp1=? and ep.emp0=?"//
        , //
        emp0, emp1, //
        emp0, emp1//
    );
    if (result == null) {
      throw new ToInterfaceException("Parceria inexistente: " + emp + "," + emp0 + "," + emp1);
    }
    if (emp0 < 0 || emp1 < 0) {
      result.set(P.LINK_PARCERIA, getAppUrl() + "/parceria?emp=" + emp1);
    }
    return result;
  }

  /**
   * Revokes a partnership. A pending invitation (negative emp1) is deleted together with its
   * placeholder company. An accepted partnership is kept, but the caller's side loses its
   * confirmation and gets today's date, and the partnership stops being valid.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public EmpresaParceria revogaParceria(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "emp0") int emp0, //
      @Cmd.Param(name = "emp1") int emp1//
  ) throws Exception {
    if (emp != emp0 && emp != emp1) {
      throw new RuntimeException("Não permitido: " + emp + "," + emp0 + "," + emp1);
    }
    EmpresaParceria result = new EmpresaParceria().retrieveOne(//
        ""//
            + "select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp0=? and ep.emp1=?" //
            + " UNION"//
            + " select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp1=? and ep.emp0=?"//
        , //
        emp0, emp1, //
        emp0, emp1//
    );
    if (result == null) {
      throw new ToInterfaceException("Parceria inexistente: " + emp + "," + emp0 + "," + emp1);
    }
    if (result.getEmp1() < 0) {
      result.execUpdate("delete from EmpresaParceria where emp1=?", result.getEmp1());
      result.execUpdate("delete from Empresa where emp=?", result.getEmp1());
    } else {
      if (emp == result.getEmp0()) {
        result.setConf0(false).setData0(new Date()).setValido(false).update();
      } else {
        result.setConf1(false).setData1(new Date()).setValido(false).update();
      }
    }
    return result;
  }

  /**
   * Re-confirms the caller's side with today's date. Validity follows the other side's
   * confirmation, so emp0 resuming while conf1 is false leaves the partnership invalid.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public EmpresaParceria retomaParceria(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "emp0") int emp0, //
      @Cmd.Param(name = "emp1") int emp1//
  ) throws Exception {
    if (emp != emp0 && emp != emp1) {
      throw new RuntimeException("Não permitido: " + emp + "," + emp0 + "," + emp1);
    }
    EmpresaParceria result = new EmpresaParceria().retrieveOne(//
        ""//
            + "select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp0=? and ep.emp1=?" //
            + " UNION"//
            + " select ep.*, e0.emp_nome as emp_nome0" //
            + ", e1.emp_nome as emp_nome1" //
            + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp1=? and ep.emp0=?"//
        , //
        emp0, emp1, //
        emp0, emp1//
    );
    if (result == null) {
      throw new ToInterfaceException("Parceria inexistente: " + emp + "," + emp0 + "," + emp1);
    }
    if (emp == result.getEmp0()) {
      result.setConf0(true).setData0(new Date()).setValido(result.getConf1()).update();
    } else {
      result.setConf1(true).setData1(new Date()).setValido(result.getConf0()).update();
    }
    return result;
  }

  /**
   * Creates an invitation. It inserts a placeholder company with a provisional negative id and the
   * given name. It also inserts a partnership that the inviter (emp) has already confirmed, which
   * stays invalid until it is accepted. Returns the partnership with the link that getParceria and
   * aceitarParceria use.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public EmpresaParceria novoParceiro(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "emp_nome") String nome//
  ) throws Exception {
    if (nome.trim().isEmpty()) {
      throw new ToInterfaceException("Nome inválido");
    }
    int emp1 = 0;
    int c = 0;
    // The first pass only computes the id, and the second pass uses it. If a company with that id
    // already exists, the call fails with a retry message.
    do {
      if (emp1 != 0) {
        Empresa e1 = new Empresa(emp1);
        if (e1.retrieve() != null) {
          throw new RuntimeException("Tente novamente");
        }
        DB.startTransaction();
        e1.setNome(nome).insert();
        EmpresaParceria ep = new EmpresaParceria(emp, e1.getEmp()).setConf0(true).setData0(new Date()).setValido(false);
        ep.insert();
        DB.commitTransactionIfStartedInThisMethod();
        LogCmd.log(_getUsuarioLogado(), "novo parceiro", e1.getEmp() + "-" + e1.getNome(), new Entity[] { new Empresa(emp) });
        ep.set(P.LINK_PARCERIA, getAppUrl() + "/parceria?emp=" + e1.getEmp());
        return ep;
      }
      /* provisional negative id built from the current time and a random digit */
      emp1 = -Str.strToInt(((new Date().getTime() / 1000) + "" + (int) (Math.random() * 10)).substring(2));
    } while (c != 10);
    throw new RuntimeException("Tente novamente");
  }

  /**
   * Shows an invitation to whoever opens the link by looking it up through the placeholder emp1.
   * When a company is in session, its id and name overwrite emp and emp_nome on the result. No
   * role is required here, unlike the other partnership actions.
   */
  @Cmd.Action
  public EmpresaParceria getParceria(//
      @Cmd.Param(name = "emp1", defaultValue = "") int emp1//
  ) throws Exception {
    if (emp1 == 0) {
      throw new ToInterfaceException("O link não é válido para um convite");
    }
    Empresa e1 = _getEmpresa();
    EmpresaParceria ep = new EmpresaParceria().retrieveOne(//
        "select ep.*, e0.emp_nome as emp_nome0, e1.emp_nome as emp_nome1" + " from EmpresaParceria ep" //
            + " join Empresa e0 on e0.emp=ep.emp0" //
            + " join Empresa e1 on e1.emp=ep.emp1" //
            + " where ep.emp1=?", //
        emp1);
    if (ep == null) {
      throw new ToInterfaceException("O link não é válido para um convite ou talvez tenha expirado. Solicite o link ao seu parceiro novamente.");
    }
    if (e1 != null) {
      ((EmpresaParceria) ep.set("emp", e1.getEmp())).set("emp_nome", e1.getNome());
    }
    return ep;
  }

  /**
   * Accepts an invitation for the company in session. It confirms side 1, then one SQL update
   * replaces the placeholder emp1 with the accepting company's id and copies the inviter's
   * confirmation into validity. Last, it deletes the placeholder company, all in one transaction.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public EmpresaParceria aceitarParceria(//
      @Cmd.Param(name = "emp0") int emp0, //
      @Cmd.Param(name = "emp1") int emp1//
  ) throws Exception {
    // If either id is 0 the product is 0, and the request is refused.
    if (emp0 * emp1 == 0) {
      throw new ToInterfaceException("Dados errados");
    }
    Empresa e0 = new Empresa(emp0).retrieve();
    Empresa e1 = new Empresa(emp1).retrieve();
    Empresa e = _getEmpresa();
    if (e0 == null || e1 == null) {
      throw new ToInterfaceException("Parceria inválida, expirada ou já efetivada [" + emp0 + "," + emp1 + "]");
    }
    EmpresaParceria ep = new EmpresaParceria()//
        .retrieveOne(//
            ""//
                + "select ep.*" //
                + ", e0.emp_nome as emp_nome0" //
                + ", e1.emp_nome as emp_nome1" //
                + " from EmpresaParceria ep" //
                + " join Empresa e0 on e0.emp=ep.emp0" //
                + " join Empresa e1 on e1.emp=ep.emp1" //
                + " where ep.emp1=?", //
            emp1//
        );
    if (ep == null) {
      throw new ToInterfaceException("Parceria não encontrada [" + emp0 + "," + emp1 + "]");
    }
    DB.startTransaction();
    ep.setConf1(true).setData1(new Date());
    ep.update();
    // The where clause still finds the row by the placeholder emp1, and the set clause moves it to
    // the accepting company.
    ep.execUpdate(//
        "update EmpresaParceria" //
            + " set par_valido=par_confirmacao0" //
            + ", par_confirmacao1='S'" //
            + ", par_data1=?" //
            + ", emp1=" + e.getEmp()//
            + " where emp0=" + emp0 //
            + " and emp1=" + emp1//
        , //
        new Date()//
    );
    e1.delete();
    DB.commitTransactionIfStartedInThisMethod();

    LogCmd.log(_getUsuarioLogado(), "aceita parceiro", e0.getEmp() + "-" + e0.getNome(), new Entity[] { e });
    return ep;
  }

  /**
   * Searches purchase items with positive quantity across the company and its valid partners, by
   * invoice date between d0 and d1 and by the words in busca. A word starting with * names a
   * supplier. Every other word must appear in the supplier's item description or the product
   * description. The overload below widens the date range when nothing is found.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<CompraItem> getComprasItens(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "d0") Date d0, //
      @Cmd.Param(name = "d1") Date d1, //
      @Cmd.Param(name = "busca") String busca//
  ) throws Exception {
    // Own company first, then each valid partner, taking whichever side of the pair is not this
    // company. Own company 5 with partners 7 and 9 gives "5,7,9".
    String inEmp = "" + emp;
    RecordList<EmpresaParceria> list = new EmpresaParceria().retrieveListParameters(//
        "select e1.emp, e1.emp_nome, ep.*" //
            + " from Empresa e0" //
            + "   join EmpresaParceria ep on ep.emp0=e0.emp" //
            + "   join Empresa e1 on e1.emp=ep.emp1" //
            + " where e0.emp=?" //
            + " UNION" //
            + " select e0.emp, e0.emp_nome, ep.*" //
            + " from Empresa e1" //
            + "   join EmpresaParceria ep on ep.emp1=e1.emp" //
            + "   join Empresa e0 on e0.emp=ep.emp0" //
            + " where e1.emp=?"//
        , //
        emp, //
        emp//
    );
    for (EmpresaParceria ep : list) {
      if (ep.isValido()) {
        inEmp += "," + (ep.getEmp1() != emp ? ep.getEmp1() : ep.getEmp0());
      }
    }

    String where = " where c.emp in (" + inEmp + " ) " //
        + " and (c.cmp_dtnf between ? " //
        + " and ?)" //
        + " and (ci.cit_qtd>0) " //
    ;
    // Words are split on single spaces, so double spaces produce empty words, which are skipped
    // below.
    String[] ss = busca.split(" ");
    for (String s : ss) {
      if (s.startsWith("*")) {
        String inFrn = "";
        s = s.substring(1).trim();
        if (s.isEmpty()) {
          throw new ToInterfaceException("Defina o nome do fornecedor junto ao *");
        }
        String sBusca = s.replace("'", "''");

        // Matches suppliers in any of the companies whose alias, legal name or trade name contains
        // the word. A word with no match stops the search with an error.
        List<Fornecedor> list1 = new Fornecedor().retrieveListParameters(//
            ""//
                + "select emp,frn, frn_cnpj" //
                + " from Fornecedor" //
                + "  where emp in (" + inEmp + " )" //
                + " and (frn_alias like '%" + sBusca + "%'" //
                + "      or frn_razao  like '%" + sBusca + "%'" //
                + "      or frn_fantasia like '%" + sBusca + "%'" //
                + "     )" //
        );
        String cnpj = "";
        String delim = "";
        String delimCNPJ = "";
        for (Fornecedor f : list1) {
          inFrn += delim + "(" + f.getEmp() + "," + f.getFrn() + ")";
          if (!f.getCnpj().isEmpty() && !cnpj.contains(f.getCnpj())) {
            cnpj += delimCNPJ + "'" + f.getCnpj() + "'";
            delimCNPJ = ",";
          }
          delim = ",";
        }
        if (list1.size() == 0) {
          throw new ToInterfaceException("Fornecedor inexistente [" + s + "]");
        }
        // Suppliers that share a document number with any match are added. A supplier that a
        // partner registered separately, even under another name, is found this way.
        if (!cnpj.isEmpty()) {
          List<Fornecedor> list2 = new Fornecedor().retrieveListParameters(//
              ""//
                  + "select emp,frn" //
                  + " from Fornecedor" //
                  + "  where emp in (" + inEmp + " )" //
                  + " and (   frn_cnpj in (" + cnpj + ")" //
                  + "      or (emp,frn) in (" + inFrn + ")" //
                  + "     )" //
          );
          inFrn = "";
          String delim1 = "";
          for (Fornecedor f : list2) {
            inFrn += delim1 + "(" + f.getEmp() + "," + f.getFrn() + ")";
            delim1 = ",";
          }
        }
        // Filters by (company, supplier) pairs, because supplier ids are per company.
        if (!inFrn.isEmpty()) {
          where += " and (ci.emp,ci.frn) in (" + inFrn + ")";
        }
      } else {
        if (!s.isEmpty()) {
          s = s.replace("'", "''");
          where += " and (ifnull(ci.cit_descfornecedor,'') like '%" + s + "%'" //
              + " or ifnull(p.prd_desc,'') like '%" + s + "%')";
        }
      }
    }

    return getComprasItens(emp, d0, d1, where, 0);
  }

  /**
   * Runs the item query with the given where clause. When it returns nothing, it retries with an
   * earlier start date up to three times. Each retry moves d0 back by another 60, 120 and 180
   * days, so a start D becomes D-60, D-180 and finally D-360. The end date stays d1. Results sort
   * by invoice date, then by distance of company id from the caller's, which puts the caller's own
   * company first.
   */
  public List<CompraItem> getComprasItens(int emp, Date d0, Date d1, String where, int x) throws SQLException, Exception {
    List<CompraItem> list = new CompraItem().retrieveListParameters(""//
        + "select c.*" //
        + "      ,ci.*" //
        + "      ,f.frn_alias,f.frn_razao" //
        + "      ,e.emp_nome" //
        + "      ,p.prd_desc, p.prd_unid" //
        + "      ,fp.fpr_desc, fp.fpr_unid" //
        + " from Empresa e" //
        + "   join Compra c on c.emp=e.emp" //
        + "   left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp" //
        + "   left join Produto p on p.emp=ci.emp and p.prd=ci.prd" //
        + "   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn" //
        + "   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr" //
        + where //
        + " order by c.cmp_dtnf desc, abs(e.emp-" + emp + "), f.frn_alias, p.prd_desc" //
        , d0, d1);
    if (list.size() == 0 && x < 3) {
      list = getComprasItens(emp, Datetime.sumDays(d0, (x + 1) * -60), d1, where, x + 1);
    }
    return list;
  }

  /**
   * Loads one requisition with its product and requester and attaches several lists. One holds the
   * product's other open, uncancelled requisitions. Another merges its last 10 purchase items and
   * last 20 quotations into one newest-first list. P.COMPRAS_PARCEIROS gets partner purchases from
   * the last 90 days matching the first word of the product description, and P.BUSCA holds that
   * word.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public ProdutoRequisicao getRequisicoesComprasECotacoes(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prq") int prq//
  ) throws Exception {
    String sql = ""//
        + "select pr.*, p.*, u.usr_nome" //
        + " from ProdutoRequisicao pr" //
        + "    left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? and pr.prq=?"//
        ;
    ProdutoRequisicao pr = new ProdutoRequisicao().retrieveOne(sql, emp, prd, prq);
    if (pr == null) {
      throw new ToInterfaceException("Requisição inexistente");
    }
    Class<ProdutoRequisicao> c = ProdutoRequisicao.class;
    sql = ""//
        + "select pr.*, u.usr_nome" //
        + " from ProdutoRequisicao pr" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? and pr.prq<>? and (pr.prq_hrcancelamento is null) and (pr.cmp is null) order by pr.prq desc";
    List<ProdutoRequisicao> list = new ProdutoRequisicao().retrieveListParameters(sql, emp, prd, prq);
    pr.setTransient(c, list);

    sql = ""//
        + "select p.*, ci.*, c.*, fp.*, f.* from CompraItem ci" //
        + "    left join Produto p on p.emp=ci.emp and p.prd=ci.prd" //
        + "    left join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "    left join Fornecedor f on f.emp=c.emp and f.frn=c.frn" //
        + "    left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
        + " where ci.emp=? and ci.prd=? order by c.cmp_dtgerencial desc, c.cmp desc limit 10";
    List<CompraItem> list1 = new CompraItem().retrieveListParameters(sql, emp, prd);

    sql = ""//
        + "select p.*, pc.*, fp.*, f.* from ProdutoCotacao pc" //
        + "    left join Produto p on p.emp=pc.emp and p.prd=pc.prd" //
        + "    left join Fornecedor f on f.emp=pc.emp and f.frn=pc.frn" //
        + "    left join FornecedorProduto fp on fp.emp=pc.emp and fp.frn=pc.frn and fp.fpr=pc.fpr" //
        + " where pc.emp=? and pc.prd=? order by pc.cot_data desc, pc.cot_vrunitario limit 20";
    // Quotation rows are loaded as CompraItem so both kinds share one list;
    // comparatorComprasCotacoes dates them by purchase date or by cot_data.
    List<CompraItem> listCot = new CompraItem().retrieveListParameters(sql, emp, prd);
    list1.addAll(listCot);
    Collections.sort(list1, comparatorComprasCotacoes);
    pr.setTransient(CompraItem.class, list1);

    String strBusca = Str.firstToken(pr.getString("prd_desc"));
    List<CompraItem> list2 = getComprasItensDeParceiros90dias(emp, strBusca);
    pr.set(P.COMPRAS_PARCEIROS, list2);
    pr.set(P.BUSCA, strBusca);

    return pr;
  }

  /**
   * Builds the quotation grid for one supplier and a comma-separated list of product ids. Each
   * product gets one row per code the supplier has linked to it, or a single row without a code
   * when there is none. Each row is then filled with the latest quotation or, failing that, the
   * latest requisition quantity.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public RecordList<FornecedorProduto> getCotacoes(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") String prds, //
      @Cmd.Param(name = "frn") int frn//
  ) throws Exception {
    /* only product ids and commas go into the "in" lists */
    prds = prds.replaceAll("[^0-9,]", "");
    // temFpr is 0 for rows with a supplier code and 1 for rows without. Ordering by column 2
    // descending, then columns 4 and 1, puts S before N in prd_ativo, then sorts by product
    // description, with coded rows first.
    String sql = ""//
        + " select 0 as temFpr, p.prd_ativo, p.prd,p.prd_desc, p.prd_venda, p.prd_produzido, p.prd_unid, p.prd_precovenda, p.prd_precocusto, p.prd_ultimocustounitario, p.prd_ultimacompra\n" //
        + "      ,fp.frn, fp.fpr, fp.fpr_desc, fp.fpr_unid, fp.fpr_conversao, fp.fpr_ultimovalor, fp.fpr_ultimacompra\n" //
        + "      ,0 as prq_qtd" //
        + "      ,? as cot_data, 0 as cot_qtd, '' as cot_unid, 0.001 as cot_vrtotal, 0.001 as cot_vrunitario, '' as cot_obs\n" //
        + " from  Produto p\n" //
        + " join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd and fp.frn=" + frn //
        + " where p.emp=? and p.prd in (" + prds + ")\n" //

        + " UNION\n" //

        + " select 1 as temFpr, p.prd_ativo, p.prd,p.prd_desc, p.prd_venda, p.prd_produzido, p.prd_unid, p.prd_precovenda, p.prd_precocusto, p.prd_ultimocustounitario, p.prd_ultimacompra\n" //
        + "      ,null, null, null, null, null, null, null\n" //
        + "      ,0 as prq_qtd\n" //
        + "      ,? as cot_data, 0 as cot_qtd, '' as cot_unid, 0.001 as cot_vrtotal, 0.001 as cot_vrunitario, '' as cot_obs\n" //
        + " from  Produto p\n" //
        + " where p.emp=? and p.prd in (" + prds + ")" //
        + "   and not exists(select * from FornecedorProduto fp where fp.emp=p.emp and fp.prd=p.prd and fp.frn=" + frn + ")" //

        + " order by 2 desc,4,1"//
    ;
    // Parameters follow the placeholders in order: date and company for the first arm, then date
    // and company for the second.
    RecordList<FornecedorProduto> result = new FornecedorProduto().retrieveListParameters(sql//
        , new Date(), emp, new Date(), emp//
    );

    int prdAnt = 0;
    for (FornecedorProduto fp : result) {
      // A further row for the same product comes from another supplier code. When that code has an
      // empty description, it is labelled "OUTROS - " plus the product description.
      if (fp.getPrd() == prdAnt && fp.getDesc().isEmpty()) {
        fp.setDesc("OUTROS - " + fp.getString("prd_desc"));
      }
      prdAnt = fp.getPrd();
      String sql2 = "select * from ProdutoCotacao" //
          + "\n where emp=" + emp //
          + " and frn=" + frn //
          + " and prd=" + fp.getPrd();
      sql2 += " and fpr=?\n";
      sql2 += " order by cot_data desc limit 1";
      ProdutoCotacao pc = new ProdutoCotacao().retrieveOne(sql2, fp.getFpr());
      // Without a quotation for this supplier code, the row shows the product's unit and blank
      // values. Its quantity comes from the product's most recent requisition of any state, when
      // there is one.
      if (pc == null) {
        ((FornecedorProduto) fp.set("cot_data", null) //
            .set("cot_qtd", null) //
            .set("cot_unid", fp.get("prd_unid")) //
            .set("cot_vrtotal", null) //
            .set("cot_vrunitario", null)) //
            .set("cot_obs", null) //
        ;
        String sql3 = "select * from ProdutoRequisicao" //
            + "\n where emp=" + emp //
            + " and prd=" + fp.getPrd() //
        ;
        sql3 += " order by prq_hora desc limit 1";
        ProdutoRequisicao pr = new ProdutoRequisicao().retrieveOne(sql3);
        if (pr != null) {
          fp.set("cot_qtd", pr.getQtd());
        }
      } else {
        ((FornecedorProduto) fp.set("cot_data", pc.getData()) //
            .set("cot_qtd", pc.getQtd()) //
            .set("cot_unid", pc.getUnid()) //
            .set("cot_vrtotal", pc.getVrTotal()) //
            .set("cot_vrunitario", pc.getVrUnitario())) //
            .set("cot_obs", pc.getObs()) //
        ;
      }

      // A quantity that is still 0 or missing becomes 1.
      if (fp.asDouble("cot_qtd") == 0) {
        fp.set("cot_qtd", 1);
      }
    }

    return result;
  }

  /**
   * Searches the last 90 days of purchase items with positive quantity at valid partners only; the
   * caller's own company is left out. It returns at most 20 rows, newest invoice first. An empty
   * partner list or empty search text returns an empty list without querying. A word starting with
   * - excludes partner names and supplier aliases that begin with the rest of the word. Other
   * words must appear in the item or product description.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public List<CompraItem> getComprasItensDeParceiros90dias(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "_busca") String strBusca//
  ) throws Exception {
    String inEmp = "";
    RecordList<EmpresaParceria> list = new EmpresaParceria().retrieveListParameters(//
        "select e1.emp, e1.emp_nome, ep.*" //
            + " from Empresa e0" //
            + "   join EmpresaParceria ep on ep.emp0=e0.emp" //
            + "   join Empresa e1 on e1.emp=ep.emp1" //
            + " where e0.emp=?" //
            + " UNION" //
            + " select e0.emp, e0.emp_nome, ep.*" //
            + " from Empresa e1" //
            + "   join EmpresaParceria ep on ep.emp1=e1.emp" //
            + "   join Empresa e0 on e0.emp=ep.emp0" //
            + " where e1.emp=?"//
        , //
        emp, //
        emp//
    );
    String delim = "";
    for (EmpresaParceria ep : list) {
      if (ep.isValido()) {
        inEmp += delim + (ep.getEmp1() != emp ? ep.getEmp1() : ep.getEmp0());
        delim = ",";
      }
    }
    if (inEmp.isEmpty()) {
      return new ArrayList<>();
    }

    if (strBusca.trim().isEmpty()) {
      return new ArrayList<>();
    }

    String where = " where c.emp in (" + inEmp + " ) " //
        + " and (c.cmp_dtnf>=?)" //
        + " and (ci.cit_qtd>0) " //
    ;
    String[] ss = strBusca.trim().split(" ");
    for (String s : ss) {
      String s1 = s.replace("'", "''");
      if (s1.startsWith("-")) {
        where += " and (e.emp_nome not like '" + s1.substring(1) + "%')";
        where += " and (f.frn_alias not like '" + s1.substring(1) + "%')";
      } else {
        where += " and (ifnull(ci.cit_descfornecedor,'') like '%" + s1 + "%'" //
            + " or ifnull(p.prd_desc,'') like '%" + s1 + "%')";
      }
    }

    Date d0 = Datetime.sumDays(new Date(), -90);
    List<CompraItem> list1 = new CompraItem().retrieveList(""//
        + "select c.*" //
        + "      ,ci.*" //
        + "      ,f.frn_alias,f.frn_razao" //
        + "      ,e.emp_nome" //
        + "      ,p.prd_desc, p.prd_unid" //
        + "      ,fp.fpr_desc, fp.fpr_unid" //
        + " from Empresa e" //
        + "   join Compra c on c.emp=e.emp" //
        + "   left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp" //
        + "   left join Produto p on p.emp=ci.emp and p.prd=ci.prd" //
        + "   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn" //
        + "   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr" //
        + where //
        + " order by c.cmp_dtnf desc, f.frn_alias, p.prd_desc" //
        + " limit 20"//
        , 0, 50, d0//
    );
    return list1;
  }

  /**
   * Gathers three transient lists for one product. The first holds its recipe items with
   * sub-items, loaded by ProdutoCmd.carregaItensESubItens, with non-produced inputs first. The
   * second holds its open, uncancelled requisitions, and the third all of its purchase items,
   * newest first.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public Produto getRequisicoesFichaECompras(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd//
  ) throws Exception {
    Produto p = _getProdutoExistente(emp, prd);
    List<ProdutoItem> list = new ArrayList<>();
    ProdutoCmd.carregaItensESubItens(p, p.getPrd(), list, 0);
    Collections.sort(list, comparadorInsumoPrimeiro);
    p.setTransient(ProdutoItem.class, list);

    Class<ProdutoRequisicao> c = ProdutoRequisicao.class;
    String sql = ""//
        + "select pr.*, u.usr_nome, p.* from ProdutoRequisicao pr" //
        + "    join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? and pr.prq_hrcancelamento is null and pr.cmp is null order by pr.prq desc";
    List<ProdutoRequisicao> list1 = new ProdutoRequisicao().retrieveListParameters(sql, emp, prd);
    p.setTransient(c, list1);

    Class<CompraItem> c1 = CompraItem.class;
    String sql1 = ""//
        + "select p.*, ci.*, c.*, fp.*, f.* from CompraItem ci" //
        + "    left join Produto p on p.emp=ci.emp and p.prd=ci.prd" //
        + "    left join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "    left join Fornecedor f on f.emp=ci.emp and f.frn=ci.frn" //
        + "    left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
        + " where ci.emp=? and ci.prd=? order by c.cmp_dtgerencial desc, c.cmp desc";
    List<CompraItem> list2 = new CompraItem().retrieveListParameters(sql1, emp, prd);
    p.setTransient(c1, list2);
    return p;
  }

  /**
   * Same view for a product group. It holds the group's active products (stored under the
   * ProdutoItem.class key) and every requisition of its products, with no state filter. It also
   * holds every purchase item of its products, newest first.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public GrupoProduto getGrpRequisicoesFichaECompras(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "grp") int grp//
  ) throws Exception {
    GrupoProduto p = _getGrupoExistente(emp, grp);
    Class<ProdutoItem> c = ProdutoItem.class;
    String sql = ""//
        + "select * from Produto"//
        + " where emp=? and grp=? and prd_ativo='S' order by Prd_Desc";
    List<Produto> list = new Produto().retrieveListParameters(sql, emp, grp);
    p.setTransient(c, list);

    Class<ProdutoRequisicao> c1 = ProdutoRequisicao.class;
    String sql1 = ""//
        + "select pr.*, u.usr_nome, p.* from Produto p" //
        + "    join ProdutoRequisicao pr on pr.emp=p.emp and pr.prd=p.prd" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where p.emp=? and p.grp=? order by pr.prq desc";
    List<ProdutoRequisicao> list1 = new ProdutoRequisicao().retrieveListParameters(sql1, emp, grp);
    p.setTransient(c1, list1);

    Class<CompraItem> c2 = CompraItem.class;
    String sql2 = ""//
        + "select p.*, ci.*, c.*, fp.*, f.* from Produto p" //
        + "    join CompraItem ci on p.emp=ci.emp and p.prd=ci.prd" //
        + "    left join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "    left join Fornecedor f on f.emp=ci.emp and f.frn=ci.frn" //
        + "    left join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
        + " where p.emp=? and p.grp=? order by c.cmp_dtgerencial desc, c.cmp desc";
    List<CompraItem> list2 = new CompraItem().retrieveListParameters(sql2, emp, grp);
    p.setTransient(c2, list2);
    return p;
  }

  /**
   * Lists requisitions for the purchasing screen, with placeholder columns for price data. With
   * _comprados false, only open requisitions are listed, optionally limited to prq_hora0 through
   * prq_hora1. With true, all are listed and the dates are ignored. The first row carries the
   * suppliers with codes for any listed product, plus the configured purchase message. When frn is
   * set, each row is filled with that supplier's data.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<ProdutoRequisicao> getRequisicoesAbertas(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "frn", defaultValue = "") int frn, //
      @Cmd.Param(name = "_comprados") boolean comprados, //
      @Cmd.Param(name = "prq_hora0", defaultValue = "") Date d0, //
      @Cmd.Param(name = "prq_hora1", defaultValue = "") Date d1//
  ) throws Exception {
    String sql = ""//
        + "select pr.*, u.usr_nome, p.*, g.*, l.*"//
        + ", f.frn_alias" //
        + ", '' as fpr_desc, 0 as frn" //
        + ", 0.0 as cit_vrunitario" //
        + ", 0.0 as _vrunitario" //
        + ", 0.0 as cit_vrtotal" //
        + ", 0.0 as cit_qtd" //
        + ", '' as fpr_unid" //
        + ", '' as cit_unidfornecedor" //
        + ", now() as cot_data" //
        + ", '' as cot_vrunitario" //
        + ", '' as cot_unid" //
        + ", c.cmp_dtnf" //
        + ", fc.frn_alias as frn_alias_cmp" //
        + ", '' as cot_vrunitario_" //
        + " from ProdutoRequisicao pr" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + "    left join Produto p on p.emp=pr.emp and p.prd=pr.prd" //
        + "    left join GrupoProduto g on g.emp=pr.emp and g.grp=p.grp" //
        + "    left join Local l on l.emp=p.emp and l.loc=p.loc" //
        + "    left join Fornecedor f on f.emp=p.emp and f.frn=p.frn_ultimo" //
        + "    left join Compra c on c.emp=pr.emp and c.cmp=pr.cmp" //
        + "    left join Fornecedor fc on fc.emp=c.emp and fc.frn=c.frn" //
        + " where pr.emp=?" //
    ;
    if (!comprados) {
      sql += " and pr.cmp is null";
      if (d0 != null) {
        sql += " and pr.prq_hora>='" + Datetime.toStr_YYYY_MM_DD(d0) + "'";
      }
      if (d1 != null) {
        // The end bound is the day after d1 and exclusive, so requisitions made at any time on d1
        // are included.
        sql += " and pr.prq_hora<'" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(d1, 1)) + "'";
      }
    }
    sql += " order by p.prd_grupocompra, p.prd_desc, pr.prq_hora desc";
    List<ProdutoRequisicao> list = new ProdutoRequisicao().retrieveListParameters(sql, emp);
    if (!list.isEmpty()) {
      String inPrd = "";
      String delim = "";
      for (ProdutoRequisicao pr : list) {
        inPrd += delim + pr.getPrd();
        delim = ",";
      }
      // Inactive suppliers sort after active ones, with a null flag counting as N, then by alias.
      sql = "select distinct f.frn, f.frn_alias, f.frn_contato" //
          + ", f.frn_email, f.frn_fone, f.frn_inativo" //
          + " from FornecedorProduto fp" //
          + "  join Fornecedor f on f.emp=fp.emp and f.frn=fp.frn" //
          + " where fp.emp=?" //
          + " and fp.prd in (" + inPrd + ")" + " order by ifnull(f.frn_inativo,'N')" + ", f.frn_alias";
      List<Fornecedor> frns = new Fornecedor().retrieveListParameters(sql, emp);
      list.get(0).setTransient(Fornecedor.class, frns);
      if (frn > 0) {
        for (ProdutoRequisicao pr : list) {
          preencheRequisicoesECotacoes(emp, frn, pr);
        }
      }
      Config x = ConfigCmd.getConfig(emp, Config.V.MSG_COMPRA);
      if (x != null) {
        list.get(0).setTransient(Config.class, x.getValorString());
      }
      return list;
    } else {
      return list;
    }
  }

  /**
   * Fills a requisition row with one supplier's data. From that supplier's purchase item for this
   * product it takes unit, unit prices and code plus description. It then copies the fields of the
   * supplier's latest quotation. Finally it adds a text naming the cheapest quotation any other
   * supplier gave in the last 10 days. Fields without data keep what the row had.
   */
  private void preencheRequisicoesECotacoes(//
      int emp, //
      int frn, //
      ProdutoRequisicao pr//
  ) throws SQLException {
    String sql2 = "" //
        + "select ci.*, fp.fpr_unid" //
        + " from CompraItem ci" //
        + "   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp" //
        + "    join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr" //
        + "  where ci.emp=? and ci.prd=? and ci.frn=? order by c.cmp_dtnf desc" //
    ;
    CompraItem ci = new CompraItem().retrieveOne(sql2, //
        emp, //
        pr.getPrd(), //
        frn //
    );
    if (ci != null) {
      pr.set("fpr_unid", ci.getString("fpr_unid"));
      pr.set("cit_unidfornecedor", ci.getString("cit_unidfornecedor"));
      pr.set("cit_vrunitario", ci.getVrUnitarioFrn());
      pr.set("_vrunitario", ci.getVrUnitarioReal());
      pr.set("fpr_desc", ci.getString("fpr") + ' ' + ci.getDescFornecedor());
      pr.set("frn", ci.getFrn());
    }

    String sql21 = "" //
        + "select pc.* from ProdutoCotacao pc" //
        + " where pc.emp=? and pc.prd=? and pc.frn=? order by pc.cot_data desc" //
    ;
    ProdutoCotacao pc = new ProdutoCotacao().retrieveOne(sql21, //
        emp, //
        pr.getPrd(), //
        frn //
    );
    if (pc != null) {
      // setAll copies the quotation's fields over the row's placeholder cot_* columns.
      pr.setAll(pc);
    }
    /* best quotation from other suppliers in the last 10 days */
    String sql22 = "" //
        + "select pc.*, f.frn_alias from"//
        + " ProdutoCotacao pc" //
        + " left join Fornecedor f on f.emp=pc.emp and f.frn=pc.frn" //
        + " where pc.emp=? and pc.prd=? and pc.frn!=? and pc.cot_data>? order by pc.cot_data desc" //
    ;

    RecordList<ProdutoCotacao> list = new ProdutoCotacao().retrieveListParameters(sql22, //
        emp, //
        pr.getPrd(), //
        frn, //
        Datetime.trunc(Datetime.sumDays(new Date(), -10))//
    );
    // The lowest unit price wins, and on a tie the earlier row in date-descending order is kept.
    // The text has the form price/unit alias day-month, built with Str.money and
    // Datetime.toStr_DD_MMM.
    if (list.size() > 0) {
      ProdutoCotacao melhor = list.get(0);
      for (int i = 1; i < list.size(); i++) {
        ProdutoCotacao pc1 = list.get(i);
        if (pc1.getVrUnitario() < melhor.getVrUnitario()) {
          melhor = pc1;
        }
      }
      pr.set("cot_vrunitario_", Str.money("R$", melhor.getVrUnitario())//
          + "/" + melhor.getUnid()//
          + " " + melhor.getString("frn_alias") //
          + " " + Datetime.toStr_DD_MMM(melhor.getData()) //
      );
    }
  }

  /**
   * Records a requisition by the logged-in user. It stores a summary on the product as
   * date:name:quantity, with the date from Datetime.toStr_YYYYMMDD and the quantity formatted by
   * Str.doubleNoDecimalsIf0.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public ProdutoRequisicao saveRequisicao(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prq_qtd") double qtd, //
      @Cmd.Param(name = "prq_obs") String obs, //
      @Cmd.Param(name = "prq_urgente") boolean urgente, //
      @Cmd.Param(name = "prq_preferencias", defaultValue = "") String pref//
  ) throws Exception {
    Produto p = _getProdutoExistente(emp, prd);
    ProdutoRequisicao pq = new ProdutoRequisicao(emp, prd);
    Usuario u = _getUsuarioLogado();
    DB.startTransaction();
    pq.setQtd(qtd).setObs(obs).setUrgente(urgente).setUsr(u.getUsr()).setHora(new Date()).setPreferencias(pref);
    pq.insert();
    p.setRequisicao(Datetime.toStr_YYYYMMDD(new Date()) + ":" + u.getNome() + ":" + Str.doubleNoDecimalsIf0(qtd));
    p.update();
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuarioLogado(), "novo", "prq=" + pq.getPrq(), new Entity[] { pq });
    return pq;
  }

  /**
   * Deletes a requisition. If the product has others, the product summary is set from the one with
   * the highest prq as date:name, without the quantity part that saveRequisicao writes. With none
   * left, the summary is not touched. Returns that remaining requisition, or the deleted key when
   * none is left.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public ProdutoRequisicao delRequisicao(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prq") int prq//
  ) throws Exception {
    DB.startTransaction();
    ProdutoRequisicao pr = new ProdutoRequisicao(emp, prd, prq);
    pr.delete();
    String sql = ""//
        + "select pr.*, u.usr_nome" //
        + " from ProdutoRequisicao pr" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? order by pr.prq desc";
    ProdutoRequisicao pq = pr.retrieveOne(sql, emp, prd);
    if (pq != null) {
      Produto p = new Produto(emp, prd);
      p.setRequisicao(Datetime.toStr_YYYYMMDD(pq.getHora()) + ":" + pq.getString("usr_nome"));
      p.update();
    }
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuarioLogado(), "exclui", "prq=" + prq, new Entity[] { pr });
    return pq == null ? pr : pq;
  }

  /**
   * Deletes every open requisition of a product and logs the count when any were removed. The
   * product summary is cleared even when nothing was deleted.
   */
  public static void delRequisicoesAbertas(//
      int emp, //
      int prd, //
      int usr//
  ) throws SQLException {
    String sql;
    sql = "delete from ProdutoRequisicao where emp=? and prd=? and cmp is null";
    int i = new ProdutoRequisicao().execUpdate(sql, emp, prd);
    if (i > 0) {
      LogCmd.log(usr, "Excluiu requisições", "count=" + i, new Entity[] { new Produto(emp, prd) });
    }
    sql = "update Produto set prd_requisicao=null where emp=? and prd=?";
    new Produto().execUpdate(sql, emp, prd);
  }

  /**
   * Static variant of saveRequisicao taking only quantity and user, with the same product summary,
   * transaction and log.
   */
  public static ProdutoRequisicao addRequisicao(//
      int emp, //
      int prd, //
      double qtd, //
      Usuario u//
  ) throws SQLException {
    Produto p = _getProdutoExistente(emp, prd);
    ProdutoRequisicao pq = new ProdutoRequisicao(emp, prd);
    DB.startTransaction();
    pq.setQtd(qtd).setUsr(u.getUsr()).setHora(new Date());
    pq.insert();
    p.setRequisicao(Datetime.toStr_YYYYMMDD(new Date()) + ":" + u.getNome() + ":" + Str.doubleNoDecimalsIf0(qtd));
    p.update();
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(u, "Requisicao", "qtd=" + Str.doubleNoDecimalsIf0(pq.getQtd()), new Entity[] { p, pq });
    return pq;
  }

  /**
   * Marks a requisition cancelled with time, user and note instead of deleting it, then rebuilds
   * the product summary from the remaining open ones. A missing or already cancelled requisition
   * is refused.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "producao", "compras", "estoque" })
  public ProdutoRequisicao cancelaRequisicao(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prq") int prq, //
      @Cmd.Param(name = "prq_obs") String obs//
  ) throws Exception {
    int usr = _getUsuarioLogado().getUsr();
    ProdutoRequisicao pr = new ProdutoRequisicao(emp, prd, prq).retrieve();
    if (pr == null) {
      throw new ToInterfaceException("Requisição inexistente");
    }
    if (pr.getHrCancelamento() != null) {
      throw new ToInterfaceException("Requisição já cancelada");
    }
    DB.startTransaction();
    pr.setHrCancelamento(new Date()).setUsrCancelou(usr).setObs(obs);
    pr.update();

    setProdutoRequisicao(emp, prd);

    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuarioLogado(), "cancel", "prq=" + prq, new Entity[] { pr });
    return pr;
  }

  /**
   * Rewrites the product's requisition summary from the open, uncancelled requisition with the
   * highest prq, as date:name:quantity. When there is none the summary is cleared. Returns that
   * requisition or null. It runs after a cancellation and after requisitions are linked on
   * receipt.
   */
  public static ProdutoRequisicao setProdutoRequisicao(//
      int emp, int prd//
  ) throws SQLException {
    String sql;
    sql = ""//
        + "select pr.*, u.usr_nome" //
        + " from ProdutoRequisicao pr" //
        + "    left join Usuario u on u.usr=pr.usr" //
        + " where pr.emp=? and pr.prd=? and pr.cmp is null and pr.prq_hrcancelamento is null order by pr.prq desc";
    ProdutoRequisicao pq = new ProdutoRequisicao().retrieveOne(sql, emp, prd);
    Produto p = new Produto(emp, prd);
    if (pq != null) {
      p.setRequisicao(Datetime.toStr_YYYYMMDD(pq.getHora()) + ":" + pq.getString("usr_nome") //
          + ":" + pq.getString("prq_qtd"));
    } else {
      p.setRequisicao("XX").setRequisicao(null);
    }
    p.update();
    return pq;
  }

  /**
   * Links a requisition to a purchase item by hand. Both must exist and share the product. The
   * item must not already be linked to another requisition of that product.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras", "estoque" })
  public ProdutoRequisicao associaPrqCmpCit(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "prq") int prq, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit//
  ) throws Exception {
    ProdutoRequisicao pr = new ProdutoRequisicao(emp, prd, prq).retrieve();
    CompraItem ci = new CompraItem(emp, cmp, cit).retrieve();
    if (pr == null || ci == null) {
      throw new ToInterfaceException("Registro inexistente");
    }
    if (ci.getPrd() != pr.getPrd()) {
      throw new ToInterfaceException("Produtos diferentes");
    }
    ProdutoRequisicao pr2 = new ProdutoRequisicao().retrieveOne("" //
        + "select * from ProdutoRequisicao" //
        + " where emp=? and prd=? and cmp=? and cit=? and prq<>?", //
        emp, prd, cmp, cit, prq //
    );
    if (pr2 != null) {
      throw new ToInterfaceException("Compra já associada a outra requisição");
    }
    pr.setCmp(cmp).setCit(cit);
    pr.update();
    LogCmd.log(_getUsuarioLogado(), "Associado Compra", "prq=" + prq, new Entity[] { pr, ci });
    return pr;
  }

  /**
   * Request wrapper around getCompraItensEDupplicatasStatic.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public Json getCompraItensEDuplicatas(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp//
  ) throws Exception {
    return getCompraItensEDupplicatasStatic(emp, cmp);
  }

  /**
   * Returns one JSON object keyed by class name. It holds the purchase, its items, its duplicatas,
   * the requisitions it served, and those it left open under the suffix _2, each list with its
   * metadata. Items are loaded first because getCompraRequisicoesAtendidas compares against the
   * prq_qtd that getCompraItens fills. Both requisition queries change their filters once the
   * purchase has a stock date.
   */
  public static Json getCompraItensEDupplicatasStatic(//
      int emp, int cmp//
  ) throws SQLException {
    Json result = new Json();

    Compra c = _getCompraExistente(emp, cmp);
    result.set(Compra.class.getName(), c);

    RecordList<CompraItem> itens = getCompraItens(emp, c.getCmp());
    result.set(CompraItem.class.getName(), new Json()//
        .set("list", itens)//
        .set("meta", itens.getMeta())//
    );

    RecordList<CompraDuplicata> dups = getCompraDuplicatas(emp, c.getCmp());
    result.set(CompraDuplicata.class.getName(), new Json()//
        .set("list", dups)//
        .set("meta", dups.getMeta())//
    );

    RecordList<ProdutoRequisicao> reqs = getCompraRequisicoesAtendidas(emp, c.getCmp(), itens, c.getDtEstoque() != null);
    Collections.sort(reqs, comparadorRequisicoesQtdCorreta);
    result.set(ProdutoRequisicao.class.getName(), new Json()//
        .set("list", reqs)//
        .set("meta", reqs.getMeta())//
    );

    RecordList<ProdutoRequisicao> reqsNaoAtendidas = getCompraRequisicoesNaoAtendidas(emp, c.getCmp(), c.getDtEstoque() != null);
    result.set(ProdutoRequisicao.class.getName() + "_2", new Json()//
        .set("list", reqsNaoAtendidas)//
        .set("meta", reqsNaoAtendidas.getMeta())//
    );
    return result;
  }

  /**
   * Request wrapper that receives a purchase on behalf of the logged-in user.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque.receb" })
  public Compra receber(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cmp_dtestoque") Date dtEstoque, //
      @Cmd.Param(name = "prq") String prqs//
  ) throws Exception {
    return receberCompra(emp, cmp, dtEstoque, _getUsuarioLogado(), prqs);
  }

  /**
   * Receives a purchase into stock on dtEstoque. It refuses items without a product, then replaces
   * the purchase's ProdutoIO rows with one per item. For each item it updates last-purchase data
   * on the product and supplier code, links the chosen requisitions, and recomputes stock and
   * average cost. Finally it stamps the stock date on the purchase and rebuilds its payment term.
   * Receiving again replaces the earlier rows instead of adding to them.
   */
  public static Compra receberCompra(int emp, int cmp, Date dtEstoque, Usuario u, String prqs) throws SQLException {
    if (dtEstoque == null) {
      throw new RuntimeException("Data inválida.");
    }

    Compra c = getCompraCompleta(emp, cmp);
    if (c == null) {
      throw new RuntimeException("Compra inexistente");
    }
    if (!prqs.isEmpty()) {
      // prqs holds prd-prq pairs separated by commas, turned into a quoted SQL list. "12-3,12-4"
      // becomes '12-3','12-4', which is matched against concat(prd,'-',prq).
      prqs = "'" + prqs.replace("'", "''").replaceAll(",", "','") + "'";
    }
    Date d = c.getDtNF();
    if (d == null) {
      d = c.getDtGerencial();
    }
    // The stock date must lie between 30 days before and 360 days after the invoice date, or the
    // management date when there is no invoice date.
    if (dtEstoque.before(Datetime.sumDays(d, -30))) {
      throw new RuntimeException("Data com mais de 30 dias de diferença da data da compra [" + Datetime.toStr_DD_MM_YYYY(d));
    }
    if (dtEstoque.after(Datetime.sumDays(d, 360))) {
      throw new RuntimeException("Data com mais de 360 dias de diferença da data da compra [" + Datetime.toStr_DD_MM_YYYY(d));
    }
    DB.startTransaction();
    List<CompraItem> list = (List) c.getTransient(CompraItem.class);
    // Every item is checked before anything is written, so a single unlinked item leaves the
    // purchase unreceived; the error carries HTTP 409.
    for (CompraItem x : list) {
      if (x.getPrd() == 0) {
        throw new ToInterfaceException(HttpCode.CONFLITO_409, "Item não associado a produto [" + x.get("fpr_desc") + "]");
      }
    }
    // Earlier rows of this purchase are removed so a second receipt does not count the items
    // twice.
    new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + c.getEmp() + " and cmp=" + c.getCmp());
    for (CompraItem x : list) {
      ProdutoIO p = new ProdutoIO(emp)//
          .setPrd(x.getPrd()) //
          .setCit(x) //
          .setQtd(x.getQtd()) //
          .setData(dtEstoque) //
          .setContagem(false) //
      ;
      p.insert();

      // Same guarded last-purchase update as in trocaProduto, skipped for a quantity of 0 or less.
      if (x.getPrd() != 0 && x.getQtd() > 0) {
        double vUnit = x.getVrTotal() / x.getQtd();
        String sql = "update Produto set prd_ultimacompra=?, prd_ultimocustounitario=?, frn_ultimo=?, fpr_ultimo=? where emp=? and prd=? and (prd_ultimacompra is null or prd_ultimacompra<=?)";
        new Produto().execUpdate(sql//
            , c.getDtGerencial(), vUnit, c.getFrn(), x.getFpr() //
            , emp, x.getPrd(), c.getDtGerencial());
      }
      // The supplier code's last date and value follow the same rule: only a purchase that is not
      // older than the stored date overwrites them.
      if (!x.getFpr().isEmpty()) {
        double vUnit = x.getVrTotal() / x.getQtd();
        String sql = "update FornecedorProduto set fpr_ultimacompra=?, fpr_ultimovalor=? where emp=? and prd=? and fpr=? "//
            + " and frn=? and (fpr_ultimacompra is null or fpr_ultimacompra<=?)";
        new FornecedorProduto().execUpdate(sql//
            , c.getDtGerencial(), vUnit//
            , emp, x.getPrd(), x.getFpr() //
            , c.getFrn() //
            , c.getDtGerencial() //
        );
      }

      // Only requisitions of this item's product that are still open and listed in prqs are
      // linked. The product summary is rebuilt afterwards, because linked requisitions leave the
      // open set.
      if (!prqs.isEmpty()) {
        String sql = ""//
            + "update ProdutoRequisicao"//
            + " set cmp=?"//
            + ", cit=?"//
            + ", frn=?"//
            + " where emp=? and prd=?"//
            + " and cmp is null"//
            + " and concat(prd,'-',prq) in (" + prqs + ")"//
            ;
        new ProdutoRequisicao().execUpdate(sql, //
            x.getCmp(), //
            x.getCit(), //
            x.getFrn(), //
            x.getEmp(), //
            x.getPrd()//
        );
        setProdutoRequisicao(x.getEmp(), x.getPrd());
      }
      // Stock and cost errors are logged without aborting, so the remaining items are still
      // processed and the transaction commits.
      try {
        EstoqueCmd.atualizaProdutoEstoque(x.getEmp(), x.getPrd());
      } catch (Exception e) {
        LOGGER.error("Erro recalculando estoque", e);
      }
      try {
        EstoqueCmd.calculaCustoMedioProduto(x.getEmp(), x.getPrd());
      } catch (Exception e) {
        LOGGER.error("Erro calculando custo medio", e);
      }
    }
    c.setDtEstoque(dtEstoque).update();
    atualizaPrazo(c);
    DB.commitTransactionIfStartedInThisMethod();
    // For purchases from an Arquivo, an asynchronous backup of that Arquivo starts after the
    // commit.
    if (c.getArq() > 0) {
      GoogleCmd.backupArquivoAssincrono(emp, c.getArq());
    }
    LogCmd.log(u, "recebimento", Datetime.toStr_YYYY_MM_DD(dtEstoque), new Entity[] { c });
    return null;
  }

  /**
   * Undoes a receipt: it deletes the purchase's ProdutoIO rows, unlinks its requisitions and
   * clears the stock date. If Datetime.dateDiffInDays puts the receipt more than 30 days back, the
   * controle.contagem.fora-prazo access is also required.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "estoque.receb-reverter" })
  public Compra reverterRecebimento(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "usr", autofill = true) int usr//
  ) throws Exception {
    Compra c = getCompraCompleta(emp, cmp);
    if (c == null) {
      throw new RuntimeException("Compra inexistente");
    }
    if (c.getDtEstoque() == null) {
      throw new RuntimeException("Compra não recebida");
    }
    if (Datetime.dateDiffInDays(c.getDtEstoque(), new Date()) > 30) {
      verifyAccess("controle.contagem.fora-prazo");
    }
    DB.startTransaction();
    new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + c.getEmp() + " and cmp=" + c.getCmp());
    new ProdutoIO().execUpdate("update ProdutoRequisicao set cmp=null, cit=null where emp=" + c.getEmp() + " and cmp=" + c.getCmp());
    c.setDtEstoque(null).update();
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(usr, "reverte recebimento", null, new Entity[] { c });
    return c;
  }

  /**
   * Saves one edited cell of the requisition grid. Columns starting with prd_ go to
   * ProdutoCmd.setValor, and cot_vrunitario replaces today's quotation from this supplier.
   * Emptying prq_qtd deletes the requisition and returns a row with prq_obs EXCLUIDO. Any other
   * column is set on the requisition, converted to a number or S/N where needed.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "produto.cadastro", "compras" })
  public ProdutoRequisicao setProdutoRequisicaoValor(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "prq") int prq, //
      @Cmd.Param(name = "_coluna") String coluna, //
      @Cmd.Param(name = "_valor") String valor, //
      @Cmd.Param(name = "_anterior") String anterior, //
      @Cmd.Param(name = "_rowindex", defaultValue = "0") int rowIndex, //
      @Cmd.Param(name = "usr", autofill = true) int usr//
  ) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    ProdutoRequisicao pr = _getProdutoRequisicaoExistente(emp, prd, prq);
    preencheRequisicoesECotacoes(emp, frn, pr);
    // Flags are cleared after the supplier data is filled in, so those copied fields are not
    // treated as edits by the update below.
    pr.clearChanged();

    String valor1 = valor.trim();
    if (valor1.isEmpty()) {
      valor1 = null;
    }
    if (coluna.startsWith("prd_")) {
      ProdutoCmd.setValor(emp, prd, coluna, valor1, anterior, rowIndex, usr);
      return pr;
    } else if (coluna.equals("cot_vrunitario")) {
      if (valor1 == null || valor1.isEmpty()) {
        new ProdutoCotacao().execUpdate("delete from ProdutoCotacao where emp=? and prd=? and frn=? and cot_data=?", emp, prd, frn, Datetime.getToday());
        ProdutoRequisicao pr1 = _getProdutoRequisicaoExistente(emp, prd, prq);
        preencheRequisicoesECotacoes(emp, frn, pr1);
        return pr1;
      } else {
        // A value with a slash is read as a price over a quantity, so 30/6 gives 5; a zero divisor
        // is refused. The new quotation is stored for today with quantity 1, in the product's
        // unit, with total equal to the unit price.
        double v;
        v = Str.strToDouble(valor1);
        if (valor1.indexOf('/') != -1) {
          double x = Str.strToDouble(valor1.substring(0, valor1.indexOf('/')));
          double y = Str.strToDouble(valor1.substring(valor1.indexOf('/') + 1));
          if (y == 0) {
            throw new ToInterfaceException("Valor Inválido: " + valor1);
          }
          v = x / y;
        }
        new ProdutoCotacao().execUpdate("delete from ProdutoCotacao where emp=? and prd=? and frn=? and cot_data=?", emp, prd, frn, Datetime.getToday());
        ProdutoRequisicao pr1 = _getProdutoRequisicaoExistente(emp, prd, prq);
        ProdutoCotacao pc = new ProdutoCotacao(emp, prd, frn, "", Datetime.getToday());
        pc.setVrUnitario(v).setVrTotal(v).setUnid(pr1.getString("prd_unid")).setQtd(1);
        pc.insert();
        preencheRequisicoesECotacoes(emp, frn, pr1);
        return pr1;
      }
    } else {
      Object v = valor1;
      if (coluna.equals("prq_qtd")) {
        if (v == null) {
          new ProdutoRequisicao().execUpdate("delete from ProdutoRequisicao where emp=? and prd=? and prq=?", emp, prd, prq);
          ProdutoRequisicao pq = new ProdutoRequisicao();
          pq.set("prd_desc", pr.get("prd_desc"));
          pq.set("prq_obs", "EXCLUIDO");
          return pq;
        }
      }
      if ("|prq_qtd|".indexOf("|" + coluna + "|") != -1) {
        if (valor1 == null || valor1.isEmpty()) {
          v = null;
        } else {
          try {
            v = Str.strToDouble(valor1);
          } catch (Exception e) {
            throw new ToInterfaceException("Valor numérico errado: [" + valor1 + "]");
          }
        }
      }
      // Urgency accepts the listed yes and no spellings and stores S or N; an empty value means N.
      if ("|prq_urgente|".indexOf("|" + coluna + "|") != -1) {
        if (valor1 == null || valor1.isEmpty()) {
          v = "N";
        } else if ("|S|s|T|t|1|Sim|true|TRUE|".contains(valor1)) {
          v = "S";
        } else if ("|N|n|F|f|0|Nao|Não|false|FALSE|".contains(valor1)) {
          v = "N";
        } else {
          throw new ToInterfaceException("Valores admitidos são S/N");
        }
      }
      pr.set(coluna, v);
      pr.update();
      return pr;
    }
  }

  /**
   * Stores today's quotation for a product, supplier and supplier code, updating the existing one
   * for today if present. That leaves one row per key per day. The unit price is total over
   * quantity, e.g. 60 for 12 gives 5. Zero quantity or zero value is refused.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "produto.cadastro", "compras" })
  public ProdutoCotacao setCotacao(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "prd") int prd, //
      @Cmd.Param(name = "frn") int frn, //
      @Cmd.Param(name = "fpr") String fpr, //
      @Cmd.Param(name = "cot_qtd") double qtd, //
      @Cmd.Param(name = "cot_vrtotal") double vrTotal, //
      @Cmd.Param(name = "cot_obs") String obs, //
      @Cmd.Param(name = "cot_unid") String unid//
  ) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    if (qtd == 0) {
      throw new ToInterfaceException("Quantidade inválida");
    }
    if (vrTotal == 0) {
      throw new ToInterfaceException("Valor inválido");
    }

    boolean toInsert = false;
    ProdutoCotacao pc = new ProdutoCotacao(emp, prd, frn, fpr, Datetime.getToday()).retrieve();
    if (pc == null) {
      pc = new ProdutoCotacao(emp, prd, frn, fpr, Datetime.getToday());
      toInsert = true;
    }
    pc.setQtd(qtd).setVrTotal(vrTotal).setVrUnitario(vrTotal / qtd).setUnid(unid).setObs(obs).setUsr(_getUsuarioLogado().getUsr());
    if (toInsert) {
      pc.insert();
    } else {
      pc.update();
    }
    return pc;
  }

  /**
   * Lists every code of the item's supplier for choosing a replacement: codes starting with the
   * current one first (ordem 0), then the rest by code. The fpr sent must match the item's current
   * code, ignoring case.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public List<FornecedorProduto> getForncedorProdutoParaMudarFPR(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit, //
      @Cmd.Param(name = "fpr") String fpr//
  ) throws Exception {
    CompraItem ci = _getCompraItemExistente(emp, cmp, cit);
    if (!ci.getFpr().equalsIgnoreCase(fpr)) {
      throw new ToInterfaceException("Código atual é " + ci.getFpr() + " e não " + fpr);
    }
    String sql = ""//
        + "select fp.*, p.prd_desc, if(fp.fpr like ?,0,1) as ordem" //
        + " from FornecedorProduto fp" //
        + "    left join Produto p on p.emp=fp.emp and p.prd=fp.prd" //
        + " where fp.emp=? "//
        + " and fp.frn=?" //
        + " order by ordem,fp.fpr" //
    ;
    RecordList<FornecedorProduto> result = new FornecedorProduto().retrieveListParameters(sql//
        , fpr + '%', ci.getEmp(), ci.getFrn()//
    );
    return result;
  }

  /**
   * Moves a purchase item to another code of the same supplier. If the target code has no product,
   * the item loses its product, quantity and unit price. The same happens when the code does not
   * exist; it is then created from the item's supplier description and unit. Otherwise the item
   * takes the code's product, and its quantity becomes supplier quantity times conversion. For
   * example, 4 at 6 gives 24, with unit price total over 24.
   */
  @Cmd.Action
  @Cmd.Security(roles = { "compras" })
  public CompraItem mudarFPRemCompra(//
      @Cmd.Param(name = "emp") int emp, //
      @Cmd.Param(name = "cmp") int cmp, //
      @Cmd.Param(name = "cit") int cit, //
      @Cmd.Param(name = "fpr") String fpr//
  ) throws Exception {
    CompraItem ci = _getCompraItemExistente(emp, cmp, cit);
    if (ci.getFpr().equalsIgnoreCase(fpr)) {
      throw new ToInterfaceException("Código atual já é " + fpr);
    }
    FornecedorProduto fp = _getFornecedorProduto(emp, ci.getFrn(), fpr);
    DB.startTransaction();
    ci.setFpr(fpr);
    if (fp == null || fp.getPrd() == 0) {
      ci.setPrd(0).setQtd(0).setVrUnitarioReal(0);
      if (fp == null) {
        fp = new FornecedorProduto(emp, ci.getFrn(), fpr);
        fp.setDesc(ci.getDescFornecedor()).setUnid(ci.getUnidFrn());
        fp.insert();
      }
    } else {
      ci.setPrd(fp.getPrd()).setQtd(ci.getQtdFrn() * fp.getConversao());
      if (ci.getQtd() == 0) {
        ci.setVrUnitarioReal(0);
      } else {
        ci.setVrUnitarioReal(ci.getVrTotal() / ci.getQtd());
      }
    }
    ci.update();
    DB.commitTransactionIfStartedInThisMethod();
    return ci;
  }

  /**
   * Builds an XML file name from type, date, key, value with two decimals and, when present, the
   * supplier alias. In the test instance the name is prefixed with INSTANCIA_TESTE.
   */
  public static String getFilename(Arquivo a) {
    String instancia = "";
    if (Init.instancia == Init.INSTANCIA.TESTE) {
      instancia = "INSTANCIA_TESTE ";
    }
    String filename = instancia + a.getTipo() + " " + Datetime.toStr_YYYY_MM_DD(a.getDt()) + " " + a.getChave()//
        + " R$" + Str.doubleToStr2decimais(a.getValor());
    if (!a.getString("frn_alias").isEmpty()) {
      filename += " " + a.getString("frn_alias");
    }
    filename += ".xml";
    return filename;
  }

  /**
   * Cancellation file name with arq padded to five digits by Str.str0, then key, purchase id and
   * value, with the same test prefix.
   */
  public static String getCancelamentoFilename(Arquivo a) {
    String instancia = "";
    if (Init.instancia == Init.INSTANCIA.TESTE) {
      instancia = "INSTANCIA_TESTE ";
    }
    String filename = instancia + a.getTipo()//
        + "-" + Datetime.toStr_YYYY_MM_DD(a.getDt()) //
        + " arq-" + Str.str0(a.getArq(), 5) //
        + " nf-" + a.getChave() //
        + " cmp-" + a.getCmp()//
        + " R$" + Str.doubleToStr2decimais(a.getValor()) + ".xml";
    return filename;
  }

  public static class FILTRO {
    public static final String COM_VENDA_30 = "_v30";
    public static final String COM_VENDA_180 = "_v180";
    public static final String COM_VENDA_7 = "_v7";
    public static final String COM_COMPRA_30 = "_c30";
    public static final String COM_COMPRA_180 = "_c180";
    public static final String COM_COMPRA_7 = "_c7";
  }

  /**
   * Negative codes that getAvulsas reads from its frn parameter, kept apart from supplier ids,
   * which novaAvulsa requires to be positive; 0 there means no filter.
   */
  public static class BUSCA {

    public static final int ULTIMOS_7_DIAS = -7;
    public static final int ULTIMOS_30_DIAS = -30;
    public static final int ULTIMOS_180_DIAS = -180;
    public static final int SEM_RECEBIMENTO = -1;
  }

  /**
   * Names of extra fields set on returned records next to the table columns; each one starts with
   * an underscore.
   */
  public static class P {
    public static final String BUSCA = "_busca";
    public static final String ECONOMIZOU = "_economizou";
    public static final String FPR_SIM = "_fprsim";
    public static final String FPR_NAO = "_fprnao";
    public static final String PODIA_ECONOMIZAR = "_podia";
    public static final String MENOR_PRECO = "_menor";
    public static final String MAIOR_PRECO = "_maior";
    public static final String COMPRAS_PARCEIROS = "_comprasparceiro";
    public static final String INCLUI_COMPRADOS = "_comprados";
    public static final String LINK_PARCERIA = "_link";
  }
}
