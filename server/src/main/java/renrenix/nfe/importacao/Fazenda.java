/*
 * Downloads a company's electronic invoice documents from the tax authority's distribution web
 * service and passes each one, processed, to an Importador. The constructor fetches the batch
 * while holding the company's DBLock, and run() processes it later under the same lock. Summary
 * documents (ResNFe) whose stored full invoice is missing trigger an acknowledgment event and a
 * download of the full content. Each static entry point that calls the web service first registers
 * the company's client certificate through registraKeyManager. Progress messages, each file,
 * errors and the final finish() call all go to the shared importer.
 */
package renrenix.nfe.importacao;

import renrenix.Cron;
import renrenix.DBLock;
import renrenix.cmds.EmpresaCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.NFeEmpresa;
import renrenix.nfe.NFeMapper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;

import nfe.schemas.dist.ResNFe;
import nfe.schemas.dist.RetDistDFeInt;
import nfe.webservices.Download;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.UF;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.https.Certificate;
import telnovo.https.PerThreadKeyManager;
import telnovo.util.Datetime;
import telnovo.util.GZip;
import telnovo.util.Str;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

public class Fazenda implements Runnable {

	private static Logger LOGGER = Logger.getLogger(Fazenda.class);

	/**
	 * Receives progress messages and each resulting file; its emp field also selects the lock
	 * target.
	 */
	private Importador importer;
	private String chave;
	/**
	 * The time zone run() applies to its own thread while processing.
	 */
	private TimeZone tz;
	/**
	 * Filled once by the constructor and only read by run().
	 */
	private List<Arquivo> arquivos;

	/**
	 * @param chave Chave da nota a ser baixada
	 * @param nsu Número Sequencial Único da nota
	 * Se o nsu é null, a nota é buscada a partir do último nsu conhecido
	 * @throws Exception
	 */
	public Fazenda(int emp, String chave, String nsu, TimeZone tz, Importador importer) throws Exception {
		this.importer = importer;
		this.chave = chave;
		this.tz = tz;

		importer.take("Conectando à Fazenda", new Date(), null, null);
		// The lock covers only the download, and the finally block releases it even when
		// importaArquivos throws, so the constructor's exception leaves the company unlocked.
		try {
			DBLock.lock(new NFeEmpresa(importer.emp));
			this.arquivos = importaArquivos(emp, chave, nsu);
		} finally {
			DBLock.unlock(new NFeEmpresa(importer.emp));
		}
		importer.take("Processando "+arquivos.size()+" arquivos", new Date(), null, null);
	}

