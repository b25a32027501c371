/*
 * Builds HTML e-mail summaries for one company, both body and subject: a monthly financial summary
 * and a per-shift summary. The financial summary comes from one web action or a direct call to
 * getResumoFinanceiroHtml. That method works out the date windows and then calls the section
 * builders in a fixed order. Each builder appends to the same EMailStringBuffer, and some also add
 * subject fragments, so call order sets both the section order and the subject text. Most sections
 * catch their own exceptions and write a red error line instead, so one failing query does not
 * stop the rest of the message.
 */
package renrenix.cmds;

import renrenix.cmds.fin.ClassificacaoCmd;
import renrenix.cmds.fin.ContasPagarCmd;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.Config;
import renrenix.entities.Lancamento;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.knowm.xchart.BitmapEncoder;

import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.util.EMailStringBuffer;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

/**
 * Holds the financial-summary web action and the static builders it and other callers use; the
 * only instance state used is the inherited response.
 */
public class ResumosCmd extends RenreNixCmd
{
  /**
   * Request parameter names; ANO_MES is the name the action binds the optional month to.
   */
  public static class P { public static final String ANO_MES = "anomes"; }

  /**
   * Sums the values of entries whose debit cost-centre code is c or lies under it. Matching needs
   * an exact code or c followed by a dot, so for c="1.2" the codes "1.2" and "1.2.3" count but
   * "1.20" does not. Entries with an empty debit code never match a real code; htmlReceitas fills
   * those codes in before calling this.
   */
  private static double getValorCCDeb(List<Lancamento> ll, String c)
  {
    double v = 0;
    for (Lancamento l : ll)
    {
      String s = l.getCCDebCodigo();
      if (!s.equals(c) && !s.startsWith(c+"."))
        continue;

      v += l.getValor();
    }
    return v;
  }

  /**
   * Same prefix rule as getValorCCDeb, but on the credit code, and with its own fallback for empty
   * codes.
   */
  private static double getValorCCCred(List<Lancamento> ll, String c)
  {
    double v = 0;
    for (Lancamento l : ll)
    {
      String s = l.getCCCredCodigo();
      // An empty credit code is treated as "X._" plus the group description, the same label
      // htmlCompras writes into such entries, so the "X" rows find them.
      if (s.isEmpty())
        s = "X._" + l.getString("grp_desc");
      if (!s.equals(c) && !s.startsWith(c+"."))
        continue;

      v += l.getValor();
    }
    return v;
  }

