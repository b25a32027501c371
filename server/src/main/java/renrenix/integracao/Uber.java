/*
 * Turns the text lines of an UberEats order into a Venda with items, notes, CPF and total, and
 * supplies the payment method and table label for such a sale. recognize throws unless five
 * markers appear in order. processa walks the lines once, reading name and external id from around
 * a pickup or due line and items from quantity blocks. It stops at the first non-zero total.
 */
package renrenix.integracao;

import renrenix.cmds.ConfigCmd;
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

/**
 * Vendas UBER, obs: o idExterno é a linha seguinte ao nome do cliente no texto do pedido
 */
public class Uber implements Plataforma {
	@Override
	public String getDesc() {
		return "UberEats";
	}

	final private static String REGEX_QTD = "\\d+\\s*×";
	final private static String REGEX_VALOR = "r\\s*\\$\\s*\\d+[\\.\\,]\\d\\d";
	final private static String REGEX_SUBTOTAL = "subtotal";
	final private static String REGEX_TOTAL = "total";
	final private static String REGEX_READY = "ready for pickup.*";
	final private static String REGEX_PARA_AS = "(para|devido|due)\\s.*";
	final private static String REGEX_DASHBOARD = ".*(dashboard|painel).*";
	final private static String REGEX_CPF = ".*cpf: (\\d*\\S*).*";

	@Override
	public boolean recognize(String[] lines) {
		// Only the current pattern is tried against each lowercased line, so the markers must come
		// in this order; the exception names the first one missing.
		String regex[] = { REGEX_QTD, REGEX_VALOR, REGEX_SUBTOTAL, REGEX_TOTAL, REGEX_DASHBOARD };
		int i = 0;
		for (String l : lines) {
			String r = regex[i];
			if (l.toLowerCase().matches(r)) {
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
		VendaItem vi = null;
		int itm = 1;
		ArrayList<VendaItem> vii = new ArrayList<>();
		v.setTransient(VendaItem.class, vii);
		for (int i = 0; i < ll.length; i++) {
			String l = ll[i];
			if (!l.trim().isEmpty()) {
				// A pickup line is followed by the customer name and then the external id, read
				// only if both lines exist.
				if (l.toLowerCase().matches(REGEX_READY)) {
					if (i + 2 < ll.length) {
						String nome = ll[i + 1];
						v.setNome(nome);
						String idExterno = ll[i + 2];
						v.setIdExterno(idExterno);
					}
				} else if (l.toLowerCase().matches(REGEX_PARA_AS)) {
					// A "para/devido/due" line is preceded by the name and then the external id,
					// two lines and one line before it.
					if (i >= 2) {
						String nome = ll[i - 2];
						v.setNome(nome);
						String idExterno = ll[i - 1];
						v.setIdExterno(idExterno);
					}
				} else if (l.matches(REGEX_QTD)) {
					int qtd = Str.strToInt(Str.onlyDigits(l));
					i++;
					String desc = ll[i];
					i++;
					l = ll[i];
					double x = Str.strToDouble(l.substring(l.indexOf('$') + 1));
					if (qtd * x == 0) {
						LOGGER.warn("Valores 0 \ni=" + i + "\nqtd=" + qtd + "\nDesc=" + desc + "\nvalor=" + l);
					} else {
						vi = new VendaItem(emp);
						if (desc.indexOf('#') != -1) {
							vi.setPrd(Str.strToInt(desc.substring(desc.lastIndexOf('#') + 1)));
							desc = desc.substring(0, desc.lastIndexOf('#')).trim();
						}
						// The unit price is the line total over the quantity, e.g. 3 for 30.00
						// gives 10.00. vi stays set, so later unmatched lines become its notes.
						vi.setDesc(desc).setItm(itm++).setQtd(qtd).setVrUnitario(Util.round2(x / qtd));
						vii.add(vi);
					}
				} else if (l.toLowerCase().matches(REGEX_SUBTOTAL)) {
					i++;
					String nextLine = ll[i];
					// The total amount is read only when the line after "subtotal" is exactly
					// "total"; the line after that gives the amount.
					if (!nextLine.toLowerCase().matches(REGEX_TOTAL)) {
						LOGGER.warn("Total esperado\ni=" + i + "\n" + nextLine);
					} else {
						i++;
						nextLine = ll[i];
						double x = Str.strToDouble(nextLine.substring(nextLine.indexOf('$') + 1));
						if (x != 0) {
							v.setVrProdutos(x);
							v.setVrPagamentos(x);
							return v;
						}
						LOGGER.warn("Total 0 \ni=" + i + "\nvalor=" + nextLine);
					}
				} else if (l.toLowerCase().matches(REGEX_CPF)) {
					// Clearing vi stops later lines from being added as notes of the last item.
					vi = null;
					String cpf = Str.onlyDigits(l.substring(l.toLowerCase().indexOf("cpf:") + "cpf:".length()));
					v.setCpf(cpf);
				} else if (vi != null) {
					String obs = vi.getObs();
					// Notes are joined with " / ".
					vi.setObs(obs + (obs.isEmpty() ? "" : " / ") + l);
				}

			}
		}
		return v;
	}

	@Override
	public int getFormaPagamento(int emp) throws SQLException {
		int fpg = 0;
		Config c = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_UBER);
		if (c != null) {
			fpg = c.getValorInt();
		}
		if (fpg == 0) {
			RecordList<FormaPagamento> list = new FormaPagamento().retrieveListParameters("select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%uber%')", emp);
			if (list.size() == 1) {
				fpg = list.get(0).getFpg();
			} else {
				throw new ToInterfaceException("Forma de Pagamento não configurada: " + Config.V.DELIVERY_FPG_UBER.desc());
			}
		}
		return fpg;
	}

	@Override
	public String getMesaDesc(int emp, int trn, Venda vDoConteudo) throws SQLException {
		int numero = 1;
		Venda v = new Venda().retrieveOne("select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'uB _% %' order by vd desc limit 1", emp, trn);
		if (v != null && !v.getDesc().isEmpty()) {
			// The sequence is characters 3 to 6 of the latest "uB" code. The next one
			// is that number plus 1, or 1 if there is none.
			String s = v.getDesc().substring(3, 6).trim();
			numero = Str.strToInt(s) + 1;
		}

		String nome = vDoConteudo.getNome().trim();
		if (!nome.isEmpty()) {
			// The name is cut word by word from the end down to 5 characters or one word, limited
			// to 8 characters and prefixed with a space.
			while (nome.length() > 5 && nome.indexOf(' ') != -1) {
				nome = nome.substring(0, nome.lastIndexOf(' '));
			}
			nome = Str.left(nome, 8);
			nome = " " + nome;
		}

		String mesadesc = "uB " + Str.str0(numero, 2) + nome + " " + vDoConteudo.getIdExterno();
		return mesadesc;
	}
}
