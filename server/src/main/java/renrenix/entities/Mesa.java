/*
 * Maps one row of the Mesa table, keyed by emp and mes, with flags, a description, a discount and
 * two CC references. The key constructors call clearChanged right after setting the keys. The
 * setters return the instance so that calls can be chained.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp","mes"})
public class Mesa extends Entity<Mesa> {
	public static class F {
		public final static String MES="mes";
		public final static String ABERTA="mes_aberta";
		public final static String INATIVA="mes_inativa";
		public final static String INTERNA="mes_interna";
		public final static String VOZ="mes_voz";
		public final static String CC_DESCONTO = "cc_desconto";
		public final static String DESCONTO = "mes_desconto";
		public final static String CC_PAGAMENTO="cc_pagamento";
		public final static String CUSTO_VALOR = "mes_custovalor";
		public final static String DESC = "mes_desc";
	}
	public Mesa() {
		super();
	}
	public Mesa(int emp,int mes) {
		setEmp(emp);
		setMes(mes);
		// This runs only after both keys are set, so it covers both of them.
		clearChanged();
	}
	public Mesa(int emp) {
		setEmp(emp);
		clearChanged();
	}
	public Mesa setEmp(int emp) {
		set("emp",emp);
		return this;
	}
	public Mesa setMes(int mes) {
		set(F.MES,mes);
		return this;
	}
	public Mesa setInativa(boolean b) {
		set(F.INATIVA,b?"S":"N");
		return this;
	}
	public String getDesc() {
		return getString(F.DESC);
	}

	public boolean isAberta() {
		return getBoolean(F.ABERTA);
	}
	
	public boolean isInativa() {
		return getBoolean(F.INATIVA);
	}
	
	public boolean isInterna() {
		return getBoolean(F.INTERNA);
	}

	public Mesa setVd(int vd) {
		return set0IsNull("vd",vd);
	}
	public Mesa setAberta(boolean b) {
		return set(F.ABERTA,b);
	}
	public Mesa setDesc(String s) {
		return set(F.DESC,s);
	}	
	public Mesa setDesconto(double d) {
		return set(F.DESCONTO,d);
	}
	public Mesa setCCDesconto(int cc) {
		// A cc of 0 goes through set0IsNull, the same as setCCPagamento and setVd.
		return set0IsNull(F.CC_DESCONTO,cc);

	}
	public Mesa setCCPagamento(int cc) {
		return set0IsNull(F.CC_PAGAMENTO, cc);
	}
	public int getVd() {
		return getInt("vd");
	}
	public int getMes() {
		return getInt(F.MES);
	}
}
