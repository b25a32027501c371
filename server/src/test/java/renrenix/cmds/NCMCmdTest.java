/*
 * Tests NCMCmd lookups of the seeded NCM and CEST tax-code tables, and its edits. getNCM for a
 * full code returns each of its levels. The CEST list puts the code company 1's products use
 * before the others linked to that NCM. The classification lists mark codes in use with product
 * names. setValor is refused for the admin but accepted from QueryCmdTest.autor(), and the test
 * then puts the column back.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.NCM;
import renrenix.entities.Produto;
import telnovo.db.DB;

public class NCMCmdTest {

	/** An active product of company 1 with the seed's NCM 2203.00.00 (beer) and CEST 03.023.00 (draught beer). */
	static void chope() throws Exception {
		// Delete then insert, so each run gets a fresh product 9601.
		GuruDB.initTest();
		Produto p = new Produto(1, 9601).setDesc("Chope claro").setNFeNCM("2203.00.00").setNFeCEST("03.023.00").setAtivo(true).setVenda(true);
		p.delete();
		p.insert();
		DB.closeThreadConnection();
	}

	@Test
	public void taxCodesListTheirLevelsAndTheCESTsLinkedOrUsed() throws Exception {
		chope();
		Cliente c = new Cliente();
		// For 22030000, the levels 22, 2203 and 22030000 all appear.
		String ncm = c.post("renrenix.cmds.NCMCmd/getNCM", "emp", "1", "ncm_codigo", "22030000");
		assertTrue(ncm, ncm.contains("\"ncm_codigo\":\"22\"") && ncm.contains("\"ncm_codigo\":\"2203\"") && ncm.contains("\"ncm_codigo\":\"22030000\""));
		// the CEST the company's products use comes first, then the others linked to the NCM
		assertTrue(ncm, ncm.indexOf("\"cest_codigo\":\"0302300\"") > 0 && ncm.indexOf("\"cest_codigo\":\"0302300\"") < ncm.indexOf("\"cest_codigo\":\"0302100\""));

		String cest = c.post("renrenix.cmds.NCMCmd/getCEST", "emp", "1", "cest_codigo", "0300100");
		// getCEST for 0300100 returns its level 03 and the NCM 22021000 it is linked to.
		assertTrue(cest, cest.contains("\"cest_codigo\":\"03\"") && cest.contains("\"ncm_codigo\":\"22021000\""));

		String busca = c.post("renrenix.cmds.NCMCmd/getNCMsDeBusca");
		assertTrue(busca, busca.contains("\"ncm_busca\":\"cerveja\"") && busca.contains("\"ncm_busca\":\"chope\"") && busca.contains("\"ncm_busca\":\"agua tonica\""));
	}

	@Test
	public void companyClassificationListsUsedCodesAndOnlyItsUserEditsThem() throws Exception {
		chope();
		Cliente c = new Cliente();
		c.login(UsuarioCmdTest.ADMIN, "admin");
		// Searching "2106.90" with dots still finds 21069090, and the list also holds 22030000
		// with the product using it.
		String ncms = c.post("renrenix.cmds.NCMCmd/getNCMParaClassificacao", "emp", "1", "ncm_codigo", "2106.90");
		assertTrue(ncms, ncms.contains("\"ncm_codigo\":\"22030000\"") && ncms.contains("Chope claro") && ncms.contains("\"ncm_codigo\":\"21069090\""));
		String cests = c.post("renrenix.cmds.NCMCmd/getCESTParaClassificacao", "emp", "1");
		assertTrue(cests, cests.contains("\"cest_codigo\":\"0302300\",\"cest_desc\":\"Chope\",\"prd_descc\":\"Chope claro\"") && cests.contains("\"cest_codigo\":\"0300100\""));

		// Sets cc_venda of NCM 4 to "..P", with an empty previous value.
		String[] valor = { "_coluna", "cc_venda", "_valor", "..P", "_anterior", "", "ncm", "4", "emp", "1" };
		// The admin gets "Acesso negado" with status 400.
		assertEquals("Acesso negado", c.post("renrenix.cmds.NCMCmd/setValor", valor).trim());
		assertEquals(400, c.status);
		Cliente fiscal = QueryCmdTest.autor();
		fiscal.post("renrenix.cmds.NCMCmd/setValor", valor);
		assertEquals(200, fiscal.status);
		assertEquals("..P", new NCM(4).retrieve().getCCVenda());
		// An unknown NCM number is reported as "NCM inexistente: 99".
		assertTrue(fiscal.post("renrenix.cmds.NCMCmd/setValor", "_coluna", "ncm_desc", "_valor", "x", "_anterior", "", "ncm", "99", "emp", "1").contains("NCM inexistente: 99"));
		// Nulls the column directly, so the next run starts from the same state.
		new NCM().execUpdate("update NCM set cc_venda=null where ncm=4");
		DB.closeThreadConnection();
	}
}
