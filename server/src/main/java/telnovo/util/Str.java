/*
 * Provides string helpers that parse numbers leniently, format money with a comma as the decimal
 * mark, filter characters against fixed sets, and handle Portuguese text, such as singular forms
 * and capitalisation. Most filters go through only() or replaceChars(), which test each character
 * against a set from CHARS. The number parsers turn null or unparsable input into 0 instead of
 * throwing. The money formatters share money(), which rounds with Util.round2 and then truncates
 * to two digits.
 */
package telnovo.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Str
{
    /**
     * singular() returns these words unchanged; the pipes around each entry, with one appended
     * there, make it match only whole words.
     */
    public static final String NAO_TEM_SINGULAR = "|ESDRAS|ANTES|LATES|LATTES|SCHWEPPES";
	
	/**
	 * Maps English three-letter weekday abbreviations to Portuguese ones and is filled once by the
	 * static block.
	 */
	static Hashtable<String, String> diasDaSemana = new Hashtable<>();
	
	static
	{
		diasDaSemana.put("Sun", "Dom");
		diasDaSemana.put("Mon", "Seg");
		diasDaSemana.put("Tue", "Ter");
		diasDaSemana.put("Wed", "Qua");
		diasDaSemana.put("Thu", "Qui");
		diasDaSemana.put("Fri", "Sex");
		diasDaSemana.put("Sat", "Sab");
	}

	public static void main(String[] args) throws Exception
	{
		String desc = "Ot\u00e1vio L\u00e9\u00e7\u00f1\u00c1\u00c4\t";
		desc = onlyLettersAndNumbers(noStrangeChars(noAccent(desc)));
		System.out.println(desc);
	}

	/**
	 * A count of zero or less gives an empty string.
	 */
	public static String repl(String s, int count)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			result.append(s);
		}
		return result.toString();
	}

	public static int strToInt(String value)
	{
		if (value == null)
			return 0;
		try
		{
			// Everything from the first '.' is dropped and the rest is reduced to digits, so
			// "1,234" gives 1234 and "-12.9" gives -12, truncated rather than rounded. A value too
			// large for int throws inside and returns 0.
			if (value.indexOf('.') != -1)
				value = value.substring(0, value.indexOf('.'));
			
			value=value.trim();
			boolean negative = value.startsWith("-");
			
			value=onlyDigits(value);
			// Leading zeros are stripped, so an all-zero string ends up empty and returns 0.
			while (value.startsWith("0"))
				value = value.substring(1);
			
			if (value.isEmpty())
				return 0;

			return new Integer(value.trim()) * (negative ? -1 : 1);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static long strToLong(String value)
	{
		if (value == null)
			return 0;
		try
		{
			// Unlike strToInt, no characters are filtered, so "1,5" or "12a" fails to parse and
			// gives 0.
			if (value.indexOf('.') != -1)
				value = value.substring(0, value.indexOf('.'));

			return new Long(value.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static boolean noLetterOrNumber(Object obj)
	{
		if (obj == null)
			return true;

		return noLetterOrNumber(obj.toString());
	}

	public static class CHARS
	{
		public static final String alphaChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		public static final String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";
		public static final String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		public static final String alphaAndDigitChars = alphaChars + "0123456789";
		public static final String digitChars = "0123456789";

		public static final String numericAndPointChars = ".,0123456789";

		public static final String symbols = ".,!@#$%\ufffd&*()-_=+[{]}/?;:.>,<|'\"`~\\^";

		public static final String notStrangeChars = alphaAndDigitChars + symbols + "áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ ";

		/**
		 * acentos and naoAcentos are parallel: each char of acentos maps to the char at the same
		 * index of naoAcentos, so both must keep the same length and order.
		 */
		public static final String acentos = "áãàâäéêëíïóôõöúüçñÑÁÃÀÂÄËÉÊÍÖÓÔÕÚÜÇ";
		public static final String naoAcentos = "aaaaaeeeiioooouucnNAAAAAEEEIOOOOUUC";
		
		public static final String vogais = "AEIOUaeiou";
	}

	/** Basta uma letra ou número. Não pode brancos e símbolos */
	public static boolean noLetterOrNumber(String s)
	{
		if (s == null) return true;

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// Accented letters, spaces and symbols do not count, so "é !" returns true.
			if (CHARS.alphaAndDigitChars.indexOf(c) != -1) return false;
		}

		return true;
	}

	public static String noAccent(String s)
	{
		if (s == null) return null;

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			// For example, "ção" becomes "cao".
			int index = CHARS.acentos.indexOf(c);

			if (index != -1)
			{
				sb.append(CHARS.naoAcentos.charAt(index));
			}

			else sb.append(c);
		}

		return sb.toString();
	}

	public static String noSymbol(String s, char replaceChar)
	{
		return replaceChars(s, CHARS.symbols, replaceChar);
	}

	public static String replaceChars(String s, String chars, char replaceChar)
	{
		if (s == null) return null;

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			if (chars.indexOf(c) != -1) sb.append(replaceChar);

			else sb.append(c);
		}

		return sb.toString();
	}

	public static String onlyLettersAndNumbers(Object obj)
	{
		if (obj == null)
			return "";

		return onlyLettersAndNumbers(obj.toString());
	}

	/** Removes symbols, blanks and accented chars */
	public static String onlyLettersAndNumbers(String s)
	{
		return only(s, CHARS.alphaAndDigitChars);
	}

	public static String onlyLetters(String s)
	{
		return only(s, CHARS.alphaChars);
	}
	public static String onlyLettersAndNumbersAnd(String s, String chars)
	{
		return only(s, CHARS.alphaAndDigitChars + chars);
	}

	/**
	 * Keeps the chars found in chars, in their order; null gives "", unlike noAccent and
	 * replaceChars, which return null.
	 */
	public static String only(String s, String chars)
	{
		if (s == null)
		{
			return "";
		}

		StringBuffer sb = new StringBuffer("");

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			if (chars.indexOf(c) != -1)
			{
				sb.append(c);
			}
		}

		return sb.toString();
	}

	public static String onlyDigits(String s)
	{
		return only(s, CHARS.digitChars);
	}

	public static String onlyLettersAndSpace(String s)
	{
		return only(s, CHARS.alphaChars + " " + CHARS.acentos);
	}

	public static String onlyNumericAndPoint(String s)
	{
		return only(s, CHARS.numericAndPointChars);
	}

	public static String lastChars(String s, int len)
	{
		if (s == null) return null;

		if (s.length() > len)
		{
			s = s.substring(s.length() - len, s.length());
		}

		return s;
	}

	public static String firstChars(Object o, int len)
	{
		if (o == null) return null;

		String s = o.toString();

		if (s.length() > len)
		{
			s = s.substring(0, len);
		}

		return s;
	}

	/**
	 * Null becomes "", and a string shorter than len, or a len of -1, returns the whole string.
	 */
	public static String left(String s, int len)
	{
		if (s == null)
			return "";
		if (s.length() < len)
			return s;
		if (len == -1)
			return s;

		return s.substring(0, len);
	}

	/**
	 * Walks back from index over characters in tokenChars and returns that run; for example s =
	 * "ab 12x" with digits and index 5 gives "12". If every char before index belongs to
	 * tokenChars, the whole prefix is returned.
	 */
	public static String previousToken(String s, String tokenChars, int index)
	{
		String token = s.substring(0, index);

		for (int i = token.length() - 1; i >= 0; i--)
		{
			if (tokenChars.indexOf(token.charAt(i)) == -1)
			{
				token = token.substring(i + 1);
				break;
			}
		}

		return token;
	}

	/** Usar substituir ponto por vírgula caso seja necessária uma formatação maior, como 0.0001, por exemplo. */
	public static String doubleWithComma(double d)
	{
		String result = "" + d;

		// Whole numbers print without decimals (3.0 gives "3"); otherwise Java's double text has
		// its '.' swapped for ',', so 2.5 gives "2,5".
		if (Math.round(d) == d) result = "" + Math.round(d);
		else
		{
			result = result.substring(0, result.indexOf('.')) + ',' + result.substring(result.indexOf('.') + 1);
		}

		return result;
	}

	public static String moneyNZ(String currency, double d)
	{
		if (d == 0) return "";
		return money(currency, d);
	}

	public static String moneyInt(String currency, double d)
	{
		// Rounds to whole units and then cuts the comma part, so 12.6 gives "$13,00" and then
		// "$13".
		String result = money(currency, Math.round(d));
		if (result.indexOf(',') != -1) result = result.substring(0, result.indexOf(','));
		return result;
	}

	/**
	 * Example: currency "$" and d = -1234.567; round2 gives -1234.57, the sign is removed,
	 * BigDecimal gives "1234.57", and the result is "-$1234,57". No thousands separator is added.
	 */
	public static String money(String currency, double d)
	{
		d = Util.round2(d);

		String menos = "";
		if (d < 0)
		{
			menos = "-";
			d = d * -1;
		}

		// setScale(2) always yields a '.', which the split below relies on, and the appended "00"
		// guarantees two fraction digits.
		String result = BigDecimal.valueOf(d).setScale(2, RoundingMode.DOWN).toPlainString();
		String x = result.substring(0, result.indexOf('.'));
		String y = result.substring(result.indexOf('.') + 1) + "00";

		return menos + currency + x + "," + y.substring(0, 2);
	}

	public static String money(String currency, String d)
	{
		return money(currency, strToDouble(d));
	}

	/** COM ponto para os decimais */
	public static double strToDouble(String s)
	{
		// Any '-' anywhere makes the result negative. Both ',' and '.' act as decimal marks, but
		// only the last one splits the whole part from the fraction; for example "1.234,5" gives
		// whole "01234", that is 1234, and fraction 0.5, so 1234.5.
		if (s == null) return 0;
		int m = 1;
		
		if(s.indexOf('-') >=0)m = -1;
		
		s=onlyNumericAndPoint(s);
		if (s.isEmpty()) return 0;
		
		double decimal =0;
		
		s = s.replace(",", ".");
		
		if (s.indexOf('.') >= 0)
		{
			// The "00" lets "12." parse as 0.00, and the "0" prefix lets ".5" give a whole part of
			// 0.
			String ss = "0." + s.substring(s.lastIndexOf('.') + 1) + "00";
			decimal = Double.parseDouble(ss);
			s = onlyDigits("0"+s.substring(0,s.lastIndexOf('.')));
		}
		
		return m * (strToInt(s) + decimal);
	}

	public static String noStrangeChars(String s)
	{
		return only(s, CHARS.notStrangeChars);
	}

	public static String str0(String s, int length)
	{
		return str0(strToInt(s), length);
	}

	/**
	 * Pads with zeros to length, and a sign goes in front without counting toward it: str0(-7, 3)
	 * gives "-007". Extra digits are cut from the left: str0(12345, 3) gives "345".
	 */
	public static String str0(int i, int length)
	{
		boolean negativo = false;
		if (length < 1) return "";
		if (i < 0) negativo = true;
		if (negativo) i = -i;
		String s = repl("0", length) + i;

		return (negativo ? "-" : "") + right(s, length);
	}

	/**
	 * length must not exceed s.length().
	 */
	public static String right(String s, int length)
	{
		return s.substring(s.length() - length);
	}

	public static String doubleToStr2decimais(double d)
	{
		return BigDecimal.valueOf(Util.round2(d)).setScale(2, RoundingMode.DOWN).toPlainString();
	}

	public static String doubleToStr4decimais(double d)
	{
		return BigDecimal.valueOf(Util.round4(d)).setScale(4, RoundingMode.DOWN).toPlainString();
	}

	public static String doubleNoDecimalsIf0(double n)
	{
		String result = "" + n;

		// Only a ".0" ending is dropped, so 5.0 gives "5" and 5.25 stays "5.25".
		if (result.endsWith(".0")) result = result.substring(0, result.indexOf('.'));

		return result;
	}

	public static String doubleEmptyIf0(double n)
	{
		if (n == 0) return "";
		else return doubleNoDecimalsIf0(n);
	}

	public static String firstToken(String s)
	{
		s = s.trim();

		// The string is split only when it contains a space; "ab-c d" gives "ab", while "ab-c" is
		// returned whole.
		if (s.contains(" "))
		{
			String[] ss = s.split(" |,|\\.|\\(|\\-|\\*|\\\\|\\/|\\<|\\>");
			for (String token:ss)
			{
				if (!token.isEmpty())
					return token;
			}

			return s;
		}
		else return s;
	}

	public static boolean ehVogal(String tok, int i)
	{
		// An index out of range gives false instead of throwing.
		if (i < 0 || tok.length() <= i) return false;
		return CHARS.vogais.indexOf(tok.charAt(i)) != -1;
	}

	/**
	 * Suffixes are compared in capitals, and the first branch that matches decides: "ANIMAIS"
	 * gives "ANIMAL", "LIMOES" gives "LIMAO", and "FLORES" gives "FLOR" because the 'O' before
	 * "RES" is a vowel.
	 */
	public static String singular(String tok)
	{
		if ((Str.NAO_TEM_SINGULAR + "|").contains("|"+tok+"|")) return tok;

		if (tok.equals("CAMPUS")) tok = "CAMPI";
		else if (tok.endsWith("AIS")) tok = tok.substring(0, tok.length()-2) + "L";
		else if (tok.endsWith("AOS")) tok = tok.substring(0, tok.length()-1);
		else if (tok.endsWith("OES")) tok = tok.substring(0, tok.length()-3) + "AO";
		else if (tok.endsWith("ZES") || tok.endsWith("SES"))
			tok = tok.substring(0, tok.length()-2);
		else if (tok.endsWith("RES") && ehVogal(tok, tok.length()-4))
			tok = tok.substring(0, tok.length()-2);
		else if (tok.endsWith("TEIS")) tok = tok.substring(0, tok.length()-3) + "IL";
		else if (tok.endsWith("AIS") || tok.endsWith("EIS") || tok.endsWith("OIS"))
			tok = tok.substring(0, tok.length()-2) + "L";
		else if (tok.endsWith("ES")) tok = tok.substring(0, tok.length()-1);
		else if (tok.endsWith("US")) { if (tok.equals("PERUS")) tok = "PERU"; }
		else if (tok.endsWith("AS")||tok.endsWith("ES")||tok.endsWith("OS")) tok = tok.substring(0, tok.length()-1);

		return tok;
	}

	public static int countChar(String s, char d)
	{
		int result = 0;

		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == d) result++;
		}

		return result;
	}

	public static String moneyEconomize(String currency, double d)
	{
		// Amounts above 100 are rounded to whole units, zero gives "", and a ",00" ending is cut,
		// so 150.4 gives "$150".
		if (d > 100) d = Math.round(d);
		String result = moneyNZ(currency, d);
		if (result.endsWith("00")) result = result.substring(0, result.length() - 3);
		return result;
	}

	public static String moneySem00(String currency, double d)
	{
		String result = money(currency, d);
		if (result.endsWith("00")) result = result.substring(0, result.length() - 3);
		return result;
	}

	public static String repl(Character c, int n)
	{
		return repl(""+c, n);
	}
	
	/** Mantém o primeiro caractere de cada palavra e passa o resto para minúsculas; preposições (exceto no início) ficam em minúsculas e algarismos romanos não mudam */
	public static String maiusculasMinusculas(String s)
	{
		// Delimiters come back as tokens and are copied unchanged. The listed prepositions are
		// lowercased only after the first token, while single chars and the listed Roman numerals
		// stay as they are; "CASA DE PEDRA" gives "Casa de Pedra".
		StringTokenizer st = new StringTokenizer(s, "/., |:()[]{}*&#$!@_=+\\?<>'", true);
		String result = "";
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			if ("|DE|DA|DO|DOS|DAS|COM|\u00c0|NA|EM|".contains("|"+tok+"|") && !result.isEmpty()) tok = tok.toLowerCase();
			else if (tok.length() != 1 && !"|II|III|IV|VI|VII|VIII|IX|".contains("|"+tok+"|"))
				tok = tok.substring(0, 1)+tok.substring(1).toLowerCase();
			result += tok;
		}
		return result;
	}
}
