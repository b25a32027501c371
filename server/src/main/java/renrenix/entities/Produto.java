/*
 * Describes a company's product as a database entity keyed by the columns emp and prd. It also
 * provides the column names, the pipe-delimited column lists and the SQL text that other code uses
 * to load and edit products. The constructors set the key columns and then call clearChanged.
 * Typed getters and setters read and write single columns through the inherited Entity get and set
 * calls. Several setters turn zero or empty input into null, and the tax-code setters pass their
 * input through Str.onlyDigits. setItemOpcional builds option lists under extra keys on the same
 * entity, and later calls add to the lists that earlier calls created.
 */
package renrenix.entities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

/** Produto de uma empresa, identificado por emp e prd. */
@PK(columns = {"emp", Produto.F.PRD})
public class Produto extends Entity<Produto>{
    // Holds only PRD, whose value is the same string as F.PRD.
    public static class OK {
        public static final String PRD = "prd";
    }

    // Column-name constants for the Produto table; the @PK annotation above refers to F.PRD, so
    // renaming that constant changes the primary key declaration too.
    public static class F {
        public static final String PRD = "prd";
        public static final String PRODUZIDO = "prd_produzido";

        public static final String DESC = "prd_desc";
        public static final String DESC_COMPLETA = "prd_desccompleta";
        public static final String DESC_PRODUCAO = "prd_descproducao";
        public static final String DESC_DELIVERY = "prd_descdelivery";
        public static final String DESC_COMPRA = "prd_desccompra";
        public static final String OBS_COMPRA = "prd_obscompra";
        public static final String GRUPO_COMPRA = "prd_grupocompra";
        public static final String SOLICITA_COMPRA = "prd_solicitacompra";

        public static final String UNID = "prd_unid";
        public static final String QTD_DOUBLE = "prd_qtddouble";
        public static final String REQUISICAO = "prd_requisicao";
        public static final String TIPO = "prd_tipo";
        public static final String CODIGO = "prd_codigo";
        public static final String EXPIRA = "prd_expira";

        public static final String PERC_REPIQUE = "prd_percrepique";
        public static final String PRECO_VENDA = "prd_precovenda";
        public static final String PRECO_DELIVERY ="prd_precodelivery";
        public static final String PRECO_CUSTO = "prd_precocusto";
        public static final String MARKUP = "prd_markup";
        public static final String ULTIMO_CUSTO = "prd_ultimocustounitario";
        public static final String ORDER = "prd_order";
        public static final String SEM_REPIQUE = "prd_semrepique";

        public static final String CONTAGEM_SALDO = "prd_contagemsaldo";
        public static final String CONTAGEM_COMPRAS = "prd_contagemcompras";
        public static final String CONTAGEM_VENDAS = "prd_contagemvendas";

        public static final String VENDA = "prd_venda";
        public static final String ATIVO = "prd_ativo";

        public static final String SEM_CUSTO_ESTOQUE = "prd_semcustoestoque";

        public static final String NFe_EAN = "prd_nfeean";
        public static final String NFe_NCM = "prd_nfencm";
        public static final String NFe_CEST = "prd_nfecest";
        public static final String NFe_ORIGEM = "prd_nfeorigem";
        public static final String NFe_ICMS = "prd_nfeicms";
        public static final String NFe_PIS = "prd_nfepis";
        public static final String NFe_COFINS = "prd_nfecofins";

        public static final String NFe_CST_PIS_COFINS = "prd_nfecstpiscofins";
        public static final String NFe_CSOSN = "prd_nfecsosn";

        public static final String CC_COMPRA = "cc_compra";
        public static final String CC_GASTO = "cc_gasto";
        public static final String CC_VENDA = "cc_venda";
        public static final String VENDA_TURNO = "prd_vendaturno";
        public static final String VALIDA_VENDA = "prd_validaestoquevenda";
        public static final String ULTIMA_COMPRA = "prd_ultimacompra";
        public static final String CONTROLA_ESTOQUE = "prd_controlaestoque";
        public static final String CONTAGEM_DATA = "prd_contagemdata";

        public static final String ESTOQUE = "prd_estoque";
        public static final String COMPRA_7 = "prd_compra7";
        public static final String COMPRA_30 = "prd_compra30";
        public static final String COMPRA_180 = "prd_compra180";
        public static final String VENDA_7 = "prd_venda7";
        public static final String VENDA_30 = "prd_venda30";
        public static final String VENDA_180 = "prd_venda180";

