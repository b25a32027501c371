/*
 * Maps one fiscal document row, of type NFe, NFCe or CFe, onto an Entity keyed by the five @PK
 * columns: emp, type, environment, series and number. Column names are gathered in F, and every
 * setter returns this so calls can be chained. Several getters work from stored XML. getNProt
 * reads the protocol number from the document or from the query response. getUrlConsulta extracts
 * the QR code text and caches it. geraNFeProc joins the document and the send response into one
 * nfeProc envelope. Response columns whose text starts with "NFeZip:" are decompressed on first
 * read and written back.
 */
package renrenix.entities;

import renrenix.nfe.NFeZip;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns={"emp", "nf_tipo", "nf_ambiente", "nf_serie", "nf_nnf"})
public class NF extends Entity<NF>{
	// This is the only constructor that fills every @PK column, nf_tipo included; clearChanged
	// runs after the key setters, which the no-argument constructor never calls.
	public NF(int emp, String tipo, String tpAmb, int serie, int nnf){
		setEmp(emp).setTipo(tipo).setSerie(serie).setAmbiente(tpAmb).setNNF(nnf);
		clearChanged();
	}

	// Leaves nf_tipo, one of the @PK columns, unset.
	@Deprecated
	public NF(int emp, String tpAmb, int serie, int nnf){
		setEmp(emp).setSerie(serie).setAmbiente(tpAmb).setNNF(nnf);
		clearChanged();
	}

	// Leaves nf_tipo and nf_nnf unset, so only three of the five key columns are filled.
	public NF(int emp, String tpAmb, int serie){
		setEmp(emp).setSerie(serie).setAmbiente(tpAmb);
		clearChanged();
	}

	public NF(){
		
	}
	
	public NF(int emp){
		setEmp(emp);
		clearChanged();
	}
	
	public NF setEmp(int emp){
		set("emp", emp);
		return this;
	}
	
	// vd goes through set0IsNull, as nf_nnf and usr do, rather than plain set.
	public NF setVd(int vd){
		set0IsNull("vd", vd);
		return this;
	}
	
	public NF setDriveId(String id){
		set("nf_driveid", id);
		return this;
	}
	
	// Writes the same nf_chaveacesso column as setChaveAcesso.
	public NF setChave(String chave) {
		set(F.CHAVE_ACESSO, chave);
		return this;
	}
	
	public String getXml(){
		return getString(F.XML);
	}
	
	// Values of the nf_tipo column that isNFCe and isCFe compare against.
	public static class TIPO{
		public static final String NFe="NFe";
		public static final String NFCe="NFCe";
		public static final String CFe="CFe";
		
		public static final String F = "_tipo";
	}
	
	// Column names of this entity; some setters below repeat these strings as literals instead of
	// using the constants.
	public static class F{
		public static final String NNF = "nf_nnf";
		public static final String AMBIENTE = "nf_ambiente";
		public static final String AUTORIZADA = "nf_autorizada";
		public static final String CANCELAMENTO_RESPOSTA_XML = "nf_cancelamentorespostaxml";
		public static final String CHAVE_ACESSO = "nf_chaveacesso";
		public static final String CONSULTA_RESPOSTA_CSTAT = "nf_consultarespostacstat";
		public static final String CONSULTA_RESPOSTA_XML = "nf_consultarespostaxml";
		public static final String CONSULTA_RESPOSTA_XMOTIVO = "nf_consultarespostaxmotivo";
		public static final String DRIVE_ID = "nf_driveid";
		public static final String DRIVE_ID_CANC = "nf_driveidcanc";
		public static final String ENVIO_RESPOSTA_CSTAT = "nf_enviorespostacstat";
		public static final String ENVIO_RESPOSTA_NREC = "nf_enviorespostanrec";
		public static final String ENVIO_RESPOSTA_XML = "nf_enviorespostaxml";
		public static final String EPEC_PROTOCOLO = "nf_epecprotocolo";
		public static final String ERRO = "nf_erro";
		public static final String HR_ENVIO = "nf_hrenvio";
		public static final String HR_RECIBO = "nf_hrrecibo";
		public static final String INUTILIZADA = "nf_inutilizada";
		public static final String NFCE = "nf_nfce";
		public static final String REJEITADA = "nf_rejeitada";
		public static final String TIPO = "nf_tipo";
		public static final String SERIE = "nf_serie";
		public static final String CONTINGENCIA = "nf_contingencia";
		public static final String TP_EMIS = "nf_tpemis";
		public static final String TRANSMITIDA = "nf_transmitida";
		public static final String VR_ST = "nf_vrst";
		public static final String VR_TOTAL = "nf_vrtotal";
		public static final String VR_ISENTO = "nf_vrisento";
		public static final String XML = "nf_xml";
		public static final String DT_CONTABIL = "nf_dtcontabil";
		public static final String CANCELADA = "nf_cancelada";
		public static final String INUTILIZACAO_RESPOSTA_XML = "nf_inutilizacaorespostaxml";
		public static final String URL_CONSULTA = "nf_urlconsulta";
	}
	public NF setTipo(String value) {
		set("nf_tipo", value);
		return this;
	}
	public NF setSerie(int value) {
		set("nf_serie", value);
		return this;
	}
	public NF setNNF(int value) {
		set0IsNull("nf_nnf", value);
		return this;
	}
	
