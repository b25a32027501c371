// Stand-in for the NFeConstantes of the NF-e library (not served by any registry): the status
// codes and tag values that the project names.
package nfe;

public class NFeConstantes {

	public static class CSTAT {
		// 100 Autorizado o uso da NF-e, 150 Autorizado o uso da NF-e, autorizacao concedida fora de prazo
		public static boolean isAutorizadoNFe(String cStat) {
			return "100".equals(cStat) || "150".equals(cStat);
		}
	}

	public static class TAG {
		public static class ISSQN {
			// items of the services list (LC 116/2003) as the layout writes them
			public static class CListServ {
				public static final String ESTACIONAMENTO_11_01 = "11.01";
				public static final String EXECUCAO_DE_MUSICA_12_06 = "12.06";
			}
		}
	}
}