        public static final String INSUMO = "prd_insumo";
        public static final String DISP_TURNO = "prd_disponibilidadeturno";
        public static final String ESTOQUE_MINIMO = "prd_estoqueminimo";
        public static final String ESTOQUE_OTIMO = "prd_estoqueotimo";
        public static final String ONLINE = "prd_disponivelonline";
        public static final String DELIVERY = "prd_delivery";
        public static final String BALANCA = "prd_balanca";
        public static final String CONTAGEM_EH_PERDA = "prd_contagemehperda";
        public static final String HORARIO_DESCONTO = "prd_horariodesconto";
        public static final String HORARIO_CLIENTE = "prd_horariocliente";
        public static final String HORARIO_GARCOM = "prd_horariogarcom";
        public static final String NAO_IMPRIME_PRODUCAO = "prd_naoimprimeproducao";
        public static final String NAO_IMPRIME_FICHA = "prd_naoimprimeficha";
        public static final String AGRUPA_IMPRESSAO = "prd_agrupaimpressao";
        public static final String ENTREGA_IMEDIATA = "prd_entregaimediata";
        public static final String OPCOES = "prd_opcoes";
        public static final String VOZ = "prd_voz";

        public static final String CARDAPIO = "prd_cardapioonline";
        public static final String FOTO_PRODUCAO = "doc_fotoproducao";
    
        /**
         * TAMANHO_DESC is an int, not a column name, so it must not be placed in the
         * pipe-delimited lists below.
         */
        public static final int TAMANHO_DESC = 100;
        public static final String IMG = "prd_img";
        public static final String OBS = "prd_observacoes";

        public static final String TEMPO_MAXIMO = "prd_tempomaximo";
        public static final String NAO_DESMEMBRA = "prd_naodesmembra";
        public static final String ID_EXTERNO = "prd_idexterno";
        public static final String MINUTOS_ALERTA = "prd_minutosalerta";
        
        /**
         * Pipe-delimited list with a pipe at both ends, so a test such as contains("|"+col+"|")
         * matches only whole names: "|prd_desc|" is found, but "|prd_des|" is not. The key columns
         * grp and loc are written as literals because F has no constants for them. Columns that
         * are missing from the list, such as prd_estoque or prd_venda7, are not matched by such a
         * test.
         */
        public static final String COLUNAS_EDITAVEIS =
            "|"+F.DESC+
            "|"+F.VOZ+
            "|"+F.DESC_COMPLETA+
            "|"+F.DESC_PRODUCAO+
            "|"+F.DESC_DELIVERY+
            "|"+F.DESC_COMPRA+
            "|"+F.OBS_COMPRA+
            "|"+F.GRUPO_COMPRA+
            "|"+F.UNID+
            "|"+F.QTD_DOUBLE+
            "|"+F.TIPO+
            "|"+F.CODIGO+
            "|"+F.PERC_REPIQUE+
            "|"+F.PRECO_VENDA+
            "|"+F.PRECO_DELIVERY+
            "|"+F.PRECO_CUSTO+
            "|"+F.MARKUP+
            "|"+F.ORDER+
            "|"+F.EXPIRA+
            "|"+F.ONLINE+ // disponivelonline
            "|"+F.CARDAPIO+
            "|"+F.DISP_TURNO+
            "|"+F.ESTOQUE_MINIMO+
            "|"+F.ESTOQUE_OTIMO+
            "|"+F.VALIDA_VENDA+
            "|"+F.CONTROLA_ESTOQUE+
            "|"+F.CONTAGEM_EH_PERDA+
            "|"+F.ID_EXTERNO+
            "|"+F.EXPIRA+
            "|"+F.SEM_REPIQUE+
            "|"+F.NAO_IMPRIME_PRODUCAO+
            "|"+F.AGRUPA_IMPRESSAO+
            "|"+F.NAO_IMPRIME_FICHA+
            "|"+F.NAO_DESMEMBRA+
            "|"+F.ATIVO+
            "|"+F.DELIVERY+
            "|"+F.BALANCA+
            "|"+F.ENTREGA_IMEDIATA+
            "|"+F.TEMPO_MAXIMO+
            "|"+F.OPCOES+
            "|"+F.OBS+
            "|"+F.INSUMO+
            "|"+F.PRODUZIDO+
            "|"+F.VENDA+
            "|"+F.NFe_EAN+
            "|"+F.NFe_NCM+
            "|"+F.NFe_CEST+
            "|"+F.NFe_ORIGEM+
            "|"+F.NFe_CSOSN+
            "|"+F.NFe_ICMS+
            "|"+F.NFe_PIS+
            "|"+F.NFe_COFINS+
            "|"+F.NFe_CST_PIS_COFINS+
            "|"+F.SEM_CUSTO_ESTOQUE+
            "|"+F.IMG+
            "|"+F.HORARIO_DESCONTO+
            "|"+F.HORARIO_CLIENTE+
            "|"+F.HORARIO_GARCOM+
            "|grp"+
            "|loc"+
            "|";
        /**
         * Names the columns that come from the Local and GrupoProduto joins in SQL.PARA_CADASTRO,
         * together with the two key columns loc and grp. The list uses the same pipe-at-both-ends
         * layout.
         */
        public static final String COLUNAS_LOCAL_E_GRUPO=
            "|loc_desc"+
            "|loc"+
            "|grp"+
            "|grp_desc"+
            "|";
    }

