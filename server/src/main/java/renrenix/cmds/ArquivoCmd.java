/*
 * Lists, imports and processes fiscal document files (Arquivo) for the current company, and turns
 * each processed file into a purchase (Compra) with items and duplicatas. Imports from email,
 * Gmail, the tax authority service, uploaded text or a QR code URL all go through a per-company
 * Importador, whose growing file list the client polls through getImport. geraCompra is the
 * central step: it locks the file, loads its content from Google Drive when only a drive id is
 * stored, maps it with NFeMapper and writes the purchase rows in one transaction.
 * sincronizaFazendas is the batch job that runs imports and purchase generation for every company
 * under DBLock locks, with random pauses between companies.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.Cron;
import renrenix.DBLock;
import renrenix.entities.Arquivo;
import renrenix.entities.Compra;
import renrenix.entities.CompraDuplicata;
import renrenix.entities.CompraItem;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Lancamento;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Produto;
import renrenix.entities.ProdutoIO;
import renrenix.nfe.NFeMapper;
import renrenix.nfe.importacao.Importador;

import guru.Init;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class ArquivoCmd extends RenreNixCmd {
	private static final Logger LOGGER = Constantes.LOGGER;

	/**
	 * Returns the company's files, then appends purchases that have no file, shaped as Arquivo
	 * rows. The frn value is either a supplier id or a negative BUSCA code, and 0 means no
	 * supplier filter. For example frn=-30 keeps files whose arq_data is at least thirty days
	 * before today, plus purchases whose cmp_dtgerencial is that recent; frn=42 keeps only
	 * supplier 42 in both parts. The file part is ordered by arq_data, and the purchase part is
	 * appended after it with no ordering of its own.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> getArquivos(@Cmd.Param(name = "frn") int idFornecedor) throws Exception {
		LOGGER.debug("Inicio:" + idFornecedor);
		int emp = getEmp();
		String sql = "select a.Emp,a.Arq,a.Frn"
				+ ", a.Usr,a.Arq_Tipo,a.Arq_Chave "
				+ ",a.Arq_Path, a.Arq_Data, a.Arq_DtPagamento"
				+ ", a.Arq_Erro, a.Arq_Valor, a.Arq_Processado "
				+ ",a.Arq_Descartado, a.Arq_ProdutosAssociados "
				+ ",a.Arq_NSU "
				+ " ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque"
				+ ", c.cmp_prazo, c.cmp_tipo "
				+ ",left(arq_conteudo,5) as arq_conteudo"
				+ ",f.frn_alias"
				+ ", f.frn_razao"
				+ ", u.usr_nome "
				+ "from Arquivo a "
				+ "  left join Fornecedor f on f.emp=a.emp and f.frn=a.frn "
				+ "   left join Usuario u on u.usr=a.usr "
				+ "  left join Compra c on c.emp=a.emp and c.arq=a.arq "
				+ " where a.Emp=" + emp;
		// filtros de frn
		switch (idFornecedor) {
			// ifnull turns a null flag into 'N', so files never flagged count as not processed and
			// not associated.
			case BUSCA.PRODUTOS_IDENTIFICADOS:
				sql += " and ifnull(a.arq_processado,'N')<>'S' and ifnull(a.arq_produtosassociados,'N')='S'";
				break;
			case BUSCA.PRODUTOS_NAO_IDENTIFICADOS:
				sql += " and ifnull(a.arq_produtosassociados,'N')<>'S'";
				break;
			case BUSCA.COM_ERRO:
				sql += " and a.arq_erro is not null";
				break;
			case BUSCA.SEM_RECEBIMENTO:
				sql += " and c.cmp_dtestoque is null";
				break;
			case BUSCA.CANCELAMENTOS:
				sql += " and a.arq_tipo like 'canc%'";
				break;
			case BUSCA.NFe_ENTRADA:
				sql += " and a.arq_tipo like 'NFe%Entrada'";
				break;
			case BUSCA.OUTROS_TIPOS:
				sql += " and (a.arq_tipo not like 'canc%' and a.arq_tipo not like 'NFe%')";
				break;
			case BUSCA.ULTIMOS_7_DIAS:
				// The cutoff is today minus seven days, written as a yyyy-mm-dd string inside the
				// SQL text.
				sql += " and a.arq_data>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -7)) + "'";
				break;
			case BUSCA.ULTIMOS_30_DIAS:
				sql += " and a.arq_data>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -30)) + "'";
				break;
			case BUSCA.ULTIMOS_180_DIAS:
				sql += " and a.arq_data>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -180)) + "'";
				break;
			// BUSCA codes without a case here, such as SEMI_PROCESSADOS (-2) or PARA_DOWNLOAD
			// (-5), reach this branch and are compared with a.frn like a supplier id.
			default:
				if (idFornecedor != 0) {
					sql += " and a.frn=" + idFornecedor;
				}
				break;
		}
		sql += " order by arq_data";

		LOGGER.debug("SQL:" + sql);
		List<Arquivo> result = new Arquivo().retrieveList(sql);
		LOGGER.debug("Result:" + result.size());

		// Purchases without a file (c.arq is null) get their columns aliased to Arquivo names so
		// the same entity holds both kinds of row; cmp_tipo 'T' is shown as Transferência and any
		// other value as Manual.
		String sql2 = "select c.*"
				+ "   , c.cmp_dtgerencial as arq_data, c.cmp_nf as arq_chave, c.cmp_vrtotal as arq_valor, c.cmp_tipo, if(c.cmp_tipo='T','Transferência','Manual') as arq_tipo "
				+ "   ,f.frn_alias"
				+ ", u.usr_nome "
				+ "from Compra c "
				+ "   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
				+ "   left join Usuario u on u.usr=c.usr_abriu"
				+ " where c.arq is null and c.Emp=" + emp;
		// filtros de frn
		switch (idFornecedor) {
			case BUSCA.SEM_RECEBIMENTO:
				sql2 += " and c.cmp_dtestoque is null";
				break;
			case BUSCA.ULTIMOS_7_DIAS:
				sql2 += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -7)) + "'";
				break;
			case BUSCA.ULTIMOS_30_DIAS:
				sql2 += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -30)) + "'";
				break;
			case BUSCA.ULTIMOS_180_DIAS:
				sql2 += " and c.cmp_dtgerencial>='" + Datetime.toStr_YYYY_MM_DD(Datetime.sumDays(new Date(), -180)) + "'";
				break;
			default:
				if (idFornecedor != 0) {
					sql2 += " and c.frn=" + idFornecedor;
				}
				break;
		}
		result.addAll(new Arquivo().retrieveList(sql2));
		return result;
	}

	/**
	 * Negative filter codes passed in place of a supplier id; each date code equals minus its
	 * number of days.
	 */
	public static class BUSCA {
		public static final int SEMI_PROCESSADOS = -2;
		public static final int PRODUTOS_IDENTIFICADOS = -3;
		public static final int PRODUTOS_NAO_IDENTIFICADOS = -4;
		public static final int PARA_DOWNLOAD = -5;
		public static final int COM_ERRO = -6;
		public static final int ULTIMOS_7_DIAS = -7;
		public static final int ULTIMOS_30_DIAS = -30;
		public static final int ULTIMOS_180_DIAS = -180;
		public static final int SEM_RECEBIMENTO = -1;
		public static final int CANCELAMENTOS = -10;
		public static final int OUTROS_TIPOS = -11;
		public static final int NFe_ENTRADA = -9;
	}

	/**
	 * Starts from Compra and left joins Arquivo, so a purchase without a file still yields a row,
	 * with the file columns empty.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> getUmArquivo(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "cmp") int cmp)
			throws Exception {
		String sql = "select a.Emp,a.Arq,a.Frn"
				+ ", a.Usr,a.Arq_Tipo,a.Arq_Chave "
				+ ",a.Arq_Path, a.Arq_Data, a.Arq_DtPagamento"
				+ ", a.Arq_Erro, a.Arq_Valor, a.Arq_Processado "
				+ ",a.Arq_Descartado, a.Arq_ProdutosAssociados "
				+ ",a.Arq_NSU "
				+ " ,c.cmp, c.cmp_hrrecebimento, c.cmp_dtestoque"
				+ ", c.cmp_prazo, c.cmp_tipo "
				+ ",left(arq_conteudo,5) as arq_conteudo"
				+ ",f.frn_alias"
				+ ", f.frn_razao"
				+ ", u.usr_nome "
				+ "from Compra c "
				+ "  left join Arquivo a on c.emp=a.emp and c.arq=a.arq "
				+ "   left join Fornecedor f on f.emp=c.emp and f.frn=c.frn "
				+ "   left join Usuario u on u.usr=a.usr "
				+ "where c.Emp=" + emp + " and c.Cmp=" + cmp;
		List<Arquivo> result = new Arquivo().retrieveList(sql);
		return result;
	}

	/**
	 * If the content lives only on Google Drive it is fetched first; a Drive failure does not
	 * throw but leaves an error text as the content.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public Arquivo getXml(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "arq") int arq) throws SQLException {
		Arquivo a = _getArquivoExistente(emp, arq);
		carregaConteudoDoDriveSePrecisar(a);
		return a;
	}

	/**
	 * Gathers what the import screen needs: the company name and gmail, the NFe CNPJ and last NSU,
	 * then each stored email setting copied onto the same record under its variable name, so
	 * server, mailbox, password and port arrive in one object.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public Empresa getEmpresaParaImportar() throws Exception {
		String sql = "select e.emp, e.emp_nome, e.emp_gmail "
				+ " ,ne.nfe_ultnsu, ne.nfe_cnpj"
				+ " from Empresa e "
				+ "   left join NFeEmpresa ne on ne.emp=e.emp"
				+ " where e.emp=" + getEmp();
		Empresa result = new Empresa().retrieveOne(sql);
		RecordList<Config> cfgs = ConfigCmd.getConfigs(getEmp(),
				Config.V.XML_IN_EMAIL_SERVER,
				Config.V.XML_IN_EMAIL,
				Config.V.XML_IN_EMAIL_PASS,
				Config.V.XML_IN_EMAIL_PORT);
		for (Config c : cfgs) {
			result.set(c.getVariavel(),c.getValorString());
		}
		return result;
	}

	/**
	 * After stripping non-digits, an empty value means no CPF/CNPJ filter; otherwise it must have
	 * 11 or 14 digits, so "12.345.678/0001-90" becomes 14 digits and passes. The connection
	 * settings are saved only after importer.email returns without an exception, so a failed
	 * import leaves the stored settings unchanged.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> importaEmail(@Cmd.Param(name = "nfe_cnpj", defaultValue = "") String cnpj,
			@Cmd.Param(name = "XML_IN_EMAIL_SERVER") String server,
			@Cmd.Param(name = "XML_IN_EMAIL") String email,
			@Cmd.Param(name = "XML_IN_EMAIL_PASS") String pass,
			@Cmd.Param(name = "XML_IN_EMAIL_PORT") int port,
			@Cmd.Param(name = P.DT_A_PARTIR) Date data
	) throws Exception {
		int emp = getEmp();
		cnpj = Str.onlyDigits(cnpj);
		if (!cnpj.isEmpty() && cnpj.length() != 11 && cnpj.length() != 14) {
			throw new ToInterfaceException("CNPJ ou CPF inválido");
		}
		Importador importer = Importador.createInstance(emp);
		importer.email(server, email, pass, port, data, cnpj);

		ConfigCmd.setConfig(emp,Config.V.XML_IN_EMAIL_SERVER, server);
		ConfigCmd.setConfig(emp,Config.V.XML_IN_EMAIL, email);
		ConfigCmd.setConfig(emp,Config.V.XML_IN_EMAIL_PASS, pass);
		ConfigCmd.setConfig(emp,Config.V.XML_IN_EMAIL_PORT, ""+port);

		return importer.getArquivos();
	}

	/**
	 * Applies the same digit check as importaEmail, then hands the authorization code to the
	 * importer; no connection settings are stored here.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> importaGMail(@Cmd.Param(name = "nfe_cnpj", defaultValue = "") String cnpj,
			@Cmd.Param(name = P.DT_A_PARTIR, defaultValue = "") Date data,
			@Cmd.Param(name = "code", defaultValue = "") String code)
			throws Exception {
		int emp = getEmp();
		cnpj = Str.onlyDigits(cnpj);
		if (!cnpj.isEmpty() && cnpj.length() != 11 && cnpj.length() != 14) {
			throw new ToInterfaceException("CNPJ ou CPF inválido");
		}
		Importador importer = Importador.createInstance(emp);
		importer.gmail(code, data, cnpj);
		return importer.getArquivos();
	}

    /**
     * Holds the lock on Empresa(0) for the whole run; unlockAll in the outer finally releases it
     * and any company lock left behind. Companies with a certificate and password are handled in
     * emp order until Cron.isStop turns true.
     */
    public static void sincronizaFazendas() throws Exception {
        String threadName = Thread.currentThread().getName();
        try {
            DBLock.lock(new Empresa(0));
            RecordList<NFeEmpresa> list = new NFeEmpresa().retrieveList("select emp, nfe_ultnsu from NFeEmpresa"
                    + " where NFe_Certificado is not null"
                    + " and  NFe_Pass is not null"
                    + " order by emp");
            for (NFeEmpresa e : list) {
                if (Cron.isStop()) {
                    break;
                }
                // Companies whose certificate expired before yesterday are skipped; a null
                // expiration date is still attempted.
                if (e.getCertificadoExpiracao() != null && e.getCertificadoExpiracao().before(Datetime.getYesterday())) {
                    //pula empresa com certificado vencido
                    continue;
                }
                try {
                    // The thread name gets the company suffix for the duration of its work, so log
                    // lines show which company they belong to.
                    Thread.currentThread().setName(threadName+"-e"+e.getEmp());
                    String nsu = e.getUltNSU();
                    // When the last NSU parses to a positive number the query restarts ten numbers
                    // earlier, padded back to the original width: "000150" becomes "000140".
                    int i = Str.strToInt(nsu);
                    if (i > 0) {
                        nsu = Str.str0(i-10,nsu.length());
                    }
                    DBLock.lock(new Empresa(e.getEmp()));
                    EmpresaCmd.setThreadTimezone(e.getEmp());
                    ArquivoCmd c = new ArquivoCmd();
                    c.importaFazenda(e.getEmp(), null, nsu);
                    // The company lock and the database connection are released before the pause,
                    // so the company is not held during the wait; 2+(int)(3*random) gives 2, 3 or
                    // 4 minutes.
                    DBLock.unlock(new Empresa(e.getEmp()));
                    DB.closeThreadConnection();
                    Thread.sleep(1000*60*(2+(int)(3*Math.random())));
                    DBLock.lock(new Empresa(e.getEmp()));
                    // Each call generates purchases for at most 100 pending files of the company.
                    geraCompras(e.getEmp());
                    DBLock.unlock(new Empresa(e.getEmp()));
                    DB.closeThreadConnection();
                    Thread.sleep(1000*60*(2+(int)(3*Math.random())));
                } catch (ToInterfaceException ee) {
                    LOGGER.warn("Falhou FAZENDA para Empresa " + e.getEmp()+ " "+ee.getMessage());
                } catch (Exception ee) {
                    LOGGER.warn("Falhou FAZENDA para Empresa " + e.getEmp(), ee);
                } finally {
                    DBLock.unlock(new Empresa(e.getEmp()));
                    Thread.currentThread().setName(threadName);
                }
            }
            DBLock.lock(new Empresa(0));
            DB.closeThreadConnection();
            // Pauses 1 to 5 minutes before the second pass.
            Thread.sleep(1000*60*(1+(int)(5*Math.random())));
            // Second pass over every listed company, without checking the stop flag: NFe files
            // from the last 15 days that have content but no purchase get one generated; each
            // file's failure is logged and skipped.
            for (NFeEmpresa e : list) {
                String sql = "select * from Arquivo a "
                        + " where  a.emp=? "
                        + " and a.arq_data>? "
                        + " and a.arq_tipo like 'NFe%' "
                        + " and a.arq_conteudo is not null "
                        + " and not exists(select * from Compra c where c.emp=a.emp and c.arq=a.arq)"
                        + "  order by arq_data, arq";
                RecordList<Arquivo> arqs = new Arquivo().retrieveListParameters(sql,e.getEmp(), Datetime.sumDays(new Date(), -15));
                for (Arquivo a: arqs) {
                    try {
                        new ArquivoCmd().getCompraItensEDuplicatas(a.getEmp(),a.getArq());
                    } catch (Exception ee) {
						LOGGER.warn("Falhou "+a,ee);
                    }
                }
            }
        } finally {
            DBLock.unlockAll();
        }
    }

    /**
     * Picks up to 100 unprocessed NF files with content and no purchase, in arq order. The
     * returned count is the number fetched; an exception from geraCompra ends the batch and
     * propagates.
     */
    private static int geraCompras(int emp) throws Exception {
        String sql = "select a.* FROM Arquivo a where emp=? "
                + "   and arq_tipo like 'NF%' "
                + "  and arq_processado is null "
                + "  and arq_conteudo is not null"
                + "   and not exists(select * from Compra c where c.emp=a.emp and c.arq=a.arq)"
                + "  order by Arq limit 100";
        RecordList<Arquivo> list = new Arquivo().retrieveListParameters(sql, emp);
        for (Arquivo a : list) {
            geraCompra(a);
        }
        return list.size();
    }

	/**
	 * Static, so the batch job can call it without a request; the nsu tells the importer where to
	 * resume, and only the digits of the access key are kept.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public static List<Arquivo> importaFazenda(@Cmd.Param(name = "emp") int emp,
			@Cmd.Param(name = "nf_chaveacesso") String chave, @Cmd.Param(name = "nfe_ultnsu") String nsu)
			throws Exception {

		chave = Str.onlyDigits(chave);
		Importador importer = Importador.createInstance(emp);
		importer.fazenda(chave, nsu);
		return importer.getArquivos();
	}

	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> importaUpload(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "arq_conteudo") String xml)
			throws Exception {
		Importador importer = Importador.createInstance(emp);
		importer.txt(xml);
		return importer.getArquivos();
	}

	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> importaQR(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "nf_xml") String url)
			throws Exception {
		Importador importer = Importador.createInstance(emp);
		importer.qrcode(url);
		return importer.getArquivos();
	}

	/**
	 * Stops the company's running import; with no import running it returns an empty list.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> importaAbort() throws Exception {
		int emp = getEmp();
		Importador importer = Importador.getInstance(emp);
		if (importer == null) {
			return new ArrayList<Arquivo>();
		}
		importer.abort();
		return importer.getArquivos();
	}

	/**
	 * Long poll of up to about 30 seconds, checking every 3 seconds. n is the number of files the
	 * client already has: the call returns once the list is non-empty and either its size differs
	 * from n or the last path ends with "FIM". With n=3 and three files without FIM it keeps
	 * waiting; a fourth file returns at once. If no import is running and n>0, the last list seen
	 * is returned, which is null when none was seen.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public List<Arquivo> getImport(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = P.NUMERO,defaultValue = "") int n)
			throws Exception {
		Date inicio = new Date();
		List<Arquivo> result = null;
		while (!Cron.isStop() && Datetime.secondsUntilNow(inicio)<=30) {
			Importador importer = Importador.getInstance(emp);
			if (importer == null) {
				if (n>0) {
					return result;
				}
			} else {
				result = importer.getArquivos();
				if (result.size()>0 && (result.size()!=n || result.get(result.size()-1).getPath().endsWith("FIM"))) {
					return result;
				}
			}
			Thread.sleep(3000);

		}
		return result;
	}

	public static class P {

		public static final String NUMERO = "_n";
		public static final String DT_A_PARTIR ="_dtAPartir";
	}

	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public static Compra getCompraCompletaDoArquivo(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "arq") int arq)
			throws Exception {
		Compra c = CompraCmd.getCompraDoArqCompleta(emp, arq);
		return c;
	}

	/**
	 * Only files whose type starts with "nfe" are received; any other type returns null. A missing
	 * purchase is generated first, and the stock date falls back to the file date when dtEstoque
	 * is null.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "estoque")
	public Compra receber(Arquivo a, Date dtEstoque) throws Exception {
		int emp = a.getEmp();
		int arq = a.getArq();
		boolean ehNFe = a.getTipo().toLowerCase().startsWith("nfe");
		if (!ehNFe) {
			return null;
		}
		Compra c = getCompraCompletaDoArquivo(emp, arq);
		if (c == null) {
			geraCompra(a);
			c = getCompraCompletaDoArquivo(emp, arq);
		}
		if (c == null) {
			throw new RuntimeException("Compra inexistente");
		}

		GoogleCmd.backupArquivoAssincrono(emp, arq);
		return CompraCmd.receberCompra(c.getEmp(), c.getCmp(), dtEstoque == null ? a.getDt() : dtEstoque, _getUsuarioLogado(), "");
	}

	/**
	 * The file stays locked until the finally block, so two callers cannot build a purchase from
	 * the same file at once.
	 */
	public static void geraCompra(Arquivo a) throws Exception {
		DBLock.lock(a);
		carregaConteudoDoDriveSePrecisar(a);
		try {
			// carregaConteudoDoDriveSePrecisar leaves this marker as the content when Drive fails;
			// stopping here keeps a purchase from being built out of the error text.
			if (a.getConteudo().startsWith("*** Nao conseguiu carregar arquivo do GoogleDrive")) {
				throw new RuntimeException("Nao conseguiu carregar arquivo do GoogleDrive");
			}
			int emp = a.getEmp();
			int arq = a.getArq();
			// se ja tiver compra não continua
			Compra c = new Compra(emp).setArq(arq).retrieve();
			// An existing purchase for the file is only linked through the cmp field, and nothing
			// is written.
			if (c != null) {
				a.set("cmp", c.getCmp());
				return;
			}
			Object o = NFeMapper.processaArquivo(a);
			// A null mapping result marks the file processed without creating a purchase.
			if (o == null) {
				a.setProcessado(true);
				a.update();
				return;
			}

			DB.startTransaction();
			// An incoming ("-entrada") document is stored with negated quantities and totals; its
			// type decides the signs below.
			boolean ehEntrada = a.getTipo().toLowerCase().endsWith("-entrada");
			boolean ehNFe = a.getTipo().toLowerCase().startsWith("nfe");
			if (ehNFe) {
				Compra c0 = getCompraCompletaDoArquivo(emp, arq);
				Date dt = Datetime.trunc(a.getDt());
				Compra c1 = new Compra(emp).setFrn(a.getFrn()).setDtNF(dt).setDtGerencial(dt)
						.setArq(a.getArq());
				c1.insert();
				List<CompraItem> list = a.getTransient(CompraItem.class);
				double valor = 0;
				boolean flagPrdNaoAssociado = false;
				for (CompraItem x : list) {
					if (x.getPrd() == 0) {
						flagPrdNaoAssociado = true;
					}
					// valor adds the item total before it is negated, so the header sign is
					// applied once at the end.
					valor += x.getVrTotal();
					x.setCmp(c1.getCmp());
					if (ehEntrada) {
						x.setQtd(x.getQtd() * -1).setQtdFrn(x.getQtdFrn() * -1).setVrTotal(x.getVrTotal() * -1);
					}
					x.insert();
				}
				// Example for an entrada: item totals 50 and 25.5 are stored as -50 and -25.5,
				// valor sums to 75.5 and the header gets round2(75.5 * -1) = -75.5, matching the
				// items.
				c1.setVrTotal(Util.round2(valor * (ehEntrada?-1:1)));
				// Any item with prd 0 marks the file as not having all products associated, which
				// feeds the PRODUTOS_IDENTIFICADOS and PRODUTOS_NAO_IDENTIFICADOS filters.
				a.setProdutosAssociados(!flagPrdNaoAssociado).update();
				List<CompraDuplicata> list1 = a.getTransient(CompraDuplicata.class);
				for (CompraDuplicata x : list1) {
					x.setCmp(c1.getCmp());
					x.insert();
				}
				c1.update();
				CompraCmd.atualizaPrazo(c1);
				// A purchase for the file found before the insert is removed children first
				// (ProdutoIO, duplicatas, items, then the header), leaving only the new one.
				if (c0 != null) {
					int cmp = c0.getCmp();
					new Produto().retrieveList("select distinct prd from ProdutoIO where emp=" + emp
							+ " and cmp=" + c0.getCmp());
					new ProdutoIO().execUpdate("delete from ProdutoIO where emp=" + a.getEmp() + " and cmp=" + cmp);
					new CompraDuplicata().execUpdate("delete from CompraDuplicata where emp=" + a.getEmp() + " and cmp=" + cmp);
					new CompraItem().execUpdate("delete from CompraItem where emp=" + a.getEmp() + " and cmp=" + cmp);
					new Compra(emp,cmp).delete();
				}
			}
			a.setProcessado(true);
			a.update();
			DB.commitTransactionIfStartedInThisMethod();
		} finally {
			DBLock.unlock(a);
		}
	}

	/**
	 * Builds the purchase on demand when the file has none yet, then returns its items and
	 * duplicatas.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "compras")
	public Json getCompraItensEDuplicatas(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "arq") int arq)
			throws Exception {
		
		Compra c = getCompraCompletaDoArquivo(emp, arq);
		if (c == null) {
			Arquivo a = getArquivoComConteudo(emp,arq);
			geraCompra(a);
			c = getCompraCompletaDoArquivo(emp, arq);
		}
		if (c == null) {
			throw new RuntimeException("Compra inexistente");
		}
		return CompraCmd.getCompraItensEDupplicatasStatic(emp, c.getCmp());
	}

	/**
	 * Reprocessing is refused while the purchase is received or has financial entries; otherwise
	 * its duplicatas, items and header are deleted and rebuilt from the file. With no purchase for
	 * the file it throws, and the file record is returned.
	 */
	@Cmd.Action
	@Cmd.Security(roles = "compras")
	public Json reprocessar(@Cmd.Param(name = "emp") int emp, @Cmd.Param(name = "arq") int arq)
			throws Exception {
		
		Compra c = getCompraCompletaDoArquivo(emp, arq);
		if (c!=null) {
			if (c.isRecebida()) {
				throw new ToInterfaceException("Compra já recebida. Reverta o recebimento para reprocessar");
			}
			Lancamento l = new Lancamento().retrieveOne("select * from Lancamento where emp=? and cmp=?",c.getEmp(),c.getCmp());
			if (l!=null) {
				throw new ToInterfaceException("Compra com lançamentos financeiros. Exclua-os antes de reprocessar");
			}
			new Compra().execUpdate("delete from CompraDuplicata where emp=? and cmp=?",c.getEmp(),c.getCmp());
			new Compra().execUpdate("delete from CompraItem where emp=? and cmp=?",c.getEmp(),c.getCmp());
			new Compra().execUpdate("delete from Compra where emp=? and cmp=?",c.getEmp(),c.getCmp());

		}
		if (c == null) {
			throw new RuntimeException("Compra inexistente");
		}
		Arquivo a = getArquivoComConteudo(emp,arq);
		geraCompra(a);
		return a;
	}

	public static Arquivo getArquivoComConteudo(int emp, int arq) throws SQLException {
		Arquivo a = new Arquivo().setEmp(emp).setArq(arq).retrieve();
		carregaConteudoDoDriveSePrecisar(a);
		return a;
	}

	/**
	 * Returns true only when the content was fetched from Drive and saved. It returns false for a
	 * null file, for content already present, for an empty drive id, or on failure; in that case
	 * the error marker is set in memory and not saved, and a null from Drive counts as a failure.
	 */
	public static boolean carregaConteudoDoDriveSePrecisar(Arquivo a) {
		if (a==null) {
			return false;
		}
		String conteudo = a.getConteudo();
		if (conteudo.isEmpty() && !a.getDriveId().isEmpty()) {
			try {
				conteudo = GoogleCmd.getFileTextContent(a.getEmp(), a.getDriveId());
				if (conteudo==null) {
					throw new RuntimeException("vazio");
				}
				a.setConteudo(conteudo);
				a.update();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				a.setConteudo("*** Nao conseguiu carregar arquivo do GoogleDrive"
						+ "\n" + a.getDriveId()
						+ "\n\n" + e.getMessage());
			}

		}
		return false;

	}

	/**
	 * Initializes the production instance and runs geraCompras for every company twenty times, at
	 * most 100 files per pass, so at most 2000 files per company.
	 */
	public static void main(String[] args) throws Exception {
        Init.init(true, Init.INSTANCIA.PRODUCAO);
        RecordList<Empresa> list = new Empresa().retrieveList("select emp,emp_nome from Empresa");
        for (int i=0;i<20;i++) {
            for (Empresa e : list) {
                geraCompras(e.getEmp());
            }
        }

    }
}
