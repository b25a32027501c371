/*
 * Validates CPF and CNPJ numbers by their two check digits, and e-mail addresses by shape alone.
 */
package telnovo.util;

public class Tools {

	public static boolean isCPF(String s) {
		return digitosVerificadoresOk(s, 11, new int[] { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 });
	}

	public static boolean isCNPJ(String s) {
		return digitosVerificadoresOk(s, 14, new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 });
	}

	public static boolean isEMail(String s) {
		return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	// The two check digits of a CPF or CNPJ (modulo 11); a number made of one repeated digit is refused.
	private static boolean digitosVerificadoresOk(String s, int tamanho, int[] pesos) {
		if (s == null)
			return false;
		// Dots, dashes, slashes and spaces are stripped first, so formatted numbers pass as well
		// as bare digits.
		String n = s.replaceAll("[.\\-/\\s]", "");
		if (!n.matches("\\d{" + tamanho + "}") || n.matches("(\\d)\\1*"))
			return false;
		for (int dv = tamanho - 2; dv < tamanho; dv++) {
			int soma = 0;
			for (int i = 0; i < dv; i++)
				soma += (n.charAt(i) - '0') * pesos[pesos.length - dv + i];
			int resto = soma % 11;
			// A remainder of 0 or 1 asks for the digit 0, any other for 11 minus it: a sum of 103
			// leaves 4 and wants 7.
			if (n.charAt(dv) - '0' != (resto < 2 ? 0 : 11 - resto))
				return false;
		}
		return true;
	}
}