    // Lists that sort columns by value kind, in the same pipe-delimited form as
    // F.COLUNAS_EDITAVEIS, with literal names instead of F constants.
    public static class X {
        /**
         * Columns whose values are handled as booleans; the matching setters in this class take
         * boolean arguments.
         */
        public static final String COLUNAS_BOOLEAN=
            "|prd_ativo"+
            "|prd_venda"+
            "|prd_expira"+
            "|prd_insumo"+
            "|prd_produzido"+
            "|prd_qtddouble"+
            "|prd_semcustoestoque"+
            "|prd_naoimprimeproducao"+
            "|prd_naoimprimeficha"+
            "|prd_agrupaimpressao"+
            "|prd_naodesmembra"+
            "|prd_balanca"+
            "|prd_cardapioonline"+
            "|prd_controlaestoque"+
            "|prd_delivery"+
            "|prd_entregaimediata"+
            "|prd_disponivelonline"+
            "|prd_validaestoquevenda"+
            "|prd_contagemehperda"+
            "|";

        /**
         * Columns whose values are handled as numbers; the matching setters take Double or double.
         */
        public static final String COLUNAS_DOUBLE=
            "|prd_precovenda"+
            "|prd_precodelivery"+
            "|prd_precocusto"+
            "|prd_markup"+
            "|prd_percrepique"+
            "|prd_estoque"+
            "|prd_order"+
            "|prd_ultimocustounitario"+
            "|prd_nfeicms"+
            "|prd_nfepis"+
            "|prd_nfecofins"+
            "|prd_estoqueminimo"+
            "|prd_estoqueotimo"+
            "|prd_disponibilidadeturno"+
            "|";

        /**
         * NFe columns whose setters reduce their input with Str.onlyDigits before storing it.
         */
        public static final String COLUNAS_ONLY_DIGIT=
            "|"+F.NFe_CEST+
            "|"+F.NFe_NCM+"|"+
            "|"+F.NFe_CSOSN+"|"+
            "|"+F.NFe_ORIGEM+
            "|";
        /**
         * Only prd_desc is listed here; setDesc stores its value with plain set rather than
         * setEmptyIsNull.
         */
        public static final String COLUNAS_NAO_NULL=
            "|"+F.DESC+
            "|";
    }
    // Each query has exactly one placeholder, the company number emp, so callers bind one
    // parameter.
    public static class SQL {
        /**
         * The left outer joins keep products that have no matching Local or GrupoProduto row; for
         * those products loc_desc and the group columns come back null.
         */
        public static final String PARA_CADASTRO =
            "SELECT p.*"+
            "       , l.loc_desc"+
            "       , g.Grp,g.Grp_Order,g.Grp_Desc,g.Grp_Observacoes "+
            "FROM Produto p"+
            "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"+
            "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "+
            "where p.emp=?";
        /**
         * Returns only products that are active, sellable and have a non-null sale price, so a
         * price of 0 still passes. ifnull(p.prd_order,999999) puts products with no order after
         * ordered ones: order 5 sorts before a null order, which sorts as 999999. Ties are then
         * broken by prd_venda7 in descending order.
         */
        public static final String PARA_VENDA =
            "select"+
            " p.prd, p.prd_desc, p.prd_produzido, p.prd_unid, p.prd_venda7"+
                ", p.prd_precovenda, p.prd_precodelivery"+
                ", p.prd_estoque, p.prd_tipo, p.prd_codigo, p.prd_order, p.prd_qtddouble, p.prd_horariogarcom, p.prd_horariocliente, p.prd_nfeean, p.prd_opcoes, p.prd_balanca, p.grp, p.loc"+
            " from Produto p"+
            " where p.emp=?"+
                "   and p.prd_venda='S'"+
                "   and p.prd_ativo='S'"+
                "   and p.prd_precovenda is not null"+
                " order by ifnull(p.prd_order,999999), p.prd_venda7 desc";
        /**
         * Requires prd_precovenda>0, so null and zero prices are both excluded, and also requires
         * prd_cardapioonline='S'. Sorting descending on ifnull(prd_disponivelonline,'N') puts 'S'
         * rows before 'N' and null rows. Next comes order, with null sorting as 9999. Last comes
         * prd_desccompleta, or prd_desc where it is null.
         */
        public static final String PARA_VENDA_ONLINE =
            "select p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_order"+
            "   ,p.prd_qtddouble, p.prd_horariocliente, p.prd_tipo, p.prd_disponivelonline, p.prd_img, p.prd_opcoes"+
            "   ,p.prd_desccompleta"+
            "   ,p.prd_estoque, p.prd_disponibilidadeturno, p.prd_vendaturno,p.prd_validaestoquevenda "+
            ", g.grp, g.grp_order, g.grp_desc"+
            " from Produto p left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp  where p.emp=?"+
            "   and p.prd_venda='S'"+
            "   and p.prd_ativo='S'"+
            "   and p.prd_precovenda>0 and p.prd_cardapioonline='S' "+
            "order by ifnull(p.prd_disponivelonline,'N') desc, ifnull(p.prd_order,9999), ifnull(p.prd_desccompleta,p.prd_desc)";

