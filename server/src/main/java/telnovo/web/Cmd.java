/*
 * Routes an HTTP request to an action method on a Cmd subclass picked from the request URI, and
 * gives that subclass helpers for parameters, sessions, cookies, roles and forwarding. The string
 * form of getInstance splits the URI into a class name and a method name, loads and instantiates
 * the class by reflection, and binds the request, response, method and pattern through private
 * chained setters. Callers can then run verifyAccess, which checks Security roles against
 * _getUserRoles, and getParams, which builds the argument array from Param-annotated parameters
 * converted by fromString. Each getInstance call creates a new instance, so request state is never
 * shared between calls.
 */
package telnovo.web;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class Cmd
	{
		/**
		 * Shared by every instance; verifyAccess and log write to it at debug level.
		 */
		private static final Logger	LOGGER	= Logger.getLogger(Cmd.class);

		/**
		 * A runtime marker with no members, allowed on methods and on types.
		 */
		@Target({ ElementType.METHOD, ElementType.TYPE })
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Cors
			{

			}

		/**
		 * Binds one action-method parameter to a request parameter; getParams reads it through
		 * reflection at call time.
		 */
		@Target({ ElementType.PARAMETER })
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Param
			{
				// Marks "no default". A real default equal to this string cannot be expressed.
				public final static String	SEM_DEFAULT	= "*&^%";	

				/**
				 * When true, the parameter is automatically filled. Example: idEmpresa, tipoUsuario(administrador,etc)
				 * ...
				 */
				boolean autofill() default false;

				// Used only when autofill is false and the request has no parameter of that name;
				// the default still goes through fromString.
				String defaultValue() default SEM_DEFAULT;

				// The key passed to request.getParameter, and the name getParamAutoFill receives.
				String name();					
			}

		/**
		 * Carries the parameter names that log prints.
		 */
		@Target({ ElementType.METHOD })
		@Retention(RetentionPolicy.RUNTIME)
		public @interface LogIt
			{
				// An empty array prints as "()" in the log line.
				String[] params() default {};
			}

		/**
		 * setMethod accepts a method only if it carries this annotation, so it decides which
		 * methods can be reached from a URL.
		 */
		@Target({ ElementType.METHOD })
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Action

			{
				public boolean abortIfOverloaded() default false;	
			}

		/**
		 * It has no Target, so it can sit on a class or a method; verifyAccess reads both places.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		public @interface Security
			{
				/**
				 * An empty list makes verifyAccess skip the check for that level.
				 */
				public String[] roles() default {};
			}

		public static Cmd getInstance(HttpServletRequest request, HttpServletResponse response, String servletPattern)
			{
				// replaceAll takes a regex, so the asterisk is escaped; every asterisk is removed,
				// not just a trailing one.
				if (servletPattern.contains("*"))
					servletPattern = servletPattern.replaceAll("\\*", "");
				String uri = request.getRequestURI();
				// The first occurrence of the pattern in the URI is the one used.
				int index = uri.indexOf(servletPattern);
				if (index == -1)
					throw new RuntimeException("usage: <servlet-pattern>/<classname>/<method>" + " [" + uri + "]");
				// The segment goes straight to Class.forName, so it must be a fully qualified
				// binary class name.
				String classname = uri.substring(servletPattern.length() + index);
				index = classname.indexOf('/');
				if (index == -1)
					throw new RuntimeException("usage: <servlet-pattern>/<classname>/<method>" + " [" + uri + "]");
				String methodname = classname.substring(index + 1);
				classname = classname.substring(0, index);
				index = methodname.indexOf('/');
				if (index != -1)
					methodname = methodname.substring(0, index);
				try
					{
						// The class is loaded without initializing it, so its static code does not
						// run unless it passes the Cmd check and is instantiated.
						Class<?> c = Class.forName(classname, false, Cmd.class.getClassLoader());
						if (!Cmd.class.isAssignableFrom(c))
							throw new RuntimeException("Class [" + classname + "] is not a " + Cmd.class.getName() + ".");
						// Needs an accessible no-argument constructor; the catch blocks below turn
						// a failure into a RuntimeException.
						Cmd instance = c.asSubclass(Cmd.class).newInstance();
						// setMethod can throw, so an unknown or unannotated method name fails
						// here, before the instance is returned.
						instance.set(request).set(response).setMethod(methodname).setServletPattern(servletPattern);
						return instance;
					} catch (ClassNotFoundException e)
					{
						throw new RuntimeException("Class [" + classname + "] not found.");
					} catch (InstantiationException e)
					{
						throw new RuntimeException("Could not instantiate [" + classname + "] - be sure to implement a public default constructor.");
					} catch (IllegalAccessException e)
					{
						throw new RuntimeException("Could not instantiate [" + classname + "] - be sure to implement a public default constructor.");
					}
			}

		/**
		 * This path leaves the method and servlet pattern unset. verifyAccess, getParams and
		 * getAppUrl all need them.
		 */
		public static Cmd getInstance(HttpServletRequest request, HttpServletResponse response, Class<? extends Cmd> c)
			{
				try
					{
						// Same instantiation rule as above, but without URI parsing, so method
						// stays null.
						Cmd instance = c.newInstance();
						instance.set(request).set(response);
						return instance;

					} catch (InstantiationException e)
					{
						throw new RuntimeException("Could not instantiate [" + c.getName() + "] - be sure to implement a public default constructor.");
					} catch (IllegalAccessException e)
					{
						throw new RuntimeException("Could not instantiate [" + c.getName() + "] - be sure to implement a public default constructor.");
					}
			}

		private Method					method;
		protected HttpServletRequest	request;
		protected HttpServletResponse	response;

		private String					servletPattern;

		private Cmd setServletPattern(String servletPattern)
			{
				this.servletPattern = servletPattern;
				return this;
			}

		/**
		 * Only methods declared on the runtime class itself are searched, so inherited ones such
		 * as ping are found only when the class is Cmd. Among overloads, the first annotated one
		 * in iteration order wins. An unannotated match is remembered and reported only if no
		 * annotated one turns up.
		 */
		private Cmd setMethod(String methodname)
			{
				RuntimeException exc = null;
				for (Method m : this.getClass().getDeclaredMethods())
					{
						if (m.getName().equals(methodname))
							{
								if (!m.isAnnotationPresent(Action.class))
									exc = new RuntimeException("Missing annotation " + Action.class.getName() + " on Method " + this.getClass().getName() + "." + methodname);
								else
									{
										this.method = m;
										return this;
									}
							}
					}
				if (exc != null)
					throw exc;
				// Reached when no declared method has that name at all.
				throw new RuntimeException("Method '" + this.getClass().getName() + "." + methodname + "()' not found.");
			}

		/**
		 * Gives "pkg.Foo.bar" once a method is bound, or just the class name otherwise.
		 */
		@Override
		public String toString()
			{
				String result = this.getClass().getName();
				if (this.method != null)
					result += "." + this.method.getName();
				return result;
			}

		private Cmd set(HttpServletRequest request)
			{
				this.request = request;
				return this;
			}

		private Cmd set(HttpServletResponse response)
			{
				this.response = response;
				return this;
			}

		/**
		 * Class roles are checked before method roles. When both are present, the user must
		 * satisfy each.
		 */
		public void verifyAccess()
			{
				Security classSecurity = getClass().getAnnotation(Security.class);
				if (classSecurity != null)
					this.verifyAccess(classSecurity.roles());
				// Needs method to be set; after the Class-based getInstance it is null.
				Security methodSecurity = method.getAnnotation(Security.class);
				if (methodSecurity != null)
					this.verifyAccess(methodSecurity.roles());

			}

		/**
		 * An empty role list means no check. Null user roles mean no session. Otherwise the user
		 * needs at least one role in common with the list.
		 */
		protected void verifyAccess(String... methodOrClassRoles)
			{
				// An empty list means the class or method demands no role.
				if (methodOrClassRoles == null || methodOrClassRoles.length == 0)
					return;
				// Null here means no session, which is reported apart from a logged-in user who
				// lacks the role.
				String[] userRoles = _getUserRoles();
				if (userRoles == null)
					throw new ToInterfaceException(HttpCode.SEM_SESSAO);
				for (String userRole : userRoles)
					for (String methodRole : methodOrClassRoles)
						if (userRole.equals(methodRole))
							return;
				// Only the first required role is logged, whatever the list's length.
				LOGGER.debug(methodOrClassRoles[0]);
				throw new ToInterfaceException(HttpCode.SEM_PERMISSAO);

			}

		/**
		 * Same matching as verifyAccess(String...), but it returns false instead of throwing for
		 * both the no-session and no-permission cases.
		 */
		protected boolean hasAccess(String... methodOrClassRoles)
			{
				if (methodOrClassRoles == null || methodOrClassRoles.length == 0)
					return true;
				String[] userRoles = _getUserRoles();
				if (userRoles == null)
					return false;
				for (String userRole : userRoles)
					for (String methodRole : methodOrClassRoles)
						if (userRole.equals(methodRole))
							return true;
				return false;

			}

		/**
		 * Subclasses override this; null must mean "not logged in", while an empty array means
		 * "logged in with no roles".
		 */
		protected String[] _getUserRoles()
			{
				// Until overridden, this returns null, so any non-empty role check reports no
				// session.
				System.out.println("REIMPLEMENT THIS. Must return NULL only if user is not logged.");
				return null;
			}

		public int getIntParam(String p)
			{
				// request.getParameter gives null for an absent parameter, and that null is what
				// Str.strToInt receives.
				return Str.strToInt(getParam(p));
			}

		public String getParam(String p)
			{
				return request.getParameter(p);
			}

		/**
		 * Returns one slot per parameter of the bound method, in declaration order. A slot stays
		 * null when its parameter is neither a Map nor annotated with Param.
		 */
		public Object[] getParams()
			{
				Class<?>[] parTypes = method.getParameterTypes();
				Annotation[][] annotations = method.getParameterAnnotations();
				int len = parTypes.length;
				Object[] result = new Object[len];
				for (int i = 0; i < len; i++)
					{

						Class<Map> c = Map.class;
						Class<?> parType = parTypes[i];

						// Matches a parameter declared as Map or as any Map subtype, such as
						// HashMap, since a HashMap is filled and passed in.
						if (c.isAssignableFrom(parType))
							{
								// GET PARAMETERS AS MAP
								Map<String, String> pp = new HashMap<String, String>();
								Enumeration<String> keys = request.getParameterNames();
								while (keys.hasMoreElements())
									{
										String key = (String) keys.nextElement();
										// For a parameter sent more than once, getParameter gives
										// only the first value.
										String value = request.getParameter(key);
										// "undefined" and "null", in any case, leave the key out
										// of the map altogether.
										if (!"undefined".equalsIgnoreCase(value) && !"null".equalsIgnoreCase(value))
											{
												pp.put(key, value);
											}
									}
								result[i] = pp;
							} else
							{
								// GET PARAMETER
								Annotation[] parAnnotations = annotations[i];
								for (Annotation pAn : parAnnotations)
									{
										if (pAn instanceof Param)
											{
												Param p = (Param) pAn;
												String parName = p.name();
												String paramValue = request.getParameter(parName);
												// Autofill replaces the request value even when the
												// client sent one.
												if (p.autofill())
													paramValue = getParamAutoFill(parName);
												else if (paramValue == null)
													{
														String def = p.defaultValue();
														if (def.equals(Param.SEM_DEFAULT))
															throw new RuntimeException("Missing parameter '" + parName + "' of type " + parType);
														paramValue = def;
													}
												result[i] = fromString(parName, parType, paramValue);
												// Only the first Param annotation on a parameter
												// counts.
												break;
											}

									}

							}

					}
				return result;
			}

		/**
		 * Subclasses supply autofilled values. The empty result becomes 0, 0L, 0.0, false or "" in
		 * fromString, and a Date parameter becomes null.
		 */
		protected String getParamAutoFill(String parName)
			{
				return "";
			}

		/**
		 * Null, "undefined" and "null" become empty, and empty numbers become 0. Doubles turn
		 * commas into dots, drop everything up to a '$' and a trailing '%'. For example, "R$1,5%"
		 * becomes 1.5.
		 */
		private Object fromString(String parName, Class<?> parType, String s)
			{
				// Normalized once here, so each branch below only has to handle the empty string.
				if (s == null || "undefined".equals(s) || "null".equals(s))
					s = "";
				try
					{
						// Types are compared by name, so the boxed and primitive forms share each
						// branch.
						if ((parType.getName().equals(Integer.class.getName()))
								|| (parType.getName().equals("int")))
							{
								if (s.isEmpty())
									return 0;
								else
									return Integer.parseInt(s);
							} else if ((parType.getName().equals(Long.class.getName()))
								|| (parType.getName().equals("long")))
							{
								if (s.isEmpty())
									return 0L;
								else
									return Long.parseLong(s);
							} else if ((parType.getName().equals(Double.class.getName()))
								|| (parType.getName().equals("double")))
							{
								if (s.indexOf(',') != -1)
									s = s.replace(',', '.');
								if (s.contains("$"))
									s = s.substring(s.indexOf('$') + 1);
								if (s.endsWith("%"))
									s = s.substring(0, s.length() - 1);
								if (s.isEmpty())
									return 0.0;
								else
									return Double.parseDouble(s);
							} else if ((parType.getName().equals(Boolean.class.getName()))
								|| (parType.getName().equals("boolean")))
							{
								// Besides "true" in any case, any non-empty s found inside
								// "STst1Vv", such as "S" or "1", gives true. Anything else,
								// including "false" and "", gives false, so this branch never
								// throws.
								if ("true".equalsIgnoreCase(s))
									return true; // mais eficiente
								else if (!s.isEmpty() && "STst1Vv".indexOf(s) 	// S-sim,s-sim, T-true, t-true, 1, V-verdadeiro v-verdadeiro
										!= -1)
									return true; // compacto
								else
									return false;
							} else if (parType.equals(String.class))
							{
								if ("undefined".equals(s) || "null".equals(s))
									return "";
								return s;
							} else if (parType.equals(java.util.Date.class))
							{
								try
									{
										if (s.isEmpty() || "undefined".equals(s) || "null".equals(s))
											return null;
										// Ten characters or fewer are read as a date only; longer
										// values are read as a date with time.
										if (s.length() <= 10)
											return Datetime.toDate_YYYY_MM_DD(s);
										else
											return Datetime.toDate_YYYY_MM_DD_HH_MM_SS(s);
									} catch (Exception e)
									{
										throw new ToInterfaceException("Data inválida '" + s + "' no parametro " + parName);
									}
							}

					} catch (Exception e)
					{
						// Parse failures are reported as ToInterfaceException, with the value,
						// parameter name and type.
						throw new ToInterfaceException("Valor inválido '" + s + "' no parametro " + parName + ":" + parType.getName());
					}

				// Reached only for types not listed above.
				throw new RuntimeException("Not implemented converting '" + s + "' to " + parType.getName() + "  on parameter " + parName);
			}

		protected HttpServletRequest getRequest()
			{
				return request;
			}

		public String getReferer()
			{
				String result = request.getHeader("referer");
				return result;
			}

		/**
		 * Reads the entry that setSessionAttribute(Class) stored under the class's fully qualified
		 * name.
		 */
		protected Object getSessionAttribute(Class<?> c)
			{
				HttpSession session = request.getSession();
				if (session == null)
					return null;
				Object result = session.getAttribute(c.getName());
				return result;
			}

		protected Object getSessionAttribute(String key)
			{
				HttpSession session = request.getSession();
				if (session == null)
					return null;
				return session.getAttribute(key);
			}

		/**
		 * Under the servlet API, a negative maxSeconds keeps the cookie until the browser closes,
		 * and zero tells the browser to delete it.
		 */
		protected void setCookie(String key, String s, int maxSeconds)
			{
				Cookie c = new Cookie(key, s);
				c.setMaxAge(maxSeconds);
				response.addCookie(c);
			}

		/**
		 * Returns the first cookie with that exact name, or null when there are no cookies or none
		 * match.
		 */
		protected String getCookie(String key)
			{
				Cookie[] cc = request.getCookies();
				if (cc == null)
					return null;
				for (Cookie c : cc)
					{
						if (key.equals(c.getName()))
							return c.getValue();
					}
				return null;
			}

		protected void invalidateSession()
			{
				HttpSession session = request.getSession(false);
				if (session != null)
					session.invalidate();
				// A new session is created right away, so later session calls in this request
				// still find one.
				request.getSession(true);
			}

		/**
		 * Keyed by class name, matching getSessionAttribute(Class). Null removes the entry.
		 */
		protected void setSessionAttribute(Class<?> c, Object o)
			{
				// getSession(true) creates a session if needed, so a write always has a session to
				// go to.
				HttpSession session = request.getSession(true);
				if (o != null)
					session.setAttribute(c.getName(), o);
				else
					session.removeAttribute(c.getName());
			}

		protected void setSessionAttribute(String c, Object o)
			{
				HttpSession session = request.getSession(true);
				if (o != null)
					session.setAttribute(c, o);
				else
					session.removeAttribute(c);

			}

		/**
		 * Keyed by the runtime class, so it must be read back with that exact class. Null is
		 * ignored.
		 */
		protected void setSessionAttribute(Object o)
			{
				if (o != null)
					setSessionAttribute(o.getClass(), o);
			}

		protected String getClientIP()
			{
				String result = request.getRemoteAddr();
				String forwardFor = request.getHeader("x-forwarded-for");
				if ((forwardFor != null) && result.equals("127.0.0.1"))
					return forwardFor;
				return result;
			}

		protected String getClientSO()
			{
				String agent = request.getHeader("user-agent");
				if (agent == null)
					return null;
				// Checked in this order, case-sensitively. An unknown agent gives "", while a
				// missing header gives null.
				if (agent.contains("Windows"))
					return "Windows";
				if (agent.contains("IOS"))
					return "IOS";
				if (agent.contains("Android"))
					return "Android";
				return "";
			}

		public Method getMethod()
			{
				return method;
			}

		public HttpServletResponse forward(String jsp)
				throws ServletException, IOException
			{
				// With no leading slash, the dispatcher resolves the path relative to the current
				// request path; "../../../" is prepended to the given JSP name.
				RequestDispatcher dispatcher = request.getRequestDispatcher("../../../" + jsp);
				dispatcher.forward(request, this.response);
				return response;
			}

		/**
		 * Null removes the request attribute, the same convention as setSessionAttribute.
		 */
		public void setAttribute(String key, Object o)
			{
				if (o != null)
					request.setAttribute(key, o);
				else
					request.removeAttribute(key);
			}

		/**
		 * Needs servletPattern from the string-based getInstance. If the URL lacks the pattern,
		 * indexOf gives -1 and substring throws.
		 */
		public String getAppUrl()
			{
				String result = request.getRequestURL().toString();
				// Keeps everything before the servlet pattern; for example,
				// ".../app/cmd/pkg.Foo/bar" with "/cmd/" gives ".../app".
				return result.substring(0, result.indexOf(servletPattern));
			}

		public String getContextPath()
			{
				return request.getContextPath();
			}

		/**
		 * Since Cmd can be instantiated and is its own subclass, a URI such as
		 * "/app/cmd/telnovo.web.Cmd/ping" reaches this method.
		 */
		@Action
		public String ping()
			{
				return "OK";
			}

		/**
		 * Logs the declared parameter names, not their values, along with the result, at debug
		 * level.
		 */
		public void log(Object result, String methodName, LogIt logIt)
			{
				// Example: params {"id"} on pkg.Foo.bar with result "OK" logs "class
				// pkg.Foo.bar([id]) -> OK", because appending the Class gives its toString.
				String[] s = logIt.params();
				LOGGER.debug(new StringBuilder().append(this.getClass()).append(".").append(methodName).append("(").append((s.length == 0) ? "" : Arrays.toString(s)).append(") -> ")
						.append(result).toString());
			}
	}
