/*
 * Worker that splits a text into complete nfeProc elements and passes each to its Importador.
 * Whether the loop ends normally, on abort or on an error, it then calls finish.
 */
package renrenix.nfe.importacao;

import renrenix.Rest;
import renrenix.entities.Empresa;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;

public class Txt implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger (Txt.class);
	private Importador importer;
	private String txt;

	public Txt (int emp, String txt, Importador importer) throws SQLException, IOException
	{
		super ( );
		this.importer = importer;
		Empresa e = new Empresa (emp).retrieve ( );
		this.txt = txt;
	}

	@Override
	public void run ()
	{
		Rest r = new Rest ( );
		r.setThreadName ("Txt-e" + importer.emp);
		try
		{
			// Each pass removes the first complete element from txt. The loop ends when no start
			// tag or no later closing tag remains, so an unclosed trailing element is ignored. For
			// example, "a<nfeProc>x</nfeProc>b" yields one element, and the next pass over "b"
			// stops.
			while (true)
			{
				int start = txt.indexOf ("<nfeProc");
				if (start == -1)
				{
					break;
				}
				int end = txt.indexOf ("</nfeProc>", start);
				if (end == -1)
				{
					break;
				}
				String xml = txt.substring (start, end + "</nfeProc>".length ( ));
				txt = txt.substring (end + "</nfeProc>".length ( ));
				boolean abort = importer.take ("Txt:" + Datetime.toStr_YYYY_MM_DD_HH_MM_SS (new Date ( )), new Date ( ), null, xml);
				if (abort)
				{
					// An abort becomes an exception, so the import ends through the catch below,
					// which logs the message as a status entry.
					throw new RuntimeException ("Abort");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ( );
			importer.take (e.getMessage ( ), new Date ( ), null, null);
		}
		importer.finish ( );
		LOGGER.debug ("OK");
	}
}
