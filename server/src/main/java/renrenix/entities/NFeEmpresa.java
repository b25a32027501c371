/*
 * Holds one company's electronic-invoice settings, keyed by emp: certificate, password,
 * environment, CSC codes, contingency data and an address packed into one column. The certificate
 * is kept as base64 text and decoded on read. The address column is a "|"-separated list of
 * key=value pairs, which getEndereco(key), setEndereco(key, value) and setAllIfAbsent parse and
 * rewrite. CSC selection and isHomologacao both depend on the environment column.
 */
package renrenix.entities;

import java.util.Date;
import java.util.Map;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.FileUtil;
import telnovo.util.Str;

@PK(columns="emp")
public class NFeEmpresa extends Entity<NFeEmpresa> {
	/**
	 * Unlike the NF constructors, neither constructor here calls clearChanged.
	 */
	public NFeEmpresa(int emp){
		setEmpresa(emp);
	}

	public NFeEmpresa(){
	
	}
	
	public NFeEmpresa setEmpresa(Empresa empresa) {
		setEmpresa(empresa.getEmp());
		return this;
	}
	
	public NFeEmpresa setEmpresa(int emp) {
		set("emp", emp);
		return this;
	}
	
	public NFeEmpresa setUltNsu(String ultNsu) {
		set(F.ULT_NSU, ultNsu);
		return this;
	}
	
	public NFeEmpresa setCertificado(String certBase64) {
		set(F.CERTIFICADO, certBase64);
		return this;
	}
	
	/**
	 * Stores the bytes base64-encoded in the same column the String overload writes;
	 * getCertificado decodes them back.
	 */
	public NFeEmpresa setCertificado(byte[] bytes) {
		String certBase64 = FileUtil.toBase64(bytes);
		set(F.CERTIFICADO, certBase64);
		return this;
	}
	
	public NFeEmpresa setPass(String senha) {
		set(F.PASS, senha);
		return this;
	}
	
	public NFeEmpresa setIE(String value) {
		set(F.IE, value);
		return this;
	}
	
	public NFeEmpresa setCRT(String value) {
		set(F.CRT, value);
		return this;
	}

	/**
	 * Key names used inside the nfe_endereco string, as read by getEndereco(key).
	 */
	public static class ENDERECO {
		public static final String LOGRADOURO = "xlgr";
		public static final String NUMERO = "nro";
		public static final String COMPLEMENTO = "xcpl";
		public static final String BAIRRO = "xbairro";
		public static final String MUNICIPIO = "xmun";
		public static final String UF = "enduf";
		public static final String CEP = "cep";
		public static final String FONE = "fone";
	}
	
	public int getEmp() {
		return getInt("emp");
	}

	public String getEmailTexto() {
		return getString("nfe_emailtexto");
	}
	
	public int getUf() {
		return getInt("uf");
	}
	
	/**
	 * Digits are filtered on read with Str.onlyDigits, as setCNPJ also does on write.
	 */
	public String getCNPJ() {
		String ret = getString(F.CNPJ);
		return Str.onlyDigits(ret);
	}
	public String getRazao() {
		return getTrimmedString(F.RAZAO);
	}
	public String getFantasia() {
		return getTrimmedString(F.FANTASIA);
	}
	public String getMunicipio() {
		return getTrimmedString("mun");
	}
	public String getIE() {
		return getTrimmedString(NFeEmpresa.F.IE);
	}
	public String getCRT() {
		return getTrimmedString("nfe_crt");
	}
	/**
	 * An empty stored value yields null, so hasCertificado reports false both when nothing is
	 * stored and when decoding gives an array of length zero.
	 */
	public byte[] getCertificado(){
		String base64 = getString(F.CERTIFICADO);
		if(base64.isEmpty())
			return null;
		byte[] ret = FileUtil.fromBase64(base64);
		return ret;
	}
	public String getPass() {//SENHA
		return getString(F.PASS);
	}
	public String getAmbiente() {//AMBIENTE 1/2
		return getString(F.AMBIENTE);
	}

	public boolean isHomologacao() {
		return getAmbiente().equals("2");
	}

	public boolean hasCertificado(){
		byte[] cert = getCertificado();
		return cert!=null&&cert.length!=0;
	}
	