        /**
         * Uses the same filters as PARA_VENDA_ONLINE, but after availability it sorts products
         * that have an image first, because if(img is null,1,0) gives 0 for them. It then sorts by
         * order and by prd_desc rather than by the full description.
         */
        public static final String PARA_VENDA_TOTEM =
            "select"+
            " p.prd, p.prd_desc, p.prd_unid, p.prd_precovenda, p.prd_order"+
            "   ,p.prd_qtddouble, p.prd_horariocliente, p.prd_tipo, p.prd_disponivelonline, p.prd_img, p.prd_opcoes"+
            "   ,p.prd_desccompleta"+
            "   ,p.prd_estoque, p.prd_disponibilidadeturno, p.prd_vendaturno,p.prd_validaestoquevenda "+
            ", g.grp, g.grp_order, g.grp_desc"+
            " from Produto p left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp "+
            " where p.emp=?"+
            "   and p.prd_venda='S'"+
            "   and p.prd_ativo='S'"+
            "   and p.prd_precovenda>0"+
            "   and p.prd_cardapioonline='S' "+
            "order by"+
            " ifnull(p.prd_disponivelonline,'N') desc"+
            ", if(p.prd_img is null,1,0)"+
            ", ifnull(p.prd_order,9999)"+
            ", p.prd_desc";

        /**
         * Filters only on prd_ativo, so inactive products are excluded but non-sellable products
         * and products with no price are included.
         */
        public static final String PARA_GASTO = "select p.prd, p.prd_desc, p.prd_venda, p.prd_ativo, p.prd_insumo, p.prd_unid, p.prd_estoque, "+
        "p.prd_order, p.prd_qtddouble, p.prd_balanca, p.grp, p.loc"+
            " from Produto p"+
            " where p.emp=?"+
            "   and p.prd_ativo='S'";
    }

    // Single-letter codes for prd_tipo; setTipo passes a length argument of 1, which these values
    // fit.
    public static class TIPO {
        public static final String PIZZA="P";
        public static final String BORDA="B";
    }

    // Leaves emp and prd unset; the caller fills the entity through setters or a load.
    public Produto(){
    }

    // Sets only the company key; clearChanged runs last, so any setter called after construction
    // comes after it.
    public Produto(int emp){
        setEmp(emp);
        clearChanged();
    }
    // Returns this so calls can be chained, as the two-key constructor does with
    // setEmp(emp).setPrd(prd).
    public Produto setEmp(int emp){
        set("emp",emp);
        return this;
    }
    // Sets both key columns and then calls clearChanged, the same sequence as the single-key
    // constructor.
    public Produto(int emp, int prd){
        setEmp(emp).setPrd(prd);
        clearChanged();
    }
    // Copies only emp and prd from the given entity; no other columns of e are brought over.
    public Produto(Entity e) {
        setEmp(e.getInt("emp"));
        setPrd(e.getInt(F.PRD));
        clearChanged();
    }

    // Plain column readers; each returns whatever getString gives for its column.
    public String getDesc() {
        return getString(F.DESC);
    }
    public String getDescCompleta() {
        return getString(F.DESC_COMPLETA);
    }
    public String getDescProducao() {
        return getString(F.DESC_PRODUCAO);
    }

    public String getDescCompra() {
        return getString(F.DESC_COMPRA);
    }
    public String getDescDelivery() {
        return getString(F.DESC_DELIVERY);
    }
    public String getObsCompra() {
        return getString(F.OBS_COMPRA);
    }

    public String getGrupoCompra() {
        return getString(F.GRUPO_COMPRA);
    }

    public String getCodigo() {
        return getString(F.CODIGO);
    }
    public String getIdExterno() {
        return getString(F.ID_EXTERNO);
    }

    // Writes the second key column and returns this for chaining.
    public Produto setPrd(int prd){
        set(F.PRD,prd);
        return this;
    }

