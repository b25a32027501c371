/*
 * Maps a supplier's own product code to a row keyed by emp, frn and the string fpr. It optionally
 * links that code to an internal product through prd, with a conversion factor. It also stores
 * fiscal codes. String getters trim their values, and substitution status is worked out from the
 * CSOSN code. PARA_GASTO returns only the links to active products that are not marked as
 * produced.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = {"emp", "frn", "fpr"})
public class FornecedorProduto extends Entity<FornecedorProduto> {

	public FornecedorProduto() {
	}

	public FornecedorProduto(int emp, int frn, String fpr) {
		setEmp(emp).setFrn(frn).setFpr(fpr);
		clearChanged();
	}

	public FornecedorProduto(int emp, int frn) {
		setEmp(emp).setFrn(frn);
		clearChanged();
	}

	public FornecedorProduto setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public FornecedorProduto setFrn(int frn) {
		set("frn", frn);
		return this;
	}

	public FornecedorProduto setFpr(String fpr) {
		set(F.FPR, fpr);
		return this;
	}

	public String getDesc() {
		return getString(F.DESC);
	}

	public FornecedorProduto setCEST(String NFe_cest) {
		setEmptyIsNull(F.CEST, NFe_cest);
		return this;
	}

	public FornecedorProduto setOrigem(String NFe_origem) {
		setEmptyIsNull(F.ORIGEM, NFe_origem, 1);
		return this;
	}

	public FornecedorProduto setCSOSN(String NFe_csosn) {
		setEmptyIsNull(F.CSOSN, NFe_csosn);
		return this;
	}

	public FornecedorProduto setDesc(String Desc) {
		setEmptyIsNull(F.DESC, Desc, 250);
		return this;
	}

	public FornecedorProduto setUnid(String Unid) {
		setEmptyIsNull(F.UNID, Unid, 10);
		return this;
	}

	public FornecedorProduto setEAN(String EAN) {
		setEmptyIsNull(F.EAN, EAN, 45);
		return this;
	}

	public FornecedorProduto setNCM(String NCM) {
		setEmptyIsNull(F.NCM, Str.onlyDigits(NCM), 45);
		return this;
	}

	public FornecedorProduto setSubTributaria(boolean substituicao) {
		set(F.SUBSTITUICAO_TRIBUTARIA, substituicao);
		return this;
	}

	public FornecedorProduto setProduto(Produto p) {
		// A null product clears the link; setPrd reaches the same result for 0 through set0IsNull.
		if (p == null)
			set("prd", null);
		else
			set("prd", p.getPrd());
		return this;
	}

	public FornecedorProduto setConversao(double conversao) {
		// A factor of 0 is stored as null, so zero means that no conversion is recorded.
		if (conversao == 0)
			set("fpr_conversao", null);
		else
			set("fpr_conversao", conversao);
		return this;
	}

	public FornecedorProduto setDiluiNaCompra(boolean diluiNaCompra) {
		set(F.DILUI_NA_COMPRA, diluiNaCompra ? "S" : "N");
		return this;
	}

	public FornecedorProduto setPrd(int prd) {
		set0IsNull("prd", prd);
		return this;
	}

	public int getFrn() {
		return getInt("frn");
	}

	public String getFpr() {
		return getString(F.FPR);
	}

	public int getPrd() {
		return getInt("prd");
	}

	public double getConversao() {
		return asDouble(F.CONVERSAO);
	}

	public String getUnid() {
		return getString(F.UNID).trim();
	}

	public String getNCM() {
		// getTrimmedString already trims, and the extra trim has no further effect.
		return getTrimmedString(F.NCM).trim();
	}

	public String getEAN() {
		return getString(F.EAN).trim();
	}

	public String getCEST() {
		return getString(F.CEST).trim();
	}

	public String getCSOSN() {
		return getString(F.CSOSN).trim();
	}

	public String getOrigem() {
		return getString(F.ORIGEM).trim();
	}

	public boolean isSubstituicaoTributaria() {
		// Matching uses pipe-delimited tokens, so "60" looks up "|60|" and is true, "6" looks up
		// "|6|" and is false, and "" looks up "||" and is false. The answer depends on CSOSN only,
		// not on the column that setSubTributaria writes.
		String cod = getCSOSN();

		return "|10|60|500|".contains("|" + cod + "|");
	}

	public boolean isDiluiNaCompra() {
		return getBoolean(F.DILUI_NA_COMPRA);
	}

	public int getEmp() {
		return getInt("emp");
	}

	public static class F {

		public static final String FPR = "fpr";

		public static final String DESC = "fpr_desc";

		public static final String UNID = "fpr_unid";

		public static final String EAN = "fpr_ean";

		public static final String NCM = "fpr_ncm";

		public static final String CONVERSAO = "fpr_conversao";
		public static final String ULTIMA_COMPRA = "fpr_ultimacompra";
		public static final String ULTIMO_VALOR = "fpr_ultimovalor";

		public static final String DILUI_NA_COMPRA = "fpr_diluinacompra";
		public static final String CEST = "fpr_cest";
		public static final String CSOSN = "fpr_csosn";
		public static final String ORIGEM = "fpr_origem";
		public static final String SUBSTITUICAO_TRIBUTARIA = "fpr_subtributaria";
	}

	public static class SQL {

		/**
		 * An inner join to Produto leaves out links with no prd and links to products that are
		 * inactive or produced.
		 */
		public static final String PARA_GASTO = "select fp.frn, fp.fpr, fp.fpr_desc, fp.fpr_unid, fp.fpr_conversao, fp.prd from Produto p "
				+ "  join FornecedorProduto fp on fp.emp=p.emp and fp.prd=p.prd "
				+ "where p.emp=? "
				+ "  and ifnull(p.prd_produzido,'N')<>'S' "
				+ "  and p.prd_ativo='S'";

	}

}
