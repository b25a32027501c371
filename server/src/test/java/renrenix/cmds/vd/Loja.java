package renrenix.cmds.vd;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import telnovo.db.DB;

/** A company of each test's own: its staff member logged in with every routine, a payment form and an open shift. */
class Loja {
	final Cliente c = new Cliente();
	final int emp, usr;

	Loja() throws Exception {
		this("");
	}

	/** The shift's couvert rule, such as "A$30*1". */
	Loja(String couvert) throws Exception {
		GuruDB.initTest();
		emp = new Empresa().retrieveOne("select max(emp)+1 as emp from Empresa").getEmp();
		usr = new Usuario().retrieveOne("select max(usr)+1 as usr from Usuario").getUsr();
		new Empresa(emp).setNome("Loja " + emp).setMun(3550308).setUF(35).insert();
		new Usuario(usr).setNome("Caixa " + usr).setEmail("caixa" + usr + "@renrenix.example").insert();
		new EmpresaUsuario(emp, usr).setPapeis("1").setAtivo(true).insert();
		new Papel(emp, 1).setDesc("Todos").insert();
		new PapelRotina(emp, 1, "%").insert();
		new FormaPagamento(emp, 1).setDesc("Dinheiro").setNFeTPAG("01").insert();
		DB.closeThreadConnection();
		c.post("renrenix.cmds.UsuarioCmd/login", "usr_email", "caixa" + usr + "@renrenix.example", "usr_password", "x", "_emp", "" + emp);
		post("renrenix.cmds.GerenciaCmd/novoTurno", "usr_gerente", "" + usr, "trn_desc", "", "trn_dtgerencial", "", "trn_caixainicio", "0",
				"trn_couvert", couvert, "trn_manobrista", "0");
	}

	/** POSTs to the action, adding the company. */
	String post(String acao, String... parametros) throws Exception {
		String[] p = java.util.Arrays.copyOf(parametros, parametros.length + 2);
		p[parametros.length] = "emp";
		p[parametros.length + 1] = "" + emp;
		return c.post(acao, p);
	}

	String vendas(String acao, String... parametros) throws Exception {
		return post("renrenix.cmds.vd.VendasCmd/" + acao, parametros);
	}

	/** Asserts that the sales action is refused with that message. */
	void recusa(String mensagem, String acao, String... parametros) throws Exception {
		String r = vendas(acao, parametros);
		org.junit.Assert.assertEquals(r, 400, c.status);
		org.junit.Assert.assertTrue(r, r.contains(mensagem));
	}

	/** Opens a sale of that name and orders the product, confirmed; gives the sale's number. */
	int venda(String desc, int prd, double qtd) throws Exception {
		int vd = num(vendas("novaVenda", "mes", "0", "vd_mesadesc", desc, "vd_pessoas", "1"), "vd");
		vendas("addVendaItemConfirmado", "vd", "" + vd, "prd", "" + prd, "itm_qtd", "" + qtd);
		return vd;
	}

	/** The first number under that key in the JSON. */
	static int num(String json, String chave) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + chave + "\":\"?(-?\\d+)").matcher(json);
		if (!m.find())
			throw new AssertionError(chave + " in " + json);
		return Integer.parseInt(m.group(1));
	}

	/** Closes the sale, as the invoice does. */
	void fecha(int vd) throws Exception {
		new Venda(emp, vd).setHrFechamento(new java.util.Date()).update();
		DB.closeThreadConnection();
	}

	/** A product on sale at that price. */
	int produto(String desc, double preco) throws Exception {
		Produto p = new Produto(emp).setDesc(desc).setPrecoVenda(preco).setAtivo(true).setVenda(true);
		p.insert();
		DB.closeThreadConnection();
		return p.getPrd();
	}
}
