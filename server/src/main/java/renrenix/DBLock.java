package renrenix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import renrenix.entities.Locker;
import telnovo.db2.Entity;

/**
 * Named locks, re-entrant per thread: an entity is locked by its class name and key. A lock
 * not released within TIMEOUT_MINUTES expires and can be taken by another thread.
 */
public class DBLock {

	private static final int TIMEOUT_MINUTES = 10;
	private static final Map<String, Locker> locks = new HashMap<String, Locker>();

	/**
	 * @return true when this call took the lock; false when this thread already held it, or when
	 *         there is no entity to lock (an NF consulted by key before it exists).
	 */
	public static boolean lock(Entity e) {
		return e != null && lock(e.getClassnameAndKey());
	}

	public static boolean lock(String lck) {
		synchronized (locks) {
			while (true) {
				Locker l = locks.get(lck);
				if (l == null || l.isExpirado()) {
					locks.put(lck, new Locker(lck, TIMEOUT_MINUTES));
					return true;
				}
				if (l.isThisThread())
					return false;
				try {
					locks.wait(200);
				} catch (InterruptedException ex) {
					throw new RuntimeException("Interrompido esperando " + lck, ex);
				}
			}
		}
	}

	/**
	 * Takes the lock without waiting; throws when another thread holds it.
	 */
	public static void lockImediate(Entity e) {
		String lck = e.getClassnameAndKey();
		synchronized (locks) {
			Locker l = locks.get(lck);
			if (l != null && !l.isExpirado() && !l.isThisThread())
				throw new RuntimeException("Bloqueado: " + lck);
			lock(lck);
		}
	}

	public static void unlock(Entity e) {
		unlock(e.getClassnameAndKey());
	}

	public static void unlock(String lck) {
		synchronized (locks) {
			Locker l = locks.get(lck);
			if (l != null && l.isThisThread()) {
				locks.remove(lck);
				locks.notifyAll();
			}
		}
	}

	/**
	 * Releases every lock of this thread.
	 */
	public static void unlockAll() {
		synchronized (locks) {
			for (Iterator<Locker> i = locks.values().iterator(); i.hasNext();) {
				if (i.next().isThisThread())
					i.remove();
			}
			locks.notifyAll();
		}
	}
}
