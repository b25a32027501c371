package renrenix.cmds.vd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.Integracao;
import renrenix.entities.Mesa;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoIO;
import renrenix.entities.ProdutoItem;
import renrenix.entities.Sms;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.VendaItem;
import telnovo.db.DB;

public class VendasCmdTest {

	@Test
	public void theFloorShowsTheShiftsSalesAndThenOnlyWhatChanged() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Cerveja", 10);
		int vd = l.venda("Varanda", prd, 2);
		String tudo = l.vendas("getTudo", "log", "0");
		assertTrue(tudo, tudo.contains("\"vd_mesadesc\":\"Varanda\"") && tudo.contains("\"vd_vrfalta\":22,"));
		String log = "" + Loja.num(tudo, "log");
		assertTrue(l.vendas("getTudo", "log", log).contains("\"_vd\":[],\"_semMudancas\":\"S\""));
		l.vendas("setPessoas", "vd", "" + vd, "vd_pessoas", "3");
		assertTrue(l.vendas("getTudo", "log", log).contains("\"vd_pessoas\":3,"));

		assertTrue(l.vendas("getFila").contains("\"itm_desc\":\"Cerveja\",\"itm_hrlancamento\""));
		assertEquals(Loja.num(tudo, "trn"), Loja.num(l.vendas("getTurnoCorrente"), "trn"));
		assertTrue(l.vendas("getVendaCompleta", "vd", "" + vd).contains("\"_vd_vrrepique\":2,"));
		assertTrue(l.vendas("getAudit", "vd", "" + vd).contains("\"log_texto\":\"confirma carrinho\""));

