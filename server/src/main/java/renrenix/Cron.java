package renrenix;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Knows whether the application is stopping: long polls and importer loops end on isStop().
 */
@WebListener
public class Cron implements ServletContextListener {

	private static boolean stop = false;
	private static String servidorPrincipal;

	public static boolean isStop() {
		return stop;
	}

	/**
	 * The first server name that serves a request is taken as this node's main server.
	 */
	public static void verificaSeEhServidorPrincipal(HttpServletRequest request) {
		if (servidorPrincipal == null) {
			servidorPrincipal = request.getServerName();
			Constantes.LOGGER.info("Servidor principal: " + servidorPrincipal);
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		stop = false;
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Constantes.LOGGER.warn("Aplicação morrendo");
		stop = true;
	}
}
