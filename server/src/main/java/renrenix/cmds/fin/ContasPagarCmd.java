/*
 * Serves the accounts-payable screens: it lists purchase installments (CompraDuplicata) and
 * purchases that have no installment, and it links, unlinks, edits and deletes installments and
 * ledger entries (Lancamento). Both read actions call populaLancamentos, which stores candidate
 * entries as a transient list on the row; setPossivelLan then turns that list into a short "lan"
 * label. setContaAPagarLan resolves the supplier's liability account and creates or reuses the
 * entry and the installment inside a transaction. It leaves exactly one entry pointing at the
 * installment. LancamentoReservado hands out entry numbers from a gap below a placeholder entry it
 * inserts.
 */
package renrenix.cmds.fin;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.CompraCmd;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.RenreNixCmd;
import renrenix.cmds.LogCmd;
import renrenix.entities.CC;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.Config;
import renrenix.entities.Fornecedor;
import renrenix.entities.Lancamento;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.ToInterfaceException;

public class ContasPagarCmd extends RenreNixCmd {
  private final static Logger LOGGER = Constantes.LOGGER;    
  /**
   * Values recognised for the d0 request parameter: DEZ_DIAS selects a window from ten days before
   * to ten days after today, and any other non-empty value is read as a year-month to which "-01"
   * is appended.
   */
  public static class P {
    public final static String MES_CORRENTE = "";
    public final static String DEZ_DIAS = "10";
  }
  
  @Action 
  @Security(roles="financeiro")
  public static List<CompraDuplicata> getContasAPagar(        
      @Param(name="emp") int emp,
      @Param(name="d0",defaultValue="") String mes
  ) throws Exception {
    // A null period is treated like an empty one, so it falls to the current-month branch below.
    if(mes==null) {
      mes = "";
    }
    ArrayList<CompraDuplicata> result = new ArrayList<>();
    // The lock is keyed only by company, with zero purchase and installment numbers. The finally
    // block releases it even when a query throws.
    DBLock.lock(new CompraDuplicata(emp, 0, 0));
    
    try {
      Date d0, d1;
      // Chooses the period start: today minus ten days, the first day of the given year-month, or
      // the first day of the current month.
      if(P.DEZ_DIAS.equals(mes)) {
        d0 = Datetime.sumDays(new Date(), -10);
      } else if(!"".equals(mes)) {
        d0 = Datetime.toDate_YYYY_MM_DD(mes+"-01");
      } else {
        d0 = Datetime.getFirstDayOfMonth(new Date()); 
      }

      if(P.DEZ_DIAS.equals(mes)) {
        d1 = Datetime.sumDays(new Date(), 10);
      } else {
        // For month periods the end is the last day of the start's month, so a "YYYY-MM" value
        // covers that whole month.
        d1 = Datetime.getLastDayOfMonth(d0); 
      }

      String sql = ""
          + "SELECT c.*, f.Frn_Alias, cd.* "
          + "from CompraDuplicata cd "
          + "left join Compra c on cd.emp=c.emp and cd.cmp=c.cmp "
          + "left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
          + "where cd.emp=?";
      // When the period ends after today, the upper bound is dropped, so installments due or
      // invoiced later also appear. For a past period both bounds apply to the due date and to the
      // invoice date.
      if(d1.after(new Date())) {
        sql += ""
            + "   and ("
            + "   (cd.Dup_DtVencimento>= '" + Datetime.toStr_YYYY_MM_DD(d0) + "')"
            + "        or (c.Cmp_DtNF>='" + Datetime.toStr_YYYY_MM_DD(d0) + "')"
            + "       )"
            ;
      } else {
        sql += ""
            + "   and ("
            + "   (cd.Dup_DtVencimento between '" + Datetime.toStr_YYYY_MM_DD(d0) + "' and '" + Datetime.toStr_YYYY_MM_DD(d1) + "')"
            + "        or (c.Cmp_DtNF between '" + Datetime.toStr_YYYY_MM_DD(d0) + "' and '" + Datetime.toStr_YYYY_MM_DD(d1) + "')"
            + "       )"
            ;
      }
      // Rows are ordered by due date, falling back to the invoice date when the installment has
      // none.
      sql += ""
          + " order by ifnull(cd.Dup_DtVencimento, c.cmp_dtnf), c.cmp";
      List<CompraDuplicata> list  = new CompraDuplicata().retrieveListParameters(sql, emp);
      for(CompraDuplicata cd : list) {
        setPossivelLan(cd); 
      }
      result.addAll(list);
      list.clear();
      
      // The second query picks purchases invoiced in the period that have no installment row at
      // all. The left join leaves cd.dup null for them, and each one is still read as a
      // CompraDuplicata row.
      sql = ""
        + "SELECT c.*, f.Frn_Alias "
        + "from Compra c "
        + "left join CompraDuplicata cd on cd.emp=c.emp and cd.cmp=c.cmp "
        + "left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
        + "where c.emp=?"
        + "   and c.Cmp_DtNF between ? and ?"
        + "   and cd.dup is null"
        + " order by c.Cmp_DtNF, c.cmp";
      list  = new CompraDuplicata().retrieveListParameters(sql, emp, d0, d1);
      for(CompraDuplicata cd : list) {
        setPossivelLan(cd); 
      }
      result.addAll(list);
      list.clear();
      
      return result;
    } finally {
      DBLock.unlock(new CompraDuplicata(emp, 0, 0));
    }
  }
  
