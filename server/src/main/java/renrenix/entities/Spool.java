/*
 * Declares only the column names of a print spool row with an auto-increment key, holding a lookup
 * key, base64 data, inclusion and print times and a pending flag. Callers read and write the row
 * through the Entity base by these names.
 */
package renrenix.entities;

import telnovo.db2.Entity;
import telnovo.db2.PK;

@PK(columns = { Spool.F.SPL }, autoIncrement = true)
public class Spool extends Entity<Spool> {
	public static class F {
		public static final String SPL = "spl";
		public static final String CHAVE = "spl_chave";
		public static final String DADOS = "spl_dados64";
		public static final String HORA_INCLUSAO = "spl_hrinclusao";
		public static final String HORA_IMPRESSAO = "spl_hrimpressao";
		public static final String PENDENTE = "spl_pendente";
	}
}