	/**
	 * Must run after a successful constructor, since it iterates the arquivos the constructor
	 * fetched.
	 */
	@Override
	public void run() {

		Datetime.setThreadTimezone(tz);
		RestServlet.setThreadName(this.getClass().getName()+"-e"+importer.emp);
		// Held for the whole loop and released in the finally block below, whether the loop ends
		// normally, by stop or by abort.
		DBLock.lock(new NFeEmpresa(importer.emp));
		try {
			for (Arquivo arq : arquivos) {
				// Checked before each file, so a stop request leaves the remaining files
				// unprocessed and unreported.
				if (Cron.isStop())
					break;
				Object resultado = NFeMapper.processaArquivo(arq);

				if (resultado instanceof ResNFe) {

					ResNFe resNFe = (ResNFe) resultado;
					String chNF = resNFe.getChNFe();

					// Only a situation code of 1 takes the fetch path; any other value falls to
					// the branch that logs "cancelada" and only stamps the key on the file.
					boolean ok = (Str.strToInt(resNFe.getCSitNFe()) == 1);

					if (ok) {

						// Um resNFe é só o resumo; busca a nota completa se ainda não existir
						Arquivo arqExistente = new Arquivo().retrieveOne("select * from Arquivo where emp=? and arq_chave=? and arq_tipo like 'NF%'"
								, arq.getEmp(), chNF);

						// With no stored NF file for this key, the full content is downloaded into
						// arq and processed again; a failure in that second processing is only
						// printed, so the loop goes on.
						if (arqExistente == null) {
							importaConteudoViaDistribuicao(arq);

							if (Cron.isStop())
								break;
							try {
								NFeMapper.processaArquivo(arq);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// NSU strings are compared lexicographically and the stored record
							// keeps the later one, e.g. "0005" replaces "0003".
							if (arqExistente.getNSU().compareTo(arq.getNSU()) < 0) {
								arqExistente.setNSU(arq.getNSU());
							}
							// From here on the stored record, not the downloaded summary, is what
							// the importer receives.
							arq = arqExistente;
						}
					} else {
						LOGGER.debug("cancelada: "+arq.getConteudo());
						arq.setChave(chNF);
					}
				}

				// A true return aborts; the RuntimeException is caught below and its message goes
				// to the importer like any other error.
				boolean abort = importer.take(arq);
				if (abort)
					throw new RuntimeException("Abort");
			}
		} catch (Exception e) {
			e.printStackTrace();
			importer.take(e.getMessage(), new Date(), null, null);
		} finally {
			// Clears the thread's time zone and database connection so the thread keeps neither
			// after the run.
			Datetime.setThreadTimezone(null);
			DBLock.unlock(new NFeEmpresa(importer.emp));
			DB.closeThreadConnection();
		}

		// Runs after the finally block in every case that reaches it, including errors caught
		// above.
		importer.finish();

		LOGGER.debug("Finalizando Thread");
	}

	/**
	 * Loads the company with its certificate, checks the CNPJ and queries one batch; the NSU
	 * passed in wins when non-empty.
	 */
	public static List<Arquivo> importaArquivos(int emp, String chave, String ultNsu) throws Exception {
		NFeEmpresa nfeEmpresa = EmpresaCmd.getNFeEmpresaComCertificado(emp);

		String cnpj = nfeEmpresa.getCNPJ();
		if (cnpj.isEmpty()) {
			throw new ToInterfaceException("CNPJ da empresa não configurado");
		}

		String pass = nfeEmpresa.getPass();
		if (pass == null || pass.isEmpty()) {
		}

		// For example, ultNsu null or "" uses the company's stored last NSU; "42" is used as
		// given.
		String nsuConsulta = (ultNsu == null || ultNsu.isEmpty()) ? nfeEmpresa.getUltNSU() : ultNsu;

		// Registra o keyManager personalizado
		registraKeyManager(nfeEmpresa, pass);

		// Always queries the production environment, with the state taken from the company's UF
		// code.
		AMBIENTE amb = AMBIENTE.Producao;
		UF uf = UF.fromCUF(nfeEmpresa.getUf());

		List<Arquivo> result = importaListaDeArquivosDaFazenda(emp, chave, nsuConsulta, cnpj, amb, uf);

		return result;
	}

	/**
	 * Carries the service's xMotivo text, letting callers tell an empty batch apart from other
	 * interface errors.
	 */
	public static class NenhumDocumentoException extends ToInterfaceException {
		public NenhumDocumentoException(String xMotivo) {
			super(xMotivo);
		}
	}

	/**
	 * Sends a single query and turns each returned gzipped document into an Arquivo; an empty or
	 * missing batch throws NenhumDocumentoException with the service's reason.
	 */
	public static List<Arquivo> importaListaDeArquivosDaFazenda(int emp, String chave, String ultNsu, String cnpj, AMBIENTE amb, UF uf) throws Exception {
		List<Arquivo> result = new ArrayList<>();

		RetDistDFeInt retCons = Download.consultaDocumentosDisponiveis(amb, uf, cnpj, ultNsu, chave, null);

		if (retCons.getLoteDistDFeInt() == null || retCons.getLoteDistDFeInt().getDocZip() == null || retCons.getLoteDistDFeInt().getDocZip().size() == 0) {
			throw new NenhumDocumentoException(retCons.getXMotivo());
		}

		if (retCons.getLoteDistDFeInt() !=null && retCons.getLoteDistDFeInt().getDocZip() !=null) {
			for (RetDistDFeInt.LoteDistDFeInt.DocZip docZip: retCons.getLoteDistDFeInt().getDocZip()) {
				LOGGER.debug(docZip.getNSU()+":"+docZip.getSchema());
				String nsu = docZip.getNSU();
				byte[] gzipado = docZip.getValue();
				String xml = GZip.decompress(gzipado);

				/*
				 * Escapa "<" e ">" dentro da tag infCpl, para que o conteúdo
				 * desse campo não seja lido como tags do XML
				 */
				if (xml.indexOf("<infCpl>")>0 && xml.indexOf("</infCpl>")>0) {
					// Only the first infCpl is escaped. For example, "<infCpl>a<b</infCpl>"
					// becomes "<infCpl>a&lt;b</infCpl>".
					String s1 = xml.substring(0, xml.indexOf("<infCpl>")+"<infCpl>".length());
					String s2 = xml.substring(xml.indexOf("<infCpl>")+"<infCpl>".length(), xml.indexOf("</infCpl>"));
					s2 = s2.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;");
					// s3 starts at the closing tag, so the closing tag itself is kept unescaped.
					String s3 = xml.substring(xml.indexOf("</infCpl>"));

					xml = s1+s2+s3;
				}

				// The path records the source and NSU, e.g. NSU "123" gives "fazenda:123".
				Arquivo arquivo = new Arquivo(emp)
						.setConteudo(xml)
						.setNSU(nsu)
						.setPath("fazenda:"+nsu);

				// Com chave informada, marca o arquivo para não alterar o nsu
				boolean naoAlteraNsu = (chave!=null && !chave.isEmpty()) ? true : false;

				// The flag is true for every file of a query made with a non-empty key.
				Arquivo arquivoComFlag = arquivo.set("_nao_altera_nsu", naoAlteraNsu);

				result.add(arquivoComFlag);
			}
		}

		// No further batch is requested here; a remaining gap between ultNSU and maxNSU is only
		// logged.
		if (retCons!=null && retCons.getUltNSU()!=null) {
			if (retCons.getUltNSU().compareTo(retCons.getMaxNSU())<0) {
				LOGGER.debug("Tem mais: "+retCons.getUltNSU() +" / "+ retCons.getMaxNSU());
			}
		}

		return result;
	}

	/*
	 * Dá ciência da operação e baixa o conteúdo da NF-e via distribuição
	 */
	public static String importaConteudoViaDistribuicao(Arquivo arq) throws Exception {
		// Needs a stored certificate password. The acknowledgment response is only logged,
		// whatever it says, unless it reports a cancelled or denied invoice; then the file gets an
		// error and keeps that response as content instead of downloading. arq's content is always
		// overwritten with the last response.
		int emp = arq.getEmp();
		NFeEmpresa nfeEmpresa = EmpresaCmd.getNFeEmpresaComCertificado(emp);

		String pass = nfeEmpresa.getPass();
		if (pass == null || pass.isEmpty()) {
			throw new ToInterfaceException("Senha do certificado digital não armazenada");
		}

		// Registra o keyManager personalizado
		registraKeyManager(nfeEmpresa, pass);

		AMBIENTE amb = AMBIENTE.Producao;
		UF uf = UF.fromCUF(nfeEmpresa.getUf());



		String xml = Download.darCiencia(amb, uf, nfeEmpresa.getCNPJ(), arq.getChave(), null);

		if (xml.contains("<cStat>573</cStat><xMotivo>Rejeicao: Duplicidade de evento</xMotivo>")) {
			LOGGER.debug("Duplicidade de ciência");
		} else if (xml.contains("<cStat>135</cStat><xMotivo>Evento registrado e vinculado a NF-e</xMotivo>")) {
			LOGGER.debug("Ciencia OK: "+xml);
		} else {
			LOGGER.debug("Retorno diferente: "+xml);
		}

		if (xml.contains("<cStat>650</cStat><xMotivo>Rejeicao: Evento de Ciencia da Operacao para NFe cancelada ou denegada</xMotivo>")) {
			arq.setErro("NFe cancelada");

		} else {
			xml = Download.downloadViaDistribuicao(amb, uf, nfeEmpresa.getCNPJ(), arq.getChave(), null);

			// A response that is already an nfeProc is kept whole; a "Documento localizado"
			// response is trimmed to its nfeProc; anything else is stored raw.
			if (xml.startsWith("<nfeProc ")) {
				LOGGER.debug(Str.left(xml, 100));

			} else if (xml.contains("<cStat>138</cStat><xMotivo>Documento localizado</xMotivo>")) {
				xml = limpaXmlNFe(xml);
			} else {
				LOGGER.debug("*** ERRO:"+xml);
			}
		}

		arq.setConteudo(xml);
		return xml;
	}



	public static String importaConteudoViaDownload(Arquivo arq) throws SQLException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, XMLStreamException {
		// Uses the direct download service. When the service demands recipient manifestation, an
		// acknowledgment is sent and the download is retried once; other known rejections set an
		// error on arq.
		int emp = arq.getEmp();
		NFeEmpresa nfeEmpresa = EmpresaCmd.getNFeEmpresaComCertificado(emp);

		String pass = nfeEmpresa.getPass();
		if (pass==null || pass.isEmpty()) {
			throw new ToInterfaceException("Senha do certificado digital não armazenada");
		}

		// Registra o keyManager personalizado
		registraKeyManager(nfeEmpresa, pass);

		AMBIENTE amb = AMBIENTE.Producao;
		UF uf = UF.fromCUF(nfeEmpresa.getUf());

		String xml = Download.download(amb, uf, nfeEmpresa.getCNPJ(), arq.getChave(), null);

		if (xml.contains("<cStat>140</cStat><xMotivo>Download disponibilizado</xMotivo>")) {
			xml = limpaXmlNFe(xml);
		} else if (xml.contains("<cStat>632</cStat><xMotivo>Rejeicao: Solicitacao fora de prazo, a NF-e nao esta mais disponivel para download</xMotivo>")) {
			// Takes the text of the last xMotivo, e.g. "...<xMotivo>abc</xMotivo>" gives "abc".
			arq.setErro(xml.substring(
					xml.lastIndexOf("<xMotivo>")+"<xMotivo>".length(),
					xml.lastIndexOf("</xMotivo>")));

		} else if  (xml.contains("<cStat>646</cStat><xMotivo>Rejeicao: NF-e Cancelada, arquivo indisponivel para download</xMotivo>")) {
			arq.setErro("NFe cancelada");

		} else if (xml.contains("<cStat>633</cStat><xMotivo>Rejeicao: NF-e indisponivel para download devido a ausencia de Manifestacao do Destinatario</xMotivo>")) {
			xml = Download.darCiencia(amb, uf, nfeEmpresa.getCNPJ(), arq.getChave(), null);

			if (xml.contains("<cStat>650</cStat><xMotivo>Rejeicao: Evento de Ciencia da Operacao para NFe cancelada ou denegada</xMotivo>")) {
				arq.setErro("NFe cancelada");
			} else {
				xml = Download.download(amb, uf, nfeEmpresa.getCNPJ(), arq.getChave(), null);

				if (xml.startsWith("<nfeProc ")) {
					LOGGER.debug(xml);
				} else if (xml.contains("<cStat>140</cStat><xMotivo>Download disponibilizado</xMotivo>")) {
					xml = limpaXmlNFe(xml);
				} else {
					LOGGER.debug("*** ERRO:"+xml);
				}
			}

		} else {
			LOGGER.debug(xml);
		}

		arq.setConteudo(xml);
		return xml;
	}


	/**
	 * registraKeyManager personalizado para autenticar certificado na Fazenda
	 */
	public static void registraKeyManager(NFeEmpresa empresa)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// Passing null makes the other overload fall back to the company's stored password.
		registraKeyManager(empresa, null);
	}
	public static void registraKeyManager(NFeEmpresa empresa, String pass)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		byte[] certificado = empresa.getCertificado();

