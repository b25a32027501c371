/*
 * Request handlers and static helpers that drive a sale from opening to closing within the open
 * turno. Sales can be opened by table, by name, by sequential number, as delivery or from a scale.
 * Items go into a basket with status 'B' and are later confirmed into production, and handlers
 * also cancel, merge, split and close sales. Many writes end in updateVendaTotalizadores, which
 * recomputes item and payment sums in one SQL update under a DBLock and then calls
 * calculaRepiqueEtcTransientEAtualizaFalta to derive repique, couvert, manobrista and the
 * outstanding vd_vrfalta. Writes sit between DB.startTransaction and
 * commitTransactionIfStartedInThisMethod, and most LogCmd entries are written after the commit.
 * getTudo feeds the polling client and, given a Log id, returns only rows logged after it.
 */
package renrenix.cmds.vd;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.RenreNixCmd;
import renrenix.cmds.EstoqueCmd;
import renrenix.cmds.GerenciaCmd;
import renrenix.cmds.GoogleCmd;
import renrenix.cmds.GradeHorario;
import renrenix.cmds.LocalAgentCmd;
import renrenix.cmds.LogCmd;
import renrenix.cmds.PrintCmd;
import renrenix.cmds.ProducaoCmd;
import renrenix.cmds.ProdutoCmd;
import renrenix.cmds.SmsCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Impressora;
import renrenix.entities.Integracao;
import renrenix.entities.Local;
import renrenix.entities.Log;
import renrenix.entities.Mesa;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Sessao;
import renrenix.entities.Sms;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import guru.GuruDB;
import guru.Init;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.CsvStringBuffer;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.util.Util;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.LogIt;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.ToInterfaceException;

public class VendasCmd extends RenreNixCmd {

  /**
   * Tag that arredondaFalta stores in the sale's discount reason. It is tested with contains
   * before being appended, so repeated roundings add it once, joined to any earlier reason with
   * "|".
   */
  private static final String MOTIVO_ARREDONDAMENTO = "arredondamento";
  private static final Logger LOGGER = Constantes.LOGGER;
  
