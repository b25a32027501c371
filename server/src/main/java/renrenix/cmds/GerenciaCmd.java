/*
 * Manages a company's turnos (shifts) and sale payments: it builds reports and the cash view,
 * opens, edits, closes and carries over a turno, and inserts, matches and deletes payments. Action
 * methods take named request parameters, load and check entities through the inherited _get
 * helpers, and run SQL through retrieveListParameters and retrieveOne. carregaCaixaFinal computes
 * the closing cash that the CSV report, verificaSeTurnoPodeSerFinalizado and transicionaTurno all
 * rely on. Writes that close or open a turno hold DBLock locks on the Empresa, the Turno or the
 * company's Produto key, and they run inside DB transactions. Inserting a payment can also link
 * card Integracao records to the new VendaPagamento.
 */
package renrenix.cmds;

import renrenix.Cron;
import renrenix.DBLock;
import renrenix.cmds.fin.FinanceiroCmd;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Lancamento;
import renrenix.entities.Log;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.POS;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.TurnoUsuario;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import guru.Init;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import nfe.webservices.enums.UF;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.JsonFromString;
import telnovo.util.CsvStringBuffer;
import telnovo.util.Datetime;
import telnovo.util.EMailStringBuffer;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

/**
 * Methods marked Cmd.Action receive request values through Cmd.Param and are guarded by the roles
 * listed in Cmd.Security. The response field and the helpers prefixed with _ come from
 * RenreNixCmd.
 */
public class GerenciaCmd extends RenreNixCmd {
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public HttpServletResponse getRelatorioTurnoCsv(@Cmd.Param(name = "emp") int emp,
                                                    @Cmd.Param(name = "trn") int trn) throws Exception {
        // The turno is loaded before anything is written to the response, and both getCsv and
        // getCsvFilename read from it.
        Turno t = _getTurnoExistente(emp, trn);
        // getCsv first recomputes caixa pagamentos and caixa fim on t through carregaCaixaFinal,
        // so the file shows freshly computed cash values.
        String csv = getCsv(t);

        response.setContentType("text/csv");
        response.setCharacterEncoding("UTF-8");
        // The attachment disposition names the download after getCsvFilename, which includes the
        // gerencial date, the description and the trn.
        response.setHeader("Content-disposition", "attachment;filename=" + getCsvFilename(t));

        response.getWriter().print(csv);

        return response;
    }

    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public HttpServletResponse getRelatorioTurnoHtml(@Cmd.Param(name = "emp") int emp,
                                                    @Cmd.Param(name = "trn") int trn) throws Exception {
        // Only the existence check matters here; ResumosCmd builds the HTML from emp and trn
        // alone.
        _getTurnoExistente(emp, trn);
        EMailStringBuffer conteudo = ResumosCmd.getResumoTurnoHtml(emp, trn);

        conteudo.inlineImages();

        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        response.getWriter().print(conteudo.toString());

        return response;
    }

    /**
     * Builds the cash view of user usr for the open turno: the CC_CAIXA cost centre id, the turno
     * itself, that user's payments, a per-forma summary under P.LIST, and the user's lancamentos
     * with those crediting the cash cost centre placed first.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.venda.pagamento"})
    public static Json getCaixa(@Cmd.Param(name = "emp") int emp,
                                @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        Json result = new Json();

        Config c = ConfigCmd.getConfig(emp, Config.V.CC_CAIXA);
        // The CC_CAIXA value is also needed by the lancamento ordering below, so its absence stops
        // the call with a message shown on screen.
        if (c==null) {
            throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
        }
        // The key is the string form of the Config.V constant, so the client reads the cost centre
        // id under that name.
        result.set(""+Config.V.CC_CAIXA, c.getValorInt());

        // Only the open turno's trn is used in all three queries, so payments from other turnos
        // never appear.
        Turno t = _getTurnoAberto(emp);

        result.setTransient(t);

        List<VendaPagamento> list;

        Class<VendaPagamento> pagamentoClass = VendaPagamento.class;

        // Keeps only the payments launched by usr, newest pag_hrlancamento first. The left joins
        // keep payments whose forma or launching user row is missing, and the launching user's
        // name arrives as the extra column _usr_nome_lancou.
        String sqlPagamentos = "select vp.*, uL.usr_nome as _usr_nome_lancou, v.*, fp.* " +
                "from Venda v " +
                "join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd " +
                "left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
                "left join Usuario uL on uL.usr=vp.usr_lancou " +
                "where v.emp=? " +
                " and v.trn=? " +
                " and vp.usr_lancou=? " +
                " order by vp.pag_hrlancamento desc";

        list= new VendaPagamento().retrieveListParameters(sqlPagamentos, emp, t.getTrn(), usr);

        result.setTransient(pagamentoClass, list);

        // Groups the same payments by forma. The pag column carries the count and pag_valor
        // carries the sum; for example, three payments of 10, 20 and 5 in one forma give pag=3 and
        // pag_valor=35. Rows are ordered by the largest total first, with ties ordered by fpg.
        String sqlResumo = "select fp.fpg,fp.fpg_desc, fp.fpg_nfetpag, count(vp.pag) as pag, sum(vp.pag_valor) as pag_valor " +
                "from Venda v " +
                "join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd " +
                "left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
                "where v.emp=? " +
                " and v.trn=? " +
                " and vp.usr_lancou=? " +
                " group by fp.fpg,fp.fpg_desc, fp.fpg_nfetpag " +
                " order by sum(vp.pag_valor) desc, fp.fpg";
        List<VendaPagamento> resumoPags = new VendaPagamento().retrieveListParameters(sqlResumo,  emp, t.getTrn(), usr);

        result.set(P.LIST, resumoPags);

        List<Lancamento> lancamentos = FinanceiroCmd.getTurnoLancamentos(emp, t.getTrn(), usr);

        // Moves lancamentos whose credit cost centre equals CC_CAIXA ahead of all others. Two
        // lancamentos of the same kind compare as 0. Example with CC_CAIXA 5: l1 credited to 5 and
        // l2 credited to 8 gives -1, so l1 comes first.
        Comparator<Lancamento> cl = new Comparator<Lancamento>() {
            @Override
            public int compare(Lancamento l1, Lancamento l2) {
                boolean l1EhProvisao = l1.getCCCredito() == c.getValorInt();
                boolean l2EhProvisao = l2.getCCCredito() == c.getValorInt();

                int i = 0;

                if (l1EhProvisao && !l2EhProvisao) {
                    i = -1;
                }
                else if (l2EhProvisao && !l1EhProvisao){
                    i = 1;
                }

                return i;
            }
        };

        lancamentos.sort(cl);

        result.setTransient(Lancamento.class,lancamentos);

        return result;
    }

    /**
     * Returns one calendar day of Log rows, with labels resolved in SQL. If that day has none, it
     * retries with an earlier start: first one day back, then 350 days further. Each retry is
     * capped at 200 rows.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public List<Log> getLog(@Cmd.Param(name = "emp") int emp,
                            @Cmd.Param(name = "log_hora") Date dt) throws SQLException, IOException {
        // d0 is dt truncated by Datetime.trunc and d1 is one day later. BETWEEN is inclusive, so a
        // row stamped exactly at d1 also matches.
        Date d0 = Datetime.trunc(dt);
        Date d1 = Datetime.sumDays(d0,1);

        Empresa e = _getEmpresaLogado();

        // For status logs, the pp column maps the parameter's last letter to a label: K is
        // ENTREGUE, F is FAZENDO, C is ESPERA, P is PAUSA and G is PRONTO; any other letter keeps
        // the raw parameter. For other logs it shows 'R$' plus the linked payment value, or 'R$'
        // plus the sale's discount total for 'desconto', or else the raw parameter. prd_desc
        // prefers the log's own product over the item's product.
        String sql = "select "
                + "     u.usr_nome "
                + "   , v.vd_mesadesc "
                + "   , ifnull(p.prd_desc, pI.prd_desc) as prd_desc\n"
                + "   , if( log_texto='status'\n"
                + "        , if(log_parametro like '%K'\n"
                + "               , 'ENTREGUE' "
                + "              ,if(log_parametro like '%F'\n"
                + "                   , 'FAZENDO' "
                + "                   ,if(log_parametro like '%C'\n"
                + "                      , 'ESPERA' "
                + "                      ,if(log_parametro like '%P'\n"
                + "                         , 'PAUSA' "
                + "                         ,if(log_parametro like '%G'\n"
                + "                            , 'PRONTO' "
                + "                            ,l.log_parametro "
                + "                            ))))) "
                + "        ,if(vp.pag is not null, concat('R$',vp.pag_valor) "
                + "          , if(log_texto='desconto', concat('R$',v.vd_vrdescontos) "
                + "              , l.log_parametro) "
                + "        )"
                + "        ) as pp\n"
                + "   , vi.itm_qtd\n"
                + "   , l.* \n"
                + " from Log l \n"
                + " join Usuario u on u.usr=l.usr_log \n"
                + " left join Venda v on v.emp=l.emp and v.vd=l.vd \n"
                + " left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm \n"
                + " left join Produto pI on pI.emp=vi.emp and pI.prd=vi.prd \n"
                + " left join VendaPagamento vp on vp.emp=l.emp and vp.vd=l.vd and vp.pag=l.pag \n"
                + " left join Produto p on p.emp=l.emp and p.prd=l.prd \n"
                + " where l.emp=?\n"
                + "  and l.log_hora between ? and ? \n"
                + " order by l.log desc";

        // This first query is filtered by the company from _getEmpresaLogado and has no row limit.
        // The fallback queries below pass the emp parameter instead.
        RecordList<Log> result = new Log().retrieveListParameters(sql, e.getEmp(), d0, d1);

        if (result.size()==0) {
            // The limit is appended only once, so both retries return at most 200 rows, with the
            // newest log first.
            sql += "\n limit 200";
            // Example: a dt on day D gives a first window of [D, D+1]. The retry uses [D-1, D+1]
            // and the last one uses [D-351, D+1].
            d0 = Datetime.sumDays(d0,-1);

            result = new Log().retrieveListParameters(sql, emp, d0, d1);

            if (result.size()==0) {
                d0 = Datetime.sumDays(d0,-350);

                result = new Log().retrieveListParameters(sql, emp, d0, d1);
            }
        }

        return result;
    }

    /**
     * Uses the same widening search as getLog, applied to Integracao records. The first pass over
     * the one-day window is capped at 500 rows. Later passes are capped at 200 and step the start
     * back by 1, 4, 25 and 350 days.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public List<Integracao> getIntegracao(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "itg_hrinclusao") Date dt) throws SQLException, IOException {
        Date d0 = Datetime.trunc(dt);
        Date d1 = Datetime.sumDays(d0,1);

        String sql = "select  "
                        + "     u.usr_nome "
                        + "   , v.vd_mesadesc "
                        + "   , i.* \n"
                        + " from Integracao i \n"
                        + " left join Usuario u on u.usr=i.usr \n"
                        + " left join Venda v on v.emp=i.emp and v.vd=i.vd \n"
                        + " where i.emp=?\n"
                        + "  and i.itg_hrinclusao between ? and ? \n"
                        + " order by i.itg desc";

        // ' limit 500' is added only to this call. The sql variable itself has no limit until the
        // retry branch appends ' limit 200'.
        RecordList<Integracao> result = new Integracao().retrieveListParameters(sql+" limit 500", emp, d0, d1);

        if (result.size()==0) {
            sql += "\n limit 200";
            // Starting from day D, the successive windows begin at D-1, D-5, D-30 and D-380, and
            // each ends at D+1. The search stops at the first window that returns any rows.
            d0 = Datetime.sumDays(d0, -1);

            result = new Integracao().retrieveListParameters(sql, emp, d0, d1);

            if (result.size()==0) {
                d0 = Datetime.sumDays(d0, -4);

                result = new Integracao().retrieveListParameters(sql, emp, d0, d1);

                if (result.size()==0) {
                    d0 = Datetime.sumDays(d0, -25);

                    result = new Integracao().retrieveListParameters(sql, emp, d0, d1);

                    if (result.size()==0) {
                        d0 = Datetime.sumDays(d0, -350);

                        result = new Integracao().retrieveListParameters(sql, emp, d0, d1);
                    }
                }

            }
        }

        return result;
    }

    /**
     * Builds the file name from four parts: an optional test-instance prefix, the gerencial date
     * from Datetime.toStr_YYYY_MM_DD, the description preceded by one space when it is present,
     * and 'Trn ' followed by the number formatted by Str.str0 to width 4.
     */
    public static String getCsvFilename(Turno t) {
        String desc = t.getDesc();
        // getDesc must not return null here because isEmpty is called on it. An empty description
        // adds nothing, so only one space comes before 'Trn'.
        if (!desc.isEmpty()) {
            desc = " "+desc;
        }

        String instancia = "";
        // Only the TESTE instance gets the 'INSTANCIA_TESTE ' prefix, which sets its exports apart
        // by name.
        if (Init.instancia == Init.INSTANCIA.TESTE) {
            instancia = "INSTANCIA_TESTE ";
        }

        String filename =
                instancia+
                Datetime.toStr_YYYY_MM_DD(t.getDtGerencial())+desc+
                " Trn "+ Str.str0(t.getTrn(),4)+".csv";

        return filename;
    }

