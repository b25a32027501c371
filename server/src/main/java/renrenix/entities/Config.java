/*
 * Each row holds one named setting, keyed by the cfg column, with its value spread over string,
 * int, text and date columns. The getters decide which column to read: a string read falls back to
 * text and the reverse, and an int read prefers the string column. Constructors set identifying
 * fields and then call clearChanged, so a fresh instance carries no pending edits from its own
 * setup. The nested enum V lists every setting name with a description, a default and an optional
 * enum type. The static arrays pick subsets of V by area.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = "cfg")
public class Config extends Entity<Config> {

    /**
     * Accounting account settings, in a different order from their declaration in V. The array is
     * public and not final, so callers share and can replace it.
     */
    public static V[] V_CC = {V.CC_ATIVO, V.CC_CAIXA, V.CC_ATIVO_RECEBIVEIS, V.CC_ATIVO_ESTOQUE, V.CC_RECEITA,
            V.CC_VENDA_PRODUTO, V.CC_VENDA_REPIQUE, V.CC_VENDA_COUVERT, V.CC_VENDA_MANOBRISTA, V.CC_VENDA_EXTRAS,
            V.CC_PASSIVO, V.CC_PASSIVO_FORNECEDORES, V.CC_PASSIVO_PESSOAL, V.CC_CUSTO, V.CC_DESPESA_ESTOQUE,
            V.CC_DESPESA_TAXA_CARTAO, V.CC_DESPESA, V.CC_DESPESA_PESSOAL, V.CC_DESCONTO_TOTAL, V.CC_DESCONTO_PARCIAL,
            V.CC_DESCONTO_ARREDONDAMENTO, V.CC_X_AJUSTES_SALDO, V.CC_AJUSTE, V.CC_AJUSTE_ESTOQUE};
    /**
     * Not every EMAIL_ constant is here: EMAIL_RESUMO_COMPRAS and EMAIL_CERTIFICADO_EXPIRANDO are
     * absent, while SMS_ANDROID_ID is included.
     */
    public static V[] V_EMAIL = {V.EMAIL_RESUMO_TURNO, V.EMAIL_RESUMO_FINANCEIRO, V.SMS_ANDROID_ID};
    public static V[] V_MEIO_PAGAMENTO = {V.MEIO_PAGAMENTO_PAGSEGURO_USUARIO, V.MEIO_PAGAMENTO_PAGSEGURO_TOKEN,
            V.MEIO_PAGAMENTO_PAGSEGURO_ISPRODUCAO, V.MEIO_PAGAMENTO_CIELO_CHECKOUT,
            V.MEIO_PAGAMENTO_CIELO_CHECKOUT_MERCHANT_ID, V.MEIO_PAGAMENTO_CIELO_CLIENT_ID,
            V.MEIO_PAGAMENTO_CIELO_MERCHANT_ID, V.MEIO_PAGAMENTO_CIELO_ACCESS_TOKEN, V.MEIO_PAGAMENTO_CIELO_ISPRODUCAO,
            V.MEIO_PAGAMENTO_CIELO_LIO};
    /**
     * DELIVERY_IFOOD_TOKEN is not part of this group, though the other iFood credentials are.
     */
    public static V[] V_DELIVERY = {V.DELIVERY_PRODUTO_GENERICO, V.DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD,
            V.DELIVERY_IMPRIME_FICHA_PRODUCAO, V.DELIVERY_FPG_IFOOD, V.DELIVERY_FPG_UBER, V.DELIVERY_FPG_RAPPI,
            V.DELIVERY_IFOOD_MERCHANT_ID, V.DELIVERY_IFOOD_USERNAME, V.DELIVERY_IFOOD_PASSWORD};
    /**
     * LOCAL_IMPRESSORA_NFC_HOST is not listed here, although it sits among the LOCAL_ constants in
     * V.
     */
    public static V[] V_LOCAL = {V.LOCAL_TOKEN, V.LOCAL_BALANCA_CLIENTE_HOST, V.LOCAL_IMPRESSORA_NFC,
            V.LOCAL_IMPRESSORA_NFC_TIPO, V.LOCAL_IMPRESSORA_EXPEDICAO, V.LOCAL_IMPRESSORA_EXPEDICAO_TIPO};
    public static V[] V_NAVEGACAO = {V.NAVEGACAO_BOTAO_VENDA_INDIVIDUAL, V.NAVEGACAO_BOTAO_VENDA_BALCAO,
            V.NAVEGACAO_BOTAO_VENDA_DELIVERY, V.NAVEGACAO_BOTAO_VENDA_TXT, V.NAVEGACAO_BOTAO_VENDA_AUTO,
            V.NAVEGACAO_ENTER_TELA_VENDA, V.NAVEGACAO_VENDA_INDIVIDUAL_CHECK_IN_OUT,
            V.NAVEGACAO_VENDA_INDIVIDUAL_CLIENTE, V.NAVEGACAO_VENDA_INDIVIDUAL_1_PESSOA,
            V.NAVEGACAO_VENDA_INDIVIDUAL_REPETIR_NUMERO, V.NAVEGACAO_VENDE_POR_DELIVERY,
            V.NAVEGACAO_ABRE_MESA_AUTOMATICO_BALANCA, V.NAVEGACAO_ABRE_MESA_COM_TXT, V.NAVEGACAO_REPIQUE,
            V.NAVEGACAO_COUVERT, V.NAVEGACAO_MANOBRISTA, V.NAVEGACAO_PERMITE_TURNO_CAIXA_NEGATIVO,
            V.NAVEGACAO_NAO_CONFIRMA_SOMENTE_FECHA, V.NAVEGACAO_SEM_TECLADO_VIRTUAL_NA_VENDA,
            V.NAVEGACAO_TROCA_RAPIDA_DE_USUARIO, V.NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO,
            V.NAVEGACAO_ENCERRA_AO_IMPRIMIR_CONTA, V.NAVEGACAO_PRAZO_PADRAO_CONTAGEM, V.NAVEGACAO_PRAZO_GERENTE_TURNOS,
            V.NAVEGACAO_COUVERT_COBRANCA, V.NAVEGACAO_GORJETA_DESCRICAO, V.NAVEGACAO_PADRAO_MINHAS_MESAS,
            V.NAVEGACAO_MESA_NUMERICA_INCREMENTAL, V.NAVEGACAO_IMPRIME_VALORES_ZERO_NA_CONTA,
            V.NAVEGACAO_IMPRIME_BARCODE_CONTA, V.NAVEGACAO_IMPRIME_OBS_CONTA, V.NAVEGACAO_IMPRIME_ITENS_CONTA,
            V.NAVEGACAO_BALCAO_VENDAITEM_INDIVIDUALIZADOS, V.NAVEGACAO_INDIVIDUAL_VENDAITEM_INDIVIDUALIZADOS,
            V.NAVEGACAO_MESA_VENDAITEM_INDIVIDUALIZADOS, V.NAVEGACAO_FICHA_PARA_VENDA_NAO_PAGA,
            V.NAVEGACAO_FICHA_IMPRESSA_APOS_PAGAMENTO_COMPLETO, V.NAVEGACAO_FICHA_BOTAO_IMPRIME,
            V.NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO, V.NAVEGACAO_OFERECE_LEMBRAR_IMPRESSORA,
            V.NAVEGACAO_PERMITE_TRANSICAO_TURNO, V.NAVEGACAO_ENTER_TELA_VENDA_ABRE_SEQUENCIAL,
            V.NAVEGACAO_SOMENTE_BOTAO_CONFIRMAR_CESTA, V.NAVEGACAO_SOME_VENDA_SEM_CONSUMO,
            V.NAVEGACAO_HABILITA_COMANDO_DE_VOZ};
    /**
     * CONSUMIDOR_CHECKIN_LOCALIZACAO is left out of this group.
     */
    public static V[] V_CONSUMIDOR = {V.CONSUMIDOR_LOGO, V.CONSUMIDOR_SAUDACAO, V.CONSUMIDOR_CHECKIN};
    public static V[] V_FISCAL = {V.FISCAL_CE_SIGN_AC, V.FISCAL_CE_CNPJ_AC, V.FISCAL_MFe_CODIGO_ATIVACAO,
            V.FISCAL_CE_VFPe_CHAVE_ACESSO, V.FISCAL_NFCe_CONTINGENCIA, V.FISCAL_MFe_HOMOLOGACAO_CODIGO_ATIVACAO,
            V.FISCAL_MFe_HOMOLOGACAO_CNPJ, V.FISCAL_MFe_HOMOLOGACAO_IE, V.FISCAL_MFe_HOMOLOGACAO_SIGN_AC,
            V.FISCAL_MFe_HOMOLOGACAO_CNPJ_AC, V.FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_ACESSO,
            V.FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_REQUISICAO, V.FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ,
            V.FISCAL_CE_TROUBLE_INTEGRADOR};
    public static V[] V_RENRENIX = {V.RENRENIX_DATA_CORTE, V.RENRENIX_MSG_INADIMPLENCIA};
    public static V[] V_MSG = {V.MSG_COMPRA};

    public Config() {
    }

    /**
     * Builds an instance identified only by its primary key.
     */
    public Config(int cfg) {
        setCfg(cfg);
        clearChanged();
    }

    /**
     * Identifies a setting by company and name rather than by cfg key. The name is stored as the
     * constant's name() string.
     */
    public Config(int emp, V variavel) {
        setEmp(emp).setVariavel(variavel);
        clearChanged();
    }

    public int getEmp() {
        // Reads the column by the literal "emp", not through F, because F has no constant for it.
        return getInt("emp");
    }

    public String getVariavel() {
        return getString(F.VARIAVEL);
    }

    /**
     * A non-null INT column takes priority, then a non-null TEXT column, and otherwise the string
     * value. Because getValorInt itself prefers the STRING column, a row with STRING "7" and INT 3
     * returns 7 here.
     */
    public Object getValor() {
        if (!isNull(F.INT)) {
            return getValorInt();
        }
        if (!isNull(F.TEXT)) {
            return getValorText();
        }
        return getValorString();
    }

    public int getValorInt() {
        // The STRING column is tried first, and the INT column is used only when that read gives
        // 0. So a legitimate 0 stored in STRING still falls through to INT.
        int result = getInt(F.STRING);
        if (result == 0) {
            result = getInt(F.INT);
        }
        return result;
    }

    public String getValorString() {
        // Falls back to TEXT only when STRING is empty and TEXT is not. For example, STRING ""
        // with TEXT "abc" gives "abc", while STRING "x" with TEXT "abc" gives "x".
        if (getString(F.STRING).isEmpty() && !getString(F.TEXT).isEmpty()) {
            return getString(F.TEXT);
        } else
            return getString(F.STRING);
    }

    public String getValorText() {
        // This mirrors getValorString with the columns swapped, so TEXT "" with STRING "abc"
        // returns "abc".
        if (getString(F.TEXT).isEmpty() && !getString(F.STRING).isEmpty()) {
            return getString(F.STRING);
        } else
            return getString(F.TEXT);
    }

    public Date getValorDate() {
        return getDate(F.DATE);
    }

    public Config setCfg(int cfg) {
        set(F.CFG, cfg);
        return this;
    }

    public Config setEmp(int emp) {
        // Goes through set0IsNull, unlike setCfg, which uses set directly.
        set0IsNull("emp", emp);
        return this;
    }

    public Config setUsr(int usr) {
        set0IsNull("usr", usr);
        return this;
    }

    public Config setVariavel(V variavel) {
        // A null name is routed to setNull and returns its result, which skips the name() call
        // that would otherwise fail on null.
        if (variavel == null) {
            return setNull(F.VARIAVEL);
        }
        set(F.VARIAVEL, variavel.name());
        return this;
    }

    public Config setValorString(String value) {
        // Passes 100 as a limit to setEmptyIsNull. setValorText and setTextValue write TEXT
        // directly with no such argument.
        setEmptyIsNull(F.STRING, value, 100);
        return this;
    }

    public Config setValorText(String value) {
        set(F.TEXT, value);
        return this;
    }

    public Config setValorInt(Integer value) {
        set(F.INT, value);
        return this;
    }

    /**
     * Does the same as setValorText; both write the TEXT column.
     */
    public Config setTextValue(String value) {
        set(F.TEXT, value);
        return this;
    }

    public Config setValorDate(Date value) {
        set(F.DATE, value);
        return this;
    }

    //Retorna esperando uma enum
    public Object getEnum() {
        // Turns the stored name back into a constant, the reverse of setVariavel. A name with no
        // matching constant makes valueOf throw.
        V tipo = V.valueOf(getVariavel());
        // Only the NFCe_ constants are built with an enum class, so for any other setting this
        // throws.
        if (tipo.enumClass == null) {
            throw new RuntimeException("Tipo " + tipo + " não possui classe");
        }
        if (!tipo.enumClass.isEnum()) {
            throw new RuntimeException("Tipo " + tipo + " não é enum");
        }
        // Matches by each constant's toString against the string value. For ADICIONAIS that is the
        // constant name, so a stored "ITEM_ISS" returns ADICIONAIS.ITEM_ISS. Returns null when
        // nothing matches, for example an empty value.
        String s = getValorString();
        Object[] list = tipo.enumClass.getEnumConstants();
        for (Object o : list) {
            if (o.toString().equals(s)) {
                return o;
            }
        }
        return null;
    }

    public boolean getValorBoolean() {
        // The pipe delimiters make only whole tokens match. "sim" becomes "|SIM|" and returns
        // true, "SI" becomes "|SI|" and returns false, and an empty value becomes "||", which is
        // absent, so false. The "S" and "N" defaults in V therefore read as true and false.
        String opcoes = "|S|SIM|T|TRUE|Y|YES|";
        String s = getValorString();
        return opcoes.contains("|" + s.toUpperCase() + "|");
    }

    /**
     * Column names used by the accessors above.
     */
    public static class F {
        public static final String CFG = "cfg";
        public static final String STRING = "cfg_string";
        public static final String INT = "cfg_int";
        public static final String TEXT = "cfg_text";
        public static final String DATE = "cfg_date";
        public static final String VARIAVEL = "cfg_variavel";
        public static final String DESC = "_desc";
    }

    /**
     * Enum type attached to the NFCe_REPIQUE, NFCe_COUVERT, NFCe_MANOBRISTA and NFCe_ENTREGA
     * settings. getEnum resolves their stored strings into these constants.
     */
    public static enum ADICIONAIS {
        POR_FORA,
        ITEM,
        ITEM_ISS,
        ITEM_ISENTO
    }

    /**
     * Kind of value recorded on some V constants. The getters in this class do not consult it.
     */
    public static enum TIPO {
        TEXT,
        STRING,
        INT,
        DOUBLE,
        BOOLEAN,
        DATE
    }

    /**
     * Each constant is a setting name, stored by name(). In the descriptions, the capital letter
     * inside parentheses marks the default held in def. For example, "(S/n)" pairs with "S" and
     * "(H/a/g)" pairs with "H".
     */
    public static enum V {
        // Consumidor
        CONSUMIDOR_LOGO("URL do Logo do estabelecimento"),
        /**
         * Constants built with only a description get an empty default.
         */
        CONSUMIDOR_SAUDACAO("Saudação"),
        CONSUMIDOR_CHECKIN("Checkin (C/m = codigo de mesa / mural)"),
        /**
         * Uses the same description text as CONSUMIDOR_CHECKIN.
         */
        CONSUMIDOR_CHECKIN_LOCALIZACAO("Checkin (C/m = codigo de mesa / mural)"),

        // Navegação
        NAVEGACAO_VENDE_POR_DELIVERY("Vende por Delivery (s/N)", "N"),
        /**
         * These yes/no flags default to "N", which getValorBoolean reads as false.
         */
        NAVEGACAO_ABRE_MESA_AUTOMATICO_BALANCA("Funcionalidade de mesa automática na Balança (s/N)", "N"),
        NAVEGACAO_ABRE_MESA_COM_TXT("Funcionalidade de mesa aberta com importação de texto (s/N)", "N"),
        NAVEGACAO_BOTAO_VENDA_INDIVIDUAL("Botão de Abre Venda Individual (S/n)", "S"),
        NAVEGACAO_BOTAO_VENDA_BALCAO("Botão de Abre Venda Balcão (S/n)", "S"),
        NAVEGACAO_BOTAO_VENDA_DELIVERY("Botão de Abre Venda Delivery (s/N)", "N"),
        NAVEGACAO_BOTAO_VENDA_TXT("Botão de Abre Venda com Importação de Texto - Txt (s/N)", "N"),
        NAVEGACAO_BOTAO_VENDA_AUTO("Botão de Abre Venda automática na Balança (s/N)", "N"),
        NAVEGACAO_VENDA_INDIVIDUAL_CLIENTE("Venda individual com cliente identificado (s/N)", "N"),
        NAVEGACAO_VENDA_INDIVIDUAL_CHECK_IN_OUT("Venda individual com check-in e check-out (s/N)", "N"),
        NAVEGACAO_VENDA_INDIVIDUAL_1_PESSOA("Venda individual com somente 1 pessoa (s/N)", "N"),
        NAVEGACAO_VENDA_INDIVIDUAL_REPETIR_NUMERO("Permite reutilização de número após venda fechada (S/n)", "S"),
        /**
         * The multi-letter choice here is not a boolean. A value such as "I" makes getValorBoolean
         * return false even though it is a valid option.
         */
        NAVEGACAO_ENTER_TELA_VENDA("ENTER na tela de vendas, abre Sequencial/individual/delivery/balcão/nada (S/i/d/b/n)", "S"),
        NAVEGACAO_ENTER_TELA_VENDA_ABRE_SEQUENCIAL("ENTER na tela de vendas, abre sequencial (S/n)", "S"),
        NAVEGACAO_NAO_CONFIRMA_SOMENTE_FECHA("Elimina confirmação para somente fecha (s/N)", "N"),
        NAVEGACAO_SEM_TECLADO_VIRTUAL_NA_VENDA("Elimina teclado virtual na venda (s/N)", "N"),
        NAVEGACAO_TROCA_RAPIDA_DE_USUARIO("Habilita troca rápida de usuario com ESC (s/N)", "N"),
        NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO("Solicita garçom no lançamento de produtos (s/N)", "N"),
        NAVEGACAO_ENCERRA_AO_IMPRIMIR_CONTA("Encerra mesa para pedidos ao imprimir conta (s/N)", "N"),
        NAVEGACAO_REPIQUE("Casa cobra repique (S/n)", "S"),
        NAVEGACAO_COUVERT("Casa cobra couvert (s/N)", "N"),
        NAVEGACAO_MANOBRISTA("Casa cobra manobrista (s/N)", "N"),
        NAVEGACAO_PERMITE_TURNO_CAIXA_NEGATIVO("Permite fechamento de turno com caixa negativo (s/N)", "N"),
        /**
         * The default is a numeric string that matches the 5 in the description.
         */
        NAVEGACAO_PRAZO_PADRAO_CONTAGEM("Prazo para alimentação de contagem (padrão: 5 dias)", "5"),
        NAVEGACAO_PRAZO_GERENTE_TURNOS("Gerente pode visualizar turnos de até (padrão: 999 dias)", "999"),
        /**
         * The default "O" is the first letter of the first option listed, Opcional.
         */
        NAVEGACAO_COUVERT_COBRANCA("Cobrança do couvert (Opcional, Espontâneo, Cobrado, Ingresso)", "O"),
        /**
         * No default is given, so getDefault returns an empty string.
         */
        NAVEGACAO_GORJETA_DESCRICAO("Descricao da Gorjeta na Conta"),
        NAVEGACAO_PADRAO_MINHAS_MESAS("Somente minhas mesas por padrão (s/N)", "N"),
        NAVEGACAO_MESA_NUMERICA_INCREMENTAL("Mesa numérica incremental (s/N)", "N"),
        NAVEGACAO_IMPRIME_BARCODE_CONTA("Imprime código de barras na conta (S/n)", "S"),
        NAVEGACAO_IMPRIME_OBS_CONTA("Imprime observacoes na conta (s/N)", "N"),
        /**
         * The default "H" stands for ordering by time, the first option in the description.
         */
        NAVEGACAO_IMPRIME_ITENS_CONTA("Imprime conta com itens em ordem de Hora, Alfabética ou Agrupado (H/a/g)", "H"),
        NAVEGACAO_IMPRIME_VALORES_ZERO_NA_CONTA("Imprime itens com valor ZERO na conta (s/N)", "N"),
        NAVEGACAO_BALCAO_VENDAITEM_INDIVIDUALIZADOS("Venda de balcão e individual é com itens desmembrados (s/N)", "N"),
        NAVEGACAO_INDIVIDUAL_VENDAITEM_INDIVIDUALIZADOS("Venda individual é com itens desmembrados (s/N)", "N"),
        NAVEGACAO_MESA_VENDAITEM_INDIVIDUALIZADOS("Venda de mesa é com itens desmembrados (s/N)", "N"),
        NAVEGACAO_FICHA_PARA_VENDA_NAO_PAGA("Emite fichas em venda sem pagamento (s/N)", "N"),
        NAVEGACAO_FICHA_IMPRESSA_APOS_PAGAMENTO_COMPLETO("Imprime ficha automaticamente após pagamento completo (s/N)", "N"),
        NAVEGACAO_FICHA_BOTAO_IMPRIME("Exibe botão imprime ficha (s/N)", "N"),
        NAVEGACAO_PRODUCAO_APOS_PAGAMENTO_COMPLETO("Produção acionada após pagamento completo (s/N)", "N"),
        NAVEGACAO_OFERECE_LEMBRAR_IMPRESSORA("Exibe checkbox de lembrar impressora (S/n)", "S"),
        NAVEGACAO_PERMITE_TRANSICAO_TURNO("Permite transicionamento de turno (s/N)", "N"),
        NAVEGACAO_SOMENTE_BOTAO_CONFIRMAR_CESTA("Apresentar somente botao incluir e confirmar cesta (S/n)", "S"),
        NAVEGACAO_HABILITA_COMANDO_DE_VOZ("Habilita comando de voz (s/N)", "N"),
        NAVEGACAO_SOME_VENDA_SEM_CONSUMO("Desaparecer venda fechada sem consumo (S/n)", "S"),

        // Financeiro (Configuração Contábil/Planos de contas)
        CC_ATIVO("Conta Raiz de Ativo (ex:A)"),
        /**
         * The descriptions give example account codes, with dotted segments below a root letter,
         * such as A.CX under A.
         */
        CC_CAIXA("Conta Caixa (ex:A.CX)"),
        CC_ATIVO_RECEBIVEIS("Conta Raiz de Ativo de Recebiveis (ex:A.R)"),
        CC_ATIVO_ESTOQUE("Conta Raiz de Ativo de Estoque (ex:E)"),
        CC_RECEITA("Conta Raiz de Receita (ex:R)"),
        CC_VENDA_PRODUTO("Conta Raiz de Receita de Produtos (ex:R.P)"),
        CC_VENDA_REPIQUE("Conta de Receita de Repique (ex:R.R)"),
        CC_VENDA_COUVERT("Conta de Receita de Couvert (ex:R.C)"),
        CC_VENDA_MANOBRISTA("Conta de Receita de Manobrista (ex:R.M)"),
        CC_VENDA_EXTRAS("Conta de Receita de Extras (ex:R.E)"),
        CC_DESCONTO_TOTAL("Conta para Descontos Total em Venda (X.Desc.Mont.Total)"),
        CC_DESCONTO_PARCIAL("Conta para Descontos Parciais em Venda (X.Desc.Mont.Parcial)"),
        CC_DESCONTO_ARREDONDAMENTO("Conta para Descontos para Arredondamento (X.Desc.Tipo.Arred)"),
        CC_X_AJUSTES_SALDO("Conta para ajustes de saldos (X.Ajustes)"),

        CC_PASSIVO("Conta Raiz de Passivo (P)"),
        CC_PASSIVO_FORNECEDORES("Conta Raiz de Passivo com Fornecedores (P.F)"),
        CC_PASSIVO_PESSOAL("Conta Raiz de Passivo com Pessoal (P.P)"),
        CC_DESPESA("Conta Raiz de Despesa (ex:D)"),
        CC_DESPESA_PESSOAL("Conta Raiz de Despesa com Pessoal (D.P)"),
        CC_AJUSTE("Conta Raiz de Ajustes (J)"),
        CC_AJUSTE_ESTOQUE("Conta Raiz de Ajustes de Estoque (J.E)"),

        /**
         * This is the only CC_ constant with a default, "C", which matches its example root.
         */
        CC_CUSTO("Conta Raiz de Custo (ex:C)", "C"),
        CC_DESPESA_ESTOQUE("Conta Raiz de Custo de Estoque (C.E)"),
        CC_DESPESA_TAXA_CARTAO("Conta para lançamento de taxas de cartão (C.Fin)"),

        // Emails de usuário
        EMAIL_RESUMO_TURNO("Emails para envio do resumo de turno"),
        EMAIL_RESUMO_FINANCEIRO("Emails para envio do resumo financeiro"),
        EMAIL_RESUMO_COMPRAS("Emails para envio do resumo de compras"),
        EMAIL_CERTIFICADO_EXPIRANDO("Emails para envio de aviso de certificado expirando"),

        // Mensagens de usuário
        MSG_COMPRA("Mensagem enviada no final do pedido de Compra"),

        // Meios de Pagamento
        MEIO_PAGAMENTO_PAGSEGURO_USUARIO("PagSeguro - email"),
        MEIO_PAGAMENTO_PAGSEGURO_TOKEN("PagSeguro - token"),
        /**
         * Built with an explicit TIPO and no default, so getDefault returns an empty string.
         */
        MEIO_PAGAMENTO_PAGSEGURO_ISPRODUCAO(TIPO.BOOLEAN, "PagSeguro - é produção?"),

        MEIO_PAGAMENTO_CIELO_CHECKOUT("Cielo Checkout habilitado (s/N)", "N"),
        MEIO_PAGAMENTO_CIELO_CHECKOUT_MERCHANT_ID("Cielo Checkout - MerchantID"),
        MEIO_PAGAMENTO_CIELO_CLIENT_ID("Cielo - ClientID"),
        MEIO_PAGAMENTO_CIELO_ACCESS_TOKEN("Cielo - Access Token"),
        MEIO_PAGAMENTO_CIELO_MERCHANT_ID("Cielo - MerchantID"),
        MEIO_PAGAMENTO_CIELO_ISPRODUCAO(TIPO.BOOLEAN, "Cielo - é produção?"),
        MEIO_PAGAMENTO_CIELO_LIO("Cielo - config LIO"),

        // Delivery
        DELIVERY_PRODUTO_GENERICO(TIPO.INT, "Código# do produto genérico para delivery"),
        DELIVERY_PRODUTO_TAXA_ENTREGA_IFOOD(TIPO.INT, "Código# do produto taxa de entrega iFood"),
        DELIVERY_IMPRIME_FICHA_PRODUCAO("Imprime comanda em produção (S/n)", "S"),
        DELIVERY_FPG_IFOOD(TIPO.INT, "Código# da forma de pagamento iFood"),
        DELIVERY_FPG_UBER(TIPO.INT, "Código# da forma de pagamento UberEats"),
        DELIVERY_FPG_RAPPI(TIPO.INT, "Código# da forma de pagamento Rappi"),
        DELIVERY_IFOOD_MERCHANT_ID(TIPO.STRING, "iFood - Merchant Id"),
        DELIVERY_IFOOD_USERNAME(TIPO.STRING, "iFood - Usuário"),
        DELIVERY_IFOOD_PASSWORD(TIPO.STRING, "iFood - Senha"),
        DELIVERY_IFOOD_TOKEN(TIPO.STRING, "Access token"),


        // Configurações Locais
        LOCAL_TOKEN(TIPO.STRING, "Token de acesso para webhooks"),
        LOCAL_BALANCA_CLIENTE_HOST(TIPO.STRING, "Serviço local para Balança - Cliente"),
        LOCAL_IMPRESSORA_NFC_HOST(TIPO.STRING, "Serviço local para Impressão de NFC-e"),
        LOCAL_IMPRESSORA_NFC(TIPO.STRING, "Numero # da impressora para NFC-e"),
        LOCAL_IMPRESSORA_NFC_TIPO(TIPO.STRING, "Tipo de Impressora NFC-e (D,E,F,W)"),
        LOCAL_IMPRESSORA_EXPEDICAO(TIPO.STRING, "Numero # da impressora para expedição (replica)"),
        LOCAL_IMPRESSORA_EXPEDICAO_TIPO(TIPO.STRING, "Tipo de impressora expedicao (D,E,F,W)"),


        /**
         * Has neither a description nor a default, so desc() returns the constant name
         * "GOOGLE_TOKEN".
         */
        GOOGLE_TOKEN(TIPO.STRING),
        DROPBOX_TOKEN(TIPO.STRING),

        /**
         * Only these four constants carry an enum class, which lets getEnum succeed for them.
         */
        NFCe_REPIQUE(ADICIONAIS.class),
        NFCe_COUVERT(ADICIONAIS.class),
        NFCe_MANOBRISTA(ADICIONAIS.class),
        NFCe_ENTREGA(ADICIONAIS.class),

        // Configurações Gerais
        APP_URL,
        GOOGLE_REDIRECT_URL,
        XML_IN_EMAIL_SERVER,
        XML_IN_EMAIL,
        XML_IN_EMAIL_PASS,
        XML_IN_EMAIL_PORT,

        // Configurações Fiscais
        FISCAL_NFCe_CONTINGENCIA("Emissão de NFC-e (contingência) (s/N)", "N"),
        FISCAL_MFe_CODIGO_ATIVACAO("Código de ativação do MFe"),
        FISCAL_CE_VFPe_CHAVE_ACESSO("Chave de acesso do validador"),
        FISCAL_MFe_HOMOLOGACAO_CODIGO_ATIVACAO("MFe Homologação: Código de ativação"),
        FISCAL_MFe_HOMOLOGACAO_CNPJ("MFe Homologação: CNPJ Contribuinte"),
        FISCAL_MFe_HOMOLOGACAO_IE("MFe Homologação: Inscrição Estadual"),
        FISCAL_MFe_HOMOLOGACAO_SIGN_AC("MFe Homologação: Sign AC"),
        FISCAL_MFe_HOMOLOGACAO_CNPJ_AC("MFe Homologação: CNPJ AC"),
        FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_ACESSO("VFPe Homologação: Chave de acesso do validador"),
        FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_REQUISICAO("VFPe Homologação: Chave de requisicao do validador"),
        FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ("VFPe Homologação VFP: CNPJ Contribuinte"),

        FISCAL_CE_CNPJ_AC("CNPJ da AC"),
        FISCAL_CE_SIGN_AC("Código de Vinculação da AC com o Contribuinte"),
        /**
         * Has no description, unlike the FISCAL_ constants around it.
         */
        FISCAL_CE_STATUS_INTEGRADOR,
        FISCAL_CE_TROUBLE_INTEGRADOR("Integrador com problema"),

        SMS_ANDROID_ID("AndroidID para envio de SMS"),

        RENRENIX_DATA_CORTE,
        RENRENIX_MSG_INADIMPLENCIA,

        /**
         * The semicolon ends the constant list after the trailing comma, so the fields and
         * constructors below it belong to the enum body.
         */
        ;

        /**
         * Starts as an empty string, so getDefault never returns null. Only the constructors that
         * take a def argument replace it.
         */
        private String def = "";
        private Class enumClass;
        private TIPO tipo;
        private String desc;

        /**
         * Used by constants declared without arguments, such as APP_URL and RENRENIX_DATA_CORTE.
         */
        V() {
            this.enumClass = enumClass;
        }

        V(TIPO tipo) {
            this.tipo = tipo;
        }

        V(TIPO tipo, String desc) {
            this.desc = desc;
            this.tipo = tipo;
        }
        V(TIPO tipo, String desc, String def) {
            this.desc = desc;
            this.tipo = tipo;
            this.def = def;
        }

        /**
         * getEnum requires the class passed here to be an enum, or it throws.
         */
        V(Class enumClass) {
            this.enumClass = enumClass;
        }

        V(String desc) {
            this.desc = desc;
        }

        V(String desc, String def) {
            this.desc = desc;
            this.def = def;
        }

        public String desc() {
            // Falls back to the constant name, which keeps a label available for every constant
            // that lacks a description.
            if (desc==null) {
                return this.toString();
            }
            return desc;
        }

        public String getDefault() {
            // Returns the empty string for settings declared without a default.
            return def;
        }
    }

}
