/*
 * Reads a pasted iFood order text, one line per array entry, into a Venda with its Cliente, items
 * and payment. recognize requires the code, time, locator and address header lines in that
 * sequence. processa walks the same lines once through a Parser cursor: header, address,
 * consecutive item blocks, fee, subtotal, discount, payment and CPF. The remaining methods resolve
 * the iFood payment form and number table labels from stored sales.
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

public class IFoodTxt_Ate_Ago2019 implements Plataforma {

	/**
	 * Matched against whole lines, so only a digits-only line counts as an item quantity.
	 */
	private static final String REGEX_QTD = "^(\\d+)";
	private static final String REGEX_VALOR = "R\\$(\\d\\S*\\,\\d\\d)";
	private static final String REGEX_COBRAR_CLIENTE1 = "Cobrar do cliente - (\\S*)\\s.*";
	private static final String REGEX_COBRAR_CLIENTE2 = "Cobrar do cliente - (\\S*)$";
	private static final String REGEX_DESCONTO_IFOOD = "Desconto do iFood.*";
	private static final String REGEX_LOCALIZADOR = "Localizador do pedido (\\d+) .*";
	private static final String REGEX_PAGO_APLICATIVO = "Pago.*atrav\u00e9s do aplicativo.*";
	private static final String REGEX_CPF = "Incluir CPF na nota fiscal (\\d+)";
	private static final String REGEX_TAXA = "Taxa de Entrega";
	private static final String REGEX_CODIGO = "Pedido \\#(\\d+) .*";
	private static final String REGEX_HORARIO = "Feito .s (\\d\\d\\:\\d\\d) .*";
	/**
	 * The dot accepts any one character, so this matches a whole line reading "endere", one
	 * character, then "o". recognize also tries the line lowercased.
	 */
	private static final String REGEX_ENDERECO = "endere.o";
	private static final String REGEX_SUBTOTAL = "Subtotal";	

	@Override
	public boolean recognize(String linhas[]) {
		String regex[] = { REGEX_CODIGO, REGEX_HORARIO, REGEX_LOCALIZADOR, REGEX_ENDERECO };
		int qtd = 0;
		for (String linha : linhas) {
			String reg = regex[qtd];
			// One pass over the lines, advancing to the next expected pattern only on a match. The
			// header lines must therefore appear in the listed order.
			if (linha.matches(reg) || linha.toLowerCase().matches(reg)) {
				qtd++;
			}
			if (qtd == regex.length) {
				break;
			}
		}
		// A missing pattern throws rather than returning false, and the message names the first
		// pattern not found.
		if (qtd != regex.length) {
			throw new ToInterfaceException("Não encontrado " + regex[qtd]);
		}
		return true;
	}

	@Override
	public Venda processa(int emp, String linhas[], int fpgTaxa) {
		Venda v = new Venda(emp);
		Cliente c = new Cliente();
		v.setTransient(c);
		Parser r = new Parser(linhas);

		while (r.currentLine().isEmpty()) {
			r.nl();
		}
		String nome = r.currentLine();
		c.setNome(nome);

		r.findLineOrException(REGEX_CODIGO, "Código # não encontrado");
		String codigo = r.getToken();

		r.findLineOrException(REGEX_HORARIO, "Horário não encontrado");
		r.getToken();

		r.findLineOrException(REGEX_LOCALIZADOR, "Localizador não encontrado");
		String localizador = "Loc:" + r.getToken();
		c.setFone(localizador);

		// A name such as "Roberto Lima" (longer than 8, first space at 7) becomes "Roberto". This
		// short name goes into the "iF $$ name #code" description.
		if (nome.length() > 8) {
			if (nome.indexOf(' ') > 3) {
				nome = nome.substring(0, nome.indexOf(' '));
			}
			nome = Str.left(nome, 8);
		}
		v.setIdExterno(codigo).setDesc("iF $$ " + nome + " #" + codigo);

		r.findLineOrException(REGEX_ENDERECO, "Endereço não encontrado");
		r.nl();
		String endereco = r.currentLine();
		if (endereco.contains(" CEP ")) {
			String cep = endereco.substring(endereco.indexOf(" CEP ") + " CEP ".length()).trim();
			c.setCEP(cep);
			// The address stops one character before " CEP ", and the rest of the line after it is
			// stored as the CEP.
			endereco = endereco.substring(0, endereco.indexOf(" CEP ") - 1).trim();
		}
		r.nl();
		String complemento = r.currentLine();
		// A status line or a digits-only line is not appended to the address, because a
		// digits-only line is the first item's quantity.
		if (!complemento.equalsIgnoreCase("Buscando entregador") && !complemento.equalsIgnoreCase("Pedido enviado")
				&& !complemento.matches("^(\\d+)")) {
			endereco += " " + complemento;
		}
		c.setEndereco(endereco);

		if (!r.findLine("Acompanhe o pedido")) {
			if (!r.findLine("Buscando entregador")) {
				System.out.println("---");
			}
		}

		r.findLineOrException(REGEX_QTD, "Produtos não encontrados");
		List<VendaItem> itens = new ArrayList<>();
		v.setItens(itens);

		VendaItem ultimo = null;
		while (r.currentLineMatches(REGEX_QTD)) {
			int qtd = r.getInt(0);
			if (qtd == 0) {
				break;
			}
			r.nl(); // p/ desc
			String desc = r.currentLine();
			int prd = 0;
			boolean ignora = false;
			// The number after '#' becomes the product code. A code of 0 turns the line into a
			// complement note on the previous priced item.
			if (desc.indexOf('#') != -1) {
				prd = Str.strToInt( desc.substring(desc.indexOf('#')+1));
				desc = desc.substring( 0, desc.indexOf('#') ).trim();
				if (prd==0) ignora = true;
			}
			r.nl(); // p/ valor
			if (!r.currentLineMatches(REGEX_VALOR)) {
				throw new ToInterfaceException("Valor esperado mas encontrado: " + r.currentLine());
			}
			double valor = r.getDouble(0);
			if (!ignora) {
				VendaItem item = new VendaItem();
				// The unit value is the total divided by the quantity. For example, 3 units at
				// R$12,00 gives 4.00 each.
				item.setDesc(desc).setPrd(prd).setQtd(qtd).setVrUnitario(valor / qtd);
				
				// A Taxa de Entrega line right after an item's value is not taken as that item's
				// obs.
				boolean temObs = !( r.nextLine().matches(REGEX_QTD) || r.nextLine().matches(REGEX_SUBTOTAL) || r.nextLine().matches(REGEX_TAXA) ) && !r.nextLine().isEmpty();
				if (temObs) {
					r.nl();
					item.setObs(r.currentLine());
				}
				
				// Zero-priced lines go into the sub-item list stored on the last priced item under
				// VendaItem.class. Without a previous priced item they are lost.
				if (valor!=0) {
					itens.add(item);
					ultimo = item;	
				} else {
					if (ultimo!=null) {
						@SuppressWarnings("unchecked")
						ArrayList<VendaItem> subs = (ArrayList<VendaItem>)ultimo.getTransient(VendaItem.class); 
						if (subs==null) {
							subs = new ArrayList<>();
							ultimo.setTransient(VendaItem.class, subs);
						}
						subs.add(item);
					}
				}
				
			} else if (ultimo!=null) {
				String obs = ultimo.getObs();
				if (obs.isEmpty()) {
					obs = "Complemento:";					
				} else {
					obs += " | Complemento:";
				}
				obs += desc;
				ultimo.setObs(obs);
			}
			// Moves exactly one line, so the item loop stops at the first line after an item that
			// is not a digits-only quantity.
			r.nl();
		}

		while (r.currentLine().isEmpty())
			r.nl();
		double vrTaxa = 0;
		if (r.currentLineMatches(REGEX_TAXA)) {
			String desc = r.currentLine();
			r.nl();
			if (r.currentLineMatches(REGEX_VALOR)) {
				vrTaxa = r.getDouble(0);
				// With a fee product code, the fee is added as a one-unit item. Without one, its
				// value is taken off the subtotal below.
				if (fpgTaxa != 0) {
					ultimo = new VendaItem().setQtd(1).setVrUnitario(vrTaxa).setDesc(desc).setPrd(fpgTaxa);
					itens.add(ultimo);
				}
			}
		}

		r.findLineOrException(REGEX_SUBTOTAL, "Subtotal não encontrado");
		r.nl();
		if (r.currentLineMatches(REGEX_VALOR)) {
			// For example, a subtotal of R$60,00 and a fee of R$6,00 with fpgTaxa 0 gives a
			// payment of 54.00.
			double valor = r.getDouble(0) - (fpgTaxa == 0 ? vrTaxa : 0);
			
			v.setVrPagamentos(valor);

			r.nl();
			while (r.currentLine().isEmpty())
				r.nl();

			VendaPagamento desconto = null;
			// Skips up to two lines without digits to find the discount amount. The number after
			// '$' becomes a separate iFood discount payment and is deducted from the main payment.
			if (r.currentLineMatches(REGEX_DESCONTO_IFOOD)) {
				r.nl();
				if (Str.onlyDigits(r.currentLine()).isEmpty())
					r.nl();
				if (Str.onlyDigits(r.currentLine()).isEmpty())
					r.nl();

				if (!Str.onlyDigits(r.currentLine()).isEmpty()) {
					String d = r.currentLine();
					if (d.contains("$")) {
						d = d.substring(d.indexOf('$') + 1);
						double vrDesconto = Str.strToDouble(d);
						desconto = new VendaPagamento();
						desconto.set("fpg_desc", "iFood");
						desconto.set("pag_autorizacao", "Desconto iFood");
						desconto.setValor(vrDesconto);
						valor -= vrDesconto;
					}
				}
				// Skips the remaining discount lines and the blank lines after them before reading
				// the payment form.
				while (!r.currentLine().isEmpty())
					r.nl();
				while (r.currentLine().isEmpty())
					r.nl();
			}

			String fpgDesc = "";
			// In-app payment maps to "iFood", and "Cobrar do cliente - X" maps to X. The main
			// payment is built only when the subtotal line has an amount.
			if (r.currentLineMatches(REGEX_PAGO_APLICATIVO)) {
				fpgDesc = "iFood";
			} else if (r.currentLineMatches(REGEX_COBRAR_CLIENTE1)) {
				fpgDesc = r.getToken();
			} else if (r.currentLineMatches(REGEX_COBRAR_CLIENTE2)) {
				fpgDesc = r.getToken();
			}
			VendaPagamento vp = new VendaPagamento();
			vp.set("fpg_desc", fpgDesc);
			vp.setValor(valor);
			if (desconto!=null) {
				vp.setTransient(desconto);
			}
			v.setTransient(vp);
		}

		if (r.findLine(REGEX_CPF)) {
			c.setCPF(r.getToken(0).trim());
		}

		return v;
	}

	/**
	 * Scans from row for the first line that fully matches any pattern and returns its index, or
	 * -1.
	 */
	private static int acha(String linhas[], int row, String... regex) {
		for (int i = row; i < linhas.length; i++) {
			String l = linhas[i];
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
		Config opt = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_IFOOD);
		if (opt!=null) {
			fpg = opt.getValorInt();
		} 
		// A zero or absent setting falls back to a database search. It succeeds only when exactly
		// one form's description contains "ifood".
		if ( fpg==0 ) {
			RecordList<FormaPagamento> fpgs = new FormaPagamento().retrieveListParameters("select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%ifood%')", emp);
			if (fpgs.size() != 1) {
				throw new ToInterfaceException("Forma de Pagamento não configurada: "+Config.V.DELIVERY_FPG_IFOOD.desc());
			}
			fpg = fpgs.get(0).getFpg();
		}
		return fpg;
	}

	@Override
	public String getDesc() {
		return "iFood";
	}

	@Override
	public String getMesaDesc(int emp, int trn, Venda vDoConteudo) throws SQLException {
		int nro = 1;
		// The sequence number is read from characters 3 to 5 of the latest matching label and
		// incremented. It stays at 1 when there is no previous label.
		Venda ultimoIFood = new Venda().retrieveOne("select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'iF _% %' order by vd desc limit 1", emp, trn);
		if (ultimoIFood!=null && ! ultimoIFood.getDesc().isEmpty()) {
			String d = ultimoIFood.getDesc();
			d = d.substring(3,6).trim();
			nro = Str.strToInt(d);
			nro++;
		}
		
		String nome = vDoConteudo.getNome().trim();
		if (!nome.isEmpty()) {
			// Trailing words are removed while the name is over 5 characters long and contains a
			// space. The result is then cut to 8 characters and prefixed with a space.
			while (nome.length()>5 && nome.indexOf(' ')!=-1) {
				nome = nome.substring(0,nome.lastIndexOf(' '));
			}
			nome = Str.left(nome,8);
			nome = " "+nome;
		}

		return "iF "+Str.str0(nro, 2)+nome+" "+vDoConteudo.getIdExterno();
	}

}
