/*
 * Turns a delivery order that arrived as plain text in an Integracao record into a confirmed
 * Venda. processa parses the text with one of two line-oriented parsers, the standard layout first
 * and the alternate one if that throws. Each parser builds an unsaved Venda carrying its Cliente,
 * its item list and, in the standard layout, an optional VendaPagamento as transient attachments.
 * processa then skips orders older than three hours or already imported in the same turno.
 * Otherwise, inside one transaction, it opens a turno if needed, numbers the order, creates and
 * confirms the sale, and writes the outcome or error text back to the Integracao record.
 */
package renrenix.integracao;

import renrenix.Constantes;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.RenreNixCmd;
import renrenix.cmds.GerenciaCmd;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;

import guru.Init;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Parser;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

/**
 * Implements the Processador contract for this channel and relies on inherited helpers such as
 * getProdutoGenericoParaDelivery, defineCliente, atualizaCliente, incluiItens and incluiPagamentos
 * to turn the parsed Venda into stored rows.
 */
public class IFood extends Delivery implements Processador {
	/**
	 * Indented option line priced at R$ 0,00, e.g. '  2 Bacon R$ 0,00'. Such options become note
	 * text on the parent item rather than sub-items, and the parsers test this pattern before
	 * regexSubItem, which also matches zero-priced lines.
	 */
	public static final String regexSubItemComoObs = "^\\s+(\\d+)\\s+(\\S*.*)R\\$\\s0,00";
	/**
	 * Indented priced option line: '  1 Borda R$ 8,00' gives quantity 1, text 'Borda ' and value
	 * 8,00. Each one becomes a sub-item whose price is taken out of the parent item.
	 */
	public static final String regexSubItem = "^\\s+(\\d+)\\s+(\\S*.*)R\\$\\s(\\d\\S*,\\d\\d)";
	/**
	 * Top-level item line starting with the quantity: '2 Pizza #123 R$ 50,00' gives groups 2,
	 * 'Pizza #123 ' and 50,00. The greedy text group keeps the space before R$, which is why the
	 * standard parser trims descriptions.
	 */
	public static final String regexItem = "^(\\d+)\\s(\\S*.*)R\\$\\s(\\d\\S*,\\d\\d)";
	/**
	 * A Sub-total line right after an item means that item has no detail lines.
	 */
	public static final String regexSubTotal = "^\\s+Sub-[T|t]otal:\\s+R\\$\\s(\\d\\S*,\\d\\d)";
	public static final String regexTaxaEntrega = "^\\s+(Taxa de [E|e]ntrega):\\s+R\\$\\s(\\d\\S*,\\d\\d)";
	public static final String regexDesconto = "^\\s+(Desconto):\\s+-R\\$\\s(\\d\\S*,\\d\\d)";
	public static final String regexTotal = "^\\s+(Total):\\s+R\\$\\s(\\d\\S*,\\d\\d)";
	/**
	 * Marks an order already paid online; when the line after the payment header matches it, no
	 * VendaPagamento is attached.
	 */
	public static final String regexPagoOnLine = ".*PAGO ONLINE - (.*)\\. NAO LEVAR MAQUINA.*";
	public static final String regexFormaPagamento = ".*Forma de Pagamento.*";
	/**
	 * Indented continuation text for descriptions, notes and options. Because of the final \s+, a
	 * line only counts if it ends with whitespace.
	 */
	public static final String regexDescLinha2 = "^\\s+(\\S*.+)\\s+$";
	/**
	 * Indented Obs line: its text starts the item's notes and ends the description continuation
	 * loop.
	 */
	public static final String regexObs = "^\\s+Obs:\\s(\\S*.+)\\s*$";

	private static final Logger LOGGER = Constantes.LOGGER;
	
	/**
	 * Manual entry point: initializes the production instance, loads one Integracao record by id
	 * and runs it through processa.
	 */
	public static void main(String[] args) throws SQLException {
		Init.init(true, Init.INSTANCIA.PRODUCAO);
		
		Integracao integracao = new Integracao(63635).retrieve();
		new IFood().processa(integracao);
	}
	
