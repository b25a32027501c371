/*
 * An unchecked exception whose message RestServlet sends as plain text under its HttpCode's
 * status. The message-only constructor means 400, and the cause constructor sets no code, which
 * gives 500.
 */
package telnovo.web;

public class ToInterfaceException extends RuntimeException {

	private HttpCode errorCode;

	public ToInterfaceException(String msg) {
		this(HttpCode.REQUISICAO_INVALIDA_400, msg);

	}

	public ToInterfaceException(HttpCode errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public ToInterfaceException(HttpCode errorCode) {
		this(errorCode, errorCode.getDefaultMsg());
	}

	public ToInterfaceException(String msg, Exception e) {
		super(msg, e);
	}

	public int getHttpErrorCode() {
		return errorCode == null ? 500 : errorCode.getCode();
	}
}