    // Unlike the other description setters, this one uses plain set, so an empty string is passed
    // through unchanged.
    public Produto setDesc(String s) {
        set(F.DESC,s);
        return this;
    }
    // The optional text setters below go through setEmptyIsNull and return its result directly.
    public Produto setDescCompleta(String s) {
        return setEmptyIsNull(F.DESC_COMPLETA,s);
    }
    public Produto setDescProducao(String s) {
        return setEmptyIsNull(F.DESC_PRODUCAO,s);
    }
    public Produto setDescCompra(String s){
        return setEmptyIsNull(F.DESC_COMPRA,s);
    }
    public Produto setDescDelivery(String s){
        return setEmptyIsNull(F.DESC_DELIVERY,s);
    }
    public Produto setObsCompra(String s){
        return setEmptyIsNull(F.OBS_COMPRA,s);
    }
    public Produto setGrupoCompra(String s){
        return setEmptyIsNull(F.GRUPO_COMPRA,s);
    }
    // s must not be null, because indexOf on null throws NullPointerException. If s contains '#',
    // only the first token after it is kept: "abc # 2202.10.00 Refrigerantes" becomes
    // "2202.10.00". Without '#', the whole string goes to Str.onlyDigits. The result is stored
    // with a length argument of 8.
    public Produto setNFeNCM(String s) {
        // insere somente os números permitidos
        if(s.indexOf('#')!=-1){
            // tudo apos o # (trim)
            s=s.substring(s.indexOf('#')+1).trim();
            // até o espaco
            if(s.indexOf(' ')!=-1) s=s.substring(0,s.indexOf(' '));
        }
        s = Str.onlyDigits(s);
        setEmptyIsNull(F.NFe_NCM,s,8);
        return this;
    }
    // Stores the EAN as given; digits are filtered only when it is read, in getNFeEAN.
    public Produto setNFeEAN(String s) {
        setEmptyIsNull(F.NFe_EAN,s);
        return this;
    }
    // A non-empty s is reduced with Str.onlyDigits and an empty s is passed as is; a null s throws
    // at isEmpty.
    public Produto setNFeCSOSN(String s) {
        setEmptyIsNull(F.NFe_CSOSN,!s.isEmpty() ? Str.onlyDigits(s) : s);
        return this;
    }
    // Same empty-or-digits handling as setNFeCSOSN, but returns setEmptyIsNull's result directly.
    public Produto setNFeCSTPisCofins(String s) {
        return setEmptyIsNull(F.NFe_CST_PIS_COFINS,!s.isEmpty() ? Str.onlyDigits(s) : s);
    }
    public Produto setNFeOrigem(String s) {
        setEmptyIsNull(F.NFe_ORIGEM,!s.isEmpty() ? Str.onlyDigits(s) : s);
        return this;
    }

    // Uses the same '#'-token extraction as setNFeNCM, so the same non-null precondition applies,
    // and stores the result with a length argument of 7.
    public Produto setNFeCEST(String s) {
        // insere somente os números permitidos
        if(s.indexOf('#')!=-1){
            // tudo apos o # (trim)
            s=s.substring(s.indexOf('#')+1).trim();
            // até o espaco
            if(s.indexOf(' ')!=-1) s=s.substring(0,s.indexOf(' '));
        }

        s = Str.onlyDigits(s);
        setEmptyIsNull(F.NFe_CEST,s,7);
        return this;
    }
    // Boolean flag setters store the primitive value with plain set and return this, so false is
    // stored rather than turned into null.
    public Produto setAtivo(boolean b){
        set(F.ATIVO,b);
        return this;
    }
    // null and 0 are both stored as null, so the queries' ifnull default puts the product after
    // the ordered ones. The null check comes first, which keeps d==0. from unboxing a null.
    public Produto setOrder(Double d){
        return set(F.ORDER,d==null || d==0. ? null:d);
    }
    public Produto setQtdDouble(boolean d){
        set(F.QTD_DOUBLE,d);
        return this;
    }
    // Stored with plain set, so an empty unit string is kept as given.
    public Produto setUnid(String s){
        set(F.UNID,s);
        return this;
    }

    // Empty codes and external ids go through setEmptyIsNull.
    public Produto setCodigo(String s) {
        setEmptyIsNull(F.CODIGO,s);
        return this;
    }
    public Produto setIdExterno(String s) {
        setEmptyIsNull(F.ID_EXTERNO,s);
        return this;
    }

    // A null price is stored as null; PARA_VENDA then skips the product, while a stored 0 passes
    // PARA_VENDA but not the online and totem queries, which require a price above 0.
    public Produto setPrecoVenda(Double d){
        set(F.PRECO_VENDA,d);
        return this;
    }
    // Stored as given, including null and 0; getPrecoDeliveryOuVenda checks only for null.
    public Produto setPrecoDelivery(Double d){
        set(F.PRECO_DELIVERY,d);
        return this;
    }

    // Unlike the sale price, the cost price goes through set0IsNull.
    public Produto setPrecoCusto(Double d){
        set0IsNull(F.PRECO_CUSTO,d);
        return this;
    }
    // Stored as given; prd_estoque is read back by getEstoque and selected by the sale and expense
    // queries.
    public Produto setEstoque(Double d){
        set(F.ESTOQUE,d);
        return this;
    }
    public Produto setPercRepique(Double d){
        set(F.PERC_REPIQUE,d);
        return this;
    }

    public Produto setMarkup(Double d){
        set(F.MARKUP,d);
        return this;
    }

    // grp and loc are written through set0IsNull with the int argument.
    public Produto setGrp(int grp){
        set0IsNull("grp",grp);
        return this;
    }
    public Produto setLoc(int loc){
        set0IsNull("loc",loc);
        return this;
    }

    // Plain boolean setters; the queries test prd_venda and prd_ativo against 'S'.
    public Produto setVenda(boolean b){
        set(F.VENDA,b);
        return this;
    }

