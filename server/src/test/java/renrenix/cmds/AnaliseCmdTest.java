/*
 * Tests the DRE and the spreadsheet-like analyses of AnaliseCmd on company 1's May 2024 balances.
 * Before each test, accounts 901 to 907 and their settings are rebuilt and the admin logs in.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Analise;
import renrenix.entities.CC;
import renrenix.entities.CCSaldo;
import renrenix.entities.Config;
import telnovo.db.DB;

public class AnaliseCmdTest {
	private final Cliente c = new Cliente();

	/** Accounts 1 (revenue), 2 (cost) and 3 (expense) set in Config, a child of each, May 2024's balances, and 3.2 without any. */
	@Before
	public void contas() throws Exception {
		GuruDB.initTest();
		// Removing accounts 901 to 907, their balances and the three settings first lets the
		// inserts below run again on every test.
		new CC().execUpdate("delete from CC where emp=1 and cc between 901 and 907");
		new CC().execUpdate("delete from CCSaldo where emp=1 and cc between 901 and 907");
		new CC().execUpdate("delete from Config where emp=1 and cfg_variavel in ('CC_RECEITA','CC_CUSTO','CC_DESPESA')");
		String[] codigos = {"1", "1.1", "2", "2.1", "3", "3.1"};
		// Each pair is credits then debits. Revenue 1 and 1.1 have 1000 of debits; cost 2 and 2.1
		// and expense 3 and 3.1 have 400 and 150 of credits.
		double[][] saldos = {{0, 1000}, {0, 1000}, {400, 0}, {400, 0}, {150, 0}, {150, 0}};
		for (int i = 0; i < codigos.length; i++) {
			new CC(1, 901 + i).setCodigo(codigos[i]).setDesc("Conta " + codigos[i]).insert();
			new CCSaldo(1, 901 + i, "2024-05").set(CCSaldo.F.CREDITOS, saldos[i][0]).set(CCSaldo.F.DEBITOS, saldos[i][1]).insert();
		}
		new CC(1, 907).setCodigo("3.2").setDesc("Conta 3.2").insert();
		new Config(1, Config.V.CC_RECEITA).setValorString("1").insert();
		new Config(1, Config.V.CC_CUSTO).setValorString("2").insert();
		new Config(1, Config.V.CC_DESPESA).setValorString("3").insert();
		DB.closeThreadConnection();
		c.login(UsuarioCmdTest.ADMIN, "admin");
	}

	@Test
	public void getDREGivesTheMonthsResultsFromRevenueCostAndExpenseAccounts() throws Exception {
		String dre = c.post("renrenix.cmds.AnaliseCmd/getDRE", "emp", "1", "d0", "2024-05");
		assertEquals(200, c.status);
		// Revenue of 1000 less cost of 400 gives the operating result of 600.
		assertTrue(dre, dre.contains("\"cc_codigo\":\" \",\"cc_desc\":\"Resultado Operacional\",\"_ordem\":3") && dre.contains("\"_balanco\":600,"));
		// Less the expense of 150, the final result is 450.
		assertTrue(dre, dre.contains("\"cc_desc\":\"Resultado\",\"_ordem\":5") && dre.contains("\"_balanco\":450,"));
		assertTrue(dre, dre.contains("\"cc_codigo\":\"1\",\"cc_desc\":\"Conta 1\"") && dre.contains("\"_renrenix.entities.CC\":[{\"emp\":1,\"cc\":902,\"cc_codigo\":\"1.1\""));
		// the empty account stays among its parent's children only
		assertTrue(dre, dre.split("\"cc_codigo\":\"3.1\"").length == 3 && dre.split("\"cc_codigo\":\"3.2\"").length == 2);
	}

	@Test
	public void getAnaliseFillsTheSheetsCellsWithTheMonthsBalances() throws Exception {
		Analise a = new Analise(1, 901);
		// Deleting first makes the insert valid on reruns.
		a.delete();
		// Tabs split columns and line breaks split rows; text outside $() stays as written.
		a.setDesc("Margem").setOrder(1).set(Analise.F.CONTEUDO, "Receita\t$(-1)\nCusto\t$(+2.1)\tsaldo $(1 2.1)\nMargem\t$(1)").insert();
		DB.closeThreadConnection();
		assertTrue(c.post("renrenix.cmds.AnaliseCmd/getAnalises").contains("\"als\":901,\"als_conteudo\":\"Receita"));
		String x = c.post("renrenix.cmds.AnaliseCmd/getAnalise", "emp", "1", "als", "901", "d0", "2024-05");
		// $(-1) gives 1000.0 where $(1) gives -1000.0. ncol is 3, the width of the widest row.
		assertTrue(x, x.contains("\"x\":[{\"l\":1,\"exp0\":\"Receita\",\"val0\":\"Receita\",\"exp1\":\"$(-1)\",\"val1\":\"1000.0\",\"ncol\":3}"));
		assertTrue(x, x.contains("\"exp1\":\"$(+2.1)\",\"val1\":\"400.0\",\"exp2\":\"saldo $(1 2.1)\",\"val2\":\"saldo 0.0\"") && x.contains("\"val1\":\"-1000.0\""));
	}

	@Test
	public void aSheetMarksUnknownAccountsAndUnclosedCellsAndAnUnknownSheetIsEmpty() throws Exception {
		Analise a = new Analise(1, 902);
		a.delete();
		// $(9) names no account, and $(1 lacks its closing parenthesis.
		a.set(Analise.F.CONTEUDO, "$(9)\t$(1").insert();
		DB.closeThreadConnection();
		String x = c.post("renrenix.cmds.AnaliseCmd/getAnalise", "emp", "1", "als", "902", "d0", "2024-05");
		assertTrue(x, x.contains("\"val0\":\"CCInexistente\"") && x.contains("\"val1\":\"ERRO\""));
		// An analysis number with no row answers an empty object.
		assertEquals("{}", c.post("renrenix.cmds.AnaliseCmd/getAnalise", "emp", "1", "als", "99999", "d0", "2024-05").trim());
	}
}
