/*
 * Holds a row keyed by emp, cc and the month string sld_mes, and exposes its initial, credit,
 * debit and final amounts as doubles through asDouble. The constructors set one, two or all three
 * key columns in key order before calling clearChanged, and only the three-argument form fills the
 * whole key.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "cc", "sld_mes"})
public class CCSaldo extends Entity<CCSaldo>{
	public static class F{
		public static final String BALANCO = "_balanco";
		public static final String CREDITOS = "sld_creditos";
		public static final String DEBITOS = "sld_debitos";
		public static final String FINAL = "sld_final";
		public static final String INICIAL = "sld_inicial";
		public static final String MES = "sld_mes";
	}
	
	public CCSaldo() {
	}
	
	public CCSaldo(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	public CCSaldo(int emp,int cc) {
		setEmp(emp).setCC(cc);
		clearChanged();
	}
	
	public CCSaldo(int emp,int cc,String mes) {
		setEmp(emp).setCC(cc).setMes(mes);
		clearChanged();
	}

	// The month is kept as a String, so its format is whatever the caller passes.
	public CCSaldo setMes(String mes) {
		set(F.MES,mes);
		return this;
	}

	public CCSaldo setEmp(int emp) {
		set("emp",emp);
		return this;
	}

	public CCSaldo setCC(int cc) {
		set("cc",cc);
		return this;
	}

	public int getCC() {
		return getInt("cc");
	}

	public double getInicial() {
		return asDouble(F.INICIAL);
	}

	public double getCreditos() {
		return asDouble(F.CREDITOS);
	}

	public double getDebitos() {
		return asDouble(F.DEBITOS);
	}
	
	public double getFinal() {
		return asDouble(F.FINAL);
	}
}
