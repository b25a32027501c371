/*
 * Maps a named lock row keyed by a string onto Entity, recording which thread took it, when, and
 * when it expires. The timed constructor fills all of these from the current thread and clock.
 * isThisThread and isExpirado compare the stored row against the calling thread and the present
 * time.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;
import telnovo.util.Datetime;

@PK( columns={ Locker.F.LCK } )
public class Locker extends Entity<Locker>{

	public Locker() {
	}

	// Does not call clearChanged, so every column set here stays marked as changed.
	public Locker(String lck, int timeOutMinutes){
		setLck(lck);
		setThreadId();
		setThreadName();
		setHora(timeOutMinutes);
	}
	
	public static class F{
		public static final String LCK = "lck";
		public static final String HORA = "lck_hora";
		public static final String EXPIRA = "lck_expira";
		public static final String THREAD_ID = "lck_threadid";
		public static final String THREAD_NAME = "lck_threadname";
	}

	public Locker setLck(String lck){
		set(F.LCK, lck);
		return this;
	}

	public Locker setHora(int timeOutMinutes){
		Date d = new Date();
		set(F.HORA, d);
		set(F.EXPIRA, Datetime.sumMinutes(d, timeOutMinutes));
		return this;
	}
	public Locker setThreadId(){
		set(F.THREAD_ID, Thread.currentThread().getId());
		return this;
	}
	
	public Locker setThreadName(){
		set(F.THREAD_NAME, Thread.currentThread().getName());
		return this;
	}

	public Date getHora(){
		return getDate(F.HORA);
	}
	public Date getExpira(){
		return getDate(F.EXPIRA);
	}
	
	public boolean isThisThread(){
		// The thread id is read as a double and compared with the current id cast to double. The
		// name must also match exactly.
		return getDouble(F.THREAD_ID)==(double) Thread.currentThread().getId() && getString(F.THREAD_NAME).equals(Thread.currentThread().getName());
	}
	
	public boolean isExpirado(){
		// True only once the expiry time is strictly earlier than now.
		return (getExpira().compareTo(new Date())<0); 
	}

}
