/*
 * Maps one purchase item row, keyed by company, purchase and item number, onto the generic Entity
 * store: every setter writes a named column and returns this for chaining, and every getter reads
 * one back. Column names come from F, and ready-made join queries come from SQL. Callers append a
 * WHERE fragment and optionally an ORDER fragment to those queries. Some getters, such as getUnid
 * and getDescProduto, read product columns that exist only when the row was loaded through one of
 * those joins. The effective unit price falls back to total divided by quantity when no explicit
 * value was stored.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Util;

/**
 * The key is composite, so an item number only identifies a row together with its company and
 * purchase.
 */
@PK(columns = { 
	"emp",
	"cmp",
	CompraItem.F.CIT
})
public class CompraItem extends Entity<CompraItem> {	

	// Column names used by the setters and getters below. Each name matches a column the SQL
	// queries return through ci.*.
	public static class F {
		public static final String CIT = "cit"; // NOT NULL
		public static final String QTD = "cit_qtd";
		public static final String QTD_FRN = "cit_qtdfornecedor";
		public static final String UNID_FRN = "cit_unidfornecedor";
		public static final String DT_EXPIRACAO = "cit_dtexpiracao";
		public static final String OBS = "cit_obs";
		public static final String NF_EAN = "cit_nfean";	
		public static final String NF_NCM = "cit_nfncm";	
		public static final String NF_CSOSN = "cit_nfcsosn";	
		public static final String NF_ORIGEM = "cit_nforigem";
		public static final String NF_ST = "cit_nfst";
		public static final String NF_CEST = "cit_nfcest";
		public static final String VR_ADICIONAIS = "cit_vradicionais";
		public static final String VR_TOTAL = "cit_vrtotal";
		public static final String VR_UNITARIO_FORNECEDOR = "cit_vrunitario";
		/**
		 * Unlike the other columns this one has no cit_ prefix, like the underscore-prefixed extra
		 * columns in X and the comparison query.
		 */
		public static final String VR_UNITARIO_REAL = "_vrunitario";
		public static final String RECEBIMENTO = "cit_recebimento";
		public static final String DESC_FORNECEDOR = "cit_descfornecedor";
				
	}	
	
	// Base queries without a WHERE clause. Callers concatenate one of the WHERE_ fragments, whose
	// ? placeholders take company then purchase or product, and may add an ORDER fragment.
	public static class SQL {
		/**
		 * ITENS_DE_COMPRA inner-joins purchases to their items, so a purchase with no items gives
		 * no rows. Product, supplier and supplier product are left-joined, so missing ones leave
		 * null columns.
		 */
		public static final String
		ITENS_DE_COMPRA
			=
				"select c.*"+
				"     ,ci.*"+
				"     ,f.frn_alias,f.frn_razao"+
				"     ,p.*"+
				"     ,fp.*"+
						" from Compra c"+
						"   join CompraItem ci on c.emp=ci.emp and c.cmp=ci.cmp"+
						"   left join Produto p on p.emp=ci.emp and p.prd=ci.prd"+
						"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"+
						"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
		, ORDER_DATA_COMPRA_DESC = " order by c.cmp_dtgerencial desc "
		, ORDER_DATA_ORDER = " order by l.lan_data, l.lan "
		, WHERE_EMP_CMP = " where c.emp=? and c.cmp=? "
		, WHERE_EMP_LAN = " where l.emp=? and l.lan=? "
		, COMPRAS_DE_PRODUTO
			= "select c.*"+
			"     ,ci.*"+
			"     ,f.frn_alias,f.frn_razao"+
			"     ,p.*"+
			"     ,fp.*"+
					" from Produto p"+
					"   join CompraItem ci on p.emp=ci.emp and p.prd=ci.prd"+
					"   join Compra c on c.emp=ci.emp and c.cmp=ci.cmp"+
					"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"+
					"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
		, WHERE_EMP_PRD = " where p.emp=? and p.prd=? "
		, COMPRAS_DE_PARCEIROS = 
			"select c.*"+
			"     ,ci.*"+
			"     ,f.frn_alias,f.frn_razao"+
			"     ,e.emp_nome"+
			"     ,p.prd_desc, p.prd_unid"+
			"     ,fp.fpr_desc, fp.fpr_unid"+
					" from Empresa e"+
					"   join Compra c on c.emp=e.emp"+
					"   left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp"+
					"   left join Produto p on p.emp=ci.emp and p.prd=ci.prd"+
					"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"+
					"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
		, ITENS_DE_COMPRA_PARA_COMPARACAO
		= "select distinct c.*"+
		    "     ,Cit_DescFornecedor, Cit_Qtd, Cit_UnidFornecedor, Cit_QtdFornecedor, Cit_VrUnitario, Cit_VrAdicionais, Cit_VrTotal" + 
			"     ,f.frn_alias,f.frn_razao"+
			"     ,p.*"+
			"     ,fp.*"+
			"     ,0.0 _menor, 0.0 _maior, 0.0 _economizou, 0.0 _podia"+
					" from Compra c"+
					"   join CompraItem ci on c.emp=ci.emp and c.cmp=ci.cmp"+
					"   left join Produto p on p.emp=ci.emp and p.prd=ci.prd"+
					"   left join Fornecedor f on c.emp=f.emp and c.frn=f.frn"+
					"   left join FornecedorProduto fp on ci.emp=fp.emp and ci.frn=fp.frn and ci.fpr=fp.fpr"
	;
	}	
	
