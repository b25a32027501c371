/*
 * Serves the fiscal-document endpoints for sales: issuing an NFC-e or CF-e for a sale, rendering
 * the DANFE page, querying, cancelling, voiding numbers (inutilização), EPEC and contingency
 * transmission, e-mail and Google Drive backup. Action methods load the NF row, pulling its XML
 * from Drive when only a Drive id is stored. They then call the state tax web services through the
 * nfe.webservices classes, or CeCmd for the CE state, and pass the replies to the processaRetorno*
 * helpers, which set the note's flags and stored response XML. Callers persist with update,
 * several multi-row changes run inside DB transactions, and DBLock calls bracket the issue, query
 * and transmission paths on the note, the sale or the company. The certificate is registered with
 * Fazenda.registraKeyManager before each remote call, and emite shows the main order: validate,
 * reserve or reuse the number, build and sign the XML, insert in a transaction, then transmit
 * after the commit.
 */
package renrenix.cmds;

import cfe.CFeUtil;

import renrenix.Constantes;
import renrenix.DBLock;
import renrenix.cmds.fin.FinanceiroCmd;
import renrenix.cmds.vd.VendasCmd;
import renrenix.entities.Config;
import renrenix.entities.Config.V;
import renrenix.entities.FormaPagamento;
import renrenix.entities.Integracao;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import renrenix.entities.VendaItem;
import renrenix.entities.VendaPagamento;
import renrenix.nfe.CFeMapper_0008;
import renrenix.nfe.NFeMapperPL009v42017_001;
import renrenix.nfe.ce.NFeAutorizacaoCE;
import renrenix.nfe.ce.NFeAutorizacaoCE4;
import renrenix.nfe.importacao.Fazenda;
import renrenix.nfe.importacao.Importador;

import guru.Init;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

import nfe.NFeConstantes;
import nfe.NFeUtil;
import nfe.danfe.NFCeQRCode;
import nfe.schemas.EventoSuframaVistoriaPLv101.TRetEnvEvento;
import nfe.schemas.EventoSuframaVistoriaPLv101.TretEvento;
import nfe.schemas.PL_008i2.nfe3.TRetConsReciNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TNfeProc;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetConsSitNFe;
import nfe.schemas.inut.TRetInutNFe;
import nfe.schemas.nfe3.TProtNFe;
import nfe.schemas.nfe3.TRetEnviNFe;
import nfe.webservices.NFeAutorizacao;
import nfe.webservices.NFeAutorizacao4;
import nfe.webservices.NFeCancelamento4;
import nfe.webservices.NFeInutilizacao;
import nfe.webservices.NFeInutilizacao4;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.SERVICO;
import nfe.webservices.enums.UF;
import nfe.webservices.enums.WSURL;
import nfe.webservices.enums.WSURL40;

import org.apache.axis2.AxisFault;
import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.https.PerThreadKeyManager;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.mail.GMailSend;
import telnovo.util.Datetime;
import telnovo.util.Observer;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.util.Util;
import telnovo.web.Cmd.Action;
import telnovo.web.Cmd.Param;
import telnovo.web.Cmd.Security;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

public class NFCmd extends RenreNixCmd {

	/**
	 * Marker prefix for the nf_xml column: when the stored XML is empty or starts with this text
	 * and the note has a Drive id, carregaXMLDoDriveSePrecisar fetches the real XML from Google
	 * Drive.
	 */
	public static final String GOOGLE_DRIVE_XML = "GOOGLE-DRIVE";

	private static final Logger LOGGER = Logger.getLogger(NFCmd.class);
	
	/**
	 * Shared observer passed to the web service calls; every object it receives goes to the debug
	 * log and nothing is kept.
	 */
	private static final Observer observadorLogger = new Observer() {
		@Override
		public void take(Object o) {
			LOGGER.debug(o);
		}
	};
	
	/**
	 * Root element names recognised by getTagPrincipalNFe. preparaDanfe3 and preparaDanfe4 compare
	 * the returned tag with == against these same constants, so getTagPrincipalNFe must keep
	 * returning the constant objects themselves, not equal strings built elsewhere.
	 */
	public static class TAG{
		public static final String ENVINFE = "enviNFe";
		public static final String NFEPROC = "nfeProc";
		public static final String NFE = "NFe";
	}
	
	/**
	 * Keys used in JSON results; URL_VALIDACAO carries the validation service URL returned by
	 * getTesteNFeXml.
	 */
	public static class P{
		public static final String VENDAS = "_vd";
		public static final String VENDAS_ENCERRADAS = "__vd";
		public static final String MESAS = "_mes";
		public static final String FILA = "_itm";
		public static final String URL_VALIDACAO = "_urlValildacao";
	}

	@Action
	@Security(roles="vendas.pagamento")
	public Jsonnable enviaNFporEMail(
			@Param(name="emp")int emp,
			@Param(name="vd")int vd,
			@Param(name="vd_email")String email,
			@Param(name="usr",autofill=true)int usr) throws Exception{

		// Sends to the address given in the request rather than the sale's stored one; success and
		// failure are both logged against the note and the sale, the failure with its message
		// appended, and the exception is then rethrown.
		try{
			enviaEmailNFSincrono(emp,vd,email,getAppUrl());
			LogCmd.log(usr, "NF enviada", email, new NF(emp).setVd(vd),new Venda(emp,vd));
		}catch(Exception e){
			LogCmd.log(usr, "Erro no envio", email+"\n\n"+e.getMessage(), new NF(emp).setVd(vd),new Venda(emp,vd));
			throw e;
		}
		return new Json<Json>();
	}
	
	@Action
	@Security(roles="vendas.pagamento")
	public NF backupGDrive(
			@Param(name="emp")int emp, 
			@Param(name="vd")int vd, 
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente")String tpAmb,
			@Param(name="nf_serie")int serie,
			@Param(name="nf_nnf")int nnf) throws Exception{

		// The join brings in the company's NFe_CNPJ alongside the note's columns, so the backup
		// step receives the issuer CNPJ together with the note.
		String sql = "" +
				"select n.*, e.NFe_CNPJ " +
				"from NF n "+
				"   join NFeEmpresa e on e.emp=n.emp " +
				"where n.emp=? and n.nf_tipo=? and n.nf_ambiente=? and n.nf_serie=? and n.nf_nnf=?";
		NF nf = new NF().retrieveOne(sql, emp, tipo, tpAmb, serie, nnf);
		if (nf==null) throw new RuntimeException("NF inexistente");
		if (!nf.isAutorizada())throw new ToInterfaceException("NF não autorizada");
		
		// A null result covers both a file already present on Drive and a company with no Drive
		// account, which is why one message names both causes.
		if (GoogleCmd.backupNFCeSincrono(null, nf)==null){
			throw new ToInterfaceException("Arquivo já existente ou conta GoogleDrive não configurada");
		}
		
		return nf;
	}
	
	@Action
	@Security(roles="vendas.pagamento")
	public HttpServletResponse danfe(
			@Param(name="vd")int vd, 
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente",defaultValue="")String amb,
			@Param(name="nf_serie",defaultValue="")int serie,
			@Param(name="nf_nnf",defaultValue="")int nnf) throws SQLException, ServletException, IOException {

		// Passes emp 0 and a null access key, so danfeChave falls back to the session's company
		// for this role-protected entry point.
		return danfeChave(vd, 0, null, tipo, amb, serie, nnf);
	}
		
	@Action
	public HttpServletResponse danfeChave(
			@Param(name="vd")int vd, 
			@Param(name="emp")int emp, 
			@Param(name="nf_chaveacesso")String ch,
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente",defaultValue="")String amb,
			@Param(name="nf_serie",defaultValue="")int serie,
			@Param(name="nf_nnf",defaultValue="")int nnf) throws SQLException, ServletException, IOException {
		
		// A company supplied by the caller is honoured only when an access key is supplied too;
		// without a key the session's company is used, and with a key the key must match the note
		// found below.
		if (emp==0 || ch==null) emp = _getEmpresa().getEmp();
		
		// A nonzero nnf selects by type, environment, series and number; nnf 0 selects the note
		// linked to sale vd. Both lookups load the XML from Drive when needed.
		NF n  = nnf!=0?getNFComXML(emp, tipo, amb, serie, nnf):getNFComXML(emp, vd);
		if (n==null) throw new ToInterfaceException("NF não encontrada");
		// The key in the request must equal the stored key of the note that was found, otherwise
		// the page is refused.
		if (ch!=null && !ch.equals(n.getChave())) throw new ToInterfaceException("Chave de Acesso inválida");
		
		setAttribute("nf_nnf", n);

		String jsp = null;
		Object objeto = null;
		// CF-e notes use the DaCFe-8 page with an extra cancellation object when cancelled; other
		// notes pick the 3.10 or 4.00 page from the version read out of the XML, and an unknown or
		// 2.00 version is refused.
		if (n.isCFe()){
			objeto = CeCmd.preparaDanfeCFe8(n);
			if (n.isCancelada()){
				Object x = CeCmd.preparaDanfeCFeCanc8(n);
				setAttribute("canc", x);
			}
			jsp = "DaCFe-8.jsp";
		}else{
			int versao = getVersaoNFe(n);
			if (versao==0) {
				throw new ToInterfaceException("Versao 4.00, 3.10 ou 2.00 não identificada.");
			}else if (versao==2) {
				throw new ToInterfaceException("Danfe de NFe 2.00 não implementado");
			}else if (versao==3) {
				objeto = preparaDanfe3(n);
				jsp = "DaNFCe-3.10.jsp";
			}else if (versao==4) {
				objeto = preparaDanfe4(n);
				jsp = "DaNFCe-4.00.jsp";
			}
		}
		setAttribute("objeto", objeto);
		

		return forward(
			"cliente/"+jsp
		);
	}
	
	/**
	 * Reads the layout version from the first <infNFe opening tag of the stored XML and returns 4,
	 * 3 or 2, or 0 when the tag or a known version is absent.
	 */
	public int getVersaoNFe(NF n){
		String xml = n.getXml();
		
		int versao = 0;
		
		int posInfNFe = xml.indexOf("<infNFe"); 
		if (posInfNFe!=-1){
			
			String infNFe = xml.substring(posInfNFe);
			// Keeps only the opening tag up to its first '>', so version texts later in the
			// document are not matched.
			infNFe = infNFe.substring(0, infNFe.indexOf('>')+1);
		

			// Example: an opening tag ending in versao="4.00"> matches the first pattern and
			// yields 4; the 4.00 test runs first, then 3.10, then 2.00.
			if (infNFe.matches("<infNFe(.*)versao(.*)=(.*)4.00(.*)(>)")){
				versao = 4;
			}else if (infNFe.matches("<infNFe(.*)versao(.*)=(.*)3.10(.*)(>)")){
				versao = 3;
			}else if (infNFe.matches("<infNFe(.*)versao(.*)=(.*)2.00(.*)(>)")){
				versao = 2;
			}
		}
		return versao;
	}
	
	/**
	 * Unmarshals the stored XML with the 4.00 schema according to its root element, publishes the
	 * parsed NFe, the root tag and, when available, the authorization protocol (infProt) as
	 * request attributes for the JSP, and returns the root object.
	 */
	public Object preparaDanfe4(NF n) {
		String xml = n.getXml();
		String tag = getTagPrincipalNFe(xml);

		StringReader reader = new StringReader(xml);
		
		Object objeto;
		nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe nfe4;
		
		// The identity comparison with the TAG constants holds because getTagPrincipalNFe returns
		// those very constants.
		if (tag == TAG.NFEPROC) {
			nfe.schemas.PL_009_V4_2017_001.nfe4.TNfeProc nfeProc = (nfe.schemas.PL_009_V4_2017_001.nfe4.TNfeProc) JAXB.unmarshal(reader, nfe.schemas.PL_009_V4_2017_001.nfe4.TNfeProc.class);
			objeto = nfeProc;
			nfe4 = nfeProc.getNFe();
			setAttribute("nfeProc", nfeProc);
			setAttribute("infProt", nfeProc.getProtNFe().getInfProt());
		} else if (tag == TAG.ENVINFE){
			nfe.schemas.PL_009_V4_2017_001.nfe4.TEnviNFe enviNFe = (nfe.schemas.PL_009_V4_2017_001.nfe4.TEnviNFe) JAXB.unmarshal(reader, nfe.schemas.PL_009_V4_2017_001.nfe4.TEnviNFe.class);
			objeto = enviNFe;
			// An enviNFe batch may hold several notes; the DANFE shows only the first one.
			nfe4 = enviNFe.getNFe().get(0);

			// An enviNFe document carries no protocol, so infProt is taken from the stored
			// transmission response when it contains one; otherwise the attribute stays unset.
			String retEnv = n.getEnvioRespostaXml();
			StringReader reader2 = new StringReader(retEnv);
			TRetEnviNFe retEnviNFe = (TRetEnviNFe) JAXB.unmarshal(reader2, TRetEnviNFe.class);
			if (retEnviNFe.getProtNFe()!=null && retEnviNFe.getProtNFe().getInfProt()!=null){
				TProtNFe.InfProt infProt = retEnviNFe.getProtNFe().getInfProt();
				setAttribute("infProt", infProt);
			}
		} else if (tag == TAG.NFE)
		{
			nfe4 =  (nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe) JAXB.unmarshal(reader, nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.class);	
			objeto = nfe4;
		} else {
			throw new ToInterfaceException("Tags <"+TAG.NFEPROC+", <"+TAG.ENVINFE+" ou <"+TAG.NFE+" não encontradas");
		}
		// A note whose ide/mod equals "55" is refused after parsing, so only other models reach
		// the JSP.
		if (
				nfe4.getInfNFe().getIde().getMod().equals(
				nfe.schemas.PL_009_V4_2017_001.nfe4.TMod.fromValue("55"))
				){
			throw new ToInterfaceException("Danfe de NFe 4.00 não implementado");
		}
		setAttribute("nfe4", nfe4);	
		setAttribute("tag", tag);
		return objeto;
	}

