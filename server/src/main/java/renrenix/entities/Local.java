/*
 * Maps a service location row keyed by company and location number onto Entity. Constructors set
 * the key columns and then clear the change flags, and activity is stored inverted in loc_inativo.
 * SQL.PARA_GASTO lists a company's locations whose inactive flag is not 'S'.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK( columns={"emp","loc"} )
public class Local extends Entity<Local>{

	public static class F{
		public static final	String	LOC	= "loc";
		public static final String	INATIVO	= "loc_inativo";
		public static final	String	DESC	= "loc_desc";
		public static final String TEMPO_MAXIMO = "loc_tempomaximo";
		public static final String IMPRIME_CONTA = "loc_imprimeconta";
		public static final String IMPRIME_PRODUCAO = "loc_imprimeproducao";
		public static final String IMPRESSORA = "loc_impressora";
	}


	public Local() {
	}

	public Local(int emp) {
		this.setEmp(emp);
		this.clearChanged();
	}

	public Local(int emp, int loc) {
		this.setEmp(emp).setLoc(loc);
		this.clearChanged();
	}

	public Local setEmp(int emp){
		set("emp", emp);return this;
	}

	public Local setLoc(int loc) {
		set(F.LOC, loc);return this;
	}

	public String getDesc(){
		return getString(F.DESC);
	}


	public Local setAtivo(boolean b){
		set(F.INATIVO, !b);return this;
	}

	public Local setDesc(String s){
		setTrimmedString(F.DESC, s);return this;
	}
	@Override
	public String getSqlForLookup() {
		// Built from the F constants, so renaming a column there also changes this lookup.
		return "select "+F.LOC+", "+F.DESC+" from Local";
	}


	public int getLoc() {
		return getInt(F.LOC);
	}


	public Local setImp(int imp) {
		// Writes the column "imp", not F.IMPRESSORA.
		return set0IsNull("imp",imp);
	}

	public static class SQL{
		/**
		 * A null loc_inativo counts as active because ifnull turns it into 'N'.
		 */
		public static final String	PARA_GASTO	= "select * from Local l where l.emp=?"+
		"   and ifnull(l.loc_inativo,'N')<>'S'";
	}
}
