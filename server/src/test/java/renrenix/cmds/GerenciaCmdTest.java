/*
 * Exercises GerenciaCmd, the manager's shift and till commands, on company 60 through the
 * Restaurante fixture, a fresh instance of which is made before each test. r.turno opens a shift
 * and r.venda opens a sale, each returning its id as text. The tests follow a shift through
 * opening, staff access, payments and closing, and the transition that carries open sales into a
 * new shift. They also cover the refusals on empty, old or negative-cash shifts, cash with change
 * and card payments through a TEF terminal, and the shift reports. fecha sets a sale's closing
 * time directly, which the closing and payment commands then treat as closed.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renrenix.cmds.Restaurante.GER;
import static renrenix.cmds.Restaurante.VD;
import static renrenix.cmds.Restaurante.campo;

import java.util.Date;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Integracao;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;

public class GerenciaCmdTest {
	private Restaurante r;

	@Before
	public void restaurante() throws Exception {
		r = new Restaurante();
	}

	/** As the fiscal document's emission closes a sale (NFCmd). */
	private static void fecha(String vd) throws Exception {
		// The sale counts as closed once its closing time is set.
		new Venda(60, Integer.parseInt(vd)).setHrFechamento(new Date()).update();
		DB.closeThreadConnection();
	}

	// shift lifecycle

	@Test
	public void aShiftOpensOnceTakesItsStaffAndClosesWhenNoSaleIsOpen() throws Exception {
		String trn = r.turno();
		// Asking for a new shift while trn is open returns text naming trn.
		assertTrue(r.post(GER + "novoTurno", "usr_gerente", "60", "trn_desc", "", "trn_dtgerencial", "", "trn_caixainicio", "0", "trn_couvert", "",
				"trn_manobrista", "0").contains("Turno " + trn + " ("));
		String t = r.post(GER + "atualizaTurno", "trn", trn, "usr_gerente", "60", "trn_desc", "Jantar", "trn_dtgerencial", EstoqueCmdTest.dia(0),
				"trn_caixainicio", "150", "trn_couvert", "", "trn_manobrista", "0");
		// Besides the edited fields, the shift carries a default repique percentage of 10.
		assertTrue(t, t.contains("\"trn_desc\":\"Jantar\"") && t.contains("\"trn_caixainicio\":150") && t.contains("\"trn_percrepiquedefault\":10"));

		// With access N on this shift, user 60 cannot open sales; S restores access.
		r.post(GER + "setTurnoUsuario", "trn", trn, "usr", "60", "tus_acesso", "N");
		assertTrue(r.post(VD + "novaVenda", "mes", "0", "vd_mesadesc", "Mesa 1", "vd_pessoas", "1").contains("Usuário não tem acesso a este turno"));
		r.post(GER + "setTurnoUsuario", "trn", trn, "usr", "60", "tus_acesso", "S");
		assertTrue(r.post(GER + "getTurnoUsuarios", "trn", trn).contains("\"usr_nome\":\"Gerente\",\"usr_password\""));

		String vd = r.venda("Mesa 1", "1", "2");
		// Closing is refused while any sale of the shift has no closing time.
		assertEquals("Turno possui 1 vendas não fechadas.", r.post(GER + "finalizaTurno", "trn", trn).trim());
		r.post(GER + "inserePagamento", "vd", vd, "fpg", "1", "pag_valor", "22");
		fecha(vd);
		String fim = r.post(GER + "finalizaTurno", "trn", trn);
		// The final cash is the starting 150 plus the 22 paid in cash: 172.
		assertTrue(fim, fim.contains("\"trn_status\":\"X\"") && fim.contains("\"trn_caixafim\":172"));
		// Closing sets the company's current shift back to 0.
		assertEquals(0, new Empresa(60).retrieve().getTrn());
		assertEquals("X", new Turno(60, Integer.parseInt(trn)).retrieve().getStatus());
	}

	@Test
	public void aShiftIsClosedIntoANewOneWithItsOpenSalesWhenTheCompanyAllowsIt() throws Exception {
		String trn = r.turno();
		String fechada = r.venda("Mesa 1", "1", "1");
		r.post(GER + "inserePagamento", "vd", fechada, "fpg", "1", "pag_valor", "11");
		fecha(fechada);
		String aberta = r.venda("Mesa 2", "2", "1");
		r.post(GER + "inserePagamento", "vd", aberta, "fpg", "3", "pag_valor", "10");
		// Transition is refused until the company setting NAVEGACAO_PERMITE_TRANSICAO_TURNO is S.
		assertTrue(r.post(GER + "transicionaTurno", "trn", trn, "vd", "1", "vd_vrpagamentos", "10").contains("Transição de turno não configurada"));

		Restaurante.config(Config.V.NAVEGACAO_PERMITE_TRANSICAO_TURNO, "S");
		// vd_vrpagamentos must equal the payments recorded on the open sale, 10; the 5 sent here
		// is refused with the actual value.
		assertTrue(r.post(GER + "transicionaTurno", "trn", trn, "vd", "1", "vd_vrpagamentos", "5").contains("Houve alteração no valor de pagamentos [10.0]"));
		// The reply is cut to start at the second payment, so campo reads that payment's pag.
		String pag = campo(r.post(GER + "inserePagamento", "vd", aberta, "fpg", "1", "pag_valor", "5").replaceAll(".*\"pag\":2", "\"pag\":2"), "pag");
		// A cash payment (method 1) on a sale that would be carried over blocks the transition, so
		// it is deleted next.
		assertTrue(r.post(GER + "transicionaTurno", "trn", trn, "vd", "1", "vd_vrpagamentos", "15").contains("Pagamentos em dinheiro não permitidos"));
		r.post(GER + "deletePagamento", "vd", aberta, "pag", pag);

		String velho = r.post(GER + "transicionaTurno", "trn", trn, "vd", "1", "vd_vrpagamentos", "10");
		// The old shift closes at 111, which is 11 in cash on a starting 100; the report test
		// shows the same start as 133 − 33.
		assertTrue(velho, velho.contains("\"trn_status\":\"X\"") && velho.contains("\"trn_caixafim\":111"));
		Empresa e = new Empresa(60).retrieve();
		Turno novo = new Turno(60, e.getTrn()).retrieve();
		assertEquals(111, novo.getCaixaInicio(), 0);
		// The open sale now belongs to the company's new current shift, which starts with the old
		// shift's final cash.
		assertEquals(e.getTrn(), new Venda(60, Integer.parseInt(aberta)).retrieve().getTrn());

		// the new shift holds the open sale alone: it is deleted on the way and hands its cash on
		assertTrue(r.post(GER + "transicionaTurno", "trn", "" + e.getTrn(), "vd", "1", "vd_vrpagamentos", "10").contains("\"trn_caixafim\":111"));
		assertNull(new Turno(60, e.getTrn()).retrieve());
		assertEquals(111, new Turno(60, new Empresa(60).retrieve().getTrn()).retrieve().getCaixaInicio(), 0);
	}

	@Test
	public void aShiftWithoutSalesIsDeletedOnClosingAndOneEndingWithNegativeCashStaysOpen() throws Exception {
		String trn = r.turno();
		// A shift with no sales is removed on closing instead of being marked X.
		r.post(GER + "finalizaTurno", "trn", trn);
		assertNull(new Turno(60, Integer.parseInt(trn)).retrieve());
		// A management date more than 30 days from today is refused.
		assertTrue(r.post(GER + "novoTurno", "usr_gerente", "60", "trn_desc", "", "trn_dtgerencial", "2000-01-01", "trn_caixainicio", "0", "trn_couvert",
				"", "trn_manobrista", "0").contains("Data com mais de 30 dias de hoje: "));

		trn = r.turno();
		String vd = r.venda("Mesa 1", "2", "1");
		// The 267 of change on a 300 payment by method 3 comes out of the till, so from a start of
		// 100 the final cash is 100 − 267 = −167 and closing is refused.
		r.post(GER + "inserePagamento", "vd", vd, "fpg", "3", "pag_valor", "300", "_troco", "267");
		fecha(vd);
		assertEquals("Caixa final negativo (-167.0) não permitido.", r.post(GER + "finalizaTurno", "trn", trn).trim());
	}

	// payments at the till

	@Test
	public void theTillTakesCashWithChangeAndCardsThroughTheTefTerminal() throws Exception {
		r.turno();
		String vd = r.venda("Mesa 1", "1", "3");
		// A processed card integration of 33 with id 777 and no sale yet; the payment screen lists
		// it, and the terminal payment later claims it.
		new Integracao().setEmp(60).setTipo("Cielo-Transaction").setId("777").setValor(33).setProcessado(true).insert();
		DB.closeThreadConnection();
		String tela = r.post(GER + "getPagamentoComFpgPosItg", "vd", vd);
		assertTrue(tela, tela.contains("\"fpg_desc\":\"Visa\"") && tela.contains("\"pos_desc\":\"Caixa\"") && tela.contains("\"itg_id\":\"777\",\"itg_processado\""));

		String v = r.post(GER + "inserePagamento", "vd", vd, "fpg", "1", "pag_valor", "50", "_troco", "17");
		// The 17 of change becomes a second cash payment of −17, so 50 − 17 covers the 33 and
		// nothing is missing.
		assertTrue(v, v.contains("\"pag_valor\":50") && v.contains("\"pag\":2,\"fpg\":1") && v.contains("\"pag_valor\":-17") && v.contains("\"vd_vrfalta\":0"));
		// Removing the 50 leaves only the −17, so 33 + 17 = 50 is missing.
		assertEquals("50", campo(r.post(GER + "deletePagamento", "vd", vd, "pag", "1"), "vd_vrfalta"));
		r.post(GER + "deletePagamento", "vd", vd, "pag", "2");

		// TEF: the request waits on terminal 1 until the local agent, logged in as the same user, frees it and posts the terminal's answer
		String pos = r.post(GER + "inserePagamento", "vd", vd, "fpg", "2", "pos", "1", "pag_valor", "33");
		// Posting with pos 1 stores the pending request as JSON on terminal 1, in pos_transacao,
		// instead of recording a payment.
		assertTrue(pos, pos.contains("\"pos_transacao\":\"{\\\"vd\\\":" + vd + ",\\\"fpg\\\":2,\\\"pag_valor\\\":33"));
		// verificaTEF waits until the terminal is freed, so it runs on its own thread while this
		// thread acts as the agent.
		FutureTask<String> espera = new FutureTask<>(() -> r.post(GER + "verificaTEF", "vd", vd, "pos", "1"));
		new Thread(espera).start();
		Cliente agente = new Cliente();
		agente.login(Restaurante.EMAIL, "admin");
		// The agent first frees terminal 1, then posts the approved payment with its
		// authorization, NSU and card recognition.
		agente.post(GER + "cancelaTEF", "emp", "60", "vd", vd, "pos", "1");
		agente.post(GER + "inserePagamento", "emp", "60", "vd", vd, "fpg", "2", "pag_valor", "33", "pag_autorizacao", "777", "pag_nsu", "9001",
				"fpg_reconhecimento", "VISA", "pag_cartao", "************1234");
		String fim = espera.get();
		assertTrue(fim, !fim.contains("pos_transacao") && fim.contains("\"vd_vrfalta\":0"));
		VendaPagamento vp = new VendaPagamento(60, Integer.parseInt(vd), 1).retrieve();
		// The payment is stored under method 3 rather than the 2 that was posted, so the
		// recognition VISA picks the method; the NSU is kept.
		assertEquals(3, vp.getFpg());
		assertEquals("9001", vp.getString("pag_nsu"));
		// The integration whose id matches the authorization 777 is now tied to the sale.
		assertEquals(vd, "" + new Integracao().retrieveOne("select * from Integracao where emp=60 and itg_id='777'").getVd());
	}

	@Test
	public void paymentsNeedAValueAnOpenSaleAndTheTerminalOfTheirOwnSale() throws Exception {
		r.turno();
		String vd = r.venda("Mesa 1", "1", "1"), outra = r.venda("Mesa 2", "1", "1");
		assertEquals("Valor igual a ZERO", r.post(GER + "inserePagamento", "vd", vd, "fpg", "1", "pag_valor", "0").trim());
		// Terminal 1 is now held by vd. Requests for it from the other sale are refused, and so is
		// a cancel by a different user on the right sale.
		r.post(GER + "inserePagamento", "vd", vd, "fpg", "2", "pos", "1", "pag_valor", "11");
		assertTrue(r.post(GER + "cancelaTEF", "vd", outra, "pos", "1").contains("POS alocado em outra venda"));
		assertTrue(r.post(GER + "verificaTEF", "vd", outra, "pos", "1").contains("POS alocado em outra venda"));
		Cliente garcom = new Cliente();
		garcom.login(Restaurante.GARCOM, "admin");
		assertTrue(garcom.post(GER + "cancelaTEF", "emp", "60", "vd", vd, "pos", "1").contains("POS alocado por outro usuário"));
		fecha(outra);
		// Once closed, a sale takes no more payments.
		assertEquals("Venda fechada [" + outra + "]", r.post(GER + "inserePagamento", "vd", outra, "fpg", "1", "pag_valor", "11").trim());
	}

	// shift reports

	@Test
	public void theShiftReportsShowItsSalesPaymentsCashAndActivity() throws Exception {
		String trn = r.turno();
		String vd = r.venda("Mesa 1", "1", "3");
		r.post(GER + "inserePagamento", "vd", vd, "fpg", "1", "pag_valor", "33");
		new Integracao().setEmp(60).setTipo("iFood").setId("555").setVd(Integer.parseInt(vd)).insert();
		DB.closeThreadConnection();

		// The HTML report's title names the company and the shift.
		assertTrue(r.post(GER + "getRelatorioTurnoHtml", "trn", trn).contains("[Restaurante Teste] Resumo de Turno #" + trn));
		String csv = r.post(GER + "getRelatorioTurnoCsv", "trn", trn);
		// The CSV shows 33 in cash and a final cash of 133, and the item line has 3 Cerveja at 30,
		// which with the 10 percent repique makes the sale's 33.
		assertTrue(csv, csv.contains("\"Dinheiro\",$33") && csv.contains("\"Fim:\",$133") && csv.contains("1,\"Cerveja\",\"Venda\",3,$30"));

		// Without a CC_CAIXA setting, the till report is refused.
		assertEquals("Faltando configuração de Centro de Custo de Caixa", r.post(GER + "getCaixa").trim());
		new CC(60, 1).setCodigo("A.CX").insert();
		new Config(60, Config.V.CC_CAIXA).setValorInt(1).insert();
		DB.closeThreadConnection();
		// ConfigCmd keeps settings in configCache, so the cache is cleared for getCaixa to see the
		// new CC_CAIXA row.
		ConfigCmd.configCache.clear();
		String caixa = r.post(GER + "getCaixa");
		// The till lists the single cash payment of 33 with its method.
		assertTrue(caixa, caixa.contains("\"_list\":[{\"fpg\":1,\"fpg_desc\":\"Dinheiro\",\"fpg_nfetpag\":\"01\",\"pag\":1,\"pag_valor\":33}]"));

		// Today's log shows the sale with the amount paid.
		assertTrue(r.post(GER + "getLog", "log_hora", EstoqueCmdTest.dia(0)).contains("\"vd_mesadesc\":\"Mesa 1\",\"pp\":\"R$33.0000\""));
		assertTrue(r.post(GER + "getIntegracao", "itg_hrinclusao", EstoqueCmdTest.dia(0)).contains("\"vd_mesadesc\":\"Mesa 1\",\"itg\""));
	}
}
