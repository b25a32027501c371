/*
 * Serves each HTTP request through a Cmd object and writes what it returns as JSON or plain text.
 * service names the thread, applies the session time zone, runs the subclass init, resolves the
 * Cmd from the servlet's URL pattern, and hands it to go. go checks overload and access, sets CORS
 * headers, and calls the command method by reflection. It always closes the thread's DB connection
 * and runs freeResourcesOnException when the call fails. A ToInterfaceException becomes its own
 * HTTP status with the message as the body, and any other exception becomes 500. A static counter
 * tracks requests in flight and another numbers thread names.
 */
package telnovo.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import guru.GuruDB;

import telnovo.db.DB;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.json.Jsonnable;
import telnovo.util.Datetime;
import telnovo.util.Exceptions;
import telnovo.util.Str;

public abstract class RestServlet extends HttpServlet {

	public static class ENCODING {
		public static final String UTF_8 = "UTF-8";
	}

	public static class CONTENT_TYPE {
		public static final String APPLICATION_JSON = "application/json";
		public static final String TEXT_HTML = "text/html";
		public static final String TEXT_CSV = "text/csv";
		public static final String IMAGE_PNG = "image/png";
		public static final String TEXT_PLAIN = "text/plain";
	}

	public static class HEADER {
		public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
		public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
		public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
		public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	}

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(RestServlet.class);

	public static final Jsonnable EMPTY_JSON = new Jsonnable() {
		public String toJson() {
			return "{}";
		}

		public void printJson(PrintWriter w) {
			w.print(toJson());
		}

	};

	public static class OverloadedException extends ToInterfaceException {
		public OverloadedException(String msg) {
			super(msg);
		}

	}

	public RestServlet() {
		super();
	}

