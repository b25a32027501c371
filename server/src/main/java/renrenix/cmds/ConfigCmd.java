/*
 * Serves the configuration screens: role-gated actions read and edit rows of several per-emp
 * tables and of Config, and static helpers let other code read and write Config values. Table
 * actions name their table through _tab. The entity class is resolved by that name in the package
 * of GrupoProduto and is then loaded, changed and saved. Config values of up to 100 characters go
 * in the string column and longer ones in the text column. Reads move text back into cfg_string
 * for display. The static configCache holds getConfig reads for five minutes, and setVar and both
 * setConfig overloads clear it before they write.
 */
package renrenix.cmds;

import static renrenix.entities.Config.V_CC;
import static renrenix.entities.Config.V_CONSUMIDOR;
import static renrenix.entities.Config.V_DELIVERY;
import static renrenix.entities.Config.V_EMAIL;
import static renrenix.entities.Config.V_FISCAL;
import static renrenix.entities.Config.V_LOCAL;
import static renrenix.entities.Config.V_MEIO_PAGAMENTO;
import static renrenix.entities.Config.V_MSG;
import static renrenix.entities.Config.V_NAVEGACAO;

import renrenix.Constantes;
import renrenix.entities.CC;
import renrenix.entities.Config;
import renrenix.entities.Config.ADICIONAIS;
import renrenix.entities.Config.V;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Local;
import renrenix.entities.Mesa;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Usuario;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.https.Certificate;
import telnovo.https.PerThreadKeyManager;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.ToInterfaceException;

