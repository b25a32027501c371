package renrenix.cmds.fin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.cmds.ConfigCmd;
import renrenix.entities.CC;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import telnovo.db.DB;
import telnovo.util.Datetime;

/**
 * Company 1's chart of accounts 950-968 (letter codes, apart from the numeric ones of other tests), the CC_*
 * settings that point at them (and none for couvert), and the 2023 ledger cleared: the finance tests' common ground.
 */
class Plano {
	static final String[][] CONTAS = {{"A", "Ativo"}, {"A.CX", "Caixa"}, {"A.R", "Recebiveis"}, {"A.B", "Banco"}, {"R", "Receita"},
			{"R.P", "Produtos"}, {"R.R", "Repique"}, {"P", "Passivo"}, {"P.F", "Fornecedores"}, {"D", "Despesa"}, {"D.T", "Taxas de cartao"},
			{"D.DT", "Desconto total"}, {"D.DP", "Desconto parcial"}, {"E", "Estoque"}, {"E.B", "Estoque de bebidas"}, {"C", "Custo"},
			{"C.E", "Custo de estoque"}, {"C.E.B", "Custo de bebidas"}, {"A.R.V", "Recebiveis Visa"}};
	static final Config.V[] CONFIGS = {Config.V.CC_CAIXA, Config.V.CC_ATIVO_RECEBIVEIS, Config.V.CC_VENDA_REPIQUE,
			Config.V.CC_PASSIVO_FORNECEDORES, Config.V.CC_DESPESA_TAXA_CARTAO, Config.V.CC_DESCONTO_TOTAL, Config.V.CC_DESCONTO_PARCIAL};
	static final String[] CODIGOS = {"A.CX", "A.R", "R.R", "P.F", "D.T", "D.DT", "D.DP"};

	/** Builds the chart and settings anew and logs the client in as the seed's administrator. */
	static void cria(Cliente c) throws Exception {
		GuruDB.initTest();
		new CC().execUpdate("delete from CC where emp=1 and cc>=950");
		new CC().execUpdate("delete from CCSaldo where emp=1 and cc>=950");
		new CC().execUpdate("delete from Lancamento where emp=1 and (lan_data between '2023-01-01' and '2023-12-31' or lan_data is null)");
		for (int i = 0; i < CONTAS.length; i++)
			new CC(1, 950 + i).setCodigo(CONTAS[i][0]).setDesc(CONTAS[i][1]).insert();
		new Config().execUpdate("delete from Config where emp=1 and cfg_variavel='CC_VENDA_COUVERT'");
		for (int i = 0; i < CODIGOS.length; i++) {
			new Config().execUpdate("delete from Config where emp=1 and cfg_variavel=?", CONFIGS[i].toString());
			ConfigCmd.setConfig(1, CONFIGS[i], cc(CODIGOS[i]), CODIGOS[i]);
		}
		DB.closeThreadConnection();
		c.login("admin@renrenix.example", "admin");
	}

	/**
	 * Closed shift 960 of 10 Mar 2023: three juices of group 960 (sales to R.P, stock E.B to cost C.E.B) at 10.00 less 5.00 off,
	 * 3.00 service, paid 28.00 by Visa (2.5% fee, receivable A.R.V deposited to A.B on 10 Apr).
	 */
	static void turno() throws Exception {
		for (String t : new String[] {"Turno where emp=1 and trn", "Venda where emp=1 and vd", "VendaItem where emp=1 and vd", "VendaPagamento where emp=1 and vd",
				"FormaPagamento where emp=1 and fpg", "GrupoProduto where emp=1 and grp", "Produto where emp=1 and prd", "ProdutoIO where emp=1 and prd"})
			new Turno().execUpdate("delete from " + t + " between 960 and 962");
		new GrupoProduto(1, 960).setDesc("Bebidas").set("cc_venda", cc("R.P")).set("cc_compra", cc("E.B")).set("cc_gasto", cc("C.E.B")).insert();
		new Produto(1, 960).setDesc("Suco").setGrp(960).setPrecoCusto(4.0).setUnid("un").insert();
		new FormaPagamento(1, 960).setDesc("Visa Credito").setComissao(2.5).set("cc_recebivel", cc("A.R.V")).set("cc_deposito", cc("A.B")).insert();
		new Turno(1, 960).setDtGerencial(Datetime.toDate_YYYY_MM_DD("2023-03-10")).setStatus("X").setCaixaInicio(100).insert();
		new Venda(1, 960).setTrn(960).setDesc("Mesa 5").setDtGerencial(Datetime.toDate_YYYY_MM_DD("2023-03-10")).setVrProdutos(30).setVrRepique(3)
				.setVrDescontos(5).set("vd_vrcheio", 30).setVrPagamentos(28).insert();
		new VendaItem(1, 960, 1).setPrd(960).setDesc("Suco").setQtd(3).setVrUnitario(10.0).setVrCheio(30.0).setVrDesconto(5.0).setStatus(VendaItem.STATUS.ENTREGUE).insert();
		new VendaPagamento(1, 960, 1).setFpg(960).setValor(28).setHrLancamento(Datetime.toDate_YYYY_MM_DD_HH_MM_SS("2023-03-10 21:00:00"))
				.setDtCredito(Datetime.toDate_YYYY_MM_DD("2023-04-10")).insert();
		DB.closeThreadConnection();
	}

	/** The id of an account of the chart above. */
	static int cc(String codigo) {
		for (int i = 0; i < CONTAS.length; i++)
			if (CONTAS[i][0].equals(codigo))
				return 950 + i;
		throw new IllegalArgumentException(codigo);
	}

	/**
	 * The rows of a get*Lancamentos answer as the screen posts them back to its set*Lancamentos: each row's fields with the
	 * row's index appended, after the given leading parameters.
	 */
	static String[] linhas(String json, String... inicio) {
		List<String> p = new ArrayList<>(Arrays.asList(inicio));
		Matcher linha = Pattern.compile("\\{[^{}]*\\}").matcher(json.split("\"meta\":")[0]);
		for (int i = 0; linha.find(); i++) {
			Matcher campo = Pattern.compile("\"(\\w+)\":(\"([^\"]*)\"|[^,}]*)").matcher(linha.group());
			while (campo.find())
				Collections.addAll(p, campo.group(1) + i, campo.group(3) != null ? campo.group(3) : campo.group(2));
		}
		return p.toArray(new String[0]);
	}
}
