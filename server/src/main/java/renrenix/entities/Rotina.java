/*
 * Lists the permission keys for program routines and maps a routine row with its key and
 * description. X holds the dotted key strings, for example "vendas.abrir" and
 * "gerencia.venda.fechar.itens". F holds the two column names, and setRtn and getRtn move a key in
 * and out of the rtn column. Rotina carries no @PK annotation, unlike the other entities beside
 * it.
 */
package renrenix.entities;

import telnovo.db2.Entity;

public class Rotina extends Entity<Rotina> {
	public String getRtn() {
		return getString(F.RTN);
	}

	public String getDesc() {
		return getString(F.DESC);
	}

	public Rotina setRtn(String rotina) {
		return set(F.RTN, rotina);
	}

	/**
	 * The keys are dot-separated paths, so a more specific key begins with its parent.
	 * "vendas.pagamento" begins with "vendas", and "compras.xml.processar.denovo" begins with
	 * "compras.xml.processar". Some constant names differ from their strings: USUARIO_CADASTRO is
	 * "config.usr", TABELAS_CADASTRO is "config.tab" and CONFIG_EMPRESA is "config.emp". These
	 * keys are compared as strings, so changing one changes which value it is matched against.
	 */
	public static class X {
		public static final String ESTOQUE = "estoque";
		public static final String PRODUTO = "produto";
		public static final String CHECK = "check";
		public static final String VENDAS = "vendas";
		public static final String VENDAS_ABRIR = "vendas.abrir";
		public static final String VENDAS_CLIENTE = "vendas.cliente";
		public static final String VENDAS_DESCRICAO = "vendas.descricao";
		public static final String VENDAS_PESSOAS = "vendas.pessoas";
		public static final String VENDAS_PAGAMENTO = "vendas.pagamento";
		public static final String VENDAS_TRANSFERIR = "vendas.transferir";
		public static final String VENDAS_AGREGAR = "vendas.agregar";
		public static final String PRODUCAO = "producao";
		public static final String FINANCEIRO = "financeiro";
		public static final String COMPRAS = "compras";
		public static final String GERENCIA_NF = "gerencia.nf";
		public static final String COMPRAS_AVULSA = "compras.avulsa";
		public static final String RELAT = "relat";
		public static final String PRODUTO_FUSAO = "produto.fusao";
		public static final String ESTOQUE_CONTAGEM = "estoque.contagem";
		public static final String ESTOQUE_TRANSFERENCIA = "estoque.transferencia";
		public static final String COMPRAS_XML_UPLOAD = "compras.xml.upload";
		public static final String COMPRAS_XML_PROCESSAR = "compras.xml.processar";
		public static final String COMPRAS_XML_REPROCESSAR = "compras.xml.processar.denovo";
		public static final String RH_PONTO = "rh.ponto";
		public static final String RH_GERENCIA = "rh.gerencia";
		public static final String VENDAS_REPIQUE = "vendas.repique";
		public static final String VENDAS_GRAFICOS = "vendas.graficos";
		public static final String CONFIG_EMPRESA = "config.emp";
		public static final String PRODUTO_CADASTRO = "produto.cadastro";
		public static final String USUARIO_CADASTRO = "config.usr";
		public static final String TABELAS_CADASTRO = "config.tab";
		public static final String GERENCIA_VENDA_MUDAR_VALORES = "gerencia.venda.mudar-valores";
		public static final String GERENCIA_VENDA_COUVERT_DIMINUIR = "gerencia.venda.couvert";
		public static final String GERENCIA_VENDA_REPIQUE_AUMENTAR = "gerencia.venda.repique";
		public static final String GERENCIA_VENDA_PESSOAS = "gerencia.venda.pessoas";
		public static final String GERENCIA_VENDA_EXTRAS = "gerencia.venda.extras";
		public static final String GERENCIA_VENDA_DESCONTO = "gerencia.venda.desconto";
		public static final String GERENCIA_VENDA_CANC = "gerencia.venda.canc";
		public static final String GERENCIA_VENDA_PAGAMENTO = "gerencia.venda.pagamento";
		public static final String GERENCIA_VENDA_TRANSF = "gerencia.venda.transf";
		public static final String GERENCIA_VENDA_TRANSF_INTERNA = "gerencia.venda.transf.interna";
		public static final String GERENCIA_VENDA_FECHAR = "gerencia.venda.fechar";
		public static final String GERENCIA_VENDA_FECHAR_ITENS = "gerencia.venda.fechar.itens";
		public static final String ESTOQUE_RECEBIMENTO = "estoque.receb";
		public static final String ESTOQUE_RECEBIMENTO_REVERTER = "estoque.receb-reverter";
		public static final String ESTOQUE_RECEBIMENTO_REVERTER_FORA_PRAZO = "estoque.receb-reverter.fora-prazo";
		public static final String GERENCIA_VENDA_FICHAS_REIMPRIMIR = "gerencia.venda.fichas.reimprimir";
		public static final String GERENCIA_TURNO = "gerencia.turno";
		public static final String GERENCIA_VENDA_PRODUTO_FORA_DO_HORARIO = "gerencia.venda.produto-fora-horario";
		public static final String CONTROLE_CONTAGEM_FORA_PRAZO = "controle.contagem.fora-prazo";
	};

	/**
	 * Unlike the other entities, the description column is named plain "desc", with no table
	 * prefix.
	 */
	public static class F {
		public static final String RTN = "rtn";
		public static final String DESC = "desc";
	}
}