public class ConfigCmd extends RenreNixCmd {
  /**
   * Names of the configuration groups; each one matches the suffix of one getConfigVars action
   * below, for example Meios and getConfigVarsMeios.
   */
  public static class VARS {
	public static final String MENSAGENS="Mensagens";
	public static final String MEIO_PAGAMENTO="Meios";
	public static final String LOCAL = "Local";
	public static final String DELIVERY = "Delivery";
	public static final String NAVEGACAO = "Navegacao";
	public static final String CONSUMIDOR = "Consumidor";
	public static final String FISCAL = "Fiscal";
	public static final String IMPOSTOS = "Impostos";
	public static final String FINANCEIRO = "Financeiro";
	public static final String EMAILS = "EMails";
  }
  /**
   * Returns every row of the table tab that belongs to emp. Only the table names in the switch are
   * served.
   */
  @Action 
  @Security(roles="config.emp")     
  public static List<Entity> getRegistrosTabela(
		  @Param(name="emp")int emp,
		  @Param(name="_tab")String tab,
		  @Param(autofill = true,name="usr")int usr) throws SQLException{
		String sql = "select * from "+tab+" where emp="+emp;
		// These six tables share the plain select built above, with no joins.
		switch (tab){
			case "POS": 
			case "Mesa":    
			case "Local": 
			case "Papel":		       
			case "FormaPagamento":        
			case "Impressora":
		        return new Entity<>().retrieveList(sql);
			// GrupoProduto also gets the CC codes of its two columns, cc_venda and cc_compra. Left
			// joins keep groups that have no CC set, and those groups get null codes.
			case "GrupoProduto": 
					sql = "select g.*"
              		+ "    , c1.cc_codigo as cc_codigo_venda"
              		+ "    , c2.cc_codigo as cc_codigo_compra"
                    + " from GrupoProduto g "
              		+ "  left join CC c1 on c1.emp=g.emp and c1.cc=g.cc_venda "
              		+ "  left join CC c2 on c2.emp=g.emp and c2.cc=g.cc_compra"
                    + " where g.emp="+emp;
		        return new Entity<>().retrieveList(sql);
		}
		// Any table name outside the switch ends here, so a new table has to be added to the
		// switch before it can be listed.
		throw new RuntimeException("Não implementado Config de tabela "+tab);
  }
  /**
   * The emp comes from getEmp, not from a request parameter. The method builds the four NFCe
   * variables, calls retrieve on each, and returns those same four objects in a fixed order.
   */
  @Action 
  @Security(roles="config.emp")     
  public Config[] getConfigVarsImpostos()throws SQLException{
	  int emp = getEmp();
	  Config[] cfgs = new Config[] { 
			  new Config(emp,V.NFCe_REPIQUE)
			 ,new Config(emp,V.NFCe_COUVERT)
			 ,new Config(emp,V.NFCe_MANOBRISTA)
			 ,new Config(emp,V.NFCe_ENTREGA)
	  };
	  for (Config c:cfgs)c.retrieve();
	  return cfgs;
  }
  @Action 
  @Security(roles="config.emp")     
  public List<Config> getConfigs(
		  @Param(name="emp")int emp
		  ,@Param(name="cfg_variavel") String cfg
		  )throws SQLException{
		// The comma list is split into one bound parameter per name. For "A,B" the clause becomes
		// in (?,?) with params {emp,"A","B"}, and an empty cfg gives a single "" parameter.
		String[] cc = cfg.split(",");
		String in = "";
		String delim = "";
		//as variaveis vão como parâmetros da consulta
		Object[] params = new Object[cc.length+1];
		params[0] = emp;
		int p = 1;
		for (String c:cc){
			in+=delim+"?";
			params[p++] = c;
			delim=",";
		}
		String sql = "select * from Config where emp=? and cfg_variavel in ("+in+")";
		return new Config().retrieveListParameters(sql,params);
  }
  /**
   * This action and the seven like it below are thin wrappers that pass one V array imported from
   * Config to getConfigVars.
   */
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsMensagens(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_MSG);
  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsMeios(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_MEIO_PAGAMENTO);
  }
	  @Action 
	  @Security(roles="config.emp")     
	  public RecordList<Config> getConfigVarsDelivery(@Param(name="emp")int emp) throws SQLException {
		return getConfigVars(emp, V_DELIVERY);
	  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsLocal(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_LOCAL);
  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsNavegacao(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_NAVEGACAO);
  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsConsumidor(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_CONSUMIDOR);
  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsFiscal(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_FISCAL);
  }
  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsEMails(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_EMAIL);
  }

  @Action 
  @Security(roles="config.emp")     
  public RecordList<Config> getConfigVarsFinanceiro(@Param(name="emp")int emp) throws SQLException {
	return getConfigVars(emp, V_CC);
  }
  
     
	/**
	 * Builds one Config per entry of vars, in the same order, whether a row exists or not, so the
	 * page can list every variable of the group. Each row is read with its V description attached
	 * as the extra column _desc.
	 */
	private static RecordList<Config> getConfigVars(int emp, V[] vars) throws SQLException {
		RecordList<Config> result=null;
	  Config[] cfgs = new Config[vars.length];
	  for (int i=0;i<vars.length;i++) {
		  //inclui o desc temporariamente
		  RecordList<Config> list =  new Config().retrieveListParameters(
				  "select c.*, ? as _desc from Config c where emp=? and cfg_variavel='"+vars[i]+"'"
				  , vars[i].desc(),emp);
		  // With no stored row, an unsaved Config is made for emp and the variable with only _desc
		  // filled, so the page still shows it, empty.
		  if (list.size()==0){
			  cfgs[i] = new Config(emp,vars[i]).set("_desc", vars[i].desc());
		  }else {
			  // The first list that returned a row is kept as the container for the result. For
			  // vars [A,B] with only B stored, result is B's list, which is cleared below and
			  // refilled as [new A, row B].
			  cfgs[i] = list.get(0);
			  if (result==null)result=list;
		  }
		  //uso o atributo para strings mais longas que 100 caracteres
		  if (cfgs[i].isNull("cfg_string") && !cfgs[i].isNull("cfg_text")) {
			  cfgs[i].set("cfg_string",cfgs[i].getValorText());
			  cfgs[i].setValorText(null);
		  }

	  }
	  // If no variable had a row, a new empty list is used; otherwise the reused list is emptied
	  // before it is refilled in vars order.
	  if (result==null)result = new RecordList<Config>();
		  else result.clear();
	  for (int i=0;i<cfgs.length;i++) {
		  result.add(cfgs[i]);
	  }
	  return result;
	}
  /**
   * Updates one column of one row, which is chosen by emp and by key=keyValor, and returns the
   * updated entity.
   */
  @Action 
  @Security(roles="config.emp")     
  public Entity setValor(@Param(name="_tab")String tab, 
		  @Param(name="_coluna")String coluna, 
		  @Param(name="_valor")String valor, 
		  @Param(name="_anterior")String anterior, 
		  @Param(name="_key")String key, 
		  @Param(name="_keyvalor")String keyValor) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException{
		  int emp = getEmp();
		  // The key column name is put into the SQL text, so only word characters are accepted; a
		  // null or other key is reported as a missing record.
		  if (key==null || !key.matches("\\w+"))throw new ToInterfaceException(tab+" inexistente: " + key +"="+keyValor);
		  String sql = "select * from "+tab+" where emp="+emp+" and " + key +"=?";
		  Entity e = (Entity) Class.forName(GrupoProduto.class.getPackage().getName()+"."+tab).newInstance();
		  e = e.retrieveOne(sql,keyValor);
		  if (e==null)throw new ToInterfaceException(tab+" inexistente: " + key +"="+keyValor);
		  
		  String coluna1 = coluna;
		  Object valor1 = valor;
		  // Columns whose names start with cc_ take a CC reference. An empty value clears it.
		  // Otherwise the CC must exist for emp, or the update is refused.
		  if (coluna.startsWith("cc_codigo") || coluna.startsWith("cc_")){
			  if (valor.isEmpty()) {
					    valor1 = null;
			  }else {
				  CC c = new CC(emp);
                  // For a cc_codigo column the value is a CC code; for any other cc_ column it is
                  // parsed with strToInt as the numeric CC.
                  if (coluna.startsWith("cc_codigo")) c.setCodigo(valor);
                    else c.setCC(Str.strToInt(valor));
				  c = c.retrieve();
				  if (c==null)throw new ToInterfaceException("Centro de custo inexistente ["+valor+"]");
				  valor1 = c.getCC();
				  
				  if (coluna.startsWith("cc_codigo")) {
					  // The code is saved as the numeric CC in the column without "_codigo". For
					  // example, cc_codigo_venda "1.2" is stored as cc_venda = the CC number found
					  // for that code.
					  coluna1 = coluna.replaceAll("_codigo","");
				  }
			  }
		  }
		  // An empty string is stored as null in every column, not only in CC columns.
		  if ("".equals(valor1))valor1=null;
		  e.set(coluna1,valor1);
		  e.update();
		  // coluna1 is a different object only after the cc_codigo rename. In that case the code
		  // the user typed is put back on the returned entity so the page shows it.
		  if (coluna1!=coluna) e.set(coluna, valor);
		  return e;
  }
  /**
   * Writes one Config variable for emp. variavel must be the name of a V constant, or valueOf
   * throws.
   */
  @Action 
  @Security(roles="config.emp")     
  public Config setVar(@Param(name="emp")int emp, @Param(name="cfg_variavel")String variavel, @Param(name="_valor")String valor, @Param(name="_anterior")String anterior) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException{
	  // The cache is cleared first, so later getConfig calls read this write.
	  configCache.clear();
	  Config c1 = new Config(emp,Config.V.valueOf(variavel));
	  Config c0 = c1.retrieve();
	  // Optimistic check: an existing row must still hold the value string the page last showed
	  // (anterior), or the write is refused.
	  if (c0!=null) {
		  String s = c0.getValorString();
		  if (!anterior.equals(s)) {
			  throw new ToInterfaceException("Registro alterado anteriormente. Recarregue a página");
		  }
	  }
	  // Only non-empty values are stored. An empty value deletes the row, and getConfig then
	  // returns null for this variable.
	  if (valor.isEmpty()) {
		    //se valor vazio apaga - logo, só guarda não vazio.
		  	c1.delete();
	  }else {
		  // For CC_ variables the value is looked up with _getCC. Its CC number goes in the int
		  // column, and the text the user typed is still stored below.
		  if (variavel.startsWith("CC_")) {
			  CC cc = _getCC(emp, valor);
			  // se nao achou, nao grava e avisa
			  if (cc==null) throw new ToInterfaceException("Centro de Custo inexistete ["+valor+"]");
			  c1.setValorInt(cc.getCC());
		  } 
		  // Values of 101 or more characters go to the text column and the string column is
		  // cleared; shorter values do the reverse, so only one of the two is ever filled.
		  if (valor.length()>100) {
			  c1.setValorText(valor);
			  c1.setValorString(null);
		  }else {
			  c1.setValorText(null);
			  c1.setValorString(valor);
		  }
		  if (c0==null) { 
			  c1.insert();
		  }else {
			  c1.update();
		  }  
	  }
	  return c1;
  }

  
  
  /**
   * Creates one row in tab for the current emp, with desc in that table's description column.
   */
  @Action 
  @Security(roles="config.emp")     
  public Entity add(@Param(name="_tab")String tab, @Param(name="_valor")String desc) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException{
	  int emp = getEmp();
	  Entity e = (Entity) Class.forName(GrupoProduto.class.getPackage().getName()+"."+tab).newInstance();
	  e.set("emp", emp);
	  String colunaDesc;
	  switch (tab){
      		case "POS":colunaDesc="pos_desc";break;
      		case "Mesa":colunaDesc="mes_desc";break;
      		case "FormaPagamento":colunaDesc="fpg_desc";break;
      		case "Papel":colunaDesc="pap_desc";break;
      		case "Impressora":colunaDesc="imp_desc"		;break;
      		case "Local":colunaDesc="loc_desc";break;
      		case "GrupoProduto":colunaDesc="grp_desc";break;
      		default:throw new RuntimeException("Não implementado DESC de tabela "+tab);
	  }
	  /**
	   * Opcional, se o Mesa conter - (hifen)  adiciona todos os números de mesas desde o numero antes do hifen até o depois
	   * Exemplo: 1-9 cria as mesas 01 até 09
	   */
	  if (tab.equals("Mesa") && desc.contains("-")) {
		  int m1 = Str.strToInt(desc.substring(0, desc.indexOf('-')));
		  int m2 = Str.strToInt(desc.substring(desc.indexOf('-')+1));
		  if (m1*m2>0) {
			  if (m1>=m2)throw new ToInterfaceException("Intervalo de numeração inválido: "+m1+" - "+m2);
			  // The difference may be at most 99, so "1-100" creates 100 rows and "1-101" is
			  // refused.
			  if ((m2-m1)>99)throw new ToInterfaceException("Intervalo muito grande. Máximo permitido são 100 mesas");
			  // All the Mesa inserts of a range run in one transaction. The entity made through
			  // reflection is not inserted on this path; the last Mesa is returned instead.
			  DB.startTransaction();
			  for (int i=m1;i<=m2;i++) {
				  String s =( i<10?"0":"")+i; 
				  // Numbers get a leading zero below 10, and a second one below 100 when the range
				  // reaches 100. With "95-105" this gives 095 to 099, then 100 to 105.
				  if (i<100 && m2>=100) s=("0")+s;
				  
				  Mesa m = (Mesa)new Mesa(emp).setDesc(s);
				  m.insert();
				  e = m;
			  }
			  DB.commitTransactionIfStartedInThisMethod();
			  return e;
		  }
	  }
	  e.set(colunaDesc, desc);
	  e.insert();
	  return e;
  }
  /**
   * Finds the row the same way setValor does, by emp and key=keyValor, then deletes it. The
   * deleted entity is returned to the caller.
   */
  @Action 
  @Security(roles="config.emp")     
  public Entity del(@Param(name="_tab")String tab,@Param(name="_key")String key, @Param(name="_keyvalor")String keyValor) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException{
	  int emp = getEmp();
	  if (key==null || !key.matches("\\w+"))throw new ToInterfaceException(tab+" inexistente: " + key +"="+keyValor);
	  String sql = "select * from "+tab+" where emp="+emp+" and " + key +"=?";
	  Entity e = (Entity) Class.forName(GrupoProduto.class.getPackage().getName()+"."+tab).newInstance();
	  e = e.retrieveOne(sql,keyValor);
	  if (e==null)throw new ToInterfaceException(tab+" inexistente: " + key +"="+keyValor);
	  
	  e.delete();
	  return e;
  }
	/**
	 * Lifetime of each configCache entry, counted from the moment it was read from the database.
	 */
	private static final int CACHE_EXPIRE_MINUTES = 5;
	/**
	 * Shared by all threads, with keys made of emp followed by the variable name: emp 12 and
	 * variable X give "12X". Each entry carries its expiry time in _expira.
	 */
	public static Hashtable<String,Config> configCache = new Hashtable<>();
	//proposital
	@SuppressWarnings("unused")
	private static final Logger LOGGER = Constantes.LOGGER;
	
	/**
	 * Grava a configuração; valores com mais de 100 caracteres vão para o campo texto. Limpa o cache.
	 */
	public static Config setConfig(int emp,V variavel,String valor)  throws SQLException{
		configCache.clear();
		Config c = new Config()
				.setEmp(emp)
				.setVariavel(variavel)
				.retrieve();
		if (c==null) {
			c = new Config()
					.setEmp(emp)
					.setVariavel(variavel)
					;
			if (valor!=null&& valor.length() > 100) {
				c.setValorText(valor);
			} else {
				c.setValorString(valor);
			}
			c.insert();
		}else {
			// When an existing row is updated, the column that is not used is set to null, so a
			// value that moves between the string and the text column leaves nothing stale behind.
			if (valor!=null&& valor.length() > 100) {
				c.setValorText(valor);
				c.setValorString(null);
			} else {
				c.setValorText(null);
				c.setValorString(valor);
			}
			c.update();
		}
		return c;
	}
	/**
	 * Dependendo de como é usado este cache, ele fica obsoleto quando uma setConfig(...) é executada
	 */
	public static void clearCache() {
		configCache.clear();
	}
	/**
	 * Variação que resolve tipos específicos
	 */
	public static Config setConfig(int emp,V variavel, Integer i, String valor)  throws SQLException{
		configCache.clear();
		Config c = new Config()
				.setEmp(emp)
				.setVariavel(variavel)
				.retrieve();
		if (c==null) {
			c = new Config()
					.setEmp(emp)
					.setVariavel(variavel)
					;
			if (valor!=null) c.setValorString(valor);
			if (i!=null) c.setValorInt(i);
			c.insert();
		}else {
			c.setValorString(valor);
			if (i!=null) c.setValorInt(i);
			c.update();
		}
		return c;
	}

	/**
	 * Lê a configuração com cache de 5 minutos. Retorna null se a entidade estiver vazia
	 */
	public static Config getConfig(int emp, V variavel) throws SQLException {
		Config c = configCache.get(""+emp+variavel);
		Date agora = new Date();
		if (c!=null) {
			Date d = c.getDate("_expira");
			if (d.after(agora)) {
				c=(Config)c.clone();
				// A size of 1 means the entry holds only _expira. That is the empty Config cached
				// when no row exists, so the absence is also cached for five minutes.
				if (c.size()==1)return null;
				else return c;
			}
		}
		// emp 0 selects the rows whose emp is null; any other emp is matched as a number.
		String sql = "select * from Config where cfg_variavel=? "+(emp==0?" and emp is null ":" and emp="+emp);
		c = new Config().setLogSQL(false).retrieveOne(sql,variavel.toString());
		if (c==null)c=new Config();
		c.set("_expira",Datetime.sumMinutes(agora,CACHE_EXPIRE_MINUTES));
		configCache.put(""+emp+variavel, c);
		if (c.size()==1)return null;
		else return (Config) c.clone();

	}
	/**
	 * Returns the stored Config rows of emp for the given variables. Variables without a row are
	 * simply left out of the list.
	 */
	public static RecordList<Config> getConfigs(int emp,V... variaveis) throws SQLException{
		String sql = "select * from Config "
				+ "where emp=? "
				+ "and cfg_variavel in (";
		String delim = "";
		for(V v:variaveis) {
			sql+=delim+"'"+v.toString()+"'";;
			delim=",";
		}
		sql+=")";
		RecordList<Config> result =  new Config().retrieveListParameters(sql,emp);
		return result;
	}

	/**
	 * Valida o certificado (base64) com a senha e retorna seus dados
	 */
	public static Json validaCertificado(String certBase64, String pass) throws IOException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		Json result = new Json();;
		if (!certBase64.isEmpty()) {
			byte[] bytes = FileUtil.fromBase64(certBase64);
			String name="x"+new Date().getTime();
			PerThreadKeyManager.register(name, bytes, pass);
			PerThreadKeyManager.unregister(name);
			Certificate c = new Certificate(bytes,pass);
			result.set("nfe_cnpj"	,c.getCNPJ());
			result.set("mun_nome"	,c.getCidade());
			result.set("uf_sigla"	,c.getUF());
			result.set("nfe_razao",c.getRazaoSocial());
		}
		return result;
	}

	 /**
	  * Cria os locais padrão
	  */
	 private static void criaLocalPadrao(int emp) throws SQLException {
		     new Local(emp).setDesc("Cozinha").insert();
		     new Local(emp).setDesc("Bar").insert();
	 }
	 /**
	  * Cria o centro de custo e grava seu código nas configurações indicadas
	  */
	 private static CC criaCC(int emp,String codigo,String desc, V... vv) throws SQLException {
			CC result = (CC)
			 new CC(emp)
			 .setCodigo(codigo)
			 .setDesc(desc)
			 ;
		 result.insert();
		 if (vv==null || vv.length==0) return result;
		 for (V v:vv) {
			 new Config()
			 	.setEmp(emp)
			 	.setVariavel(v)
			 	.setValorInt(result.getCC())
			 	.setValorString(result.getCodigo())
			 	.insert();
		 }
		 return result;
	 }
	 /**
	  * Formas de pagamento iniciais
	  */
	 private static void criaFormaPagamentoPadrao(int emp) throws SQLException {
		 
		 new FormaPagamento(emp)
		 	.setFpg(-1)
		 	.setDesc("Erro")
		 	.setInativo(true)
		 	.setNFeTPAG("99")
		 	.insert();

		 new FormaPagamento(emp)
	 	.setFpg(1)
	 	.setDesc("Dinheiro")
	 	.setInativo(false)
	 	.setNFeTPAG("01")
	 	.setDias(0)
	 		.setOrder(1)
	 	.insert();

		new FormaPagamento(emp)
		 	.setDesc("Cheque")
		 	.setInativo(false)
		 	.setNFeTPAG("02")
		 	.setDias(0)
		 	.insert();
		 
		 new FormaPagamento(emp)
	 	.setDesc("Credito")
	 	.setInativo(false)
	 	.setNFeTPAG("03")
	 	.setDias(30)
	 		.setOrder(2)
	 		.insert();
		 
		 new FormaPagamento(emp)
	 	.setDesc("Debito")
	 	.setInativo(false)
	 	.setNFeTPAG("04")
	 	.setDias(1)
	 	.setOrder(3)
	 	.insert();
		 
		 new FormaPagamento(emp)
	 	.setDesc("Vale Alimentacao")
	 	.setInativo(true)
	 	.setNFeTPAG("10")
	 	.setDias(30)
	 	.insert();
		 
		 new FormaPagamento(emp)
	 	.setDesc("Vale Refeicao")
	 	.setInativo(true)
	 	.setNFeTPAG("11")
	 	.setDias(30)
	 	.insert();
		 
				new FormaPagamento(emp)
			 	.setDesc("Conta Assinada")
			 	.setInativo(false)
			 	.setNFeTPAG("99")
			 	.setDias(0)
			 	.insert();
				
				new FormaPagamento(emp)
			 	.setDesc("Deposito em Conta")
			 	.setInativo(false)
			 	.setNFeTPAG("99")
			 	.setDias(0)
			 	.insert();
				
	 }

	 /**
	  * Uses plain inserts, unlike setConfig, so it expects an emp with no Config rows yet for
	  * these variables. The four NFCe extras start as ITEM, and the given email goes into all four
	  * email variables.
	  */
	 private static void criaConfigPadrao(int emp,String email) throws SQLException {
		new Config()
		.setEmp(emp)
		.setVariavel(V.NFCe_REPIQUE)
		.setValorString(ADICIONAIS.ITEM.toString())
		.insert();
	new Config()
	.setEmp(emp)
	.setVariavel(V.NFCe_ENTREGA)
	.setValorString(ADICIONAIS.ITEM.toString())
	.insert();
	new Config()
	.setEmp(emp)
	.setVariavel(V.NFCe_COUVERT)
	.setValorString(ADICIONAIS.ITEM.toString())
	.insert();
	new Config()
	.setEmp(emp)
	.setVariavel(V.NFCe_MANOBRISTA)
	.setValorString(ADICIONAIS.ITEM.toString())
	.insert();

	//E-mail padrão de envio dos resumos
    new Config().setEmp(emp).setVariavel(V.EMAIL_RESUMO_TURNO).setValorString(email).insert();
	new Config().setEmp(emp).setVariavel(V.EMAIL_RESUMO_FINANCEIRO).setValorString(email).insert();
	new Config().setEmp(emp).setVariavel(V.EMAIL_RESUMO_COMPRAS).setValorString(email).insert();
	new Config().setEmp(emp).setVariavel(V.EMAIL_CERTIFICADO_EXPIRANDO).setValorString(email).insert();
	 }

     
     /**
      * Cria os papéis e as rotinas padrão de cada papel
      */
	 private static void criaPapelRotinaPadrao(int emp) throws SQLException {
		 new Papel(emp,1).setDesc("Root").insert();
		 new Papel(emp,2).setDesc("Gerente").insert();
		 new Papel(emp,3).setDesc("Garcom").insert();
		 new Papel(emp,4).setDesc("Producao").insert();
		 new Papel(emp,6).setDesc("Estoque").insert();
		 new Papel(emp,7).setDesc("Financeiro").insert();
		 new Papel(emp,8).setDesc("Funcionario").insert();
		 
		 new PapelRotina(emp,1,"%").insert();
		 new PapelRotina(emp,2,"gerencia%").insert();
		 new PapelRotina(emp,2,"estoque%").insert();
		 new PapelRotina(emp,2,"compras%").insert();
		 new PapelRotina(emp,2,"producao%").insert();
		 new PapelRotina(emp,2,"produto").insert();
		 new PapelRotina(emp,2,"produto.cadastro").insert();
		 new PapelRotina(emp,2,"venda%").insert();
		 
		 new PapelRotina(emp,3,"venda%").insert();
		 
		 new PapelRotina(emp,4,"producao%").insert();

		 new PapelRotina(emp,6,"estoque%").insert();
		 
		 new PapelRotina(emp,8,"rh").insert();
		 new PapelRotina(emp,8,"rh.ponto").insert();
		 
		 new PapelRotina(emp,7,"financeiro.%").insert();
	 }
	 /**
	  * If no CC with this code exists, the Mesa is saved with CC 0.
	  */
	 private static void criaMesasPadrao(int emp) throws SQLException {
		 //Mesa de sócio com o CC de desconto, se existir
		 CC c = new CC(emp).setCodigo("X.Desc.Tipo.Soc").retrieve();
		 int cc;
		 if (c==null)cc=0;
		 else cc = c.getCC();
		 new Mesa(emp,1).setDesc("X-Socio").setCCDesconto(cc).insert();
	 }

	/**
	 * Returns the request parameter p, and throws when it is missing or empty.
	 */
	private static String getNaoVazio(HttpServletRequest request, String p) {
		String result = request.getParameter(p);
		if (result==null || result.isEmpty())throw new RuntimeException("Parametro "+p+" não pode ser vazio") ;
		return result;
	}

	public static class P {
		public static final String TAB="_tab";
		public static final String KEY="_key";
		public static final String ANTERIOR="_anterior";
		public static final String KEY_VALOR="_keyvalor";
		public static final String COLUNA="_coluna";
		public static final String VALOR="_valor";
	}

	/**
	 * Insere o usuário (se ainda não existir) e o vincula à empresa, retorna usr
	 */
	public static int insertUsuario(int emp,String nome, String nomeCompleto, String email) throws SQLException {
		Usuario u = new Usuario().setEmail(email).retrieve();
		DB.startTransaction();
		if (u==null) {
			u=new Usuario()
					.setEmail(email)
					.setNome(nome)
					.setNomeCompleto(nomeCompleto)
					;
			u.insert();
		}
		EmpresaUsuario eu = new EmpresaUsuario(emp,u.getUsr());
		if (eu.retrieve()!=null)throw new ToInterfaceException("Usuário existente");
		eu
		.setAtivo(true)
		;
		eu.insert();
		
		DB.commitTransactionIfStartedInThisMethod();
		return u.getUsr();
	}

	/**
	 * Returns seNull when the variable has no row or an empty value string; otherwise it returns
	 * the int column.
	 */
	public static int getIntConfig(int emp,V variavel,int seNull) throws SQLException {
			Config c = getConfig(emp,variavel);
			if (c==null)return seNull;
			if (c.getValorString().isEmpty())return seNull;
			return c.getValorInt();
	}
	/**
	 * The date column is checked first. Otherwise the string is parsed with toDate_YYYY_MM_DD, and
	 * a parse failure gives null instead of an exception.
	 */
	public static Date getDateConfig(int emp, V variavel) throws SQLException {
		Config c = getConfig(emp,variavel);
		if (c==null)return null;
		if (c.getValorDate()!=null)return c.getValorDate();
		if (c.getValorString().isEmpty())return null;
		try{
			return Datetime.toDate_YYYY_MM_DD(c.getValorString());
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * Returns seNull when there is no row or the value string is empty; otherwise it returns the
	 * boolean value.
	 */
	public static boolean getBoooleanConfig(int emp,V variavel,boolean seNull) throws SQLException {
			Config c = getConfig(emp,variavel);
			if (c==null)return seNull;
			if (c.getValorString().isEmpty())return seNull;
			return c.getValorBoolean();
	}
	/**
	 * Returns "" only when no row exists; otherwise it returns the text column.
	 */
	public static String getStringConfig(int emp,V variavel) throws SQLException {
			Config c = getConfig(emp,variavel);
			if (c==null)return "";
			return c.getValorText();
	}
	/**
	 * Verifica a configuração: o valor padrão dela é obtido da enum V
	 */
	public static boolean getBoooleanConfig(int emp,V variavel) throws SQLException {
			Config c = getConfig(emp,variavel);
			if (c==null || c.getValorString().isEmpty()) {
				String s = variavel.getDefault();
				if ("|S|SIM|T|TRUE|Y|YES|".contains("|"+s+"|"))return true; 
				else return false;
			}
			return c.getValorBoolean();
	}
	/**
	 * Values of the Navegacao group, with defaults applied, in the form getConfigParaPagina
	 * builds.
	 */
	public static Json getConfigNavegacao(int emp)throws SQLException {
		return getConfigParaPagina(emp,V_NAVEGACAO);
	}
	/**
	 * Para retornar para o frontEnd e aplicar configurações
	 */
	public static Json getConfigParaPagina(int emp, V[] vv) throws SQLException {
		V[] vs = vv.clone();
		String sql = "select * "
				+ " from Config where emp=? and cfg_variavel in (";
		String delim = "";
		for(V v:vs) {
			sql+=delim+"'"+v.toString()+"'";;
			delim=",";
		}
		sql+=")";
		Json result = new Json();
		RecordList<Config> cc = new Config().retrieveListParameters(sql,emp);
		for (Config c:cc){
			result.set(c.getVariavel(),c.getValorString());
		}
		for (V v:vs) {
			if (!v.getDefault().isEmpty()) {
				String s = result.getString(v.name());
				if (s.isEmpty())result.set(v.name(),v.getDefault());
			}
		}
		return result;
	}
}
