/*
 * Builds and reads rows of the Log table, each recording a user, the current time, a text and a
 * parameter. The constructors that take an Entity array also copy key values from related entities
 * into the matching log columns, and take the class name of the first non-null entity as the
 * classe. SQL.COMPLETO_FILTRADO_POR_HORA loads log rows joined with their description columns.
 * geraObjeto then turns whatever columns are present into one summary string stored under
 * F.OBJETO.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns={"log"},autoIncrement=true)
public class Log extends Entity<Log> {
	public static final String[] COLUNAS_COMPLETO={"AnoMes","Dia","Log","Emp","Usr_Log","Usr_Nome","Log_Hora","Log_Classe","Log_Texto","Log_Parametro","Emp","Usr","Usr_Nome2","Trn","Trn_DtGerencial","Vd","Vd_MesaDesc","Itm","Itm_Desc","Pag","Cli","Cli_Nome","Prd","Prd_Desc","Pio","Grp","Grp_Desc","Arq","Cmp","Cmp_DtNF","Cit","Dup","Frn","Frn_Alias","Fpr","Fpr_Desc","Mes","Mes_Desc","Loc","Loc_Desc","Pap","Pap_Desc","Fpg","Fpg_Desc","CC","CC_Codigo","Pos"};
	// These are the only column names that set(Entity) copies from a related entity, and a related
	// key column missing from this list is ignored. Matching is case-insensitive, and the value is
	// stored under the lower-case name given here.
	public static final String[] COLUNAS={"emp","trn","vd","itm","pag","cli","prd","pio","grp","arq","cmp","cit","dup","frn","fpr","mes","loc","pap","fpg","cc","pos"};

	public static class F {
		public static final String LOG="log";
		public static final String TEXTO="log_texto";
		public static final String HORA="log_hora";
		public static final String CLASSE="log_classe";
		public static final String USUARIO="usr_log";
		public static final String PARAMETRO="log_parametro";
		public static final String OBJETO="_objeto";		
	}
	
	public static class SQL {
		/**
		 * It takes three parameters in order: emp, an inclusive start and an exclusive end for
		 * log_hora. Every join is a left join, so a log row is kept even when a referenced row is
		 * missing; its description columns are then null. AnoMes and Dia are the first 7 and 10
		 * characters of log_hora.
		 */
		public static final String COMPLETO_FILTRADO_POR_HORA=
			"select l.*, left(log_hora,7) as AnoMes, left(log_hora,10) as Dia,u.usr_nome,u2.usr_nome as usr_nome2,t.trn_dtgerencial\n" +
			",v.vd_mesadesc\n" +
			",vi.itm_desc, vi.itm_qtd\n" +
			",p.prd_desc\n" +
			",g.grp_desc\n" +
			",c.cmp_dtnf\n" +
			",f.frn_alias\n" +
			",fp.fpr_desc\n" +
			",m.Mes_Desc\n" +
			",lc.Loc_Desc\n" +
			",pp.Pap_Desc\n" +
			",fg.Fpg_Desc\n" +
			",cc.CC_Codigo\n" +
			",cl.cli_nome\n" +
			",po.pos_desc\n" +
			" from Log l\n" +
			"  left join Usuario u on u.usr=l.usr_log\n" +
			"  left join Usuario u2 on u2.usr=l.usr\n" +
			"  left join Turno t on t.emp=l.emp and t.trn=l.trn\n" +
			"  left join Venda v on v.emp=l.emp and v.vd=l.vd\n" +
			"  left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm\n" +
			"  left join Produto p on p.emp=l.emp and p.prd=l.prd\n" +
			"  left join GrupoProduto g on g.emp=l.emp and g.grp=l.grp\n" +
			"  left join Compra c on c.emp=l.emp and c.cmp=l.cmp\n" +
			"  left join Fornecedor f on f.emp=l.emp and f.frn=l.frn\n" +
			"  left join FornecedorProduto fp on fp.emp=l.emp and fp.frn=l.frn and fp.fpr=l.fpr\n" +
			"  left join Mesa m on m.emp=l.emp and m.mes=l.mes\n" +
			"  left join Local lc on lc.emp=l.emp and lc.loc=l.loc\n" +
			"  left join Papel pp on pp.emp=l.emp and pp.pap=l.pap\n" +
			"  left join FormaPagamento fg on fg.emp=l.emp and fg.fpg=l.fpg\n" +
			"  left join CC cc on cc.emp=l.emp and cc.cc=l.cc\n" +
			"  left join Cliente cl on cl.emp=l.emp and cl.cli=l.cli\n" +
			"  left join POS po on po.emp=l.emp and po.pos=l.pos\n" +
			" where l.emp=?\n" +
			" and log_hora>=? and log_hora<? order by l.log";
	}
	
	//classificação de texto
	public static class TXT {
		public static final String NOVO="novo";
		public static final String ALTERA="altera";
		public static final String AUDIT="audit";
		public static final String ALTERA_TRN="especial-altera-trn"; //troca de turno
		public static final String TEF_INICIO="TEF-inicio",TEF_CANCELADO="TEF-cancelado",TEF_REALIZADO="TEF-realizado";
		public static final String DELETE="exclui",FECHA="fecha",OBS="obs";
		public static final String SERVERINIT="server-init";
		public static final String EXCEPTION="erro",LANCAMENTO="lancamento",PRIORIDADE="prioridade";
		public static final String PRINT="imprimir";
		public static final String CANCEL="cancelado";
		public static final String STATUS="status";
	}
	
	// Always stamps the current time; the usr number goes through set0IsNull rather than a plain
	// set.
	public Log(int usr,String texto,String parametro) {
		super();
		set0IsNull(F.USUARIO,usr);
		set(F.HORA,new Date());
		setTexto(texto);
		setParametro(parametro);
	}
	public Log(Usuario usuario,String texto,String parametro) {
		super();
		// A null usuario leaves usr_log unset instead of failing.
		if (usuario!=null)
			set(F.USUARIO,usuario.getUsr());
		set(F.HORA,new Date());
		setTexto(texto);
		setParametro(parametro);
	}
	public Log(Usuario usuario,String texto,String parametro,String classe) {
		this(usuario,texto,parametro);
		setClasse(classe);
	}
	// Entities are applied in array order, and set(Entity) fills only columns that are still null,
	// so the earliest entity wins on a shared key. For example, with A (keys emp=3, vd=10) and
	// then B (keys emp=4, prd=5), the log gets classe "A", emp=3, vd=10 and prd=5. Null elements
	// are skipped, but a null array throws NullPointerException in the loop.
	public Log(Usuario usuario,String texto,String parametro,Entity[] e) {
		this(usuario,texto,parametro);
		for (Entity ee:e) set(ee);
	}
	public Log(int usr,String texto,String parametro,Entity[] e) {
		this(usr,texto,parametro);
		for (Entity ee:e) set(ee);
	}
	public Log() {
		super();
	}
	
	// For each key column of e that is still null here, the loop finds it in COLUNAS and copies
	// e's value only when e has one. The break stops after the first match.
	private void set(Entity e) {
		if (e==null) return;
		if (isNull(F.CLASSE)) setClasse(e);
		String[] bKeys=e.getKeyColumns();
		for (int i=0;i<bKeys.length;i++) {
			if (isNull(bKeys[i])) {
				for (int j=0;j<COLUNAS.length;j++) {
					if (bKeys[i].equalsIgnoreCase(COLUNAS[j]) && !e.isNull(COLUNAS[j])) {
						set(COLUNAS[j],e.get(COLUNAS[j])); 
						break;
					}
				}					
			}
		}
	}

	// A String is stored as given, and any other object is stored as its simple class name. A null
	// argument fails the instanceof test and then throws at getClass.
	public Log setClasse(Object o) {
		if (o instanceof String) {
			set(F.CLASSE,o);
		} else {
			set(F.CLASSE,o.getClass().getSimpleName());
		}
		return this;		
	}
	
	public Log setTexto(String texto) {
		return setEmptyIsNull(F.TEXTO,texto,249);
	}
	
	public Log setParametro(String parametro) {
		return setEmptyIsNull(F.PARAMETRO,parametro,99);
	}
	
	public int getLog() {
		return getInt(F.LOG);
	}
	
	// Sections are appended in a fixed order: vd, trn, prd, grp, loc, frn, pap, usr. They are
	// joined by commas, and descriptions go in parentheses. itm and pag appear only inside the vd
	// section, and fpr only inside the frn section. For example, vd=10, vd_mesadesc "M5", itm=2
	// and prd=7 give "Vd:10(M5) Itm:2,Prd:7". With none of these columns set, the result is an
	// empty string.
	public void geraObjeto() {
		String objeto="";
		String delim="";
		if (get("vd")!=null) {
			objeto+=delim+"Vd:"+get("vd");
			if (get("vd_mesadesc")!=null) objeto+="("+get("vd_mesadesc")+")";
			if (get("itm")!=null) {
				objeto+=" Itm:"+get("itm");
				if (get("itm_qtd")!=null) objeto+="("+Str.doubleNoDecimalsIf0(asDouble("itm_qtd"))+"x)";
			}
			if (get("pag")!=null) objeto+=" Pag:"+get("pag");
			// From this point on, every later section starts with a comma; the first section
			// present gets none.
			delim=",";
		}
		
		if (get("trn")!=null) {
			objeto+=delim+"Trn:"+get("trn");
			if (get("trn_desc")!=null) objeto+="("+get("trn_desc")+")";
			delim=",";
		}
		if (get("prd")!=null) {
			objeto+=delim+"Prd:"+get("prd");
			if (get("prd_desc")!=null) objeto+="("+get("prd_desc")+")";
			delim=",";
		}
		if (get("grp")!=null) {
			objeto+=delim+"Grp:"+get("grp");
			if (get("grp_desc")!=null) objeto+="("+get("grp_desc")+")";
			delim=",";
		}
		if (get("loc")!=null) {
			objeto+=delim+"Loc:"+get("loc");
			if (get("loc_desc")!=null) objeto+="("+get("loc_desc")+")";
			delim=",";
		}
		if (get("frn")!=null) {
			objeto+=delim+"Frn:"+get("frn");
			if (get("frn_alias")!=null) objeto+="("+get("frn_alias")+")";
			if (get("fpr")!=null) objeto+=" Fpr:"+get("fpr");
			delim=",";
		}
		if (get("pap")!=null) {
			objeto+=delim+"Pap:"+get("pap");
			if (get("pap_desc")!=null) objeto+="("+get("pap_desc")+")";
			delim=",";
		}
		if (get("usr")!=null) {
			objeto+=delim+"Usr:"+get("usr");
		}
		
		set(F.OBJETO,objeto);
	}

	public Date getHora() {
		return getDate(F.HORA);
	}

	public Log setHora() {
		return setHora(new Date());
	}
	public Log setHora(Date d) {
		return set(F.HORA,d);
	}


}