		// a card transaction of the amount owed, as the card network's feed leaves it
		Integracao i = new Integracao().setEmp(l.emp).setTipo("Cielo-Transaction").setId("778899").setValor(22).setProcessado(true)
				.setHrInclusao(new Date()).setDados("{\"pag_autorizacao\":\"4455\"}");
		i.insert();
		DB.closeThreadConnection();
		assertTrue(l.vendas("getIntegracao", "itg", "" + i.getItg()).contains("\"_renrenix.entities.Venda\":[{\"vd\":" + vd + ",\"vd_mesadesc\":\"Varanda\""));
		assertTrue(l.vendas("getTudo", "log", "0").contains("\"itg_id\":\"778899\",\"_renrenix.entities.Venda\":[{\"vd\":" + vd));
	}

	@Test
	public void salesOpenOnATableForACustomerInSequenceAndForDelivery() throws Exception {
		Loja l = new Loja("A$30*1");
		new Mesa(l.emp, 7).setDesc("Mesa 7").insert();
		DB.closeThreadConnection();
		assertTrue(l.vendas("novaVenda", "mes", "7", "vd_mesadesc", "", "vd_pessoas", "0").contains("\"vd_pessoas\":1,"));
		assertTrue(new Mesa(l.emp, 7).retrieve().isAberta());

		String v = l.vendas("novaVendaIndividual", "vd_mesadesc", "5-joao", "vd_pessoas", "0", "cli", "0", "cli_fone", "99998888", "cli_cpf", "", "cli_email",
				"Maria@Example.com", "cli_nome", "maria", "cli_sexo", "f", "cli_obs", "", "cli_dtnasc", "", "vd_perfil", "0");
		assertTrue(v, v.contains("\"vd_mesadesc\":\"05 joao\"") && v.contains("\"cli_fone\":\"11-99998888\"") && v.contains("\"vd_perfil\":\"A\""));
		assertTrue(v, v.contains("\"vd_vrpagamentos\":30,"));

		assertEquals("{\"vd\":\"06\"}", l.vendas("getProximaNumeracao").trim());
		assertTrue(l.vendas("novaVendaSequencial").contains("\"vd_mesadesc\":\"06\""));

		String d = l.vendas("abreVendaDeliv", "cli", "0", "cli_fone", "(11) 3333-4444", "cli_cpf", "", "cli_nome", "Ana Paula", "cli_cep", "01001-000",
				"cli_endereco", "Rua A, 1", "cli_pontoreferencia", "", "cli_bairro", "Centro", "cli_cidade", "Sao Paulo", "cli_uf", "SP", "cli_email", "");
		assertTrue(d, d.contains("\"vd_mesadesc\":\"Dv 01 Ana Paul\"") && d.contains("\"vd_delivery\":\"S\""));
		assertTrue(l.vendas("getVendaCliente", "vd", "" + Loja.num(d, "vd")).contains("\"cli_cep\":\"01001000\""));
	}

	@Test
	public void itemsGoThroughTheBasketToTheKitchen() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Pizza", 40);
		String vd = "" + Loja.num(l.vendas("novaVenda", "mes", "0", "vd_mesadesc", "Fundos", "vd_pessoas", "2"), "vd");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "sem cebola");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "2", "itm_obs", "");
		assertTrue(l.vendas("getVendaCarrinho", "vd", vd).contains("\"itm\":2,\"itm_desc\":\"Pizza\",\"itm_qtd\":2"));
		assertEquals("{\"list\":[]}", l.vendas("confirmaCarrinho", "vd", vd, "itm0", "1", "itm1", "2", "itmQ", "2").trim());

		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		assertEquals("{\"list\":[]}", l.vendas("delVendaItemCarrinho", "vd", vd, "itm", "3").trim());
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		l.vendas("limpaCarrinho", "vd", vd, "itm0", "3", "itm1", "3", "itmQ", "1");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		assertTrue(l.vendas("limpaCesta", "vd", vd).contains("\"itm\":3,"));

		// a second one like the first, confirmed at once with its note
		l.vendas("addVendaItemConfirmado", "vd", vd, "itm", "1", "prd", "" + prd, "itm_qtd", "1");
		assertTrue(l.vendas("setItemObs", "vd", vd, "itm", "2", "itm_obs", "bem passada").contains("|bem passada\""));
		assertTrue(l.vendas("setItemPrioritario", "vd", vd, "itm", "1").contains("\"itm_prioridade\":1}"));
		assertTrue(l.vendas("setItemPrioritario", "vd", vd, "itm", "3").contains("\"itm_prioridade\":2}"));
		assertTrue(l.vendas("setItemUrgente", "vd", vd, "itm", "2").contains("\"itm_urgente\":\"S\""));
		String itens = l.vendas("getVendaItens", "vd", vd);
		assertTrue(itens, itens.contains("\"itm\":3,\"itm_clientelancou\":\"N\",\"itm_hrlancamento\"") && itens.contains("\"itm_obs\":\"sem cebola\",\"itm_prioridade\":2"));
		assertTrue(l.vendas("getFila").contains("\"itm_qtd\":2,\"itm_status\":\"C\""));
		assertTrue(l.vendas("getVendaCompleta", "vd", vd).contains("\"vd_vrprodutos\":160,"));
	}

	@Test
	public void confirmingPricesTheOptionsLaunchesAutomaticItemsAndUsesUpTheInputsOfWhatIsDeliveredAtOnce() throws Exception {
		Loja l = new Loja();
		int caip = l.produto("Caipirinha", 15), gelo = l.produto("Gelo", 1), suco = l.produto("Suco", 8), laranja = l.produto("Laranja", 2);
		new ProdutoItem(l.emp, caip, 1).setPrdComponente(gelo).setQtd(1.0).setLancaAutomatico(true).set("pit_precoadicional", 1).insert();
		new ProdutoItem(l.emp, caip, 2).setPrdComponente(gelo).setQtd(1.0).setOpcao("Copo:Grande").set("pit_precoadicional", 3).insert();
		new Produto(l.emp, suco).setEntregaImediata(true).update();
		new ProdutoItem(l.emp, suco, 1).setPrdComponente(laranja).setQtd(3.0).setGastoAutomatico(true).insert();
		DB.closeThreadConnection();
		String vd = "" + Loja.num(l.vendas("novaVenda", "mes", "0", "vd_mesadesc", "Bar", "vd_pessoas", "1"), "vd");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + caip, "itm_qtd", "2", "itm_obs", "", "prd_opcoes", "2");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + suco, "itm_qtd", "1", "itm_obs", "");
		l.vendas("confirmaCarrinho", "vd", vd, "itm0", "1", "itm1", "2", "itmQ", "2");
		String itens = l.vendas("getVendaItens", "vd", vd);
		assertTrue(itens, itens.contains("\"itm_desc\":\"Caipirinha |Grande\"") && itens.contains("\"itm_status\":\"C\",\"itm_vrcheio\":36,\"itm_vrunitario\":18,"));
		assertTrue(itens, itens.contains("\"itm_desc\":\"Gelo\"") && itens.contains("\"itm_origem\":1,\"itm_qtd\":2,\"itm_status\":\"C\""));
		assertTrue(itens, itens.contains("\"itm_qtd\":1,\"itm_status\":\"K\""));
		VendaItem insumo = new VendaItem().retrieveOne("select i.* from Venda v join VendaItem i on i.emp=v.emp and i.vd=v.vd where v.emp=? and v.vd_mesadesc='Insumo'", l.emp);
		DB.closeThreadConnection();
		assertEquals(laranja + " 3.0 K", insumo.getPrd() + " " + insumo.getQtd() + " " + insumo.getStatus());
	}

	@Test
	public void whereTheWaiterIsAskedForItemsAreOrderedInTheWaitersName() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Chope", 9), garcom = l.usr + 1;
		new Usuario(garcom).setNome("Garcom " + garcom).setEmail("garcom" + garcom + "@renrenix.example").insert();
		new EmpresaUsuario(l.emp, garcom).setPapeis("1").setAtivo(true).set("eus_lancaproduto", "S").insert();
		new Config(l.emp, Config.V.NAVEGACAO_SOLICITA_GARCOM_LANCAMENTO).setValorString("S").insert();
		DB.closeThreadConnection();
		String vd = "" + Loja.num(l.vendas("novaVenda", "mes", "0", "vd_mesadesc", "Deck", "vd_pessoas", "1"), "vd");
		assertTrue(l.vendas("getTudo", "log", "0").contains("\"_renrenix.entities.Usuario\":[{\"usr\":" + garcom + ",\"usr_nome\":\"Garcom " + garcom + "\"}]"));
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "", "usr_lancou", "" + garcom);
		assertTrue(l.vendas("getVendaItens", "vd", vd).contains("\"usr_lancou\":" + garcom + ","));
		assertTrue(l.vendas("getAudit", "vd", vd).contains("q=1.0 pelo usuário: Garcom " + garcom));
		l.recusa("Opção não disponível para este usuário", "addVendaItemConfirmado", "vd", vd, "prd", "" + prd, "itm_qtd", "1");
	}

	@Test
	public void aSaleIsRenamedMovedAndRepricedAndAnItemCancelled() throws Exception {
		Loja l = new Loja("A$30*1 B$20");
		new Mesa(l.emp, 3).setDesc("Mesa 3").insert();
		int prd = l.produto("Vinho", 10.50);
		String vd = "" + l.venda("Terraco", prd, 1);
		assertTrue(l.vendas("setDesc", "vd", vd, "vd_mesadesc", "Sacada").contains("\"vd_mesadesc\":\"Sacada\""));
		assertTrue(l.vendas("setMesa", "vd", vd, "mes", "3").contains("\"vd_mesadesc\":\"Mesa 3\""));
		l.vendas("setPessoas", "vd", vd, "vd_pessoas", "2");
		// profile A's couvert is paid at once, B's is owed
		String v = l.vendas("mudaPerfil", "vd", vd, "vd_perfil", "ab");
		assertTrue(v, v.contains("\"vd_perfil\":\"AB\"") && v.contains("\"vd_vrpagamentos\":30,") && v.contains("\"_vd_vrcouvert\":50,"));
		assertTrue(l.vendas("setRepiqueFixo", "vd", vd, "vd_vrrepique", "5").contains("\"vd_vrrepique\":5"));
		assertTrue(l.vendas("mudaSenha", "vd", vd).matches(".*\"vd_senha\":\"00" + vd + "\\d{3}\".*"));
		v = l.vendas("mudaDescricaoEValores", "vd", vd, "itm_desc1", "Vinho tinto", "itm_vrunitario1", "10,60");
		assertTrue(v, v.contains("\"itm_desc\":\"Vinho tinto\"") && v.contains("\"vd_vrprodutos\":10.6,") && v.contains("\"vd_vrfalta\":35.6,"));
		v = l.vendas("setItemAvulso", "vd", vd, "itm", "1", "itm_desc", "Vinho da casa", "itm_qtd", "1", "itm_vrunitario", "10.60", "itm_vrdesconto", "0.10");
		assertTrue(v, v.contains("\"itm_desc\":\"Vinho da casa\"") && v.contains("\"itm_vrdesconto\":0.1}"));

		// 0.66 owed on 10.60 of wine, 1.06 of service and 50 of couvert: 0.59 off the wine, and the service charge fixed to what is left
		l.vendas("setItemAvulso", "vd", vd, "itm", "1", "itm_desc", "Vinho da casa", "itm_qtd", "1", "itm_vrunitario", "10.60", "itm_vrdesconto", "0");
		l.vendas("setRepiqueFixo", "vd", vd, "vd_vrrepique", "");
		assertTrue(l.post("renrenix.cmds.GerenciaCmd/inserePagamento", "vd", vd, "fpg", "1", "pag_valor", "31").contains("\"vd_vrfalta\":0.66,"));
		String a = l.vendas("arredondaFalta", "vd", vd);
		assertTrue(a, a.contains("\"vd_vrfalta\":0,") && a.contains("\"vd_motivodesconto\":\"arredondamento\"") && a.contains("\"vd_vrrepique\":0.99,"));

		assertTrue(l.vendas("cancelaItem", "vd", vd, "itm", "1", "itm_obs", "desistiu").contains("\"itm_qtd\":-1,"));
		v = l.vendas("getVendaCompleta", "vd", vd);
		assertTrue(v, v.contains("\"vd_vrprodutos\":0,") && v.contains("\"itm\":1,\"itm_clientelancou\":\"N\",\"itm_destino\":2,"));
	}

	@Test
	public void twoSalesAreMergedAndSplitAgain() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Suco", 8);
		String vd0 = "" + l.venda("Mesa A", prd, 1), vd1 = "" + l.venda("Mesa B", prd, 2);
		assertTrue(l.vendas("getVendasAbertasParaAgregar", "vd", vd0).contains("\"vd\":" + vd1 + ","));
		String v = l.vendas("agregarVendas", "vd0", vd0, "vd1", vd1);
		assertTrue(v, v.contains("\"vd_pessoas\":2,") && v.contains("\"vd_vrprodutos\":24,") && v.contains("\"itm_origem\":1,\"itm_qtd\":2,"));
		assertTrue(l.vendas("getVendasParaDesAgregar", "vd", vd0).contains("\"vd\":" + vd1 + ",\"vd_mesadesc\":\"Mesa B\",\"itm_qtd\":2,"));
		assertTrue(l.vendas("desagregarVendas", "vd0", vd0, "vd1", vd1).contains("\"vd_vrprodutos\":8,"));
		v = l.vendas("getVendaCompleta", "vd", vd1);
		assertTrue(v, v.contains("\"vd_vrprodutos\":16,") && !v.contains("vd_hrfechamento"));
	}

	@Test
	public void theCustomerGetsTheBillByEMailAndSmsOnPaperAndChecksOut() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(Integer.parseInt(GuruDB.getConfig().getProperty("mail.port")), "localhost", "smtp"));
		smtp.start();
		smtp.setUser("renrenix@localhost", "renrenix");
		try {
			Loja l = new Loja();
			String vd = "" + l.venda("Balcao 1", l.produto("Bolo", 12), 1);
			String c = l.vendas("setVendaCliente", "vd", vd, "cli", "0", "cli_fone", "11 98888-7777", "cli_cpf", "", "cli_nome", "Carla", "cli_cep", "",
					"cli_endereco", "", "cli_pontoreferencia", "", "cli_bairro", "", "cli_cidade", "", "cli_uf", "", "cli_email", "carla@example.com",
					"cli_sexo", "F", "cli_obs", "", "cli_dtnasc", "");
			String cli = "" + Loja.num(c, "cli");
			assertTrue(l.vendas("getVendaCliente", "vd", vd).contains("\"cli\":" + cli + ","));

			// the phone gateway takes the SMS and says it was sent
			Config fone = new Config(l.emp, Config.V.SMS_ANDROID_ID).setValorString("fone" + l.emp);
			fone.insert();
			DB.closeThreadConnection();
			Thread gateway = new Thread(() -> {
				try {
					String[] p = { "emp", "" + l.emp, "androidId", "fone" + l.emp, "cfg", "" + fone.getInt("cfg"), "cfg_int", "1", "_wait", "15", "sms", "" };
					p[11] = "" + Loja.num(new Cliente().post("renrenix.cmds.SmsCmd/getSmsToSend", p), "sms");
					p[9] = "0";
					new Cliente().post("renrenix.cmds.SmsCmd/getSmsToSend", p);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			gateway.start();
			String r = l.vendas("enviaEMailSms", "vd", vd, "cli", cli, "cli_fone", "11 98888-7777", "cli_email", "carla@example.com", "cli_nome", "Carla");
			assertTrue(r, r.contains("e-mail enviado para carla@example.com") && r.contains("SMS enviado para 11 98888-7777"));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("carla@example.com", mail.getAllRecipients()[0].toString());
			assertTrue(((String) mail.getContent()).contains("/consumidor/?page=conta&emp=" + l.emp + "&hash="));
			Sms sms = new Sms().retrieveOne("select * from Sms where emp=?", l.emp);
			DB.closeThreadConnection();
			assertTrue(sms.getString("sms_body").contains("Sua conta em Loja " + l.emp) && sms.getHrFone() != null);

			String conta = l.vendas("imprime/conta", "vd", vd);
			assertTrue(conta, conta.contains("Mesa: Balcao 1") && conta.contains("<td>Bolo</td><td align=\"right\">12.00</td>") && conta.contains("13.20"));

			l.fecha(Integer.parseInt(vd));
			assertTrue(l.vendas("checkout", "vd", vd).contains("\"vd_hrsaida\""));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void theScaleOpensNumberedSalesThatGrowSwapMergeAndCancel() throws Exception {
		Loja l = new Loja();
		int kg = l.produto("Buffet kg", 60), suco = l.produto("Suco", 8), agua = l.produto("Agua", 4);
		l.vendas("novaVendaSequencial");
		String a = l.vendas("vendaAutomaticaBalanca", "prd", "" + kg, "itm_qtd", "0.5", "_imprimeComanda", "N");
		assertTrue(a, a.contains("\"vd_mesadesc\":\"02\"") && a.contains("\"vd_vrprodutos\":30,") && a.contains("\"itm_status\":\"C\""));
		String vd = "" + Loja.num(a, "vd");
		assertTrue(l.vendas("addVendaItemAutomaticaBalanca", "vd", vd, "prd", "" + suco, "itm_qtd", "1", "_imprimeComanda", "N").contains("\"itm_desc\":\"Suco\""));
		assertTrue(l.vendas("trocaProdutoVendaAutomaticaBalanca", "vd", vd, "itm", "2", "prd0", "" + suco, "prd1", "" + agua, "_imprimeComanda", "N")
				.contains("\"itm_desc\":\"Agua\""));
		String v = l.vendas("agregaVendaAutomaticaBalanca", "vd", vd, "vd_mesadesc", "1", "_imprimeComanda", "N");
		assertTrue(v, v.contains("\"vd_mesadesc\":\"01\""));
		assertTrue(l.vendas("getVendaCompleta", "vd", "" + Loja.num(v, "vd")).contains("\"vd_vrprodutos\":34,"));
		assertTrue(l.vendas("getVendaCompleta", "vd", vd).contains("\"vd_hrfechamento\""));

		String b = l.vendas("vendaAutomaticaBalanca", "prd", "" + kg, "itm_qtd", "0.3", "_imprimeComanda", "S");
		assertTrue(b, b.contains("\"vd_mesadesc\":\"03\""));
		assertTrue(l.vendas("cancelaVendaAutomaticaBalanca", "vd", "" + Loja.num(b, "vd")).contains("\"vd_hrfechamento\""));
		v = l.vendas("getVendaCompleta", "vd", "" + Loja.num(b, "vd"));
		assertTrue(v, v.contains("\"vd_vrprodutos\":0,") && v.contains("\"_renrenix.entities.VendaItem\":[]"));
	}

	@Test
	public void aClosedSaleIsReopenedAndMovedToAnotherShift() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Cafe", 5);
		int vd = l.venda("Mesa 2", prd, 1);
		l.fecha(vd);
		assertTrue(l.vendas("desFinaliza", "vd", "" + vd).contains("\"vd_hrfechamento\":null"));
		assertTrue(l.vendas("getTudo", "log", "0").contains("\"vd_mesadesc\":\"Mesa 2\""));

		// a closed shift of yesterday takes the sale, and its stock output with it
		l.fecha(vd);
		Turno t = new Turno(l.emp).setDtGerencial(new Date(System.currentTimeMillis() - 86400000)).setStatus("X");
		t.insert();
		DB.closeThreadConnection();
		assertTrue(l.vendas("mudaTurnoDeVenda", "vd", "" + vd, "trn", "" + t.getTrn()).contains("\"trn\":" + t.getTrn() + ","));
		ProdutoIO io = new ProdutoIO().retrieveOne("select * from ProdutoIO where emp=? and trn=?", l.emp, t.getTrn());
		DB.closeThreadConnection();
		assertEquals(-1, io.getQtd(), 0);
	}

	@Test
	public void openingAndRenamingRefuseInternalNamesNamesInUseAndOpenTables() throws Exception {
		Loja l = new Loja();
		new Mesa(l.emp, 7).setDesc("Mesa 7").insert();
		DB.closeThreadConnection();
		l.recusa("Nome de mesa de uso interno.", "novaVenda", "mes", "0", "vd_mesadesc", "Perda", "vd_pessoas", "1");
		l.vendas("novaVenda", "mes", "7", "vd_mesadesc", "", "vd_pessoas", "1");
		l.recusa("Mesa já está aberta", "novaVenda", "mes", "7", "vd_mesadesc", "Janela", "vd_pessoas", "1");
		String vd = "" + Loja.num(l.vendas("novaVenda", "mes", "0", "vd_mesadesc", "Varanda", "vd_pessoas", "1"), "vd");
		l.recusa("Já há uma mesa com esta descrição", "novaVenda", "mes", "0", "vd_mesadesc", "Varanda", "vd_pessoas", "1");
		l.recusa("Já há uma venda aberta com o mesmo nome", "setDesc", "vd", vd, "vd_mesadesc", "Mesa 7");
		l.recusa("no máximo 40 caracteres", "setDesc", "vd", vd, "vd_mesadesc", "Varanda do fundo perto da porta da cozinha");
		l.recusa("CPF inválido", "novaVendaIndividual", "vd_mesadesc", "", "vd_pessoas", "1", "cli", "0", "cli_fone", "", "cli_cpf", "123.456.789-00",
				"cli_email", "", "cli_nome", "Rui", "cli_sexo", "", "cli_obs", "", "cli_dtnasc", "", "vd_perfil", "0");
	}

	@Test
	public void theBasketRefusesStaleEmptyOrClosedRequests() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Pastel", 7);
		String vd = "" + Loja.num(l.vendas("novaVenda", "mes", "0", "vd_mesadesc", "Banco", "vd_pessoas", "1"), "vd");
		l.recusa("Cesta de compras vazia", "confirmaCarrinho", "vd", vd, "itm0", "0", "itm1", "0", "itmQ", "0");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		l.recusa("Cesta de compras desatualizada", "confirmaCarrinho", "vd", vd, "itm0", "1", "itm1", "1", "itmQ", "1");
		l.recusa("Cesta de compras desatualizada", "limpaCarrinho", "vd", vd, "itm0", "0", "itm1", "0", "itmQ", "0");
		l.vendas("confirmaCarrinho", "vd", vd, "itm0", "1", "itm1", "2", "itmQ", "2");
		l.recusa("Produto inexistente no carrinho", "delVendaItemCarrinho", "vd", vd, "itm", "1");
		l.fecha(Integer.parseInt(vd));
		l.recusa("Venda fechada", "addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
	}

	@Test
	public void cancellingRoundingAndProfilesRefuseWhatTheyCannotApplyTo() throws Exception {
		Loja l = new Loja("A$30*1 B$20");
		int prd = l.produto("Torta", 9);
		String vd = "" + l.venda("Sofa", prd, 1);
		l.vendas("addVendaItem", "vd", vd, "prd", "" + prd, "itm_qtd", "1", "itm_obs", "");
		l.recusa("Item ainda na cesta", "cancelaItem", "vd", vd, "itm", "2", "itm_obs", "");
		l.vendas("cancelaItem", "vd", vd, "itm", "1", "itm_obs", "");
		l.recusa("Item transferido ou cancelado", "cancelaItem", "vd", vd, "itm", "1", "itm_obs", "");
		l.vendas("confirmaCarrinho", "vd", vd, "itm0", "0", "itm1", "0", "itmQ", "0");
		l.recusa("Arredondamentos somente até R$1", "arredondaFalta", "vd", vd);
		l.recusa("Perfil não pode ser maior que o número de pessoas", "mudaPerfil", "vd", vd, "vd_perfil", "AB");
		l.vendas("mudaPerfil", "vd", vd, "vd_perfil", "B");
		l.recusa("Perfil já é B", "mudaPerfil", "vd", vd, "vd_perfil", "b");
	}

	@Test
	public void correctionsCheckoutMailAndSplitCheckTheSalesState() throws Exception {
		Loja l = new Loja();
		int prd = l.produto("Cha", 3);
		String vd = "" + l.venda("Poltrona", prd, 1), vd2 = "" + l.venda("Puff", prd, 1);
		l.recusa("Venda não está fechada.", "desFinaliza", "vd", vd);
		l.recusa("Venda precisa necessariamente estar fechada.", "mudaTurnoDeVenda", "vd", vd, "trn", "0");
		l.recusa("Venda não encerrada", "checkout", "vd", vd);
		l.recusa("Venda aberta não pode ser desagregada", "desagregarVendas", "vd0", vd, "vd1", vd2);
		l.recusa("Necessário informar e-mail e/ou telefone.", "enviaEMailSms", "vd", vd, "cli", "0", "cli_fone", "", "cli_email", "", "cli_nome", "");
		l.fecha(Integer.parseInt(vd));
		l.recusa("Turno da venda já é 1", "mudaTurnoDeVenda", "vd", vd, "trn", "1");
		l.vendas("checkout", "vd", vd);
		l.recusa("Checkout já realizado anteriormente", "checkout", "vd", vd);
	}

	@Test
	public void theScaleTakesGramsAndRefusesChangesItCannotMake() throws Exception {
		Loja l = new Loja();
		int kg = l.produto("Buffet kg", 60), suco = l.produto("Suco", 8);
		new Produto(l.emp, kg).setQtdDouble(true).update();
		DB.closeThreadConnection();
		String vd = "" + Loja.num(l.vendas("vendaAutomaticaBalanca", "prd", "" + suco, "itm_qtd", "1", "_imprimeComanda", "N"), "vd");
		l.recusa("Quantidade Inválida", "addVendaItemAutomaticaBalanca", "vd", vd, "prd", "" + kg, "itm_qtd", "0", "_imprimeComanda", "N");
		assertTrue(l.vendas("addVendaItemAutomaticaBalanca", "vd", vd, "prd", "" + kg, "itm_qtd", "350", "_imprimeComanda", "N").contains("\"itm_qtd\":0.35,"));
		l.recusa("Venda já foi alterada", "trocaProdutoVendaAutomaticaBalanca", "vd", vd, "itm", "2", "prd0", "" + suco, "prd1", "" + kg, "_imprimeComanda", "N");
		l.recusa("Venda com vários produtos não pode ser cancelada", "cancelaVendaAutomaticaBalanca", "vd", vd);
		l.recusa("Venda destino inválida '9'.", "agregaVendaAutomaticaBalanca", "vd", vd, "vd_mesadesc", "9", "_imprimeComanda", "N");
	}
}
