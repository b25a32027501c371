/*
 * Maps a row keyed by the pair emp and als to an object whose chained setters write named columns
 * through the inherited set and whose getters read them back. The key constructors write the key
 * columns first and only then call clearChanged, so the key is in place before that call.
 */
package renrenix.entities;

import renrenix.Constantes;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "als"})
public class Analise extends Entity<Analise>{
	private static final Logger LOGGER = Constantes.LOGGER;

	public static class F{
		public static final String ALS="als";
		public static final String CONTEUDO="als_conteudo";
		public static final String DESC="als_desc";
		public static final String ORDER="als_order";
	}
	
	public Analise() {
	}
	
	public Analise(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	public Analise(int emp,int als) {
		setEmp(emp).setAls(als);
		clearChanged();
	}
	
	public Analise setAls(int als) {
		set(F.ALS,als);
		return this;
	}
	
	public Analise setEmp(int emp) {
		set("emp",emp);
		return this;
	}

	public Analise setDesc(String desc) {
		set(F.DESC,desc);
		return this;
	}

	public String getDesc() {
		return getString(F.DESC);
	}

	public Analise setOrder(int order) {
		set(F.ORDER,order);
		return this;
	}

	public int getEmp() {
		return getInt("emp");
	}
	
	public String getConteudo(){
		return getString(F.CONTEUDO);
	}
	
}