  /**
   * Builds the polling payload: tables, open and closed sales of the current turno, configuration,
   * printers and unmatched card integrations. With log > 0 only tables and sales that have a Log
   * row newer than that id are returned. If none changed, the result only flags SEM_MUDANCAS
   * instead of reloading configuration. The call fails when the company has no current turno (trn
   * 0).
   */
  @Action
  @Security(roles = "vendas")
  public Jsonnable getTudo(
      @Param(name = "emp") int emp,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "log") long log
  ) throws Exception {
    Json<Json> result = new Json();
    // The highest Log id is read before any query runs. The client sends it back as the next log,
    // so a change logged while these queries run has a larger id and is picked up by the next poll
    // instead of being lost.
    result.set("log"   , getUltimoLog());
    result.set("usr"   , _getUsuario());
    Empresa e = _getEmpresa();
    result.set("emp", e);
    if (e.getTrn() == 0)
      throw new ToInterfaceException("Turno encerrado");
    // Stops the call when the user may not work in this turno, before any sale data is gathered.
    _validaUsuarioTurno(emp, e.getTrn(), usr);
    
    Turno t = _getTurnoAberto(emp);
    // The stored couvert text is replaced by a parsed Turno.Couvert, so the client gets the
    // turno's couvert structure rather than the raw column.
    t.set("trn_couvert", new Turno.Couvert(t.getString("trn_couvert")));
    result.setTransient(t);
    
    boolean comMudancas = false;
    
    // Active tables only. In incremental mode the EXISTS clause narrows this to tables touched by
    // a Log entry after the given id.
    String s = "select m.* from Mesa m where m.emp="+emp+" and ifnull(m.mes_inativa,'N')<>'S'";
    if (log > 0)
      s += " and exists(select * from Log l where m.emp=l.emp and m.mes=l.mes and l.log>"+log+")";
    else
      s += "  and ifnull(mes_inativa,'N')<>'S'";
    s += " order by m.Mes_Desc";
    List<Mesa> list = ((Mesa) new Mesa().setLogSQL(false)).retrieveList(s);
    result.set(P.MESAS, list);
    if (list.size() > 0)
      comMudancas = true;
    
    // Open sales of the company's current turno (joined through Empresa.trn), with their table and
    // client columns flattened into each Venda row.
    s 
    = "select m.Mes, m.Mes_Desc, m.Mes_Interna, m.Mes_Inativa, m.Mes_Aberta "
    + "  , v.* " 
    + "  , c.* " 
    + "from "
    + "  Empresa e "
    + "  join Venda v on v.emp=e.emp and v.trn=e.trn "
    + "  left join Mesa m on v.emp=m.emp and v.mes=m.mes "
    + "  left join Cliente c on v.emp=c.emp and v.cli=c.cli "
    + "where e.Emp="+emp;
    
       // Incremental polls take any sale of the turno, open or closed, that has a newer Log row. A
       // full load takes only sales without a closing time.
       if (log > 0) s += " and exists(select * from Log l where v.emp=l.emp and v.vd=l.vd and l.log>"+log+")";
      else          s += " and v.Vd_HrFechamento is null ";
    s += " order by ifnull(m.Mes_Interna,'N'), ifnull(m.Mes,9999), v.Vd, v.Vd_MesaDesc";
    List<Venda> list1 = ((Venda) new Venda().setLogSQL(false)).retrieveList(s);
    
    // The SQL order compares table numbers as text or numbers depending on the column.
    // comparadorDeMesa re-sorts so numeric descriptions order by value and regular sales come
    // before balcão, delivery and internal ones.
    Collections.sort(list1, comparadorDeMesa);
    result.set(P.VENDAS, list1);
    if (list1.size() > 0) {
      comMudancas = true;
      LOGGER.debug("***** Mesas abertas:"+list1.size()+" emp="+emp);
    }
    // Runs on the open sales only, before closed ones are appended, so only open sales can receive
    // the P.QUEBRA group-separator flag.
    acertaSeparador(list1);
    
    // Closed sales of the current turno, newest closing first. The fiscal note columns are joined
    // so the client can show whether each note was issued, rejected or is in contingency.
    s 
    = "select v.*  "
    + ", n.NF_NNF, n.nf_autorizada, n.nf_rejeitada, n.nf_tpemis, n.nf_epecprotocolo, n.nf_contingencia " 
    + "  , c.* " 
    + "from "
    + "  Empresa e "
    + "  join Venda v on v.emp=e.emp and v.trn=e.trn "
    + "  left join NF n on v.emp=n.emp and v.vd=n.vd "
    + "  left join Cliente c on v.emp=c.emp and v.cli=c.cli "
    + "where e.Emp="+emp + " and v.Vd_HrFechamento is not null ";

    if (log > 0) s += " and exists(select * from Log l where v.emp=l.emp and v.vd=l.vd and l.log>"+log+")";

    s += " order by v.Vd_HrFechamento desc ";
    // Appended to the same list already stored under P.VENDAS, so the client receives open sales
    // first and then closed ones in a single array.
    list1.addAll( ((Venda) new Venda().setLogSQL(false)).retrieveList(s) );
    if (list1.size() > 0)
      comMudancas = true;

    // SEM_MUDANCAS is set only for incremental polls with no changed table or sale. Every other
    // call also carries the scale host, the waiter-selection setting and the NFC printers.
    if (log > 0 && !comMudancas)
      result.set(P.SEM_MUDANCAS, true);
    else {
      setConfigV(result, emp, Config.V.LOCAL_BALANCA_CLIENTE_HOST, null);
      Config c = ConfigCmd.getConfig(emp, Config.V.NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO);
      if (c != null) {
        result.set(Config.V.NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO.toString(), c.getValorString());
        // When launches must name a waiter, the payload also lists the company's active users
        // allowed to launch products (eus_lancaproduto='S'), ordered by name, for the client's
        // picker.
        if (c.getValorBoolean()) {
          Class<Usuario> c1 = Usuario.class;
          String sql 
          = "select u.usr, u.usr_nome " 
          + " from EmpresaUsuario eu "
          + " join Usuario u on u.usr=eu.usr " 
          + "where eu.emp=? "
          + "and ifnull(eu.eus_inativo,'N')<>'S' and eu.eus_lancaproduto='S' "
          + "order by u.usr_nome";
          RecordList<Usuario> uu = ((Usuario) new Usuario().setLogSQL(false)).retrieveListParameters(sql, emp);
          result.setTransient(c1, uu);
        }
      }
      result.setTransient(Impressora.class, PrintCmd.getImpressorasNFC(emp));
    }
    
    // Card integrations from the start of the turno's management date until now that were
    // processed, have a positive value and are not yet tied to a sale. Only the single itg_tipo
    // listed is considered.
    Date d = t.getDtGerencial();
    RecordList<Integracao> list2
    = new Integracao().retrieveListParameters(
        "select i.itg, i.itg_hrinclusao, i.itg_valor, i.itg_dados, i.itg_id " +
        "from Integracao i where Emp=? " +
        "  and itg_hrinclusao between ? and ? " +
        "  and vd is null " +
        "  and itg_processado='S' " +
        "  and itg_valor>0 " +
        "  and itg_tipo in ('Cielo-Transaction')" + 
        "order by itg_hrinclusao"
        , emp, d, new Date());
    // list3 keeps the same metadata as list2 so it serializes with the same columns, but holds
    // only the first row for each id and value pair.
    RecordList<Integracao> list3 = new RecordList<>();
    list3.setMeta(list2.getMeta());
    String ids = "";
    for (Integracao i: list2) {
      String x = i.getId()+" "+i.getValor();
      // Deduplication key is "|id value|" appended to one string. For example, two rows with id A
      // and value 25.0 both give "|A 25.0|", so the second has itg set to 0 and is left out of
      // list3.
      if (ids.contains("|"+x+"|"))
        i.setItg(0);
      else {
        list3.add(i);
        ids+="|"+x+"|";
        
        // For each kept integration, candidate sales of the turno that may match its value are
        // attached as a transient list.
        Class<Venda> c = Venda.class;
        String sql
        = "select v.vd,v.vd_mesadesc, v.vd_hrfechamento, vp.pag, fp.fpg_desc "
        + "from Venda v "
        + " join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd "
        + " join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg "
        + "where v.emp=? and v.trn=? "
        + "  and vp.pag_valor=?\n"
        + " union \n"
        + " select v.vd,v.vd_mesadesc, v.vd_hrfechamento, null, null "
        + " from Venda v where v.emp=? and v.trn=? "
        + "  and ("
        + "   v.vd_vrfalta=? "
        + "       or v.vd_vrpagamentos=? "
        + "       or ifnull(v.vd_vrpagamentos,0)+v.vd_vrfalta=? "
        + "       or round(v.vd_vrfalta/if(ifnull(v.vd_pessoas,0)=0,1,v.vd_pessoas),2)=? "
        + "       or round( (ifnull(v.vd_vrpagamentos,0)+v.vd_vrfalta)/if(ifnull(v.vd_pessoas,0)=0,1,v.vd_pessoas),2 )=? "
        + "      )"
        + "  and not exists(select * from VendaPagamento vp where vp.emp=v.emp and vp.vd=v.vd and vp.pag_valor=?)"
        ;
        // The first branch finds sales with a payment of exactly this value. The second finds
        // sales without such a payment whose falta, payments, falta plus payments, or either
        // figure split per person equals it, with 0 or null pessoas treated as 1. Example: falta
        // 90.00 with 3 pessoas gives round(90/3,2)=30.00 and matches a 30.00 transaction. The
        // parameters follow placeholder order: emp, trn and value for the first half; emp, trn and
        // the value six times for the second.
        List<Venda> ll
        = new Venda().retrieveListParameters(sql
            , emp, t.getTrn(), i.getValor()
            , emp, t.getTrn(), i.getValor(), i.getValor(), i.getValor(), i.getValor(), i.getValor(), i.getValor());
        i.setTransient(c, ll);
      }
    }
    result.setTransient(Integracao.class, list3);
    
    return result;
  }

  /**
   * Copies a configuration value into the result under the enum's name. When the company has no
   * such config, def is written instead, and a null def leaves the key absent.
   */
  private void setConfigV(Json<Json> result, int emp, Config.V v, String def) throws SQLException {
    Config c = ConfigCmd.getConfig(emp, v);
    if (c == null) {
      if (def != null)
        result.set(v.toString(), def);
    } else
      result.set(v.toString(), c.getValorString());
  }

  /**
   * Marks where the client should draw group separators in the ordered list of open sales, setting
   * P.QUEBRA on the first sale of each group. Sales are grouped by the first one or two lowercase
   * letters of their description, while balcão, delivery and internal sales use the single keys
   * "{", "|" and "}". Only prefixes used often enough become groups, so small lists get no
   * separators.
   */
  private void acertaSeparador(List<Venda> list) {
    Hashtable<String, Integer> qtds = new Hashtable<>();
    for (Venda v: list) {
      // Two spaces are appended so descriptions shorter than two characters still allow
      // substring(0, 2).
      String desc = v.getDesc()+"  ";
      String t0   = "";
      
      if      (v.isBalcao())    t0 = "{";
      else if (v.isDelivery())  t0 = "|";
      else if (v.isInterna())   t0 = "}";
      else                      t0 = desc.substring(0, 1).toLowerCase(); 
      
      String t1   = "";
      if      (v.isBalcao())    t1 = "{ ";
      else if (v.isDelivery())  t1 = "| ";
      else if (v.isInterna())   t1 = "} ";
      else                      t1 = desc.substring(0, 2).toLowerCase();
      
      // Every sale counts toward its one-character key.
      Integer q0 = qtds.get(t0);
      if (q0 == null) q0 = 0;
      qtds.put(t0, q0+1);
      
      // Two-character keys are counted only for regular descriptions. Special keys and one-letter
      // descriptions end in a space, so they never form a two-letter group.
      if (!t1.endsWith(" ")) {
        Integer q1 = qtds.get(t1);
        if (q1 == null) q1 = 0;
        qtds.put(t1, q1+1);
      }
    }
    
    // Keys are chosen by negating their count, which also stops them being chosen again. Special
    // keys are chosen whenever present. Other keys must exceed a threshold that starts at 10 and
    // drops by 3 after each pass (10, 7, 4). The loop ends once 10 keys have been chosen, a limit
    // checked only between passes, or when the threshold falls below 4. Example: 12 descriptions
    // starting with "m" mark "m" on the first pass, and 8 starting with "me" mark "me" on the
    // second.
    int quebras = 0;
    int numeroParaQuebra = 10;
    Set<Map.Entry<String, Integer>> entries = qtds.entrySet();
    while (quebras < 10) {
      // Only values of existing keys are replaced while the entry set is iterated. No key is added
      // or removed, so the iteration stays valid.
      for (Map.Entry<String, Integer> e: entries)
        if (e.getKey().equals("{") || e.getKey().equals("|") || e.getKey().equals("}")) {
          if (e.getValue() > 0) {
            qtds.put(e.getKey(), -e.getValue());
            quebras++;
          }
        } else {
          if (e.getValue() > numeroParaQuebra) {
            qtds.put(e.getKey(), -e.getValue());
            quebras++;
          }
        }
      numeroParaQuebra -=3;
      if (numeroParaQuebra < 4)
        break;
    }
    
    // t1 holds the previous sale's normalized description. Its first value, a space, sorts before
    // letters and digits, so the first member of a chosen group always opens a separator. q is the
    // prefix of the group currently being walked; while q is empty every description starts with
    // it and no separator is set.
    String t1 = " ";
    String q = "";
    for (Venda v: list) {
      boolean b0 = false;
      boolean b1 = false;
      String t0   = "";
      String s = "} ";
      
      String desc = v.getDesc()+"  ";
      if      (v.isBalcao())    t0 = "{";
      else if (v.isDelivery())  t0 = "|";
      else if (v.isInterna())   t0 = "}";
      else                      t0 = desc.substring(0, 1).toLowerCase(); 
      
      if      (v.isBalcao())    s = "{ ";
      else if (v.isDelivery())  s = "| ";
      else if (v.isInterna())   s = "} ";
      else                      s = desc.substring(0, 2).toLowerCase();
      if (s.equals("03"))
        System.out.print("");
      Integer q2 = qtds.get(s);
      Integer q1 = qtds.get(t0);
      // b0 means the sale's two-letter key was chosen and b1 means its one-letter key was chosen.
      b0 = q2 != null && q2.intValue() < 0;
      b1 = q1 != null && q1.intValue() < 0;
      
      // Special sales are normalized to their one-character key so the comparisons below see the
      // same text used as their key.
      desc = v.isBalcao() ? "{" : (v.isDelivery() ? "|" : (v.isInterna() ? "}" : desc.toLowerCase()));
      
      // A chosen two-letter group opens when the previous description sorts before the key.
      // Example: after "ma 1" the first "me 2" breaks because "ma 1" < "me", while the next "me 5"
      // does not because "me 2" > "me".
      if (b0 && t1.compareToIgnoreCase(s) < 0) {
        v.set(P.QUEBRA, true);
        q = s;
      } else if (b1 && t1.compareToIgnoreCase(t0) < 0) {
        v.set(P.QUEBRA, true);
        q = t0;
      } else if (!desc.startsWith(q)) {
        v.set(P.QUEBRA, true);
        q = "";
        if      (b0) q = s;
        else if (b1) q = t0;
      }
      t1 = desc;
    }
  }

  /**
   * Orders sales as regular first, then balcão, then delivery, then internal; each kind is tested
   * in that priority. Within the same kind, when both descriptions start with a digit and carry
   * different non-zero numbers, they order by number. Example: "2" before "10", and "2 ana" before
   * "10 bia". All other pairs compare the lowercased descriptions as text, so "Mesa 10" sorts
   * before "Mesa 9".
   */
  public static Comparator<Venda> comparadorDeMesa 
  = new Comparator<Venda>() {
    @Override
    public int compare(Venda v1, Venda v2) {
      if ( v1.isInterna() && !v2.isInterna())
        return 1;
      if ( v2.isInterna() && !v1.isInterna())
        return -1;
      
      if ( v1.isDelivery() && !v2.isDelivery() )
        return 1;
      if ( v2.isDelivery() && !v1.isDelivery() )
        return -1;
      
      if ( v1.isBalcao() && !v2.isBalcao() )
        return 1;
      if ( v2.isBalcao() && !v1.isBalcao() )
        return -1;
      
      int n1 = Str.strToInt(Str.onlyDigits(v1.getDesc()));
      int n2 = Str.strToInt(Str.onlyDigits(v2.getDesc()));
      if ((n1*n2) == 0 || n1 == n2 || "0123456789".indexOf(v1.getDesc().charAt(0)) == -1 || "0123456789".indexOf(v2.getDesc().charAt(0)) == -1)
        return v1.getDesc().toLowerCase().compareTo(v2.getDesc().toLowerCase());
      return n1 - n2;
    }
  };

  /**
   * Items of the same product in the sale whose status is 'B' (basket) or one of the statuses
   * getFila reports as waiting ('C'), making ('F') or ready ('G').
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> getItensMesmoProduto(
      @Param(name = "emp") int emp,
      @Param(name = "vd" ) int vd,
      @Param(name = "prd") int prd
  ) throws SQLException {
    String sql
    = "select * " 
    + " from VendaItem " 
    + " where emp=? and vd=? and prd=? "
    + "   and itm_status in ('B','C','F','G')";
    
    return new VendaItem().retrieveListParameters(sql, emp, vd, prd);
  }
  
  /**
   * Audit trail of one sale: every Log row for it with the user, turno, item, product, group,
   * table, place, payment method and cost center labels joined in. AnoMes and dia are the first 7
   * and 10 characters of log_hora, for grouping by month and by day.
   */
  @Action
  @Security(roles = "gerencia.turno")
  public List<Log> getAudit(
      @Param(name = "emp") int emp,
      @Param(name = "vd" ) int vd
  ) throws SQLException {
    
    Venda v = _getVenda(emp, vd);
    String sql
    = "select l.*, left(log_hora,7) as AnoMes, left(log_hora,10) as dia"
    + ",u.usr_nome"
    + ",t.trn_dtgerencial"
    + ",v.vd_mesadesc"
    + ",vi.*"
    + ",p.prd_desc"
    + ",g.grp_desc"
    + ",m.Mes_Desc"
    + ",lc.Loc_Desc"
    + ",fg.Fpg_Desc"
    + ",cc.CC_Codigo"
    + ",ifnull(l.pag,ifnull(l.itm,l.vd)) as _objeto"
    + ",if(vi.itm_desc is not null,concat(vi.itm_desc, ' q=',vi.itm_qtd), ifnull(fg.fpg_desc,v.vd_mesadesc)) as _objeto2"
    + " from Log l"
    + "  left join Usuario u on u.usr=l.usr_log"
    + "  left join Turno t on t.emp=l.emp and t.trn=l.trn"
    + "  left join Venda v on v.emp=l.emp and v.vd=l.vd"
    + "  left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm"
    + "  left join VendaPagamento vp on vp.emp=l.emp and vp.vd=l.vd and vp.pag=l.pag"
    + "  left join Produto p on p.emp=l.emp and p.prd=l.prd"
    + "  left join GrupoProduto g on g.emp=l.emp and g.grp=l.grp"
    + "  left join Mesa m on m.emp=l.emp and m.mes=l.mes"
    + "  left join Local lc on lc.emp=l.emp and lc.loc=l.loc"
    + "  left join Papel pp on pp.emp=l.emp and pp.pap=l.pap"
    + "  left join FormaPagamento fg on fg.emp=l.emp and fg.fpg=l.fpg"
    + "  left join CC cc on cc.emp=l.emp and cc.cc=l.cc"
    + " where l.emp=?"
    + " and l.vd=?"
    + " order by l.log";
    
    RecordList<Log> ll
    = new Log().retrieveListParameters(sql, emp, vd);
    
    // The viewing itself is logged, after the list was read, so the returned trail does not
    // include this entry.
    LogCmd.log(_getUsuarioLogado(), "audit", null, v, new Turno(v));
    return ll;
  }
  
  
  /**
   * Production queue for the current turno. It holds items of non-internal sales whose status is
   * outside 'B', 'Y', 'Z' and 'X', with derived timers and the names of who launched, produced and
   * delivered each item, plus the list of places that have such items, for filtering.
   */
  @Action
  @Security(roles = "vendas")
  public Jsonnable getFila(
      @Param(name = "emp") int emp,
      @Param(name = "usr", autofill = true) int usr
  ) throws SQLException {

    Turno t = _getTurnoAberto(emp);
    _validaUsuarioTurno(emp, t.getTrn(), usr);

    // When production waits for full payment, only items of sales with vd_vrfalta exactly 0 are
    // shown.
    boolean producaoDepoisDePago = ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO);
    Json<Json> result = new Json<>();
    // Elapsed seconds are measured against the server Date bound as the first parameter, not the
    // database clock. _tempoLancamentoAEntrega runs from launch to delivery, or to production end
    // when there is no delivery yet, and is null when neither exists.
    String sql =
            "select i.*"
                    + "   , v.vd_mesadesc, v.vd_hrfechamento"
                    + "   ,l.loc_desc"
                    + "   ,if(itm_hrlancamento is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, ?)) as _tempoDesdeLancamento "
                    + "   ,if(itm_hrentrega is null,if(itm_hrproducaofim is null,null, TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrproducaofim)), TIMESTAMPDIFF(SECOND, itm_hrlancamento, itm_hrentrega)) as _tempoLancamentoAEntrega "
                    + "   ,if(itm_status='K',true,false) as _entregue"
                    + "   ,if(itm_status='G',true,false) as _pronto"
                    + "   ,if(itm_status='F',true,false) as _fazendo"
                    + "   ,if(itm_status='C',true,false) as _espera"
                    + "   ,if(itm_status='P',true,false) as _pausa"
                    + "   ,uL.usr_nome as usr_nome_lancou "
                    + "   ,uP.usr_nome as usr_nome_produziu "
                    + "   ,uE.usr_nome as usr_nome_entregou "
                    + "from Empresa e "
                    + "   join Venda v on v.emp=e.emp and v.trn=e.trn "
                    + "   join VendaItem i on v.emp=i.emp and v.vd=i.vd"
                    + "   left join Produto p on p.emp=i.emp and p.prd=i.prd"
                    + "    left join Local l on p.emp=l.emp and p.loc=l.loc"
                    + "    left join Usuario uL on uL.usr=i.usr_lancou"
                    + "    left join Usuario uP on uP.usr=i.usr_produziu"
                    + "    left join Usuario uE on uE.usr=i.usr_entregou"
                    + " where e.Emp=" + emp + " and i.Itm_Status not in ('B','Y','Z','X')\n"
                    + "   and (ifnull(v.vd_interna,'N')<>'S')\n"
            ;
    if (producaoDepoisDePago)
      sql += " and (v.vd_vrfalta=0)\n";

      sql += " order by "
              + " _pronto desc, _fazendo desc, _espera desc,_pausa desc, itm_hrentrega desc, itm_hrlancamento";
      List<VendaItem> list
            = new VendaItem().retrieveListParameters(sql, new Date());
      // The SQL order is replaced by this in-memory sort, so the order the client sees is the one
      // set by ProducaoCmd's comparator.
      Collections.sort(list, ProducaoCmd.comparadorPrioridadeMesaMaisAntigoDepois);
      result.set(P.FILA, list);
      // Places are taken from the item's own loc column, while the queue query labels each item
      // with the place of its product.
      String sql1
              = "select distinct l.loc,l.loc_desc from "
              + " Empresa e "
              + "   join Venda v on v.emp=e.emp and v.trn=e.trn "
              + "   join VendaItem i on v.emp=i.emp and v.vd=i.vd"
              + "   left join Local l on i.emp=l.emp and i.loc=l.loc"
              + " where e.Emp=" + emp + " and i.Itm_Status not in ('B','Y','Z','X')\n"
              + "  and (ifnull(v.vd_interna,'N')<>'S')  and l.loc is not null\n"
              + " order by l.loc_desc";
      List<Local> list1
              = new Local().retrieveList(sql1);
      result.set("loc", list1);

    return result;
  }

  /**
   * Highest Log id across the whole Log table, with no company filter. getTudo uses it as the
   * watermark the client returns. Returns 0 when the query yields no row.
   */
  private int getUltimoLog() throws SQLException {
    Log result
      = ((Log) new Log().setLogSQL(false))
        .retrieveOne("select max(log) as log from Log");
    if (result == null)
      return 0;
    return result.getLog();
  }
  
  /**
   * Renders the printable bill through cliente/conta.jsp. calculaRepiqueEtcEAtualizaFalta fills
   * repique, couvert, manobrista and divisor into the loaded sale so the page shows them. No
   * update is issued here, so those values are not written back.
   */
  @Action
  @Security(roles = "vendas")
  public HttpServletResponse imprime(
      @Param(name = "vd") int vd
  ) throws Exception {
    Empresa e = _getEmpresa();
    Venda v = _getVendaCompleta(e.getEmp(), vd);
    if (v == null)
      throw new RuntimeException("Venda não encontrada");
    calculaRepiqueEtcEAtualizaFalta(v);
    setAttribute("usr", _getUsuario());
    setAttribute("emp", e);
    setAttribute("vd" , v);
    setAttribute("itm", v.getItens());
    setAttribute("pag", v .getPagamentos());
    return forward("cliente/conta.jsp");
  }
  
  /**
   * Renames a sale. The text loses accents and odd characters and is trimmed before the
   * 40-character limit is checked. An empty name falls back to the table's description, except for
   * individual sales, which must keep a name. The new name must not belong to any open sale of the
   * company, in any turno.
   */
  @Action
  @Security(roles = {"vendas", "financeiro"})
  public Venda setDesc(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "vd_mesadesc") String desc,
      @Param(name = "usr", autofill = true) int usr
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaExistente(emp, vd);
    String anterior = v.getDesc();
    
    String s = Str.noAccent(Str.noStrangeChars(desc)).trim();
    
    if (s.length() > 40)
       throw new ToInterfaceException("Descrição deve utilizar no máximo 40 caracteres");
    
    if (s.isEmpty()) {
      if (v.isIndividual())
        throw new ToInterfaceException("Venda avulsa tem que ter descrição");
      s = v.getString("mes_desc");
    }
    Venda v2
    = new Venda().retrieveOne(
        "select * from Venda where emp=? and vd_mesadesc=? and vd_hrfechamento is null"
        , emp, s);
    if (v2 != null)
      throw new ToInterfaceException("Já há uma venda aberta com o mesmo nome");
    
    v.setDesc(s.trim()).update();
    
    LogCmd.log(usr, "Renomear", anterior+" > "+s, v, new Turno(v));
    return v;
  }
  
  /**
   * Changes the couvert profile string of an open sale. The string cannot be longer than the
   * number of people, and once optimized it must expand into exactly one couvert entry per person.
   * Prepaid couvert payments of the old profile are removed and those of the new one inserted in
   * one transaction, then totals are recomputed.
   */
  @Action
  @Security(roles = {"gerencia.venda.couvert", "financeiro"})
  public Venda mudaPerfil(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "vd_perfil") String perfil,
      @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    perfil = perfil.toUpperCase();
    
    Venda v = _getVendaNaoFechada(emp, vd);

    if (v.getPerfil().equalsIgnoreCase(perfil))
      throw new ToInterfaceException("Perfil já é "+perfil);
    
    if (v.getPessoas() < perfil.length())
      throw new ToInterfaceException("Perfil não pode ser maior que o número de pessoas");
    
    perfil = v.optimizaPerfil(perfil);
    Turno t = _getTurnoExistente(emp, v.getTrn());
    List<Turno.CouvertPerfil> cp1 = t.getCouvertPerfis(perfil, v.getPessoas());
    if (cp1 != null && cp1.size() != v.getPessoas())
      throw new ToInterfaceException("Perfil inválido");
    List<Turno.CouvertPerfil> cp0 = t.getCouvertPerfis(v.getPerfil(), v.getPerfil().length());
    DB.startTransaction();
    // Every payment of the sale whose method equals an old profile entry's fpg is deleted,
    // whatever its value. Entries with fpg 0 carry no payment.
    if (cp0 != null)
      for (Turno.CouvertPerfil cp: cp0)
        if (!(cp.fpg == 0))
          new VendaPagamento()
          .execUpdate("delete from VendaPagamento where emp=? and vd=? and fpg=?"
              , emp, v.getVd(), cp.fpg);
      
    String anterior = v.getPerfil();
    v.setPerfil(perfil);
    v.update();
    
    // Each new entry with a method inserts one payment of valor × qtd. Example: an entry with fpg
    // 5, valor 20.00 and qtd 2 inserts a 40.00 payment on method 5.
    if (cp1 != null)
    for (Turno.CouvertPerfil cp: cp1)
      if (!(cp.fpg == 0)) {
        GerenciaCmd.inserePagamento(emp, v.getVd(), cp.fpg, 0, cp.valor*cp.qtd, null, null, null, usr);
      }
    DB.commitTransactionIfStartedInThisMethod();

    LogCmd.log(usr, "Muda Perfil", anterior+">"+perfil, v, new Turno(v));
    Venda v1 = updateVendaTotalizadores(v);
    return v1;
  }
    
  /**
   * Records the customer's exit time. This is allowed only after the sale is closed, and only
   * once.
   */
  @Action
  @Security(roles = "check")
  public Venda checkout(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Venda v = _getVendaExistente(emp, vd);
    
    if (!v.isFechada())
      throw new ToInterfaceException("Venda não encerrada");
    
    if (v.getHrSaida() != null)
      throw new ToInterfaceException("Checkout já realizado anteriormente");
    
    v.setHrSaida(new Date());
    v.update();
    
    LogCmd.log(usr, "Checkout", null, v, new Turno(v));
    return v;
  }
  
  /**
   * Replaces an item's note on an open sale. The stored text is prefixed with "HH:MM:SS <user
   * name>|". The 250-character limit applies to the typed text before that prefix, so the stored
   * note can be longer. The previous note goes to the log.
   */
  @Action
  @Security(roles = {"vendas", "producao"})
  public VendaItem setItemObs(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm,
      @Param(name = "itm_obs") String obs
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaNaoFechada(emp, vd);
    VendaItem vi = _getVendaItemExistente(emp, vd, itm);
    String anterior = vi.getObs();
    
    String s = Str.noStrangeChars(obs).trim();
    
    if (s.length() > 250)
       throw new ToInterfaceException("OBS deve utilizar no máximo 250 caracteres");
    
    vi.setObs(Datetime.toStr_HH_MM_SS(new Date())+" "+_getUsuarioLogado().getNome()+"|"+s).update();
    LogCmd.log(_getUsuarioLogado(), "obs", "anterior:"+anterior, vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
    return vi;
  }

  /**
   * Toggles an item's priority. An item at 0 gets one more than the highest priority in the sale,
   * 1 when the max query returns nothing. An item that already has a priority is reset to 0.
   * Example: with priorities 0 and 2 in the sale, marking the 0 item sets it to 3, and marking the
   * 2 item clears it.
   */
  @Action
  @Security(roles = {"vendas", "producao"})
  public VendaItem setItemPrioritario(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaNaoFechada(emp, vd);

    VendaItem vi = _getVendaItemExistente(emp, vd, itm);

    int prioridade = 0;
    if (vi.getPrioridade() == 0) {
      VendaItem viMax
              = vi.retrieveOne("select max(itm_prioridade) as itm_prioridade from VendaItem where emp=?  and vd=?", emp, vd);
      if (viMax != null)
        prioridade = viMax.getPrioridade() + 1;
      else
        prioridade = 1;
    }
    vi.setPrioridade(prioridade).update();
    LogCmd.log(_getUsuarioLogado(), "prioridade", ""+prioridade, vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
    return vi;
  }

  /**
   * Flips the urgent flag. The log text is "URGENTE" both when setting and when clearing it.
   */
  @Action
  @Security(roles = {"vendas", "producao"})
  public VendaItem setItemUrgente(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaNaoFechada(emp, vd);

    VendaItem vi = _getVendaItemExistente(emp, vd, itm);
    vi.setUrgente(!vi.isUrgente()).update();
    LogCmd.log(_getUsuarioLogado(), "prioridade", "URGENTE", vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
    return vi;
  }

  /**
   * Sets or clears a fixed repique amount. An empty value stores null, which sends
   * calculaRepiqueEtcTransientEAtualizaFalta back to the turno's percentage. The turno check uses
   * the logged-in user, not the usr parameter.
   */
  @Action
  @Security(roles = {"vendas.repique", "gerencia.venda.repique"})
  public Venda setRepiqueFixo(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "vd_vrrepique") String sVrRepique
  ) throws Exception {
    Venda v = _getVendaNaoFechada(emp, vd);
    _validaUsuarioTurno(emp, v.getTrn(), _getUsuarioLogado().getUsr());
    if (sVrRepique.isEmpty())
      v.setVrRepiqueNull();
    else
      v.setVrRepique(Str.strToDouble(sVrRepique));
    v.update();
    updateVendaTotalizadores(v);
    LogCmd.log(usr, "altera", "RepiqueFixo: "+v.getVrRepique(), v, new Turno(v));
    return v;
  }

  @Action
  @Security(roles = "vendas.pessoas")
  public Venda setPessoas(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "vd_pessoas") int pessoas
  ) throws Exception {
    Venda v = _getVendaNaoFechada(emp, vd);
    _validaUsuarioTurno(emp, v.getTrn(), _getUsuarioLogado().getUsr()); 
    int anterior = v.getPessoas();
    v.setPessoas(pessoas);
    // Totals are recomputed and the change logged only when update reports an affected row, so
    // resending the same count does nothing more.
    if (v.update() > 0) {
      v = updateVendaTotalizadores(v);
      LogCmd.log(usr, "altera", "Pessoas: "+anterior+" -> "+pessoas, v, new Turno(v));
    }
    return v;
  }
  
  /**
   * Moves a sale to another table, or detaches it from any table when mes is 0. Moving also
   * renames the sale to the target table's description. Only the Venda row is updated here; the
   * Mesa rows' vd and aberta columns are left as they are.
   */
  @Action
  @Security(roles = {"gerencia.turno", "financeiro"})
  public Venda setMesa(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "mes") int mes,
      @Param(name = "usr", autofill = true) int usr
  ) throws SQLException, ServletException, IOException {
    Empresa e = _getEmpresa();
    Venda v = _getVendaExistente(emp, vd);
    Mesa m0 = new Mesa(e.getEmp(), v.getMes()).retrieve();
    if (mes != 0 && mes == v.getMes())
      throw new ToInterfaceException("Já está na mesa ["+m0.getDesc()+" #"+mes+"]");
    
    String log = "";
    if (m0 != null)
      log = "Tirou de "+m0.getDesc()+" #"+m0.getMes();
    
    if (mes == 0) {
      // Detaching a sale that has no table returns the sale unchanged and writes no log.
      if (m0 == null) return v;
      v.setMes(0);
    }
    else {
      Mesa m1 = new Mesa(e.getEmp(), mes).retrieve();
      if (m1 == null)
        throw new RuntimeException("Mesa inexistente ["+mes+"]");
      v.setMes(mes).setDesc(m1.getDesc());
      log += " Passou p/ "+m1.getDesc()+" #"+m1.getMes();
    }
    v.update();
    LogCmd.log(usr, "altera", log, v, new Turno(v));
    return v;
  }
  
  /**
   * Regenerates the sale's password. The new value is copied into the "vd_senha" key so the
   * returned sale carries it to the client.
   */
  @Action
  @Security(roles = "vendas")
  public Venda mudaSenha(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "usr", autofill = true) int usr
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaExistente(emp, vd);
    v.setSenha();
    v.update();
    v.set("vd_senha", v.getVdSenha());
    LogCmd.log(usr, "altera", "vdSenha", v, new Turno(v));
    return v;
  }
  
  
  /**
   * One payment with its method description, the launching user's name and the sale description.
   * An unknown vd and pag pair raises an interface error.
   */
  @Action
  @Security(roles = {"vendas", "financeiro", "vendas.pagamento"})
  public VendaPagamento getVdPag(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "pag") int pag
  ) throws SQLException, ServletException, IOException {
    String sql =
         "select vp.*, fp.fpg_desc, u.usr_nome, v.vd_mesadesc "
      + "from VendaPagamento vp "
      + "join Venda v on v.emp=vp.emp and v.vd=vp.vd "
      + "left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg "
      + "left join Usuario u on u.usr=vp.usr_lancou "
      + "where vp.emp=? and vp.vd=? and vp.pag=?";
    VendaPagamento result
      = new VendaPagamento().retrieveOne(sql, emp, vd, pag);
    if (result == null)
      throw new ToInterfaceException("Pagamento "+vd+"-"+pag+" inexistente");
    return result;
  }

  /**
   * Current open turno with its couvert column parsed into a Turno.Couvert. No role is required
   * for this action.
   */
  @Action
  public Turno getTurnoCorrente(
      @Param(name = "emp") int emp
  ) throws SQLException, ServletException, IOException {
    Turno t = _getTurnoAberto(emp);
    t.set("trn_couvert", new Turno.Couvert(t.getString("trn_couvert")));
    return t;
  }

  /**
   * Sends the customer a link to the bill by e-mail, by SMS, or both. The contact data first
   * updates the linked client, creates a new one, or branches off a new client when the data
   * conflicts. The sale inherits that client's id, and its name, e-mail and CPF when the sale has
   * no fiscal note number yet.
   */
  @Action
  @Security(roles = "vendas")
  public Json enviaEMailSms(
     @Param(name = "emp") int emp,
     @Param(name = "vd") int vd,
     @Param(name = "cli") int cli,
     @Param(name = "cli_fone")String fone,
     @Param(name = "cli_email") String email,
     @Param(name = "cli_nome") String nome
  ) throws Exception {
    Empresa e = _getEmpresa();
    Venda v = _getVendaExistente(emp, vd);

    if (email.isEmpty() && fone.isEmpty())
      throw new ToInterfaceException("Necessário informar e-mail e/ou telefone.");

    Cliente c = null;
    if (cli != 0) {
      c = new Cliente(emp, cli).retrieve();
      if (c == null)
        throw new RuntimeException("Cliente não encontrado");

      // A new name that is empty on file or contains the stored one, ignoring case, updates the
      // client. A different name resets cli to 0, so the edited copy is later inserted as a new
      // client instead of overwriting the existing one.
      if (!nome.isEmpty()) {
        if (c.getNome().isEmpty() || nome.toLowerCase().contains(c.getNome().toLowerCase()))
          c.setNome(nome);
        else if (!c.getNome().equalsIgnoreCase(nome))
          c.setCli(0).setNome(nome);
      }

      if (!fone.isEmpty()) {
        if (c.getFone().isEmpty() || fone.contains(c.getFone()))
          c.setFone(fone);
        else if (!c.getNome().equalsIgnoreCase(nome))
          c.setCli(0).setFone(fone);
      }

      if (!email.isEmpty()) {
        if (c.getEMail().isEmpty() || email.equalsIgnoreCase(c.getEMail()))
          c.setEMail(email);
        else if (!c.getNome().equalsIgnoreCase(email))
          c.setCli(0).setEMail(email);
      }
    } else
      c = new Cliente(emp).setNome(nome).setEMail(email).setFone(fone);

    // The client is saved only when a name was given. Without one, a new client is never inserted
    // and its cli stays 0.
    if (!nome.isEmpty())
      if (c.getCli() == 0) {
        c.setDtCadastro(new Date());
        c.insert();
      } else {
        c.setDtUltima(new Date());
        c.update();
      }

    // The sale keeps an existing client link when the reconciled client has no id.
    if (c.getCli() != 0 || v.getCli() == 0)
      v.setCli(c.getCli());

    if (v.getNnf() == 0) {
      if (v.getNome().isEmpty() && !c.getNome().isEmpty())
        v.setNome(c.getNome());

      if (v.getEMail().isEmpty() && !c.getEMail().isEmpty())
        v.setEMail(c.getEMail());

      if (v.getCpf().isEmpty() && !c.getCpf().isEmpty())
        v.setCpf(c.getCpf());
    }

    v.update();

    Json result = new Json<>();
    // Links point to a local consumer page when the app URL contains "localhost", and to a fixed
    // public address otherwise.
    String url = getAppUrl();
    url = url.contains("localhost") ? url.replaceFirst("/renrenix$", "")+"/consumidor/" : "https://consumidor.example/";
    url +="?page=conta&emp="+emp;

    // Each channel gets its own Sessao. Its token is the Base64 of a query string holding the
    // session mnemonic, the sale password, the contact and the client id, and it is appended to
    // the link as hash. The e-mail is sent synchronously within this request.
    if (!email.isEmpty()) {
      Sessao s = new Sessao().setHora().setEmp(emp).setVd(v.getVd()).setCli(c.getCli());
      s.insert();
      String hash = "ses="+s.getMnemonico();
      hash += "&vd="+v.getVdSenha();
      hash += "&cli_email="+c.getEMail();
      hash += "&cli="+c.getCli();
      hash = FileUtil.toBase64(hash.getBytes());
      s.setToken(hash);
      s.update();
      String urlEmail = url+"&hash="+hash;
      String texto = "Sua conta em "+e.getNome()+" pode ser acessada pelo link:\n   "+urlEmail;
      GoogleCmd.enviaEMailSincrono(emp, email, "["+e.getNome()+"] Sua conta", texto);
      result.set("cli_email", "e-mail enviado para "+email);
      LogCmd.log(getUsr(),"EMail", email, v, new Turno(v));
    }
    if (!fone.isEmpty()) {
      Sessao s = new Sessao().setHora().setEmp(emp).setVd(v.getVd()).setCli(c.getCli());
      s.insert();
      String hash = "ses="+s.getMnemonico();
      hash += "&vd="+v.getVdSenha();
      hash += "&cli_fone="+c.getFone();
      hash += "&cli="+c.getCli();
      hash = FileUtil.toBase64(hash.getBytes());
      s.setToken(hash);
      s.update();
      // The SMS link is built by appending to url itself. The e-mail branch used its own copy, so
      // its link is unaffected.
      url += "&hash="+hash;
      String texto = "Sua conta em "+e.getNome()+":\n   "+url;
      // The SMS is queued with a time 20 seconds ahead. The request then reloads the Sms row once
      // per second, up to 20 times, until the send time is filled in, so this call can block for
      // about 20 seconds.
      Sms sm = SmsCmd.enviaSMS(emp, fone, texto, Datetime.sumSeconds(new Date(), 20));
      if (sm != null) {
        LogCmd.log(getUsr(),"SMS", fone, v, new Turno(v));
        boolean enviou = false;
        for (int i=0; i<20; i++) {
          Thread.sleep(1000);
          sm.retrieve();
          if (sm.getHrFone() != null) {
            enviou = true;
            break;
          }
        }
        if (enviou)
          result.set("cli_fone", "SMS enviado para "+fone);
        else
          result.set("cli_fone", "SMS não enviado em 20 segundos. Verifique o serviço.");
      } else if (email.isEmpty()) {
        LogCmd.log(getUsr(),"SMS com Falha", fone, v, new Turno(v));
        result.set("cli_fone", "SMS não enviado. O estabelecimento não possui esse serviço.");
      }
    }
    return result;
  }

  /**
   * Runs the transient calculation, then copies the derived repique, couvert quantity and value,
   * manobrista value and divisor into the sale's own columns. Nothing is saved here; callers that
   * need these values stored must call update themselves.
   */
  public static void calculaRepiqueEtcEAtualizaFalta(Venda v) throws Exception {
    calculaRepiqueEtcTransientEAtualizaFalta(v);
    v.setVrRepique(v.asDouble("_vd_vrrepique"));
    v.setQtdCouvert(v.getInt("_vd_qtdcouvert"));
    v.setVrCouvert(v.asDouble("_vd_vrcouvert"));
    v.setVrManobrista(v.asDouble("_vd_vrmanobrista"));
    v.setDividePor(v.getInt("_vd_dividepor"));
  }

  // Calcula repique, couvert, manobrista e divisão em campos transientes ("_vd_...") e atualiza vd_vrfalta
  public static Venda calculaRepiqueEtcTransientEAtualizaFalta(Venda v) throws Exception {
    // Turno values are taken from columns already joined into the sale when trn_dtgerencial is
    // present. Otherwise a stack trace is printed, by throwing and catching an exception, to show
    // which caller passed a bare sale, and the turno is loaded from the database.
    Turno t;
    if (v.containsKey("trn_dtgerencial")) {
      t = new Turno();
      t.putAll(v);
    } else {
      try {
        throw new RuntimeException("Turno nao veio na venda");
      } catch (Exception e) {
        e.printStackTrace();
        t = _getTurnoExistente(v.getEmp(), v.getTrn());
      }
    }
    // An explicit vd_vrrepique always wins. Otherwise, for non-internal sales in a turno with a
    // default percentage, repique is that percentage of items not marked without repique, plus
    // each item's own repique when it has a particular one. Example: at 10%, items of 50.00 and
    // 30.00 plus one item with a 2.00 particular repique give 10×80/100 + 2 = 10.00.
    if (!v.isNull("vd_vrrepique"))
      v.set("_vd_vrrepique", v.getVrRepique());
    else if (!v.isInterna() && t.getPercRepiqueDefault() != 0)  {
      double vProdutosComRepique = 0;
      double vRepiqueParticular = 0;
      // The item list must already be loaded. When it is missing, a stack trace is printed and the
      // items are read in itm order.
      List<VendaItem> listITM = v.getItens();
      if (listITM == null) {
        try {
          throw new RuntimeException("Itens nao vieram na venda");
        } catch (Exception e) {
          e.printStackTrace();
          listITM = _getVendaItensOrdemItm(v);
        }
      }
      for (VendaItem vi: listITM)
        if (vi.isRepiqueParticular())
          vRepiqueParticular += vi.getVrRepique();
        else if (!vi.isPrdSemRepique())
          vProdutosComRepique += vi.getValor();
      double vRepique = (t.getPercRepiqueDefault()*vProdutosComRepique)/100 + vRepiqueParticular;
      v.set("_vd_vrrepique", Util.round2(vRepique));
    } else
      v.set("_vd_vrrepique", 0);
    
    // Couvert quantity defaults to the number of people when the turno defines couverts and the
    // sale is not internal, and to 0 otherwise.
    if (!v.isNull("vd_qtdcouvert"))
      v.set("_vd_qtdcouvert", v.getQtdCouvert());
    else if (!v.isInterna() && !t.getCouverts().isEmpty()) {
      v.set("_vd_qtdcouvert", v.getPessoas());
    } else
      v.set("_vd_qtdcouvert", 0);
    
    if (!v.isNull("vd_vrcouvert"))
      v.set("_vd_vrcouvert", v.getVrCouvert());
    else {
      // The turno prices the couvert from the profile string and quantity. Internal sales, a zero
      // price or a zero quantity all give 0.
      double couvertTotal = t.getValorCouvert(v.getPerfil(), v.getInt("_vd_qtdcouvert"));
      if (v.isInterna() || couvertTotal == 0 || v.getInt("_vd_qtdcouvert") == 0)
        v.set("_vd_vrcouvert", 0);
      else
        v.set("_vd_vrcouvert", couvertTotal);
    }
    
    // An explicit manobrista value wins. Otherwise it is the turno's unit price times the sale's
    // manobrista quantity, and 0 when either is 0.
    if (!v.isNull("vd_vrmanobrista"))
      v.set("_vd_vrmanobrista", v.getVrManobrista());
    else if (t.getManobrista() == 0 || v.getQtdManobrista() == 0)
      v.set("_vd_vrmanobrista", 0);
    else
      v.set("_vd_vrmanobrista", t.getManobrista()*v.getQtdManobrista());
    
    // The outstanding amount is what is owed minus what is paid. Example: products 100.00, extras
    // 0, repique 10.00, couvert 15.00, manobrista 0 and payments 120.00 give vd_vrfalta 5.00. A
    // negative value means the sale is overpaid.
    double falta = 
        v.getVrProdutos()
      + v.getVrExtras()
      + v.getDouble("_vd_vrrepique")
      + v.getDouble("_vd_vrcouvert")
      + v.getDouble("_vd_vrmanobrista")
      - v.getVrPagamentos()
    ;
    v.set("vd_vrfalta", Util.round2(falta));
    
    // The bill divisor defaults to the number of people unless one was stored.
    if (!v.isNull("vd_dividepor"))
      v.set("_vd_dividepor", v.getDividePor());
    else
      v.set("_vd_dividepor", v.getPessoas());
    
    return v;
  }
  
  public static Venda updateVendaTotalizadores(Venda v) throws Exception {
    return updateVendaTotalizadores(v, false);
  }
  
  public static Venda updateVendaTotalizadores(int emp, int vd) throws Exception {
    Venda v = new Venda(emp, vd).retrieve();
    return updateVendaTotalizadores(v);
  }
  
  /**
   * Recomputes the stored sums of a sale from its items and payments, then derives vd_vrfalta and
   * saves. It returns a freshly loaded complete sale, which callers must use instead of the one
   * they passed in. The fechada flag is not used by this method's body.
   */
  public static Venda updateVendaTotalizadores(Venda v, boolean fechada) throws Exception {
    v.isFechada();
    // These values are captured before recomputing, so the backup is requested only when one of
    // them changes.
    double vrFalta = v.getVrFalta();
    double vrProdutos = v.getVrProdutos();
    double vrPagamentos = v.getVrPagamentos();
    LOGGER.debug("updateVendaTotalizadores CMD");
    // DBLock.lock reports whether this call acquired the lock. The finally block releases it only
    // then, so a caller that already holds the sale's lock, as limpaCesta does, keeps it across
    // this call.
    boolean locouNesseMetodo = DBLock.lock(v);
    try {
      // sinalizacao concatenates the distinct item statuses other than 'K', one character each, in
      // the order the GROUP BY returns them. Closing checks it for 'A' or 'B' through
      // temSinalizacao.
      String sql
      = "select itm_status,count(*) as _count"
      + " from VendaItem as i "
      + "  where i.emp="+v.getEmp()
      + "    and i.vd="+v.getVd()
      + "    and i.itm_status not in ('K') group by itm_status";
      List<VendaItem> list = new VendaItem().retrieveList(sql);
      String sinalizacao = "";
      for (VendaItem vi: list)
        sinalizacao += vi.getStatus();

      boolean mesaInterna = v.isInterna();
      double trnPercRepique = v.asDouble("trn_percrepiquedefault");
      if (mesaInterna)
        trnPercRepique = 0;
      else
        if (trnPercRepique == 0)
          trnPercRepique = 10;
      // One statement writes all aggregates. Products are the sum of per-item round(qtd × unit, 2)
      // minus discounts, ignoring statuses 'Y', 'Z' and 'X'; payments are the plain sum, null when
      // there are none. Example: items 2 × 12.35 and 1 × 10.00 with a 1.00 discount give
      // vd_vrprodutos 24.70 + 10.00 − 1.00 = 33.70.
      String s = "update Venda v "
          + "  inner join "
          + "  (select sum( round(i.itm_qtd*i.itm_vrunitario,2) ) as vrCheio"
          + "     ,sum(i.itm_qtd) as qtdItens"
          + "     ,sum(i.itm_vrdesconto) as vrDescontos"
          + "     ,sum( round( if(p.prd_semrepique='S',0,ifnull(i.itm_vrrepique,(round(i.itm_qtd*i.itm_vrunitario,2)-i.itm_vrdesconto))*"+trnPercRepique+"/100), 2) ) as vrRepique"
          + "     ,min(i.itm_hrlancamento) as hrPrimeiro"
          + "     ,max(i.itm_hrlancamento) as hrUltimo"
          + "  from VendaItem as i "
          + "    left join Produto p on p.emp=i.emp and p.prd=i.prd"
          + "  where i.emp="+v.getEmp()
          + "    and i.vd="+v.getVd()
          + "   and i.Itm_Status not in ('Y','Z','X')"
          + " ) ii "
          + " inner join "
          + "  (select sum(p.pag_valor) as vrPagamentos"
          + "  from VendaPagamento as p "
          + "  where p.emp="+v.getEmp()
          + "    and p.vd="+v.getVd()
          + " ) pp"
          + " set "
          + "v.vd_vrprodutos=round(ifnull(ii.vrCheio,0)-ifnull(ii.vrDescontos,0),2)"
          ;

          if (mesaInterna)
            s += "    ,v.vd_vrdescontos=ii.vrDescontos\n";
          else
            s += ",v.vd_vrdescontos=ii.vrDescontos\n";
          s
          +="    ,v.vd_vrcheio=ii.vrCheio"
          + "    ,v.vd_qtditens=ii.qtdItens"
          + "    ,v.vd_hrprimeiro=ii.hrPrimeiro"
          + "    ,v.vd_hrultimo=ii.hrUltimo"
          + "    ,v.vd_vrpagamentos=pp.vrPagamentos"
          + "    ,v.vd_sinalizacao='"+sinalizacao+"'"
          + " where v.emp="+v.getEmp()
          + "   and v.vd="+v.getVd();
          new Venda().execUpdate(s);
      // The sale is reloaded complete, with turno columns and items, so
      // calculaRepiqueEtcTransientEAtualizaFalta finds what it needs without falling back to extra
      // queries.
      v = _getVendaCompleta(v.getEmp(), v.getVd());
      calculaRepiqueEtcTransientEAtualizaFalta(v);
      v.update();
      if (vrFalta == v.getVrFalta() && vrProdutos == v.getVrProdutos() && vrPagamentos == v.getVrPagamentos())
        return v;
      // The backup is requested asynchronously and only when falta, products or payments actually
      // moved.
      GoogleCmd.backupVdAssincrono(v.getEmp(), v.getVd());
      return v;
    } finally {
      if (locouNesseMetodo)
        DBLock.unlock(v);
    }
  }

  /**
   * Loads payments and items in itm order into the sale and derives the transient charges and
   * falta, without saving.
   */
  public static Venda fillComPagamentosItensETotais(Venda v) throws Exception {
    v
    .setPagamentos(_getVendaPagamentos(v))
    .setItens(_getVendaItensOrdemItm(v));
    calculaRepiqueEtcTransientEAtualizaFalta(v);
    return v;
  }

  /**
   * All payments of a turno with method and sale columns. Methods 1 and 2 sort first because their
   * key starts with a space; the rest follow by method description, then value, then launch time.
   */
  public static List<VendaPagamento> getVendaPagamentos(Turno t) throws SQLException {
    String sql
    = "select vp.*, fp.*, v.*"
    + " from Venda v "
    + "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd "
    + "   join FormaPagamento fp on (fp.Emp=vp.Emp and fp.Fpg=vp.Fpg)"
    + " where v.Emp="+t.getEmp()+" and v.Trn="+t.getTrn()
    + " order by if(vp.fpg in (1,2), concat(' ',vp.fpg), fp.fpg_desc), vp.pag_valor, vp.pag_hrlancamento";
    return new VendaPagamento().retrieveList(sql);
  }
  
  /**
   * Items ordered by their effective description (item text, else product text), then by itm. The
   * inner join to Produto leaves out items whose product row is missing.
   */
  public static List<VendaItem> getVendaItensOrdemDesc(Venda v) throws Exception {
    String sql = "select ifNull(v.itm_desc,p.prd_desc) as itm_desc "
    + "        ,v.* "
    + "        ,p.* "
    + "        ,u.usr_nome "
    + " from VendaItem v"
    + "   left join Usuario u on u.usr=v.usr_lancou "
    + "   join Produto p on p.emp=v.emp and p.prd=v.prd"
    + " where v.Emp="+v.getEmp()+" and v.Vd="+v.getVd()+" order by 1, v.Itm"
    ;
    return new VendaItem().retrieveList(sql);
  }
  
  /**
   * Bill lines grouped by product and description, each with its earliest launch time, total
   * quantity, total discount and net value. No status filter is applied, so a cancellation row
   * from cancelaItem, which repeats the product with negated quantity and discount, cancels out.
   * Example: 2 × 10.00 plus its cancellation sums to qty 0 and _vr 0.
   */
  public static List<VendaItem> getVendaItensParaContaAgrupadoOrdemHora(Venda v) throws Exception {
    String sql
    = "select itm_desc "
    + "       ,min(itm_hrlancamento) as itm_hrlancamento "
    + "       ,sum(itm_qtd) as itm_qtd "
    + "       ,sum(itm_vrdesconto) as itm_vrdesconto\n"
    + "       ,sum(_vr) as _vr "
    + "from ( \n"
    + " select vi.prd,ifNull(vi.itm_desc,p.prd_desc) as itm_desc\n"
    + "         ,vi.itm_qtd "
    + "         ,vi.itm_vrunitario "
    + "         ,vi.itm_vrdesconto "
    + "         ,(vi.itm_qtd*vi.itm_vrunitario) - ifnull(vi.itm_vrdesconto,0) as _vr "
    + "         ,vi.itm_hrlancamento\n"
    + " from VendaItem vi\n"
    + "   left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n"
    + " where vi.Emp="+v.getEmp()+" and vi.Vd="+v.getVd()+") x \n"
    + " group by prd,itm_desc order by itm_hrlancamento, itm_desc"
    ;
    return new VendaItem().retrieveList(sql);  
  }

  /**
   * Same columns as getVendaItensOrdemDesc but in itm order, which follows insertion order.
   */
  public static List<VendaItem> getVendaItensOrdemHora(Venda v) throws Exception {
    String sql
    = "select ifNull(v.itm_desc,p.prd_desc) as itm_desc "
    + "        ,v.* "
    + "        ,p.* "
    + "        ,u.usr_nome "
    + " from VendaItem v"
    + "   left join Usuario u on u.usr=v.usr_lancou "
    + "   join Produto p on p.emp=v.emp and p.prd=v.prd"
    + " where v.Emp="+v.getEmp()+" and v.Vd="+v.getVd()
    + " order by v.Itm"
    ;
    return new VendaItem().retrieveList(sql);
  }

  /**
   * Manual entry point: initializes the production instance and recomputes totals of one fixed
   * sale.
   */
  public static void main(String[] args) throws Exception {
    Init.init(true, Init.INSTANCIA.PRODUCAO);
    updateVendaTotalizadores(361, 7944);
  }
  
  /**
   * Manual maintenance routine: for every sale of one fixed company with both products and
   * repique, it rewrites each item's itm_vrrepique proportionally. Example: repique 10.00 on
   * products 95.00 gives fator round(1052.63)/10000 = 0.1053, so a 50.00 item gets 5.265.
   */
  public static void main2(String[] args) throws SQLException {
    GuruDB.initTest();
    
    List<Venda> list 
      = new Venda().retrieveListParameters(
          "select * from Venda where emp=250");
    for (Venda v: list) {
      double vrRepique = v.getVrRepique();
      double vrProdutos = v.getVrProdutos();
      if ((vrProdutos*vrRepique) > 0) {
        double fator = Math.round(vrRepique*10000/vrProdutos)/10000.0;
        String sql 
          = "\nupdate VendaItem  set itm_vrrepique=(itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))*"+fator+" where emp="
            + v.getEmp()+" and vd="+v.getVd()
            + " and itm_status not in ('X','Y') and itm_qtd*itm_vrunitario>0";
        v.execUpdate(sql);
      }
    }
  }
  
  private static void getXLS(int emp, int vd) throws SQLException {
    Venda venda = new Venda().setEmp(100).setVd(9000).retrieve();
    Workbook wb = new HSSFWorkbook();
    Sheet s0 = wb.createSheet("itens");

    Row row = s0.createRow(2);
    
  }

  /**
   * File name for a sale's CSV export: "INSTANCIA_TESTE " on the test instance, then the
   * management date, " Vd ", the id zero-padded to six digits and the description. Example: sale
   * 123 described "Mesa 5" yields "<date> Vd 000123 Mesa 5.csv".
   */
  public static String getCsvFilename(Venda v) {
    String instancia = "";
    if (Init.instancia == Init.INSTANCIA.TESTE)
      instancia = "INSTANCIA_TESTE ";
    String filename = 
      instancia
      +Datetime.toStr_YYYY_MM_DD(v.getDtGerencial()) 
      +" Vd "+Str.str0(v.getVd(), 6)+" "+v.getDesc()
      +".csv"
      ;
    
    return filename;
  }

  /**
   * CSV export in three blocks separated by blank rows: a header row with sale, table and
   * first-item time, the items, and the payments. Each append adds one cell and nl ends a row.
   * Items and payments are reloaded from the database, not taken from v. The two "Desc" headers
   * are the item description and the discount.
   */
  public static String getCsv(Venda v) throws Exception  {
    CsvStringBuffer sb = new CsvStringBuffer();
    sb.append("VENDA:").append(v.getVd())
    .append("Mesa:").append(v.getDesc())
    .append("Hora:").append(v.getHrPrimeiro())
    ;
    sb.nl();
    sb.nl();
    sb.append("Itens:");
    sb.nl();
    sb
    .append("Itm")
    .append("Hora")
    .append("Desc")
    .append("Obs")
    .append("Qtd")
    .append("Unit")
    .append("Valor")
    .append("Desc")
    .append("Usuario")
    .append("ProducaoInicio")
    .append("ProducaoFim")
    .append("Entrega")
    .append("Status")
    .append("Vd-Orig")
    .append("Vd-Dest")
    ;
    sb.nl();
    List<VendaItem> itens = _getVendaItensOrdemItm(v);
    for (VendaItem vi: itens) {
      sb.append(vi.getItm())
      .append(vi.getHrLancamento())
      .append(vi.getDesc())
      .append(vi.getObs())
      .append(vi.getQtd())
      .append(vi.getVrUnitario())
      .append(vi.getValor())
      .append(vi.getVrDesconto())
      .append(vi.getString("usr_nome"))
      .append(vi.getHrProducaoInicio())
      .append(vi.getHrProducaoFim())
      .append(vi.getHrEntrega())
      .append(""+vi.getStatus())
      .append(vi.getVdOrig()==0?"":(""+vi.getVdOrig()))
      .append(vi.getVdDest()==0?"":(""+vi.getVdDest()))
      ;
      sb.nl();
    }
    
    sb.nl();
    sb.nl();
    sb.append("Pagamentos:");
    sb.nl();
    
    sb
    .append("Pag")
    .append("Hora")
    .append("Meio de Pagamento")
    .append("Valor")
    .append("Usuario")
    ;
    sb.nl();

    List<VendaPagamento> pags = _getVendaPagamentos(v);
    for (VendaPagamento p: pags) {
      sb.append(p.getPag())
      .append(p.getHrLancamento())
      .append(p.getDesc())
      .append(p.getValor())
      .append(p.getString("usr_nome"))
      ;
      sb.nl();
    }
    
    return sb.toString();
  }
  
  /**
   * Moves a closed sale to another turno: the given one when trn > 0, otherwise the currently open
   * turno. Stock movement is recalculated for each of the two turnos that is not open, inside the
   * same transaction as the move. The log entry is attached to the old turno.
   */
  @Action
  @Security(roles = {"config.emp", "financeiro"})
  public Venda mudaTurnoDeVenda(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "trn")int trn
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaExistente(emp, vd);
    
    if (!v.isFechada())
      throw new ToInterfaceException("Venda precisa necessariamente estar fechada.");
    
    Turno t0 = _getTurnoExistente(emp, v.getTrn());
    
    if (t0.getTrn() == trn)
      throw new ToInterfaceException("Turno da venda já é "+trn);
    
    Turno t1;
    if (trn > 0)
      t1 = _getTurnoExistente(emp, trn);
    else {
      t1 = _getTurnoCorrente(emp);
      if (t1 == null) throw new ToInterfaceException("Nenhum turno em aberto");
    }
    
    DB.startTransaction();
    v.setTrn(t1.getTrn()).setDtGerencial(t1.getDtGerencial());
    v.update();
    if (!t1.isAberto())
      EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(t1.getEmp(), t1.getTrn());
    if (!t0.isAberto())
      EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(t0.getEmp(), t0.getTrn());
      
    LogCmd.log(
        _getUsuario()
        , "especial-altera-trn"
        , t0.getTrn()+"("+Datetime.toStr_DD_MMM(t0.getDtGerencial())+")"+" -> "+t1.getTrn()+"("+Datetime.toStr_DD_MMM(t1.getDtGerencial())+")"
        , v, t0);
    
    DB.commitTransactionIfStartedInThisMethod();
    return v;
  }
  
  
  /**
   * Reopens a closed sale by clearing its closing and exit times. Table links, turno and stored
   * charges are left untouched.
   */
  @Action
  @Security(roles = {"config.emp", "financeiro"})
  public Venda desFinaliza(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws SQLException, ServletException, IOException {
    Venda v = _getVendaExistente(emp, vd);
    
    if (!v.isFechada())
      throw new ToInterfaceException("Venda não está fechada.");
    
    DB.startTransaction();
    v.setHrFechamento(null).setHrSaida(null);
    v.update();
    LogCmd.log(_getUsuario(), "status","reabre", v, new Turno(v));
    
    DB.commitTransactionIfStartedInThisMethod();
    return v;
  }
  
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> getVendaItens(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    List<VendaItem> list = _getVendaItensOrdemItm(new Venda(emp, vd));
    return list;
  }

  /**
   * Sale joined to its client with a left join. A sale without a client still returns a row
   * holding only the sale's columns, and null comes back only when the sale does not exist.
   */
  @Action
  @Security(roles = "vendas")
  public Cliente getVendaCliente(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    Cliente c = new Cliente()
    .retrieveOne("select v.*,c.* from Venda v left join Cliente c on c.emp=v.emp and c.cli=v.cli where v.emp=? and v.vd=?", emp, vd);
    return c;
  }
  
  /**
   * Other open sales of the same turno that can be merged into this one, meaning they have items,
   * an outstanding amount or payments. They are sorted with comparadorDeMesa.
   */
  @Action
  @Security(roles = "vendas")
  public List<Venda> getVendasAbertasParaAgregar(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    Venda v = _getVendaExistente(emp, vd);
    String sql 
    = "select "
        + " v.* "
        + "from Venda v "
        + "where v.Emp=? and v.Trn=? and v.Vd<>? and v.vd_hrfechamento is null"
        + " and (v.vd_qtditens>0 or ifnull(v.vd_vrfalta,0)>0 or ifnull(v.vd_vrpagamentos,0)>0)"
        + " order by v.vd_mesadesc, v.vd"
        ;
    RecordList<Venda> result = new Venda().retrieveListParameters(sql, emp, v.getTrn(), vd);
    Collections.sort(result, comparadorDeMesa);
    return result;
  }
  
  /**
   * Closed sales that were merged into this one (vd_destino = vd), each with the total quantity
   * and first and last description of its items, matched through vd_origem.
   */
  @Action
  @Security(roles = "vendas")
  public List<Venda> getVendasParaDesAgregar(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    _getVendaExistente(emp, vd);
    
    String sql
    = "select v.vd, v.vd_mesadesc, v.vd_perfil, sum(vi.itm_qtd) as itm_qtd, min(vi.itm_desc) as itm_desc0, max(vi.itm_desc) as itm_desc1 "
    + "from Venda v "
    + "  left join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd_origem "
    + "where v.Emp=? and v.Vd_Destino=? and v.vd_hrfechamento is not null "
    + "group by v.vd, v.vd_mesadesc, v.vd_perfil";
    
    RecordList<Venda> result = new Venda().retrieveListParameters(sql, emp, vd);
    Collections.sort(result, comparadorDeMesa);
    return result;
  }

  /**
   * Merges sale vd1 into vd0 in one transaction. Items and payments are deleted and reinserted
   * under vd0 with itm or pag 0 so new numbers are assigned. People and profiles are added up. vd1
   * is then closed with zeroed charges and vd_destino pointing to vd0, which is what
   * getVendasParaDesAgregar and desagregarVendas look for.
   */
  @Action
  @Security(roles = "vendas.agregar")
  public Venda agregarVendas(
      @Param(name = "emp") int emp,
      @Param(name = "vd0") int vd0,
      @Param(name = "vd1") int vd1,
      @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Venda v0 = _getVendaAceitandoPedidos(emp, vd0);
    _validaUsuarioTurno(emp, v0.getTrn(), usr); 
    Venda v1 = _getVendaNaoFechada(emp, vd1);
    
    DB.startTransaction();
    
    List<VendaItem> itens
            = new VendaItem().retrieveListParameters("select * from VendaItem where emp=? and vd=?", emp, vd1);
    for (VendaItem vi: itens) {
      vi.delete();
      // The origin is set only on an item's first move. An item already carried over from an
      // earlier merge keeps pointing at the sale it was first launched in.
      if (vi.getVdOrig() == 0) {
        vi.setVdOrig(vi.getVd()).setItmOrig(vi.getItm());
      }
      vi.setVd(vd0).setItm(0);
      vi.insert();
    }
    List<VendaPagamento> pags
            = new VendaPagamento().retrieveListParameters("select * from VendaPagamento where emp=? and vd=?", emp, vd1);
    for (VendaPagamento vp: pags) {
      vp.delete();
      vp.setVd(vd0).setPag(0);
      vp.insert();
    }
    
    v0.setPessoas(v0.getPessoas() + v1.getPessoas());
    v0.setPerfil(v0.getPerfil()+v1.getPerfil());
    v0.update();
    v0 = updateVendaTotalizadores(v0);
    // vd1's totals are recomputed after its items and payments left, so its stored sums drop to
    // zero before it is closed.
    v1 = updateVendaTotalizadores(v1);
    v1.setHrFechamento(new Date()).setHrSaida(new Date()).setUsrFechou(usr).setPessoas(0).setQtdCouvert(0).setVrCouvert(0).setVrRepique(0).setQtdManobrista(0).setVrManobrista(0).setVrExtras(0).setVdDestino(vd0);
    v1.update();
    // The table is freed only while it still points to vd1, so a table already reused by another
    // sale is untouched.
    if (v1.getMes() != 0)
      new Mesa().execUpdate("update Mesa set vd=null, mes_aberta=null where emp=? and mes=? and vd=?", emp, v1.getMes(), vd1);
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(usr, "Agregou a", v0.getDesc()+" #"+v0.getVd(),v1, new Turno(v1));
    LogCmd.log(usr, "Agregou", v1.getDesc()+" #"+v1.getVd(),v0, new Turno(v0));
    return v0;
  }

  
  /**
   * Undoes a merge. Items in vd0 whose origin is vd1 go back to vd1 with their origin cleared.
   * Payments stay in vd0. vd1 is reopened with its charge columns nulled so they are recalculated
   * from the turno defaults.
   */
  @Action
  @Security(roles = "vendas.agregar")
  public Venda desagregarVendas(
      @Param(name = "emp") int emp,
      @Param(name = "vd0") int vd0,
      @Param(name = "vd1") int vd1,
      @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Venda v0 = _getVendaAceitandoPedidos(emp, vd0);
    _validaUsuarioTurno(emp, v0.getTrn(), usr);
    Venda v1 = _getVendaFechada(emp, vd1);
    
    DB.startTransaction();
    List<VendaItem> itens
    = new VendaItem().retrieveListParameters("select * from VendaItem where emp=? and vd=? and vd_origem=? order by itm", emp, vd0, vd1);
    for (VendaItem vi: itens) {
      vi.delete();
      vi.setVdOrig(0).setItmOrig(0).setVd(vd1).setItm(0);
      vi.insert();
    }
    
    // vd1 gets back one person per profile character, or 1 when it had no profile. vd0 loses that
    // count only if it has more people than that.
    int pessoas;
    if (v1.getPerfil().isEmpty())
      pessoas = 1;
    else
      pessoas = v1.getPerfil().length();
    
    if (v0.getPessoas() > pessoas) {
      v0.setPessoas(v0.getPessoas()-pessoas);
      if (!v0.getPerfil().isEmpty()) {
        String perfil1 = v1.getPerfil();
        String perfil0 = v0.getPerfil();
        // When vd1's whole profile appears in vd0's, its last occurrence is cut out. Example:
        // "AABH" minus "AB" cuts at index 1 and leaves "AH".
        if (!perfil1.isEmpty() && perfil0.contains(perfil1)) {
          int x = perfil0.lastIndexOf(perfil1);
          perfil0 = perfil0.substring(0, x) + perfil0.substring(x+perfil1.length()); 
          v0.setPerfil(perfil0);
        } else {
          // Otherwise the last occurrence of each of vd1's characters is removed one by one.
          // Example: "ABAH" minus "HA" becomes "ABA" and then "AB". If that leaves fewer
          // characters than vd0's people, vd0 keeps the first pessoas characters of its old
          // profile.
          for (int i=0; i<perfil1.length(); i++) {
            int x = perfil0.lastIndexOf(perfil1.charAt(i));
            if (x != -1)
              perfil0 = perfil0.substring(0, x) + perfil0.substring(x+1);
          }
          if (perfil0.length() < v0.getPessoas())
            perfil0 = Str.left(v0.getPerfil(), v0.getPessoas())
                ;
          v0.setPerfil(perfil0);
        }
      }
    }
    v0.update();
    v0 = updateVendaTotalizadores(v0);
    
    v1
    .setHrFechamento(null).setHrSaida(null).setUsrFechou(0)
    .setPessoas(pessoas)
    .setNull("vd_qtdcouvert")
    .setNull("vd_vrcouvert")
    .setNull("vd_vrrepique")
    .setNull("vd_qtdmanobrista")
    .setNull("vd_vrmanobrista")
    .setNull("vd_vrextras")
    .setNull("vd_destino")
    ;
    v1.update();
    v1 = updateVendaTotalizadores(v1);
    
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(usr, "Desagregou de", v0.getDesc()+" #"+v0.getVd(),v1, new Turno(v1));
    LogCmd.log(usr, "Desagregou", v1.getDesc()+" #"+v1.getVd(),v0, new Turno(v0));
    return v0;
  }
  
  /**
   * Basket of a sale: status 'B' items in itm order with the product fields the client shows. It
   * is static so the item-adding helpers can return it directly.
   */
  @Action
  @Security(roles = "vendas")
  public static List<VendaItem> getVendaCarrinho(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    String sql
    = "select "
    + " vi.vd,vi.itm,vi.itm_desc, vi.itm_obs, vi.itm_qtd, vi.prd_opcoes "
    + "        ,p.prd, p.prd_unid, p.prd_desc "
    + "from VendaItem vi "
    + "  join Produto p on p.emp=vi.emp and p.prd=vi.prd "
    + "where vi.Emp=? and vi.Vd=? and vi.itm_status='B' "
    + "order by vi.Itm"
    ;
    return new VendaItem().retrieveListParameters(sql, emp, vd);
  }

  /**
   * Full sale with items and payments, with the derived charges copied into its columns in memory.
   */
  @Action
  @Security(roles = "vendas")
  public static Venda getVendaCompleta(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    Venda v = _getVendaCompleta(emp, vd);
    calculaRepiqueEtcEAtualizaFalta(v);
    return v;
  }
  
  /**
   * Deletes one basket item. Only status 'B' rows match, so an item already confirmed yields the
   * PRODUTO_INEXISTENTE_NO_CARRINHO message. Totals are recomputed and the remaining basket
   * returned.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> delVendaItemCarrinho(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm
  ) throws Exception {
    String sql
    = "select "
    + " vi.emp, vi.vd, vi.itm "
    + "from VendaItem vi "
    + "where vi.Emp=? and vi.Vd=? and vi.Itm=? and vi.itm_status='B' "
    ;
    VendaItem vi = new VendaItem().retrieveOne(sql, emp, vd, itm);
    if (vi == null)
      throw new ToInterfaceException(VendasCmd.P.PRODUTO_INEXISTENTE_NO_CARRINHO);
    vi.delete();
    Venda v = _getVendaExistente(emp, vd);
    updateVendaTotalizadores(v);
    
    return VendasCmd.getVendaCarrinho(emp, vd);
  }
  
  /**
   * Cancels a confirmed item by adding a mirror row with negated quantity, discount and particular
   * repique, then marking both rows 'Y' and cross-linking them. Rows with status 'Y' are left out
   * of vd_vrproducts in updateVendaTotalizadores. The sale lock and the company-wide Produto lock,
   * also taken by addVendaItemStatic and confirmaCarrinho, serialize this against other
   * stock-changing writes and are released in finally.
   */
  @Action
  @Security(roles = "gerencia.venda.canc")
  public static VendaItem cancelaItem(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "itm_obs") String motivo
  ) throws Exception {
    try {
      DBLock.lock(new Venda(emp, vd));
      DBLock.lock(new Produto(emp));
      Venda v = _getVendaNaoFechada(emp, vd);
      VendaItem vi0 = _getVendaItemExistente(emp, vd, itm);
      if (vi0.isTransferidoOuCancelado())
        throw new ToInterfaceException("Item transferido ou cancelado");
      
      if (vi0.isNaCesta())
        throw new ToInterfaceException("Item ainda na cesta");
      
      DB.startTransaction();
      VendaItem vi1 = new VendaItem(vi0.getEmp(), vi0.getVd());
      // itm 0 lets the insert assign the next item number. The new row's origin is the cancelled
      // item, and the cancelled item's destination is set to the new row below.
      vi1
      .setItm(0) //autoincrem
      .setPrd(vi0.getPrd())
      .setDesc(vi0.getDesc())
      .setVrUnitario(vi0.getVrUnitario())
      .setUsrLancou(usr)
      .setQtd(-vi0.getQtd())
      .setVrDesconto(-vi0.getVrDesconto())
      .setVrCheio()
      .setStatus('Y')
      .setItmOrig(vi0.getItm())
      .setVdOrig(vi0.getVd())
      .setObs(motivo)
      .setHrLancamento(new Date())
      ;
      if (!vi0.isNull("itm_vrrepique"))
        vi1.setVrRepique(-vi0.getVrRepique());
      vi1.insert();

      vi0
      .setItmDest(vi1.getItm())
      .setVdDest(vi1.getVd())
      .setStatus('Y')
      .setHrTransferidoCancelado(new Date())
      .setUsrTransferiuCancelou(usr)
      ;
      vi0.update();
      
      Produto p = new Produto(vi1);
      // Turno stock for the product is recalculated inside the transaction, so the cancellation
      // and its stock effect commit together.
      EstoqueCmd.calculaVendasTurnoProduto(p.getEmp(), v.getTrn(), p.getPrd());
      DB.commitTransactionIfStartedInThisMethod();
      LogCmd.log(usr, "cancelado", "Dest:"+vi1.getVd()+"-"+vi1.getItm(), vi1, p, new Turno(v));
      LogCmd.log(usr, "cancelado", "Orig:"+vi0.getVd()+"-"+vi0.getItm(), vi0, p, new Turno(v));
      // Totals are recomputed after commit and outside the transaction, still under the locks.
      updateVendaTotalizadores(v);
      return vi1;
    } finally {
      DBLock.unlock(new Venda(emp, vd));
      DBLock.unlock(new Produto(emp));
    }
  }

  
  /**
   * Adds a product to the sale's basket on behalf of the logged-in user, or of usr_lancou when
   * another active user is named. A product outside its waiter schedule needs the
   * gerencia.venda.produto-fora-horario role. Item creation is delegated to addVendaItemStatic
   * with totals enabled, and the basket is returned.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> addVendaItem(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "prd") int prd,
      @Param(name = "itm_qtd") double qtd,
      @Param(name = "itm_obs") String obs,
      @Param(name = "prd_opcoes", defaultValue = "") String prdOpcoes,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "usr_lancou", defaultValue = "") int usrLancou,
      @Param(name = "_log", defaultValue = "S") boolean loga
  ) throws Exception {
    boolean ceTrouble = ConfigCmd.getBoooleanConfig(emp, Config.V.FISCAL_CE_TROUBLE_INTEGRADOR, false);
    Venda v = _getVendaAceitandoPedidos(emp, vd);
    
    // The turno check uses the user the item will be launched for, falling back to the request
    // user when no other user is named.
    _validaUsuarioTurno(emp, v.getTrn(), usrLancou == 0 ? usr : usrLancou); 
    Produto p = _getProdutoAVenda(emp, prd);
    if (!p.getHorarioGarcom().isEmpty()) {
      GradeHorario grade = new GradeHorario(p.getHorarioGarcom());
      if (!grade.podeAgora()) {
        try {
          verifyAccess("gerencia.venda.produto-fora-horario");
        } catch (Exception e) {
          throw new ToInterfaceException("Produto fora de horário: "+p.getDesc());
        }
      }
    }
    
    Usuario u;
    u = _getUsuarioLogado();
    if (usrLancou > 0 && usrLancou != u.getUsr()) {
      u = _getUsuarioAtivo(emp, usrLancou);
    }
    
    List<VendaItem> vis = addVendaItemStatic(u, v, p, qtd, obs, prdOpcoes, false, true);
    if (loga) {
      String logTexto  
      = "q="+qtd
          +(usrLancou > 0 ? " pelo usuário: "+u.getNome():"");
      // Only the first created row is logged, even when the quantity was split into several rows.
      LogCmd.log(_getUsuarioLogado(), "novo", logTexto, vis.get(0), p, new GrupoProduto(p), new Turno(v));
    }
    return getVendaCarrinho(emp, vd);
  }
  
  /**
   * Creates the basket rows ('B') for one product. It parses the chosen options, validates stock
   * for the product and each option, builds the description and unit price, applies a table or
   * schedule discount, and optionally splits integer quantities into rows of 1. Inserts run in a
   * transaction under the company-wide Produto lock. When totaliza is true, stock and sale totals
   * are recomputed before the lock is released.
   */
  public static List<VendaItem> addVendaItemStatic(
      Usuario u,
      Venda v,
      Produto p,
      double qtd,
      String obs,
      String prdOpcoes,
      boolean clienteLancou,
      boolean totaliza
  ) throws SQLException, Exception {
    int emp = v.getEmp();
    int vd = v.getVd();
    int prd = p.getPrd();
    if (u != null) {
      System.out.println("---------- U:"+u);
      _validaUsuarioTurno(emp, v.getTrn(), u.getUsr()); 
    }

    EstoqueCmd.validaEstoque(p, qtd);
    
    // prdOpcoes holds comma-separated groups of space-separated option numbers, for example "12
    // 13,20". Runs of two spaces are collapsed in a single pass.
    String prdOpcoes1 = "";
    if (obs == null)
      obs = "";
    if (prdOpcoes != null)
      prdOpcoes1 = prdOpcoes.trim();
    
    prdOpcoes1 = prdOpcoes1.replaceAll("  ", " ");
    
    String desc = p.getDesc();

    double precoAdicional = 0;
    String prdOpcoes2 = "";
    String delimPrdOpcoes2 = "";
    String[] pitS = prdOpcoes1.split(",");
    String delim = " |";
    for (String pitPit: pitS)
      if (!pitPit.trim().isEmpty()) {
        String[] pitS2 = pitPit.trim().split(" ");
        for (String pitPit2: pitS2) {
          int pit = Str.strToInt(pitPit2);
          // Each number is looked up first as an item of the product's composition. Failing that,
          // it is looked up as a component product id, using the first match and logging that the
          // composition repeats it. Numbers that match neither are skipped.
          ProdutoItem pi = ProdutoCmd.getProdutoItemPeloPIT(emp, prd, pit);
          if (pi == null) {
            RecordList<ProdutoItem> ppi = ProdutoCmd.getProdutoItensPeloPRDComponente(emp, prd, pit);
            if (ppi.size() == 0)
              continue;
            if (ppi.size() > 0) {
              LOGGER.warn("CASO do PIT e PRD_COMPONENTE...\n"+ppi+"\n"+v);
              LogCmd.log(u, "Produto Duplicado em Ficha Tecnica", "Utilize Itm# da ficha técnica para evitar inconsistências", ppi.get(0), v, new Turno(v));
            }
            pi = ppi.get(0);
          } else if (pitS2.length > 1 && pi.getOpcaoGrupo().matches(".*\\(\\d+\\).*")) {
            // A group whose label carries "(n)" limits how many options may be picked together.
            // Example: label "Sabores (2)" with "12 13 14" chosen gives 3 > 2 and is rejected.
            int n = Str.strToInt(pi.getOpcaoGrupo().substring(pi.getOpcaoGrupo().lastIndexOf('(')));
            if (n < pitS2.length)
              throw new ToInterfaceException("Número de opções maior que o permitido: "+pi.getOpcaoGrupo());
          }
          
          // Options not launched automatically add their extra price: the delivery price for
          // delivery sales when set, else the normal one, with null counted as 0. Example: base
          // 30.00 plus options of 5.00 and 3.00 gives a unit price of 38.00.
          if (!pi.getBoolean("pit_lancaautomatico")) {
            Double preco;
            if (v.isDelivery() && !pi.isNull("pit_precoadicionaldelivery"))
              preco = pi.getDouble("pit_precoadicionaldelivery");
            else
              preco = pi.getDouble("pit_precoadicional");
            if (preco == null)
              preco = 0.0;
            precoAdicional += preco;
          }
          
          Produto x = ((Produto) new Produto().setAll(pi)); 
          EstoqueCmd.validaEstoque(x, qtd);
          
          // Option labels lose a leading "*", or the text up to ":" (an empty rest falls back to
          // the product description), and any two-character prefix of the form "x_". Each label is
          // appended as " |label". Only options with a label are recorded in prdOpcoes2.
          String opcao = pi.getString("pit_opcao");
          if (!opcao.isEmpty()) {
            if (opcao.startsWith("*"))
              opcao = opcao.substring(1).trim();
            else if (opcao.contains(":")) {
              opcao = opcao.substring(opcao.indexOf(':')+1).trim();
              if (opcao.isEmpty())
                opcao = pi.getString("prd_desc");
            } else
              opcao = opcao.trim();
            if (opcao.matches(".\\_.*"))
              opcao = opcao.substring(2);
            desc += delim+opcao;
            delim = " |";
            prdOpcoes2 += delimPrdOpcoes2+pit;
            delimPrdOpcoes2 = ",";
          }
        }
      }

    List<VendaItem> result = new ArrayList<>();
    
    // Splitting applies only to integer quantities above 1, when the config for this kind of sale
    // (balcão, individual or table) is on and the product allows it.
    boolean individualizado 
    =  (qtd > 1) && (qtd == ((int) qtd))
    && (ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_BALCAO_VENDAITEM_INDIVIDUALIZADOS, false) && v.isBalcao()
        || ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_INDIVIDUAL_VENDAITEM_INDIVIDUALIZADOS, false) && v.isIndividual()
        || ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_MESA_VENDAITEM_INDIVIDUALIZADOS, false) && v.getMes() != 0
       )
    && !p.isNaoDesmembra()
    ;
    double q0 = 1, q1 = 1;
    
    // Split mode loops q from 1 to qtd and writes qty 1 each time, for example 3 rows for qtd 3.
    // Otherwise q0 = q1 = qtd, so a single row with the full quantity, fractional or not, is
    // written.
    if (individualizado) {
      q0 = 1;
      q1 = qtd;
    } else {
      q0 = qtd;
      q1 = qtd;
    }
    
    DBLock.lock(new Produto(emp));
    try {
    DB.startTransaction();
    String obs1 = obs;
    for (double q = q0; q<=q1; q +=1) {
      // Descriptions over 100 characters are cut at the last "|" within the first 100, or at the
      // last space when there is none. The cut-off text moves to the note, ahead of any typed note
      // as "<rest> obs:<note>". After the first row desc is already short, so later rows reuse it.
      if (desc.length() > 100) {
        String d100 = desc.substring(0, 100);
        String d1001;
        if (d100.contains("|"))
          d1001 = d100.substring(0, d100.lastIndexOf('|'));
        else
          d1001 = d100.substring(0, d100.lastIndexOf(' '));
        String dComp = desc.substring(d1001.length()+1).trim();
        if (obs1.isEmpty())
          obs1 = dComp;
        else
          obs1 = dComp+" obs:"+obs1;
        desc = d1001.trim();
      }
      VendaItem vi = new VendaItem(emp, vd);
      vi
      .setHrLancamento(new Date())
      .setPrd(p.getPrd())
      .setDesc(desc)
      .setPrdOpcoes(prdOpcoes2)
      .setQtd(q0)
      .setStatus('B')
      .setObs(obs1)
      .setVrUnitario((precoAdicional + ((v.isDelivery() ? p.getPrecoDeliveryOuVenda() : p.getPrecoVenda()))))
      .setVrCheio()
      .setClienteLancou(clienteLancou);

      // A table discount percentage takes precedence over the product's scheduled discount.
      // Example: vrCheio 40.00 with 10% gives a 4.00 discount.
      if (v.getMesaDesconto() != 0) {
        double d = (v.getMesaDesconto()*vi.getVrCheio())/100;
        vi.setVrDesconto(d);
      } else if (!p.getHorarioDesconto().isEmpty()) {
        GradeHorario grade = new GradeHorario(p.getHorarioDesconto());
        if (grade.podeAgora()) {
          double d = (grade.getPercentualDesconto()*vi.getVrCheio())/100;
          vi.setVrDesconto(d);
        }
      }
      if (!obs1.trim().isEmpty())
        vi.setObs(obs1);
      if (u != null)
        vi.setUsrLancou(u.getUsr());
      if (p.getLoc() > 0)
        vi.setLoc(p.getLoc());
      if (p.getLoc() > 0)
        vi.setLoc(p.getLoc());
      vi.insert();
      result.add(vi);
    }
    
    DB.commitTransactionIfStartedInThisMethod();
    
    if (totaliza) {
      EstoqueCmd.calculaVendasTurnoProduto(emp, v.getTrn(), prd);
      updateVendaTotalizadores(v);
    }
    } finally {
      DBLock.unlock(new Produto(emp));
    }

    return result;
  }

  /**
   * Adds a product and confirms the basket at once. itm0, itm1 and itmQ are not used; passing
   * zeros to confirmaCarrinho skips its stale-basket check.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> addVendaItemEConfirmaCarrinho(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "prd") int prd,
      @Param(name = "itm_qtd") double qtd,
      @Param(name = "itm_obs") String obs,
      @Param(name = "prd_opcoes") String prdOpcoes,
      @Param(name = "itm0") int itm0,
      @Param(name = "itm1") int itm1,
      @Param(name = "itmQ") int itmq,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "usr_lancou", defaultValue = "") int usrLancou,
      @Param(name = "_loga", defaultValue = "S") boolean loga
  ) throws Exception {
    addVendaItem(emp, vd, prd, qtd, obs, prdOpcoes, usr, usrLancou, loga);
    return confirmaCarrinho(emp, vd, 0, 0, 0, usr, loga);
  }
  
  /**
   * Adds and confirms one product. When itm names an existing item, that item's options are
   * reused, and so is its note unless a new one is given. When waiters must be named on launches,
   * the caller must be allowed to launch products. Both steps share one transaction.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> addVendaItemConfirmado(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm", defaultValue = "") int itm,
      @Param(name = "prd") int prd,
      @Param(name = "itm_qtd") double qtd,
      @Param(name = "itm_obs", defaultValue = "") String obs,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "_loga", defaultValue = "S") boolean loga
  ) throws Exception {
    
    Config c = ConfigCmd.getConfig(emp, Config.V.NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO);
    if (c != null && c.getValorBoolean()) {
      EmpresaUsuario eu = new EmpresaUsuario(emp, usr).retrieve(); 
      if (!eu.isLancaProdutos())
          throw new ToInterfaceException("Opção não disponível para este usuário");
    }

    String prdOpcoes = "";
    String obs1;
    if (itm > 0) {
      VendaItem vi = _getVendaItemExistente(emp, vd, itm);
      if (!vi.getPrdOpcoes().isEmpty())
        prdOpcoes = vi.getPrdOpcoes();
      if (obs.isEmpty() && !vi.getObs().isEmpty())
        obs1 = vi.getObs();
      else
        obs1 = obs;
    } else
      obs1 = obs;

    DB.startTransaction();
    List<VendaItem> result = addVendaItem(emp, vd, prd, qtd, obs1, prdOpcoes, usr, 0, loga);
    VendaItem vi = result.get(result.size() - 1);
    int itm0 = vi.getItm();
    result = confirmaCarrinho(emp, vd, 0, 0, 0, usr, loga);
    DB.commitTransactionIfStartedInThisMethod();
    return result;
  }

  /**
   * Confirms every basket ('B') item of a sale so it enters production, or is delivered at once
   * for immediate-delivery products. When any of itm0, itm1 or itmQ is non-zero, the basket must
   * still have that size and those first and last item numbers, or
   * P.CESTA_DE_COMPRAS_DESATUALIZADA is raised.
   */
  @Action
  @Security(roles = "vendas")
  public static List<VendaItem> confirmaCarrinho(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm0") int itm0,
      @Param(name = "itm1") int itm1,
      @Param(name = "itmQ") int itmListSize,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "_loga", defaultValue = "S") boolean loga
  ) throws Exception {

    Venda v = _getVendaAceitandoPedidos(emp, vd);
    _validaUsuarioTurno(emp, v.getTrn(), usr);
    String sql
    = "select vi.*, p.*, v.trn "
    + " from VendaItem vi " 
    + "   join Produto p on p.emp=vi.emp and p.prd=vi.prd " 
    + "  join Venda v on v.emp=vi.emp and v.vd=vi.vd"
    + " where vi.emp=? and vi.vd=? and vi.itm_status=? order by vi.itm";
    List<VendaItem> list
      = new VendaItem().retrieveListParameters(sql, emp, vd, "B");
    if (list.size() == 0) 
      throw new ToInterfaceException("Cesta de compras vazia");
    if (itmListSize + itm0 + itm1 != 0) {
      if (list.size() != itmListSize || list.get(0).getItm() != itm0 || list.get(list.size()-1).getItm() != itm1)
        throw new ToInterfaceException(P.CESTA_DE_COMPRAS_DESATUALIZADA);
    }
    
    // A fractional pizza must be followed by consecutive pizza rows that complete it to 1, rounded
    // to one decimal. The inner loop advances the outer index past the rows it consumes. Example:
    // 0.5 then 0.5 passes. A lone 0.5 at the end, or 0.3 + 0.3 + 0.3 followed by a non-pizza row
    // (0.9), is rejected.
    for (int i=0; i<list.size(); i++) {
      VendaItem vi = list.get(i);
      double n = vi.getQtd();
      if (n < 1 && vi.isPizza()) {
        do {
          i++;
          if (i >= list.size())
            break;
          VendaItem vi2 = list.get(i);
          if (!vi2.isPizza()) {
            i--;
            break;
          }
          n += vi2.getQtd();
        } while (Util.round1(n) != 1);
        n = Util.round1(n);
        if (n != 1)
          throw new ToInterfaceException("Pizza parcial sem parte complementar: "+n+" "+vi.getDesc());
      }
    }
    DBLock.lock(new Produto(emp));
    try {
    DB.startTransaction();
    for (VendaItem vi: list) {
      Produto p = (Produto) new Produto().setAll(vi);
      // Unlike addVendaItem, there is no role override here: a product outside its schedule blocks
      // the whole confirmation.
      if (!p.getHorarioGarcom().isEmpty()) {
        GradeHorario grade = new GradeHorario(p.getHorarioGarcom());
        if (!grade.podeAgora())
          throw new ToInterfaceException("Produto fora de horário: "+p.getDesc());
      }
      
      char st;
      // Immediate-delivery products go straight to 'K' with a delivery time; others go to 'C'. The
      // launch time is reset to the confirmation time.
      if (p.isEntregaImediata())
        st = 'K';
      else
        st = 'C';
      Date agora = new Date();
      if (p.isEntregaImediata())
        vi.setHrEntrega(agora);
      vi
      .setStatus(st)
      .setHrLancamento(agora)
      .setVrCheio();
      
      
      if (vi.isNull("itm_vrunitario"))
        vi.setVrUnitario(v.isDelivery() ? p.getPrecoDeliveryOuVenda() : p.getPrecoVenda());
      vi.update();

      // Each confirmation marks the bill as not printed. The alert time keeps the earliest of the
      // current one and now plus the product's alert minutes, for sales that are neither delivery
      // nor internal. Minutes of -1 clear the alert.
      v.setImprimiuConta(false);
      v.setHrUltimo(new Date());
      if (p.getMinutosAlerta() > 0 && !v.isDelivery() && !v.isInterna()) {
        Date d = Datetime.minutesFromNow(p.getMinutosAlerta()); 
        if (v.getHrAlerta() == null || d.before(v.getHrAlerta()))
          v.setHrAlerta(d);
      }
      if (p.getMinutosAlerta() == -1) {
        v.setHrAlerta(null);
      }
      v.update();
      
      insereItensLancaAutomatico(v, vi, p);
      
      // Automatically launched components point back to this item through vd_origem and
      // itm_origem. Supplies for immediate-delivery items are inserted only when no such child row
      // exists.
      if (p.isEntregaImediata()) {
        VendaItem vii 
        = new VendaItem().retrieveOne(
            "select * from VendaItem where emp=? and vd_origem=? and itm_origem=?",
            emp, vi.getVd(), vi.getItm());
        if (vii == null)
          ProducaoCmd.insereInsumos(vi, usr, p);
      }
      EstoqueCmd.calculaVendasTurnoProduto(emp, v.getTrn(), vi.getPrd());
    }
    DB.commitTransactionIfStartedInThisMethod();
    } finally {
      DBLock.unlock(new Produto(emp));
    }
    // Totals, logs and print jobs come after the commit and after the Produto lock is released.
    updateVendaTotalizadores(v);
    if (loga)
      for (VendaItem vi: list) {
        String log = "";
        if (list.size() == 1)
          log = "";
        else
          log = list.size()+" itens juntos";
        LogCmd.log(usr, "confirma carrinho", log, vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
      }
    LocalAgentCmd.geraImpressoesVendaItem(emp, vd);
    return getVendaCarrinho(emp, vd);
  }

  /**
   * Recursively inserts the components marked for automatic launch under a confirmed item. p is
   * the chain of products walked so far: the last one's composition is expanded, and each element
   * after the first multiplies the quantity by its pit_qtd. vi must carry the trn and prd_desc
   * columns, as the rows read by confirmaCarrinho do.
   */
  public static void insereItensLancaAutomatico(Venda v, VendaItem vi, Produto... p) throws Exception {
    
    List<ProdutoItem> list = (List<ProdutoItem>) ProdutoCmd.getProdutoItens(vi.getEmp(), p[p.length-1].getPrd()).get("list");
    // Example: vi quantity 2 with a component of quantity 3 launches 6. One level down the chain
    // factor is 2 × 3, so a sub-component of 0.5 launches 3.
    double q = vi.getQtd();
    for (int i=1; i<p.length; i++) {
      double x = p[i].asDouble("pit_qtd");
      q *= x;
    }
      
    for (ProdutoItem pp: list) {
      boolean lancaAutomatico = pp.isLancaAutomatico();
      double qtd = pp.getQtd()*q;
      if (!lancaAutomatico || qtd == 0)
        continue;
      // A component tied to an option is launched only when its pit appears in the item's option
      // list. Both sides are padded with commas, so with "12,15" pit 15 matches and pit 1 does
      // not.
      if (!pp.getOpcao().isEmpty()) {
        String opcoes = ","+vi.getPrdOpcoes()+",";
        if (!opcoes.contains(","+pp.getPit()+","))
          continue;
      }
      
      Produto p2 = (Produto) new Produto().setAll(pp);
      p2.setPrd(pp.getPrdComponente());
      String obs = Str.doubleNoDecimalsIf0(vi.getQtd())+"x "+vi.getString("prd_desc")
      +" - Itm:"+vi.getItm()
      ;
      if (p.length > 1)
        obs = p[p.length-1].getDesc()+" | "+obs;
      Double preco;
      if (v.isDelivery() && !pp.isNull("pit_precoadicionaldelivery"))
        preco = pp.getDouble("pit_precoadicionaldelivery");
      else
        preco = pp.getDouble("pit_precoadicional");
      if (preco == null)
        preco = 0.0;
      
      // The child row is created already in 'C' and linked to its parent, so confirmaCarrinho sees
      // it when deciding about supplies.
      VendaItem vii = new VendaItem(vi.getEmp(), vi.getVd());
      vii
      .setHrLancamento(vi.getHrLancamento())
      .setPrd(pp.getPrdComponente())
      .setDesc(p2.getDesc())
      .setQtd(qtd)
      .setVdItmOrig(vi.getVd(), vi.getItm())
      .setVrUnitario(preco)
      .setVrCheio(preco*qtd)
      .setStatus('C')
      .setUsrLancou(vi.getUsrLancou())
      .setClienteLancou(vi.isClienteLancou())
      .setObs(obs)
      ;

      // Production place falls back from the component, to the chain's root product, to the parent
      // item.
      if (p2.getLoc() > 0)
        vii.setLoc(p2.getLoc());
      else if (p[0].getLoc() > 0)
        vii.setLoc(p[0].getLoc());
      else if (vi.getLoc() > 0)
        vii.setLoc(vi.getLoc());
      vii.insert();
      EstoqueCmd.calculaVendasTurnoProduto(vi.getEmp(), vi.getInt("trn"), vii.getPrd());
      
      // The chain is extended with this component and the method recurses until it reaches
      // components with nothing to launch.
      Produto[] cadeiaP = Arrays.copyOf(p, p.length+1);
      cadeiaP[p.length] = p2;
      insereItensLancaAutomatico(v, vi, cadeiaP);
    }
  }
  
  /**
   * Deletes the whole basket, but only when the client's count and first and last item numbers
   * still match. An empty basket just recomputes totals. It always returns null.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> limpaCarrinho(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm0") int itm0,
      @Param(name = "itm1") int itm1,
      @Param(name = "itmQ") int itmq
  ) throws Exception {
    Venda v = _getVendaExistente(emp, vd);
    String sql
    = "select vi.*, p.*  "
    +" from VendaItem vi " 
    + "  join Produto p on p.emp=vi.emp and p.prd=vi.prd " 
    + "where vi.emp=? and vi.vd=? and vi.itm_status=? order by vi.itm"
    ;
    List<VendaItem> list
      = new VendaItem().retrieveListParameters(sql, emp, vd, "B");
    if (list.size() == 0) {
      updateVendaTotalizadores(v);
      return null;
    }
    if (list.size() != itmq || list.get(0).getItm() != itm0 || list.get(list.size()-1).getItm() != itm1)
      throw new ToInterfaceException("Cesta de compras desatualizada");
    DB.startTransaction();
    for (VendaItem vi: list) {
      vi.delete();
    }
    DB.commitTransactionIfStartedInThisMethod();
    updateVendaTotalizadores(v);
    for (VendaItem vi: list) {
      LogCmd.log(_getUsuarioLogado(), "limpa carrinho", list.size() == 1 ? "" : list.size()+" itens", v, vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
    }
    return null;
  }
  /**
   * Edits an item's description, quantity and unit price. A discount of 0 or less stores null.
   */
  @Action
  @Security(roles = {"gerencia.turno", "financeiro"})
  public VendaItem setItemAvulso(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "itm") int itm,
      @Param(name = "itm_desc") String desc,
      @Param(name = "itm_qtd") double qtd,
      @Param(name = "itm_vrunitario") double vrUnit,
      @Param(name = "itm_vrdesconto") double vrDesc
  ) throws SQLException {
    if (desc.isEmpty())
      throw new ToInterfaceException("Descricão inválida");
    VendaItem vi = _getVendaItemExistente(emp, vd, itm);
    vi
    .setDesc(desc)
    .setQtd(qtd)
    .setVrUnitario(vrUnit);
    if (vrDesc <= 0) {
      vi.set("itm_vrdesconto", null);
    } else
      vi.setVrDesconto(vrDesc);
    vi.update();
    return vi;
  }

  /**
   * Deletes every basket row while holding the sale's lock. Each delete re-checks status 'B', and
   * rows already confirmed by someone else are dropped from the result instead of deleted. The
   * loop runs backwards so remove(i) does not shift rows not yet visited.
   */
  @Action
  @Security(roles = "vendas")
  public List<VendaItem> limpaCesta(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    Venda v = _getVendaExistente(emp, vd);
    DBLock.lock(v);
    String sql
    = "select vi.*,p.* " 
    + "from VendaItem vi "
    + "  left join Produto p on p.emp=vi.emp and p.prd=vi.prd "
    + "where vi.emp=? and vi.vd=? and vi.itm_status='B'"; 
    List<VendaItem> list = new VendaItem().retrieveListParameters(sql, emp, vd);
    try{
      DB.startTransaction();
      for (int i=list.size()-1; i>=0; i--) {
        VendaItem vi = list.get(i);
        int x
        = vi.execUpdate(
            "delete from VendaItem where emp=? and vd=? and itm=? and itm_status='B'"
            , emp, vd, vi.getItm());
        if (x == 0) {
          list.remove(i);
        } else {
          LogCmd.log(_getUsuario(), "exclui", "limpar carrinho", vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
        }
      }
      // When no row was actually deleted the call fails with "Cesta de compras vazia".
      if (list.size() == 0)
        throw new ToInterfaceException("Cesta de compras vazia");
      DB.commitTransactionIfStartedInThisMethod();
      updateVendaTotalizadores(v);
    } finally {
     DBLock.unlock(v); 
    }
    return list;
  }
  
  
  /**
   * Raw data of the sale's integration that has no payment linked, or the text "VAZIO" when there
   * is none.
   */
  @Action
  @Security(roles = "vendas")
  public String getDeliveryIntegracao(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd
  ) throws Exception {
    
    _getVendaExistente(emp, vd);
    Integracao i
    = new Integracao().retrieveOne(
        "select * from Integracao where emp=? and vd=? and pag is null"
        , emp, vd);
    if (i == null)
      return "VAZIO";
    
    return i.getDados();
  }
  
  /**
   * Opens a sale in the current turno, either on a table (mes) or under a free description.
   * Reserved internal names and descriptions used by another open sale of the turno are rejected.
   * The table must exist, be inactive-free and not already open. It is then marked open with this
   * sale's id in the same transaction.
   */
  @Action
  @LogIt(params = {"vd", "vd_mesadesc", "vd_pessoas"})
  @Security(roles = {"vendas.abrir"})
  public static Venda novaVenda(
      @Param(name = "emp") int emp,
      @Param(name = "mes") int mes,
      @Param(name = "vd_mesadesc") String mesaDesc,
      @Param(name = "vd_pessoas") int pessoas,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "vd_delivery", defaultValue = "N") boolean delivery,
      @Param(name = "vd_idexterno", defaultValue = "") String idExterno
  ) throws Exception {
    if (mesaDesc.equalsIgnoreCase("Perda") || mesaDesc.equalsIgnoreCase("Insumo") || mesaDesc.equalsIgnoreCase("Consumo"))
      throw new ToInterfaceException("Nome de mesa de uso interno.");
    
    Turno t = _getTurnoAberto(emp);
    _validaUsuarioTurno(emp, t.getTrn(), usr); 
    
    String s = Str.noAccent(Str.noStrangeChars(mesaDesc)).trim();
    
    if (s.length() > 40)
      throw new ToInterfaceException("Descrição deve utilizar no máximo 40 caracteres");

    DB.startTransaction();

    if (mes == 0 && s.isEmpty())
        throw new ToInterfaceException("Mesa ou descrição vazia");
    
    if (!s.isEmpty()) {
      String sql
        = "select * from Venda where emp=? and trn=? and vd_mesadesc=? and vd_hrfechamento is null";
      if (((Venda) new Venda()).retrieveOne(sql, emp, t.getTrn(), s) != null)
        throw new ToInterfaceException("Já há uma mesa com esta descrição");
    }
    Mesa m = null;
    if (mes != 0) {
      m = new Mesa(emp, mes).retrieve();
      if (m.isAberta())
        throw new ToInterfaceException("Mesa já está aberta");
      if (m.isInativa())
        throw new ToInterfaceException("Mesa inativa");
    }
    // Zero people becomes 1, except on internal tables, which may keep 0.
    if (pessoas == 0 && (m == null || !m.isInterna()))
      pessoas = 1;
    Venda v
      = ((Venda) (new Venda(emp).setUsrAbriu(usr).setTrn(t.getTrn()).setPessoas(pessoas).setSenha()).setDtGerencial(t.getDtGerencial()).setHrAbertura(new Date()).setDelivery(delivery))
      .setIdExterno(idExterno);
    if (m != null) {
      v
      .setMes(mes)
      .setInterna(m.isInterna());
      // The uniqueness check ran on the typed description. A description taken from the table here
      // is not checked.
      if (s.isEmpty())
        s = m.getDesc();
    }
    v.setDesc(s);
    v.insert();
    if (m != null)
      m.setVd(v.getVd()).setAberta(true).update();
    
    DB.commitTransactionIfStartedInThisMethod();
    return v;
  }

  /**
   * Opens an individual sale: normalizes the description and client data, validates the couvert
   * profile, creates or updates the client, and inserts a prepaid couvert payment when the chosen
   * profile defines one. vd_perfil is an index into the turno's couvert list.
   */
  @Action
  @Security(roles = {"vendas.abrir", "check"})
  @LogIt(params = {"vd", "vd_mesadesc", "vd_pessoas"})
  public Venda novaVendaIndividual(
      @Param(name = "emp") int emp,
      @Param(name = "vd_mesadesc") String mesaDesc,
      @Param(name = "vd_pessoas") int pessoas,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "cli") int cli,
      @Param(name = "cli_fone") String fone,
      @Param(name = "cli_cpf") String cpf,
      @Param(name = "cli_email") String email,
      @Param(name = "cli_nome") String nome,
      @Param(name = "cli_sexo") String sexo,
      @Param(name = "cli_obs") String obs,
      @Param(name = "cli_dtnasc") Date dtNasc,
      @Param(name = "vd_perfil") int perfil //Indice
  ) throws Exception {
    Empresa e = _getEmpresaDoDB(emp);
    sexo =
    sexo.toUpperCase().startsWith("M") ? "M"
        : sexo.toUpperCase().startsWith("F") ? "F"
          : "";
    nome = Str.maiusculasMinusculas(nome);
    email = email.toLowerCase();

    if (mesaDesc.equalsIgnoreCase("Perda") || mesaDesc.equalsIgnoreCase("Insumo") || mesaDesc.equalsIgnoreCase("Consumo"))
      throw new ToInterfaceException("Nome de mesa de uso interno.");

    Turno t = _getTurnoAberto(emp);
    _validaUsuarioTurno(emp, t.getTrn(), usr);

    mesaDesc = Str.noStrangeChars(mesaDesc);
    mesaDesc = Str.noAccent(mesaDesc).trim();

    if (mesaDesc.length() > 40)
      throw new ToInterfaceException("Descrição deve utilizar no máximo 40 caracteres");

    // A description starting with digits is rewritten as "<number> <rest>", dropping one separator
    // after the number and padding a single digit to two. Example: "5-abc" becomes "05 abc", and
    // "12 abc" stays "12 abc".
    if (!mesaDesc.isEmpty() && "0123456789".indexOf(mesaDesc.charAt(0)) != -1) {
        String n = "";
        for (int i=0; i<mesaDesc.length() && "0123456789".indexOf(mesaDesc.charAt(i)) != -1; i++ )
          n+=mesaDesc.charAt(i);
        mesaDesc = mesaDesc.substring(n.length()).trim();
        if (!mesaDesc.isEmpty() && ",./ =-:\\|()*".indexOf(mesaDesc.charAt(0)) != -1)
            mesaDesc = mesaDesc.substring(1).trim();
        if (Str.strToInt(n) < 10 && n.length() < 2)
            n = Str.str0(Str.strToInt(n), 2);
        mesaDesc = n+(!mesaDesc.isEmpty() ? " "+mesaDesc : "");
    }

    String perf = "";
    Turno.CouvertPerfil p = null;
    Turno.Couvert couverts = t.getCouverts();
    if (!couverts.isEmpty()) {
      p = couverts.get(perfil);
      if (p == null)
        throw new ToInterfaceException("Perfil inválido: " + perfil);
      perf = p.perfil;
      // A profile outside its configured hours needs the gerencia.venda.couvert role.
      if (!p.matchHora(new Date())) {
        try {
          verifyAccess("gerencia.venda.couvert");
        } catch (Exception e1) {
          throw new ToInterfaceException("Perfil não permitido para o horário!");
        }
      }
    }
    DB.startTransaction();
    
    // With no description, the next free sequential number of the turno is used.
    if (mesaDesc.isEmpty()) {
      mesaDesc = getMesaSequencial(t);
    } else {
      String sql
          = "select * from Venda where emp=? and trn=? and vd_mesadesc=? and vd_hrfechamento is null";
      if (((Venda) new Venda()).retrieveOne(sql, emp, t.getTrn(), mesaDesc) != null)
        throw new ToInterfaceException("Já há uma mesa com esta descrição");
    }

    if (pessoas == 0)
      pessoas = 1;


    nome = Str.noStrangeChars(nome.trim());
    email = email.trim();
    cpf = Str.onlyDigits(cpf);
    // A CPF, once reduced to digits, must be a valid CPF or CNPJ. An empty one is allowed.
    if (!cpf.isEmpty() && !Tools.isCPF(cpf) && !Tools.isCNPJ(cpf))
      throw new ToInterfaceException("CPF inválido");
    Cliente c = null;
    // A client record is used when an id is given, or when any of name, e-mail, CPF or phone was
    // typed. Without one, a config can forbid individual sales.
    if (cli != 0)
      c = _getClienteExistente(emp, cli);
    else if (!(nome + email + cpf + fone).isEmpty())
      c = new Cliente(emp);

    if (c == null) {
      if (ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_VENDA_INDIVIDUAL_CLIENTE))
        throw new ToInterfaceException("Venda individual sem cliente cadastrado não permitida");
    } else {
      if (nome.isEmpty())
        throw new ToInterfaceException("Nome inválido");
      // A phone with no "-" and a length of 8 or 9 gets the company's area code prefix. Example:
      // "98765432" becomes "<DDD>-98765432". Empty or longer numbers are kept.
      if (!(fone.contains("-") || fone.length() > 9 || fone.length() < 8))
        fone = e.getMunicipioDDD()+"-"+fone;

      c.setNome(nome).setEMAIL(email).setCPF(cpf).setFone(fone).setSexo(sexo).setDtNascimento(dtNasc).setObs(obs).setDtUltima(new Date());
      if (cli == 0) {
        c.setDtCadastro(new Date());
        c.insert();
        cli = c.getCli();
      } else
        c.update();
    }

    Venda v
        = (new Venda(emp)
        .setUsrAbriu(usr)
        .setTrn(t.getTrn())
        .setPessoas(pessoas)
        .setSenha()
        .setCli(cli)
        .setCpf(cpf).setEMail(email).setNome(nome)
        .setDtGerencial(t.getDtGerencial())
        .setHrAbertura(new Date())
        .setDesc(mesaDesc)
        .setPerfil(perf)
    );
    v.insert();
    
    // A profile with both a payment method and a value inserts that value as an initial payment.
    if (p != null && p.fpg*p.valor != 0) {
      FormaPagamento fp = _getFormaPagamento(emp, p.fpg);
      if (fp == null) 
        throw new ToInterfaceException("Forma de pagamento definida no Couvert inválida: "+p.fpg);
      GerenciaCmd.inserePagamento(emp, v.getVd(), fp.getFpg(), 0, p.valor, null, null, null, usr);
    }
    
    DB.commitTransactionIfStartedInThisMethod();

    Venda v1 = updateVendaTotalizadores(v);

    return v1;
  }

  /**
   * Opens a sale for one person named with the next sequential number of the open turno. Totals
   * are not recomputed here.
   */
  @Action
  @Security(roles = {"vendas.abrir"})
  @LogIt(params = {"vd", "vd_mesadesc", "vd_pessoas"})
  public static Venda novaVendaSequencial(
     @Param(name = "emp") int emp,
     @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Turno t = _getTurnoAberto(emp);
    _validaUsuarioTurno(emp, t.getTrn(), usr);
    String mesaDesc = getMesaSequencial(t);

    Venda v
        = (new Venda(emp)
        .setUsrAbriu(usr)
        .setTrn(t.getTrn())
        .setPessoas(1)
        .setSenha()
        .setDtGerencial(t.getDtGerencial())
        .setHrAbertura(new Date())
        .setDesc(mesaDesc)
    );
    v.insert();

    return v;
  }

  /**
   * Next sequential description in the turno. vd_mesadesc+1 uses MySQL's numeric reading of the
   * leading digits, so "7 abc" counts as 7 and text without leading digits as 0, which the "> 1"
   * filter excludes. The highest plus one is returned, padded to two digits below 10. Example:
   * "09" gives "10", and no numbered sale gives "01".
   */
  public static String getMesaSequencial(Turno t) throws SQLException {
    String sql
        = "select vd_mesadesc from Venda where emp=? and trn=?" +
          "  and (vd_mesadesc+1)>1 order by (vd_mesadesc+1) desc limit 1";
    Venda v = ((Venda) new Venda()).retrieveOne(sql, t.getEmp(), t.getTrn());
    String mesaDesc;
    if (v == null)
      mesaDesc = "01";
    else {
      mesaDesc = (Str.strToInt(v.getDesc()) + 1)+"";
      if (Str.strToInt(mesaDesc) < 10)
        mesaDesc = Str.str0(Str.strToInt(mesaDesc), 2);
    }
    return mesaDesc;
  }

  /**
   * Opens a delivery sale named "Dv NN <name>" and links it to a client that is reused, updated or
   * branched off. Repique is fixed at 0.
   */
  @Action
  @Security(roles = {"vendas"})
  public static Venda abreVendaDeliv(
    @Param(name = "emp") int emp,
    @Param(name = "usr", autofill = true) int usr,
    @Param(name = "cli") int cli,
    @Param(name = "cli_fone") String fone,
    @Param(name = "cli_cpf") String cpf,
    @Param(name = "cli_nome") String nome,
    @Param(name = "cli_cep") String cep,
    @Param(name = "cli_endereco") String endereco,
    @Param(name = "cli_pontoreferencia") String pontoReferencia,
    @Param(name = "cli_bairro") String bairro,
    @Param(name = "cli_cidade") String cidade,
    @Param(name = "cli_uf") String uf,
    @Param(name = "cli_email") String email
  ) throws Exception {
    String s = endereco;
    String s1 = bairro;
    cpf = Str.onlyDigits(cpf);
    if (!cpf.isEmpty() && !Tools.isCPF(cpf) && !Tools.isCNPJ(cpf))
       throw new ToInterfaceException("CPF/CNPJ inválido");
    fone = Str.onlyDigits(fone);
    cep  = Str.onlyDigits(cep);

    Turno t = _getTurnoAberto(emp);

    // The number comes from the most recent sale (highest vd) of the turno named like "Dv % %". It
    // is read between the first and last space and incremented. Example: "Dv 07 Abc" gives "Dv
    // 08".
    String sql
    = "select vd_mesadesc from Venda where emp="+emp
       +" and trn="+t.getTrn()
       + " and vd_mesadesc like 'Dv % %' order by vd desc limit 1";
    Venda v = new Venda().retrieveOne(sql);

    String mesaDesc;
    if (v == null || v.getDesc().isEmpty())
      mesaDesc = "Dv 01";
    else {
      String s0 = v.getDesc();
      String ss1 = s0.substring(s0.indexOf(' ')+1, s0.lastIndexOf(' '));
      mesaDesc = "Dv "+Str.str0((Str.strToInt(ss1)+1),2);
    }

    // The name part is the first word when the first space comes after position 3, then capped at
    // 8 characters. Example: "Abcdefghij Kl" gives "Abcdefgh", while "Abc De" is kept whole.
    String s2 = nome;
    if (s2.indexOf(' ') > 3)
      s2 = s2.substring(0, s2.indexOf(' '));
    if (s2.length() > 8)
      s2 = s2.substring(0, 8).trim();

    mesaDesc += " "+s2;

    DB.startTransaction();

    v
      = (new Venda(emp)
         .setUsrAbriu(usr)
         .setPessoas(1)
         .setDesc(mesaDesc)
         .setDtGerencial(t.getDtGerencial())
         .setHrAbertura(new Date())
         .setDelivery(true)
         .setCpf(cpf).setEMail(email).setNome(nome)
         .setVrRepique(0.0)
         .setTrn(t.getTrn())
         .setSenha()
        );

    Cliente c;
    if (cli == 0)
      c = null;
    else
      c = new Cliente(emp, cli).retrieve();
    if (c == null)
      c
      = new Cliente(emp)
          .setFone(fone)
          .setCPF(cpf)
          .setNome(nome)
          .setCEP(cep)
          .setEndereco(endereco)
          .setPontoReferencia(pontoReferencia)
          .setBairro(bairro)
          .setCidade(cidade)
          .setUF(uf)
          .setEMAIL(email)
          ;
    else {
      // For CPF, e-mail, phone and CEP: an empty stored value is filled in. A different non-empty
      // value replaces it and resets cli to 0, so a new client is inserted below instead of
      // altering the existing one.
      if (!c.getCpf().equals(cpf))
        if (c.getCpf().isEmpty())
          c.setCPF(cpf);
        else if (!cpf.isEmpty())
          c.setCPF(cpf).setCli(0);
      if (!c.getEMail().equals(email))
        if (c.getEMail().isEmpty())
          c.setEMAIL(email);
        else if (!email.isEmpty())
          c.setEMAIL(email).setCli(0);
      if (!c.getFone().equals(fone))
        if (c.getFone().isEmpty())
          c.setFone(fone);
        else if (!fone.isEmpty())
          c.setFone(fone).setCli(0);
      if (!c.getCEP().equals(cep))
        if (c.getCEP().isEmpty())
          c.setCEP(cep);
        else if (!cep.isEmpty())
          c.setCEP(cep).setCli(0);
      // A name that contains, or is contained in, the stored one, ignoring case, renames the
      // client. A different name also branches off a new client.
      if (!c.getNome().equalsIgnoreCase(nome))
        if (c.getNome().isEmpty())
          c.setNome(nome);
        else if (!nome.isEmpty()) {
          if (nome.toLowerCase().contains(c.getNome().toLowerCase()) || c.getNome().toLowerCase().contains(nome.toLowerCase()))
            c.setNome(nome);
          else {
            c.setNome(nome);
            c.setCli(0);
          }
        }
      c.setEndereco(endereco)
       .setPontoReferencia(pontoReferencia)
       .setBairro(bairro)
       .setCidade(cidade)
       .setUF(uf)
       .setDtUltima(new Date());
    }
    c.setDtUltima(new Date());
    if (c.getCli() == 0) {
      c.setDtCadastro(new Date());
      c.insert();
    } else
      c.update();
    v.setCli(c.getCli());

    v.insert();

    DB.commitTransactionIfStartedInThisMethod();
    // The log uses the address text when no district was given, and the district otherwise.
    LogCmd.log(usr, "novo", "Delivery: "+(bairro.isEmpty() ? s : s1), v, c, t);
    return v;
  }

  /**
   * Links a client to the sale. With cli 0 and no name, the sale is detached from its client,
   * logging only when a row changed. Otherwise a new client is inserted or the given one has every
   * field overwritten, then the sale is linked to it.
   */
  @Action
  @Security(roles = {"vendas.cliente", "check"})
  public static Cliente setVendaCliente(
      @Param(name = "emp") int emp,
      @Param(name = "vd") int vd,
      @Param(name = "usr", autofill = true) int usr,
      @Param(name = "cli") int cli,
      @Param(name = "cli_fone") String fone,
      @Param(name = "cli_cpf") String cpf,
      @Param(name = "cli_nome") String nome,
      @Param(name = "cli_cep") String cep,
      @Param(name = "cli_endereco") String endereco,
      @Param(name = "cli_pontoreferencia") String pontoReferencia,
      @Param(name = "cli_bairro") String bairro,
      @Param(name = "cli_cidade") String cidade,
      @Param(name = "cli_uf") String uf,
      @Param(name = "cli_email") String email,
      @Param(name = "cli_sexo") String sexo,
      @Param(name = "cli_obs") String obs,
      @Param(name = "cli_dtnasc") Date dtNasc
  ) throws Exception {
    cpf = Str.onlyDigits(cpf);
    cep = Str.onlyDigits(cep);

    if (cli > 0 && nome.isEmpty())
      throw new ToInterfaceException("Nome vazio inválido");
    
    Venda v = _getVendaExistente(emp, vd);

    if (cli == 0 && nome.isEmpty()) {
      v.setCli(0);
      int x = v.update();
      if (x == 1)
        LogCmd.log(usr, "altera", "Sem Cliente", v, new Turno(v));
      return null;
    }
    
    DB.startTransaction();
    
    Cliente c;
    if (cli == 0)
      c = new Cliente(emp);
    else
      c = new Cliente(emp, cli).retrieve();
    c.setFone(fone).setCPF(cpf).setNome(nome).setCEP(cep).setEndereco(endereco).setPontoReferencia(pontoReferencia).setBairro(bairro).setCidade(cidade).setUF(uf).setEMAIL(email).setSexo(sexo).setObs(obs).setDtNascimento(dtNasc);
    if (c.getCli() == 0) {
      c.setDtCadastro(new Date());
      c.insert();
      LogCmd.log(usr, "novo", c.getNome(), c, v, new Turno(v));
    } else {
      int x = c.update();
      if (x > 0)
        LogCmd.log(usr, "altera", c.getNome(), c, v, new Turno(v));
    }
    v.setCli(c.getCli());
    v.update();
    
    DB.commitTransactionIfStartedInThisMethod();
    LogCmd.log(usr, "altera", "Cliente "+(c == null ? "": c.getNome()), v, c, new Turno(v));
    return c;
  }

  /**
   * Closes a small remainder of at most 1.00 by adding a discount to one item, then absorbs a
   * leftover under 0.05 by fixing the repique. The discount reason is tagged MOTIVO_ARREDONDAMENTO
   * once.
   */
  @Action
  @Security(roles = {"vendas"})
  public Venda arredondaFalta(
     @Param(name = "emp") int emp,
     @Param(name = "vd") int vd

  ) throws Exception {
    Venda v = _getVendaNaoFechada(emp, vd);
    v.setItens(_getVendaItensOrdemItm(v));
    calculaRepiqueEtcTransientEAtualizaFalta(v);
    if (v.getVrFalta() == 0)
      return v;
    if (v.getVrFalta() > 1)
      throw new ToInterfaceException("Arredondamentos somente até R$1");
    if (v.getVrFalta() < 0)
      throw new ToInterfaceException("Arredondamentos somente acima de R$0");
    
    if (v.getVrProdutos() == 0)
      throw new ToInterfaceException("Produtos é R$0");

    DB.startTransaction();
    String motivo = v.getMotivoDesconto();
    if (!motivo.contains(MOTIVO_ARREDONDAMENTO)) {
      if (motivo.isEmpty())
        motivo = MOTIVO_ARREDONDAMENTO;
      else
        motivo += "|"+MOTIVO_ARREDONDAMENTO;
      v.setMotivoDesconto(motivo);
      v.update();
    }
    double vrDesconto = v.getVrFalta();
    double repique = v.asDouble("_vd_vrrepique");
    // With repique present, the discount is scaled by 1 − repique/products, because a discount
    // also lowers the percentage repique. Example: products 100.00, repique 10.00 and falta 0.50
    // give a 0.45 discount.
    if (repique > 0)
      vrDesconto = Util.round2((1-(repique/v.getVrProdutos()))*vrDesconto);
    // The item chosen prefers one without a discount, then the highest status letter among 'C',
    // 'F', 'G' and 'K', then the largest full value, then the smallest discount.
    String sql
    = "select * from VendaItem where emp=? and vd=?"
    + "  and itm_status in ('C','F','G','K') order by if(itm_vrdesconto is null,0,1), itm_status desc, itm_vrcheio desc, itm_vrdesconto";
    VendaItem vi = new VendaItem().retrieveOne(sql, emp, vd);
    vi.setVrDesconto(vi.getVrDesconto()+vrDesconto);
    vi.update();
    updateVendaTotalizadores(emp, vd);
    v = _getVenda(emp, vd);
    calculaRepiqueEtcEAtualizaFalta(v);
    double falta = v.getVrFalta();
    // A remaining difference below 0.05 is taken out of the repique, written as a fixed amount,
    // when the repique is larger than that difference. Example: repique 9.55 with falta 0.01 is
    // stored as 9.54, leaving falta 0.
    if (falta != 0 && Math.abs(falta) < 0.05) {
      repique = v.isNull("vd_vrrepique") ? v.asDouble("_vd_vrrepique") : v.getVrRepique();
      if (repique > Math.abs(falta)) {
        double novoRepique = repique - v.getVrFalta();
        v.execUpdate("update Venda set vd_vrrepique=? where emp=? and vd=?", novoRepique, emp, vd);
        updateVendaTotalizadores(emp, vd);
        v = _getVendaNaoFechada(emp, vd);
      }
    }
    DB.commitTransactionIfStartedInThisMethod();
    return v;
  }

  /**
   * Checks a sale before closing and copies the derived charges into its columns in memory. It
   * neither saves nor sets the closing time. Only a missing amount is rejected here, whereas
   * verificaSePodeFechar also rejects an overpaid sale.
   */
  public static Venda preparaParaFecharSeNaoTiverFechada(Venda v) throws Exception {
      if (v.isFechada())
        return v;
      v = updateVendaTotalizadores(v);
      if (v.getVrPagamentos() < 0)
        throw new ToInterfaceException("Valor dos pagamentos menor que ZERO.");
      if (v.temSinalizacao('A', 'B'))
        throw new ToInterfaceException("Produtos na cesta.");
      calculaRepiqueEtcTransientEAtualizaFalta(v);
      if (v.getVrFalta() > 0)
        throw new ToInterfaceException("Venda faltando valor.");
      v.setVrRepique(v.getDouble("_vd_vrrepique"));
      v.setQtdCouvert(v.getInt("_vd_qtdcouvert"));
      v.setVrCouvert(v.getDouble("_vd_vrcouvert"));
      v.setQtdManobrista(v.getQtdManobrista());
      v.setVrManobrista(v.getDouble("_vd_vrmanobrista"));
      return v;
  }

  /**
   * Keys and messages shared with the client: Json field names used in payloads (QUEBRA is the
   * separator flag set by acertaSeparador) and fixed error texts the client can recognize.
   */
  public static class P {
    public static final String MESAS = "_mes";
    public static final String VENDAS = "_vd"; 
    public static final String VENDAS_ENCERRADAS = "__vd";
    public static final String QUEBRA   = "_quebra";
    public static final String SEM_MUDANCAS   = "_semMudancas";
    public static final String FILA   = "_itm";
    public static final String IMPRIME_COMANDA   = "_imprimeComanda";
    public static final String CONTEUDO = "conteudo";
    public static final String CESTA_DE_COMPRAS_DESATUALIZADA = "Cesta de compras desatualizada";
    public static final String PRODUTO_INEXISTENTE_NO_CARRINHO = "Produto inexistente no carrinho";
    public static final String PRINTER_HOST               = "host";
  }
  
  /**
   * Bulk edit of item descriptions and unit prices. dados carries keys such as "itm_desc7" and
   * "itm_vrunitario7" for item 7. Blank descriptions and prices that are missing or not positive
   * are ignored. A new price also resets the item's discount to 0. Only changed items are saved
   * and logged, and totals are recomputed after the commit.
   */
  @Action
  @Security(roles = "gerencia.venda.mudar-valores")
  public Venda mudaDescricaoEValores(Map<String, String> dados) throws Exception {
      int usr = getUsr(), emp = Str.strToInt(dados.get("emp")), vd = Str.strToInt(dados.get("vd"));
      Venda v = _getVendaNaoFechada(emp, vd);
      List<VendaItem> list = _getVendaItensOrdemItm(v);
      String desc, vr, log;
      double vvr;
      DB.startTransaction();
      for (VendaItem vi : list) {
          desc = dados.get("itm_desc" + vi.getItm());
          log = "";
          if (desc != null && !desc.isEmpty()) {
              log += "desc-ant:" + vi.getDesc();
              vi.setDesc(desc);
          }
          vr = dados.get("itm_vrunitario" + vi.getItm());
          vvr = Str.strToDouble(vr);
          if (vr != null && !vr.isEmpty() && vvr > 0) {
              log += "  vr-ant:" + vi.getVrUnitario();
              vi.setVrUnitario(vvr);
              vi.setVrDesconto(0.0);
          }
          if (vi.isChanged()) {
              vi.update();
              LogCmd.log(usr, "altera", log, vi, new Produto(vi), new GrupoProduto(vi), new Turno(v));
          }
      }
      DB.commitTransactionIfStartedInThisMethod();
      return updateVendaTotalizadores(v);
  }
  
  /**
   * Scale flow: opens a sequentially numbered sale, adds and confirms the weighed product without
   * logging, and clears the launching user on item number 1, the new sale's first item. Optionally
   * it prints. The sequential number is computed the same way as getMesaSequencial.
   */
  @Action
  @Security(roles = "vendas")
  public Venda vendaAutomaticaBalanca(
      @Param(name = "emp") int emp
    , @Param(name = "prd") int prd
    , @Param(name = "itm_qtd") double qtd
    , @Param(name = P.IMPRIME_COMANDA) boolean imprime
    , @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Turno t = _getTurnoAberto(emp);
    _validaUsuarioTurno(emp, t.getTrn(), usr);
    String sql
    = "select vd_mesadesc from Venda where emp="+emp+" and trn="+t.getTrn()
       + " and (vd_mesadesc+1)>1 order by (vd_mesadesc+1) desc limit 1";
    Venda v = new Venda().retrieveOne(sql);
    String mesaDesc;
    if (v == null)
      mesaDesc = "01";
    else {
      mesaDesc = (Str.strToInt(v.getDesc()) + 1)+"";
      if (Str.strToInt(mesaDesc) < 10)
        mesaDesc = Str.str0(Str.strToInt(mesaDesc), 2);
    }
    DB.startTransaction();
    Venda v1 = new Venda(emp);
    v1
    .setDesc(mesaDesc)
    .setUsrAbriu(usr)
    .setDtGerencial(t.getDtGerencial())
    .setHrAbertura(new Date())
    .setHrPrimeiro(new Date())
    .setHrUltimo(new Date())
    .setPessoas(1)
    .setTrn(t.getTrn())
    .setUsrAbriu(usr)
    .setSenha();

    v1.insert();

    addVendaItemConfirmado(emp, v1.getVd(), 0, prd, qtd, "", usr, false);
    VendaItem vi = _getVendaItemExistente(emp, v1.getVd(), 1);
    vi.setUsrLancou(0);
    vi.update();

    DB.commitTransactionIfStartedInThisMethod();
    String s = "auto - prd #"+prd;
    LogCmd.log(usr, "novo", s, v1, vi, new Turno(v1));
    final Class<VendaItem> c = VendaItem.class;
    v1 = _getVenda(emp, v1.getVd());
    v1.setTransient(c, _getVendaItensOrdemItm(v1));
    if (imprime)
      new PrintCmd().print(emp, v1.getVd(), 0, usr);
    return v1;
  }

  /**
   * Preview of the next sequential number, computed the same way as getMesaSequencial. Nothing is
   * reserved, so a sale opened meanwhile can take it first.
   */
  @Action
  @Security(roles = "vendas")
  public Json getProximaNumeracao(
    @Param(name = "emp") int emp
  ) throws Exception {
    Turno t = _getTurnoAberto(emp);
    String sql
            = "select vd_mesadesc from Venda where emp="+emp+" and trn="+t.getTrn()
            + " and (vd_mesadesc+1)>1 order by (vd_mesadesc+1) desc limit 1";
    Venda v = new Venda().retrieveOne(sql);
    String mesaDesc;
    if (v == null)
      mesaDesc = "01";
    else {
      mesaDesc = (Str.strToInt(v.getDesc()) + 1)+"";
      if (Str.strToInt(mesaDesc) < 10)
        mesaDesc = Str.str0(Str.strToInt(mesaDesc), 2);
    }
    return new Json().set("vd", mesaDesc);
  }

  /**
   * Scale flow: a sale holding exactly one item can be discarded. Its item rows are deleted
   * outright, not cancelled with mirror rows, then the sale is recomputed and closed.
   */
  @Action
  @Security(roles = "vendas")
  public Venda cancelaVendaAutomaticaBalanca(
      @Param(name = "emp") int emp
    , @Param(name = "vd") int vd
    , @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Venda v = _getVendaAceitandoPedidos(emp, vd);
    List<VendaItem> list = _getVendaItensOrdemItm(v);
    if (list.size() != 1)
      throw new ToInterfaceException("Venda com vários produtos não pode ser cancelada");
    VendaItem vi = list.get(0);

    DB.startTransaction();
    v.execUpdate("delete from VendaItem where emp=? and vd=?", emp, vd);
    list.clear();
    updateVendaTotalizadores(v);
    v
    .setHrFechamento(new Date())
    .setHrSaida(new Date())
    .setUsrFechou(usr)
    ;
    v.update();
    DB.commitTransactionIfStartedInThisMethod();

    LogCmd.log(usr, "CANCELA", "AUTO: "+vi.getDesc(), v, vi, new Turno(v));
    return v;
  }

  /**
   * Scale flow: moves every item of sale vd into the open sale of the same turno whose description
   * equals vd_mesadesc, then closes vd. Payments are not moved. Item numbers are shifted past the
   * target's highest: with a target maximum of 7, items 1 and 2 become 8 and 9.
   */
  @Action
  @Security(roles = "vendas")
  public Venda agregaVendaAutomaticaBalanca(
      @Param(name = "emp") int emp
    , @Param(name = "vd") int vd
    , @Param(name = "vd_mesadesc") int mesaDesc
    , @Param(name = "usr", autofill = true) int usr
    , @Param(name = P.IMPRIME_COMANDA) boolean imprime
  ) throws Exception {
    Venda v0 = _getVendaAceitandoPedidos(emp, vd);
    List<VendaItem> list = _getVendaItensOrdemItm(v0);

    Venda v1
    = new Venda().retrieveOne(
        "select * from Venda  where emp=? and vd_mesadesc=? and trn=? "
        + " and vd_hrfechamento is null and vd_hrencerramento is null", emp, mesaDesc, v0.getTrn());
    
    if (v1 == null)
      throw new ToInterfaceException("Venda destino inválida '"+mesaDesc+"'.");
    
    if (v1.getVd() == vd)
      throw new ToInterfaceException("Venda '"+mesaDesc+"' não encontrada ou finalizada");

    VendaItem vi = new VendaItem().retrieveOne("select max(itm) as itm from VendaItem where emp=? and vd=?", emp, v1.getVd());
    int itm = 0;
    if (vi != null)
      itm = vi.getItm();

    DB.startTransaction();
    
    // Origins are overwritten with each item's current position before renumbering, so they point
    // at the sale being merged. The note gets an "Agregado mesa <desc> " prefix.
    v0.execUpdate("update VendaItem set vd_origem=vd, itm_origem=itm where emp=? and vd=?", emp, vd);
    v0.execUpdate("update VendaItem set itm_obs=concat(?,ifnull(itm_obs,'')), itm=itm+?, vd=? where emp=? and vd=?", "Agregado mesa "+v0.getDesc()+" ", itm, v1.getVd(), emp, vd);

    list.clear();
    updateVendaTotalizadores(v0);
    v0
    .setHrFechamento(new Date())
    .setHrSaida(new Date())
    .setUsrFechou(usr)
    ;
    v0.update();
    
    updateVendaTotalizadores(v1);
    DB.commitTransactionIfStartedInThisMethod();

    LogCmd.log(usr, "AGREGA", "AUTO vd:#"+v0.getVd()+">#"+v1.getVd()+"  mesa:"+v0.getDesc()+">"+v1.getDesc(), v1, new Turno(v1));
    if (imprime) {
      new PrintCmd().print(emp, v1.getVd(), 0, usr);
    }
    return v1;
  }

  /**
   * Scale flow: swaps item itm from product prd0 to prd1 and reprices it. The prd0 check rejects
   * the request when the item was already changed.
   */
  @Action
  @Security(roles = "vendas")
  public Venda trocaProdutoVendaAutomaticaBalanca(
      @Param(name = "emp") int emp
    , @Param(name = "vd") int vd
    , @Param(name = "itm") int itm
    , @Param(name = "prd0") int prd0
    , @Param(name = "prd1") int prd1
    , @Param(name = "usr", autofill = true) int usr
    , @Param(name = P.IMPRIME_COMANDA) boolean imprime
  ) throws Exception {
    Venda v = _getVendaAceitandoPedidos(emp, vd);
    List<VendaItem> list = _getVendaItensOrdemItm(v);
    if (list.size() == 0)
      throw new ToInterfaceException("Venda não pode ser alterada");

    VendaItem vi = _getVendaItemExistente(emp, vd, itm);
    if (vi.getPrd() != prd0)
      throw new ToInterfaceException("Venda já foi alterada");

    Produto p = _getProdutoExistente(emp, prd1);

    DB.startTransaction();
    LogCmd.log(usr, "TROCOU-PRODUTO",  vi.getDesc()+" > "+p.getDesc(), vi, p, new Turno(v));
    vi.setPrd(p.getPrd()).setDesc(p.getDesc()).setVrUnitario(v.isDelivery() ? p.getPrecoDeliveryOuVenda() : p.getPrecoVenda()).setVrCheio().setUsrLancou(usr);
    vi.update();

    updateVendaTotalizadores(v);
    DB.commitTransactionIfStartedInThisMethod();

    if (imprime) {
      new PrintCmd().print(emp, v.getVd(), 0, usr);
    }

    v.setTransient(VendaItem.class, _getVendaItensOrdemItm(v));

    return v;
  }

  /**
   * Scale flow: adds a confirmed item to an open sale. For products with fractional quantities,
   * readings above 20 are divided by 1000, so 350 becomes 0.35. The last row in itm order is
   * logged and the items are attached to the returned sale.
   */
  @Action
  @Security(roles = "vendas")
  public Venda addVendaItemAutomaticaBalanca(
      @Param(name = "emp") int emp
    , @Param(name = "vd") int vd
    , @Param(name = "prd") int prd
    , @Param(name = "itm_qtd", defaultValue = "") double qtd
    , @Param(name = "itm_obs", defaultValue = "") String obs
    , @Param(name = "usr", autofill = true) int usr
    , @Param(name = P.IMPRIME_COMANDA) boolean imprime

  ) throws Exception {
    if (qtd == 0)
      throw new ToInterfaceException("Quantidade Inválida");
    Venda v = _getVendaAceitandoPedidos(emp, vd);
    
    if (qtd > 20) {
      Produto p = _getProdutoAVenda(emp, prd);
      if (p.isQtdDouble())
        qtd = qtd/1000;
    }
    addVendaItemConfirmado(emp, vd, 0, prd, qtd, obs, usr, false);
    List<VendaItem> list2 = _getVendaItensOrdemItm(v);
    if (list2.size() > 0) {
      VendaItem vi = list2.get(list2.size()-1);
      LogCmd.log(usr, "LANCOU", "q="+qtd, vi, new Produto(vi), new Turno(v));
    }
    if (imprime)
      new PrintCmd().print(emp, v.getVd(), 0, usr);
    v.setTransient(VendaItem.class, list2);
    return v;
  }
  
  /**
   * Candidate sales for one integration, as in getTudo, narrowed by the authorization code found
   * in its JSON data. Payments match when their authorization equals it or is null; ifnull(col, ?)
   * = ? holds in both cases. Unpaid sales are excluded only when a payment of that value carries
   * that code. Parameters are collected in placeholder order.
   */
  @Action
  @Security(roles = {"vendas"})
  public Integracao getIntegracao(
      @Param(name = "emp") int emp,
      @Param(name = "itg") int itg,
      @Param(name = "usr", autofill = true) int usr
  ) throws Exception {
    Turno t = _getTurnoAberto(emp);

    Integracao i = new Integracao(itg).retrieve();
    if (i == null)
      throw new RuntimeException("Integração inexistente");

    Json j = new Json().fromJson(i.getDados());
    String autorizacao = j.getString("pag_autorizacao");

    List<Object> params = new ArrayList<>();
    String sql
            = "select v.vd,v.vd_mesadesc, v.vd_hrfechamento, v.vd_vrfalta, v.vd_vrpagamentos, v.vd_pessoas, vp.pag, vp.pag_hrlancamento, fp.fpg_desc " +
            " from Venda v " +
            "  join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd " +
            "  join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
            "where v.emp=? and v.trn=? " +
            "  and vp.pag_valor=?";
    params.add(emp);
    params.add(t.getTrn());
    params.add(i.getValor());
    if (!autorizacao.isEmpty()) {
      sql+=" and ifnull(vp.pag_autorizacao,?)=?";
      params.add(autorizacao);
      params.add(autorizacao);
    }

    sql +=
            "\n" +
             " union \n" +
             " select v.vd,v.vd_mesadesc, v.vd_hrfechamento, v.vd_vrfalta, v.vd_vrpagamentos, v.vd_pessoas, null, null, null " +
             " from Venda v where v.emp=? and v.trn=? " +
             "  and ("+
             "   v.vd_vrfalta=? "+
             "       or v.vd_vrpagamentos=? "+
             "       or ifnull(v.vd_vrpagamentos,0)+ifnull(v.vd_vrfalta,0)=? "+
             "       or round( v.vd_vrfalta/if(ifnull(v.vd_pessoas,0)=0,1,v.vd_pessoas),2 )=? "+
             "       or round( (ifnull(v.vd_vrpagamentos,0)+v.vd_vrfalta)/if(ifnull(v.vd_pessoas,0)=0,1,v.vd_pessoas), 2 )=? "+
             "      )"+
             "  and not exists(select * from VendaPagamento vp where vp.emp=v.emp and vp.vd=v.vd and vp.pag_valor=?";
    params.add(emp);
    params.add(t.getTrn());
    params.add(i.getValor());
    params.add(i.getValor());
    params.add(i.getValor());
    params.add(i.getValor());
    params.add(i.getValor());
    params.add(i.getValor());

    if (!autorizacao.isEmpty()) {
      sql+=" and vp.pag_autorizacao=?";
      params.add(autorizacao);
    }
    sql += ")";

    final Class<Venda> c = Venda.class;
    List<Venda> ll
    = new Venda().retrieveListParameters(sql, params.toArray());
    i.setTransient(c, ll);
    return i;
  }


  /**
   * Closes an open sale. It recomputes, checks that falta is exactly 0 and nothing is in the
   * basket, freezes the derived charges, sets the closing time (and exit time unless check-in/out
   * is on), frees its tables, then logs, recalculates stock and prints the expedition ticket. A
   * sale already closed is returned as given.
   */
  public static Venda fechaSeEstiverAberta(Venda vCompleta, int usr) throws Exception {
    if (vCompleta.isFechada())
      return vCompleta;

    Venda venda = updateVendaTotalizadores(vCompleta);
    verificaSePodeFechar(venda);
    venda.setVrRepique(venda.getDouble("_vd_vrrepique"));
    venda.setQtdCouvert(venda.getInt("_vd_qtdcouvert"));
    venda.setVrCouvert(venda.getDouble("_vd_vrcouvert"));
    venda.setQtdManobrista(venda.getQtdManobrista());
    venda.setVrManobrista(venda.getDouble("_vd_vrmanobrista"));
    venda.setHrFechamento(new Date());
    if (!ConfigCmd.getBoooleanConfig(venda.getEmp(), Config.V.NAVEGACAO_VENDA_INDIVIDUAL_CHECK_IN_OUT))
      venda.setHrSaida(new Date());
    venda.setUsrFechou(usr);
    venda.update();
    String sql = "update Mesa set vd=null, mes_aberta=null where Emp=? and Vd=?";
    new Venda().execUpdate(sql, venda.getEmp(), venda.getVd());
    // A sale with no items or payments can be detached from its turno (Trn null) when configured.
    if (venda.getQtdItens() == 0) {
      if (
          venda.getItens().size() == 0
          && venda.getPagamentos().size() == 0
          && ConfigCmd.getBoooleanConfig(venda.getEmp(), Config.V.NAVEGACAO_SOME_VENDA_SEM_CONSUMO)
      ) {
        String sql1 = "update Venda set Trn=null where Emp=? and Vd=?";
        new Venda().execUpdate(sql1, venda.getEmp(), venda.getVd());
      }
    } else {
      double vrRepique = venda.getVrRepique();
      double vrProdutos = venda.getVrProdutos();
      if ((vrProdutos*vrRepique) > 0) {
        // Otherwise the final repique is spread over items in proportion to their net value. The
        // factor is rounded to 4 decimals, with 0.00001 added first so ratios that should end in 5
        // round up despite floating-point error. Example: repique 10.00 on products 80.00 gives
        // 0.125 → 0.1250, so a 40.00 item gets 5.00.
        double fator = Math.round(vrRepique*10000/vrProdutos + 0.00001)/10000.0;
        String sql1 = "update VendaItem  set itm_vrrepique=(itm_qtd*itm_vrunitario - ifnull(itm_vrdesconto,0))*"+fator+" where emp=? and vd=? and itm_status not in ('X','Y')";
        new VendaItem().execUpdate(sql1, venda.getEmp(), venda.getVd());
      }
    }
    LogCmd.log(usr, "fecha", null, venda, new Turno(venda));
    EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(venda.getEmp(), venda.getTrn());
    PrintCmd.printExpedicao(venda.getEmp(), venda.getVd(), usr);
    return _getVendaCompleta(venda.getEmp(), venda.getVd());
  }

  /**
   * Closing is allowed only with non-negative payments, falta exactly 0 (neither missing nor
   * overpaid) and no 'A' or 'B' status in the sinalizacao. An already closed sale passes
   * unchecked.
   */
  private static Venda verificaSePodeFechar(Venda v) {
    if (v.isFechada())
      return v;
    if (v.getVrPagamentos() < 0)
      throw new ToInterfaceException("Valor dos pagamentos menor que ZERO.");
    if (v.getVrFalta() > 0)
      throw new ToInterfaceException("Venda faltando valor.");
    if (v.getVrFalta() < 0)
      throw new ToInterfaceException("Venda sobrando valor.");
    if (v.temSinalizacao('A', 'B'))
      throw new ToInterfaceException("Produtos na cesta.");
    return v;
  }

}