	@Override
	public Object processa(Integracao integracao) throws SQLException {
		// These lookups run outside the try block, so a ToInterfaceException from
		// getFormaPagamento propagates out of processa instead of being stored on the record.
		int emp = integracao.getEmp();
		int prdGenerico = getProdutoGenericoParaDelivery(emp);
		int prdTaxa = getProdutoTaxaEntrega(emp);
		int fpg = getFormaPagamento(emp);
		boolean processou = false;
		Venda vDoConteudo = null;
		try {
			String conteudo = integracao.getDados();
			LOGGER.debug("Processando: " + conteudo);
			// Primeiro tentamos o formato padrão do iFood, se não der, tentamos o formato do iConnect... 
			try {
				// If the standard parser throws, the alternate parser is tried. When both fail,
				// the first parser's exception is the one rethrown, so the stored error describes
				// the standard layout.
				vDoConteudo = getVendaFromContentPadraoIFood(conteudo, prdTaxa);
			} catch (Exception e) {
				processou = false;
				try {
					vDoConteudo = getVendaFromContentIConnect(conteudo, prdTaxa);
				} catch (Exception ex) {
					// não conseguimos nem um nem outro... reclamamos do parse do padrão.
					e.printStackTrace();
					throw e;
				}
			}
			processou = false;
			Cliente c = (Cliente) vDoConteudo.getTransient(Cliente.class);
			defineCliente(emp, c, vDoConteudo);
			// verificamos se JÁ existe uma com esse externo... se existe, ignora.
			// antes de mais nada, antigos (mais de 3 horas) apenas ignoramos e seguimos...
			Turno t = RenreNixCmd._getTurnoCorrente(emp);
			int trn = t == null ? 0 : t.getTrn();
			boolean parseOk = true;
			Date d = vDoConteudo.getHrPrimeiro();
			// Orders whose first time is more than three hours before now are recorded as not
			// processed with an 'Antigo:' error and are skipped. An order from 09:00 handled at
			// 12:30 is skipped; handled at 11:00 it is kept.
			boolean ehAntiga = d.before(Datetime.sumHours(new Date(), -3));
			if (ehAntiga) {
				integracao.setProcessado(false).setSucesso(false).setErro("Antigo: " + Datetime.toStr_YYYY_MM_DD_HH_MM_SS(d));
				integracao.update();
				parseOk = false;
			} else {
				// An existing Venda with the same company, external id and turno turns this record
				// into the error 'Já existente: id -> vd', and no sale is created.
				String sql = "select vd from Venda where emp=? and vd_idexterno=? and trn=?";
				Venda v = new Venda().retrieveOne(sql, emp, vDoConteudo.getIdExterno(), trn);
				if (v != null) {
					integracao.setProcessado(false);
					processou = false;
					integracao.setErro("Já existente: " + vDoConteudo.getIdExterno() + " -> " + v.getVd());
					integracao.update();
					parseOk = false;
				}
			}
			
			if (parseOk) {
				processou = false;
				try {
					// Everything from opening a turno to the final Integracao update runs in one
					// transaction. Any exception rolls it back and is rethrown to the outer
					// handlers, which record the error.
					DB.startTransaction();
					
					int numero = 1;
					// Order numbers restart per turno. With an open turno, the next number follows
					// the latest matching description. Without one, a new 'Delivery' turno is
					// opened at the current time with zero amounts, and numbering starts at 1.
					if (t != null && t.isAberto()) { 
						// Finds the latest iFood description in the open turno. The number comes
						// from the "$$" slot of "iF $$ HH:MM (pedido)".
						Venda vv = new Venda().retrieveOne("select vd_mesadesc from Venda where emp=? and trn=? and vd_mesadesc like 'iF _% __:__ (%)' order by vd desc limit 1", emp, t.getTrn());
						if (vv != null && !vv.getDesc().isEmpty()) {
							// tem uma curreeeeenteee do iFOOD... pegamos o ultimo numero e somamos com 1
							String n = vv.getDesc().substring(3, 6).trim();
							numero = Str.strToInt(n) + 1;
						}
					} else {
						// Não temos um turno aberto... então vamos abrir um turno
						processou = false;
						Date dAbrirTurno = new Date();
						GerenciaCmd.novoTurno(emp, 0, 0, "Delivery", dAbrirTurno, 0.0, "0", 0.0, -1.0);
					}
					// Replaces the '$$' placeholder that both parsers put in the description with
					// the order number, formatted by Str.str0 with width 2.
					String s = vDoConteudo.getDesc().replaceAll("\\$\\$", Str.str0(numero, 2));
					processou = false;
					vDoConteudo.setDesc(s);
					// The sale is created in the database from the description and the external
					// id. vDoConteudo stays an in-memory carrier whose customer, items and
					// payments are then copied into the new sale.
					Venda vCriadaNoDB = VendasCmd.novaVenda(emp, 0, vDoConteudo.getDesc(), 0, 0, true, vDoConteudo.getIdExterno());
					processou = false;
					atualizaCliente(c, vCriadaNoDB);
					//Incluindo os itens...
					incluiItens(vDoConteudo, prdGenerico, vCriadaNoDB);
					processou = false;
					incluiPagamentos(vDoConteudo, fpg, vCriadaNoDB);
					// Zeramos couvert, manobrista e repique...
					vCriadaNoDB.setVrCouvert(0.0).setQtdCouvert(0).setVrManobrista(0.0).setQtdManobrista(0).setVrRepique(0.0);
					vCriadaNoDB.update();
					// Confirma a venda
					VendasCmd.confirmaCarrinho(emp, vCriadaNoDB.getVd(), 0, 0, 0, 0, false);
					// Reloaded after confirmation, so getVrTotal reads the stored total rather
					// than the in-memory value.
					vCriadaNoDB.retrieve();
					integracao.setProcessado(true).setVd(vCriadaNoDB.getVd()).setValor(vCriadaNoDB.getVrTotal());
					integracao.update();
					DB.commitTransactionIfStartedInThisMethod();
					return vDoConteudo;
				} catch (Exception e) {
					DB.rollbackTransaction();
					throw e;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return vDoConteudo;
		} catch (Exception e) {
			// A ToInterfaceException, thrown by the parsers for missing or invalid lines, is
			// stored with its full stack trace. Any other exception stores just its message.
			if (e instanceof ToInterfaceException) {
				integracao.setErro(Exceptions.getStackTraceAsString(e));
				integracao.update();
			} else {
				e.printStackTrace();
				integracao.setErro(e.getMessage());
				integracao.update();
			}
		}
		integracao.setProcessado(processou);
		return vDoConteudo;
	}

	@Override
	public int getFormaPagamento(int emp) throws SQLException {
		int fpg =0;
		Config config = ConfigCmd.getConfig(emp, Config.V.DELIVERY_FPG_IFOOD);
		if (config != null) fpg = config.getValorInt();
		if (fpg == 0) {
			// não tem do emp setado... tentamos pegar o iFood...
			RecordList<FormaPagamento> list = new FormaPagamento().retrieveListParameters("select fpg, fpg_desc from FormaPagamento where emp=? and (fpg_desc like '%ifood%' or fpg_desc like '%spoon%')", emp);
			if (list.size() != 1) throw new ToInterfaceException("Forma de Pagamento não configurada: " + Config.V.DELIVERY_FPG_IFOOD.desc());
			fpg = list.get(0).getFpg();
		}
		return fpg;
	}

	/**
	 * Parses the alternate text layout: its marker line, a 'Pedido: N  Data: dd/MM/yyyy HH:mm:ss'
	 * line, the customer block, the items, then the fee, discount, total and CPF. It follows the
	 * same item rules as the standard parser, but it keeps descriptions untrimmed, does not
	 * collapse single-option items and attaches no payment.
	 */
	public static Venda getVendaFromContentIConnect(String conteudo, int prdTaxa) {
		Parser parser = new Parser(conteudo);
		parser.findLineOrException("\\s*iConnect\\s*", "Não é arquivo iFood... iConnect não encontrado");
		parser.findLineOrException("Pedido: (\\d*)\\s+Data: (\\S+\\s\\S+)\\s*", "Pedido/Data não encontrados");
		Date data;
		int pedido = parser.getInt(0);
		data = parser.getDate(1, "dd/MM/yyyy HH:mm:ss");
		// A zero order number or an unparseable date aborts with ToInterfaceException, which
		// carries the offending line.
		if (pedido == 0) throw new ToInterfaceException("Número do pedido inválido: " + parser.currentLine());
		if (data == null) throw new ToInterfaceException("Data inválida: " + parser.currentLine());
		// The description template is 'iF $$ HH:MM (pedido)', with the order number formatted by
		// Str.str0 to width 4; processa later fills in $$. The first-time value drives the
		// three-hour age check.
		Venda venda = new Venda().setDesc("iF $$ " + Datetime.toStr_HH_MM(data) + " (" + Str.str0(pedido, 4) + ")").setIdExterno("" + pedido).setHrPrimeiro(data);
		
		parser.findLineOrException("Nome:\\s(\\S*.*?)\\s*", "Nome do cliente não encontrado");
		Cliente cliente = new Cliente();
		venda.setTransient(cliente);
		cliente.setNome(parser.getToken(0).trim());
		if (parser.findLine("Telefone:\\s(\\S*.*?)\\s*$")) cliente.setFone(parser.getToken(0).trim());
		if (parser.findLine("Endereco:\\s(\\S*.*?)\\s*$")) {
			String endereco = parser.getToken(0);
			int count = 0;
			// Address text continues over up to three following lines (count 0, 1 and 2) until a
			// Bairro line. 'Endereco: Rua A, 10' followed by 'Bloco B' and 'Bairro: Centro' gives
			// 'Rua A, 10 Bloco B'.
			while (parser.nl() && count <= 2 && !parser.currentLine().matches("Bairro:\\s(\\S*.*?)\\s*$")) {
				endereco += " " + parser.currentLine(); // = pode concatenar algumas linhas até encontrar bairro...
				count++;
			}
			cliente.setEndereco(endereco.trim());
		}
		if (parser.findLine("Bairro:\\s(\\S*.*?)\\s*$")) cliente.setBairro(parser.getToken(0).trim());
		// The complement is joined to the address after a space rather than kept in a field of its
		// own.
		if (parser.findLine("Comp:\\s(\\S*.*?)\\s*$")) cliente.setEndereco(cliente.getEndereco().trim() + " " + parser.getToken(0).trim()); //= adiciona para que fique melhor visto
		if (parser.findLine("Ref:\\s(\\S*.*?)\\s*$")) cliente.setPontoReferencia(parser.getToken(0).trim());
		if (parser.findLine("Cidade:\\s(\\S*.*?) - (\\w\\w)\\s*$")) {
			cliente.setCidade(parser.getToken(0).trim());
			cliente.setUF(parser.getToken(1).trim());
		}
		if (parser.findLine("CEP:\\s(\\S*.*?)\\s*$")) cliente.setCEP(parser.getToken(0).trim());

		if (!parser.findLine("itens do pedido\\s*")) throw new ToInterfaceException("Itens do Pedido não encontrado!");
		parser.findLineOrException("qtd\\s*item\\s*preco.*", "Cabeçalho de itens do pedido não encontrado");
		// Steps past the column header, so the item loop starts from the line after it.
		parser.nl();
		ArrayList<VendaItem> itens = new ArrayList<VendaItem>();
		venda.setTransient(VendaItem.class, itens);
		// Each pass handles one item. Either the current line already is an item, left there by
		// the detail loops, or findLine searches for the next one. The loop ends when no further
		// item line is found.
		while (parser.currentLineMatches(regexItem) || parser.findLine(regexItem)) {
			String esseItem = parser.currentLine();
			double q = parser.getDouble(0);
			String desc = parser.getToken(1);
			double valor = parser.getDouble(2);
			String obs = "";
			String obsSubItens = "", prd = "";
			VendaItem vi;
			// A zero quantity aborts, since the unit price is the line value divided by the
			// quantity.
			if (q == 0) throw new ToInterfaceException("Qtd=0 " + parser);
			vi = new VendaItem().setQtd(q).setVrUnitario(Util.round2(valor / q)).setDesc(desc);
			// A '#' in the text carries a product code. 'Pizza #123 ' gives prd 123 by cutting
			// after '#' and before the next space.
			if (desc.indexOf('#') != -1) {
				// identificou que tem produtos associados... vamos pegar.
				prd = desc.substring(desc.indexOf('#') + 1);
				if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
				vi.setPrd(Str.strToInt(prd));
			}
			itens.add(vi);
			ArrayList<VendaItem> subItens = new ArrayList<VendaItem>();
			vi.setTransient(VendaItem.class, subItens);
			// Detail lines are read only when the next line is non-empty, is not another item and
			// is not the Sub-total; otherwise the parser just moves to the next line.
			if (parser.nextLine() != null && !parser.nextLine().isEmpty() // é uma linha estranha que aparece no pedido
					&& !parser.nextLine().matches(regexItem) // é um outro item...
					&& !parser.nextLine().matches(regexSubTotal)) { // é o sub-total
				// tem algo relacionado a esse item
				parser.nl(); // vamos passar para a próxima linha.
				// LINHA 2 - Tratar descricao do item : pode ter multiplas linhas associadas ao sub-item
				while (parser.currentLine() != null && parser.currentLine().matches(regexDescLinha2) && !parser.currentLine().matches(regexObs)) {
					// String.matches in the loop condition does not load tokens into the parser,
					// so the line is matched again here to make group 0 available. Continuation
					// text is appended with no separator.
					parser.currentLineMatches(regexDescLinha2); //= ajusta o Parser
					desc += parser.getToken(0); // vamos concatenar a descricao do item			        	
					esseItem += "\n" + parser.currentLine();
					parser.nl();
				}
				vi.setDesc(desc);
				// Looked up again because continuation lines may have brought a '#' code into the
				// description.
				if (desc.indexOf('#') != -1) {
					// identificou que tem produtos associados... vamos pegar.
					prd = desc.substring(desc.indexOf('#') + 1);
					if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
					vi.setPrd(Str.strToInt(prd));
				}
				// LINHA Obs - Tratar observacoes do item : pode ter multiplas linhas associadas ao sub-item
				if (parser.currentLineMatches(regexObs)) {
					// Notes start with the Obs text; following indented lines are joined with
					// single spaces.
					obs = parser.getToken(0);
					esseItem += "\n" + parser.currentLine();
					while (parser.nl() && parser.currentLineMatches(regexDescLinha2)) {
						obs += " " + parser.getToken(0);
						esseItem += " \n" + parser.currentLine();
					}
				}
				// Pegando os subitens do produto
				while (true) {
					// Zero-priced options are folded into note text. '  2 Bacon #45 R$ 0,00' adds
					// ' +2x Bacon #45', and a quantity of 1 adds ' +Bacon #45'. The inner loop
					// absorbs continuation lines and further zero-priced options.
					while (parser.currentLineMatches(regexSubItemComoObs)) {
						int iniSub = obsSubItens.length();
						int qsub = Str.strToInt(parser.getToken(0));
						obsSubItens += " +" + (qsub > 1 ? qsub + "x " : "") +parser.getToken(1).trim();
						esseItem += "\n" + parser.currentLine();
						while (parser.nl()) {
							if (parser.currentLineMatches(regexDescLinha2)) {
								obsSubItens += " " + parser.getToken(0);
								esseItem += "\n" + parser.currentLine();
							} else if (parser.currentLineMatches(regexSubItemComoObs)) {
								qsub = Str.strToInt(parser.getToken(0));
								obsSubItens += " +" + (qsub > 1 ? qsub + "x " : "") + parser.getToken(1).trim();
								esseItem += "\n" + parser.currentLine();
							} else break; // quebramos o while
						}
						// Only the text added in this run, from iniSub on, is scanned for '#'. The
						// first code becomes the item's prd if it has none, and later ones go into
						// prdOpcoes as a comma list. Codes 45 and 46 on an item without prd give
						// prd 45 and prdOpcoes '46'.
						int posPrd = obsSubItens.indexOf('#', iniSub);
						while (posPrd != -1) {
							// identificou que tem produtos associados... vamos pegar.
							prd = obsSubItens.substring(posPrd + 1);
							if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
							if (vi.getPrd() == 0) {
								// ainda não tem prd...
								vi.setPrd(Str.strToInt(prd));
							} else {
								vi.setPrdOpcoes(vi.getPrdOpcoes() + (vi.getPrdOpcoes().isEmpty() ? "" : ",") + Str.strToInt(prd));
							}
							posPrd = obsSubItens.indexOf('#', posPrd + 1);
						}
					}
					// Priced options become sub-items, and their price is taken out of the parent.
					// Item '2 Pizza R$ 50,00' with '  1 Borda R$ 8,00' ends at value 42,00 and
					// unit price 21,00, and the sub-item gets unit price 8,00.
					while (parser.currentLineMatches(regexSubItem)) {
		            	double qsub = parser.getDouble(0);
		            	String desc2 = parser.getToken(1);
		            	double valorSub = parser.getDouble(2);
		            	// A zero price ends this loop on the current line. The check after the
		            	// loop then sees a sub-item line and runs the outer loop again.
		            	if (valorSub == 0) break;
		            	valor -= valorSub; 
		            	vi.setVrUnitario(Util.round2(valor / q)); //=ajustamos o valor do item tirando o valor do subitem... e atualizamos o vrUnitario
		            	VendaItem vi2;
		            	vi2 = new VendaItem().setQtd(qsub).setVrUnitario(Util.round2(valorSub / qsub)).setDesc(desc2);
		            	if (desc2.indexOf('#') != -1) {
		            	    // identificou que tem produtos associados... vamos pegar.
		            	    prd = desc2.substring(desc2.indexOf('#') + 1);
		            	    if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));    
		            	    vi2.setPrd(Str.strToInt(prd));  
		            	}
		            	subItens.add(vi2);
		            	parser.nl();
		            }
					// repete enquanto a linha corrente ainda for algum tipo de subitem
					if (!parser.currentLineMatches(regexSubItemComoObs) && !parser.currentLineMatches(regexSubItem)) break;
				}
				// Option notes go after the Obs text joined by ' - ', or stand alone when there is
				// no Obs.
				if (!obsSubItens.isEmpty()) obs = (obs.isEmpty() ? "" : obs + " - ") + obsSubItens;
				vi.setObs(obs);
			} else {
				// nada relacionado a esse item... passamos para a próxima linha
				parser.nl();
			}
		}		

		// A positive delivery fee becomes its own item, with quantity 1 and the fee product; a
		// zero fee adds nothing.
		if (parser.findLine(regexTaxaEntrega)) {
			if (parser.getDouble(1) > 0) {
				VendaItem vi = new VendaItem().setQtd(1).setVrUnitario(parser.getDouble(1)).setDesc(parser.getToken(0)).setPrd(prdTaxa); 
				itens.add(vi);
			}
		}
		// The discount and the total, stored as vrPagamentos, are set on the Venda only when
		// positive, so a zero value leaves the field as it was.
		if (parser.findLine(regexDesconto)) {
			if (parser.getDouble(1) > 0) {
				venda.setVrDescontos(parser.getDouble(1));
			}
		}
		
		if (parser.findLine(regexTotal)) {
			if (parser.getDouble(1) > 0) {
				venda.setVrPagamentos(parser.getDouble(1));
			}
		}
		if (parser.findLine(".*CPF:\\s(\\d*\\S*)\\s*$")) cliente.setCPF(parser.getToken(0).trim());
		return venda;
	}

