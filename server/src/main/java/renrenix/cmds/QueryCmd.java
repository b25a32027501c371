/*
 * Stores named SQL selects and runs them with named parameters. Each "?name" token in the SQL is
 * turned by parametros into a Query.Parametro, in order of appearance. getQueries returns the
 * queries as a tree split on "/" in their descriptions. execQuery fills values from the request,
 * strips the names with limpaParametros and runs the SQL positionally. Creating and editing
 * queries is allowed only to user 155.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.entities.Empresa;
import renrenix.entities.Query;
import renrenix.entities.Usuario;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import telnovo.db2.Entity;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class QueryCmd extends RenreNixCmd{

	private static final Logger LOGGER = Constantes.LOGGER;
	
	/**
	 * Retorna as querys disponiveis e seus parametros.
	 * O usuario 155 pode ver todas, e as querys com nome iniciando por _
	 * @see Query
	 */
	@Cmd.Action
	@Cmd.Security(roles={"relat"})
	public Json<Json> getQueries() throws SQLException{
		Usuario u = _getUsuarioLogado();
		Empresa e = _getEmpresaLogado();
		// Every query is read, and filtering happens per user in the loop.
		List<Query> list = new Query().retrieveList("select * from Query q order by Qry_Desc");
		Json<Json> result = new Json<>();
		for(Query q : list){
			List<Query.Parametro> parametros = parametros(q, e, u);
			q.setParametros(parametros);

			// Other users get no SQL text and do not see descriptions starting with "_";
			// parameters are still attached.
			if(u.getUsr()!=155){
				q.setSql(null);
				if(q.getDesc().startsWith("_"))continue;
			}
			addNode(result, q.getDesc(), q);
		}
		return result;
	}
	
	
	@Cmd.Action
	public Query addQuery(@Cmd.Param(name="qry_desc") String desc,
		  @Cmd.Param(name="usr", autofill=true) int usr) throws SQLException{
		Usuario u = _getUsuarioLogado();
		if(u.getUsr() != 155) throw new ToInterfaceException("Sem direitos de acesso");
		Query q = new Query();
		// A new query starts from a template that already uses the ?d0, ?d1 and ?emp parameters.
		q.setDesc(desc)
		 .setSql("select '" + Datetime.nowYYYY_MM_DD_HH_MM_SS() + "' as HoraDeCriacao, ?d0 as d0, ?d1 as d1, e.emp, e.emp_nome \n"
		 		+ " from Empresa e \n"
		 		+ " where emp=?emp \n");
		q.insert();
		LogCmd.log(usr, "novo", q.getQry() + " - " + q.getDesc(), q);
		return q;
	}
	
	@Cmd.Action
	public Query setQuery(@Cmd.Param(name="qry") int qry,
		@Cmd.Param(name="qry_desc") String desc,
		@Cmd.Param(name="qry_sql") String sql,
		@Cmd.Param(name="usr", autofill=true) int usr
	)throws SQLException{
		Usuario u = _getUsuarioLogado();
		if(u.getUsr() != 155) throw new ToInterfaceException("Sem direitos de acesso");
		
		String s = sql.trim();
		if(s.isEmpty())throw new ToInterfaceException("SQL inválido");
		if(!s.toLowerCase().startsWith("select")) throw new ToInterfaceException("SQL deve iniciar por um SELECT");
		// The check works on substrings anywhere in the text, so a column named dt_update also
		// rejects the SQL.
		if(s.toLowerCase().contains("update") || s.toLowerCase().contains("insert") || s.toLowerCase().contains("delete")) throw new ToInterfaceException("SQL não pode conter UPDATE, INSERT ou DELETE");

		Query q = new Query(qry).retrieve();
		if(q == null) throw new ToInterfaceException("Query inexistente");
		
		q.setDesc(desc).setSql(s);
		q.update();
		LogCmd.log(usr, "altera", q.getQry() + " - " + q.getDesc(), q);
		return q;
	}
	
	/**
	 * Executa a query informada em "qry", preenchendo seus parametros a partir dos dados recebidos.
	 * Parametros sem label usam o valor padrao.
	 */
	@Cmd.Action
	@Cmd.Security(roles={"relat"})
	public List<Entity> execQuery(Map<String, String> dados) throws SQLException, ParseException{
		Usuario u = _getUsuarioLogado();
		Empresa e = _getEmpresaLogado();
		Query q = new Query(Str.strToInt(dados.get("qry"))).retrieve();
		if(q == null) throw new RuntimeException("Query inexistente");

		// Values are built in the same order as the '?' marks that remain after limpaParametros,
		// which lets them bind by position.
		List<Query.Parametro> list = parametros(q, e, u);
		
		Object params[] = new Object[list.size()];
		int i = 0;
		for(Query.Parametro pp : list){
			// Parameters without a label are not asked of the user and take their default.
			if(pp.getLabel().isEmpty()){
				params[i] = pp.getDefault();
			}else{
				// The request key is the token without '?', so "?d0" is read from dados "d0".
				String s = dados.get(pp.getNome().replaceAll("\\?",""));
				if(s==null) throw new RuntimeException("Parametro Faltando: "+pp.getLabel());
				params[i] = pp.getValor(s);
			}
			i++;
		}
		
		String sql = limpaParametros(q.getSql());
		
		Date d = new Date();
		List<Entity> result = new Entity<>().retrieveListParameters(sql, params);
		// The size is checked after the rows are loaded; 5000 rows or more are rejected.
		if(result.size() >= 5000) throw new ToInterfaceException("Resultado muito grande." +
				" Utilize o filtro para diminuir a quantidade de registros retornados.");
		// Logs the description and the elapsed milliseconds of the select.
		LogCmd.log(u,"Execute", q.getDesc()+" "+(new Date().getTime()-d.getTime())+" ms", q,e);
		
		return result;
	}
	
	/**
	 * Remove o nome dos parametros do sql, deixando apenas o '?'
	 */
	private String limpaParametros(String sql) {
		// A name ends at the next space, newline or tab, so "emp=?emp and x" becomes "emp=? and x".
		for(int i=sql.indexOf('?');i != -1;i = sql.indexOf('?',i+1)){
			String s = sql.substring(i);
			s = s.split(" |\\n|\\t")[0];
			// The '?' at i is kept and the rest of the token is removed, so the next search from
			// i+1 starts past it.
			sql = sql.substring(0,i+1) + sql.substring(i+s.length());
		}
		return sql;
	}

	/**
	 * Parametros para uma consulta
	 * @param q
	 * @param e
	 * @param u
	 * @return
	 */
	private static List<Query.Parametro> parametros(Query q, Empresa e, Usuario u){
		List<Query.Parametro> result = new ArrayList<>();
		int i = 1;
		String sql = q.getSql();
		// Each pass takes the token at the next '?' and then drops text up to that mark, so a name
		// used twice, as in "?d0 ... ?d0", gives two parameters numbered 1 and 2.
		while(sql.indexOf('?')!=-1){
			String s = sql.substring(sql.indexOf('?')).split(" |\\n|\\t")[0];
			Query.Parametro param = Query.Parametro.get(s, e, u, i++);
			result.add(param);
			sql = sql.substring(sql.indexOf('?')+1);
		}
		return result;
	}

	/**
	 * monta a arvore de nos da arvore de queries
	 */
	private void addNode(Json<Json> result, String desc, Query q){
		// "Vendas/Mensal/Total" is placed under node "Vendas/", then under "Mensal/", with key
		// "Total"; folder keys keep the trailing "/", so they differ from a query of the same
		// name.
		String root = desc;
		if(root.indexOf('/') == -1){//inclui a query em si
			result.set(root, q);
		}else{
			root = root.substring(0, root.indexOf('/')+1);

			Json<Json> node = (Json<Json>) result.get(root);
			if(node == null){
				node = new Json<>();
				result.set(root, node);
			}
			addNode(node, desc.substring(desc.indexOf('/')+1), q);
		}
	}

	private static Json asJson(Json root, List<Query> list){
		if(root == null) new Json();
		
		return null;
	}
}
