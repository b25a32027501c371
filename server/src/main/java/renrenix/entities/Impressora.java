/*
 * Maps a printer row keyed by company and printer number onto Entity, with chainable setters over
 * the F column names. Its constructors set the key columns and then clear the change flags, and
 * activity is derived from a stored inactive flag rather than an active one.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK( columns={"emp","imp"} )
public class Impressora extends Entity<Impressora>{


	public static class F{
		public static final String	IMP	= "imp";
		public static final String	DESC	= "imp_desc";
		public static final	String	TIPO	= "imp_tipo";
		public static final	String	INATIVA	= "imp_inativa";
		public static final String COLUNAS = "imp_colunas";
		public static final String TIMEOUT = "imp_timeout";
	}

	public Impressora(int emp, int imp) {
		setEmp(emp);
		setImp(imp);
		clearChanged();
	}

	public Impressora() {
		super();
	}

	public Impressora(int emp){
		setEmp(emp);
		clearChanged();
	}

	public Impressora setEmp(int emp) {
		set("emp", emp);return this;
	}

	public Impressora setImp(int imp) {
		set(F.IMP, imp);return this;
	}

	public String getDesc(){
		return getString(F.DESC);
	}

	public Impressora setDesc(String s){
		setTrimmedString(F.DESC, s);return this;
	}


	public int getImp() {
		return getInt(F.IMP);
	}
	
	public int getTimeout() {
		return getInt(F.TIMEOUT);
	}
	public String getTipo(){
		return getString(F.TIPO);
	}
	public boolean isAtiva(){
		// Inverts imp_inativa, so whatever getBoolean returns for that column is negated.
		return false==getBoolean(F.INATIVA);
	}
	public Impressora setTipo(String s){
		// Unlike setDesc, the value is not trimmed; it goes through setEmptyIsNull and that call's
		// result is returned.
		return setEmptyIsNull(F.TIPO, s);
	}
}
