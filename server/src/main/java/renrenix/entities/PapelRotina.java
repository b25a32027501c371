/*
 * Maps the link between a role and a routine, keyed by company, role number and routine code, with
 * a chaining setter for each key column; the full constructor clears the change marks those
 * setters leave.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","pap", "rtn"})
public class PapelRotina extends Entity<PapelRotina> {

	public PapelRotina(int emp, int pap, String rtn){
		this.setEmp(emp);
		this.setPap(pap);
		this.setRtn(rtn);
		this.clearChanged();
	}
	
	public PapelRotina(){}	
	
	public PapelRotina setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public PapelRotina setPap(int pap){
		this.set("pap", pap);
		return this;
	}
	
	public PapelRotina setRtn(String rtn){
		this.set("rtn", rtn);
		return this;
	}
}
