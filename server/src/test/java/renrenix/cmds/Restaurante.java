package renrenix.cmds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.POS;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.Usuario;
import telnovo.db.DB;

/**
 * Restaurant 60 of the tests, made anew: its manager and a waiter (every routine), cash, a card form with a TEF
 * code for terminal 1, a final Visa form, TEF terminal 1, beer (10.00) and pizza (30.00); and a
 * client logged in as the manager.
 */
public class Restaurante {
	public static final String EMAIL = "gerente@renrenix.example", GARCOM = "garcom@renrenix.example", GER = "renrenix.cmds.GerenciaCmd/", VD = "renrenix.cmds.vd.VendasCmd/",
			PROD = "renrenix.cmds.ProducaoCmd/";
	public final Cliente c = new Cliente();

	public Restaurante() throws Exception {
		GuruDB.initTest();
		for (String t : ("Empresa EmpresaUsuario Papel PapelRotina NFeEmpresa Turno TurnoUsuario TurnoProduto Venda VendaItem VendaPagamento "
				+ "FormaPagamento Produto ProdutoItem POS Integracao Log Config Cliente CC Lancamento").split(" "))
			new Empresa().execUpdate("delete from " + t + " where emp=60");
		new Empresa().execUpdate("delete from Usuario where usr in (60, 61)");
		new Usuario(60).setNome("Gerente").setEmail(EMAIL).setPassword("sha1:d033e22ae348aeb5660fc2140aec35850c4da997").insert();
		new Usuario(61).setNome("Garçom").setEmail(GARCOM).setPassword("sha1:d033e22ae348aeb5660fc2140aec35850c4da997").insert();
		new Empresa(60).setNome("Restaurante Teste").setMun(3550308).setUF(35).insert();
		new NFeEmpresa(60).setUF(35).insert();
		new EmpresaUsuario(60, 60).setPapeis("1").setAtivo(true).insert();
		new EmpresaUsuario(60, 61).setPapeis("1").setAtivo(true).insert();
		new Papel(60, 1).setDesc("Gerente").insert();
		new PapelRotina(60, 1, "%").insert();
		new FormaPagamento(60, 1).setDesc("Dinheiro").setNFeTPAG("01").insert();
		new FormaPagamento(60, 2).setDesc("Cartão").setNFeTPAG("03").set("fpg_tef", "1:03").insert();
		new FormaPagamento(60, 3).setDesc("Visa").setNFeTPAG("03").set("fpg_final", "S").set("fpg_reconhecimento", "visa|elo").insert();
		new POS(60, 1).setDesc("Caixa").setTEF("Sitef").insert();
		new Produto(60, 1).setDesc("Cerveja").setPrecoVenda(10.0).setAtivo(true).setVenda(true).insert();
		new Produto(60, 2).setDesc("Pizza").setPrecoVenda(30.0).setAtivo(true).setVenda(true).insert();
		DB.closeThreadConnection();
		ConfigCmd.configCache.clear();
		c.login(EMAIL, "admin");
	}

	/** Posts the pairs to the action, with the company's emp. */
	public String post(String acao, String... parametros) throws Exception {
		String[] p = new String[parametros.length + 2];
		p[0] = "emp";
		p[1] = "60";
		System.arraycopy(parametros, 0, p, 2, parametros.length);
		return c.post(acao, p);
	}

	/** Opens a shift with 100.00 in the drawer; returns its trn. */
	public String turno() throws Exception {
		return campo(post(GER + "novoTurno", "usr_gerente", "60", "trn_desc", "Noite", "trn_dtgerencial", "", "trn_caixainicio", "100", "trn_couvert", "",
				"trn_manobrista", "0"), "trn");
	}

	/** Opens the sale and orders qtd of prd, confirmed; returns its vd. */
	public String venda(String mesa, String prd, String qtd) throws Exception {
		String vd = campo(post(VD + "novaVenda", "mes", "0", "vd_mesadesc", mesa, "vd_pessoas", "1"), "vd");
		post(VD + "addVendaItemConfirmado", "vd", vd, "prd", prd, "itm_qtd", qtd);
		return vd;
	}

	public static void config(Config.V variavel, String valor) throws Exception {
		new Config(60, variavel).setValorString(valor).insert();
		DB.closeThreadConnection();
		ConfigCmd.configCache.clear();
	}

	/** The first value of the name in the JSON. */
	public static String campo(String json, String nome) {
		Matcher m = Pattern.compile("\"" + nome + "\":\"?([^,\"}]*)").matcher(json);
		if (!m.find())
			throw new AssertionError(nome + " in " + json);
		return m.group(1);
	}
}
