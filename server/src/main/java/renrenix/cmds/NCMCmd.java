/*
 * Serves web actions that look up NCM and CEST records and their cross-links, build classification
 * lists for a company's products, edit one NCM column, and derive a CC code from a chain of NCM
 * rows. Most methods run a first query and join the codes it returned into a comma-separated
 * string. That string is spliced into later queries as an IN or NOT IN filter, so each later query
 * adds only rows not yet collected. The two static comparators re-sort the merged lists by code.
 * getCC works on an NCM list such as the one getNCMsDeUmaLista returns, which holds the given
 * codes and their shorter prefixes.
 */
package renrenix.cmds;

import renrenix.entities.CC;
import renrenix.entities.CEST;
import renrenix.entities.NCM;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class NCMCmd extends RenreNixCmd
{
	/**
	 * Orders NCM records by getCodigo with String.compareTo, so a prefix sorts before its
	 * extensions: "0101" comes before "01012100".
	 */
	private static Comparator<NCM> comparadorNCM = new Comparator<NCM>()
		{
			@Override
			public int compare(NCM o1, NCM o2)
				{
					return o1.getCodigo().compareTo(o2.getCodigo());
				}
		};
	
	/**
	 * Orders CEST records by getCodigo; used to re-sort the merged list in
	 * getCESTParaClassificacao.
	 */
	private static Comparator<CEST> comparadorCEST = new Comparator<CEST>()
		{
			@Override
			public int compare(CEST o1, CEST o2)
				{
					return o1.getCodigo().compareTo(o2.getCodigo());
				}
		};

	/**
	 * The first query inverts the usual LIKE: it finds every NCM whose trimmed code is a prefix of
	 * the given value, so "01012100" matches "01", "0101" and "01012100". Empty codes are excluded
	 * because an empty prefix would match everything. If anything matched, CESTs are gathered in
	 * two blocks, and both lists are stored as transients on the returned Json.
	 */
	@Cmd.Action
	public Json getNCM(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "ncm_codigo") String ncm) throws Exception
		{
			Json result=new Json();
			// Values from getNCM are joined without quotes, so they enter the later IN list as raw
			// literals.
			String inNCM="";
			String sql = "select n.*\n"
					+ " from NCM n\n"
					+ " where ? like concat(trim(ncm_codigo),'%') and (ncm_codigo<>'') order by ncm_codigo\n";
			RecordList<NCM> list = new NCM().retrieveListParameters(sql, ncm);
			String delim="";
			for (NCM n: list)
				{
					inNCM+=delim+n.getNCM();
					delim=",";
				}
			result.setTransient(NCM.class, list);
			if (!inNCM.isEmpty())
				{
					// Counts the company's active products whose NCM equals the raw input value,
					// grouped by CEST with dots stripped, so a product value "12.345.67" joins
					// CEST code "1234567". Rows come out most-used first, with the count in q.
					sql="select x.q, c.*\n"
						+" from (select replace(p.prd_nfecest,'.','') as cest_codigo, count(*) as q\n"
						+" from Produto p\n"
						+" where p.emp=? and p.prd_nfencm=? and p.prd_nfecest is not null and p.prd_nfecest<>'' and p.prd_ativo='S' group by replace(p.prd_nfecest,'.','')) x join CEST c on c.cest_codigo=x.cest_codigo order by q desc\n";
					RecordList<CEST> list1 = new CEST().retrieveListParameters(sql, emp, ncm);
					String inCEST="";
					delim="";
					for (CEST c: list1)
						{
							inCEST+=delim+c.getCEST();
							delim=",";
						}
					
					// Adds CESTs linked through CEST_NCM to any matched NCM. The NOT IN drops
					// those already found by usage, and it is added only when inCEST is non-empty
					// because an empty "not in ()" is invalid SQL. The list is not re-sorted, so
					// the usage-ranked block stays ahead of the code-ordered one.
					sql="select c.*\n"
							+" from NCM n\n"
							+"   join CEST_NCM cn on n.ncm=cn.ncm \n"
							+"   join CEST c on cn.cest=c.cest \n"
							+" where n.ncm in ("+inNCM+")";
					if (!inCEST.isEmpty())
						sql+=" and c.cest not in ("+inCEST+")\n";
					sql+=" order by cest_codigo\n";
					list1.addAll(new CEST().retrieveListParameters(sql));
					result.setTransient(CEST.class, list1);
				}
			return result;
		}
	
	/**
	 * Mirror of getNCM with the roles swapped. Here the product match compares the dot-stripped
	 * product CEST to the raw input, while NCM codes are joined as stored.
	 */
	@Cmd.Action
	public Json getCEST(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "cest_codigo") String cest) throws Exception
		{
			Json result=new Json();
			String inCEST="";
			String sql = "select c.*\n"
					+ " from CEST c\n"
					+ " where ? like concat(trim(cest_codigo),'%') and (cest_codigo<>'') order by cest_codigo\n";
			RecordList<CEST> list = new CEST().retrieveListParameters(sql, cest);
			String delim="";
			for (CEST n: list)
				{
					inCEST+=delim+n.getCEST();
					delim=",";
				}
			result.setTransient(CEST.class, list);
			if (!inCEST.isEmpty())
				{
					sql="select x.q, n.*\n"
					+" from (select p.prd_nfencm as ncm_codigo, count(*) as q\n"
					+" from Produto p\n"
					+" where p.emp=? and replace(p.prd_nfecest,'.','')=? and p.prd_nfencm is not null and p.prd_nfencm<>'' and p.prd_ativo='S' group by p.prd_nfencm) x join NCM n on n.ncm_codigo=x.ncm_codigo order by q desc\n";
					RecordList<NCM> list1 = new NCM().retrieveListParameters(sql, emp, cest);
					String inNCM="";
					delim="";
					for (NCM n: list1)
						{
							inNCM+=delim+n.getNCM();
							delim=",";
						}
					
					// Adds NCMs linked to any matched CEST that were not already found through
					// product usage. The same empty-list guard protects the NOT IN clause.
					sql="select n.*\n"
							+" from CEST c\n"
							+"   join CEST_NCM cn on c.cest=cn.cest \n"
							+"   join NCM n on cn.ncm=n.ncm \n"
							+" where c.cest in ("+inCEST+")";
					if (!inNCM.isEmpty())
						sql+=" and n.ncm not in ("+inNCM+")\n";
					sql+=" order by ncm_codigo\n";
					list1.addAll(new NCM().retrieveListParameters(sql));
					result.setTransient(NCM.class, list1);
				}
			return result;
		}
	
	/**
	 * Flattens the result so that an NCM whose getBusca yields three strings contributes three
	 * records. Each record is a new NCM filled by setAll(n), holding a single busca entry. Output
	 * order follows ncm_codigo, then array order; a null array adds nothing.
	 */
	@Cmd.Action
	public List<NCM> getNCMsDeBusca() throws Exception
		{
			List<NCM> result = new ArrayList<>();
			String sql = "select n.*\n" + " from NCM n\n"
					+ " where ncm_busca is not null and ncm_busca<>'' order by ncm_codigo\n";
			RecordList<NCM> list = new NCM().retrieveListParameters(sql);
			for (NCM n : list)
				{
					String[] ss = n.getBusca();
					if (ss != null)
						{
							for (String s:ss)
								{
									NCM n2=new NCM().setAll(n);
									n2.setBusca(s);
									result.add(n2);
								}
						}
				}
			return result;
		}
	
	/**
	 * Builds the list in stages, each excluding codes already present. The stages add the
	 * company's product NCMs, then its supplier NCMs, then NCMs with any cc or busca column set.
	 * Next come rows whose codes equal the get2 to get7 values collected so far. Finally, when ncm
	 * has digits, codes that extend it or are prefixes of it are added. The result is sorted once
	 * at the end.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "config.emp")
	public RecordList<NCM> getNCMParaClassificacao(@Cmd.Param(name = "emp") int emp,
			@Cmd.Param(defaultValue = "", name = "ncm_codigo") String ncm) throws SQLException
		{
			// prd_descC spans the minimum to maximum description of non-produced products, e.g.
			// min "Arroz" and max "Milho" give "Arroz...Milho", and equal values give just
			// "Arroz". prd_descV does the same over sale products. MIN and MAX skip the nulls that
			// the if() produces.
			String sql="select n.*\n"
					+ "  , concat(p.prd_desc0C, if(p.prd_desc0C<>p.prd_desc1C, concat('...',prd_desc1C),'')) as prd_descC\n"
					+ "  , concat(p.prd_desc0V, if(p.prd_desc0V<>p.prd_desc1V, concat('...',prd_desc1V),'')) as prd_descV\n"
					+ "  , q\n"
					+ " from (\n"
					+ " select Prd_NFeNCM, count(*) q\n"
					+ " , min(if(prd_produzido='S',null,prd_desc)) as prd_desc0C , max(if(prd_produzido='S',null,prd_desc)) as prd_desc1C , min(if(prd_venda='S',prd_desc,null)) as prd_desc0V , max(if(prd_venda='S',prd_desc,null)) as prd_desc1V\n"
					+ " from Produto p \n"
					+ " where emp=? and ifnull(Prd_NFeNCM,'')<>'' and p.prd_ativo='S'\n"
					+ " group by Prd_NFeNCM ) p\n"
					+ " join NCM n on p.Prd_NFeNCM=n.ncm_codigo\n"
					+ "  order by n.Ncm_Codigo ";
			RecordList<NCM> result = new NCM().retrieveListParameters(sql, emp);
			String sNotIn="", delimNotIn="";
			for (NCM n: result)
				{
					// Codes are wrapped in single quotes and comma-joined, e.g. '0101','0202'.
					sNotIn+=delimNotIn+"'"+n.getCodigo()+"'";
					delimNotIn=",";
				}
			if (!sNotIn.isEmpty())
				sNotIn="   and fpr_ncm not in ("+sNotIn+") \n";
			// Supplier rows carry q and prd_descC from fpr_desc but no prd_descV.
			sql="select n.*\n"
					+ "  , concat(p.prd_desc0C, if(p.prd_desc0C<>p.prd_desc1C, concat('...',prd_desc1C),'')) as prd_descC\n"
					+ "  , q\n"
					+ " from (\n"
					+ " select fpr_ncm, count(*) q\n"
					+ " , min(fpr_desc) as prd_desc0C , max(fpr_desc) as prd_desc1C from FornecedorProduto fp \n"
					+ " where emp="+emp+" and ifnull(fpr_ncm,'')<>''\n"+sNotIn
					+ " group by fpr_ncm ) p\n"
					+ " join NCM n on p.fpr_ncm=n.ncm_codigo\n"
					+ "  order by n.Ncm_Codigo ";
			result.addAll(new NCM().retrieveList(sql));
			sNotIn="";
			delimNotIn="";
			// Rebuilt from the merged result, so the next stage skips codes from both earlier
			// stages.
			for (NCM n: result)
				{
					sNotIn+=delimNotIn+"'"+n.getCodigo()+"'";
					delimNotIn=",";
				}
			if (!sNotIn.isEmpty())
				sNotIn="   and ncm_codigo not in ("+sNotIn+") \n";
			sql=" select * \n"
					+ " from NCM \n"
					+ " where (cc_compra is not null or cc_venda is not null or cc_gasto is not null or ncm_busca is not null)\n"+sNotIn
					+ "       and ncm_nivel<>0 order by ncm_codigo";
			result.addAll(new NCM().retrieveList(sql));
			// One pass builds two lists: sNotIn1 holds every code gathered, and sIn holds the
			// distinct get2, get4, get5, get6 and get7 values. The contains test looks for the
			// quoted form, so '01' is not mistaken for part of '0101'.
			String sIn="", delim="", sNotIn1="", delimNotIn1="";
			for (NCM n:result)
				{
					sNotIn1+=delimNotIn1+"'"+n.getCodigo()+"'";
					delimNotIn1=",";
					if (!sIn.contains("'"+n.get2()+"'"))
						{
							sIn+=delim+"'"+n.get2()+"'";
							delim=",";
						}
					if (!sIn.contains("'"+n.get4()+"'"))
						{
							sIn+=delim+"'"+n.get4()+"'";
							delim=",";
						}
					if (!sIn.contains("'"+n.get5()+"'"))
						{
							sIn+=delim+"'"+n.get5()+"'";
							delim=",";
						}
					if (!sIn.contains("'"+n.get6()+"'"))
						{
							sIn+=delim+"'"+n.get6()+"'";
							delim=",";
						}
					if (!sIn.contains("'"+n.get7()+"'"))
						{
							sIn+=delim+"'"+n.get7()+"'";
							delim=",";
						}
				}
			if (!sNotIn1.isEmpty())
				sNotIn1="   and ncm_codigo not in ("+sNotIn1+") \n";
			if (!sIn.isEmpty())
				{
					// Values in sIn that are already in the result are removed by sNotIn1, and
					// level-0 rows are left out.
					sql=" select * \n from NCM \n where ncm_codigo in ("+sIn+")"+sNotIn1+"   and ncm_nivel<>0 order by ncm_codigo";
					result.addAll(new NCM().retrieveList(sql));
				}
			
			// This stage runs only when Str.onlyDigits(ncm) is non-empty, so the default "" skips
			// it.
			String ncm2=Str.onlyDigits(ncm);
			if (!ncm2.isEmpty())
				{
					String sIn2="", delim2="", sNotIn2="", delimNotIn2="";
					for (NCM n:result)
						{
							sNotIn2+=delimNotIn2+"'"+n.getCodigo()+"'";
							delimNotIn2=",";
							if (!sIn2.contains("'"+n.get2()+"'"))
								{
									sIn2+=delim2+"'"+n.get2()+"'";
									delim2=",";
								}
							if (!sIn2.contains("'"+n.get4()+"'"))
								{
									sIn2+=delim2+"'"+n.get4()+"'";
									delim2=",";
								}
							if (!sIn2.contains("'"+n.get5()+"'"))
								{
									sIn2+=delim2+"'"+n.get5()+"'";
									delim2=",";
								}
							if (!sIn2.contains("'"+n.get6()+"'"))
								{
									sIn2+=delim2+"'"+n.get6()+"'";
									delim2=",";
								}
							if (!sIn2.contains("'"+n.get7()+"'"))
								{
									sIn2+=delim2+"'"+n.get7()+"'";
									delim2=",";
								}
						}
					if (!sNotIn2.isEmpty())
						sNotIn2="   and ncm_codigo not in ("+sNotIn2+") \n";
					sql=" select * \n"
							+ " from NCM \n"
							+ " where ( (ncm_codigo like ?) \n"
							+ "        or ? like concat(ncm_codigo,'%')\n"
							+ "       )\n"
							+ sNotIn2
							+ "   and ncm_nivel<>0 order by ncm_codigo";
					// The first parameter finds codes that start with ncm2, and the second finds
					// codes that are prefixes of it. For "0101" this matches both "010121" and
					// "01".
					result.addAll(new NCM().retrieveListParameters(sql, ncm2+"%",ncm2));
				}
			// Needed because five separately ordered blocks were appended.
			Collections.sort(result, comparadorNCM);
			return result;
		}

	/**
	 * Adds the company's product CESTs with counts and descriptions, then supplier CESTs not yet
	 * present, then codes from get2 and from get5 with "00" appended. The final query adds every
	 * CEST whose code is still missing, so the list covers the whole CEST table.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "config.emp")
	public RecordList<CEST> getCESTParaClassificacao(@Cmd.Param(name = "emp") int emp) throws SQLException
		{
			String sql="select n.*\n"
					+ "  , concat(p.prd_desc0C, if(p.prd_desc0C<>p.prd_desc1C, concat('...',prd_desc1C),'')) as prd_descC\n"
					+ "  , concat(p.prd_desc0V, if(p.prd_desc0V<>p.prd_desc1V, concat('...',prd_desc1V),'')) as prd_descV\n"
					+ "  , q\n"
					+ " from (\n"
					+ " select Prd_NFeCEST, count(*) q\n"
					+ " , min(if(prd_produzido='S',null,prd_desc)) as prd_desc0C , max(if(prd_produzido='S',null,prd_desc)) as prd_desc1C , min(if(prd_venda='S',prd_desc,null)) as prd_desc0V , max(if(prd_venda='S',prd_desc,null)) as prd_desc1V\n"
					+ " from Produto p \n"
					+ " where emp=? and ifnull(Prd_NFeCEST,'')<>'' and p.prd_ativo='S'\n"
					+ " group by Prd_NFeCEST ) p\n"
					+ " join CEST n on p.Prd_NFeCEST=n.cest_codigo\n"
					+ "  order by n.cest_Codigo ";
			RecordList<CEST> result = new CEST().retrieveListParameters(sql, emp);
			String sNotIn="", delimNotIn="";
			for (CEST n: result)
				{
					sNotIn+=delimNotIn+"'"+n.getCodigo()+"'";
					delimNotIn=",";
				}
			if (!sNotIn.isEmpty())
				sNotIn="   and fpr_cest not in ("+sNotIn+") \n";
			
			sql="select n.*\n"
					+ "  , concat(p.prd_desc0C, if(p.prd_desc0C<>p.prd_desc1C, concat('...',prd_desc1C),'')) as prd_descC\n"
					+ "  , q\n"
					+ " from (\n"
					+ " select fpr_cest, count(*) q\n"
					+ " , min(fpr_desc) as prd_desc0C , max(fpr_desc) as prd_desc1C from FornecedorProduto fp \n"
					+ " where emp="+emp+" and ifnull(fpr_cest,'')<>''\n"+sNotIn
					+ " group by fpr_cest ) p\n"
					+ " join CEST n on p.fpr_cest=n.cest_codigo\n"
					+ "  order by n.cest_codigo ";
			result.addAll(new CEST().retrieveList(sql));
			String sIn="", delim="", sNotIn1="", delimNotIn1="";
			for (CEST n:result)
				{
					sNotIn1+=delimNotIn1+"'"+n.getCodigo()+"'";
					delimNotIn1=",";
					
					if (!sIn.contains("'"+n.get2()+"'"))
						{
							sIn+=delim+"'"+n.get2()+"'";
							delim=",";
						}
					
					if (!sIn.contains("'"+n.get5()+"'"))
						{
							sIn+=delim+"'"+n.get5()+"00'";
							delim=",";
						}
				}
			
			if (!sIn.isEmpty())
				{
					// sNotIn1 is non-empty here, because sIn only grows while iterating rows that
					// also feed sNotIn1.
					sql=" select * \n from CEST \n where cest_codigo in ("+sIn+")   and cest_codigo not in ("+sNotIn1+") \n order by cest_codigo";
					result.addAll(new CEST().retrieveList(sql));
				}
			// The lists are rebuilt from the merged result so the last query excludes everything
			// gathered so far.
			sIn="";
			delim="";
			sNotIn1="";
			delimNotIn1="";
			for (CEST n:result)
				{
					sNotIn1+=delimNotIn1+"'"+n.getCodigo()+"'";
					delimNotIn1=",";
					
					if (!sIn.contains("'"+n.get2()+"'"))
						{
							sIn+=delim+"'"+n.get2()+"'";
							delim=",";
						}
					
					if (!sIn.contains("'"+n.get5()+"'"))
						{
							sIn+=delim+"'"+n.get5()+"00'";
							delim=",";
						}
				}
			
			sql=" select * \n from CEST \n";
			// When the result is empty, the whole table is loaded without a filter.
			if (!sNotIn1.isEmpty())
				sql+=" where cest_codigo not in ("+sNotIn1+") \n";
			sql+=" order by cest_codigo";
			result.addAll(new CEST().retrieveList(sql));

			Collections.sort(result, comparadorCEST);
			return result;
		}

	
	/**
	 * Only the usr value 155 gets past the first check. The record is loaded by its key, the
	 * column named in _coluna is set to _valor, and the updated record is saved and returned.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "config.emp")
	public NCM setValor(@Cmd.Param(name = "_coluna") String coluna,
			@Cmd.Param(name = "_valor") String valor, @Cmd.Param(name = "_anterior") String anterior,
			@Cmd.Param(name = "ncm") int ncm, @Cmd.Param(name = "emp") int emp,
			@Cmd.Param(name = "usr", autofill=true) int usr)
					throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException
		{
			if (usr != 155)
				throw new ToInterfaceException("Acesso negado");
			
			// A null from retrieve is reported to the caller as "NCM inexistente".
			NCM n=new NCM(ncm).retrieve();
			if (n==null)
				throw new ToInterfaceException("NCM inexistente: "+ncm);
			
			n.set(coluna, valor);
			n.update();
			return n;
		}

	
	/**
	 * Strips quotes and spaces from each comma-separated code. It adds the code plus its prefixes
	 * of lengths 2, 4, 5, 6 and 7 where the code is longer, so "01012100" adds '01012100', '01',
	 * '0101', '01012', '010121' and '0101210'. Matching level-non-zero rows are loaded and sorted.
	 * Empty input returns an empty list without querying.
	 */
	public static RecordList<NCM> getNCMsDeUmaLista(String inNCM) throws SQLException
		{
			if (inNCM.isEmpty())
				return new RecordList<>();
			
			String[] ncms=inNCM.split(",");
			String delim="", s="";
			for (String s1:ncms)
				{
					// "'0101'" becomes "0101"; quotes inside a value turn into spaces.
					String n=s1.replace('\'', ' ').trim();
					if (!n.isEmpty())
						{
							s=addToInNcm(s, n, delim);
							delim=",";
							if (n.length()>2)
								{
									s=addToInNcm(s, n.substring(0, 2), delim);
									if (n.length()>4)
										{
											s=addToInNcm(s, n.substring(0, 4), delim);
											if (n.length()>5)
												{
													s=addToInNcm(s, n.substring(0, 5), delim);
													if (n.length()>6)
														{
															s=addToInNcm(s, n.substring(0, 6), delim);
															if (n.length()>7)
																{
																	s=addToInNcm(s, n.substring(0, 7), delim);
																}
														}
												}
										}
								}
						}
				}
			
			String sql="select n.*\n"
					+ " from NCM n\n"
					+ " where ncm_codigo in ("+s+") and ncm_nivel<>0  order by n.Ncm_Codigo ";
			RecordList<NCM> result = new NCM().retrieveList(sql);
			Collections.sort(result, comparadorNCM);
			return result;
		}


	/**
	 * Appends n in quotes only when that quoted form is absent, which keeps the IN list free of
	 * duplicates.
	 */
	private static String addToInNcm(String inNCM, String n, String delim)
		{
			String s="'"+n+"'";
			if (!inNCM.contains(s))
				inNCM+=delim+s;
			return inNCM;
		}
	
	
	/**
	 * Walks ncms in list order. Every row with a non-empty value in the given column and a code
	 * that is a prefix of ncm edits ccCodigo. With a code-sorted list, shorter prefixes act first
	 * and longer ones refine them. No contributing row returns null. Otherwise the CC is loaded by
	 * emp and code, or a fresh CC with only the code set is returned.
	 */
	public static CC getCC(int emp, String ncm, RecordList<NCM> ncms, String coluna) throws SQLException
		{
			String ccCodigo="";
			for (NCM n: ncms)
				{
					String cc=n.getString(coluna);
					if (!cc.isEmpty() && ncm.startsWith(n.getCodigo()))
						{
							// ".." replaces the last segment of the code, "." appends a segment
							if (cc.startsWith(".."))
								{
									// Examples: "3.1" with "..5" becomes "3" + ".5" = "3.5". "3"
									// with "..5" has no dot and becomes "ERRO..5". "3" with ".2"
									// becomes "3.2".
									if (ccCodigo.indexOf('.')!=-1)
										ccCodigo=ccCodigo.substring(0, ccCodigo.lastIndexOf('.'))+cc.substring(1);
									else
										ccCodigo="ERRO"+cc;
								}
							else if (cc.startsWith("."))
								ccCodigo+=cc;
							else
								ccCodigo=cc;
						}
				}
			if (ccCodigo.isEmpty())
				return null;
			
			CC result=new CC(emp).setCodigo(ccCodigo).retrieve();
			if (result==null)
				result=new CC(emp).setCodigo(ccCodigo);
			return result;
		}


	/**
	 * Resolves the code from the cc_venda column.
	 */
	public static CC getCCVenda(int emp, String ncm, RecordList<NCM> ncms) throws SQLException
		{
			return getCC(emp,ncm,ncms,"cc_venda");
		}


	/**
	 * Resolves the code from the cc_gasto column.
	 */
	public static CC getCCGasto(int emp, String ncm, RecordList<NCM> ncms) throws SQLException
		{
			return getCC(emp,ncm,ncms,"cc_gasto");
		}


	/**
	 * Resolves the code from the cc_compra column.
	 */
	public static CC getCCCompra(int emp, String ncm, RecordList<NCM> ncms) throws SQLException
		{
			return getCC(emp,ncm,ncms,"cc_compra");
		}
}
