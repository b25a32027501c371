/*
 * Serves the financial screens of one company ("emp"): the cost-center tree (CC), ledger entries
 * (Lancamento) that move a value from a debit CC to a credit CC, monthly balances kept in CCSaldo,
 * and reconciliation of imported bank and card files against stored entries, purchase installments
 * and sale payments. CC codes form a hierarchy by dots, so "A.R.12" lies under "A.R" and "A". Most
 * queries reach a whole subtree with the pattern code + ".%". Writes are wrapped in
 * DB.startTransaction and DB.commitTransactionIfStartedInThisMethod. Batch entry writes hold a
 * DBLock on the key Lancamento(emp, 0). Extra computed columns travel on the entities under names
 * starting with "_".
 */
package renrenix.cmds.fin;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.CompraCmd;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.RenreNixCmd;
import renrenix.cmds.LogCmd;
import renrenix.entities.CC;
import renrenix.entities.CCSaldo;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.Config;
import renrenix.entities.Documento;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Fornecedor;
import renrenix.entities.Lancamento;
import renrenix.entities.Turno;
import renrenix.entities.VendaPagamento;
import renrenix.financeiro.ParserLancamento;
import renrenix.financeiro.meiopagamento.ParserMeioPagamento;

import guru.Init;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class FinanceiroCmd extends RenreNixCmd {

    /**
     * Shared logger, used for retry notices on lost connections and for parser progress.
     */
    private static final Logger LOGGER = Constantes.LOGGER;

    /**
     * Names of request parameters and attribute keys. ALTERADO is selected as false for every
     * candidate in getLancamentosParecidos and set to true by carregaDados when a merge changed
     * documents or CCs.
     */
    public static class P {
        public final static String TIPO = "_tipo";
        public final static String PARSER = "_parser";
        public final static String TEXTO = "_texto";
        public final static String PRECISAO = "_precisao";
        public final static String ALTERADO = "_alterado";
        public final static String CC_ESPECIAL = "_especial";
    }

    /**
     * Lists every CC of the logged-in company ordered by code. Because a parent code is a prefix
     * of its children's codes, a parent always sorts before its descendants.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro", "estoque", "produto.cadastro", "config.emp", "config.tab"})
    public List<CC> getCCs() throws Exception {
        // The company comes from the session, not from a request parameter, unlike most other
        // actions here.
        int emp = getEmp();
        String sql = "select c.* from CC c where c.Emp=" + emp;
        sql += " order by c.cc_codigo";

        List<CC> result = new CC().retrieveList(sql);
        return result;
    }

    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<CC> getCCsESaldo(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "d0") String mes0,
            @Cmd.Param(name = "d1") String mes1
    ) throws Exception {
        // Left joins keep each CC in the result even when a month has no saldo row; those columns
        // then come back null. Columns with suffix 0 belong to month d0 and suffix 1 to month d1.
        // _balanco is credits minus debits for that month.
        String sql = "select c.*"
                + "   , s0.sld_mes as sld_mes0,s0.sld_inicial as sld_inicial0, s0.sld_creditos as sld_creditos0, s0.sld_debitos as sld_debitos0, s0.sld_creditos-s0.sld_debitos as _balanco0, s0.sld_final as sld_final0"
                + "   , s1.sld_mes as sld_mes1,s1.sld_inicial as sld_inicial1, s1.sld_creditos as sld_creditos1, s1.sld_debitos as sld_debitos1, s1.sld_creditos-s1.sld_debitos as _balanco1, s1.sld_final as sld_final1"
                + " from CC c"
                + "   left join CCSaldo s0 on s0.emp=c.emp and s0.cc=c.cc and s0.sld_mes=?"
                + "   left join CCSaldo s1 on s1.emp=c.emp and s1.cc=c.cc and s1.sld_mes=?"
                + " where c.Emp=?"
                + " order by c.cc_codigo"
        ;

        // Parameters bind in placeholder order: first month, second month, then company.
        List<CC> result = new CC().retrieveListParameters(sql, mes0, mes1, emp);
        return result;
    }

    /**
     * Rebuilds the saldo of up to three months, then returns the CC list with the balances of d0
     * and d1. d2 is recomputed but is not part of the returned view.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<CC> processarCCSaldo(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "d0") String mes0,
            @Cmd.Param(name = "d1", defaultValue = "") String mes1,
            @Cmd.Param(name = "d2", defaultValue = "") String mes2
    ) throws Exception {
        // Blank months are skipped, so d1 and d2 can be omitted through their empty defaults.
        if (!mes0.trim().isEmpty()) {
            processarCCSaldoMes(emp, mes0);
        }
        // A month equal to one already processed is skipped. For example d0 = d1 = "2019-01"
        // recomputes that month once.
        if (!mes1.trim().isEmpty() && !mes1.equals(mes0)) {
            processarCCSaldoMes(emp, mes1);
        }
        if (!mes2.trim().isEmpty() && !mes2.equals(mes0) && !mes2.equals(mes1)) {
            processarCCSaldoMes(emp, mes2);
        }
        // Reads back the rows just written so the client sees the fresh balances.
        return getCCsESaldo(emp, mes0, mes1);
    }

    /**
     * Older single-pass saldo calculation. It only adds rows for CCs missing in the month and sums
     * each CC's own entries in one UPDATE, then rolls descendants into ancestors. mes must be
     * "YYYY-MM".
     */
    public void processarCCSaldoMes_old(int emp, String mes) throws ParseException, SQLException {
        // The first day of the month and its last day bound the month's movement.
        Date d0 = Datetime.toDate_YYYY_MM_DD(mes + "-01");
        Date d1 = Datetime.getLastDayOfMonth(d0);
        // Inserts a row only for CCs that have none for this month, so existing rows are updated
        // in place rather than recreated.
        String sql = "insert into CCSaldo (emp, cc, sld_mes)  select c.emp, c.cc, ?"
                + " from CC c where c.emp=?"
                + "    and not exists(select * from CCSaldo s where s.emp=c.emp and s.cc=c.cc and s.sld_mes=?)";
        new CCSaldo().execUpdate(sql, mes, emp, mes);

        // MySQL applies single-table UPDATE assignments left to right, so sld_final is computed
        // from the new inicial, creditos and debitos set just before it.
        String sql1 = "update CCSaldo s"
                + " set sld_inicial=ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_credito=s.cc and l.lan_data<?),0)"
                + "                -ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_debito=s.cc and l.lan_data<?),0)"
                + ",sld_creditos=ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_credito=s.cc and l.lan_data between ? and ?),0)"
                + ",sld_debitos =ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_debito=s.cc and l.lan_data between ? and ?),0)"
                + ",sld_final = sld_inicial + sld_creditos - sld_debitos"
                + " where s.emp=? and s.sld_mes=?";
        // Parameter order follows the placeholders: d0 twice for the opening sums, then d0..d1 for
        // credits and d0..d1 for debits, then emp and month.
        new CCSaldo().execUpdate(sql1, d0, d0, d0, d1, d0, d1, emp, mes);

        // Pairs each saldo row s0 with the saldo row s1 of every descendant at any depth, not only
        // direct children. Each result row carries the descendant's amounts plus the ancestor id
        // as cc0.
        String sql2 = "select s1.*, c0.cc as cc0, c1.cc as cc1"
                + " from CCSaldo s0"
                + "         join CC c0 on c0.emp=s0.emp and c0.cc=s0.cc"
                + "         join CC c1 on c1.emp=c0.emp and c1.cc_codigo like concat(c0.CC_Codigo,'.%')"
                + "         join CCSaldo s1 on s1.emp=c1.emp and s1.cc=c1.cc and s1.sld_mes =?"
                + "  where s0.emp=? and s0.sld_mes=?";
        // The list is read before any row is changed, so every row holds the descendant's own
        // amounts. Each ancestor therefore gets each descendant added exactly once, with no
        // cascading.
        List<CCSaldo> list = new CCSaldo().retrieveListParameters(sql2, mes, emp, mes);
        for (CCSaldo c : list) {
            String sql21 = "update CCSaldo "
                    + " set sld_inicial=sld_inicial+?"
                    + " ,sld_creditos=sld_creditos+?"
                    + " ,sld_debitos=sld_debitos+?"
                    + " ,sld_final=sld_inicial+sld_creditos-sld_debitos"
                    + " where emp=? and cc=? and sld_mes=?";
            new CCSaldo().execUpdate(sql21,
                    c.getInicial(),
                    c.getCreditos(),
                    c.getDebitos(),
                    emp,
                    c.getInt("cc0"),
                    mes
            );
        }
    }

    /**
     * Command-line entry point. It initializes the production instance and recomputes one fixed
     * month for one fixed company.
     */
    public static void main(String[] args) throws Exception {
        Init.init(true, Init.INSTANCIA.PRODUCAO);
        processarCCSaldoMes(100, "2019-01");
    }

    /**
     * Recomputes one month's CCSaldo rows for a company from scratch. The opening balance and the
     * month's credits and debits each include all descendants. Movement between two CCs of the
     * same subtree is not counted on the ancestors they share. mes must be "YYYY-MM".
     */
    public static void processarCCSaldoMes(int emp, String mes) throws SQLException {

        // The lock key combines company and month, so two recomputations of the same month take
        // the same lock. The matching unlock is at the end of the method.
        DBLock.lock("Saldo"+emp + "-" + mes);

        // d0 is the first day of the month and d1 its last day. Both bound the movement query
        // below.
        Date d0 = Datetime.toDate_YYYY_MM_DD(mes + "-01");
        Date d1 = Datetime.getLastDayOfMonth(d0);

        DB.commitTransactionIfStartedInThisMethod();

        // Deleting and reinserting gives exactly one row per current CC. CCs created since the
        // last run are included and deleted ones disappear.
        new CCSaldo().execUpdate("delete from CCSaldo where emp=? and sld_mes=?", emp, mes);

        // The code is copied into each saldo row so the movement updates below can address rows by
        // cc_codigo, without resolving ids.
        String sql = "insert into CCSaldo (emp, cc, sld_mes, cc_codigo)  select c.emp, c.cc, ?, c.cc_codigo"
                + " from CC c where c.emp=? ";
        new CCSaldo().execUpdate(sql, mes, emp);

        // Opening balance is each CC's own credits minus its own debits before the month. Credits
        // and debits are zeroed here and accumulated afterwards.
        String sql1 = "update CCSaldo s"
                + "\n set sld_inicial=ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_credito=s.cc and l.lan_data<?),0)"
                + "\n                -ifnull((select sum(lan_valor) from Lancamento l where l.emp=s.emp and l.cc_debito=s.cc and l.lan_data<?),0)"
                + "\n,sld_creditos=0,sld_debitos =0 where s.emp=? and s.sld_mes=?";
        new CCSaldo().execUpdate(sql1, d0, d0, emp, mes);

        // Same descendant join as in the older method: one row per (ancestor, descendant at any
        // depth) pair.
        String sql2 = "select s1.*, c0.cc as cc0, c1.cc as cc1"
                + " from CCSaldo s0"
                + "         join CC c0 on c0.emp=s0.emp and c0.cc=s0.cc"
                + "         join CC c1 on c1.emp=c0.emp and c1.cc_codigo like concat(c0.CC_Codigo,'.%')"
                + "         join CCSaldo s1 on s1.emp=c1.emp and s1.cc=c1.cc and s1.sld_mes =?"
                + "  where s0.emp=? and s0.sld_mes=?";
        // The snapshot is taken before the updates, so each ancestor receives every descendant's
        // own opening balance once.
        List<CCSaldo> list = new CCSaldo().retrieveListParameters(sql2, mes, emp, mes);
        for (CCSaldo c : list) {
            // sld_final is set from the updated sld_inicial here; it is recomputed with the
            // month's movement at the end.
            String sql21 = "update CCSaldo "
                    + " set sld_inicial=sld_inicial+?"
                    + ",sld_final =sld_inicial"
                    + "\n where emp=? and cc=? and sld_mes=?";
            new CCSaldo().execUpdate(sql21,
                    c.getInicial(),
                    emp,
                    c.getInt("cc0"),
                    mes
            );
        }

        // Sums the month's entries per pair of credit code and debit code. Entries whose two sides
        // are the same CC are excluded, since they do not change any balance.
        String sql3 = "select cc.CC_Codigo as _cc_codigo_cred, cd.CC_Codigo as _cc_codigo_deb, sum(l.lan_valor) as lan_valor"
                + "\n from Lancamento l "
                + "\n left join CC cc on cc.cc=l.CC_Credito and cc.emp=l.emp"
                + "\n left join CC cd on cd.cc=l.CC_Debito and cd.emp=l.emp"
                + "\n where l.emp=? and l.lan_data between ? and ?"
                + "\n and l.CC_Credito<>l.CC_Debito"
                + "\n group by cc.CC_Codigo, cd.CC_Codigo"
                ;
        // The pair's total is read through getValor and the two codes through the _cc_codigo_cred
        // and _cc_codigo_deb aliases.
        List<Lancamento> list1 = new Lancamento().retrieveListParameters(sql3, emp, d0, d1);
        for (Lancamento l : list1) {
            String ccCredito = l.getCCCredCodigo();
            // Turns a code into its ancestor chain. For example "A.R.12" becomes ["A", "A.R",
            // "A.R.12"].
            String[] ccCreditos = ccCredito.split("\\.");
            for (int i = 1; i < ccCreditos.length; i++) {
                ccCreditos[i] = ccCreditos[i-1] + "."+ccCreditos[i];
            }
            // The debit code gets the same ancestor chain expansion.
            String ccDebito = l.getCCDebCodigo();
            String[] ccDebitos = ccDebito.split("\\.");
            for (int i = 1; i < ccDebitos.length; i++) {
                ccDebitos[i] = ccDebitos[i-1] + "."+ccDebitos[i];
            }
            if (ccCredito.startsWith("A.R") && ccDebito.startsWith("A.R")) {
                System.out.println(l);
            }
            // A credit is added to each credit-side ancestor that does not also contain the debit
            // CC. For example credit "A.R.12" and debit "A.R.15" with 100: "A" and "A.R" contain
            // both sides and are skipped, and only "A.R.12" gets +100 in credits.
            for (String cc : ccCreditos) {
                if (!ccDebito.startsWith(cc + ".") && !ccDebito.equals(cc)) {
                    String sql21 = "update CCSaldo "
                            + " set sld_creditos=sld_creditos+?"
                            + " where emp=? and sld_mes=? and cc_codigo=?";
                    new CCSaldo().execUpdate(sql21,
                            l.getValor(),
                            emp,
                            mes,
                            cc
                    );
                }
            }
            // Debits mirror the credit rule. In the same example only "A.R.15" gets +100 in
            // debits, so the shared ancestors see no movement from an internal transfer.
            for (String cc : ccDebitos) {
                if (!ccCredito.startsWith(cc + ".") && !ccCredito.equals(cc)) {
                    String sql21 = "update CCSaldo "
                            + " set sld_debitos=sld_debitos+?"
                            + " where emp=? and sld_mes=? and cc_codigo=?";
                    new CCSaldo().execUpdate(sql21,
                            l.getValor(),
                            emp,
                            mes,
                            cc
                    );
                }
            }
        }

        // The final balance is derived once all credits and debits of the month have been
        // accumulated.
        String sql4 = "update CCSaldo"
                + "\n set sld_final =sld_inicial+sld_creditos-sld_debitos"
                + "\n where emp=? and sld_mes=?";
        new CCSaldo().execUpdate(sql4, emp, mes);

        DBLock.unlock("Saldo"+emp + "-" + mes);

    }

    /**
     * Searches entries of a company in a date range using space-separated tokens, each adding one
     * AND condition. If nothing is found on the first call, the search runs once more with wider
     * limits. Every returned entry gets its reference ids appended to obs.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<Lancamento> getLancamentos(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "d0") Date d0,
            @Cmd.Param(name = "d1") Date d1,
            @Cmd.Param(name = "busca") String busca,
            @Cmd.Param(name = "x", defaultValue = "") String x
    ) throws Exception {
        // Base filter. Dates are bound as parameters, and token conditions are appended after it.
        String where = " where l.emp=? "
                + " and (l.lan_data between ?  and ?) "
                ;
        List pars = new ArrayList();
        pars.add(emp);
        pars.add(d0);
        pars.add(d1);
        // Splits on single spaces, so a double space yields an empty token; empty tokens match
        // none of the branches below.
        String[] ss = busca.split(" ");
        for (String s : ss) {
            // A bare "*" finds entries with a missing credit or debit side.
            if (s.equals("*")) {
                where += " and (l.cc_credito is null or l.cc_debito is null)";
            } else if (s.startsWith("*")) {
                // "*xyz" selects every CC whose code starts with xyz or whose description contains
                // xyz, then finds entries touching any of them on either side.
                s = s.substring(1);

                RecordList<CC> cc = new CC().retrieveListParameters("select * from CC where emp=? and (cc_codigo like ? or cc_desc like ?)",
                        emp, s + "%", "%" + s + "%");
                // A "*" token that matches no CC fails the whole search instead of returning
                // nothing.
                if (cc.size() == 0) {
                    throw new ToInterfaceException("CC inexistente [" + s + "]");
                }
                // Builds an id list such as "(3,7,9)" for the IN clauses below.
                String in = "";
                String delim = "(";
                for (CC c : cc) {
                    in += delim + c.getCC();
                    delim = ",";
                }
                in += ")";
                where += " and (l.cc_credito in " + in + " or l.cc_debito in " + in + ")";
            } else if (s.startsWith("#")) {
                // "#doc" compares both document fields with LIKE, using the text as given, so the
                // user may add % wildcards.
                s = s.substring(1);
                where += " and (l.lan_doccredito like ? or l.lan_docdebito like ?)";
                pars.add(s);
                pars.add(s);
            } else if (s.startsWith("$") || (!s.isEmpty() && Str.onlyNumericAndPoint(s).equals(s))) {
                // The "$" becomes a space before conversion to a number.
                s = s.replace('$', ' ');
                double n = Str.strToDouble(s);
                if (x.isEmpty()) {
                    where += " and (l.lan_valor=" + n + ")";
                } else {
                    where += " and (l.lan_valor between " + (n - 1d) + " and " + (1d + n) + ")";
                }

            } else if (s.startsWith("!")) {
                s = Str.onlyDigits(s.substring(1));
                where += " and (ifnull(l.cmp,-9)=" + s + " or ifnull(l.trn,-9)=" + s
                        + " or ifnull(l.grp,-9)=" + s + " or ifnull(l.prd,-9)=" + s
                        + " or ifnull(l.vd,-9)=" + s + " or ifnull(l.frn,-9)=" + s
                        + " or ifnull(l.fpg,-9)=" + s
                        + ")";
            } else if (!s.isEmpty()) {
                // Any other text is searched as a substring of the description, the type and the
                // descriptions of both CCs. c0 and c1 are the CC aliases of
                // Lancamento.SQL.COM_CC_CODIGO.
                s = "%" + s + "%";
                where += " and (l.lan_desc like ? or l.lan_tipo like ?"
                        + " or c0.cc_desc like ?"
                        + " or c1.cc_desc like ?"
                        + ")";
                Collections.addAll(pars, s, s, s, s);
            }
        }

        // Newest first. Within a day a null grouping counts as 99999, so ungrouped entries come
        // before grouped ones in this descending order.
        List<Lancamento> list = new Lancamento().retrieveListParameters(
                Lancamento.SQL.COM_CC_CODIGO
                + where
                + " order by l.lan_data desc, ifnull(l.lan_agrupamento,99999) desc, l.cmp, l.trn, l.lan desc"
                , pars.toArray());
        // A retry happens only on the first pass (x empty), with a non-blank search and no rows.
        // The recursive call passes x = "x", which also stops further recursion.
        if ((list.size() == 0) && !busca.trim().isEmpty() && x.isEmpty()) {
            // Widens the window by 30 days on each side and switches value tokens to the ±1 range.
            return getLancamentos(emp, Datetime.sumDays(d0, -30), Datetime.sumDays(d1, 30), busca, "x");
        } else {
            for (Lancamento l : list) {
                setObs(l);
            }
            return list;
        }
    }

    /**
     * Builds a statement for a CC code and all its descendants with a running balance. The first
     * row is a synthetic "Saldo inicial" that holds the balance before d0.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<Lancamento> getExtrato(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "d0") Date d0,
            @Cmd.Param(name = "d1") Date d1,
            @Cmd.Param(name = "cc_codigo") String ccCodigo
    ) throws Exception {
        // Either date may be null. The filter then becomes open-ended on that side, or is dropped
        // entirely when both are null.
        String where = " where l.emp=? ";
        List pars = new ArrayList();
        pars.add(emp);
        if ((d0 != null) && (d1 != null)) {
            where += " and (l.lan_data between ?  and ?)";
            pars.add(d0);
            pars.add(d1);
        } else if (d0 != null) {
            where += " and (l.lan_data>= ? )";
            pars.add(d0);
        } else if (d1 != null) {
            where += " and (l.lan_data<= ? )";
            pars.add(d1);
        }

        // Resolves the code to the ids of the CC itself and of every descendant (codes starting
        // with code + ".").
        RecordList<CC> cc = new CC().retrieveListParameters("select * from CC where emp=? and (cc_codigo like ? or cc_codigo=?)",
                emp, ccCodigo + ".%", ccCodigo);
        // An unknown code fails instead of returning an empty statement.
        if (cc.size() == 0) {
            throw new ToInterfaceException("CC inexistente [" + ccCodigo + "]");
        }
        String in = "";
        String delim = "(";
        for (CC c : cc) {
            in += delim + c.getCC();
            delim = ",";
        }
        in += ")";
        where += " and (l.cc_credito in " + in + " or l.cc_debito in " + in + ")";

        // Ordered chronologically, unlike getLancamentos, so the running balance accumulates in
        // date order. _vcredito, _vdebito and _saldo are selected as numbers and overwritten for
        // each row in the loop below.
        List<Lancamento> list = new Lancamento().retrieveListParameters(
                "select l.*"
                + "      ,'' as cc_codigo"
                + "      ,c0.cc_codigo as _cc_codigo_deb"
                + "      ,c1.cc_codigo as _cc_codigo_cred"
                + "      ,c0.cc_trava as _cctrava_deb"
                + "      ,c1.cc_trava as _cc_trava_cred"
                + "      ,u.usr_nome"
                + "      ,0.01 as _vcredito"
                + "      ,0.01 as _vdebito"
                + "      ,0.01 as _saldo"
                + " from Lancamento l"
                + "    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_debito"
                + "    left join CC c1 on c1.emp=l.emp and c1.cc=l.cc_credito "
                + "    left join Usuario u on u.usr=l.usr_lancou "
                + where
                + " order by l.lan_data, ifnull(l.lan_agrupamento,99999), l.cmp, l.trn, l.lan "
                , pars.toArray());
        // The synthetic opening row. It is not stored, and it shows the requested code on both
        // sides.
        Lancamento lAnt = new Lancamento()
                .setDesc("Saldo inicial")
                .setData(d0)
                .setCCCredCodigo(ccCodigo)
                .setCCDebCodigo(ccCodigo);
        // With d0 null the opening balance stays 0, because the listed rows already cover all
        // history.
        double saldo = 0;
        if (d0 != null) {
            // Credits before d0 into any CC of the subtree. The debit query below mirrors it.
            Lancamento creditoAnterior = new Lancamento().retrieveOne("select max(l.lan) as lan"
                    + "    ,sum(l.lan_valor) as lan_valor"
                    + " from Lancamento l"
                    + " where l.emp=? and l.lan_data<? "
                    + " and l.cc_credito in " + in,
                    emp, d0);

            Lancamento debitoAnterior = new Lancamento().retrieveOne("select max(l.lan) as lan"
                    + "    ,sum(l.lan_valor) as lan_valor"
                    + " from Lancamento l"
                    + " where l.emp=? and l.lan_data<? "
                    + " and l.cc_debito in " + in,
                    emp, d0);
            // Either sum row may be absent, and each one is applied only when present.
            if (debitoAnterior != null) {
                saldo -= debitoAnterior.getValor();
            }
            if (creditoAnterior != null) {
                saldo += creditoAnterior.getValor();
            }
            // Rounded to two decimals, like every step of the running balance below.
            saldo = Util.round2(saldo);
        }
        lAnt.set("_saldo", saldo);
        // For each entry, the side that falls inside the subtree decides whether its value counts
        // as credit or debit. cc_codigo is set to the counterparty's code for display.
        for (Lancamento l : list) {
            // Cleared first so an entry touching the subtree on only one side contributes to only
            // that column.
            l.set("_vcredito", null);
            l.set("_vdebito", null);
            // Matching here is case-insensitive, unlike the SQL filter. Both the exact code and
            // descendants count.
            if (l.getCCCredCodigo().equalsIgnoreCase(ccCodigo) || l.getCCCredCodigo().toLowerCase().startsWith(ccCodigo.toLowerCase() + ".")) {
                l.set("_vcredito", l.getValor());
                l.set("cc_codigo", l.getCCDebCodigo());
            }
            // If both sides are inside the subtree, the entry shows equal credit and debit, leaves
            // the balance unchanged, and ends up showing its credit code as the counterparty.
            if (l.getCCDebCodigo().equalsIgnoreCase(ccCodigo) || l.getCCDebCodigo().toLowerCase().startsWith(ccCodigo.toLowerCase() + ".")) {
                l.set("_vdebito", l.getValor());
                l.set("cc_codigo", l.getCCCredCodigo());
            }
            // Example: opening 100, a credit of 50 gives 150, then a debit of 30 gives 120.
            // Rounding at each step keeps binary fractions from drifting.
            saldo += l.asDouble("_vcredito");
            saldo -= l.asDouble("_vdebito");
            saldo = Util.round2(saldo);
            l.set("_saldo", saldo);
            setObs(l);
        }
        // The opening row goes first so the client reads the statement top-down starting from the
        // prior balance.
        list.add(0, lAnt);

        return list;
    }

    /**
     * Links a payment entry to an installment (CompraDuplicata) of a purchase, creating the entry,
     * the installment and the supplier's payable CC as needed. On success the entry credits the
     * supplier CC, debits the given code, and references the purchase and installment.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public CompraDuplicata setContaAPagarLan(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "cmp") int cmp,
            @Cmd.Param(name = "dup") int dup,
            @Cmd.Param(name = "lan") int lan,
            @Cmd.Param(name = "_cc_codigo_deb") String ccCodigoDeb,
            @Cmd.Param(name = "lan_desc") String desc,
            @Cmd.Param(name = "lan_valor") double v,
            @Cmd.Param(name = "lan_data") Date d
    ) throws Exception {

        // Input checks come before any database work. An empty description, an empty normalized
        // code or a negative value is rejected; a zero value is allowed.
        if (desc.isEmpty()) {
            throw new ToInterfaceException("Descrição inválida");
        }

        // Normalizes the debit code the same way as codes entered elsewhere, through
        // trataCCCodigo.
        ccCodigoDeb = trataCCCodigo(ccCodigoDeb);
        if (ccCodigoDeb.isEmpty()) {
            throw new ToInterfaceException("CC inválido");
        }

        if (v < 0) {
            throw new ToInterfaceException("Valor inválido");
        }

        // The supplier payables root must be configured with a non-zero CC id.
        Config cc = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
        if (cc == null || cc.getValorInt() == 0) {
            throw new ToInterfaceException("Faltando configuração de " + Config.V.CC_PASSIVO_FORNECEDORES.desc());
        }

        // From here the Config object holds the supplier CC: its string is the code, and its int
        // is the CC id, or 0 while no CC exists yet.
        cc.setValorInt(0);

        // Loads the purchase together with its supplier and the supplier's CC, if any.
        Compra c = new Compra().retrieveOne("select c.*,f.*,cc.* from Compra c"
                + "    join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
                + "   left join CC cc on f.emp=cc.emp and f.cc=cc.cc"
                + " where c.emp=? and c.cmp=?"
                , emp, cmp);
        if (c == null) {
            throw new RuntimeException("Compra inexistente");
        }
        // A supplier without a CC gets a code of the form "<payables root>.<cnpj prefix>".
        if (c.getInt("cc") == 0) {
            String cnpj = c.getString("frn_cnpj");
            if (cnpj.isEmpty()) {
                throw new ToInterfaceException("Fornecedor sem CNPJ ou sem CC");
            }
            // CNPJs longer than 12 characters lose their last 6. A 14-digit CNPJ keeps its first 8
            // digits, the same 8-character prefix that getLancamentosParecidos uses.
            if (cnpj.length() > 12) {
                cnpj = cnpj.substring(0, cnpj.length() - 6);
            }
            // If a CC with the derived code already exists, it is reused and stored on the
            // supplier.
            CC cc1 = new CC().setEmp(emp).setCodigo(cc.getValorString() + "." + cnpj).retrieve();
            cc.setValorString(cc.getValorString() + "." + cnpj);
            // When no CC exists yet, the int stays 0 and the CC is created further down, after the
            // installment is handled.
            if (cc1 != null) {
                cc.setValorInt(cc1.getCC());
                new Fornecedor().execUpdate("update Fornecedor set cc=? where emp=? and frn=?", cc1.getCC(), emp, c.getFrn());
            }
        } else {
            // A supplier that already has a CC uses its code and id directly.
            cc.setValorString(c.getString("cc_codigo"));
            cc.setValorInt(c.getInt("cc"));
        }

        // All writes from here to the commit belong to one transaction.
        DB.startTransaction();

        Lancamento l;
        // An existing entry keeps its own value and date; the v and d parameters apply only when a
        // new "Manual" entry is inserted.
        if (lan > 0) {
            l = _getLancamentoExistente(emp, lan);
        } else {
            l = new Lancamento(emp)
                    .setValor(v)
                    .setData(d)
                    .setTipo("Manual");
            l.insert();
        }

        CompraDuplicata cd = null;
        // A dup of 0 or an unknown dup falls through to creating a new installment.
        if (dup > 0) {
            String sql = "SELECT cd.*, f.Frn_Alias, f.Frn_cnpj, c.* from CompraDuplicata cd"
                    + " left join Compra c on cd.emp=c.emp and cd.cmp=c.cmp"
                    + " left join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
                    + " where cd.emp=? and cd.cmp=? and cd.dup=?"
                    + " order by cd.Dup_DtVencimento, c.cmp";
            cd = new CompraDuplicata().retrieveOne(sql, emp, cmp, dup);
        }
        // Due date of a new installment: the payment date when the entry pays the whole purchase,
        // otherwise the NF date, otherwise the management date. For example, total 500 paid with
        // 500 uses the payment date, while a payment of 200 uses the NF date.
        if (cd == null) {
            Date dtVenc;
            if (l.getValor() == c.getVrTotal()) {
                dtVenc = l.getData();
            } else if (c.getDtNF() != null) {
                dtVenc = c.getDtNF();
            } else {
                dtVenc = c.getDtGerencial();
            }
            // Face value is the purchase total and the paid value is the entry's value, so a
            // partial payment leaves a difference between the two.
            cd = new CompraDuplicata(emp, cmp)
                    .setDtVencimento(dtVenc)
                    .setVrFace(c.getVrTotal())
                    .setVrPago(l.getValor())
                    .setDtVencimento(dtVenc)
                    .setDtPago(l.getData());
            cd.insert();
            dup = cd.getDup();
            // After a new installment is added, the purchase's payment term is recalculated
            // through CompraCmd.
            CompraCmd.atualizaPrazo(c);
        } else {
            // An existing installment is marked paid with the entry's value and date.
            cd.setVrPago(l.getValor()).setDtPago(l.getData());
            cd.update();
        }

        // Creates the supplier CC derived above when no CC existed with that code, described by
        // the supplier's alias.
        if (cc.getValorInt() == 0) {
            CC c1 = new CC(emp).setCodigo(cc.getValorString()).setDesc(c.getString("frn_alias"));
            c1.insert();
            cc.setValorInt(c1.getCC());
        }

        // The credit side always ends up on the supplier CC.
        if ((l.getCCCredito() == 0) || (l.getCCCredito() != cc.getValorInt())) {
            l.setCCCredito(cc.getValorInt());
        }

        // The debit CC is looked up only when the code differs from the entry's current debit
        // code, ignoring case.
        if (!l.getCCDebCodigo().equalsIgnoreCase(ccCodigoDeb)) {
            CC cc1 = _getCCExistentePeloCodigo_comCache(emp, ccCodigoDeb);
            l.setCCDebito(cc1.getCC());
        }

        // The entry is saved with the purchase, installment and description, then committed and
        // logged.
        l.setCmp(cmp).setDup(dup).setDesc(desc).update();

        DB.commitTransactionIfStartedInThisMethod();

        LogCmd.log(_getUsuarioLogado(), "Associar Lan", "Lan=" + l.getLan(), l);
        return cd;
    }

    /**
     * Fetches one entry with its CC codes, failing when it does not exist.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public Lancamento getLancamento(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "lan") int lan
    ) throws Exception {
        Lancamento l = new Lancamento().retrieveOne(Lancamento.SQL.COM_CC_CODIGO + " where l.emp=? and l.lan=?", emp, lan);
        if (l == null) {
            throw new ToInterfaceException("Lançamento inexistente");
        }

        return l;
    }

    /**
     * Writes into l1's obs a description of how l1 differs from l0, placed before l1's reference
     * ids. carregaDados calls it with the imported record as l0 and the stored match as l1.
     */
    public static void setObs(Lancamento l0, Lancamento l1) {
        // Reference ids go in first; each detected difference is then prepended.
        setObs(l1);
        String obs = l1.getObs();
        // The separator is empty only when obs has no text yet, so the text never starts with " |
        // ".
        String delim = (obs.isEmpty() ? "" : " | ");
        // Because each difference is prepended, the last checked appears first. Value 10→12 plus a
        // new description reads "Valor (10.0#12.0) | Desc (old text) | Trn:5".
        if (!l1.getDesc().equals(l0.getDesc())) {
            obs = "Desc (" + l0.getDesc() + ")" + delim + obs;
            delim = " | ";
        }
        // CC differences are reported only when l0 had a code on that side.
        if ((l1.getCCDebito() != l0.getCCDebito()) && !l0.getCCDebCodigo().isEmpty()) {
            obs = "CC-Deb (" + l0.getCCDebCodigo() + "#" + l1.getCCDebCodigo() + ")" + delim + obs;
            delim = " | ";
        }
        if ((l1.getCCCredito() != l0.getCCCredito()) && !l0.getCCCredCodigo().isEmpty()) {
            obs = "CC-Cred (" + l0.getCCCredCodigo() + "#" + l1.getCCCredCodigo() + ")" + delim + obs;
            delim = " | ";
        }
        // Values are compared as exact doubles.
        if (l1.getValor() != l0.getValor()) {
            obs = "Valor (" + l0.getValor() + "#" + l1.getValor() + ")" + delim + obs;
        }
        // obs is replaced only when there is text to write.
        if (!obs.isEmpty()) {
            l1.setObs(obs);
        }
    }

    /**
     * Appends the entry's non-zero reference ids to its obs, such as "Trn:5 | Cmp:7 | Dup:2". Each
     * call appends again.
     */
    public static void setObs(Lancamento l) {
        String obs = l.getObs();
        // The first id is separated from existing text by a space; later ids use " | ". For
        // example obs "X" with trn 5 becomes "X Trn:5".
        String delim = obs.isEmpty() ? "" : " ";
        if (l.getTrn() > 0) {
            obs += delim + "Trn:" + l.getTrn();
            delim = " | ";
        }
        if (l.getGrp() > 0) {
            obs += delim + "Grp:" + l.getGrp();
            delim = " | ";
        }
        if (l.getPrd() > 0) {
            obs += delim + "Prd:" + l.getPrd();
            delim = " | ";
        }
        if (l.getFpg() > 0) {
            obs += delim + "Fpg:" + l.getFpg();
            delim = " | ";
        }
        if (l.getVd() > 0) {
            obs += delim + "Vd:" + l.getVd();
            delim = " | ";
        }
        if (l.getPag() > 0) {
            obs += delim + "Pag:" + l.getPag();
            delim = " | ";
        }
        // Dup is shown only alongside Cmp, since an installment belongs to a purchase.
        if (l.getCmp() > 0) {
            obs += delim + "Cmp:" + l.getCmp();
            delim = " | ";
            if (l.getDup() > 0) {
                obs += delim + "Dup:" + l.getDup();
                delim = " | ";
            }
        }
        // Frn is last, so no separator is updated after it.
        if (l.getFrn() > 0) {
            obs += delim + "Frn:" + l.getFrn();
        }
        if (!obs.isEmpty()) {
            l.setObs(obs);
        }
    }

    /**
     * Reserves a run of consecutive free lan ids for a batch insert. It inserts a marker entry and
     * checks that enough unused ids lie below it. Callers take ids with next() and must call
     * delete() to remove the marker.
     */
    public static class LancamentoReservado {

        /**
         * Next id to hand out. It starts one above the highest entry below the marker.
         */
        int lanProximo = 0;
        /**
         * Id of the marker entry. It is 0 when no ids were requested.
         */
        int lanReservado = 0;

        private int emp;

        /**
         * With n = 0 nothing is inserted. With n > 0 it makes up to 10 attempts, then fails.
         */
        public LancamentoReservado(int emp, int n) throws SQLException {
            this.emp = emp;
            if (n == 0) {
                return;
            }

            // The loop runs while ++count is at most 10, giving at most 10 attempts.
            for (int count = 0; ++count <= 10;) {
                Lancamento reservado = new Lancamento(emp);
                // The marker is inserted through insert(n + 5), and its assigned lan is read back
                // below.
                reservado.insert(n + 5);
                // The highest existing lan below the marker marks the start of the gap.
                Lancamento proximo = new Lancamento().retrieveOne("select max(lan) as lan from Lancamento where emp=? and lan<?", emp, reservado.getLan());
                // Succeeds when the gap holds more than n ids. For example, highest 100, marker
                // 106 and n = 3 give a gap of 6; next() then returns 101, 102, 103.
                if ((reservado.getLan() - proximo.getLan()) > n) {
                    lanProximo = proximo.getLan() + 1;
                    lanReservado = reservado.getLan();
                    return;
                } else {
                    // Too small a gap, for example when another insert landed in between. The
                    // marker is removed and another attempt is made.
                    reservado.delete();
                }
            }

            // Reached only after all 10 attempts failed.
            throw new RuntimeException("Não conseguiu alocar recursos para lançamentos");
        }

        /**
         * Returns consecutive ids with no bound check, so callers take at most the n ids they
         * requested.
         */
        public int next() {
            return lanProximo++;
        }

        /**
         * Removes the marker entry by (emp, lanReservado).
         */
        public void delete() throws SQLException {
            new Lancamento(emp, lanReservado).delete();
        }
    }

    /**
     * Counts the rows of an indexed form by probing lan_desc{n} or lan_valor{n} from 0 and
     * stopping at the first gap. For example, keys for rows 0, 1 and 3 give 2.
     */
    public static int getNumeroDeLancamentos(Map<String, String> dados) {
        int n;
        for (n = 0;; n++) {
            if (dados.containsKey("lan_desc" + n)
                    || dados.containsKey("lan_valor" + n)) {
                continue;
            }
            break;
        }
        return n;
    }

    /**
     * Compares the locked-CC movement before and after an edit and fails if a CC with a lock date
     * on or after a movement's date has a changed movement. Rows present in both lists with the
     * same CC, date and value cancel out and are allowed.
     */
    public static void verificaTrava(List<CC> saldosDatas0, List<CC> saldosDatas1) {
        // saldosDatas0 is null when no existing entries were edited. saldosDatas1 must not be
        // null.
        if (saldosDatas0 != null) {
            for (CC s0 : saldosDatas0) {
                boolean ok = s0.getBoolean("ok");
                if (ok) {
                    continue;
                }
                // Marks a pair "ok" when CC, date and net value all match. For example, an
                // untouched 100 on a locked CC is ok, but changing it to 120 leaves both rows
                // unmatched.
                for (CC s1 : saldosDatas1) {
                    ok = s1.getBoolean("ok");
                    if (ok || (s0.getCC() != s1.getCC())) {
                        continue;
                    }
                    // Rows come from getVerificacaoTrava, one per CC and date, so each CC/date
                    // pair appears at most once per list.
                    if (!s0.getDate("lan_data").equals(s1.getDate("lan_data"))) {
                        continue;
                    }
                    if (s0.asDouble("lan_valor") != s1.asDouble("lan_valor")) {
                        continue;
                    }

                    // Both rows are flagged so neither is reported below.
                    s0.set("ok", true);
                    s1.set("ok", true);
                }
            }
        }

        // Each unmatched row whose CC lock date is on or after the movement date adds one line,
        // without repeating the same CC and lock.
        String msg = "";
        if (saldosDatas0 != null) {
            for (CC s : saldosDatas0) {
                boolean ok = s.getBoolean("ok");
                if (ok) {
                    continue;
                }
                // Rows only exist for CCs that have a lock date, so getTrava has a value here.
                if (s.getTrava().compareTo(s.getDate("lan_data")) >= 0) {
                    String ss = "\nCC [" + s.getCodigo() + "] Trava [" + Datetime.toStr_DD_MMM_YYYY(s.getTrava()) + "]  ";
                    if (!msg.contains(ss)) {
                        msg += ss;
                    }
                }
            }
        }

        // Same check on the after-edit rows, which cover new, moved or changed movements.
        for (CC s : saldosDatas1) {
            boolean ok = s.getBoolean("ok");
            if (ok) {
                continue;
            }
            if (s.getTrava().compareTo(s.getDate("lan_data")) >= 0) {
                String ss = "\nCC [" + s.getCodigo() + "] Trava [" + Datetime.toStr_DD_MMM_YYYY(s.getTrava()) + "]  ";
                if (!msg.contains(ss)) {
                    msg += ss;
                }
            }
        }

        // All offending CCs are reported in one message.
        if (!msg.isEmpty()) {
            throw new ToInterfaceException("Centro(s) de Custo com travas de data: " + msg);
        }

    }

    /**
     * Fails when either side of a single entry is a CC locked on or after the entry's date. A side
     * with no lock date passes.
     */
    public static void verificaTrava(Lancamento l) {
        String msg = "";
        // A lock date equal to the entry date counts as locked.
        if ((l.getCCCredTrava() != null) && (l.getCCCredTrava().compareTo(l.getData()) >= 0)) {
            String ss = "\nCC [" + l.getCCCredCodigo() + "] Trava [" + Datetime.toStr_DD_MMM_YYYY(l.getCCCredTrava()) + "]  ";
            if (!msg.contains(ss)) {
                msg += ss;
            }
        }
        if ((l.getCCDebTrava() != null) && (l.getCCDebTrava().compareTo(l.getData()) >= 0)) {
            String ss = "\nCC [" + l.getCCDebCodigo() + "] Trava [" + Datetime.toStr_DD_MMM_YYYY(l.getCCDebTrava()) + "]  ";
            if (!msg.contains(ss)) {
                msg += ss;
            }
        }

        if (!msg.isEmpty()) {
            throw new ToInterfaceException("Centro(s) de Custo com travas de data: " + msg);
        }

    }

    /**
     * Returns, for each locked CC and date, the net movement of the entries matched by the raw SQL
     * condition on alias l. Debits count positive and credits negative. CCs without a lock date
     * are excluded.
     */
    public static List<CC> getVerificacaoTrava(String where) throws SQLException {
        // The inner union gives one debit row and one credit row per CC and date; the outer group
        // adds them into a single net row.
        String sql = "select cc, cc_codigo,cc_trava,lan_data,sum(lan_valor) as lan_valor"
                + " from ("
                + " select c0.cc"
                + "      ,c0.cc_codigo"
                + "      ,c0.cc_trava"
                + "      ,l.lan_data"
                + "      ,sum(l.lan_valor) as lan_valor"
                + " from Lancamento l"
                + "    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_debito"
                + " where c0.cc_trava is not null"
                + "   and " + where
                + " group by c0.cc"
                + "      ,c0.cc_codigo"
                + "      ,c0.cc_trava"
                + "      ,l.lan_data"
                + " union"
                + " select c0.cc"
                + "      ,c0.cc_codigo"
                + "      ,c0.cc_trava"
                + "      ,l.lan_data as lan_data"
                + "      ,sum(-l.lan_valor) as lan_valor"
                + " from Lancamento l"
                + "    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_credito"
                + " where c0.cc_trava is not null"
                + "   and " + where
                + " group by c0.cc"
                + "      ,c0.cc_codigo"
                + "      ,c0.cc_trava"
                + "      ,l.lan_data"
                + " ) x"
                + " group by cc"
                + "       ,cc_codigo"
                + "      ,cc_trava"
                + "      ,lan_data"
                ;

        // Results are read as CC entities with extra lan_data and lan_valor columns.
        RecordList<CC> result = new CC().retrieveList(sql);

        return result;

    }

    /**
     * Saves a batch of entries from an indexed form (lan{i}, lan_data{i}, lan_valor{i}, codes,
     * documents). A value of 0 deletes the row. The whole batch runs under the company entry lock
     * and one transaction, with new ids reserved up front. Lock dates are checked before commit.
     * Returned rows are the saved entries; deleted ones carry a negative lan.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<Lancamento> setLancamentos(Map<String, String> dados) throws Exception {
        // The user is recorded as the one who made each saved entry.
        int usr = getUsr();
        // All form fields are loaded into one entity, and each row is read through its indexed
        // keys.
        Lancamento l = new Lancamento().setAll(dados);
        final int emp = l.getEmp();

        // An empty RecordList of entries, made by running a one-row query and clearing it. Saved
        // rows are added to it.
        RecordList<Lancamento> result = new Lancamento().retrieveList(Lancamento.SQL.COM_CC_CODIGO + " where l.emp=200 limit 1", 0, 1);
        result.clear();

        // Company-wide entry lock, shared with addLancamento. It is released in the finally block.
        DBLock.lock(new Lancamento(emp, 0));

        // Reserves as many ids as getNumeroDeLancamentos counts. Only new rows use them.
        LancamentoReservado reservado = new LancamentoReservado(emp, getNumeroDeLancamentos(dados));
        try {
            // Everything until the commit, including lock-date checks, belongs to one transaction.
            DB.startTransaction();

            String inLan = "";
            String delim = "";
            // Collects ids of existing rows before any change. Negative ids are taken by absolute
            // value.
            for (int i = 0; l.containsKey("lan_data" + i); i++) {
                int lan = Math.abs(l.getInt("lan" + i));
                if (lan > 0) {
                    inLan += delim + lan;
                    delim = ",";
                }
            }
            // Snapshot of locked-CC movement of those entries as they are before this edit.
            List<CC> saldosDatas0 = null;
            if (!inLan.isEmpty()) {
                saldosDatas0 = getVerificacaoTrava(" l.emp=" + emp + " and l.lan in (" + inLan + ")");
            }

            // Reused to collect the ids of rows saved in this batch.
            inLan = "";
            delim = "";

            for (int i = 0; l.containsKey("lan_data" + i); i++) {
                String ccCodigoCredito = l.getString("_cc_codigo_cred" + i).trim();
                String ccCodigoDebito = l.getString("_cc_codigo_deb" + i).trim();
                Date d = l.getDate("lan_data" + i);
                double v = l.asDouble("lan_valor" + i);
                // lan may arrive negative, as the result of an earlier deletion does; the absolute
                // value is used.
                int lan = Math.abs(l.getInt("lan" + i));
                String desc = l.getString("lan_desc" + i);

                Lancamento ll = new Lancamento().setEmp(emp);
                // A zero value means delete.
                boolean paraExcluir = (v == 0.0);
                if (lan > 0) {
                    // Reloads the stored row with its current CC codes so unchanged codes can be
                    // detected below.
                    ll = ll.retrieveOne(Lancamento.SQL.COM_CC_CODIGO + " where l.emp=? and l.lan=? ", emp, lan);
                    if (ll == null) {
                        // A row deleted elsewhere is an error when it was being edited, but only a
                        // warning when it was being deleted anyway.
                        if (!paraExcluir) {
                            throw new ToInterfaceException("Lançamento excluído em outra operação [#" + lan+"].");
                        }
                        LOGGER.warn("Lançamento excluído em outra operação [#" + lan+"].");
                        continue;
                    }
                }
                if (!paraExcluir) {
                    // The stored date is the submitted date plus 3 hours; the time of entry and
                    // the user are refreshed on each save.
                    ll
                            .setDesc(desc)
                            .setValor(v)
                            .setData(Datetime.sumHours(d, 3))
                            .setHrLancamentoAgora()
                            .setUsrLancou(usr)
                    ;

                    // Optional fields change only when their key is present, so an absent key
                    // keeps the stored value.
                    if (l.containsKey("cmp" + i)) {
                        ll.setCmp(l.getInt("cmp" + i));
                    }
                    if (l.containsKey("dup" + i)) {
                        ll.setDup(l.getInt("dup" + i));
                    }
                    if (l.containsKey("lan_agrupamento" + i)) {
                        String s = l.getString("lan_agrupamento"+i);
                        ll.setAgrupamento(Str.strToDouble(s));
                    }
                    // "undefined", "null" and the empty string from the client are stored as null
                    // documents.
                    boolean containsKey = l.containsKey("lan_doccredito"+i);
                    if (containsKey) {
                        String s = l.getString("lan_doccredito"+i);
                        if (s.equalsIgnoreCase("undefined") || s.equalsIgnoreCase("null") || s.isEmpty()) {
                            ll.setDocCredito(null);
                        } else {
                            ll.setDocCredito(s);
                        }
                    }
                    containsKey = l.containsKey("lan_docdebito"+i);
                    if (containsKey) {
                        String s = l.getString("lan_docdebito"+i);
                        if (s.equalsIgnoreCase("undefined") || s.equalsIgnoreCase("null") || s.isEmpty()) {
                            ll.setDocDebito(null);
                        } else {
                            ll.setDocDebito(s);
                        }
                    }
                    // An empty type keeps the stored one.
                    if (!l.getString("lan_tipo"+i).isEmpty()) {
                        ll.setTipo(l.getString("lan_tipo"+i));
                    }

                    // The CC is looked up only when the submitted code differs from the stored
                    // code. An empty code clears the side to 0.
                    if (!ccCodigoCredito.equals(ll.getCCCredCodigo())) {
                        ll.setCCCredCodigo(ccCodigoCredito);
                        if (ccCodigoCredito.isEmpty()) {
                            ll.setCCCredito(0);
                        } else {
                            // An unknown credit code can still be created on the fly when its last
                            // segment is a supplier CNPJ prefix.
                            try {
                                CC c = _getCCExistentePeloCodigo_comCache(emp, ccCodigoCredito);
                                ll.setCCCredito(c.getCC());
                            } catch (ToInterfaceException e) {
                                if (ccCodigoCredito.contains(".")) {
                                    // The part after the last dot, such as "12345678" in
                                    // "P.F.12345678", must be digits only, and a supplier whose
                                    // CNPJ starts with it must exist; otherwise the original error
                                    // is rethrown.
                                    String cnpj = ccCodigoCredito.substring(ccCodigoCredito.lastIndexOf('.') + 1);
                                    if (!cnpj.equals(Str.onlyDigits(cnpj))) {
                                        throw e;
                                    }
                                    Fornecedor f = new Fornecedor().retrieveOne("select * from Fornecedor where emp=? and frn_cnpj like ?", emp, cnpj + "%");
                                    if (f == null) {
                                        throw e;
                                    }
                                    // The new CC takes the supplier's description and is added to
                                    // the cache so later rows of this batch find it.
                                    CC c = new CC(emp).setCodigo(ccCodigoCredito).setDesc(f.getDesc());
                                    c.insert();
                                    addCache(c);
                                    ll.setCCCredito(c.getCC());
                                } else {
                                    throw e;
                                }
                            }
                        }
                    }
                    // The debit side has no creation fallback; an unknown code fails.
                    if (!ccCodigoDebito.equals(ll.getCCDebCodigo())) {
                        ll.setCCDebCodigo(ccCodigoDebito);
                        if (ccCodigoDebito.isEmpty()) {
                            ll.setCCDebito(0);
                        } else {
                            CC c = _getCCExistentePeloCodigo_comCache(emp, ccCodigoDebito);
                            ll.setCCDebito(c.getCC());
                        }
                    }
                    // Validation runs after the fields are applied, so stored rows are checked
                    // too. Item numbers in messages are 1-based.
                    if (ll.getDesc().isEmpty() || ll.getDesc().equals("undefined") || ll.getDesc().equals("null")) {
                        throw new ToInterfaceException("Descrição vazia inválida no item " + (i + 1));
                    }
                    if (ll.getData() == null) {
                        throw new ToInterfaceException("Data vazia inválida no item " + (i + 1));
                    }

                    // Rows with an id are updated, while new rows take the next reserved id.
                    if (ll.getLan() != 0) {
                        ll.update();
                    } else {
                        // Copies document and grouping fields again for the new row before insert.
                        setDocsAgrup(ll, l, i);
                        ll.setLan(reservado.next());
                        ll.insert();
                    }
                    // Only saved rows enter the after-edit check. A deleted row on a locked CC
                    // shows up only in the before list and so fails the check.
                    inLan += delim + ll.getLan();
                    delim = ",";
                    result.add(ll);
                } else {
                    // Zero value without an id is simply ignored.
                    if (lan > 0) {
                        ll.delete();
                        // The negative id tells the client that this row was removed.
                        ll.setLan(-lan);
                        result.add(ll);
                    }
                }
            }

            List<CC> saldosDatas1;

            // With nothing saved, an empty list stands for "no movement after the edit".
            if (inLan.isEmpty()) {
                saldosDatas1 = new ArrayList<>();
            } else {
                saldosDatas1 = getVerificacaoTrava(" l.emp=" + emp + " and l.lan in (" + inLan + ")");
            }
            // Throws before the commit when any locked CC movement changed.
            verificaTrava(saldosDatas0, saldosDatas1);
            DB.commitTransactionIfStartedInThisMethod();
        } finally {
            // The lock is released and the marker entry removed whether the batch succeeds or
            // fails.
            DBLock.unlock(new Lancamento(emp, 0));
            reservado.delete();
        }
        return result;
    }

    /**
     * Copies the document fields and grouping of row i from the form entity onto a new entry, for
     * each key present. Grouping is read with asDouble.
     */
    public static void setDocsAgrup(Lancamento ll, Lancamento l, int i) {
        if (l.containsKey("lan_doccredito"+i)) {
            ll.setDocCredito(l.getString("lan_doccredito"+i));
        }
        if (l.containsKey("lan_docdebito"+i)) {
            ll.setDocDebito(l.getString("lan_docdebito"+i));
        }
        if (l.containsKey("lan_agrupamento"+i)) {
            ll.setAgrupamento(l.asDouble("lan_agrupamento"+i));
        }
    }

    /**
     * Creates a CC under an existing parent code, optionally registering it as one of the special
     * CCs held in Config. First-level codes are a single character.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public CC addCC(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "cc_codigo") String codigo,
            @Cmd.Param(name = "cc_desc") String desc,
            @Cmd.Param(name = "_especial", defaultValue = "") String especial
    ) throws Exception {
        // Normalization may return an empty string for input without usable characters, which is
        // rejected.
        String s = trataCCCodigo(codigo);
        if (s.isEmpty()) {
            throw new ToInterfaceException("Código inválido");
        }

        // A code without a dot is first-level and must be one character. For example "A" is
        // accepted and "AB" is rejected.
        if ((s.indexOf('.') == -1) && (s.length() != 1)) {
            throw new ToInterfaceException("Código de primeiro nível admite somente 1 letra.");
        }

        // Fails when the normalized code is already taken.
        CC c = new CC(emp).setCodigo(s).retrieve();
        if (c != null) {
            throw new ToInterfaceException("Código já utilizado.");
        }

        especial = especial.trim();
        Config.V v = null;
        if (!especial.isEmpty()) {
            // The special type must name a Config.V constant; an unknown name throws from valueOf.
            v = Config.V.valueOf(especial);
        }

        // Spaces become hyphens before the parent check and the insert.
        s = s.replaceAll(" ", "-");
        // For "A.R.12" the parent is "A.R", which must exist.
        if (s.indexOf('.') != -1) {
            String paiCodigo = s.substring(0, s.lastIndexOf('.'));
            CC c1 = new CC(emp).setCodigo(paiCodigo).retrieve();
            if (c1 == null) {
                throw new ToInterfaceException("Centro de Custo inexistente. [" + paiCodigo + "]");
            }
            // These three special types can only be set on first-level codes.
            if ((v == Config.V.CC_ATIVO) || (v == Config.V.CC_PASSIVO) || (v == Config.V.CC_DESPESA)) {
                throw new ToInterfaceException("Somente contas de primeiro nível podem ser desse tipo especial.");
            }
        }

        // Insert and configuration change are committed together.
        DB.startTransaction();
        c = new CC(emp).setCodigo(s).setDesc(desc);
        c.insert();
        if (v != null) {
            // Stores the new CC's id and code in the configuration entry.
            ConfigCmd.setConfig(emp, v, c.getCC(), s);
        }
        DB.commitTransactionIfStartedInThisMethod();

        LogCmd.log(_getUsuarioLogado(), "novo", s, c);

        return c;
    }

    /**
     * Sets the lock date of a CC and pushes it down to descendants. The CC itself always gets the
     * new date. A descendant is changed only when it has no lock or an earlier one, so lock dates
     * on children only move forward.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public CC setTrava(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "cc_codigo") String codigo,
            @Cmd.Param(name = "cc_trava") Date dt
    ) throws Exception {
        String s = trataCCCodigo(codigo);
        if (s.isEmpty()) {
            throw new ToInterfaceException("Código inválido");
        }

        // Fails early when the code does not exist.
        CC c = _getCCExistente(emp, s);

        // For example, locking "A" at day D sets "A" to D, moves a child locked at D-30 to D, and
        // leaves a child locked at D+30 unchanged.
        String sql = "update CC set cc_trava=?"
                + " where emp=?"
                + " and (cc_codigo='" + s + "' or (cc_codigo like '" + s + ".%' and (cc_trava is null or ifnull(cc_trava,?)<?)))"
                ;
        // The current time fills the ifnull default for null locks, which the "is null" test
        // already covers.
        new CC().execUpdate(sql, dt, emp, new Date(), dt);

        // Logs and returns the CC as loaded before the update.
        LogCmd.log(_getUsuarioLogado(), "Trava", c.getCodigo(), c);

        return c;
    }

    /**
     * Parses an uploaded statement into entries and matches each one against stored entries and
     * unpaid purchase installments. A single confident match is merged into the parsed entry.
     * Several possible matches are inserted right after it with _i pointing back at it.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public List<Lancamento> uploadLancamentos(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "_tipo", defaultValue = "") String tipo,
            @Cmd.Param(name = "_texto") String texto
    ) throws Exception {
        final ParserLancamento parser;
        String s = null;
        // Code of the supplier payables root, used to build supplier CC codes for purchase
        // candidates. It is null when not configured.
        Config cc = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
        if (cc != null) {
            s = cc.getValorString();
        }

        // Without a type the parser is chosen by content.
        if (tipo.isEmpty()) {
            parser = ParserLancamento.getParser(texto);
            if (parser == null) {
                throw new ToInterfaceException("Arquivo não reconhecido");
            }
        } else {
            // A named type is loaded as a ParserLancamento subclass and must recognize the text.
            parser = Class.forName(tipo, false, ParserLancamento.class.getClassLoader()).asSubclass(ParserLancamento.class).newInstance();
            boolean recognize = parser.recognize(texto);

            if (!recognize) {
                // When the named parser rejects the text, the message names the parser that would
                // recognize it, or gives the named parser's reason.
                ParserLancamento parser2 = ParserLancamento.getParser(texto);
                if (parser2 != null) {
                    throw new ToInterfaceException("Arquivo não reconhecido como '" + parser.getDescricao() + "' mas sim como '" + parser2.getDescricao() + "'");
                } else {
                    throw new ToInterfaceException("Arquivo não reconhecido:" + parser.getRazaoNaoReconhecido());
                }
            }
            // Lines are split on CRLF or LF and handed to the explicitly chosen parser.
            String[] linhas = texto.split("(\\r\\n|\\n)");
            parser.setLinhas(linhas);
        }

        String sql = Lancamento.SQL.COM_CC_CODIGO;
        // An empty RecordList of entries, made by a one-row query then cleared, filled with the
        // parsed records.
        RecordList<Lancamento> list = new Lancamento().retrieveList(sql + " where l.emp=200 limit 1", 0, 1);
        list.clear();
        parser.setEmp(emp);
        list.addAll(parser.getRecords());

        // Special CC roots used by incompativel to discard candidates whose CC pattern cannot pair
        // with the parsed entry.
        Config ccPF = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_FORNECEDORES);
        Config ccAR = ConfigCmd.getConfig(emp, Config.V.CC_ATIVO_RECEBIVEIS);
        Config ccPP = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_PESSOAL);
        Config ccCX = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
        Config ccRP = ConfigCmd.getConfig(emp, Config.V.CC_VENDA_PRODUTO);
        Config ccE = ConfigCmd.getConfig(emp, Config.V.CC_ATIVO_ESTOQUE);
        Config ccDE = ConfigCmd.getConfig(emp, Config.V.CC_DESPESA_ESTOQUE);
        Config ccDTot = ConfigCmd.getConfig(emp, Config.V.CC_DESCONTO_TOTAL);
        Config ccDParc = ConfigCmd.getConfig(emp, Config.V.CC_DESCONTO_PARCIAL);
        ConfigCmd.getConfig(emp, Config.V.CC_X_AJUSTES_SALDO);

        List<Lancamento> aAdicionar = new ArrayList<>();

        // The index i is kept on alternatives (_i) so they can be placed after their parsed entry
        // at the end.
        for (int i = 0; i < list.size(); i++) {
            Lancamento l = list.get(i);
            l.setEmp(emp);
            setObs(l);
            // Candidates are searched within 5 days first, and within 15 days only if nothing was
            // found.
            RecordList<Lancamento> candidatos = getLancamentosParecidos(l, 5, s);
            if ((candidatos == null) || candidatos.isEmpty()) {
                candidatos = getLancamentosParecidos(l, 15, s);
            }
            List<Lancamento> mesmoValorDataDocCC = new ArrayList<>();
            List<Lancamento> mesmoValorDataDoc = new ArrayList<>();
            List<Lancamento> mesmoValorEDoc = new ArrayList<>();
            List<Lancamento> mesmoValorEData = new ArrayList<>();
            List<Lancamento> alternativas = new ArrayList<>();

            for (Lancamento l2 : candidatos) {
                //teste de compatiblidade
                if (incompativel(l, l2, ccPF, ccAR, ccPP, ccCX, ccRP, ccE, ccDE, ccDTot, ccDParc)) {
                    continue;
                }

                // Candidates lacking scores are treated as differing in everything, with 10 as the
                // score.
                boolean comparou = !l2.isNull("_batevalor");
                // Each score is 0 for an exact match. bateDoc 0 or 1 means the debit document, or
                // the only known document, matches.
                int bateValor = comparou ? l2.getInt("_batevalor") : 10;
                int bateData = comparou ? l2.getInt("_batedata") : 10;
                int bateDoc = comparou ? l2.getInt("_batedoc") : 10;
                int bateCc = comparou ? l2.getInt("_batecc") : 10;
                // Candidates are bucketed by strength: value, date, document and CC; then value,
                // date and document; then value and document; then value and date; anything else
                // is an alternative.
                if ((bateData == 0) && (bateValor == 0) && (bateDoc <= 1) && (bateCc == 0)) {
                    mesmoValorDataDocCC.add(l2);
                } else if ((bateData == 0) && (bateValor == 0) && (bateDoc <= 1)) {
                    mesmoValorDataDoc.add(l2);
                } else if ((bateValor == 0) && (bateDoc <= 1)) {
                    mesmoValorEDoc.add(l2);
                } else if ((bateData == 0) && (bateValor == 0)) {
                    mesmoValorEData.add(l2);
                } else {
                    // Weak alternatives are tagged with which of value and date differ.
                    alternativas.add(l2);
                    String obs = l2.getObs();
                    String delim = obs.isEmpty() ? "" : "|";
                    if (bateValor != 0) {
                        obs += delim + "Val-Dif";
                        delim = "|";
                    }
                    if (bateData != 0) {
                        obs += delim + "Data-Dif";
                    }
                    if (!obs.isEmpty()) {
                        l2.setObs(obs);
                    }
                }
            }

            // Buckets are used in order of strength, and only the first non-empty one counts.
            // Exactly one candidate consolidates it; several become alternatives for the user to
            // choose.
            if (mesmoValorDataDocCC.size() == 1) {
                Lancamento l2 = mesmoValorDataDocCC.get(0);
                l2.addObs("CONSOLIDADO1");
                carregaDados(l, l2);
            } else if (mesmoValorDataDocCC.size() > 1) {
                // Ambiguous matches are shown after the parsed entry with their reference ids.
                for (Lancamento l2 : mesmoValorDataDocCC) {
                    l2.addObs("ALTERNATIVA1");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (mesmoValorDataDoc.size() == 1) {
                Lancamento l2 = mesmoValorDataDoc.get(0);
                l2.addObs("CONSOLIDADO2");
                carregaDados(l, l2);
            } else if (mesmoValorDataDoc.size() > 1) {
                for (Lancamento l2 : mesmoValorDataDoc) {
                    l2.addObs("ALTERNATIVA2");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (mesmoValorEDoc.size() == 1) {
                Lancamento l2 = mesmoValorEDoc.get(0);
                // A value and document match is consolidated only if the stored description
                // contains the parsed one.
                if (l2.getDesc().contains(l.getDesc()) || l2.getDesc().contains(l.getDesc())) {
                    l2.addObs("CONSOLIDADO3");
                    carregaDados(l, l2);
                } else {
                    // Otherwise it is offered as probable, with empty fields filled from the
                    // parsed entry.
                    l2.addObs("PROVAVEL1");
                    l2.setAllIfAbsent(l);
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (mesmoValorEDoc.size() > 1) {
                for (Lancamento l2 : mesmoValorEDoc) {
                    l2.addObs("ALTERNATIVA3");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (mesmoValorEData.size() == 1) {
                Lancamento l2 = mesmoValorEData.get(0);
                // Value and date match: documents and CCs are compatible when equal or when either
                // side is blank.
                boolean docC
                        = l2.getDocCredito().equals(l.getDocCredito())
                        || (l2.getDocCredito().isEmpty() || l.getDocCredito().isEmpty());
                boolean docD
                        = l2.getDocDebito().equals(l.getDocDebito())
                        || (l2.getDocDebito().isEmpty() || l.getDocDebito().isEmpty());

                boolean ccC
                        = l2.getCCCredCodigo().equals(l.getCCCredCodigo())
                        || (l2.getCCCredCodigo().isEmpty() || l.getCCCredCodigo().isEmpty());
                boolean ccD
                        = l2.getCCDebCodigo().equals(l.getCCDebCodigo())
                        || (l2.getCCDebCodigo().isEmpty() || l.getCCDebCodigo().isEmpty());

                // A value with cents makes an accidental value and date match less likely.
                boolean temCentavos = temCentavos(l.getValor());

                // Consolidates when documents and CCs are all compatible, or when CCs are
                // compatible and the value has cents. For example 123.45 with matching CCs is
                // accepted even with different documents.
                if ((docC && docD && ccC && ccD) || (ccC && ccD && temCentavos)) {
                    l2.addObs("MUITO PROVAVEL");
                    carregaDados(l, l2);
                } else {
                    l2.addObs("PROVAVEL2");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (mesmoValorEData.size() > 1) {
                for (Lancamento l2 : mesmoValorEData) {
                    l2.addObs("ALTERNATIVA4");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            } else if (alternativas.size() > 0) {
                // Only the first five weak alternatives are offered.
                for (int j = 0; j < alternativas.size(); j++) {
                    if (j >= 5) {
                        break;
                    }
                    Lancamento l2 = alternativas.get(j);
                    l2.addObs("ALTERNATIVA5");
                    setObs(l2);
                    l2.set("_i", i);
                    aAdicionar.add(l2);
                }
            }
        }
        // Inserts alternatives right after their parsed entry, walking backwards. Earlier indexes
        // then stay valid and same-entry alternatives keep their order. For example, r0 with a, b
        // and r1 with c ends as r0, a, b, r1, c.
        for (int i = aAdicionar.size() - 1; i >= 0; i--) {
            Lancamento l = aAdicionar.get(i);
            int index = l.getInt("_i");
            list.add(index + 1, l);
        }
        return list;
    }

    /**
     * True when the value has a fractional part. For example 10.0 gives false and 10.5 gives true.
     */
    private boolean temCentavos(double valor) {
        return Math.floor(valor) != valor;
    }

    /**
     * Returns true when the stored candidate l2 cannot be the parsed entry l, based on which
     * special CCs each side uses. A variable ending in "_" means a descendant of that root (prefix
     * code + "."); otherwise it means the root itself.
     */
    private static boolean incompativel(Lancamento l, Lancamento l2, Config ccPF, Config ccAR, Config ccPP, Config ccCX, Config ccRP, Config ccE, Config ccDE, Config ccDTot, Config ccDParc) {

        String lCred = l.getCCCredCodigo();
        String lDeb = l.getCCDebCodigo();

        String l2Cred = l2.getCCCredCodigo();
        String l2Deb = l2.getCCDebCodigo();

        // Imported debit on a specific receivable, below the receivables root.
        boolean lDebAR_ = (ccAR != null) && lDeb.startsWith(ccAR.getValorString() + ".");

        // Candidate credit on a specific supplier or personnel payable, or candidate debit on the
        // cash CC itself.
        boolean l2CredPF_ = (ccPF != null) && l2Cred.startsWith(ccPF.getValorString() + ".");
        boolean l2CredPP_ = (ccPP != null) && l2Cred.startsWith(ccPP.getValorString() + ".");
        boolean l2DebCX = (ccCX != null) && l2Deb.equals(ccCX.getValorString());

        //    Se débito é ativo Receb de um cliente específico
        //    e credito é um Passivo de um fornecedor
        //    não deveria estar associado um com outro
        if (lDebAR_ && (l2CredPF_ || l2CredPP_ || l2DebCX)) {
            return true;
        }

        // Candidate debits the receivables root and credits a specific receivable or cash.
        boolean l2DebAR = (ccAR != null) && l2Deb.equals(ccAR.getValorString());
        boolean l2CredAR_ = (ccAR != null) && l2Cred.startsWith(ccAR.getValorString() + ".");
        boolean l2CredCX = (ccCX != null) && l2Cred.equals(ccCX.getValorString());
        if (l2DebAR && (l2CredAR_ || l2CredCX)) {
            return true;
        }

        // Candidate credits the receivables root and debits a specific product-sale CC.
        boolean l2CredAR = (ccAR != null) && l2Cred.equals(ccAR.getValorString());
        boolean l2DebRP_ = (ccRP != null) && l2Deb.startsWith(ccRP.getValorString() + ".");
        if (l2CredAR && l2DebRP_) {
            return true;
        }
        // Candidate moves a specific stock CC to a specific supplier payable.
        boolean l2CredE_ = (ccE != null) && l2Cred.startsWith(ccE.getValorString() + ".");
        boolean l2DebPF_ = (ccPF != null) && l2Deb.startsWith(ccPF.getValorString() + ".");
        if (l2CredE_ && l2DebPF_) {
            return true;
        }

        // Candidate credits a specific stock-expense CC and debits a specific stock CC.
        boolean l2CredDE_ = (ccDE != null) && l2Cred.startsWith(ccDE.getValorString() + ".");
        boolean l2DebE_ = (ccE != null) && l2Deb.startsWith(ccE.getValorString() + ".");
        if (l2CredDE_ && l2DebE_) {
            return true;
        }

        // Candidates that debit either discount CC are never matched.
        boolean l2DebDTot = (ccDTot != null) && l2Deb.equals(ccDTot.getValorString());
        boolean l2DebDParc = (ccDParc != null) && l2Deb.equals(ccDParc.getValorString());
        if (l2DebDTot || l2DebDParc) {
            return true;
        }

        // Parsed entry has no credit side and its debit is the candidate's credit, meaning the
        // opposite direction.
        if (lCred.isEmpty() && lDeb.equals(l2Cred)) {
            return true;
        }

        // Parsed debit on a specific receivable, with its credit equal to the candidate's debit.
        if (lDebAR_ && !lCred.isEmpty() && lCred.equals(l2Deb)) {
            return true;
        }

        // Parsed entry without credit, candidate debiting cash, and a date difference above 3
        // days.
        return (lCred.isEmpty() && l2DebCX && Datetime.dateDiffInDays(l.getData(), l2.getData()) > 3);
    }

    /**
     * Merges a matched stored entry l2 into the parsed entry l and flags l as altered when
     * documents or CCs differed.
     */
    public static void carregaDados(Lancamento l, Lancamento l2) {
        // The differences are written into l2's obs before the merge, while both still hold their
        // own values.
        setObs(l, l2);
        boolean flagAlterado;
        // The flag must be computed before the copy, after which the fields would be equal.
        if (!l.getDocCredito().equals(l2.getDocCredito())
                || !l.getDocDebito().equals(l2.getDocDebito())
                || isCCsAlterados(l, l2)) {
            flagAlterado = true;
        } else {
            flagAlterado = false;
        }
        // Copies l2's differing values onto l.
        l.setAllIfDifferent(l2);
        if (flagAlterado) {
            l.set(P.ALTERADO, true);
        }
    }

    /**
     * Finds stored entries near the parsed entry in date and value, scored by closeness. It adds
     * unpaid purchase installments, or purchases without installments, with the same value,
     * presented as entries with the parsed date and description. The result is sorted with exact
     * value, date and document matches first.
     */
    private RecordList<Lancamento> getLancamentosParecidos(Lancamento l, int dias, String ccPassivoFornecedor) throws SQLException {
        // Single quotes are doubled because the documents are written directly into the SQL text.
        String lanDocDebito = l.getDocDebito().replace("'", "''");
        String lanDocCredito = l.getDocCredito().replace("'", "''");
        int emp = l.getEmp();
        Date lanData = l.getData();
        double lanValor = l.getValor();
        int lanCcDebito = l.getCCDebito();
        int lanCcCredito = l.getCCCredito();

        //Lancamento
        String sql = "select l.*"
                + "      ,'" + Datetime.nowYYYY_MM_DD_HH_MM_SS() + "' as now"
                + "      ,false as " + P.ALTERADO
                + "\n      ,c0.cc_codigo as _cc_codigo_deb"
                + "      ,c1.cc_codigo as _cc_codigo_cred"
                + "      ,c0.cc_desc as _cc_desc_deb"
                + "      ,c1.cc_desc as _cc_desc_cred"
                + "      ,c0.cc_trava as _cctrava_deb"
                + "      ,c1.cc_trava as _cc_trava_cred"
                + "      ,abs(l.lan_valor-" + lanValor + ") as _bateValor\n"
                + "      ,abs(datediff(l.lan_data,'" + Datetime.toStr_YYYY_MM_DD(lanData) + "')) as _bateData\n";
        // _bateDoc: 0 when both documents match, 1 when the debit document matches and the credit
        // document differs or only one document is known and matches, 2 otherwise.
        if (!lanDocDebito.isEmpty() && !lanDocCredito.isEmpty()) {
            sql += ",if(ifnull(l.lan_docdebito,'')='" + lanDocDebito + "',"
                    + "if(ifnull(l.lan_doccredito,'')='" + lanDocCredito + "',0,1),2)"
                    + " as _bateDoc\n";
        } else if (!lanDocDebito.isEmpty()) {
            sql += ",if(ifnull(l.lan_docdebito,'')='" + lanDocDebito + "',1,2) as _bateDoc\n";
        } else if (!lanDocCredito.isEmpty()) {
            sql += ",if(ifnull(l.lan_doccredito,'')='" + lanDocCredito + "',1,2) as _bateDoc\n";
        } else {
            sql += ",2 as _bateDoc\n";
        }
        // _bateCc uses the same 0/1/2 scale on CC ids. Both sides are compared when both are set;
        // their product is non-zero only then.
        if (lanCcDebito * lanCcCredito != 0) {
            sql += ",if(ifnull(l.cc_debito,0)=" + lanCcDebito
                    + ",if(ifnull(l.cc_credito,0)=" + lanCcCredito + ",0,1),2) as _bateCc\n";
        } else if (lanCcDebito > 0) {
            sql += ",if(ifnull(l.cc_debito,0)=" + lanCcDebito + ",1,2) as _bateCc\n";
        } else if (lanCcCredito > 0) {
            sql += ",if(ifnull(l.cc_credito,0)=" + lanCcCredito + ",1,2) as _bateCc\n";
        } else {
            sql += ",2 as _bateCc\n";
        }
        // Date window of ±dias around the parsed date.
        Date lanDataMenosDias = Datetime.sumDays(lanData, -dias);
        Date lanDataMaisDias = Datetime.sumDays(lanData, dias);
        // Value window of ±10%, with multipliers swapped for negatives so the lower bound stays
        // lower. For example 100 gives 90..110 and -100 gives -110..-90.
        double lanValor0 = lanValor * (lanValor < 0 ? 1.1 : 0.9);
        double lanValor1 = lanValor * (lanValor < 0 ? 0.9 : 1.1);
        // Ordered by value difference, then document, date and CC, before the final stable sort.
        sql += " from Lancamento l\n"
                + "    left join CC c0 on c0.emp=l.emp and c0.cc=l.cc_debito"
                + "    left join CC c1 on c1.emp=l.emp and c1.cc=l.cc_credito \n"
                + " where l.emp=" + emp + " "
                + " and (l.lan_data between '" + Datetime.toStr_YYYY_MM_DD(lanDataMenosDias) + "'"
                + " and '" + Datetime.toStr_YYYY_MM_DD(lanDataMaisDias) + "')\n"
                + "  and (l.lan_valor between " + Util.round2(lanValor0) + " and " + Util.round2(lanValor1) + ")\n"
                + "order by _bateValor,_bateDoc,_bateData,_bateCc\n"
                ;
        // Stored-entry candidates. Purchase candidates are appended below.
        RecordList<Lancamento> result = new Lancamento().retrieveList(sql);

        //Duplicata
        boolean econtrouDup = false;

        // The parsed date as text, compared against the NF date.
        String s = Datetime.toStr_YYYY_MM_DD(lanData);
        String s1 = "',0,";
        String s2 = "         if(c.cmp_dtgerencial='";
        // Unpaid installments (lan null) whose face or paid value equals the parsed value exactly,
        // with a due, NF or management date in the window. _bateData is 0 when one of those dates
        // equals the parsed date.
        sql = "select cd.emp, cd.cmp"
                + "    , concat(f.frn_alias,' '"
                + "            , if(dup_dtvencimento is not null, concat('Venc:',dup_dtvencimento,' '),'')"
                + "            , if(c.cmp_dtnf is not null, concat('DtNF:',cmp_dtnf,' '),'')"
                + "            , ' (', trim(ifnull(c.cmp_prazo,'?')), 'd)'"
                + "            ) as lan_desc"
                + "    , 'Compra | Duplicata' as lan_tipo"
                + "    , dup_vrface as lan_valor"
                + "    , dup_dtvencimento as lan_data"
                + "    , cd.*"
                + "\n    , f.frn_cnpj"
                + "    , 0 as _bateValor"
                + "\n    , if(c.cmp_dtnf='" + s + "',0, "
                + "        if(c.cmp_dtgerencial='" + Datetime.toStr_YYYY_MM_DD(lanData) + "',0,"
                + "            if(cd.dup_dtvencimento='" + Datetime.toStr_YYYY_MM_DD(lanData) + "',0,2)"
                + "        )"
                + "  ) as _bateData"
                + "\n    , 2 as _bateDoc"
                + "\n    , 2 as _bateCc"
                + "\n from CompraDuplicata cd"
                + "   join Compra c on c.emp=cd.emp and c.cmp=cd.cmp"
                + "\n   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
                + "\n where cd.emp=? and cd.lan is null and (cd.dup_vrface=? or cd.dup_vrpago=?)"
                + "  and (    (cd.dup_dtvencimento between '" + Datetime.toStr_YYYY_MM_DD(lanDataMenosDias) + "' and '" + Datetime.toStr_YYYY_MM_DD(lanDataMaisDias) + "')\n"
                + "        or (c.cmp_dtnf between '" + Datetime.toStr_YYYY_MM_DD(lanDataMenosDias) + "' and '" + Datetime.toStr_YYYY_MM_DD(lanDataMaisDias) + "')\n"
                + "        or (c.cmp_dtgerencial between '" + Datetime.toStr_YYYY_MM_DD(lanDataMenosDias) + "' and '" + Datetime.toStr_YYYY_MM_DD(lanDataMaisDias) + "')\n"
                + "      )";
        // The parsed value binds both the face and the paid comparison.
        RecordList<Lancamento> dups = new Lancamento().retrieveListParameters(sql, emp, lanValor, lanValor);
        // Each installment found is reshaped into a candidate entry.
        for (Lancamento d : dups) {
            int bateData = d.getInt("_batedata");
            // A due date up to 2 days earlier that falls on a weekend, paired with a Monday
            // statement date, counts as the same date.
            if ((bateData != 0)
                    && (Datetime.dateDiffInDays(d.getData(), l.getData()) <= 2)
                    && (Datetime.isWeekend(d.getData()) && Datetime.isMonday(l.getData()))
                    ) {
                d.set("_batedata", 0);
            }

            // The original due date is kept in obs before the date is replaced by the parsed one.
            if (!l.getData().equals(d.getData())) {
                d.setObs("VencOrig:" + Datetime.toStr_YYYY_MM_DD(d.getData()));
            }
            // The parsed description is prefixed so the user sees both.
            d.setDesc(l.getDesc() + " - " + d.getDesc()).setData(l.getData());
            // Supplier credit code "<payables root>.<first 8 CNPJ characters>", as
            // setContaAPagarLan builds it.
            if ((ccPassivoFornecedor != null) && !ccPassivoFornecedor.isEmpty() && !d.getString("frn_cnpj").isEmpty()) {
                d.setCCCredCodigo(ccPassivoFornecedor + "." + Str.left(d.getString("frn_cnpj"), 8));
            }
            // An installment already present with the same purchase and dup is not added twice.
            boolean jaEsta = false;
            for (Lancamento l2 : result) {
                if ((l2.getCmp() == d.getCmp()) && (l2.getDup() == d.getDup())) {
                    jaEsta = true;
                    break;
                }
            }
            if (!jaEsta) {
                result.add(d);
                econtrouDup = true;
            }
        }
        // Only when no installment matched are whole purchases without installments considered.
        if (!econtrouDup) {
            // Purchases with a total equal to the parsed value, an NF date in the window, and no
            // installment. _bateData is 0 when NF or management date equals the parsed date.
            sql = "select c.emp, c.cmp"
                    + "\n    , concat(f.frn_alias,' ', if(c.cmp_dtnf is null, 'Dt:',' DtNF:')"
                    + "            , ifnull(c.cmp_dtnf,c.cmp_dtgerencial)"
                    + "            , ' (', trim(ifnull(c.cmp_prazo,'?')), 'd)'"
                    + "            ) as lan_desc"
                    + "\n    , 'Compra | Duplicata' as lan_tipo"
                    + "\n    , c.cmp_vrtotal as lan_valor"
                    + "\n    , c.cmp_dtgerencial as lan_data"
                    + "\n    , c.*"
                    + "\n    , f.frn_cnpj"
                    + "    , 0 as _bateValor"
                    + "\n    , if(c.cmp_dtnf='" + Datetime.toStr_YYYY_MM_DD(lanData) + s1 + s2 + Datetime.toStr_YYYY_MM_DD(lanData) + "',0,2)"
                    + "        ) as _bateData"
                    + "\n    , 2 as _bateDoc"
                    + "\n    , 2 as _bateCc"
                    + "\n from Compra c"
                    + "   join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
                    + "\n where c.emp=? and c.cmp_vrtotal=? "
                    + " and (c.cmp_dtnf between '" + Datetime.toStr_YYYY_MM_DD(lanDataMenosDias) + "' and '" + Datetime.toStr_YYYY_MM_DD(lanDataMaisDias) + "')\n"
                    + "  and not exists(select * from CompraDuplicata cd where cd.emp=c.emp and cd.cmp=c.cmp)";
            // Same reshaping as above, except that duplicates are detected by purchase alone.
            RecordList<Lancamento> dups1 = new Lancamento().retrieveListParameters(sql, emp, lanValor);
            for (Lancamento d : dups1) {
                int bateData = d.getInt("_batedata");
                if ((bateData != 0)
                        && (Datetime.dateDiffInDays(d.getData(), l.getData()) <= 2)
                        && (Datetime.isWeekend(d.getData()) && Datetime.isMonday(l.getData()))
                        ) {
                    d.set("_batedata", 0);
                }

                if (!l.getData().equals(d.getData())) {
                    d.setObs("VencOrig:" + Datetime.toStr_YYYY_MM_DD(d.getData()));
                }
                d.setDesc(l.getDesc() + " - " + d.getDesc()).setData(l.getData());
                if ((ccPassivoFornecedor != null) && !ccPassivoFornecedor.isEmpty() && !d.getString("frn_cnpj").isEmpty()) {
                    d.setCCCredCodigo(ccPassivoFornecedor + "." + Str.left(d.getString("frn_cnpj"), 8));
                }
                boolean jaEsta = false;
                for (Lancamento l2 : result) {
                    if (l2.getCmp() == d.getCmp()) {
                        jaEsta = true;
                        break;
                    }
                }
                if (!jaEsta) {
                    result.add(d);
                }
            }
        }
        // Collections.sort is stable, so the SQL order survives among candidates the comparator
        // ranks equal.
        Collections.sort(result, comparatorValorData);
        return result;
    }

    /**
     * True when a CC id set on the parsed side differs from the stored one. Credit is checked
     * first, and debit only when credit does not differ. A zero on the parsed side counts as
     * unknown, not as a change.
     */
    public static boolean isCCsAlterados(Lancamento l, Lancamento l2) {
        boolean flagAlterado = false;
        int lCcCredito = l.getCCCredito();
        int l2CcCredito = l2.getCCCredito();
        if (lCcCredito != l2CcCredito && lCcCredito != 0) {
            flagAlterado = true;
        } else {
            int lCcDebito = l.getCCDebito();
            int l2CcDebito = l2.getCCDebito();
            if (lCcDebito != l2CcDebito && lCcDebito != 0) {
                flagAlterado = true;
            }
        }
        return flagAlterado;
    }

    /**
     * Ranks exact value first, then exact date, then exact document. It only distinguishes zero
     * from non-zero scores. For example a candidate with value 0 and date 3 precedes one with
     * value 2 and date 0.
     */
    private static Comparator comparatorValorData = new Comparator<Lancamento>() {
        @Override
        public int compare(Lancamento o1, Lancamento o2) {
            // Value decides first; date and document are only consulted when value does not
            // separate the two.
            if (o1.getInt("_batevalor") == 0 && o2.getInt("_batevalor") != 0) {
                return -1;
            }
            if (o2.getInt("_batevalor") == 0 && o1.getInt("_batevalor") != 0) {
                return 1;
            }
            // Date is checked second, so among equal value ranks a same-day candidate comes first.
            if (o1.getInt("_batedata") == 0 && o2.getInt("_batedata") != 0) {
                return -1;
            }
            if (o2.getInt("_batedata") == 0 && o1.getInt("_batedata") != 0) {
                return 1;
            }
            // Only a full document match (0) ranks higher; 1 and 2 count as equal.
            if (o1.getInt("_batedoc") == 0 && o2.getInt("_batedoc") != 0) {
                return -1;
            }
            if (o2.getInt("_batedoc") == 0 && o1.getInt("_batedoc") != 0) {
                return 1;
            }

            // Equal ranks keep their incoming order under the stable sort.
            return 0;
        }
    };

    /**
     * Parses a card processor file, finds candidate sale payments for each record, and lets the
     * parser derive a second list from the annotated records. precisao is the value tolerance used
     * when no exact match exists.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public Json uploadArquivoCartao(
            @Cmd.Param(name = "_texto") String texto,
            @Cmd.Param(name = "_precisao", defaultValue = "0.5") double precisao
    ) throws Exception {
        // The parser is picked by file content.
        ParserMeioPagamento parser = ParserMeioPagamento.getParser(texto);
        if (parser == null) {
            throw new ToInterfaceException("Arquivo não reconhecido");
        }

        LOGGER.debug("Parser:" + parser.getClass().getName());

        List<Entity> list0 = parser.getRecords();
        for (Entity x : list0) {
            // Candidates are attached to each record as transient data for the client and for the
            // parser's otimiza.
            List<VendaPagamento> candidatos = getVendaPagamentosCandidatos(x, precisao, parser);
            x.setTransient(VendaPagamento.class, candidatos);
        }

        // Filled by the parser from list0.
        List<Entity> list1 = new ArrayList<>();
        LOGGER.debug("Otimizando " + list0.size());
        parser.otimiza(list0, list1);

        // The response carries the parser name, which the client sends back to consolidaCartao,
        // and both lists.
        Json result = new Json();
        result.set("_parser", parser.getNome());
        result.set("list0", list0);
        result.set("list1", list1);
        LOGGER.debug("Retornando " + list0.size() + " e " + list1.size());

        return result;
    }

    /**
     * Finds sale payments that may correspond to one card record. It tries payments already
     * consolidated with the same value, card and authorization; only if none exist does it search
     * by value within ±precisao, keeping ranked flags for the client. The company comes from the
     * session.
     */
    private List<VendaPagamento> getVendaPagamentosCandidatos(Entity x, double precisao, ParserMeioPagamento p) throws SQLException {
        int emp = getEmp();
        // All windows are derived from the record's payment time.
        Date hrLancamento = x.getDate("_pag_hrlancamento");
        // Day window from one day before to two days after.
        String d0 = Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(hrLancamento, -1));
        String d1 = Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(hrLancamento, 2));
        // Hour window of ±180 minutes, used for the horaOK flag.
        String h0 = Datetime.toStr_YYYY_MM_DD_HH_MM_SS(Datetime.sumMinutes(hrLancamento, -180));
        String h1 = Datetime.toStr_YYYY_MM_DD_HH_MM_SS(Datetime.sumMinutes(hrLancamento, 180));
        String h = Datetime.toStr_YYYY_MM_DD_HH_MM_SS(hrLancamento);
        // Single quotes are doubled because these values are written into the SQL text.
        String cartao = x.getString("_pag_cartao").replace("'", "''");
        String autorizacao = x.getString("_pag_autorizacao").replace("'", "''");
        // fpgOK counts how many words of the record's payment description appear in the method
        // description, plus 1 if the method's recognition text contains the whole description,
        // plus 1 if the method description contains the parser name. For example "Visa Credito"
        // scores up to 4.
        String fpgMatch = "";
        String desc = x.getString("_fpg_desc").replace("'", "''");
        String tokens[] = desc.split(" ");
        String delim = "";
        for (String tok : tokens) {
            fpgMatch += delim + "if(fpg_desc like '%" + tok + "%',1,0)";
            delim = "+";
        }
        fpgMatch += delim + "if(fpg_reconhecimento like '%" + desc.toLowerCase() + "%',1,0)";
        fpgMatch += delim + "if(fpg_desc like '%" + p.getNome() + "%',1,0)";
        fpgMatch += " as fpgOK";

        // The record's value, compared exactly in valorOK and as a difference in difValor.
        double valor = x.asDouble("_pag_valor");

        // The authorization filter is applied only when the record has one.
        String sAut = "";
        if (!autorizacao.isEmpty()) {
            sAut = " and pag_autorizacao='" + autorizacao + "'";
        }

        // @i numbers the rows through a MySQL user variable. cartOK holds when the stored card,
        // stripped of '*', ends the record's card text. superperfeito is 2 for a non-cash method
        // with fpgOK ≥ 2, card match and already consolidated, 1 for hour, value and card match,
        // else 0. perfeito requires a non-cash method, fpgOK ≥ 1, exact value, and a card match or
        // an in-window hour with no stored card.
        String sql = "select  @i:=@i+1 AS rank"
                + "  , x.*"
                + "  ,if((fpg_desc<>'Dinheiro') && (fpgOK>=2) && cartOK && jaConsolidado,2,if(horaOK && valorOK && cartOK,1,0))"
                + " as superperfeito"
                + "\n  ,if((fpg_desc<>'Dinheiro') && (fpgOK>=1) && valorOK && (cartOK || "
                + "                 (horaOK && (ifnull(pag_cartao,'')='')) "
                + "                )      ,1,0)"
                + " as perfeito"
                + "\n from("
                + "select vp.*"
                + "  , u.usr_nome"
                + "  , fp.fpg_desc"
                + "  , fp.fpg_reconhecimento"
                + "  , v.vd_mesadesc\n"
                + "  ,abs(pag_valor-" + valor + ")                                      as difValor\n"
                + "  ,abs(timediff( pag_hrlancamento, '" + h + "' ))                     as difHora\n"
                + "  ,if(ifnull(pag_cartao,'')<>'' and '" + cartao + "' like concat('%',trim(replace(pag_cartao,'*',''))), 1, 0)  as cartOK\n"
                + "  ,if(pag_valor=" + valor + ",1,0)                            as valorOK\n"
                + "  ,if(pag_hrlancamento between '" + h0 + "' and '" + h1 + "',1,0)     as horaOK\n"
                + "  ,if(pag_hrconsolidado is not null,1,0)     as jaConsolidado\n"
                + "  ," + fpgMatch
                + " from VendaPagamento vp"
                + "    join Venda v on v.emp=vp.emp and v.vd=vp.vd"
                + "    join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"
                + "    left join Usuario u on u.usr=vp.usr_lancou\n"
                + "   , (SELECT @i:=0) AS foo"
                + "\n where vp.emp=" + emp + " and ("
                + "    (pag_hrlancamento between '" + d0 + "' and '" + d1 + "')\n"
                + "       or (pag_hrtransacao between '" + d0 + "' and '" + d1 + "') "
                + "    )\n"
                + " and pag_valor=" + valor + " and pag_cartao='" + cartao + "'" + sAut
                + " and pag_hrconsolidado is not null"
                + " ) x"
                + " order by superperfeito desc, perfeito desc, difValor, cartOK desc, fpgOK desc, difHora"
        ;
        List<VendaPagamento> result;
        // A lost connection is retried once. Any other error propagates.
        try {
            result = new VendaPagamento().retrieveList(sql);
        } catch (Exception e) {
            if ((e.getMessage() != null) && (e.getMessage().contains("Communications link failure") || e.getMessage().contains("Connection has already been closed"))) {
                LOGGER.debug("Tentando novamente", e);
                result = new VendaPagamento().retrieveList(sql);
            } else {
                throw e;
            }
        }
        // Returns early when payments already consolidated with this exact value, card and
        // authorization exist.
        if (result.size() > 0) {
            return result;
        }

        // The wider search takes values within ±precisao with a floor of 0.01, and payments not
        // yet consolidated or consolidated with this exact value, card and authorization. For
        // example 50 with 0.5 gives 49.5..50.5, and 0.3 gives 0.01..0.8.
        sql = "select  @i:=@i+1 AS rank"
                + "  , x.*"
                + "  ,if((fpg_desc<>'Dinheiro') && (fpgOK>=2) && cartOK && jaConsolidado,2,if(horaOK && valorOK && cartOK,1,0))"
                + " as superperfeito"
                + "\n  ,if((fpg_desc<>'Dinheiro') && (fpgOK>=1) && valorOK && (cartOK || "
                + "                 (horaOK && (ifnull(pag_cartao,'')='')) "
                + "                )      ,1,0)"
                + " as perfeito"
                + "\n from("
                + "select vp.*"
                + "  , u.usr_nome"
                + "  , fp.fpg_desc"
                + "  , fp.fpg_reconhecimento"
                + "  , v.vd_mesadesc\n"
                + "  ,abs(pag_valor-" + valor + ")                                      as difValor\n"
                + "  ,abs(timediff( pag_hrlancamento, '" + h + "' ))                     as difHora\n"
                + "  ,if(ifnull(pag_cartao,'')<>'' and '" + cartao + "' like concat('%',trim(replace(pag_cartao,'*',''))), 1, 0)  as cartOK\n"
                + "  ,if(pag_valor=" + valor + ",1,0)                            as valorOK\n"
                + "  ,if(pag_hrlancamento between '" + h0 + "' and '" + h1 + "',1,0)     as horaOK\n"
                + "  ,if(pag_hrconsolidado is not null,1,0)     as jaConsolidado\n"
                + "  ," + fpgMatch
                + " from VendaPagamento vp"
                + "    join Venda v on v.emp=vp.emp and v.vd=vp.vd"
                + "    join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"
                + "    left join Usuario u on u.usr=vp.usr_lancou\n"
                + "   , (SELECT @i:=0) AS foo\n"
                + " where vp.emp=" + emp + " and ("
                + "    (pag_hrlancamento between '" + d0 + "' and '" + d1 + "')\n"
                + "       or (pag_hrtransacao between '" + d0 + "' and '" + d1 + "') "
                + "    )\n"
                + " and pag_valor between " + Util.round3((valor - precisao < 0) ? 0.01 : valor - precisao) + " and " + Util.round3(valor + precisao) + " and (   (pag_hrconsolidado is null)"
                + "      or (pag_valor=" + valor + " and pag_cartao='" + cartao + "' " + sAut + ")"
                + "     )"
                + " ) x"
                + " order by superperfeito desc, perfeito desc, difValor, cartOK desc, fpgOK desc, difHora"
        ;
        try {
            result = new VendaPagamento().retrieveList(sql);
            // With several candidates, the list is pruned around the best-ranked one.
            if (result.size() > 1) {
                VendaPagamento vp = result.get(0);
                // Time difference of the best candidate, used as the reference for the cut below.
                int difHora0 = vp.getInt("difhora");

                int horaOK = vp.getInt("valorok");
                int valorOK = vp.getInt("horaok");
                // Applies only when the best candidate matches both hour and value and its time is
                // not exactly midnight, which a date-only time would be.
                if (valorOK == 1) {
                    String s = Datetime.toStr_HH_MM_SS(vp.getHrLancamento());
                    if (!s.equals("00:00:00") && horaOK == 1) {
                        // Drops the other candidates that do not match both hour and value.
                        for (int i = result.size() - 1; i >= 1; i--) {
                            VendaPagamento vp2 = result.get(i);
                            if ((vp2.getInt("horaok") + vp2.getInt("valorok")) < 2) {
                                result.remove(i);
                            }
                        }

                        // If the best candidate is very close in time, distant ones are dropped.
                        // The cut is 1500 when the best is under 100, otherwise 10000.
                        if (result.size() > 1 && difHora0 < 500) {
                            for (int i = result.size() - 1; i >= 1; i--) {
                                VendaPagamento vp2 = result.get(i);
                                int difHora = vp2.getInt("difhora");
                                if (difHora > (difHora0 < 100 ? 1500 : 10000)) {
                                    result.remove(i);
                                }
                            }
                        }
                        // A single survivor is promoted to superperfeito 1.
                        if (result.size() == 1) {
                            vp.set("superperfeito", 1);
                        }
                    }
                }
                // Applies the both-flags pruning even when the best candidate's time was midnight.
                if ((horaOK + valorOK) == 2) {
                    for (int i = result.size() - 1; i >= 1; i--) {
                        VendaPagamento vp2 = result.get(i);
                        if ((vp2.getInt("horaok") + vp2.getInt("valorok")) < 2) {
                            result.remove(i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Retries once on a lost connection; the retried list is returned without pruning.
            if ((e.getMessage() != null) && (e.getMessage().contains("Communications link failure") || e.getMessage().contains("Connection has already been closed"))) {
                LOGGER.debug("Tentando novamente", e);
                result = new VendaPagamento().retrieveList(sql);
            } else {
                throw e;
            }
        }

        return result;
    }

    /**
     * Marks a sale payment as reconciled with a card record. It stores card, authorization,
     * transaction time and the matching payment method, and derives the credit date when the file
     * did not give one.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public VendaPagamento consolidaCartao(
            @Cmd.Param(name = "vd") int vd,
            @Cmd.Param(name = "pag") int pag,
            @Cmd.Param(name = "pag_cartao") String cartao,
            @Cmd.Param(name = "pag_autorizacao") String autorizacao,
            @Cmd.Param(name = "pag_dtcredito", defaultValue = "") Date dtCredito,
            @Cmd.Param(name = "pag_hrtransacao") Date hrTransacao,
            @Cmd.Param(name = "fpg_desc") String fpgDesc,
            @Cmd.Param(name = "_parser") String parser
    ) throws Exception {
        int emp = getEmp();
        VendaPagamento vp = new VendaPagamento(emp, vd, pag).retrieve();
        if (vp == null) {
            throw new ToInterfaceException("Pagamento inexistente " + vd + "-" + pag);
        }

        String s = parser + " - " + fpgDesc;
        FormaPagamento fp = new FormaPagamento(emp).setDesc(s).retrieve();
        if (fp == null) {
            // A missing method is created inactive, with usaDtTransacao set.
            fp = new FormaPagamento(emp).setDesc(s).setInativo(true).setUsaDtTransacao(true);
            fp.insert();
        }

        // Setting the consolidation time makes this payment eligible for the first, exact query in
        // getVendaPagamentosCandidatos.
        vp.setFpg(fp.getFpg()).setCartao(cartao).setAutorizacao(autorizacao).setHrTransacao(hrTransacao).setHrConsolidado(new Date());
        // Without a credit date, it is the method's number of days after the transaction date, or
        // after the payment's own time when no transaction time exists. For example a transaction
        // at 14:00 on day D with 30 days gives D+30 at midnight.
        if (dtCredito == null) {
            int dias = fp.getDias();
            if (hrTransacao != null) {
                dtCredito = Datetime.sumDays(Datetime.trunc(hrTransacao), dias);
            } else {
                dtCredito = Datetime.sumDays(Datetime.trunc(vp.getHrLancamento()), dias);
            }

        }
        vp.setDtCredito(dtCredito);
        vp.update();

        return vp;
    }

    /**
     * Builds an unsaved payment with a value and the fields copied from a payment method.
     */
    public static VendaPagamento getVendaPagamentoTeste(int emp, int vd, int pag, FormaPagamento fp, double valor) {
        VendaPagamento vp = new VendaPagamento(emp, vd, pag);
        vp.setValor(valor).setAll(fp);

        return vp;
    }

    /**
     * Changes one column of a CC by name and logs it. Changing cc_codigo also renames every
     * descendant and keeps configuration references in step. It clears the cc_atualizado flag
     * along the old and new ancestor chains. Nothing happens when the value is unchanged.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public CC setCC(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "cc") int cc,
            @Cmd.Param(name = "_coluna") String coluna,
            @Cmd.Param(name = "_valor") String valor,
            @Cmd.Param(name = "_anterior") String anterior
    ) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // An unknown id fails with a RuntimeException.
        CC c = new CC(emp, cc).retrieve();
        if (c == null) {
            throw new RuntimeException("CC inexistente: " + cc);
        }

        // Compared as text against the stored value of that column.
        if (!valor.equals(c.getString(coluna))) {
            // The transaction opens only when something changes.
            DB.startTransaction();
            if (coluna.equals("cc_codigo")) {
                // The new code is normalized and must be unique and have an existing parent.
                valor = trataCCCodigo(valor);
                if (valor.isEmpty()) {
                    throw new ToInterfaceException("Código inválido");
                }

                // Another CC with the same code blocks the change; the CC itself is excluded by
                // id.
                CC c2 = new CC().retrieveOne("select * from CC where emp=? and cc_codigo=? and cc<>?", emp, valor, cc);
                if (c2 != null) {
                    throw new ToInterfaceException("Código já utilizado por outro centro de custo.");
                }

                if (valor.indexOf('.') != -1) {
                    String pai = valor.substring(0, valor.lastIndexOf('.'));
                    CC c1 = new CC().retrieveOne("select * from CC where emp=? and cc_codigo=?", emp, pai);
                    if (c1 == null) {
                        throw new ToInterfaceException("CC pai inexistente [" + pai + "]");
                    }
                }

                // anterior must be the old code. Each descendant's prefix is swapped, so with
                // anterior "A.R" and new "A.X", "A.R.12" becomes "A.X.12".
                RecordList<CC> list = new CC().retrieveListParameters("select * from CC where emp=? and cc_codigo like ?", emp, anterior + ".%");
                for (CC c1 : list) {
                    String codigo = c1.getCodigo();
                    // Keeps the part after the old prefix, such as ".12".
                    codigo = codigo.substring(anterior.length());
                    codigo = valor + codigo;

                    // Configuration values pointing at the descendant's old code are moved to its
                    // new code before it is saved.
                    ccAtualizaReferencias(emp, c1.getCodigo(), codigo);
                    c1.setCodigo(codigo).update();
                }
                // The CC's own configuration references follow its new code.
                ccAtualizaReferencias(emp, c.getCodigo(), valor);

                // Both the old and the new ancestor chains are flagged, since balances change on
                // both.
                desatualizado(emp, anterior);
                desatualizado(emp, valor);
            }
            // An empty value is stored as null.
            c
                    .set(coluna, valor.isEmpty() ? null : valor)
                    .update();

            DB.commitTransactionIfStartedInThisMethod();

            LogCmd.log(_getUsuarioLogado(), "altera", c.getCodigo(), c);
        }
        return c;
    }

    /**
     * Deletes a CC that has no sub-accounts and no configuration reference, together with all its
     * saldo rows and those of its ancestors.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro"})
    public CC delCC(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "cc") int cc
    ) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        CC c = new CC(emp, cc).retrieve();
        if (c == null) {
            throw new RuntimeException("CC inexistente: " + cc);
        }

        // Any descendant code blocks deletion.
        RecordList<CC> list = new CC().retrieveListParameters("select * from CC where emp=? and cc_codigo like ?", emp, c.getCodigo() + ".%");
        if (!list.isEmpty()) {
            throw new ToInterfaceException("Centro de Custo com sub-contas");
        }

        // Any CC_* configuration holding this code blocks deletion.
        RecordList<Config> list1 = new Config().retrieveListParameters("select * from Config where emp=? and cfg_variavel like 'CC_%' and cfg_string=?", emp, c.getCodigo());
        if (!list1.isEmpty()) {
            throw new ToInterfaceException("Centro de Custo referenciado em Configuracoes");
        }

        DB.startTransaction();
        // A null date removes every month.
        deleteSaldos(emp, cc, null);
        c.delete();
        DB.commitTransactionIfStartedInThisMethod();

        LogCmd.log(_getUsuarioLogado(), "exclui", c.getCodigo(), c);
        return c;
    }

    /**
     * Rewrites every CC_* configuration value equal to the old code.
     */
    public static void ccAtualizaReferencias(int emp, String codigo0, String codigo1) throws SQLException {
        new Config().execUpdate("update Config set cfg_string=? where emp=? and cfg_string=? and cfg_variavel like 'CC_%'", codigo1, emp, codigo0);
    }

    /**
     * Clears cc_atualizado on the CC and on every ancestor. For example "A.R.12" clears "A", "A.R"
     * and "A.R.12".
     */
    public static void desatualizado(int emp, String codigo) throws SQLException {
        // A row is an ancestor when the given code starts with its code followed by a dot.
        new CC().execUpdate("update CC set cc_atualizado=null where emp=? and ? like concat(cc_codigo,'.%')", emp, codigo);
        new CC().execUpdate("update CC set cc_atualizado=null where emp=? and cc_codigo=?", emp, codigo);
    }

    /**
     * Normalizes a CC code: null becomes "", the text is trimmed and accents removed, and only
     * letters, digits and "-._" are kept. A leading dot is rejected, trailing dots are removed,
     * and repeated dots collapse. For example "A..R." becomes "A.R".
     */
    public static String trataCCCodigo(String codigo) {
        // Null is treated as an empty code, which callers reject.
        if (codigo == null) {
            return "";
        }
        String s = Str.onlyLettersAndNumbersAnd(Str.noAccent(codigo.trim()), "-._");
        // A leading dot would imply a missing first level.
        if (s.startsWith(".")) {
            throw new ToInterfaceException("Código não pode iniciar por ponto [" + s + "]");
        }
        // Trailing dots are removed so "A.R." and "A.R" are the same code.
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        // Removes one dot per pass until no ".." remains, so "A...R" becomes "A.R".
        while (s.contains("..")) {
            s = s.substring(0, s.indexOf("..")) + s.substring(s.indexOf("..") + 1);
        }
        return s;
    }

    /**
     * Returns a stored document by company and number, failing when it does not exist.
     */
    @Cmd.Action
    public Documento foto(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "doc") int doc
    ) throws SQLException, IOException {
        Documento d = new Documento(emp, doc).retrieve();
        if (d == null) {
            throw new RuntimeException("Documento inexistente");
        }
        return d;
    }

    /**
     * Adds a cash entry to a shift ("Turno | Caixa") under the company entry lock. The shift's
     * cash totals are recomputed with the new amount, and an attached document is stored if given.
     * A negative value takes money out of the cash CC. Any other type fails.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro", "gerencia.venda.fechar", "gerencia.venda.pagamento"})
    public Lancamento addLancamento(Map<String, String> dados) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        // The logged user is stored as the one who made the entry.
        int usr = _getUsuarioLogado().getUsr();
        Lancamento l = new Lancamento().setAll(dados);
        int emp = l.getEmp();
        // Restores the '+' characters of the base64 text that form decoding turns into spaces.
        String docBytes = l.getString("doc_bytes64").replace(' ', '+');

        // Zero is rejected; the sign picks the cash side below.
        if (l.getValor() == 0) {
            throw new ToInterfaceException("Valor inválido");
        }

        if (l.getDesc().trim().isEmpty()) {
            throw new ToInterfaceException("Descrição inválida");
        }

        // Same key as setLancamentos, so cash entries and batch edits of this company do not
        // interleave. It is released in the finally block.
        DBLock.lock(new Lancamento(emp, 0));
        try {
            DB.startTransaction();

            switch (l.getTipo()) {
                case "Turno | Caixa":
                    // The cash CC must be configured.
                    Config c = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
                    if (c == null) {
                        throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
                    }
                    int cxCC = c.getValorInt();
                    Turno t = new Turno(emp, l.getTrn()).retrieve();
                    if (t == null) {
                        throw new RuntimeException("Turno inexistente");
                    }
                    // A closed shift still accepts entries, but only with the "financeiro" role.
                    if (!t.isAberto()) {
                        verifyAccess("financeiro");
                    }

                    // The new value is counted with its sign before it is flipped below. Credits
                    // to cash add and debits subtract.
                    double trnLancamentosValor = l.getValor();
                    // For example existing +100 credit and 30 debit give 70; a new -20 makes 50,
                    // and caixaFim becomes inicio + 50 + pagamentos.
                    List<Lancamento> list = getTurnoLancamentos(emp, l.getTrn());
                    for (Lancamento ll : list) {
                        if (ll.getCCCredito() == cxCC) {
                            trnLancamentosValor += ll.getValor();
                        } else if (ll.getCCDebito() == cxCC) {
                            trnLancamentosValor -= ll.getValor();
                        }
                    }
                    // The shift is updated before the entry is inserted, within the same
                    // transaction.
                    t.setCaixaLancamentosValor(trnLancamentosValor).setCaixaFim(t.getCaixaInicio() + trnLancamentosValor + t.getCaixaPagamentos()).update();

                    // A negative amount debits cash with the positive value; a positive one
                    // credits cash.
                    if (l.getValor() < 0) {
                        l.setCCDebito(cxCC).setValor(-1d * l.getValor());
                    } else {
                        l.setCCCredito(cxCC);
                    }
                    // The entry's date is the shift's management date, not the submitted one.
                    l.setData(t.getDtGerencial());
                    break;

                default:
                    throw new RuntimeException("Nao implementado: " + l.getTipo());
            }
            // Text longer than 10 characters is stored as a Document and linked. The raw bytes are
            // removed from the entry before insert.
            if (docBytes.length() > 10) {
                Documento d = new Documento(emp).setHora(new Date()).setUsr(getUsr()).setBytes(docBytes);
                d.insert();
                l.setDoc(d.getDoc());
                l.remove("doc_bytes64");
            }

            l.setUsrLancou(usr);
            l.insert();

            DB.commitTransactionIfStartedInThisMethod();

            LogCmd.log(_getUsuarioLogado(), "novo", "Caixa - R$" + l.getValor(), l);
            return l;
        } finally {
            DBLock.unlock(new Lancamento(emp, 0));
        }
    }

    /**
     * Cash entries of a shift, with the name of the user who made each. addLancamento and
     * delLancamento recompute the shift's totals from these.
     */
    public static List<Lancamento> getTurnoLancamentos(int emp, int trn) throws SQLException {
        return new Lancamento().retrieveListParameters("select l.*,u.usr_nome from Lancamento l left join Usuario u on u.usr=l.usr_lancou where l.emp=? and l.trn=? and lan_tipo=?", emp, trn, "Turno | Caixa");
    }

    /**
     * Cash entries of a shift made by one user.
     */
    public static List<Lancamento> getTurnoLancamentos(int emp, int trn, int usr) throws SQLException {
        return new Lancamento().retrieveListParameters("select * from Lancamento where emp=? and trn=? and usr_lancou=? and lan_tipo=?", emp, trn, usr, "Turno | Caixa");
    }

    /**
     * Deletes an entry and drops the saldo rows its CCs and their ancestors hold from its month
     * onward. For a shift cash entry, the shift's totals are recomputed without it.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"financeiro", "gerencia.venda.fechar", "gerencia.venda.pagamento"})
    public Lancamento delLancamento(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "lan") int lan
    ) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        Lancamento l = new Lancamento(emp, lan).retrieve();
        if (l == null) {
            throw new RuntimeException("Lancamento inexistente: " + lan);
        }

        DB.startTransaction();
        // Deleted first, so the shift query below no longer includes it.
        l.delete();
        // Balances from the entry's month on are removed for both sides and their ancestors.
        deleteSaldos(emp, l.getCCCredito(), l.getData());
        deleteSaldos(emp, l.getCCDebito(), l.getData());
        // Other types need no extra work.
        switch (l.getTipo()) {
            case "Turno | Caixa":
                Config c = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
                if (c == null) {
                    throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
                }
                int cxCC = c.getValorInt();
                Turno t = new Turno(emp, l.getTrn()).retrieve();
                if (t == null) {
                    throw new RuntimeException("Turno inexistente");
                }
                if (!t.isAberto()) {
                    verifyAccess("financeiro");
                }

                // Starts at 0 because the deleted entry is already gone from the list.
                double trnLancamentosValor = 0;
                List<Lancamento> list = getTurnoLancamentos(emp, l.getTrn());
                for (Lancamento ll : list) {
                    if (ll.getCCCredito() == cxCC) {
                        trnLancamentosValor += ll.getValor();
                    } else if (ll.getCCDebito() == cxCC) {
                        trnLancamentosValor -= ll.getValor();
                    }
                }
                t.setCaixaLancamentosValor(trnLancamentosValor).setCaixaFim(t.getCaixaInicio() + trnLancamentosValor + t.getCaixaPagamentos()).update();
                break;
        }

        DB.commitTransactionIfStartedInThisMethod();

        LogCmd.log(_getUsuarioLogado(), "exclui", "Caixa - R$" + l.getValor(), l);
        return l;

    }

    /**
     * Deletes CCSaldo rows from the month of d onward for a CC and all its ancestors. A null d
     * removes all months, and cc 0 does nothing.
     */
    private void deleteSaldos(int emp, int cc, Date d) throws SQLException {
        if (cc != 0) {
            CC c = new CC(emp, cc).retrieve();
            if (c != null) {
                // "0000-00" sorts before any real "YYYY-MM" month, so every month is included.
                String mes = "0000-00";
                if (d != null) {
                    mes = Datetime.toStr_YYYY_MM(d);
                }
                // Months compare as "YYYY-MM" text, which orders chronologically. Ancestors are
                // CCs whose code followed by a dot starts the given code.
                String sql = "delete from CCSaldo where emp=? and sld_mes>=? and ("
                        + "cc=?"
                        + "       or cc in (select cc from CC where ? like concat(cc_codigo,'.%')"
                        + "               )"
                        + "     )"
                        ;
                new CC().execUpdate(sql, emp, mes, cc, c.getCodigo());
            }
        }
    }

}
