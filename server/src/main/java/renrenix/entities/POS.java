/*
 * Maps a point-of-sale terminal row onto the Entity column store, keyed by company and terminal
 * number, with fluent setters that return the same instance. Constructors set the key columns and
 * then call clearChanged to clear the change marks those setters leave. A user reservation is kept
 * in three columns: user, transaction and user hour. isOld clears all three once the reservation
 * is older than four minutes. Column names are kept in F, and the terminal listing query is kept
 * in SQL.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.json.Json;
import telnovo.util.Datetime;

@PK(columns={"emp","pos"})
public class POS extends Entity<POS> {

	public POS(){}	
	
	public POS(int emp){
		this.setEmp(emp);
		this.clearChanged();
	}
	
	public POS(int emp, int pos){
		this.setEmp(emp).setPos(pos);
		this.clearChanged();
	}
	
	public POS setEmp(int emp){
		this.set("emp", emp);
		return this;
	}
	
	public POS setPos(int pos){
		this.set(F.POS, pos);
		return this;
	}
	
	public POS setDesc(String desc){
		this.set(F.DESC, desc);
		return this;
	}
	
	public POS setInativo(boolean ativo){
		this.set(F.INATIVO, ativo);
		return this;
	}
	
	public String getDesc(){
		return this.getString(F.DESC);
	}
	
	public int getPos(){
		return this.getInt(F.POS);
	}
	
	public boolean isInativo(){
		return this.getBoolean(F.INATIVO);
	}
	
	public POS setTEF(String tef){
		return this.setEmptyIsNull(F.TEF, tef);
	}
	
	public String getTEF(){
		return this.getString(F.TEF);
	}
	
	public String getTransacao(){
		return this.getString(F.TRANSACAO);
	}
	
	public POS setHrUsr(){
		return this.setHrUsr(new Date());
	}
	
	public POS setHrPos(){
		return this.setHrPos(new Date());
	}
	
	public POS setHrPos(Date hrPOS){
		return this.set(F.HR_POS, hrPOS);
	}
	
	public POS setHrUsr(Date hrUsr){
		return this.set(F.HR_USR, hrUsr);
	}
	
	public POS setUsr(int usr){
		return this.set0IsNull("usr", usr);
	}
	
	public POS setTransacao(Json json){
		// A null argument stores SQL null in the transaction column; otherwise the text produced
		// by the object's toJson is stored.
		if(json==null) return this.setNull(F.TRANSACAO);
		return this.set(F.TRANSACAO, json.toJson());
	}
	
	public boolean hasTransacao(){
		return !this.getTransacao().isEmpty();
	}
	
	public int getUsr(){
		return this.getInt("usr");
	}
	
	/** Libera o POS (usuario, transacao e hora) se o usuario o reservou ha mais de MINUTES_OLD minutos. */
	public boolean isOld(){
		Date hrUsr = this.getHrUsr();
		// A terminal with no reservation hour is never treated as stale, so nothing is cleared.
		if(hrUsr == null) return false;		
		// Elapsed seconds are compared against 60*4 = 240: a reservation made 241 seconds ago is
		// released, while one made exactly 240 seconds ago is kept.
		if(Datetime.untilNowInSecond(hrUsr)>60*MINUTES_OLD){
			// User, transaction and reservation hour are cleared together, so the terminal is left
			// with no holder.
			this.setUsr(0);
			this.setTransacao(null);
			this.setHrUsr(null);
			return true;
		}
		return false;
	}
	private Date getHrUsr(){
		return this.getDate(F.HR_USR);
	}
	// Reservation lifetime in minutes, read only by isOld.
	static private final int MINUTES_OLD=4;
	
	public int getEmp() {
		return this.getInt("emp");
	}
	
	public static class F{
		public static final String POS = "pos";
		public static final String DESC = "pos_desc";
		public static final String SERIAL = "pos_serial";
		public static final String INATIVO = "pos_inativo";
		public static final String CNPJ = "pos_cnpj";
		public static final String TEF = "pos_tef";
		public static final String HR_POS = "pos_hrpos";
		public static final String TRANSACAO = "pos_transacao";
		public static final String HR_USR = "pos_hrusr";
		public static final String ADIQUIRENTE = "pos_adiquirente";
	}

	public static class SQL{
		
		/**
		 * Lists every terminal of one company in terminal order; the single parameter is the
		 * company number.
		 */
		public static final String PARA_GARCOM_ESCOLHER = "select * from POS p where p.Emp=? order by pos";
	}

	public POS setTef(String tef) {
		return this.setEmptyIsNull(F.TEF, tef, 150);
	}

	// Goes through setEmptyIsNull with a limit argument of 45, in the same way setTef passes 150
	// for the TEF column.
	public POS setAdiquirente(String adiquirente) {
		return this.setEmptyIsNull(F.ADIQUIRENTE, adiquirente, 45);		
	}	
}
