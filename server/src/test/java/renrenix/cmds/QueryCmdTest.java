/*
 * Exercises the saved-report actions through a Cliente: listing reports as a tree, running one
 * with values from the request, and adding or editing them. Before each test, relatorios rebuilds
 * reports 901 and 902, closes the thread's database connection and logs in the admin client. Tests
 * that write reports switch to the user built by autor, since the admin is refused.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.Query;
import renrenix.entities.Usuario;
import telnovo.db.DB;

public class QueryCmdTest {
	/**
	 * The named ?-placeholders are filled from request fields of the same name (d0, nome); the
	 * execQuery test never posts emp, yet still gets a row of company 1.
	 */
	static final String SQL = "select e.emp_nome, ?d0 as desde from Empresa e where e.emp=?emp and e.emp_nome like ?nome";
	private final Cliente admin = new Cliente();

	/** Report 901 over the companies and hidden report 902. */
	@Before
	public void relatorios() throws Exception {
		GuruDB.initTest();
		// Deletes by id and by the "Teste/" prefix, so reports that addQuery left under new ids in
		// earlier runs are removed as well.
		new Query().execUpdate("delete from Query where qry between 901 and 902 or qry_desc like 'Teste/%'");
		// The description is split on its slash: the tree nests it under "Teste/" and then
		// "Empresas", as the listing assertion checks.
		new Query(901).setDesc("Teste/Empresas").setSql(SQL).insert();
		// A description starting with an underscore is hidden from the admin's listing but shown
		// in the author's.
		new Query(902).setDesc("_Teste oculto").setSql("select 1 as um").insert();
		DB.closeThreadConnection();
		admin.login(UsuarioCmdTest.ADMIN, "admin");
	}

	/** User 155 of company 1, the one the code lets write reports and classify tax codes, logged in. */
	static Cliente autor() throws Exception {
		GuruDB.initTest();
		new Usuario(155).delete();
		new Usuario(155).setNome("Autor").setEmail("autor@renrenix.example").setPassword("sha1:d033e22ae348aeb5660fc2140aec35850c4da997").insert();
		new EmpresaUsuario(1, 155).delete();
		new EmpresaUsuario(1, 155).setPapeis("1").setAtivo(true).insert();
		DB.closeThreadConnection();
		Cliente autor = new Cliente();
		autor.login("autor@renrenix.example", "admin");
		return autor;
	}

	@Test
	public void execQueryRunsASavedReportWithTheRequestsValues() throws Exception {
		String arvore = admin.post("renrenix.cmds.QueryCmd/getQueries");
		// The tree carries each parameter's label, such as nome, but must not expose the SQL,
		// hence the check that "like" is absent.
		assertTrue(arvore, arvore.contains("\"Teste/\":{\"Empresas\":{\"qry\":901") && arvore.contains("\"label\":\"nome\"") && !arvore.contains("like"));
		// Values travel as name/value pairs: "Empresa%" matches "Empresa Modelo", and d0 comes
		// back unchanged as the desde column.
		String linhas = admin.post("renrenix.cmds.QueryCmd/execQuery", "qry", "901", "d0", "2024-05-01", "nome", "Empresa%");
		assertTrue(linhas, linhas.contains("{\"list\":[{\"emp_nome\":\"Empresa Modelo\",\"desde\":\"2024-05-01"));
		// A pattern that matches no company gives an empty list, not an error.
		assertTrue(admin.post("renrenix.cmds.QueryCmd/execQuery", "qry", "901", "d0", "2024-05-01", "nome", "Outra%").startsWith("{\"list\":[]"));
	}

	@Test
	public void theAuthorAddsAndEditsSavedReports() throws Exception {
		Cliente autor = autor();
		String q = autor.post("renrenix.cmds.QueryCmd/addQuery", "qry_desc", "Teste/Nova");
		// addQuery replies with the new report as JSON; the regex keeps the digits after "qry": as
		// its id.
		String qry = q.replaceAll(".*\"qry\":(\\d+).*", "$1");
		// A new report starts with default SQL over Empresa e.
		assertTrue(q, q.contains("from Empresa e"));
		autor.post("renrenix.cmds.QueryCmd/setQuery", "qry", qry, "qry_desc", "Teste/Nova", "qry_sql", "select count(*) as n from Empresa where emp=?emp");
		assertEquals(200, autor.status);
		String arvore = autor.post("renrenix.cmds.QueryCmd/getQueries");
		// The author's tree holds the whole row, with the slash escaped as \/ in JSON, and also
		// lists the hidden report.
		assertTrue(arvore, arvore.contains("\"Nova\":{\"qry\":" + qry + ",\"qry_desc\":\"Teste\\/Nova\",\"qry_sql\":\"select count(*)") && arvore.contains("_Teste oculto"));
	}

	@Test
	public void reportsAreWrittenOnlyByTheAuthorAsPlainSelectsAndRunWithAllTheirValues() throws Exception {
		// Both adding and editing are refused to the admin, and the refusal comes with status 400.
		assertTrue(admin.post("renrenix.cmds.QueryCmd/addQuery", "qry_desc", "Teste/Minha").contains("Sem direitos de acesso"));
		assertTrue(admin.post("renrenix.cmds.QueryCmd/setQuery", "qry", "901", "qry_desc", "x", "qry_sql", "select 2").contains("Sem direitos de acesso"));
		assertEquals(400, admin.status);
		assertTrue(admin.post("renrenix.cmds.QueryCmd/getQueries").indexOf("_Teste oculto") < 0);
		// Running without a value for one of the SQL's placeholders fails with an error naming it.
		assertTrue(admin.post("renrenix.cmds.QueryCmd/execQuery", "qry", "901", "d0", "2024-05-01").contains("Parametro Faltando: nome"));

		Cliente autor = autor();
		// setQuery accepts only SQL that starts with SELECT; it also refuses a second statement
		// after a semicolon and an id that does not exist.
		assertTrue(autor.post("renrenix.cmds.QueryCmd/setQuery", "qry", "901", "qry_desc", "x", "qry_sql", "show tables").contains("SQL deve iniciar por um SELECT"));
		assertTrue(autor.post("renrenix.cmds.QueryCmd/setQuery", "qry", "901", "qry_desc", "x", "qry_sql", "select 1; delete from Log").contains("não pode conter"));
		assertTrue(autor.post("renrenix.cmds.QueryCmd/setQuery", "qry", "99999", "qry_desc", "x", "qry_sql", "select 1").contains("Query inexistente"));
	}
}
