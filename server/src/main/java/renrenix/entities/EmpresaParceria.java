/*
 * Records a partnership between two companies as one row keyed by the pair emp0 and emp1. Each
 * side has its own confirmation flag and date, and the row also holds a validity flag and a
 * history. Because a pair can be stored in either order, the queries search both orientations with
 * UNION. troca swaps the per-side fields so the same partnership is seen from the other company's
 * side. The SQL class also holds counting queries used alongside partnerships.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = { 
	EmpresaParceria.F.EMP0,
	EmpresaParceria.F.EMP1
})
public class EmpresaParceria extends Entity<EmpresaParceria> {
	public static class SQL {
		/**
		 * parceiro + empresa
		 */
		public static final String
		PARCEIROS
			= "select e1.emp, e1.emp_nome, ep.*"+
		        " from Empresa e0"+
                "   join EmpresaParceria ep on ep.emp0=e0.emp"+
                "   join Empresa e1 on e1.emp=ep.emp1"+
                " where e0.emp=?"+
                " UNION"+
                " select e0.emp, e0.emp_nome, ep.*"+
                " from Empresa e1" + 
                "   join EmpresaParceria ep on ep.emp1=e1.emp"+
                "   join Empresa e0 on e0.emp=ep.emp0"+
                " where e1.emp=?";

		// empresa + parceiro
		public static final String
		GET_PARCERIA
			= "select ep.*, e0.emp_nome as emp_nome0, e1.emp_nome as emp_nome1"+
			        " from EmpresaParceria ep"+
			        " join Empresa e0 on e0.emp=ep.emp0"+
			        " join Empresa e1 on e1.emp=ep.emp1"+
				" where ep.emp1=?"
			;
		// parceiro + empresa
		public static final String
		GET_PARCERIA2
			= "select ep.*, e0.emp_nome as emp_nome0, e1.emp_nome as emp_nome1"+
			        " from EmpresaParceria ep"+
			        " join Empresa e0 on e0.emp=ep.emp0"+
			        " join Empresa e1 on e1.emp=ep.emp1"+
				" where ep.emp0=? and ep.emp1=?"
				+" UNION "+
				      "select ep.*, e0.emp_nome as emp_nome0, e1.emp_nome as emp_nome1"+
			        " from EmpresaParceria ep"+
			        " join Empresa e0 on e0.emp=ep.emp0"+
			        " join Empresa e1 on e1.emp=ep.emp1"+
				" where ep.emp1=? and ep.emp0=?"
			;
		
		/**qdade of distinct supplier products (frn, fpr) and of purchase items
		 * of a company since a date
		 */
		public static final String
		CONTAGEM_FPR_CIT =" select count(*) as fpr, sum(qCit) as cit"+
						" from (select ci.frn,ci.fpr"+
						"        , count(*) as qCit"+
						"       from Compra c left join CompraItem ci on ci.emp=c.emp and ci.cmp=c.cmp"+					
						"       where c.emp=? and cmp_dtnf>?"+
						"       group by ci.frn,ci.fpr) x"+
						""					
			;
		
		/**qdade of distinct suppliers and of purchases of a company since a date
		 */
		public static final String
		CONTAGEM_FRN_CMP =" select count(*) as frn, sum(qCmp) as cmp"+
						" from (select frn, count(*) qCmp from Compra c"+					
						" where c.emp=? and cmp_dtnf>?"+
						" group by frn) x"+
						""					
			;
		
		
	}
	
	public static class F {
		public static final String EMP0 = "emp0";	
		public static final String EMP1 = "emp1";
		public static final String HIST = "par_historico";
		public static final String VALIDO = "par_valido";
		public static final String CONF0 = "par_confirmacao0";
		public static final String CONF1 = "par_confirmacao1";
		public static final String DATA0 = "par_data0";
		public static final String DATA1 = "par_data1";  
	}

	public EmpresaParceria(int emp0, int emp1) {
		setEmp0(emp0).setEmp1(emp1);
		clearChanged();
	}
	
	public EmpresaParceria() {
	}

	public EmpresaParceria setEmp0(int emp0) {
		set(F.EMP0, emp0);
		return this;
	}
	
	public EmpresaParceria setEmp1(int emp1) {
		set(F.EMP1, emp1);
		return this;
	}

	public EmpresaParceria setValido(boolean b) {
		set(F.VALIDO, b);
		return this;
	}

	public int getEmp1() { return getInt(F.EMP1); }
	public int getEmp0() { return getInt(F.EMP0); }
	
	public boolean getConf0() { return getBoolean(F.CONF0); }
	public boolean getConf1() { return getBoolean(F.CONF1); }
	
	public Date getData0() { return getDate(F.DATA0); }
	public Date getData1() { return getDate(F.DATA1); }

	// Swaps the two companies and their confirmation flags and dates. Validity and history
	// describe the pair as a whole and stay unchanged. Since emp0 and emp1 form the key, the
	// object then identifies the reverse ordering of the pair.
	public void troca() {
		// emp0
		int aux = getEmp0();
		setEmp0(getEmp1()).setEmp1(aux);
		// conf0
		boolean aux1 = getConf0();
		setConf0(getConf1()).setConf1(aux1);
		// data0
		Date aux2 = getData0();
		setData0(getData1()).setData1(aux2);
	}

	public EmpresaParceria setData0(Date data0) {
		set(F.DATA0, data0);
		return this;
	}
	
	public EmpresaParceria setData1(Date data1) {
		set(F.DATA1, data1);
		return this;
	}
	
	public EmpresaParceria setConf0(boolean conf0) {
		set(F.CONF0, conf0);
		return this;
	}
	
	public EmpresaParceria setConf1(boolean conf1) {
		set(F.CONF1, conf1);
		return this;
	}
	
	public boolean isValido() {
		return getBoolean(F.VALIDO);
	}

}