	/**
	 * Checks enviNFe first, then nfeProc, then NFe; the order matters because both wrapper
	 * documents also contain an <NFe element, so the bare NFe test must come last. Returns an
	 * empty string when none is present, which the DANFE builders turn into an error.
	 */
	public String getTagPrincipalNFe(String xml) {
		String tag = "";
		if (xml.indexOf("<"+TAG.ENVINFE)!=-1) {
			tag = TAG.ENVINFE;
		}else if (xml.indexOf("<"+TAG.NFEPROC)!=-1) {
			tag = TAG.NFEPROC;
		}else if (xml.indexOf("<"+TAG.NFE)!=-1) {
			tag = TAG.NFE;
		}
		return tag;
	}

	
	/**
	 * Same steps as preparaDanfe4 but with the 3.10 schema classes, publishing the parsed note
	 * under the nfe3 attribute.
	 */
	public Object preparaDanfe3(NF n) {
		
		String xml = n.getXml();
		String tag = getTagPrincipalNFe(xml);

		StringReader reader = new StringReader(xml);
		Object objeto;
		nfe.schemas.nfe3.TNFe nfe3;
		if (tag == TAG.NFEPROC) {
			nfe.schemas.nfe3.TNfeProc nfeProc = (nfe.schemas.nfe3.TNfeProc) JAXB.unmarshal(reader, nfe.schemas.nfe3.TNfeProc.class);
			objeto = nfeProc;
			nfe3 = nfeProc.getNFe();
			setAttribute("nfeProc", nfeProc);
			setAttribute("infProt", nfeProc.getProtNFe().getInfProt());
		} else if (tag == TAG.ENVINFE){
			nfe.schemas.nfe3.TEnviNFe enviNFe = (nfe.schemas.nfe3.TEnviNFe) JAXB.unmarshal(reader, nfe.schemas.nfe3.TEnviNFe.class);
			objeto = enviNFe;
			nfe3 = enviNFe.getNFe().get(0);

			String retEnv = n.getEnvioRespostaXml();
			StringReader reader2 = new StringReader(retEnv);
			TRetEnviNFe retEnviNFe = (TRetEnviNFe) JAXB.unmarshal(reader2, TRetEnviNFe.class);
			if (retEnviNFe.getProtNFe()!=null && retEnviNFe.getProtNFe().getInfProt()!=null){
				nfe.schemas.nfe3.TProtNFe.InfProt infProt = retEnviNFe.getProtNFe().getInfProt();
				setAttribute("infProt", infProt);
			}
		} else if (tag == TAG.NFE)
		{
			nfe3 =  (nfe.schemas.nfe3.TNFe) JAXB.unmarshal(reader, nfe.schemas.nfe3.TNFe.class);	
			objeto = nfe3;
		} else {
			throw new ToInterfaceException("Tags <"+TAG.NFEPROC+", <"+TAG.ENVINFE+" ou <"+TAG.NFE+" não encontradas");
		}
		if (
				nfe3.getInfNFe().getIde().getMod().equals(
				nfe.schemas.nfe3.TMod.fromValue("55"))
				){
			throw new ToInterfaceException("Danfe de NFe 3.10 não implementado");
		}
		setAttribute("nfe3", nfe3);	
		setAttribute("tag", tag);
		return objeto;
	}

	
	/**
	 * Loads the note linked to sale vd and fetches its XML from Drive when it is stored only
	 * there; returns null when the sale has no note.
	 */
	public static NF getNFComXML(
			int emp, 
			int vd) throws SQLException {
		
		NF n = new NF().setEmp(emp).setVd(vd).retrieve();

		carregaXMLDoDriveSePrecisar(n);
		
		return n;
	}
	/**
	 * Same as the sale-based overload, but selects the note by its numbering key: type,
	 * environment, series and number.
	 */
	public static NF getNFComXML(
			int emp,
			String tipo, 
			String amb, 
			int serie, 
			int nnf) throws SQLException {
		
		NF n = new NF().setEmp(emp).setTipo(tipo).setAmbiente(amb).setSerie(serie).setNNF(nnf).retrieve();
		
		carregaXMLDoDriveSePrecisar(n);
		
		return n;
	}
	/**
	 * Returns true only when the XML was fetched from Drive and saved back with update; returns
	 * false for a null note, when no fetch was needed, or when the fetch failed.
	 */
	public static  boolean carregaXMLDoDriveSePrecisar(NF n) {
		if (n==null)return false;
		n.getEnvioRespostaXml();
		n.getConsultaRespostaXml();
		String xml = n.getXml();
		// A fetch is needed when a Drive id is stored and the local XML is empty or begins with
		// the GOOGLE_DRIVE_XML marker.
		if (!n.getDriveId().isEmpty() && (xml.isEmpty() || xml.startsWith(GOOGLE_DRIVE_XML))){
			try{
				xml = GoogleCmd.getFileTextContent(n.getEmp(), n.getDriveId());
				// A null download is treated as a failure so it ends in the catch block below.
				if (xml==null) throw new RuntimeException("vazio");
				n.setXml(xml);
				n.update();
				return true;
			}catch(Exception e){
				e.printStackTrace();
				// On failure the XML field is replaced in memory by an error text with the Drive
				// id and message; the database is not updated, so a later call tries the fetch
				// again.
				n.setXml("*** Nao conseguiu carregar arquivo do GoogleDrive\n"+n.getDriveId()+"\n\n"+e.getMessage());
			}
		}
		
		return false;
	}

	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable getNF(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente")String amb,
			@Param(name="nf_serie")int serie,
			@Param(name="nf_nnf")int nnf) throws SQLException{
		
		
		// Returns the exact note when it exists. Otherwise it returns a note holding only a
		// display key built from the nearest existing neighbour, or null when the series has no
		// note at all.
		NF nf = getNFComXML(emp, tipo, amb, serie, nnf);
		if (nf==null){
			// nf0 is the closest note at or below nnf and nf1 the closest at or above it, within
			// the same company, type, environment and series.
			NF nf0 = new NF().retrieveOne(
					"select * from NF where emp=? " +
					" and nf_tipo=? and nf_ambiente=? and nf_serie=? and nf_nnf<=? order by nf_nnf desc limit 1", 
					emp, tipo, amb, serie, nnf);
			NF nf1 = new NF().retrieveOne(
					"select * from NF where emp=? " +
					" and nf_tipo=? and nf_ambiente=? and nf_serie=? and nf_nnf>=? order by nf_nnf limit 1", 
					emp, tipo, amb, serie, nnf);
			if (nf0==null && nf1==null) return null;
			
			// The lower neighbour is preferred; the upper one is used only when nothing lies
			// below.
			if (nf0==null && nf1!=null) nf0=nf1;
			
			NFeEmpresa e = new NFeEmpresa(emp).retrieve();
			// Key parts separated by spaces: UF code padded to two digits, year and month of the
			// neighbour's accounting date, company CNPJ, the literal 65, the requested number
			// padded to nine digits, the literal 1 and an eight-character literal. For nnf 57 the
			// number part is 000000057.
			String chave = Str.str0(e.getUf(),2)+" "+
					Datetime.toStr_YYMM(nf0.getDtContabil())+" "+
					e.getCNPJ()+" "+
					"65"+" "+
					Str.str0(nnf, 9)+" "+
					"1"+" "+
					"xxxxxxxx"
					;
			nf = new NF().setChave(chave);
		}
		
		return nf;
	}
	
	@Action
	public NF getChave(@Param(name="nf_chaveacesso")String chave) throws SQLException{
		// Appends the modulo-11 check digit computed by NFeUtil to the given key, separated by one
		// space.
		return new NF().setChave(chave+" "+NFeUtil.getDVModulo11(chave));
	}

	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable inutiliza(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente")String amb,
			@Param(name="nf_serie")int serie,
			@Param(name="nf_nnf")int nnf,
			@Param(name="usr",autofill=true)int usr) 
	throws AxisFault, MalformedURLException, RemoteException, XMLStreamException, Exception
	{
		
		// The company comes from the session, not from the emp parameter; emp is used only in the
		// Venda reference of the log entry.
		NFeEmpresa e = new NFeEmpresa().setEmpresa(_getEmpresa()).retrieve();
		
		NF nf = getNFComXML(e.getEmp(), tipo, amb, serie, nnf);
		
		int vd = nf==null?0:nf.getVd();
		@SuppressWarnings("unused")
		Date dtContabilNFNaoUsada = null;
		// Default two-digit year for the void request: the current year zero-padded to four
		// digits, keeping its last two digits.
		String ano2digitos = Str.right(Str.str0(Datetime.getYear(new Date()), 4),2);
		
		// When the note is missing or has no send time, the year is taken from the nearest
		// authorized note above the number, then from the nearest one below, so the void is filed
		// under the year of its neighbours.
		if (nf==null || nf.getHrEnvio()==null){
			
			NF nf2 = new NF().retrieveOne(
					"select nf_nnf,nf_hrenvio from NF where emp=? and nf_tipo=?  and nf_ambiente=? and nf_serie=? and nf_nnf>? and nf_autorizada='S' "+
					"order by nf_nnf",
					e.getEmp(), tipo, amb, serie, nnf);
			if (nf2==null){
				nf2 = new NF().retrieveOne(
					"select nf_nnf,nf_hrenvio from NF where emp=? and nf_tipo=?  and nf_ambiente=? and nf_serie=? and nf_nnf<? and nf_autorizada='S' "+
					"order by nf_nnf desc",
					e.getEmp(), tipo, amb, serie, nnf);
			}
            // With no authorized neighbour that has a send time, the current-year default stays in
            // place.
            if (nf2!=null && nf2.getHrEnvio()!=null){
            	ano2digitos = Str.right(Str.str0(Datetime.getYear(nf2.getHrEnvio()), 4),2);
            	dtContabilNFNaoUsada = nf2.getHrEnvio();
            }else{
            	dtContabilNFNaoUsada = new Date();
            }
		}else{//a NF existe e tem data de envio
	    	// A sent note supplies its own send year, and its number, key, total, send time and
	    	// error are logged before the void.
	    	ano2digitos = Str.right(Str.str0(Datetime.getYear(nf.getHrEnvio()), 4),2);

	    	LogCmd.log(usr, nf.getNnf()+" "+nf.getChave()+" R$"+nf.getVrTotal()+" Envio:"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(nf.getHrEnvio())+" Erro:"+nf.getErro(), "Inutilização", nf, new Venda(emp,nf.getVd()));
			
		}

		
		
		
		final List<Object> retorno = new ArrayList<Object>();
		Observer observer = new Observer() {
			@Override
			public void take(Object o) {
				retorno.add(o);
			}
		};
		Fazenda.registraKeyManager(e, null);

		UF uf = UF.fromCUF(e.getUf());
		// CF-e notes are refused; the CE state goes through CeCmd and every other state through
		// the 4.00 inutilização web service.
		boolean cfe = nf!=null && nf.isCFe();
		boolean ce = uf==UF.CE?true:false;
		
		if (cfe){
			throw new ToInterfaceException("Inutilização de CFe não permitida");
		} else {
			// The thread's database connection is closed before the remote calls unless a
			// transaction is open.
			DB.closeThreadConnectionIfNoTransaction();
			if (ce){
				NF nf2 = CeCmd.inutilizaNFCe(nf, AMBIENTE.fromValue(amb), uf, e.getCNPJ(), ano2digitos, serie, nnf, nnf, MODELO.NFCe);
				
				Json<Json> result = new Json<Json>();
				// The reply reports success only through the isInutilizada flag of the note
				// returned by CeCmd.
				if (nf2.isInutilizada()) result.set("nf_nnf", "NF Inutilizada"); else result.set("nf_nnf", "NF NÃO Inutilizada");	
				return result;
			} else {
				// The same number is passed as start and end, so one number is voided per call.
				TRetInutNFe retInut = NFeInutilizacao4.inutiliza(
						AMBIENTE.fromValue(amb), 
						uf, 
						e.getCNPJ(), 
						ano2digitos, 
						serie, 
						nnf, 
						nnf, 
						MODELO.NFCe, observer);
				// processaRetornoDeInutilizacao throws for statuses other than 102 and 563, so
				// reaching the next line means the number was marked voided.
				processaRetornoDeInutilizacao(e.getEmp(),retInut, null, AMBIENTE.fromValue(amb), serie, nnf, MODELO.NFCe);
				
				Json<Json> result = new Json<Json>();
				// The result carries a message only when a note row existed before the call.
				if (nf!=null) result.set("nf_nnf", "NF Inutilizada");	
				return result;
			}
		}
	}

	/**
	 * @param xml SE FOR NULL, USA RETINUT
	 */
	public static NF processaRetornoDeInutilizacao(int emp, TRetInutNFe retInut, String xml, AMBIENTE ambiente, int serie, int nnff, MODELO modelo)
			throws SQLException, JAXBException {
		
		// Accepts either the parsed reply or its XML: a null xml is produced by marshalling
		// retInut, and a null retInut is parsed from xml, so at least one must be given. Each
		// number in the reply's range is marked voided and detached from its sale, and the last
		// row handled is returned.
		NF result = null;
		
		if (xml==null) xml = NFeUtil.objetoToXmlString(retInut);
		if (retInut==null) {
			StringReader reader = new StringReader(xml);
			retInut = JAXB.unmarshal(reader, TRetInutNFe.class);
			reader.close();
		}
		
		
		String cStat = retInut.getInfInut().getCStat();
		String xMotivo = retInut.getInfInut().getXMotivo();
		

		
		// Status check by string search: cStat "102" becomes "|102|", which is found, while "215"
		// gives "|215|" and is rejected with the reply's motive.
		if (!"|102|563|".contains("|"+Str.strToInt(cStat)+"|")){//Processado com sucesso | Rejeicao: Inutilizacao de Numeros ja Inutilizados | 
			throw new ToInterfaceException(xMotivo);
		}

		String amb = ambiente.tpAmb();
		// Maps the model to the stored nf_tipo: NFCe, NFe, and CFe for any other model.
		String tipo = modelo==MODELO.NFCe?"NFCe":modelo==MODELO.NFe?"NFe":"CFe";
		
		int nnf0 = Str.strToInt(retInut.getInfInut().getNNFIni());
		int nnf1 = Str.strToInt(retInut.getInfInut().getNNFFin());
		// A reply without a start number (parsed as 0) falls back to the single requested number
		// nnff.
		if (nnf0==0){
			nnf0=nnff;
			nnf1=nnff;
		}
		// Example: a reply with start 10 and end 12 updates or creates rows 10, 11 and 12.
		for (int nnf=nnf0; nnf<=nnf1; nnf++){
		
			NF n = new NF().setEmp(emp).setTipo(tipo).setAmbiente(amb).setSerie(serie).setNNF(nnf);
			Date agora = new Date();
			NF n2 = n.retrieve();
			if (n2!=null){
				n  = n2;
			} else{
				// A number with no row gets one created with the current time as accounting date
				// and send time and a zero total, so the voided number is recorded.
				n.setDtContabil(agora).setHrEnvio(agora).setVrTotal(0.0);
				n.insert();
				
			}
			// The sale id is read before it is cleared, so the matching Venda can be unlinked
			// afterwards.
			int vd = n.getVd();
			
			n.setInutilizada(true).setInutilizacaoRespostaXML(xml).setVd(0);
			n.update();
			
			// The Venda update also requires nf_nnf to equal this number, so a sale already linked
			// to another note is left alone.
			if (vd!=0) new Venda().execUpdate("update Venda set nf_nnf=null where emp=? and vd=? and nf_nnf=?", emp, vd, n.getNnf());
			result = n;
		}
		return result;
	}