  /**
   * Builds the "lan" label. An exact link gives the bare entry number, prefixed with "*" when its
   * debit or credit account is 0. Any other candidate set gives "?" plus the first entry number,
   * and with three candidates a suffix " + 2...". Without candidates nothing is set.
   */
  public static void setPossivelLan(CompraDuplicata cd) throws SQLException {
    ContasPagarCmd.populaLancamentos(cd);
    List<Lancamento> list = (List<Lancamento>)cd.getTransient(Lancamento.class);
    if(list==null) {
      return;
    }
    // A match counts as exact only when there is a single entry and its purchase and installment
    // numbers equal the row's own, both being positive.
    if(list.size()==1 && cd.getCmp()>0 && list.get(0).getCmp()==cd.getCmp() &&
        cd.getDup()>0 && list.get(0).getDup()==cd.getDup()
    ) {
      Lancamento l = list.get(0);
      String s = ""+list.get(0).getLan();
      if(l.getCCDebito()==0 || l.getCCCredito()==0) {
        s = "*"+s;
      }
      cd.set("lan", s);
    } else {
      String s = "?"+list.get(0).getLan();
      if(list.size()>1) {
        s += " + "+(list.size()-1)+"..."; 
      }
      cd.set("lan", s);
    }
  }

  /**
   * Links a ledger entry to an installment. The entry is credited to the supplier's liability
   * account and debited to the account given by code. A missing installment or account is created
   * on the way.
   */
  @Action 
  @Security(roles="financeiro")
  public CompraDuplicata setContaAPagarLan(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup,
      @Param(name="lan") int lan,
      @Param(name="_cc_codigo_deb") String ccCodigoDeb,
      @Param(name="lan_desc") String desc,
      @Param(name="lan_valor") double v,
      @Param(name="lan_data") Date d
  ) throws Exception { 
    if(desc.isEmpty()) {
      throw new ToInterfaceException("Descrição inválida");
    }
    // Only the text before the first space is kept as the account code, so a code sent together
    // with its description still resolves.
    if(ccCodigoDeb.contains(" ")) {
      ccCodigoDeb = ccCodigoDeb.substring(0, ccCodigoDeb.indexOf(' '));
    }
    ccCodigoDeb = FinanceiroCmd.trataCCCodigo(ccCodigoDeb);
    if(ccCodigoDeb.isEmpty()) {
      throw new ToInterfaceException("CC inválido");
    }
    
    if(v<0) {
      throw new ToInterfaceException("Valor inválido");
    }
    
    // The configured liability root code must exist and be non-zero. From here the Config object
    // serves only as a holder for the resolved account code (string) and id (int), and the id is
    // reset to 0 to mean "not found yet".
    Config ccPassivo = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
    if(ccPassivo==null || ccPassivo.getValorInt()==0) {
      throw new ToInterfaceException("Faltando configuração de "+ Config.V.CC_PASSIVO_FORNECEDORES.desc());
    }
    ccPassivo.setValorInt(0);
    
    Compra c = new Compra().retrieveOne("select c.*,f.*,cc.* from Compra c "
            + "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn  "
            + " left join CC cc on f.emp=cc.emp and f.cc=cc.cc"
            + " where c.emp=? and c.cmp=?",
        emp, cmp);
    if(c==null) {
      throw new RuntimeException("Compra inexistente");
    }
    // If the supplier has no account, the code becomes root + "." + CNPJ, and a CNPJ longer than
    // 12 characters loses its last six (14 characters keep the first 8). When that account exists,
    // the supplier is updated to point at it; otherwise it is created further down.
    if(c.getInt("cc")==0) {
      String cnpj = c.getString("frn_cnpj");
      if(cnpj.isEmpty()) {
        throw new ToInterfaceException("Fornecedor sem CNPJ ou sem CC");
      }
      if(cnpj.length()>12) {
        cnpj = cnpj.substring(0, cnpj.length()-6);
      }
      CC cc = new CC().setEmp(emp).setCodigo(ccPassivo.getValorString()+"."+cnpj).retrieve();
      ccPassivo.setValorString(ccPassivo.getValorString()+"."+cnpj);
      if(cc!=null) {
        ccPassivo.setValorInt(cc.getCC());
        new Fornecedor().execUpdate("update Fornecedor set cc=? where emp=? and frn=?", cc.getCC(), emp, c.getFrn());;
      }
    } else {
      ccPassivo.setValorString(c.getString("cc_codigo"));
      ccPassivo.setValorInt(c.getInt("cc"));
    }
    // The transaction begins only after all validation reads, and it is committed at the end only
    // if it was started here.
    DB.startTransaction();
    Lancamento l;
    // A positive lan reuses an existing entry. Otherwise a new "Manual" entry is inserted with the
    // given value and date, and the value is not checked against the purchase.
    if(lan>0) {
      l = _getLancamentoExistente(emp, lan);
    } else {
      l = new Lancamento(emp).setValor(v).setData(d).setTipo("Manual");
      l.insert();
    }
    
    CompraDuplicata cd = null;
    if(dup>0) {
      String sql = ""
          + "SELECT cd.*, f.Frn_Alias, f.Frn_cnpj, c.* "
          + "from CompraDuplicata cd "
          + "left join Compra c on cd.emp=c.emp and cd.cmp=c.cmp "
          + "left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
          + "where cd.emp=? and cd.cmp=? and cd.dup=? "
          + "order by cd.Dup_DtVencimento, c.cmp";
      cd = new CompraDuplicata().retrieveOne(sql, emp, cmp, dup);
    }
    // Without an installment one is created. Its due date is the entry date when the entry value
    // equals the purchase total, else the invoice date, else the managerial date. Its face value
    // is the purchase total and its paid value is the entry value. The purchase's payment terms
    // are then recalculated.
    if(cd==null) {
      Date dtVenc;
      if(l.getValor()==c.getVrTotal()) {
        dtVenc = l.getData();
      } else if(c.getDtNF()!=null) {
        dtVenc = c.getDtNF();
      } else {
        dtVenc = c.getDtGerencial();
      }
      cd = 
          new CompraDuplicata(emp, cmp)
          .setDtVencimento(dtVenc)
          .setVrFace(c.getVrTotal())
          .setVrPago(l.getValor())
          .setDtVencimento(dtVenc)
          .setDtPago(l.getData());
      cd.insert();
      dup = cd.getDup();
      CompraCmd.atualizaPrazo(c);
    } else {
      cd.setVrPago(l.getValor());
      cd.setDtPago(l.getData());
      cd.update();
    }
    
    // The liability account is created only here, inside the transaction, with the supplier alias
    // as its description.
    if(ccPassivo.getValorInt()==0) {
      CC cc = new CC(emp).setCodigo(ccPassivo.getValorString()).setDesc(c.getString("frn_alias"));
      cc.insert();
      ccPassivo.setValorInt(cc.getCC());
    }
    // In effect the credit account is always set to the resolved liability account, since a zero
    // credit account also differs from a non-zero id.
    if(l.getCCCredito()==0 || l.getCCCredito()!=ccPassivo.getValorInt()) {
      l.setCCCredito(ccPassivo.getValorInt());
    }
    // The debit account is compared by code, case-insensitively, and looked up only when it
    // changes.
    if(!l.getCCDebCodigo().equalsIgnoreCase(ccCodigoDeb)) {
      CC cc = _getCCExistentePeloCodigo(emp, ccCodigoDeb);
      l.setCCDebito(cc.getCC());
    }
    l
      .setCmp(cmp)
      .setDup(dup)
      .setDesc(desc)
      .update();
    
    // Other entries still pointing at this installment lose their dup, so afterwards exactly this
    // entry is linked.
    String sql = "update Lancamento l set dup=null where l.emp=? and l.cmp=? and l.dup=? and l.lan!=?";
    new Lancamento().execUpdate(sql, cd.getEmp(), cd.getCmp(), cd.getDup(), l.getLan());
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(_getUsuarioLogado(), "Associar Lan", "Lan="+l.getLan(), l); 
    
    return cd;
  }
  
