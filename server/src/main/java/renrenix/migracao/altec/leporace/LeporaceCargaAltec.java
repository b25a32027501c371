/*
 * Copies a restaurant's data from a SQL Server database into this application's entity tables for
 * one company code (emp). Each loading step opens its own JDBC connection through getConnection
 * and reads source rows. SqlDB.loadEntity maps every row onto an Entity subclass by column name,
 * and the step saves it with insert. The delete helpers remove child rows before their parents,
 * and incremental loaders skip or resume from data already present. main runs only the table
 * survey in tabelas. The static usuarios cache lets the venda and contagem loaders match source
 * operator names to user ids through getUsr.
 */
package renrenix.migracao.altec.leporace;

import renrenix.cmds.ArquivoCmd;
import renrenix.cmds.EstoqueCmd;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.EmpresaUsuario;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Fornecedor;
import renrenix.entities.FornecedorProduto;
import renrenix.entities.GrupoProduto;
import renrenix.entities.Local;
import renrenix.entities.Log;
import renrenix.entities.Papel;
import renrenix.entities.PapelRotina;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoIO;
import renrenix.entities.Turno;
import renrenix.entities.Usuario;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import renrenix.nfe.NFeMapper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.FlagTerm;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.SqlDB;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.util.Util;

/**
 * Holds only static members; every step takes the company code explicitly, and getUsr's user cache
 * is the one piece of state shared between calls.
 */
public class LeporaceCargaAltec {
	/**
	 * Width of every column in the test copy tables and the most characters loadTestEntity keeps
	 * per value; a 60-character value is stored as its first 50 characters.
	 */
	private static final int VARCHAR_SIZE = 50;
	/**
	 * getConnection loads this JDBC driver class before DriverManager opens uri.
	 */
	private static final String	driver					= "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	private static final String	email					= "";
	private static final String	pass					= "secret";
	private static final String password = "";
	/**
	 * server, email and password are the IMAP host and login that xmlNoEmail passes to
	 * store.connect.
	 */
	private static final String server = "";
	/**
	 * Connection string getConnection hands to DriverManager; it names the source database as well
	 * as the login.
	 */
	private static final String uri = "jdbc:sqlserver://localhost\\sqlexpress;databaseName=Delivery;user=sa;password=secret";
	private static final String user = "sa";
	/**
	 * Filled on the first getUsr call for the emp given then, and reused by later calls while it
	 * holds at least one user.
	 */
	private static List<Usuario> usuarios;
	
	/**
	 * Orders table entities by the row count "q" that loadTabela stores, smallest first; a table
	 * with q 5 sorts before one with q 12.
	 */
	static Comparator<Entity>	comparadorQ				= new Comparator<Entity>() {
															@Override
															public int compare(Entity o1, Entity o2) {
																int result = o1.getInt("q") - o2.getInt("q");
																return result;
															}
														};
    private static final Logger LOGGER = Logger.getLogger(LeporaceCargaAltec.class);
														
	/**
	 * Only the source table survey runs from here; the loading and cleanup steps are called by no
	 * code path starting at main.
	 */
	public static void main(String[] args) throws Exception 
	{
		tabelas();
	}	
	
	/**
	 * Removes the company's data loaded from date dt and sale number vd onward so a load can be
	 * repeated. Children go first: Mesa references to the sales are cleared, and VendaCliente,
	 * VendaItem, VendaPagamento and NF rows are deleted before Venda. Turno rows are deleted last.
	 * Log rows are deleted for the whole company regardless of date. Dates are written as
	 * yyyy-MM-dd text and compared with >=.
	 */
	private static void limpaDadosDeTeste(int emp, Date dt, int vd) throws SQLException {
		String sql;
		sql = "delete FROM Log where emp="+emp;
		new Log().execUpdate(sql);
		// Only stock movements tied to a shift (trn not null) on or after dt are removed; count
		// and purchase movements stay.
		sql = "delete FROM ProdutoIO where emp="+emp+" and trn is not null" 
				+ " and pio_data>='"+Datetime.formatDate(dt, "yyyy-MM-dd")+"'";
		new Venda().execUpdate(sql);
		// Tables still pointing at removed sales are released before the Venda rows they reference
		// are deleted.
		sql = "update Mesa set vd=null where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM VendaCliente where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM VendaItem where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM VendaPagamento where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM NF where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM Venda where emp="+emp+" and vd>="+vd;
		new Venda().execUpdate(sql);
		sql = "delete FROM Turno where emp="+emp+" and trn_dtgerencial>='"+Datetime.formatDate(dt, "yyyy-MM-dd")+"'";
		new Venda().execUpdate(sql);
	}	
	
	/**
	 * Lists the company's files whose products are not yet associated, treating a null flag as
	 * 'N', oldest first. The joins bring supplier alias, user name and any linked purchase. Only
	 * the first five characters of the content are selected to keep the list light, so each file
	 * is fully reloaded with retrieve before ArquivoCmd.geraCompra builds its purchase.
	 */
	private static void arquivoXmlProcessa(int emp) throws Exception {
		String sql 
		= " select a.Emp,a.Arq,a.Frn, a.Usr,a.Arq_Tipo,a.Arq_Chave ,a.Arq_Path, a.Arq_Data"
			+ ", a.Arq_DtPagamento, a.Arq_Erro, a.Arq_Valor, a.Arq_Processado ,a.Arq_Descartado, a.Arq_ProdutosAssociados ,a.Arq_NSU "  
			+ " ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque"
			+ " ,left(arq_conteudo,5) as arq_conteudo"
			+ ",f.frn_alias, u.usr_nome"
		+ " from Arquivo a  "
			+" left join Fornecedor f on f.emp=a.emp and f.frn=a.frn   "
			+" left join Usuario u on u.usr=a.usr  "
			+" left join Compra c on c.emp=a.emp and c.arq=a.arq " 
		+" where a.Emp="+emp+" and ifnull(a.arq_produtosassociados,'N')<>'S'"
		+" order by arq_data"
		;
		List<Arquivo> arqs = new Arquivo().retrieveList(sql);
		for (Arquivo a : arqs) {
			ArquivoCmd.geraCompra(a.retrieve());
		}
	}

	/**
	 * Same listing as arquivoXmlProcessa but restricted to files whose purchase has no stock date;
	 * because the condition is on the left-joined Compra, files with no purchase row at all also
	 * qualify.
	 */
	private static void compraRecebe(int emp) throws Exception {
		String sql 
		= "select a.Emp,a.Arq,a.Frn, a.Usr,a.Arq_Tipo,a.Arq_Chave ,a.Arq_Path, a.Arq_Data"
			+ ", a.Arq_DtPagamento, a.Arq_Erro, a.Arq_Valor, a.Arq_Processado ,a.Arq_Descartado, a.Arq_ProdutosAssociados ,a.Arq_NSU "  
			+ " ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque"
			+ " ,left(arq_conteudo,5) as arq_conteudo"
			+ ",f.frn_alias, u.usr_nome"
		+ " from Arquivo a  "
			+" left join Fornecedor f on f.emp=a.emp and f.frn=a.frn   "
			+" left join Usuario u on u.usr=a.usr  "
			+" left join Compra c on c.emp=a.emp and c.arq=a.arq " 
		+" where a.Emp="+emp
		+" and c.cmp_dtestoque is null";
		List<Arquivo> arqs = new Arquivo().retrieveList(sql);
		for (Arquivo a : arqs) {
            Arquivo arquivo = a.retrieve();
		}
	}
	
	/**
	 * Picks the company's shifts that have no ProdutoIO movement yet, in shift order, and passes
	 * each to EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto.
	 */
	private static void turnosEstoque(int emp) throws SQLException {
		System.out.println("--------------------------------- estoqueVendas ");
		List<Turno> turnos = new Turno().retrieveList("select * from Turno t where emp="+emp + " and not exists(select * from ProdutoIO p where p.emp=t.emp and p.trn=t.trn) order by trn");
		for (Turno t : turnos) {
			EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(emp, t.getTrn());
		}
	}

