/*
 * Tests two actions of a logged-in admin. getTabelas replies, for each requested entity class,
 * with the rows of the session's company. fullDeploy answers 401 without a login and a refusal to
 * this user.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.GrupoProduto;
import telnovo.db.DB;

public class RenreNixCmdTest {

	@Test
	public void getTabelasListsTheLookupRowsOfTheSessionCompany() throws Exception {
		GuruDB.initTest();
		// Deleting before inserting leaves group 901 of company 1 there exactly once.
		GrupoProduto g = new GrupoProduto(1, 901).setDesc("Bebidas");
		g.delete();
		g.insert();
		DB.closeThreadConnection();

		Cliente c = new Cliente();
		c.login(UsuarioCmdTest.ADMIN, "admin");
		// _class lists classes separated by spaces; each becomes a key in the reply, and an empty
		// table gives an empty list.
		String json = c.post("renrenix.cmds.RenreNixCmd/getTabelas", "_class", "renrenix.entities.GrupoProduto renrenix.entities.Local");
		assertEquals(200, c.status);
		assertTrue(json, json.contains("{\"grp\":901,\"grp_desc\":\"Bebidas\"}") && json.contains("\"renrenix.entities.Local\":{\"list\":[]"));
		// A class outside the entities is refused.
		assertTrue(c.post("renrenix.cmds.RenreNixCmd/getTabelas", "_class", "java.lang.String").contains("Classe inválida"));
	}

	@Test
	public void fullDeployIsReachableButOnlyForItsUser() throws Exception {
		Cliente c = new Cliente();
		c.post("renrenix.cmds.SystemCmd/fullDeploy");
		assertEquals(401, c.status);
		c.login(UsuarioCmdTest.ADMIN, "admin");
		assertTrue(c.post("renrenix.cmds.SystemCmd/fullDeploy").contains("Not Carlos"));
	}
}
