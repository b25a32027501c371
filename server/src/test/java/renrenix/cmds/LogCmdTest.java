/*
 * Tests LogCmd. registraLog and logQualquerCoisa store a Log row for the session's user and
 * company and answer with that row as JSON. getLog lists a company's entries from d0, joined with
 * the user's name and the name of the product each entry refers to. Without a session, registering
 * is refused with status 503.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Log;
import renrenix.entities.Produto;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class LogCmdTest {

	@Test
	public void theFrontEndsEventsAreLoggedForTheSessionsUserAndCompany() throws Exception {
		Cliente c = new Cliente();
		c.login(UsuarioCmdTest.ADMIN, "admin");
		String log = c.post("renrenix.cmds.LogCmd/registraLog", "emp", "1", "log_texto", "tela", "log_parametro", "relatórios");
		// The answer is the stored row: usr_log 1, log_classe "Usuario", log_hora as a date-time
		// and a generated log number.
		assertTrue(log, log.matches("\\{\"usr_log\":1,\"log_hora\":\"[-0-9: ]+\",\"log_texto\":\"tela\",\"log_parametro\":\"relatórios\",\"log_classe\":\"Usuario\",\"emp\":1,\"log\":\\d+\\}"));
		log = c.post("renrenix.cmds.LogCmd/logQualquerCoisa", "emp", "1", "tecla", "F2");
		// logQualquerCoisa turns the request's parameters into "name=value" text, with
		// "LogQualquerCoisa" as the parameter.
		assertTrue(log, log.contains("\"log_texto\":\"emp=1 tecla=F2\",\"log_parametro\":\"LogQualquerCoisa\"") && log.contains("\"emp\":1"));
	}

	@Test
	public void getLogListsTheCompanysLogOfTheDaysWithTheNamesItRefersTo() throws Exception {
		GuruDB.initTest();
		// Removes company 1's older entries, so getLog sees only the four inserted below in that
		// range.
		new Log().execUpdate("delete from Log where emp=1 and log_hora < '2024-06-01'");
		new Produto(1, 911).delete();
		new Produto(1, 911).setDesc("Pastel").insert();
		for (String hora : new String[] {"2024-05-09 23:00:00", "2024-05-10 20:00:00", "2024-05-11 02:00:00", "2024-05-11 12:00:00"})
			new Log(1, "altera " + hora, "preço").set("emp", 1).set("prd", 911).setHora(Datetime.toDate_YYYY_MM_DD_HH_MM_SS(hora)).insert();
		DB.closeThreadConnection();

		Cliente c = new Cliente();
		// With d1 empty, entries at 20:00 on d0 and at 02:00 the next day are listed; those at
		// 23:00 the day before and at noon the next day are not.
		String log = c.post("renrenix.cmds.LogCmd/getLog", "emp", "1", "d0", "2024-05-10", "d1", "", "busca", "");
		assertEquals(200, c.status);
		assertTrue(log, log.contains("\"log_texto\":\"altera 2024-05-10 20:00:00\"") && log.contains("\"log_texto\":\"altera 2024-05-11 02:00:00\""));
		// Each entry carries the user's name and the description of the product in its prd column.
		assertTrue(log, log.contains("\"usr_nome\":\"Administrador\",\"prd_desc\":\"Pastel\"") && !log.contains("05-09 23") && !log.contains("05-11 12"));
	}

	@Test
	public void withoutASessionNothingIsLogged() throws Exception {
		Cliente c = new Cliente();
		assertTrue(c.post("renrenix.cmds.LogCmd/registraLog", "emp", "1", "log_texto", "tela", "log_parametro", "x").contains("Usuário não está em nenhum estabelecimento"));
		assertEquals(503, c.status);
	}
}
