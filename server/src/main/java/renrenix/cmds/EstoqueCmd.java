/*
 * Keeps product stock figures from ProdutoIO rows, where count rows (pio_contagem 'S') carry an
 * absolute balance and other rows carry a signed pio_qtd. Web actions list products, record counts
 * one by one or in batches, correct or delete counts, and move stock between two companies as a
 * pair of type "T" purchases. Static helpers rebuild cached Produto columns: prd_estoque, count
 * summaries, 7/30/180-day sales and purchases, average cost and markup. Several of these helpers
 * write prd_estoque, which the listing actions then read back. Batch writes take a DBLock first
 * and release it in a finally block.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.entities.CC;
import renrenix.entities.Compra;
import renrenix.entities.CompraItem;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.NCM;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoIO;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.VendaItem;

import guru.Init;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.EMailStringBuffer;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

/**
 * Instance actions get the company and user from inherited session helpers such as getEmp and
 * _getUsuarioLogado, while static helpers take emp as an argument.
 */
public class EstoqueCmd extends RenreNixCmd {
	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Builds a product's movement ledger, newest row first, filling a running balance and in/out
	 * quantities. It also stores the final balance in Produto.prd_estoque, so
	 * recalculaProdutoEstoque calls it only for that write.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public static List<ProdutoIO> getProdutoExtrato(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "prd") int prd) throws Exception {
		// pio_qtd_in and pio_qtd_out are selected as 0.0 so that every row already has those
		// columns when the loop below sets them.
		String sql = "SELECT pi.*"
				+ "       , 0.0 as pio_qtd_in"
				+ "       , 0.0 as pio_qtd_out"
				+ "       , p.prd_desc, p.prd_unid"
				+ "       , l.loc_desc"
				+ "       , u.usr_nome"
				+ "       , ci.Cit_QtdFornecedor, ci.Cit_UnidFornecedor, ci.Cit_Qtd, ci.Cit_VrTotal"
				+ "       , f.frn, f.frn_alias"
				+ "       , fp.fpr, fp.fpr_desc, fp.fpr_unid, fp.fpr_conversao"
				+ " FROM ProdutoIO pi"
				+ "    join Produto p on p.emp=pi.emp and p.prd=pi.prd"
				+ "    left outer join Usuario u on u.usr=pi.usr"
				+ "    left outer join CompraItem ci on ci.emp=pi.emp and ci.cmp=pi.cmp and ci.cit=pi.cit"
				+ "    left outer join Compra c on c.emp=pi.emp and c.cmp=pi.cmp"
				+ "    left outer join Fornecedor f on f.emp=c.emp and f.frn=c.frn"
				+ "    left outer join FornecedorProduto fp on fp.emp=ci.emp and fp.frn=ci.frn and fp.fpr=ci.fpr"
				+ "    left outer join Local l on l.emp=pi.emp and l.loc=pi.loc"
				+ " where pi.emp=" + emp + " and pi.prd=" + prd + " order by pio_data desc, pio_saldo, pio_qtd";
		List<ProdutoIO> result = new ProdutoIO().retrieveList(sql);
		double saldo = 0;
		// The query returns rows newest first, so the loop walks from the end to add quantities in
		// date order.
		for(int i = result.size() - 1; i >= 0; i--) {
			ProdutoIO p = result.get(i);
			// A count replaces the running balance, and any gap is shown as an in or out quantity.
			// Example: running balance 10, count 7 gives q = -3, so pio_qtd_out is 3 and the
			// balance becomes 7.
			if(p.isContagem()) {
				if(saldo != p.getSaldo()) {
					double q = Util.round3(p.getSaldo() - saldo);
					if(q < 0) {
						p.set("pio_qtd_out", -q);
					} else {
						p.set("pio_qtd_in", q);
					}
				}
				saldo = p.getSaldo();
			} else {
				// A movement adds its signed quantity, and the rounded result is set on the
				// returned row object only; this method issues no update for it.
				saldo += p.getQtd();
				if(p.getQtd() < 0) {
					p.set("pio_qtd_out", -p.getQtd());
				} else {
					p.set("pio_qtd_in", p.getQtd());
				}
				p.setSaldo(Util.round3(saldo));
			}
		}
		// After the oldest-to-newest pass, saldo is the balance after the newest row. With no rows
		// it stays 0, and 0 is written.
		new Produto().execUpdate("update Produto set prd_estoque=? where emp=? and prd=?", saldo, emp, prd);
		return result;
	}

	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public List<ProdutoIO> getProdutoVendas(@Cmd.Param(name = "prd") int prd, @Cmd.Param(name = "trn") int trn) throws Exception {
		int emp = getEmp();
		// The left join on vd_origem adds the origin sale's table description as vd_mesadesc2,
		// which stays null for items with no origin sale.
		String sql = "SELECT vi.*, v.vd_mesadesc, v2.vd_mesadesc as vd_mesadesc2" + " FROM Venda v"
				+ "    join VendaItem vi on v.emp=vi.emp and v.vd=vi.vd" + "    left join Venda v2 on v2.emp=vi.emp and v2.vd=vi.vd_origem" + " where v.emp=" + emp + " and v.trn="
				+ trn + " and vi.prd=" + prd + " order by vi.itm_hrlancamento";
		List<ProdutoIO> result = new ProdutoIO().retrieveList(sql);
		double saldo = 0;
		// Walks the rows oldest first like getProdutoExtrato, but a count only resets the balance
		// here and nothing is rounded.
		for(int i = result.size() - 1; i >= 0; i--) {
			ProdutoIO p = result.get(i);
			if(p.isContagem()) {
				saldo = p.getSaldo();
			} else {
				saldo += p.getQtd();
				if(p.getQtd() < 0) {
					p.set("pio_qtd_out", -p.getQtd());
				} else {
					p.set("pio_qtd_in", p.getQtd());
				}
				p.setSaldo(saldo);
			}
		}
		return result;
	}

	/**
	 * The action takes (emp, prd, date, saldo, usr) with usr marked autofill. The static overload
	 * below takes usr first, so the argument order differs between the two.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public static ProdutoIO inserirContagem(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "prd") int prd, @Cmd.Param(name = "pio_data") Date d,
			@Cmd.Param(name = "pio_saldo") double saldo, @Cmd.Param(name = "usr", autofill = true) int usr) throws Exception {
		return EstoqueCmd.inserirContagem(usr, emp, prd, d, saldo);
	}

	/**
	 * Reads a form map holding emp, a row count c and indexed keys prd{i}, pio_saldo{i} and
	 * prd_requisicao{i}, and applies a count and/or a purchase requisition to each row.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque.contagem" })
	public String setContagemEmLote(Map<String, String> dados) throws Exception {
		int emp = Str.strToInt(dados.get("emp"));
		int c = Str.strToInt(dados.get("c"));
		Usuario u = _getUsuarioLogado();
		Date d = Datetime.toDate_YYYY_MM_DD(dados.get("pio_data"));
		int diasPadrao = ConfigCmd.getIntConfig(emp, Config.V.NAVEGACAO_PRAZO_PADRAO_CONTAGEM, P.PADRAO_DIAS_CONTAGEM);
		// The cutoff is midnight of today minus the configured days (default
		// P.PADRAO_DIAS_CONTAGEM = 5). Example: on day 10 the cutoff is day 5, so a count dated
		// day 4 needs the "controle.contagem.fora-prazo" right and day 5 does not.
		Date dataLimite = Datetime.trunc(Datetime.sumDays(new Date(), -diasPadrao));
		if(d.compareTo(dataLimite) < 0) {
			verifyAccess("controle.contagem.fora-prazo");
		}
		// A company-wide lock covers every count and requisition in the batch, and the finally
		// block releases it even when a row throws.
		DBLock.lock(new Empresa(emp));
		try {
			for(int i = 0; i < c; i++) {
				int prd = Str.strToInt(dados.get("prd" + i));
				// A row with no pio_saldo key leaves that product's counts untouched, but its
				// requisition key is still handled.
				if(dados.get("pio_saldo" + i) != null) {
					double saldo = Str.strToDouble(dados.get("pio_saldo" + i));
					int usr = u.getUsr();
					EstoqueCmd.inserirContagem(usr, emp, prd, d, saldo);
				} // else haz nada
				if(dados.get("prd_requisicao" + i) != null) {
					double qtd = Str.strToDouble(dados.get("prd_requisicao" + i));
					// Open requisitions for this product and user are removed first, so a new
					// quantity replaces the old one and a quantity of 0 only clears them.
					CompraCmd.delRequisicoesAbertas(emp, prd, u.getUsr());
					if(qtd != 0) {
						CompraCmd.addRequisicao(emp, prd, qtd, u);
					}
				}
			}
			// The commit runs before the finally unlock, so the lock is released only after the
			// rows are written.
			DB.commitTransactionIfStartedInThisMethod();
		} finally {
			DBLock.unlock(new Empresa(emp));
		}
		// The log uses c, the number of submitted rows, which includes rows that had no saldo.
		LogCmd.log(_getUsuario(), "Contagem", c + " produtos", new Entity[] { new Produto(emp) });
		return "OK";
	}

	/**
	 * Keeps at most one count per product and date: a count already on that date is deleted before
	 * the new one is inserted. Then it logs the change and recomputes prd_estoque through
	 * atualizaProdutoEstoque, so callers see the new stock at once.
	 */
	public static ProdutoIO inserirContagem(int usr, int emp, int prd, Date d, double saldo) throws SQLException {
		// The same object first runs the lookup query and is then filled in and inserted as the
		// new count.
		ProdutoIO pi = new ProdutoIO(emp).setPrd(prd).setData(d).setContagem(true);
		String sql = "select * from ProdutoIO where emp=" + emp + " and prd=" + prd + " and pio_contagem='S' and pio_data='"
				+ Datetime.toStr_YYYY_MM_DD(d) + "'";
		ProdutoIO pAnterior = (ProdutoIO) pi.retrieveOne(sql);
		if(pAnterior != null) {
			pAnterior.delete();
		}
		pi.setSaldo(saldo).setHrLancamento(new Date()).setUsr(usr).setContagem(true);
		pi.insert();
		LogCmd.log(usr, "Contagem", "saldo:" + saldo + " - data:" + Datetime.toStr_YYYY_MM_DD(d), new Entity[] { new Produto(emp, prd) });
		atualizaProdutoEstoque(emp, prd);
		return pi;
	}

	/**
	 * Moves stock from company emp to company emp1. Each side registers the other as a Fornecedor
	 * keyed by CNPJ and gets a type "T" Compra dated d. Origin items carry negative quantities and
	 * destination items positive ones, priced at the submitted unit value.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque.receb" })
	public String transfere(Map<String, String> dados) throws Exception {
		Usuario u0 = _getUsuarioLogado();
		int emp0 = Str.strToInt(dados.get("emp"));
		Empresa e0 = _getEmpresaDoDB(emp0);
		int emp1 = Str.strToInt(dados.get("emp1"));
		Empresa e1 = _getEmpresaDoDB(emp1);
		// The destination user is the logged-in user's own user number looked up in emp1. That
		// user must hold "estoque.transferencia" there, as well as the "estoque.receb" role
		// required here.
		Usuario u1 = _getUsuarioAtivo(emp1, u0.getUsr());
		if(!UsuarioCmd.temDireitos(emp1, u1.getUsr(), "estoque.transferencia")) {
			throw new ToInterfaceException("Usuário sem acesso a transferência no destino");
		}
		int c = Str.strToInt(dados.get("c"));
		Date d = Datetime.toDate_YYYY_MM_DD(dados.get("cmp_dtestoque"));
		// The same back-date check as setContagemEmLote, but the configured day count is read from
		// the origin company.
		int diasPadrao = ConfigCmd.getIntConfig(emp0, Config.V.NAVEGACAO_PRAZO_PADRAO_CONTAGEM, P.PADRAO_DIAS_CONTAGEM);
		Date dataLimite = Datetime.trunc(Datetime.sumDays(new Date(), -diasPadrao));
		if(d.compareTo(dataLimite) < 0) {
			verifyAccess("controle.contagem.fora-prazo");
		}
		// Both companies' purchase locks are taken in origin-then-destination order and released
		// in the finally block whether or not the commit is reached.
		DBLock.lock(new Compra(emp0, 0));
		DBLock.lock(new Compra(emp1, 0));
		DB.startTransaction();
		try {
			// The other company is found as a supplier by CNPJ and is inserted with its names when
			// missing, so repeated transfers reuse the same supplier.
			Fornecedor f0 = new Fornecedor(emp0).setCNPJ(e1.getCNPJ()).retrieve();
			if(f0 == null) {
				f0 = new Fornecedor(emp0).setCNPJ(e1.getCNPJ()).setAlias(e1.getNome()).setFantasia(e1.getFantasia()).setRazao(e1.getRazao());
				f0.insert();
			}
			Fornecedor f1 = new Fornecedor(emp1).setCNPJ(e0.getCNPJ()).retrieve();
			if(f1 == null) {
				f1 = new Fornecedor(emp1).setCNPJ(e0.getCNPJ()).setAlias(e0.getNome()).setFantasia(e0.getFantasia()).setRazao(e0.getRazao());
				f1.insert();
			}
			Compra c0 = new Compra(emp0).setDtGerencial(d).setFrn(f0.getFrn()).setTipo("T");
			c0.insert();
			Compra c1 = new Compra(emp1).setDtGerencial(d).setFrn(f1.getFrn()).setTipo("T");
			c1.insert();
			double total = 0;
			for(int i = 0; i < c; i++) {
				int prd0 = Str.strToInt(dados.get("prd" + i));
				// Rows without cit_qtd are skipped, yet c in the log messages still counts them.
				if(dados.get("cit_qtd" + i) != null) {
					double qtd = Str.strToDouble(dados.get("cit_qtd" + i));
					double valor = Str.strToDouble(dados.get("_vrunitario" + i));
					Produto produtoOrigem = _getProdutoExistente(emp0, prd0);
					// tenta pegar o produto do fornecedor no destino
					FornecedorProduto fp1 = _getFornecedorProduto(emp1, f1.getFrn(), produtoOrigem.getPrd() + "");
					int i1 = 0;
					Produto produtoDestino = null;
					// There are three cases. With no link yet, a new link is created with the
					// origin's fiscal data and matched to a destination product when possible. A
					// link that already has a prd uses that product. A link without a prd tries
					// the match again and saves the link if a product is found.
					if(fp1 == null) { // não existe referencia ao produto em fornecedorproduto no destino
						fp1 = new FornecedorProduto(emp1, f1.getFrn(), produtoOrigem.getPrd() + "");
						fp1.setDesc(produtoOrigem.getDesc())
								.setNCM(produtoOrigem.getNFeNCM())
								.setCEST(produtoOrigem.getNFeCEST())
								.setCSOSN(produtoOrigem.getNFeCSOSN())
								.setOrigem(produtoOrigem.getNFeOrigem())
								.setUnid(produtoOrigem.getUnid())
								.setEAN(produtoOrigem.getNFeEAN());
						if(i1 == 0) {
							produtoDestino = _getProdutoNoDestino(emp1, produtoOrigem);
						}
						if(produtoDestino != null) {
							// A matched product is linked with conversion 1, so one origin unit
							// counts as one destination unit.
							fp1.setPrd(produtoDestino.getPrd());
							fp1.setConversao(1);
						}
						fp1.insert();
					} else if(fp1.getPrd() != 0) {
						produtoDestino = _getProduto(fp1.getEmp(), fp1.getPrd());
					} else {
						produtoDestino = _getProdutoNoDestino(emp1, produtoOrigem);
						if(produtoDestino != null) {
							fp1.setPrd(produtoDestino.getPrd());
							fp1.setConversao(1);
							fp1.update();
						}
					}
					// The origin side is an outgoing purchase line. Example: qty 3 at 2.5 gives
					// cit_qtd -3 and a total of -7.50.
					CompraItem ci0 = new CompraItem(emp0, c0.getCmp());
					ci0.setQtd(-qtd).setVrUnitarioReal(valor).setVrTotal(Util.round2(-qtd * valor)).setPrd(produtoOrigem.getPrd());
					// The destination line keeps the supplier-side quantity, unit and price, and
					// the internal product is set only when a match exists.
					CompraItem ci1 = new CompraItem(emp1, c1.getCmp());
					ci1.setFrn(fp1.getFrn())
							.setFpr(fp1.getFpr())
							.setDescFornecedor(produtoOrigem.getDesc())
							.setQtdFrn(qtd)
							.setUnidFrn(produtoOrigem.getUnid())
							.setVrUnitarioFrn(valor)
							.setVrTotal(Util.round2(qtd * valor));
					if(produtoDestino != null) {
						ci1.setPrd(produtoDestino.getPrd());
					}
					// The internal quantity comes from the link's conversion. Example: conversion
					// 12, qty 2 at 30 gives total 60, cit_qtd 24 and a real unit value of 2.5.
					// With conversion 0, neither value is set here.
					if(fp1.getConversao() != 0) {
						ci1.setQtd(fp1.getConversao() * qtd);
						ci1.setVrUnitarioReal(ci1.getVrTotal() / ci1.getQtd());
					}
					ci1.setNFNCM(produtoOrigem.getNFeNCM())
							.setNFCEST(produtoOrigem.getNFeCEST())
							.setNFCSOSN(produtoOrigem.getNFeCSOSN())
							.setNFOrigem(produtoOrigem.getNFeOrigem())
							.setNFEAN(produtoOrigem.getNFeEAN())
							.setNFST(produtoOrigem.isSubstituicaoTributaria());
					ci0.insert();
					ci1.insert();
					// The total adds up destination line totals, and the origin purchase is then
					// set to the same amount with the sign flipped.
					total += ci1.getVrTotal();
				}
			}
			c0.setVrTotal(-total);
			c0.update();
			c1.setVrTotal(total);
			c1.update();
			DB.commitTransactionIfStartedInThisMethod();
			LogCmd.log(u0.getUsr(), "Transferencia para", e1.getNome() + " - " + c + " produtos", new Entity[] { c0 });
			LogCmd.log(u1.getUsr(), "Transferencia de", e0.getNome() + " - " + c + " produtos", new Entity[] { c1 });
			return "OK";
		} finally {
			DBLock.unlock(new Compra(emp0, 0));
			DBLock.unlock(new Compra(emp1, 0));
		}
	}

	/**
	 * Looks for the destination product that matches an origin product, trying steps in order.
	 * Each step counts only when it finds exactly one active product, so zero or several matches
	 * fall through to the next step, and null is returned when none fit.
	 */
	private Produto _getProdutoNoDestino(int emp1, Produto produtoOrigem) throws SQLException {
		// First key: the "emp-prd" of the origin itself. Example: origin company 7, product 42
		// looks for prd_idexterno "7-42" in emp1, the same format getProdutosParaTransferencia
		// exposes.
		RecordList<Produto> list = new Produto().retrieveListParameters(
				"select * from Produto p where p.emp=? and p.prd_idexterno=? and prd_ativo='S'",
				emp1, produtoOrigem.getEmp() + "-" + produtoOrigem.getPrd());
		if(list.size() == 1) {
			return list.get(0);
		}
		if(!produtoOrigem.getIdExterno().isEmpty()) {
			RecordList<Produto> list1 = new Produto().retrieveListParameters(
					"select * from Produto p where p.emp=? and p.prd_idexterno=? and prd_ativo='S'",
					emp1, produtoOrigem.getIdExterno());
			if(list1.size() == 1) {
				return list1.get(0);
			}
			// When the origin's own external id looks like "3-15", the part after the hyphen is
			// used as a product number in the destination, here 15.
			if(produtoOrigem.getIdExterno().matches("\\d+\\-\\d+")) {
				String prd1 = produtoOrigem.getIdExterno();
				Produto produtoAtivo = _getProdutoAtivo(emp1, Str.strToInt(prd1.substring(prd1.indexOf('-') + 1)));
				if(produtoAtivo != null) {
					return produtoAtivo;
				}
			}
		}
		// Then a unique EAN match, and after that a unique exact description match.
		if(!produtoOrigem.getNFeEAN().isEmpty()) {
			RecordList<Produto> list1 = new Produto().retrieveListParameters("select * from Produto p where p.emp=? and p.prd_nfeean=? and prd_ativo='S'",
					emp1, produtoOrigem.getNFeEAN());
			if(list1.size() == 1) {
				return list1.get(0);
			}
		}
		// ultimo caso: nome do produto
		RecordList<Produto> list1 = new Produto().retrieveListParameters(
				"select * from Produto p where p.emp=? and p.prd_desc=? and prd_ativo='S'"
				, emp1, produtoOrigem.getDesc());
		if(list1.size() == 1) {
			return list1.get(0);
		}
		return null;
	}

	/**
	 * Builds a one-line summary for the count screen: any count already on the date, the last
	 * count before it, and the entries and exits since then, ending with the expected balance.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public Json getInfoContagem(@Cmd.Param(name = "prd") int prd, @Cmd.Param(name = "pio_data") Date d) throws Exception {
		String obs = "";
		String delim = "";
		int emp = getEmp();
		String sql = "select * from ProdutoIO where emp=" + emp + " and prd=" + prd + " and pio_contagem='S' and pio_data='"
				+ Datetime.toStr_YYYY_MM_DD(d) + "'";
		ProdutoIO pi = new ProdutoIO().retrieveOne(sql);
		if(pi != null) {
			obs += delim + "Contagem existente na data: " + pi.getSaldo();
			delim = " | ";
		}
		String sql1 = "select pi.*, p.prd_unid " + " from ProdutoIO pi   join Produto p on p.emp=pi.emp and p.prd=pi.prd  where pi.emp=" + emp + " and pi.prd=" + prd
				+ " and ifnull(pio_contagem,'N')='S' and pi.pio_data<'" + Datetime.toStr_YYYY_MM_DD(d) + "' order by pio_data desc";
		ProdutoIO contagemAnterior = new ProdutoIO().retrieveOne(sql1);
		// saidas sums negative quantities and so stays negative; its minus sign is stripped only
		// for display.
		String sqlTotais = "select ifnull(sum( if(pio_qtd<0,pio_qtd,0) ),0) as saidas"
				+ ", ifnull(sum( if(pio_qtd>0,pio_qtd,0) ),0) as entradas"
				+ " from ProdutoIO  where emp=" + emp + " and prd=" + prd + " and ifnull(pio_contagem,'N')<>'S' and pio_data<'"
				+ Datetime.toStr_YYYY_MM_DD(d) + "'";
		double saldo = 0;
		if(contagemAnterior == null) {
			obs += delim + "Sem contagem anterior";
			delim = " | ";
		} else {
			obs += delim + "Em " + Datetime.toStr_YYYY_MM_DD(contagemAnterior.getData()) + ": " + contagemAnterior.getNumberString("pio_saldo") + " "
					+ contagemAnterior.getString("prd_unid");
			delim = " | ";
			// A lower bound is added only when an earlier count exists, and it includes rows on
			// that count's own date. Without an earlier count, all history before d is summed
			// starting from 0.
			sqlTotais += " and pio_data>='" + Datetime.toStr_YYYY_MM_DD(contagemAnterior.getData()) + "'";
			saldo = contagemAnterior.getSaldo();
		}
		ProdutoIO totais = new ProdutoIO().retrieveOne(sqlTotais);
		// The totals query has no GROUP BY, so it returns a single row; the null check only covers
		// a missing row.
		if(totais == null) {
			throw new ToInterfaceException("Estranho");
		}
		// Example: last count 10, entries 5, saidas -3 give a balance of 12.0, shown at the end
		// after " = ".
		saldo += totais.getDouble("entradas") + totais.getDouble("saidas");
		obs += delim + "+" + totais.getNumberString("entradas");
		delim = " | ";
		obs += delim + "-" + totais.getNumberString("saidas").replaceAll("-", "");
		delim = " = ";
		obs += delim + saldo;
		Json result = new Json();
		result.set("obs", obs);
		return result;
	}

	/**
	 * Changes a count's saldo only when the client's saldo0 still equals the stored value, which
	 * is an exact double comparison. This rejects edits based on stale data, and a successful edit
	 * stamps the current user and time on the row.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public ProdutoIO corrigePIO(@Cmd.Param(name = "prd") int prd, @Cmd.Param(name = "pio") int pio, @Cmd.Param(name = "pio_saldo0") double saldo0,
			@Cmd.Param(name = "pio_saldo1") double saldo1) throws Exception {
		Empresa e = _getEmpresa();
		ProdutoIO pi = new ProdutoIO(e.getEmp(), pio).setPrd(prd).retrieve();
		if(pi == null) {
			throw new ToInterfaceException("Contagem inexistente.");
		}
		if(pi.getSaldo() != saldo0) {
			throw new ToInterfaceException("Saldo desatualizado não pode ser corrigido.");
		}
		pi.setUsr(_getUsuario().getUsr()).setSaldo(saldo1).setHrLancamento(new Date());
		pi.update();
		return pi;
	}

	/**
	 * Deletes a ProdutoIO row under the same stale-value check as corrigePIO and returns the
	 * deleted row.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public ProdutoIO deletePIO(@Cmd.Param(name = "prd") int prd, @Cmd.Param(name = "pio") int pio, @Cmd.Param(name = "pio_saldo") double saldo) throws Exception {
		Empresa e = _getEmpresa();
		ProdutoIO pi = new ProdutoIO(e.getEmp(), pio).setPrd(prd).retrieve();
		if(pi == null) {
			throw new ToInterfaceException("Contagem inexistente.");
		}
		if(pi.getSaldo() != saldo) {
			throw new ToInterfaceException("Saldo desatualizado. Não pode ser excluído.");
		}
		pi.delete();
		return pi;
	}

	/**
	 * Refreshes the count columns and prd_estoque for the whole company first, so the list and its
	 * '!' flag (stock below minimum) use current values.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public List<Produto> getProdutosParaContagem(@Cmd.Param(name = "emp") int emp) throws Exception {
		atualizaProdutosContagem(emp);
		// prd_ativo null counts as 'N' and is left out. Products with no purchase group sort last
		// through the 'zzz' substitute, then by description.
		String sql = "SELECT p.*"
				+ "       , l.loc_desc"
				+ "       , g.grp_desc"
				+ "       , if(p.prd_estoque<p.prd_estoqueminimo,'!','') as prd_estoqueminimo_"
				+ "  FROM Produto p"
				+ "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"
				+ "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+ " where p.emp=" + emp + " and ifnull(p.prd_ativo,'N')<>'N' order by ifnull(p.prd_grupocompra,'zzz'), p.prd_desc";
		List<Produto> list = new Produto().retrieveList(sql, 0, 99999);
		return list;
	}

	/**
	 * cit_qtd and _vrunitario are empty input columns matching the per-row keys transfere reads.
	 * prd_idexterno_ is the "emp-prd" key that _getProdutoNoDestino tries first.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public List<Produto> getProdutosParaTransferencia(@Cmd.Param(name = "emp") int emp) throws Exception {
		String sql = "SELECT p.*"
				+ "       , l.loc_desc"
				+ "       , g.grp_desc"
				+ "       , null as cit_qtd"
				+ "       , null as _vrunitario"
				+ "       , concat(p.emp,'-',p.prd) as prd_idexterno_"
				+ " FROM Produto p"
				+ "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"
				+ "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+ " where p.emp=" + emp + " and ifnull(p.prd_ativo,'N')<>'N' order by ifnull(p.prd_grupocompra,'zzz'), p.prd_desc";
		List<Produto> list = new Produto().retrieveList(sql, 0, 99999);
		return list;
	}

	/**
	 * Lists active products that have a count date, with stock value (stock × cost), the
	 * adjustment made by their latest count, and the credit account code for the NCM of each
	 * product.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public List<Produto> getProdutosParaValorEstoque(@Cmd.Param(name = "emp") int emp) throws Exception {
		atualizaProdutosContagem(emp);
		String sql = "SELECT p.*"
				+ "       , l.loc_desc"
				+ "       , g.grp_desc"
				+ "       , if(p.prd_estoque<p.prd_estoqueminimo,'!','') as prd_estoqueminimo_"
				+ "        , 0.0 as pio_qtd, 0.0 as pio_valor, 0.0 as prd_precocusto_, '' as _cc_codigo_cred"
				+ " FROM Produto p"
				+ "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"
				+ "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+ " where p.emp=" + emp + " and ifnull(p.prd_ativo,'N')<>'N' and p.prd_contagemdata"
				+ " is not null order by ifnull(p.prd_grupocompra,'zzz'), p.prd_desc";
		List<Produto> prds = new Produto().retrieveList(sql, 0, 99999);
		String inNCM = "";
		String delimNCM = "";
		for(Produto p: prds) {
			// Both adjustment columns start null, so products whose latest count matched the
			// computed balance show nothing rather than 0.
			p.setNull("pio_qtd");
			p.setNull("pio_valor");
			p.set("prd_precocusto_", p.getEstoque() * p.getPrecoCusto());
			String ncm = p.getNFeNCM();
			// Builds a quoted, comma-separated list of non-empty NCMs, skipping ones already in
			// the list, so NCMCmd.getNCMsDeUmaLista loads them in one call.
			if(!inNCM.contains("'" + ncm) && !ncm.isEmpty()) {
				inNCM += delimNCM + "'" + ncm + "'";
				delimNCM = ",";
			}
			Date d = p.getUltimaContagem();
			if(d == null) {
				continue;
			}
			ProdutoIO pio = new ProdutoIO().retrieveOne(
					"select * from ProdutoIO where emp=? and prd=? and pio_contagem='S' order by pio_data desc, pio desc limit 1",
					p.getEmp(), p.getPrd());
			// The adjustment is the latest count minus the computed balance at the end of the day
			// before it. Example: count 20 against 17 the day before gives pio_qtd 3, and at cost
			// 4.5 pio_valor is 13.5.
			Date d0 = Datetime.sumDays(pio.getData(), -1);
			double saldo0 = getSaldoFimDoDia(emp, p.getPrd(), d0);
			if(pio.getSaldo() != saldo0) {
				p.set("pio_qtd", Util.round3(pio.getSaldo() - saldo0));
				p.set("pio_valor", Util.round2(p.getDouble("pio_qtd") * p.getPrecoCusto()));
			}
		}
		RecordList<NCM> ncms = NCMCmd.getNCMsDeUmaLista(inNCM);
		// A second pass, because the NCM list is complete only after the first loop.
		for(Produto p: prds) {
			String ncm = p.getNFeNCM();
			if(!ncm.isEmpty()) {
				CC cc = NCMCmd.getCCCompra(emp, ncm, ncms);
				if(cc != null) {
					p.set("_cc_codigo_cred", cc.getCodigo());
				}
			}
		}
		return prds;
	}

	/**
	 * Returns all products of the session company, with no active filter, and the supplier-product
	 * links that are either unlinked or linked to an active product, keyed by class in one Json.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque" })
	public Jsonnable getProdutosParaContagemOLD() throws Exception {
		int emp = getEmp();
		String sql = "SELECT p.prd, p.prd_desc, prd_venda, prd_ativo, prd_expira, prd_unid, prd_precovenda, prd_precocusto, "
				+ "prd_estoque, prd_nfeean, prd_nfencm, prd_nfeorigem, prd_nfecsosn,prd_qtddouble"
				+ "       , l.loc_desc"
				+ "       , g.grp_desc"
				+ " FROM Produto p"
				+ "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"
				+ "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+ " where p.emp=" + emp + " order by p.prd";
		List<Produto> prds = new Produto().retrieveList(sql, 0, 99999);
		sql = "SELECT fp.frn, fp.fpr, fp.prd"
				+ "  , fpr_desc,fpr_ean"
				+ ", fpr_ncm , fpr_unid, fpr_conversao, fpr_diluinacompra,fpr_origem,fpr_subtributaria"
				+ "       , f.frn_alias"
				+ " FROM FornecedorProduto fp"
				+ "     join Fornecedor f on f.emp=fp.emp and f.frn=fp.frn"
				+ "    left outer join Produto p on p.emp=fp.emp and p.prd=fp.prd"
				+ " where fp.emp=" + emp + " and ((ifnull(fp.prd,0)=0) or (p.prd_ativo='S')) order by fp.fpr_desc";
		List<FornecedorProduto> fprs = new FornecedorProduto().retrieveList(sql, 0, 99999);
		Json result = new Json<Json>();
		result.setTransient(Produto.class, prds);
		result.setTransient(FornecedorProduto.class, fprs);
		return result;
	}

	/**
	 * Sums the product's sale quantity over the shift and writes prd_vendaturno only when the sum
	 * differs from the stored value. Shift 0 returns at once.
	 */
	public static void calculaVendasTurnoProduto(int emp, int trn, int prd) throws SQLException {
		if(trn == 0) {
			return;
		}
		String sql = "select sum(itm_qtd) as itm_qtd" + ",min(prd_vendaturno) as prd_vendaturno"
				+ "  from Venda v join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd and vi.prd=? join Produto p on p.emp=vi.emp and p.prd=vi.prd where v.emp=? and v.trn=?";
		VendaItem vi = (VendaItem) new VendaItem().retrieveOne(sql, new Object[] { Integer.valueOf(prd), Integer.valueOf(emp), Integer.valueOf(trn) });
		if(vi.getQtd() != vi.asDouble("prd_vendaturno")) {
			sql = "update Produto set prd_vendaturno=? where emp=? and prd=?";
			new Produto().execUpdate(sql, new Object[] { Double.valueOf(vi.getQtd()), Integer.valueOf(emp), Integer.valueOf(prd) });
		}
	}

	/**
	 * In one update, shift sales are taken off shift availability and then cleared. Example:
	 * availability 50 and sales 12 become 38 and null. MySQL applies single-table assignments left
	 * to right, so the subtraction sees the old sales value.
	 */
	public static void zeraProdutoVenda(int emp) throws SQLException {
		String sql = "update Produto p  " + "set prd_disponibilidadeturno=prd_disponibilidadeturno-ifnull(prd_vendaturno,0)    "
				+ ",prd_vendaturno=null" + " where p.emp=?";
		new Produto().execUpdate(sql, new Object[] { Integer.valueOf(emp) });
	}

	public static void calculaProdutoEstoque(int emp, int trn) {
	}

	public static void recalculaProdutoEstoque(int emp, int prd) throws Exception {
		getProdutoExtrato(emp, prd); // atualiza p.prd_estoque; o retorno é descartado
	}

	/**
	 * Rebuilds a closed shift's ProdutoIO rows from its sales: one negative row per product and
	 * location, dated with the shift's gerencial date and end time. It returns early for open
	 * shifts and, after the delete, returns again if a re-read shows the shift open.
	 */
	public static void calculaProdutoIOdoTurnoSeNaoAberto(int emp, int trn) throws SQLException {
		Turno t = (Turno) new Turno(emp, trn).retrieve();
		if(t.isAberto()) {
			return;
		}
		boolean lock = DBLock.lock(t);
		try { // o movimento de venda já determina saldo apenas usando o proprio turno
			// Deleting the shift's rows first means reruns replace them instead of adding
			// duplicates.
			new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + emp + " and trn=" + trn);
			if(new Turno(emp, trn).retrieve().isAberto()) { // releitura para garantir a não inclusão de turnos q estão abertos ainda
				return;
			}
			// Regular sales are those with mes set or not internal. The second query takes the
			// exact opposite (mes null and internal 'S'), so each item falls in exactly one group.
			String sql = "SELECT vi.emp,vi.prd,vi.loc,sum(vi.itm_qtd) as itm_qtd "
					+ "FROM Venda v  " + "inner join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd "
					+ " where v.emp=" + emp + " and v.trn=" + trn + " and ((v.mes is not null) or (ifnull(v.vd_interna"
					+ ",'N')!='S') ) group by vi.emp,vi.prd,vi.loc";
			List<VendaItem> list = new VendaItem().retrieveList(sql);
			for(VendaItem vi: list) {
				ProdutoIO pi = new ProdutoIO(emp);
				// Sold quantities become outflows. Example: 4 sold gives pio_qtd -4.
				pi.setPrd(vi.getPrd()).setTrn(trn).setQtd(vi.getQtd() * -1).setData(t.getDtGerencial()).setHrLancamento(t.getHrFim()).setContagem(false);
				if(vi.getLoc() > 0) {
					pi.setLoc(vi.getLoc());
				}
				pi.insert();
			}
			// Internal sales are also split by table description, which is stored as the row's
			// gasto.
			String sql1 = "SELECT vi.emp,vi.prd,"
					+ "v.vd_mesadesc," + " vi.loc,sum(vi.itm_qtd) as itm_qtd "
					+ "FROM Venda v  " + "inner join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd "
					+ " where v.emp=" + emp + " and v.trn=" + trn + " and (v.mes is null) and (v.vd_interna"
					+ "='S') group by vi.emp,vi.prd,v.vd_mesadesc," + "vi.loc";
			List<VendaItem> list1 = new VendaItem().retrieveList(sql1);
			for(VendaItem vi: list1) {
				ProdutoIO p = new ProdutoIO(emp);
				p.setPrd(vi.getPrd()).setTrn(trn).setQtd(vi.getQtd() * -1).setData(t.getDtGerencial()).setHrLancamento(t.getHrFim()).setContagem(false)
						.setGasto(vi.getString("vd_mesadesc"));
				if(vi.getLoc() > 0) {
					p.setLoc(vi.getLoc());
				}
				p.insert();
			}
			// The backup is started after all inserts, while the shift lock is still held.
			GoogleCmd.backupTrnAssincrono(emp, trn);
		} finally {
			// The unlock runs only when this call took the lock.
			if(lock) {
				DBLock.unlock(t);
			}
		}
	}

	/**
	 * Fills Prd_Venda7/30/180 from sale items by launch time and Prd_Compra7/30/180 from purchase
	 * items by NF date, each counting back from now. A product with no rows in a window ends up
	 * null, since SUM over no rows is null.
	 */
	public static void calculaCompraVenda7e30Produtos(int emp) throws SQLException {
		Date d180 = Datetime.sumDays(new Date(), -180);
		Date d30 = Datetime.sumDays(new Date(), -30);
		Date d7 = Datetime.sumDays(new Date(), -7);
		String sql = "update Produto p set Prd_Venda180=null,Prd_Venda30=null,Prd_Venda7=null"
				+ "    ,Prd_Compra180=null,Prd_Compra30=null,Prd_Compra7=null \n" + "  where p.emp=?";
		new Produto().execUpdate(sql, emp);
		String sql1 = "update Produto p  set p.Prd_Venda7 =\n" + "     (select sum(x.itm_qtd)"
				+ "      from VendaItem x  " + "USE INDEX (ix_VendaItem_ProdutoHrLancamento)"
				+ "       where x.emp=p.emp and x.prd=p.prd"
				+ "        and x.Itm_HrLancamento>=?" + "     )\n"
				+ " where emp=?";
		new Produto().execUpdate(sql1, d7, emp);
		String sql2 = "update Produto p  set p.Prd_Venda30 =\n" + "     (select sum(x.itm_qtd)"
				+ "      from VendaItem x  " + "USE INDEX (ix_VendaItem_ProdutoHrLancamento)"
				+ "       where x.emp=p.emp and x.prd=p.prd"
				+ "        and x.Itm_HrLancamento>=?" + "     )\n"
				+ " where emp=?";
		new Produto().execUpdate(sql2, d30, emp);
		String sql3 = "update Produto p  set p.Prd_Venda180 =\n" + "     (select sum(x.itm_qtd)"
				+ "      from VendaItem x  " + "USE INDEX (ix_VendaItem_ProdutoHrLancamento)"
				+ "       where x.emp=p.emp and x.prd=p.prd"
				+ "        and x.Itm_HrLancamento>=?" + "     )\n"
				+ " where emp=?";
		new Produto().execUpdate(sql3, d180, emp);
		String sql4 = "update Produto p  set p.Prd_Compra7 =\n" + "     (select sum(x.cit_qtd)"
				+ "      from CompraItem x "
				+ "USE INDEX (fk_CompraItem_Produto1_idx)"
				+ "        join Compra c on c.emp=x.emp and c.cmp=x.cmp"
				+ "      where x.emp=p.emp and x.prd=p.prd"
				+ "        and c.cmp_dtnf>=?" + "     )\n" + " where emp=?";
		new Produto().execUpdate(sql4, d7, emp);
		String sql5 = "update Produto p  set p.Prd_Compra30 =\n" + "     (select sum(x.cit_qtd)"
				+ "      from CompraItem x "
				+ "USE INDEX (fk_CompraItem_Produto1_idx)"
				+ "        join Compra c on c.emp=x.emp and c.cmp=x.cmp"
				+ "      where x.emp=p.emp and x.prd=p.prd"
				+ "        and c.cmp_dtnf>=?" + "     )\n"
				+ " where emp=?";
		new Produto().execUpdate(sql5, d30, emp);
		String sql6 = "update Produto p  set p.Prd_Compra180 =\n" + "     (select sum(x.cit_qtd)"
				+ "      from CompraItem x "
				+ "USE INDEX (fk_CompraItem_Produto1_idx)"
				+ "        join Compra c on c.emp=x.emp and c.cmp=x.cmp"
				+ "      where x.emp=p.emp and x.prd=p.prd"
				+ "        and c.cmp_dtnf>=?" + "     )\n"
				+ " where emp=?";
		new Produto().execUpdate(sql6, d180, emp);
	}

	/**
	 * Recomputes stock only for products with 7-day purchases or sales, so it depends on
	 * calculaCompraVenda7e30Produtos having filled those columns. Only emp and prd from each row
	 * are used.
	 */
	public static void atualizaProdutoEstoqueUltimos7dias(int emp) throws SQLException {
		String sql = "select p.emp, p.prd, max(pi.Pio_Data) as pio_data from (" // maior data de contagem
				+ "SELECT emp,prd  " // dados do Produto
				+ "FROM Produto  " + "where emp=?  "
				// para evitar calcular todos os produtos
				+ " and ( Prd_Compra7 is not null or Prd_Venda7 is not null" + ") "
				+ ") p " + "left join ProdutoIO pi on pi.emp=p.emp and pi.prd=p.prd "
				+ "and pi.Pio_Contagem='S'" + "group by p.emp, p.prd";
		List<Produto> prds = new Produto().retrieveListParameters(sql, emp);
		for(Produto p: prds) {
			atualizaProdutoEstoque(p.getEmp(), p.getPrd());
		}
	}

	/**
	 * Sets prd_estoque by adding pio_saldo and pio_qtd over all ProdutoIO rows dated on or after
	 * the product's latest count date. Example: a count row with saldo 10 and later rows with qty
	 * -3 and +5 give 10 + 2 = 12.
	 */
	public static void atualizaProdutoEstoque(int emp, int prd) throws SQLException {
		// The inner aggregate has no GROUP BY, so it yields one row even without counts. Its date
		// is then null, and the '2000-01-01' floor makes the sum cover all rows.
		String sql = "select x.emp, x.prd, sum(pio_saldo) as saldo, sum(pio_qtd) as qtd" + " from (  " // dados do Produto
				+ "select p.emp,p.prd, cont.pio_data  "
				+ "from Produto p  " + "join (" + "select emp,prd,"
				+ "max(Pio_Data) as pio_data " + "       from ProdutoIO " + "       where emp=? and prd=? and "
				+ "Pio_Contagem='S'" + "       ) cont " + " where p.emp = ? and p.prd=? " + ") x " + "left join ProdutoIO pi on x.emp=pi.emp"
				+ " and x.prd=pi.prd and pi.pio_data"
				+ ">=ifnull(x.pio_data,'2000-01-01')";
		List<Produto> list = new Produto().retrieveListParameters(sql, emp, prd, emp, prd);
		for(Produto p: list) {
			new Produto(p.getEmp(), p.getPrd()).setEstoque(p.asDouble("saldo") + p.asDouble("qtd")).update();
		}
	}

	/**
	 * Recomputes count summaries for every product of the company, and the order matters: clear,
	 * set the last count date, then the balance on that date, then sales (rows with trn) and
	 * purchases (non-count rows with cmp) since that date. Finally prd_estoque is set to the sum.
	 * Example: 20 + 6 + (-8) = 18.
	 */
	private static void atualizaProdutosContagem(int emp) throws SQLException {
		String sql = " update Produto p " + "set prd_contagemdata=null" + ","
				+ " prd_contagemsaldo=null" + ", prd_contagemvendas=null" + ", prd_contagemcompras=null"
				+ " where p.emp=?";
		new Produto().execUpdate(sql, emp);
		String sql1 = " update Produto p " + "set prd_contagemdata=(select max(pio_data"
				+ ") from ProdutoIO pi where pi.emp=p.emp and pi.prd=p.prd and pi.pio_contagem='S')" + " where p.emp=?";
		new Produto().execUpdate(sql1, emp);
		String sql2 = " update Produto p " + "set prd_contagemsaldo=(select max(pio_saldo"
				+ ") from ProdutoIO pi where pi.emp=p.emp and pi.prd=p.prd and pi.pio_contagem='S' and pi.pio_data=p.prd_contagemdata"
				+ ")" + " where p.emp=?";
		new Produto().execUpdate(sql2, emp);
		String sql3 = "update Produto p  set p.prd_contagemvendas =\n" + "     (select sum(x.pio_qtd)"
				+ "      from ProdutoIO x "
				+ "      where x.emp=p.emp and x.prd=p.prd"
				+ "        and x.pio_data>=p.prd_contagemdata"
				+ "        and x.trn is not null" + "     )\n" + " where emp=?";
		new Produto().execUpdate(sql3, emp);
		String sql4 = " update Produto p " + "set prd_contagemcompras=(select sum(pio_qtd"
				+ ") from ProdutoIO pi where pi.emp=p.emp and pi.prd=p.prd and pi.pio_contagem='N' " + "and pi.cmp is not null and pi."
				+ "pio_data>=p.prd_contagemdata)" + " where p.emp=?";
		new Produto().execUpdate(sql4, emp);
		// guarda o saldo atualizado para quem for consumir o calculo
		String sql5 = " update Produto p " + "set prd_estoque=ifnull(prd_contagemsaldo,0)" + "+ifnull(prd_contagemcompras,0)" + "+ifnull("
				+ "prd_contagemvendas,0)" + " where p.emp=? and prd_contagemdata is not null";
		new Produto().execUpdate(sql5, emp);
	}

	/**
	 * Rejects a sale when the shift's remaining availability is below the request and the product
	 * is flagged for this check. Example: 10 available and 8 sold leave 2, so a request of 3
	 * throws and 2 passes.
	 */
	public static void validaEstoque(Produto p, double qtd) {
		double disponibilidadeTurno = p.getDisponibilidadeTurno();
		double vendaTurno = p.getVendaTurno();
		if((disponibilidadeTurno - vendaTurno) < qtd && p.isValidaEstoqueNaVenda()) {
			throw new ToInterfaceException("Quantidade indisponível");
		}
	}

	@Cmd.Action
	@Cmd.Security(roles = { "producao" })
	public Json getEntradasESaidasDoProduto(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "prd") int prd, @Cmd.Param(name = P.DT, defaultValue = "") Date d)
			throws Exception {
		// With no date given, it uses the current shift's gerencial date, or now when there is no
		// shift.
		if(d == null) {
			Turno t = _getTurnoCorrente(emp);
			if(t != null) {
				d = t.getDtGerencial();
			}
			if(d == null) {
				d = new Date();
			}
		}
		Json result = new Json();
		result.set(P.DT, d);
		// producao
		String sql = "select vi.itm_status, sum(vi.itm_qtd) as itm_qtd"
				+ " from Turno t" + "  join Venda v on t.emp=v.emp and t.trn=v.trn"
				+ " " + " join VendaItem vi on vi.emp=v.emp and vi.vd=v.vd and vi.prd=" + prd + " where t.Emp=?"
				+ "  and t.trn_dtgerencial=?" + " group by vi.itm_status";
		List<VendaItem> list = new VendaItem().retrieveListParameters(sql, emp, d);
		result.set(P.SAIDAS, list);
		// Each purchase is labelled by its own state: received, else NF issued, else ordered.
		// Example: a purchase without a stock date found through cmp_dtgerencial = d but with an
		// NF on another day is labelled 'NF no dia'.
		String sql1 = "select if(c.cmp_dtestoque is not null,'Entregues no dia',if(c.cmp_dtnf is not null,'NF no dia','Pedidos no dia')) as " + P.SOBRE_DATA
				+ "        ," + "sum(ci.cit_qtd) as cit_qtd" + " from Compra c"
				+ "  join CompraItem ci"
				+ " on ci.emp=c.emp and ci.cmp=c.cmp and ci.prd=" + prd + " where c.Emp=?"
				+ "  and ( " + "  c.cmp_dtestoque=?" + "       " + " or (c.cmp_dtestoque"
				+ " is null and c.cmp_dtnf=?)" + "       or (c.cmp_dtestoque"
				+ " is null and c.cmp_dtgerencial=?)" +
				"      ) " + "group by if(c.cmp_dtestoque"
				+ " is not null,'Entregues no dia',if(c.cmp_dtnf is not null,'NF no dia','Pedidos no dia'))";
		List<CompraItem> list1 = new CompraItem().retrieveListParameters(sql1, emp, d, d, d);
		result.set(P.ENTRADAS, list1);
		return result;
	}

	/**
	 * Request and response keys used above, plus the default number of days a count or transfer
	 * may be back-dated without the extra right.
	 */
	public static class P {
		public static final String DT = "_dt";
		public static final String ENTRADAS = "_entradas";
		public static final int PADRAO_DIAS_CONTAGEM = 5;
		public static final String SAIDAS = "_saidas";
		public static final String SOBRE_DATA = "_sobreadata";
	}

	public static void main(String[] args) throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		calculaCustoMedioProdutos(179);
	}

	/**
	 * Sets average cost as total value over quantity of received purchases after a cutoff. It runs
	 * with 180, 90, 60 and 30 days in that order, so a shorter window with purchases overwrites
	 * the longer one. Example: 10 units for 50 plus 5 for 40 give 90 / 15 = 6.0.
	 */
	public static void calculaCustoMedioProdutos(int emp) throws Exception {
		// calcula o custo medio
		String sql = "update Produto p join (   " // Prd_PrecoCusto
				+ "    select ci.emp,ci.prd, sum(ci.Cit_VrTotal) as Valor, sum(ci.cit_qtd"
				+ ") as Qtd" + "       from Compra c "
				+ "       join CompraItem ci on c.emp=ci.emp and c.cmp=ci.cmp"
				+ "        where c.Cmp_DtGerencial>?"
				+ "\n" + "         and (c.cmp_dtestoque is not null)"
				+ "\n" + "         and c.emp=?" + "         and ci.cit_qtd<>0" + "       group by ci.emp,ci.prd"
				+ "      ) x on x.emp=p.emp and x.prd=p.prd"
				+ " set p.Prd_PrecoCusto=x.Valor/x.Qtd "
				+ " where p.emp=? and x.Qtd>0\n";
		Date hoje = new Date();
		new Produto().execUpdate(sql, Datetime.sumDays(hoje, -180), emp, emp);
		new Produto().execUpdate(sql, Datetime.sumDays(hoje, -90), emp, emp);
		new Produto().execUpdate(sql, Datetime.sumDays(hoje, -60), emp, emp);
		new Produto().execUpdate(sql, Datetime.sumDays(hoje, -30), emp, emp);
		// Products still without cost then use unreceived purchases from 180 days, and after that
		// the last unit cost.
		sql = sql.replaceAll("is not null", "is null");
		sql += " and p.Prd_PrecoCusto is null";
		new Produto().execUpdate(sql, Datetime.sumDays(hoje, -180), emp, emp);
		String sql1 = "update Produto p "
				+ "set p.Prd_PrecoCusto=p.Prd_UltimoCustoUnitario "
				+ " where p.emp=? and p.Prd_PrecoCusto is null and p.Prd_UltimoCustoUnitario is not null";
		new Produto().execUpdate(sql1, emp);
		// atualiza o custo das produções
		String sql2 = "select prd\n" + " from Produto p" + "\n" + " where p.emp=?\n"
				+ " and exists(select * " + "\n" +
				"        from ProdutoItem pi join Produto p2 on p2.emp=pi.emp and p2.prd=pi.Prd_Componente" + "\n" +
				"        where pi.emp=p.emp and pi.prd=p.prd and ifnull(p2.prd_produzido,'N')<>'S'"
				+ "       )"
				+ "\n" + " and not exists(select * "
				+ "\n" + "        from ProdutoItem pi join Produto p2 on p2.emp=pi.emp and p2.prd=pi.Prd_Componente"
				+ "\n" + "        where pi.emp=p.emp and pi.prd=p.prd and p2.prd_produzido='S'"
				+ "       )"
				+ "\n";
		// The first pass covers products whose components are all non-produced; the loop below
		// covers those that contain produced components.
		RecordList<Produto> list = new Produto().retrieveListParameters(sql2, emp);
		for(Produto p: list) {
			ProdutoCmd.getProdutoItens(emp, p.getPrd());
		}
		for(int i = 0; i < 2; i++) { // verifica duas vezes
			String sql3 = "select prd\n" + " from Produto p" + "\n" + " where p.emp=?\n"
					+ " and exists(select * " + "\n" +
					"        from ProdutoItem pi join Produto p2 on p2.emp=pi.emp and p2.prd=pi.Prd_Componente" + "\n" +
					"        where pi.emp=p.emp and pi.prd=p.prd and p2.prd_produzido='S'"
					+ "       )"
					+ "\n";
			RecordList<Produto> list1 = new Produto().retrieveListParameters(sql3, emp);
			for(Produto p: list1) {
				ProdutoCmd.getProdutoItens(emp, p.getPrd());
			}
		}
		// prd_markup=prd_precovenda/prd_precocusto
		String sql8 = "update Produto "
				+ "set prd_markup="
				+ "if(prd_precocusto*prd_precovenda>0"
				+ ",if(prd_precovenda/prd_precocusto<100,prd_precovenda/prd_precocusto,null)"
				+ ",null)"
				+ " where emp=?";
		new Produto().execUpdate(sql8, emp);
	}

	/**
	 * Per-product version of calculaCustoMedioProdutos as a cascade. It tries received purchases
	 * in 30 days, then 180, then unreceived in 180, then the last unit cost, and each step runs
	 * only when the previous update returned 0.
	 */
	public static void calculaCustoMedioProduto(int emp, int prd) throws Exception {
		// calcula o custo medio
		String sql = "update Produto p join (   " // Prd_PrecoCusto
				+ "    select ci.emp,ci.prd, sum(ci.Cit_VrTotal)/sum(ci.cit_qtd"
				+ ") as Unitario" + "       from Compra c "
				+ "       join CompraItem ci on c.emp=ci.emp and c.cmp=ci.cmp"
				+ "        where c.Cmp_DtGerencial>?"
				+ "\n" + "         and (c.cmp_dtestoque is not null)"
				+ "\n" + "         and c.emp=?" + "         and ci.prd=?" + "         and ci.cit_qtd<>0" + "       group by ci.emp,ci.prd" + "       having sum(ci.cit_qtd)<>0"
				+ "      ) x on x.emp=p.emp and x.prd=p.prd" + " set p.Prd_PrecoCusto=x.Unitario " + " where p.emp=? and p.prd=?";
		Date hoje = new Date();
		int x = new Produto().execUpdate(sql, Datetime.sumDays(hoje, -30), Integer.valueOf(emp), Integer.valueOf(prd), Integer.valueOf(emp), Integer.valueOf(prd));
		if(x == 0) {
			x = new Produto().execUpdate(sql, Datetime.sumDays(hoje, -180), Integer.valueOf(emp), Integer.valueOf(prd), Integer.valueOf(emp), Integer.valueOf(prd));
			if(x == 0) {
				sql = sql.replaceAll("is not null", "is null");
				x = new Produto().execUpdate(sql, Datetime.sumDays(hoje, -180), Integer.valueOf(emp), Integer.valueOf(prd), Integer.valueOf(emp), Integer.valueOf(prd));
				if(x == 0) {
					String sql1 = "update Produto p "
							+ "set p.Prd_PrecoCusto=p.Prd_UltimoCustoUnitario "
							+ " where p.emp=? and p.prd=? and p.Prd_PrecoCusto is null and p.Prd_UltimoCustoUnitario is not null";
					x = new Produto().execUpdate(sql1, emp, prd);
				}
			}
		}
		// atualiza o custo das produções
		String sql2 = "select prd\n" + " from Produto p" + "\n" + " where p.emp=?\n" + " and p.prd_ativo"
				+ "='S' and p.prd in (select pi.prd " + "\n" + "        from ProdutoItem pi" + "\n"
				+ "        where pi.emp=? and pi.Prd_Componente=?" + "       )" + "\n";
		RecordList<Produto> list = new Produto().retrieveListParameters(sql2, emp, emp, prd);
		for(Produto p: list) {
			ProdutoCmd.getProdutoItens(emp, p.getPrd());
		}
		// prd_markup=prd_precovenda/prd_precocusto
		String sql8 = "update Produto "
				+ "set prd_markup="
				+ "if(prd_precocusto*prd_precovenda>0"
				+ ",if(prd_precovenda/prd_precocusto<100,prd_precovenda/prd_precocusto,null)"
				+ ",null)"
				+ " where emp=? and prd=?";
		new Produto().execUpdate(sql8, emp, prd);
	}

	/**
	 * Writes a printable HTML count sheet to the response for active products that have a purchase
	 * group, with blank cells for writing the counted and purchase quantities.
	 */
	@Cmd.Action
	@Cmd.Security(roles = { "estoque.contagem" })
	public HttpServletResponse getPlanilhaContagem(@Cmd.Param(name = "emp") int emp) throws SQLException, IOException {
		EMailStringBuffer msg = new EMailStringBuffer();
		msg.div("style='font-family: arial'");
		String sql = "SELECT p.*"
				+ "       , l.loc_desc"
				+ "       , g.grp_desc"
				+ " FROM Produto p"
				+ "     left outer join Local l on l.emp=p.emp and l.loc=p.loc"
				+ "    left outer join GrupoProduto g on g.emp=p.emp and g.grp=p.grp"
				+ " where p.emp=" + emp + " and ifnull(p.prd_ativo,'N')<>'N'"
				+ " and p.prd_grupocompra is not null"
				+ " order by ifnull(p.prd_grupocompra,'zzz'), p.prd_desc";
		List<Produto> list = new Produto().retrieveList(sql, 0, 99999);
		String espaco = Str.repl("&nbsp", 8);
		if(list.size() > 0) {
			msg.hr();
			msg.table("border=1 width='100%'");
			int i = 0;
			String grupoCompra = "";
			for(Produto l: list) {
				// A header row is written each time the group changes, ignoring case. Because
				// grupoCompra starts empty, the first row gets a header unless its group is the
				// empty string.
				if(!grupoCompra.equalsIgnoreCase(l.getGrupoCompra())) {
					msg.thead("style='display: table-row-group;'").tr("style='font-weight:bold;background-color:#c0c0c0'").th().append("Grp")._th()
							.th().append("#")._th()
							.th().append("Descrição")._th().th("align=right").append("Contagem")
							._th().th("align=right").append("Comprar")._th()
							.th("align=center").append("Minimo")._th()
							.th("align=center").append("Ótimo")._th().th().append("Observação")
							._th().th("align=center").append("Excluir")._th()
							.th("align=center").append("C30")._th().th("align=center")
							.append("C7")._th().th("align=center")
							.append("V7")._th().th("align=center").append("V30")
							._th()
							.th("align=center").small().append("Ult.Compra")._th()
							.th("align=center").small().append("Ult.Contagem")._th()
							.th("align=center").small().append("Requisição")._th()._tr()
							._thead();
				}
				grupoCompra = l.getGrupoCompra();
				i++;
				msg.tr("height=40")
						.td().small().append(l.getGrupoCompra())._td()
						.td("align=center").small().append(l.getPrd())._td()
						.td().append(l.getDesc())._td()
						.td("align=right").nobr().append(espaco).small().append(l.getUnid())._td()
						.td("align=right").nobr().append(espaco).small().append(l.getUnid())._td()
						.td("align=center").appendEmptyIf0(l.getEstoqueMinimo())._td()
						.td("align=center").appendEmptyIf0(l.getEstoqueOtimo())._td()
						.td().nobr().append(espaco).append(espaco)._td() // observação
						.td("align=center")._td() // excluir
						.td("align=center").appendEmptyIf0(l.getCompra30())._td()
						.td("align=center").appendEmptyIf0(l.getCompra7())._td()
						.td("align=center").appendEmptyIf0(l.getVenda7())._td()
						.td("align=center").appendEmptyIf0(l.getVenda30())._td()
						.td("align=center").small().append(Datetime.toStr_YYYY_MM_DD(l.getUltimaCompra()))._td()
						.td("align=center").small().append(Datetime.toStr_YYYY_MM_DD(l.getUltimaContagem()))._td()
						.td("align=center").small().append(l.getRequisicao())._td()
						._tr();
			}
			msg._table();
		}
		msg._div();
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().print(msg.toString());
		return response;
	}

	/**
	 * Balance at the end of day d: the latest count on or before d, plus the quantities of all
	 * rows from that count's date through d, both ends inclusive. Example: count 15, then -4 and
	 * +2 by d, gives 13. With no count, it sums all quantities up to d.
	 */
	public static double getSaldoFimDoDia(int emp, int prd, Date d) throws SQLException {
		String sql = "SELECT pi.* FROM ProdutoIO pi " + "where pi.emp=?  and pi.prd=? and pi.pio_contagem='S'"
				+ "   and pi.pio_data<=? order by pio_data desc limit 1";
		ProdutoIO pi = new ProdutoIO().retrieveOne(sql, emp, prd, d);
		double saldo0 = 0;
		if(pi != null) {
			saldo0 = pi.getSaldo();
			sql = "SELECT sum(pi.pio_qtd) as pio_qtd FROM ProdutoIO pi "
					+ "where pi.emp=?  and pi.prd=? " + "  and pi.pio_data>=? and pi.pio_data<=?";
			pi = pi.retrieveOne(sql, emp, prd, pi.getData(), d);
		} else {
			sql = "SELECT sum(pi.pio_qtd) as pio_qtd FROM ProdutoIO pi "
					+ "where pi.emp=?  and pi.prd=? " + "  and pi.pio_data<=?";
			pi = new ProdutoIO().retrieveOne(sql, emp, prd, d);
		}
		return pi.getQtd() + saldo0;
	}

}
