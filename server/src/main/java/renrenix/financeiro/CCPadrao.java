/*
 * Assigns a default credit or debit cost centre (CC) to a Lancamento by matching a text against
 * the cc_padrao patterns of an emp's CC rows. setCCPadrao asks getPossiveisCCs for every CC whose
 * pattern matches. It uses the first match and records misses and ambiguities as observations on
 * the Lancamento. getPossiveisCCs keeps the CC rows of one emp in a synchronized cache, so
 * repeated calls for the same emp skip the query.
 */
package renrenix.financeiro;

import renrenix.entities.CC;
import renrenix.entities.Lancamento;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CCPadrao {
	protected String razaoNaoReconhecido;

	/**
	 * Loaded on the first getPossiveisCCs call and then reused while emp stays the same; a call
	 * with a different emp reloads it.
	 */
	private List<CC> ccs=null;
	/**
	 * The emp the ccs cache was loaded for; it is compared on each getPossiveisCCs call.
	 */
	private int ccsEmp;
	
	/**
	 * Returns true only when the chosen CC differs from the one already on the Lancamento and was
	 * written. With no match it adds only a "CCc?"/"CCd?" observation. With several matches it
	 * notes all of their codes and still applies the first.
	 */
	public boolean setCCPadrao(Lancamento l,int emp,String s,boolean ccCredito) throws SQLException {
		boolean result=false;
		List<CC> possiveis = getPossiveisCCs(emp,s);
		if(possiveis.size()==0) {
			l.addObs("CC"+(ccCredito?"c"  :"d") +"? ["+s+ "]");
			
		}else {
			if (possiveis.size() > 1) {
				String msg="";
				
				for (CC ccc :possiveis) {
					msg+=ccc.getCodigo()+" ";
				}
				
				l.addObs("OutrosCC"+(ccCredito?"c":"d")+"=["+msg.trim()+"] '" + s+"'");
			}
			CC cc = possiveis.get(0);
			if(ccCredito) {
				if(l.getCCCredito()!=cc.getCC()) {
					l.setCCCredito(cc.getCC());
					l.setCCCredCodigo(cc.getCodigo());
					l.addObs("CC"+(ccCredito?"c"  :"d")+" padrão ["+s+ "]");
					
					result=true;
				}
			}else {
				if(l.getCCDebito()!=cc.getCC()) {
					l.setCCDebito(cc.getCC());
					l.setCCDebCodigo(cc.getCodigo());
					l.addObs("CC"+(ccCredito?"c"  :"d")+" padrão ["+s+ "]");
					
					result=true;
				}
			}

		}
		return result;
	}

	/**
	 * A pattern may hold alternatives separated by '|'. For example, "posto*|shell" matches "POSTO
	 * ABC" through "posto*", and that CC is added once even if several alternatives match.
	 */
	public synchronized List<CC>  getPossiveisCCs(int emp,String s) throws SQLException{
		if(ccs==null || ccsEmp!=emp) {
		String sql="select * " +
				" from CC " +
				" where emp=?" +
				"   and cc_padrao is not null and cc_padrao!=''";
		ccs=new CC().retrieveListParameters(sql,emp);
		ccsEmp=emp;
	
		}
		List<CC> possiveis=new ArrayList<CC>();
		for (CC cc : ccs) {
			String padrao=cc.getPadrao();
			if(padrao.contains("|")){
				String[] padroes=padrao.split("\\|");
				for (String p : padroes) {
					if(match(s, p)) {
						possiveis.add(cc);
						break;
					}
				}
				
			}else {
				if(match(s, padrao)) {
					possiveis.add(cc);
				}
			}
			
		}
		
		return possiveis;

	}
	// '*' in the pattern matches any sequence of characters, case-insensitive
	public static boolean match(String s, String padrao) {
		if(s.equals(padrao)) return true;
		// "**" is collapsed before each '*' becomes ".*". Other regex metacharacters in the
		// pattern keep their regex meaning, and the whole lowercased text must match.
		return s.toLowerCase().matches(padrao.toLowerCase().replaceAll("\\*\\*","\\*").replaceAll("\\*",".*"));
	}
}
