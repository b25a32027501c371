/*
 * Maps a payment method row keyed by emp and fpg. Chainable setters write the columns, and
 * isDinheiro and isCreditoDebito classify the method by exact fpg_nfetpag codes. The fpg_tef
 * column holds entries of the form accountList:tef, where an account list is comma-separated;
 * addTef prepends entries and getTefPos scans them to find the tef for one account. Every query in
 * SQL sorts by fpg_order, with a null order placed as 999, then by description.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = {"emp", "fpg"})
public class FormaPagamento extends Entity<FormaPagamento> {

	public FormaPagamento() {
	}

	public FormaPagamento(int emp) {
		setEmp(emp);
		clearChanged();
	}

	public FormaPagamento(int emp, int fpg) {
		setEmp(emp).setFpg(fpg);
		clearChanged();
	}

	public FormaPagamento(VendaPagamento vendaPagamento) {
		// Copies only the key from the sale payment, so no other column is filled.
		setEmp(vendaPagamento.getEmp()).setFpg(vendaPagamento.getFpg());
		clearChanged();
	}

	public FormaPagamento setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public FormaPagamento setFpg(int fpg) {
		set(F.FPG, fpg);
		return this;
	}

	public FormaPagamento setDias(int dias) {
		set(F.DIAS, dias);
		return this;
	}

	public FormaPagamento setComissao(double comissao) {
		set(F.COMISSAO, comissao);
		return this;
	}

	public FormaPagamento setDesc(String desc) {
		set(F.DESC, desc);
		return this;
	}

	public FormaPagamento setNFeTPAG(String tpag) {
		set(F.NFe_TPAG, tpag);
		return this;
	}

	public FormaPagamento setInativo(boolean inativo) {
		set(F.INATIVO, inativo);
		return this;
	}

	public FormaPagamento setUsaDtTransacao(boolean usa) {
		set(F.USA_DT_TRANSACAO, usa);
		return this;
	}

	public FormaPagamento setOrder(double order) {
		set(F.ORDER, order);
		return this;
	}

	public String getDesc() {
		return getString(F.DESC);
	}

	public String getReconhecimento() {
		return getString(F.RECONHECIMENTO);
	}

	public int getFpg() {
		return getInt(F.FPG);
	}

	public int getDias() {
		return getInt(F.DIAS);
	}

	public String getNFeTPAG() {
		return getString(F.NFe_TPAG);
	}

	public boolean isInativo() {
		return getBoolean(F.INATIVO);
	}

	public boolean isDinheiro() {
		// Only the exact code "01" matches; the value is not trimmed.
		return getNFeTPAG().equals("01");
	}

	public boolean isCreditoDebito() {
		return getNFeTPAG().equals("03") || getNFeTPAG().equals("04");
	}

	// Scans entries left to right and returns the tef of the first entry whose account list
	// contains CNT, or "" if none does; for "1,2:A,3:B", CNT 2 gives "A" and CNT 3 gives "B".
	public String getTefPos(int CNT) {
		String tef = getTef();

		while (!tef.isEmpty()) {
			// Text with no colon left cannot hold another entry, so the search stops.
			if (tef.indexOf(':') == -1)
				return "";

			//contasPOS
			for (String cnt : tef.substring(0, tef.indexOf(':')).split(",")) {
				// Each comma-separated piece before the colon is converted with Str.strToInt and
				// compared to CNT.
				if (CNT == Str.strToInt(cnt)) {//encontrou
					//tef
					tef = tef.substring(tef.indexOf(':') + 1);

					// The tef ends at the first comma or space, which is where the next entry
					// would begin.
					if (tef.contains(","))
						tef = tef.substring(0, tef.indexOf(','));
					if (tef.contains(" "))
						tef = tef.substring(0, tef.indexOf(' '));

					return tef.trim();
				}
			}

			// Drops the entry that did not match; for "1,2:A,3:B" this builds "A,3:B ,", cuts
			// after whichever of comma or space comes first to get "3:B ,", then strips the
			// trailing comma and spaces to leave "3:B". Each pass removes at least one colon, so
			// the loop always ends.
			tef = tef.substring(tef.indexOf(':') + 1) + " ,";
			//contasPos:tef , contasPos2:tef2
			if (tef.indexOf(' ') < tef.indexOf(','))
				tef = tef.substring(tef.indexOf(' ') + 1);
			else
				tef = tef.substring(tef.indexOf(',') + 1);
			if (tef.endsWith(","))
				tef = tef.substring(0, tef.length() - 1);
			tef = tef.trim();
		}

		return "";
	}

	public String getTef() {
		return getString(F.TEF);
	}

	public boolean isFinal() {
		return getBoolean(F.FINAL);
	}

	public static class SQL {

		/**
		 * An inactive method is still listed when its fpg equals the second parameter, so a method
		 * already in use stays selectable.
		 */
		public static final String PARA_GARCOM_ESCOLHER = "select * from FormaPagamento f "
				+ "where f.Emp=? "
				+ "  and (IfNull(f.fpg_inativo,'N')<>'S' "
				+ "      or f.fpg=? "
				+ "      ) "
				+ "order by IfNull(f.fpg_order,999), f.fpg_desc";

		public static final String TODAS = "select * from FormaPagamento f "
				+ "where f.Emp=? "
				+ "order by IfNull(f.fpg_order,999), f.fpg_desc";

		/**
		 * Adds to PARA_GARCOM_ESCOLHER a filter on the same two codes that isCreditoDebito checks.
		 */
		public static final String PARA_REGISTRO_LIO = "select * from FormaPagamento f "
				+ "where f.Emp=? "
				+ "  and (IfNull(f.fpg_inativo,'N')<>'S' "
				+ "      or f.fpg=? "
				+ "      ) "
				+ "  and f.fpg_nfetpag in ('03','04') "
				+ "order by IfNull(f.fpg_order,999), f.fpg_desc";

	}

	public static class F {

		public static final String FPG = "fpg";
		public static final String DESC = "fpg_desc";
		public static final String DIAS = "fpg_dias";
		public static final String ORDER = "fpg_order";
		public static final String FIADO = "fpg_fiado";
		public static final String COMISSAO = "fpg_percentualcomissao";
		public static final String INATIVO = "fpg_inativo";

		public static final String NFe_BANDEIRA = "fpg_nfcbandeira";
		public static final String NFe_CNPJ = "fpg_nfccnpj";
		public static final String NFe_INTEGRACAO = "fpg_nfcintegra";
		public static final String NFe_TPAG = "fpg_nfetpag";

		public static final String CC_RECEBIVEL = "cc_recebivel";
		public static final String CC_TAXA = "cc_taxa";
		public static final String CC_DEPOSITO = "cc_deposito";
		public static final String TEF = "fpg_tef";
		public static final String FINAL = "fpg_final";
		public static final String LANCAMENTO_INDIVIDUAL = "fpg_lancamentoindividual";
		public static final String RECONHECIMENTO = "fpg_reconhecimento";
		public static final String USA_DT_TRANSACAO = "fpg_usadttransacao";
		public static final String VFPe_ADIQUIRENTE = "fpg_vfpeadiquirente";
		public static final String OPERADORA = "fpg_operadora";
		public static final String INTEGRACAO = "fpg_integracao";
		public static final String VOZ = "fpg_voz";

	}

	// The new entry goes in front, so if an account shows up in both entries, getTefPos returns
	// the newer tef.
	public FormaPagamento addTef(String tef) {
		String atual = getTef();

		if (atual.isEmpty()) {
			setTef(tef);
		} else {
			setTef(tef + "," + atual);
		}

		return this;
	}

	private FormaPagamento setTef(String tef) {
		// Private so that callers change the list only through addTef, which keeps entries
		// separated by commas.
		return setEmptyIsNull(F.TEF, tef, 100);
	}

}
