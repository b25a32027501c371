/*
 * Parses the text of an iFood order, given as an array of lines, into a Venda with its Cliente and
 * items. recognize checks that six markers appear in a set order: code/time, address, CEP, payment
 * method, delivery fee and total. It throws an exception naming the first marker it could not
 * find. processa then walks the lines top to bottom with a Parser, reading the customer name and
 * phone, the order code, the address block, the items, the payment, the CPF, the fee and the
 * total. The customer, a non-online payment description and item sub-options are carried as
 * transient objects on the Venda and its items. getFormaPagamento and getMesaDesc query the
 * database to choose the payment method and to number the table description per emp and trn.
 */
package renrenix.integracao;

import renrenix.cmds.ConfigCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import telnovo.db2.RecordList;
import telnovo.util.Parser;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class IFoodTxt_Ate_Fev2019 implements Plataforma {

  /**
   * Group 1 is the label later used as the fee item's description and group 2 the amount; as in
   * REGEX_TOTAL and REGEX_VALOR, the amount must begin with a digit right after R$ and end in a
   * comma and two digits.
   */
  private static final String REGEX_TAXA = "(Taxa de Entrega).*R\\$(\\d\\S*\\,\\d\\d)";
  private static final String REGEX_TOTAL = "Total do Pedido.*R\\$(\\d\\S*\\,\\d\\d)";

  private static final String REGEX_QTD = "(\\d+)";
  private static final String REGEX_VALOR = "R\\$(\\d\\S*\\,\\d\\d)";
  private static final String REGEX_FORMA_PAGAMENTO = "forma de pagamento";

  private static final String REGEX_PAGO_ONLINE = "PAGO ONLINE - (.*)";

  private static final String REGEX_CEP = "cep";

  /**
   * The greedy \d+ leaves exactly two digits for the hour, so "# 123414:05" yields code "1234" and
   * time "14:05".
   */
  private static final String REGEX_CODIGO_HORARIO = "\\#\\s(\\d+)(\\d\\d\\:\\d\\d)";
  private static final String REGEX_TELEFONE = "(\\d+) - (\\d+)";
  private static final String REGEX_TELEFONE_ID = "(\\d+.*\\d) ID\\: (\\d+)";
  private static final String REGEX_ENDERECO = "endere.o";

  /**
   * Group 1, everything before "Cliente Novo !", is the customer name.
   */
  private static final String REGEX_CLIENTE_NOVO = "(\\S*.*)Cliente Novo \\!";
  // outros jeitos de identificar cliente antigo: novo tentou pedir no Aplicativo
  // Tentativa de agendamento
  private static final String REGEX_CLIENTE_ANTIGO = "(\\S*.*?)(\\d+)\\sPedidos";

  private static final String REGEX_CPF = "Incluir CPF na nota fiscal (\\d+)";

  @Override
  public boolean recognize(String[] ll) {
    // The order matters: each line is tested only against the next marker still missing, so a
    // marker found before an earlier one has been found is not counted.
    String[] regex = { REGEX_CODIGO_HORARIO, REGEX_ENDERECO, REGEX_CEP, REGEX_FORMA_PAGAMENTO, REGEX_TAXA, REGEX_TOTAL };
    // regex[0] = \\#\\s(\\d+)(\\d\\d\\:\\d\\d) "# 14283:30"

    int i = 0;
    for (String l : ll) {
      String r = regex[i];
      // matches() needs the whole line, so the lowercase markers such as "cep" or "forma de
      // pagamento" only match a line that holds exactly that word once lowercased.
      if (l.matches(r) || l.toLowerCase().matches(r)) {
        i++;
      }
      if (i == regex.length) {
        break;
      }
    }

    if (i != regex.length) {
      // regex[i] is the first marker not found; all later markers remain unchecked.
      throw new ToInterfaceException("Não encontrado " + regex[i]);
    }

    return true;
  }

  @Override
  public Venda processa(int emp, String[] ll, int prdTaxa) {
    Venda v = new Venda(emp);
    Cliente c = new Cliente();
    v.setTransient(c);

    Parser p = new Parser(ll);

    // Either the order-count line or the new-customer line carries the name in its first group.
    if (!p.findLine(REGEX_CLIENTE_ANTIGO, REGEX_CLIENTE_NOVO)) {
      throw new ToInterfaceException("Não encontrado o nome do cliente");
    }

    // telefone virá em várias formas

    String nome = p.getToken();
    c.setNome(nome);
    // The phone is expected on the line right after the name; if neither phone form matches, the
    // customer gets an empty phone.
    p.nl();

    String fone = "";
    if (p.currentLineMatches(REGEX_TELEFONE)) {
      // Area code and number are joined with no separator, e.g. "11 - 987654321" becomes
      // "11987654321".
      fone = p.getToken() + p.getToken();
    } else if (p.currentLineMatches(REGEX_TELEFONE_ID)) {
      fone = p.getToken();
    }
    c.setFone(fone);

    p.findLineOrException(REGEX_CODIGO_HORARIO, "Código e horário não encontrado");
    // CODIGO
    String codigo = p.getToken();
    // The hour is read only to consume the second group and is then discarded.
    p.getToken(); // hora

    // descrição sem horário: expedicao não precisa horário

    if (nome.length() > 8) {
      // pegar primeiro nome
      if (nome.indexOf(' ') > 3) {
        // A name longer than 8 characters is cut at its first space only when that space lies past
        // index 3, then limited to 8: "Ana Beatriz" has its space at index 3, keeps both words and
        // becomes "Ana Beat".
        nome = nome.substring(0, nome.indexOf(' '));
      }
      nome = Str.left(nome, 8);
    }

    v.setIdExterno(codigo);
    // The short name and code built above form a description such as "iF $$ Joana #1234".
    v.setDesc("iF $$ " + nome + " #" + codigo);

    p.findLineOrException(REGEX_ENDERECO, "Endereço não encontrado");
    // Endereço
    p.nl();
    // The address is the line after its header; optional "complemento" and "referência" blocks
    // follow, each a header line and then a value line, where "-" means empty.
    String endereco = p.currentLine();
    p.nl();
    if (p.currentLineMatches("complemento")) {
      // complemento
      p.nl();
      String complemento = p.currentLine();
      if (!complemento.equals("-")) {
        endereco += " " + complemento;
      }
      p.nl();
    }
    if (p.currentLineMatches("refer\u00eancia")) {
      p.nl();
      String referencia = p.currentLine();
      if (!referencia.equals("-")) {
        c.setPontoReferencia(referencia);
      }
      p.nl();
    }
    // The CEP value is the line after the CEP header; an empty line leaves the customer's CEP
    // unset.
    p.findLineOrException(REGEX_CEP, "CEP não encontrado");
    p.nl();
    c.setEndereco(endereco);
    String cep = p.currentLine();
    if (!cep.isEmpty()) {
      c.setCEP(cep);
    }

    // qtd e nome de itens
    String r0 = REGEX_QTD;
    // Items start at the first line made only of digits, which is the quantity.
    p.findLineOrException(r0, "Produtos não encontrados");

    List<VendaItem> itens = new ArrayList<>();
    v.setItens(itens);
    VendaItem vi = null;
    // Each item block is a quantity line, a description line, an R$ value line and an optional
    // observation line; the loop ends at the first line that is not a quantity or whose quantity
    // is 0.
    while (p.currentLineMatches(r0)) {
      int qtd = p.getInt(0);
      if (qtd == 0) {
        break;
      }
      p.nl();
      String desc = p.currentLine();
      // se tiver # separa o PRD
      int prd = 0;
      if (desc.indexOf('#') != -1) {
        // A description like "Coca 2L #57" gives product 57 and description "Coca 2L"; without
        // '#', prd stays 0.
        prd = Str.strToInt(desc.substring(desc.indexOf('#') + 1));
        desc = desc.substring(0, desc.indexOf('#')).trim();
      }
      p.nl();
      if (!p.currentLineMatches(REGEX_VALOR)) {
        throw new ToInterfaceException("Valor esperado mas encontrado: " + p.currentLine());
      }
      double valor = p.getDouble(0);
      VendaItem vi2 = new VendaItem();
      // The value line holds the line total, so quantity 3 at R$15,00 gives a unit price of 5.0.
      vi2.setDesc(desc).setPrd(prd).setQtd(qtd).setVrUnitario(valor / qtd);

      // The next line is taken as an observation only when it is neither another quantity nor the
      // payment header.
      if (p.nextLine().matches(r0)) {
        // próxima linha já é outro produto
      } else if (p.nextLine().toLowerCase().matches(REGEX_FORMA_PAGAMENTO)) {
        // provavelmente teve REGEX_PAGO_ONLINE

      } else {
        p.nl();
        vi2.setObs(p.currentLine());
      }
      // 1x Bauducco 1 Unidade
      // R$ 0,00 #1

      if (valor != 0) {
        // Priced lines become items and also the parent for any zero-priced lines that follow.
        itens.add(vi2);
        vi = vi2;
      } else {
        // valor 0 = complemento
        if (vi != null) {
          // A zero-priced line is a sub-option stored in the previous priced item's transient
          // list, which is created on first use; if no priced item came before it, it is dropped.
          ArrayList<VendaItem> subs = vi.getTransient(VendaItem.class);
          if (subs == null) {
            subs = new ArrayList<>();
            vi.setTransient(VendaItem.class, subs);
          }
          subs.add(vi2);
        }
      }
      // Moves past the value or observation line to the next candidate quantity line.
      p.nl();
    }

    p.findLineOrException(REGEX_FORMA_PAGAMENTO, "Forma de pagamento não encontrada");

    // Forma de pagamento
    p.nl();

    // Orders paid online leave no VendaPagamento; otherwise the line after the header becomes the
    // payment description.
    if (!p.currentLineMatches(REGEX_PAGO_ONLINE)) {
      // VALE - ALELO -> Vale Refeicao - ALELO
      String s = p.currentLine().trim();
      if (s.startsWith("VALE - ")) {
        // "VALE - ALELO" becomes "Vale Refeicao - ALELO".
        s = "Vale Refeicao - " + s.substring(s.indexOf("- ") + 2);
      }
      VendaPagamento vp = new VendaPagamento();
      vp.set("fpg_desc", s);
      v.setTransient(vp);
    }
    if (p.findLine(REGEX_CPF)) {
      c.setCPF(p.getToken(0).trim());
    }

    if (p.findLine(REGEX_TAXA)) {
      // The fee becomes an extra item only when positive, using the caller's prdTaxa product and
      // the matched label as its description.
      if (p.getDouble(1) > 0) {
        vi = new VendaItem().setQtd(1).setVrUnitario(p.getDouble(1)).setDesc(p.getToken(0).trim()).setPrd(prdTaxa);
        itens.add(vi);
      }
    }

    if (p.findLine(REGEX_TOTAL)) {
      if (p.getDouble(0) > 0) {
        // Only a positive total is stored as the amount paid; otherwise vrPagamentos is left
        // unset.
        v.setVrPagamentos(p.getDouble(0));
      }
    }

    return v;
  }

  private static int acha(String[] ll, int i, String... regex) {
    for (; i < ll.length; i++) {
      String l = ll[i];
      for (int j = 0; j < regex.length; j++) {
        if (l.matches(regex[j])) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public int getFormaPagamento(int emp) throws SQLException {
    int fpg = 0;

    // A configured DELIVERY_FPG_IFOOD value takes precedence; a missing config or a value of 0
    // falls through to the search below.
    Config c = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_IFOOD);
    if (c != null) {
      fpg = c.getValorInt();
    }
    if (fpg == 0) { // continua zero? tenta achar um só
      RecordList<FormaPagamento> list = new FormaPagamento().retrieveListParameters(
          "select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%ifood%')", emp);
      // Zero or several matching payment methods are both rejected, since the choice would be
      // unclear.
      if (list.size() != 1) {
        throw new ToInterfaceException("Forma de Pagamento não configurada: " + Config.V.DELIVERY_FPG_IFOOD.desc());
      }
      fpg = list.get(0).getFpg();
    }
    return fpg;
  }

  @Override
  public String getDesc() {
    return "iFood-2019-03";
  }

  @Override
  public String getMesaDesc(int emp, int trn, Venda vDoConteudo) throws SQLException {
    int numero = 1;

    Venda v = new Venda().retrieveOne(
        "select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'iF _% %' order by vd desc limit 1", emp,
        trn);
    if (v != null && !v.getDesc().isEmpty()) {
      // Characters 3 to 5 of the latest description hold the previous number, so "iF 07 Ana 1234"
      // gives "07" and the next number is 8.
      String s = v.getDesc().substring(3, 6).trim();
      numero = Str.strToInt(s) + 1;
    }
    String nome = vDoConteudo.getNome().trim();
    if (!nome.isEmpty()) {
      // Trailing words are dropped while the name is longer than 5 characters and still has a
      // space: "Ana Maria Souza" becomes "Ana Maria", then "Ana".
      while (nome.length() > 5 && nome.indexOf(' ') != -1) {
        nome = nome.substring(0, nome.lastIndexOf(' '));
      }
      nome = Str.left(nome, 8);
      nome = " " + nome;
    }
    // The result is "iF ", the number formatted by Str.str0 to width 2, the optional name and the
    // external id.
    return "iF " + Str.str0(numero, 2) + nome + " " + vDoConteudo.getIdExterno();
  }

}
