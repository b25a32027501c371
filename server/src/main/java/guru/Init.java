package guru;

/**
 * Starts the application for an instance: the database pool of that instance and the SMTP server,
 * both from the settings file (GuruDB.init).
 */
public class Init {

	public static enum INSTANCIA {
		PRODUCAO, TESTE
	}

	public static INSTANCIA instancia;

	/**
	 * Runs on every request: does nothing while the instance is already started, unless reinicia.
	 */
	public static synchronized void init(boolean reinicia, INSTANCIA i) {
		if (!reinicia && i == instancia)
			return;
		GuruDB.init(i);
	}

	public static boolean isTeste() {
		return instancia == INSTANCIA.TESTE;
	}
}