	public Date getHrEnvio() {
		return getDate(F.HR_ENVIO);
	}
	// nf_inutilizada, nf_cancelada and nf_rejeitada are written as "S"/"N" strings, while
	// nf_autorizada, nf_transmitida and nf_nfce receive a Java boolean; every flag is read back
	// through getBoolean.
	public NF setInutilizada(boolean value) {
		set("nf_inutilizada", value ? "S":"N");
		return this;
	}
	public NF setCancelada(boolean value) {
		set("nf_cancelada", value ? "S":"N");
		return this;
	}
	public NF setRejeitada(boolean value) {
		set("nf_rejeitada", value ? "S":"N");
		return this;
	}
	public NF setAutorizada(boolean value) {
		set("nf_autorizada", value);
		return this;
	}
	public NF setTransmitida(boolean value) {
		set("nf_transmitida", value);
		return this;
	}
	public NF setInutilizacaoRespostaXML(String value) {
		set("nf_inutilizacaorespostaxml", value);
		return this;
	}
	public NF setCancelamentoRespostaXML(String value) {
		set("nf_cancelamentorespostaxml", value);
		return this;
	}
	public NF setUsr(int usr){
		set0IsNull("usr", usr);
		return this;
	}
	public int getUsr() {
		return getInt("usr");
	}
	public NF setNFCe(boolean value) {
		set("nf_nfce", value);
		return this;
	}
	public NF setChaveAcesso(String value) {
		set("nf_chaveacesso", value);
		return this;
	}
	public NF setHrEnvio(Date now) {
		set("nf_hrenvio", now);
		return this;
	}
	public NF setHrRecibo(Date now) {
		set("nf_hrrecibo", now);
		return this;
	}
	public NF setVrST(double value) {
		set("nf_vrst", value);
		return this;
	}
	public NF setVrTotal(double value) {
		set("nf_vrtotal", value);
		return this;
	}
	public NF setXml(String value) {
		set("nf_xml", value);
		return this;
	}
	public NF setEpecProtocolo(String value) {
		set("nf_epecprotocolo", value);
		return this;
	}
	public NF setEnvioRespostaXml(String value) {
		set("nf_enviorespostaxml", value);
		return this;
	}
	public NF setEnvioRespostaCStat(String value) {
		set("nf_enviorespostacstat", value);
		return this;
	}
	public NF setEnvioRespostaNRec(String value) {
		set("nf_enviorespostanrec", value);
		return this;
	}
	// The status text is converted with Str.strToInt and stored as a number, which
	// getConsultaRespostaCStat returns as an int.
	public NF setConsultaRespostaCStat(String value) {
		set0IsNull("nf_consultarespostacstat", Str.strToInt(value));
		return this;
	}
	public NF setConsultaRespostaXMotivo(String value) {
		set("nf_consultarespostaxmotivo", value);
		return this;
	}
	public NF setConsultaRespostaXml(String value) {
		set("nf_consultarespostaxml", value);
		return this;
	}
	public NF setUrlConsulta(String value) {
		if(value!=null && !value.isEmpty() && !value.startsWith("?") && !value.startsWith("http") )
			value="?"+value;
		set("nf_urlconsulta", value);
		return this;
	}
	public NF setDtContabil(Date value) {
		set("nf_dtcontabil", value);
		return this;
	}
	public int getVd() {
		return getInt("vd");
	}
	public int getEmp() {
		return getInt("emp");
	}
	// Environment "2" counts as homologation; because the literal is the receiver of equals, a
	// null environment gives false.
	public boolean isHomologacao(){
		return "2".equals(getAmbiente());
	}
	public boolean isRejeitada() {
		return getBoolean("nf_rejeitada");
	}
	public boolean isTransmitida() {
		return getBoolean("nf_transmitida");
	}
	// Compares the nf_tipo value with the TIPO constants; the separate nf_nfce boolean column is
	// not read here.
	public boolean isNFCe() {
		return getTipo().equals(TIPO.NFCe);
	}
	public boolean isCFe() {
		return getTipo().equals(TIPO.CFe);
	}
	public int getNnf() {
		return getInt("nf_nnf");
	}
	public double getVrST() {
		return asDouble("nf_vrst");
	}
	public double getVrTotal() {
		return asDouble("nf_vrtotal");
	}
	public int getSerie() {
		return getInt("nf_serie");
	}
	public Date getDtContabil() {
		return getDate("nf_dtcontabil");
	}
	public String getDriveId() {
		return getString("nf_driveid");
	}
	public String getDriveIdCanc() {
		return getString("nf_driveidcanc");
	}
	public boolean isAutorizada() {
		return getBoolean("nf_autorizada");
	}
	public boolean isCancelada() {
		return getBoolean("nf_cancelada");
	}
	public boolean isEPEC() {
		return getTpEmis().equals("4");
	}
	//tpEmis 9 (off-line) e 4 (EPEC) marcam a nota como contingencia
	public NF setTpEmis(String value) {
		// Only ever sets nf_contingencia to true, and other codes leave that column as it was; the
		// tpEmis value itself is stored through setEmptyIsNull, whose result is returned.
		if("9".equals(value) || "4".equals(value))
			set(NF.F.CONTINGENCIA, true);
		return setEmptyIsNull(NF.F.TP_EMIS, value);
	}
	public boolean isContingenciaOffLine() {
		return getTpEmis().equals("9");
	}
	// Derived from tpEmis alone, not from the nf_contingencia column that setTpEmis fills.
	public boolean isContingencia() {
		return isEPEC() || isContingenciaOffLine();
	}
	public String getTpEmis() {
		return getString(NF.F.TP_EMIS);
	}
	public String getEpecProtocolo() {
		return getString(NF.F.EPEC_PROTOCOLO);
	}
	public String getEnvioRespostaNRec() {
		return getString(NF.F.ENVIO_RESPOSTA_NREC);
	}
	// Looks in nf_xml first and falls back to getConsultaRespostaXml, so a referenced or
	// compressed response is resolved before the search; returns null when neither contains
	// "<nProt>".
	public String getNProt() {
		//Primeiro no XML
		String xml = getXml();
		if(xml==null || xml.isEmpty() || !xml.contains("<nProt>")){
			xml = getConsultaRespostaXml();
			if(xml==null || xml.isEmpty() || !xml.contains("<nProt>"))
				return null;
		}
		// Takes the text after the first "<nProt>" up to the next "<", so "<nProt>141</nProt>"
		// gives "141"; a value starting with "ID" is then passed through Str.onlyDigits.
		xml = xml.substring(xml.indexOf("<nProt>") + "<nProt>".length());
		if(xml.contains("<"))
			xml = xml.substring(0, xml.indexOf('<'));
		if(xml.startsWith("ID"))
			xml = Str.onlyDigits(xml);
		return xml;
	}
	// A non-empty stored URL wins. Otherwise the <qrCode> content is cut out of nf_xml, and "" is
	// returned when the XML is empty or has no closing tag.
	public String getUrlConsulta() {
		String ret = getString("nf_urlconsulta");
		if(!ret.isEmpty())
			return ret;
		String xml = getXml();
		if(xml.isEmpty())
			return "";
		int start = xml.indexOf("<qrCode>") + "<qrCode>".length();
		int end   = xml.indexOf("</qrCode>");
		if(end==-1)
			return "";
		// Removes the CDATA wrapper and unescapes "&amp;": "<![CDATA[a?p=1&amp;q=2]]>" becomes
		// "a?p=1&q=2".
		String qrCode = xml.substring(start, end)
			.replaceAll("\\<\\!\\[CDATA\\[" , "")
			.replaceAll("\\]\\]\\>", "")
			.replaceAll("\\&amp\\;", "&");
		// The extracted text is stored through setUrlConsulta, so its "?" prefix rule applies to
		// the stored copy, while this call returns the text without any added prefix.
		setUrlConsulta(qrCode);
		return qrCode;
	}
	public String getConsultaRespostaXml() {
		//Verificar se nf_consultarespostaxml guarda ENVIO, ou se é uma referência ao campo nf_enviorespostaxml
		String ret = getString("nf_consultarespostaxml");
		// When the column holds the name of the send-response column, the send response is read
		// instead. In both branches the resolved text is written back, so the reference or the
		// "NFeZip:" prefix is handled only once per loaded row.
		if(ret.equalsIgnoreCase(NF.F.ENVIO_RESPOSTA_XML)){
			ret = getEnvioRespostaXml();
			set(NF.F.CONSULTA_RESPOSTA_XML, ret, false);
		}else if(ret.startsWith("NFeZip:")) {
			ret = NFeZip.decompress(ret.substring("NFeZip:".length()));
			set(NF.F.CONSULTA_RESPOSTA_XML, ret, false);
		}
		return ret;
	}
	public NF setErro(String erro) {
		return setEmptyIsNull("nf_erro", erro);
	}
	public String getEnvioRespostaCStat() {
		return getString("nf_enviorespostacstat");
	}
	public String getEnvioRespostaXml() {
		String resp = getString("nf_enviorespostaxml");
		// The "NFeZip:" prefix is stripped, the rest is decoded by NFeZip.decompress, and the
		// result is written back so later reads return plain XML.
		if(resp.startsWith("NFeZip:")){
			resp = NFeZip.decompress( resp.substring("NFeZip:".length()));
			set("nf_enviorespostaxml", resp, false);
		}
		return resp;
	}
	// Returns false unless the note is authorised. Otherwise it rebuilds nf_xml as an nfeProc
	// envelope holding the <NFe> element from nf_xml and the <protNFe> element from the send
	// response, but only when the first 500 characters of nf_xml contain "<enviNFe". The rebuilt
	// XML has no "<enviNFe", so a second call returns false.
	public boolean geraNFeProc() {
		if(!isAutorizada())
			return false;
		try{
			String xml = getXml();
			String retorno = getEnvioRespostaXml();
			if(Str.left(xml, 500).contains("<enviNFe") && retorno.contains("<protNFe")){
				// Each substring runs from the first opening tag to the end of the last closing
				// tag. A missing tag makes indexOf return -1 and the substring throws; the catch
				// prints the trace and the method returns false.
				String nfe = xml.substring(xml.indexOf("<NFe"), xml.lastIndexOf("</NFe>")+"</NFe>".length());
				String protNFe = retorno.substring(retorno.indexOf("<protNFe"), retorno.lastIndexOf("</protNFe>")+"</protNFe>".length());
				// "4.00" is used unless the response carries a protNFe versao attribute, in which
				// case the text between its opening quote and the next quote replaces it.
				String versao = "4.00";
				if(retorno.contains("<protNFe versao=\"")){
					String versao1 = retorno.substring(retorno.indexOf("<protNFe versao=\"")+"<protNFe versao=\"".length());
					versao = versao1.substring(0, versao1.indexOf('"'));
				}
				xml = "<?xml version=\"1.0\"?>\n"
						+"<nfeProc versao=\""+versao+"\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">\n"
						+"\n"+nfe+"\n\n"+protNFe+"\n\n"						
						+"</nfeProc>";
				setXml(xml);
				return true;
			}
		}catch(Exception e){
			System.out.println("*** Nao deveria:");
			e.printStackTrace();
		}
		//Pular se não tiver o XML da NF
		//Pular se não tiver o XML da resposta
		return false;
	}
	public String getErro() {
		return getString("nf_erro");
	}
	public int getConsultaRespostaCStat() {
		return getInt(NF.F.CONSULTA_RESPOSTA_CSTAT);
	}
	public boolean isInutilizada() {
		return getBoolean("nf_inutilizada");
	}
	public String getConsultaRespostaXMotivo() {
		return getString("nf_consultarespostaxmotivo");
	}
	public String getCancelamentoRespostaXml() {
		return getString("nf_cancelamentorespostaxml");
	}
	public String getChave() {
		return getString(F.CHAVE_ACESSO);
	}
	public String getTipo() {
		return getString(F.TIPO);
	}
	public String getAmbiente() {
		return getString(F.AMBIENTE);
	}
	public NF setAmbiente(String value) {
		set(F.AMBIENTE, value);
		return this;
	}

	public NF setDriveIdCanc(String value) {
		return setEmptyIsNull("nf_driveidcanc", value);
	}
}