    /**
     * Builds the turno report as CSV sections written in this order: header, payments per forma,
     * cash summary, product outflows, outflows per user, payments per sale, and sales with totals.
     * Fields are added with append or appendMoney and each row ends with nl(), so every data row
     * must follow its header's column order. It also changes t by storing the computed caixa
     * values on it.
     */
    public static String getCsv(Turno t) throws Exception {
        // This must run before the 'Fim:' row, which prints the caixa fim this call stores on t.
        carregaCaixaFinal(t);

        CsvStringBuffer sb = new CsvStringBuffer();

        // The header row has five fields: the label, the trn, the description, 'Data' and the
        // gerencial date.
        sb.append("TURNO:").append(t.getTrn()).append(t.getDesc()).append("Data").append(t.getDtGerencial());

        double emDinheiro = 0;

        String sql;

        // Totals payments per forma across every sale of the turno. The inner join on
        // FormaPagamento leaves out payments whose fpg has no forma row.
        sql = "select fp.fpg, fp.fpg_desc, sum(vp.pag_valor) as pag_valor " +
                " from Venda v   " +
                " join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd   " +
                " join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
                " where v.emp=? and v.trn=? " +
                "group by fp.fpg, fp.fpg_desc";

        List<VendaPagamento> pags= new VendaPagamento().retrieveListParameters(sql, t.getEmp(), t.getTrn());

        sb.nl();
        sb.nl();
        sb.append("Pagamentos Recebidos").nl();
        sb.append("Meio de Pagamento").append("Valor");
        sb.nl();

        // tot sums every forma, while emDinheiro sums only formas where isDinheiro is true. For
        // example, rows of 100 in dinheiro and 50 in another forma give a total of 150 and
        // Recebimentos of 100.
        double tot = 0;
        for(VendaPagamento p:pags) {
            sb.append(p.getDesc()).appendMoney(p.getValor());
            sb.nl();

            if (p.isDinheiro()) {
                emDinheiro += p.getValor();
            }

            tot += p.getValor();
        }
        // In the total row, the empty first field lines the sum up under the Valor column.
        sb.append("").appendMoney(tot);
        sb.nl();
        sb.nl();
        sb.append("Resumo do Caixa").nl();

        // Neighbouring turnos are looked up by trn-1 and trn+1. Their rows appear only when a
        // turno with exactly that number exists, so a gap left by a deleted turno hides them.
        Turno tt = new Turno(t.getEmp(), t.getTrn()-1).retrieve();

        if (tt != null) {
            sb.append("Trn Anterior:").appendMoney(tt.getCaixaFim()).nl();
        }

        sb.append("Inicio:").appendMoney(t.getCaixaInicio()).nl();

        // Each lancamento is printed with a sign: positive when its credit cost centre is
        // CC_CAIXA, negative otherwise. For example, a 30.00 lancamento crediting cash prints
        // 30.00, and one crediting another centre prints -30.00.
        List<Lancamento> lll = FinanceiroCmd.getTurnoLancamentos(t.getEmp(), t.getTrn());
        if (lll.size()!=0) {
            // The config is needed only when there are lancamentos to sign. A turno without
            // lancamentos prints 'Sem lancamentos' even when CC_CAIXA is missing.
            Config c = ConfigCmd.getConfig(t.getEmp(), Config.V.CC_CAIXA);
            if (c==null) {
                throw new ToInterfaceException("Faltando configuração de Centro de Custo de Caixa");
            }

            for(Lancamento ll :lll) {
                int i = -1;

                if (ll.getCCCredito() == c.getValorInt()) {
                    i = 1;
                }

                ll.setValor(i*ll.getValor());
                sb.append(ll.getDesc()).appendMoney(ll.getValor()).nl();
            }

        }
        else {
            sb.append("Sem lancamentos").nl();
        }

        // Recebimentos is the isDinheiro sum from the first section. Fim is the caixa fim set by
        // carregaCaixaFinal, which adds payments of formas with tPag '01' plus
        // getCaixaLancamentosValor.
        sb.append("Recebimentos").appendMoney(emDinheiro).nl();
        sb.append("Fim:").appendMoney(t.getCaixaFim()).nl();

        // This row prints the next turno's caixa fim.
        Turno trnSeguinte = new Turno(t.getEmp(), t.getTrn()+1).retrieve();
        if (trnSeguinte != null) {
            sb.append("Trn Seguinte:").appendMoney(trnSeguinte.getCaixaFim()).nl();
        }

        // Groups items by product, by description and by an output type. The type is the sale's
        // mesa description when the sale is internal (vd_interna 'S') and has no mes, and the
        // literal 'Venda' otherwise. Rows are sorted by gross value, highest first.
        String sqlItens = "select vi.prd, vi.itm_desc" +
                ", if(v.vd_interna='S' and v.mes is null, v.vd_mesadesc, 'Venda') as vd_mesadesc" +
                ", sum(vi.itm_qtd) as itm_qtd, sum(vi.itm_vrcheio) as itm_vrcheio " +
                ", sum(vi.itm_vrdesconto) as itm_vrdesconto " +
                "from Venda v   " +
                " join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd  " +
                "where v.emp=? and v.trn=? " +
                "group by vi.prd, vi.itm_desc, if(v.vd_interna='S' and v.mes is null, v.vd_mesadesc, 'Venda') " +
                "order by sum(vi.itm_vrcheio) desc, vi.itm_desc";

        List<VendaItem> itms= new VendaItem().retrieveListParameters(sqlItens, t.getEmp(), t.getTrn());

        sb.nl();
        sb.nl();
        sb.append("Saidas de Produtos").nl();
        sb.append("Prd").append("Descricao").append("Tipo de Saida").append("Qtd").append("ValorCheio").
                append("Descontos").append("Valor");
        sb.nl();

        // The Valor column is computed here as cheio minus desconto; for example, itm_vrcheio 50
        // and itm_vrdesconto 5 print 45.
        for(VendaItem vi:itms) {
            sb.append(vi.getPrd()).append(vi.getDesc()).append(vi.getString("vd_mesadesc")).append(vi.getQtd()).appendMoney(vi.getVrCheio()).
                    appendMoney(vi.getVrDesconto()).
                    appendMoney(vi.getVrCheio()-vi.getVrDesconto());
            sb.nl();
        }

        // Gives the same item totals grouped by the user who launched each item. The inner join on
        // Usuario leaves out items whose usr_lancou has no user row.
        String sqlUsuarios = "select vi.usr_lancou, u.usr_nome, sum(vi.itm_qtd) as itm_qtd, sum(vi.itm_vrcheio) as itm_vrcheio " +
                ", sum(vi.itm_vrdesconto) as itm_vrdesconto " +
                "from Venda v   " +
                " join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd  " +
                " join Usuario u on u.usr=vi.usr_lancou " +
                " where v.emp=? and v.trn=? " +
                " group by vi.usr_lancou, u.usr_nome " +
                " order by sum(vi.itm_vrcheio) desc, u.usr_nome";

        List<VendaItem> itensPorUsuario= new VendaItem().retrieveListParameters(sqlUsuarios, t.getEmp(), t.getTrn());

        sb.nl();
        sb.nl();
        sb.append("Saidas por Usuario").nl();
        sb.append("Usr").append("Usuario").append("Qtd").append("ValorCheio").append("Descontos").append("Valor");
        sb.nl();

        for(VendaItem vi:itensPorUsuario) {
            sb.append(vi.getUsrLancou()).append(vi.getString("usr_nome")).append(vi.getQtd()).appendMoney(vi.getVrCheio()).appendMoney(vi.getVrDesconto()).
                    appendMoney(vi.getVrCheio()-vi.getVrDesconto());
            sb.nl();
        }

        // Lists every payment of the turno, ordered by sale and then by payment. The Usuario join
        // is a left join, so a payment without a launching user still appears with an empty name;
        // the FormaPagamento join is an inner join.
        String sqlPagamentos = "select vp.*, u.usr_nome, fp.* " +
                " from Venda v   " +
                " join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd   " +
                " left join Usuario u on u.usr=vp.usr_lancou " +
                " join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg " +
                " where v.emp=? and v.trn=? " +
                " order by vp.vd, vp.pag";

        List<VendaPagamento> pagsPorVenda= new VendaPagamento().retrieveListParameters(sqlPagamentos, t.getEmp(), t.getTrn());

        sb.nl();
        sb.nl();
        sb.append("Pagamentos por Venda").nl();
        sb.append("Vd").append("Pag").append("Hora").append("Meio de Pagamento").
                append("Valor").append("Cartao").append("Autorizacao").append("Usuario");
        sb.nl();

        for(VendaPagamento p:pagsPorVenda) {
            sb.append(p.getVd()         ).append(p.getPag()     ).append(p.getHrLancamento()     ).
                    append(p.getDesc()  ).appendMoney(p.getValor())
                    .append(p.getCartao()).append(p.getAutorizacao()).append(p.getString("usr_nome"));
            sb.nl();
        }

        sb.nl();
        sb.nl();

        // The name of the user who opened the sale is joined as usr_nome. There is no ORDER BY, so
        // sales come in whatever order the database returns.
        String sqlVendas = "select v.*, u.usr_nome from Venda v left join Usuario u on u.usr=v.usr_abriu where v.emp=? and v.trn=?";

        List<Venda> vs= new Venda().retrieveListParameters(sqlVendas, t.getEmp(), t.getTrn());

        sb.append("Vendas:").nl();
        sb.append("Vd").append("Mesa").append("Inicio").append("Fim").append("Pagamentos").
                append("Produtos").append("Descontos").append("Repique").append("Couvert").append("Pessoas").append("Media").append("Usuario");
        sb.nl();

        // Running totals for the closing row; only the five money columns are summed.
        double vrPagamentos = 0,vrProdutos = 0,vrDesconto = 0,vrRepique = 0,vrCouvert = 0;

        for(Venda v:vs) {
            // Media is payments per person, rounded by Util.round2. It stays 0 when the sale has
            // no people, which avoids a division by zero; for example, 150 over 4 people gives
            // 37.5.
            double media = 0;
            if (v.getPessoas()>0) {
                media = Util.round2(v.getVrPagamentos()/v.getPessoas());
            }
            sb.append(v.getVd()).append(v.getDesc()).append(v.getHrPrimeiro());

            // An open sale gets an empty Fim field so the later columns stay aligned.
            if (v.isFechada()) {
                sb.append(v.getHrUltimo());
            }
            else {
                sb.append();
            }
            sb.appendMoney(v.getVrPagamentos()).appendMoney(v.getVrProdutos()).appendMoney(v.getVrDesconto()).
                    appendMoney(v.getVrRepique()).appendMoney(v.getVrCouvert()).
                    append(v.getPessoas()).appendMoney(media).append(v.getString("usr_nome"));

            vrPagamentos += v.getVrPagamentos();
            vrProdutos += v.getVrProdutos();
            vrDesconto += v.getVrDesconto();
            vrRepique += v.getVrRepique();
            vrCouvert += v.getVrCouvert();

            sb.nl();
        }

        // Four empty fields skip Vd, Mesa, Inicio and Fim, so the totals fall under Pagamentos,
        // Produtos, Descontos, Repique and Couvert.
        sb.append().append().append().append().appendMoney(vrPagamentos).
                appendMoney(vrProdutos).appendMoney(vrDesconto).
                appendMoney(vrRepique).appendMoney(vrCouvert);

        return sb.toString();
    }

