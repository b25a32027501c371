/*
 * Maps a supplier row keyed by emp and frn. Text setters go through setEmptyIsNull with a length
 * argument, so an empty string is stored as null. CNPJ is passed through Str.onlyDigits before
 * storing, and the inactive flag is written as S or N. PARA_GASTO lists the suppliers linked
 * through FornecedorProduto to active products of a company that are not marked as produced.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = {"emp", "frn"})
public class Fornecedor extends Entity<Fornecedor> {

	public Fornecedor() {
	}

	public Fornecedor(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public Fornecedor(int emp, int frn) {
		setEmp(emp).setFrn(frn);
		clearChanged();
	}

	public Fornecedor setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public String getDesc() {
		// The description comes from the alias column, not from razao or fantasia.
		return getString(F.ALIAS);
	}

	public Fornecedor setFrn(int frn) {
		set(F.FRN, frn);
		return this;
	}

	public Fornecedor setAlias(String alias) {
		setEmptyIsNull(F.ALIAS, alias, 200);
		return this;
	}

	public Fornecedor setRazao(String razao) {
		setEmptyIsNull(F.RAZAO, razao, 200);
		return this;
	}

	public Fornecedor setFantasia(String fantasia) {
		setEmptyIsNull(F.FANTASIA, fantasia, 200);
		return this;
	}

	public Fornecedor setCNPJ(String cnpj) {
		// Str.onlyDigits runs before the empty check, so input with no digits ends up stored as
		// null.
		setEmptyIsNull(F.CNPJ, Str.onlyDigits(cnpj), 45);
		return this;
	}

	public Fornecedor setFone(String fone) {
		set(F.FONE, fone);
		return this;
	}

	public Fornecedor setEMAIL(String email) {
		set(F.EMAIL, email);
		return this;
	}

	public Fornecedor setInativo(boolean inativo) {
		set(F.INATIVO, inativo ? "S" : "N");
		return this;
	}

	public int getFrn() {
		return getInt(F.FRN);
	}

	public String getRazao() {
		return getString(F.RAZAO);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public String getCnpj() {
		return getString(F.CNPJ);
	}

	public Fornecedor setUltimaCompra(Date data) {
		return set(F.ULTIMA, data);
	}

	public Date getUltimaCompra() {
		return getDate(F.ULTIMA);
	}

	public static class SQL {

		/**
		 * distinct is needed because a supplier linked to several qualifying products would
		 * otherwise appear once per product.
		 */
		public static final String PARA_GASTO = "select distinct f.frn, f.frn_alias, f.frn_inativo, f.frn_ultimacompra from Produto p "
				+ "  join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd "
				+ "  join Fornecedor f on fp.emp=f.emp and fp.frn=f.frn "
				+ "where p.emp=? "
				+ "  and ifnull(p.prd_produzido,'N')<>'S' "
				+ "  and p.prd_ativo='S'";

	}

	public static class F {

		public static final String FRN = "frn";
		public static final String ALIAS = "frn_alias";
		public static final String RAZAO = "frn_razao";
		public static final String FANTASIA = "frn_fantasia";
		public static final String CNPJ = "frn_cnpj";
		public static final String CONTATO = "frn_contato";
		public static final String FONE = "frn_fone";
		public static final String EMAIL = "frn_email";
		public static final String INATIVO = "frn_inativo";
		public static final String ULTIMA = "frn_ultimacompra";
	}

}