  /**
   * The ampersand is replaced first; doing it later would turn the entities produced by the other
   * replacements into "&amp;lt;" and similar. A null input comes back as null.
   */
  private static String escapeHtml(String s)
  {
    if (s == null)
      return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Open only to the "financeiro" role; emp is required and the month defaults to an empty string,
   * which means the current period.
   */
  @Cmd.Action @Cmd.Security(roles="financeiro")
  public HttpServletResponse getResumoFinanceiro(
      @Cmd.Param(name = "emp") int emp
      ,@Cmd.Param(name = P.ANO_MES, defaultValue = "") String anoMes
    ) throws Exception
  {
    EMailStringBuffer conteudo = getResumoFinanceiroHtml(emp, anoMes);

    // The HTML is written straight to the inherited servlet response as UTF-8, and the same
    // response object is returned.
    response.setContentType("text/html");
    response.setCharacterEncoding("UTF-8");
    response.getWriter().print(conteudo.toString());
    return response;
  }

  /**
   * A null or empty anoMes means the current period. With a month given, every section starts at
   * the first day of that month, including the "Ultimos 30d" row. Without one, that row starts 30
   * days back while the other sections start at the first of the current month. All windows end at
   * dUltimoDiaMes.
   */
  public static EMailStringBuffer getResumoFinanceiroHtml(int emp, String anoMes) throws SQLException, ParseException
  {
    // Normalised so the isEmpty checks below can be used without null tests.
    if (anoMes == null)
      anoMes = "";

    NFeEmpresa nfeEmpresa = new NFeEmpresa().retrieveOne("select e.*,ne.* from Empresa e left join NFeEmpresa ne on ne.emp=e.emp where e.emp=?", emp);
    Date agora = new Date();
    Date hoje = Datetime.trunc(agora);
    Date ontem = Datetime.sumDays(hoje, -1);

    // On the first day of a month, yesterday belongs to the previous month, so an empty period
    // switches to yesterday's year-month. For example, a run on March 1 reports all of February
    // instead of a one-day March.
    if (anoMes.isEmpty() && ontem.before(Datetime.getFirstDayOfMonth(agora)))
      anoMes = Datetime.toStr_YYYY_MM(ontem);

    // Defaults for the current period; both are replaced below when a month is known, which also
    // covers the first-of-month switch above.
    Date dPrimeiroDiaMes = Datetime.getFirstDayOfMonth(hoje);
    Date d30DiaAtras = Datetime.sumDays(hoje, -30);
    if (!anoMes.isEmpty())
      dPrimeiroDiaMes = d30DiaAtras = Datetime.firstDayOfMonth(anoMes);
    // Last day of the month of dPrimeiroDiaMes. The queries compare against it with BETWEEN,
    // which includes both ends.
    Date dUltimoDiaMes = Datetime.getLastDayOfMonth(dPrimeiroDiaMes);

    // One buffer carries both the HTML body and the subject line built by appendSubject.
    EMailStringBuffer msg = new EMailStringBuffer();


    msg.css("table, th, td {   border: 1px solid black; }");

    msg.div("style='font-family: arial'");
    // The subject starts with the company name and weekday; later sections append their fragments
    // after it.
    String assunto = "[F-"+nfeEmpresa.getString("emp_nome")+"] "+Datetime.dayOfWeekS(agora);
    msg.appendSubject(assunto);

    // The italic header always shows "Mes:" followed by the period, which is empty when no month
    // applies.
    msg.append(escapeHtml("["+nfeEmpresa.getString("emp_nome")+"] Resumo Financeiro")).i().sp()
      .append(escapeHtml("Mes:"+anoMes)).sp()
      .append(Datetime.toStr_DD_MMM(agora)).sp()
      .append(Datetime.toStr_HH_MM(agora))
    ._i();

    // The bold month is shown only when a specific month is in effect, including the one chosen on
    // the first day of the month.
    if (!anoMes.isEmpty())
      msg.b().append(" Mes:").append(escapeHtml(anoMes))._b();

    // Runs before the other sections so a certificate warning appears at the top and its subject
    // fragment comes first.
    htmlCertificado(nfeEmpresa, msg);

    // Uses the 30-day start, or the month start when a month is set; this section also appends the
    // sales arrow, value and C/V ratio to the subject.
    htmlComprasXVendas(emp, d30DiaAtras, dUltimoDiaMes, msg);

    // Receives the period string rather than dates; ContasPagarCmd interprets it.
    htmlContasAPagar(emp, anoMes, hoje, msg);

    htmlDescontos(emp, dPrimeiroDiaMes, dUltimoDiaMes, msg);

    htmlReceitas(emp, dPrimeiroDiaMes, dUltimoDiaMes, msg);

    htmlCompras(emp, dPrimeiroDiaMes, dUltimoDiaMes, msg);

    return msg;
  }


  /**
   * Reports purchases by credit cost centre for one date window. It loads purchases by NF date and
   * the classified entries of each one. It collects every code with all its parent codes and sorts
   * them into a tree. It then prints one row per code: the period total, the share of the grand
   * total, and columns for the five latest purchases, plus one more column summing the older ones.
   * Codes starting with "P." are left out.
   */
  public static void htmlCompras(int emp, Date dPrimeiroDiaMes, Date dUltimoDiaMes, EMailStringBuffer msg)
  {
    try
    {
      final String sufixo = "%";

      String sql = "select c.*,f.frn_alias from Compra c" +
          "   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn" +
          " where c.emp=? and c.cmp_dtnf between ? and ? order by c.cmp_dtnf, c.cmp";
      Date d0 = dPrimeiroDiaMes;
      Date d1 = dUltimoDiaMes;
      List<Compra> compras = new Compra().retrieveListParameters(sql, emp, d0, d1);

      // With no purchases in the window the whole section, heading included, is omitted.
      if (compras.size() > 0)
      {
        // Number of individual purchase columns; older purchases are summed into one extra column.
        final int LIMITE_COMPRAS = 5;
        msg.hr();
        msg.h3().append("Compras por Centro de Custo")._h3();
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0'")
            .td().append("Centro de Custo")._td()
            .td("align=center").append("Total Mes")._td()
            .td("align=center").append("%")._td()
            ;

        double total = 0;

        // Distinct cost-centre codes seen in the window, parents included; order is set later by
        // sorting.
        List<String> list = new ArrayList();

        // Counts the header columns after "%": it starts at 1 and grows by one per shown purchase
        // and one for "...". The total row spans colspan-1 cells, which is the number of
        // per-purchase columns.
        int colspan = 1;
        double outros;
        // The query sorts by date ascending, so walking from the end starts at the newest
        // purchase. compras.size()-i < 6 holds for the last five indices. With 8 purchases, i=7..3
        // gives 1..5 and gets a column, while i=2 gives 6 and does not.
        for(int i=compras.size()-1;i>=0;i--)
        {
          Compra t = compras.get(i);
          if (compras.size()-i < LIMITE_COMPRAS+1)
          {
            colspan++;
            msg.td("align=center").append("#").append(t.getCmp()).br().append(Datetime.toStr_DD_MMM(t.getDtNF()));
            String texto = Str.left(t.getString("frn_alias"), 7);
            msg.br().small().append(escapeHtml(texto));
          }

          // Entries are loaded for every purchase, not only the shown ones, because the row totals
          // and the grand total cover the whole window.
          List<Lancamento> ll = ClassificacaoCmd.getCompraLancamentos(emp, t.getCmp());

          for (Lancamento l : ll)
          {
            String s = l.getCCCredCodigo();
            if (s.isEmpty())
            {
              // The fallback label is written back into the entry, so the later getValorCCCred
              // calls on these cached entries see the same code that was registered here.
              l.setCCCredCodigo("X._"+l.getString("grp_desc"));
              s = l.getCCCredCodigo();
            }

            // Planned-type codes starting with "P." add nothing to the grand total and never
            // become rows.
            if (s.startsWith("P."))
              continue;

            // Each entry is counted once, at its own code, so the grand total does not double
            // count parent rows.
            total += l.getValor();

            // registra o codigo e todos os seus niveis superiores
            List<String> cc = list;
            // Registers a new code and walks up its dotted prefixes. "1.2.3" adds "1.2.3", "1.2"
            // and "1". A code already in the list already has its parents, because they were added
            // when it first went in, so it is skipped whole.
            if (!cc.contains(s))
            {
              cc.add(s);

              while (s.indexOf('.') != -1)
              {
                s = s.substring(0, s.lastIndexOf('.'));
                if (!cc.contains(s))
                  cc.add(s);
              }
            }
          }
          // Caches the entries on the purchase so the row loop below can reuse them without
          // querying again.
          t.setTransient(Lancamento.class, ll);
        }
        // The "..." header column exists only when some purchases are not shown one by one.
        if (compras.size() > LIMITE_COMPRAS)
        {
          colspan++;
          msg.td("align=center").i().append("...")._td();
        }
        msg._tr();


        // A plain string sort puts each parent right before its children, because a parent is a
        // prefix and '.' sorts before digits: "1", "1.2", "1.2.3", "10". Segments compare as text,
        // so "1.10" comes before "1.2".
        Collections.sort(list);

        for (String cc : list)
        {
          // Depth equals the number of dots: "1" is 0 and "1.2.3" is 2. It drives indentation and
          // style.
          int nivel = Str.countChar(cc, '.');
          String ccHtml = escapeHtml(cc);
          String texto = (nivel==0? "":"style='padding-left:"+(nivel*10)+";'");

          // Level 0 is large and yellow, level 1 bold cyan, level 2 keeps this medium default, and
          // level 3 or deeper is small.
          String style = "style='font-size:medium;'";
          if (nivel==0)
            style = "style='font-weight:bold;font-size:large;background-color:#ffffcc;'";
          else
          if (nivel==1)
            style = "style='font-weight:bold;background-color:#ceffff;font-size:medium;'";
          else
          if (nivel >= 3)
            style = "style='font-size:small;'";

          msg.nl().tr(style)
            .td(texto).append(ccHtml)
            ;
          // tot covers every purchase in the window for this code; outros collects only the
          // purchases beyond the shown five.
          double tot = 0;
          outros = 0;
          String html = "";
          for (int i=compras.size()-1;i>=0;i--)
          {
            Compra t = compras.get(i);
            // Prefix matching makes a parent row include all its children. For example, "1" sums
            // the entries of "1.2" and "1.3".
            double v = getValorCCCred((List<Lancamento>)t.getTransient(Lancamento.class), cc);
            tot += v;
            if (compras.size()-i < LIMITE_COMPRAS+1)
              html += "<td align=right><small>"+Str.moneyEconomize("R$", v)+"</td>";
            else
              outros += v;
          }
          if (compras.size()>LIMITE_COMPRAS)
            html += "<td align=right><small>"+Str.moneyEconomize("R$", outros)+"</td>";
          String margem="";
          // The total cell of nested rows gets 20 pixels of right padding per level, which offsets
          // child amounts from their parents.
          if (nivel != 0)
            margem = "style='padding-right:"+(nivel*20)+"'";
          msg.td("align=right", margem).append(Str.moneyEconomize("R$", tot))._td();
          // The share is printed only when tot and total have the same nonzero sign, which also
          // avoids dividing by zero. For example, tot 250 and total 1000 give 25.0%.
          if (tot*total > 0)
            msg.td("align=center").append(Util.round1(100*tot / total)).append(sufixo)._td();
          else
            msg.td()._td();
          msg.append(html);
          msg._tr();
        }

        // The closing row repeats the grand total at 100% and pads the remaining per-purchase
        // columns with one spanning cell.
        msg.tr("style='font-weight:bold;font-size:medium;'")
          .td("align=right").i().append("Total").sp().sp()._td()
          .td("align=right").append(Str.moneyEconomize("R$", total))._td()
          .td().append("100%")._td()
          .td("colspan="+(colspan-1)).i().append("").sp().sp()._td();
        msg._table();
      }
    }
    catch (Exception e)
    {
      // The stack trace goes to standard output between blank lines; the email gets a red message,
      // so the sections after this one still build.
      System.out.println();System.out.println();System.out.println();System.out.println();System.out.println();System.out.println();
      e.printStackTrace();
      msg.br().redB().append("Não foi possível ler COMPRAS").br().br().append(escapeHtml(e.getMessage()))._redB();
      System.out.println();System.out.println();System.out.println();System.out.println();System.out.println();System.out.println();
    }
  }

  /**
   * Reports revenue by debit cost centre for the shifts whose management date lies in the window.
   * It follows the layout of htmlCompras, but with per-shift columns for the four latest shifts.
   * Sales entries come from ClassificacaoCmd, and every entry counts toward the grand total.
   */
  public static void htmlReceitas(int emp, Date dPrimeiroDiaMes, Date dUltimoDiaMes, EMailStringBuffer msg)
  {
    try
    {
      final String sufixo = "%";

      String sql = "select * from Turno " +
          " where emp=? and trn_dtgerencial between ? and ? order by trn";
      Date d0 = dPrimeiroDiaMes;
      Date d1 = dUltimoDiaMes;
      List<Turno> tt = new Turno().retrieveListParameters(sql, emp, d0, d1);

      // No shifts in the window means no section at all.
      if (tt.size() > 0)
      {
        final int LIMITE_TURNOS = 4;
        msg.hr();
        msg.h3().append("Receitas por Centro de Custo")._h3();
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0;font-size:medium;'")
            .td().append("Centro de Custo")._td()
            .td("align=center").append("Total Mes")._td()
            .td("align=center").append("%")._td()
            ;

        double total = 0;

        List list = new ArrayList<String>();

        int colspan = 1;
        double outros;
        // tt.size()-i < 5 selects the last four shifts, newest first, as header columns.
        for(int i=tt.size()-1;i>=0;i--)
        {
          Turno t = tt.get(i);
          if (tt.size()-i < LIMITE_TURNOS+1)
          {
            colspan++;
            msg.td("align=center").append("#").append(t.getTrn()).br().small().append(Datetime.toStr_DD_MMM(t.getDtGerencial()))._small();
            if (!t.getDesc().isEmpty())
              msg.br().append(escapeHtml(t.getDesc()));
          }

          List<Lancamento> ll = ClassificacaoCmd.getVendasLancamentos(emp, t.getTrn());

          for (Lancamento l : ll)
          {
            // Every entry adds to the grand total, before its code is normalised, so nothing is
            // excluded here.
            total += l.getValor();
            String s = l.getCCDebCodigo();
            if (s.isEmpty())
            {
              // getValorCCDeb has no fallback of its own, so this write-back is what lets the
              // "X._" rows find their entries.
              l.setCCDebCodigo("X._"+l.getString("grp_desc"));
              s = l.getCCDebCodigo();
            }

            // registra o codigo e todos os seus niveis superiores
            List<String> cc = list;
            if (!cc.contains(s))
            {
              cc.add(s);

              while (s.indexOf('.') != -1)
              {
                s = s.substring(0, s.lastIndexOf('.'));
                if (!cc.contains(s))
                  cc.add(s);
              }
            }
          }
          t.setTransient(Lancamento.class, ll);
        }
        if (tt.size() > LIMITE_TURNOS)
        {
          msg.td("align=center").i().append("...")._td();
          colspan++;
        }
        msg._tr();


        // The raw list holds only Strings, so the natural string order applies, with parents
        // before children.
        Collections.sort(list);

        for (Object ss : list)
        {
          String cc = (String)ss;

          int nivel = Str.countChar(cc, '.');
          String texto = (nivel==0? "":"style='padding-left:"+(nivel*10)+";'");

          String style = "style='font-size:medium;'";
          if (nivel==0)
            style = "style='font-weight:bold;font-size:large;background-color:#ffffcc;'";
          else
          if (nivel==1)
            style = "style='font-weight:bold;background-color:#ceffff;font-size:medium;'";
          else
          if (nivel >= 3)
            style = "style='font-size:small;'";

          msg.nl().tr(style)
            .td(texto).append(escapeHtml(cc))
            ;
          double tot = 0;
          outros = 0;
          String html = "";
          for (int i=tt.size()-1;i>=0;i--)
          {
            Turno t = tt.get(i);
            // Sums this shift's cached entries under the row code, children included.
            double v = getValorCCDeb((List<Lancamento>)t.getTransient(Lancamento.class), cc);
            tot += v;
            if (tt.size()-i < LIMITE_TURNOS+1)
              html += "<td align=right><small>"+Str.moneyEconomize("R$", v)+"</td>";
            else
              outros += v;
          }
          if (tt.size()>LIMITE_TURNOS)
            html += "<td align=right><small>"+Str.moneyEconomize("R$", outros)+"</td>";
          String margem="";
          if (nivel != 0)
            margem = "style='padding-right:"+(nivel*20)+"'";
          msg.td("align=right", margem).append(Str.moneyEconomize("R$", tot))._td();
          if (tot*total > 0)
            msg.td("align=center").append(Util.round1(100*tot / total)).append(sufixo)._td();
          else
            msg.td()._td();
          msg.append(html);
          msg._tr();
        }

        msg.tr("style='font-weight:bold;font-size:medium;'")
          .td("align=right").i().append("Total").sp().sp()._td()
          .td("align=right").append(Str.moneyEconomize("R$", total))._td()
          .td().append("100%")._td()
          .td("colspan="+(colspan-1)).i().append("").sp().sp()._td();
        msg._table();
      }
    }
    catch (Exception e)
    {
      // Unlike the purchases section, no stack trace is printed; only the red message reaches the
      // email.
      msg.br().redB().append("Não foi possível ler VENDAS por Turno").br().br().append(escapeHtml(e.getMessage()))._redB();
    }
  }

  /**
   * Reports discounts by credit cost centre for the shifts in the window, with the same layout and
   * four-shift limit as htmlReceitas. Entries without a credit code are put into one of two
   * buckets, chosen by their description.
   */
  public static void htmlDescontos(int emp, Date dPrimeiroDiaMes, Date dUltimoDiaMes, EMailStringBuffer msg)
  {
    try
    {
      final String sufixo = "%";

      String sql = "select * from Turno " +
          " where emp=? and trn_dtgerencial between ? and ? order by trn";
      Date d0 = dPrimeiroDiaMes;
      Date d1 = dUltimoDiaMes;
      List<Turno> tt = new Turno().retrieveListParameters(sql, emp, d0, d1);

      if (tt.size() > 0)
      {
        final int LIMITE_TURNOS = 4;
        msg.hr();
        msg.h3().append("Descontos por Centro de Custo")._h3();
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0;font-size:medium;'")
            .td().append("Centro de Custo")._td()
            .td("align=center").append("Total Mes")._td()
            .td("align=center").append("%")._td()
            ;

        double total = 0;

        List list = new ArrayList<String>();

        int colspan = 1;
        double outros;
        for(int i=tt.size()-1;i>=0;i--)
        {
          Turno t = tt.get(i);
          if (tt.size()-i < LIMITE_TURNOS+1)
          {
            colspan++;
            msg.td("align=center").append("#").append(t.getTrn()).br().small().append(Datetime.toStr_DD_MMM(t.getDtGerencial()))._small();
            if (!t.getDesc().isEmpty())
              msg.br().append(escapeHtml(t.getDesc()));
          }

          List<Lancamento> ll = ClassificacaoCmd.getDescontosLancamentos(emp, t.getTrn());

          for (Lancamento l : ll)
          {
            // Every discount entry counts toward the grand total, whatever its code.
            total += l.getValor();
            String s = l.getCCCredCodigo();
            if (s.isEmpty())
            {
              // A description containing "arredondamento" goes to "X._Arred"; any other uncoded
              // entry goes to "X._Outros".
              if (l.getDesc().contains("arredondamento"))
                s = "X._Arred";
              else
                s = "X._Outros";
              // Writing the bucket back matters: otherwise getValorCCCred would apply its own
              // group-description fallback and never match these bucket rows.
              l.setCCCredCodigo(s);
            }

            // registra o codigo e todos os seus niveis superiores
            List<String> cc = list;
            if (!cc.contains(s))
            {
              cc.add(s);

              while (s.indexOf('.') != -1)
              {
                s = s.substring(0, s.lastIndexOf('.'));
                if (!cc.contains(s))
                  cc.add(s);
              }
            }
          }
          t.setTransient(Lancamento.class, ll);
        }
        if (tt.size() > LIMITE_TURNOS)
        {
          msg.td("align=center").i().append("...")._td();
          colspan++;
        }
        msg._tr();


        Collections.sort(list);

        for (Object ss : list)
        {
          String cc = (String)ss;

          int nivel = Str.countChar(cc, '.');
          String texto = (nivel==0? "":"style='padding-left:"+(nivel*10)+";'");

          String style = "style='font-size:medium;'";
          if (nivel==0)
            style = "style='font-weight:bold;font-size:large;background-color:#ffffcc;'";
          else
          if (nivel==1)
            style = "style='font-weight:bold;background-color:#ceffff;font-size:medium;'";
          else
          if (nivel >= 3)
            style = "style='font-size:small;'";

          msg.nl().tr(style)
            .td(texto).append(escapeHtml(cc))
            ;
          double tot = 0;
          outros = 0;
          String html = "";
          for (int i=tt.size()-1;i>=0;i--)
          {
            Turno t = tt.get(i);
            // Uses the cached entries whose empty codes were already replaced with the buckets
            // above.
            double v = getValorCCCred((List<Lancamento>)t.getTransient(Lancamento.class), cc);
            tot += v;
            if (tt.size()-i < LIMITE_TURNOS+1)
              html += "<td align=right><small>"+Str.moneyEconomize("R$", v)+"</td>";
            else
              outros += v;
          }
          if (tt.size()>LIMITE_TURNOS)
            html += "<td align=right><small>"+Str.moneyEconomize("R$", outros)+"</td>";
          String margem="";
          if (nivel != 0)
            margem = "style='padding-right:"+(nivel*20)+"'";
          msg.td("align=right", margem).append(Str.moneyEconomize("R$", tot))._td();
          if (tot*total > 0)
            msg.td("align=center").append(Util.round1(100*tot / total)).append(sufixo)._td();
          else
            msg.td()._td();
          msg.append(html);
          msg._tr();
        }

        msg.tr("style='font-weight:bold;font-size:medium;'")
          .td("align=right").i().append("Total").sp().sp()._td()
          .td("align=right").append(Str.moneyEconomize("R$", total))._td()
          .td().append("100%")._td()
          .td("colspan="+(colspan-1)).i().append("").sp().sp()._td();
        msg._table();
      }
    }
    catch (Exception e)
    {
      msg.br().redB().append("Não foi possível ler DESCONTOS por Turno").br().br().append(escapeHtml(e.getMessage()))._redB();
    }
  }

  /**
   * Lists the payable instalments returned by ContasPagarCmd.getContasAPagar. The call gets the
   * month when one is set and "10" otherwise. Row colour depends on the due date and on whether an
   * entry is linked in "lan".
   */
  public static void htmlContasAPagar(int emp, String anoMes, Date hoje, EMailStringBuffer msg)
  {
    try
    {
      List<CompraDuplicata> xx = ContasPagarCmd.getContasAPagar(emp, (anoMes.isEmpty()? "10":anoMes));
      // An empty result leaves the section out entirely.
      if (xx.size() > 0)
      {
        msg.hr();
        msg.h3().append("Contas a Pagar")._h3();
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0;font-size:medium;'")
            .td().append("Venc")._td()
            .td().append("Dt.NF")._td()
            .td().append("Dt.Est")._td()
            .td("align=right").append("Valor")._td()
            .td().append("Lan")._td()
            .td().append("Fornecedor")._td()
            .td().append("Boleto")._td()
            .td().append("Obs")._td()
            .td().append("Cmp")._td()
          ._tr();

        for (CompraDuplicata x : xx)
        {
          Object lan = x.get("lan");
          String obs = "";

          String style = "style='font-size:medium;'";
          // Without a due date the row keeps the default style.
          if (x.getDtVencimento() != null)
          {
            // hoje is midnight of today, so anything earlier than tomorrow's midnight, today
            // included, counts as due. Due rows with lan 0 are yellow and bold; due rows with an
            // entry keep the default; future ones are light cyan.
            if (x.getDtVencimento().before(Datetime.sumDays(hoje, 1)))
            {
              if (x.getInt("lan")==0)
                style = "style='background-color:yellow;font-weight:bold;font-size:medium;'";
            }
            else
              style = "style='background-color:#ceffff;font-size:medium;'";
          }
          msg.nl().tr(style);
          msg.td().nobr().append(Datetime.toStr_DD_MMM(x.getDtVencimento()))._td();
          msg.td().nobr().append(Datetime.toStr_DD_MMM(x.getDate("cmp_dtnf")))._td();
          msg.td().nobr().append(Datetime.toStr_DD_MMM(x.getDate("cmp_dtestoque")))._td();
          // A zero face value falls back to the purchase's total value.
          double vrFace = x.getVrFace();
          if (vrFace == 0)
            vrFace = x.getDouble("cmp_vrtotal");
          msg.td("align=right").append(Str.money("R$", vrFace))._td();
          msg.td("align=center");
            // A positive lan is shown in small blue italics. A null lan is shown as "---" in red
            // bold.
            if (x.getInt("lan") > 0)
              msg.blue().small().i();
            if (lan==null)
            {
              lan = "---";
              msg.redB();
            }
            msg.append(lan);
          msg._td();
          msg.td().append(escapeHtml(x.getString("frn_alias")))._td();
          msg.td("style='font-family:Courier, monospace'").small().append(escapeHtml(x.getCodigo()))._td();
          msg.td().append(obs)._td();
          msg.td().small().i().append(x.getCmp())._td();
          msg._tr();
        }

        msg._table();
      }
    }
    catch (Exception e)
    {
      msg.br().redB().append("Não foi possível ler CONTAS A PAGAR").br().br().append(escapeHtml(e.getMessage()))._redB();
    }
  }

  /**
   * Builds the cost/sales table from two queries. The first totals sales and purchases for one
   * window, from d30DiaAtras to dUltimoDiaMes. The second gives the same per month over roughly
   * the last thirteen months. Arrows and colours compare each figure with the average of the
   * earlier months, using a 1% band. The window row also feeds the subject line with a sales
   * arrow, the sales value and the C/V ratio.
   */
  public static void htmlComprasXVendas(int emp, Date d30DiaAtras, Date dUltimoDiaMes,
      EMailStringBuffer msg)
  {
    try
    {
      String alinhamento = "align='center'";

      // ******* Compras X Vendas - Ultimos 30d
      String sql = "select vendas.$Vr_Produtos as $Vendas, compras.$Vr_Compras as $Compras, round(100*compras.$Vr_Compras/vendas.$Vr_Produtos) as fator "+
          " from \n"+
          " (\n"+
          " Select 'x' as x, sum(v.Vd_QtdItens) Qtd_Itens, sum(v.Vd_VrPagamentos) $Vr_Pagamentos, sum(v.Vd_VrProdutos) $Vr_Produtos, sum(v.Vd_VrRepique) $Vr_Repique, sum(v.Vd_VrCouvert) $Vr_Couvert\n" +
          "   , sum(v.Vd_VrDescontos) $Vr_Desconto\n" +
          "   from Turno t join Venda v on t.emp=v.emp and t.trn=v.trn\n" +
          "   where t.Emp=? \n" +
          "   and t.Trn_DtGerencial between ? and ? \n" +
          " ) vendas \n"+
          " left join (SELECT 'x' as x, sum(ci.cit_vrtotal) as $Vr_Compras\n"+
          "  , sum(ifnull(ci.cit_qtd, ci.cit_qtdfornecedor)) as cit_qtd\n"+
          "  FROM Compra c\n"+
          "  left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp\n"+
          "  where c.emp=? \n"+
          "  and c.Cmp_DtNF between ? and ? \n"+
          " ) compras\n"+
          " on compras.x = vendas.x";
      Date d0 = d30DiaAtras;
      Date d1 = dUltimoDiaMes;
      // The parameters repeat because each subquery takes its own emp and date range.
      Entity totalGeral = new Entity().retrieveOne(sql, emp, d0, d1, emp, d0, d1);


      // ******* Compras X Vendas - por mes
      sql = "select MesVD\n" +
          " ,vendas.$Vr_Produtos as $Vendas, compras.$Vr_Compras as $Compras, round(100*compras.$Vr_Compras/vendas.$Vr_Produtos) as fator "+
          " from \n"+
          " (\n"+
          " Select left(concat('',t.Trn_DtGerencial),7) MesVD" +
          "   , sum(v.Vd_Pessoas) Pessoas\n" +
          "   , sum(v.Vd_QtdItens) Qtd_Itens" +
          "   , sum(v.Vd_VrPagamentos) $Vr_Pagamentos" +
          "   , sum(v.Vd_VrProdutos) $Vr_Produtos" +
          "   , sum(v.Vd_VrRepique) $Vr_Repique" +
          "   , sum(v.Vd_VrCouvert) $Vr_Couvert\n" +
          "   , sum(v.Vd_VrDescontos) $Vr_Desconto\n" +
          "   from Turno t join Venda v on t.emp=v.emp and t.trn=v.trn\n" +
          "   where t.Emp=? \n" +
          "   and t.Trn_DtGerencial between ? and ? \n" +
          "   group by left(concat('',t.Trn_DtGerencial),7)\n"+
          " ) vendas \n"+
          " left join (SELECT left(concat('',ifnull(c.Cmp_DtNF, c.Cmp_DtGerencial)),7) as MesNF\n"+
          "  , sum(ci.cit_vrtotal) as $Vr_Compras\n"+
          "  , sum(ifnull(ci.cit_qtd, ci.cit_qtdfornecedor)) as cit_qtd\n"+
          "  FROM Compra c\n"+
          "  left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp\n"+
          "  where c.emp=? \n"+
          "  and c.Cmp_DtNF between ? and ? \n"+
          "  group by left(concat('',ifnull(c.Cmp_DtNF, c.Cmp_DtGerencial)),7)\n"+
          " ) compras\n"+
          " on compras.MesNF = vendas.MesVd";
      d1 = dUltimoDiaMes;
      // d1 is the last day of the month. Going back 370 days and truncating to that month's
      // first day covers the current month plus about twelve earlier ones.
      d0 = Datetime.getFirstDayOfMonth(Datetime.sumDays(d1, -370));
      List<Entity> list = new Entity().retrieveListParameters(sql, emp, d0, d1, emp, d0, d1);
      // Without monthly rows the section is skipped, even if the window totals exist.
      if (list.size() > 0)
      {
        msg.hr();
        msg.h3().append("Custo / Vendas")._h3();
        msg.table("style='border: 1px solid black'")
          .tr("style='font-weight:bold;background-color:#c0c0c0;font-size:medium;'")
            .td("style='padding-left:4;padding-right:4;'", "width="+100, alinhamento).append("Mes")._td()
            .td("align=right", "style='padding-left:4;padding-right:4;'", "width="+120).append("Vendas")._td()
            .td("align=right", "style='padding-left:4;padding-right:4;'", "width="+120).append("Compras")._td()
            .td("align=center", "style='padding-left:4;padding-right:4;'", "width="+80).append("C/V")._td()
          ._tr();

        // medias sem o ultimo mes da lista
        double v=0, c=0;
        // Sums every entry except the last one in the list. The code treats that last entry as the
        // latest, still running month, so it stays out of the average it is compared with.
        for (int i=0;i < list.size()-1;i++)
        {
          Entity item = list.get(i);
          v += item.asDouble("$vendas");
          c += item.asDouble("$compras");
        }
        // The average ratio is a ratio of sums, not a mean of monthly ratios. For example, sales
        // of 100k and 300k with purchases of 40k and 90k give 130/400 = 32.5%, rounded to 33.
        int mP = (int)Math.round(100 * (v>0? c/v : 0));

        // With a single monthly row the divisor is zero, so both averages become NaN, every
        // comparison below is false, and only the neutral arrow appears.
        double mV = v / (list.size()-1), mC = c / (list.size()-1);

        String style = "style='font-size:medium;font-weight:bold;'";
        msg.nl().tr(style)
          .td("style='padding-left:4;padding-right:4;'", "width="+100, alinhamento).nobr().append("Ultimos 30d")._td();
        {
          v = totalGeral.asDouble("$vendas");
          c = totalGeral.asDouble("$compras");

          int fator = (int)Math.round(100 * ((v>0? c/v : 0)));
          String sV, sC;
          // Above 50000 the value is shown in whole thousands ("R$123k"), above 10000 in thousands
          // with one decimal, and otherwise as a whole-currency amount. If the rounded text ends
          // in ".0k", the ".0" is dropped, so 12.0k prints as R$12k.
          if (v > 50000)
            sV = "R$"+Util.round0(v/1000)+"k";
          else
          if (v > 10000)
            sV = "R$"+Util.round1(v/1000)+"k";
          else
            sV = Str.moneyInt("R$", v);
          if (sV.contains(".0k"))
            sV = sV.replaceAll("\\.0", "");
          if (c > 50000)
            sC = "R$"+Util.round0(c/1000)+"k";
          else
          if (c > 10000)
            sC = "R$"+Util.round1(c/1000)+"k";
          else
            sC = Str.moneyInt("R$", c);
          if (sC.contains(".0k"))
            sC = sC.replaceAll("\\.0", "");
          msg.td("align=right", "style='padding-left:10;padding-right:10;'").nobr();
            // Sales 1% or more above the average get a blue up arrow, sales 1% or more below get a
            // red down arrow, and anything in between gets the two-way arrow.
            if (v >= (mV*1.01))
            {
              msg.blue();
              msg.b().append("&#8679;")._b();
            }
            else
            if (v <= (mV*0.99))
            {
              msg.red();
              msg.b().append("&#8681;")._b();
            }
            else
              msg.b().append("&#8660;")._b();
            msg.sp().append(sV)._td();
          msg.td("align=right", "style='padding-left:10;padding-right:4;'").nobr();
            // The purchase colours are the reverse of sales: higher purchases are red and lower
            // ones blue.
            if (c >= (mC*1.01))
            {
              msg.red();
              msg.b().append("&#8679;")._b();
            }
            else
            if (c <= (mC*0.99))
            {
              msg.blue();
              msg.b().append("&#8681;")._b();
            }
            else
              msg.b().append("&#8660;")._b();
            msg.sp().append(sC)._td();
          // The same sales comparison is repeated as Unicode arrows in the subject, followed by
          // the value and " C/V:" with the ratio.
          msg.td("align=right", "style='padding-left:10;padding-right:10;'").b();
            if (v >= (mV*1.01))
              msg.appendSubject(" \u21e7");
            else
            if (v <= (mV*0.99))
              msg.appendSubject(" \u21e9");
            else
              msg.appendSubject(" \u21d4");
            msg.appendSubject(sV);
            msg.appendSubject(" C/V:");
            msg.appendSubject(fator+"%");
            // The ratio is compared with mP inside a ±1% band. With mP 33, a ratio of 32 shows
            // blue with a down arrow, 34 red with an up arrow, and 33 neutral.
            if (fator<=(mP*0.99))
            {
              msg.blue();
              msg.appendSubject(" \u21e9");
            }
            else
            if (fator>=(mP*1.01))
            {
              msg.red();
              msg.appendSubject(" \u21e7");
            }
            else
              msg.appendSubject(" \u21d4");
            msg.append(fator).append("%")._td();
        }
        msg._tr();
        // Months print from the end of the list backwards. The first one printed, the latest, gets
        // medium text and arrows; the others get small text and colour only.
        for (int i=list.size()-1;i >= 0;i--)
        {
          style = "style='font-size:small;'";
          if (i==list.size()-1)
            style = "style='font-size:medium;'";

          // The "Média" row is printed just before the second-to-last entry, which places it right
          // after the latest month and above the months it averages.
          if (i==list.size()-2)
          {
            msg.nl().tr("style='background-color:#ceffff;font-size:medium;'");
              msg.td("style='padding-left:4;padding-right:4;'", "width="+100, alinhamento).nobr().append("Média")._td();

              int fator = (int)Math.round(100 * (mV>0? mC/mV : 0));
              String sV, sC;

              // The average and monthly rows use a spaced "R$ x k" format and only the 10000
              // threshold, unlike the window row above.
              if (mV > 10000)
                sV = "R$ "+Util.round1(mV/1000)+" k";
              else
                sV = Str.moneyInt("R$ ", mV);
              if (mC > 10000)
                sC = "R$ "+Util.round1(mC/1000)+" k";
              else
                sC = Str.moneyInt("R$ ", mC);
              msg.td("align=right", "style='padding-left:10;padding-right:10;'").nobr().append(sV)._td();
              msg.td("align=right", "style='padding-left:10;padding-right:4;'").nobr().append(sC)._td();
              msg.td("align=right", "style='padding-left:10;padding-right:10;'").b().append(fator).append("%")._td();
            msg._tr();

          }

          Entity item = list.get(i);
          msg.nl().tr(style);
            msg.td("style='padding-left:4;padding-right:4;'", "width="+100, alinhamento).nobr().append(item.getString("mesvd"))._td();
            double v1 = item.asDouble("$vendas");
            double c1 = item.asDouble("$compras");

            // The per-month ratio is zero when that month has no sales.
            int fator = (int)Math.round(100 * (v1>0? c1/v1 : 0));
            String sV, sC;
            if (v1 > 10000)
              sV = "R$ "+Util.round1(v1/1000)+" k";
            else
              sV = Str.moneyInt("R$ ", v1);
            if (c1 > 10000)
              sC = "R$ "+Util.round1(c1/1000)+" k";
            else
              sC = Str.moneyInt("R$ ", c1);
            msg.td("align=right", "style='padding-left:10;padding-right:10;'").nobr();
              if (v1 >= (mV*1.01))
              {
                msg.blue();
                if (i==list.size()-1)
                  msg.b().append("&#8679;")._b();
              }
              else
              if (v1 <= (mV*0.99))
              {
                msg.red();
                if (i==list.size()-1)
                  msg.b().append("&#8681;")._b();
              }
              else
              if (i==list.size()-1)
                msg.b().append("&#8660;")._b();
              msg.sp().append(sV)._td();
            msg.td("align=right", "style='padding-left:10;padding-right:4;'").nobr();
              if (c1 >= (mC*1.01))
              {
                msg.red();
                if (i==list.size()-1)
                  msg.b().append("&#8679;")._b();
              }
              else
              if (c1 <= (mC*0.99))
              {
                msg.blue();
                if (i==list.size()-1)
                  msg.b().append("&#8681;")._b();
              }
              else
              if (i==list.size()-1)
                  msg.b().append("&#8660;")._b();
              msg.sp().append(sC)._td();
            msg.td("align=right", "style='padding-left:10;padding-right:10;'").b();
              // The monthly ratio gets colour only, with no arrow, using the same ±1% band around
              // mP.
              if (fator<=(mP*0.99))
                msg.blue();
              else
              if (fator>=(mP*1.01))
                msg.red();
              msg.append(fator).append("%")._td();
          msg._tr();

        }
        msg._table();
      }
    }
    catch (Exception e)
    {
      msg.br().redB().append("Não foi possível ler COMPRAS x VENDAS").br().br().append(escapeHtml(e.getMessage()))._redB();
    }
  }

  /**
   * Writes the certificate status and returns the number of days left, or -999 when no expiry date
   * is known. An expired certificate, zero days or fewer, gets a red line and "/Cert Expirado" in
   * the subject. From 1 to 30 days it gets a red warning, but the subject note appears only at 10
   * days or fewer or above 26. A certificate 20 days from expiry is therefore flagged in the body
   * only.
   */
  public static long htmlCertificado(NFeEmpresa nfeEmpresa, EMailStringBuffer msg)
  {
    Date agora = new Date();
    Date certExpira = nfeEmpresa.getCertificadoExpiracao();
    long diasCertExpira = -999;
    if (certExpira != null)
    {
      diasCertExpira = Datetime.dateDiffInDays(agora, certExpira);
      // Once now is past the expiry date the difference is negated, so the expired branch below
      // can test for values of zero or less.
      if (agora.compareTo(certExpira) > 0)
        diasCertExpira *= -1;
    }
    if (diasCertExpira == -999)
      msg.br().append("* Sem informação de expiração de certificado").br();
    else
    if (diasCertExpira <= 0)
    {
      msg.br().redB().append("* Certificado EXPIRADO - ")
          .ddmmmyyyy(certExpira)
          .append(" [há "+(-diasCertExpira)+" dia(s)]")
        ._redB();
      msg.appendSubject("/Cert Expirado");
    }
    else
    if (diasCertExpira <= 30)
    {
      msg.br().redB().append("* Certificado expirando em ")
          .ddmmmyyyy(certExpira)
          .append(" ["+(diasCertExpira)+" dia(s)]")
        ._redB();
      if (diasCertExpira <= 10 || diasCertExpira > 26)
        msg.appendSubject("/Cert.Exp "+diasCertExpira+"d");
    }
    return diasCertExpira;
  }

  /**
   * Builds the shift report. In order, it adds the subject and header, the certificate status and
   * an NFC-e numbering check, then three sales charts and the value totals. Next come the discount
   * entries, payments by method and by user, and a cash ledger with running balances per user. It
   * ends with sales by user, the top products and the cancelled items.
   */
  public static EMailStringBuffer getResumoTurnoHtml(int emp, int trn) throws Exception
  {

    NFeEmpresa nfeEmpresa = new NFeEmpresa().retrieveOne("select e.*,ne.* from Empresa e left join NFeEmpresa ne on ne.emp=e.emp where e.emp=?", emp);
    Turno t = _getTurnoExistente(emp, trn);

    GerenciaCmd.carregaCaixaFinal(t);

    Date agora = new Date();

    EMailStringBuffer msg = new EMailStringBuffer();
    msg.div("style='font-family: arial'");

    String assunto = "[T-"+nfeEmpresa.getString("emp_nome")+"] "+Datetime.dayOfWeekS(t.getDtGerencial())+
        (t.getDesc().isEmpty()? "" : " "+t.getDesc());
    msg.appendSubject(assunto);

    // Ambiente "2" marks the company as running in fiscal homologation, which is flagged in both
    // the subject and the body.
    if (nfeEmpresa.getAmbiente().equals("2"))
    {
      msg.appendSubject(" HOMOLOGAÇÃO");
      msg.append("Empresa rodando em ambiente fiscal de HOMOLOGAÇÃO");
    }

    String cabecalho = "["+nfeEmpresa.getString("emp_nome")+"] Resumo de Turno #"+t.getTrn()+
        " "+Datetime.toStr_DD_MMM(t.getDtGerencial()) +
        " ("+Datetime.dayOfWeekS(t.getDtGerencial())+")"+
        (t.getDesc().isEmpty()? "" : " "+t.getDesc());

    msg.append(escapeHtml(cabecalho));

    // The returned day count is kept for the closing note at the end of the report.
    long diasCertExpira = htmlCertificado(nfeEmpresa, msg);

    // ******* [NFCe] Notas nnf fora de sequência Inconsistentes
    String sql =
      "select n.Emp,n.NF_Tipo, n.NF_Ambiente, n.NF_Serie" +
      ",n.NF_NNF, n.NF_ChaveAcesso, n.NF_HrEnvio " +
      ",n.NF_EnvioRespostaNRec, n.NF_ConsultaRespostaXMotivo, n.NF_Erro, n.NF_Autorizada, n.NF_Rejeitada, n.NF_Cancelada" +
      ", n.NF_Transmitida, n.NF_Inutilizada, n.NF_VrTotal, n.NF_VrST, n.NF_DriveId, n.nf_tpemis, n.nf_epecprotocolo " +
      "     ,v.Vd, v.Trn, v.Vd_MesaDesc" +
      " from Venda v " +
      "  " +
      " join NF n on n.emp=v.emp and n.vd=v.vd" +
      " where v.Emp="+emp+" "+
      "  and v.Trn="+trn+" " +
      "order by n.NF_NNF";
    List<NF> list = new NF().retrieveList(sql, 0, 2000);
    // nnf holds the last production, non-cancelled note number seen; zero means none has been seen
    // yet.
    int nnf=0;
    boolean aInutilizar = false;
    String nfsAInutilizar = "";
    boolean naoAutorizada = false;
    boolean epec = false;
    for (NF n : list)
    {
      // Homologation notes are ignored entirely and do not move nnf.
      if (n.isHomologacao())
        continue;

      // A jump to a number above nnf+1 means numbers were skipped. A lookup in NF for the same
      // type and series then decides whether the number is added to the list to void.
      if (nnf > 0 && n.getNnf() > nnf+1)
      {
        String ss = "select nf_nnf from NF where emp=? and nf_tipo=? and nf_ambiente='1' and nf_serie=? and nf_nnf=? and (nf_xml is not null or nf_driveid is not null)";
        if (new NF().retrieveOne(ss, n.getEmp(), n.getTipo(), n.getSerie(), nnf) == null)
        {
          // The list is capped at about 30 characters; past that, each further number adds only a
          // dot.
          if (nfsAInutilizar.length() > 30)
            nfsAInutilizar += ".";
          else
            nfsAInutilizar += " "+nnf;
          aInutilizar = true;
        }
      }

      // Cancelled notes raise no flags and do not update nnf, so gaps are measured from the last
      // non-cancelled number.
      if (n.isCancelada())
        continue;

      if (n.isEPEC()) epec = true;
      if (!n.isAutorizada()) naoAutorizada = true;
      // Once all three problems are found the loop stops, so later gaps are not added to the list.
      if (aInutilizar && naoAutorizada && epec) break;

      nnf = n.getNnf();
    }

    // One red line names each problem found, joined by commas, and the subject gets "/Problema
    // NFC-e".
    if (aInutilizar || naoAutorizada || epec)
    {

      msg.br().redB().append("* NFC-e com problema: ");
      String delim = "";
      if (aInutilizar)
      {
        msg.append("A Inutilizar {"+ nfsAInutilizar+"}");
        delim = ", ";
      }
      if (naoAutorizada)
      {
        msg.append(delim+"Não Autorizadas");
        delim = ", ";
      }
      if (epec)
      {
        msg.append(delim+"Contingência EPEC");
      }
      msg._redB();
      msg.appendSubject("/Problema NFC-e");
    }

    msg.table();
    // Each chart has its own try that catches Throwable, so a failed chart leaves only a text
    // marker and the rest of the report still builds.
    try
    {
      msg.tr();
        msg.td();
          msg.imgPNG(700, 250, ChartCmd.getImgGraficoVendasHoras(emp, trn, 0, 0, 0, 700, 250, BitmapEncoder.BitmapFormat.PNG));
        msg._td();
      msg._tr();
    }
    catch (Throwable e)
    {
      msg.append("Falha: Gráfico Vendas x Hora");
    }
    try
    {
      msg.tr();
        msg.td();
          msg.imgPNG(700, 250, ChartCmd.getImgGraficoVendasDia(emp, trn, 0, 0, 0,  700, 250, BitmapEncoder.BitmapFormat.PNG));
        msg._td();
      msg._tr();
    }
    catch (Throwable e)
    {
      msg.append("Falha: Gráfico Vendas x Dia");
    }
    try
    {
      msg.tr();
        msg.td();
          msg.imgPNG(700, 250, ChartCmd.getImgGraficoVendasMes(emp, trn, 0, 0, 0,  700, 250, BitmapEncoder.BitmapFormat.PNG));
        msg._td();
      msg._tr();
    }
    catch (Throwable e)
    {
      msg.append("Falha: Gráfico Vendas x Mes");
    }
    msg._table();
    msg.hr();

    // Aggregates over a left join from Turno, so the query returns one row for the shift even when
    // it has no sales.
    String sql1 = "select t.trn,t.trn_dtgerencial,t.trn_desc,t.trn_status" +
        "         ,u.usr_nome as usr_nome_gerente" +
        "         ,count(Vd) as _count" +
        "         ,sum(Vd_QtdItens) as Vd_QtdItens" +
        "         ,sum(Vd_Pessoas) as Vd_Pessoas" +
        "         ,sum(Vd_VrProdutos) as Vd_VrProdutos" +
        "         ,sum(Vd_VrPagamentos) as Vd_VrPagamentos" +
        "         ,sum(Vd_VrDescontos) as Vd_VrDescontos" +
        "         ,sum(Vd_VrRepique) as Vd_VrRepique" +
        "         ,sum(Vd_VrCouvert) as Vd_VrCouvert" +
        "         ,sum(Vd_VrManobrista) as Vd_VrManobrista" +
        "         ,sum(Vd_VrExtras) as Vd_VrExtras" +
        " from Turno t " +
        "   left join Venda v on v.emp=t.emp and v.trn=t.trn " +
        "   left join Usuario u on u.usr=t.usr_gerente " +

        " where t.Emp=?" +
        "   and t.trn=?"
        ;
    Venda v = new Venda().retrieveOne(sql1, emp, trn);

    // Kept for the cancellation percentage at the end of the report.
    double totProdutos = v.getVrProdutos();
    msg.table("border=1")
        .tr()
          .td().append("Pagamentos Recebidos:")._td()
          .td("align=right").money(v.getVrPagamentos())._td()
        ._tr()
        .tr()
          .td().append("Valor dos Produtos:")._td()
          .td("align=right").money(v.getVrProdutos())._td()
        ._tr()
      ;
    // The subject gets the shift's product value.
    msg.appendSubject("/"+Str.money("R$", v.getVrProdutos()));
    // Optional amounts get a row only when they are nonzero.
    if (v.getVrRepique() != 0)
      msg.tr().td().append("Repique:")._td().td("align=right").money(v.getVrRepique())._td()._tr();
    if (v.getVrCouvert() != 0)
      msg.tr().td().append("Couvert:")._td().td("align=right").money(v.getVrCouvert())._td()._tr();
    if (v.getVrManobrista() != 0)
      msg.tr().td().append("Manobrista:")._td().td("align=right").money(v.getVrManobrista())._td()._tr();
    if (v.getVrExtras() != 0)
      msg.tr().td().append("Extras:")._td().td("align=right").money(v.getVrExtras())._td()._tr();

    msg._table();


    ClassificacaoCmd classCmd = new ClassificacaoCmd();
    try
    {
      // ********** Classificacao DESCONTOS
      List<Lancamento> ll = classCmd.getDescontosLancamentos(emp, trn);
      if (ll.size() > 0)
      {
        msg.hr();
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0'")
            .td().append("Vd")._td()
            .td().append("DESCONTOS")
            .td("align=right").append("Valor")._td()
            .td().append("Obs")._td()
          ._tr();
        for (Lancamento l : ll)
          msg.tr()
            .td().append(l.getVd())._td()
            .td().append(escapeHtml(l.getDesc()))
            .td("align=right").money(l.getValor())._td()
            .td().append(escapeHtml(l.getString("vd_motivodesconto")))._td()
          ._tr();
        msg._table();
      }
    }
    catch (Exception e)
    {
      msg.br().redB().append("Não foi possível ler DESCONTOS").br().br().append(escapeHtml(e.getMessage()))._redB();
    }

    double emDinheiro = 0;

    // ********** Pagamentos
    String sql2;
    // Payment totals per method, largest first.
    sql2 = "select fp.fpg, fp.fpg_desc, sum(vp.pag_valor) as pag_valor" +
        " from Venda v " +
        "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd " +
        "   join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
        " where v.emp=? and v.trn=? group by fp.fpg, fp.fpg_desc order by pag_valor desc";
    List<VendaPagamento> pagamentos = new VendaPagamento().retrieveListParameters(sql2, t.getEmp(), t.getTrn());

    // Payment totals per user. When a payment has no user who posted it, the user who closed the
    // sale is used instead.
    sql2 = "select ifnull(vp.usr_lancou, v.usr_fechou) as usr_lancou" +
        ",ifnull(u.usr_nome,u2.usr_nome) as usr_nome" +
        ", sum(vp.pag_valor) as pag_valor" +
        " from Venda v " +
        "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd " +
        "   left join Usuario u on u.usr=vp.usr_lancou " +
        "   left join Usuario u2 on u2.usr=v.usr_fechou " +
        " where v.emp=? and v.trn=? group by ifnull(vp.usr_lancou, v.usr_fechou), ifnull(u.usr_nome,u2.usr_nome) order by pag_valor desc";
    List<VendaPagamento> usuariosPag = new VendaPagamento().retrieveListParameters(sql2, t.getEmp(), t.getTrn());
    msg.hr();
    msg.table().tr().td("valign=top");
      EMailStringBuffer cabecalhoPagamentos = msg.table("border=1")
        .tr("style='font-weight:bold;background-color:#c0c0c0'")
          .td().nobr().append("PAGAMENTOS RECEBIDOS")._td()
          .td("align=right").append("Valor")._td();
          String alinhamentoCentro = "align=center";
          cabecalhoPagamentos.td(alinhamentoCentro).append("%")._td();
          // Adds one header column per user, in the same order as the per-user cells in each row
          // below.
          for (VendaPagamento u : usuariosPag)
            msg.td().append(escapeHtml(u.getString("usr_nome")))._td();

    msg._tr();
    // The total is summed before the rows so each row can show its share of it.
    double tot=0;
    for (VendaPagamento l : pagamentos)
      tot += l.getValor();

    for (VendaPagamento l : pagamentos)
    {
        String style = (l.getValor()<0 ? "style='color:red'" : "");
        msg.tr(style)
          .td().append(escapeHtml(l.getDesc()))
          .td("align=right").money(l.getValor())._td()

          .td(alinhamentoCentro).append(Util.round1((l.getValor()*100) / tot)).append("%")._td()
        ;
      // Runs one query per method and user pair, summing that user's payments in that method.
      for (VendaPagamento x : usuariosPag)
      {
        String sql3 =
            "select sum(vp.pag_valor) as pag_valor " +
            " from Venda v" +
            "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd" +
            " where v.emp=? and v.trn=? and vp.fpg=?" +
            " and ifnull(vp.usr_lancou, v.usr_fechou)=? ";
        VendaPagamento vp = new VendaPagamento().retrieveOne(sql3, emp, trn, l.getFpg(), x.getUsrLancou());
        msg.td("align=right").money(vp.getValor())._td();
      }


      msg._tr();

      // A negative payment below -1 is reported in the subject with its description and value.
      if (l.getValor()<-1)
        msg.appendSubject("/"+l.getDesc()+":$"+Util.round2(l.getValor()));

      // Cash-type amounts are totalled here for the "Recebimentos em Dinheiro" row of the cash
      // ledger.
      if (l.isDinheiro())
        emDinheiro += l.getValor();
    }
    msg.tr("style='font-weight:bold'")
      .td()
      .td("align=right").money(tot)._td()
      .td()._td();
    // The total row reuses the per-user sums already loaded, so it needs no further queries.
    for (VendaPagamento x : usuariosPag)
      msg.td("align=right").money(x.getValor())._td();
    msg._tr();
    msg._table();
    msg._td();
    msg.td("valign=top");
    try
    {
      msg.imgPNG(300, 200, ChartCmd.getImpGraficoFormasPagamento(emp, trn, 0, 500, 333, BitmapEncoder.BitmapFormat.PNG));
    }
    catch (Throwable e)
    {
      msg.append("Falha: Gráfico Meios de Pagamento");
    }
    msg._td();
    msg._tr()._table();
    try
    {
      msg.hr();
      msg.table("border=1").tr("style='font-weight:bold;background-color:#c0c0c0'")
        .td().append("#")._td()
        .td().append("Lançamentos do CAIXA")
        .td("align=right").append("Entradas")._td()
        .td("align=right").append("Saídas")._td()
        .td().append("Obs")._td();

        // Users are taken from the union of their cash payments, filtered by NF-e payment type,
        // and their cash entries. The outer query merges the two sources into one row per user,
        // with the largest total first.
        sql2 = "select usr_lancou, usr_nome, sum(pag_valor) as pag_valor from (\n" +
          " select ifnull(vp.usr_lancou, v.usr_fechou) as usr_lancou " +
          "   ,ifnull(u.usr_nome,u2.usr_nome) as usr_nome " +
          "   , sum(vp.pag_valor) as pag_valor \n"+
          " from Venda v " +
          "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd " +
          "   join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
          "   left join Usuario u on u.usr=vp.usr_lancou \n " +
          "   left join Usuario u2 on u2.usr=v.usr_fechou \n" +
          " where v.emp=? and v.trn=? \n" +
          " and fp.fpg_nfetpag=? group by ifnull(vp.usr_lancou, v.usr_fechou), ifnull(u.usr_nome,u2.usr_nome)\n" +
          " union " +
          " select l.usr_lancou, u.usr_nome , sum(l.lan_valor) as pag_valor\n" +
          " from Lancamento l\n" +
          "    left join Usuario u on u.usr=l.usr_lancou\n" +
          " where l.emp=? and l.trn=? and l.lan_tipo=? \n" +
          " group by l.usr_lancou, u.usr_nome \n"+
          " ) x \n" +
          " group by usr_lancou, usr_nome \n" +
          " order by pag_valor desc";

        // The parameters follow the placeholders in order: emp, trn and the "01" payment type for
        // the first part, then emp, trn and the entry type for the second.
        List<VendaPagamento> caixaUsuarios = new VendaPagamento().retrieveListParameters(sql2, t.getEmp(), t.getTrn(), "01", t.getEmp(), t.getTrn(), "Turno | Caixa");
        for (VendaPagamento u : caixaUsuarios)
        {
          msg.td().append(escapeHtml(u.getString("usr_nome")))._td();
          // _saldo is a per-user running balance, built from ledger rows and cash receipts and
          // printed in the "Saldo Final" row.
          u.set("_saldo", 0);
        }
        msg._tr();



        double tAnt=0;
        // The previous shift is looked up by the number one lower; when it does not exist, no
        // opening row is shown and tAnt stays 0.
        Turno tt = new Turno(t.getEmp(), t.getTrn()-1).retrieve();
        if (tt != null)
        {
          tAnt = tt.getCaixaFim();
          msg.tr().td()._td().td().append("Turno Anterior").td("align=right").money(tAnt);
          msg._tr();
        }

        if (tAnt != t.getCaixaInicio())
        {
          double dif = Math.abs(tAnt - t.getCaixaInicio());
          // Only a mismatch above 1 is shown, and it is also added to the subject as "/difCx".
          if (dif > 1)
          {
            msg.tr()
                .td()._td()
                .td().redB().append("Início Declarado")._td()
                .td("align=right").redB().money(t.getCaixaInicio())._td()
                .td()._td()
                .td().i().append("Dif: ").money(dif)._td()

              ._tr();
            msg.appendSubject("/difCx:$"+Util.round2(dif));
          }
        }

        // Without the cash cost-centre setting the code throws; the catch below turns this into an
        // error line for the whole ledger.
        Config c = ConfigCmd.getConfig(t.getEmp(), Config.V.CC_CAIXA);
        if (c==null)
          throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");

        List<Lancamento> ll = classCmd.getCaixaLancamentos(emp, trn);
        if (ll.size() > 0)
        {
          for (Lancamento l : ll)
          {
            if (l.getCCCredito() * l.getCCDebito() != 0)
            {
            }

            // credito no centro de custo do caixa e entrada; o resto e saida
            int x = -1;
            if (l.getCCCredito() == c.getValorInt())
              x = 1;

            // The negated value is stored back on the entry, and the same signed value feeds both
            // the display and the user balances below.
            l.setValor(l.getValor() * x);

            msg.tr()
                .td().append(l.getLan())._td()
                .td().append(escapeHtml(l.getDesc()));

            if (x==-1)
              msg.td()._td().td("align=right").money(l.getValor())._td();
            else
              msg.td("align=right").money(l.getValor())._td().td()._td();

            msg.td().append(escapeHtml(l.getObs()))._td();
            for (VendaPagamento u : caixaUsuarios)
            {
              msg.td("align=right");
              // The amount appears only in the column of the user who posted it, and it adds to
              // that user's balance.
              if (u.getUsrLancou() == l.getUsrLancou())
              {
                msg.money(l.getValor());
                u.set("_saldo", l.getValor() + u.asDouble("_saldo"));
              }
              msg._td();
            }

            msg._tr();
          }
        }

        // The cash receipts row appears only when the shift had cash-type payments. Each user's
        // share is queried separately, and a null result counts as 0.
        if (emDinheiro != 0)
        {
          msg.tr("style='font-weight:bold'")
            .td()._td()
            .td().nobr().append("Recebimentos em Dinheiro")
            .td("align=right").money(emDinheiro)._td();
          msg
            .td()._td()
            .td()._td();


          for (VendaPagamento u : caixaUsuarios)
          {
            msg.td("align=right");
            String sql3 = "select sum(vp.pag_valor) as pag_valor " +
                " from Venda v \n" +
                "   join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd " +
                "   join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg" +
                " where v.emp=? and v.trn=? and ifnull(vp.usr_lancou, v.usr_fechou)=? \n" +
                " and fp.fpg_nfetpag=? \n";
            VendaPagamento x = new VendaPagamento().retrieveOne(sql3, t.getEmp(), t.getTrn(), u.getUsrLancou(), "01");
            double xx = 0;
            if (x!=null)
              xx = x.getValor();
            msg.money(xx);
            u.set("_saldo", xx + u.asDouble("_saldo"));
            msg._td();
          }
          msg._tr();
        }

        // Shows the shift's final cash next to each user's balance, which is that user's signed
        // ledger entries plus their cash receipts.
        msg.tr().td()._td()
            .td().append("Saldo Final")
            .td("align=right").money(t.getCaixaFim());
            msg
                .td()._td()
                .td()._td();
            for (VendaPagamento u : caixaUsuarios)
            {
              msg.td("align=right");
              msg.money(u.asDouble("_saldo"));
              msg._td();
            }


          msg._tr();
        msg._tr();
      msg._table();
    }
    catch (Exception e)
    {
      // The table is closed before the error text so the message renders below it.
      msg._table();
      msg.br().redB().append("Não foi possível ler lançamentos do Caixa").br().br().append(escapeHtml(e.getMessage()))._redB();
    }

    // Sales per user who posted the items and per user who opened the sale. Items posted by the
    // customer are grouped as "CLIENTE". Only items not in status Y or X and with a positive gross
    // value are included. The value is quantity times unit price minus the discount.
    String sql3 = "select  " +
        "  ul.usr as usr_lancou" +
        ",ua.usr_nome as usr_nome_abriu " +
        ", if(vi.itm_clientelancou='S','CLIENTE', ul.usr_nome) as usr_nome_lancou " +
        "        ,sum(vi.itm_qtd) as itm_qtd" +
        "        ,sum(vi.itm_qtd*vi.itm_vrunitario - ifnull(vi.itm_vrdesconto,0)) as _vr " +
        "        ,sum(vi.itm_vrdesconto) as itm_vrdesconto " +
        "        ,sum(vi.itm_vrrepique) as itm_vrrepique" +
        " from Turno t " +
        "   left join Venda v on v.emp=t.emp and v.trn=t.trn " +
        "   left join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd " +
        "   left join Usuario ua on ua.usr=v.usr_abriu " +
        "   left join Usuario ul on ul.usr=vi.usr_lancou " +
        " where t.Emp=?" +
        "   and t.trn=?" +
        "   and vi.itm_status not in ('Y','X')" +
        "   and (vi.itm_qtd * vi.itm_vrunitario)>0" +
        " group by  " +
        "  ul.usr,ua.usr_nome " +
        ", if(vi.itm_clientelancou='S','CLIENTE', ul.usr_nome) "+
        " order by usr_nome_lancou";
    RecordList<VendaItem> itensUsuario = new VendaItem().retrieveListParameters(sql3, emp, trn);
    if (itensUsuario.size() > 0)
    {
      msg.hr();
      msg.append("Vendas por usuário:");
      msg.table().tr().td("valign=top");
        msg.table("border=1")
          .tr("style='font-weight:bold;background-color:#c0c0c0'")
            .td().nobr().append("Lançou")._td()
            .td().append("Abriu")._td()
            .td(alinhamentoCentro).append("Qtd")._td()
            .td("align=right").append("Valor")._td()
            .td("align=right").append("Descontos")._td()
            .td("align=right").append("Repique")._td()
          ._tr();
            // Rows arrive sorted by the posting user's name, so each user's rows sit together. The
            // loop keeps running totals and prints a subtotal whenever the user changes.
            int usr = 0;
            double tValor=0, tRepique=0, tDesconto=0, tQtd=0;
            int n=0;
            for(int i=0; i<itensUsuario.size(); i++)
            {
              VendaItem l = itensUsuario.get(i);
              // ao trocar de usuario, fecha o subtotal do anterior
              if (usr != l.getUsrLancou())
              {
                // A subtotal is printed only for users with more than one row, since a single row
                // already shows its own totals.
                if (n > 1)
                  msg.tr()
                    .td("colspan=2")._td()
                    .td(alinhamentoCentro).b().doubleEmptyIf0(Util.round3(tQtd))._td()
                    .td("align=right").b().money(tValor)._td()
                    .td("align=right").b().moneyEmptyIf0(tDesconto)._td()
                    .td("align=right").b().money(tRepique)._td()
                    ._tr();

                tValor=0; tRepique=0; tDesconto=0; tQtd=0; n=0;
              }

              // The figures of a user's only row are bolded, because no subtotal row will follow.
              // The first row is checked against the next one or the end of the list. For example,
              // user A with two rows gets plain rows plus a bold subtotal, while user B with one
              // row gets a bold row and no subtotal.
              String b = "";
              if (n > 0)
                b = "";
              else
              if (i==itensUsuario.size()-1)
                b="<b>";
              else
              {
                VendaItem vi = itensUsuario.get(i+1);
                if (vi.getUsrLancou() != l.getUsrLancou())
                  b="<b>";
              }
              msg.tr()
                .td().b().append(escapeHtml(l.getString("usr_nome_lancou")))._td()
                .td().append(escapeHtml(l.getString("usr_nome_abriu")))._td()
                .td(alinhamentoCentro).append(b).doubleEmptyIf0(Util.round3(l.asDouble("itm_qtd")))._td()
                .td("align=right").append(b).money(l.asDouble("_vr"))._td()
                .td("align=right").append(b).moneyEmptyIf0(l.asDouble("itm_vrdesconto"))._td()
                .td("align=right").append(b).money(l.asDouble("itm_vrrepique"))._td()
                ._tr();
              usr = l.getUsrLancou();
              tValor += l.asDouble("_vr");
              tRepique += l.asDouble("itm_vrrepique");
              tDesconto += l.asDouble("itm_vrdesconto");
              tQtd += l.asDouble("itm_qtd");
              n++;
            }
            // Flushes the subtotal of the last user, which the loop's change check never reaches.
            if (n > 1)
              msg.tr()
                .td("colspan=2")._td()
                .td(alinhamentoCentro).b().doubleEmptyIf0(Util.round3(tQtd))._td()
                .td("align=right").b().money(tValor)._td()
                .td("align=right").b().moneyEmptyIf0(tDesconto)._td()
                .td("align=right").b().money(tRepique)._td()
                ._tr();
        msg._table();

        msg._td();
        msg.td("valign=top");
        try
        {
          msg.imgPNG(450, 300, ChartCmd.getImgGraficoUsuarios(emp, trn, 0, 0, 600, 400, BitmapEncoder.BitmapFormat.PNG));
        }
        catch (Throwable e)
        {
          msg.append("Falha: Gráfico Meios de Pagamento");
        }

        msg._td();
        msg._tr()._table();
    }


    // ********** Vendas
    String sql4 =
        "select g.grp,g.grp_desc,p.prd,p.prd_desc, p.prd_unid, p.prd_controlaestoque" +
        "         , p.prd_estoque, p.prd_estoqueminimo, p.prd_compra7,p.prd_compra30,p.prd_venda7,p.prd_venda30" +
        "         ,sum(vi.itm_qtd) as itm_qtd" +
        "         ,sum(vi.itm_qtd*vi.itm_vrunitario - ifnull(vi.itm_vrdesconto,0)) as _vr " +
        " from Turno t " +
        "   left join Venda v on v.emp=t.emp and v.trn=t.trn " +
        "   left join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd " +
        "   left join Produto p on p.emp=vi.emp and p.prd=vi.prd " +
        "   left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp\n" +
        " where t.Emp=? " +
        "  and t.trn=?" +
        " group by g.grp,g.grp_desc,p.prd,p.prd_desc, p.prd_unid, p.prd_controlaestoque\n" +
        "          , p.prd_estoque, p.prd_estoqueminimo, p.prd_compra7,p.prd_compra30,p.prd_venda7,p.prd_venda30\n"+
        " order by _vr desc, itm_qtd desc";
    RecordList<VendaItem> itensProduto = new VendaItem().retrieveListParameters(sql4, emp, trn);
    if (itensProduto.size() > 0)
    {
      msg.hr();
      msg.table("border=1");
        try
        {
          msg.tr().td("colspan=11");
            msg.imgPNG("100%", null, ChartCmd.getImgGraficoGrupos(emp, trn, 0, 800, 200, BitmapEncoder.BitmapFormat.PNG));
          msg._td()._tr();
        }
        catch (Throwable e)
        {
          msg.append("Falha: Gráfico Grupos");
        }

        msg.tr("style='font-weight:bold;background-color:#c0c0c0'")
          .td("colspan=2").nobr().append("PRODUTOS MAIS VENDIDOS :")._td()
          .td("align=right").append("Valor")._td()
          .td().append("Grupo")._td()
          .td(alinhamentoCentro).append("Qtd")._td()
          .td(alinhamentoCentro).append("Estoque")._td()
          .td(alinhamentoCentro).append("Mínimo")._td()
          .td(alinhamentoCentro).append("V.7")._td()
          .td(alinhamentoCentro).append("V.30")._td()
          .td(alinhamentoCentro).append("C.7")._td()
          .td(alinhamentoCentro).append("C.30")._td()
        ._tr();
        int i=0;
        for (VendaItem l : itensProduto)
        {
          // Only the top 20 products are listed.
          if (++i>20)
            break;

          String estiloEstMin = alinhamentoCentro;
          String bgcolorEstMin = "";
          // The minimum-stock cell is yellow when a positive minimum is set and stock is below it.
          if (l.asDouble("prd_estoqueminimo")>0 && l.asDouble("prd_estoque")<l.asDouble("prd_estoqueminimo"))
          {
            bgcolorEstMin = " bgcolor=yellow";
          }

          // Zero stock prints blank. Positive stock, or any stock of a controlled product, prints
          // the number. Negative stock of a product without stock control prints "NC".
          String estoque = "";
          if (l.asDouble("prd_estoque")!=0)
          {
            if (l.asDouble("prd_estoque")>0 || l.getBoolean("prd_controlaestoque"))
              estoque = ""+l.asDouble("prd_estoque");
            else
            if (!l.getBoolean("prd_controlaestoque"))
              estoque = "NC";
          }
          msg.tr()
            .td(alinhamentoCentro).append(i)._td()
            .td().append(escapeHtml(l.getString("prd_desc")))._td()
            .td("align=right").money(l.getValor())._td()
            .td().append(escapeHtml(l.getString("grp_desc")))._td()
            .td(alinhamentoCentro).doubleEmptyIf0(Util.round3(l.getQtd()))._td()
            .td(alinhamentoCentro).append(estoque)._td()
            .td(estiloEstMin+bgcolorEstMin).doubleEmptyIf0(l.asDouble("prd_estoqueminimo"))._td()
            .td(estiloEstMin).doubleEmptyIf0(l.asDouble("prd_venda7"))._td()
            .td(estiloEstMin).doubleEmptyIf0(l.asDouble("prd_venda30"))._td()
            .td(estiloEstMin).doubleEmptyIf0(l.asDouble("prd_compra7"))._td()
            .td(estiloEstMin).doubleEmptyIf0(l.asDouble("prd_compra30"))._td()
          ._tr();
        }
        try
        {
          msg.tr().td("colspan=11");
            msg.imgPNG("100%", null, ChartCmd.getImgGraficoProdutos(emp, trn, 0, 800, 200, BitmapEncoder.BitmapFormat.PNG));
          msg._td()._tr();
        }
        catch (Throwable e)
        {
          msg.append("Falha: Gráfico Grupos");
        }
      msg._table();
    }

    // ********** Cancelados
    String sql5 = "select v.*, vi2.itm_obs, vi.*, p.* " +
      ", uc.usr_nome as usr_nome_cancelou " +
      ", ul.usr_nome as usr_nome_lancou " +
      " from Turno t " +
      "   left join Venda v on v.emp=t.emp and v.trn=t.trn " +
      "   left join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd " +
      "   left join Produto p on p.emp=vi.emp and p.prd=vi.prd\n" +
      "   left join Usuario uc on uc.usr=vi.usr_transferiucancelou" +
      "   left join Usuario ul on ul.usr=vi.usr_lancou" +
      "   left join VendaItem vi2 on vi2.emp=vi.emp and vi2.vd=vi.vd and vi2.itm=vi.itm_destino" +
      " where t.Emp=?" +
      "   and t.trn=?" +
      "   and vi.itm_status='Y' and vi.itm_qtd>0 " +
      " order by itm_hrtransferidocancelado";
    RecordList<VendaItem> itensCancelados = new VendaItem().retrieveListParameters(sql5, emp, trn);
    if (itensCancelados.size() > 0)
    {
      msg.hr();
      msg.table("border=1")
        .tr("style='font-weight:bold;background-color:#c0c0c0'")
          .td().nobr().append("CANCELAMENTOS:")._td()
          .td().append("Mesa")._td()
          .td().append("Lançamento")._td()
          .td().append("Entrega")._td()
          .td().append("Cancelamento")._td()
          .td(alinhamentoCentro).append("Qtd")._td()
          .td("align=right").append("Valor")._td()
          .td().append("Obs")._td()
        ._tr();
      double totV = 0, totQ=0;
      for (VendaItem l : itensCancelados)
      {
        String estiloEstMin = alinhamentoCentro;
        String bgcolorEstMin = "";
        if (l.asDouble("prd_estoqueminimo")>0 && l.asDouble("prd_estoque")<l.asDouble("prd_estoqueminimo"))
        {
          bgcolorEstMin = " bgcolor=yellow";
        }

        String estoqueTxt = "";
        if (l.asDouble("prd_estoque")!=0)
        {
          if (l.asDouble("prd_estoque")>0 || l.getBoolean("prd_controlaestoque"))
            estoqueTxt = ""+l.asDouble("prd_estoque");
          else
          if (!l.getBoolean("prd_controlaestoque"))
            estoqueTxt = "NC";
        }
        msg.tr()
          .td().append(escapeHtml(l.getString("itm_desc")))._td()
          .td().append(escapeHtml(l.getString("vd_mesadesc")))._td()
          .td()
            .append(escapeHtml(l.getString("usr_nome_lancou")+" "+Datetime.toStr_HH_MM(l.getDate("itm_hrlancamento"))))
            ._td()
          .td((l.getDate("itm_hrentrega") == null ? "" : "style='background-color:yellow'"))
            .append(Datetime.toStr_HH_MM(l.getDate("itm_hrentrega")))
            ._td()
          .td()
            .append(escapeHtml(l.getString("usr_nome_cancelou")+" "+Datetime.toStr_HH_MM_SS(l.getDate("itm_hrtransferidocancelado"))))
            ._td()
          .td(alinhamentoCentro).doubleEmptyIf0(Util.round3(l.asDouble("itm_qtd")))._td()
          .td("align=right").money(l.asDouble("itm_vrcheio"))._td()
          .td().append(escapeHtml(l.getString("itm_obs")))._td()
        ._tr();
          totV += l.asDouble("itm_vrcheio");
          totQ += l.asDouble("itm_qtd");
      }
      // The total row appears only when the cancelled value is nonzero. It shows that value as a
      // share of the shift's product value. The subject gets "/Canc" when the share is above 5% or
      // the value above 100. For example, 120 out of 3000 is 4.0%, but 120 is above 100, so the
      // subject is flagged.
      if (totV != 0)
      {
        msg.tr("style='font-weight:bold;background-color:#c0c0c0'")
          .td("colspan=4").nobr().append("TOTAL:")
          ._td()
          .td(alinhamentoCentro);
            double per = Util.round1(100*totV / totProdutos);
            msg.doubleEmptyIf0(per).append("%");
            if (per > 5 || totV>100)
              msg.appendSubject("/Canc:"+Str.money("$", totV));
          msg._td()
          .td(alinhamentoCentro).doubleEmptyIf0(Util.round3(totQ))._td()

          .td("align=right").money(totV)._td()
          .td()._td()
        ._tr()

        ._table();
      }
    }

    // Certificates with more than 30 days left were not mentioned above, so a short note with the
    // day count closes the report.
    if (diasCertExpira > 30)
      msg.br().br().hr().append("* Certificado expirando em ")
          .append(" ["+(diasCertExpira)+" dia(s)]")
        ._redB();

    // Closes the font div opened at the start of the report.
    msg._div();

    return msg;
  }

}