    /**
     * Closes a turno after validating it. Locks on the company, the turno and the company's
     * Produto key are held for the whole close and are released in finally, even when the close
     * fails.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public Turno finalizaTurno(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "trn") int trn) throws Exception {
        // This runs before _getEmpresa, so the company trn compared during validation comes from a
        // load made after the cache reset.
        new Empresa().clearCache();

        Empresa e = _getEmpresa();
        Turno t = _getTurnoExistente(emp, trn);

        // Validation happens before any lock is taken, so a refused close locks nothing. It also
        // stores the computed caixa fim on t.
        verificaSeTurnoPodeSerFinalizado(e, t);

        DBLock.lock(e);
        DBLock.lock(t);
        // The Produto lock is keyed only by company and covers the stock recalculation done while
        // closing. Unlock rebuilds the same key.
        DBLock.lock(new Produto(e.getEmp()));
        try {
            finalizaTurno(e, t);
        }
        finally {
            DBLock.unlock(e);
            DBLock.unlock(t);
            DBLock.unlock(new Produto(e.getEmp()));
        }

        return t;
    }

    /**
     * Handles a turno in one of two ways. A turno without sales is deleted together with its
     * lancamentos, TurnoUsuario and TurnoProduto rows. Otherwise it is marked status 'X' and the
     * stock figures are recalculated. In both cases the company's current trn is cleared and the
     * NFe contingency fields are reset.
     */
    private void finalizaTurno(Empresa e, Turno t) throws SQLException, Exception {
        boolean deleta = false;

        String sql = "select count(*) as vd from Venda where emp=? and trn=?";
        // count(*) is read through the vd alias, so getVd here returns the number of sales in the
        // turno.
        if (new Venda().retrieveOne(sql, t.getEmp(), t.getTrn()).getVd() == 0) {
            deleta = true;
        }

        // transicionaTurno starts its own transaction before calling this method and finishes with
        // commitTransactionAnyway, so these writes become part of that outer transaction.
        DB.startTransaction();

        // Clearing the company trn leaves it with no current turno; transicionaTurno sets it again
        // afterwards.
        e.setTrn(null);
        e.update();

        e.execUpdate("update NFeEmpresa set nfe_justcontingencia=null, nfe_hrcontingencia=null where emp=?", e.getEmp());


        if (deleta) {
            // After the turno row, its child rows are removed by emp and trn with plain SQL.
            t.delete();
            t.execUpdate("delete from Lancamento where emp=? and trn=?", t.getEmp(), t.getTrn());
            t.execUpdate("delete from TurnoUsuario where emp=? and trn=?", t.getEmp(), t.getTrn());
            t.execUpdate("delete from TurnoProduto where emp=? and trn=?", t.getEmp(), t.getTrn());

            DB.commitTransactionIfStartedInThisMethod();

            // Logged after the commit, with the gerencial date of the removed turno.
            LogCmd.log(_getUsuario(), "exclui", "Sem movimento ("+Datetime.toStr_YYYY_MM_DD(t.getDtGerencial())+")", t);
        }
        else {
            t.setStatus("X");
            t.update();

            // Deletes every Sessao row of the company, not only rows tied to this turno.
            t.execUpdate("delete from Sessao where emp=?", t.getEmp());

            // The stock updates run in this order and inside the same transaction: average cost,
            // calculaProdutoIOdoTurnoSeNaoAberto for this trn, the 7 and 30 day purchase/sale
            // figures, the last 7 days of stock, and then the product sales reset.
            EstoqueCmd.calculaCustoMedioProdutos(e.getEmp());
            EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(e.getEmp(), t.getTrn());
            EstoqueCmd.calculaCompraVenda7e30Produtos(e.getEmp());
            EstoqueCmd.atualizaProdutoEstoqueUltimos7dias(e.getEmp());
            EstoqueCmd.zeraProdutoVenda(e.getEmp());

            DB.commitTransactionIfStartedInThisMethod();

            LogCmd.log(_getUsuario(), "status", "Encerrado", t);

            // The summary e-mail and the month backup start only outside test runs, after the
            // commit and the log entry.
            if (!Init.isTeste()) {
                GoogleCmd.enviaEMailResumoTurnoAssincrono(t.getEmp(), t.getTrn(), null);

                GoogleCmd.backupArquivosDoMesAssincrono(t.getEmp());
            }
        }
    }

