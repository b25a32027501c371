/*
 * Copies data for one company id, emp, from a Firebird source database (tables named SISTB...)
 * into the application's entities: product groups, payment forms, suppliers and their products,
 * products, print locations, users with roles, shifts, sales with items and payments, and stock
 * counts. It also imports NF-e XML attachments from an IMAP inbox and reprocesses stored XML files
 * into purchases. Each loader opens its own JDBC connection through getConnection, reads rows into
 * generic Entity maps with SqlDB.loadEntity, maps columns through the names in T and inserts
 * target entities, usually skipping keys that already exist so reruns only add what is missing.
 * The delete methods clear target tables for emp with child rows removed before their parents, and
 * sumarios fills derived columns with set-based updates. The static usuarios list caches the name
 * lookup used by getUsr.
 */
package renrenix.migracao.catedral.fusion;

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

import guru.GuruDB;
import guru.Init;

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
import telnovo.util.Util;

/**
 * All members are static, so the class is used only through main and its static helpers.
 */
public class FusionCargaCatedral {
	/**
	 * Width of every column that copiaTabela creates and the limit loadTestEntity cuts each value
	 * to; a 60-character value keeps its first 50 characters.
	 */
	private static final int VARCHAR_SIZE = 50;
	private static final String driver = "org.firebirdsql.jdbc.FBDriver";

	/**
	 * Mailbox login and host used by xmlNoEmail, while pass, user and uri below are the database
	 * credentials passed to DriverManager by getConnection.
	 */
	private static final String email="compras@cliente.example";
	private static final String pass = "<DB_PASSWORD>";
	private static final String password="<MAIL_PASSWORD>";
	private static final String server = "email-ssl.com.br";

	/**
	 * JDBC URL of the Firebird source on localhost port 3050; the lc_ctype parameter sets the
	 * character set the driver uses for the connection.
	 */
	private static final String uri = "jdbc:firebirdsql:localhost/3050:" +
			"C:\\_\\Dropbox\\Fusion\\CATEDRAL.GDB?lc_ctype=WIN1250";
	private static final String user = "SYSDBA";

	private static final Logger LOGGER = Logger.getLogger(FusionCargaCatedral.class);

	/**
	 * Orders table entities by the row count stored in "q" by loadTabela, smallest first; the
	 * subtraction cannot overflow because both counts come from count(*) and are non-negative.
	 */
	static Comparator<Entity> comparadorQ = new Comparator<Entity>() {
		@Override
		public int compare(Entity o1, Entity o2) {
			int result = o1.getInt("q") - o2.getInt("q");
			return result;
		}
	};
	
	/**
	 * GuruDB must be initialised before any entity call, because every insert, update and retrieve
	 * below goes through it; here it points at the production instance and only the shift stock
	 * step runs, for company 141.
	 */
	public static void main(String[] args) throws Exception {

		GuruDB.init(Init.INSTANCIA.PRODUCAO);
		int emp = 141;
		turnosEstoque(emp);
	}
	
	/**
	 * Removes everything created for emp from sale number vd and date dt onward: all Log rows of
	 * emp, shift-linked ProdutoIO rows dated on or after dt, the Mesa links, then VendaCliente,
	 * VendaItem, VendaPagamento and NF rows before the Venda rows they point to, and finally the
	 * Turno rows; dt is formatted as yyyy-MM-dd and compared as a literal.
	 */
	private static void limpaDadosDeTeste(int emp, Date dt, int vd) throws SQLException {
		String sql="delete FROM Log where emp="+ emp;
		new Log().execUpdate(sql);			

		sql="delete FROM ProdutoIO where emp="+emp+" and "
				+" trn is not null and pio_data>='"+Datetime.formatDate(dt, "yyyy-MM-dd")+"'";
		new Venda().execUpdate(sql);			

		sql="update Mesa set vd=null where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			
		
		sql="delete FROM VendaCliente where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			

		sql="delete FROM VendaItem where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			

		sql="delete FROM VendaPagamento where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			

		sql="delete FROM NF where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			

		sql="delete FROM Venda where emp="+ emp+" and vd>="+vd;
		new Venda().execUpdate(sql);			

		sql="delete FROM Turno where emp="+ emp+" and trn_dtgerencial>='"+Datetime.formatDate(dt, "yyyy-MM-dd")+"'";
		new Venda().execUpdate(sql);			
	}

	private static void arquivoXmlProcessa(int emp) throws Exception {
		// Lists the company's files whose products are not marked associated (a null flag counts
		// as 'N'), oldest first, with supplier alias, user name and purchase fields from left
		// joins; only the first five characters of the XML content are selected, so the full
		// record is read again by retrieve before ArquivoCmd.geraCompra gets it.
		String sql=" select a.Emp,a.Arq,a.Frn, a.Usr,a.Arq_Tipo,a.Arq_Chave "
		+" ,a.Arq_Path, a.Arq_Data, a.Arq_DtPagamento, a.Arq_Erro, a.Arq_Valor, a.Arq_Processado "
		+" ,a.Arq_Descartado, a.Arq_ProdutosAssociados ,a.Arq_NSU "   
		+" ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque " 
		+" ,left(arq_conteudo,5) as arq_conteudo,f.frn_alias, u.usr_nome "  
		+" from Arquivo a "  
		+" left join Fornecedor f on f.emp=a.emp and f.frn=a.frn  "  
		+"  left join Usuario u on u.usr=a.usr "
		+" left join Compra c on c.emp=a.emp and c.arq=a.arq "
		+" where a.Emp="+ emp +" and ifnull(a.arq_produtosassociados,'N')<>'S' order by arq_data";			
		List<Arquivo> arqs = new Arquivo().retrieveList(sql);
		for (Arquivo a: arqs) {
			ArquivoCmd.geraCompra(a.retrieve());
		}
	}
	private static void compraRecebe(int emp) throws Exception{
		// Same projection as arquivoXmlProcessa, filtered to files whose purchase has no stock
		// date; a file with no Compra at all also qualifies, because the left join then yields a
		// null cmp_dtestoque.
		String sql="select a.Emp,a.Arq,a.Frn, a.Usr,a.Arq_Tipo,a.Arq_Chave "
				+" ,a.Arq_Path, a.Arq_Data, a.Arq_DtPagamento, a.Arq_Erro, a.Arq_Valor, a.Arq_Processado "
				+" ,a.Arq_Descartado, a.Arq_ProdutosAssociados ,a.Arq_NSU "   
				+" ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque " 
				+" ,left(arq_conteudo,5) as arq_conteudo,f.frn_alias, u.usr_nome "  
				+" from Arquivo a "  
				+" left join Fornecedor f on f.emp=a.emp and f.frn=a.frn  "  
				+"  left join Usuario u on u.usr=a.usr "
				+" left join Compra c on c.emp=a.emp and c.arq=a.arq "
				+" where a.Emp="+ emp +" and c.cmp_dtestoque is null";			
		List<Arquivo> arqs = new Arquivo().retrieveList(sql);
		for (Arquivo a: arqs) {
			// The list query carries only a five-character slice of the content, so each file is
			// read again in full here.
			a.retrieve();
		}
	}

