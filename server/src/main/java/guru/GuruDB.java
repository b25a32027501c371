package guru;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import guru.Init.INSTANCIA;
import telnovo.db.DB;
import telnovo.mail.GMailSend;

/**
 * Opens the database pool of an instance, as the settings file renrenix.properties gives it:
 * &lt;INSTANCIA&gt;.url, .user and .pass, and takes the SMTP server of the e-mails (mail.host, mail.port).
 */
public class GuruDB {

	public static final String CONFIG = "/renrenix.properties";
	private static Properties config;

	public static void init() {
		init(INSTANCIA.PRODUCAO);
	}

	/**
	 * The TESTE instance, unless it is the one already started.
	 */
	public static void initTest() {
		Init.init(false, INSTANCIA.TESTE);
	}

	public static synchronized void init(INSTANCIA instancia) {
		Properties config = getConfig();
		String url = config.getProperty(instancia + ".url");
		if (url == null)
			throw new RuntimeException("Instância " + instancia + " sem banco em " + CONFIG);
		DB.setDefault("org.mariadb.jdbc.Driver", url, config.getProperty(instancia + ".user"), config.getProperty(instancia + ".pass"), "select 1");
		GMailSend.HOST = config.getProperty("mail.host", GMailSend.HOST);
		GMailSend.PORT = config.getProperty("mail.port", GMailSend.PORT);
		Init.instancia = instancia;
	}

	/**
	 * The settings, read once.
	 */
	public static synchronized Properties getConfig() {
		if (config == null) {
			Properties result = new Properties();
			try (InputStream in = GuruDB.class.getResourceAsStream(CONFIG)) {
				if (in == null)
					throw new RuntimeException(CONFIG + " não encontrado");
				result.load(in);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			config = result;
		}
		return config;
	}
}