    /**
     * Throws a ToInterfaceException when any of these checks fail, in this order: the company has
     * a current turno that is a different one; t already has status 'X'; t has sales without
     * vd_hrfechamento; t's caixa fim is negative and NAVEGACAO_PERMITE_TURNO_CAIXA_NEGATIVO is
     * off. As a side effect, it stores caixa pagamentos and caixa fim on t.
     */
    public void verificaSeTurnoPodeSerFinalizado(Empresa e, Turno t) throws Exception {
        String st0 = t.getStatus();

        // A company trn of 0 passes this check for any turno. With e.getTrn()=12, closing turno 11
        // is refused.
        if (e.getTrn() != 0 && e.getTrn() != t.getTrn()) {
            throw new ToInterfaceException("Somente o turno atual ["+e.getTrn()+"] pode ser alterado.");
        }

        // st0 must not be null, because equals is called on it.
        if (st0.equals("X")) {
            throw new ToInterfaceException("Turno já encerrado");
        }

        int q = getCountTurnoVendaNaoFechadas(e.getEmp(), t.getTrn());
        if (q > 0) {
            throw new ToInterfaceException("Turno possui "+q+" vendas não fechadas.");
        }

        carregaCaixaFinal(t);

        // Example: caixa inicio 100, tPag '01' payments of 50 and lancamentos worth -200 give a
        // caixa fim of -50. That is refused unless the config allows a negative caixa.
        if (t.getCaixaFim() < 0 &&
                !ConfigCmd.getBoooleanConfig(t.getEmp(), Config.V.NAVEGACAO_PERMITE_TURNO_CAIXA_NEGATIVO)
                ) {
            throw new ToInterfaceException("Caixa final negativo ("+t.getCaixaFim()+") não permitido.");
        }
    }