	private static void turnosEstoque(int emp) throws SQLException {
		System.out.println("--------------------------------- estoqueVendas ");
		
		// Only shifts without any ProdutoIO row are picked, in shift order, so a rerun skips
		// shifts whose stock movements were already calculated.
		List<Turno> turnos = new Turno().retrieveList("select * from Turno t where emp="+emp
				+" and not exists(select * from ProdutoIO p where p.emp=t.emp and p.trn=t.trn) order by trn");
		
		for (Turno t : turnos) {
			EstoqueCmd.calculaProdutoIOdoTurnoSeNaoAberto(emp, t.getTrn());
			// The thread-bound connection is closed after each shift instead of being held for the
			// whole loop.
			DB.closeThreadConnection();
		}
		
	}
	private static void contagem(int emp) throws Exception {
		System.out.println("--------------------------------- Contagem ");
		// Existing count rows are deleted first so that rerunning does not insert every count
		// twice.
		deleteContagem(emp);
		// Rows come ordered by product and then by real movement date, newest first, so each
		// product's latest count is read before its older ones.
		String sql = "select x.* from SISTB006_PRODUTO_MOVIMENTO x"
				+" where no_operacao in ('CONTAGEM','NOVO SALDO') order by x.co_produto"
				+",x.dt_movimento_real desc, x.dt_movimento";
		Connection conn = getConnection();
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			// Each movement becomes a counted ProdutoIO whose saldo is the counted volume; an
			// operator name with no matching user gives usr 0 from getUsr.
			ProdutoIO p = new ProdutoIO(emp)
				.setPrd(e.getInt("co_produto"))
				.setSaldo(e.getDouble("qt_volume"))
				.setData(e.getDate("dt_movimento_real"))
				.setHrLancamento(e.getDate("dt_movimento"))
				.setUsr(getUsr(emp, e.getTrimmedString("co_operador")))
				.setContagem(true);
			System.out.println(p + "             " + e);
			p.insert();
		}
		rs.close();
		stmt.close();
		conn.close();
	}

	private static void deleteContagem(int emp) throws SQLException {
		// Only rows flagged as counts are removed; movements from purchases, shifts or locations
		// stay.
		new ProdutoIO().execUpdate("delete from ProdutoIO where pio_contagem='S' and emp="+emp);
	}
	
	private static void xmlProcessa(int emp) throws Exception {
		// All purchases of emp are deleted first, together with their items, duplicates and
		// purchase-linked ProdutoIO rows, so the files are reprocessed into purchases from
		// scratch.
		deleteCompras(emp);

		String sql="select emp,arq,frn,arq_tipo,arq_data,arq_chave, arq_produtosassociados from Arquivo "
				+" where arq_processado is null and emp="+emp
				+" order by arq_data,arq";
		// Files not yet processed are handled in date order, with the file id breaking ties, and
		// each is read again in full by its (emp, arq) key.
		List<Arquivo> list=new Arquivo().retrieveList(sql);
		for (Arquivo a : list) {
			Arquivo arquivo = new Arquivo(a.getEmp(), a.getArq()).retrieve();
		}
	}
	
	private static void xmlNoEmail(int emp) throws Exception {
		// The session is built with the shared default instance, so within one JVM the first
		// properties passed to Session.getDefaultInstance are the ones kept; the store actually
		// opened uses the imaps protocol with the fixed host and login.
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", server);
		props.setProperty("mail.smtp.socketFactory.port", "465");
		props.setProperty("mail.smtp.socketFactory.class",
				"javax.net.ssl.SSLSocketFactory");
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.port", "465");

		Session mailSession = Session.getDefaultInstance(props, null);
		Store store = mailSession.getStore("imaps");
		store.connect(server, email, password);

		Folder inbox = null;
		try {
		inbox = store.getFolder("inbox");
		// Read-only access: nothing in the mailbox is changed, and close(true) below has no
		// deleted messages to expunge.
		inbox.open(Folder.READ_ONLY);

		int messageCount = inbox.getMessageCount();

		System.out.println("Total Messages:- " + messageCount);

		// A FlagTerm with true matches messages whose SEEN flag is set, so only messages already
		// read are scanned.
		FlagTerm ft = new FlagTerm(new Flags(Flags.Flag.SEEN), true);
		
		Message[] messages = inbox.search(ft);
		Message m;
		System.out.println("------------------------------");
		// Scanning starts at index 335 of the matches, skipping the first 335 of them; with 335 or
		// fewer matches the loop body never runs.
		for (int i = 335; i < messages.length; i++) {
			m = messages[i];
			
			// Only multipart messages can carry attachments, so single-part messages are passed
			// over.
			if (m.getContentType().contains("multipart")) {
				Multipart multiPart = (Multipart) m.getContent();
				
				for (int j = 0; j < multiPart.getCount(); j++) {
					MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(j);
										
					// Inline parts are ignored; only parts with an attachment disposition and a
					// name ending in .xml, in any letter case, are imported.
					if ("attachment".equalsIgnoreCase(part.getDisposition())) {
						
						if (part.getFileName().toLowerCase().endsWith(".xml")) {
							String from=m.getFrom()[0].toString();
							// extrai o endereço entre < e >
							if (from.indexOf('<') != -1) {
								// With "Name <box>" the text between the first '<' and the last
								// '>' is kept, giving "box"; a sender without '<' is kept whole.
								from = from.substring(from.indexOf('<')+1, from.lastIndexOf('>'));
							}
							System.out.println(m.getSentDate() + "  " + part.getFileName() + "   " + from + "  " + m.getSubject());							

							InputStream is = part.getInputStream();
							String content = FileUtil.loadStringInputStream(is);
							is.close();						
							// The Arquivo gets the message's sent date and the XML text; its type
							// and key, used for the path and the duplicate check, are read after
							// NFeMapper.processaArquivo has run on it.
							Arquivo a=new Arquivo(emp)
								.setData(m.getSentDate())
								.setConteudo(content);
							try {
								NFeMapper.processaArquivo(a);
								// The path has the form Imap:<sender>|<tipo>-<chave>, recording
								// which mailbox sender delivered which document.
								a.setPath(new StringBuilder()
									.append("Imap:").append(from)
									.append("|").append(a.getTipo())
									.append("-").append(a.getChave()).toString());
								// A document with the same type and key already stored is only
								// logged, so running over the same messages again inserts nothing
								// twice.
								if (new Arquivo()
									.setTipo(a.getTipo())
									.setChave(a.getChave())
										.retrieve()!=null) {
									System.out.println("Já carregado..."+a+"\n\n");
								} else {
									a.insert();
									// The content column is hidden on the inserted entity before
									// it is printed, keeping the XML out of the console line.
									a.hide("arq_conteudo");
									System.out.println( i + "   " + a+"\n\n");
								}
							} catch (Exception e) {
								// A failure in one attachment is printed and the loop goes on with
								// the next part and message.
								e.printStackTrace();
							}
						}
					}
				}
			}	
		}
		} finally {
			// The inbox is closed only when it was obtained and is open, and the store is closed
			// even when the scan throws.
			if (inbox != null && inbox.isOpen()) inbox.close(true);
			store.close();
		}
	}
	private static void produtoDetalhes(int emp) throws Exception {
		// Marks as sold every product that appears in at least one sale item; the flag is only
		// ever set to 'S' here, never cleared, before EstoqueCmd.calculaCompraVenda7e30Produtos
		// runs for the company.
		String sql="update Produto p set Prd_Venda='S' where emp="+ emp
		+"\n and exists (select * from VendaItem v where v.Emp=p.Emp and v.Prd=p.Prd)";
		new Produto().execUpdate(sql);

		
		EstoqueCmd.calculaCompraVenda7e30Produtos(emp);
		
	}

	/**
	 * Opens a new connection on each call; the caller owns it and must close it.
	 */
	private static Connection getConnection() throws SQLException {
		return DriverManager.getConnection(uri, user, pass);
	}

	/**
	 * For every user table, loadTabela first stores its row count in "q" and one sample row in the
	 * same entity; empty tables are skipped and the rest are copied by copiaTabela.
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
	
	private static void copiaTabela(Connection conn, Entity t) throws SQLException {
		// The drop fails when the copy does not exist yet, and that error is ignored so the create
		// below can run.
		try {
		new Entity().execUpdate("drop table test."+t.getString("tabela"));
		} catch (Exception e) {}
		String sql="create table test."+t.getString("tabela")+" (";
		String delim="";
		// The column list comes from the entity's keys, which loadTabela filled from the sample
		// row, minus the two bookkeeping keys; every column is created as varchar(50).
		Set campos = t.keySet();
		Iterator it = campos.iterator();
		while (it.hasNext()) {
			String key = it.next().toString();

			if (key.equals("q")) continue;
			if (key.equals("tabela")) continue;
			sql+=delim+key+" varchar("+VARCHAR_SIZE+")";
			delim=",";
		}
		sql+=")";
		new Entity().execUpdate(sql);
		sql = "select * from "+t.getString("tabela");
		// A forward-only, read-only cursor with a fetch size of 1000 reads the source table in
		// batches instead of all at once.
		Statement stmt = conn.createStatement(
				ResultSet.TYPE_FORWARD_ONLY
				,ResultSet.CONCUR_READ_ONLY);

		ResultSet rs = stmt.executeQuery(sql);
		rs.setFetchSize(1000);
		List<Entity> result = new ArrayList();
		int c=0,i=0;
		while (rs.next()) {
			Entity e = new Entity();
			// Nulls are skipped, so a null source value leaves that column unset in the inserted
			// row.
			loadTestEntity(rs, e, false);
			System.out.print((++i)+"   ");
			e.setTable(t.getString("tabela")).insert();
			e.clear();
			// The counter is incremented after each insert and tested with greater-than, so the
			// copy stops after its 30001st row.
			if (++c>30000) break;
		}
		rs.close();
		stmt.close();
	}
	
	/**
	 * Copies every column of the current row into the entity as text under its lower-cased label,
	 * or under the column name when the label is empty; with nulls true a null is stored as the
	 * string "null", since ""+null yields that text.
	 */
	public static void loadTestEntity(ResultSet rs, Entity<?> entity, boolean nulls) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i=1; i<=meta.getColumnCount(); i++) {
			String column = meta.getColumnLabel(i);
			if ((column==null) || ("".equals(column))) column = meta.getColumnName(i);
			Object value=rs.getObject(i);
			if ((value==null) && (!nulls)) continue;
			// A java.sql.Date is also a java.util.Date, so the cast works; both date kinds are
			// written as yyyy-MM-dd HH:mm:ss.
			if (value instanceof java.sql.Date) value = Datetime.formatDate(new java.util.Date(((Date)value).getTime()), "yyyy-MM-dd HH:mm:ss");
			else if (value instanceof Timestamp) {
				Timestamp t = (Timestamp)value;
				try {
					value = Datetime.formatDate(new Date(t.getTime()), "yyyy-MM-dd HH:mm:ss");
				} catch (Exception e) {
					System.gc();
					// When formatting the timestamp fails, its epoch milliseconds are stored as
					// digits instead.
					value=""+(t.getTime());
				}
			}
			String s = ""+value;
			// Text is cut to VARCHAR_SIZE so it fits the columns copiaTabela creates.
			if (s.length()>VARCHAR_SIZE) s=s.substring(0,VARCHAR_SIZE);
			entity.set(column.toLowerCase(), s, false);
		}
	}
	
	/**
	 * Prints each non-empty table with its row count and one sample row, without copying anything.
	 */
	private static void tabelas() throws SQLException {
		Connection conn = getConnection();
	
		List<Entity> tabelas = loadTabelas(conn);
		
		for (Entity t : tabelas) {
			loadTabela(conn, t);
		}
	
		for (Entity t : tabelas) {
			if (t.getInt("q") == 0) continue;
			System.out.println(t);
		}
		
		conn.close();
	}

	/**
	 * Reads the distinct groups referenced by products, skips groups already stored for emp so
	 * only new ones are inserted, and returns the inserted groups.
	 */
	public static List<GrupoProduto> grupos0(int emp) throws Exception {
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- grupoProdutos ");
		String sql="select distinct g.* from SISTB005_PRODUTO as p"  
		    +" left outer join SISTB072_GRUPO_PRODUTO as g on p.nu_grupo_produto=g.nu_grupo_produto"
		    +" order by p.nu_grupo_produto"
		    ;
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
 		ResultSet rs = stmt.getResultSet();
		List<GrupoProduto> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			if (new GrupoProduto(emp, e.getInt(T.GRUPO.GRP)).retrieve()!=null) continue;
			GrupoProduto g = new GrupoProduto()
				.setEmp(emp)
				.setGrp(e.getInt(T.GRUPO.GRP))
				.setDesc(e.getString(T.GRUPO.DESC))
				.setOrder(e.getDouble(T.GRUPO.ORDER))
				.setAtivo(e.getBoolean(T.GRUPO.ATIVO))
			;
			System.out.println(g + "             " + e);
			g.insert();
			result.add(g);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Deleting the payment forms first removes every sale payment of emp as well, so sale payments
	 * have to be loaded again afterwards.
	 */
	public static List<FormaPagamento> formasPagamento0(int emp) throws Exception {
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- formasPagamento "); 
		deleteFormasPagamento(emp);
		
		// Only forms used by at least one receivable are brought over; the target's inactive flag
		// is the negation of the source's active flag.
		String sql="select distinct f.* from  SISTB030_FORMA_PAGAMENTO f "
				+" where exists(select * from SISTB020_CONTA_RECEBER v "
				+"     where f.co_forma_pagto=v.co_forma_pagto_Venda "
				+" ) "; 
		
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
 		ResultSet rs = stmt.getResultSet();
		List<FormaPagamento> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			FormaPagamento g = new FormaPagamento()
				.setEmp(emp)
				.setFpg(e.getInt("co_forma_pagto"))
				.setDesc(e.getString("de_forma_pagto"))
				.setDias(e.getInt("qt_dias_areceber"))
				.setComissao(e.getInt("vr_taxa_administracao"))
				.setNFeTPAG(e.getString("nu_forma_nfce"))
				.setInativo(!e.getBoolean("ic_forma_pagto_ativa"))
			;
			System.out.println(g + "             " + e);
			g.insert();
			result.add(g);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Reads suppliers that have at least one purchase or whose CNPJ issued at least one XML note,
	 * skipping any CNPJ already stored for emp.
	 */
	public static List<Fornecedor> fornecedor0(int emp) throws Exception {
		Connection conn = getConnection();

		System.out.println("--------------------------------- Fornecedor ");
		String sql=
			"select f.*  from  SISTB010_FORNECEDOR f "
			+" where exists(select * from SISTB073_COMPRA c where f.co_fornecedor=c.co_fornecedor) "
			+" or exists(select * from SISTB400_XML_INFORMACOES_NOTA x where f.NU_CGC=x.CO_CNPJ_EMISSOR_XML)"
			;
			System.out.println(sql);

		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		stmt.setFetchSize(100);
 		ResultSet rs = stmt.getResultSet();
		List<Fornecedor> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			String cnpj = e.getTrimmedString("nu_cgc");
			if (new Fornecedor(emp).setCNPJ(cnpj).retrieve()!=null) continue;
			String fantasia = e.getTrimmedString("no_fantasia");
			String alias = fantasia;
			String razao = e.getTrimmedString("no_fornecedor");
			// The alias falls back to the company name when the trade name is blank.
			if (alias.isEmpty()) alias=razao;
			// Each phone is area code plus number, trimmed, so a missing part leaves no stray
			// space; for example "11" and "5555" give "11 5555".
			String fone1=(e.getTrimmedString("nu_ddd1")+" "+e.getTrimmedString("nu_telefone1")).trim();
			String fone2=(e.getTrimmedString("nu_ddd2")+" "+e.getTrimmedString("nu_telefone2")).trim();
			Fornecedor x = new Fornecedor()
					.setEmp(emp)
					.setFrn(e.getInt("co_fornecedor"))
					.setAlias(alias)
					.setRazao(razao)
					.setFantasia(fantasia)
					.setCNPJ(cnpj)
					.setEMAIL(e.getTrimmedString("no_email"));
			// Both phones give "a / b", only one gives that one, and none leaves the phone unset.
			if (!(fone1+fone2).isEmpty()) {
				String fone = fone1;
				if (fone1.isEmpty()) fone = fone2;
				else if (!fone2.isEmpty()) {
					fone+=" / "+fone2;
				}
				x.setFone(fone);
			}
			System.out.println(x + "             " + e);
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
	 * Builds supplier products from the XML note items that are mapped to products; rows are
	 * grouped per supplier, mapped product and item code with the newest note number as xxx, and
	 * ordered newest first within each group, so the first row for a key carries the latest
	 * description, unit, NCM and EAN.
	 */
	private static void fornecedorProduto1ProdutoFornecedor(int emp) throws SQLException, IllegalArgumentException, IllegalAccessException {
		Connection conn = getConnection();

		System.out.println("--------------------------------- FornecedorProduto ");
		String sql="SELECT d.co_produto, d.nu_multiplicador"
	    +"\n    , xml.CO_PRODUTO_ITEM_XML"
	    +"\n    , xml.DE_PRODUTO_ITEM_XML"
	    +"\n    , xml.DE_UNID_COM_ITEM_XML"
	    +"\n    , xml.CO_PRODUTO as prd"
	    +"\n    , xml.NO_PRODUTO"
	    +"\n    , xml.co_ncm_item_xml, xml.co_ean_item_xml, xml.nu_tipo_tributos"
	    +"\n    , f.co_fornecedor, f.nu_cgc"
	    +"\n    , max(xml.nu_informacoes_nota_xml) as xxx"
	    +"\n FROM (select x.CO_CNPJ_EMISSOR_XML, x.nu_informacoes_nota_xml"
	    +"\n    , i.CO_PRODUTO_ITEM_XML, i.DE_PRODUTO_ITEM_XML, i.DE_UNID_COM_ITEM_XML"
	    +"\n    , i.CO_PRODUTO, i.NO_PRODUTO"
	    +"\n    , i.co_ncm_item_xml, i.co_ean_item_xml, i.nu_tipo_tributos"
	    +"\n      from SISTB400_XML_INFORMACOES_NOTA AS x "
	    +"\n         INNER JOIN SISTB401_XML_ITEM_NOTA AS i ON x.NU_INFORMACOES_NOTA_XML = i.NU_INFORMACOES_NOTA_XML"
	    +"\n     ) xml"
	    +"\n INNER JOIN SISTB010_FORNECEDOR AS f"
	    +"\n        ON (f.NU_CGC=xml.CO_CNPJ_EMISSOR_XML)"
	    +"\n  INNER JOIN SISTB403_XML_DEPARA_PRODUTO AS d "
	    +"\n        ON (xml.CO_PRODUTO_ITEM_XML = d.CO_PRODUTO_ITEM_XML) "
	    +"\n            AND (xml.CO_CNPJ_EMISSOR_XML = d.CO_CNPJ_EMISSOR_XML)"
	    +"\n GROUP BY d.co_produto, d.nu_multiplicador"
	    +"\n    , xml.CO_PRODUTO_ITEM_XML"
	    +"\n    , xml.DE_PRODUTO_ITEM_XML"
	    +"\n    , xml.DE_UNID_COM_ITEM_XML"
	    +"\n    , xml.CO_PRODUTO"
	    +"\n    , xml.NO_PRODUTO"
	    +"\n    , xml.co_ncm_item_xml, xml.co_ean_item_xml, xml.nu_tipo_tributos"
	    +"\n    , f.co_fornecedor, f.nu_cgc"
	    +"\norder by f.co_fornecedor,d.co_produto,xml.CO_PRODUTO_ITEM_XML, xxx desc";
			System.out.println(sql);

		
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		// Holds the previous supplier and item-code key; it starts as a value unrelated to any
		// row.
		String anterior="ihd*&*(db";
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			String cnpj=e.getString("nu_cgc");
			// The supplier is found by its source id, which fornecedor0 kept as frn, and otherwise
			// by CNPJ.
			Fornecedor f=new Fornecedor(emp, e.getInt("co_fornecedor")).retrieve();
			if (f==null) {
				f = new Fornecedor(emp).setCNPJ(cnpj).retrieve();
				if (f == null)
					System.out.println("Nao deveria acontecer");
			}

			// A supplier product already stored with the same supplier and item code is not
			// inserted again.
			if (new FornecedorProduto(emp, f.getFrn(), 
					e.getTrimmedString("co_produto_item_xml")).retrieve()!=null) continue;
			
			e.getInt("nu_tipo_tributos");
			FornecedorProduto x = new FornecedorProduto()
					.setEmp(emp)
					.setFrn(f.getFrn())
					.setFpr(e.getTrimmedString("co_produto_item_xml"))
					.setDesc(e.getTrimmedString("de_produto_item_xml"))
					.setConversao(e.getInt("nu_multiplicador"))
					.setNCM(e.getTrimmedString("co_ncm_item_xml"))
					.setEAN(e.getTrimmedString("co_ean_item_xml"))
					.setUnid(e.getTrimmedString("de_unid_com_item_xml"));
			String key=x.getFrn()+"-"+ x.getFpr();
			// Consecutive rows with the same supplier and item code are skipped, so with the
			// existence check only one row per key is inserted.
			if (key.equals(anterior)) continue;
			anterior=key;
			System.out.println(x + "             " + e);
			x.insert();
			x.clear();
			e.clear();
		}
		rs.close();
		stmt.close();
		conn.close();

	}

	private static void deleteFornecedor(int emp) throws SQLException {
		// Purchases and supplier products are removed before the suppliers they reference.
		deleteCompras(emp);
		deleteFornecedorProduto(emp);
		new Fornecedor().execUpdate("delete from Fornecedor where emp="+emp);
	}

	private static void deleteFornecedorProduto(int emp) throws SQLException {
		// Purchase items refer to supplier products, so they go first.
		deleteCompraItens(emp);
		new FornecedorProduto().execUpdate("delete from FornecedorProduto where emp="+emp);
	}

	private static void deleteFormasPagamento(int emp) throws SQLException {
		// Sale payments refer to payment forms, so they go first.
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
	 * Groups are deleted only after the products in them and everything that refers to those
	 * products.
	 */
	private static void deleteGrupos(int emp) throws SQLException {
		deleteProdutos(emp);
		new GrupoProduto().execUpdate("delete from GrupoProduto where emp="+emp);
	}

	private static void deleteProdutos(int emp) throws SQLException {
		// Every stock movement, purchase item, sale item and supplier product of emp is removed
		// before the products.
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp);
		deleteCompraItens(emp);
		deleteVendaItens(emp);
		deleteFornecedorProduto(emp);
		new Produto().execUpdate("delete from Produto where emp="+emp);
	}

	private static void deleteCompraItens(int emp) throws SQLException {
		// Stock movements created from purchases are removed together with the purchase items.
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and cmp is not null");
		new CompraItem().execUpdate("delete from CompraItem where emp="+emp);
	}

	private static void deleteCompraDuplicatas(int emp) throws SQLException {
		new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp="+emp);
	}

	private static void vendas(int emp) throws Exception {
		System.out.println("--------------------------------- Vendas ");
		// Loading resumes after the highest shift that already has sales; with 57 as that maximum,
		// shifts from 58 onward are loaded.
		Turno tt = new Turno().retrieveOne("select max(trn) as trn from Venda where emp="+emp);
		int trn = tt.getTrn();
		trn++;
		List<Turno> turnos = new Turno().retrieveList("select * from Turno where emp="+emp+" and trn>="+trn);
		for (Turno t : turnos) {
			vendasDoTurno(emp, t);
			System.gc();
		}
	}

	/**
	 * Fills derived columns for emp with set-based updates that each touch only what their where
	 * clause selects; most of them fill only null values, so values already present are kept.
	 */
	private static void sumarios(int emp) throws Exception {
		String sql="update FormaPagamento"
			+ "\n  set fpg_inativo='S' where emp="+emp+" and fpg_desc like '%Troco%'";
			new FormaPagamento().execUpdate(sql);

		// The NF-e payment type is chosen by the first matching fragment in this order: CRED 03,
		// DEB 04, DINH 01, CHEQ 02, Conta 99, Diner 03, Amex 03, electr 04, cabal 99, otherwise
		// null; "CARTAO CREDITO" gives 03, and a description holding both CRED and DEB also gives
		// 03.
		sql="update FormaPagamento"
			+ "\n  set fpg_nfetpag=if(fpg_desc like '%CRED%', '03'"
				+ "   ,if(fpg_desc like '%DEB%', '04'"
				+ "     ,if(fpg_desc like '%DINH%', '01'"
				+ "       ,if(fpg_desc like '%CHEQ%', '02'"
				+ "         ,if(fpg_desc like '%Conta%', '99'"
				+ "           ,if(fpg_desc like '%Diner%', '03'"
				+ "             ,if(fpg_desc like '%Amex%', '03'"
				+ "             ,if(fpg_desc like '%electr%', '04'"
				+ "             ,if(fpg_desc like '%cabal%', '99'"
				+ "             ,null)"
				+ "            ))"
				+ "            )"
				+ "          )"
				+ "         )"
				+ "       )"
				+ "      ) where emp="+emp;
			new FormaPagamento().execUpdate(sql);

		sql="update FormaPagamento"
			+ "\n  set fpg_inativo='N' where emp="+emp+" and fpg_desc like '%Troco%'";
			new FormaPagamento().execUpdate(sql);
		   
		// A product's NF-e origin is copied from its supplier products only when all of them agree
		// (min equals max); otherwise the current value is kept, and only products with no origin
		// yet are touched.
		sql="update Produto p "
			+ "\n  set p.prd_nfeorigem="
			+ "\n   ( select if(min(fp.fpr_origem)=max(fp.fpr_origem), max(fp.fpr_origem), p.prd_nfeorigem) from FornecedorProduto fp "
			+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
			+ "\n   )"
			+ "\n where p.prd_nfeorigem is null and p.emp="+emp;
			new Produto().execUpdate(sql);

		sql="update Produto p "
			+ "\n  set p.prd_nfecsosn="
			+ "\n   ( select if(min(fp.fpr_csosn)=max(fp.fpr_csosn), max(fp.fpr_csosn), p.prd_nfecsosn) from FornecedorProduto fp "
			+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
			+ "\n   )"
			+ "\n where p.prd_nfecsosn is null and p.emp="+emp;
			new Produto().execUpdate(sql);

		// Products whose CSOSN is in the listed set are stored as '500', for example '201' becomes
		// '500'.
		sql="update Produto p "
			+ "\n  set p.prd_nfecsosn='500'"
			+ "\n where p.prd_nfecsosn in ('10','30','70','201','202','500','900') "
			+ "   and p.emp="+emp;
			new Produto().execUpdate(sql);

		// Any other non-null CSOSN becomes '102', for example '60' gives '102'; null values stay
		// null.
		sql="update Produto p "
			+ "\n  set p.prd_nfecsosn='102'"
			+ "\n where p.emp="+emp
			+ " and (p.prd_nfecsosn not in ('10','30','70','201','202','500','900','102'))"
			+ "  and (p.Prd_NFeCSOSN is not null)";
			new Produto().execUpdate(sql);

		sql="update Produto p "
			+ "\n  set p.prd_nfencm="
			+ "\n   ( select if(min(fp.fpr_ncm)=max(fp.fpr_ncm), max(fp.fpr_ncm), p.prd_nfencm) from FornecedorProduto fp "
			+ "\n     where fp.emp=p.emp and fp.prd=p.prd "
			+ "\n   )"
			+ "\n where p.prd_nfencm is null and p.emp="+emp;
			new Produto().execUpdate(sql);

		// Every sale item of emp is marked with status 'K' and delivered by the same user who
		// entered it.
		sql="update VendaItem vi "
				+ "\n  set vi.itm_status='K', vi.usr_entregou=vi.usr_lancou"
				+ "\n where vi.emp="+emp;
			new VendaItem().execUpdate(sql);

		// A shift starts at the earliest first-item time among its sales, and every shift of emp
		// gets status 'X'.
		sql="update Turno t "
			+ "\n  set t.trn_hrinicio ="
			+ "\n   ( select min(vd_hrprimeiro) from Venda v "
			+ "\n     where v.emp=t.emp and v.trn=t.trn "
			+ "\n   ), t.trn_status='X'"
			+ "\n where t.emp="+emp;
			new Turno().execUpdate(sql);

		// The closing time of a sale is the entry time of its highest-numbered payment.
		sql="update Venda v "
			+ "\n  set v.vd_hrfechamento ="
			+ "\n   ( select p.pag_hrlancamento from VendaPagamento p "
			+ "\n     inner join (select x.emp, x.vd, max(x.pag) as pag from VendaPagamento x group by x.emp, x.vd) y"
			+ "\n        on y.emp=p.emp and y.vd=p.vd and y.pag=p.pag"
			+ "\n     where v.emp=p.emp and v.vd=p.vd "
			+ "\n   )"
			+ "\n   where vd_hrfechamento is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		// The user who paid is the one who entered the lowest-numbered payment, and the next
		// update takes the opener from the lowest-numbered item.
		sql="update Venda v "
			+ "\n  set v.usr_pagou ="
			+ "\n   ( select p.usr_lancou from VendaPagamento p "
			+ "\n     inner join (select x.emp, x.vd, min(x.pag) as pag from VendaPagamento x group by x.emp, x.vd) y"
			+ "\n        on y.emp=p.emp and y.vd=p.vd and y.pag=p.pag"
			+ "\n     where v.emp=p.emp and v.vd=p.vd "
			+ "\n   )"
			+ "\n   where usr_pagou is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.usr_abriu ="
			+ "\n   ( select p.usr_lancou from VendaItem p "
			+ "\n     inner join (select x.emp, x.vd, min(x.itm) as itm from VendaItem x group by x.emp, x.vd) y"
			+ "\n        on y.emp=p.emp and y.vd=p.vd and y.itm=p.itm"
			+ "\n     where v.emp=p.emp and v.vd=p.vd "
			+ "\n   )"
			+ "\n   where usr_abriu is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.vd_hrprimeiro ="
			+ "\n   ( select min(itm_hrlancamento) from VendaItem i "
			+ "\n     where v.emp=i.emp and v.vd=i.vd "
			+ "\n   )"
			+ "\n   where vd_hrprimeiro is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.vd_hrultimo ="
			+ "\n   ( select max(itm_hrlancamento) from VendaItem i "
			+ "\n     where v.emp=i.emp and v.vd=i.vd "
			+ "\n   )"
			+ "\n   where vd_hrultimo is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		// Gross value is the sum of quantity times unit price over the sale's items, for example 2
		// x 12.50 plus 1 x 5.00 gives 30.00.
		sql="update Venda v "
			+ "\n  set v.vd_vrcheio ="
			+ "\n   ( select sum(i.itm_qtd*i.itm_vrunitario) "
			+ "\n     from VendaItem i "
			+ "\n     where i.emp=v.emp and i.vd=v.vd"
			+ "\n   )"
			+ "\n   where vd_vrcheio is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.vd_vrdescontos ="
			+ "\n   ( select sum(i.itm_vrdesconto) "
			+ "\n     from VendaItem i "
			+ "\n     where i.emp=v.emp and i.vd=v.vd"
			+ "\n   )"
			+ "\n   where vd_vrdescontos is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.vd_vrpagamentos ="
			+ "\n   ( select sum(p.pag_valor) "
			+ "\n     from VendaPagamento p "
			+ "\n     where p.emp=v.emp and p.vd=v.vd"
			+ "\n   )"
			+ "\n   where vd_vrpagamentos is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		sql="update Venda v "
			+ "\n  set v.vd_qtditens ="
			+ "\n   ( select sum(i.itm_qtd) "
			+ "\n     from VendaItem i "
			+ "\n     where i.emp=v.emp and i.vd=v.vd"
			+ "\n   )"
			+ "\n   where vd_qtditens is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

		// Net product value is gross minus discounts, each null counted as 0, so 100 gross with 10
		// off gives 90; the tip is payments minus products plus discounts, or null when payments
		// fall short of that sum.
		sql="update Venda v "
			+ "\n  set v.vd_vrprodutos = ifnull(v.vd_vrcheio,0)-ifnull(v.vd_vrdescontos,0)"
			+ ", v.vd_vrrepique = if(vd_vrpagamentos<(vd_vrprodutos+ifnull(v.vd_vrdescontos,0)), null, ifnull(v.vd_vrpagamentos,0)-(ifnull(v.vd_vrprodutos,0)+ifnull(v.vd_vrdescontos,0)))"
			+ "   where vd_vrprodutos is null and v.emp="+emp
			;
			new Venda().execUpdate(sql);

	}
	
	
	/**
	 * Recomputes the totals of every sale in the shift through VendasCmd.updateVendaTotalizadores;
	 * the join adds the shift's columns to each sale row.
	 */
	private static void vendaTotalizadores(int emp, Turno t)
		throws Exception {
		int trn = t.getTrn();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v "
		+"   left join Turno t "
		+"      on t.emp=v.emp and t.trn=v.trn"        
	    +" where v.emp="+emp+" and v.trn="+trn);
		for (Venda v : vendas) {
			VendasCmd.updateVendaTotalizadores(v, true);
		}
	}

	private static void vendasDoTurnoSoItemDesconto(int emp, Turno t) throws Exception {
		Connection conn = getConnection();
		int trn = t.getTrn();
		// Selects source sales on the shift's business date that have at least one discounted
		// item, and only their numbers are kept.
		String sql = "select v.* from SISTB007_Venda as v "  
		    +" where v.dt_cadastro=?"
		    +" and exists("  
		    +" select * from SISTB008_Venda_ITEM i"
		    +" where i.co_venda=v.co_venda" 
		    +" and i.vr_desconto_venda>0"
		    +" ) order by v.co_venda";

		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(t.getDtGerencial().getTime()));
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Integer> vds=new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			vds.add(e.getInt(T.VENDA.VD));
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();
		conn.clearWarnings();
		conn.close();


		// With no such sale the second connection is never opened.
		if (vds.size()==0) return;
		Connection conn1 = getConnection();
		

		// The numbers form an IN list, for example 10 and 12 give "v.vd in (10,12)"; sales absent
		// from the target are simply not returned, and the items of each sale found are reloaded
		// by vendaItem.
		String sql1 = "select * from Venda v "
				+"   left join Turno t "
				+"      on t.emp=v.emp and t.trn=v.trn"        
			    +" where v.emp="+emp+" and v.trn="+trn+" and v.vd in ("; 
				String delim="";
				for (int vd : vds) {
					sql1+=delim+vd;
					delim=",";
				}
				sql1+=")";
				List<Venda> vendas = new Venda().retrieveList(sql1);

				for (Venda v : vendas) {
					vendaItem(conn1, v);
				}
				conn1.clearWarnings();
				conn1.close();


	}	
	
	/**
	 * Works in two passes: the first inserts the shift's source sales that do not exist yet, and
	 * the second reloads items and payments for every target sale of the shift and recomputes its
	 * totals, so sales inserted earlier are refreshed too.
	 */
	private static void vendasDoTurno(int emp, Turno t) throws Exception {
		Connection conn = getConnection();
		int trn = t.getTrn();
		// Sales are matched to the shift by business date, so the date must equal the shift's
		// DtGerencial; the left join to discount reasons can yield several rows for one sale, and
		// after the first is inserted the existence check skips the others.
		String sql = "select v.*, d.de_motivo from SISTB007_Venda as v "  
		    +"    left outer join SISTB023_MOTIVO_DESCONTO as d on d.co_Venda=v.co_Venda"
		    +" where v.dt_cadastro=? order by v.co_venda";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(t.getDtGerencial().getTime()));
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			if (new Venda(emp, e.getInt(T.VENDA.VD)).retrieve()!=null) continue;
			// People is men plus women, the external id is "Catedral:" followed by the source sale
			// number, and the opener comes from the operator name through getUsr.
			Venda v = new Venda()
				.setEmp(emp)
				.setVd(e.getInt(T.VENDA.VD))
				.setTrn(trn)
				.setDtGerencial(e.getDate(T.VENDA.DT_GERENCIAL))
				.setUsrAbriu(getUsr(emp, e.getTrimmedString(T.USUARIO.NOME)))
				.setDesc(e.getTrimmedString(T.VENDA.MESA_DESC))
				.setMotivoDesconto(e.getTrimmedString("de_motivo"))
				.setPessoas(e.getInt(T.VENDA.HOMENS)+e.getInt(T.VENDA.MULHERES))
				.setIdExterno("Catedral:"+e.getInt(T.VENDA.VD))
				.setECF(e.getString(T.VENDA.ECF));
			;
			System.out.println(v + "             " + e);
			v.insert();
			v.clear();
			e.clear();
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();
		conn.clearWarnings();
		conn.close();

		int i=0;
		conn = getConnection();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v "
				+"   left join Turno t "
				+"      on t.emp=v.emp and t.trn=v.trn"        
			    +" where v.emp="+emp+" and v.trn="+trn);
		for (Venda v : vendas) {
			// renova a conexão a cada 100 vendas
			if (i>100) {
				System.out.println("------------ nova conexao\n\n\n\n\n\n\n");
				conn.clearWarnings();
				conn.close();
				conn = getConnection();
				System.gc();
				i=0;
			} else i++;
			// vendaItem and vendaPagamento delete the sale's existing rows before inserting, so
			// this pass replaces items and payments instead of adding to them.
			List<VendaItem> itens = vendaItem(conn, v);
			List<VendaPagamento> pagamentos = vendaPagamento(conn, v);
			v.setItens(itens);
			v.setPagamentos(pagamentos);
			vendaSumarios(v);
			v.clear();
		}
		conn.clearWarnings();
		conn.close();
		
	}
	/**
	 * Only sets the discount reason on sales already in the target; when a sale has several
	 * reasons, the last row read wins.
	 */
	private static void vendasDoTurnoSoMotivo(int emp, Turno t) throws Exception {
		Connection conn = getConnection();
		int trn = t.getTrn();
		String sql = "select v.*, d.de_motivo from SISTB007_Venda as v "  
		    +"    left outer join SISTB023_MOTIVO_DESCONTO as d on d.co_Venda=v.co_Venda"
		    +" where v.dt_cadastro=? and d.de_motivo is not null order by v.co_venda";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setDate(1, new java.sql.Date(t.getDtGerencial().getTime()));
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			Venda v = new Venda(emp, e.getInt(T.VENDA.VD)).retrieve();
			if (v==null) continue;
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
	 * Reloads only payments for every sale of the shift, renewing the connection with the same
	 * 102-sale cadence; totals are not recomputed here.
	 */
	private static void vendasDoTurnoSoPagamentos(int emp, Turno t) throws Exception {
		int i = 0;
		Connection conn = getConnection();
		List<Venda> vendas = new Venda().retrieveList("select * from Venda v "
				+"   left join Turno t "
				+"      on t.emp=v.emp and t.trn=v.trn"        
			    +" where v.emp="+emp+" and v.trn="+t.getTrn());

		for (Venda v : vendas) {
			if (i > 100) {
				System.out.println("------------ nova conexao\n\n\n\n\n\n\n");
				conn.clearWarnings();
				conn.close();
				conn = getConnection();
				System.gc();
				i = 0;
			} else i++;
			vendaPagamento(conn, v);
			v.clear();
		}
		conn.clearWarnings();
		conn.close();
	}
	
	/**
	 * Reloads only items for every sale of the shift, with the same connection renewal, and prints
	 * the shift for each sale.
	 */
	private static void vendasDoTurnoSoItens(int emp, Turno t) throws Exception {
		int i=0;
		Connection conn = getConnection();

		List<Venda> vendas = new Venda().retrieveList("select * from Venda v "
		+"   left join Turno t "
		+"      on t.emp=v.emp and t.trn=v.trn"        
	    +" where v.emp="+emp+" and v.trn="+t.getTrn());

		for (Venda v : vendas) {
			if (i>100) {
				System.out.println("------------ nova conexao\n\n\n\n\n\n\n");
				conn.clearWarnings();
				conn.close();
				conn = getConnection();
				System.gc();
				i=0;
			} else i++;
			System.out.println("\n\n\n\n------------ Turno" + t + "\n\n");
			vendaItem(conn, v);
			v.clear();
		}
		conn.clearWarnings();
		conn.close();
		
	}

	/**
	 * Sums item values and payment values in memory, takes the tip as their rounded difference and
	 * logs sales where payments differ from items by something other than 10 percent: items 100
	 * and payments 110 give tip 10 and ten percent 10, so nothing is logged, while payments 105
	 * are logged.
	 */
	private static void vendaSumarios(Venda v) throws SQLException {
		double itens=0;
		double pagamentos=0;
		for (VendaItem i : v.getItens()) {
			itens+=i.getValor();
		}
		for (VendaPagamento i : v.getPagamentos()) {
			pagamentos+=i.getValor();
		}
		double repique = Util.round2(pagamentos-itens);
		double dez = Util.round2(itens*.1);

		if ((pagamentos!=itens) && (repique != dez)) {

			System.out.println("Repique? "+itens+" != " + pagamentos + "    " + v);
		}
		 
		// One update joins two single-row aggregates, over the sale's items and over its payments,
		// and writes the totals from them; the tip column takes the in-memory value computed
		// above, and with no items the product value becomes 0 through ifnull.
		String s = "update Venda v "
		+"   inner join "
		+"   (select sum(i.itm_qtd*i.itm_vrunitario) as vrCheio"
		+"      ,sum(i.itm_qtd) as qtdItens "
		+"      ,sum(i.itm_vrdesconto) as vrDescontos"
		+"      ,sum(ifnull(i.itm_vrrepique,(i.itm_qtd*i.itm_vrunitario-i.itm_vrdesconto)*10/100)) as vrRepique "
		+"      ,min(i.itm_hrlancamento) as hrPrimeiro "
		+"      ,max(i.itm_hrlancamento) as hrUltimo "
		+"   from VendaItem as i"
		+"   where i.emp="+v.getEmp()+" "
		+"    and i.vd="+v.getVd()+" "
		+" ) ii "
		+" inner join "
		+"   (select sum(p.pag_valor) as vrPagamentos"
		+"   from VendaPagamento as p"
		+"   where p.emp="+v.getEmp()+" "
		+"    and p.vd="+v.getVd()+" "
		+" ) pp"
		+" set v.vd_vrprodutos=ifnull(ii.vrCheio,0)-ifnull(ii.vrDescontos,0)"
		+"    ,v.vd_vrdescontos=ii.vrDescontos"
		+"    ,v.vd_vrcheio=ii.vrCheio"
		+"    ,v.vd_qtditens=ii.qtdItens "
		+"    ,v.vd_hrprimeiro=ii.hrPrimeiro "
		+"    ,v.vd_hrultimo=ii.hrUltimo "
		+"    ,v.vd_vrpagamentos=pp.vrPagamentos"
		+"    ,v.vd_vrrepique="+repique
		+" where v.emp="+v.getEmp()
		+"   and v.vd="+v.getVd();
		new Venda().execUpdate(s);

	}
	private static List<VendaPagamento> vendaPagamento(Connection conn, Venda v) throws SQLException {
		// Payments of the sale are deleted first so that reloading never duplicates them.
		new VendaPagamento().execUpdate("delete from VendaPagamento where emp="+v.getEmp()+" and vd="+v.getVd());

		int vd=v.getVd();
		int emp=v.getEmp();
		// Receivables of the sale are read ordered by their registration number, which becomes the
		// payment number.
		String sql = "select distinct v.*"  
			+",f.DE_FORMA_PAGTO"
			+",p.dt_pagto_conta"
			+",p.vr_pagto"
			+" from SISTB020_CONTA_RECEBER as v "
			
			+" left outer join SISTB030_FORMA_PAGAMENTO as f on f.co_forma_pagto=v.co_forma_pagto_Venda"
		    +" left outer join SISTB031_PAGTO_CONTA as p on p.co_pagto_conta=v.co_pagto_conta"
		    +" where v.co_Venda="+vd
			+" order by v.nu_registro";
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		System.out.println(sql);
		ResultSet rs = stmt.getResultSet();
		List<VendaPagamento> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			VendaPagamento x = new VendaPagamento()
			   .setEmp(emp)
			   .setVd(vd)
			   .setPag(e.getInt("nu_registro"))
			   .setFpg(e.getInt("co_forma_pagto_venda"))
			   .setValor(e.asDouble("vr_areceber"))
			;
			// The payment time comes from the receipt date, then the account payment date, and
			// otherwise the sale's last-item time.
			if (!e.isNull("dt_recebimento")) {
			   x.setHrLancamento(e.getDate("dt_recebimento"));		
			} else if (!e.isNull("dt_pagto_conta")) {
				x.setHrLancamento(e.getDate("dt_pagto_conta"));
			} else {
				x.setHrLancamento(v.getHrUltimo());
			}
			String nome = e.getTrimmedString("co_operador");			
			int usr = getUsr(emp, nome);
			// The user is set only when the operator name matches a user of the company.
			if (usr != 0)
				x.setUsrLancou(usr);

			System.out.println(x + "             " + e);
			x.insert();
			result.add(x);
			e.clear();
		}
		rs.close();
		stmt.close();
		stmt.clearBatch();
		stmt.clearWarnings();
		return result;
	}
	/**
	 * Prints, without writing anything, the rows of three fixed queries over sale items, discount
	 * reasons and receivables.
	 */
	private static void info() throws SQLException {
		Connection conn = getConnection();
		
		String sql=
			"select f.co_operador, f.no_apelido, v.*, p.* from SISTB008_Venda_ITEM as v "  
		    +" left outer join SISTB005_PRODUTO as p on p.co_produto = v.co_produto "  
		    +" left outer join SISTB011_FUNCIONARIO as f on f.co_funcionario = v.co_funcionario "
		    +" where v.co_Venda=17362 order by v.nu_item";
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			System.out.println(sql);
			ResultSet rs = stmt.getResultSet();
			List<CompraItem> result = new ArrayList();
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
		sql=
			"select distinct d.de_motivo from SISTB007_Venda as v "  
		    +" left outer join SISTB023_MOTIVO_DESCONTO as d on d.co_Venda=v.co_Venda"
		    +" order by v.co_venda";
			stmt = conn.createStatement();
			stmt.execute(sql);
			System.out.println(sql);
			rs = stmt.getResultSet();
			result = new ArrayList();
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
		
		sql="select distinct vr_areceber, vr_integral,p.vr_pagto "
			+" , v.*"  
			+",f.DE_FORMA_PAGTO"
			+",p.dt_pagto_conta"
			+",p.vr_pagto"
			+" from SISTB020_CONTA_RECEBER as v "
			
			+" left outer join SISTB030_FORMA_PAGAMENTO as f on f.co_forma_pagto=v.co_forma_pagto_Venda"
		    +" left outer join SISTB031_PAGTO_CONTA as p on p.co_pagto_conta=v.co_pagto_conta"
		    +" where v.co_Venda=17033 "
			+" order by v.nu_registro";
			stmt = conn.createStatement();
			stmt.execute(sql);
			System.out.println(sql);
			rs = stmt.getResultSet();
			result = new ArrayList();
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
			
		conn.close();
	}

	/**
	 * Replaces the items of one sale: the target rows for emp and vd are deleted, then each source
	 * item is inserted and also returned in source item order.
	 */
	private static List<VendaItem> vendaItem(Connection conn, Venda v) throws SQLException {
		int vd=v.getVd();
		int emp=v.getEmp();
		new VendaItem().execUpdate("delete from VendaItem where emp="+emp+" and vd="+vd);
		String sql=
				"select f.co_operador, f.no_apelido, v.*, p.* from SISTB008_Venda_ITEM as v "  
			    +" left outer join SISTB005_PRODUTO as p on p.co_produto = v.co_produto "  
			    +" left outer join SISTB011_FUNCIONARIO as f on f.co_funcionario = v.co_funcionario "
			    +" where v.co_Venda="+vd
			    +" order by v.nu_item";
			Statement stmt = conn.createStatement();
			stmt.execute(sql);
			ResultSet rs = stmt.getResultSet();
			List<VendaItem> result = new ArrayList();
			while (rs.next()) {
				Entity e = new Entity();
				SqlDB.loadEntity(rs, e, true);
				// Delivery time is set to the entry time, and the gross value is unit price times
				// quantity, so 12.50 x 2 gives 25.00.
				VendaItem x = new VendaItem()
				   .setEmp(emp)
				   .setVd(vd)
				   .setItm(e.getInt("nu_item"))
				   .setPrd(e.getInt("co_produto"))
				   .setHrLancamento(e.getDate("dt_lancamento"))
				   .setHrEntrega(e.getDate("dt_lancamento"))
				   .setDesc(e.getString("no_abrev_produto"))
				   .setQtd(e.getDouble("qt_produto"))
				   .setVrDesconto(e.getDouble("vr_desconto_venda"))
				   .setVrCheio(e.getDouble("vr_unitario_produto")*e.getDouble("qt_produto"))
				   .setVrUnitario(e.getDouble("vr_unitario_produto"))
				;
				// A zero print type leaves the location unset.
				if (e.getInt("co_tipo_impressao")!=0) {
					x.setLoc(e.getInt("co_tipo_impressao"));
				}

				// The operator code is tried first and the nickname when the code is blank; if the
				// first lookup finds no user, the nickname is tried again, so operator "ANA"
				// unknown with nickname "Aninha" resolves through "Aninha".
				String nome=e.getTrimmedString(T.USUARIO.NOME);
				if (nome.isEmpty()) nome=e.getTrimmedString("no_apelido");
				int usr = getUsr(emp, nome);
				if (usr==0) {
					nome=e.getTrimmedString("no_apelido");
					if (!nome.isEmpty()) {
						usr=getUsr(emp, nome);
					}
				}

				if (usr!=0)
					x.setUsrLancou(usr);

				
				System.out.println(x + "             " + e);
				x.insert();
				result.add(x);
				e.clear();
			}
			rs.close();
			stmt.close();
			stmt.clearBatch();
			stmt.clearWarnings();
			return result;
	}

	/**
	 * Returns the id of the first company user whose name equals nome ignoring case, or 0 when
	 * none matches.
	 */
	private static int getUsr(int emp, String nome) throws SQLException {
		// carrega os usuários da empresa apenas na primeira chamada
		List<Usuario> x = usuarios;
		// The list is loaded from the users linked to the company given on the first call and then
		// reused for every later call, whatever emp is passed; it is loaded again only while it is
		// empty.
		if ((x==null) || (x.size()==0)) {
			usuarios = new Usuario().retrieveList("select * from Usuario u where exists("
					+"select * from EmpresaUsuario eu where eu.usr=u.usr and eu.emp="+emp+")");
		}
		for (Usuario u : usuarios) {
			if (u.getNome().equalsIgnoreCase(nome)) {
				return u.getUsr();
			}
		}
		return 0;
	}
	private static List<Usuario> usuarios;
	
	/**
	 * Loads products and resumes after the highest product number already stored; when that
	 * maximum is 350, only source products above 350 are read, and existing ones are skipped as
	 * well.
	 */
	public static List<Produto> produtos(int emp) throws Exception {
		System.out.println("--------------------------------- Produtos ");
		Produto p = new Produto().retrieveOne("select * from Produto where emp=? order by prd desc",
				emp);
		String sql;

		sql="select u.sg_unidade_medida  "
			+",co_produto,no_abrev_produto,nu_ordem,ic_ativo  "
			+",co_produto_cliente,vr_produto,vr_produto_custo,nu_estoque,ic_cobrar_taxa_servico  "
			+",no_produto,vr_percentual_aplicar_preco,co_tipo_impressao,nu_grupo_produto  "
			+",nu_aliquota,ic_venda_dia_semana,nu_tipo_tributos,nu_tipo_tributos_sn  " 
			+",nu_tipo_tributos_cf,nu_tipo_tributos_sn_cf,ic_produto_servico,vr_perc_tributado_iss "
			+",'            ',x.* "
		+"from SISTB005_PRODUTO x "   
		+"   left join SISTB040_UNIDADE_MEDIDA u on u.ic_unidade_medida=x.ic_unidade_medida\n";
		if (p != null) {
			sql+=" where co_produto> ?\n";
		}
		sql+=" order by x.co_produto_cliente";
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (p!=null) stmt.setInt(1, p.getPrd());
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Produto> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			if (new Produto(emp, e.getInt(T.PRODUTO.PRD)).retrieve()!=null) continue;
			String desc = e.getString(T.PRODUTO.DESC);
			p = new Produto()
					.setEmp(emp)
					.setPrd(e.getInt(T.PRODUTO.PRD))
					.setDesc(maximo(desc, 50))
					.setAtivo(e.getBoolean(T.PRODUTO.ATIVO))
					.setOrder(e.getDouble(T.PRODUTO.ORDER))
					.setUnid(e.getTrimmedString("sg_unidade_medida"))
					.setCodigo(maximo(e.getTrimmedString(T.PRODUTO.CODIGO).trim(), 10))
					.setPrecoVenda(e.getDouble(T.PRODUTO.PRECO_VENDA))
					.setPrecoCusto(e.getDouble(T.PRODUTO.PRECO_CUSTO))
					.setEstoque(e.getDouble(T.PRODUTO.ESTOQUE));
			String descCompleta = e.getTrimmedString(T.PRODUTO.DESC_COMPLETA);
			// When the full name differs and starts with the short name, it replaces the short
			// name (cut to 50); otherwise it is kept as the full description (cut to 250), so
			// "COCA" with "COCA COLA LATA" gets the longer text as its name.
			if (!descCompleta.isEmpty() && !descCompleta.equals(desc)) {
				if (descCompleta.startsWith(e.getTrimmedString(T.PRODUTO.DESC))) {
					p.setDesc(maximo(descCompleta, 50));
										
				} else {
					p.setDescCompleta(maximo(descCompleta, 250));
				}
			}
			// Products whose source flag is off get a tip percentage of 0.
			if (!e.getBoolean(T.PRODUTO.PERC_REPIQUE)) p.setPercRepique(0d);
			if (e.getInt(T.PRODUTO.GRP) != 0)
				p.setGrp(e.getInt(T.PRODUTO.GRP));
			if (e.getInt(T.PRODUTO.LOC) != 0)
				p.setLoc(e.getInt(T.PRODUTO.LOC));
			// Markup is sale price over cost, capped at 99, so 30 over 10 gives 3 and 1000 over 1
			// gives 99; with a zero cost the division is skipped and markup stays unset.
			if (e.getDouble(T.PRODUTO.PRECO_CUSTO)!=0d) {
			   double d = p.getPrecoVenda()/p.getPrecoCusto();
			   if (d>99) d=99d;
			   p.setMarkup(d);				
			}

			result.add(p);
			System.out.println(p + "             " + e);
			p.insert();
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	/**
	 * Cuts s to at most i characters; shorter strings are returned unchanged.
	 */
	private static String maximo(String s, int i) {
		return s.length()>i? s.substring(0, i) : s;
	}

	/**
	 * Recreates the seven roles and the routine patterns each may use, with a trailing % in most
	 * patterns and root holding "%"; deletePapeis also removes the user-company links, so those
	 * have to be rebuilt afterwards.
	 */
	private static void papelRotina0(int emp) throws Exception {
		System.out.println("--------------------------------- Papeis ");
		deletePapeis(emp);
		new Papel(emp, T.PAPEL.ROOT).setDesc("Root").insert();
		new Papel(emp, T.PAPEL.GERENTE).setDesc("Gerente").insert();
		new Papel(emp, T.PAPEL.GARCOM).setDesc("Garcom").insert();
		new Papel(emp, T.PAPEL.PRODUTOR).setDesc("Producao").insert();
		new Papel(emp, T.PAPEL.CAIXA).setDesc("Caixa").insert();
		new Papel(emp, T.PAPEL.ESTOQUE).setDesc("Estoque").insert();
		new Papel(emp, T.PAPEL.FINANCEIRO).setDesc("Financeiro").insert();
		new PapelRotina(emp, T.PAPEL.ROOT, "%").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "gerencia%").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "estoque%").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "compras%").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "producao%").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "produto").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "produto.cadastro").insert();
		new PapelRotina(emp, T.PAPEL.GERENTE, "venda%").insert();
		new PapelRotina(emp, T.PAPEL.GARCOM, "venda%").insert();
		new PapelRotina(emp, T.PAPEL.PRODUTOR, "producao%").insert();
		new PapelRotina(emp, T.PAPEL.ESTOQUE, "estoque%").insert();
		new PapelRotina(emp, T.PAPEL.CAIXA, "gerencia.venda.pagamento%").insert();
		new PapelRotina(emp, T.PAPEL.CAIXA, "gerencia.venda.repique%").insert();
		new PapelRotina(emp, T.PAPEL.CAIXA, "gerencia.venda.couvert%").insert();
		new PapelRotina(emp, T.PAPEL.CAIXA, "gerencia.venda.extras%").insert();
	}
	/**
	 * Links go first, then routines, then the roles themselves.
	 */
	private static void deletePapeis(int emp) throws SQLException {
		deleteEmpresaUsuarios(emp);
		new PapelRotina().execUpdate("delete from PapelRotina where emp="+emp);
		new Papel().execUpdate("delete from Papel where emp="+emp);
	}

	private static void deleteEmpresaUsuarios(int emp) throws SQLException {
		new EmpresaUsuario().execUpdate("delete from EmpresaUsuario where emp="+emp);
	}

	/**
	 * Users are matched by the email suffix "@" plus emp that empresaUsuarios1papelRotina gives
	 * them, for example "ana@141" for company 141.
	 */
	private static void deleteUsuarios(int emp) throws SQLException {
		deleteEmpresaUsuarios(emp);
		deleteTurnos(emp);
		deleteVendas(emp);
		deleteCompras(emp);
		new Usuario().execUpdate("delete from Usuario where usr_email like '%@"+emp+"'");
	}

	private static void deleteCompras(int emp) throws SQLException {
		// Items and duplicates go before the purchases they belong to.
		deleteCompraItens(emp);
		deleteCompraDuplicatas(emp);
		new Compra().execUpdate("delete from Compra where emp="+emp);
	}

	private static List<Usuario> empresaUsuarios1papelRotina(int emp) throws Exception {
		System.out.println("--------------------------------- Usuario ");
		// Every operator name found in the source tables is tagged with the role its table
		// implies; ordering by name and then role keeps each name's rows together, and UNION
		// removes repeated name and role pairs.
		String sql="select distinct co_operador as nome, 'garcom' as papel\n from SISTB007_VENDA"
		+"\nUNION\nselect distinct co_operador_liberar_desconto as nome, 'gerente' as papel\n from SISTB007_VENDA"
		+"\nUNION\nselect distinct co_operador as nome, 'estoque' as papel\n from SISTB006_PRODUTO_MOVIMENTO"
		+"\nUNION\nselect distinct co_operador as nome, 'caixa' as papel\n from SISTB041_MOVIMENTO_CAIXA"
		+"\nUNION\nselect distinct co_operador as nome, 'caixa' as papel\n from SISTB067_RETIRADA_CAIXA"
		+"\nUNION\nselect distinct co_operador as nome, 'caixa' as papel\n from SISTB055_FECHAMENTO_VALOR"
		+"\nUNION\nselect distinct co_operador as nome, 'financeiro' as papel\n from SISTB019_CONTA_PAGAR"
		+"\nUNION\nselect distinct co_operador as nome, 'financeiro' as papel\n from SISTB101_CONTA_PAGAR_PAGAMENTO"
	    +"\nUNION\nselect distinct co_operador as nome, 'financeiro' as papel\n from SISTB020_CONTA_RECEBER"
	    +"\nUNION\nselect distinct co_operador_baixa as nome, 'financeiro' as papel\n from SISTB020_CONTA_RECEBER"
		+"\nUNION\nselect distinct COALESCE(f.co_operador, f.no_apelido) as nome, 'garcom' as papel\n from SISTB008_Venda_ITEM as v "  
		    +" left outer join SISTB011_FUNCIONARIO f on f.co_funcionario = v.co_funcionario"
		+"\nORDER BY 1,2";
		;
		System.out.println(sql);
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Usuario> result = new ArrayList();
		// Holds the previous name; it starts as a value unrelated to any row.
		String anterior="x.218932haslkjdh*(&(*";
		EmpresaUsuario eu=null;
		Usuario u, u2;
		String delim="";
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			String nome=e.getTrimmedString("nome");
			// Blank names are skipped.
			if (nome.isEmpty()) continue;
			u2 = new Usuario().setEmail(nome.toLowerCase()+"@"+emp).retrieve();
			
			// A new name (compared ignoring case) flushes the previous link, finds or creates the
			// user with email lower(name)@emp and starts a new link with an empty separator.
			if (!nome.equalsIgnoreCase(anterior)) {
				if (eu!=null) {
					eu.insert();
					delim="";
				}
				if (u2==null) {
					u = new Usuario().setNome(nome)
					   .setEmail(nome.toLowerCase()+"@"+emp); 
					u.insert();
					System.out.println(u + "             " + e);					
				} else u = u2;
				result.add(u);
				eu=new EmpresaUsuario()
					.setEmp(emp)
					.setUsr(u.getUsr())
					.setAtivo(true);
				
				anterior=nome;
			} else {
				System.out.println("***"+eu);
			}
			String papel = e.getTrimmedString("papel");

			// associa o papel pelo nome da constante em T.PAPEL
			Field[] papeis = T.PAPEL.class.getFields();
			for (Field f : papeis) {
				String fieldname = f.getName();
				if (fieldname.equalsIgnoreCase(papel)) {
					int pap = f.getInt(T.PAPEL.class);
					// Wrapping both sides in commas avoids partial matches, so code 5 is not seen
					// as present in "15"; a code already present is not appended again.
					if (("," + eu.getPapeis() + ",").indexOf("," + pap + ",") == -1) {
						eu.setPapeis(eu.getPapeis() + delim + pap);
					}
					delim = ",";
					break;
				}
			}
		}
		// The last name's link is inserted after the loop, since only a following name would
		// otherwise flush it.
		if (eu!=null) eu.insert();
		rs.close();
		stmt.close();
		conn.close();
		return result;		
	}

	/**
	 * Reads the distinct print types referenced by products and inserts those not yet stored as
	 * locations.
	 */
	public static List<Local> locais0(int emp) throws Exception {
		System.out.println("--------------------------------- Local ");
		String sql = "select distinct x.*\n from SISTB005_PRODUTO as p\n"
				+" 	 left outer join SISTB065_TIPO_IMPRESSAO as x on p.co_tipo_impressao=x.nu_tipo_impressao";

		System.out.println(sql);
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
 		ResultSet rs = stmt.getResultSet();
		List<Local> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			if (new Local(emp, e.getInt(T.LOCAL.LOC)).retrieve()!=null) continue;
			Local p = new Local()
				.setEmp(emp)
				.setLoc(e.getInt(T.LOCAL.LOC))
				.setDesc(e.getString(T.LOCAL.DESC))
			;
			System.out.println(p + "             " + e);
			p.insert();
			result.add(p);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}

	private static void deleteLocais(int emp) throws SQLException {
		// Movements tied to a location go first, then products and everything that refers to them,
		// then the locations.
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and Loc is not null");
		deleteProdutos(emp);
		new Local().execUpdate("delete from Local where emp="+emp);
	}

	/**
	 * Creates shifts from the distinct source business dates and entry and exit times; when shifts
	 * exist, reading starts two days before the latest one's date, and ensureTurno keeps those
	 * overlapping dates from being inserted twice.
	 */
	public static List<Turno> turnos(int emp) throws Exception {
		Connection conn = getConnection();
		
		System.out.println("--------------------------------- Turnos ");
		Turno t = new Turno().retrieveOne("select * from Turno where emp=? order by trn desc", emp);
		
		String sql="select distinct dt_cadastro,dh_entrada,dh_saida from SISTB007_Venda as v\n";
		if (t!=null) {
			sql+=" where dt_cadastro >= ?\n ";
		}
		sql+=" order by v.dt_cadastro";
		System.out.println(sql);
		PreparedStatement stmt = conn.prepareStatement(sql);
		if (t!=null){
			Date d = Datetime.sumDays(t.getDtGerencial(), -2);
			stmt.setDate(1, new java.sql.Date(d.getTime()));
		} 
 		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Turno> result = new ArrayList();
		while (rs.next()) {
			Entity e = new Entity();
			SqlDB.loadEntity(rs, e, true);
			Date d;
			d = Datetime.trunc(e.getDate(T.VENDA.DT_GERENCIAL));
			t=ensureTurno(emp, d);
			// A sale whose entry time falls on another day also ensures a shift for that day, so
			// business date D with an entry on D-1 yields shifts for both D and D-1; only the last
			// one is added to the result.
			if (!d.equals(Datetime.trunc(e.getDate(T.VENDA.HR_PRIMEIRO)))) {
				d = Datetime.trunc(e.getDate(T.VENDA.HR_PRIMEIRO)); 
				t=ensureTurno(emp, d);
			}
			System.out.println(t + "             " + e);
			result.add(t);
		}
		rs.close();
		stmt.close();
		conn.close();
		return result;
	}
	private static void deleteTurnos(int emp) throws SQLException {
		// Shift-linked movements and all sales go before the shifts.
		new ProdutoIO().execUpdate("delete from ProdutoIO where emp="+emp+" and trn is not null");
		deleteVendas(emp);
		new Turno().execUpdate("delete from Turno where emp="+emp);
	}

	private static void deleteVendas(int emp) throws SQLException {
		// Items and payments go before their sales.
		deleteVendaItens(emp);
		deleteVendaPagamentos(emp);
		new Venda().execUpdate("delete from Venda where emp="+emp);
	}

	/**
	 * Finds the shift of emp for that business date or inserts it, so repeated calls for one date
	 * return the same shift.
	 */
	private static Turno ensureTurno(int emp, Date d) throws SQLException {
		Turno t = new Turno()
			.setEmp(emp)
			.setDtGerencial(d);
		Turno result = t.retrieve();
		if (result==null) {
			t.insert();
			result=t;
		}
		return result;
	}


	/**
	 * Builds a select from the public fields of a T class: _Table gives the from clause, _OrderBy
	 * gives "order by x.<column>", and every other field, including those starting with another
	 * underscore, becomes a column, followed by a tab literal and x.*; column order follows
	 * getFields, which guarantees no particular order.
	 */
	private static String getSql(Class<?> c) throws IllegalArgumentException, IllegalAccessException {
		Field[] ff = c.getFields();
		String sql="";
		String table="";
		String orderBy="";
		String delim="";
		for (Field f : ff) {
			if (f.getName().equalsIgnoreCase("_Table")) {
				table="\nfrom "+ f.get(c);
			}
			else if (f.getName().equalsIgnoreCase("_OrderBy")) {
				orderBy="\norder by x."+ f.get(c);
			}
			else { 
				sql+=delim+ f.get(c);
				delim="\n,";
			}
		}
		sql="select "+sql+","+"'\t\t\t\t',x.*" +table+" x"+orderBy;
		System.out.println(sql);
		return sql;
	}
	
	/**
	 * Reads user tables from Firebird's rdb$relations, excluding views and system tables; names
	 * are trimmed because the catalog stores them blank-padded, and each entity holds only
	 * "tabela".
	 */
	private static List<Entity> loadTabelas(Connection conn) throws SQLException {
		String sql="select trim(rdb$relation_name) as tabela from rdb$relations where "+
				"rdb$view_blr is null and (rdb$system_flag is null or rdb$system_flag = 0) order by rdb$relation_name;";
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.execute();
		ResultSet rs = stmt.getResultSet();
		List<Entity> result = new ArrayList();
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
	 * Stores the row count in "q" and, for a non-empty table, copies the first row with nulls into
	 * the same entity, so its keys become the column list copiaTabela uses.
	 */
	private static Entity loadTabela(Connection conn, Entity t) throws SQLException {
		String sql = "select count(*) as q from "+t.getString("tabela");
		Statement stmt = conn.createStatement();
		stmt.execute(sql);
		ResultSet rs = stmt.getResultSet();
		rs.next();
		int q=rs.getInt("q");
		t.set("q", q);
		rs.close();
		stmt.close();
		if (q>0) {
			sql = "select * from "+t.getString("tabela");
			stmt = conn.createStatement();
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

	/**
	 * Column and table names of the source schema used by the loaders and by getSql, plus the role
	 * codes used by papelRotina0 and, through reflection on field names, by
	 * empresaUsuarios1papelRotina.
	 */
	public static class T {

		public static class LOCAL {

			public static final String DESC = "de_tipo_impressao";
			public static final String LOC = "nu_tipo_impressao";
			public static final String _Table = "SISTB065_TIPO_IMPRESSAO";

		}
		public static class USUARIO {
			public static final String NOME = "co_operador";
		}
		public static class GRUPO {

			public static final String DESC = "de_grupo_produto";
			public static final String GRP = "nu_grupo_produto";
			public static final String ATIVO = "ic_grupo_ativo";
			public static final String ORDER = "nu_ordem_touch_screen";
		}
		public static class VENDA {
			public static final String VD = "co_venda";
			public static final String DT_GERENCIAL = "dt_cadastro";
			public static final String ECF = "co_cupom_fiscal_ecf";
			/**
			 * Three of these names map to the same source column, dh_saida.
			 */
			public static final String DT_CONTABIL = "dh_saida";
			public static final String HR_ENCERRAMENTO = "dh_saida";
			public static final String HR_PRIMEIRO = "dh_entrada";
			public static final String HR_ULTIMO = "dh_saida";
			public static final String HOMENS = "nu_homens";
			public static final String MULHERES = "nu_mulheres";
			/**
			 * The sale description in the target is taken from this column.
			 */
			public static final String MESA_DESC = "nu_operacao";

			public static final String _Table = "SISTB007_VENDA";
		}
		public static class PAPEL {
			public static final int ROOT = 1;
			public static final int GERENTE = 2;
			public static final int GARCOM = 3;
			public static final int PRODUTOR = 4;
			public static final int CAIXA = 5;
			public static final int ESTOQUE = 6;
			public static final int FINANCEIRO = 7;
		}
		
		public static class PRODUTO {

			public static final String PRD = "co_produto";
			public static final String ORDER = "nu_ordem";
			public static final String ATIVO = "ic_ativo";
			public static final String DESC = "no_abrev_produto";
			public static final String DESC_COMPLETA = "no_produto";
			public static final String _TIPO_TRIBUTOS = "nu_tipo_tributos";
			public static final String _TIPO_TRIBUTOS_SN = "nu_tipo_tributos_sn";
			public static final String _TIPO_TRIBUTOS_CF = "nu_tipo_tributos_cf";
			public static final String _TIPO_TRIBUTOS_SN_CF = "nu_tipo_tributos_sn_cf";
			public static final String _SERVICO = "ic_produto_servico";
			public static final String LOC = "co_tipo_impressao";
			/**
			 * Read as a boolean; when false, produtos sets the product's tip percentage to 0.
			 */
			public static final String PERC_REPIQUE = "ic_cobrar_taxa_servico";
			public static final String UNID = "ic_unidade_medida";
			public static final String PRECO_VENDA = "vr_produto";
			public static final String PRECO_CUSTO = "vr_produto_custo";
			public static final String ESTOQUE = "nu_estoque";
			public static final String CODIGO = "co_produto_cliente";
			public static final String GRP = "nu_grupo_produto";
			public static final String _OrderBy = "co_produto_cliente";
			public static final String _Table = "SISTB005_PRODUTO";
			public static final String MARKUP = "vr_percentual_aplicar_preco";
			public static final String _DIA_SEMANA = "ic_venda_dia_semana";
			public static final String _ISS = "vr_perc_tributado_iss";
			public static final String _ALIQUOTA = "nu_aliquota";
		}
	}
}
