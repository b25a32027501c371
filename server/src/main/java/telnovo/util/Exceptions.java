package telnovo.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Exceptions {

	public static String getStackTraceAsString(Exception e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/**
	 * The message of the innermost cause that has one, or the class name of e.
	 */
	public static String getMessage(Exception e) {
		String result = null;
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().isEmpty())
				result = t.getMessage();
		}
		return result == null ? e.getClass().getName() : result;
	}

	/**
	 * "class.method" of the method that called the method calling this one.
	 */
	public static String getCallerMethod() {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		StackTraceElement e = st[Math.min(3, st.length - 1)];
		return e.getClassName() + "." + e.getMethodName();
	}
}