    /**
     * Moves the turno's open sales into a new turno and closes the old turno, all in one
     * transaction. The client sends the open-sales payment total it saw. The call is refused when
     * the database total differs, when there are no open sales, or when an open sale already has a
     * payment in a forma with tPag '01'. The new turno copies the date, couvert and repique, has
     * description 'X' and status 'A', becomes the company's current trn, and opens with the old
     * turno's caixa fim.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public Turno transicionaTurno(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "trn") int trn,
            @Cmd.Param(name = "vd") int vendasAbertas,
            @Cmd.Param(name = "vd_vrpagamentos") double valorPagamentos,
            @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        new Empresa().clearCache();

        Empresa e = _getEmpresa();

        // The transition is available only when the NAVEGACAO_PERMITE_TRANSICAO_TURNO config is
        // on.
        if (!ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_PERMITE_TRANSICAO_TURNO)) {
            throw new ToInterfaceException("Transição de turno não configurada. Acesse Config>Variaveis>Navegacao");
        }

        Turno t = _getTurnoExistente(emp, trn);

        // The count and the sum come back through the vd and vd_vrpagamentos aliases of the Venda
        // row.
        String sql = "select count(*) as vd, sum(vd_vrpagamentos) as vd_vrpagamentos from Venda v where v.emp=? and v.trn=? and v.vd_hrfechamento is null";

        Venda v = new Venda().retrieveOne(sql, e.getEmp(), trn);

        // This is an exact double comparison: the client must send the same total the database
        // computes, for example 120.5 against 120.5. Any change to the open sales' payments since
        // the screen loaded stops the transition.
        if (v.getVrPagamentos() != valorPagamentos) {
            throw new ToInterfaceException("Houve alteração no valor de pagamentos ["+v.getVrPagamentos()+"]");
        }
        if (v.getVd()==0) {
            throw new ToInterfaceException("Turno sem vendas abertas");
        }

        // Counts the open-sale payments whose forma has fpg_nfetpag '01'. Any such payment blocks
        // the transition, and the message reports their count and sum.
        String sqlPagamentos = "select count(*) as vd, sum(pag_valor) as pag_valor from Venda v  " +
                " join VendaPagamento vp on vp.emp=v.emp and vp.vd=v.vd  " +
                " join FormaPagamento fp on vp.emp=fp.emp and vp.fpg=fp.fpg" +
                " where v.emp=? and v.trn=? and v.vd_hrfechamento is null  " +
                " and fp.fpg_nfetpag='01'";

        VendaPagamento vp = new VendaPagamento().retrieveOne(sqlPagamentos, e.getEmp(), trn);
        if (vp.getVd()>0) {
            throw new ToInterfaceException("Pagamentos em dinheiro não permitidos. ["+vp.getVd()+" pagamentos = R$"+vp.getValor()+"]");
        }

        // This is the same lock set as the action finalizaTurno. The private finalizaTurno(e, t)
        // called below takes no locks of its own.
        DBLock.lock(e);
        DBLock.lock(t);
        DBLock.lock(new Produto(e.getEmp()));
        try {
            DB.startTransaction();

            // The new Turno is built from emp only. Its trn is read with getTrn after insert and
            // used for every later step.
            Turno t1 = new Turno(emp);

            t1.setUsrGerente(usr).
                    setDtGerencial(t.getDtGerencial()).
                    setDesc("X").
                    setCouvert(t.getCouverts().toString()).
                    setPercRepiqueDefault(t.getPercRepiqueDefault()).
                    setStatus("A");

            t1.insert();

            // Only sales without vd_hrfechamento move; closed sales stay under the old trn.
            t1.execUpdate("update Venda set trn=? where emp=? and trn=? and vd_hrfechamento is null", t1.getTrn(),emp,trn);

            LogCmd.log(usr, "novo", "Transicionado de "+t.getTrn(), t1);

            // Validation runs after the open sales have moved, so the old turno's count of
            // unclosed sales is now zero. The company-trn test still sees the old trn because e
            // was loaded earlier. The caixa fim it stores now leaves out the payments of the moved
            // sales.
            verificaSeTurnoPodeSerFinalizado(e, t);

            // Product sale figures are reset and then recomputed for each product sold in the old
            // turno before it closes. The same steps repeat below for the new turno once the
            // company points to it.
            EstoqueCmd.zeraProdutoVenda(e.getEmp());

            // sqlProdutos is used for both turnos and lists each distinct product sold in the
            // given trn.
            String sqlProdutos = "select distinct vi.prd from Venda v join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd where v.emp=? and v.trn=?";
            RecordList<VendaItem> list = new VendaItem().retrieveListParameters(sqlProdutos, e.getEmp(), t.getTrn());
            for(VendaItem vi:list) {
                EstoqueCmd.calculaVendasTurnoProduto(emp, trn, vi.getPrd());
            }

            // The shared close clears the company trn, so the next lines must set it to the new
            // turno. If no closed sales remain, the old turno row is deleted instead of being
            // marked 'X'.
            finalizaTurno(e, t);

            e.setTrn(t1.getTrn());
            e.update();

            EstoqueCmd.zeraProdutoVenda(e.getEmp());

            RecordList<VendaItem> listaProdutosNovoTurno = new VendaItem().retrieveListParameters(sqlProdutos, e.getEmp(), t1.getTrn());
            for(VendaItem vi:listaProdutosNovoTurno) {
                EstoqueCmd.calculaVendasTurnoProduto(emp, t1.getTrn(), vi.getPrd());
            }

            // Re-read the old turno so its stored caixa fim, saved by finalizaTurno, becomes the
            // opening cash of the new one. An old turno left without sales was deleted, and keeps
            // the caixa fim loaded by verificaSeTurnoPodeSerFinalizado.
            Turno tEncerrado = new Turno(t.getEmp(), t.getTrn()).retrieve();
            if (tEncerrado != null) {
                t = tEncerrado;
            }

            // Example: an old caixa fim of 350 becomes the new turno's caixa inicio of 350.
            // carregaCaixaFinal then adds the moved sales' '01' payments, which the check above
            // made zero, plus the new turno's caixa lancamentos value.
            t1.setCaixaInicio(t.getCaixaFim());

            carregaCaixaFinal(t1);

            t1.update();

            // Ends the transaction started above, including the writes made inside the private
            // finalizaTurno.
            DB.commitTransactionAnyway();

            // Returns the old turno, re-read when it still exists. The unlock below uses this
            // reassigned t, which has the same emp and trn as the locked one.
            return t;
        }
        finally {
            DBLock.unlock(e);
            DBLock.unlock(t);
            DBLock.unlock(new Produto(e.getEmp()));
        }
    }

    /**
     * Opens a new turno for emp while holding a lock on the company. It refuses when another turno
     * has status 'A' or 'P' or a null status, and it checks the gerencial date window. It
     * normalises couvert and the description, and picks the repique. It then inserts the turno
     * with status 'A', makes it the company's current trn, and refreshes the product stock
     * figures.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public static  Turno novoTurno(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "usr", autofill = true) int usr,
            @Cmd.Param(name = "usr_gerente") int usrGerente,
            @Cmd.Param(name = "trn_desc") String desc,
            @Cmd.Param(name = "trn_dtgerencial") Date dtGerencial,
            @Cmd.Param(name = "trn_caixainicio") double caixaInicio,
            @Cmd.Param(name = "trn_couvert") String couvert,
            @Cmd.Param(name = "trn_manobrista") double manobrista,
            @Cmd.Param(name = "trn_percrepiquedefault", defaultValue = "-1") double repique
    )
            throws Exception {


        new Empresa().clearCache();

        Empresa e = _getEmpresaDoDB(emp);
        // The round-trip through Turno.Couvert happens before the lock is taken, so a value its
        // constructor rejects fails before anything is written.
        couvert = new Turno.Couvert(couvert).toString();

        DBLock.lock(e);
        try {
            DB.startTransaction();

            String sql = "select * "
                    + " from Turno t "
                    + " where t.emp=? and ifnull(t.trn_status,'A') in ('A','P')";

            // ifnull counts a turno with a null status as 'A', which blocks opening another one.
            Turno t2 = new Turno().retrieveOne(sql, emp);
            if (t2 != null) {
                throw new ToInterfaceException("Turno " + t2.getTrn() + " ("+Datetime.toStr_YYYY_MM_DD(t2.getDtGerencial())+") não encerrado.");
            }

            // A missing date defaults to now. A given date must fall between 30 days before and 7
            // days after now; for example, today minus 31 days or today plus 8 days is refused.
            // Both bounds are measured from the current time, not from midnight.
            if (dtGerencial == null) {
                dtGerencial = new Date();
            }
            else {
                if (dtGerencial.before(Datetime.sumDays(new Date(), -30))) {
                    throw new ToInterfaceException("Data com mais de 30 dias de hoje: " + Datetime.toStr_DD_MM_YYYY(dtGerencial));
                }
                if (dtGerencial.after(Datetime.sumDays(new Date(), 7))) {
                    throw new ToInterfaceException("Data com mais de 7 dias de hoje: " + Datetime.toStr_DD_MM_YYYY(dtGerencial));
                }
            }

            // desc must not be null, because isEmpty is called on it. An empty description is
            // stored as null.
            if (desc.isEmpty()) {
                desc = null;
            }

            // When NAVEGACAO_REPIQUE is off, repique is forced to 0 whatever was sent. Otherwise
            // the -1 parameter default means the company's percRepiqueDefault is used.
            if (!ConfigCmd.getBoooleanConfig(emp, Config.V.NAVEGACAO_REPIQUE)) {
                repique = 0d;
            }
            else if (repique==-1) {
                repique = e.getPercRepiqueDefault();
            }

            Turno t = new Turno(emp).
                    setDtGerencial(dtGerencial).
                    setHrInicio(new Date()).
                    setDesc(desc).
                    setCaixaInicio(caixaInicio).
                    setCouvert(couvert).
                    setManobrista(manobrista).
                    setPercRepiqueDefault(repique).
                    setStatus("A").
                    setUsrGerente(usrGerente);

            t.insert();

            e.setTrn(t.getTrn());
            e.update();

            // The stock refresh runs in the same transaction as the turno insert and the company
            // update.
            EstoqueCmd.calculaCompraVenda7e30Produtos(e.getEmp());
            EstoqueCmd.atualizaProdutoEstoqueUltimos7dias(e.getEmp());
            EstoqueCmd.zeraProdutoVenda(e.getEmp());

            DB.commitTransactionIfStartedInThisMethod();

            LogCmd.log(usr, "novoTurno", Datetime.toStr_YYYY_MM_DD(t.getDtGerencial())+ " - R$" +caixaInicio, t);

            return t;
        }
        finally {
            DBLock.unlock(e);
        }
    }

    /**
     * Edits only the company's current turno. It checks the gerente when it changes, applies the
     * same 30/7 day date window as novoTurno, normalises couvert, and turns a repique of -1 into
     * the company default. It then saves all fields and logs the change. Unlike novoTurno, it does
     * not read NAVEGACAO_REPIQUE, it opens no transaction, and it holds the company lock only
     * around the update.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public static Turno atualizaTurno(
            @Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "trn") int trn,
            @Cmd.Param(name = "usr", autofill = true) int usr,
            @Cmd.Param(name = "usr_gerente") int usrGerente,
            @Cmd.Param(name = "trn_desc") String desc,
            @Cmd.Param(name = "trn_dtgerencial") Date dtGerencial,
            @Cmd.Param(name = "trn_caixainicio") double caixaInicio,
            @Cmd.Param(name = "trn_couvert") String couvert,
            @Cmd.Param(name = "trn_manobrista") double manobrista,
            @Cmd.Param(name = "trn_percrepiquedefault", defaultValue = "-1") double repique
    )
            throws Exception {
        new Empresa().clearCache();

        Empresa e = _getEmpresaDoDB(emp);
        Turno t = _getTurnoCorrente(emp);

        if (t==null || t.getTrn()!=trn) {
            throw new ToInterfaceException("Somente turno corrente pode ser alterado");
        }

        // _getUsuarioAtivo is called only as a check. A usrGerente of 0, or one equal to the
        // current gerente, skips it, and 0 is still written as the gerente below.
        if (usrGerente != 0 && t.getUsrGerente() != usrGerente) {
            _getUsuarioAtivo(emp, usrGerente);
        }

        // dtGerencial must not be null here, unlike in novoTurno, where null means now.
        if (dtGerencial.before(Datetime.sumDays(new Date(), -30))) {
            throw new ToInterfaceException("Data com mais de 30 dias de hoje: "+Datetime.toStr_DD_MM_YYYY(dtGerencial));
        }
        if (dtGerencial.after(Datetime.sumDays(new Date(), 7))) {
            throw new ToInterfaceException("Data com mais de 7 dias de hoje: "+Datetime.toStr_DD_MM_YYYY(dtGerencial));
        }

        couvert = new Turno.Couvert(couvert).toString();

        if (repique==-1) {
            repique = e.getPercRepiqueDefault();
        }

        DBLock.lock(e);
        try {
            // An empty desc is stored as given here, whereas novoTurno stores null in that case.
            t.setUsrGerente(usrGerente).setCaixaInicio(caixaInicio).setDesc(desc)
                    .setDtGerencial(dtGerencial).setCaixaInicio(caixaInicio).setCouvert(couvert).setManobrista(manobrista)
                    .setPercRepiqueDefault(repique);
            t.update();

            LogCmd.log(usr, "especial-altera-trn", Datetime.toStr_YYYY_MM_DD(t.getDtGerencial())+ " - R$" +caixaInicio, t);

            return t;
        }
        finally {
            DBLock.unlock(e);
        }
    }

    /**
     * Counts the turno's sales that have no vd_hrfechamento. The int emp and trn are concatenated
     * into the SQL, and the count is read from the q column through a Turno row.
     */
    public static int getCountTurnoVendaNaoFechadas(int emp, int trn) throws Exception {
        String sql = "select count(*) as q from Venda where Emp="+emp+" and trn="+trn+" and vd_hrfechamento is null";

        Turno t = new Turno().retrieveOne(sql);

        return t.getInt("q");
    }

    /**
     * Sets caixa pagamentos and caixa fim on t. Caixa fim is caixa inicio plus payments of formas
     * with tPag '01' plus getCaixaLancamentosValor; for example, inicio 100, '01' payments of 250
     * and lancamentos of -40 give 310. The method never calls update; transicionaTurno calls
     * t1.update() afterwards.
     */
    public static void carregaCaixaFinal(Turno t) throws Exception {
        List<FormaPagamento> fpgs = getSumarioPagamentos(t);

        double pagamentosEmDinheiro = 0;
        for(FormaPagamento fp:fpgs) {
            // The constant comes first in equals, so a forma without tPag is skipped instead of
            // throwing. Formas that share a tPag but have different descriptions come as separate
            // rows, and all of them are added.
            if ("01".equals(fp.getNFeTPAG())) {
                pagamentosEmDinheiro += fp.getDouble("pag_valor");
            }
        }

        t.setCaixaPagamentos(pagamentosEmDinheiro);

        t.setCaixaFim(t.getCaixaInicio()+pagamentosEmDinheiro+t.getCaixaLancamentosValor());
    }

