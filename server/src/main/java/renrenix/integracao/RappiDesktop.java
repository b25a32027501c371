/*
 * Turns the text lines of a Rappi order into a Venda with its items, customer, CPF and total, and
 * supplies the payment method and table label for such a sale. recognize throws unless the lines
 * hold the expected markers in order. processa walks the lines once, choosing a branch by each
 * line's pattern and jumping past the lines of a matched block. Items go into a list attached to
 * the Venda as a transient.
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

public class RappiDesktop implements Plataforma {
	@Override
	public String getDesc() {
		return "Rappi";
	}

	final private static String REGEX_CLIENT = "cliente:\\s+(\\S+.*\\S*)";
	final private static String REGEX_ID = "id do pedido\\s+(\\d+)";
	final private static String REGEX_QTD = "\\d+x";
	final private static String REGEX_SUBTOTAL = "subtotal";
	final private static String REGEX_TOTAL = "total do pedido";
	final private static String REGEX_VALOR = "brl \\d+\\S";
	final private static String REGEX_RAPPI = "rappi";
	final private static String REGEX_CPF = ".*cpf.*(\\d*\\S*).*";
	final private static String REGEX_RAPPITENDERO = ".*rappitendero.*";

	@Override
	public boolean recognize(String lines[]) {
		// Lines are lowercased and must match a whole pattern, and only the current pattern is
		// tried, so these markers must appear in this order; other lines between them are ignored.
		String regex[] = { REGEX_ID, REGEX_RAPPI, REGEX_CLIENT, REGEX_QTD, REGEX_VALOR, REGEX_SUBTOTAL, REGEX_TOTAL, REGEX_RAPPITENDERO };
		int i = 0;
		for (String l : lines) {
			if (l.toLowerCase().matches(regex[i])) {
				i++;
			}
			if (i == regex.length) {
				break;
			}
		}
		if (i != regex.length) {
			// The message names the first marker not found.
			throw new ToInterfaceException("Não encontrado " + regex[i]);

		}
		return true;
	}

	@Override
	public Venda processa(int emp, String[] ll, int prdTaxa) {
		Venda v = new Venda(emp);
		VendaItem vi = null;
		int i = 0;
		int itm = 1;
		ArrayList<VendaItem> vii = new ArrayList<>();
		v.setTransient(VendaItem.class, vii);
		for (int idx = 0; idx < ll.length; idx++) {
			String l = ll[idx];
			if (!l.trim().isEmpty()) {
				if (l.toLowerCase().matches(REGEX_ID)) {
					// The external id is taken as 4 characters from the right of the trimmed line,
					// e.g. "ID do pedido 98765" gives "8765".
					String id = Str.right(l.trim(), 4);
					v.setIdExterno(id);
				} else if (l.toLowerCase().matches(REGEX_CLIENT)) {
					String nome = l.substring(l.lastIndexOf(':') + 1).trim();
					if (nome.isEmpty() == false) {
						v.setNome(nome);
					}
					// The line after the client line may be a phone label, with the number on the
					// line after it; a Cliente is made only if that number has digits and none is
					// attached yet.
					idx++;
					if (ll[idx].toLowerCase().contains("phone")) {
						idx++;
						String fone = ll[idx];
						if (Str.onlyDigits(fone).isEmpty() == false) {
							Cliente cliente = (Cliente) v.getTransient(Cliente.class);
							if (cliente == null) {
								cliente = new Cliente(emp).setNome(nome).setFone(fone);
								v.setTransient(cliente);
							}
						}
					}
				} else if (l.toLowerCase().matches(REGEX_QTD)) {
					// An item block runs from the quantity line: description next, two lines
					// skipped, then the line amount after the first space.
					int qtd = Str.strToInt(Str.onlyDigits(l));
					idx++;
					String desc = ll[idx];
					idx++;
					if (!ll[idx].isEmpty()) {
					}
					idx++;
					idx++;
					l = ll[idx];
					double x = Str.strToDouble(l.substring(l.indexOf(' ') + 1));
					if (qtd * x == 0) {
						LOGGER.warn("Valores 0 \ni=" + idx + "\nqtd=" + qtd + "\nDesc=" + desc + "\nvalor=" + l);
					} else {
						vi = new VendaItem(emp);
						if (desc.indexOf('#') != -1) {
							vi.setPrd(Str.strToInt(desc.substring(desc.lastIndexOf('#') + 1)));
							desc = desc.substring(0, desc.lastIndexOf('#')).trim();
						}
						// The amount is the line total, so 2 items at 25.80 give a unit price of
						// 12.90.
						vi.setDesc(desc).setItm(itm++).setQtd(qtd).setVrUnitario(Util.round2(x / qtd));
						vii.add(vi);
						vi = null;
						i = 0;
					}
				} else if (l.toLowerCase().matches(REGEX_TOTAL)) {
					// A non-zero total on the next line sets products and payments and ends
					// parsing at once; a zero total is logged and the scan goes on.
					idx++;
					String nextLine = ll[idx];
					double x = Str.strToDouble(nextLine.substring(nextLine.indexOf(' ') + 1));
					if (x != 0) {
						v.setVrProdutos(x);
						v.setVrPagamentos(x);
						return v;
					}
					LOGGER.warn("Total 0 \ni=" + idx + "\nvalor=" + nextLine);
				} else if (l.toLowerCase().matches(REGEX_CPF)) {
					Cliente cliente = (Cliente) v.getTransient(Cliente.class);
					if (cliente == null) {
						cliente = new Cliente(emp).setNome(v.getNome());
						v.setTransient(cliente);
					}
					// The CPF is the digits after "cpf", stored on both the Cliente and the sale.
					String cpf = Str.onlyDigits(l.substring(l.toLowerCase().indexOf("cpf") + "cpf".length()));
					cliente.setCPF(cpf);
					v.setCpf(cpf);
				} else if (i != 0) {
					String obs = vi.getObs();
					vi.setObs(obs + (obs.isEmpty() ? "" : " / ") + l);
				}

			}
		}
		return v;
	}

	@Override
	public int getFormaPagamento(int emp) throws SQLException {
		int fpg = 0;
		Config c = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_RAPPI);
		if (c != null) {
			fpg = c.getValorInt();
		}
		if (fpg == 0) {
			RecordList<FormaPagamento> list = new FormaPagamento().retrieveListParameters("select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%rappi%')", emp);
			if (list.size() == 1) {
				fpg = list.get(0).getFpg();
			} else {
				throw new ToInterfaceException("Forma de Pagamento não configurada: " + Config.V.DELIVERY_FPG_RAPPI.desc());
			}
		}
		return fpg;
	}

	@Override
	public String getMesaDesc(int emp, int trn, Venda vDoConteudo) throws SQLException {
		int numero = 1;
		// The sequence is characters 3 to 6 of the latest code, e.g. "rP 07 Maria 6789"
		// gives 7, so the next is 8.
		Venda v = new Venda().retrieveOne("select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'rP _% %' order by vd desc limit 1", emp, trn);
		if (v != null && !v.getDesc().isEmpty()) {
			String s = v.getDesc().substring(3, 6).trim();
			numero = Str.strToInt(s) + 1;
		}

		// Words are dropped from the end while the name is over 5 characters and has a space, e.g.
		// "Maria Clara Souza" becomes "Maria". The result is cut to 8 characters. An empty name
		// adds nothing.
		String nome = vDoConteudo.getNome().trim();
		if (!nome.isEmpty()) {
			while (nome.length() > 5 && nome.indexOf(' ') != -1) {
				nome = nome.substring(0, nome.lastIndexOf(' '));
			}
			nome = Str.left(nome, 8);
			nome = " " + nome;
		}

		String mesadesc = "rP " + Str.str0(numero, 2) + nome + " " + vDoConteudo.getIdExterno();
		return mesadesc;
	}

}
