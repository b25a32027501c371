/*
 * Maps one payment row of a sale, keyed by emp, vd and pag, onto the generic Entity store, with
 * chained setters and getters over the columns named in F. Several getters read fpg_ columns that
 * the SQL queries below select from FormaPagamento rather than columns any setter here writes.
 * bateCartao matches a given card number against the stored one by digits only. The SQL constants
 * list a user's payments in a shift, group them by payment method, or load one payment with user
 * names for editing.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = { "emp", "vd", "pag" })
public class VendaPagamento extends Entity<VendaPagamento> {
	public VendaPagamento() {
	}

	public VendaPagamento(final int emp, final int vd) {
		setEmp(emp).setVd(vd);
		clearChanged();
	}

	public VendaPagamento(final int emp, final int vd, int pag) {
		setEmp(emp).setVd(vd).setPag(pag);
		clearChanged();
	}

	public VendaPagamento setEmp(final int emp) {
		set("emp", emp);
		return this;
	}

	public VendaPagamento setVd(int vd) {
		set("vd", vd);
		return this;
	}

	public VendaPagamento setPag(int pag) {
		set0IsNull(F.PAG, pag);
		return this;
	}

	public VendaPagamento setValor(double valor) {
		set(F.VALOR, valor);
		return this;
	}

	public VendaPagamento setHrLancamento(Date hr) {
		set(F.HR_LANCAMENTO, hr);
		return this;
	}

	public VendaPagamento setDtCredito(Date data) {
		set(F.DT_CREDITO, data);
		return this;
	}

	public VendaPagamento setHrTransacao(Date data) {
		set(F.HR_TRANSACAO, data);
		return this;
	}

	public VendaPagamento setHrConsolidado(Date data) {
		set(F.HR_CONSOLIDADO, data);
		return this;
	}

	public VendaPagamento setUsrLancou(int usr) {
		return set0IsNull(F.LANCOU, usr);
	}

	public VendaPagamento setFpg(int fpg) {
		set0IsNull("fpg", fpg);
		return this;
	}

	public VendaPagamento setAutorizacao(String s) {
		return setEmptyIsNull(F.AUTORIZACAO, s);
	}

	public VendaPagamento setCartao(String s) {
		return setEmptyIsNull(F.CARTAO, s);
	}

	public VendaPagamento setNSU(String s) {
		return setEmptyIsNull(F.NSU, s);
	}

	public VendaPagamento setIdExterno(String s) {
		return setEmptyIsNull(F.ID_EXTERNO, s);
	}

	public Date getHrLancamento() {
		return getDate(F.HR_LANCAMENTO);
	}

	public Date getHrConsolidado() {
		return getDate(F.HR_CONSOLIDADO);
	}

	// Reads the same fpg_desc column as getFpgDesc.
	public String getDesc() {
		return getString("fpg_desc");
	}

	public double getValor() {
		return asDouble(F.VALOR);
	}

	public String getAutorizacao() {
		return getString(F.AUTORIZACAO);
	}

	public String getCartao() {
		return getString(F.CARTAO);
	}

	public int getVd() {
		return getInt("vd");
	}

	public int getPag() {
		return getInt(F.PAG);
	}

	public String getFpgDesc() {
		return getString("fpg_desc");
	}

	public String getFpgNFeTPag() {
		return getString("fpg_nfetpag");
	}

	// True only for fpg 1.
	public boolean isDinheiro() {
		return getInt("fpg") == 1;
	}

	public int getFpg() {
		return getInt("fpg");
	}

	public int getEmp() {
		return getInt("emp");
	}

	public int getUsrLancou() {
		return getInt(F.LANCOU);
	}

	/**
	 * Compara apenas os digitos dos cartoes; aceita quando um termina com o outro
	 */
	public boolean bateCartao(String s2) {
		// A stored card that is empty, or a null or blank argument, gives false before any
		// stripping; after that, equal digit strings match, as does either one ending with the
		// other, e.g. stored "**** 1234" and given "5555 4444 3333 1234" match through the
		// trailing 1234.
		String s1 = getCartao();
		if (s1.isEmpty())
			return false;
		if (s2 == null || s2.trim().isEmpty())
			return false;

		s1 = Str.onlyDigits(s1);
		s2 = Str.onlyDigits(s2);

		// Checked again after stripping, since a value like "****" is non-blank yet has no digits;
		// an empty string would otherwise match anything through endsWith.
		if (s1.isEmpty() || s2.isEmpty())
			return false;
		if (s1.equals(s2))
			return true;

		if (s1.endsWith(s2))
			return true;
		if (s2.endsWith(s1))
			return true;

		return false;
	}

	public int getFpgOperadora() {
		return getInt("fpg_operadora");
	}

	public VendaPagamento setItg(int itg) {
		return set0IsNull("itg", itg);
	}

	public String getNsu() {
		return getString(F.NSU);
	}

	public String getIdExterno() {
		return getString(F.ID_EXTERNO);
	}

	public boolean isCreditoDebito() {
		// True only for payment type codes "03" and "04"; the column is read twice, once per
		// comparison.
		return getFpgNFeTPag().equals("03") || getFpgNFeTPag().equals("04");
	}

	public VendaPagamento setPos(int pos) {
		return set0IsNull("pos", pos);
	}

	public static class F {
		public static final String PAG = "pag";
		public static final String VALOR = "pag_valor";
		public static final String HR_LANCAMENTO = "pag_hrlancamento";
		public static final String DT_CREDITO = "pag_dtcredito";
		public static final String HR_TRANSACAO = "pag_hrtransacao";
		public static final String HR_CONSOLIDADO = "pag_hrconsolidado";
		public static final String LANCOU = "usr_lancou";
		public static final String CLIENTE = "usr_cliente";
		public static final String AUTORIZACAO = "pag_autorizacao";
		public static final String CARTAO = "pag_cartao";
		public static final String COMISSAO = "pag_comissao";
		public static final String ACEITOU = "usr_aceitou";
		public static final String EXTRATO_OK = "pag_extratook";
		public static final String LANCOU_NOME = "_usr_nome_lancou";

		/**
		 * Guarda o NSU da transacao
		 */
		public static final String NSU = "pag_nsu";
		public static final String ID_EXTERNO = "pag_idexterno";
	}

	public static class SQL {
		/**
		 * Bind emp, trn and usr_lancou in that order; rows come newest first, with the launching
		 * user's name aliased to _usr_nome_lancou, the name F.LANCOU_NOME holds.
		 */
		public static final String PAGAMENTOS_DO_USUARIO_NO_TURNO = "select vp.*, uL.usr_nome as _usr_nome_lancou, v.*, fp.*"
				+ " from Venda v"
				+ " join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd"
				+ " left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"
				+ " left join Usuario uL on uL.usr=vp.usr_lancou"
				+ " where v.emp=?" + " "
				+ " and v.trn=?" + " "
				+ " and vp.usr_lancou=?" + " "
				+ " order by vp.pag_hrlancamento desc";

		/**
		 * One row per payment method, with the count aliased as pag and the total as pag_valor so
		 * getPag and getValor read them back; largest total first, ties broken by fpg.
		 */
		public static final String PAGAMENTOS_DO_USUARIO_NO_TURNO_AGRUPADO_FPG
				= "select fp.fpg,fp.fpg_desc, fp.fpg_nfetpag, count(vp.pag) as pag, sum(vp.pag_valor) as pag_valor"
						+ " from Venda v"
						+ " join VendaPagamento vp on v.emp=vp.emp and v.vd=vp.vd"
						+ " left join FormaPagamento fp on fp.emp=vp.emp and fp.fpg=vp.fpg"
						+ " where v.emp=?" + " "
						+ " and v.trn=?" + " "
						+ " and vp.usr_lancou=?" + " "
						+ " group by fp.fpg,fp.fpg_desc, fp.fpg_nfetpag"
						+ " order by sum(vp.pag_valor) desc, fp.fpg";

		/**
		 * Loads one payment by emp, vd and pag with the names of its client, launching and
		 * accepting users; the left joins keep the payment when a user id has no match.
		 */
		public static final String PARA_ALTERACAO = "select vp.*"
				+ ", uC.usr_nome as _usr_nome_cliente"
				+ ", uL.usr_nome as _usr_nome_lancou"
				+ ", uA.usr_nome as _usr_nome_aceitou"
				+ " from VendaPagamento vp"
				+ " left join Usuario uC on uC.usr=vp.usr_cliente"
				+ " left join Usuario uL on uL.usr=vp.usr_lancou"
				+ " left join Usuario uA on uA.usr=vp.usr_aceitou"
				+ " where vp.emp=?" + " "
				+ " and vp.vd=?" + " "
				+ " and vp.pag=?";
	}

}
