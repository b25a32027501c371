/*
 * Maps a print job row onto Entity, keyed by company, printer and job number, holding a
 * description, text content, a time and a user. The two-argument constructor sets only company and
 * printer and clears the change flags, which leaves ijb unset. Columns emp, imp and usr are
 * addressed by literal names because F holds only the job's own columns.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Three-part key: job numbers are scoped to a printer within a company.
 */
@PK( columns={"emp","imp","ijb"} )
public class ImpressoraJob extends Entity<ImpressoraJob>{


	
	public static class F{
		public static final	String	DESC	= "ijb_desc";
		public static final String CONTEUDO = "ijb_conteudo";
		public static final String HORA = "ijb_hora";
		public static final String IJB = "ijb";
		
	}

	public ImpressoraJob(int emp, int imp) {
		setEmp(emp)
		.setImp(imp);
		clearChanged();
	}

	public ImpressoraJob() {
		super();
	}

	
	public ImpressoraJob setUsr(int usr) {
		set("usr", usr);return this;
	}

	public ImpressoraJob setEmp(int emp) {
		set("emp", emp);return this;
	}

	public ImpressoraJob setImp(int imp) {
		set("imp", imp);return this;
	}

	public String getDesc(){
		return getString(F.DESC);
	}

	public ImpressoraJob setDesc(String s){
		setTrimmedString(F.DESC, s);return this;
	}

	// Content is stored as given, without the trimming that setDesc applies.
	public ImpressoraJob setConteudo(String hc) {
		set(F.CONTEUDO, hc);
		return this;
	}

	public int getImp() {
		return getInt("imp");
	}
	public Date getHora() {
		return getDate(F.HORA);
	}

	public int getIjb() {
		return getInt(F.IJB);
	}
	public int getUsr() {
		return getInt("usr");
	}

	public String getConteudo() {
		return getString(F.CONTEUDO);
	}

	public ImpressoraJob setHora(Date d) {
		return set(F.HORA, d);
	}


}
