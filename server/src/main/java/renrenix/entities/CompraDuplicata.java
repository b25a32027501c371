/*
 * Maps a row keyed by emp, cmp and dup, holding due and paid dates, face and paid values, and a
 * code. The three constructors fill the key from the left, first emp, then cmp, then dup, through
 * the chained setters, and call clearChanged last. Every setter returns this, so a full row can be
 * built in one expression.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "cmp", "dup"})
public class CompraDuplicata extends Entity<CompraDuplicata> {
	public static class F {
		public static final String CODIGO = "dup_codigo";                           
		public static final String DT_PAGO = "dup_dtpago";                                 
		public static final String DT_PREVISTA = "dup_dtprevista";
		public static final String DT_VENCIMENTO = "dup_dtvencimento";
		public static final String DUP = "dup";
		public static final String OBS = "dup_obs";
		public static final String VR_FACE = "dup_vrface";
		public static final String VR_PAGO = "dup_vrpago";
	}
	
	public CompraDuplicata() {
		
	}
	
	public CompraDuplicata(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	public CompraDuplicata(int emp,int cmp) {
		setEmp(emp).setCmp(cmp);
		clearChanged();
	}
	
	public CompraDuplicata(int emp,int cmp,int dup) {
		setEmp(emp).setCmp(cmp).setDup(dup);
		clearChanged();
	}
	
	/**
	 * Seta o codigo da empresa
	 * @param emp
	 * @return
	 */
	public CompraDuplicata setEmp(int emp) {
		set("emp", emp);
		return this;
	}
	/**
	 * Seta o codigo da Compra
	 * @param cmp
	 * @return
	 */
	public CompraDuplicata setCmp(int cmp) {
		set("cmp", cmp);
		return this;
	}
	
	/**
	 * Seta o codigo da Duplicata (dentro da compra);
	 * @param dup
	 * @return
	 */
	public CompraDuplicata setDup(int dup) {
		set(F.DUP, dup);
		return this;
	}
	
	public CompraDuplicata setDtVencimento(Date d) {
		set(F.DT_VENCIMENTO, d);
		return this;
	}

	public CompraDuplicata setDtPago(Date d) {
		set(F.DT_PAGO, d);
		return this;
	}

	public CompraDuplicata setVrFace(double d) {
		set(F.VR_FACE, d);
		return this;
	}

	public CompraDuplicata setVrPago(double d) {
		set(F.VR_PAGO, d);
		return this;
	}

	// The code goes through setEmptyIsNull with a third argument of 100, while the other value
	// setters here use plain set.
	public CompraDuplicata setCodigo(String codigo) {
		setEmptyIsNull(F.CODIGO, codigo, 100);
		return this;
	}
	
	// Only the due date has a getter. The paid date, the expected date and the paid value that are
	// written or named here have no reader in this class.
	public Date getDtVencimento(){
		return getDate(F.DT_VENCIMENTO);
	}
	
	public int getDup() {
		return getInt(F.DUP);
	}
	/**
	 * Retorna o codigo da empresa
	 * @return
	 */
	public int getEmp() {
		return getInt("emp");
	}
	/**
	 * Retorna o codigo da Compra
	 * @return
	 */
	public int getCmp() {
		return getInt("cmp");
	}
	
	public double getVrFace() {
		return asDouble(F.VR_FACE);
	}
	
	public String getCodigo() {
		return getString(F.CODIGO);
	}
}