		if (pass==null || pass.isEmpty()) {
			pass = empresa.getPass();
		}

		// The expiry date is read from the certificate only once and saved; if saving fails the
		// error is printed and the in-memory date is still checked below.
		if (empresa.getCertificadoExpiracao() == null) {
			Certificate cert = new Certificate(certificado, pass);

			Date expiracao = cert.getExpirationDate();
			empresa.setCertExpira(expiracao);
			try {
				empresa.update();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An expired certificate stops the call before anything is registered.
		if (empresa.getCertificadoExpiracao().before(new Date())) {
			throw new ToInterfaceException("Certificado expirado em "+Datetime.toStr_DD_MM_YYYY_HH_MM_SS(empresa.getCertificadoExpiracao()));
		}

		// Registered under the company's CNPJ, the same CNPJ the web service calls pass.
		PerThreadKeyManager.register(empresa.getCNPJ(), certificado, pass);
	}

	/**
	 * Returns the text from the first "<nfeProc" through the first "</nfeProc>", e.g. "<r><nfeProc
	 * a>x</nfeProc></r>" gives "<nfeProc a>x</nfeProc>"; text without "<nfeProc" comes back
	 * unchanged.
	 */
	public static String limpaXmlNFe(String xml) {
		return (xml.indexOf("<nfeProc")!=-1)
				? xml.substring(
						xml.indexOf("<nfeProc"),
						xml.indexOf("</nfeProc>")+"</nfeProc>".length())
				: xml;
	}
}