	/**
	 * @deprecated
	 */	
	@Deprecated
	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable inutiliza3(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente")String amb,
			@Param(name="nf_serie")int serie,
			@Param(name="nf_nnf")int nnf,
			@Param(name="usr",autofill=true)int usr) 
	throws AxisFault, MalformedURLException, RemoteException, XMLStreamException, Exception
	{
		
		// 3.10 variant of inutiliza: the year is chosen the same way, but the reply is handled
		// inline for statuses 102 and 563 instead of through processaRetornoDeInutilizacao.
		NFeEmpresa e = new NFeEmpresa().setEmpresa(_getEmpresa()).retrieve();
		
		NF nf = getNFComXML(e.getEmp(), tipo, amb, serie, nnf);
		
		int vd = nf==null?0:nf.getVd();
		// Holds the neighbour's send time, or now, and becomes the accounting and send time of a
		// row that has none.
		Date dtContabilNFNaoUsada = null;
		String ano2digitos = Str.right(Str.str0(Datetime.getYear(new Date()), 4),2);
		if (nf==null || nf.getHrEnvio()==null){
			NF nf2 = new NF().retrieveOne(
					"select nf_nnf,nf_hrenvio from NF where emp=? and nf_tipo=?  and nf_ambiente=? and nf_serie=? and nf_nnf>? and nf_autorizada='S' "+
					"order by nf_nnf",
					e.getEmp(), tipo, amb, serie, nnf);
			if (nf2==null){
				nf2 = new NF().retrieveOne(
					"select nf_nnf,nf_hrenvio from NF where emp=? and nf_tipo=?  and nf_ambiente=? and nf_serie=? and nf_nnf<? and nf_autorizada='S' "+
					"order by nf_nnf desc",
					e.getEmp(), tipo, amb, serie, nnf);
			}
            if (nf2!=null && nf2.getHrEnvio()!=null){
            	ano2digitos = Str.right(Str.str0(Datetime.getYear(nf2.getHrEnvio()), 4),2);
            	dtContabilNFNaoUsada = nf2.getHrEnvio();
            }else{
            	dtContabilNFNaoUsada = new Date();
            }
		}else{
	    	ano2digitos = Str.right(Str.str0(Datetime.getYear(nf.getHrEnvio()), 4),2);
	    	LogCmd.log(usr, nf.getNnf()+" "+nf.getChave()+" R$"+nf.getVrTotal()+" Envio:"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(nf.getHrEnvio())+" Erro:"+nf.getErro(), "Inutilização", nf, new Venda(emp,nf.getVd()));
		}

		
		
		
		final List<Object> retorno = new ArrayList<Object>();
		Observer observer = new Observer() {
			@Override
			public void take(Object o) {
				retorno.add(o);
			}
		};
		Fazenda.registraKeyManager(e, null);
		TRetInutNFe retInut = NFeInutilizacao.inutiliza(
				AMBIENTE.fromValue(amb), 
				UF.fromCUF(e.getUf()), 
				e.getCNPJ(), 
				ano2digitos, 
				serie, 
				nnf, 
				nnf, 
				MODELO.NFCe, observer);
		String cStat = retInut.getInfInut().getCStat();
		String xMotivo = retInut.getInfInut().getXMotivo();
		if (Str.strToInt(cStat)==102){//Processado com sucesso
			
			NF nf2 = new NF();
			nf2.setInutilizada(true);
			// The stored reply is the last message the observer received during the web service
			// call.
			nf2.setInutilizacaoRespostaXML(retorno.get(retorno.size()-1).toString());
			if (nf!=null){
				// The existing row is updated through nf2, which clears its sale link; dates and a
				// zero total are filled only when the row has no accounting date.
				nf2.set("vd",-1);
				nf2.set("vd",null);
				if (nf.getDate("nf_dtcontabil")==null){
					nf2.set("nf_dtcontabil",dtContabilNFNaoUsada);
					nf2.set("nf_hrenvio",dtContabilNFNaoUsada);
					nf2.set("nf_vrtotal",0);
				}
				nf.update(nf2);
				// Only the 102 branch detaches the Venda from the note number.
				if (vd!=0) new Venda().execUpdate("update Venda set nf_nnf=null where emp=? and vd=? and nf_nnf=?", emp, vd, nf.getNnf());
			}else{
				// Without an existing row, one is inserted with the number, series, environment
				// and company of the request.
				nf2.set("nf_dtcontabil",dtContabilNFNaoUsada);
				nf2.set("nf_hrenvio",dtContabilNFNaoUsada);
				nf2.set("nf_vrtotal",0);
				nf2.setAmbiente(amb);
				nf2.setSerie(serie);
				nf2.setNNF(nnf);
				nf2.setEmp(e.getEmp());
				nf2.insert();
				
			}
			
		} else if (Str.strToInt(cStat)==563){//Rejeicao: Inutilizacao de Numeros ja Inutilizados
			NF nf2 = new NF();
			nf2.setInutilizada(true);
			nf2.setInutilizacaoRespostaXML(retorno.get(retorno.size()-1).toString());
			if (nf!=null){
				nf2.set("vd",-1);
				nf2.set("vd",null);
				if (nf.getDate("nf_dtcontabil")==null){
					nf2.set("nf_dtcontabil",dtContabilNFNaoUsada);
					nf2.set("nf_hrenvio",dtContabilNFNaoUsada);
					nf2.set("nf_vrtotal",0);
				}
				nf.update(nf2);
			}else{
				nf2.set("nf_dtcontabil",dtContabilNFNaoUsada);
				nf2.set("nf_hrenvio",dtContabilNFNaoUsada);
				nf2.set("nf_vrtotal",0);
				nf2.setAmbiente(amb);
				nf2.setSerie(serie);
				nf2.setNNF(nnf);
				nf2.setEmp(e.getEmp());
				nf2.insert();
				
			}

		} else{
			throw new ToInterfaceException(xMotivo);
		}
		
		Json<Json> result = new Json<Json>();
		// The reply motive is returned only when a note row existed before the call.
		if (nf!=null) result.set("nf_nnf", xMotivo);	
		return result;
	}

	@Action
	@Security(roles="financeiro")
	public static Jsonnable cancela(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo",defaultValue="NFCe")String tipo,
			@Param(name="nf_ambiente")String amb,
			@Param(name="nf_serie")int serie,
			@Param(name="nf_nnf")int nnf,
			@Param(name="nf_erro",defaultValue="")String motivo,
			@Param(name="usr",autofill=true)int usr) 
	throws AxisFault, MalformedURLException, RemoteException, XMLStreamException, Exception
	{
		
		// The reason is trimmed first; a 14-character text or one of 256 characters is refused
		// before any lookup.
		motivo = motivo.trim();
		if (motivo.length()<15 || motivo.length()>255) throw new ToInterfaceException("Motivo deve conter entre 15 e 255 caracteres");
		
		Json<Json> result = new Json<Json>();
		
		// Unlike inutiliza, the company comes from the emp parameter.
		NFeEmpresa e = new NFeEmpresa().setEmpresa(emp).retrieve();
		
		NF nf = getNFComXML(e.getEmp(), tipo, amb, serie, nnf);
		
		if (nf==null) throw new ToInterfaceException("NF não encontrada");
		// The note's state is logged before cancelling, so its prior data stays in the log
		// whatever the cancellation changes.
		LogCmd.log(usr, nf.getNnf()+" "+nf.getChave()+" R$"+nf.getVrTotal()+" Envio:"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(nf.getHrEnvio())+" Erro:"+nf.getErro(), "Pre-cancelamento", nf, new Venda(nf.getEmp(),nf.getVd()));
		String nProt = nf.getNProt();
		if (nProt==null ||  nProt.isEmpty()) nProt = "123456789012345";
		
		final List<Object> retorno = new ArrayList<Object>();
		Observer observer = new Observer() {
			@Override
			public void take(Object o) {
				retorno.add(o);
			}
		};
		
		Fazenda.registraKeyManager(e, null);
		UF uf = UF.fromCUF(e.getUf());
		boolean cfe = nf.isCFe();
		boolean ce = uf==UF.CE?true:false;

		
		// In CE, CF-e and NFC-e notes are cancelled through CeCmd and a cancelled result is backed
		// up to Drive synchronously; the result text reports whether the cancelled flag was set.
		if (ce){
			NF nf2;
			if (cfe){
				nf2 = CeCmd.cancelaCFe(nf, motivo);
			}else{
				nf2 = CeCmd.cancelaNFCe(nf, AMBIENTE.fromValue(amb), uf, e.getCNPJ(), nProt, motivo);
			}
			if (nf2.isCancelada()){
				result.set("nf_nnf", "NF Cancelada");
				GoogleCmd.backupNFCeSincrono(null, nf2);
			}else{
				result.set("nf_nnf", "NF NÃO Cancelada");	
			}
		} else {
			
			// Other states: the connection is closed unless a transaction is open, then the 4.00
			// cancellation event is sent with the note's key and protocol number.
			DB.closeThreadConnectionIfNoTransaction();
			
			TRetEnvEvento retCanc = NFeCancelamento4.cancela(
					AMBIENTE.fromValue(amb), 
					uf, 
					e.getCNPJ(), 
					nf.getChave(), 
					nProt,
					MODELO.NFCe,
					motivo, observer);
		
		
			// processaRetornoCancelamentoNFe throws for every status except 101 and 135, so the
			// backup, result and log below run only after a homologated cancellation.
			processaRetornoCancelamentoNFe(usr, nf,retCanc, null);
			GoogleCmd.backupNFCeSincrono(null, nf);

			String xMotivo = retCanc.getXMotivo();
			String cStat = retCanc.getCStat();
			// The result shows the first event's status and motive when present, otherwise the
			// batch-level ones.
			if (	retCanc.getRetEvento()!=null 
					&& retCanc.getRetEvento().size()>0 
					&& retCanc.getRetEvento().get(0).getInfEvento()!=null){
				
				cStat = retCanc.getRetEvento().get(0).getInfEvento().getCStat();
				xMotivo = retCanc.getRetEvento().get(0).getInfEvento().getXMotivo();
			}
			
			
			result.set("nf_nnf", xMotivo);
			
			
			if (nf!=null) LogCmd.log(usr, nf.getNnf()+" "+cStat+" - "+xMotivo, "Cancelamento", nf, new Venda(nf.getEmp(),nf.getVd()));
		
		}
		
		return result;
	}

	/**
	 * Applies a cancellation reply to the note; either the parsed reply or its XML may be null,
	 * not both. The first event's status decides: 101 or 135 mark the note cancelled; 218, 420 and
	 * 573 mark it cancelled too, commit and then throw; any other status, or a reply without
	 * events, throws with status and motive.
	 */
	public static NF processaRetornoCancelamentoNFe(int usr, NF nf, TRetEnvEvento retCanc,String xml) throws SQLException,
			Exception {
		if (xml==null) xml = NFeUtil.objetoToXmlString(retCanc);
		if (retCanc==null) {
			StringReader reader = new StringReader(xml);
			retCanc = JAXB.unmarshal(reader, TRetEnvEvento.class);
			reader.close();
		}
		int cStat = Str.strToInt(retCanc.getCStat());
		String xMotivo = retCanc.getXMotivo();
		
		
		List<TretEvento> l = retCanc.getRetEvento();
		if (l!=null && l.size()>0 && l.get(0).getInfEvento()!=null ){
			cStat = Str.strToInt(l.get(0).getInfEvento().getCStat());
			xMotivo = l.get(0).getInfEvento().getXMotivo();
			// The conditions use the non-short-circuit | on booleans, which gives the same result
			// as || here.
			if (	cStat==101//Cancelamento de NFe homologado 
					| cStat==135//Evento registrado e vinculado [Cancelamento de NFe homologado ]
				){
				
				// The Venda loses its note number only if it still points at this note; then the
				// note keeps the cancellation XML and its sale link is cleared before update.
				new Venda().execUpdate("update Venda set nf_nnf=null where emp=? and vd=? and nf_nnf=?", nf.getEmp(), nf.getVd(), nf.getNnf());
				nf.setCancelada(true);
				nf.setCancelamentoRespostaXML(xml);
				nf.set("vd", null);
				nf.update();
			}else if (	cStat==218//Rejeicao: NFe ja esta cancelada 
					| cStat==420//Rejeicao: Cancelamento fora de prazo [Rejeicao: Cancelamento fora de prazo ]
					| cStat==573//Rejeicao: Duplicidade de Evento [Rejeicao: Duplicidade de Evento]
				){
				new Venda().execUpdate("update Venda set nf_nnf=null where emp=? and vd=? and nf_nnf=?", nf.getEmp(), nf.getVd(), nf.getNnf());
				nf.setCancelada(true);
				nf.setCancelamentoRespostaXML(xml);
				nf.set("vd", null);
				nf.update();
				
				LogCmd.log(usr, nf.getNnf()+" "+cStat+" - "+xMotivo, "Cancelamento", nf, new Venda(nf.getEmp(),nf.getVd()));
				// The transaction is committed before throwing, so the cancelled flag stays saved
				// even though the caller receives an exception.
				DB.commitTransactionAnyway();
				
				throw new ToInterfaceException("NF cancelada anteriormente. - o sistema foi atualizado com essa informacao.");
			}else{
				try{
					// The logging is wrapped so a failure while building or writing the log line
					// cannot replace the exception thrown next.
					LOGGER.debug("retorno nao tratado: "+cStat+"\n\n"+xml+"\n");
				}catch(Exception ee){
				}
				throw new ToInterfaceException(cStat+" - "+xMotivo);
			}

		}else{//sem evento
			throw new ToInterfaceException(cStat+" - "+xMotivo);
		}
		return nf;
	}

	@Action
	@Security(roles="gerencia.nf")
	public static Json getTesteNFeXml(
			@Param(name="emp")int emp, 
			@Param(name="prd")String prds,
			@Param(name="usr",autofill=true)int usr) throws Exception{
		
		// Builds a test sale from the comma-separated product ids and runs the NFC-e validation on
		// it; no NF row is inserted here.
		Venda v = getVendaTeste(emp, prds);
		validaDadosNFe(v);

		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		AMBIENTE amb = AMBIENTE.fromValue("2");
		MODELO mod = MODELO.NFCe;
		// Same rule as emite: CE companies produce a CF-e unless the NFC-e contingency setting is
		// on. The test document uses environment "2".
		boolean cfe = uf==UF.CE && !ConfigCmd.getBoooleanConfig(emp, V.FISCAL_NFCe_CONTINGENCIA);
		
		NF n = cfe?getCFeXml(v, usr, "2"):getNFeXml400(v, usr, 0, "2");
		
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		
		// The validation URL is looked up for NFC-e, layout 4.00, environment "2" and the
		// company's state.
		WSURL40 url = WSURL40.fromValues(uf, SERVICO.VALIDACAO, mod, amb, 4.00);
		result.set(P.URL_VALIDACAO, url.getURL().toString());
		
		return result;
	}
	
	
	
