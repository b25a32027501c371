/*
 * Maps a product's cost for one year-month, keyed by company, product and the pct_anomes text.
 * Constructors fill a leading part of that key and then clear the change marks. F names the
 * previous cost, quantity bought, total value and unit cost columns. SQL.TABELA reads a whole
 * month of costs together with product data.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp", "prd", "pct_anomes"}) 
public class ProdutoCusto extends Entity<ProdutoCusto> {

	public ProdutoCusto(){}
	
	public ProdutoCusto(int emp, int prd, String anoMes) {
		this.setEmp(emp).setPrd(prd).setAnoMes(anoMes);
		this.clearChanged();
	}
	
	public ProdutoCusto(int emp, int prd) {
		this.setEmp(emp).setPrd(prd);
		this.clearChanged();
	}	
	
	public ProdutoCusto(int emp) {
		this.setEmp(emp);
		this.clearChanged();
	}	
	
	public ProdutoCusto setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public ProdutoCusto setAnoMes(String anoMes){
		this.set(F.ANO_MES, anoMes);
		return this;
	}
	
	public ProdutoCusto setPrd(int prd){
		this.set("prd", prd);
		return this;
	}	
	
	public static class F{
		/**
		 * This is a key column, and TABELA compares it for equality with its second parameter, so
		 * the text callers pass must use the same format as the stored value.
		 */
		public static final String ANO_MES = "pct_anomes";
		
		public static final String ANTERIOR = "pct_custoanterior";
		public static final String QTD = "prd_qtdcomprado";
		public static final String VR_TOTAL = "prd_vrtotal";
		public static final String CUSTO = "prd_custounit";
	}


	public static class SQL {
    
    	/**
    	 * Lists every cost row for one company and year-month, ordered by product. Group and
    	 * location use left joins, so products without them still appear; the inner join on
    	 * Produto drops cost rows whose product row is absent.
    	 */
    	public static final String TABELA = 
        	"select pc.*, p.prd_desc, p.prd_produzido, p.prd_ativo, p.prd_venda, p.prd_unid, p.prd_precovenda, g.grp_desc, l.loc_desc"+
            " from ProdutoCusto pc"+
            "   join Produto p on p.emp=pc.emp and p.prd=pc.prd"+
            "   left join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"+
            "   left join Local l on l.emp=p.emp and l.loc=p.loc"+
            " where pc.emp=?"+
            "   and pc.pct_anomes=?"+
            " order by p.prd";
        
	}
	
	
}