    /**
     * Returns one row per pair of tPag and description over the turno's payments, with the count
     * in Qtd and the sum in Pag_Valor. The inner join leaves out payments whose fpg has no forma
     * row.
     */
    private static List<FormaPagamento> getSumarioPagamentos(Turno t) throws Exception {
        String sql = "select f.Fpg_NFeTPag, f.Fpg_Desc, count(*) as Qtd, sum(p.Pag_Valor) as Pag_Valor "
                    + "from Venda v   "
                    + "   join VendaPagamento p on p.emp=v.emp and p.vd=v.vd  "
                    + "   join FormaPagamento f on f.emp=p.emp and f.fpg=p.fpg "
                    + "where v.Emp="+t.getEmp()+"  and v.Trn="+t.getTrn()+" group by f.Fpg_NFeTPag, f.Fpg_Desc";

        List<FormaPagamento> list= new FormaPagamento().retrieveList(sql);

        return list;
    }

    /**
     * Prepares the payment screen for a sale. When pag is 0 or less it returns a new
     * VendaPagamento, refused while any item is still na cesta; otherwise it returns the stored
     * payment with user names. It also attaches the formas the user may pick, the company's POS
     * terminals with this user's first, and up to 20 unlinked Integracao records ranked as
     * candidate matches.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"vendas.pagamento"})
    public VendaPagamento getPagamentoComFpgPosItg(@Cmd.Param(name = "emp") int emp,
                                                   @Cmd.Param(name = "vd") int vd,
                                                   @Cmd.Param(name = "pag", defaultValue = "") int pag,
                                                   @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        VendaPagamento vp;

        Venda v = _getVendaExistente(emp, vd);

        VendasCmd.fillComPagamentosItensETotais(v);

        List<VendaItem> itens;

        int fpg = 0;
        boolean novo = true;

        // A pag of zero or below means a new payment; only in that case are the sale items checked
        // for isNaCesta.
        if (pag <= 0) {
            itens = (List<VendaItem>) v.getTransient(VendaItem.class);

            for (VendaItem i : itens) {
                if (i.isNaCesta()) {
                    throw new ToInterfaceException("Itens na cesta [" + i.getDesc() + "]");
                }
            }

            vp = new VendaPagamento(emp, vd);
        } else {
            String sql = "select vp.*" +
                    ", uC.usr_nome as _usr_nome_cliente" +
                    ", uL.usr_nome as _usr_nome_lancou" +
                    ", uA.usr_nome as _usr_nome_aceitou" +
                    " from VendaPagamento vp" +
                    " left join Usuario uC on uC.usr=vp.usr_cliente" +
                    " left join Usuario uL on uL.usr=vp.usr_lancou" +
                    " left join Usuario uA on uA.usr=vp.usr_aceitou" +
                    " where vp.emp=? " +
                    " and vp.vd=? " +
                    " and vp.pag=? ";
            vp = new VendaPagamento().retrieveOne(sql, emp, vd, pag);
            if (vp == null) {
                throw new ToInterfaceException("Pagamento inexistente [" + pag + "]");
            }
            novo = false;
            fpg = vp.getFpg();
        }

        vp.setTransient(v);

        List<FormaPagamento> list;

        // Users with financeiro access see every forma, including inactive ones. Others see only
        // active formas plus the one already on the payment; for a new payment, fpg is still 0.
        if (hasAccess("financeiro")) {
            list = new FormaPagamento()
                    .retrieveListParameters("select * from FormaPagamento f where f.Emp=? order by IfNull(f.fpg_order,999), f.fpg_desc", emp);
        }
        else {
            String sql = "" +
                    "select * from FormaPagamento f where f.Emp=? "
                    + "  and (IfNull(f.fpg_inativo,'N')<>'S'"
                    + "       or f.fpg=?"
                    + "       ) "
                    + "order by IfNull(f.fpg_order,999), f.fpg_desc";
            list = new FormaPagamento().retrieveListParameters(sql, emp, fpg);
        }

        vp.setTransient(FormaPagamento.class, list);

        Class<POS> posClass = POS.class;

        // This user's POS rows come first, then the rest ordered by most recent pos_hrusr.
        List<POS> posList = new POS().retrieveListParameters("select * from POS where emp=? order by if(usr=?,1,2), pos_hrusr desc", emp, usr);

        vp.setTransient(posClass, posList);

        if (novo) {
            // For a new payment, candidates are matched against the sale's vr falta after
            // calculaRepiqueEtcTransientEAtualizaFalta. perCapta is falta per person, or -9999
            // when nothing is missing or there are no people, so no positive itg_valor falls near
            // it.
            VendasCmd.calculaRepiqueEtcTransientEAtualizaFalta(v);

            double falta = v.getVrFalta();

            double perCapta;

            // Example: a falta of 120 shared by 4 people gives a perCapta of 30.
            if (falta>0 && v.getPessoas()>0) {
                perCapta = falta / v.getPessoas();
            }
            else {
                perCapta = -9999;
            }

            Date d;

            // The window is anchored at the sale's last activity, or at now when there is none. h0
            // is ten minutes before the anchor and h1 is now. When dateDiffInHours reports more
            // than two hours, h1 becomes h0 plus 100 minutes; for example, an anchor of 14:00
            // gives 13:50 to 15:30.
            if (v.getHrUltimo()==null) {
                d = new Date();
            }
            else {
                d = v.getHrUltimo();
            }

            Date d0 = Datetime.sumMinutes(d, -10);
            Date d1 = new Date();

            if (Datetime.dateDiffInHours(d, d1) > 2) {
                d1 = Datetime.sumMinutes(d0, 100);
            }

            // Scores each candidate. valorOK is 0 for an exact match with falta or perCapta;
            // otherwise it is 10 within 10% of either and 20 beyond that, plus the distance to
            // falta. horaOK adds 10 outside h0..h1. The lowest total comes first, then the newest
            // itg. Only records with a positive value, no vd, itg_processado 'S', the listed
            // itg_tipo and inclusion in the last hour qualify. Example: falta 100 and itg_valor 95
            // inside the window score 10+5+0=15.
            RecordList<Integracao> integracoes = new Integracao().retrieveListParameters("" +
                            "select  if(x.itg_valor=falta or x.itg_valor=perCapta" +
                            "    ,0" +
                            "    ,if( (itg_valor between falta*0.9 and falta*1.1)" +
                            " or " +
                            " (itg_valor between perCapta*0.9 and perCapta*1.1)" +
                            "        ,10" +
                            "       ,20) " +
                            "    + abs(itg_valor-falta)" +
                            "   ) as valorOK" +
                            ", if(x.itg_hrinclusao between h0 and h1,0,10) as horaOK" +
                            ", x.* from " +
                            "(select i.*" +
                            ", ? as falta" +
                            ", ? as perCapta" +
                            ", ? as h0" +
                            ", ? as h1 " +
                            "from Integracao i " +
                            "where Emp=? " +
                            "  and itg_valor>0 " +
                            "  and vd is null " +
                            "  and itg_hrinclusao >= ? " +
                            "  and itg_processado='S' " +
                            "  and itg_tipo in ('Cielo-Transaction')) x " +
                            "order by valorOK + horaOK, itg desc limit 20", falta, perCapta, d0, d1, emp, Datetime.sumHours(new Date(), -1));

            // If nothing qualified in the last hour, the same ranking runs again over the last ten
            // hours.
            if (integracoes.size()==0) {
                integracoes = new Integracao().retrieveListParameters("" +
                        "select  if(x.itg_valor=falta or x.itg_valor=perCapta" +
                        "    ,0" +
                        "    ,if( (itg_valor between falta*0.9 and falta*1.1)" +
                        " or " +
                        " (itg_valor between perCapta*0.9 and perCapta*1.1)" +
                        "        ,10" +
                        "       ,20) " +
                                    "    + abs(itg_valor-falta)" +
                        "   ) as valorOK" +
                        ", if(x.itg_hrinclusao between h0 and h1,0,10) as horaOK" +
                        ", x.* from " +
                        "(select i.*" +
                        ", ? as falta" +
                        ", ? as perCapta" +
                        ", ? as h0" +
                        ", ? as h1 " +
                        "from Integracao i " +
                        "where Emp=? " +
                        "  and itg_valor>0 " +
                        "  and vd is null " +
                        "  and itg_hrinclusao >= ? " +
                        "  and itg_processado='S' " +
                        "  and itg_tipo in ('Cielo-Transaction')) x " +
                        "order by valorOK + horaOK, itg desc limit 20", falta, perCapta, d0, d1, emp, Datetime.sumHours(new Date(), -10));

            }

            vp.setTransient(Integracao.class,integracoes);
        }
        else {
            // For an existing payment, the window runs from 60 minutes before to 10 minutes after
            // its launch time, or around now when it has none. A candidate must be within 10% of
            // the payment value, so a value of 50 accepts 45 to 55. Exact matches sort first.
            Date d;

            if (vp.getHrLancamento()==null) {
                d = new Date();
            }
            else {
                d = vp.getHrLancamento();
            }

            Date d0 = Datetime.sumMinutes(d,-60);
            Date d1 = Datetime.sumMinutes(d,10);
            double valor = vp.getValor();

            RecordList<Integracao> integracoes = new Integracao().retrieveListParameters("" +
                    "select x.*" +
                    ", if(x.itg_valor=valor,0,1) as valorOK  from (" +
                    " select i.*" +
                    ", ? as valor" +
                    " from Integracao i " +
                    "where Emp=? " +
                    "  and (itg_valor between ?*0.9 and ?*1.1) " +
                    "  and vd is null " +
                    "  and itg_hrinclusao between ? and ? " +
                    "  and itg_processado='S' " +
                    "  and itg_tipo in ('Cielo-Transaction')) x  order by valorOK limit 20"
                            ,valor,emp,valor,valor,d0,d1);

            // If no candidate is found, the window widens to run from one day before to 60 minutes
            // after the anchor.
            if (integracoes.size()==0) {
                d0 = Datetime.sumDays(d,-1);
                d1 = Datetime.sumMinutes(d,60);

                integracoes = new Integracao().retrieveListParameters("" +
                        "select x.*" +
                        ", if(x.itg_valor=valor,0,1) as valorOK  from (" +
                        " select i.*" +
                        ", ? as valor" +
                        " from Integracao i " +
                        "where Emp=? " +
                        "  and (itg_valor between ?*0.9 and ?*1.1) " +
                        "  and vd is null " +
                        "  and itg_hrinclusao between ? and ? " +
                        "  and itg_processado='S' " +
                        "  and itg_tipo in ('Cielo-Transaction')) x  order by valorOK limit 20"
                        ,valor,emp,valor,valor,d0,d1);

            }

            vp.setTransient(Integracao.class, integracoes);
        }

        return vp;
    }

    /**
     * Lists each company user whose eus_inativo is 'N' or null, together with their TurnoUsuario
     * row for this turno when one exists. Users with eus_turnoespecifico 'S' come first, sorted by
     * name. The rows start from Turno, so an unknown trn gives an empty list.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public RecordList<TurnoUsuario> getTurnoUsuarios(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(name = "trn") int trn
    )
            throws Exception {
        String sql =
                "select u.*, tu.*, eu.*, t.*\n"
                        + " from Turno t "
                        + "join EmpresaUsuario eu on eu.emp=t.emp and ifnull(eu.eus_inativo,'N')='N' "
                        + "left join TurnoUsuario tu on tu.emp=t.emp and tu.trn=t.trn and tu.usr=eu.usr "
                        + "left join Usuario u on u.usr=eu.usr "
                        + "where t.emp=? and t.trn=? "
                        + "order by ifnull(eu.eus_turnoespecifico,'N') desc, u.usr_nome";


        RecordList<TurnoUsuario> result = new TurnoUsuario().retrieveListParameters(sql, emp, trn);

        return result;
    }

    /**
     * Stores one user's access flag for a turno, inserting the row when it is missing and updating
     * it otherwise. _getTurnoAberto is called only as a check; the trn written is the parameter,
     * not the open turno's number.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"gerencia.turno"})
    public TurnoUsuario setTurnoUsuario(
            @Cmd.Param(name= "emp") int emp,
            @Cmd.Param(name= "trn") int trn,
            @Cmd.Param(name= "usr") int usr,
            @Cmd.Param(name= "tus_acesso") boolean acesso
    ) throws Exception {
        _getTurnoAberto(emp);

        TurnoUsuario tu = new TurnoUsuario(emp, trn, usr).retrieve();
        if (tu==null) {
            tu = new TurnoUsuario(emp, trn, usr);
            tu.setAcesso(acesso);
            tu.insert();
        }
        else {
            tu.setAcesso(acesso);
            tu.update();
        }

        return tu;
    }

    /**
     * Adds a payment to a sale that is not closed. For a POS with TEF set, it only records a
     * pending transaction on the POS and returns. Otherwise it inserts the payment, links a
     * matching Integracao when an authorization was given, adds a negative change entry when troco
     * is above 0, and commits. It then refreshes the sale totals and, for credit/debit formas in a
     * CE company, sends the payment through CeCmd.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"vendas.pagamento"})
    public Json inserePagamento(@Cmd.Param(name = "emp") int emp,
                               @Cmd.Param(name = "vd") int vd,
                               @Cmd.Param(name = "itg", defaultValue = "") int itg,
                               @Cmd.Param(name = "fpg") int fpg,
                               @Cmd.Param(name = "pos", defaultValue = "") int pos,
                               @Cmd.Param(name = "pag_valor") double valor,
                               @Cmd.Param(name = "pag_cartao", defaultValue = "") String cartao,
                               @Cmd.Param(name = "pag_autorizacao", defaultValue = "") String autorizacao,
                               @Cmd.Param(name = "fpg_reconhecimento", defaultValue = "") String bandeira,
                               @Cmd.Param(name = "pag_nsu", defaultValue = "") String nsu,
                               @Cmd.Param(name = "vd_cpf", defaultValue = "") String cpf,
                               @Cmd.Param(name = P.TROCO, defaultValue = "") double troco,
                               @Cmd.Param(name = "usr", autofill = true) int usr
        ) throws Exception {
        
        ConfigCmd.getBoooleanConfig(emp, Config.V.FISCAL_CE_TROUBLE_INTEGRADOR, false);
        
        Venda v = _getVendaNaoFechada(emp, vd);

        FormaPagamento fp = _getFormaPagamentoExistente(emp, fpg);

        // A zero value is refused before anything is written, while negative values pass this
        // check.
        if (valor == 0) {
            throw new ToInterfaceException("Valor igual a ZERO");
        }

        // An inactive forma is allowed only for users who pass verifyAccess("financeiro"). Any
        // failure there is replaced by a RuntimeException that names the forma.
        if (fp.isInativo()) {
            try {
                verifyAccess("financeiro");
            }
            catch (Exception e) {
                throw new RuntimeException("Forma de Pagamento "+fp.getDesc()+" inativa!");
            }
        }

        if (fp.isCreditoDebito() && pos==0) {
            String uf = (String)this.getSessionAttribute("uf_sigla");

            if (uf!=null) {
                uf.equals("CE");
            }
        }

        // '+' and '-' are accepted as CPF values that leave the sale untouched. Any other
        // non-empty text is saved on the sale before the payment is inserted.
        if (!cpf.isEmpty()) {
            if (!cpf.equals("+") && !cpf.equals("-")) {
                v.setCpf(cpf).update();
            }
        }

        // For a POS with TEF, the request is stored on the POS as a Json transaction holding the
        // sale, forma, value, CPF, TEF code, mesa and user, along with the user and time; no
        // VendaPagamento is created here. verificaTEF and cancelaTEF read this transaction back
        // and match it by vd and usr.
        if (pos > 0) {
            POS p = _getPOSExistente(emp, pos);

            if (!p.getTEF().isEmpty()) {
                Usuario u = _getUsuarioAtivo(emp, usr);

                Json t = new Json();
                t.set("vd", vd).set("fpg", fpg).set("pag_valor", valor).set("vd_cpf", cpf)
                        .set("fpg_tef", fp.getTefPos(pos)).set("vd_mesadesc", v.getDesc())
                        .set("usr", usr).set("usr_nome", u.getNome());

                p.setHrUsr().setUsr(usr).setTransacao(t).update();

                Json result = new Json().setTransient(p).setTransient(v);

                LogCmd.log(u, "TEF-inicio", p.getDesc() + " " + Str.money(" R$", valor), p, fp);

                return result;
            }
        }

        // The payment, the integration links and the troco are written in one transaction. The CE
        // sending below happens after the commit, so a failure there leaves the payment in place.
        DB.startTransaction();

        VendaPagamento vp = inserePagamento(emp, vd, fpg, pos, valor, cartao, autorizacao, bandeira, nsu, usr);

        Integracao i = null;

        // With an authorization and a chosen itg, that record is linked only when its value equals
        // the payment exactly and it has no sale yet. Other unlinked records with the same value
        // and id from up to 10 hours before it are then linked too. Without itg, the authorization
        // text is used as the itg_id, and the 10 hours are counted back from now.
        if (!autorizacao.isEmpty()) {
            if (itg > 0) {
                i = new Integracao(itg).retrieve();
                if (i != null && i.getValor() == valor && i.getVd()==0) {
                    i.setVd(vd).setPag(vp.getPag()).setSucesso(true);
                    i.update();

                    new Integracao().
                            execUpdate("update Integracao set vd=?, pag=? where emp=? and itg_valor=? and itg_id=? "
                                            + " and vd is null and itg_hrinclusao >= DATE_SUB(?, INTERVAL 10 HOUR)",
                                    vd, vp.getPag(), emp, valor, i.getId(), i.getHrInclusao());
                }
            } else {
                new Integracao().
                        execUpdate("update Integracao set vd=?, pag=? where emp=? and itg_valor=? and itg_id=? "
                                        + " and vd is null and itg_hrinclusao >= DATE_SUB(?, INTERVAL 10 HOUR)",
                                vd, vp.getPag(), emp, valor, autorizacao, new Date());
            }
        }

        LogCmd.log(_getUsuarioLogado(), "novo", valor+"", vp, fp, i);

        // Change is recorded as a second payment of -troco in a cash forma: the same forma when it
        // is dinheiro, and the company's dinheiro forma otherwise. For example, 100 paid with a
        // troco of 20 nets 80. The nine-argument overload leaves cartao, autorizacao and nsu null.
        if (troco > 0) {
            FormaPagamento fp2 = fp;
            if (!fp2.isDinheiro()) {
                fp2 = _getFormaPagamentoDinheiro(emp);
            }

            VendaPagamento vp2 = inserePagamento(emp, vd, fp2.getFpg(), pos, -troco, null, null, null, usr);

            LogCmd.log(_getUsuarioLogado(), "novo", "Troco: " + troco, vp2, fp2);
        }

        DB.commitTransactionIfStartedInThisMethod();

        // Totals are refreshed after the commit, and the returned sale v1 is the response.
        Venda v1 = VendasCmd.updateVendaTotalizadores(v);

        if (fp.isCreditoDebito()) {
            NFeEmpresa ne = _getNFeEmpresa(emp);

            UF uf = UF.fromCUF(ne.getUf());

            // Only companies whose NFe UF is CE send the payment. An exception whose message
            // contains 'Não configurado' is ignored; any other is rethrown after the payment is
            // already committed.
            if (uf==UF.CE) {
                try {
                    CeCmd.enviarPagamento(ne, v1, vp);
                }
                catch (Exception e) {
                    if (!e.getMessage().contains("Não configurado")) {
                        throw e;
                    }
                }
            }
        }

        return v1;
    }

    /**
     * Releases a POS held for a TEF payment. It returns the POS unchanged when there is no pending
     * transaction, and refuses when another user or another sale holds it. Otherwise it clears the
     * transaction, the user and the time.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"vendas.pagamento"})
    public Json cancelaTEF(@Cmd.Param(name = "emp") int emp,
                           @Cmd.Param(name = "vd") int vd,
                           @Cmd.Param(name = "pos") int pos,
                           @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        POS p = _getPOSExistente(emp, pos);

        if (p.isOld()) {
            p.update();
        }

        if (p.getTransacao().isEmpty()) {
            return p;
        }

        if (p.getUsr()!=usr) {
            throw new ToInterfaceException("POS alocado por outro usuário");
        }

        Json j = new JsonFromString(p.getTransacao());

        if (j.getInt("vd")==vd) {
            p.setTransacao(null).setUsr(0).setHrUsr(null);
            p.update();
        }
        else {
            throw new ToInterfaceException("POS alocado em outra venda");
        }

        return p;
    }

    /**
     * Waits up to 30 seconds for a POS TEF transaction to end, re-reading the POS each round. It
     * leaves the loop when the POS is old, when its transaction is empty, or when Cron is
     * stopping. It returns the POS and the sale; the sale is read once more after one second if it
     * still has a vr falta.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"vendas.pagamento"})
    public Json verificaTEF(@Cmd.Param(name = "emp") int emp,
                            @Cmd.Param(name = "vd") int vd,
                            @Cmd.Param(name = "pos") int pos,
                            @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        Json result = new Json();

        // se permanecerem os clientes web conectados ao servidor, este método ficará ocupado até o pagamento ser
        // realizado, ou até acontecer o timeout.
        Date inicio = new Date();

        boolean terminando = Cron.isStop();
        int segundos = 30;

        while (!terminando && Datetime.secondsUntilNow(inicio)<=segundos) {
            POS p = _getPOSExistente(emp, pos);

            result.setTransient(p);

            if (p.isOld()) {
                p.update();
                break;
            }

            if (p.getTransacao().isEmpty()) {
                break;
            }

            if (p.getUsr() != usr) {
                throw new ToInterfaceException("POS alocado por outro usuário");
            }

            Json j = new JsonFromString(p.getTransacao());

            if (j.getInt("vd") != vd) {
                throw new ToInterfaceException("POS alocado em outra venda");
            }

            // The thread's DB connection is closed before the wait, so no connection stays open
            // while sleeping.
            DB.closeThreadConnection();

            // Each round sleeps in 200 ms steps, up to 30 of them (about 6 seconds). Any change of
            // LogCmd.ultimoLog ends the wait early; for example, a change after 3 steps re-reads
            // the POS after about 600 ms.
            int ultimoLog = LogCmd.ultimoLog;

            for(int i=0;i<30 && ultimoLog==LogCmd.ultimoLog;i++) {
                if (Cron.isStop()) {
                    terminando = true;
                    break; // for
                }
                Thread.sleep(200L);
            }
        }

        Venda v = _getVenda(emp, vd);
        if (v.getVrFalta()!=0) {
            Thread.sleep(1000);

            v = _getVenda(emp, vd);
        }

        result.setTransient(v);

        return result;
    }

    /**
     * Removes a payment from a sale that is not closed and unlinks the Integracao rows that point
     * at it. It logs the removal with the forma, commits, and returns the sale with refreshed
     * totals.
     */
    @Cmd.Action
    @Cmd.Security(roles = {"vendas.pagamento"})
    public static Venda deletePagamento(@Cmd.Param(name = "emp") int emp,
                                  @Cmd.Param(name = "vd") int vd,
                                  @Cmd.Param(name = "pag") int pag,
                                  @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
        Venda v = _getVendaNaoFechada(emp, vd);

        VendaPagamento vp = _getVendaPagamento(emp, vd, pag);
        if (vp == null) {
            throw new ToInterfaceException("Pagamento inexistente");
        }

        DB.startTransaction();

        vp.delete();

        new Integracao().
                execUpdate("update Integracao set vd=null, pag=null where emp=? and vd=? and pag=?",emp,vd,vp.getPag());

        LogCmd.log(usr, "exclui", vp.getFpgDesc() + " " + vp.getValor(), vp, new FormaPagamento(vp));

        DB.commitTransactionIfStartedInThisMethod();

        Venda v1 = VendasCmd.updateVendaTotalizadores(v);

        return v1;
    }

