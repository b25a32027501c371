/*
 * Writes audit Log rows through static log overloads. It also offers actions to record an entry
 * for the logged-in user and company, to log every request parameter, and to list a company's
 * entries in a date window, with names joined in from related tables. Three of the four overloads
 * store the new log id in the static ultimoLog, which all callers share. The three Entity-based
 * overloads print and swallow failures; the bean-based one lets SQLException propagate.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Empresa;
import renrenix.entities.Log;
import renrenix.entities.Usuario;

import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import telnovo.beans.Bean;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.db2.SqlDB;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class LogCmd extends RenreNixCmd {

	private static final Logger LOGGER = Constantes.LOGGER;
	
	/**
	 * Holds -1 until an overload that records the id inserts successfully. Being static, it is
	 * shared across all requests.
	 */
	public static int ultimoLog = -1;
	
	public static void log(int usr, String texto, String parametro, Entity... e) {
		try {
			Log result = new Log(usr, texto, parametro, e);
			// This is the only overload that calls setLogSQL(false) before inserting.
			result.setLogSQL(false).insert();
			ultimoLog = result.getLog();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	public static Log log(Usuario u, String texto, String parametro, Entity... e) {
		try {
			// Unlike the other overloads, this one leaves ultimoLog untouched.
			Log result = new Log(u, texto, parametro, e);
			result.insert();
			return result;
		} catch (Exception ex) {ex.printStackTrace();}
		return null;
	}

	public static Log log(Usuario u, String texto, String parametro, String classe) {
		try {
			Log result = new Log(u, texto, parametro, classe);
			result.insert();
			ultimoLog = result.getLog();
			return result;
		} catch (Exception ex) {ex.printStackTrace();}
		return null;
	}

	public static void log(guru.beans.Usuario u, String texto, String parametro, Bean... b) throws SQLException {
		// A null user writes nothing.
		if (u==null)
			return;
		
		Log l = new Log( new Usuario( u.getUsr() ), texto, parametro );
		// Beans are applied in order, and each fills only key columns that are still empty, so an
		// earlier bean wins on a shared key.
		for(Bean bb : b) LogCmd.set(l, bb);
		l.insert();
		ultimoLog = l.getLog();
	}

	// Copia para o Log as colunas-chave do bean que ainda estao vazias
	private static void set(Log l, Bean b) {
		if (b==null) return;
		
		// The class is taken from the first non-null bean.
		if (l.isNull("log_classe"))
			l.setClasse(b);

		String[] bKeys = b.getKeyColumns();
		String[] columns = Log.COLUNAS;
		
		// For example, bean keys {"emp","prd"} copy the matching Log.COLUNAS entries, compared
		// case-insensitively, only where the Log value is still null and the bean's value is not.
		for (int i=0; i<bKeys.length; i++) {
			if (l.isNull(bKeys[i])) {
				for (int j=0; j<columns.length; j++)
					if (bKeys[i].equalsIgnoreCase(columns[j]) && !b.isNull(columns[j])) {
						l.set(columns[j], b.get(columns[j]));
						break;
					}
			}
		}
	}
	
	@Cmd.Action(abortIfOverloaded = true)
	public Log registraLog(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="log_texto") String texto,
			@Cmd.Param(name="log_parametro") String parametro
			) throws SQLException {

		// "Speed" entries are refused while slowQuery10sBefore(60) reports true.
		if ("Speed".equalsIgnoreCase(texto) && SqlDB.slowQuery10sBefore(60)) {
			throw new ToInterfaceException("Tente novamente em 1 minuto");
		}
		
		Empresa e = _getEmpresaLogado();
		Usuario u = _getUsuarioLogado();
		
		// Without a logged-in user and company, nothing is written and null is returned.
		if (u==null || e==null)
			return null;
		
		return LogCmd.log(u, texto, parametro, new Entity[] {u, e});
	}

	@Cmd.Action(abortIfOverloaded = true)
	public Log logQualquerCoisa(
			@Cmd.Param(name="emp") int emp
			) throws SQLException {
		
		Empresa e = _getEmpresaLogado();
		Usuario u = _getUsuarioLogado();
		
		if (u==null || e==null)
			return null;
		
		String texto="";
		//parameters
		Enumeration<String> v = request.getParameterNames();
		String delim="";
		while (v.hasMoreElements()) {
			String key = v.nextElement();
			// Builds text such as "a=1 b=2". For a repeated name only the first value is used.
			texto += delim+key+"="+request.getParameter(key);
			delim=" ";
		}
		System.out.println("++++++++++"+texto);
		return LogCmd.log(u, texto, "LogQualquerCoisa", new Entity[] {u, e});
	}

	@Cmd.Action
	public Json getLog(
			@Cmd.Param(name="emp") int emp,
			@Cmd.Param(name="d0") Date d0,
			@Cmd.Param(name="d1") Date d1,
			@Cmd.Param(name="busca") String busca
			) throws SQLException {
		
		// d0 defaults to today's midnight. d1 defaults to d0 and is raised to d0 when it is
		// earlier.
		if (d0==null) d0=Datetime.trunc(new Date()); // hoje
		if (d1==null)
			d1=d0;
		else 
			if (d1.compareTo(d0)<0)
				d1=d0;
		
		// Looks for the latest entry between d1 plus one day and d1 plus 30 hours, and ends the
		// window one hour after it. For example, with d1 at midnight and a last entry at 03:20 the
		// next day, d2 is 04:20 that day. With no such entry, d2 is d1 plus one day.
		Date d2 = Datetime.sumHours(d1, 30);
		
		//--Recalcula a data máxima de filtro
		Log l = new Log( )
				.retrieveOne("select max(log) as log, max(log_hora) as log_hora from Log where emp=? and log_hora between ? and ?", emp, Datetime.sumDays(d1, 1), d2);
		
		if (l!=null && l.getHora()!=null)		
			d2 = Datetime.sumHours(l.getHora(), 1);
		else
			d2=Datetime.sumDays(d1, 1);
		
		String sql = "select l.*,"
			+ " left(log_hora,7) as AnoMes,"
			+ " left(log_hora,10) as Dia,"
			+ "u.usr_nome,"
			+ "u2.usr_nome as usr_nome2,"
			+ "t.trn_dtgerencial\n"
			+ ",v.vd_mesadesc\n"
			+ ",vi.itm_desc, vi.itm_qtd\n"
			+ ",p.prd_desc\n"
			+ ",g.grp_desc\n"
			+ ",c.cmp_dtnf\n"
			+ ",f.frn_alias\n"
			+ ",fp.fpr_desc\n"
			+ ",m.Mes_Desc\n"
			+ ",lc.Loc_Desc\n"
			+ ",pp.Pap_Desc\n"
			+ ",fg.Fpg_Desc\n"
			+ ",cc.CC_Codigo\n"
			+ ",cl.cli_nome\n"
			+ ",po.pos_desc\n";
			sql+= " from Log l\n"
			+ "  left join Usuario u on u.usr=l.usr_log\n"  
			+ "  left join Usuario u2 on u2.usr=l.usr\n"  
			+ "  left join Turno t on t.emp=l.emp and t.trn=l.trn\n"
			+ "  left join Venda v on v.emp=l.emp and v.vd=l.vd\n"
			+ "  left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm\n"
			+ "  left join Produto p on p.emp=l.emp and p.prd=l.prd\n"
			+ "  left join GrupoProduto g on g.emp=l.emp and g.grp=l.grp\n"
			+ "  left join Compra c on c.emp=l.emp and c.cmp=l.cmp\n"
			+ "  left join Fornecedor f on f.emp=l.emp and f.frn=l.frn\n"
			+ "  left join FornecedorProduto fp on fp.emp=l.emp and fp.frn=l.frn and fp.fpr=l.fpr\n"
			+ "  left join Mesa m on m.emp=l.emp and m.mes=l.mes\n"
			+ "  left join Local lc on lc.emp=l.emp and lc.loc=l.loc\n"
			+ "  left join Papel pp on pp.emp=l.emp and pp.pap=l.pap\n"
			+ "  left join FormaPagamento fg on fg.emp=l.emp and fg.fpg=l.fpg\n"
			+ "  left join CC cc on cc.emp=l.emp and cc.cc=l.cc\n"
			+ "  left join Cliente cl on cl.emp=l.emp and cl.cli=l.cli\n"
			+ "  left join POS po on po.emp=l.emp and po.pos=l.pos\n"
			+ " where l.emp=?\n"
			+ " and log_hora>=? and log_hora<?\n";
		// The trimmed search term is wrapped in % and bound twice, once for the text and once for
		// the parameter.
		boolean temBusca = busca!=null && !busca.trim().isEmpty();
		if (temBusca)
			sql+= " and (l.log_texto like ? or l.log_parametro like ?)\n";
		sql+= " order by l.log";

		
		// The bind order must follow the placeholders: emp, d0, d2, then both patterns.
		RecordList<Log> ll = temBusca
			? new Log().retrieveListParameters(sql, emp, d0, d2, "%"+busca.trim()+"%", "%"+busca.trim()+"%")
			: new Log().retrieveListParameters(sql, emp, d0, d2);

		Json result = new Json( );
		
		result.setTransient(Log.class, ll);
		// The effective d0, d1 and d2 are returned so the client sees the window actually used.
		result.set("d0", d0);
		result.set("d1", d1);
		result.set("d2", d2);
		
		return result;
	}
	
}
