/*
 * Entity over the columns named in F; its only setter writes usr.
 */
package renrenix.entities;

import telnovo.db2.Entity;

public class Notalegal extends Entity<Notalegal> {
	/**
	 * Column names for this entity, mixing the lower-case nta with names prefixed by Nta_.
	 */
	public static class F {
		public static final String NTA = "nta";
		public static final String DATA = "Nta_Data";
		public static final String VALOR = "Nta_Valor";
		public static final String PROTOCOLO = "Nta_Protocolo";
		public static final String LON = "Nta_Lon";
		public static final String LAT = "Nta_Lat";
		public static final String CNPJ = "Nta_Cnpj";
		public static final String RECLAMADA = "Nta_Reclamada";
		public static final String CREDITO = "Nta_Credito";
		public static final String DT_CREDITO = "Nta_DtCredito";
		public static final String SITUACAO = "Nta_CreditoSituacao";
		public static final String ACEITA = "Nta_Aceita";
		public static final String HR_INCLUSAO = "Nta_HrInclusao";
	}
	public Notalegal setUsr(int usr){
		set("usr", usr);
		return this;
	}
}
