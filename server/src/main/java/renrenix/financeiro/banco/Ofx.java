/*
 * Reads OFX bank statements in the one-tag-per-line form, where a value is the rest of the line
 * after its opening tag. getRecords takes BANKID and ACCTID from the header, finds the statement's
 * account in the CC table by ACCTID, and then builds one entry from each STMTTRN block. The
 * account and the note about an ambiguous or missing match are applied to every entry.
 */
package renrenix.financeiro.banco;

import renrenix.entities.CC;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.List;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class Ofx extends ParserLancamento {
	/**
	 * Unlike the other parsers here, numbering starts at 1.
	 */
	private int ordem = 1;
	private CC ccConta;
	private String bankId;
	private String acctId;
	private String obsCCConta = "";

	@Override
	public boolean recognize(String texto, String... linhas) {
		if (linhas.length == 0)
			linhas = texto.split("\n");

		for (String l: linhas)
			if (l.contains("<OFX>"))
				return true;
		
		return false;
	}

	@Override
	public List<Lancamento> getRecords() throws Exception {
		String[] linhas = getLinhas();

		//Conta
		int i = 0;
		// The header scan ends at ACCTID, so a BANKID appearing after it is never read.
		while (i < linhas.length) {
			String l = linhas[i];
			
			l=l.trim();
			
			if (l.startsWith("<BANKID>")) bankId = l.substring("<BANKID>".length()); 
			else if (l.startsWith("<ACCTID>")) {
				acctId = l.substring("<ACCTID>".length());
				break;
			}
			
			i++;
		}
		
		// The same two-step lookup as the Itaú parser, keyed by the account id.
		List<CC> ccs = new CC().retrieveListParameters("select * from CC where emp=? and ? like cc_padrao", emp, acctId);
		if (ccs.size() == 0) {
			ccs = new CC().retrieveListParameters("select * from CC where emp=? and locate(concat('|',?,'|'), concat('|',cc_padrao, '|'))>0",
					emp, acctId);

			if (ccs.size() == 0)
				obsCCConta = "CC? [" + acctId + "]";
		}

		if (ccs.size() > 1) {
			String msg = "";
			for (int i1 = 1; i1 < ccs.size(); i1++)
				;
			for (CC cc : ccs)
				msg += cc.getCodigo() + " ";

			obsCCConta = "Outros CC=[" + msg.trim() + "] para '" + acctId + "'";
		}

		if (ccs.size() > 0)
			ccConta = ccs.get(0);
		
		List<Lancamento> result = new ArrayList<Lancamento>();
		for (i = 0; i < linhas.length; i++) {
			if (!linhas[i].trim().startsWith("<STMTTRN>")) continue;

			Lancamento ll = new Lancamento();
			
			boolean positivo = false;
	
			// Shares i with the outer loop, so the outer increment moves past the closing tag.
			for (; i < linhas.length; i++) {
				String l = linhas[i].trim();
				
				if (l.startsWith("</STMTTRN>")) break;
				// Only the first eight characters, the date in YYYYMMDD form, are kept; any time
				// part is dropped.
				if (l.startsWith("<DTPOSTED>")) ll.setData(Datetime.toDate_YYYYMMDD(l.substring("<DTPOSTED>".length()).substring(0, 8)));
				else
				if (l.startsWith("<TRNAMT>")) {
					double d = Str.strToDouble(l.substring("<TRNAMT>".length()));
					// A zero amount counts as not positive and is booked on the debit side.
					positivo = d>0;
					ll.setValor(Math.abs(d));

					if (ccConta != null) {
						if (positivo)
							ll.setCCCredCodigo(ccConta.getCodigo()).setCCCredito(ccConta.getCC());
						else
							ll.setCCDebCodigo(ccConta.getCodigo()).setCCDebito(ccConta.getCC());
					}
				} else
				if (l.startsWith("<FITID>")) {
					String s = l.substring("<FITID>".length());
					// The side depends on positivo, so TRNAMT must come before FITID in the block;
					// otherwise the id goes to the debit document.
					if (positivo) ll.setDocCredito(s);
					else ll.setDocDebito(s);
				} else
				if (l.startsWith("<MEMO>")) {
					String s = l.substring("<MEMO>".length());
					ll.setDesc(s);
				}
			}
			
			if (!obsCCConta.isEmpty())
				ll.setObs(obsCCConta);
			

			ll.setTipo("Banco | Extrato");
			ll.set("_ordem",ordem++);
			
			ccPadrao.setCCPadrao(ll, emp, ll.getDesc(), !positivo);
			result.add(ll);
		}
	
		return result;
	}

  @Override
  public String getDescricao() {
    return "OFX";
  }

}