  /**
   * Loads one row for the edit screen. A positive dup reads that installment along with the
   * attached file key. Otherwise, or when that installment is not found, the purchase's first row
   * is read by purchase number alone.
   */
  @Action 
  @Security(roles="financeiro")
  public CompraDuplicata getContaAPagar(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup
  ) throws Exception {    
    CompraDuplicata result = null;
    
    if(dup>0) {
      String sql = ""
          + "SELECT cd.*, f.Frn_Alias, f.Frn_cnpj, c.*, a.arq_chave "
          + "from CompraDuplicata cd "
          + "left join Compra c on cd.emp=c.emp and cd.cmp=c.cmp "
          + "left join Arquivo a on a.emp=c.emp and a.arq=c.arq "
          + "left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
          + "where cd.emp=? and cd.cmp=? and cd.dup=? "
          + "order by cd.Dup_DtVencimento, c.cmp";
      result = new CompraDuplicata().retrieveOne(sql, emp, cmp, dup);
    }
    if(result==null) {
      String sql = ""
          + "SELECT cd.*, c.*, f.Frn_Alias, f.Frn_cnpj "
          + "from Compra c "
          + "left join CompraDuplicata cd on cd.emp=c.emp and cd.cmp=c.cmp "
          + "left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
          + "where c.emp=? "
          + "  and c.cmp=? "
          + "order by c.Cmp_DtNF, c.cmp";
      result = new CompraDuplicata().retrieveOne(sql, emp, cmp);
      if(result==null) {
        throw new ToInterfaceException("Compra inexistente");
      }
      // When no installment was requested but the purchase has one whose face value differs from
      // the purchase total, the screen's data is stale and the call is refused.
      if(dup==0 && result.getDup()>0 &&
          result.getVrFace() != result.getDouble("cmp_vrtotal")) {
        throw new ToInterfaceException("Dados desatualizados");        
      }
    }
    
    populaLancamentos(result); 
    return result;
  }
  