	public static class X {
		public static final String XOBS = "_obs";
	}
	
	public CompraItem() {
	}
	
	// clearChanged is called after the key setters, so the change state it resets includes these
	// key assignments; the other constructors follow the same order.
	public CompraItem(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public CompraItem(int emp, int cmp) {
		setEmp(emp).setCmp(cmp);
		clearChanged();
	}

	public CompraItem(int emp, int cmp, int cit) {
		setEmp(emp).setCmp(cmp).setCit(cit);
		clearChanged();
	}

	public CompraItem setEmp(int emp) {
		set("emp", emp);
		return this;
	}
	
	public CompraItem setCmp(int cmp) {
		set("cmp", cmp);
		return this;
	}
	
	public CompraItem setCit(int cit) {
		set(F.CIT, cit);
		return this;
	}
	
	public CompraItem setFrn(int frn) {
		set0IsNull("frn", frn);
		return this;
	}
	
	public CompraItem setFpr(String fpr) {
		set("fpr", fpr);
		return this;
	}

	// Writes frn together with fpr because the supplier-product join matches on ci.frn and ci.fpr
	// together, and fpr alone cannot locate the FornecedorProduto row.
	public CompraItem setFpr(int frn, String fpr) {
		setFrn(frn);
		set("fpr", fpr);
		return this;
	}
	
	public CompraItem setPrd(int prd) {
		set0IsNull("prd", prd);
		return this;
	}
	
	public CompraItem setQtdFrn(double qtd) {
		set(F.QTD_FRN, qtd);
		return this;
	}
	
	public CompraItem setQtd(double qtd) {
		set0IsNull(F.QTD, qtd);
		return this;
	}
	
	public CompraItem setVrAdicionais(double vr) {
		set(F.VR_ADICIONAIS, vr);
		return this;
	}
	
	/**
	 * Valor total classificado no Evento
	 */
	public CompraItem setVrTotal(double vrTotal) {
		set(F.VR_TOTAL, vrTotal);
		return this;
	}
	
	public CompraItem setVrUnitarioFrn(double vrUnitarioFrn) {
		set(F.VR_UNITARIO_FORNECEDOR, vrUnitarioFrn);
		return this;
	}
	
	/**
	 * Cuidado!!! se o usuario setar este valor ele passa a mandar nele.
	 * Se o valor nao for colocado o sistema calcula.
	 */
	public CompraItem setVrUnitarioReal(double vrUnitario) {
		// Stored under F.VR_UNITARIO_REAL; once set, getVrUnitarioReal returns it instead of
		// computing total divided by quantity.
		set0IsNull("_vrunitario", vrUnitario);
		return this;
	}
	
	public CompraItem setDtExpiracao(Date dt) {
		set(CompraItem.F.DT_EXPIRACAO, dt);
		return this;
	}
	
	public CompraItem setXObs(String obs) {
		set(X.XOBS, obs);
		return this;
	}
	
	public CompraItem setObs(String obs) {
		set(CompraItem.F.OBS, obs);
		return this;
	}
	
	/**
	 * Este campo so existe quando foi feito um select de CompraItem que possui link com Produto
	 */
	public String getUnid() {
		// prd_unid comes only from the p.* product columns of the join queries, and getDescProduto
		// depends on the same join for prd_desc.
		return getString("prd_unid");
	}
	
	public double getQtd() {
		return asDouble(F.QTD);
	}
	
	public double getQtdFrn() {
		return asDouble(F.QTD_FRN);
	}
	
	/**
	 * se for null usar getUnid
	 */
	public String getUnidFrn() {
		return getString(F.UNID_FRN);
	}
	
	public double getVrTotal() {
		return asDouble(F.VR_TOTAL);
	}
	
	public double getVrAdicionais() {
		return asDouble(F.VR_ADICIONAIS);
	}	
	
	public double getVrUnitarioFrn() {
		return asDouble(F.VR_UNITARIO_FORNECEDOR);
	}
	
	// Uses the stored _vrunitario when present. Otherwise it divides the total by the quantity and
	// passes the result to Util.round3; for example, a total of 10 over a quantity of 4 gives 2.5
	// before rounding.
	public double getVrUnitarioReal() {
		Double vr = getDouble(F.VR_UNITARIO_REAL);
		if (vr == null) {
			// A zero quantity returns 0 rather than dividing, which with doubles would give
			// Infinity or NaN.
			if (getQtd() == 0)
				return 0;
			return Util.round3(getVrTotal() / getQtd());
		}
		return vr;
	}
	
	public int getPrd() {
		return getInt("prd");
	}
	
	public int getCit() {
		return getInt(F.CIT);
	} 
	
	public int getCmp() {
		return getInt("cmp");
	}
	
	public int getEmp() {
		return getInt("emp");
	}
	
	public String getFpr() {
		return getString("fpr");
	}
	
	public CompraItem setDescFornecedor(String desc) {
		set(F.DESC_FORNECEDOR, desc);
		return this;
	}
	
	public String getDescFornecedor() {
		return getString(CompraItem.F.DESC_FORNECEDOR);
	}
	
	public int getFrn() {
		return getInt("frn");
	}

	public CompraItem setUnidFrn(String cit_unidfrn) {
		return set(F.UNID_FRN, cit_unidfrn);
	}
	
	public CompraItem setNFEAN(String nfe_ean) {		
		// The NF setters go through setEmptyIsNull with a per-column number (45, 8, 5, 1);
		// setNFCEST uses the overload without one.
		return setEmptyIsNull(F.NF_EAN, nfe_ean, 45);
	}
	
	public CompraItem setNFNCM(String nfe_ncm) {
		return setEmptyIsNull(F.NF_NCM, nfe_ncm, 8);
	}
	
	public CompraItem setNFCSOSN(String nfe_csosn) {
		return setEmptyIsNull(F.NF_CSOSN, nfe_csosn, 5);
	}
	
	public CompraItem setNFOrigem(String nfe_origem) {
		return setEmptyIsNull(F.NF_ORIGEM, nfe_origem, 1);
	}

	/**
	 * @param nfst boolean
	 * Saber se o item possui substituicao tributaria.
	 */
	public CompraItem setNFST(boolean nfst) {
		return set(F.NF_ST, nfst);
	}
	
	public CompraItem setNFCEST(String cest) {
		return setEmptyIsNull(F.NF_CEST, cest);
	}

	public String getNFEAN() {
		return getString(F.NF_EAN);
	}

	public String getNFNCM() {
		return getString(F.NF_NCM);
	}

	public String getNFCSOSN() {
		return getString(F.NF_CSOSN);
	}

	public String getNFOrigem() {
		return getString(F.NF_ORIGEM);
	}

	public boolean isSubstituicaoTributaria() {
		String s = getNFCSOSN();
		// Wrapping the code in pipes makes only whole entries match, so 10, 60 and 500 give true
		// while 0 or 5 do not. A null code becomes "|null|" and an empty one "||", and both give
		// false.
		return "|10|60|500|".contains("|" + s + "|");
	}

    public String getNFCEST() {
        return getString(F.NF_CEST);
    }

    public String getDescProduto() {
        return getString("prd_desc");
    }
	
}