    public Produto setProduzido(boolean b){
        set(F.PRODUZIDO,b);
        return this;
    }
    public Produto setDelivery(boolean b){
        return set(F.DELIVERY,b);
    }
    public Produto setOnline(boolean b){
        return set(F.ONLINE,b);
    }
    public Produto setCardapio(boolean b){
        return set(F.CARDAPIO,b);
    }
    public Produto setBalanca(boolean b){
        return set(F.BALANCA,b);
    }

    public Produto setEntregaImediata(boolean b){
        return set(F.ENTREGA_IMEDIATA,b);
    }

    public Produto setControlaEstoque(boolean b){
        return set(F.CONTROLA_ESTOQUE,b);
    }

    public Produto setSemCustoEstoque(boolean b){
        return set(F.SEM_CUSTO_ESTOQUE,b);
    }

    public Produto setValidaEstoqueNaVenda(boolean b){
        return set(F.VALIDA_VENDA,b);
    }
    
    // Reads the sale price with asDouble, while getPrecoDelivery reads with getDouble.
    public double getPrecoVenda(){
        return asDouble(F.PRECO_VENDA);
    }
    public double getPrecoDelivery(){
        return getDouble(F.PRECO_DELIVERY);
    }

    // Falls back to the sale price only when the delivery column is null. With delivery null and
    // sale 30 the result is 30, with delivery 32 it is 32, and a stored delivery price of 0
    // returns 0 because 0 is not null.
    public double getPrecoDeliveryOuVenda(){
        if (isNull(Produto.F.PRECO_DELIVERY)) 
            return getPrecoVenda();
        else return getPrecoDelivery();
    }


    // Read with asDouble, like the sale price.
    public double getPrecoCusto(){
        return asDouble(F.PRECO_CUSTO);
    }

    public int getPrd(){
        return getInt(F.PRD);
    }

    public boolean isVenda(){
        return getBoolean(F.VENDA);
    }

    public boolean isProduzido(){
        return getBoolean(F.PRODUZIDO);
    }
    public boolean isOnline(){
        return getBoolean(F.ONLINE);
    }
    public boolean isCardapio(){
        return getBoolean(F.CARDAPIO);
    }
    // Key and foreign-key readers return getInt on the literal column names used by setGrp, setLoc
    // and setEmp.
    public int getGrp(){
        return getInt("grp");
    }
    public int getLoc(){
        return getInt("loc");
    }
    public String getUnid(){
        return getString(F.UNID);
    }
    public int getEmp(){
        return getInt("emp");
    }
    public boolean isQtdDouble(){
        return getBoolean(F.QTD_DOUBLE);
    }
    public boolean isAtivo(){
        return getBoolean(F.ATIVO);
    }
    // Returns the boxed Double that getDouble gives, unlike the primitive double getters.
    public Double getMarkup(){
        return getDouble(F.MARKUP);
    }
    // The NFe code getters apply Str.onlyDigits on read, whatever was stored.
    public String getNFeNCM(){
        return Str.onlyDigits(getString(F.NFe_NCM));
    }
    public String getNFeEAN(){
        return Str.onlyDigits(getString(F.NFe_EAN));
    }
    public String getNFeCEST(){
        String s = getString(F.NFe_CEST);
        return Str.onlyDigits(s);
    }
    public String getNFeCSOSN(){
        return Str.onlyDigits(getString(F.NFe_CSOSN));
    }

    // ICMS, PIS and COFINS are read with asDouble; their setters use set0IsNull.
    public double getNFeICMS(){
        return asDouble(F.NFe_ICMS);
    }
    public double getNFePIS(){
        return asDouble(F.NFe_PIS);
    }
    public double getNFeCOFINS(){
        return asDouble(F.NFe_COFINS);
    }

    // Reads through Str.onlyDigits, like the other NFe code getters.
    public String getNFeOrigem(){
        return Str.onlyDigits(getString(F.NFe_ORIGEM));
    }

    // The CSOSN is wrapped in pipes and looked up in the fixed list, so only whole codes match:
    // "500" gives "|500|", which is found; "50" gives "|50|", which is not; an empty code gives
    // "||", which is not.
    public boolean isSubstituicaoTributaria() {
        String s = getNFeCSOSN();
        return "|10|60|500|".contains("|"+s+"|");
    }

    // Same pipe-wrapped lookup as isSubstituicaoTributaria; "500" is in both lists, so a product
    // with that code returns true from both methods.
    public boolean isSimples() {
        //Recebo o valor da NFeCSOSN
        //se estiver na lista, considero que o produto é "simples"
        return "|102|400|500|".contains("|"+getNFeCSOSN()+"|");
    }

