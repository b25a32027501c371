/*
 * Maps a product price quote, keyed by company, product, supplier, supplier product code and quote
 * date. Each constructor fills a leading part of that key and then clears the change marks.
 * Product and supplier are written through set0IsNull. Numeric values are read back with asDouble.
 * Quantity can be set from either a boxed or a primitive double.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","prd", "frn", "fpr", "cot_data"})
public class ProdutoCotacao extends Entity<ProdutoCotacao> {

	public ProdutoCotacao(){}
	
	public ProdutoCotacao(int emp){
		this.setEmp(emp);
		this.clearChanged();
	}
	
	public ProdutoCotacao(int emp, int prd){
		this.setEmp(emp).setPrd(prd);
		this.clearChanged();
	}
	
	public ProdutoCotacao(int emp, int prd, int frn){
		this.setEmp(emp).setPrd(prd).setFrn(frn);
		this.clearChanged();
	}
	
	// Only this constructor fills all five key columns, including the quote date.
	public ProdutoCotacao(int emp, int prd, int frn, String fpr, Date data){
		this.setEmp(emp).setPrd(prd).setFrn(frn).setFpr(fpr).setData(data);
		this.clearChanged();
	}
	
	public ProdutoCotacao setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public ProdutoCotacao setPrd(int prd){
		this.set0IsNull("prd", prd);
		return this;
	}
	
	public ProdutoCotacao setFrn(int frn){
		this.set0IsNull("frn", frn);
		return this;
	}
	
	public ProdutoCotacao setFpr(String fpr){
		this.set("fpr", fpr);
		return this;
	}
	
	// The boxed form passes a null quantity straight to set; the primitive overload below cannot
	// carry null.
	public ProdutoCotacao setQtd(Double qtd){
		this.set(F.QTD, qtd);
		return this;
	}
	
	public int getPrd(){
		return this.getInt("prd");
	}
	
	public double getQtd(){
		return this.asDouble(F.QTD);
	}
	
	public String getObs(){
		return this.getString(F.OBS);
	}
	
	public double getVrTotal(){
		return this.asDouble(F.VR_TOTAL);
	}
	
	public double getVrUnitario(){
		return this.asDouble(F.VR_UNITARIO);
	}
	
	public ProdutoCotacao setObs(String obs){
		return this.set(F.OBS, obs);
	}
	
	public ProdutoCotacao setUnid(String unid){
		return this.set(F.UNID, unid);
	}
	
	public ProdutoCotacao setUsr(int usr){
		return this.set("usr", usr);
	}
	
	public ProdutoCotacao setData(Date data){
		return this.set(F.DATA, data);
	}
	
	public ProdutoCotacao setVrTotal(double vrTotal){
		return this.set(F.VR_TOTAL, vrTotal);
	}
	
	public ProdutoCotacao setVrUnitario(double vrUnitario){
		return this.set(F.VR_UNITARIO, vrUnitario);
	}
	
	public Date getData(){
		return this.getDate(F.DATA);
	}
	
	public String getUnid(){
		return this.getString(F.UNID);
	}
	
	// No setter in this class writes usr_nome; its value comes from whatever data was loaded into
	// the entity.
	public String getUsuarioNome(){
		return this.getString("usr_nome");
	}

	public static class F{
		public static final String QTD = "cot_qtd";
		public static final String DATA = "cot_data";
		public static final String OBS = "cot_obs";
		public static final String VR_TOTAL = "cot_vrtotal";
		public static final String VR_UNITARIO = "cot_vrunitario";
		public static final String UNID = "cot_unid";
	}
	
	public ProdutoCotacao setQtd(double qtd) {
		return this.set(F.QTD, qtd);
	}
}
