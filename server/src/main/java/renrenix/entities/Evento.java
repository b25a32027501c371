/*
 * Maps an event row whose key is evt alone; emp is set like the other columns but is not part of
 * the key. Setters return the entity so calls chain. An event counts as closed while evt_fechado
 * holds any value, and setFechadoNull clears it to reopen it. TIPO wraps the numeric type codes in
 * objects, while RESULTADO keeps result codes as plain ints.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Only evt identifies the row, even though the constructor also takes emp.
 */
@PK(columns = "evt")
public class Evento extends Entity<Evento> {

	public Evento(int Emp, int Evt) {
		setEmp(Emp).setEvt(Evt);
		clearChanged();
	}

	public Evento() {
	}

	public Evento setEmp(int Emp) {
		set("emp", Emp);
		return this;
	}

	public Evento setEvt(int Evt) {
		set(F.EVT, Evt);
		return this;
	}

	public Evento setUsr(int Usr) {
		set("usr", Usr);
		return this;
	}

	public Evento setUsrAtendeu(int UsrAtendeu) {
		set(F.USR_ATENDEU, UsrAtendeu);
		return this;
	}

	public Evento setTipo(int Tipo) {
		set(F.TIPO, Tipo);
		return this;
	}

	public Evento setFechadoNull() {
		set(F.FECHADO, NULL);
		return this;
	}

	public Evento setHora(Date Hora) {
		set(F.HORA, Hora);
		return this;
	}

	public Evento setFechado(Date Fechado) {
		set(F.FECHADO, Fechado);
		return this;
	}

	public Evento setExpire(Date Expire) {
		set(F.EXPIRE, Expire);
		return this;
	}

	public Evento setDesc(String Desc) {
		set(F.DESC, Desc);
		return this;
	}

	public Evento setObs(String Obs) {
		set(F.OBS, Obs);
		return this;
	}

	public Evento setIP(String IP) {
		set(F.IP, IP);
		return this;
	}

	public Evento setVd(int Vd) {
		set("vd", Vd);
		return this;
	}

	public boolean isFechado() {
		// Any non-null evt_fechado, whatever its date, counts as closed.
		return get(Evento.F.FECHADO) != null;
	}

	public int getVd() {
		return getInt("vd");
	}

	public static class TIPO {

		/**
		 * Each type is an object whose numeric code is read through ID, so GARCOM.ID is 1 and
		 * SOLICITA_MESA.ID is 2.
		 */
		public static TIPO GARCOM = new TIPO().setId(1);
		public static TIPO SOLICITA_MESA = new TIPO().setId(2);

		public int ID;

		private TIPO setId(int tipo) {
			ID = tipo;
			return this;
		}

		public static class SEGUNDOS_PARA_RESPOSTA {
		}

	}

	public static class RESULTADO {
		/**
		 * Result codes are bare ints from 1 to 4, with no wrapper type like TIPO has.
		 */
		public static final int ATENDIDO = 1;
		public static final int IGNORADO = 2;
		public static final int BANIDO = 3;
		public static final int EM_ESPERA = 4;

	}

	public static class F {

		public static final String EVT = "evt";
		public static final String TIPO = "evt_tipo";
		public static final String USR_ATENDEU = "usr_atendeu";
		public static final String FECHADO = "evt_fechado";
		public static final String HORA = "evt_hora";
		public static final String EXPIRE = "evt_expire";
		public static final String DESC = "evt_desc";
		public static final String OBS = "evt_obs";
		public static final String IP = "evt_ip";
	}

}