    /**
     * This overload has no bandeira, so no forma lookup by reconhecimento happens.
     */
    public static VendaPagamento inserePagamento(int emp, int vd, int fpg, int pos, double valor,
                                                 String cartao, String autorizacao, String nsu, int usr) throws Exception {
        return inserePagamento(emp, vd, fpg, pos, valor, cartao, autorizacao, null, nsu, usr);

    }
    /**
     * When the chosen forma is not final and a bandeira text came with the payment, the stored fpg
     * may be replaced by a final forma found by getFPGporReconhecimento. The payment is stamped
     * with usr and the current time.
     */
    public static VendaPagamento inserePagamento(int emp, int vd, int fpg, int pos, double valor,
                                       String cartao, String autorizacao, String bandeira, String nsu, int usr) throws Exception {
        FormaPagamento fp = _getFormaPagamento(emp, fpg);
        if (!fp.isFinal()) {
            if (bandeira != null && !bandeira.isEmpty()) {
                fp = getFPGporReconhecimento(emp, bandeira, fp);
            }
        }

        VendaPagamento vp = new VendaPagamento(emp, vd);
        vp.setFpg(fp.getFpg()).setPos(pos).setValor(valor).setCartao(cartao).setAutorizacao(autorizacao).
                setNSU(nsu).setUsrLancou(usr).setHrLancamento(new Date());

        vp.insert();

        return vp;
    }

