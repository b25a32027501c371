/*
 * Maps one component line of a composite product, keyed by company, parent product and item
 * number. Each line points at a component product and carries a quantity, automatic-launch flags
 * and option text. The option text can carry a group before a colon, and getOpcaoGrupo and
 * getOpcaoTexto split it around the first colon. SQL holds two option listings, and X lists double
 * and boolean column names between pipe marks.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","prd", "pit"})
public class ProdutoItem extends Entity<ProdutoItem> {

	public ProdutoItem(){}
	
	public ProdutoItem(int emp){
		this.setEmp(emp);
		this.clearChanged();
	}
	
	public ProdutoItem(int emp, int prd){
		this.setEmp(emp).setPrd(prd);
		this.clearChanged();
	}
	
	public ProdutoItem(int emp, int prd, int pit){
		this.setEmp(emp).setPrd(prd).setPit(pit);
		this.clearChanged();
	}
	
	public ProdutoItem setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public ProdutoItem setPrd(int prd){
		this.set0IsNull("prd", prd);
		return this;
	}
	
	public ProdutoItem setPit(int pit){
		this.set0IsNull(F.PIT, pit);
		return this;
	}
	
	public ProdutoItem setPrdComponente(int prdComponente){
		this.set(F.COMPONENTE, prdComponente);
		return this;
	}
	
	public ProdutoItem setQtd(Double qtd){
		this.set(F.QTD, qtd);
		return this;
	}
	
	public int getPrd(){
		return this.getInt("prd");
	}
	
	public int getPit(){
		return this.getInt(F.PIT);
	}
	
	public boolean isGastoAutomatico(){
		return this.getBoolean(F.GASTO_AUTOMATICO);
	}
	
	public boolean isLancaAutomatico(){
		return this.getBoolean(F.LANCA_AUTOMATICO);
	}
	
	public int getPrdComponente(){
		return this.getInt(F.COMPONENTE);
	}
	
	public double getQtd(){
		return this.getDouble(F.QTD);
	}
	
	public ProdutoItem setGastoAutomatico(boolean gasto){
		return this.set(F.GASTO_AUTOMATICO, gasto);
	}
	
	public ProdutoItem setTransformacao(boolean transformacao){
		return this.set(F.TRANSFORMACAO, transformacao);
	}
	
	public ProdutoItem setLancaAutomatico(boolean lanca){
		return this.set(F.LANCA_AUTOMATICO, lanca);
	}

	public ProdutoItem setOpcao(String opcao) {
		return this.set(F.OPCAO, opcao);
	}
	
	public String getOpcao() {
		// The option is trimmed on read, so both splitters below work on text with no outer
		// spaces.
		return this.getString(F.OPCAO).trim();
	}

	public String getOpcaoGrupo() {
		String opcao = this.getOpcao();
		
		// Without a colon there is no group: 'Borda' gives the group '' and the text 'Borda'.
		if(!opcao.contains(":")) return "";
		
		// The split happens at the first colon only: ' Borda : Catupiry' gives group 'Borda' and
		// text 'Catupiry', while 'a:b:c' gives group 'a' and text 'b:c'.
		return opcao.substring(0, opcao.indexOf(':')).trim();
	}

	public String getOpcaoTexto() {
		String opcao = this.getOpcao();
		
		if(!opcao.contains(":")) return opcao;
		
		// Everything after the first colon is kept, trimmed, so any later colons stay in the text.
		return opcao.substring(opcao.indexOf(':')+1).trim();
	}

	public ProdutoItem setOpcaoTexto(String texto) {
		// Writes the separate underscore-prefixed option-text column; pit_opcao itself is left
		// unchanged.
		return this.set(F.OPCAO_TEXTO, texto);
	}

	public static class SQL{
		/** Itens com opcao (pit_opcao preenchida) do produto informado, com os dados do produto componente */
		public static final String OPCOES_DO_PRODUTO = "select pi.*, p1.* from ProdutoItem pi"			
		+"   join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente"
		+" where pi.emp=? and pi.prd=?"
		+"   and ifnull(pi.pit_opcao,'')<>'' order by pi.prd, pi.pit_opcao, p1.prd_desc, pi.prd_componente";
	
		/**
		 * Lists option lines for products of one company that are on sale, active and priced, with
		 * 'S' as the value tested on prd_venda and prd_ativo. ifnull drops lines whose option is
		 * null or empty. Unlike OPCOES_DO_PRODUTO, ties within a description are ordered by item
		 * number instead of component.
		 */
		public static final String PARA_VENDA = "select pi.*, p1.* from Produto p0"
		+"   join ProdutoItem pi on pi.emp=p0.emp and pi.prd=p0.prd" 
		+"   join Produto p1 on p1.emp=pi.emp and p1.prd=pi.prd_componente"
		+" where p0.emp=?"
		+"   and p0.prd_venda='S'"
		+"   and p0.prd_ativo='S'"
		+"   and p0.prd_precovenda is not null"
		+"   and ifnull(pi.pit_opcao,'')<>''"
		+" order by pi.prd, pi.pit_opcao, p1.prd_desc, pi.pit";
	}


	public static class F{
		
		public static final String PIT = "pit";
		public static final String GASTO_AUTOMATICO = "pit_gastoautomatico";
		public static final String LANCA_AUTOMATICO = "pit_lancaautomatico";
		public static final String COMPONENTE = "prd_componente";
		public static final String QTD = "pit_qtd";
		public static final String PRODUCAO = "pit_producao";
		public static final String OPCAO = "pit_opcao";
		public static final String TRANSFORMACAO = "pit_transformacao";
		public static final String PRECO_ADICIONAL = "pit_precoadicional";
		public static final String PRECO_ADICIONAL_DELIVERY = "pit_precoadicionaldelivery";
		public static final String VALOR = "_valor";
		public static final String OPCAO_TEXTO = "_pit_opcao_texto";
	}

	public static class X{
		/**
		 * Wrapping each name in '|' lets a containment test on '|pit_qtd|' match whole column
		 * names only.
		 */
		public static final String COLUNAS_DOUBLE = "|"+F.QTD+"|";
		/**
		 * Both flag columns are listed, so each is matched in the same pipe-delimited way as the
		 * quantity column.
		 */
		public static final String COLUNAS_BOOLEAN = "|"+F.GASTO_AUTOMATICO+"|"+F.LANCA_AUTOMATICO+"|";
	}
}
