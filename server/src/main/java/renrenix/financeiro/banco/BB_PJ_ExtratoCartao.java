/*
 * Turns a tab-separated credit card statement into Lancamento records. recognize checks only for
 * the header and at least the record layout, and captures no document variables. getRecords skips
 * everything up to and including the header. After that, it turns each line that matches the
 * record pattern into a record and ignores all other lines.
 */
package renrenix.financeiro.banco;

import renrenix.entities.Lancamento;
import renrenix.financeiro.ParserLancamento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class BB_PJ_ExtratoCartao extends ParserLancamento {
    private static final String REGEX_CABECALHO = "^Data.*?\\t+Lan.amentos.*?\\t+Valor.*?\\t+Cart.o.*";

    // Data, descrição, valor e cartão mascarado, separados por tabulação.
    private static final String REGEX_REGISTRO = "^(\\d{2}\\/\\d{2}\\/\\d{4}) \\t(.*?) \\tR\\$ \\t(\\d+\\S*?\\,\\d\\d).* \\t(\\d.*\\*+.*)$";

	public static final String[] REGEX = {
			 REGEX_CABECALHO
			, REGEX_REGISTRO
    };

    public static class V { }

    /**
     * Java fills the rows with null, so no pattern captures variables.
     */
    public static final String[][] VARS = new String[REGEX.length][];

    private int ordem;
    private int contador;

    @Override
    public boolean recognize(String texto, String... linhas) {
        return recognize(texto, (linhas.length == 0 ? texto.split("\n") : linhas), REGEX, VARS, null);
    }

    @Override
    public List<Lancamento> getRecords() throws Exception {
        String[] linhas = getLinhas();
        int i;
        for (i = 0; i < linhas.length; i++) {
            String l = linhas[i];

            if (l.matches(REGEX[0])) {
                i++;
                break;
            }
        }

        List<Lancamento> result = new ArrayList<>();
        for (; i < linhas.length; i++) {
            String l = linhas[i];

            try {
                if (l.trim().isEmpty()) {
                    continue;
                }
                if (l.matches(REGEX_REGISTRO)) {
                	Lancamento ll = getLancamento(l);
                	if (ll != null) {
                		ll.set("_ordem", ordem++);
                		result.add(ll);
                	}
				}
            } catch (Exception e) {
                throw e;
            }
        }
        return result;
    }

    private Lancamento getLancamento(String l) throws Exception {
    	Lancamento result = new Lancamento();

    	result.setTipo("Cartao | Extrato");

    	Pattern pattern = Pattern.compile(REGEX_REGISTRO);
    	
    	Matcher matcher = pattern.matcher(l);
    	
    	// This call has to run before the group calls; the caller has already made sure the line
    	// matches.
    	matcher.matches();

    	String s = matcher.group(1);
    	Date d = Datetime.toDate_DD_MM_YYYY(s);

    	result.setData(d);

    	s = matcher.group(3);
    	result.setValor(Str.strToDouble(s));
		
    	s = matcher.group(2);
    	result.setDesc(s);

    	// The classification lookup runs twice on the same record: first with the description and
    	// true, then with the masked card number and false.
    	ccPadrao.setCCPadrao(result, emp, s, true);

    	s = matcher.group(4);
    	ccPadrao.setCCPadrao(result, emp, s, false);

    	return result;
	}

    @Override
    public String getDescricao() {
        return "BB-PJ - Extrato Cartão";
    }
}
