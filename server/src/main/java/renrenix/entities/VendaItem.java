/*
 * Maps one item row of a sale, keyed by emp, vd and itm, onto the generic Entity store: each
 * setter writes a column named in F and returns the item for chaining, and each getter reads a
 * column back. Some getters read columns that no setter here writes, such as prd_unid, usr_nome,
 * prd_tipo or grp. Status is one character from STATUS, and checks such as isCancelado, isNaCesta
 * or isTransferidoOuCancelado read it through getStatus. Money values combine quantity, unit price
 * and discount, and the nested SQL classes hold a shift query and IN lists built from the same
 * status codes.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Util;

@PK(columns = { "emp", "vd", "itm" })
public class VendaItem extends Entity<VendaItem> {
	public VendaItem() {
	}

	public VendaItem(final int emp, final int vd) {
		setEmp(emp).setVd(vd);
		// clearChanged runs after the key setters so that it also covers those assignments;
		// calling it before them would leave the keys outside what it clears.
		clearChanged();
	}

	public VendaItem(final int emp, final int vd, int itm) {
		setEmp(emp).setVd(vd).setItm(itm);
		clearChanged();
	}

	public VendaItem(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public VendaItem setEmp(final int emp) {
		set("emp", emp);
		return this;
	}

	public VendaItem setVd(int vd) {
		set("vd", vd);
		return this;
	}

	public VendaItem setItm(int itm) {
		set0IsNull(F.ITM, itm);
		return this;
	}

	public VendaItem setPrd(int prd) {
		set0IsNull("prd", prd);
		return this;
	}

	public VendaItem setLoc(int loc) {
		set0IsNull("loc", loc);
		return this;
	}

	public VendaItem setDesc(String desc) {
		set(F.DESC, desc);
		return this;
	}

	public VendaItem setHrLancamento(Date hrLancamento) {
		set(F.HR_LANCAMENTO, hrLancamento);
		return this;
	}

	public VendaItem setHrProducaoInicio(Date hr) {
		set(F.HR_PRODUCAO_INICIO, hr);
		return this;
	}

	public VendaItem setHrProducaoFim(Date hr) {
		set(F.HR_PRODUCAO_FIM, hr);
		return this;
	}

	public VendaItem setHrEntrega(Date hr) {
		set(F.HR_ENTREGA, hr);
		return this;
	}

	public VendaItem setHrTransferidoCancelado(Date hr) {
		set(F.HR_TRANSF_CANC, hr);
		return this;
	}

	public VendaItem setObs(String obs) {
		setEmptyIsNull(F.OBS, obs);
		return this;
	}

	public VendaItem setQtd(double qtd) {
		set(F.QTD, qtd);
		return this;
	}

	public VendaItem setUsrLancou(int usr) {
		set0IsNull(F.USR_LANCOU, usr);
		return this;
	}

	public VendaItem setUsrProduziu(Integer usr) {
		set(F.USR_PRODUZIU, usr);
		return this;
	}

	public VendaItem setUsrEntregou(Integer usr) {
		set(F.USR_ENTREGOU, usr);
		return this;
	}

	// vr must be non-null: it is unboxed with doubleValue before storing, so a null argument
	// throws NullPointerException instead of clearing the column.
	public VendaItem setVrDesconto(Double vr) {
		set0IsNull(F.VR_DESCONTO, vr.doubleValue());
		return this;
	}

	public VendaItem setVrRepique(Double vr) {
		set(F.VR_REPIQUE, vr);
		return this;
	}

	// The value is passed through Util.round2 before it is stored, so later reads with getVrCheio
	// return the rounded form.
	public VendaItem setVrCheio(Double vr) {
		set(F.VR_CHEIO, Util.round2(vr));
		return this;
	}

	// Derives the full value from the quantity and unit price already stored, e.g. quantity 2 and
	// unit price 4.75 give 9.5; set both of those first, or the product uses whatever the columns
	// hold at the time.
	public VendaItem setVrCheio() {
		return setVrCheio(getQtd() * getVrUnitario());
	}

	public VendaItem setVrUnitario(Double vrUnitario) {
		set(F.VR_UNITARIO, vrUnitario);
		return this;
	}

	public VendaItem setStatus(char status) {
		set(F.STATUS, "" + status);
		return this;
	}

	public VendaItem setClienteLancou(boolean b) {
		set(F.CLIENTE_LANCOU, b);
		return this;
	}

	public Date getHrLancamento() {
		return getDate(F.HR_LANCAMENTO);
	}

	public Date getHrProducaoInicio() {
		return getDate(F.HR_PRODUCAO_INICIO);
	}

	public Date getHrProducaoFim() {
		return getDate(F.HR_PRODUCAO_FIM);
	}

	public Date getHrEntrega() {
		return getDate(F.HR_ENTREGA);
	}

	public int getPrd() {
		return getInt("prd");
	}

	public int getLoc() {
		return getInt("loc");
	}

	public String getDesc() {
		return getString("itm_desc");
	}

	public String getUnid() {
		return getString("prd_unid");
	}

	public double getVrDesconto() {
		return asDouble("itm_vrdesconto");
	}

	public double getQtd() {
		return asDouble("itm_qtd");
	}

	public double getVrUnitario() {
		return asDouble("itm_vrunitario");
	}

	// When the row has no unit price but carries a _vr value, such as the sum
	// DO_TURNO_AGRUPADO_POR_CC_VENDA selects, that value is returned as is; otherwise it is
	// quantity times unit price minus discount, rounded, e.g. 3 × 2.5 − 0.5 = 7.0.
	public double getValor() {
		if (isNull(F.VR_UNITARIO) && !isNull(F.VALOR))
			return asDouble(F.VALOR);
		final double valor = Util.round2(getQtd() * getVrUnitario() - getVrDesconto());
		return valor;
	}

	// An empty status string yields a space, which equals none of the STATUS codes, so
	// isCancelado, isTransferido, isNaCesta and isEntregue all return false for it.
	public char getStatus() {
		final String s = getString(F.STATUS);
		if (s.isEmpty())
			return ' ';
		return s.charAt(0);
	}

	public boolean isCancelado() {
		return getStatus() == STATUS.CANCELADO;
	}

	public boolean isTransferido() {
		return getStatus() == STATUS.TRANSFERIDO;
	}

	public double getVrRepique() {
		return asDouble(F.VR_REPIQUE);
	}

	// True whenever the item's own repique column holds a value, whatever the amount; getVrRepique
	// reads that same column.
	public boolean isRepiqueParticular() {
		return !isNull(F.VR_REPIQUE);
	}

	public double getVrCheio() {
		return asDouble(F.VR_CHEIO);
	}

	public int getVd() {
		return getInt("vd");
	}

	public int getItm() {
		return getInt("itm");
	}

	// Checks run in order and the first match returns true: a negative quantity counts whatever
	// the status, then any value in Itm_Destino, then the TRANSFERIDO and CANCELADO codes; e.g.
	// quantity -1 with status ESPERA still returns true.
	public boolean isTransferidoOuCancelado() {
		if (getQtd() < 0)
			return true;
		if (!isNull("Itm_Destino"))
			return true;
		if (getStatus() == STATUS.TRANSFERIDO)
			return true;
		if (getStatus() == STATUS.CANCELADO)
			return true;

		return false;
	}

	public String getObs() {
		return getString(F.OBS);
	}

	public int getVdOrig() {
		return getInt(F.VD_ORIG);
	}

	public int getVdDest() {
		return getInt(F.VD_DEST);
	}

	public int getUsrLancou() {
		return getInt(F.USR_LANCOU);
	}

	public int getEmp() {
		return getInt("emp");
	}

	/**
	 * Registra a venda/item que originou esse item
	 */
	public VendaItem setVdItmOrig(int vd, int itm) {
		set(F.VD_ORIG, vd);
		set(F.ITM_ORIG, itm);
		return this;
	}

	public int getPrioridade() {
		return getInt(F.PRIORIDADE);
	}

	// Zero clears the priority by storing null rather than 0; any other value, negative included,
	// is stored as given.
	public VendaItem setPrioridade(int p) {
		if (p == 0)
			set(F.PRIORIDADE, null);
		else
			set(F.PRIORIDADE, p);
		return this;
	}

	public boolean isUrgente() {
		return getBoolean(F.URGENTE);
	}

	public VendaItem setUrgente(boolean urgente) {
		return set(F.URGENTE, urgente);
	}

	public VendaItem setVdOrig(int vd) {
		return set0IsNull(F.VD_ORIG, vd);
	}

	public VendaItem setVdDest(int vd) {
		return set0IsNull(F.VD_DEST, vd);
	}

	public VendaItem setItmOrig(int vd) {
		return set0IsNull(F.ITM_ORIG, vd);
	}

	public VendaItem setItmDest(int vd) {
		return set0IsNull(F.ITM_DEST, vd);
	}

	public String getPrdOpcoes() {
		return getString(F.PRD_OPCOES);
	}

	public VendaItem setPrdOpcoes(String opcoes) {
		return setEmptyIsNull(F.PRD_OPCOES, opcoes);
	}

	public boolean isClienteLancou() {
		return getBoolean(F.CLIENTE_LANCOU);
	}

	public VendaItem setImpresso(boolean impresso) {
		return set(F.IMPRESSO, impresso);
	}

	public boolean isNaCesta() {
		return getStatus() == STATUS.CARRINHO;
	}

	public int getGrp() {
		return getInt("grp");
	}

	public boolean isImpresso() {
		return getBoolean(F.IMPRESSO);
	}

	public String getUsrNome() {
		return getString("usr_nome");
	}

	public VendaItem setUsrTransferiuCancelou(int usr0) {
		return set0IsNull(F.USR_TRANSFERIU_CANCELOU, usr0);
	}

	public boolean isPrdSemRepique() {
		return getBoolean("prd_semrepique");
	}

	// True only when prd_tipo is exactly "P"; calling equals on the literal keeps a null prd_tipo
	// from throwing.
	public boolean isPizza() {
		return "P".equals(getString("prd_tipo"));
	}

	public boolean isEntregue() {
		return getStatus() == STATUS.ENTREGUE;
	}

	// Passes false as the default for prd_naoimprimeficha.
	public boolean isNaoImprimeFicha() {
		return getBooleanWithDefault(false, "prd_naoimprimeficha");
	}

	public static class F {
		public static final String ITM = "itm";
		public static final String DESC = "itm_desc";
		public static final String HR_LANCAMENTO = "itm_hrlancamento";
		public static final String HR_PRODUCAO_INICIO = "itm_hrproducaoinicio";
		public static final String HR_PRODUCAO_FIM = "itm_hrproducaofim";
		public static final String HR_ENTREGA = "itm_hrentrega";
		public static final String QTD = "itm_qtd";
		public static final String USR_LANCOU = "usr_lancou";
		public static final String USR_PRODUZIU = "usr_produziu";
		public static final String USR_ENTREGOU = "usr_entregou";
		public static final String VR_DESCONTO = "itm_vrdesconto";
		public static final String VR_REPIQUE = "itm_vrrepique";
		public static final String VR_CHEIO = "itm_vrcheio";
		public static final String VR_UNITARIO = "itm_vrunitario";
		/**
		 * _vr is the alias DO_TURNO_AGRUPADO_POR_CC_VENDA gives its summed value, and getValor
		 * falls back to it when no unit price is present.
		 */
		public static final String VALOR = "_vr";
		/**
		 * Possiveis: 'Y'=cancelado
		 */
		public static final String STATUS = "itm_status";
		public static final String CLIENTE_LANCOU = "itm_clientelancou";
		public static final String OBS = "itm_obs";
		public static final String HR_TRANSF_CANC = "itm_hrtransferidocancelado";
		public static final String VD_ORIG = "vd_origem";
		public static final String VD_DEST = "vd_destino";
		public static final String ITM_ORIG = "itm_origem";
		public static final String ITM_DEST = "itm_destino";
		public static final String PRIORIDADE = "itm_prioridade";
		public static final String URGENTE = "itm_urgente";
		public static final String PRD_OPCOES = "prd_opcoes";
		public static final String IMPRESSO = "itm_impresso";
		public static final String VR_PAGO = "itm_vrpago";
		public static final String SERVICO = "itm_servico";
		public static final String USR_TRANSFERIU_CANCELOU = "usr_transferiucancelou";
	}

	public static class SQL {
		/**
		 * Totals one shift's item values per cc_venda, taken from the product and else from its
		 * group; bind emp, then trn. Each item adds itm_vrcheio minus its discount, a null
		 * discount counting as 0 (10 with no discount adds 10), and items netting zero are left
		 * out. The group join uses p.emp, so an item without a matching product gets no group
		 * either and is summed under a null cc_venda.
		 */
		public static final String DO_TURNO_AGRUPADO_POR_CC_VENDA = "select ifnull(p.cc_venda,g.cc_venda) as cc_venda"
				+ "    , sum(itm_vrcheio - ifnull(itm_vrdesconto,0)) as _vr"
				+ " from Venda v"
				+ "    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd"
				+ "    left join Produto p on p.emp=vi.emp and p.prd=vi.prd"
				+ "    left join GrupoProduto g on p.emp=g.emp and p.grp=g.grp"
				+ " where v.emp=?" + " "
				+ " and v.trn=?" + " "
				+ "   and (itm_vrcheio - ifnull(itm_vrdesconto,0)) <> 0"
				+ " group by ifnull(p.cc_venda,g.cc_venda)";
	}

	public static class STATUS {

		public static class SQL {
			/**
			 * Quoted SQL IN list built from the status chars, giving ('C','F','G','J','K','P','Z')
			 * for use after an IN keyword.
			 */
			public static String IN_QUE_PODE_TER_DESCONTO = "('" + ESPERA + "','" + FAZENDO + "','" + PRONTO
					+ "','" + DELIVERY
					+ "','" + ENTREGUE + "','" + PAUSA + "','" + NAOENTREGUE
					+ "')";

			/**
			 * Same list as above without NAOENTREGUE, giving ('C','F','G','J','K','P').
			 */
			public static String IN_QUE_PODE_SER_COBRADO = "('" + ESPERA + "','" + FAZENDO + "','" + PRONTO
					+ "','" + DELIVERY
					+ "','" + ENTREGUE + "','" + PAUSA
					+ "')";
		}

		/**
		 * Single-character codes stored in itm_status; getStatus returns one of these, or a space
		 * when the column is empty.
		 */
		public static final char CARRINHO = 'B';
		public static final char PRECARRINHO = 'A';
		public static final char CANCELADO = 'Y';
		public static final char DELIVERY = 'J';
		public static final char FAZENDO = 'F';
		public static final char ESPERA = 'C';
		public static final char ENTREGUE = 'K';
		public static final char PRONTO = 'G';
		public static final char PAUSA = 'P';
		public static final char NAOENTREGUE = 'Z';
		public static final char TRANSFERIDO = 'X';

	}
}
