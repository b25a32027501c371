/*
 * Callback pair that ThreadTransaction calls to commit or undo an object.
 */
package telnovo.transaction;

public interface Transactional {
	
	void commit() ;
	
	void rollback();
}
