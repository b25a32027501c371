/*
 * Groups Transactional objects per thread in a shared table keyed by thread id, so that a later
 * commitCurrent or rollbackCurrent on the same thread calls commit or rollback on each object
 * registered there, then empties the group. appendToCurrent creates the thread's group on first
 * use. The commit and rollback entry points do nothing when the thread has no group. A group stays
 * in the table after commit or rollback; only its set is cleared.
 */
package telnovo.transaction;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

//TODO alterar: não é transação... apenas uma forma de agrupar o rollback...
public class ThreadTransaction {
	private static Hashtable<Long, ThreadTransaction> instances = 
			new Hashtable<Long, ThreadTransaction>();
	
	private Set<Transactional> objects;
	
	public static void rollbackCurrent() {
		ThreadTransaction current = getInstance(false);
		if(current != null)
			current.rollback();
	}
	public static void commitCurrent() {
		ThreadTransaction current = getInstance(false);
		if(current != null)
			current.commit();
	}
	
	public static void appendToCurrent(Transactional obj) {
		ThreadTransaction current = getInstance(true);
		current.append(obj);
	}
	
	/**
	 * Objects equal by equals/hashCode are added once, so each one is committed or rolled back
	 * once per round.
	 */
	private boolean append(Transactional obj) {
		if(objects.contains(obj))
			return false;
		
		objects.add(obj);
		return true;
	}
	
	public static boolean start() {
		ThreadTransaction current = getInstance(false);
		if(current != null) {
			create();
			return true;
		}
		return false;
	}
	
	public ThreadTransaction() {
		objects = new HashSet<Transactional>();
	}
	
	private void commit() {
		for(Transactional t:objects)
			t.commit();
		
		objects.clear();
	}
	
	private void rollback() {
		for(Transactional t:objects)
			t.rollback();
			
		objects.clear();
	}
	
	private static ThreadTransaction getInstance(boolean create) {
		ThreadTransaction result = instances.get(Thread.currentThread().getId());
		if(create && result == null) 
			result = create();
		
		
		return result;
	}

	private static ThreadTransaction create() {
		ThreadTransaction result = new ThreadTransaction();
		instances.put(Thread.currentThread().getId(), result);
		return result;
	}
		
	
	
}
