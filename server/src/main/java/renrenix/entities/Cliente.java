/*
 * Maps a row keyed by emp and cli whose setters clean incoming text before storing it. Digit
 * fields go through Str.onlyDigits, free-text fields go through Str.noStrangeChars, and most
 * fields are written through setEmptyIsNull, often with a numeric third argument. Each cleaning
 * setter tests for null first, so the Str helpers never receive null. E-mail and phone validation
 * are recorded as timestamp columns, and the matching is methods report true whenever that column
 * is non-null.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Str;

@PK(columns = {"emp", "cli"})
public class Cliente extends Entity<Cliente> {
	public static class F {
		public static final String BAIRRO = "cli_bairro";
		public static final String CEP = "cli_cep";
		public static final String CIDADE = "cli_cidade";
		public static final String CLI = "cli";
		public static final String CPF = "cli_cpf";
		public static final String DOCUMENTO = "cli_documento";	//Documento alternativo do cliente, ex. CNH, passaporte, 
		public static final String DT_CADASTRO = "cli_dtcadastro";
		public static final String DT_NASCIMENTO = "cli_dtnasc";
		public static final String DT_ULTIMA = "cli_dtultima";
		public static final String EMAIL = "cli_email";
		public static final String ENDERECO = "cli_endereco";
		public static final String FONE = "cli_fone";
		public static final String ID_EXTERNO = "cli_idexterno";
		public static final String NOME = "cli_nome";
		public static final String OBS = "cli_obs";
		/**
		 * Define, se/quando o cliente concordou com a política de privacidade (lgpd).
		 */
		public static final String POLITICA = "cli_politica";
		public static final String PONTO_REFERENCIA = "cli_pontoreferencia"; // onde mora, referencia para entregar;
		public static final String PROMOCOES = "cli_promocoes";       //se concordou com o recebimento de promocoes
		public static final String SEXO = "cli_sexo";
		public static final String TIPO_DOCUMENTO = "cli_tipodocumento";
		public static final String UF = "cli_uf";
		public static final String VALIDOU_EMAIL = "cli_validouemail";
		public static final String VALIDOU_FONE = "cli_validoufone";

	}
	
	public static class SQL {
	}

	public Cliente() {
	}
	
	public Cliente(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	// setEmp runs before setCli through the chained return, and clearChanged comes only after both
	// key columns are set.
	public Cliente(int emp,int cli) {
		setEmp(emp).setCli(cli);
		clearChanged();
	}

	public Cliente setEmp(int emp) {
		set("emp",emp);
		return this;
	}

	public String getNome(){
		return getString(F.NOME);
	}
	
	// cli goes through set0IsNull while emp uses plain set, so the two key columns take different
	// paths into the row.
	public Cliente setCli(int cli) {
		set0IsNull(F.CLI, cli);
		return this;
	}
	
	public Cliente setCPF(String s) {
		setEmptyIsNull(F.CPF, s!=null?Str.onlyDigits(s):s);
		return this;
	}

	public Cliente setFone(String s) {
		setEmptyIsNull(F.FONE, s);
		return this;
	}

	// Two setters write F.EMAIL: this one runs the value through Str.noStrangeChars, while
	// setEMail below stores it as given, so which method is called changes what is stored.
	public Cliente setEMAIL(String s) {
		return setEmptyIsNull(F.EMAIL, s!=null?Str.noStrangeChars(s):s);
	}

	public int getCli() {
		return getInt(F.CLI);
	}
	
	public int getEmp() {
		return getInt("emp");
	}

	public String getCpf(){
		return getString(F.CPF);
	}

	public Cliente setNome(String s) {
		return setEmptyIsNull(F.NOME, s!=null?Str.noStrangeChars(s):s, 100);
	}

	public Cliente setEndereco(String s){
		return setEmptyIsNull(F.ENDERECO, s!=null?Str.noStrangeChars(s):s, 200);
	}

	public Cliente setBairro(String s){
		return setEmptyIsNull(F.BAIRRO, s!=null?Str.noStrangeChars(s):s, 100);
	}

	public Cliente setCidade(String s){
		return setEmptyIsNull(F.CIDADE, s!=null?Str.noStrangeChars(s):s, 100);
	}

	// UF is stored without any character cleanup, unlike the name and address setters.
	public Cliente setUF(String s){
		return setEmptyIsNull(F.UF, s, 2);
	}

	public Cliente setIdExterno(String s){
		return setEmptyIsNull(F.ID_EXTERNO, s, 45);
	}

	public Cliente setCEP(String s){
		return setEmptyIsNull(F.CEP, s!=null?Str.onlyDigits(s):s, 10);
	}


	public Cliente setPontoReferencia(String s) {
		return setEmptyIsNull(F.PONTO_REFERENCIA, s!=null?Str.noStrangeChars(s):s, 100);
	}


	public String getEndereco(){
		return getString(F.ENDERECO);
	}

	public String getEMail(){
		return getString(F.EMAIL);
	}

	public String getBairro(){
		return getString(F.BAIRRO);
	}

	public String getCidade(){
		return getString(F.CIDADE);
	}

	public String getUF(){
		return getString(F.UF);
	}

	public String getFone(){
		return getString(F.FONE);
	}

	public String getCEP(){
		return getString(F.CEP);
	}
	
	public Cliente setDtUltima(Date d){
		return set(F.DT_ULTIMA, d);
	}
	
	public Cliente setDtCadastro(Date d){
		return set(F.DT_CADASTRO, d);
	}
	
	public Cliente setDtNascimento(Date d){
		return set(F.DT_NASCIMENTO, d);
	}
	
	// Writes the same column as setDtUltima, and both store the given date unchanged.
	public Cliente setUltima(Date d){
		return set(F.DT_ULTIMA,d);
	}

	public	Cliente setSexo(String sexo){
		return setEmptyIsNull(F.SEXO, sexo, 1);
	}

	public	Cliente setObs(String obs){
		return setEmptyIsNull(F.OBS, obs, 200);
	}

	public Date getDtNascimento(){
		return getDate(F.DT_NASCIMENTO);
	}

	public Date getDtCadastro(){
		return getDate(F.DT_CADASTRO);
	}	
	
	public Date getDtUltima(){
		return getDate(F.DT_ULTIMA);
	}

	public Cliente setEMail(String s) {
		return setEmptyIsNull(F.EMAIL, s);
	}

	// Returns true once the column holds any value. setValidouEMail fills it with the current
	// time, and this class has no method that clears it again.
	public boolean isValidouEMail(){
		return !isNull(F.VALIDOU_EMAIL);
	}

	public boolean isValidouFone(){
		return !isNull(F.VALIDOU_FONE);
	}

	// Stamps the moment of the call with new Date(), which is the value isValidouEMail checks for.
	public Cliente setValidouEMail(){
		return set(F.VALIDOU_EMAIL,new Date());
	}

	public Cliente setValidouFone(){
		return set(F.VALIDOU_FONE,new Date());
	}

	public String getDocumento(){
		return getString(F.DOCUMENTO);
	}

	public String getTipoDocumento(){
		return getString(F.TIPO_DOCUMENTO);
	}

	public Cliente setDocumento(String s){
		return setEmptyIsNull(F.DOCUMENTO,s,45);
	}

	public Cliente setTipoDocumento(String s){
		return setEmptyIsNull(F.TIPO_DOCUMENTO,s,10);
	}

	public String getObs(){
		return getString(F.OBS);
	}

	public String getIdExterno(){
		return getString(F.ID_EXTERNO);
	}

	
}