  /**
   * Attaches candidate entries, trying each step only while none has been found. First come
   * entries linked by purchase and installment, closest in value to the face value. Then
   * unlinked-looking entries (no grp, prd or fpg) of exactly the row's value: on the reference
   * date, then within ±15 days, then within ±1 day of the invoice date. Each search lists closest
   * purchase numbers first.
   */
  private static void populaLancamentos(CompraDuplicata cd) throws SQLException {
    if(cd.getDup()>0) {    
      String sql = Lancamento.SQL.COM_CC_CODIGO
              + " where l.emp=? and l.cmp=? and l.dup=?"
              + " order by abs(l.lan_valor-"+cd.getVrFace()+")";
      RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
          sql, cd.getEmp(), cd.getCmp(), cd.getDup());
      if(list.size()>0) {
        cd.setTransient(Lancamento.class, list);
      }
    }
    if(cd.getTransient(Lancamento.class)==null) {
      // Vamos ver se existe lançamento compatível por data/valor
      String sql = Lancamento.SQL.COM_CC_CODIGO
          + " where l.emp=?"
          + " and l.lan_data=?"
          + " and l.lan_valor=?"
          + " and l.grp is null and l.prd is null and l.fpg is null"
          + " order by abs(l.cmp-"+cd.getCmp()+")"; 
      // The reference date is the due date, else the invoice date, else the managerial date. It
      // may stay null for a purchase with none of these.
      Date d = cd.getDtVencimento();
      if(d==null) {
        d = cd.getDate("cmp_dtnf");
        if(d==null) {
          d = cd.getDate("cmp_dtgerencial");
        }
      }
      // The value to match is the paid value, else the face value, else the purchase total, so a
      // zero at each level falls through.
      double v = cd.asDouble("dup_vrpago");
      if(v==0) {
        v = cd.asDouble("dup_vrface");
        if(v==0) {
          v = cd.asDouble("cmp_vrtotal");
        }
      }
      RecordList<Lancamento> list = new Lancamento().retrieveListParameters(
          sql, cd.getEmp(), d, v);
      if(list.size()>0) {
        cd.setTransient(Lancamento.class, list);
      } else {
        sql = Lancamento.SQL.COM_CC_CODIGO
            + " where l.emp=?"
            + " and l.lan_data between ? and ?"
            + " and l.lan_valor=?"
            + " and l.grp is null and l.prd is null and l.fpg is null"
            + " order by abs(l.cmp-"+cd.getCmp()+")"; 
        list = new Lancamento().retrieveListParameters(
            sql, cd.getEmp(), Datetime.sumDays(d,-15), Datetime.sumDays(d,15), v);
        if(list.size()>0) {
          cd.setTransient(Lancamento.class, list);
        } else if(cd.getDtVencimento()!=null) {
          Date d1 = cd.getDate("cmp_dtnf");
          if(d1==null) {
            d1 = cd.getDate("cmp_dtgerencial");
          }
          if(d1!=null) {
            sql = 
              Lancamento.SQL.COM_CC_CODIGO
              + " where l.emp=?"
              + " and (l.lan_data between ? and ?)"
              + " and l.lan_valor=?"
              + " and l.grp is null and l.prd is null and l.fpg is null"
              + " order by abs(l.cmp-"+cd.getCmp()+")";
            list = new Lancamento().retrieveListParameters(
              sql, cd.getEmp(), Datetime.sumDays(d1,-1), Datetime.sumDays(d1,1), v);
            if(list.size()>0) {
              cd.setTransient(Lancamento.class, list);
            }
          }
        }
      }
    }
  }
  
  @Action 
  @Security(roles="financeiro")
  public Lancamento delContaAPagarLan(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup,
      @Param(name="lan") int lan
  ) throws Exception {
    // Deletion requires the entry to be linked to exactly this purchase and installment and to
    // pass the finance lock check.
    Lancamento l = _getLancamentoExistente(emp, lan);
    if(l.getDup()!=dup || l.getCmp()!=cmp) {
      throw new ToInterfaceException("Lançamento não associado a duplicata");
    }
    FinanceiroCmd.verificaTrava(l);
    l.delete();
    LogCmd.log(_getUsuarioLogado(), "exclui", null, l);
    return l;
  }
  
  @Action 
  @Security(roles="financeiro")
  public CompraDuplicata delContaAPagarDup(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup
  ) throws Exception {
    // An installment with any linked entry cannot be deleted, because that entry would keep
    // pointing at a missing installment.
    Lancamento l = new Lancamento().retrieveOne("select * from Lancamento where emp=? and cmp=? and dup=?", emp, cmp, dup);
    if(l!=null) {
      throw new ToInterfaceException("Duplicata com lançamento associado não pode ser excluida");
    }
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    cd.delete();
    LogCmd.log(_getUsuarioLogado(), "exclui", null, cd);
    return cd;
  }
  
  @Action 
  @Security(roles="financeiro")
  public CompraDuplicata saveContaAPagarDup(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup,
      @Param(name="dup_codigo") String codigo,
      @Param(name="dup_vrface") double vrFace,
      @Param(name="dup_vrpago") double vrPago,
      @Param(name="dup_dtvencimento") Date dtVencimento,
      @Param(name="dup_dtpago") Date dtPago
  ) throws Exception {
    // Face value must be positive. A paid value of zero or less clears it to null, while a
    // positive one must equal the linked entry's value when such an entry exists.
    if(vrFace<=0) {
      throw new ToInterfaceException("Valor de face invalido ["+vrFace+"]");
    }
    Lancamento l = new Lancamento().retrieveOne("select * from Lancamento where emp=? and cmp=? and dup=?", emp, cmp, dup);
    CompraDuplicata cd = _getCompraDuplicataExistente(emp, cmp, dup);
    cd.setCodigo(codigo)
      .setDtVencimento(dtVencimento)
      .setDtPago(dtPago)
      .setVrFace(vrFace);
    if(vrPago<=0) {
      cd.set("dup_vrpago", null);
    } else {
      if(l!=null && l.getValor()!=vrPago) {
        throw new ToInterfaceException("Valor pago diferente do valor do lançamento ["+l.getValor()+"]");
      }
      cd.setVrPago(vrPago);
    }
    cd.update();
    LogCmd.log(_getUsuarioLogado(), "altera", null, cd);
    return cd;
  }
  
  @Action 
  @Security(roles="financeiro")
  public Lancamento desassociaContaAPagarLan(
      @Param(name="emp") int emp,
      @Param(name="cmp") int cmp,
      @Param(name="dup") int dup,
      @Param(name="lan") int lan
  ) throws Exception {    
    // Unlinking checks the same association as deletion, logs, and then sets the entry's purchase
    // and installment to 0 without deleting it.
    Lancamento l = _getLancamentoExistente(emp, lan);
    if(l.getDup()!=dup || l.getCmp()!=cmp) {
      throw new ToInterfaceException("Lançamento não associado a duplicata");
    }
    LogCmd.log(_getUsuarioLogado(), "Desassociar", null, l);
    l.setCmp(0).setDup(0).update();
    return l;
  }
  
    
  /**
   * Provides a run of consecutive entry numbers. It inserts a placeholder entry and checks that
   * the gap below it, down to the previous highest number, holds more than n numbers. next() hands
   * them out from previous + 1 upward, and delete() removes the placeholder.
   */
  public static class LancamentoReservado {
    int lanProximo = 0;
    int lanReservado = 0;
    private int emp;
    
    public LancamentoReservado(int emp, int n) throws SQLException  {
      this.emp = emp;
      // With n of 0 nothing is reserved, both fields stay 0, and next() just counts up from 0.
      if(n==0) {
        return;  // Não usará lançamentos
      }
          
      int count = 0;
      while(++count<=10) {
        // Reserva o proximo lançamento
        Lancamento reservado = new Lancamento(emp);
        reservado.insert(n+5);
        // Procura o lançamento anterior + 1
        Lancamento proximo = new Lancamento().retrieveOne("select max(lan) as lan from Lancamento where emp=? and lan<?", emp, reservado.getLan());
        // Example: placeholder 120, highest number below it 100, n 5. The gap 20 exceeds 5, so
        // numbers start at 101. When the gap is too small, the placeholder is deleted and the
        // attempt repeats, up to 10 times in total, before the exception.
        if((reservado.getLan() - proximo.getLan()) > n) { // Tem vaga!
          lanProximo = proximo.getLan()+1;
          lanReservado = reservado.getLan();
          return;
        }
        // não existe tanto vaga, reservar outro...
        reservado.delete();
      }
      
      throw new RuntimeException("Não conseguiu alocar recursos para lançamentos");
    }
    
    public int next() {
      return lanProximo++;
    }
    
    public void delete() throws SQLException {
      new Lancamento(emp, lanReservado).delete();
    }
  }
  
}