    // A cost-centre number of 0 is stored as null, and any other value is stored as the int.
    public Produto setCCCompra(int cc) {
        if(cc==0) set(F.CC_COMPRA,null); else set(F.CC_COMPRA,cc);
        return this;
    }
    public Produto setCCGasto(int cc) {
        if(cc==0) set(F.CC_GASTO,null); else set(F.CC_GASTO,cc);
        return this;
    }
    public Produto setCCVenda(int cc) {
        if(cc==0) set(F.CC_VENDA,null); else set(F.CC_VENDA,cc);
        return this;
    }
    // Turn availability and turn sales are read with asDouble.
    public double getDisponibilidadeTurno() {
        return asDouble(F.DISP_TURNO);
    }
    public double getVendaTurno() {
        return asDouble(F.VENDA_TURNO);
    }

    // Flag readers; isNaoImprimeFicha and isNaoDesmembra are the methods that supply an explicit
    // false default.
    public boolean isValidaEstoqueNaVenda(){
        return getBoolean(F.VALIDA_VENDA);
    }
    public boolean isDelivery(){
        return getBoolean(F.DELIVERY);
    }
    public boolean isEntregaImediata(){
        return getBoolean(F.ENTREGA_IMEDIATA);
    }
    public boolean isBalanca(){
        return getBoolean(F.BALANCA);
    }
    public boolean isControlaEstoque(){
        return getBoolean(F.CONTROLA_ESTOQUE);
    }
    public boolean isSemCustoEstoque(){
        return getBoolean(F.SEM_CUSTO_ESTOQUE);
    }
    public boolean isContagemPerda(){
        return getBoolean(F.CONTAGEM_EH_PERDA);
    }

    // These take a primitive double and store it with plain set, so 0 is kept as 0.
    public Produto setEstoqueMinimo(double x) {
        return set(F.ESTOQUE_MINIMO,x);
    }

    public Produto setEstoqueOtimo(double x) {
        return set(F.ESTOQUE_OTIMO,x);
    }

    public Produto setDispTurno(double disp) {
        return set(F.DISP_TURNO,disp);
    }
    // Schedule strings are returned as stored; their setters turn empty input into null through
    // setEmptyIsNull.
    public String getHorarioCliente(){
        return getString(F.HORARIO_CLIENTE);
    }

    public String getHorarioDesconto(){
        return getString(F.HORARIO_DESCONTO);
    }
    public String getHorarioGarcom(){
        return getString(F.HORARIO_GARCOM);
    }
    
    // A document number of 0 is treated as no photo and returns null without a query. Otherwise a
    // Documento keyed by this product's emp and the stored number is loaded, and any SQLException
    // from retrieve propagates.
    public Documento getFotoProducaoDocumento() throws SQLException {
        int doc = getInt(F.FOTO_PRODUCAO);
        if (doc==0) return null;
        return new Documento(getEmp(),doc).retrieve();
    }

    // 0 is stored as null, consistent with the getter, which returns null when getInt yields 0.
    public Produto setFotoProducao(int doc) {
        if(doc==0) set(F.FOTO_PRODUCAO,null); else set(F.FOTO_PRODUCAO,doc);
        return this;
    }

    // The literal "prd_requisicao" is the same value as F.REQUISICAO, which getRequisicao reads.
    public Produto setRequisicao(String req) {
        return setEmptyIsNull("prd_requisicao", req);
    }

    // Stock limits are read with asDouble.
    public double getEstoqueMinimo() {
        return asDouble(F.ESTOQUE_MINIMO);
    }
    public double getEstoqueOtimo() {
        return asDouble(F.ESTOQUE_OTIMO);
    }
    
    /** Adiciona um item de seleção.
     * Caso não haja uma opção com esse nome, ela será criada.
     * @param pi item a adicionar
     * @return este produto
     */
    public Produto setItemOpcional(ProdutoItem pi){
        // define como opção o campo pit_opcao (opcao_gr) ou a desc, o que for informado
        String grupo = pi.getOpcaoGrupo();
        // The text may be replaced below, and the final text is written back to the item before it
        // is filed.
        String texto = pi.getOpcaoTexto();

        if(texto.isEmpty()) texto = pi.getString(F.DESC);
        if(grupo.isEmpty()) grupo = texto;
        pi.setOpcaoTexto(texto);

        // itens da opção guardados sob a chave "__" + grupo
        List<ProdutoItem> list = (List<ProdutoItem>) get("__"+grupo);
        if(list==null) {
            list = new ArrayList<>();
            set("__"+grupo, list);
        }
        list.add(pi);
        
        { // opcoes
            // Group names are recorded once each, in first-seen order. Adding "Tamanho", "Borda"
            // and "Tamanho" again leaves pit_opcao as ["Tamanho","Borda"].
            List<String> list1 = (List<String>) get("pit_opcao");
            if(list1==null) {
                list1 = new ArrayList<>();
                set("pit_opcao", list1);
            }
            if(!list1.contains(grupo)) list1.add(grupo);
        }
        return this;
    }
    // prd_opcoes is read and written as a plain string, separate from the "pit_opcao" list that
    // setItemOpcional builds.
    public String getOpcoes(){
        return getString(F.OPCOES);
    }
    public Produto setOpcoes(String opcoes){
        return set(F.OPCOES,opcoes);
    }
    // Tax rates of 0 go through set0IsNull.
    public Produto setNFeICMS(double v){
        return set0IsNull(F.NFe_ICMS,v);
    }
    public Produto setNFePIS(double v){
        return set0IsNull(F.NFe_PIS,v);
    }
    public Produto setNFeCOFINS(double v){
        return set0IsNull(F.NFe_COFINS,v);
    }
    // Reads through Str.onlyDigits; the setter reduces non-empty input the same way.
    public String getNFeCSTPisCofins(){
        return Str.onlyDigits(getString(F.NFe_CST_PIS_COFINS));
    }
    // Purchase and sale totals are read with asDouble.
    public double getCompra30(){
        return asDouble(F.COMPRA_30);
    }
    public double getCompra7(){
        return asDouble(F.COMPRA_7);
    }