	public static class F {
		public static final String ULT_NNF = "nfe_ultnnf";
		public static final String CERT_EXPIRA = "nfe_certexpira";
		public static final String CNPJ = "nfe_cnpj";
		public static final String RAZAO = "nfe_razao";
		public static final String IE = "nfe_ie";
		public static final String IM = "nfe_im";
		public static final String CERTIFICADO = "nfe_certificado";
		public static final String PASS = "nfe_pass";//SENHA
		public static final String AMBIENTE = "nfe_ambiente";//1/2
		public static final String FANTASIA = "nfe_fantasia";
		public static final String EMAIL_FROM = "nfe_emailfrom";
		public static final String EMAIL_DOC_IN = "nfe_emaildocin";
		public static final String EMAIL_DOC_OUT = "nfe_emaildocout";
		public static final String ULT_NSU = "nfe_ultnsu";
		public static final String EMAIL_TEXTO = "nfe_emailtexto";
		public static final String TAGS = "nfe_tags";
		public static final String CSC = "nfe_csc";
		public static final String CSC_H = "nfe_csch";
		public static final String CRT = "nfe_crt";
		public static final String ENDERECO = "nfe_endereco";
		public static final String DROPBOX = "nfe_dropbox";
		public static final String HR_CONTINGENCIA = "nfe_hrcontingencia";
		public static final String JUST_CONTINGENCIA = "nfe_justcontingencia";
		public static final String TP_EMIS = "nfe_tpemis";
		public static final String INF_CPL = "nfe_infcpl";
		public static final String SERIE_NFCe = "nfe_serienfce";
		public static final String SERIE_NFe = "nfe_serienfe";
		public static final String CID_TOKEN = "nfe_cidtoken";
	}

	public String getEndereco() {
		return getString(F.ENDERECO);
	}

	/**
	 * Finds "key=" without regard to case and returns the trimmed text up to the next "|" or to
	 * the end. With "xlgr=Rua A|nro=10", key "NRO" gives "10" and key "cep" gives "".
	 */
	public String getEndereco(String key) {
		String ret = getString(F.ENDERECO);
		String atChave = key.toLowerCase();
		if(ret.toLowerCase().indexOf(atChave+"=")==-1)
			return "";
		ret = ret.substring(ret.toLowerCase().indexOf(atChave+"=")+atChave.length()+1);
		if(ret.indexOf("|")==-1)
			return ret.trim();
		return ret.substring(0, ret.indexOf("|")).trim();
	}

	public int getSerieNFCe() {
		return getInt(F.SERIE_NFCe);
	}

	public int getCIdToken() {
		return getInt(F.CID_TOKEN);
	}
	public NFeEmpresa setCIdToken(int value) {
		return set0IsNull(F.CID_TOKEN, value);
	}
	public String getCSC() {
		return getString(F.CSC);
	}
	//Usar o CSC de acordo com o TpAmb
	public String getCSCDoAmbiente(String tpAmb) {
		// A null tpAmb falls back to the company environment. Environment "1" uses nfe_csc; any
		// other value uses nfe_csch, or nfe_csc when nfe_csch is empty.
		if(tpAmb==null)
			tpAmb = getAmbiente();
		if(tpAmb.equals("1"))
			return getCSC();
		String ret = getCSC_H();
		if(ret.isEmpty())
			return getCSC();
		return ret;
	}
	
	//CSC de Homologacao
	public String getCSC_H() {
		return getString(F.CSC_H);
	}
	
	public Date getCertificadoExpiracao() {
		return getDate(F.CERT_EXPIRA);
	}

	public NFeEmpresa setCertExpira(Date date) {
		return set(F.CERT_EXPIRA, date);
	}

	public NFeEmpresa setCNPJ(String cnpj) {
		return setEmptyIsNull(F.CNPJ, Str.onlyDigits(cnpj));
	}

	/**
	 * True only when the trimmed CRT is exactly "1".
	 */
	public boolean isSimples() {
		return getCRT().equals("1");
	}

	public int getUltNNF() {
		return getInt(NFeEmpresa.F.ULT_NNF);
	}

	public String getUltNSU() {
		return getString(F.ULT_NSU);
	}

	public String getTpEmis(){
		return getString(NFeEmpresa.F.TP_EMIS);
	}