	/**
	 * Sends the EPEC event for a stored note and saves the returned protocol number; the note
	 * stays locked for the whole exchange and is unlocked in finally even when the reply is
	 * refused.
	 */
	public static NF transmiteEmEPEC(int emp, String tipo, String tpAmb, int serie, int nnf) throws SQLException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, XMLStreamException {
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		NF n = new NF(emp, tipo, tpAmb, serie, nnf).retrieve();
		if (n==null) throw new RuntimeException("NF inexistente: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf);
		DBLock.lock(n);
		try{
		
			Fazenda.registraKeyManager(nfeEmpresa);
			
			String xml = n.getXml();
			AMBIENTE amb = AMBIENTE.fromValue(tpAmb);
			UF uf = UF.fromCUF(nfeEmpresa.getUf());
			
			nfe.schemas.download.TRetEnvEvento result = NFeAutorizacao.transmiteEPEC(amb, uf, xml, observadorLogger);

			// The batch status must be "128"; any other value aborts with the batch motive.
			if (!result.getCStat().equals("128")){//Lote de Evento Processado
				throw new ToInterfaceException(result.getXMotivo());
			}
			// Exactly one event reply is required, since one note was sent.
			if (result.getRetEvento()==null || result.getRetEvento().size()!=1){
				throw new ToInterfaceException("Retorno inválido");
			}
			nfe.schemas.download.TRetEvento ret = result.getRetEvento().get(0);
			// The single event must report "136"; otherwise its own motive is shown and no
			// protocol is stored.
			if (!ret.getInfEvento().getCStat().equals("136")){
				throw new ToInterfaceException(ret.getInfEvento().getXMotivo());
			}
			// Only here is the note updated, storing the event's protocol number.
			n.setEpecProtocolo(ret.getInfEvento().getNProt()).update();
		}finally{
			DBLock.unlock(n);
		}
		return n;
	}

	
	
	
	@Action
	@Security(roles={"gerencia.nf","vendas.pagamento","financeiro"})
	public static NF getVendaNF(@Param(name="emp")int emp, @Param(name="vd")int vd) throws SQLException{
		
		// Loads the sale's note, refreshes its state against the tax service when needed, and
		// removes the XML from the returned object.
		NF n = _getVendaNFComUsuarioUF(emp,vd);
		if (n!=null){
			n = carregaInformacoes(n);
			n.setXml(null);
		}

		return n;
	}
	
	private static NF carregaInformacoes(NF n) throws SQLException {

		// NFC-e notes refresh through carregaInformacoesNFCe and CF-e through CeCmd; any other
		// numbered type throws, while an unnumbered one is returned unchanged.
		if (n.isNFCe()){
			n = carregaInformacoesNFCe(n);				
		}else if(n.isCFe()){
			n = CeCmd.carregaInformacoesCFe(n);
		}else if (n.getNnf()>0){
			throw new RuntimeException("Tipo não implementado");
		}
		
		return n;
	}

	private static NF carregaInformacoesNFCe(NF n) {
		
		
		// Unnumbered or non-NFC-e notes are returned untouched.
		if (n.getNnf()==0 | !n.isNFCe()) return n;
		final String erro = n.getConsultaRespostaXMotivo();
		
	
		// An authorized note missing its query URL gets it copied from the <qrCode> element of its
		// XML, loaded from Drive first if necessary.
		if (n.isAutorizada()){
			if (n.getUrlConsulta().isEmpty()){
				carregaXMLDoDriveSePrecisar(n);
				String xml = n.getXml();	
				// If <qrCode> is absent, i0 becomes 7 (-1 plus 8) but is never used because i1 is
				// then -1 too.
				int i0 = xml.indexOf("<qrCode>")+"<qrCode>".length();
				int i1 = xml.indexOf("</qrCode>");
				if (i1!=-1){
					// The content is unwrapped from CDATA and &amp; is turned back into &, giving
					// the plain URL.
					String qrCode = xml.substring(i0,i1).
							replaceAll("\\<\\!\\[CDATA\\[","").
							replaceAll("\\]\\]\\>","").
							replaceAll("\\&amp;", "&")
							;
					n.setUrlConsulta(qrCode);
				}
			}
		}else if (!n.getChave().isEmpty() && n.getNnf()>0 && !n.isAutorizada() && !n.isRejeitada() && !n.isEPEC()){

			// A keyed, numbered note that is neither authorized, rejected nor EPEC is still
			// pending: with a receipt number it goes to the batch-result check, otherwise the
			// protocol query runs.
			String nRec = n.getEnvioRespostaNRec();
			if (!nRec.isEmpty()){
				verificaProcessamentoDeLoteDeAutorizacao(n);
			}else{
				try{
					// Notes in offline contingency are skipped here.
					if (!n.isContingenciaOffLine() ){
						consulta(n.getEmp(), n.getTipo(), n.getAmbiente(), n.getSerie(), n.getNnf(), "");
						
						// consulta saves authorized and 217 outcomes itself, so the note is
						// re-read to pick up the new state.
						n = n.retrieve();
					}
				}catch(Exception e2){
					// A failed query, including a not-authorized reply thrown by consulta, only
					// sets the error on the returned object; nothing is saved.
					n.setErro(e2.getMessage());
					e2.printStackTrace();
				}
			}
		}else if(n.isRejeitada() && erro.toLowerCase().contains("duplicidade")){

			try{
				// A rejection whose motive mentions duplicity triggers a keyed query; if it
				// returns a note, that updated note replaces the one passed in.
				Json _parms = (Json) consulta(n.getEmp(), n.getTipo(), n.getAmbiente(), n.getSerie(), n.getNnf(), n.getChave());
				NF n2 = (NF) _parms.get("nf_nnf");
				if (n2!=null) n = n2;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return n;
	}
	
	private static void verificaProcessamentoDeLoteDeAutorizacao(NF n) {
		
		
		throw new RuntimeException("Nao implementado");

	}

	@Action
	@Security(roles={"gerencia.nf","vendas.pagamento","financeiro"})
	public static NF emite(
			@Param(name="emp")int emp, 
			@Param(name="vd")int vd,
			@Param(name="vd_cpf",defaultValue="")String cpf,
			@Param(name="vd_nome",defaultValue="")String nome,
			@Param(name="vd_email",defaultValue="")String email,
			@Param(name="usr",autofill=true)int usr) throws Exception {
		
		ConfigCmd.getBoooleanConfig(emp, V.FISCAL_CE_TROUBLE_INTEGRADOR,false);
		

		// Only digits are kept; an empty value is allowed, otherwise it must be a valid CPF or
		// CNPJ.
		cpf = Str.onlyDigits(cpf);
		
		if (!cpf.isEmpty() && !Tools.isCPF(cpf) && !Tools.isCNPJ(cpf)){
			throw new ToInterfaceException("CPF/CNPJ inválido: "+cpf);
		}
		
		// The company-wide NF lock is taken before the sale lock; the NF lock is released right
		// after the committed insert or on failure, the sale lock after transmission.
		DBLock.lock(new NF(emp));
		DBLock.lock(new Venda(emp, vd));
		
		// Recipient data is written to the sale before the full sale is loaded, so the XML built
		// below carries the new name, CPF and e-mail.
		atualizaVendaDadosDestinatario(emp, vd, nome, cpf, email);
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		Venda v = _getVendaCompleta(emp,vd);
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		AMBIENTE amb = AMBIENTE.fromValue(nfeEmpresa.getAmbiente());
		// CE companies issue a CF-e unless the NFC-e contingency setting is on; every other state
		// issues an NFC-e.
		boolean cfe = uf==UF.CE && !ConfigCmd.getBoooleanConfig(emp, V.FISCAL_NFCe_CONTINGENCIA);
		MODELO modelo = cfe?MODELO.CFe:MODELO.NFCe;
		
		NF nfAReutilizar;
		if (cfe){
			validaDadosCFe(v);
			// A returned note is an earlier attempt whose row will be deleted and, for NFC-e,
			// whose number may be reused; null means a fresh number.
			nfAReutilizar = verificaSePodeReemitirCFe(v, nfeEmpresa);
		}else{
			validaDadosNFe(v);
			try{
				nfAReutilizar = verificaSePodeReemitirNFCe(v, nfeEmpresa);
			}catch (ToInterfaceException e){
				// The match depends on the exact message text produced by
				// verificaSePodeReemitirNFCe; changing that text disables this recovery path.
				if (e.getMessage().contains("Solicite Inutilização para re-emitir.")){
					nfAReutilizar = _getVendaNFComUsuarioUF(emp, vd);
					try{
						// The stuck note is transmitted as it is; if it comes back authorized,
						// that note is returned and no new document is built.
						nfAReutilizar = transmiteNFCe(nfeEmpresa, nfAReutilizar, v, usr);
						if (nfAReutilizar.isAutorizada()) {
							DBLock.unlock(new Venda(emp, vd));
							DBLock.unlock(new NF(emp));
							return nfAReutilizar;
						}
						// A rejection for late emission time lets the flow continue and reissue
						// with that note as the one to reuse; any other outcome rethrows the
						// original exception.
						if (nfAReutilizar.getConsultaRespostaXMotivo().contains("Rejeicao: NFC-e com Data-Hora de emissao atrasada")){
							//deixa continuar
						}else{
							DBLock.unlock(new Venda(emp, vd));
							DBLock.unlock(new NF(emp));
							throw e;
						}
					}catch(Exception ee){
						// The throw e above is caught here as well, so each failure in this
						// recovery ends by rethrowing the original exception after printing a
						// stack trace.
						ee.printStackTrace();
						throw e;
					}
				}else throw e;
			}
		}
		NF n;
		// Closing the sale, building the XML, deleting the reused row and inserting the new one
		// run in one transaction; a failure rolls all of it back.
		DB.startTransaction();
		try{
		
			// The sale is closed first if still open, and the returned sale is the one the XML is
			// built from.
			v = VendasCmd.fechaSeEstiverAberta(v,usr);
			
			if (cfe){
				n = getCFeXml(v, usr, nfeEmpresa.getAmbiente());
			}else{
				// For NFC-e the reused note's number is passed on; 0 asks getNFeXml400 for the
				// next free number.
				n = getNFeXml400(v, usr, nfAReutilizar==null?0:nfAReutilizar.getNnf(), nfeEmpresa.getAmbiente());
			}

			if (nfAReutilizar!=null){
				LogCmd.log(usr, nfAReutilizar.getNnf()+" "+nfAReutilizar.getChave()+" R$"+nfAReutilizar.getVrTotal()+" Envio:"+Datetime.toStr_YYYY_MM_DD_HH_MM_SS(nfAReutilizar.getHrEnvio())+" Erro:"+nfAReutilizar.getErro(), "Reemissao", nfAReutilizar, v, new Turno(v));
				// The old row is logged and deleted before the insert, so a reused number does not
				// collide with the new row.
				nfAReutilizar.delete();
			}
			n.setVd(vd);
			n.insert();
			DB.commitTransactionIfStartedInThisMethod();
			// The company NF lock is released once the number is committed; the sale lock stays
			// until transmission ends.
			DBLock.unlock(new NF(emp));
		}catch(Exception e){
			DB.rollbackTransaction();
			DBLock.unlock(new Venda(emp, vd));
			DBLock.unlock(new NF(emp));
			throw e;
		}
		// Transmission happens after the commit, so the note row exists even if sending fails.
		if (uf==UF.CE){
			if (cfe){
				n = CeCmd.transmiteCFe(n);
			}else{
				n = CeCmd.transmiteNFCe(n);
			}
		}else if (n.isContingenciaOffLine()){
			// An offline-contingency note is only logged here with the company's contingency
			// reason and time; transmitirEmContingencia sends it later.
			LOGGER.debug("*** EM CONTINGENCIA ***");
			LogCmd.log(usr, "contingencia", nfeEmpresa.getJustContingencia()+" "+Datetime.toStr_DD_MM_YYYY_HH_MM_SS(nfeEmpresa.getHrContingencia()), n, v,new Turno(v));
		}else{
			n = transmiteNFCe(nfeEmpresa, n, v, usr);
		}

		DBLock.unlock(new Venda(emp, vd));
		
		LogCmd.log(usr, "emite", n.getTipo()+" "+n.getChave(), n, v, new Turno(v));
		// Returns a fresh copy from the database rather than the object changed during
		// transmission.
		return n.retrieve();
		
	}




	/**
	 * Sends a stored note according to its emission type, saves the processed reply, starts an
	 * asynchronous Drive backup for the sale and logs the key.
	 */
	private static NF transmiteNFCe(NFeEmpresa nfeEmpresa, NF n, Venda v, int usr) throws Exception {
		
		Fazenda.registraKeyManager(nfeEmpresa);
		Constantes.LOGGER.debug("*** Transmite");
		
		DB.closeThreadConnectionIfNoTransaction();
		
		// Emission type "4" goes through transmiteEmEPEC, which saves its own protocol; types "1"
		// and "9" both go through transmite4 and processaRetornoDaTransmissao followed by update.
		// Any other type transmits nothing but still continues to the backup and log.
		if (n.getTpEmis().equals("4")){
			transmiteEmEPEC(n.getEmp(), n.getTipo(), n.getAmbiente(), n.getSerie(), n.getNnf() );
		}else if (n.getTpEmis().equals("1")){
			nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe retornoTransmissao = transmite4(nfeEmpresa, n, n.getAmbiente());
			if (retornoTransmissao==null) throw new RuntimeException("Nao conseguiu transmitir");
			n = processaRetornoDaTransmissao(n, retornoTransmissao, null);
			n.update();
		}else if(n.getTpEmis().equals("9")){
			nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe retornoTransmissao = transmite4(nfeEmpresa, n, n.getAmbiente());
			if (retornoTransmissao==null) throw new RuntimeException("Nao conseguiu transmitir");
			n = processaRetornoDaTransmissao(n, retornoTransmissao, null);
			n.update();
		}
		
		String email = v.getEMail().trim();
		if (!email.isEmpty()){
			
		}
		GoogleCmd.backupNFCeAssincrono(v.getEmp(), v.getVd());

		LogCmd.log(usr, "Emite", n.getChave(), n);
		return n;
	}

	
	/**
	 * Handles a protocol query reply, accepting either the parsed object or its XML. Only status
	 * "217" is stored on the note (status, motive and XML, not saved here); any other status
	 * throws with the full XML.
	 */
	public static NF processaRetornoDeConsulta(NF n, TRetConsSitNFe retornoTransmissao, String xml) throws Exception {
		

		if (xml==null) xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		if (retornoTransmissao==null) {
			StringReader reader = new StringReader(xml);
			retornoTransmissao = JAXB.unmarshal(reader, TRetConsSitNFe.class);
			reader.close();
		}
		
		System.out.println("-----------------Retorno: ");
		System.out.println(xml);
		System.out.println("-----------------");
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		if (cStat.equalsIgnoreCase("217")) {
			n.setConsultaRespostaCStat(cStat)
			.setConsultaRespostaXMotivo(xMotivo)
			.setConsultaRespostaXml(xml);
		} else {
			throw new RuntimeException("Nao implementado\n"+xml);
		}
		return n;
	}
	
	/**
	 * @param xml SE FOR NULL, USA RETORNO
	 */
	public static NF processaRetornoDaTransmissao(NF n, nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe retornoTransmissao,String xml) throws Exception, ParseException {

		// Either the reply or its XML may be null, not both; the missing one is produced from the
		// other.
		if (xml==null) xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		if (retornoTransmissao==null) {
			StringReader reader = new StringReader(xml);
			retornoTransmissao = JAXB.unmarshal(reader, nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe.class);
			reader.close();
		}
		// The note counts as transmitted whatever the reply says.
		n.setTransmitida(true);	
		
		System.out.println("-----------------Retorno: ");
		System.out.println(xml);
		System.out.println("-----------------");
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		n.setEnvioRespostaXml(xml);
		n.setEnvioRespostaCStat(cStat);
		
		// The receipt number is kept whenever the reply has one, before the status is examined.
		if (retornoTransmissao.getInfRec()!=null && retornoTransmissao.getInfRec().getNRec()!=null) n.setEnvioRespostaNRec(retornoTransmissao.getInfRec().getNRec());
		
		// For "103" or "104" the outcome is read from the protocol when present; any other batch
		// status marks the note rejected and copies the batch status and motive into the query
		// fields.
		if (cStat.equals("104") || cStat.equals("103")) {
			if (retornoTransmissao.getProtNFe()!=null){
				nfe.schemas.PL_009_V4_2017_001.nfe4.TProtNFe.InfProt infProt = retornoTransmissao.getProtNFe().getInfProt();
				cStat = infProt.getCStat();
				xMotivo = infProt.getXMotivo();
				n.setConsultaRespostaXMotivo(xMotivo);
				n.setConsultaRespostaCStat(cStat);
				n.setConsultaRespostaXml(xml);
				// On authorization the receipt time is parsed as UTC, the accounting date is the
				// send time truncated by Datetime.trunc, and geraNFeProc builds the processed XML.
				if (NFeConstantes.CSTAT.isAutorizadoNFe(cStat)) {
					 n.setAutorizada(true);
					 n.setHrRecibo(Datetime.toDate_UTC(infProt.getDhRecbto()));
					 Date d = n.getHrEnvio();
					 d = Datetime.trunc(d);
					 n.setDtContabil(d);
					 
					 
					 n.geraNFeProc();
				}else{
					n.setRejeitada(true);
				}
			}else{
				// Without a protocol the note stays pending, recording only the receipt number for
				// a later result query.
				nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe.InfRec infRec = retornoTransmissao.getInfRec();
				if (infRec!=null){
					String nRec = infRec.getNRec();
					n.setEnvioRespostaNRec(nRec);
				}
			}
		}else{
			n.setRejeitada(true);
			n.setConsultaRespostaXMotivo(xMotivo);
			n.setConsultaRespostaCStat(cStat);
			n.setConsultaRespostaXml(xml);
		}
		
		
		// Nothing is saved here; callers must update the note.
		return n;
	}

	/**
	 * Decides whether a CF-e may be issued again for the sale: returns null when the sale has no
	 * note, throws when it is in contingency, authorized, rejected under another environment, or
	 * handed to the integrator without a reply, and otherwise returns the old note so emite
	 * deletes it.
	 */
	private static NF verificaSePodeReemitirCFe(Venda v, NFeEmpresa nfeEmpresa) throws SQLException {
		NF n = new NF().retrieveOne("select * from NF where emp=? and vd=?", v.getEmp(),v.getVd());
		if (n==null){
			return null;
		}
		if (n.isEPEC() || n.isContingenciaOffLine()) {
			throw new ToInterfaceException("NF emitida em contingência ["+n.getChave()+"]");
		}
		if (n.isAutorizada()){
			throw new ToInterfaceException("NF ja emitida, enviada e autorizada ["+n.getSerie()+"/"+n.getNnf()+"]");
		}
		if (n.isRejeitada() && !n.getAmbiente().equals(nfeEmpresa.getAmbiente())){
			throw new ToInterfaceException("NF emitida em ambiente diferente. Inutilize a numeração antes de reemitir.");
		}
		
		if (!n.isTransmitida()){//caso nao tenha recebido resposta
			// An Integracao row for this sale keyed by the note's class and key blocks reissue
			// while the note is not marked transmitted.
			Integracao i = new Integracao().retrieveOne("select * from Integracao i where emp=? and vd=? and itg_id=?",n.getEmp(), n.getVd(), n.getClassnameAndKey());
			if (i!=null){
				throw new ToInterfaceException("NF enviada mas sem resposta do Integrador");
			}
		}
		return n;
	}
	

	/**
	 * Returns the NFC-e whose number should be reused, null to take a fresh number, or throws when
	 * reissue is not allowed.
	 */
	private static NF verificaSePodeReemitirNFCe(Venda v, NFeEmpresa nfeEmpresa) throws SQLException {
		NF n = new NF().retrieveOne("select * from NF where emp=? and vd=?", v.getEmp(),v.getVd());
		if (n==null){
			return null;
		}
		// A note of another type on the sale does not block issue; a fresh number is used.
		if (!n.getTipo().equals("NFCe")){
			return null;
		}
		NF result = null;
		
		if (n.isEPEC() || n.isContingenciaOffLine()) {
			throw new ToInterfaceException("NF emitida em contingência ["+n.getSerie()+"/"+n.getNnf()+"]");
		}
		if (n.isAutorizada()){
			throw new ToInterfaceException("NF ja emitida, enviada e autorizada ["+n.getSerie()+"/"+n.getNnf()+"]");
		}
		// Transmitted but not rejected means the tax service is still processing the note.
		if (n.isTransmitida() && !n.isRejeitada()){//nao autorizada mas transmitida
			//em processamento
			throw new ToInterfaceException("NF em processamento pela SEFAZ ["+n.getSerie()+"/"+n.getNnf()+"]");
		}
		if (n.isRejeitada()){
			if (!n.getAmbiente().equals(nfeEmpresa.getAmbiente())){
				throw new ToInterfaceException("NF emitida em ambiente diferente. Inutilize a numeração antes de reemitir.");
			}
			// After a duplicity rejection (539 or 204) the number is not reused and a new one is
			// taken; other rejections reuse the same number, provided the environment matches.
			if ("|539|204|".contains("|"+n.getEnvioRespostaCStat()+"|")){
				result = null;//Rejeicao: Duplicidade de NF-e
			}else{
				result = n;
			}
			
		}
		// A never-transmitted note can be reused only when its last query status is 217 and it was
		// sent more than 86400 seconds (one day) ago; otherwise the user is told to void the
		// number first.
		if (!n.isTransmitida()){//caso nao tenha recebido resposta
			
			if (n.getConsultaRespostaCStat()==Str.strToInt("217")){
				if (Datetime.untilNowInSecond(n.getHrEnvio())>86400){
					result = n;
					LOGGER.debug("NFe nao foi emitida: "+n.getChave()+" "+n.getHrEnvio());
				}else{
					throw new ToInterfaceException("Solicite Inutilização para re-emitir. ["+n.getChave()+"]");
				}
			}else{
				throw new ToInterfaceException("Solicite Inutilização para re-emitir. ["+n.getChave()+"]");
			}
			
		}
		
		return result;
	}

	/**
	 * Cleans the recipient fields and writes them to the sale: the name loses odd characters and
	 * accents and has apostrophes turned into '-', apostrophes are removed from the e-mail, and
	 * only digits of the CPF are kept. Returns true when the update reports at least one row.
	 */
	public static boolean atualizaVendaDadosDestinatario(int emp, int vd, String nome, String cpf, String email) throws SQLException{
		
		Venda v = new Venda(emp, vd);

		String nome2 = Str.noAccent(Str.noStrangeChars(nome)).replace('\'', '-').trim();
		// A null e-mail becomes an empty string.
		String email2 = email!=null?email.replaceAll("'", "").trim():"";
		String cpf2 = Str.onlyDigits(cpf);
		
		int n = 
				v
				.setNome("xx")//hack
				.setNome(nome2)
				.setEMail("xx")//hack
				.setEMail(email2)
				.setCpf("11")//hack
				.setCpf(cpf2)
				.update();
		
		return n>0;
	}

	@Action
	@Security(roles={"gerencia.nf","vendas.pagamento","financeiro"})
	public NF emiteNFCe(
			@Param(name="emp")int emp, 
			@Param(name="vd")int idVenda,
			@Param(name="vd_cpf")String cpf,
			@Param(name="vd_nome")String nome,
			@Param(name="vd_email")String email) throws Exception {
		
		// Series, certificate and certificate password must all be configured before any lock is
		// taken.
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		if (nfeEmpresa.getSerieNFCe()==0) throw new ToInterfaceException("Serie da NFC-e nao definida.");
		if (nfeEmpresa.getCertificado()==null) throw new ToInterfaceException("Certificado digital nao carregado");
		if (nfeEmpresa.getPass().isEmpty()) throw new ToInterfaceException("Senha do certificado digital nao armazenada");
		
		Venda v = _getVendaExistente(emp, idVenda);
		// Company and sale are locked together and released in finally.
		DBLock.lock(nfeEmpresa);
		DBLock.lock(v);
		try{
			
			NF n = null;
			try{
				n = getNFComXML(emp, idVenda);
				if (n!=null) {
					if (n.isContingencia()) throw new ToInterfaceException("NF emitida em contingência ["+n.getChave()+"]");
					if (n.isAutorizada()){
						throw new ToInterfaceException("NF ja emitida, enviada e autorizada ["+n.getSerie()+"/"+n.getNnf()+"]");
					}
					if (n.isTransmitida() && !n.isRejeitada()){
						throw new ToInterfaceException("NF transmitida. Aguardando retorno da SEFAZ ["+n.getSerie()+"/"+n.getNnf()+"]");
					}
					if (n.isRejeitada()){
						int nnfReuso=0;
						if (!"|539|204|".contains("|"+n.getEnvioRespostaCStat()+"|")){
							nnfReuso = n.getNnf();
						}
					}
					
				}
				
				validaDadosNFe(v);
				
			}catch (Exception e){
				// For a numbered note, the failure message, or the exception's class name when
				// there is no message, is saved in the note's error field before rethrowing.
				if (n!=null && n.getNnf()>0){
					String message = e.getMessage();
					if (message==null) message = "Nao foi possivel gerar NFCe: "+e.getClass().getSimpleName();
					n.setErro(message);
					n.update();
				}
				throw e;
			}
			
		}finally{
			DBLock.unlock(nfeEmpresa);
			DBLock.unlock(v);
		}

		return null;
	}

	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable enviaTesteNFeOLD(
			@Param(name="emp")int emp, 
			@Param(name="nf_nnf",defaultValue="0")int nnf, 
			@Param(name="prd")String prds) throws Exception{
		
		// Test send through the transmite path: builds a 4.00 note for a test sale, stores it,
		// sends it in environment "2" and saves the processed reply before reporting a
		// non-authorized status.
		Venda v = getVendaTeste(emp, prds);
		NF n = getNFeXml400(v, getUsr(), nnf, "2");
		
		String xml = n.getXml();
		System.out.println("-----------------XML:");
		System.out.println(xml);
		System.out.println("-----------------");

		n.setXml(xml);
		
		try{
			// A duplicate-key message from the database becomes an error saying the number was
			// already issued; other failures propagate unchanged.
			n.insert();
		}catch(Exception e){
			String s = e.getMessage();
			if (s!=null && s.startsWith("Duplicate entry")){
				throw new ToInterfaceException("Numero de NF já emitido", e);
			}else{
				throw e;
			}
		}

		
		nfe.schemas.PL_008i2.nfe3.TRetEnviNFe retornoTransmissao = transmite(new NFeEmpresa(emp).retrieve(), n, "2", "4.00");
		if (retornoTransmissao==null) throw new ToInterfaceException("Nao conseguiu transmitir");
		n.setTransmitida(true);
		xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		System.out.println("-----------------Retorno:");
		System.out.println(xml);
		System.out.println("-----------------");
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		n.setEnvioRespostaXml(xml);
		n.setEnvioRespostaCStat(cStat);
		if (retornoTransmissao.getProtNFe()!=null){
			nfe.schemas.PL_008i2.nfe3.TProtNFe.InfProt infProt = retornoTransmissao.getProtNFe().getInfProt();
			cStat = infProt.getCStat();
			xMotivo = infProt.getXMotivo();
			n.setConsultaRespostaXMotivo(xMotivo);
			n.setConsultaRespostaCStat(cStat);
			if (NFeConstantes.CSTAT.isAutorizadoNFe(cStat)) {
				 n.setAutorizada(true);
				 n.setHrRecibo(Datetime.toDate_UTC(infProt.getDhRecbto()));
				 Date d = n.getHrEnvio();
				 d = Datetime.trunc(d);
				 n.setDtContabil(d);
				 
				 n.geraNFeProc();
			}else{
				n.setRejeitada(true);
			}
		}else{
			nfe.schemas.PL_008i2.nfe3.TRetEnviNFe.InfRec infRec = retornoTransmissao.getInfRec();
			if (infRec!=null){
				String nRec = infRec.getNRec();
				n.setEnvioRespostaNRec(nRec);
			}
		}
		n.update();
		// The note is updated before the status check, so a refused test keeps its reply in the
		// database.
		if (!NFeConstantes.CSTAT.isAutorizadoNFe(cStat)){
			System.out.println(n.getXml());
			throw new ToInterfaceException(xMotivo);
		}
		
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}
	
	@Action
	@Security(roles="gerencia.nf")
	public static Jsonnable enviaTesteNFe(
			@Param(name="emp")int emp, 
			@Param(name="nf_nnf",defaultValue="0")int nnf, 
			@Param(name="prd")String prds,
			@Param(name="usr",autofill=true)int usr) throws Exception{
		
		// Same flow as enviaTesteNFeOLD but through transmite4 and the 4.00 reply schema.
		Venda v = getVendaTeste(emp, prds);
		NF n = getNFeXml400(v, usr, nnf, "2");
		
		String xml = n.getXml();
		System.out.println("-----------------XML:");
		System.out.println(xml);
		System.out.println("-----------------");

		n.setXml(xml);
		
		try{
			n.insert();
		}catch(Exception e){
			String s = e.getMessage();
			if (s!=null && s.startsWith("Duplicate entry")){
				throw new ToInterfaceException("Numero de NF já emitido", e);
			}else{
				throw e;
			}
		}

		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe retornoTransmissao = transmite4(nfeEmpresa, n, "2");
		if (retornoTransmissao==null) throw new ToInterfaceException("Nao conseguiu transmitir");
		n.setTransmitida(true);
		xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		LOGGER.debug("-----------------Retorno:\n"+xml+"\n-----------------");
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		n.setEnvioRespostaXml(xml);
		n.setEnvioRespostaCStat(cStat);
		if (retornoTransmissao.getProtNFe()!=null){
			nfe.schemas.PL_009_V4_2017_001.nfe4.TProtNFe.InfProt infProt = retornoTransmissao.getProtNFe().getInfProt();
			cStat = infProt.getCStat();
			xMotivo = infProt.getXMotivo();
			n.setConsultaRespostaXMotivo(xMotivo);
			n.setConsultaRespostaCStat(cStat);
			if (NFeConstantes.CSTAT.isAutorizadoNFe(cStat)) {
				 n.setAutorizada(true);
				 n.setHrRecibo(Datetime.toDate_UTC(infProt.getDhRecbto()));
				 Date d = n.getHrEnvio();
				 d = Datetime.trunc(d);
				 n.setDtContabil(d);
				 
				 n.geraNFeProc();
			}else{
				n.setRejeitada(true);
			}
		}else{
			nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe.InfRec infRec = retornoTransmissao.getInfRec();
			if (infRec!=null){
				String nRec = infRec.getNRec();
				n.setEnvioRespostaNRec(nRec);
			}
		}
		n.update();
		if (!NFeConstantes.CSTAT.isAutorizadoNFe(cStat)){
			System.out.println(n.getXml());
			throw new ToInterfaceException(xMotivo);
		}
		
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}
	
	
	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable enviaNFeComErro(
			@Param(name="emp")int emp) throws Exception{
		
		// Takes an active product for sale and builds a test note in environment "2"; this method
		// does not insert or update the note.
		Produto p = new Produto().retrieveOne("select Prd from Produto where emp=? "
				+" and prd_ativo='S' and prd_venda='S'"
				, emp);
		Venda v = getVendaTeste(emp, ""+p.getPrd());
		NF n = getNFeXml400(v, getUsr(), 0, "2");
		
		String xml = n.getXml();
		System.out.println("-----------------XML:");
		System.out.println(xml);
		System.out.println("-----------------");
		n.setXml(xml);
		
		// The document built for environment "2" is transmitted with environment "1".
		nfe.schemas.PL_008i2.nfe3.TRetEnviNFe retornoTransmissao = 
				transmite(new NFeEmpresa(emp).retrieve(), n, "1", "4.00");
		if (retornoTransmissao==null) throw new ToInterfaceException("Nao conseguiu transmitir");
		
		xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		System.out.println("-----------------Retorno:");
		System.out.println(xml);
		System.out.println("-----------------");
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		n.setEnvioRespostaXml(xml);
		n.setEnvioRespostaCStat(cStat);
		if (retornoTransmissao.getProtNFe()!=null){
			nfe.schemas.PL_008i2.nfe3.TProtNFe.InfProt infProt = retornoTransmissao.getProtNFe().getInfProt();
			cStat = infProt.getCStat();
			xMotivo = infProt.getXMotivo();
			n.setConsultaRespostaXMotivo(xMotivo);
			n.setConsultaRespostaCStat(cStat);
			if (NFeConstantes.CSTAT.isAutorizadoNFe(cStat)) {
				 n.setAutorizada(true);
				 n.setHrRecibo(Datetime.toDate_UTC(infProt.getDhRecbto()));
				 Date d = n.getHrEnvio();
				 d = Datetime.trunc(d);
				 n.setDtContabil(d);
			}else{
				n.setRejeitada(true);
			}
		}else{
			// A reply without a protocol is treated as an error because this path expects a
			// synchronous answer.
			throw new ToInterfaceException("Serviço Sincrono não retornou resposta: "+xml);
		}
		
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}

	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable enviaNFComEpec(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo, 
			@Param(name="nf_ambiente")String tpAmb, 
			@Param(name="nf_serie")int serie, 
			@Param(name="nf_nnf")int nnf) throws Exception{
		
		// Retransmits a stored note issued in EPEC mode, choosing the "4.00" or "3.10" layout
		// string from the XML's version.
		NF n = new NF(emp, tipo, tpAmb, serie, nnf).retrieve();
		if (n==null) throw new RuntimeException("NF inexistente: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf);
	
		if (!n.isEPEC()) throw new ToInterfaceException("NF não emitida no modo EPEC: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf+" ["+n.getTpEmis()+"]");

		String xml = n.getXml();
		
		LOGGER.debug(xml);

		nfe.schemas.PL_008i2.nfe3.TRetEnviNFe retornoTransmissao = transmite(new NFeEmpresa(emp).retrieve(), n, tpAmb, getVersaoNFe(n)==4?"4.00":"3.10");
		if (retornoTransmissao==null) throw new ToInterfaceException("Nao conseguiu transmitir");
		n.setTransmitida(true);
		xml = NFeUtil.objetoToXmlString(retornoTransmissao);
		LOGGER.debug("-----------------Retorno:"+xml);
		
		String cStat = retornoTransmissao.getCStat();
		String xMotivo = retornoTransmissao.getXMotivo();
		
		n.setEnvioRespostaXml(xml);
		n.setEnvioRespostaCStat(cStat);
		if (retornoTransmissao.getProtNFe()!=null){
			nfe.schemas.PL_008i2.nfe3.TProtNFe.InfProt infProt = retornoTransmissao.getProtNFe().getInfProt();
			cStat = infProt.getCStat();
			xMotivo = infProt.getXMotivo();
			n.setConsultaRespostaXMotivo(xMotivo);
			n.setConsultaRespostaCStat(cStat);
			if (NFeConstantes.CSTAT.isAutorizadoNFe(cStat)) {
				 n.setAutorizada(true);
				 n.setHrRecibo(Datetime.toDate_UTC(infProt.getDhRecbto()));
				 Date d = Datetime.trunc(n.getHrEnvio());
				 n.setDtContabil(d);
			}else{
				n.setRejeitada(true);
			}

		}else{
			nfe.schemas.PL_008i2.nfe3.TRetEnviNFe.InfRec infRec = retornoTransmissao.getInfRec();
			if (infRec!=null){
				String nRec = infRec.getNRec();
				n.setEnvioRespostaNRec(nRec);
				n.update();
			}
		}
		n.update();
		
		if (!NFeConstantes.CSTAT.isAutorizadoNFe(cStat)){
			System.out.println(n.getXml());
			System.out.println(xMotivo);
			System.out.println(cStat);
			// For status "103" the protocol query runs instead of failing; any other
			// non-authorized status throws its motive.
			if ("103".equals(cStat)){
				consulta(emp, tipo, tpAmb, serie, nnf, "");
			}else{
				throw new ToInterfaceException(xMotivo);
			}
		}
		
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}

	@Action
	@Security(roles="gerencia.nf")
	public static Jsonnable consulta3(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo, 
			@Param(name="nf_ambiente")String tpAmb, 
			@Param(name="nf_serie")int serie, 
			@Param(name="nf_nnf")int nnf, 
			@Param(name="nf_chaveacesso",defaultValue="")String chave) throws Exception{
		
		// 3.10 form of consulta with the same steps, using consultaProtocolo3 and converting the
		// protocol with NFeUtil.translate; it does not close the thread connection before the
		// remote call.
		chave = Str.onlyDigits(chave);
		if (nnf==0){
			NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
			AMBIENTE amb = AMBIENTE.fromValue(nfeEmpresa.getAmbiente());
			tpAmb = amb.tpAmb();
			serie = NFeUtil.getSerieFromChave(chave);
			nnf = NFeUtil.getNnfFromChave(chave);
		}
			
		NF n = new NF(emp, tipo, tpAmb, serie, nnf).retrieve();
		if (n==null){
			if (chave.isEmpty()) throw new RuntimeException("NF inexistente: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf);
		} else if (n.isAutorizada()){
			throw new ToInterfaceException("NF já autorizada");
		}
		
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		String chave2 = n!=null?n.getChave():chave;
		
		DBLock.lock(n);
		try{
			
			nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe retornoConsulta;
			if (n!=null){
				retornoConsulta = consultaProtocolo3(nfeEmpresa, n);
			}else{
				AMBIENTE amb = AMBIENTE.fromValue(nfeEmpresa.getAmbiente());
				retornoConsulta = consultaProtocolo3(nfeEmpresa, chave2, amb );
			}

			if (retornoConsulta==null) throw new ToInterfaceException("Nao conseguiu consultar");
			
			String xml = NFeUtil.objetoToXmlString(retornoConsulta);
			String cStat = retornoConsulta.getCStat();
			String xMotivo = retornoConsulta.getXMotivo();
			
			nfe.schemas.PL_008i2.consulta2.TProtNFe prot = retornoConsulta.getProtNFe();
			if (prot!=null){
				cStat = prot.getInfProt().getCStat();
				xMotivo = prot.getInfProt().getXMotivo();
				DB.startTransaction();
				if ("100".equals(cStat)){
					boolean nfCriadaComAconsulta = false;
					if (n==null){
						n = new NF(emp, tipo, tpAmb, serie, nnf);
						n.setChave(chave2);
						n.insert();
						nfCriadaComAconsulta = true;
					}
					n.setConsultaRespostaXml(xml);
							
					n.setConsultaRespostaCStat(cStat);
					n.setConsultaRespostaXMotivo(xMotivo);
					
					n.setAutorizada(true);
					n.setErro(null);
					Date d = Datetime.trunc(n.getHrEnvio());
					n.setDtContabil(d);
					try {
						nfe.schemas.PL_008i2.nfe3.TNfeProc nfeProc = new nfe.schemas.PL_008i2.nfe3.TNfeProc();
						nfeProc.setVersao("3.10");
						
						if (!nfCriadaComAconsulta){
							nfe.schemas.PL_008i2.nfe3.TNFe nfe1 = NFeUtil.getTNFeFromXmlString(n.getXml());
							nfeProc.setNFe(nfe1);
						}
						
						nfe.schemas.PL_008i2.nfe3.TProtNFe prot2 = NFeUtil.translate(prot);
						nfeProc.setProtNFe(prot2);
						
						xml = NFeUtil.objetoToXmlString(nfeProc);
						n.setXml(xml);

						if (!nfCriadaComAconsulta){
							n.setUrlConsulta(NFCeQRCode.getUrlQueryString(nfeProc, Str.str0(nfeEmpresa.getCIdToken(),6), nfeEmpresa.getCSCDoAmbiente(null)));
						}
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
						Date d1 = format.parse(nfeProc.getProtNFe().getInfProt().getDhRecbto());
						n.setHrRecibo(d1);
						if (nfCriadaComAconsulta) n.setHrEnvio(d1);
					}catch (Exception e2) {
						e2.printStackTrace();
					}
					
					
					if (n.isAutorizada()){
						Date d1 = Datetime.trunc(n.getHrEnvio());
						n.setDtContabil(d1);
						
						new Venda().execUpdate(
								"update Venda set Vd_DtContabil=? "+
								"where emp=? and vd=?",
								d1,n.getEmp(),n.getVd());
					}
					n.update();
					DB.commitTransactionIfStartedInThisMethod();
					
					if (!n.isAutorizada()) throw new ToInterfaceException("NF não autorizada: "+xMotivo);
				}else{
					throw new ToInterfaceException(cStat+" - "+xMotivo);
				}
			}else{
				if ("217".equals(cStat) && n!=null){
					n.setConsultaRespostaXml(xml);
					n.setConsultaRespostaCStat(cStat);
					n.setConsultaRespostaXMotivo(xMotivo);
					n.update();
				}
				throw new ToInterfaceException(cStat+" - "+xMotivo);
			}
		}finally{
			if (n!=null) DBLock.unlock(n);
		}
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}

	@Action
	@Security(roles="gerencia.nf")
	public static Jsonnable consulta(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo, 
			@Param(name="nf_ambiente")String tpAmb, 
			@Param(name="nf_serie")int serie, 
			@Param(name="nf_nnf")int nnf, 
			@Param(name="nf_chaveacesso",defaultValue="")String chave) throws Exception{
		
		// Queries the tax service for a note's protocol and records the outcome. Without a number,
		// the environment comes from the company and the series and number are taken from the
		// access key.
		chave = Str.onlyDigits(chave);
		if (nnf==0){
			NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
			AMBIENTE amb = AMBIENTE.fromValue(nfeEmpresa.getAmbiente());
			tpAmb = amb.tpAmb();
			serie = NFeUtil.getSerieFromChave(chave);
			nnf = NFeUtil.getNnfFromChave(chave);
		}
			
		NF n = new NF(emp, tipo, tpAmb, serie, nnf).retrieve();
		// A missing note is allowed only when a key is given, in which case an authorized reply
		// creates the row; an already authorized note is refused.
		if (n==null){
			if (chave.isEmpty()) throw new RuntimeException("NF inexistente: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf);
		} else if (n.isAutorizada()){
			throw new ToInterfaceException("NF já autorizada");
		}
		
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		String chave2 = n!=null?n.getChave():chave;
		
		DBLock.lock(n);
		try{
			
			// Closes the thread's database connection unless a transaction is open, before the
			// remote query.
			DB.closeThreadConnectionIfNoTransaction();
			
			TRetConsSitNFe retornoConsulta;
			if (n!=null){
				retornoConsulta = consultaProtocolo4(nfeEmpresa, n);
			}else{
				AMBIENTE amb = AMBIENTE.fromValue(nfeEmpresa.getAmbiente());
				retornoConsulta = consultaProtocolo4(nfeEmpresa, chave2, amb );
			}

			if (retornoConsulta==null) throw new ToInterfaceException("Nao conseguiu consultar");
			
			String xml = NFeUtil.objetoToXmlString(retornoConsulta);
			String cStat = retornoConsulta.getCStat();
			String xMotivo = retornoConsulta.getXMotivo();
			
			nfe.schemas.PL_009_V4_2017_001.nfe4.TProtNFe prot = retornoConsulta.getProtNFe();
			// The protocol's own status replaces the top-level one. A transaction starts here and
			// is committed only after an authorized outcome.
			if (prot!=null){
				cStat = prot.getInfProt().getCStat();
				xMotivo = prot.getInfProt().getXMotivo();
				DB.startTransaction();
				if ("100".equals(cStat)){
					boolean nfCriadaComAconsulta = false;
					// A note unknown locally but authorized remotely is inserted with just its
					// key; the flag records that no original NFe XML exists for it.
					if (n==null){
						n = new NF(emp, tipo, tpAmb, serie, nnf);
						n.setChave(chave2);
						n.insert();
						nfCriadaComAconsulta = true;
					}
					n.setConsultaRespostaXml(xml);
							
					n.setConsultaRespostaCStat(cStat);
					n.setConsultaRespostaXMotivo(xMotivo);
					
					n.setAutorizada(true);
					n.setErro(null);
					Date d = Datetime.trunc(n.getHrEnvio());
					n.setDtContabil(d);
					try {
						TNfeProc nfeProc = new TNfeProc();
						nfeProc.setVersao("4.00");
						
						// The original signed NFe is parsed and embedded only for a note that
						// already existed; a created note gets an nfeProc holding the protocol
						// alone.
						if (!nfCriadaComAconsulta){
							TNFe nfe1 = NFeUtil.getTNFe4FromXmlString(n.getXml());
							nfeProc.setNFe(nfe1);
						}
						
						nfeProc.setProtNFe(prot);
						
						xml = NFeUtil.objetoToXmlString(nfeProc);
						n.setXml(xml);

						// The query URL is computed from the embedded NFe, so only notes that
						// already existed get one.
						if (!nfCriadaComAconsulta){
							n.setUrlConsulta(NFCeQRCode.getUrlQueryString(nfeProc, Str.str0(nfeEmpresa.getCIdToken(),6), nfeEmpresa.getCSCDoAmbiente(null)));
						}
						// The receipt time carries an ISO offset, such as a value ending in
						// -03:00, which the X pattern letter accepts.
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
						Date d1 = format.parse(nfeProc.getProtNFe().getInfProt().getDhRecbto());
						n.setHrRecibo(d1);
						// A created note has no send time of its own, so the receipt time is used.
						if (nfCriadaComAconsulta) n.setHrEnvio(d1);
					}catch (Exception e2) {
						// Failures while building the nfeProc are only printed; the note stays
						// authorized with the query XML.
						e2.printStackTrace();
					}
					
					
					// The accounting date, the send time truncated by Datetime.trunc, is copied to
					// the sale as well.
					if (n.isAutorizada()){
						Date d1 = Datetime.trunc(n.getHrEnvio());
						n.setDtContabil(d1);
						
						new Venda().execUpdate(
								"update Venda set Vd_DtContabil=? "+
								"where emp=? and vd=?",
								d1,n.getEmp(),n.getVd());
					}
					n.update();
					DB.commitTransactionIfStartedInThisMethod();
					
					if (!n.isAutorizada()) throw new ToInterfaceException("NF não autorizada: "+xMotivo);
				}else{
					throw new ToInterfaceException(cStat+" - "+xMotivo);
				}
			}else{
				// Status 217 without a protocol is saved on an existing note and then reported as
				// an error, like every other status in this branch.
				if ("217".equals(cStat) && n!=null){
					n.setConsultaRespostaXml(xml);
					n.setConsultaRespostaCStat(cStat);
					n.setConsultaRespostaXMotivo(xMotivo);
					n.update();
				}
				throw new ToInterfaceException(cStat+" - "+xMotivo);
			}
		}finally{
			if (n!=null) DBLock.unlock(n);
		}
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}


	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable consultaEnvio(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo, 
			@Param(name="nf_ambiente")String tpAmb, 
			@Param(name="nf_serie")int serie, 
			@Param(name="nf_nnf")int nnf) throws Exception{
		
		// Fetches the result of an asynchronous batch using the stored receipt number and saves
		// the outcome in a transaction.
		NF n = new NF(emp, tipo, tpAmb, serie, nnf).retrieve();
		if (n==null) throw new RuntimeException("NF inexistente: "+emp+"-"+tpAmb+"-"+serie+"-"+nnf);
		if (n.isAutorizada()){
			throw new ToInterfaceException("NF já autorizada");
		}
		if (n.getEnvioRespostaNRec().isEmpty()){
			throw new ToInterfaceException("NF sem recibo de envio");
		}
		LOGGER.debug("Recibo:"+n.getEnvioRespostaNRec());
		
		DBLock.lock(n);
		try{
			NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
			TRetConsReciNFe retornoConsulta = consultaResultadoAutorizacao(nfeEmpresa, n);

			if (retornoConsulta==null) throw new ToInterfaceException("Nao conseguiu consultar");
			
			String xml = NFeUtil.objetoToXmlString(retornoConsulta);
			n.setConsultaRespostaXml(xml);
			
			
			String cStat = retornoConsulta.getCStat();
			String xMotivo = retornoConsulta.getXMotivo();
			n.setConsultaRespostaCStat(cStat);
			n.setConsultaRespostaXMotivo(xMotivo);
			
			List<nfe.schemas.PL_008i2.nfe3.TProtNFe> l = retornoConsulta.getProtNFe();
			// The first protocol in the reply decides: 100 authorizes and rebuilds the 3.10
			// nfeProc, any other status marks the note rejected.
			if (l!=null && l.size()>0 && l.get(0).getInfProt()!=null ){
				cStat = l.get(0).getInfProt().getCStat();
				xMotivo = l.get(0).getInfProt().getXMotivo();
				n.setConsultaRespostaCStat(cStat);
				n.setConsultaRespostaXMotivo(xMotivo);
				
				
				if ("100".equals(cStat)){
					n.setAutorizada(true);
					
					Date d = n.getHrEnvio();
					d = Datetime.trunc(d);
					n.setDtContabil(d);
					
					try {
						nfe.schemas.PL_008i2.nfe3.TNfeProc nfeProc = new nfe.schemas.PL_008i2.nfe3.TNfeProc();
						nfeProc.setVersao("3.10");
						nfe.schemas.PL_008i2.nfe3.TNFe nfe1 = NFeUtil.getTNFeFromXmlString(n.getXml());
						nfeProc.setNFe(nfe1);
						
						nfeProc.setProtNFe(l.get(0));
						xml = NFeUtil.objetoToXmlString(nfeProc);
						n.setXml(xml);
						n.setUrlConsulta(NFCeQRCode.getUrlQueryString(nfeProc, Str.str0(nfeEmpresa.getCIdToken(),6), nfeEmpresa.getCSCDoAmbiente(null)));
						DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
						Date d1 = format.parse(nfeProc.getProtNFe().getInfProt().getDhRecbto());
						n.setHrRecibo(d1);
					}catch (Exception e2) {
						e2.printStackTrace();
					}
					
				}else{
					n.setRejeitada(true);
				}
				
			}else if(!"105".equals(cStat)){
				// Without a protocol, any batch status other than 105 marks the note rejected; 105
				// leaves it pending.
				n.setRejeitada(true);
			}
			
			DB.startTransaction();
			if (n.isAutorizada()){
				Date d = n.getHrEnvio();
				d = Datetime.trunc(d);
				n.setDtContabil(d);
				
				new Venda().execUpdate(
						"update Venda set Vd_DtContabil=? "+
						"where emp=? and vd=?",
						d,n.getEmp(),n.getVd());
			}
			n.update();
			// The commit runs before the not-authorized check, so a rejection is saved before it
			// is reported.
			DB.commitTransactionAnyway();
			
			if (!n.isAutorizada()) throw new ToInterfaceException("NF não autorizada: "+xMotivo);
		}finally{
			DBLock.unlock(n);
		}
		Json<Json> result = new Json<Json>();
		result.set("nf_nnf", n);
		return result;
	}

	/**
	 * Queries the batch result for the note's stored receipt number in the note's own environment.
	 */
	private static TRetConsReciNFe consultaResultadoAutorizacao(
			NFeEmpresa nfeEmpresa, NF n) throws Exception {

		Fazenda.registraKeyManager(nfeEmpresa);

		String nRec = n.getEnvioRespostaNRec();
		
		AMBIENTE amb = AMBIENTE.fromValue(n.getAmbiente());
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		MODELO mod = MODELO.NFCe;
		
		return nfe.webservices.NFeAutorizacao.consultaResultadoAutorizacao(amb, uf, mod, nRec,observadorLogger);
	}

	/**
	 * Sends the stored XML through the 3.10-style service; CE uses NFeAutorizacaoCE with the whole
	 * note, other states the national service with the given environment and layout version.
	 */
	public static nfe.schemas.PL_008i2.nfe3.TRetEnviNFe transmite(NFeEmpresa nfeEmpresa, NF n, String tpAmb, String versao) throws Exception{

		Fazenda.registraKeyManager(nfeEmpresa);
		
		String xml = n.getXml();
		AMBIENTE amb = AMBIENTE.fromValue(tpAmb);
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		MODELO mod = MODELO.NFCe;
		if (uf==UF.CE){
			return NFeAutorizacaoCE.transmite(n);
		}else{
			return NFeAutorizacao.transmite(amb, uf, mod, xml, observadorLogger, versao);
		}
		
	}

	/**
	 * 4.00 counterpart of transmite, returning the 4.00 reply type.
	 */
	public static nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe transmite4(NFeEmpresa nfeEmpresa, NF n, String tpAmb) throws Exception{

		Fazenda.registraKeyManager(nfeEmpresa);
		
		String xml = n.getXml();
		AMBIENTE amb = AMBIENTE.fromValue(tpAmb);
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		MODELO mod = MODELO.NFCe;
		
		if (uf==UF.CE){
			return NFeAutorizacaoCE4.transmite(n);
		}else{
			return NFeAutorizacao4.transmite(amb, uf, mod, xml, observadorLogger);
		}
		
	}

	private static Venda getVendaTeste(int emp,String prds) throws SQLException {
		// Builds a sale object with id 99999 from a comma-separated product list, adds service and
		// cover charges according to the company settings, and spreads the total over the active
		// payment forms that have an NFe payment code.
		Venda v = new Venda(emp, 99999);
		
		List<VendaItem> vis = new ArrayList<VendaItem> ();
		int itm = 0;
		double tot = 0;
		// The first product yields two items, because the itm==0 block and the unconditional block
		// both run on the first pass: "7,9" gives items 1 and 2 for product 7 and item 3 for
		// product 9.
		for (String prd : prds.split(",")){
			if (itm==0){
				int vd = v.getVd();
				VendaItem vi = ProdutoCmd.getVendaItemTeste(emp, vd, ++itm, Str.strToInt(prd));
				tot+=Util.round2(vi.getValor());
				vis.add(vi);
			}
			{
				int vd = v.getVd();
				VendaItem vi = ProdutoCmd.getVendaItemTeste(emp, vd, ++itm, Str.strToInt(prd));
				tot+=Util.round2(vi.getValor());
				vis.add(vi);
			}
		}
		v.setVrProdutos(tot);
		// The service charge is a tenth of the products total and is added to the total: 50.00
		// gives 5.00 and a total of 55.00.
		if (ConfigCmd.getBoooleanConfig(emp, V.NAVEGACAO_REPIQUE)){
			v.setVrRepique(Util.round2(tot/10));
			tot += Util.round2(tot/10);
		}
		if (ConfigCmd.getBoooleanConfig(emp, V.NAVEGACAO_COUVERT)){
			v.setQtdCouvert(2).setVrCouvert(23.44);
		}
		
		/*
		 * Pagamento 
		 */

		List<VendaPagamento> vps = new ArrayList<VendaPagamento> ();
		List<FormaPagamento> fps = new FormaPagamento().retrieveListParameters("select * from FormaPagamento " +
				"where emp=? " +
				"and ifnull(fpg_inativo,'N')='N' " +
				"and fpg_nfetpag is not null " +
				"and trim(fpg_nfetpag) <>''" 
				,emp
				);
		double tot2=0;
		for (int i = 0; i < fps.size(); i++) {
			FormaPagamento fp = fps.get(i);
			// Each form gets total divided by the count, rounded, and the last one takes the
			// remainder: 100.00 over three forms gives 33.33, 33.33 and 33.34.
			double val = Util.round2(tot/fps.size());
			if (i==fps.size()-1){
				val = Util.round2(tot-tot2);
			}
			VendaPagamento vp = FinanceiroCmd.getVendaPagamentoTeste(emp,v.getVd(),i+1, fp, val);
			tot2+=Util.round2(vp.getValor());
			vps.add(vp);
		}
		
		// Items and payments are attached as transient lists on the sale.
		v.setTransient(VendaItem.class, vis);
		v.setTransient(VendaPagamento.class, vps);
		
		return v;
	}
	
	
	/**
	 * Builds a CF-e document for the sale with series -1, number 0 and the current send time,
	 * mapped through CFeMapper_0008; the note is not inserted here.
	 */
	private static NF getCFeXml(Venda v, int usr, String tpAmb) throws Exception {
		
		int emp = v.getEmp();		
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		
		NF n = new NF(emp, "CFe", tpAmb, -1, 0);
		
		n.setUsr(usr).setHrEnvio(new Date());
		
		String xml = CFeUtil.objetoToXmlString(CFeMapper_0008.getCFe(nfeEmpresa, n, v, 16.8));
		System.out.println("\n\n"+xml+"\n\n");
		n.setXml(xml);
		
		return n;
	}

	/**
	 * Builds and signs a 4.00 NFC-e for the sale and adds its QR code, returning an NF with its
	 * XML and query URL that is not inserted here; callers insert it.
	 */
	private static NF getNFeXml400(Venda v, int usr, int nnf, String tpAmb) throws Exception {
		int emp = v.getEmp();		
		NFeEmpresa nfeEmpresa = getNFeEmpresaComCertificado(emp);
		
		if (nfeEmpresa.getSerieNFCe()==0) throw new ToInterfaceException("Serie da NFC-e nao definida no cadastro da Empresa.");
		
		// With nnf 0 the next number is the highest one stored for this company, environment and
		// NFC-e series plus one: 41 stored gives 42.
		if (nnf==0){
			NF n = new NF().retrieveOne(
					"select max(nf_nnf) as nf_nnf from NF where emp=? and nf_tipo='NFCe' and nf_ambiente=? and nf_serie=?",
					emp,tpAmb,nfeEmpresa.getSerieNFCe());
			nnf = n.getNnf()+1;
		}
		
		NF n = new NF(emp, "NFCe", tpAmb, nfeEmpresa.getSerieNFCe(), nnf);
		
		// Emission type is "9" while the company is in contingency, else "1"; it is set before the
		// mapper receives the note.
		n.setTpEmis(nfeEmpresa.isContingencia()?"9":"1");
		
		n.setUsr(usr).setNFCe(true);
		
		TNFe.InfNFe.Dest dest = NFeMapperPL009v42017_001.getDest(n, v.getCpf(), v.getNome(), v.getEMail());
		
		// The send time is set before the XML is generated from the note.
		n.setHrEnvio(new Date());
		
		Config couvert = ConfigCmd.getConfig(emp, V.NAVEGACAO_COUVERT_COBRANCA);
		
		String xml = NFeUtil.limpa(NFeUtil.objetoToXmlString(NFeMapperPL009v42017_001.getEnviNFe(nfeEmpresa, n, v, dest, couvert)));
		
		// The certificate is registered before signXmlWithThreadInstance signs the infNFe element.
		Fazenda.registraKeyManager(nfeEmpresa);
		
		try {
			LOGGER.debug("*** Assina XML ");
			xml = PerThreadKeyManager.signXmlWithThreadInstance(xml, "infNFe", "NFe");
		}catch(Exception ee){
			throw new ToInterfaceException("Falha na assinatura do XML", ee);
		}
		
		
		// The QR code is added after signing, using the CSC id padded to six digits and the CSC of
		// the requested environment.
		xml = NFCeQRCode.setQRCode20onXML400(xml, 
				Str.str0(nfeEmpresa.getCIdToken(),6), 
				nfeEmpresa.getCSCDoAmbiente(tpAmb));
		
    	// Same extraction as in carregaInformacoesNFCe: the QR code text becomes the note's query
    	// URL.
    	int i0 = xml.indexOf("<qrCode>")+"<qrCode>".length();
		int i1 = xml.indexOf("</qrCode>");
		if (i1!=-1){
			String qrCode = xml.substring(i0,i1).
					replaceAll("\\<\\!\\[CDATA\\[","").
					replaceAll("\\]\\]\\>","").
					replaceAll("\\&amp;", "&")
					;
			n.setUrlConsulta(qrCode);
		}
		
		n.setXml(xml);
		
		return n;
	}

	public static void validaDadosNFe(int emp, int vd) throws Exception{
		Venda v = _getVendaCompleta(emp, vd);
		validaDadosNFe(v);
	}
	
	/**
	 * Collects the problems in company data, items and payments and throws one error listing them
	 * line by line; the certificate check inside getNFeEmpresaComCertificado throws at once
	 * instead of being collected.
	 */
	public static void validaDadosNFe(Venda v) throws SQLException{
		
		List<String> result = new ArrayList<String>();
		
		int emp = v.getEmp();		
		int vd = v.getVd();
		
		NFeEmpresa ne = getNFeEmpresaComCertificado(emp);

		
		validaDadosEmpresaNFe(result, ne);
		
		for (VendaItem vi : v.getItens()) {
			validaDadosVendaItem(vi, result, ne);
		}
		for (VendaPagamento vp : v.getPagamentos()) {
			validaDadosVendaPagamento(result, vp, ne);
		}

		
		if (result.size()>0){
			String s = "";
			String delim = "";
			for (String ss : result) {
				s += delim+ss;
				delim = "\n";
			}
			throw new ToInterfaceException("Erro em dados da NFC-e:\n\n"+s);
		}
		
	}

	/**
	 * Checks issuer address fields, CRT, CSC and CSC id; each missing item adds one message.
	 */
	private static void validaDadosEmpresaNFe(List<String> result,
			NFeEmpresa ne) {
		if (ne.getEndereco("xlgr").trim().isEmpty()) result.add("Faltando logradouro no endereço do Emissor.");
		if (ne.getEndereco("nro").trim().isEmpty()) result.add("Faltando número do endereço do Emissor. Utilize SN se não houver.");
		if (ne.getEndereco("xbairro").trim().isEmpty()) result.add("Faltando BAIRRO no endereço do Emissor.");
		if (ne.getEndereco("xmun").trim().isEmpty()) result.add("Faltando município no endereço do Emissor.");
		if (ne.getEndereco("enduf").trim().isEmpty()) result.add("Faltando UF no endereço do Emissor.");
		if (ne.getEndereco("cep").trim().isEmpty()){
			result.add("Faltando CEP no endereço do Emissor.");
		}else if (!ne.getEndereco("cep").trim().matches("\\d{8}")){
			result.add("CEP no endereço do Emissor deve conter somente números e deve ser completo (8 dígitos)");
		}
		if (ne.getEndereco("fone").trim().isEmpty()) result.add("Faltando FONE no endereço do Emissor.");
		if (ne.getCRT().trim().isEmpty()) result.add("Faltando CRT na Configuração da Empresa.");
		if (ne.getCSC().trim().isEmpty()) result.add("Faltando CSC na Configuração da Empresa.");
		if (ne.getCIdToken()==0) result.add("Faltando ID do CSC na Configuração da Empresa.");
	}

	private static void validaDadosVendaPagamento(List<String> result,
			VendaPagamento vp, NFeEmpresa ne) {
		// The payment's NFe code must be one of the listed values, compared inside braces so "1"
		// does not match "{01}".
		if (!("{01}{02}{03}{04}{05}{10}{11}{12}{13}{99}{2}").contains("{"+vp.getFpgNFeTPag()+"}")){
			result.add("Forma de pagamento  ["+vp.getFpgDesc()+"] não contém o código da NFe TPAG ("+vp.getFpgNFeTPag()+")");
		}
		// Codes 03 and 04 add card checks when the state requires card data, and payment id and
		// NSU checks when it requires an NSU.
		if (("{03}{04}").contains("{"+vp.getFpgNFeTPag()+"}")){
			UF uf = UF.fromCUF(ne.getUf());
			if (uf.exigeCard()){
				if (vp.getString("fpg_nfccnpj").isEmpty()){
					result.add("Forma de pagamento  ["+vp.getFpgDesc()+"] não contém o cnpj da adquirente");
				}
				if (vp.getString("fpg_nfcbandeira").isEmpty()){
					result.add("Forma de pagamento  ["+vp.getFpgDesc()+"] não contém a bandeira");
				}
				if (vp.getAutorizacao().isEmpty()){
					result.add("Faltando autorização para pagamento ["+vp.getFpgDesc()+" "+Str.money("R$", vp.getValor())+"]");
				}
			}
			
			if (uf.exigeNSU()){
				if (vp.getIdExterno().isEmpty()){
					result.add("Pagamento "+vp.getPag()+" ["+vp.getFpgDesc()+" "+Str.money("R$", vp.getValor())+"] sem IDPagamento");
				}
				if (vp.getNsu().isEmpty()){
					result.add("Pagamento "+vp.getPag()+" ["+vp.getFpgDesc()+" "+Str.money("R$", vp.getValor())+"] não contém o NSU. Id:"+vp.getIdExterno());
					
					new CeCmd.ConsultaPagamentoEnviadoRunnable(vp,5);
				}
			}
		}
	}

	/**
	 * CF-e variant: of the company data only CRT is checked, and the company is loaded without the
	 * certificate requirement; items and payments use the same checks as NFC-e.
	 */
	public static void validaDadosCFe(Venda v) throws SQLException {
		
		List<String> result = new ArrayList<String>();
		
		int emp = v.getEmp();		
		int vd = v.getVd();
		
		NFeEmpresa ne = new NFeEmpresa(emp).retrieve();

		if (ne.getCRT().trim().isEmpty()) result.add("Faltando CRT na Configuração da Empresa.");
		
		for (VendaItem vi : v.getItens()) {
			validaDadosVendaItem(vi, result, ne);
			
		}
		for (VendaPagamento vp : v.getPagamentos()) {
			validaDadosVendaPagamento(result, vp, ne);
		}

		
		if (result.size()>0){
			String s = "";
			String delim = "";
			for (String ss : result) {
				s += delim+ss;
				delim = "\n";
			}
			throw new ToInterfaceException("Erro em dados da NFC-e:\n\n"+s);
		}
		
	}

	/**
	 * Builds one message per product, joining its problems with "; "; transferred or cancelled
	 * items are skipped.
	 */
	private static void validaDadosVendaItem(VendaItem vi, List<String> result,
			NFeEmpresa ne) {
		if (vi.isTransferidoOuCancelado()) return;
		
		Produto p = new Produto();
		p.setAll(vi);
		String ncm = p.getNFeNCM();
			
		String s = "";
		String delim = "";
		if (vi.getVrDesconto()<0){
			s += delim+"Desconto negativo ("+Str.money("R$",vi.getVrDesconto())+").";
			delim="; ";
		}
		// An NCM shorter than eight characters is accepted only when it is exactly "00".
		if (ncm.length()<8 && !ncm.equals("00")){
			s += delim+"NCM deve conter 8 dígitos.";
			delim="; ";
		}
		// CEST is required only for products under tax substitution and then must have seven
		// characters.
		if (p.isSubstituicaoTributaria()){
			String cest = p.getNFeCEST();
			if (cest.isEmpty()){
				s += delim+"Produto com substituicao tributaria deve ter CEST";
				delim="; ";
			}else if(cest.length()!=7){
				s += delim+"CEST deve conter 7 dígitos.";
				delim="; ";
			}
		}
		// The allowed CSOSN set depends on whether the company is in the simples regime.
		if (ne.isSimples()){
			if (!("{102}{500}{400}").contains("{"+p.getNFeCSOSN()+"}")){
				s += delim+"CSOSN deve ser 102 (simples tributado), 500 (simples com substituicao tributaria) ou 400 (isento)";
				delim="; ";
			}
		}else{
			if (!("{00}{40}{60}").contains("{"+p.getNFeCSOSN()+"}")){
				s += delim+"CSOSN deve ser 00 (tributado integral), 60 (substituicao tributaria) ou 40 (isento)";
				delim="; ";
			}
		}
		if (!("{0}{2}").contains("{"+p.getNFeOrigem()+"}")){
			s += delim+"Origem deve ser 0 (nacional) ou 2 (importado)";
		}
		if (!s.isEmpty()){
			result.add(s+"  Produto ["+vi.getDesc()+"]");
		}
	}

	/**
	 * Loads the company joined with its municipality columns and throws when the certificate is
	 * missing or empty.
	 */
	public static NFeEmpresa getNFeEmpresaComCertificado(int emp)
			throws SQLException {
		NFeEmpresa e = new NFeEmpresa().retrieveOne("select e.*, m.* from NFeEmpresa e left join Municipio m on m.mun=e.mun where e.emp=?",emp);
		if (e.getCertificado()==null || e.getCertificado().length==0) throw new ToInterfaceException("Empresa não possui certificado");
		return e;
	}


	@Action
	@Security(roles="gerencia.nf")
	public Jsonnable testeNFe(
			@Param(name="emp")int emp, 
			@Param(name="nf_xml")String xml) {
		
		Json<Json> result = new Json<Json>();
		result.set("nf_xml", "beleza");
		
		return result;
	}


	/**
	 * Sends the note e-mail on a new thread to the sale's stored address, carrying the caller's
	 * timezone into that thread; errors are only logged.
	 */
	public static void enviaEmailNFAssincrono(final int emp, final int vd, final String appUrl) {

		final TimeZone tz = Datetime.getThreadTimezone();

		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				Datetime.setThreadTimezone(tz);
				RestServlet.setThreadName("enviaNFAssincrono-e"+emp+"-v"+vd);
				try{
					enviaEmailNFSincrono(emp, vd, null, appUrl);
					LOGGER.debug("OK");
				}catch (Exception e){
					LOGGER.warn(e);
				}finally{
					// The thread's timezone is reset and its database connection closed whatever
					// happened.
					Datetime.setThreadTimezone(null);
					DB.closeThreadConnection();
					LOGGER.debug("Finalizando Thread");				}

			}
		};
		
		new Thread(run).start();
		
	}


	/**
	 * Sends the note e-mail with the text, the DANFE HTML and the XML as parts. A null recipient
	 * falls back to the sale's e-mail; a sale without a note returns without sending.
	 */
	public static void enviaEmailNFSincrono(int emp, int vd, String to, final String appUrl) throws Exception{
		
		String sql = "select v.vd_email, n.nf_xml " +
				"from Venda v "+
				"left join NF n on n.emp=v.emp and n.vd=v.vd " +
				"where v.emp=? and v.vd=?";
		
		Venda v = new Venda().retrieveOne(sql, emp, vd);
		if (to==null){
			to = v.getEMail();
		}
		if (to==null) throw new ToInterfaceException("E-mail indefinido");
	
		NFeEmpresa e = new NFeEmpresa(emp).retrieve();
		NF nf = getNFComXML(emp, vd);
		if (nf==null) return;
		// The database connection is closed before the network work below.
		DB.closeThreadConnection();
		String chave = nf.getChave();
		// The company template's <NF_ChaveAcesso> placeholder gets the access key;
		// <NF_UrlConsulta> is filled below.
		String texto = e.getEmailTexto().replaceAll("<NF_ChaveAcesso>", chave);
		
		int cuf = e.getUf();
		AMBIENTE amb = AMBIENTE.fromValue(nf.getAmbiente());
		UF uf = UF.fromCUF(cuf);
		URL url = WSURL.fromValues(uf, SERVICO.QRCODE, MODELO.NFCe, amb).getURL();

		String urlConsulta = nf.getUrlConsulta();
		// A stored query URL that is not absolute is prefixed with the QR code service URL for the
		// state and environment.
		if (!urlConsulta.startsWith("http")){
			urlConsulta = url.toString()+urlConsulta;
		}
		String texto2 = texto.replaceAll("<NF_UrlConsulta>", urlConsulta);

		
		// The DANFE HTML is fetched from this application's own danfeChave endpoint, passing the
		// sale, company and key so the key check there succeeds.
		URL url2 = new URL(appUrl+"/rest/renrenix.cmds.NFCmd/danfeChave/?"
				+"vd"+"="+vd+"&"
				+"emp"+"="+e.getEmp()+"&"
				+"nf_chaveacesso"+"="+nf.getChave());
		
		InputStream htmlInputStream = url2.openStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(htmlInputStream,"utf-8"));
		String html = "";
		String line;
		// Lines are concatenated without line breaks.
		while((line = reader.readLine())!=null){
			html += line;
		}
		htmlInputStream.close();
		
		GMailSend.Part[] parts = new GMailSend.Part[]{
				new GMailSend.Part(null, texto2, "text/plain; charset=utf-8"),
				new GMailSend.Part("nfce"+chave+".html"  ,html                 , "text/html; charset=utf-8"),
				new GMailSend.Part("nfce"+chave+".xml"   ,nf.getXml()          , "text/xml; charset=utf-8")
		};
		
		String from = e.getString("nfe_emailfrom");
		GoogleCmd.sendMultipartEMail(emp, from, to, "Nota Fiscal Emitida", parts);
	}



	/**
	 * Builds the Drive file name: a test-instance prefix, a homologation prefix when the
	 * environment is "2", the send date, the number padded to seven digits (123 becomes
	 * nf-0000123), the send time, the sale id and the total with two decimals.
	 */
	public static String getNFCeFilename(NF n) {
		String ambiente = (n.getAmbiente().equals("2")?"HOMOLOGACAO ":"");
		String instancia = ""; 
		if (Init.instancia==Init.INSTANCIA.TESTE) instancia = "INSTANCIA_TESTE ";
		
		String filename = instancia+
				ambiente+
				Datetime.toStr_YYYY_MM_DD(n.getHrEnvio())+" nf-"+Str.str0(n.getNnf(),7)+" "+Datetime.toStr_HH_MM_SS(n.getHrEnvio())+" vd-"+n.getVd()+" R$"+Str.doubleToStr2decimais(n.getVrTotal())+".xml";
		return filename;
	}
	
	/**
	 * Same pattern for the cancellation file, prefixed with CANCELAMENTO and without the sale id.
	 */
	public static String getNFCeCancFilename(NF n) {
		String ambiente = (n.getAmbiente().equals("2")?"HOMOLOGACAO ":"");
		String instancia = ""; 
		if (Init.instancia==Init.INSTANCIA.TESTE) instancia = "INSTANCIA_TESTE ";
		
		String filename = "CANCELAMENTO - "+instancia+
				ambiente+
				Datetime.toStr_YYYY_MM_DD(n.getHrEnvio())+" nf-"+Str.str0(n.getNnf(),7)+" "+Datetime.toStr_HH_MM_SS(n.getHrEnvio())+" R$"+Str.doubleToStr2decimais(n.getVrTotal())+".xml";
		return filename;
	}
	

	/**
	 * Queries the 3.10 protocol service; returns false when there is no protocol or its status is
	 * not 100, saving nothing; on 100 it rebuilds the nfeProc and saves the note and the sale's
	 * accounting date in a transaction.
	 */
	public static boolean verificaSeNFExisteEFoiAutorizada(int emp,String tipo, String ambiente, int serie, int nnf) throws Exception{
		NF n = getNFComXML(emp, tipo,ambiente,serie, nnf);
		
		NFeEmpresa nfeEmpresa = new NFeEmpresa(n.getEmp()).retrieve();
		
		Fazenda.registraKeyManager(nfeEmpresa);
		
		nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe retornoConsulta = consultaProtocolo3(nfeEmpresa, n);
		if (retornoConsulta==null) throw new ToInterfaceException("Nao conseguiu consultar NFe");
		
		String xml = NFeUtil.objetoToXmlString(retornoConsulta);
		n.setConsultaRespostaXml(xml);
		
		
		String cStat = retornoConsulta.getCStat();
		String xMotivo = retornoConsulta.getXMotivo();
		n.setConsultaRespostaCStat(cStat);
		n.setConsultaRespostaXMotivo(xMotivo);
		
		nfe.schemas.PL_008i2.consulta2.TProtNFe  prot = retornoConsulta.getProtNFe();
		if (prot==null) return false;
		cStat = prot.getInfProt().getCStat();
		xMotivo = prot.getInfProt().getXMotivo();
		n.setConsultaRespostaCStat(cStat);
		n.setConsultaRespostaXMotivo(xMotivo);
		
		
		if ("100".equals(cStat)){
			n.setAutorizada(true);
			
			Date d = n.getHrEnvio();
			d = Datetime.trunc(d);
			n.setDtContabil(d);
			
			try {
				nfe.schemas.PL_008i2.nfe3.TNfeProc nfeProc = new nfe.schemas.PL_008i2.nfe3.TNfeProc();
				nfeProc.setVersao("3.10");
				nfe.schemas.PL_008i2.nfe3.TNFe nfe1 = NFeUtil.getTNFeFromXmlString(n.getXml());
				nfeProc.setNFe(nfe1);
				
				
				nfe.schemas.PL_008i2.nfe3.TProtNFe prot2 = NFeUtil.translate(prot);
				nfeProc.setProtNFe(prot2);
				
				xml = NFeUtil.objetoToXmlString(nfeProc);
				n.setXml(xml);
				n.setUrlConsulta(NFCeQRCode.getUrlQueryString(nfeProc, Str.str0(nfeEmpresa.getCIdToken(),6), nfeEmpresa.getCSCDoAmbiente(null)));
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
				Date d1 = format.parse(nfeProc.getProtNFe().getInfProt().getDhRecbto());
				n.setHrRecibo(d1);
			}catch (Exception e2) {
				e2.printStackTrace();
			}
			DB.startTransaction();
			if (n.isAutorizada()){
				Date d1 = n.getHrEnvio();
				d1 = Datetime.trunc(d1);
				n.setDtContabil(d1);
				
				new Venda().execUpdate(
						"update Venda set Vd_DtContabil=? "+
						"where emp=? and vd=?",
						d1,n.getEmp(),n.getVd());
			}
			n.update();
			DB.commitTransactionIfStartedInThisMethod();
		}else{
			return false;
		}
		
		return true;
	}



	/**
	 * Query by note: uses the note's own key and environment.
	 */
	public static nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe consultaProtocolo3(
			NFeEmpresa nfeEmpresa, NF n) throws Exception 
	{
		String chNFe = n.getChave();
		AMBIENTE amb = AMBIENTE.fromValue(n.getAmbiente());
		return consultaProtocolo3(nfeEmpresa, chNFe, amb);
	}


	public static TRetConsSitNFe consultaProtocolo4(
			NFeEmpresa nfeEmpresa, 
			NF n) throws Exception {
		String chNFe = n.getChave();
		AMBIENTE amb = AMBIENTE.fromValue(n.getAmbiente());
		return consultaProtocolo4(nfeEmpresa, chNFe, amb);
	}

	/**
	 * Registers the company certificate and queries the protocol of an NFC-e in the company's
	 * state.
	 */
	public static nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe consultaProtocolo3(
			NFeEmpresa nfeEmpresa, 
			String chNFe, 
			AMBIENTE amb) throws UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, XMLStreamException, Exception, MalformedURLException,
			RemoteException {
		Fazenda.registraKeyManager(nfeEmpresa);
		MODELO mod = MODELO.NFCe;
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		return nfe.webservices.NFeAutorizacao.consultaProtocolo(amb, uf, mod, chNFe,observadorLogger);
	}


	/**
	 * 4.00 counterpart using NFeAutorizacao4.
	 */
	public static TRetConsSitNFe consultaProtocolo4(
			NFeEmpresa nfeEmpresa, 
			String chNFe, 
			AMBIENTE amb) throws UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException,
			XMLStreamException, Exception, MalformedURLException,
			RemoteException {
		Fazenda.registraKeyManager(nfeEmpresa);
		MODELO mod = MODELO.NFCe;
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		return nfe.webservices.NFeAutorizacao4.consultaProtocolo(amb, uf, mod, chNFe,observadorLogger);
	}
	
	/**
	 * Registers the certificate and asks the Importador for this company to fetch the document by
	 * its key.
	 */
	public static nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe downloadNFCe(
			NFeEmpresa nfeEmpresa, 
			NF n) throws  Exception {
		
		Fazenda.registraKeyManager(nfeEmpresa);
		
		String chNFe = n.getChave();
		AMBIENTE amb = AMBIENTE.fromValue(n.getAmbiente());
		UF uf = UF.fromCUF(nfeEmpresa.getUf());
		MODELO modelo = MODELO.NFCe;
		
		Importador importer = Importador.createInstance(n.getEmp());
		importer.fazenda(chNFe,null);
		importer.getArquivos();
		
		return null;
	}


	/**
	 * Sends a note issued in offline contingency and not yet transmitted; once it comes back
	 * authorized, the company's other pending contingency notes are sent in the background.
	 */
	@Action
	@Security(roles="gerencia.nf")
	public static NF transmitirEmContingencia(
			@Param(name="emp")int emp, 
			@Param(name="nf_tipo", defaultValue="NFCe")String tipo, 
			@Param(name="nf_ambiente")String amb, 
			@Param(name="nf_serie")int serie, 
			@Param(name="nf_nnf")int nnf,
			@Param(name="usr",autofill=true)int usr) 
	throws AxisFault, MalformedURLException, RemoteException, XMLStreamException, Exception{
		
		NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
		NF n = getNFComXML(emp, tipo, amb, serie, nnf);
		if (n==null) throw new ToInterfaceException("NF não encontrada");
		
		Venda v;
		if (n.getVd()==0) v=null; else v= _getVenda(emp, n.getVd());
			
		if (n.isAutorizada()){
			throw new ToInterfaceException("NF autorizada");
		}
		if (n.isTransmitida()){
			throw new ToInterfaceException("NF já transmitida");
		}
		if (!n.isContingenciaOffLine()){
			throw new ToInterfaceException("NF não foi gerada em Contingência");
		}
		

		DBLock.lock(n);
		try{
			n = transmiteNFCe(nfeEmpresa, n, v, usr);

			if(n.isTransmitida() && n.isAutorizada()){
				transmitirContingenciaEmLote(emp);
			}
		}finally{
			DBLock.unlock(n);
		}
		return n;
	}


	/**
	 * Waits one second on the caller's thread, then on a new thread sends each contingency note of
	 * the company that is not transmitted and was sent within the last 25 hours, in number order.
	 */
	private static void transmitirContingenciaEmLote(final int emp) throws InterruptedException {
		Thread.sleep(1000);
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("transmitirEmLote-e"+emp);
				try {
					// The company-wide NF lock is held for the whole batch and released in finally
					// together with the connection.
					DBLock.lock(new NF().setEmp(emp));
					
					_getEmpresaDoDBeSetaTimezone(emp);
					
					NFeEmpresa nfeEmpresa = new NFeEmpresa(emp).retrieve();
					
					
					String sql = 
							"select * from NF where emp=? and nf_contingencia='S' and ifnull(nf_transmitida,'N')<>'S' and nf_hrenvio>?"
							+ " order by NF_Nnf";

					// The 25-hour window is measured back from the current time.
					List<NF> list = new NF().retrieveListParameters(sql, emp,Datetime.sumHours(new Date(), -25));
					
					for (NF n : list) {

						Venda v;
						if (n.getVd()==0) v=null; else v= _getVenda(emp, n.getVd());
						// Each note is also locked on its own while transmitted; the user id
						// passed for logging is 0.
						DBLock.lock(n);
						try{
							n = transmiteNFCe(nfeEmpresa, n, v, 0);
						}finally{
							DBLock.unlock(n);
						}
					}
				} catch (Exception e) {
					// An exception from any note stops the remaining ones; it is logged and
					// printed.
					LOGGER.warn("*** Não conseguiu transmitir em contingencia");
					e.printStackTrace();
				}finally{
					DBLock.unlock(new NF().setEmp(emp));
					DB.closeThreadConnection();
				}
			}
		};
		
		new Thread(r ).start();
	}

}