    public double getVenda30(){
        return asDouble(F.VENDA_30);
    }
    public double getVenda7(){
        return asDouble(F.VENDA_7);
    }
    
    // Dates come from getDate on the stored columns; this class has no setter for either column.
    public Date getUltimaCompra() {
        return getDate(F.ULTIMA_COMPRA);
    }
    public Date getUltimaContagem() {
        return getDate(F.CONTAGEM_DATA);
    }
    public String getRequisicao(){
        return getString(F.REQUISICAO);
    }
    // Read with getBoolean and written with plain set.
    public boolean isSemRepique() {
        return getBoolean(F.SEM_REPIQUE);
    }
    public Produto setSemRepique(boolean b) {
        return set(F.SEM_REPIQUE,b);
    }

    // Schedule setters route empty input through setEmptyIsNull.
    public Produto setHorarioDesconto(String s) {
        return setEmptyIsNull(F.HORARIO_DESCONTO, s);
    }

    public Produto setHorarioCliente(String s) {
        return setEmptyIsNull(F.HORARIO_CLIENTE, s);
    }

    public Produto setHorarioGarcom(String s) {
        return setEmptyIsNull(F.HORARIO_GARCOM, s);
    }
    // Reads prd_estoque with asDouble; setEstoque writes it with plain set.
    public double getEstoque() {
        return asDouble(F.ESTOQUE);
    }
    public String getVoz(){
        return getString(F.VOZ);
    }
    // Stored with a length argument of 200; setTipo, setImg and setObs pass 1, 250 and 500 for
    // their own columns.
    public Produto setVoz(String s) {
        return setEmptyIsNull(F.VOZ, s,200);
    }
    // Uses getBoolean, while the two methods below pass false as an explicit default to
    // getBooleanWithDefault.
    public boolean isNaoImprimeEmProducao(){
        return getBoolean(F.NAO_IMPRIME_PRODUCAO);
    }
    public boolean isNaoImprimeFicha(){
        return getBooleanWithDefault(false, F.NAO_IMPRIME_FICHA);
    }
    public boolean isNaoDesmembra(){
        return getBooleanWithDefault(false, Produto.F.NAO_DESMEMBRA);
    }

    public boolean isAgrupaImpressao(){
        return getBoolean(F.AGRUPA_IMPRESSAO);
    }
    // Print-related flags are stored with plain set.
    public Produto setNaoImprimeEmProducao(boolean b){
        return set(F.NAO_IMPRIME_PRODUCAO,b);
    }
    
    public Produto setNaoImprimeFicha(boolean b){
        return set(F.NAO_IMPRIME_FICHA,b);
    }

    public Produto setNaoDesmembra(boolean b){
        return set(Produto.F.NAO_DESMEMBRA,b);
    }

    public Produto setAgrupaImpressao(boolean b){
        return set(F.AGRUPA_IMPRESSAO,b);
    }

    // The length argument of 1 matches the one-letter codes in TIPO.
    public Produto setTipo(String t) {
        return setEmptyIsNull(F.TIPO,t,1);
    }

    public String getTipo() {
        return getString(F.TIPO);
    }

    // getImg returns prd_img as stored.
    public String getImg() {
        return getString(F.IMG);
    }

    public Produto setImg(String img) {
        return setEmptyIsNull(F.IMG,img,250);
    }

    // Stores the flag with plain set; isContagemPerda reads it back.
    public Produto setContagemEhPerda(boolean contagemPerda) {
        return set(F.CONTAGEM_EH_PERDA,contagemPerda);
    }

    // getObs returns prd_observacoes as stored.
    public String getObs() {
        return getString(F.OBS);
    }

    public Produto setObs(String s){
        return setEmptyIsNull(F.OBS,s,500);
    }

    // 0 goes through set0IsNull; getMinutosAlerta reads the column with getInt.
    public Produto setMinutosAlerta(int i) {
        return set0IsNull(F.MINUTOS_ALERTA,i);
    }

    public int getMinutosAlerta(){
        return getInt(F.MINUTOS_ALERTA);
    }
    
}
