/*
 * Test helper that rebuilds a purchase fixture for the ledger and payables tests, which then add
 * installments, items or payments of their own.
 */
package renrenix.cmds.fin;

import renrenix.entities.CC;
import renrenix.entities.Compra;
import renrenix.entities.Fornecedor;
import telnovo.db.DB;
import telnovo.util.Datetime;

/** A purchase of 2023-03-01 from a supplier of its own, made anew with its rows and the supplier's account. */
class Compras {
	/**
	 * Deletes the purchase's rows and ledger rows, the supplier with the same number, and any
	 * account whose code matches P.F. plus the CNPJ's first eight characters. It then inserts the
	 * supplier and a purchase with prazo 30.
	 */
	static void cria(int cmp, String cnpj, double total) throws Exception {
		for (String t : new String[] {"Compra", "CompraItem", "CompraDuplicata", "Lancamento"})
			new CC().execUpdate("delete from " + t + " where emp=1 and cmp=?", cmp);
		new CC().execUpdate("delete from Fornecedor where emp=1 and frn=?", cmp);
		new CC().execUpdate("delete from CC where emp=1 and cc_codigo like ?", "P.F." + cnpj.substring(0, 8));
		new Fornecedor(1, cmp).setAlias("Distribuidora").setCNPJ(cnpj).insert();
		new Compra(1, cmp).setFrn(cmp).setVrTotal(total).setDtNF(Datetime.toDate_YYYY_MM_DD("2023-03-01"))
				.setDtGerencial(Datetime.toDate_YYYY_MM_DD("2023-03-01")).setPrazo("30").insert();
		DB.closeThreadConnection();
	}
}
