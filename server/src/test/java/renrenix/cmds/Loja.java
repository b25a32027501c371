package renrenix.cmds;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Assert;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import telnovo.db.DB;

/**
 * A company of each test's own: its manager logged in with every routine, a payment form (cash), the local agents'
 * token and an open shift.
 */
public class Loja {
	public static final String TOKEN = "tk-agente";
	public final Cliente c = new Cliente();
	public final int emp, usr;

	public Loja() throws Exception {
		this("");
	}

	/** The shift's couvert rule, such as "A$30*1". */
	public Loja(String couvert) throws Exception {
		GuruDB.initTest();
		emp = new Empresa().retrieveOne("select max(emp)+1 as emp from Empresa").getEmp();
		usr = new Usuario().retrieveOne("select max(usr)+1 as usr from Usuario").getUsr();
		new Empresa(emp).setNome("Loja " + emp).setMun(3550308).setUF(35).insert();
		new Usuario(usr).setNome("Gerente " + usr).setEmail("gerente" + usr + "@renrenix.example").insert();
		new EmpresaUsuario(emp, usr).setPapeis("1").setAtivo(true).insert();
		new Papel(emp, 1).setDesc("Todos").insert();
		new PapelRotina(emp, 1, "%").insert();
		new FormaPagamento(emp, 1).setDesc("Dinheiro").setNFeTPAG("01").insert();
		ConfigCmd.setConfig(emp, Config.V.LOCAL_TOKEN, TOKEN);
		DB.closeThreadConnection();
		c.login("gerente" + usr + "@renrenix.example", "x");
		post("renrenix.cmds.GerenciaCmd/novoTurno", "usr_gerente", "" + usr, "trn_desc", "", "trn_dtgerencial", "", "trn_caixainicio", "0",
				"trn_couvert", couvert, "trn_manobrista", "0");
	}

	/** POSTs to the action ("Class/method") with the company. */
	public String post(String acao, String... parametros) throws Exception {
		return c.post(acao, NFCmdTest.append(parametros, "emp", "" + emp));
	}

	public String vendas(String acao, String... parametros) throws Exception {
		return post("renrenix.cmds.vd.VendasCmd/" + acao, parametros);
	}

	/** Asserts that the sales action is refused with that message. */
	public void recusa(String mensagem, String acao, String... parametros) throws Exception {
		String r = vendas(acao, parametros);
		Assert.assertEquals(r, 400, c.status);
		Assert.assertTrue(r, r.contains(mensagem));
	}

	/** Opens a sale of that name and orders the product, confirmed; gives the sale's number. */
	public String venda(String desc, int prd, double qtd) throws Exception {
		String vd = Restaurante.campo(vendas("novaVenda", "mes", "0", "vd_mesadesc", desc, "vd_pessoas", "1"), "vd");
		vendas("addVendaItemConfirmado", "vd", vd, "prd", "" + prd, "itm_qtd", "" + qtd);
		return vd;
	}

	/** Closes the sale, as the invoice does. */
	public void fecha(String vd) throws Exception {
		new Venda(emp, Integer.parseInt(vd)).setHrFechamento(new java.util.Date()).update();
		DB.closeThreadConnection();
	}

	/** POSTs the body to the address, as the local agent posts a file and iFood's test tool an order. */
	static String envia(String endereco, String corpo) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create(endereco)).header("Content-Type", "text/plain; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString(corpo))
				.build();
		return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A product on sale at that price. */
	public int produto(String desc, double preco) throws Exception {
		return produto(desc, preco, 0);
	}

	/** A product on sale, made in that production place. */
	public int produto(String desc, double preco, int loc) throws Exception {
		Produto p = new Produto(emp).setDesc(desc).setPrecoVenda(preco).setAtivo(true).setVenda(true).setLoc(loc);
		p.insert();
		DB.closeThreadConnection();
		return p.getPrd();
	}
}