	/**
	 * The thread name and time zone are set first so that every later log line and date operation
	 * uses them. The finally block resets the thread time zone to null, so a later request on the
	 * same thread does not keep this session's zone.
	 */
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String slow = "  !!!!! ";
		Date t0 = new Date();
		// This text is only used for logging. When there is no query string, getQueryString
		// returns null and the logged text ends in "?null".
		String url = request.getMethod() + " " + request.getRequestURL() + "?" + request.getQueryString();
		try {
			setThreadName(request);
			setTimezone(request);
			LOGGER.debug((marcaDaguaMais()) + "/" + DB.getThreadCount() + "/" + DB.count + " . . . . . . . . . . . . . . . " + url);

			init(request);

			Cmd c = Cmd.getInstance(request, response, getServletPattern());
			Object result = go(c, request, response);

			// A command that returns null answers with the body "{}".
			if (result == null)
				result = EMPTY_JSON;

			if (result instanceof Jsonnable) {
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				((Jsonnable) result).printJson(response.getWriter());

			} else if (result instanceof List) {
				// A List is wrapped as {"list": ...}. A RecordList also adds its column metadata
				// under "meta" when getMeta is not null, for example
				// {"list":[row1,row2],"meta":[col1,col2]}.
				Json j = new Json();
				j.set("list", result);
				if (result instanceof RecordList) {
					List<RecordList.Column> m = ((RecordList) result).getMeta();
					if (m != null) {
						j.set("meta", m);
					}
				}

				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());
			} else if (result instanceof Object[]) {
				Json j = new Json();
				j.set("list", result);
				response.setContentType(CONTENT_TYPE.APPLICATION_JSON);
				response.setCharacterEncoding(ENCODING.UTF_8);
				j.printJson(response.getWriter());

			} else if (result instanceof String) {
				// println appends a line break after the text.
				response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
				response.setCharacterEncoding(ENCODING.UTF_8);
				response.getWriter().println(result);
			} else if (result != response) {
				throw new RuntimeException("unknown type returned:" + result.getClass().getName());
			}

		} catch (ToInterfaceException e) {
			// The stack trace goes to stderr only when the request URL contains "localhost". The
			// error is logged in every case.
			if (request.getRequestURL().toString().contains("localhost")) {
				System.err.println("*** O stacktrace abaixo aparece somente quando http://localhost/");
				e.printStackTrace();
			}
			LOGGER.error(e);
			// This is 400 for exceptions built with the message-only constructor, and 500 when no
			// HttpCode was given.
			response.setStatus(e.getHttpErrorCode());
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(e.getMessage());
		} catch (Exception e) {
			LOGGER.error("Erro no CMD", e);
			String msg = Exceptions.getMessage(e);
			response.setStatus(HttpCode.ERRO_INTERNO_500.getCode());
			response.setCharacterEncoding(ENCODING.UTF_8);
			response.setContentType(CONTENT_TYPE.TEXT_PLAIN);
			response.getWriter().println(msg);
		} finally {
			Datetime.setThreadTimezone(null);
			// Requests that took more than 1000 ms get the slow marker in front of the time.
			// marcaDaguaMenos here pairs with the marcaDaguaMais in the opening log line.
			long ms1 = Datetime.dateDiffInMiliSeconds(new Date(), t0);
			LOGGER.debug((marcaDaguaMenos()) + "/" + DB.getThreadCount() + "/" + DB.count
					+ "----------------------------- fim: " + ((ms1 <= 1000) ? "" : slow) + ms1 + " ms         "
					+ url);
		}
	}

	/**
	 * Runs after the thread name and time zone are set and before the Cmd is looked up. Whatever
	 * it throws becomes an error response.
	 */
	protected abstract void init(HttpServletRequest request) throws Exception;

	// number of requests currently being served
	private static int marcaDagua = 0;

	public static int getMarcaDagua() {
		return marcaDagua;
	}

	public static synchronized int marcaDaguaMais() {
		return ++marcaDagua;
	}

	public static synchronized int marcaDaguaMenos() {
		return --marcaDagua;
	}

	public static int threadName = 10;

	public static int getThreadCounter() {
		return threadName;
	}

	/**
	 * The counter runs 11, 12, …, 995 and then wraps to 10, so thread-name numbers stay between 10
	 * and 995. For example, at 995 the next call gives 996, which is over 995, so 10 is returned.
	 */
	public static synchronized int threadCounterMais() {
		if (++threadName > 995)
			threadName = 10;
		return threadName;
	}

	private String SERVLET_PATTERN = null;

	public String getServletPattern() {
		if (SERVLET_PATTERN == null) {
			WebServlet annot = getClass().getAnnotation(WebServlet.class);
			SERVLET_PATTERN = annot.value().length > 0 ? annot.value()[0] : annot.urlPatterns()[0];
		}
		return SERVLET_PATTERN;
	}

	public void setTimezone(HttpServletRequest request) {
		String k = timeZoneSessionAttribute();
		setTimezone(request, k);
	}

	/**
	 * getSession() with no argument creates a session when none exists. A missing or empty
	 * attribute leaves the thread time zone as it was. TimeZone.getTimeZone turns an unknown ID
	 * into GMT.
	 */
	public static void setTimezone(HttpServletRequest request, String timeZoneSessionAttribute) {
		HttpSession session = request.getSession();
		if (session != null) {
			String tz = (String) session.getAttribute(timeZoneSessionAttribute);
			if (tz != null && !tz.isEmpty()) {
				Datetime.setThreadTimezone(TimeZone.getTimeZone(tz));
			}
		}
	}

	/**
	 * Subclasses override this to read the zone ID from another session attribute.
	 */
	protected String timeZoneSessionAttribute() {
		return "timezone";
	}

	/**
	 * The counter goes just before the first '-'. For example, with counter 12, "report-x" becomes
	 * "report-12-x" and "report" becomes "report-12".
	 */
	public static void setThreadName(String pattern) {
		int p = pattern.indexOf('-');
		if (p != -1) {
			pattern = pattern.substring(0, p) + "-" + threadCounterMais() + pattern.substring(p);
		} else {
			pattern += "-" + threadCounterMais();
		}
		Thread.currentThread().setName(pattern);
	}

	/**
	 * Only an emp value above zero adds the "-e" suffix. For example, pattern "a.UserCmd/list/5"
	 * with query "emp=7&x=1" and counter 20 gives "list-20-e7": the text after "Cmd/" is cut at
	 * its next '/'.
	 */
	public static void setThreadName(String pattern, String querystring) {
		int emp = 0;
		if (querystring != null && querystring.contains("emp=")) {
			String e = querystring.substring(querystring.indexOf("emp=") + "emp=".length());
			if (e.indexOf('&') != -1) {
				e = e.substring(0, e.indexOf('&'));
			}
			emp = Str.strToInt(e);
		}
		if (pattern.contains("Cmd/")) {
			String servlet = pattern.substring(0, pattern.indexOf("Cmd/") + "Cmd".length());
			String resto = pattern.substring(pattern.indexOf("Cmd/") + "Cmd/".length());

			servlet = servlet.substring(servlet.lastIndexOf('.') + 1);
			if (resto.contains("/")) {
				resto = resto.substring(0, resto.indexOf('/'));
			}
			pattern = resto + "-";
		} else if (pattern.contains("Facade/")) {
			String servlet = pattern.substring(0, pattern.indexOf("Facade/") + "Facade".length());
			String resto = pattern.substring(pattern.indexOf("Facade/") + "Facade/".length());

			servlet = servlet.substring(servlet.lastIndexOf('.') + 1);
			if (resto.contains("/")) {
				resto = resto.substring(0, resto.indexOf('/'));
			}
			pattern = resto + "-";
		} else {
			pattern += "-";
		}

		pattern = "" + pattern + threadCounterMais() + "" + ((emp > 0) ? "-e" + emp : "");

		Thread.currentThread().setName(pattern);
	}

	/**
	 * The name is built from the path segment after "Cmd/" (checked first) or "Facade/", then the
	 * session user and company name, then the counter. For example, a URL ending "UserCmd/list/3",
	 * query "emp=7", no names in the session and counter 31 give "list-e_7-31". getSession() here
	 * creates a session for requests that have none.
	 */
	public static void setThreadName(HttpServletRequest request) {
		String p = "";
		String separador = "";
		String url = request.getRequestURL().toString();
		if (url.contains("Cmd/")) {

			String resto = url.substring(url.indexOf("Cmd/") + "Cmd/".length());

			if (resto.contains("/")) {
				resto = resto.substring(0, resto.indexOf('/'));
			}
			p += separador + resto;
			separador = "-";
		} else if (url.contains("Facade/")) {
			String resto = url.substring(url.indexOf("Facade/") + "Facade/".length());

			if (resto.contains("/")) {
				resto = resto.substring(0, resto.indexOf('/'));
			}
			p += separador + resto;
			separador = "-";
		}
		String querystring = request.getQueryString();

		// outros dados mais detalhados...
		String s = null;
		String e = null;
		HttpSession session = request.getSession();
		if (session != null) {
			s = (String) session.getAttribute("usr_nome");
			// The separator is empty until the first piece is added, so the name never starts with
			// '-'.
			if (s != null) {
				p += separador + "U_" + Str.left(s, 5).trim().replace(' ', '_');
				separador = "-";
			}

			e = (String) session.getAttribute("emp_nome");
			if (e != null) {
				p += separador + "E_" + Str.left(e, 5).trim().replace(' ', '_');
				separador = "-";
			} else if (querystring != null && querystring.contains("emp=")) {
				String ex = querystring.substring(querystring.indexOf("emp=") + "emp=".length());
				if (ex.indexOf('&') != -1) {
					ex = ex.substring(0, ex.indexOf('&'));
				}
				int emp = Str.strToInt(ex);

				p += separador + "e_" + emp;
				separador = "-";
			}

		}
		p += separador + threadCounterMais();

		Thread.currentThread().setName(p);
	}

	/**
	 * The order is fixed: the overload check, then verifyAccess, then CORS headers, then the call.
	 * A command rejected by either check is never invoked, and the thread's DB connection is
	 * closed in every outcome.
	 */
	private Object go(Cmd c, HttpServletRequest request, HttpServletResponse response) {
		Object result;
		try {
			Method method = c.getMethod();
			// Only methods annotated with Action and abortIfOverloaded set are refused under load.
			// The message-only constructor makes this a 400.
			if (method.isAnnotationPresent(Cmd.Action.class) && DB.isOverloaded()) {
				Cmd.Action action = method.getAnnotation(Cmd.Action.class);
				if (action.abortIfOverloaded()) {
					throw new OverloadedException("OVERLOADED... Please wait few minutes and try again:");

				}
			}
			c.verifyAccess();

			try {
				// The Cors annotation on either the command class or the method is enough.
				if (c.getClass().isAnnotationPresent(Cmd.Cors.class) || method.isAnnotationPresent(Cmd.Cors.class)) {
					doCORS(request, response);
				}

				Object params[] = c.getParams();

				String ms = "POST,PUT,GET,DELETE";

				// For any other HTTP method, such as OPTIONS or HEAD, the command method is not
				// called and the body is "OK". A preflight request therefore still gets the CORS
				// headers set above.
				if (ms.contains(request.getMethod())) {

					result = method.invoke(c, params);
					// AOP
					if (method.isAnnotationPresent(Cmd.LogIt.class)) {
						// LogIt logging runs only after the method returned without throwing, and
						// it receives the result.
						Cmd.LogIt a = method.getAnnotation(Cmd.LogIt.class);
						c.log(result, method.getName(), a);
					}
				} else {
					LOGGER.debug("METHOD:-----------" + request.getMethod());
					result = "OK";
				}
			} catch (OverloadedException e) {
				// This catch sits before the ToInterfaceException catch, so an overload passes
				// through without a rollback or freeResourcesOnException.
				throw (e);
			} catch (IllegalAccessException e) {
				// The transaction is rolled back and resources are freed before the reflection
				// error is wrapped, so service answers 500.
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw new RuntimeException("Error calling: " + method.getName(), e);
			} catch (IllegalArgumentException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw new RuntimeException("Argument error when calling: " + method.getName(), e);
			} catch (ToInterfaceException e) {
				DB.rollbackTransaction();
				freeResourcesOnException();
				throw e;
			} catch (InvocationTargetException e2) {
				// This branch catches exceptions thrown by the command itself, and here only
				// freeResourcesOnException runs. A ToInterfaceException is unwrapped so its HTTP
				// code survives. Any other exception is rethrown with its message, or its class
				// name when the message is null or empty.
				freeResourcesOnException();
				Throwable e3 = e2.getTargetException();
				if (e3 instanceof ToInterfaceException) {
					throw ((ToInterfaceException) e3);
				}
				String msg = e3.getMessage();
				if (msg == null || msg.isEmpty()) {
					msg = e3.getClass().getName();
				}
				throw new RuntimeException(msg, e2);

			}
		} finally {
			DB.closeThreadConnection();
		}

		return result;
	}

	public static void doCORS(HttpServletRequest request, HttpServletResponse response) {
		// Origin is preferred, and Referer is the fallback when Origin is missing or empty.
		String referer = request.getHeader("origin");
		if (referer == null || referer.isEmpty()) {
			referer = request.getHeader("referer");
		}

		if (referer != null && !referer.isEmpty()) {
			// keep only scheme and host, dropping the path
			int i = referer.indexOf('/', 8);
			if (i > 0) {
				referer = referer.substring(0, i);
			}

			LOGGER.debug("*** Cors *** - referer:" + referer);
			// only the sites of the cors.origins setting may read the answers with the session
			if (!Arrays.asList(GuruDB.getConfig().getProperty("cors.origins", "").split(",")).contains(referer)) {
				return;
			}

			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, referer);
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_METHODS, "GET,HEAD,OPTIONS,POST,DELETE,PUT");
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_HEADERS, "Access-Control-Allow-Headers, Origin," + "Accept, X-Requested-With, Content-Type, Pragma, Cache-Control, Access-Control-Request-Method, Access-Control-Request-Headers");

		} else {
			// With neither an Origin nor a Referer header, only the wildcard origin header is
			// sent, without credentials.
			LOGGER.debug("*** Cors *** - * ");
			response.setHeader(HEADER.ACCESS_CONTROL_ALLOW_ORIGIN, "*");

		}

	}

	/**
	 * Called by go when invoking the command fails. Subclasses release whatever they hold per
	 * request.
	 */
	public abstract void freeResourcesOnException();

}
