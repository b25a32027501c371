package renrenix.cmds;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import renrenix.entities.Config;
import renrenix.entities.Impressora;
import renrenix.entities.ImpressoraJob;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import telnovo.db2.RecordList;
import telnovo.print.Bematech;
import telnovo.print.Daruma;
import telnovo.print.Epson;
import telnovo.print.EscPos;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;

/**
 * Tickets of a sale, built with the ESC/POS builders of telnovo.print and queued, in base64, as
 * ImpressoraJob rows of a printer. The shop's local agent takes them through
 * LocalAgentCmd.impressoraLocal.
 */
public class PrintCmd extends RenreNixCmd {

	/**
	 * Queues the ticket of the sale on printer imp. With imp 0, on the printer (Local.imp) of each
	 * location that prints the bill (loc_imprimeconta) and holds a product of the sale.
	 */
	public void print(int emp, int vd, int imp, int usr) throws Exception {
		String sql = "select * from Impressora i where i.emp=? and i.imp=?";
		if (imp == 0)
			sql = "select distinct i.* from VendaItem vi"
				+ " join Produto p on p.emp=vi.emp and p.prd=vi.prd"
				+ " join Local l on l.emp=p.emp and l.loc=p.loc"
				+ " join Impressora i on i.emp=l.emp and i.imp=l.imp"
				+ " where vi.emp=? and vi.vd=? and l.loc_imprimeconta='S' and ifnull(i.imp_inativa,'N')<>'S'";
		for (Impressora i : new Impressora().retrieveListParameters(sql, emp, imp == 0 ? vd : imp))
			queue(i, i.getTipo(), emp, vd, usr);
	}

	/**
	 * A closed sale is copied to the dispatch printer, when the company names one
	 * (LOCAL_IMPRESSORA_EXPEDICAO, its type in LOCAL_IMPRESSORA_EXPEDICAO_TIPO).
	 */
	public static void printExpedicao(int emp, int vd, int usr) throws Exception {
		int imp = ConfigCmd.getIntConfig(emp, Config.V.LOCAL_IMPRESSORA_EXPEDICAO, 0);
		Impressora i = new Impressora(emp, imp).retrieve();
		if (i == null || !i.isAtiva())
			return;
		String tipo = ConfigCmd.getStringConfig(emp, Config.V.LOCAL_IMPRESSORA_EXPEDICAO_TIPO);
		queue(i, tipo.isEmpty() ? i.getTipo() : tipo, emp, vd, usr);
	}

	/**
	 * The active printers that the company names for NFC-e in LOCAL_IMPRESSORA_NFC (one number, or
	 * several separated by commas).
	 */
	public static RecordList<Impressora> getImpressorasNFC(int emp) throws SQLException {
		String imps = ConfigCmd.getStringConfig(emp, Config.V.LOCAL_IMPRESSORA_NFC).replace(" ", "");
		return new Impressora().retrieveListParameters("select * from Impressora where emp=?"
			+ " and ifnull(imp_inativa,'N')<>'S' and concat(',',?,',') like concat('%,',imp,',%') order by imp", emp, imps);
	}

	/**
	 * The ticket lists the items that count in the sale's total (not cancelled or transferred), one
	 * line each with quantity, description and value. The type picks the builder by its initial
	 * (Daruma, Epson, Bematech; any other is plain ESC/POS) and imp_colunas the line width.
	 */
	private static void queue(Impressora i, String tipo, int emp, int vd, int usr) throws Exception {
		Venda v = _getVendaExistente(emp, vd);
		List<VendaItem> itens = new VendaItem().retrieveListParameters(
			"select * from VendaItem where emp=? and vd=? and itm_status not in ('X','Y','Z') order by itm", emp, vd);
		EscPos p = tipo.startsWith("D") ? new Daruma() : tipo.startsWith("E") ? new Epson() : tipo.startsWith("B") ? new Bematech() : new EscPos();
		if (i.getInt(Impressora.F.COLUNAS) > 0)
			p.setCharPerLine(i.getInt(Impressora.F.COLUNAS));
		int len = p.getCharPerLine();
		p.init().resetToDefault();
		p.center().bold(Str.noAccent(_getEmpresaDoDB(emp).getNome())).nl();
		p.println("Mesa: " + Str.noAccent(v.getDesc()) + "   Vd:" + vd + "   " + Datetime.toStr_DD_MM_YYYY_HH_MM_SS(new Date()));
		p.left().println(Str.repl("-", len));
		double total = 0;
		for (VendaItem vi : itens) {
			total += vi.getValor();
			p.println(linha(Str.doubleNoDecimalsIf0(vi.getQtd()) + " " + Str.noAccent(vi.getDesc()), Str.money("", vi.getValor()), len));
		}
		p.println(Str.repl("-", len));
		p.bold(linha("Total", Str.money("", total), len)).nl();
		p.feedAndCut();
		new ImpressoraJob(emp, i.getImp()).setDesc("Venda " + v.getDesc()).setUsr(usr).setHora(new Date())
			.setConteudo(FileUtil.toBase64(p.getBytes())).insert();
	}

	/**
	 * The text on the left, cut where it would reach the value, and the value on the right.
	 */
	private static String linha(String texto, String valor, int len) {
		int largura = Math.max(len - valor.length() - 1, 1);
		return String.format("%-" + largura + "s ", Str.left(texto, largura)) + valor;
	}
}
