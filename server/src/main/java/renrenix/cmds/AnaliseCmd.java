/*
 * Serves financial reports to users in the financeiro role. getDRE reads revenue, cost and expense
 * accounts with their balances for a month and the months on either side. It flips the balance
 * signs, fills two subtotal rows, links each sub-account to its parent and then drops empty rows.
 * getAnalise loads a stored analysis text and evaluates it as a tab-separated grid: evalAnalise
 * handles each line, eval handles each cell, and evalCC replaces each $(...) reference with a
 * balance.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Analise;
import renrenix.entities.CC;
import renrenix.entities.CCSaldo;
import renrenix.entities.Config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Util;
import telnovo.web.Cmd;

public class AnaliseCmd extends RenreNixCmd {
	
	static private final Logger LOGGER = Constantes.LOGGER;
	
	@Cmd.Action @Cmd.Security(roles={"financeiro"})
	public List<Analise> 	getAnalises() throws Exception {
		// Unlike the other actions, the company comes from getEmp rather than from a request
		// parameter.
		int emp = getEmp();
		String sql = "select a.* from Analise a where a.Emp="+emp;
		sql += " order by a.als_order, a.als";
		List<Analise> result = new Analise().retrieveList(sql);
		return result;
	}
	
	@Cmd.Action @Cmd.Security(roles={"financeiro"})
	public static List<CC> 	getDRE(@Cmd.Param(name="emp") int emp, @Cmd.Param(name="d0") String mes) throws Exception {
		// Mês anterior e mês seguinte
		String mes0 = Datetime.toStr_YYYY_MM(Datetime.sumDays(Datetime.toDate_YYYY_MM_DD(mes+"-01"), -1));
		// Adding 40 days to the first of a month always lands in the next month, since months run
		// 28 to 31 days. For example, 2024-01-01 plus 40 days is 2024-02-10, so mes1 is 2024-02;
		// one day before the first gives mes0 2023-12.
		String mes1 = Datetime.toStr_YYYY_MM(Datetime.sumDays(Datetime.toDate_YYYY_MM_DD(mes+"-01"), 40));
		Json preResult = new Json();
		String ccR = ConfigCmd.getStringConfig(emp, Config.V.CC_RECEITA);
		String ccC = ConfigCmd.getStringConfig(emp, Config.V.CC_CUSTO);
		String ccD = ConfigCmd.getStringConfig(emp, Config.V.CC_DESPESA);
		// The first select takes every account under the three root codes, with _ordem 1 for
		// revenue, 2 for cost and 4 for the rest. The second and third selects read the revenue
		// root again with _ordem 3 and 5 as placeholders for the subtotal rows; their distinct
		// _ordem keeps UNION from merging them. Sorting by _ordem gives revenue, cost, operating
		// result, expense, result.
		String sql = "" +
				"select c.*   " +
				", if(c.cc_codigo like ?,1,if(c.cc_codigo like ?,2,4)) as _ordem   " +
				", if(c.cc_codigo like '%.%.%',3,if(c.cc_codigo like '%.%',2,1)) as _nivel   " +
				", if(c.cc_codigo like ?,0,if(c.cc_codigo like '%.%',0,1)) as _expandido   " +
				", if(c.cc_codigo like ?,0,if(c.cc_codigo like '%.%.%',0,1)) as _mostra   " +
				", s.sld_mes,s.sld_inicial, s.sld_creditos, s.sld_debitos, s.sld_creditos-s.sld_debitos as _balanco, s.sld_final   " +
				", s0.sld_mes as sld_mes0,s0.sld_inicial as sld_inicial0, s0.sld_creditos as sld_creditos0, s0.sld_debitos as sld_debitos0, s0.sld_creditos-s0.sld_debitos as _balanco0, s0.sld_final as sld_final0   " +
				", s1.sld_mes as sld_mes1,s1.sld_inicial as sld_inicial1, s1.sld_creditos as sld_creditos1, s1.sld_debitos as sld_debitos1, s1.sld_creditos-s1.sld_debitos as _balanco1, s1.sld_final as sld_final1" +
				" from CC c   " +
				"left join CCSaldo s on s.emp=c.emp and s.cc=c.cc and s.sld_mes=?   " +
				"left join CCSaldo s0 on s0.emp=c.emp and s0.cc=c.cc and s0.sld_mes=?   " +
				"left join CCSaldo s1 on s1.emp=c.emp and s1.cc=c.cc and s1.sld_mes=? " +
				"where c.Emp=? and ( c.cc_codigo like ? or c.cc_codigo like ? or c.cc_codigo like ?)\n "+
				"union\n" +
				" select c.*   " +
				", 3 as _ordem   " +
				", 1 as _nivel   " +
				", 1 as _expandido   " +
				", 1 as _mostra   " +
				", s.sld_mes,s.sld_inicial, s.sld_creditos, s.sld_debitos, s.sld_creditos-s.sld_debitos as _balanco, s.sld_final   " +
				", s0.sld_mes as sld_mes0,s0.sld_inicial as sld_inicial0, s0.sld_creditos as sld_creditos0, s0.sld_debitos as sld_debitos0, s0.sld_creditos-s0.sld_debitos as _balanco0, s0.sld_final as sld_final0   " +
				", s1.sld_mes as sld_mes1,s1.sld_inicial as sld_inicial1, s1.sld_creditos as sld_creditos1, s1.sld_debitos as sld_debitos1, s1.sld_creditos-s1.sld_debitos as _balanco1, s1.sld_final as sld_final1" +
	 			" from CC c   " +
	 			"left join CCSaldo s on s.emp=c.emp and s.cc=c.cc and s.sld_mes=?   " +
				"left join CCSaldo s0 on s0.emp=c.emp and s0.cc=c.cc and s0.sld_mes=?   " +
				"left join CCSaldo s1 on s1.emp=c.emp and s1.cc=c.cc and s1.sld_mes=? " +
	 			"where c.Emp=? and c.cc_codigo=?\n "+
				"union\n" +
				" select c.*   " +
				", 5 as _ordem   " +
				", 1 as _nivel   " +
				", 1 as _expandido   " +
				", 1 as _mostra   " +
				", s.sld_mes,s.sld_inicial, s.sld_creditos, s.sld_debitos, s.sld_creditos-s.sld_debitos as _balanco, s.sld_final   " +
				", s0.sld_mes as sld_mes0,s0.sld_inicial as sld_inicial0, s0.sld_creditos as sld_creditos0, s0.sld_debitos as sld_debitos0, s0.sld_creditos-s0.sld_debitos as _balanco0, s0.sld_final as sld_final0   " +
				", s1.sld_mes as sld_mes1,s1.sld_inicial as sld_inicial1, s1.sld_creditos as sld_creditos1, s1.sld_debitos as sld_debitos1, s1.sld_creditos-s1.sld_debitos as _balanco1, s1.sld_final as sld_final1" +
	 			" from CC c   " +
	 			"left join CCSaldo s on s.emp=c.emp and s.cc=c.cc and s.sld_mes=?   " +
				"left join CCSaldo s0 on s0.emp=c.emp and s0.cc=c.cc and s0.sld_mes=?   " +
				"left join CCSaldo s1 on s1.emp=c.emp and s1.cc=c.cc and s1.sld_mes=? " +
	 			"where c.Emp=? and c.cc_codigo=?\n"+
				" order by _ordem, cc_codigo";
		// Values follow placeholder order: 11 for the first select and 5 for each of the other
		// two, 21 in all.
		List<CC> list = new CC().retrieveListParameters(sql,
				ccR+"%", ccC+"%", ccD, ccD+".%",
				mes, mes0, mes1, emp, ccR+"%", ccC+"%", ccD+"%",
				mes, mes0, mes1, emp, ccR,
				mes, mes0, mes1, emp, ccR);
		// ro sums revenue and cost roots for the operating result, and r adds expense for the full
		// result; suffix 0 is the previous month and 1 the next.
		double ro=0,ro0=0,ro1=0,r=0,r0=0,r1=0;
		for (int i=0; i<list.size(); i++) {
			CC c = list.get(i);
			// The query's credits minus debits is negated, so each balance shown is debits minus
			// credits.
			c.set("_balanco", -c.asDouble("_balanco"));
			c.set("_balanco0", -c.asDouble("_balanco0"));
			c.set("_balanco1", -c.asDouble("_balanco1"));
			// Totais
			if (c.getInt("_ordem")==3) {
				// Only the revenue and cost rows sort before _ordem 3, so ro here is their sum.
				// Blanking the code means the row no longer equals the revenue code it was read
				// from.
				c.setCodigo(" ");
				c.setDesc("Resultado Operacional");
				c.setCC(0);
				c.set("_balanco", ro);
				c.set("_balanco0", ro0);
				c.set("_balanco1", ro1);
			} else if (c.getInt("_ordem")==5) {
				// All expense rows sort before _ordem 5, so r now holds revenue plus cost plus
				// expense roots.
				c.setCodigo(" ");
				c.setDesc("Resultado");
				c.setCC(0);
				c.set("_balanco", r);
				c.set("_balanco0", r0);
				c.set("_balanco1", r1);
			}
			// Only rows whose code equals a configured root feed the totals; sub-accounts never
			// add to them.
			if (c.getCodigo().equalsIgnoreCase(ccR)) {
				preResult.set(Config.V.CC_RECEITA.toString(), c);
				ro+= c.asDouble("_balanco");
				ro0+= c.asDouble("_balanco0");
				ro1+= c.asDouble("_balanco1");
				r+= c.asDouble("_balanco");
				r0+= c.asDouble("_balanco0");
				r1+= c.asDouble("_balanco1");
			} else if (c.getCodigo().equalsIgnoreCase(ccC)) {
				preResult.set(Config.V.CC_CUSTO.toString(), c);
				ro+= c.asDouble("_balanco");
				ro0+= c.asDouble("_balanco0");
				ro1+= c.asDouble("_balanco1");
				r+= c.asDouble("_balanco");
				r0+= c.asDouble("_balanco0");
				r1+= c.asDouble("_balanco1");
			} else if (c.getCodigo().equalsIgnoreCase(ccD)) {
				preResult.set(Config.V.CC_DESPESA.toString(), c);
				// Expense counts toward the full result only, not the operating result.
				r += c.getDouble("_balanco");
				r0 += c.getDouble("_balanco0");
				r1 += c.getDouble("_balanco1");
			} else {
				boolean achou = false;
				// Scanning backwards finds the nearest earlier row whose code plus "." prefixes
				// this one. Because rows are sorted by code, 3.1.2 attaches to 3.1 before it could
				// reach 3.
				for (int j=i-1; j>=0; j--) {
					CC c2 = list.get(j);
					if (c.getCodigo().startsWith(c2.getCodigo()+".")) {
						List filhos = (List) c2.getTransient(CC.class);
						if (filhos==null) {
							filhos = new ArrayList();
							c2.setTransient(CC.class, filhos);
						}
						filhos.add(c);
						achou = true;
						break;
					}
				}
				if (!achou && c.getInt("_ordem")!=3) {
					c.getInt("_ordem");
				}
			}
		}

		// Elimina CC vazios
		for (int i=list.size()-1; i>=0; i--) {
			// Walking from the end lets list.remove(i) run without skipping the row that shifts
			// into place.
			CC c = list.get(i);
			if (c.asDouble("_balanco")==0 && c.asDouble("_balanco0")==0 && c.asDouble("_balanco1")==0) {
				// Tem filho?
				List filhos = (List) c.getTransient(CC.class);
				// A parent keeps its place even if all its children were removed earlier in this
				// loop, because its child list is not pruned. Subtotal rows have no children, so
				// they are removed when all three of their totals are zero.
				if (filhos==null) {
					list.remove(i);
				}
			}
		}
		preResult.setTransient(CC.class, list);
		return list;
	}

	@Cmd.Action @Cmd.Security(roles={"financeiro"})
	public Analise getAnalise(
			@Cmd.Param(name="emp") int emp, 
			@Cmd.Param(name="als") int als,
			@Cmd.Param(name="d0") String mes) throws Exception {
		String sql = "select * from Analise a where a.emp=? and a.als=?";
		Analise result = new Analise().retrieveOne(sql, emp, als);
		// A missing analysis yields an empty Analise instead of null.
		if (result==null) {
			return new Analise();
		}
		String s = result.getConteudo();
		A x[] = evalAnalise(emp, s, mes);
		result.set("x", x);
		return result;
	}
	private A[] evalAnalise(int emp, String s, String mes) throws SQLException {
		// An empty text still splits into one empty line, giving one row with a single empty cell.
		String l[] = s.split("\n");
		A result[] = new A[l.length];
		int nc=0;
		for (int i=0; i<l.length; i++) {
			// Separa por tabs
			String c[] = l[i].split("\t");
			// nc tracks the widest line and is stored as ncol on the first row only.
			if (c.length>nc) {
				nc = c.length;
			}
			result[i] = new A();
			// Row numbers in "l" are 1-based.
			result[i].set("l", (i+1));
			for (int j=0; j<c.length; j++) {
				String v = eval(emp, c[j], mes);
				result[i].set(j, c[j],v);
			}
		}
		if (result.length>0) {
			result[0].set("ncol", nc);
		}
		return result;
	}
	private String eval(int emp, String s, String mes) throws SQLException {
		String result = "";
		// Each $(code) is replaced by evalCC's value while the surrounding text is copied, so "A
		// $(+3.1) B" becomes "A ", then the credits of 3.1, then " B". The first ')' closes a
		// reference, so references can't nest.
		int i = s.indexOf("$(");
		while (i!=-1) {
			result += s.substring(0,i);
			s = s.substring(i+2);
			int j = s.indexOf(')');
			if (j==-1) {
				// ERRO DE SINTAXE
				return "ERRO";
			}
			String cc = s.substring(0,s.indexOf(')'));
			s = s.substring(s.indexOf(')')+1);
			result += evalCC(emp, cc, mes);
			i = s.indexOf("$(");
		}
		result += s;
		return result;
	}
	private String evalCC(int emp, String cc, String mes) throws SQLException {
		boolean cred = false;
		boolean deb = false;
		boolean saldo0 = false;
		boolean saldo1 = false;
		// Only one prefix is read. "0 " and "1 " need the space after the digit, so a code such as
		// 1.2 is looked up unchanged.
		if (cc.startsWith("+")) {
			cred = true;
			cc = cc.substring(1).trim();
		} else if (cc.startsWith("-")) {
			deb = true;
			cc = cc.substring(1).trim();
		} else if (cc.startsWith("0 ")) {
			saldo0 = true;
			cc = cc.substring(2).trim();
		} else if (cc.startsWith("1 ")) {
			saldo1 = true;
			cc = cc.substring(2).trim();
		}
		CC c = new CC(emp).setCodigo(cc).retrieve();
		if (c==null) {
			// An unknown account code shows as this text in the cell.
			return "CCInexistente";
		}
		CCSaldo ccSaldo = new CCSaldo(emp, c.getCC(), mes).retrieve();
		if (ccSaldo==null) {
			// A month with no balance row counts as zero.
			return "0";
		}
		if (cred) {
			return ""+Util.round2(ccSaldo.getCreditos());
		} else if (deb) {
			return ""+Util.round2(ccSaldo.getDebitos());
		} else if (saldo0) {
			return ""+Util.round2(ccSaldo.getInicial());
		}  else if (saldo1) {
			return ""+Util.round2(ccSaldo.getFinal());
		} else {
			// With no prefix, the value is credits minus debits, without the sign flip that getDRE
			// applies.
			return ""+Util.round2(ccSaldo.getCreditos()-ccSaldo.getDebitos());
		}
		
	}

	/**
	 * Holds one grid row. For example, set(2, "x", "5") writes exp2="x" and val2="5", so each
	 * column keeps its source text beside its value.
	 */
	public static class A extends Json<A> {
		public void set(int c, String exp, String valor) {
			set("exp"+c, exp);
			set("val"+c, valor);
		}
	}

}
