/*
 * Drives ConfigCmd through a client logged in as the administrator, posting to the path in CMD and
 * checking the JSON or error text each reply carries. Every test starts from admin, which resets
 * the test database, recreates cost center 9601 with code T.CFG for company 1 and removes the
 * Config rows it is given, so each setVar starts from an empty previous value. Settings are
 * written with setVar and read back by section or by a list of names. Table rows are created from
 * number ranges, then edited, listed and deleted, and refused inputs are checked for their message
 * and status 400.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.CC;
import renrenix.entities.Config;
import telnovo.db.DB;

public class ConfigCmdTest {
	static final String CMD = "renrenix.cmds.ConfigCmd/";

	/** Company 1's cost center 9601 "T.CFG", and no Config rows of the given variables. */
	static Cliente admin(String... variaveis) throws Exception {
		GuruDB.initTest();
		CC cc = new CC(1, 9601).setCodigo("T.CFG").setDesc("Teste");
		cc.delete();
		cc.insert();
		for (String v : variaveis)
			new Config().execUpdate("delete from Config where emp=1 and cfg_variavel=?", v);
		DB.closeThreadConnection();
		Cliente c = new Cliente();
		c.login(UsuarioCmdTest.ADMIN, "admin");
		return c;
	}

	@Test
	public void settingsAreSetAndReadBySection() throws Exception {
		// Each row holds a section, a variable and a value; the section name is appended to
		// getConfigVars to form that section's read command.
		String[][] secoes = { { "Mensagens", "MSG_COMPRA", "Obrigado" }, { "Meios", "MEIO_PAGAMENTO_PAGSEGURO_USUARIO", "loja@exemplo" },
				{ "Delivery", "DELIVERY_IFOOD_MERCHANT_ID", "m-1" }, { "Local", "LOCAL_TOKEN", "tk-1" }, { "Navegacao", "NAVEGACAO_COUVERT", "S" },
				{ "Consumidor", "CONSUMIDOR_SAUDACAO", "Bem-vindo" }, { "Fiscal", "FISCAL_NFCe_CONTINGENCIA", "N" },
				{ "EMails", "EMAIL_RESUMO_TURNO", "gerente@exemplo" }, { "Financeiro", "CC_CAIXA", "T.CFG" }, { "Impostos", "NFCe_REPIQUE", "ITEM" } };
		String[] variaveis = new String[secoes.length];
		for (int i = 0; i < secoes.length; i++)
			variaveis[i] = secoes[i][1];
		Cliente c = admin(variaveis);
		for (String[] s : secoes) {
			// The previous value is empty because admin deleted these variables beforehand.
			c.post(CMD + "setVar", "emp", "1", "cfg_variavel", s[1], "_valor", s[2], "_anterior", "");
			assertEquals(200, c.status);
			String json = c.post(CMD + "getConfigVars" + s[0], "emp", "1");
			// The entry is cut from the nearest opening brace before the variable's name to the
			// first closing brace after it, so the value check cannot match another variable's
			// entry.
			int i = json.indexOf("\"cfg_variavel\":\"" + s[1] + "\"");
			assertTrue(s[0] + json, json.substring(json.lastIndexOf('{', i), json.indexOf('}', i)).contains("\"cfg_string\":\"" + s[2] + "\""));
		}
		// The cost-center setting keeps the code as text and also stores the id 9601 of the
		// matching cost center in cfg_int.
		assertTrue(c.post(CMD + "getConfigVarsFinanceiro", "emp", "1").contains("\"cfg_int\":9601,\"cfg_string\":\"T.CFG\""));
		// Names go as one comma-separated list, and only the listed settings come back: the
		// Consumidor greeting must be absent.
		String json = c.post(CMD + "getConfigs", "emp", "1", "cfg_variavel", "LOCAL_TOKEN,MSG_COMPRA");
		assertTrue(json, json.contains("tk-1") && json.contains("Obrigado") && !json.contains("Bem-vindo"));
	}

	@Test
	public void setVarChecksThePreviousValueAndCostCenters() throws Exception {
		Cliente c = admin("LOCAL_TOKEN", "CC_CAIXA");
		c.post(CMD + "setVar", "emp", "1", "cfg_variavel", "LOCAL_TOKEN", "_valor", "a", "_anterior", "");
		// _anterior must equal the stored value; here it is x while a is stored, so the change is
		// refused with status 400.
		assertTrue(c.post(CMD + "setVar", "emp", "1", "cfg_variavel", "LOCAL_TOKEN", "_valor", "b", "_anterior", "x").contains("Registro alterado anteriormente"));
		assertEquals(400, c.status);
		String longo = "t".repeat(150);
		// A 150-character value comes back in cfg_text rather than in cfg_string.
		c.post(CMD + "setVar", "emp", "1", "cfg_variavel", "LOCAL_TOKEN", "_valor", longo, "_anterior", "a");
		assertTrue(c.post(CMD + "getConfigs", "emp", "1", "cfg_variavel", "LOCAL_TOKEN").contains("\"cfg_text\":\"" + longo + "\""));
		// An empty value, sent with the long value as the previous one, leaves no row, so the list
		// is empty.
		c.post(CMD + "setVar", "emp", "1", "cfg_variavel", "LOCAL_TOKEN", "_valor", "", "_anterior", longo);
		assertTrue(c.post(CMD + "getConfigs", "emp", "1", "cfg_variavel", "LOCAL_TOKEN").startsWith("{\"list\":[]"));

		// An unknown cost-center code is refused, and the next check shows it was not stored
		// either.
		assertTrue(c.post(CMD + "setVar", "emp", "1", "cfg_variavel", "CC_CAIXA", "_valor", "T.NADA", "_anterior", "").contains("Centro de Custo inexistete [T.NADA]"));
		assertEquals(400, c.status);
		assertFalse(c.post(CMD + "getConfigs", "emp", "1", "cfg_variavel", "CC_CAIXA").contains("T.NADA"));
	}

	@Test
	public void tablesAreAddedEditedAndDeleted() throws Exception {
		Cliente c = admin();
		// The range 1-9 creates tables described 01 to 09, and the reply shows the last one
		// created.
		String ultima = c.post(CMD + "add", "_tab", "Mesa", "_valor", "1-9");
		assertTrue(ultima, ultima.contains("\"mes_desc\":\"09\""));
		// The greedy regex keeps the last mes number in the reply, table 09; subtracting 8 gives
		// the id of table 01 when the nine ids are consecutive, e.g. 108 gives 100.
		int mes = Integer.parseInt(ultima.replaceAll(".*\"mes\":(\\d+).*", "$1").trim()) - 8;
		c.post(CMD + "setValor", "_tab", "Mesa", "_coluna", "mes_desc", "_valor", "Varanda", "_anterior", "01", "_key", "mes", "_keyvalor", "" + mes);
		c.post(CMD + "del", "_tab", "Mesa", "_key", "mes", "_keyvalor", "" + (mes + 1));
		String mesas = c.post(CMD + "getRegistrosTabela", "emp", "1", "_tab", "Mesa");
		// The renamed first table followed directly by the third shows that the second was
		// deleted.
		assertTrue(mesas, mesas.contains("{\"emp\":1,\"mes\":" + mes + ",\"mes_desc\":\"Varanda\"},{\"emp\":1,\"mes\":" + (mes + 2) + ",\"mes_desc\":\"03\"}"));
		// Removes all nine tables so a rerun does not find them.
		new Config().execUpdate("delete from Mesa where emp=1 and mes between ? and ?", mes, mes + 8);
		DB.closeThreadConnection();
	}

	@Test
	public void tableEditsRefuseBadRangesKeysAndCostCenters() throws Exception {
		Cliente c = admin();
		// A reversed range and a range of 200 numbers are both refused.
		assertTrue(c.post(CMD + "add", "_tab", "Mesa", "_valor", "9-1").contains("Intervalo de numeração inválido: 9 - 1"));
		assertTrue(c.post(CMD + "add", "_tab", "Mesa", "_valor", "1-200").contains("Intervalo muito grande"));
		assertEquals(400, c.status);
		// A key holding an expression instead of a column name matches no table and is reported as
		// missing.
		assertTrue(c.post(CMD + "setValor", "_tab", "Mesa", "_coluna", "mes_desc", "_valor", "x", "_anterior", "", "_key", "mes=1 or 1", "_keyvalor", "1")
				.contains("Mesa inexistente"));

		// The new group's id is read from the reply with the same last-match regex.
		String grp = c.post(CMD + "add", "_tab", "GrupoProduto", "_valor", "Bebidas").replaceAll(".*\"grp\":(\\d+).*", "$1").trim();
		assertTrue(c.post(CMD + "setValor", "_tab", "GrupoProduto", "_coluna", "cc_codigo_venda", "_valor", "T.NADA", "_anterior", "", "_key", "grp", "_keyvalor", grp)
				.contains("Centro de custo inexistente [T.NADA]"));
		c.post(CMD + "setValor", "_tab", "GrupoProduto", "_coluna", "cc_codigo_venda", "_valor", "T.CFG", "_anterior", "", "_key", "grp", "_keyvalor", grp);
		String grupos = c.post(CMD + "getRegistrosTabela", "emp", "1", "_tab", "GrupoProduto");
		// Setting the code also fills cc_venda with the cost center's id, 9601.
		assertTrue(grupos, grupos.contains("\"grp\":" + grp + ",\"cc_venda\":9601,\"grp_desc\":\"Bebidas\",\"cc_codigo_venda\":\"T.CFG\""));
		c.post(CMD + "del", "_tab", "GrupoProduto", "_key", "grp", "_keyvalor", grp);
		// A second delete reports the group as missing, with status 400.
		assertTrue(c.post(CMD + "del", "_tab", "GrupoProduto", "_key", "grp", "_keyvalor", grp).contains("GrupoProduto inexistente: grp=" + grp));
		assertEquals(400, c.status);
	}
}
