/*
 * An unchecked exception that carries only a message.
 */
package telnovo.util;

public class MyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MyException(String msg) {
		super(msg);
	}
}
