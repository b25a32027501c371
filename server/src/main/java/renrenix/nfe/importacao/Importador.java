/*
 * Keeps at most one running import per company number in a static table and collects the files
 * each import delivers. createInstance registers the importer, and one of the starter methods
 * (email, fazenda, qrcode, gmail, txt) runs a worker on its own thread with this instance. Workers
 * hand each document to take, which stores new ones, marks repeats, advances the company's last
 * NSU and commits. A rolling list of the latest files lets getInstance callers follow progress.
 * finish removes the company's entry; the abort flag makes take return true so the worker stops.
 */
package renrenix.nfe.importacao;

import renrenix.Cron;
import renrenix.entities.Arquivo;
import renrenix.entities.NFeEmpresa;
import renrenix.nfe.NFeMapper;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class Importador
{
	public static class P
	{
		/**
		 * Property key read by take: when true on an Arquivo, the company's last NSU is left
		 * unchanged even if this file's NSU is higher.
		 */
		public static final String NAO_ALTERA_NSU = "_nao_altera_nsu";
	}

	/**
	 * Maximum size of the progress list; take drops the oldest entries before each append, so it
	 * holds the 10 most recent files.
	 */
	private static final int LIMITE = 10;
	private static Logger LOGGER = Logger.getLogger(Importador.class);
	/**
	 * One entry per company: added by createInstance, removed by finish or when a starter fails to
	 * launch its worker. While an entry is present, no new import for that company can start.
	 */
	private static Hashtable<Integer, Importador> importers = new Hashtable();
	/**
	 * Counts stored files whose getArq() is not 1; each listed file gets a copy as "_countNovos".
	 */
	private int countNovos;
	// read by getImport while the import adds to it
	private List<Arquivo> arquivos = new CopyOnWriteArrayList<Arquivo>();
	private int count = 0;
	private boolean abort = false;
	private String toString = "";
	int emp;
	private Date time;

	public Importador (int emp)
	{
		super ( );
		this.emp = emp;
		time = new Date ( );
	}

	/**
	 * Synchronized, so two callers cannot both find no entry and register two importers. When an
	 * import is running this always throws; if that import started over 60 minutes ago it is also
	 * flagged to abort. For example, an import started at 10:00 and called again at 11:05 gets
	 * abort set, and the call still fails.
	 */
	public static synchronized Importador createInstance (int emp)
	{
		Importador result = importers.get (emp);
		if (result != null)
		{
			Date d = result.time;
			if (d.before (Datetime.sumMinutes ( (new Date ( )), -60)))
			{
				LOGGER.debug ("Importers:" + importers);
				LOGGER.debug ("Abortando Importador com mais de 1h...");
				result.abort = true;
			}
			throw new ToInterfaceException ("Importação em execução: " + Datetime.toStr_YYYY_MM_DD_HH_MM_SS (result.time));
		}
		result = new Importador (emp);
		importers.put (emp, result);
		return result;
	}

	public static Importador getInstance (int emp)
	{
		return importers.get (emp);
	}

	/**
	 * Runs the Email worker with the caller's time zone. If creating or starting it fails, the
	 * entry is removed so later imports are not blocked, and the exception is rethrown.
	 */
	public void email (String server, String email, String pass, int port_, Date depois, String cnpj) throws MessagingException
	{
		try
		{
			TimeZone tz = Datetime.getThreadTimezone ( );
			Email e = new Email (server, email, pass, port_, depois, cnpj, tz, this);
			new Thread (e).start ( );
		}
		catch (Exception e)
		{
			importers.remove (emp);
			throw e;
		}
	}

	public List<Arquivo> getArquivos ()
	{
		return arquivos;
	}

	/**
	 * Adds a final "FIM" entry and closes this thread's DB connection. Unless the application is
	 * stopping, it waits one second before unregistering, so the finished import stays visible to
	 * getInstance for that second.
	 */
	public void finish ()
	{
		try
		{
			take ("FIM", new Date ( ), null, null);
			DB.closeThreadConnection ( );
			if (!Cron.isStop ( ))
			{
				Thread.sleep (1000);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace ( );
		}
		importers.remove (emp);
	}

	/**
	 * A file with null content is only a status line: it goes into the list without any database
	 * work and returns false. Other files go through take(Arquivo).
	 */
	public boolean take (String path, Date sentDate, String fileName, String content)
	{
		count++;
		LOGGER.debug (path + " - emp=" + emp);
		Arquivo a = new Arquivo (emp).setPath (path).setData (sentDate).setConteudo (content);
		if (content == null)
		{
			arquivos.add (a);
			return false;
		}
		return take (a);
	}

	public boolean take (Arquivo a)
	{
		count++;
		// Throws while the application is stopping; the worker's exception handler then ends the
		// import.
		if (Cron.isStop ( ))
		{
			throw new RuntimeException ("Aplicação morrendo");
		}
		if (abort)
		{
			return true;
		}
		try
		{
			// Files with no type are first classified by NFeMapper, which supplies the tipo and
			// chave used by the duplicate lookup below. The path then gets "|tipo-chave" appended.
			if (a.getTipo ( ).isEmpty ( ))
			{
				NFeMapper.processaArquivo (a);
				a.setPath (a.getPath ( ) + "|" + a.getTipo ( ) + "-" + a.getChave ( ));
			}
			// Looks for a stored record with the same company, tipo and chave. If one is found,
			// this file is reported as already loaded, with that record's NSU.
			Arquivo outroA = new Arquivo (a.getEmp ( )).setTipo (a.getTipo ( )).setChave (a.getChave ( )).retrieve ( );
			if (outroA != null)
			{
				a.setErro ("Já carregado: " + outroA.getNSU ( ));
				if (!a.getNSU ( ).isEmpty ( ))
				{
					NFeEmpresa e = new NFeEmpresa (a.getEmp ( )).retrieve ( );
					// NSUs are compared as integers. For example, ultNSU "120" with file NSU "135"
					// moves the company to 135, unless NAO_ALTERA_NSU is set on the file.
					if ((Str.strToInt (e.getUltNSU ( )) < Str.strToInt (a.getNSU ( ))) && !a.getBoolean (Importador.P.NAO_ALTERA_NSU))
					{
						e.setUltNsu (a.getNSU ( ));
						e.update ( );
						DB.commitTransactionIfStartedInThisMethod ( );
					}
				}
			}
			else
			{
				a.insert ( );
				if (a.getTipo ( ).startsWith ("NFe"))
				{
					// Once an NFe-type file is stored, any "NenhumDoc" row with the same key for
					// this company is deleted.
					a.execUpdate ("delete from Arquivo where emp=? and arq_chave=? and arq_tipo=?", a.getEmp ( ), a.getChave ( ), "NenhumDoc");
				}
				// Deletes the newly inserted row again when getArq() is 1 and the type is not NFe.
				// Every other arq value counts as a new file.
				if (a.getArq ( ) == 1)
				{
					if (!a.getTipo ( ).startsWith ("NFe"))
					{
						a.delete ( );
					}
				}
				else
				{
					countNovos++;
				}
				if (!a.getNSU ( ).isEmpty ( ))
				{
					NFeEmpresa e = new NFeEmpresa (a.getEmp ( )).retrieve ( );
					if ((Str.strToInt (e.getUltNSU ( )) < Str.strToInt (a.getNSU ( ))) && !a.getBoolean (Importador.P.NAO_ALTERA_NSU))
					{
						e.setUltNsu (a.getNSU ( ));
						e.update ( );
					}
				}
				// Commits the insert, the deletes and the NSU update together.
				DB.commitTransactionIfStartedInThisMethod ( );
				a.hide ("arq_conteudo");
				System.out.println (count + "   " + a + "\n\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ( );
			a.setErro (e.getMessage ( ));
		}
		while (arquivos.size ( ) >= LIMITE)
		{
			arquivos.remove (0);
		}
		// Stamps the running counters on each listed file so a progress reader sees totals from
		// the latest entry.
		a.set ("_count", count);
		a.set ("_countNovos", countNovos);
		arquivos.add (a);
		if (abort)
		{
			return true;
		}
		return false;
	}

	/**
	 * After this, every later take(Arquivo) returns true without processing, which tells the
	 * worker to stop.
	 */
	public void abort ()
	{
		abort = true;
		take ("Abortando", new Date ( ), null, null);
	}

	public void fazenda (String chave, String nsu) throws Exception
	{
		try
		{
			TimeZone tz = Datetime.getThreadTimezone ( );
			Fazenda f = new Fazenda (emp, chave, nsu, tz, this);
			new Thread (f).start ( );
		}
		catch (Exception e)
		{
			importers.remove (emp);
			throw e;
		}
	}

	public void qrcode (String url) throws Exception
	{
		try
		{
			TimeZone tz = Datetime.getThreadTimezone ( );
			QRCodeImporter f = new QRCodeImporter (emp, url, tz, this);
			new Thread (f).start ( );
		}
		catch (Exception e)
		{
			importers.remove (emp);
			throw e;
		}
	}

	public void gmail (String code, Date depois, String cnpj) throws Exception
	{
		// Sets the label that toString shows; here it holds the code and CNPJ.
		toString = "GMAIL:" + code + " - " + cnpj;
		try
		{
			Gmail e = new Gmail (emp, code, depois, cnpj, this);
			new Thread (e).start ( );
		}
		catch (Exception e)
		{
			importers.remove (emp);
			throw e;
		}
	}

	public void txt (String xml) throws Exception
	{
		// The label keeps only the input size, not the text.
		toString = "TXT:" + xml.length ( ) + " bytes";
		try
		{
			Txt e = new Txt (emp, xml, this);
			new Thread (e).start ( );
		}
		catch (Exception e)
		{
			importers.remove (emp);
			throw e;
		}
	}

	@Override
	public String toString ()
	{
		String result = toString + " - " + Datetime.toStr_YYYY_MM_DD_HH_MM_SS (time);
		if (abort)
		{
			result += "  ABORTANDO...";
		}
		return result;
	}
}
