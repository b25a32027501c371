/*
 * Parses a weekly schedule string of '|'-separated day entries such as "1/09:00~23:59", where "*"
 * stands for any day, with an optional leading "xx% " discount. It answers whether a given day and
 * time fall inside that day's window. Times are compared as zero-padded HH:MM strings.
 */
package renrenix.cmds;

import java.util.Date;

import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class GradeHorario {

	private double percDesconto;

	private String[] dias;
	
	public GradeHorario(String s) {
		
		//--Extrai Percentual de desconto da grade
		// Formato: xx% grade
		if (s.matches("\\d+.*\\%\\s.*")){
			
			// For "15% 1/09:00~18:00", "15%" becomes "15 " and then 15.0. Without the prefix the
			// discount stays 0.
			percDesconto = Str.strToDouble( s.substring(0, s.indexOf(' ')).replace('%',' ') );
			s = s.substring(s.indexOf(' ')+1).trim();
		}

		String[] dias = s.split("\\|");
		this.dias = dias;
	}

	private String getDia(int d) {
		for (int i=0; i<dias.length; i++) {
			// The first matching entry wins, so a "*" entry placed before a day's own entry
			// shadows it.
			if (dias[i].startsWith("*") || dias[i].startsWith(""+d))
				return dias[i];
		}
		return null;
	}
	
	public boolean podeAgora() {
		Date hoje = new Date();
		int dow = Datetime.dayOfWeek(hoje);
		return pode(dow, hoje);
	}
	
	public boolean pode(int dia, Date hora) {
		String s = getHorario(dia);
		if (s==null || s.isEmpty()) 
			return false;
		
		if (!s.matches("\\d\\d\\:\\d\\d\\~\\d\\d\\:\\d\\d"))
			throw new ToInterfaceException("Formatacao de horário errada. Deve ser, por exemplo: [1/09:00~23:59]. está como ["+s+"]");
		
		String h0 = s.substring(0, s.indexOf('~'));
		String h1 = s.substring(s.indexOf('~')+1);

		String h = Datetime.toStr_HH_MM(hora);
		
		// Both ends are inclusive, so 23:59 passes for "09:00~23:59". A window whose start is
		// later than its end never matches.
		return h.compareTo(h0)>=0 && h.compareTo(h1)<=0;
	}
	
	public String getHorario(int dia) {
		String s = getDia(dia);
		if (s==null) return null;
		
		if (s.indexOf('/')==-1)
			throw new ToInterfaceException("Erro de configuração de horário. Deve ser, por exemplo: [1/09:00~23:59]. está como ["+s+"]");
		
		s = s.substring(s.indexOf('/')+1);
		return s; 
	}

	public double getPercentualDesconto() {
		return percDesconto;
	}
}
