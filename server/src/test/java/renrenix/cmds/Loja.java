package renrenix.cmds;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.Usuario;
import telnovo.db.DB;

/** A company of the test's own with its manager logged in, an open shift and the local agents' token. */
class Loja {
	static final String TOKEN = "tk-agente";
	final Cliente c = new Cliente();
	final int emp;

	Loja() throws Exception {
		GuruDB.initTest();
		emp = new Empresa().retrieveOne("select max(emp)+1 as emp from Empresa").getEmp();
		int usr = new Usuario().retrieveOne("select max(usr)+1 as usr from Usuario").getUsr();
		new Empresa(emp).setNome("Loja " + emp).setMun(3550308).setUF(35).insert();
		new Usuario(usr).setNome("Gerente " + usr).setEmail("gerente" + usr + "@renrenix.example").insert();
		new EmpresaUsuario(emp, usr).setPapeis("1").setAtivo(true).insert();
		new Papel(emp, 1).setDesc("Todos").insert();
		new PapelRotina(emp, 1, "%").insert();
		ConfigCmd.setConfig(emp, Config.V.LOCAL_TOKEN, TOKEN);
		DB.closeThreadConnection();
		c.login("gerente" + usr + "@renrenix.example", "x");
		post("renrenix.cmds.GerenciaCmd/novoTurno", "usr_gerente", "" + usr, "trn_desc", "", "trn_dtgerencial", "", "trn_caixainicio", "0",
				"trn_couvert", "", "trn_manobrista", "0");
	}

	/** POSTs to the action ("Class/method") with the company. */
	String post(String acao, String... parametros) throws Exception {
		String[] p = Arrays.copyOf(parametros, parametros.length + 2);
		p[parametros.length] = "emp";
		p[parametros.length + 1] = "" + emp;
		return c.post(acao, p);
	}

	/** POSTs the body to the address, as the local agent posts a file and iFood's test tool an order. */
	static String envia(String endereco, String corpo) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(endereco)).header("Content-Type", "text/plain; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(corpo))
				.build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A product on sale, made in that production place. */
	int produto(String desc, double preco, int loc) throws Exception {
		Produto p = new Produto(emp).setDesc(desc).setPrecoVenda(preco).setAtivo(true).setVenda(true).setLoc(loc);
		p.insert();
		DB.closeThreadConnection();
		return p.getPrd();
	}
}
