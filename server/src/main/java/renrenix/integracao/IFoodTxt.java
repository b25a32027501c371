/*
 * Turns a pasted iFood order, given as an array of text lines, into a Venda that carries its
 * Cliente, its items and a VendaPagamento. recognize checks that the order header lines appear in
 * sequence. processa then reads the lines top to bottom through a single Parser cursor: customer
 * name, order code, locator, address, item blocks, delivery fee, subtotal, iFood discount, payment
 * line and CPF. Each step starts where the previous one stopped, so the order of the reads
 * matters. getFormaPagamento and getMesaDesc look up the payment form and build a table label from
 * the database.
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

public class IFoodTxt implements Plataforma {

	/**
	 * String.matches tests the whole line, so this matches only a line made entirely of digits,
	 * which is the quantity line that opens each item.
	 */
	private static final String REGEX_QTD = "^(\\d+)";
	/**
	 * Captures a Brazilian amount such as "R$1.234,56". The amount must be the whole line.
	 */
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
	private static final String REGEX_ENDERECO = "entregar em";
	private static final String REGEX_SUBTOTAL = "Subtotal";	

	@Override
	public boolean recognize(String linhas[]) {
		String regex[] = { REGEX_CODIGO, REGEX_HORARIO, REGEX_LOCALIZADOR, REGEX_ENDERECO };
		int qtd = 0;
		for (String linha : linhas) {
			String reg = regex[qtd];
			// Each line is tested only against the next expected pattern, so the four must appear
			// in this order. The lowercased test lets a capitalised line match the lowercase
			// REGEX_ENDERECO.
			if (linha.matches(reg) || linha.toLowerCase().matches(reg)) {
				qtd++;
			}
			if (qtd == regex.length) {
				break;
			}
		}
		// This method never returns false. The exception names the first pattern still missing.
		// The break above keeps regex[qtd] in range once all four are found.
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

		// Shortens the name for the description. "Maria Souza" has its first space at 5, so it
		// becomes "Maria". "Ana Beatriz" has its space at 3, so it is cut to 8 characters: "Ana
		// Beat".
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
			// The cut ends one character before " CEP ", which drops whatever sits just before it.
			// For example, "Rua A, 10, CEP 12345-000" gives "Rua A, 10" and the CEP "12345-000".
			endereco = endereco.substring(0, endereco.indexOf(" CEP ") - 1).trim();
		}
		r.nl();
		String complemento = r.currentLine();
		// The line after the address is treated as a complement unless it is a delivery status or
		// a line of digits only, since a digits-only line would be an item quantity.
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
			boolean ignoraObs = false;
			// A "#n" suffix in the description gives the product code. "#0" makes the line a
			// complement of the previous item. "#-1" drops the line entirely.
			if (desc.indexOf('#') != -1) {
				prd = Str.strToInt( desc.substring(desc.indexOf('#')+1));
				desc = desc.substring( 0, desc.indexOf('#') ).trim();
				if (prd==0) ignora = true;
				if (prd==-1) {
					ignoraObs = true;
					ignora = true;
					prd = 0; // para -1 colocar 0 quando for obs
				}
			}
			r.nl(); // p/ valor
			if (!r.currentLineMatches(REGEX_VALOR)) {
				throw new ToInterfaceException("Valor esperado mas encontrado: " + r.currentLine());
			}
			double valor = r.getDouble(0);
			if (!ignora) {
				VendaItem item = new VendaItem();
				// The unit price is the line total divided by the quantity. For example, quantity
				// 2 and R$30,00 gives 15.00.
				item.setDesc(desc).setPrd(prd).setQtd(qtd).setVrUnitario(valor / qtd);
				
				// The next line becomes this item's observation only when it is not empty and does
				// not start another item, the fee or the subtotal.
				boolean temObs = !( r.nextLine().matches(REGEX_QTD) || r.nextLine().matches(REGEX_SUBTOTAL) || r.nextLine().matches(REGEX_TAXA) ) && !r.nextLine().isEmpty();
				if (temObs) {
					r.nl();
					item.setObs(r.currentLine());
				}
				
				// A zero-priced item is not added to the sale. It is stored as a sub-item in a
				// list kept on the last priced item under the VendaItem.class key. If no priced
				// item came before it, it is discarded.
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
				
			} else if (ultimo!=null && !ignoraObs) {
				String obs = ultimo.getObs();
				if (obs.isEmpty()) {
					obs = "Complemento:";					
				} else {
					obs += " | Complemento:";
				}
				obs += desc;
				ultimo.setObs(obs);
			}
			// Skips any lines up to the next quantity, fee or subtotal line, and fails if none
			// remains.
			if (!r.findLine(REGEX_QTD, REGEX_TAXA, REGEX_SUBTOTAL)) {
				throw new ToInterfaceException(
						"Não encontrou próxima quantidade, taxa de entrega ou subtotal: " + r.currentLine());
			}
		}

		while (r.currentLine().isEmpty())
			r.nl();
		double vrTaxa = 0;
		if (r.currentLineMatches(REGEX_TAXA)) {
			String desc = r.currentLine();
			r.nl();
			if (r.currentLineMatches(REGEX_VALOR)) {
				vrTaxa = r.getDouble(0);
				// When fpgTaxa is set, the fee becomes a sale item with that product code.
				// Otherwise it is only remembered, so it can be taken out of the subtotal below.
				if (fpgTaxa != 0) {
					ultimo = new VendaItem().setQtd(1).setVrUnitario(vrTaxa).setDesc(desc).setPrd(fpgTaxa);
					itens.add(ultimo);
				}
			}
		}

		r.findLineOrException(REGEX_SUBTOTAL, "Subtotal não encontrado");
		r.nl();
		if (r.currentLineMatches(REGEX_VALOR)) {
			// For example, a subtotal of R$50,00 with a R$5,00 fee and fpgTaxa 0 gives 45.00 as
			// the payment total.
			double valor = r.getDouble(0) - (fpgTaxa == 0 ? vrTaxa : 0);
			
			v.setVrPagamentos(valor);

			r.nl();
			while (r.currentLine().isEmpty())
				r.nl();

			VendaPagamento desconto = null;
			// Up to two lines without digits are skipped to reach the discount amount. The text
			// after '$' is subtracted from the payment. For example, 45.00 minus a R$10,00
			// discount leaves 35.00.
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
				// Moves past the rest of the discount block and the blank lines after it, so the
				// cursor lands on the payment line.
				while (!r.currentLine().isEmpty())
					r.nl();
				while (r.currentLine().isEmpty())
					r.nl();
			}

			String fpgDesc = "";
			// The payment form is "iFood" for in-app payment, or the word after "Cobrar do cliente
			// - ". It is left empty if neither line is found.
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

		// The CPF is searched in the remaining lines only, so it must come after the payment
		// section.
		if (r.findLine(REGEX_CPF)) {
			c.setCPF(r.getToken(0).trim());
		}

		return v;
	}

	/**
	 * Returns the index of the first line, from row onward, that wholly matches any of the given
	 * patterns, or -1 if none does.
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
		// The configured payment form wins. A missing or zero setting falls back to the single
		// form whose description contains "ifood". Zero or several such forms raise an error.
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
		// Takes the newest label starting "iF " for this company and turn. Characters 3 to 5 of
		// its description hold the sequence number. For example, "iF 07 Maria 1234" gives 7, and
		// the next label uses 8.
		Venda ultimoIFood = new Venda().retrieveOne("select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'iF _% %' order by vd desc limit 1", emp, trn);
		if (ultimoIFood!=null && ! ultimoIFood.getDesc().isEmpty()) {
			String d = ultimoIFood.getDesc();
			d = d.substring(3,6).trim();
			nro = Str.strToInt(d);
			nro++;
		}
		
		String nome = vDoConteudo.getNome().trim();
		if (!nome.isEmpty()) {
			// Drops trailing words while the name is longer than 5 characters and still has a
			// space. "Maria da Silva" becomes "Maria da", then "Maria".
			while (nome.length()>5 && nome.indexOf(' ')!=-1) {
				nome = nome.substring(0,nome.lastIndexOf(' '));
			}
			nome = Str.left(nome,8);
			nome = " "+nome;
		}

		// Builds a label such as "iF 08 Maria 1234": the sequence number padded by Str.str0 to
		// width 2, the short name, and the external order code.
		return "iF "+Str.str0(nro, 2)+nome+" "+vDoConteudo.getIdExterno();
	}

}
