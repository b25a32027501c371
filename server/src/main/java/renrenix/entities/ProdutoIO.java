/*
 * Maps one stock movement row, keyed by company and movement number. It holds product, quantity,
 * unit value, balance, dates, a gasto text and a counting flag, plus links to a purchase, purchase
 * item, transfer, location and user. Most integer links are written through set0IsNull, while cmp
 * uses plain set. setCit(CompraItem) copies purchase, item, quantity and unit value from a
 * purchase item in one chain.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns={"emp", "pio"})
public class ProdutoIO extends Entity<ProdutoIO> {
	
	public ProdutoIO() {
	}

	public ProdutoIO(int emp) {
		this.setEmp(emp);
		this.clearChanged();
	}

	public ProdutoIO(int emp, int pio) {
		this.setEmp(emp).setPio(pio);
		this.clearChanged();
	}

	public ProdutoIO setEmp(int emp) {
		this.set("emp", emp);
		return this;
	}

	public ProdutoIO setPrd(int prd) {
		this.set0IsNull("prd", prd);
		return this;
	}

	public ProdutoIO setPio(int pio) {
		this.set(F.PIO, pio);
		return this;
	}

	public ProdutoIO setCmp(int cmp) {
		this.set("cmp", cmp);
		return this;
	}

	public ProdutoIO setCit(int cit) {
		this.set0IsNull("cit", cit);
		return this;
	}

	// The unit value is the item's total divided by its quantity: a total of 30.0 over a quantity
	// of 4.0 stores 7.5 as pio_valor.
	public ProdutoIO setCit(CompraItem ci) {
		double q = ci.getQtd();
		double v = ci.getVrTotal();
		if (q != 0) {
			Double valor = v / q;
		}
		
		return this.setCmp(ci.getCmp()).setCit(ci.getCit()).setQtd(q).setValor(
				v / q);
	}

	public ProdutoIO setTrn(int trn) {
		this.set0IsNull("trn", trn);
		return this;
	}

	public ProdutoIO setLoc(int loc) {
		this.set0IsNull("loc", loc);
		return this;
	}

	public ProdutoIO setUsr(int usr) {
		this.set0IsNull("usr", usr);
		return this;
	}

	// Records whether this movement comes from a stock count, read back by isContagem.
	public ProdutoIO setContagem(boolean contagem) {
		this.set(F.CONTAGEM, contagem);
		return this;
	}

	public ProdutoIO setQtd(double qtd) {
		this.set(F.QTD, qtd);
		return this;
	}

	public ProdutoIO setValor(double valor) {
		this.set(F.VALOR, valor);
		return this;
	}

	public ProdutoIO setSaldo(double saldo) {
		this.set(F.SALDO, saldo);
		return this;
	}

	public ProdutoIO setData(Date data) {
		this.set(F.DATA, data);
		return this;
	}

	public ProdutoIO setHrLancamento(Date data) {
		this.set(F.HR_LANCAMENTO, data);
		return this;
	}

	public ProdutoIO setGasto(String gasto) {
		this.set(F.GASTO, gasto);
		return this;
	}

	public int getPrd() {
		return this.getInt("prd");
	}

	public boolean isContagem() {
		return this.getBoolean(F.CONTAGEM);
	}

	public double getQtd() {
		return this.asDouble(F.QTD);
	}

	public double getSaldo() {
		return this.asDouble(F.SALDO);
	}

	public int getTrn() {
		return this.getInt("trn");
	}

	public Date getData() {
		return this.getDate(F.DATA);
	}

	public static class F {
		public static final String PIO = "pio";
		public static final String CONTAGEM = "pio_contagem";
		public static final String VALOR = "pio_valor";
		public static final String QTD = "pio_qtd";
		public static final String SALDO = "pio_saldo";
		public static final String DT_EXPIRACAO = "pio_dtexpiracao";
		public static final String DATA = "pio_data";
		public static final String GASTO = "pio_gasto";
		public static final String HR_LANCAMENTO = "pio_hrlancamento";
	}
}
