/*
 * Records SQL statements and their parameters for replication by writing each one as a serialized
 * Java object to its own file in dir. Nothing is written while dir is empty. Each file name joins
 * the creation time, with colons turned into dashes, and a counter formatted by Str.str0, so
 * records made in the same millisecond still get different names.
 */
package telnovo.db2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

import telnovo.util.Datetime;
import telnovo.util.Str;

public class Replication implements Serializable
{
	private static final long serialVersionUID = -1690081510545008932L;

	public static String dir = "";
	
	private static int counter = 0;
	
	private String sql;
	private List<Object> params;
	private int n;
	private Date d;

	public Replication(String sql, List<Object> params, int n)
	{
		super();
		this.sql = sql;
		this.params = params;
		this.n = n;
		this.d = new Date();
	}


	public static synchronized void add(String sql, List<Object> params)
	{
		if (dir.isEmpty())
			return;

		// The counter runs from 1 to 901: once it passes 900 it is reset to 0, and the increment
		// below makes it 1.
		if (counter > 900)
		{
			synchronized (Replication.class)
			{
				if (counter > 900)
					counter = 0;
			}
		}
		Replication r = new Replication (sql, params, ++counter);
		try
		{
			r.serialize();
		}
		catch (Exception e)
		{
			// A failure to open or write the file reaches the caller of add as an
			// IllegalStateException.
			throw new IllegalStateException("Replication record could not be written", e);
		}
	}

	private void serialize() throws FileNotFoundException 
	{
		
		String filename = dir + File.separator + Datetime.toStr_YYYY_MM_DD_HH_MM_SS_SSS(this.d).replace(':', '-') + "_" + Str.str0(n,3);
		OutputStream outputStream = new FileOutputStream(filename);
		SerializationUtils.serialize(this, outputStream);
		
	}
}
