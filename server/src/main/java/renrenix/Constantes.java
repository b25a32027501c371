/*
 * Holds the log4j logger named renrenix that Cron and CieloCmd share.
 */
package renrenix;

import org.apache.log4j.Logger;

public class Constantes {
	public static final Logger LOGGER = Logger.getLogger("renrenix");
}
