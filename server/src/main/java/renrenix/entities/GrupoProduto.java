/*
 * Maps one product-group row, keyed by company and group number, onto the Entity base class, with
 * setters that write named columns and return this so calls can be chained. Each constructor that
 * takes values sets only the key columns, copying them from ints, a Produto or a VendaItem, and
 * then calls clearChanged. Column names live in F, and SQL holds queries that list the groups of
 * one company that have at least one product matching the query's conditions.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Composite key: one group number per company, so the same grp value can exist under different emp
 * values.
 */
@PK( columns={"emp","grp"} )
public class GrupoProduto extends Entity<GrupoProduto>{
	
	
	public GrupoProduto(){
		
	}

	
	public GrupoProduto(int emp){
		this.setEmp(emp);
		// clearChanged runs after the key columns are set, so it must stay the last step in each
		// constructor.
		this.clearChanged();
	}

	public GrupoProduto(int emp, int grp){
		this.setEmp(emp).setGrp(grp);
		this.clearChanged();
	}
	
	public GrupoProduto(Produto p){
		this
		.setEmp(p.getEmp())
		.setGrp(p.getGrp());
		this.clearChanged();
	}
	
	public GrupoProduto(VendaItem vi){
		this
		.setEmp(vi.getEmp())
		.setGrp(vi.getGrp());
		this.clearChanged();
	}
	
	
	// F has no constant for the company column, so the literal "emp" is used here and in the other
	// entities.
	public GrupoProduto setEmp(int emp){
		set("emp", emp);return this;
	}
	
	public String getDesc(){
		return getString(F.DESC);
	}
	public GrupoProduto setAtivo(boolean b){
		set(F.ATIVO, b);return this;
	}
	public GrupoProduto setVenda(boolean b){
		set(F.VENDA, b);
		return this;
	}
	public GrupoProduto setDesc(String s){
		setTrimmedString(F.DESC, s);return this;
	}
	
	public GrupoProduto setGrp(int grp){
		set(F.GRP, grp);return this;
	}
	
	public GrupoProduto setOrder(Double order){
		set(F.ORDER, order);return this;
	}
	
	public static class F{
		public static final String	CC_GASTO	= "cc_gasto";
		public static final	String	CC_COMPRA	= "cc_compra";
		public static final	String	CC_VENDA	= "cc_venda";
		public static final	String	VENDA	= "grp_venda";
		public static final	String	DESC	= "grp_desc";
		public static final	String	ATIVO	= "grp_ativo";
		public static final	String GRP = "grp";
		public static final String SEM_CUSTO_ESTOQUE = "grp_semcustoestoque";
		public static final String OBS = "grp_observacoes";
		public static final String IMG = "grp_img";
		public static final String ORDER = "grp_order";
		public static final String CC_GASTO_AGRUP	= "Grp_CCGastoAgrupado";
		public static final	String	CC_COMPRA_AGRUP	= "Grp_CCCompraAgrupado";
		public static final	String	CC_VENDA_AGRUP	= "Grp_CCVendaAgrupado";
		public static final String INSUMO = "grp_insumo";
	}

	
	public static class SQL{
		/**
		 * Takes one parameter, the company. A group qualifies when it has an active product marked
		 * for sale with a non-null sale price, and rows are ordered by description.
		 */
		public static final String	PARA_VENDA	= "select g.grp, g.grp_desc, g.grp_order from GrupoProduto g where g.emp=?"+
		"   and exists("+
		"         select * from Produto p where p.emp=g.emp and p.grp=g.grp"+
		" and p.prd_venda='S'"+
		"        and p.prd_ativo='S'"+
		"        and p.prd_precovenda is not null"+
		"       ) order by g.grp_desc"; 
		
		/**
		 * A group's own sale flag is not checked, but its products must also be on the online menu
		 * with a price above zero. Ordering puts a null grp_order at 9999, so groups with order 2
		 * and null list in that order, and ties fall back to grp.
		 */
		public static final String PARA_VENDA_ONLINE = "select g.grp, g.grp_desc, g.grp_order, g.grp_observacoes, g.grp_img, g.grp_disponivelonline from GrupoProduto g where g.emp=?"+
		"   and exists("+
		"         select * from Produto p where p.emp=g.emp and p.grp=g.grp"+
		"        and p.prd_ativo='S' and p.prd_venda='S' and p.prd_cardapioonline='S'"+
		"        and p.prd_precovenda>0"+
		"       ) order by ifnull(g.grp_order,9999),g.grp"; 
		
		/**
		 * Unlike the sale lists, the group itself must be flagged for sale and active. Its
		 * products must be active and not produced, and a null prd_produzido counts as 'N'.
		 */
		public static final String	PARA_GASTO	= "select g.grp, g.grp_desc, g.grp_order from GrupoProduto g"+
		" where g.emp=?"+
		"   and g.grp_venda='S'"+
		"   and g.grp_ativo='S'"+
		"   and exists("+
		"          select * from Produto p where p.emp=g.emp and p.grp=g.grp"+
		"         and ifnull(p.prd_produzido,'N')<>'S'"+
		"         and p.prd_ativo='S'"+
		"       ) order by g.grp";
		
	}


	@Override
	public String getSqlForLookup() {
		// Returns two columns, key first and description second.
		return "select grp, grp_desc from GrupoProduto";
	}


	public int getGrp() {
		return getInt(F.GRP);
	}

}