    /**
     * Matches the lower-cased, trimmed bandeira against each final forma's fpg_reconhecimento:
     * either equal text, or one whole token of a list separated by spaces, '|' or ','. For
     * example, 'abc' matches 'xyz|abc' but not 'xyzabc'. The first forma in query order wins.
     */
    public static FormaPagamento getFPGporReconhecimento(int emp, String bandeira, FormaPagamento fp) throws SQLException {
        boolean achou = false;
        String s= bandeira.toLowerCase().trim();

        String sql = "select * from FormaPagamento where emp=? and fpg_final='S' and fpg_reconhecimento is not null";

        List<FormaPagamento> list= new FormaPagamento().retrieveListParameters(sql, emp);

        for (FormaPagamento fp2:list) {
            String s1 = fp2.getReconhecimento().toLowerCase().trim();

            if (s1.equals(s)) {
                fp = fp2;
                achou = true;
                break;
            }
            if ((" "+s1+" ").contains(" "+s+" ")) {
                fp = fp2;
                achou = true;
                break;
            }
            if (("|"+s1+"|").contains("|"+s+"|")) {
                fp = fp2;
                achou = true;
                break;
            }
            if ((","+s1+",").contains(","+s+",")) {
                fp = fp2;
                achou = true;
                break;
            }
        }
        // If no token matched, it tries a final forma whose fpg_desc is LIKE the text. If that
        // also finds nothing, the fp passed in is returned unchanged.
        if (!achou) {
            sql = "select * from FormaPagamento where emp=? and fpg_final='S' and fpg_desc like ?";
            FormaPagamento fp2 = new FormaPagamento().retrieveOne(sql, emp, s);
            if (fp2!=null) {
                fp = fp2;
            }
        }
        return fp;
    }

    /**
     * Json keys shared with the client: LIST holds getCaixa's summary, TROCO names
     * inserePagamento's change parameter, and PARAMETRO matches getLog's pp column alias.
     */
    public static class P {
        public static final String LIST = "_list";
        public static final String PARAMETRO = "pp";
        public static final String TROCO = "_troco";
    }
}
