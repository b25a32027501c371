/*
 * Turns a fixed-width payroll report into ledger entries. recognize hands REGEX (seven line
 * patterns), VARS (capture-group names for patterns 2, 4, 5 and 6) and docVars to the inherited
 * matcher. getRecords then reads the captured values from docVars, so recognize must run first on
 * the same instance. getRecords measures column offsets on the first employee line and reuses them
 * for all later lines. It walks each employee block and emits one Lancamento per FGTS line, dated
 * at the end of the competence month.
 */
package renrenix.financeiro.rh;

import renrenix.cmds.ConfigCmd;
import renrenix.entities.Config;
import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class RHFolha01 extends ParserLancamento {
	private static final String REGEX_HEADER1 = "^.*Folha de Pagamento.*"; // 1
	private static final String REGEX_HEADER2 = "^.*\\S*?\\s*P.GINA : \\d*.*"; // 2
	private static final String REGEX_DATAS = "^\\s*COMPET.NCIA : (\\S*)\\s*DATA DO PAGAMENTO : (\\S*)\\s*PER.ODO : (\\S*) A (\\S*).*"; // 3
	private static final String REGEX_CABECALHO = "^\\s*TRABALHADORES\\s*PROVENTOS\\s*DESCONTOS.*"; // 4
	/**
	 * Captures eight groups in VARS[4] order: the employee code and name, then the code,
	 * description and value of a provento and of a desconto.
	 */
	private static final String REGEX_FUNCIONARIO = "^\\s*(\\d+)(\\w+.*?)\\s+(\\d+)\\s(\\S.*)\\s(\\d\\S*)\\s+(\\d+)\\s(\\S.*)\\s(\\d\\S*).*"; // 5
	private static final String REGEX_FGTS = "^\\s*FGTS A RECOLHER M.S\\s+:\\s+(\\d+\\S.*)\\s.*"; // 6
	private static final String REGEX_TOTAL = "^\\s*TOTAL GERAL DE PROVENTOS.*\\s(\\d+\\S*)\\s+.*TOTAL GERAL DE DESCONTOS.*\\s(\\d+\\S*).*"; // 7
	public static final String[] REGEX = new String[]{
			REGEX_HEADER1, REGEX_HEADER2,REGEX_DATAS,REGEX_CABECALHO,REGEX_FUNCIONARIO,REGEX_FGTS,REGEX_TOTAL};

	//Variaveis do ParserLancamento
	public static final String[][] VARS = new String[7][];
	static {
		VARS[2] = new String[] { V.MES_COMPETENCIA, V.DT_PAGAMENTO, V.P0, V.P1 };
		VARS[4] = new String[] { V.COD, V.NOME, V.PROV_COD,V.PROV_DESC, V.PROV_VAL, V.DESC_COD,V.DESC_DESC, V.DESC_VAL };
		VARS[5] = new String[] { V.FGTS };
		VARS[6] = new String[] { V.TOT_PROV, V.TOT_DESC };
	}
	public static class V{
		public static final String MES_COMPETENCIA = "_mesCompetencia";
		public static final String DT_PAGAMENTO = "_dtPagamento";
		public static final String P0 = "_p0";
		public static final String P1 = "_p1";
		public static final String COD = "_COD";
		public static final String NOME = "_NOME";
		public static final String PROV_COD = "_PROV_COD";
		public static final String PROV_DESC = "_PROV_DESC";
		public static final String PROV_VAL = "_PROV_VAL";
		public static final String DESC_COD = "_DESC_COD";
		public static final String DESC_DESC = "_DESC_DESC";
		public static final String DESC_VAL = "_DESC_VAL";
		public static final String FGTS = "_FGTS";
		public static final String TOT_PROV = "_TOT_PROV";
		public static final String TOT_DESC= "_TOT_DESC";
	}

	

	/**
	 * Passed to the inherited recognize and read by getRecords under the V keys.
	 */
	public Hashtable<String, String> docVars = new Hashtable<>();

	@Override
	public boolean recognize(String texto, String... linhas) {
		return recognize(texto, linhas.length == 0 ?texto.split("\n"):linhas, REGEX, VARS, docVars);
	}

	@Override
	public String getDescricao() {
		return "RH - Folha de Pagamento - Tipo 1";
	}

	public String getLancamentoTipo() {
		return "RH | Folha";
	}

	/**
	 * Column offsets measured on the first employee line. Names ending in 0 are start indexes, and
	 * names ending in 1 are end indexes, one past the last character.
	 */
	private int pos0, posDescCod1, posDescDesc0, posDescVal1, posFgtsVal1;
	private int posNome0, posProvCod1, posProvDesc0, posProvVal1;
	private Date dtMes,dtPagamento;

	@Override
	public List<Lancamento> getRecords() throws Exception {
		// Verifica se configuraçãoo está correto
		Config configCCPassivo = ConfigCmd.getConfig(emp, Config.V.CC_PASSIVO_PESSOAL);
		// Both account settings must exist with a nonzero integer value. Their string values
		// become the prefixes of the FGTS debit and credit accounts.
		if (configCCPassivo == null || configCCPassivo.getValorInt() == 0)
			throw new ToInterfaceException("Faltando configuração de " + Config.V.CC_PASSIVO_PESSOAL.desc());
		String ccPassivo = configCCPassivo.getValorString();
		
		String ccDespesa = "";
		Config configCCDespesa = ConfigCmd.getConfig(emp, Config.V.CC_DESPESA_PESSOAL);
		if (configCCDespesa == null || configCCDespesa.getValorInt() == 0)
			throw new ToInterfaceException("Faltando configuração de " + Config.V.CC_DESPESA_PESSOAL.desc());
		ccDespesa = configCCDespesa.getValorString();

		// Testes para saber se cabeçalho e dados estão OK
		try {
			// The captured month is prefixed with day 01, e.g. "MM/YYYY" becomes "01/MM/YYYY". The
			// date is then moved to that month's last day, which every entry uses as its date.
			dtMes = Datetime.toDate_DD_MM_YYYY("01/"+docVars.get(V.MES_COMPETENCIA));			
			dtMes = Datetime.getLastDayOfMonth(dtMes);
		} catch (Exception e) {
			throw new RuntimeException("Mes de competência inválido:" + docVars.get(V.MES_COMPETENCIA));
		}
		try {
			dtPagamento = Datetime.toDate_DD_MM_YYYY(docVars.get(V.DT_PAGAMENTO));
		} catch (Exception e) {
			throw new RuntimeException("Data de pagamento inválida: " + docVars.get(V.DT_PAGAMENTO));
		}

		// calcula posições
		int i = 0;
		String linhas[] = getLinhas();
		while (i < linhas.length) {
			String l = linhas[i];
			if (l.matches(REGEX_FUNCIONARIO)) {
				// Each offset comes from finding the docVars value in this line. The search starts
				// from an earlier offset, so identical text further left is not matched.
				pos0 = l.indexOf(docVars.get(V.COD));
				posNome0 = l.indexOf(docVars.get(V.NOME), pos0);
				posProvCod1 = l.indexOf(docVars.get(V.PROV_COD), posNome0)
						+ docVars.get(V.PROV_COD).length();

				posProvDesc0= l.indexOf(docVars.get(V.PROV_DESC),posProvCod1);		
				
				posProvVal1 = l.indexOf(docVars.get(V.PROV_VAL), posProvDesc0)
						+ docVars.get(V.PROV_VAL).length();
				posDescCod1 = l.indexOf(docVars.get(V.DESC_COD), posProvVal1)
						+ docVars.get(V.DESC_COD).length();
				
				posDescDesc0= l.indexOf(docVars.get(V.DESC_DESC),posProvDesc0);

				posDescVal1 = l.indexOf(docVars.get(V.DESC_VAL), posProvVal1)
						+ docVars.get(V.DESC_VAL).length();

				// The body loop starts at the line used for measuring.
				break;
			}
			i++;
		}

		// If no employee line matched, i equals linhas.length here and an empty list is returned.
		List<Lancamento> result = new ArrayList<>();

		// Loop no corpo do documento
		try {
			while (i < linhas.length) {
				String l = linhas[i];
				
				if (l.trim().isEmpty() || !l.matches(REGEX_FUNCIONARIO)) {
					i++;
					continue;
				}

				String s0 = l.substring(pos0, posNome0);

				// The slice from the name start to the end of the provento code holds the name,
				// padding and that code. Cutting at the last space keeps the name, e.g. "ABC DEF
				// 101" gives "ABC DEF".
				String proventos = l.substring(posNome0, posProvCod1);
				
				// Descarta o que vem depois do último espaço do nome
				int sep = proventos.lastIndexOf(' ');
				int inicioCampo = 0;
				String nome = proventos.substring(0, sep).trim();

				i++;
				// Scans the lines under this employee until the next employee line or the totals
				// line, and consumes neither of them.
				while (i < linhas.length) {
					l = linhas[i];
					if (l.matches(REGEX_FUNCIONARIO)) {
						int anterior = i - 1;
						break;
					}
					if (l.matches(REGEX_TOTAL)) {
						break;
					}

					// A Lancamento is built for every scanned line, but only FGTS lines add it to
					// the result.
					Lancamento ll = new Lancamento();

					ll.set("_ordem", i);
					
					ll.setData(dtMes).setTipo("RH | Folha");
					ll.setData(dtMes);
					
					//FGTS
					if(l.matches(REGEX_FGTS)) {
						// Posição do fim do valor do FGTS, calculada uma vez
						if(posFgtsVal1 == 0) {
							// Measured once, on the first FGTS line, from the captured FGTS value.
							// A value of 0 means not yet set.
							posFgtsVal1 = l.indexOf(docVars.get(V.FGTS))+docVars.get(V.FGTS).length();
						}
						// The value is the last space-separated token up to that offset, e.g. "...
						// MES : 123,45" gives "123,45".
						String s2 = l.substring(inicioCampo, posFgtsVal1);
						int posEspaco = s2.lastIndexOf(' ');
						s2 = s2.substring(posEspaco+1);
						
						
						ll.setValor(Str.strToDouble(s2));
						// The CC_PASSIVO_PESSOAL account plus ".FGTS" is debited, and the
						// CC_DESPESA_PESSOAL account plus ".FGTS" is credited.
						ll.setCCDebCodigo(ccPassivo + ".FGTS");
						ll.setCCCredCodigo(ccDespesa + ".FGTS");
						result.add(ll);
					}
					i++;
					inicioCampo=0;
				}
				// Reaching the totals line or the end returns what was collected. Otherwise i
				// rests on the next employee line.
				if (i >= linhas.length || linhas[i].matches(REGEX_TOTAL))
					return result;
			}
		} catch (Exception e) {
			// Any failure in the body is reported with the 1-based number of the line being read.
			throw new ToInterfaceException("Erro na linha " + (i + 1) + ": " + e.getMessage());
		}

		return result;
	}
}
