/*
 * Parses a Rappi order, given as an array of lines, into a Venda. recognize requires seven markers
 * in order, tested on lowercased lines, and throws an exception naming the first one missing.
 * processa makes a single pass over the lines and reacts to the first pattern each one matches:
 * id, client, quantity, total or CPF. Some patterns read the lines that follow them by moving the
 * index forward. Items are stored as a transient list on the Venda, and the Cliente is created
 * lazily from the phone or CPF line. getFormaPagamento and getMesaDesc query the database for the
 * payment method and for the next table number.
 */
package renrenix.integracao;

import renrenix.cmds.ConfigCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;

import java.sql.SQLException;
import java.util.ArrayList;

import telnovo.db2.RecordList;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class Rappi implements Plataforma {

  private static final String REGEX_RAPPITENDERECO = ".*rappitendero.*";
  private static final String REGEX_CPF = ".*cpf.*(\\d*\\S*).*"; // cpf

  private static final String REGEX_QTD = "\\d+x";
  private static final String REGEX_VALOR = "brl \\d+\\S";
  private static final String REGEX_SUBTOTAL = "subtotal";
  private static final String REGEX_TOTAL = "total";
  private static final String REGEX_ID = "id\\s+(\\d+)";
  /**
   * Callers lowercase each line before matching, so this and the other patterns are written in
   * lower case.
   */
  private static final String REGEX_CLIENT = "client:\\s+(\\S+.*\\S*)\\s*"; // sempre em minúscula
  private static final String REGEX_RAPPI = "rappi";

  @Override
  public boolean recognize(String[] ll) {
    // Each line is tested only against the next missing marker; matches() needs the whole
    // lowercased line, so the bare words must stand alone on their lines.
    final String[] regex = { REGEX_ID, REGEX_RAPPI, REGEX_QTD, REGEX_VALOR, REGEX_SUBTOTAL, REGEX_TOTAL,
        REGEX_RAPPITENDERECO };
    int i = 0;
    for (String l : ll) {
      if (l.toLowerCase().matches(regex[i])) {
        i++;
      }
      if (i == regex.length) {
        break;
      }
    }
    if (i != regex.length) {
      throw new ToInterfaceException("Não encontrado " + regex[i]);
    }
    return true;
  }

  @Override
  public Venda processa(int emp, String[] ll, int prdTaxa) {
    Venda v = new Venda(emp);
    int i = 0;

    VendaItem vi = null;
    ArrayList<VendaItem> vii = new ArrayList<>();
    v.setTransient(VendaItem.class, vii);

    int itm = 1;

    for (int j = 0; j < ll.length; j++) {
      String l = ll[j];
      if (l.trim().isEmpty()) {
        continue;
      }
      if (l.toLowerCase().matches(REGEX_ID)) {
        // Only the last four characters of the id line are kept as the external id.
        String id = Str.right(l.trim(), 4);
        v.setIdExterno(id);
      } else if (l.toLowerCase().matches(REGEX_CLIENT)) {
        String nome = l.substring(l.lastIndexOf(':') + 1).trim();
        if (!nome.isEmpty()) {
          v.setNome(nome);
        }
        // The line after the client line may be a "phone" header, and the number follows on the
        // line after that; a Cliente is created from it only if it holds digits and none exists
        // yet.
        ++j;
        if (ll[j].toLowerCase().contains("phone")) {
          ++j;
          String fone = ll[j];
          if (!Str.onlyDigits(fone).isEmpty()) {
            Cliente c = v.getTransient(Cliente.class);
            if (c == null) {
              c = new Cliente(emp).setNome(nome).setFone(fone);
              v.setTransient(c);
            }
          }
        }
      } else if (l.toLowerCase().matches(REGEX_QTD)) {
        // A line like "3x" gives quantity 3; the next line is the description, then come two
        // skipped lines, and the price is on the fourth line after the quantity.
        final int qtd = Str.strToInt(Str.onlyDigits(l));
        ++j;
        final String desc = ll[j];

        ++j;
        if (!ll[j].isEmpty()) { // complemento
        }
        ++j;
        ++j;
        l = ll[j];
        // The price is the text after the first space of that line, e.g. the amount part of "BRL
        // 25.00".
        double x = Str.strToDouble(l.substring(l.indexOf(' ') + 1));
        // A zero quantity or price is only logged and creates no item.
        if (qtd * x == 0) {
          LOGGER.warn("Valores 0 \ni=" + j + "\nqtd=" + qtd + "\nDesc=" + desc + "\nvalor=" + l);
        } else {
          vi = new VendaItem(emp);
          if (desc.indexOf('#') != -1) {
            vi.setPrd(Str.strToInt(desc.substring(desc.lastIndexOf('#') + 1)));
            final String d = desc.substring(0, desc.lastIndexOf('#')).trim();
            vi.setDesc(d);
          } else {
            vi.setDesc(desc);
          }
          // Item numbers run from 1 in the order the items are added; the unit price is rounded to
          // two decimals, so 3x at 10.00 gives 3.33.
          vi.setItm(itm++).setQtd(qtd).setVrUnitario(Util.round2(x / qtd));
          vii.add(vi);
          vi = null;
          i = 0;
        }
      } else if (l.toLowerCase().matches(REGEX_TOTAL)) {
        ++j;
        l = ll[j];
        // The amount is on the line after the "total" line; a nonzero value sets both the product
        // and payment totals and ends the loop, while a zero total is logged and scanning goes on.
        final double x = Str.strToDouble(l.substring(l.indexOf(' ') + 1));
        if (x != 0) {
          v.setVrProdutos(x);
          v.setVrPagamentos(x);
          break;
        } else {
          LOGGER.warn("Total 0 \ni=" + j + "\nvalor=" + l);
        }
      } else if (l.toLowerCase().matches(REGEX_CPF)) {
        Cliente c = v.getTransient(Cliente.class);
        if (c == null) {
          c = new Cliente(emp).setNome(v.getNome());
          v.setTransient(c);
        }
        // The CPF is the digits found after the first "cpf" in the line; it is stored on both the
        // Cliente and the Venda.
        final String cpf = Str.onlyDigits(l.substring(l.toLowerCase().indexOf("cpf") + "cpf".length()));
        c.setCPF(cpf);
        v.setCpf(cpf);
      } else if (i == 0) {
        // vai capturar parte da descrição
      } else {
        // obs
        final String obs = vi.getObs();
        vi.setObs(obs + (obs.isEmpty() ? "" : " / ") + l);
      }
    }

    return v;
  }

  @Override
  public int getFormaPagamento(int emp) throws SQLException {
    int fpg = 0;

    // A configured DELIVERY_FPG_RAPPI value wins; if the config is missing or its value is 0,
    // exactly one payment method whose description contains "rappi" must exist.
    Config c = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_RAPPI);
    if (c != null) {
      fpg = c.getValorInt();
    }
    if (fpg == 0) { // continua zero? tenta achar um só
      RecordList<FormaPagamento> list = new FormaPagamento().retrieveListParameters(
          "select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%rappi%')", emp);
      if (list.size() != 1) {
        throw new ToInterfaceException("Forma de Pagamento não configurada: " + Config.V.DELIVERY_FPG_RAPPI.desc());
      }
      fpg = list.get(0).getFpg();
    }
    return fpg;
  }

  @Override
  public String getDesc() {
    return "Rappi";
  }

  @Override
  public String getMesaDesc(int emp, int trn, Venda vDoConteudo) throws SQLException {
    int numero = 1;

    Venda v = new Venda().retrieveOne(
        "select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'rP _% %' order by vd desc limit 1", emp,
        trn);
    if (v != null && !v.getDesc().isEmpty()) {
      // Characters 3 to 5 of the latest "rP" description hold the previous number, so "rP 04 Ana
      // 5678" leads to number 5.
      String s = v.getDesc().substring(3, 6).trim();
      numero = Str.strToInt(s) + 1;
    }
    String nome = vDoConteudo.getNome().trim();
    if (!nome.isEmpty()) {
      // Trailing words are dropped while the name is over 5 characters and has a space, and the
      // result is then limited to 8 characters.
      while (nome.length() > 5 && nome.indexOf(' ') != -1) {
        nome = nome.substring(0, nome.lastIndexOf(' '));
      }
      nome = Str.left(nome, 8);
      nome = " " + nome;
    }
    return "rP " + Str.str0(numero, 2) + nome + " " + vDoConteudo.getIdExterno();
  }
}
