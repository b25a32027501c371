/*
 * Maps a role row, keyed by company and role number, onto the Entity column store, with chaining
 * setters and a description that is trimmed on write.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","pap"})
public class Papel extends Entity<Papel> {

	// Sets both key columns and then clears the change marks they leave.
	public Papel(int emp, int pap){
		this.setEmp(emp);
		this.setPap(pap);
		this.clearChanged();
	}
	
	public Papel(){}	
	
	public Papel setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public Papel setPap(int pap){
		this.set(F.PAP, pap);
		return this;
	}
	
	public String getDesc(){
		return this.getString(F.DESC);
	}
	
	public Papel setDesc(String desc){
		this.setTrimmedString(F.DESC, desc);
		return this;
	}
	
	public int getPap(){
		return this.getInt(F.PAP);
	}
	
	/** Papeis Padrao que temos */
	public static class PADRAO{
		public static final int ROOT = 1;
		public static final int GERENTE = 2;
		public static final int GARCOM = 3;
		public static final int PRODUTOR = 4;
		public static final int CAIXA = 5;
		public static final int ESTOQUE = 6;
		public static final int FINANCEIRO = 7;
		public static final int FUNCIONARIO = 8;
	}
	

	public static class F{
		public static final String PAP = "pap";
		public static final String DESC = "pap_desc";
	}
}
