/*
 * Represents a row keyed by emp and cc, with chained setters and getters over the columns named in
 * F. The key constructors set emp and, when given, cc before calling clearChanged. cc is written
 * through set0IsNull, while emp uses plain set.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = {"emp", "cc"})
public class CC extends Entity<CC> {
	public static class F {
		public static final String CC = "cc";
		public static final String CODIGO = "cc_codigo";
		public static final String DESC = "cc_desc";
		public static final String ID_EXTERNO = "cc_idexterno";
		public final static String PADRAO = "cc_padrao";
		public final static String PAG = "cc_pagamentos";
		public final static String TRAVA = "cc_trava";
	}

	public CC() {
	}

	public CC(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public CC(int emp, int cc) {
		setEmp(emp).setCC(cc);
		clearChanged();
	}

	public CC setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public String getDesc() {
		return getString(F.DESC);
	}

	public CC setCC(int cc) {
		set0IsNull(F.CC, cc);
		return this;
	}

	public int getCC() {
		return getInt(F.CC);
	}

	public CC setCodigo(String codigo) {
		set(F.CODIGO, codigo);
		return this;
	}

	public CC setDesc(String desc) {
		set(F.DESC, desc);
		return this;
	}

	public String getCodigo() {
		return getString(F.CODIGO);
	}

	public String getPadrao() {
		return getString(F.PADRAO);
	}

	public Date getTrava() {
		return getDate(F.TRAVA);
	}

	// The flag goes to set as a boolean, unlike Arquivo, which stores its flags as S or N strings.
	public CC setPaga(boolean b) {
		return set(F.PAG, b);
	}

	public CC setPadrao(String s) {
		return setEmptyIsNull(F.PADRAO, s, 400);
	}

}