	/**
	 * Rebuilds stock counts: previous count movements are deleted first, so running it twice does
	 * not duplicate them. Source rows of operation CONTAGEM or NOVO SALDO become ProdutoIO rows
	 * flagged as counts, carrying balance, real date, launch time and operator. They are ordered
	 * by product, then newest real date first.
	 */
	private static void contagem(int emp) throws Exception {
		System.out.println("--------------------------------- Contagem ");
		deleteContagem(emp);
		String sql = "select x.* from SISTB006_PRODUTO_MOVIMENTO x where no_operacao in ('CONTAGEM','NOVO SALDO') order by x.co_produto,x.dt_movimento_real desc, x.dt_movimento";
		Connection conn = getConnection();
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			ProdutoIO p = new ProdutoIO(emp)
					.setPrd(e.getInt("co_produto"))
					.setSaldo(e.getDouble("qt_volume"))
					.setData(e.getDate("dt_movimento_real"))
					.setHrLancamento(e.getDate("dt_movimento"))
					.setUsr(getUsr(emp, e.getTrimmedString("co_operador")))
					.setContagem(true);
			System.out.println(p+"             "+e);
			p.insert();
		}
		rs.close();
		stmt.close();
		conn.close();	
	}

	/**
	 * Only rows flagged pio_contagem='S' are removed, leaving shift and purchase movements alone.
	 */
	private static void deleteContagem(int emp) throws SQLException {
		new ProdutoIO().execUpdate("delete from ProdutoIO where pio_contagem='S' and emp="+emp);
	}
	
	private static void xmlProcessa(int emp) throws Exception {
		deleteCompras(emp);
		// Unprocessed files of the company ordered by date and then id, read after all the
		// company's purchases were deleted.
		String sql = "select emp,arq,frn,arq_tipo,arq_data,arq_chave, arq_produtosassociados from Arquivo where arq_processado is null and emp="+emp+" order by arq_data,arq";
		List<Arquivo> list = new Arquivo().retrieveList(sql);
		for (Arquivo a : list) {
			Arquivo arquivo = new Arquivo(a.getEmp(), a.getArq()).retrieve();
		}
	}

	
	/**
	 * Loads NF-e XML attachments from an IMAP inbox opened read-only. Each multipart message with
	 * a disposition-attachment part whose name ends in .xml has its sender and content read.
	 * NFeMapper.processaArquivo then fills the file type and key. The file is inserted only when
	 * no Arquivo with the same type and key exists, so rerunning over the same mailbox adds
	 * nothing twice.
	 */
	private static void xmlNoEmail(int emp) throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "");

		props.setProperty("mail.smtp.socketFactory.port", "465");
		props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.auth", "true");

		props.setProperty("mail.smtp.port", "465");

		Store store = Session.getDefaultInstance(props, null).getStore("imaps");
		store.connect(server, email, password);
		Folder inbox = store.getFolder("inbox");
		inbox.open(Folder.READ_ONLY);

		int messageCount = inbox.getMessageCount();
		System.out.println("Total Messages:- " + messageCount);
		// With true the term matches messages whose SEEN flag is set, that is messages already
		// read.
		FlagTerm ft = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
		
		Message[] messages = inbox.search(ft);
		System.out.println("------------------------------");
		int i0;
		// The scan starts at this index of the search result, so earlier matches are skipped.
		i0 = 335;
		for (int i = i0; i < messages.length; i++) {
		Message m = messages[i];
		if (m.getContentType().contains("multipart")) {
		Multipart multiPart = (Multipart) m.getContent();
		for (int j = 0; j < multiPart.getCount(); j++) {
		MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);
		if ("attachment".equalsIgnoreCase(part.getDisposition())) {
			if (part.getFileName().toLowerCase().endsWith(".xml")) {
				String from = m.getFrom()[0].toString();
				// Keeps only the text between the first '<' and the last '>', so "Loja <box>"
				// becomes "box"; a sender with no '<' is used as is.
				if (from.indexOf('<')!=-1) {
					from = from.substring(from.indexOf('<')+1, from.lastIndexOf('>'));
				}
				System.out.println(m.getSentDate()+"  "+part.getFileName()+"   "+from+"  "+m.getSubject());

				InputStream is = part.getInputStream();
				String content = FileUtil.loadStringInputStream(is);
				is.close();
				Arquivo a = new Arquivo(emp)
						.setData(m.getSentDate())
						.setConteudo(content);
				try {
					NFeMapper.processaArquivo(a);
					// Path records origin, sender, type and key, giving each loaded file a
					// readable source label.
					a.setPath("Imap:"+from+"|"+a.getTipo()+"-"+a.getChave());
					if (new Arquivo().setTipo(a.getTipo()).setChave(a.getChave()).retrieve() != null) {
						System.out.println("J\u00e1 carregado..."+a+"\n\n");
					} else {
						a.insert();a.hide("arq_conteudo");
						System.out.println((i+"")+"   "+a+"\n\n");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		}
		}
		}
		
		inbox.close(true);
		store.close();
	}

	
	/**
	 * Marks as sold ('S') every company product that appears in at least one VendaItem, then has
	 * EstoqueCmd.calculaCompraVenda7e30Produtos recompute its purchase and sale figures.
	 */
	private static void produtoDetalhes(int emp) throws Exception {
		String sql = "update Produto p set Prd_Venda='S' where emp=" + emp + "\n"
				+ " and exists (select * from VendaItem v where v.Emp=p.Emp and v.Prd=p.Prd)";
		new Produto().execUpdate(sql);
		EstoqueCmd.calculaCompraVenda7e30Produtos(emp);
	}
	
	/**
	 * Each call loads the driver and opens a new connection to the source database; the caller is
	 * the one that closes it.
	 */
	private static Connection getConnection() throws SQLException, ClassNotFoundException {
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(uri);
		return conn;
	}
	
	/**
	 * Counts every source table and samples one row from it, then copies the non-empty ones;
	 * tables with q 0 are skipped before anything is printed or created.
	 */
	private static void copiaTabelas(Connection conn) throws SQLException {
		List<Entity> tabelas = loadTabelas(conn);
		for (Entity t : tabelas) {
			loadTabela(conn, t);
			if (t.getInt("q") == 0) continue;
			System.out.println(t);
			copiaTabela(conn, t);
		}
	}

	
	/**
	 * Recreates the table under the test schema with one varchar(VARCHAR_SIZE) column per key of
	 * t. Those keys come from the sample row loadTabela stored, minus the helper keys q and
	 * tablename, and a failed drop is ignored so a missing table is fine. Rows are then streamed
	 * forward-only and inserted as truncated text. The counter check runs after each insert, so at
	 * most 30001 rows are copied: the break fires when c reaches 30001.
	 */
	private static void copiaTabela(Connection conn, Entity t) throws SQLException {
		try {
			new Entity().execUpdate("drop table test." + t.getString("tablename"));
		} catch (Exception e) {
		}
		String sql = "create table test." + t.getString("tablename") + " (";
		String delim = "";
		Set campos = t.keySet();
		
		Iterator it = campos.iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			
			if (key.equals("q")) continue;
			if (key.equals("tablename")) continue;
			
			sql += delim + key + " varchar(" + VARCHAR_SIZE + ")";
			delim = ",";
		}
		sql += ")";		
		new Entity().execUpdate(sql);
		
		String sql1 = "select * from " + t.getString("tablename");
		Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = stmt.executeQuery(sql1);
		// Asks the driver to fetch rows in batches of 1000 instead of all at once.
		rs.setFetchSize(1000);

		List<Entity> list = new ArrayList<>();
		int c = 0;
		int i = 0;
		while (rs.next()) {
			Entity e = new Entity();
			loadTestEntity(rs, e, false);
			System.out.print((++i)+"   ");
			
			e.setTable(t.getString("tablename")).insert();
				// Clearing the entity after its insert drops the row's values before the next row
				// is read.
				e.clear();
				if (++c > 30000) break;
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * Carrega a linha atual do result set na entidade, com os valores como texto de até VARCHAR_SIZE caracteres.
	 * 
	 * @param rs O objeto ResultSet.
	 * @param entity Entidade de saida.
	 * @param nulls Entidade terá NULOS?
	 * @throws SQLException
	 */
	public static void loadTestEntity(ResultSet rs, Entity<?> entity, boolean nulls) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i);
			// A column whose label is null or empty falls back to its column name.
			if (column == null || "".equals(column)) column = meta.getColumnName(i);
			Object value = rs.getObject(i);
			// With nulls false, null columns are left out; with nulls true they are stored as the
			// text "null", since ""+null gives that.
			if (value != null || nulls) {
				if (value instanceof java.sql.Date) {
					// Dates and timestamps become yyyy-MM-dd HH:mm:ss text so every value fits a
					// varchar column.
					value = Datetime.formatDate(new Date(((java.sql.Date)value).getTime()), "yyyy-MM-dd HH:mm:ss");
				} else if(value instanceof Timestamp) {
					Timestamp t = ((Timestamp)value);
					try {
						value = Datetime.formatDate(new Date(t.getTime()), "yyyy-MM-dd HH:mm:ss");
					} catch (Exception e) {
						// If formatting fails, the timestamp's epoch milliseconds are stored as
						// text instead.
						System.gc();
						value = ""+t.getTime();
					}
				}
				String s = ""+value;
				if (s.length()>VARCHAR_SIZE) s = s.substring(0, VARCHAR_SIZE);
				// Keys are lower-cased, so lookups such as getString("tablename") work whatever
				// case the source columns use.
				entity.set(column.toLowerCase(), s, false);
			}
		}
	}

	/**
	 * Lists the source tables and counts each one. A table whose count or sample fails is printed
	 * and skipped. Afterwards only tables with at least 20 rows are printed, each with its sample
	 * row.
	 */
	private static void tabelas() throws SQLException, ClassNotFoundException {
		Connection conn = getConnection();
		List<Entity> tabelas = loadTabelas(conn);
		for (Entity t : tabelas) {
			try {
				loadTabela(conn, t);
			} catch(Exception e) {
				System.err.println("Falhou: "+t+"   "+e.getMessage());
			}
		}

		for (Entity t : tabelas) {
			if (t.getInt("q")<20) continue;
			System.out.println(t.getString("tablename") +" - "+t);
		}
		conn.close();
	}	
	
	/**
	 * Copies product groups. Source columns are aliased to grp and grp_desc so loadEntity fills
	 * the GrupoProduto fields. Groups whose (emp, grp) already exists are skipped, and new ones
	 * are inserted as active. The returned list holds only the groups inserted in this run.
	 */
	public static List<GrupoProduto> grupos(int emp) throws Exception 
	{
		// Conecta no banco
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- grupoProdutos ");
		String sql = "select g.Grupo as grp, g.descricao as grp_desc"
		+"\n from Grupo g "
		+"\n order by grp";		
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
		ResultSet rs = stmt.getResultSet();
		
		List<GrupoProduto> result = new ArrayList<GrupoProduto>();
		
		while (rs.next()) {
			GrupoProduto x = new GrupoProduto();
			SqlDB.loadEntity(rs, x, true);
			if (new GrupoProduto(emp, x.getGrp()).retrieve() != null) continue;
			x.setEmp(emp).setAtivo(true);
			x.insert();
			result.add(x);
		}
		rs.close();
		stmt.close();
		conn.close(); // Caso lance uma exceção, não fecha o statement nem a connection.
		return result;
	}
	
	/**
	 * First ensures three fixed forms exist: 1 DINHEIRO with NF-e payment type 01, 2 CHEQUE with
	 * type 02 and 2 days, and -1 ERRO with type 99, inactive. vendaSumarios books unexplained
	 * payment differences on form -1. Source forms that have at least one payment in finanpag are
	 * then copied, with Tipo D, C and T mapped to 01, 03 and 07, and anything else to 99.
	 */
	public static List<FormaPagamento> formasPagamento(int emp) throws Exception 
	{
		// Conecta no banco
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- formasPagamento ");
		
		if (new FormaPagamento(emp, 1).retrieve() == null) {
			new FormaPagamento(emp, 1)
			.setDesc("DINHEIRO")
			.setNFeTPAG("01")
			.setComissao(0.) 
			.setDias(0)
			.insert();
		}
		
		FormaPagamento fp = new FormaPagamento(emp, 2).retrieve();
		if (fp == null) {
			new FormaPagamento(emp, 2)
			.setDesc("CHEQUE")
			.setNFeTPAG("02")
			.setComissao(0.) 
			.setDias(2)
			.insert();
		}

		FormaPagamento fp1 = new FormaPagamento(emp, -1).retrieve();
		if (fp1 == null) {
			new FormaPagamento(emp, -1)
			.setDesc("ERRO")
			.setNFeTPAG("99")
			.setInativo(true)
			.setComissao(0.) 
			.setDias(0)
			.insert();
		}
		
		String sql = "select f.Codigo as Fpg, Descricao as Fpg_Desc"
	      +",CASE "
		    +" WHEN Tipo='D' THEN '01' "
		    +" WHEN Tipo='C' THEN '03' "
		    +" WHEN Tipo='T' THEN '07' "
		    +" ELSE '99'"
		  +" END as Fpg_NFeTPag "
		+" from  FORMASPG f "
		+" where exists(select * from finanpag fp where fp.codigo=f.codigo)"
		+" order by Codigo ";
		
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
		ResultSet rs = stmt.getResultSet();
		
		List<FormaPagamento> result = new ArrayList<FormaPagamento>();
		
		while (rs.next()) {
			FormaPagamento e = new FormaPagamento();
			SqlDB.loadEntity(rs, e, true);
			// Skips a source form whose description appears inside this text, such as DINHEIRO or
			// CHEQUE; vendaPagamento maps source codes 101 and 110 to forms 1 and 2 instead.
			if ("DINHEIRO|CHEQUES".indexOf(e.getDesc())!=-1) continue;  
			e.setEmp(emp).setFpg(e.getFpg());
			// Forms already present under the same (emp, fpg) are not inserted again, so reruns
			// only add new codes.
			if (e.retrieve() != null) continue;
			e.setInativo(false);
			e.insert();
			result.add(e);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}
	
	/**
	 * Copies suppliers that appear in some purchase or whose CNPJ issued some stored XML note. A
	 * supplier whose CNPJ already exists for the company is skipped. The alias is the trade name,
	 * or the legal name when the trade name is empty. The source supplier code becomes frn.
	 */
	public static List<Fornecedor> fornecedor0(int emp) throws Exception 
	{
		// Conecta no banco
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- Fornecedor ");
		String sql = "select f.*"
		+"\n from  SISTB010_FORNECEDOR f "
		+"\n where exists(select * from SISTB073_COMPRA c where f.co_fornecedor=c.co_fornecedor)"
		+"\n or exists(select * from SISTB400_XML_INFORMACOES_NOTA x where f.NU_CGC=x.CO_CNPJ_EMISSOR_XML)"
		;

		
		System.out.println(sql);
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
		ResultSet rs = stmt.getResultSet();
		
		List<Fornecedor> result = new ArrayList<Fornecedor>();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			String cnpj = e.getTrimmedString("nu_cgc");
			if (new Fornecedor(emp).setCNPJ(cnpj).retrieve() != null) continue;
			String fantasia = e.getTrimmedString("no_fantasia");
			String alias = fantasia;
			String razao = e.getTrimmedString("no_fornecedor");
			if (alias.isEmpty()) alias = razao;
			// Each phone is area code plus number, trimmed, so an empty area code leaves just the
			// number.
			String fone1 = (e.getTrimmedString("nu_ddd1")+" "+e.getTrimmedString("nu_telefone1")).trim();
			String fone2 = (e.getTrimmedString("nu_ddd2")+" "+e.getTrimmedString("nu_telefone2")).trim();
				
			Fornecedor x = new Fornecedor()
				.setEmp(emp)
				.setFrn(e.getInt("co_fornecedor"))
				.setAlias(alias)
				.setRazao(razao)
				.setFantasia(fantasia)
				.setCNPJ(cnpj)
				.setEMAIL(e.getTrimmedString("no_email"))
				;
			// With both phones the stored value is "phone1 / phone2", with one only that one, and
			// with neither no phone is set.
			if (!(fone1+fone2).isEmpty()) {
				String fone = fone1;
				if (fone1.isEmpty()) fone = fone2;
				else if (!fone2.isEmpty()) fone += " / "+fone2;
				x.setFone(fone);
			}
			System.out.println(x+"             "+e);
			x.insert();
			result.add(x);
			e.clear();
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}
	
	/**
	 * Builds supplier product codes from the stored XML notes. Each note item is joined to its
	 * supplier by issuer CNPJ and to the de-para mapping by item code and CNPJ. The GROUP BY
	 * collapses repeats and keeps the newest note number as xxx. Sorting by supplier, product,
	 * item code and xxx descending puts each code's newest note first. The mapping's multiplier
	 * becomes the conversion factor.
	 */
	private static void fornecedorProduto1ProdutoFornecedor(int emp) throws SQLException, IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		Connection conn = getConnection();
		System.out.println("--------------------------------- FornecedorProduto ");
		// Processa os arquivos XML do sistema, ligando com Fornecedor e ProdutoFornecedor.
		String sql = "SELECT d.co_produto, d.nu_multiplicador"
				+ "\n    , xml.CO_PRODUTO_ITEM_XML"
				+ "\n    , xml.DE_PRODUTO_ITEM_XML"
				+ "\n    , xml.DE_UNID_COM_ITEM_XML"
				+ "\n    , xml.CO_PRODUTO as prd"
				+ "\n    , xml.NO_PRODUTO"
				+ "\n    , xml.co_ncm_item_xml, xml.co_ean_item_xml, xml.nu_tipo_tributos"
				+ "\n    , f.co_fornecedor, f.nu_cgc"
				+ "\n    , max(xml.nu_informacoes_nota_xml) as xxx"
				+ " FROM (select x.CO_CNPJ_EMISSOR_XML, x.nu_informacoes_nota_xml"
				+ "   , i.CO_PRODUTO_ITEM_XML, i.DE_PRODUTO_ITEM_XML, i.DE_UNID_COM_ITEM_XML"
				+ "   , i.CO_PRODUTO, i.NO_PRODUTO"
				+ "   , i.co_ncm_item_xml, i.co_ean_item_xml, i.nu_tipo_tributos"
				+ "      from SISTB400_XML_INFORMACOES_NOTA AS x "
				+ "         INNER JOIN SISTB401_XML_ITEM_NOTA AS i ON x.NU_INFORMACOES_NOTA_XML = i.NU_INFORMACOES_NOTA_XML"
				+ "     ) xml"
				+ " INNER JOIN SISTB010_FORNECEDOR AS f"
				+ "        ON (f.NU_CGC=xml.CO_CNPJ_EMISSOR_XML)"
				+ "  INNER JOIN SISTB403_XML_DEPARA_PRODUTO AS d "
				+ "        ON (xml.CO_PRODUTO_ITEM_XML = d.CO_PRODUTO_ITEM_XML) "
				+ "            AND (xml.CO_CNPJ_EMISSOR_XML = d.CO_CNPJ_EMISSOR_XML)"
				+ " GROUP BY d.co_produto, d.nu_multiplicador"
				+ "    , xml.CO_PRODUTO_ITEM_XML"
				+ "    , xml.DE_PRODUTO_ITEM_XML"
				+ "    , xml.DE_UNID_COM_ITEM_XML"
				+ "    , xml.CO_PRODUTO"
				+ "    , xml.NO_PRODUTO"
				+ "    , xml.co_ncm_item_xml, xml.co_ean_item_xml, xml.nu_tipo_tributos"
				+ "    , f.co_fornecedor, f.nu_cgc"
				+ "\norder by f.co_fornecedor,d.co_produto,xml.CO_PRODUTO_ITEM_XML, xxx desc"
		;
		System.out.println(sql);

		
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		
		String anterior = "ihd*&*(db";

		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);

			String cnpj = e.getString("nu_cgc");
			// The supplier is looked up by its source code first, then by CNPJ when that code was
			// not loaded.
			Fornecedor f = new Fornecedor(emp, e.getInt("co_fornecedor")).retrieve();
			if (f == null) {
				f = new Fornecedor(emp).setCNPJ(cnpj).retrieve();
				if (f == null) {
					System.out.println("Nao deveria acontecer");
				}
			}
			// Codes already stored for this supplier are skipped, so reruns add only new ones.
			if (new FornecedorProduto(emp, f.getFrn(), e.getTrimmedString("co_produto_item_xml")).retrieve() != null) continue;
			
			int idTipoTributos = e.getInt("nu_tipo_tributos");
			
			FornecedorProduto x = new FornecedorProduto()
				.setEmp(emp)
				.setFrn(f.getFrn())
				.setFpr(e.getTrimmedString("co_produto_item_xml"))
				.setDesc(e.getTrimmedString("de_produto_item_xml"))
				.setConversao(e.getInt("nu_multiplicador"))
				.setNCM(e.getTrimmedString("co_ncm_item_xml"))
				.setEAN(e.getTrimmedString("co_ean_item_xml"))
				.setUnid(e.getTrimmedString("de_unid_com_item_xml"))
				;
			// Consecutive rows with the same supplier and item code are skipped, so only the
			// first, newest-note row of each run is inserted; the starting value only has to
			// differ from any real key.
			String key = x.getFrn()+"-"+x.getFpr();
			if (key.equals(anterior)) continue;
			else anterior = key;
			System.out.println(x+"             "+e);
			x.insert();
			x.clear();
			e.clear();
		}
		rs.close();
		stmt.close();
		conn.close();
	}
	
	/**
	 * Purchases and supplier product codes are removed before the suppliers they point to.
	 */
	private static void deleteFornecedor(int emp) throws SQLException {		
		deleteCompras(emp);
		deleteFornecedorProduto(emp);
		new Fornecedor().execUpdate("delete from Fornecedor where emp="+emp);
	}

	/**
	 * Purchase items, and the stock movements tied to them, are deleted before the supplier codes
	 * they use.
	 */
	private static void deleteFornecedorProduto(int emp) throws SQLException {
		deleteCompraItens(emp);
		new FornecedorProduto().execUpdate("delete from FornecedorProduto where emp="+emp); 
	}

	/**
	 * Sale payments are deleted first since they reference the payment forms.
	 */
	private static void deleteFormasPagamento(int emp) throws SQLException {		
		deleteVendaPagamentos(emp);
		new FormaPagamento().execUpdate("delete from FormaPagamento where emp="+emp);
	}
	
	private static void deleteVendaItens(int emp) throws SQLException {
		new VendaItem().execUpdate("delete from VendaItem where emp="+emp);
	}

	private static void deleteVendaPagamentos(int emp) throws SQLException {
		new VendaPagamento().execUpdate("delete from VendaPagamento where emp="+emp);
	}

	/**
	 * Products, and everything hanging from them, go before the groups.
	 */
	private static void deleteGrupos(int emp) throws SQLException {
		deleteProdutos(emp);
		new GrupoProduto().execUpdate("delete from GrupoProduto where emp="+emp); 
	}

	/**
	 * Removes every stock movement, purchase item, sale item and supplier code of the company
	 * before its products.
	 */
	private static void deleteProdutos(int emp) throws SQLException {
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp);
		deleteCompraItens(emp);
		deleteVendaItens(emp);
		deleteFornecedorProduto(emp);
		new Produto().execUpdate("delete from Produto where emp="+emp); 
	}

	/**
	 * Purchase-linked stock movements (cmp not null) go before the purchase items.
	 */
	private static void deleteCompraItens(int emp) throws SQLException {
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and cmp is not null");
		new CompraItem().execUpdate("delete from CompraItem where emp="+emp);
	}

	private static void deleteCompraDuplicatas(int emp) throws SQLException {
		new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp="+emp);
	}
	
	/**
	 * Resumes the sales load from the highest shift number already present in Venda. That shift is
	 * reloaded too, because vendasDoTurno first deletes its sales, and every later shift is
	 * loaded. System.gc runs between shifts.
	 */
	private static void vendas(int emp) throws Exception {
		System.out.println("--------------------------------- Vendas ");
		Turno tt = new Turno().retrieveOne("select max(trn) as trn from Venda where emp="+emp);
		int trn = tt.getTrn();
		List<Turno> turnos = new Turno().retrieveList("select * from Turno where emp="+emp+" and trn>="+trn);
		for (Turno t : turnos) {
			vendasDoTurno(emp, t);
			System.gc();
		}
	}
	
	/**
	 * Bulk-fills values left empty by the loaders, each UPDATE scoped to the company. Forms whose
	 * description contains Troco are set inactive, every form's NF-e payment type is derived from
	 * keywords, then Troco forms are set back to active. The nested if tests the keywords in
	 * order, so a description containing both CRED and DEB gets 03. One matching none of them gets
	 * null.
	 */
	private static void sumarios(int emp) throws Exception {
		String sql;
		sql = "update FormaPagamento \n"
				+ "  set fpg_inativo='S' where emp="+emp+" and fpg_desc like '%Troco%'";
		new FormaPagamento().execUpdate(sql);
		
		sql = "update FormaPagamento \n"
				+ "  set fpg_nfetpag="
				+ "if(fpg_desc like '%CRED%', '03'"
				+ "   ,if(fpg_desc like '%DEB%', '04'"
				+ "     ,if(fpg_desc like '%DINH%', '01'"
				+ "       ,if(fpg_desc like '%CHEQ%', '02'"
				+ "         ,if(fpg_desc like '%Conta%', '99'"
				+ "           ,if(fpg_desc like '%Diner%', '03'"
				+ "             ,if(fpg_desc like '%Amex%', '03'"
				+ "             ,if(fpg_desc like '%electr%', '04'"
				+ "             ,if(fpg_desc like '%cabal%', '99'"
				+ "             ,null))"
				+ "            ))"
				+ "            )"
				+ "          )"
				+ "         )"
				+ "       )"
				+ "      ) where emp="+emp;
		new FormaPagamento().execUpdate(sql);

		sql = "update FormaPagamento \n"
				+ "  set fpg_inativo='N' where emp="+emp+" and fpg_desc like '%Troco%'";
		new FormaPagamento().execUpdate(sql);

		
		// A product takes the NF-e origin of its supplier codes only when all of them agree (min
		// equals max); otherwise, or with no codes, it keeps its current value.
		sql = "update Produto p \n"
				+ "  set p.prd_nfeorigem="
				+ "\n   ( select if(min(fp.fpr_origem)=max(fp.fpr_origem), max(fp.fpr_origem), p.prd_nfeorigem) from FornecedorProduto fp "
				+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
				+ "\n  )"
				+ "\n where p.prd_nfeorigem is null and p.emp="+emp;
		new Produto().execUpdate(sql);
				
		sql = "update Produto p \n"
				+ "  set p.prd_nfecsosn="
				+ "\n   ( select if(min(fp.fpr_csosn)=max(fp.fpr_csosn), max(fp.fpr_csosn), p.prd_nfecsosn) from FornecedorProduto fp "
				+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
				+ "\n  )"
				+ "\n where p.prd_nfecsosn is null and p.emp="+emp;
		new Produto().execUpdate(sql);
		
		// CSOSN normalization: codes 10, 30, 70, 201, 202, 500 and 900 all become 500, and the
		// next update turns any other non-null code into 102; 201 ends as 500, 101 as 102.
		sql = "update Produto p \n"
				+ "  set p.prd_nfecsosn='500'"
				+ "\n where p.prd_nfecsosn in ('10','30','70','201','202','500','900') "
				+ "   and p.emp="+emp;
		new Produto().execUpdate(sql);

		sql = "update Produto p \n"
				+ "  set p.prd_nfecsosn='102'"
				+ "\n where p.emp="+emp
				+ " and (p.prd_nfecsosn not in ('10','30','70','201','202','500','900','102')) "
				+ " and (p.Prd_NFeCSOSN is not null)";
		new Produto().execUpdate(sql);

		
		
		sql = "update Produto p \n"
				+ "  set p.prd_nfencm="
				+ "\n   ( select if(min(fp.fpr_ncm)=max(fp.fpr_ncm), max(fp.fpr_ncm), p.prd_nfencm) from FornecedorProduto fp "
				+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
				+ "\n  )"
				+ "\n where p.prd_nfencm is null and p.emp="+emp;
		new Produto().execUpdate(sql);

		// Every company sale item is marked with status K and treated as delivered by the user who
		// launched it.
		sql = "update VendaItem vi \n"
				+ "  set vi.itm_status='K', vi.usr_entregou=vi.usr_lancou"
				+ "\n where vi.emp="+emp;
		new VendaItem().execUpdate(sql);

		// A shift's start time is the earliest vd_hrprimeiro among its sales, and every shift gets
		// status X.
		sql = "update Turno t \n"
				+ "  set t.trn_hrinicio ="
				+ "\n   ( select min(vd_hrprimeiro) from Venda v "
				+ "\n     where v.emp=t.emp and v.trn=t.trn "
				+ "\n  ), t.trn_status='X'"
				+ "\n where t.emp="+emp;
		new Turno().execUpdate(sql);


		// Closing time is the launch time of the payment with the highest number in that sale.
		sql = "update Venda v "
				+ "\n  set v.vd_hrfechamento = "
				+ "\n   ( select p.pag_hrlancamento from VendaPagamento p "
				+ "\n     inner join (select x.emp, x.vd, max(x.pag) as pag from VendaPagamento x group by x.emp, x.vd) y"
				+ "\n        on y.emp=p.emp and y.vd=p.vd and y.pag=p.pag"
				+ "\n     where v.emp=p.emp and v.vd=p.vd "
				+ "\n  )"
				+ "\n   where vd_hrfechamento is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		// usr_pagou is the user who launched the sale's lowest-numbered payment; usr_abriu below
		// uses the lowest-numbered item.
		sql = "update Venda v "
				+ "\n  set v.usr_pagou = "
				+ "\n   ( select p.usr_lancou from VendaPagamento p "
				+ "\n     inner join (select x.emp, x.vd, min(x.pag) as pag from VendaPagamento x group by x.emp, x.vd) y"
				+ "\n        on y.emp=p.emp and y.vd=p.vd and y.pag=p.pag"
				+ "\n     where v.emp=p.emp and v.vd=p.vd "
				+ "\n  )"
				+ "\n   where usr_pagou is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.usr_abriu = "
				+ "\n   ( select p.usr_lancou from VendaItem p "
				+ "\n     inner join (select x.emp, x.vd, min(x.itm) as itm from VendaItem x group by x.emp, x.vd) y"
				+ "\n        on y.emp=p.emp and y.vd=p.vd and y.itm=p.itm"
				+ "\n     where v.emp=p.emp and v.vd=p.vd "
				+ "\n  )"
				+ "\n   where usr_abriu is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.vd_hrprimeiro = "
				+ "\n   ( select min(itm_hrlancamento) from VendaItem i "
				+ "\n     where v.emp=i.emp and v.vd=i.vd "
				+ "\n  )"
				+ "\n   where vd_hrprimeiro is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.vd_hrultimo = "
				+ "\n   ( select max(itm_hrlancamento) from VendaItem i "
				+ "\n     where v.emp=i.emp and v.vd=i.vd "
				+ "\n  )"
				+ "\n   where vd_hrultimo is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		// Full value is the sum of quantity times unit price; these totals only fill sales whose
		// field is still null.
		sql = "update Venda v "
				+ "\n  set v.vd_vrcheio = "
				+ "\n   ( select sum(i.itm_qtd*i.itm_vrunitario)"
				+ "\n      from VendaItem i "
				+ "\n     where i.emp=v.emp and i.vd=v.vd"
				+ "\n  )"
				+ "\n   where vd_vrcheio is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.vd_vrdescontos = "
				+ "\n   ( select sum(i.itm_vrdesconto)"
				+ "\n      from VendaItem i "
				+ "\n     where i.emp=v.emp and i.vd=v.vd"
				+ "\n  )"
				+ "\n   where vd_vrdescontos is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.vd_vrpagamentos = "
				+ "\n   ( select sum(p.pag_valor)"
				+ "\n      from VendaPagamento p "
				+ "\n     where p.emp=v.emp and p.vd=v.vd"
				+ "\n  )"
				+ "\n   where vd_vrpagamentos is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		sql = "update Venda v "
				+ "\n  set v.vd_qtditens = "
				+ "\n   ( select sum(i.itm_qtd)"
				+ "\n      from VendaItem i "
				+ "\n     where i.emp=v.emp and i.vd=v.vd"
				+ "\n  )"
				+ "\n   where vd_qtditens is null and v.emp="+emp;
		new Venda().execUpdate(sql);

		// This fills the sales whose vd_vrprodutos is still null. Repique = paid - (products +
		// discounts), and null when paid is less.
		sql = "update Venda v "
				+ "\n  set v.vd_vrprodutos = ifnull(v.vd_vrcheio,0)-ifnull(v.vd_vrdescontos,0) "
				+ ", v.vd_vrrepique = if(vd_vrpagamentos<(vd_vrprodutos+ifnull(v.vd_vrdescontos,0)), null,"
				+ " ifnull(v.vd_vrpagamentos,0)-(ifnull(v.vd_vrprodutos,0)+ifnull(v.vd_vrdescontos,0)))" 
				+ "  where vd_vrprodutos is null and v.emp="+emp;
		new Venda().execUpdate(sql);

	}


	/**
	 * Recomputes the totals of every sale in the shift through VendasCmd.updateVendaTotalizadores.
	 */
	private static void vendaTotalizadores(int emp, Turno t) throws Exception {
		int trn = t.getTrn();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v"
		+"\n   left join Turno t "
		+"\n      on t.emp=v.emp and t.trn=v.trn"
		+" where v.emp="+emp+" and v.trn="+trn);
		
		for (Venda venda : vendas) {
			VendasCmd.updateVendaTotalizadores(venda, true);
		}
	}

	/**
	 * Reloads the items of the shift's sales that have at least one discounted item in the source,
	 * matched through the shift's business date. Source sale codes are collected and the source
	 * connection is closed before the local sales are read. The local vd is matched directly
	 * against the source co_venda.
	 */
	private static void vendasDoTurnoSoItemDesconto(int emp, Turno t) throws Exception {
		// Conecta no banco
		Connection conn = getConnection();
		int trn = t.getTrn();
		String sql = "select v.* from SISTB007_Venda as v"
			+ " where v.dt_cadastro=?"
			+ " and exists( select * from SISTB008_Venda_ITEM i where i.co_venda=v.co_venda and i.vr_desconto_venda>0 )"
			+ " order by v.co_venda"
		;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(t.getDtGerencial().getTime()));
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		List<Integer> vds = new ArrayList<>();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			vds.add(e.getInt("co_venda"));
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();
		conn.clearWarnings();
		conn.close();

		// Nenhuma venda com item com desconto.
		if (vds.size()==0) return;
		Connection conn1 = getConnection();
		
		String sql1 = "select * from Venda v"
		+"\n   left join Turno t "
		+"\n      on t.emp=v.emp and t.trn=v.trn"
		+" where v.emp="+emp+" and v.trn="+trn + " and v.vd in (";
		String delim = "";
		for (int vd : vds) {
			sql1 += delim+vd;
			delim = ",";
		}
		sql1 += ")";
		
		
		List<Venda> vendas = new Venda().retrieveList(sql1);
		for (Venda v : vendas) {
			vendaItem(conn1, v);
		}		
		
		
		conn1.clearWarnings();
		conn1.close();
	}

	
	/**
	 * Rebuilds one shift's sales from the source. Its payments, items and sales are deleted first,
	 * children before parents, so a rerun does not duplicate them. Source finan rows dated within
	 * the shift's business day become Venda headers. Then, on a new connection, each sale gets its
	 * items and payments and vendaSumarios reconciles the totals. Items and payments locate their
	 * source rows through the idExterno set here.
	 */
	private static void vendasDoTurno(int emp, Turno t) throws Exception {
		
		// Conecta no banco
		Connection conn = getConnection();
		int trn = t.getTrn();
		
		new VendaPagamento().execUpdate("delete from VendaPagamento where emp="+emp
		+" and vd in (select vd from Venda where emp="+emp+" and trn="+trn+")");
		new VendaItem().execUpdate("delete from VendaItem where emp="+emp
		+" and vd in (select vd from Venda where emp="+emp+" and trn="+trn+")");
		new Venda().execUpdate("delete from Venda where emp="+emp+" and trn="+trn);

		// TOTALPAGO adds the six payment columns; the joins bring the table's description and the
		// discount reason text.
		String sql = "select v.*, m.Descricao as MesaDesc, d.Motivo " +
				"  , Dinheiro+Cheque+Cartao+Ticket+Vale+ContraVale as TOTALPAGO" +
		"\n from finan v"+
		"\n   left join Mesas m on m.Codigo=v.Mesa "+
		"\n   left join Descontos d on d.Codigo=v.MotivoDesconto and d.loja=v.loja "+
		"\nwhere v.Data>=? and v.Data<?\n";
		// The range is the business date up to, but excluding, the next day, so one shift reads
		// one calendar day.
		Date d0 = t.getDtGerencial();
		Date d1 = Datetime.sumDays(d0, 1);
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(d0.getTime()));
		stmt.setTimestamp(2, new Timestamp(d1.getTime()));
		System.out.println(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			
			String desc = e.getTrimmedString("mesadesc");
			// The table description is used when present, otherwise the table number.
			if (desc.isEmpty()) desc = e.getTrimmedString("mesa");
			Venda v = new Venda(emp)
			.setTrn(trn)
			.setDtGerencial(t.getDtGerencial())
			.setDtContabil(e.getDate("ddatafiscal"))
			.setDesc(desc)
			.setPessoas(e.getInt("pessoas"))
			.setECF(e.getString("ccf"));
			// idExterno has the form yyMMdd-numero-controleconta, for example yyMMdd-57-2 for
			// number 57 and control 2; vendaItem and vendaPagamento parse it back.
			String id = Datetime.formatDate(e.getDate("data"), "yyMMdd")+"-"+e.getInt("numero")+"-"+e.getInt("controleconta");
			v.setIdExterno(id);
			
			String nome = e.getTrimmedString("motoqueiro");
			int usr = getUsr(emp, nome);
			if (usr != 0) v.setUsrAbriu(usr);
						
			if (!e.getString("motivo").isEmpty()) v.setMotivoDesconto(e.getString("motivo"));
			double vrDesconto = e.asDouble("desconto");
			if (vrDesconto > 0) v.setVrDescontos(vrDesconto);
			double vrRepique = e.asDouble("servico");
			v.setVrRepique(vrRepique);
			
			// Products value comes from valorcontasservico, payments from TOTALPAGO and the
			// service charge from servico.
			double vrProdutos = e.asDouble("valorcontasservico");
			v.setVrProdutos(vrProdutos);

			double repique2 = e.asDouble("repique");
			
			double vrPagamentos = e.asDouble("totalpago");
			v.setVrPagamentos(vrPagamentos);

			// Sem servico, a diferenca igual ao repique vira o repique da venda.
			double dif = Util.round2(vrPagamentos - (vrProdutos-vrDesconto+vrRepique));
			if (dif!=0) {
				if (dif==repique2 && vrRepique==0) {
					v.setVrRepique(repique2);					
				}
			}
			
			System.out.println(v+"             "+e);
			v.insert();

			v.clear();
			e.clear();
		}
		rs.close();
		stmt.close();
		conn.close();	
	
		Connection conn1 = getConnection();
		
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v"
		+"\n   left join Turno t "
		+"\n      on t.emp=v.emp and t.trn=v.trn"
		+" where v.emp="+emp+" and v.trn="+trn
		);
		
		for (Venda v : vendas) {
			// An empty item or payment list is only printed; the sale is still summarized.
			List<VendaItem> itens = vendaItem(conn1, v);
			if (itens.size()==0) 
			System.out.println("Sem itens:"+v);
			List<VendaPagamento> pagamentos = vendaPagamento(conn1, v);
			if (pagamentos.size() == 0) 
			System.out.println("Sem pagamentos:"+v);
			v.setItens(itens);
			v.setPagamentos(pagamentos);
			vendaSumarios(v);
			itens.clear();pagamentos.clear();
			v.clear();
		}
		// DB.closeThreadConnection is called before the source connection is closed.
		DB.closeThreadConnection();
		conn1.clearWarnings();
		conn1.close();
		System.gc();
		
	}


	/**
	 * Copies discount reasons onto already loaded sales. Source sales of the shift's business date
	 * that have a reason are read, and the local Venda with the same number gets the trimmed text.
	 * Sales not loaded locally are skipped.
	 */
	private static void vendasDoTurnoSoMotivo(int emp, Turno t) throws Exception {
		
		// Conecta no banco
		Connection conn = getConnection();
		int trn = t.getTrn();

		String sql = "select v.*, d.de_motivo from SISTB007_Venda as v"
		+"\n     left outer join SISTB023_MOTIVO_DESCONTO as d on d.co_Venda=v.co_Venda"
		+"\n where v.dt_cadastro=?"
		+"\n and d.de_motivo is not null"
		+"\n order by v.co_venda";
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(t.getDtGerencial().getTime()));
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			Venda v = new Venda(emp, e.getInt("co_venda")).retrieve();
			if (v == null) continue;
			v.setMotivoDesconto(e.getTrimmedString("de_motivo"));
			v.update();
		
			v.clear();
			e.clear();
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();
		conn.clearWarnings();
		conn.close();	
	
	}
	
	/**
	 * Reloads payments for each sale of the shift. The source connection is replaced once i has
	 * passed 100: the first swap comes at the 102nd sale, then every 102 sales after that.
	 */
	private static void vendasDoTurnoSoPagamentos(int emp, Turno t) throws Exception {
		int i = 0;
		Connection conn = getConnection();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v"
				+"\n   left join Turno t "
				+"\n      on t.emp=v.emp and t.trn=v.trn"
				+" where v.emp="+emp+" and v.trn="+t.getTrn()
				);
		for (Venda v : vendas) {
			if (i++ > 100) {
				System.out.println("------------ nova conexao\n\n\n\n\n\n\n");
				conn.clearWarnings();
				conn.close();
				conn = getConnection();
				System.gc();
				i = 0;
			}
			vendaPagamento(conn, v);
			v.clear();
		}
		conn.clearWarnings();
		conn.close();
	}

	/**
	 * Same loop as vendasDoTurnoSoPagamentos but reloading the items of each sale, with the same
	 * connection swap every 102 sales.
	 */
	private static void vendasDoTurnoSoItens(int emp, Turno t) throws Exception {
		int i = 0;
		Connection conn = getConnection();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v"
				+"\n   left join Turno t "
				+"\n      on t.emp=v.emp and t.trn=v.trn"
				+" where v.emp="+emp+" and v.trn="+t.getTrn()
				);
		for (Venda v : vendas) {
			if (i++ > 100) {
				System.out.println("------------ nova conexao\n\n\n\n\n\n\n");
				conn.clearWarnings();
				conn.close();
				conn = getConnection();
				System.gc();
				i = 0;
			}
			System.out.println("\n\n\n\n------------ Turno" + t + "\n\n");
			vendaItem(conn, v);
			v.clear();
		}
		conn.clearWarnings();
		conn.close();
	}
	
	/**
	 * Reconciles one sale after its items and payments are loaded. When the header's paid total
	 * differs from the sum of the payment rows, the difference is booked as a payment on form -1.
	 * The header is then rewritten from aggregates of the stored items and payments, reloaded, and
	 * any leftover stored as extras.
	 */
	private static void vendaSumarios(Venda v) throws SQLException {
		double itens = 0;
		double pagamentos = 0;
		for (VendaItem i : v.getItens()) {
			itens+=i.getValor();
		}
		for (VendaPagamento i : v.getPagamentos()) {
			pagamentos += i.getValor();
		}
		// Diferenca de pagamentos vai para a forma de pagamento -1 (ERRO).
		if (Util.round2(v.getVrPagamentos() - pagamentos) != 0) {
			double dif = Util.round2(v.getVrPagamentos() - pagamentos);
			new VendaPagamento(v.getEmp(), v.getVd())
			.setFpg(-1)
			.setValor(dif)
			.insert();
			pagamentos = Util.round2(pagamentos+dif);
		}
		
		// Each derived table aggregates without GROUP BY, so it always yields exactly one row and
		// the inner joins never drop the sale; with no items the sums are null and products
		// becomes 0.
		String s = "update Venda v "
		+ "\n  inner join "
		+ "\n   (select sum(i.itm_qtd*i.itm_vrunitario) as vrCheio"
		+ "\n      ,sum(i.itm_qtd) as qtdItens"
		+ "\n      ,sum(i.itm_vrdesconto) as vrDescontos"
		+ "\n      ,sum(ifnull(i.itm_vrrepique,(i.itm_qtd*i.itm_vrunitario-i.itm_vrdesconto)*10/100)) as vrRepique"
		+ "\n      ,min(i.itm_hrlancamento) as hrPrimeiro"
		+ "\n      ,max(i.itm_hrlancamento) as hrUltimo"
		+ "\n   from VendaItem as i"
		+ "\n   where i.emp="+v.getEmp()
		+ "     and i.vd="+v.getVd()
		+ "\n  ) ii "
		+ " inner join "
		+ "\n   (select sum(p.pag_valor) as vrPagamentos"
		+ "\n   from VendaPagamento as p"
		+ "\n   where p.emp="+v.getEmp()
		+ "     and p.vd="+v.getVd()
		+ "\n  ) pp"
		+ "\n set v.vd_vrprodutos=ifnull(ii.vrCheio,0)-ifnull(ii.vrDescontos,0)"
		+ "\n    ,v.vd_vrdescontos=ii.vrDescontos"
		+ "\n    ,v.vd_vrcheio=ii.vrCheio"
		+ "\n    ,v.vd_qtditens=ii.qtdItens"
		+ "\n    ,v.vd_hrprimeiro=ii.hrPrimeiro"
		+ "\n    ,v.vd_hrultimo=ii.hrUltimo"
		+ "\n    ,v.vd_vrpagamentos=pp.vrPagamentos"
		+ "\n";
		s += "      where v.emp="+v.getEmp()+ " "
		+ "  and v.vd="+v.getVd()
		;

		new Venda().execUpdate(s);
		Venda venda = new Venda(v.getEmp(), v.getVd()).retrieve();
		
		// Extras are paid minus products minus repique: paid 130.00, products 110.00 and repique
		// 11.00 give 9.00, which is saved; 0 leaves the sale untouched.
		double vrExtras = Util.round2((venda.getVrPagamentos()-venda.getVrProdutos())-venda.getVrRepique());
		if (vrExtras != 0) {
			venda.setVrExtras(vrExtras).update();
			System.out.println("Extras: "+vrExtras+" - "+venda);
		}
	}

	/**
	 * Replaces one sale's payments with the source FinanPag rows for store '00001' on the sale's
	 * date and number. The date and number come from idExterno: its first six characters prefixed
	 * with "20" form the date, and the text between the first and last dash is the number. In
	 * yyMMdd-57-2 that number is 57. Returns the inserted payments.
	 */
	private static List<VendaPagamento> vendaPagamento(Connection conn, Venda v) throws SQLException, ParseException {
		new VendaPagamento().execUpdate("delete from VendaPagamento where emp="+v.getEmp()+" and vd="+v.getVd());
		int vd = v.getVd();
		int emp = v.getEmp();
		
		// idExterno: yyMMdd-numero-controleconta
		String idExterno = v.getIdExterno();
		Date data = Datetime.strToDateTime("20"+
				idExterno.substring(0, 2) +
				"-"+idExterno.substring(2, 4) +
				"-"+idExterno.substring(4, 6), "yyyy-MM-dd");

		int numero = Str.strToInt(idExterno.substring(idExterno.indexOf('-')+1, idExterno.lastIndexOf('-')));
		int controleconta = Str.strToInt(idExterno.substring(idExterno.lastIndexOf('-')+1));
		
		String sql = "select * from FinanPag ";
		sql += " where data=? and numero=? and loja='00001'";
		
		System.out.println(sql+" "+data+" "+numero);
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(data.getTime()));
		stmt.setInt(2, numero);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();

		List<VendaPagamento> result = new ArrayList<VendaPagamento>();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			
			int fpg = e.getInt("codigo");
			// Source codes 101 and 110 map to forms 1 and 2 created by formasPagamento; other
			// codes are kept as the form number.
			if (fpg == 101) fpg = 1; // Dinheiro
			else if (fpg == 110) fpg = 2; // Cheques
			
			VendaPagamento x = new VendaPagamento(emp, vd)
			.setFpg(fpg) 
			.setValor(e.asDouble("valor"));
			
			System.out.println(x+"             "+e);
			x.insert();
			result.add(x);
			e.clear();
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Prints diagnostic listings from the source: the items of one fixed sale with product and
	 * operator, every distinct discount reason, and the receivables of another fixed sale with
	 * their payment forms.
	 */
	private static void info() throws SQLException, ClassNotFoundException {
		Connection conn = getConnection();
		
		String sql = "select f.co_operador, f.no_apelido, v.*, p.* from SISTB008_Venda_ITEM as v"
		+"\n     left outer join SISTB005_PRODUTO as p on p.co_produto = v.co_produto"
		+"\n     left outer join SISTB011_FUNCIONARIO as f on f.co_funcionario = v.co_funcionario"
		+" where v.co_Venda=17362"
		+" order by v.nu_item"
		;
		
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		System.out.println(sql);
		ResultSet rs = stmt.getResultSet();
		List<Entity> list = new ArrayList<>();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			System.out.println(e);
			e.clear();
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();

		String sql1 = "select distinct d.de_motivo from SISTB007_Venda as v"
				+"\n     left outer join SISTB023_MOTIVO_DESCONTO as d on d.co_Venda=v.co_Venda"
				+" order by v.co_venda"
				;
				
			Statement stmt1 = conn.createStatement();
			stmt1.execute(sql1);
			System.out.println(sql1);
			ResultSet rs1 = stmt1.getResultSet();
			List<Entity> list1 = new ArrayList<>();
			while (rs1.next()) {
				Entity e = new Entity();
				SqlDB.loadEntity(rs1, e, true);
				System.out.println(e);
				e.clear();
			}
			rs1.close();
			stmt1.close();
			stmt1.clearBatch();
			stmt1.clearWarnings();
		
		
		String sql2 = "select distinct vr_areceber, vr_integral,p.vr_pagto , v.*,f.DE_FORMA_PAGTO,p.dt_pagto_conta,p.vr_pagto from SISTB020_CONTA_RECEBER as v"
						+"\n     left outer join SISTB030_FORMA_PAGAMENTO as f on f.co_forma_pagto=v.co_forma_pagto_Venda"
						+"\n     left outer join SISTB031_PAGTO_CONTA as p on p.co_pagto_conta=v.co_pagto_conta" 
						+" where v.co_Venda=17033 "
						+" order by v.nu_registro";
			
		Statement stmt2 = conn.createStatement();
		stmt2.execute(sql2);
		System.out.println(sql2);
		ResultSet rs2 = stmt2.getResultSet();
		List<Entity> list2 = new ArrayList<>();
		while (rs2.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs2, e, true);
			System.out.println(e);
			e.clear();
		}
		rs2.close();
		stmt2.close();
		stmt2.clearBatch();
		stmt2.clearWarnings();		
		conn.close();

	}	
	
	/**
	 * Replaces one sale's items with the source Mov rows for store '00001' having the sale's
	 * number and a date within the day taken from idExterno. Each item carries product, times,
	 * description, quantity and unit price. Its full value is quantity times price rounded to two
	 * decimals, and it receives a share of the sale's discount. Items are added to the result even
	 * when their insert fails.
	 */
	private static List<VendaItem> vendaItem(Connection conn, Venda v) throws SQLException, ParseException {
		// CARGA VendaItem data
		int vd = v.getVd();
		int emp = v.getEmp();
		new VendaItem().execUpdate("delete from VendaItem where emp="+emp+" and vd="+vd);
		String idExterno = v.getIdExterno();
		Date d0 = Datetime.strToDateTime("20"+
				idExterno.substring(0, 2) +
				"-"+idExterno.substring(2, 4) +
				"-"+idExterno.substring(4, 6), "yyyy-MM-dd");
		Date d1 = Datetime.sumDays(d0, 1);

		int numero = Str.strToInt(idExterno.substring(idExterno.indexOf('-')+1, idExterno.lastIndexOf('-')));
		int controleconta = Str.strToInt(idExterno.substring(idExterno.lastIndexOf('-')+1));
		
		String sql = "select *  from Mov m";
		sql += " where data>=? and data<? and numero=? and loja='00001'";
		
		System.out.println(sql+" "+d0+" "+d1+" "+numero);
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(d0.getTime()));
		stmt.setDate(2, new java.sql.Date(d1.getTime()));
		stmt.setInt(3, numero);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();

		List<VendaItem> result = new ArrayList<VendaItem>();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			
			Date hrLancamento = e.getDate("thoralancamento");
			Date dtGerencial = v.getDtGerencial();
			// A launch time earlier than the business date keeps its time of day but takes the
			// business date, so a launch at 23:40 before that date becomes 23:40 on it.
			if (dtGerencial.compareTo(hrLancamento)>0) { // Madrugada? 00:02<03:10
				hrLancamento = Datetime.toDate_YYYY_MM_DD_HH_MM_SS(
				Datetime.toStr_YYYY_MM_DD(dtGerencial)+" "+Datetime.toStr_HH_MM_SS(hrLancamento));
			}
			VendaItem x = new VendaItem(emp, vd, e.getInt("seqitem"))
			.setPrd(e.getInt("produto"))
			.setHrLancamento(hrLancamento)
			.setHrEntrega(hrLancamento)
			.setDesc(e.getTrimmedString("descricao"))
			.setQtd(e.asDouble("qtde"))
			.setVrUnitario(e.asDouble("unitario"));
			x.setVrCheio(Util.round2(x.getQtd()*x.getVrUnitario()));
			if (v.getVrDesconto()>0) {
				if (v.getVrProdutos() != 0) {
					// The discount is spread by value: a sale discount of 10.00 on 200.00 of
					// products gives an item worth 3 × 20.00 a discount of 3.00.
					double vrDesconto = (e.asDouble("qtde")*e.asDouble("unitario"))*v.getVrDesconto()/v.getVrProdutos();
					x.setVrDesconto(vrDesconto);
				} else {
					// Venda com desconto total.
					System.out.println("Estranho");
					// With a discount but zero products, no item discount is set and the sale's
					// Vd_DriveId is marked 'Estranho'.
					v.execUpdate("update Venda set Vd_DriveId='Estranho' where emp="+v.getEmp()+" and vd="+v.getVd());
				}
			}
			
			// The courier name is tried first, then the operator; when the first name found
			// matches no user, the operator name is tried again.
			String nome = e.getTrimmedString("motoqueiro");
			if (nome.isEmpty()) nome = e.getTrimmedString("operador");
			int usr = getUsr(emp, nome);
			if (usr==0) {
				nome = e.getTrimmedString("operador");
				if (!nome.isEmpty()) usr = getUsr(emp, nome);
			} if (usr != 0) {
				x.setUsrLancou(usr);
			}
			
			
			System.out.println(x+"             "+e);
			try {
				x.insert();
			} catch (Exception e1) {
				System.out.println(x+"             "+e);
			}
			result.add(x);
			e.clear();
		}
		rs.close();
		stmt.close();
		return result;
	}

	/**
	 * Finds a user id by case-insensitive name among the users linked to emp through
	 * EmpresaUsuario; returns 0 when none matches. The list is reloaded whenever the cache is null
	 * or empty.
	 */
	private static int getUsr(int emp, String nome) throws SQLException {
		List<Usuario> usuarios2 = usuarios;
		if (usuarios2 == null || usuarios2.size()==0) usuarios=new Usuario().retrieveList("select * from Usuario u where exists(select * from EmpresaUsuario eu where eu.usr=u.usr and eu.emp="+emp+")");
		
		for (Usuario u : usuarios) {
			if (u.getNome().equalsIgnoreCase(nome)) return u.getUsr();
		}
		return 0;
	}
	

	/**
	 * Loads products incrementally. When the company already has products, only source codes above
	 * its highest prd are read. Source columns are aliased to Produto fields, and codes already
	 * present are skipped. Markup is sale price over cost, set only when the cost is present and
	 * non-zero and the ratio is below 99. Price 12.00 over cost 4.00 gives 3.0, while a ratio of
	 * 150 is left unset.
	 */
	public static List<Produto> produtos(int emp) throws Exception 
	{
		System.out.println("--------------------------------- Produtos ");
		Produto p = new Produto().retrieveOne("select * from Produto where emp=? order by prd desc", emp);    		 		
		
		String sql = "select CodProduto as Prd"
		      +", DescriProduto as Prd_Desc"
		      +" , Grupo as Grp"
		     
		      +", precovenda as prd_precovenda"
		      +", Preco_Compra as prd_precocusto"
		   
		
		      +", unidadeconsumo as prd_unid" 
		
		+" from Produto x"
		+"\n    left join ALTEC_NCM_IMPOSTOS n on n.codigo=x.id_ncm\n";
		if (p != null) sql += " where CodProduto> ?\n";
		sql += " order by x.CodProduto";
		
		// Conecta no banco
		Connection conn = getConnection();
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (p != null) stmt.setInt(1, p.getPrd());
		System.out.println(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		List<Produto> result = new ArrayList<Produto>();
		
		while (rs.next()) {
			Produto x = new Produto();
			SqlDB.loadEntity(rs, x, true);
			if (new Produto(emp, x.getPrd()).retrieve() != null) continue;
			if (!x.isNull("prd_precocusto") && x.getPrecoCusto()!=0) {
				double d = x.getPrecoVenda()/x.getPrecoCusto();
				if (d < 99) {
					x.setMarkup(d);
				}
			}
			x.setEmp(emp);
			result.add(x);
			System.out.println(x);
			x.insert();
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Cuts s to at most i characters: ("abcdef", 3) gives "abc", and shorter strings come back
	 * unchanged.
	 */
	private static String maximo(String s, int i) {
		return s.length()>i?s.substring(0, i):s;
	}

	/**
	 * Recreates the company's roles and their routine patterns. Roles get numbers 1 to 7 from
	 * ++papel in this order, matching the T.PAPEL constants that usuarios assigns. Patterns ending
	 * in % cover every routine with that prefix, and role 1's "%" covers everything. Any failure
	 * is printed and the remaining inserts are skipped.
	 */
	private static void papelRotina(int emp) throws Exception 
	{
		System.out.println("--------------------------------- Papeis ");
		deletePapeis(emp);
		int papel = 0;
		try {
			new Papel(emp, ++papel).setDesc("Root").insert();
			new Papel(emp, ++papel).setDesc("Gerente").insert();
			new Papel(emp, ++papel).setDesc("Garcom").insert();
			new Papel(emp, ++papel).setDesc("Producao").insert();
			new Papel(emp, ++papel).setDesc("Caixa").insert();
			new Papel(emp, ++papel).setDesc("Estoque").insert();
			new Papel(emp, ++papel).setDesc("Financeiro").insert();

			new PapelRotina(emp, 1, "%").insert();
			new PapelRotina(emp, 2, "gerencia%").insert();
			new PapelRotina(emp, 2, "estoque%").insert();
			new PapelRotina(emp, 2, "compras%").insert();
			new PapelRotina(emp, 2, "producao%").insert();
			new PapelRotina(emp, 2, "produto").insert();
			new PapelRotina(emp, 2, "produto.cadastro").insert();
			new PapelRotina(emp, 2, "venda%").insert();
			new PapelRotina(emp, 3, "venda%").insert();
			new PapelRotina(emp, 4, "producao%").insert();
			new PapelRotina(emp, 6, "estoque%").insert();
			
			// 5: caixa
			new PapelRotina(emp, 5, "gerencia").insert();
			new PapelRotina(emp, 5, "gerencia.resumoTurnos").insert();
			new PapelRotina(emp, 5, "gerencia.turnoPagamentos").insert();
			new PapelRotina(emp, 5, "gerencia.venda.pagamento%").insert();
			new PapelRotina(emp, 5, "gerencia.venda.repique%").insert();
			new PapelRotina(emp, 5, "gerencia.venda.couvert%").insert();
			new PapelRotina(emp, 5, "gerencia.venda.extras%").insert();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Role routines go before the roles they belong to.
	 */
	private static void deletePapeis(int emp) throws SQLException {
		new PapelRotina().execUpdate("delete from PapelRotina where emp="+emp);
		new Papel().execUpdate("delete from Papel where emp="+emp);
	}

	private static void deleteEmpresaUsuarios(int emp) throws SQLException {
		new EmpresaUsuario().execUpdate("delete from EmpresaUsuario where emp="+emp);
	}

	/**
	 * Deletes the company links, shifts, sales and purchases, then users whose email ends in "@"
	 * plus emp, the form usuarios gives the emails it creates.
	 */
	private static void deleteUsuarios(int emp) throws SQLException {	
		deleteEmpresaUsuarios(emp);
		deleteTurnos(emp);
		deleteVendas(emp);
		deleteCompras(emp);
		new Usuario().execUpdate("delete from Usuario where usr_email like '%@"+emp+"'");
	}

	private static void deleteCompras(int emp) throws SQLException {		
		deleteCompraItens(emp);
		deleteCompraDuplicatas(emp);
		new Compra().execUpdate("delete from Compra where emp="+emp);
	}

	/**
	 * Creates users from the operator names found in the source, one per distinct name. UNION
	 * drops repeated name-and-role pairs, and ORDER BY name then role keeps a person's rows
	 * together. A user is found or created by the email lower-cased name plus "@" plus emp. Its
	 * EmpresaUsuario is inserted when the next name starts and once more after the loop. Each row
	 * adds the number of the T.PAPEL constant named like its role text.
	 */
	private static List<Usuario> usuarios(int emp) throws Exception 
	{
		System.out.println("--------------------------------- Usuario ");
		
		String sql = 
		"select distinct Motoqueiro as usr_nome, 'garcom' as papel\n from Mov"+
		"\nUNION\n"+
		"select distinct Operador as usr_nome, 'caixa' as papel\n from Mov"+
		"\nUNION\n"+
		"select distinct UsuarioDesconto as usr_nome, 'gerente' as papel\n from Finan"+
		"\nUNION\n"+
		"select distinct UsuarioServico as usr_nome, 'caixa' as papel\n from Finan"+
		"\nORDER BY 1,2";
		System.out.println(sql);
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Usuario> result = new ArrayList<Usuario>();
		String anterior = "x.218932haslkjdh*(&(*";
		EmpresaUsuario eu = null;
		String delim = "";

		while (rs.next()) {
			Usuario e = new Usuario();
			SqlDB.loadEntity(rs, e, true);
			String nome = e.getNome();
			if (nome.isEmpty()) continue;
			
			// Looked up on every row, but only used when the row starts a new name.
			Usuario u2 = new Usuario().setEmail(nome.toLowerCase()+"@"+emp).retrieve();
			
			if (!nome.equalsIgnoreCase(anterior)) {
				if (eu != null) {
					try {
						eu.insert();
					} catch (Exception e1) {
						// Ja estava inserido.
					}
					delim = "";
				}
				Usuario u;
				if (u2 == null) {
					u = new Usuario().setNome(nome).setEmail(nome.toLowerCase()+"@"+emp);
					u.insert();
					System.out.println(u+"             "+e);
				} else {
					u = u2;
				}
				result.add(u);
				eu = new EmpresaUsuario().setEmp(emp).setUsr(u.getUsr()).setAtivo(true);
				anterior = nome;
			} else {
				System.out.println("***"+eu);
			}
			
			// O papel da consulta e' o nome de uma constante de T.PAPEL.
			String papel = e.getTrimmedString("papel");
			// The role text is matched case-insensitively against the constant names, so caixa
			// gives 5, garcom 3 and gerente 2.
			Field[] papeis = T.PAPEL.class.getFields();
			for (Field f : papeis) {
				String fieldname = f.getName();
				if (fieldname.equalsIgnoreCase(papel)) {
					int pap = f.getInt(T.PAPEL.class);
					// The role number is wrapped in commas before searching, so 3 is not found
					// inside 13 and a role is never added twice.
					if (("," + eu.getPapeis() + ",").indexOf("," + pap + ",") == -1) {
						eu.setPapeis(eu.getPapeis() + delim + pap);
					}
					delim = ",";
					break;
				}
			} 
		}
		if (eu != null) {
			try {
				eu.insert();
			} catch (Exception e1) {
				// Ja estava inserido.
			}
		}
		
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}


	/**
	 * Creates one Local per distinct source local number, described as "Local n", and skips
	 * numbers already present.
	 */
	public static List<Local> locais(int emp) throws Exception 
	{
		System.out.println("--------------------------------- Local ");
		
		String sql = "select distinct local as loc\n from localImp";
		System.out.println(sql);
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Local> result = new ArrayList<Local>();

		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			int loc = e.getInt("loc");
			if (new Local(emp, loc).retrieve() != null) continue;
			Local p = new Local().setEmp(emp).setLoc(loc).setDesc("Local "+loc);
			System.out.println(p+"             "+e);
			p.insert();
			result.add(p);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Location-linked movements and all products are removed before the locations.
	 */
	private static void deleteLocais(int emp) throws SQLException {
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and Loc is not null");
		deleteProdutos(emp);
		new Local().execUpdate("delete from Local where emp="+emp);
	}

	/**
	 * Ensures a shift per source business date. Once shifts exist, only dates after the latest
	 * shift's date minus two days are read. Those last days are re-read, but ensureTurno returns
	 * existing shifts instead of inserting duplicates. The result holds each shift found or
	 * created.
	 */
	public static List<Turno> turnos(int emp) throws Exception 
	{
		// Conecta no banco
		Connection conn = getConnection();
		System.out.println("--------------------------------- Turnos ");
		Turno t = new Turno().retrieveOne("select * from Turno where emp=? order by trn desc", emp);
		String sql = "select Data as Trn_DtGerencial"
		+ " FROM Finan ";
		if (t != null) {
			sql +=" where Data > ?\n ";
		}
		sql +=" group by Data order by Data";

		
		System.out.println(sql);
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (t!=null) {
			Date d = Datetime.sumDays(t.getDtGerencial(), -2);
			stmt.setDate(1, new java.sql.Date(d.getTime()));
		}
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		
		List<Turno> result = new ArrayList<Turno>();
		
		while (rs.next()) {
			Turno e = new Turno();
			SqlDB.loadEntity(rs, e, true);
			t = ensureTurno(emp, e.getDtGerencial());
			System.out.println(t+"             "+e);
			result.add(t);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Shift-linked stock movements and every sale go before the shifts.
	 */
	private static void deleteTurnos(int emp) throws SQLException {
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and trn is not null");
		deleteVendas(emp);
		new Turno().execUpdate("delete from Turno where emp="+emp);
	}

	/**
	 * Sale items and payments are removed before the sales.
	 */
	private static void deleteVendas(int emp) throws SQLException {
		deleteVendaItens(emp);
		deleteVendaPagamentos(emp);
		new Venda().execUpdate("delete from Venda where emp="+emp);
	}

	/**
	 * Truncating to the day keeps differing times on the same date from creating separate shifts;
	 * an existing shift for that date is returned, otherwise one is inserted.
	 */
	private static Turno ensureTurno(int emp, Date d) throws SQLException 
	{
		Date date = Datetime.trunc(d);
		String sql = "select * from Turno where emp=? and trn_dtgerencial=?";
		Turno t = new Turno().setEmp(emp).setDtGerencial(date);
		Turno result = t.retrieveOne(sql, emp, date);
		if (result == null) {
			t.insert();
			result = t;
		}
		return result;
	}

	/**
	 * Builds a select from the public static fields of a column-name class such as T.LOCAL. _Table
	 * becomes the FROM clause, _OrderBy becomes "order by x.<column>", and every other field joins
	 * the column list. A tab literal and x.* follow so the raw row prints after the mapped
	 * columns. The reflection API returns fields in no set order, so column order may vary.
	 */
	private static String getSql(Class<?> c) throws IllegalArgumentException, IllegalAccessException 
	{
		Field[] ff = c.getFields();
		String sql = "";
		String table = "";
		String orderBy = "";
		String delim = "";
		for(Field f : ff) {
			if (f.getName().equalsIgnoreCase("_Table")) {
				table = "\nfrom "+f.get(c);
			} else if (f.getName().equalsIgnoreCase("_OrderBy")) {
				orderBy = "\norder by x."+f.get(c);
			} else {
				sql += delim+f.get(c);
				delim = "\n"+",";
			}
		}
		sql = "select "+sql+",'\t\t\t\t',x.*"+table+" x"+orderBy;
		System.out.println(sql);
		return sql;
	}

	/**
	 * Column names of the source schema grouped per entity, plus the role numbers used when
	 * creating users.
	 */
	public static class T {
		public static class GRUPO {
			public static final String ATIVO = "ic_grupo_ativo";
			public static final String GRP = "nu_grupo_produto";
			public static final String DESC = "de_grupo_produto";
			public static final String ORDER = "nu_ordem_touch_screen";
		}
		
		public static class LOCAL {
			public static final String _Table = "SISTB065_TIPO_IMPRESSAO";

			public static final String LOC = "nu_tipo_impressao";
			public static final String DESC = "de_tipo_impressao";
		}

		/**
		 * Field names must match the role texts in the usuarios query (garcom, caixa, gerente);
		 * renaming one drops that role.
		 */
		public static class PAPEL {
			public static final int ROOT = 1;
			public static final int GERENTE = 2;
			public static final int GARCOM = 3;
			public static final int PRODUTOR = 4;
			public static final int CAIXA = 5;
			public static final int ESTOQUE = 6;
			public static final int FINANCEIRO = 7;
		}

		/**
		 * For getSql only _Table and _OrderBy are special; the other underscore names are listed
		 * as ordinary columns.
		 */
		public static class PRODUTO {
			public static final String _DIA_SEMANA = "ic_venda_dia_semana";

			public static final String _TIPO_TRIBUTOS_CF = "nu_tipo_tributos_cf";
			public static final String _TIPO_TRIBUTOS_SN_CF = "nu_tipo_tributos_sn_cf";
			public static final String _TIPO_TRIBUTOS_SN="nu_tipo_tributos_sn";
			public static final String _TIPO_TRIBUTOS="nu_tipo_tributos";
			public static final String _OrderBy = "co_produto_cliente";
			public static final String _SERVICO = "ic_produto_servico";
			public static final String _ISS = "vr_perc_tributado_iss";
			public static final String _ALIQUOTA = "nu_aliquota";
			public static final String ORDER = "nu_ordem";
			public static final String PERC_REPIQUE = "ic_cobrar_taxa_servico";
			public static final String UNID = "ic_unidade_medida";
			public static final String MARKUP = "vr_percentual_aplicar_preco";
			public static final String PRECO_VENDA = "vr_produto";
			public static final String PRECO_CUSTO = "vr_produto_custo";
			public static final String ESTOQUE = "nu_estoque";
			public static final String LOC = "co_tipo_impressao";
			public static final String GRP = "nu_grupo_produto";
			public static final String ATIVO = "ic_ativo";
			public static final String DESC = "no_abrev_produto";
			public static final String DESC_COMPLETA = "no_produto";
			public static final String CODIGO = "co_produto_cliente";
			public static final String PRD = "co_produto";
			
			
			public static final String _Table = "SISTB005_PRODUTO";
		}

		public static class USUARIO {
			public static final String NOME = "co_operador";
		}

		
		/**
		 * Several constants name the same dh_saida column, so getSql lists it more than once.
		 */
		public static class VENDA {
			public static final String _Table = "SISTB007_VENDA";
			public static final String HOMENS = "nu_homens";
			public static final String MULHERES = "nu_mulheres";
			public static final String MESA_DESC = "nu_operacao";
			public static final String DT_CONTABIL = "dh_saida";
			public static final String HR_ENCERRAMENTO = "dh_saida";
			public static final String DT_GERENCIAL = "dt_cadastro";
			public static final String VD = "co_venda";
			public static final String HR_ULTIMO = "dh_saida";
			public static final String HR_PRIMEIRO = "dh_entrada";
			public static final String ECF = "co_cupom_fiscal_ecf";
		}
		
	}
	

	/**
	 * Uses the SQL Server catalog: xtype 'U' picks user tables, and indid 0 or 1 picks a table's
	 * heap or clustered index entry. That gives one row per table, with its stored row count.
	 * Returns one entity per table carrying its name and record count.
	 */
	private static List<Entity> loadTabelas(Connection conn) throws SQLException {
		String sql = "select t.name TableName, i.rows Records  from sysobjects t, sysindexes i where t.xtype = 'U' and i.id = t.id and i.indid in (0,1) order by TableName";
		PreparedStatement stmt = conn.prepareStatement(sql);
		System.out.println(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Entity> result = new ArrayList<>();
		
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			result.add(e);
		}
		rs.close();
		stmt.close();
		return result;
	}

	/**
	 * Stores the exact row count as "q". When the table has rows, the first row is loaded into t
	 * with nulls kept, so every source column becomes a key even when empty. copiaTabela relies on
	 * this to build its column list. setMaxRows(10) keeps the sample query small.
	 */
	private static Entity loadTabela(Connection conn, Entity t) throws SQLException {
		String sql = "select count(*) from "+t.getString("tablename");
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		rs.next();
		
		int q = rs.getInt(1);
		
		t.set("q", q);
		
		rs.close();
		stmt.close();
		
		if (q > 0) {
			sql = ("select * from "+t.getString("tablename"));
			stmt = (conn.createStatement());
			stmt.setMaxRows(10);
			stmt.execute(sql);
			rs = stmt.getResultSet();
			rs.next();
					loadTestEntity(rs, t, true);
			
			rs.close();
			stmt.close();
		
		}
		return t;
	}

}
