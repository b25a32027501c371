/*
 * Maps one day's time-clock record for a user, keyed by company, user and date. Punches live in a
 * single text column as entries joined by '|', and each entry holds type, timestamp, IP and system
 * joined by '/'. addBatida appends to that text, and getBatidasArray splits it back into Batida
 * objects. calculaCampos stores that array under a separate underscore-prefixed column. Minute
 * totals and the approving user are set through plain setters.
 */
package renrenix.entities;

import java.io.PrintWriter;
import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.json.JsonCodec;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;

@PK(columns={"emp","usr", "pto_data"})
public class Ponto extends Entity<Ponto> {
	
	public static class TIPO{
		public static final String ENTRADA = "ENTRADA";
		public static final String SAIDA = "SAIDA";
		public static final String MAL_FORMADO = "MAL_FORMADO";
		public static final String INFORMAR_HORAS = "Informar Horas";
		/**
		 * The entries that start with '*' mark whole-day statuses; when the stored punch text
		 * starts with '*', getBatidasArray returns no punches.
		 */
		public static final String[] tipos = new String[]{
			"*Folga", "*Falta", "*Atestado", "*Licença", "*Suspenso", "*Abono", INFORMAR_HORAS
		};
		static public final String ABONO="*Abono";
		
	}
	public static class Batida implements Jsonnable {
		public static final String SEPARADOR = "|";
		public static final String SEPARADOR_CAMPO = "/";
		public String tipo;
		public Date data;
		public String ip;
		public String so;
		
		public Batida(String b){
			// '/' is escaped because split takes a regex; a text such as
			// ENTRADA/<datetime>/<ip>/<so> yields the four fields in that order.
			String[] bb = b.split("\\"+SEPARADOR_CAMPO);
			try{
				this.tipo=bb[0];
				this.data=Datetime.toDate_YYYY_MM_DD_HH_MM_SS(bb[1]);
				this.ip=bb[2];
				this.so=bb[3];
			}catch(Exception e){
				// A missing field or an unparseable date lands here: the type becomes MAL_FORMADO:
				// plus the raw text, and any fields not yet read stay null.
				this.tipo=TIPO.MAL_FORMADO+":"+b;
				e.printStackTrace();
			}
		}
		
		@Override
		public String toJson() {
			// Each field goes through JsonCodec, including the null fields left by a malformed
			// entry.
			String result = "{\"tipo\":"+JsonCodec.toJson(this.tipo)+",\"data\":"+JsonCodec.toJson(this.data)+",\"ip\":"+JsonCodec.toJson(this.ip)+",\"so\":"+JsonCodec.toJson(this.so)+"}";
			return result;
		}

		@Override
		public void printJson(PrintWriter writer) {
			writer.print(this.toJson());
		}
	}
	

	
	public Ponto(int emp, int usr, Date data){
		this.setEmp(emp).setUsr(usr).setData(data);
		this.clearChanged();
	}
	
	public Ponto(int emp, int usr){
		this.setEmp(emp).setUsr(usr);
		this.clearChanged();
	}
	
	public Ponto(){}
	
	public Ponto setData(Date data){
		this.set(F.DATA, data);
		return this;
	}
	
	public Ponto setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public Ponto setUsr(int usr){
		this.set("usr", usr);
		return this;
	}
	
	public int getEmp(){
		return this.getInt("emp");
	}
	
	public int getUsr(){
		return this.getInt("usr");
	}
	
	public Date getData(){
		return this.getDate(F.DATA);
	}
	
	public Ponto.Batida[] getBatidasArray(){
		
		String bbS = this.getString(F.BATIDAS);
		// Checked before splitting: a status text such as *Folga, or an empty column, gives an
		// empty array.
		if(bbS.startsWith("*") || bbS.isEmpty()) return new Batida[0];
		
		// '|' is escaped for the regex split; the result keeps one slot per piece.
		String[] bb = bbS.split("\\"+Batida.SEPARADOR);
		Batida[] result = new Batida[bb.length];
		for(int i=0;i<bb.length;i++){
			// Empty pieces, as produced by '||', leave their slot null, so callers must allow null
			// elements.
			if(bb[i]==null||bb[i].isEmpty()) continue;
			result[i]= new Batida(bb[i]);
		}
		return result;
	}
	
	public Ponto addBatida(String batida) {
		String s = this.getString(F.BATIDAS);
		// The separator is added only when text already exists, so the first punch has no leading
		// '|'.
		if(!s.isEmpty()) s+=Batida.SEPARADOR;
		
		return this.set(F.BATIDAS, s+batida);		
	}
	
	public void calculaCampos() {
		Batida[] bs = this.getBatidasArray();
		// The parsed array is written to '_pto_batidas', while the raw text column is left as it
		// was.
		this.set("_"+F.BATIDAS, bs);
		
	}
	
	public static class F{
		public static final String DATA = "pto_data";
		public static final String BATIDAS = "pto_batidas";
		public static final String HOMOLOGOU = "usr_homologou";
		public static final String MINUTOS = "pto_minutos";
		public static final String MINUTOS_NOTURNOS = "pto_minutosnoturnos";
		public static final String MINUTOS_EXTRAS50 = "pto_minutosextras50";
		public static final String MINUTOS_EXTRAS100 = "pto_minutosextras100";
	}


	public String getBatidas() {
		return this.getString(F.BATIDAS);
	}
	
	public Ponto setBatidas(String bb) {
		return this.set(F.BATIDAS,bb);
	}

	public Ponto setMinutos(int minutos){
		return this.set(F.MINUTOS, minutos);
	}

	public Ponto setMinutosNoturnos(int minutosNoturnos){
		return this.set(F.MINUTOS_NOTURNOS, minutosNoturnos);
	}

	public Ponto setMinutosExtras50(int minutosExtras50){
		return this.set(F.MINUTOS_EXTRAS50, minutosExtras50);
	}

	public Ponto setMinutosExtras100(int minutosExtras100){
		return this.set(F.MINUTOS_EXTRAS100, minutosExtras100);
	}
	
	public void setUsrHomologou(int usr){
		this.set(F.HOMOLOGOU, usr);
	}
}
