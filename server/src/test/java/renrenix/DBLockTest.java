/*
 * Checks DBLock with two threads on one Empresa. A second lock by the holding thread returns false
 * instead of waiting. Another thread is refused by lockImediate with a message naming the entity,
 * and blocks in lock until unlockAll runs on the test thread.
 */
package renrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import renrenix.entities.Empresa;

public class DBLockTest {

	@Test
	public void aLockIsReentrantForItsThreadAndMakesOthersWait() throws Exception {
		Empresa e = new Empresa(7);
		assertTrue(DBLock.lock(e));
		assertFalse(DBLock.lock(e));
		// A single-thread executor runs every task below on the same thread, so the lock it waits
		// for and the unlock in finally belong to one owner.
		ExecutorService outra = Executors.newSingleThreadExecutor();
		try {
			assertEquals("Bloqueado: Empresa-7", outra.submit(() -> {
				try {
					DBLock.lockImediate(e);
					return "";
				} catch (RuntimeException ex) {
					return ex.getMessage();
				}
			}).get());
			Future<Boolean> espera = outra.submit(() -> DBLock.lock(e));
			try {
				espera.get(500, TimeUnit.MILLISECONDS);
				throw new AssertionError("took a lock held by another thread");
			} catch (TimeoutException esperando) {
			}
			DBLock.unlockAll();
			// After unlockAll, the waiting lock must return true within 5 seconds.
			assertTrue(espera.get(5, TimeUnit.SECONDS));
		} finally {
			outra.submit(() -> DBLock.unlock(e)).get();
			outra.shutdown();
		}
	}
}
