/*
 * Turns a text bank statement for a checking account, laid out in fixed-width columns, into a list
 * of Lancamento entries. The statement date, agency and account are read from docVars, which
 * recognize passes to the inherited matcher, so recognize has to run before getRecords. getRecords
 * looks up the matching CC, takes column offsets from the header line and then walks the following
 * lines, handing each to a helper that builds a balance, a regular or a future entry. The pos*
 * fields hold those offsets and are shared by every helper, so they are set before any helper
 * reads them.
 */
package renrenix.financeiro.banco;

import renrenix.Constantes;
import renrenix.entities.CC;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class BB_PJ_ExtratoCc extends ParserLancamento {
	public static class V {
		public static final String AGENCIA = "_agencia";
		public static final String CONTA = "_conta";
		public static final String DT_EXTRATO = "_dtextrato";
	}
	
	/**
	 * Each REGEX_* constant is tested with String.matches, so it must match the whole line. The
	 * one exception is the find-free REGEX_FUTURO, which only matches a line that holds exactly
	 * that title.
	 */
	private static final String REGEX_AGENCIA="^Ag.ncia\\s+(\\d\\S*\\-\\S).*";
	private static final String REGEX_CABECALHO="^\\s+Dt. movimento.*Dt. balancete.*Hist.rico.*Documento.*Valor R\\$.*Saldo.*";
	private static final String REGEX_CABECALHO_FUTURO="Data.*Lan.amento.*Documento.*Valor";
	private static final String REGEX_CONTA="^Conta corrente\\s+?(\\d\\S*\\-\\S)\\s.*";
	private static final String REGEX_DATA_HORA="^\\s+(\\d{2}\\/\\d{2}\\/\\d{4}\\s\\d{2}\\:\\d{2}\\:\\d{2}).*";
	private static final String REGEX_FINAL="^.*Transa..o efetuada com sucesso por.*";
	private static final String REGEX_FUTURO="Lan\u00e7amentos futuros";
	private static final String REGEX_REGISTRO="^\\s*(\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d)\\s*(\\w.*)\\s(\\S*\\d+,\\d\\d)\\s(C|D)\\s*";
	private static final String REGEX_SALDO="^.*\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d.*S A L D O.*\\d\\S*,\\d\\d\\s(C|D)";
	private static final String REGEX_SALDO_ALTERIOR="^.*\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d.*Saldo Anterior\\s*\\d\\S*,\\d\\d\\s(C|D)\\s*";
	private static final String REGEX_SEPARADOR="^-------*.*";
	private static final Logger LOGGER = Constantes.LOGGER;
	/**
	 * Line patterns handed to the inherited recognize in this order. VARS is aligned with it by
	 * index, so entries 2, 3 and 4 capture the statement datetime, the agency and the account.
	 */
	public static final String[] REGEX= new String[]{
		"^\\=+", "^.*Extrato conta corrente\\s+\\S+.*", REGEX_DATA_HORA, REGEX_AGENCIA, REGEX_CONTA, 
		REGEX_SEPARADOR, "^Lan.amentos.*", REGEX_SEPARADOR, REGEX_CABECALHO, REGEX_SEPARADOR, REGEX_FINAL
	};
	public static final String[][] VARS = new String[][] {
		null, null, {V.DT_EXTRATO}, {V.AGENCIA}, {V.CONTA}
	};
	/**
	 * Filled during recognition. getRecords and getIdentificadorCC read it afterwards.
	 */
	public Hashtable<String,String> docVars=new Hashtable<>();
	private CC ccConta = null;
	private String obsCCConta = "";
	private Date dExtrato;
	/**
	 * Column offsets derived from the header row. For example, if "Valor R$" starts at index 80,
	 * posCD0 = 80+8-1 = 87 is where the C/D flag sits, and posValor1 = 86 ends the value text.
	 */
	private int posCD0, posSaldoCD0, posData0, posData1, posDoc1, posHistorico0, posSaldoValor1, posValor1;
	@Override
	public boolean recognize(String texto, String...linhas) {
		return recognize(texto, linhas.length==0? texto.split("\n"): linhas, REGEX, VARS, docVars);
	}

	/**
	 * Keeps counting across calls on the same instance. It is not reset in getRecords.
	 */
	private int ordem;
	@Override
	public List<Lancamento> getRecords() throws Exception {
		//retrieve CC
		String identificador=getIdentificadorCC();
		// The first lookup treats cc_padrao as a SQL LIKE pattern matched against "agency
		// account".
		List<CC> ccs=new CC().retrieveListParameters("select * from CC where emp=? and ? like cc_padrao", emp, identificador);
		if (ccs.size()==0){
			// Fallback that treats cc_padrao as a '|'-separated list and needs an exact item. For
			// example, '|9999-9 1-1|' is found inside '|1234-5 67890-1|9999-9 1-1|'.
			ccs=new CC().retrieveListParameters("select * from CC where emp=? and locate(concat('|',?,'|'), concat('|',cc_padrao, '|'))>0", emp, identificador);
			if (ccs.size()==0)
				obsCCConta="CC? ["+identificador+"]";
		}
		// When several CCs match, the first one is still used, and the codes of all of them are
		// recorded as an observation on every entry.
		if (ccs.size()>1){
			String msg="";
			for (int i=1; i<ccs.size();i++);
			for (CC cc: ccs)
				msg+=cc.getCodigo()+" ";
			obsCCConta="Outros CC=["+msg.trim()+"] para '"+identificador+"'";
		}
		if (ccs.size()>0)
			ccConta=ccs.get(0);
						
		try {
			// Expects dd/MM/yyyy HH:mm:ss, as captured by REGEX_DATA_HORA.
			dExtrato=Datetime.toDate_DD_MM_YYYY_HH_MM_SS(docVars.get(V.DT_EXTRATO));
		} catch(Exception e){
			throw new RuntimeException("Data de extrato inv\u00e1lida: "+docVars.get(V.DT_EXTRATO));
		}
		String[] linhas=getLinhas();
		int i=0;
		for (; i<linhas.length; i++){
			String linha=linhas[i];
			// Entries can only be read after this header, because the offsets come from where each
			// title lies in it. If no header is found, i ends at linhas.length and the result is
			// empty.
			if (linha.matches(REGEX_CABECALHO)){
				posData0=linha.indexOf("Dt. movimento");
				posData1=posData0+"Dt. movimento".length();
				posHistorico0=linha.indexOf("Hist");
				posDoc1=linha.indexOf("Documento")+"Documento".length();
				posCD0=(linha.indexOf("Valor R$")+"Valor R$".length())-1;
				posValor1=posCD0-1;
				posSaldoCD0=(linha.indexOf("Saldo")+"Saldo".length())-1;
				posSaldoValor1=posSaldoCD0-1;
				//begin records
				i++;
				break;
			}
		}
		
		boolean futuro=false;
		List<Lancamento> result = new ArrayList<>();
		for (; i<linhas.length; i++){
			String linha = linhas[i];
			try {
				if (linha.trim().isEmpty())
					continue;
				if (linha.matches(REGEX_FINAL))
					break;
				
				// A line indented to the history column, or a day-balance line, carries no entry
				// of its own. Indented continuation lines are consumed through linhas[i+1] in
				// getLancamento.
				if (linha.startsWith(Str.repl(" ", posHistorico0)) || linha.matches(REGEX_SALDO)) //nova pagina
					continue;
				
				// Once the future-entries title appears, every later record is parsed as a future
				// entry.
				if (linha.matches(REGEX_FUTURO))
					futuro=true;
				else if (linha.matches(REGEX_CABECALHO_FUTURO)) { //nova pagina
					posData0 = linha.indexOf("Data");
					posHistorico0=linha.indexOf("Lan\u00e7amento");
					posDoc1=linha.indexOf("Documento")+"Documento".length();
					posCD0 = linha.indexOf("Valor")+"Valor".length()-1;
					posValor1 = posCD0-1;

				} else {
					Lancamento lancamento=null;
					if (linha.matches(REGEX_SALDO_ALTERIOR))
						lancamento = getLancamentoSaldo(linha);
					else if (linha.matches(REGEX_REGISTRO)) {
						if (futuro)
							lancamento = getLancamentoFuturo(linha);
						else
							lancamento = getLancamento(linha, linhas[i+1]);
					} else
						continue;
					if (lancamento!=null) {
						lancamento.set("_ordem", ordem++);
						result.add(lancamento);
					}
				}
			} catch(Exception e){
				// Reports the 1-based line number along with the cause.
				throw new ToInterfaceException("Erro na linha "+(i+1)+": "+e.getMessage(), e);
			}
		}
		return result;
	}
	/**
	 * Builds a posted entry from fixed columns. linha1 is the next line and may extend the
	 * description.
	 */
	private Lancamento getLancamento(String linha, String linha1) throws Exception {
		// A line too short to reach the C/D column yields no entry.
		if (linha.length()<=posCD0)
			return null;
		boolean credito = linha.charAt(posCD0)=='C';
		Lancamento result = new Lancamento();
		result.setTipo("Banco | Extrato");
		// Valor do lançamento
		String sValor=linha.substring(posDoc1, posValor1).trim();
		// With an empty value column, the amount and its C/D flag are taken from the balance
		// columns instead.
		if (sValor.isEmpty()){
			credito = linha.charAt(posSaldoCD0)=='C';
			sValor=linha.substring(posCD0+1, posSaldoValor1).trim();
		}
		result.setValor(Util.round3(Str.strToDouble(sValor)));
		//CC
		if (ccConta!=null){
			if (credito)
				result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
			else
				result.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
		}
		if (!obsCCConta.isEmpty())
			result.setObs(obsCCConta);
		// Data do lançamento
		String data=linha.substring(posData0, posHistorico0).trim();
		// Keeps only the date when a time follows it.
		if (data.contains(" ")) // data + hh:mm
			data=data.substring(0, data.indexOf(' '));
		Date d=Datetime.toDate_DD_MM_YY(data);
		result.setData(d);

		// Documento
		String doc = linha.substring(0, posDoc1);
		// The document is the last blank-separated token before the end of the Documento column.
		doc=doc.substring(doc.lastIndexOf(' ')).trim();
		if (doc.matches("^\\w.*\\d")) // começa com alfanumérico
			doc=telnovo.util.Str.onlyNumericAndPoint(doc);
		if (!doc.isEmpty()) {
			if (credito)
				result.setDocCredito(doc);
			else
				result.setDocDebito(doc);
		}
		// Descricao do lançamento
		String hist = linha.substring(posHistorico0, posDoc1-doc.length()).trim();
		// A next line indented past the date column continues the description and is joined with "
		// - ".
		if (linha1.startsWith(Str.repl(" ", posData1)))
			hist+=" - "+linha1.trim();
		// Collapses runs of blanks into single spaces.
		while (hist.contains("  "))
			hist = hist.replaceAll("  ", " ");
		result.setDesc(hist);
		result.set("cc_padrao", getPadraoReconhecimento(hist));
		ccPadrao.setCCPadrao(result, emp, hist, !credito);
		return result;
	}
	/**
	 * Recognition patterns for descriptions. Their capture groups form the key stored in
	 * cc_padrao.
	 */
	String[] REGEX_PADRAO={
		"\\d* (Transfer.ncia Agendada) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
		"\\d* (Transfer.ncia enviada) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
		"\\d* (Transfer.ncia recebida) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
		"\\d* (Transferido para Poupan\u00e7a) - \\d\\S*\\s(\\d*)\\s(\\d\\S*)\\s(.*)",
		"\\d* (Compra com Cart.o) - \\d\\S*\\s\\d\\S*\\s(\\S*.*)",
		"(\\d* Cielo Vendas D.bito)",
		"(\\d* Cielo Vendas Cr.dito)",
		"(\\d* Resgate)\\s(.*)",
		"\\d* (TED-).*? - (\\d*)\\s(\\d*)\\s(\\d*)\\s(.*)",
	};
	/**
	 * Returns the groups of the first whole-match pattern, each preceded by '*' and with a final
	 * '*' added, or null when none matches. For example, "123 Resgate Fundo X" gives "*123
	 * Resgate*Fundo X*".
	 */
	private String getPadraoReconhecimento(String hist) {
		for (String regex: REGEX_PADRAO){
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(hist);
			if (matcher.matches()){
				String result = "";
				for (int k=1; k<=matcher.groupCount(); k++)
					result+="*"+matcher.group(k);
				return result+"*";
			}
		}
		return null;
	}
	private Lancamento getLancamentoFuturo(String linha) throws Exception {
		// In future lines the C/D flag is the last non-blank character, not a fixed column.
		boolean credito = linha.trim().endsWith("C");
		Lancamento result = new Lancamento();
		result.setTipo("Banco | Extrato");
		// Valor do lançamento
		String sValor=linha.substring(posDoc1, posValor1).trim();
		result.setValor(Str.strToDouble(sValor));
		//CC
		if (ccConta!=null){
			if (credito)
				result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
			else
				result.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
		}
		if (!obsCCConta.isEmpty())
			result.setObs(obsCCConta);
		// Data do lançamento
		String data=linha.substring(posData0, posHistorico0).trim();
		if (data.contains(" ")) // data + hh:mm
			data=data.substring(0, data.indexOf(' '));
		Date d=Datetime.toDate_DD_MM_YYYY(data);
		result.setData(d);

		// Documento
		String doc = linha.substring(0, posDoc1);
		doc=doc.substring(doc.lastIndexOf(' ')).trim();
		if (doc.matches("^\\w.*\\d")) // começa com alfanumérico
			doc=telnovo.util.Str.onlyNumericAndPoint(doc);
		if (!doc.isEmpty()) {
			if (credito)
				result.setDocCredito(doc);
			else
				result.setDocDebito(doc);
		}
		// Descricao do lançamento
		String hist = linha.substring(posHistorico0, posDoc1-doc.length()).trim();
		while (hist.contains("  "))
			hist = hist.replaceAll("  ", " ");
		result.setDesc(hist);
		ccPadrao.setCCPadrao(result, emp, hist, !credito);
		return result;
	}

	/**
	 * Records a balance (setSaldo) read between the value flag and the balance flag. The account
	 * is always placed on the credit side.
	 */
	private Lancamento getLancamentoSaldo(String linha) throws Exception {
		Lancamento result = new Lancamento();
		result.setTipo("Banco | Extrato");
		// Valor do lançamento
		String sValor=linha.substring(posCD0+1, posSaldoCD0).trim();
		result.setSaldo(Str.strToDouble(sValor));
		//CC
		if (ccConta!=null)
			result.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
		if (!obsCCConta.isEmpty())
			result.setObs(obsCCConta);
		// Data do lançamento
		String data=linha.substring(posData0, posHistorico0).trim();
		if (data.contains(" ")) // data + hh:mm
			data=data.substring(0, data.indexOf(' '));
		Date d=Datetime.toDate_DD_MM_YYYY(data);
		result.setData(d);
		// Descricao do lançamento
		result.setDesc("Saldo Extrato - final do dia");
		return result;
	}

	@Override
	public String getDescricao() {
		return "BB-PJ - Extrato Conta Corrente";
	}
	public String getIdentificadorCC(){
		// Key used in both CC lookups, for example "1234-5 67890-1".
		return docVars.get(V.AGENCIA)+" "+docVars.get(V.CONTA);
	}
}