	/**
	 * Parses the standard layout: its marker line, a 'Pedido: #N  Data dd/MM/yyyy HH:mm:ss' line,
	 * the customer block, the items, the fee, discount and total, an optional payment line and the
	 * CPF. A missing mandatory line raises ToInterfaceException, which makes processa try the
	 * alternate layout.
	 */
	private static Venda getVendaFromContentPadraoIFood(String conteudo, int prdTaxa) {
		Venda venda = new Venda();
		ArrayList<VendaItem> itens = new ArrayList<VendaItem>();
		venda.setTransient(VendaItem.class, itens);
		Parser parser = new Parser(conteudo);
		parser.findLineOrException("\\s*iFood\\s*", "Não é arquivo iFood... iFood não encontrado");
		parser.findLineOrException("Pedido: \\#(\\d*)\\s+Data (\\S+\\s\\S+)\\s*", "Pedido/Data não encontrados");
		Date data;
		int pedido = parser.getInt(0);
		data = parser.getDate(1, "dd/MM/yyyy HH:mm:ss");
		if (pedido == 0) throw new ToInterfaceException("Número do pedido inválido: " + parser.currentLine());
		if (data == null) throw new ToInterfaceException("Data inválida: " + parser.currentLine());
		venda.setDesc("iF $$ " + Datetime.toStr_HH_MM(data) + " (" + Str.str0(pedido, 4) + ")").setIdExterno("" + pedido).setHrPrimeiro(data);
		
		parser.findLineOrException("Nome:\\s(\\S*.*?)\\s*", "Nome do cliente não encontrado");
		// Customer parsing starts from the Nome line just matched, since
		// getClienteFromContentPadraoIFood reads the name from the parser's token 0.
		Cliente cliente = getClienteFromContentPadraoIFood(parser);
		venda.setTransient(cliente);
		
		if (!parser.findLine("itens do pedido\\s*")) throw new ToInterfaceException("Itens do Pedido não encontrado !!");
		parser.findLineOrException("qtd\\s*item\\s*preco.*", "Cabeçalho de itens do pedido não encontrado");
		parser.nl();
		while (parser.currentLineMatches(regexItem) || parser.findLine(regexItem)) {
			String esseItem = parser.currentLine();
			double q = parser.getDouble(0);
			String desc = parser.getToken(1);
			double valor = parser.getDouble(2);
			String obs = "";
			String obsSubItens = "", prd = "";
			VendaItem vi;
			if (q == 0) throw new ToInterfaceException("Qtd=0 " + parser);
			vi = new VendaItem().setQtd(q).setVrUnitario(Util.round2(valor / q)).setDesc(desc.trim());
			if (desc.indexOf('#') != -1) {
				// identificou que tem produtos associados... vamos pegar.
				prd = desc.substring(desc.indexOf('#') + 1);
				if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
				vi.setPrd(Str.strToInt(prd));
			}
			itens.add(vi);
			ArrayList<VendaItem> subItens = new ArrayList<VendaItem>();
			vi.setTransient(VendaItem.class, subItens);
			if (parser.nextLine() != null && !parser.nextLine().isEmpty() // é uma linha estranha que aparece no pedido
					&& !parser.nextLine().matches(regexItem) // é um outro item...
					&& !parser.nextLine().matches(regexSubTotal)) { // é o sub-total
				// tem algo relacionado a esse item
				parser.nl(); // vamos passar para a próxima linha.
				// LINHA 2 - Tratar descricao do item : pode ter multiplas linhas associadas ao sub-item
				while (parser.currentLine() != null && parser.currentLine().matches(regexDescLinha2) && !parser.currentLine().matches(regexObs)) {
					parser.currentLineMatches(regexDescLinha2); //= ajusta o Parser
					desc += parser.getToken(0); // vamos concatenar a descricao do item			        	
					esseItem += "\n" + parser.currentLine();
					parser.nl();
				}
				vi.setDesc(desc.trim());
				if (desc.indexOf('#') != -1) {
					// identificou que tem produtos associados... vamos pegar.
					prd = desc.substring(desc.indexOf('#') + 1);
					if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
					vi.setPrd(Str.strToInt(prd));
				}
				// LINHA Obs - Tratar observacoes do item : pode ter multiplas linhas associadas ao sub-item
				if (parser.currentLineMatches(regexObs)) {
					obs = parser.getToken(0);
					esseItem += "\n" + parser.currentLine();
					while (parser.nl() && parser.currentLineMatches(regexDescLinha2)) {
						obs += " " + parser.getToken(0);
						esseItem += " \n" + parser.currentLine();
					}
				}
				// Pegando os subitens do produto
				while (true) {
					while (parser.currentLineMatches(regexSubItemComoObs)) {
						int iniSub = obsSubItens.length();
						int qsub = Str.strToInt(parser.getToken(0));
						obsSubItens += " +" + (qsub > 1 ? qsub + "x " : "") +parser.getToken(1).trim();
						esseItem += "\n" + parser.currentLine();
						while (parser.nl()) {
							if (parser.currentLineMatches(regexDescLinha2)) {
								obsSubItens += " " + parser.getToken(0);
								esseItem += "\n" + parser.currentLine();
							} else if (parser.currentLineMatches(regexSubItemComoObs)) {
								qsub = Str.strToInt(parser.getToken(0));
								obsSubItens += " +" + (qsub > 1 ? qsub + "x " : "") + parser.getToken(1).trim();
								esseItem += "\n" + parser.currentLine();
							} else break; // quebramos o while
						}
						int posPrd = obsSubItens.indexOf('#', iniSub);
						while (posPrd != -1) {
							// identificou que tem produtos associados... vamos pegar.
							prd = obsSubItens.substring(posPrd + 1);
							if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));
							if (vi.getPrd() == 0) {
								// ainda não tem prd...
								vi.setPrd(Str.strToInt(prd));
							} else {
								vi.setPrdOpcoes(vi.getPrdOpcoes() + (vi.getPrdOpcoes().isEmpty() ? "" : ",") + Str.strToInt(prd));
							}
							posPrd = obsSubItens.indexOf('#', posPrd + 1);
						}
					}
					while (parser.currentLineMatches(regexSubItem)) {
		            	double qsub = parser.getDouble(0);
		            	String desc2 = parser.getToken(1);
		            	double valorSub = parser.getDouble(2);
		            	if (valorSub == 0) break;
		            	valor -= valorSub; 
		            	vi.setVrUnitario(Util.round2(valor / q)); //=ajustamos o valor do item tirando o valor do subitem... e atualizamos o vrUnitario
		            	VendaItem vi2;
		            	vi2 = new VendaItem().setQtd(qsub).setVrUnitario(Util.round2(valorSub / qsub)).setDesc(desc2);
		            	if (desc2.indexOf('#') != -1) {
		            	    // identificou que tem produtos associados... vamos pegar.
		            	    prd = desc2.substring(desc2.indexOf('#') + 1);
		            	    if (prd.indexOf(' ') != -1) prd = prd.substring(0, prd.indexOf(' '));    
		            	    vi2.setPrd(Str.strToInt(prd));  
		            	}
		            	subItens.add(vi2);
		            	parser.nl();
		            }
					// repete enquanto a linha corrente ainda for algum tipo de subitem
					if (!parser.currentLineMatches(regexSubItemComoObs) && !parser.currentLineMatches(regexSubItem)) break;
				}
				if (!obsSubItens.isEmpty()) obs = (obs.isEmpty() ? "" : obs + " - ") + obsSubItens;
				// An item priced only through one option collapses into it. '1 Pizza R$ 40,00'
				// with '  1 Calabresa R$ 40,00' leaves the item unit price at 0, so the line
				// copies the option's fields through setAll. It is described as the item text, ' -
				// ' and the option text, with the option quantity and 'x' in front when the
				// quantities differ.
				if (subItens.size() == 1 && vi.getVrUnitario() == 0) {
		            // somente uma opcao no produto
		            VendaItem vi2 = subItens.get(0);
		            if (vi2.getQtd() != vi.getQtd()) vi2.setDesc(Str.doubleNoDecimalsIf0(vi2.getQtd()) + "x " + vi2.getDesc());
		            String desc1 = vi.getDesc() + " - " + vi2.getDesc();
		            // The option's own notes are appended after ';' before its fields replace the
		            // item's.
		            if (!vi2.getObs().isEmpty()) obs += ";" + vi2.getObs();
		            vi.setAll(vi2);
		            vi.setDesc(desc1);
		            subItens.clear();
		        }
		        vi.setObs(obs);
			} else {
				// nada relacionado a esse item... passamos para a próxima linha
				parser.nl();
			}
		}		

		if (parser.findLine(regexTaxaEntrega)) {
			if (parser.getDouble(1) > 0) {
				VendaItem vi = new VendaItem().setQtd(1).setVrUnitario(parser.getDouble(1)).setDesc(parser.getToken(0).trim()).setPrd(prdTaxa); 
				itens.add(vi);
			}
		}
		if (parser.findLine(regexDesconto)) {
			if (parser.getDouble(1) > 0) {
				venda.setVrDescontos(parser.getDouble(1));
			}
		}
		
		if (parser.findLine(regexTotal)) {
			if (parser.getDouble(1) > 0) {
				venda.setVrPagamentos(parser.getDouble(1));
			}
		}
		
		// The line after the payment header names the payment; a blank line or an online-paid line
		// adds nothing. 'VALE - X' is rewritten as 'Vale Refeicao - X'. The text is set as
		// fpg_desc on a transient VendaPagamento attached to the Venda.
		if (parser.findLine(regexFormaPagamento)) {
			if (parser.nl()) {
				if (!parser.currentLineMatches(regexPagoOnLine) && !parser.currentLine().trim().isEmpty()) {
					String fpgDesc = parser.currentLine().trim();
					if (fpgDesc.startsWith("VALE - ")) {
						fpgDesc = "Vale Refeicao - " + fpgDesc.substring(fpgDesc.indexOf("- ") + 2);
					} 
					VendaPagamento vp = new VendaPagamento();
					vp.set("fpg_desc", fpgDesc);
					venda.setTransient(vp);
				}
			}
			
		}
		
		// The CPF is optional and is read from the fiscal-note line after the payment section.
		if (parser.findLine(".*Incluir CPF na nota fiscal:\\s(\\d*\\S*)\\s*$")) cliente.setCPF(parser.getToken(0).trim());
		return venda;
	}
	
	/**
	 * Reads the customer block from a parser whose current line already matched the Nome pattern,
	 * so token 0 is the name. Every later field is optional and is searched for in a fixed order:
	 * phone, address, neighbourhood, complement, reference, city with state, postal code.
	 */
	public static Cliente getClienteFromContentPadraoIFood(Parser parser) {
		Cliente cliente = new Cliente();
		cliente.setNome(parser.getToken(0).trim());
		if (parser.findLine("Telefone:\\s(\\S*.*?)\\s*$")) cliente.setFone(parser.getToken(0).trim());
		if (parser.findLine("Endereco:\\s(\\S*.*?)\\s*$")) {
			String endereco = parser.getToken(0);
			int count = 0;
			// Continues the address over up to three lines until the Bairro line, the same rule
			// the alternate parser applies.
			while (parser.nl() && count <= 2 && !parser.currentLine().matches("Bairro:\\s(\\S*.*?)\\s*$")) {
				endereco += " " + parser.currentLine(); // = pode concatenar algumas linhas até encontrar bairro...
				count++;
			}
			cliente.setEndereco(endereco.trim());
		}
		if (parser.findLine("Bairro:\\s(\\S*.*?)\\s*$")) cliente.setBairro(parser.getToken(0).trim());
		if (parser.findLine("Comp:\\s(\\S*.*?)\\s*$")) cliente.setEndereco(cliente.getEndereco().trim() + " " + parser.getToken(0).trim()); //= adiciona para que fique melhor visto
		if (parser.findLine("Ref:\\s(\\S*.*?)\\s*$")) cliente.setPontoReferencia(parser.getToken(0).trim());
		// 'Cidade: Santos - SP' gives city 'Santos' and state 'SP'. A city line without ' - '
		// followed by two word characters is ignored.
		if (parser.findLine("Cidade:\\s(\\S*.*?) - (\\w\\w)\\s*$")) {
			cliente.setCidade(parser.getToken(0).trim());
			cliente.setUF(parser.getToken(1).trim());
		}
		if (parser.findLine("CEP:\\s(\\S*.*?)\\s*$")) cliente.setCEP(parser.getToken(0).trim());
		return cliente;
	}
}