	public String getJustContingencia() {
		return getString("nfe_justcontingencia");
	}

	public Date getHrContingencia() {
		return getDate("nfe_hrcontingencia");
	}

	public String getInfCpl() {
		return getString("nfe_infcpl");
	}

	/**
	 * Makes the same choice as getCSCDoAmbiente(String) using the company environment, with no
	 * null fallback.
	 */
	public String getCSCDoAmbiente() {
		if(getAmbiente().equals("1"))
			return getCSC();
		String ret = getCSC_H();
		if(ret.isEmpty())
			return getCSC();
		return ret;
	}

	/**
	 * Passes a limit of 100 to setEmptyIsNull, as setFantasia does; setInfCpl passes 200.
	 */
	public NFeEmpresa setRazao(String value) {
		return setEmptyIsNull(F.RAZAO, value, 100);
	}
	
	public NFeEmpresa setFantasia(String value) {
		return setEmptyIsNull(F.FANTASIA, value, 100);
	}
	
	public NFeEmpresa setAmbiente(String value) {
		return setEmptyIsNull(F.AMBIENTE, value);
	}
	
	public NFeEmpresa setSerieNFCe(int value) {
		return set0IsNull(F.SERIE_NFCe, value);
	}

	public NFeEmpresa setInfCpl(String value) {
		return setEmptyIsNull(F.INF_CPL, value, 200);//CApar no inf_cpl
	}
	
	public NFeEmpresa setCSC(String value) {
		return setEmptyIsNull(F.CSC, value);
	}

	public NFeEmpresa setCSC_H(String value) {
		return setEmptyIsNull(F.CSC_H, value);
	}
	
	public NFeEmpresa setEndereco(String endereco) {
		return setEmptyIsNull(F.ENDERECO, endereco);
	}
	
	public NFeEmpresa setEndereco(String key, String value) {
		// If the current string already contains key anywhere (case-sensitive), the "key=old" text
		// is replaced. Otherwise "key=value" is appended, with a "|" only when the string was
		// non-empty. For example, starting from "", adding ("nro","10") and then ("cep","1") gives
		// "nro=10|cep=1".
		String ss = getEndereco();
		if(ss.contains(key)){
			//Replace
			String s0 = getEndereco(key);
			ss = ss.replace(key+"="+s0, key+"="+value);
		}else{
			String delim = ss.isEmpty() ? "":"|";
			ss += delim+key+"="+value;
		}
		return setEndereco(ss);
	}

	public NFeEmpresa setEmp(int emp) {
		return set0IsNull("emp", emp);
	}

	public NFeEmpresa setEndereco(String key, Object value) {
		// A null value becomes an empty one, so the key is still written as "key=".
		if(value==null)
			return setEndereco(key, "");
		return setEndereco(key, value.toString());
	}

	@Override
	public boolean setAllIfAbsent(Map<?, ?> map) {
		// After the superclass merge, copies each non-empty pair from the map's nfe_endereco into
		// this address, but only where the key currently reads as empty; xcpl is never copied.
		// Returns true if the superclass reported a change or any pair was copied. For example,
		// "nro=5|xcpl=B" merged into an address without nro adds only nro=5.
		boolean ret = super.setAllIfAbsent(map);
		Object value = map.get(F.ENDERECO);
		if(value!=null){
			for(String split : value.toString().split("\\|")){
				if(split.indexOf('=')!=-1){
					String key = split.substring(0,  split.indexOf('='));
					String  v  = split.substring(  split.indexOf('=')+1).trim();
					if(!v.isEmpty() && getEndereco(key).isEmpty()){
						if(key.equalsIgnoreCase(ENDERECO.COMPLEMENTO))
							continue;
						setEndereco(key, v);
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	public NFeEmpresa setMun(int municipio) {
		return set0IsNull("mun", municipio);
	}

	public NFeEmpresa setUF(int uf) {
		return set0IsNull("uf", uf);
	}

	public String getMun() {
		return getString("mun");
	}

	public String getIM() {
		return getString(NFeEmpresa.F.IM);
	}

	public boolean isContingencia() {
		// Depends only on a non-empty contingency justification, not on nfe_tpemis or
		// nfe_hrcontingencia.
		return !getString("nfe_justcontingencia").isEmpty();
	}
}
