/*
 * Holds a transaction read from a response body by XmlJson, with typed getters for fields under
 * "transaction". It can also carry an exception message and stack trace under flat keys, so a
 * failure can be reported in the same object.
 */
package renrenix.uol;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import telnovo.json.XmlJson;
import telnovo.util.Exceptions;

public class Transacao extends XmlJson
{
	/**
	 * Hora de criação da transação
	 */
	public Date getHora ()
	{
		return getDate (F.DATE);
	}

	public Date getHoraUltimoEvento ()
	{
		return getDate (F.LAST_EVENT_DATE);
	}

	public int getStatus ()
	{
		return getInt (F.STATUS);
	}

	public int getTipo ()
	{
		return getInt (F.TYPE);
	}

	public String getCodigo ()
	{
		return getString (F.CODE);
	}

	public Date getDataDeposito ()
	{
		return getDate (F.ESCROW_END_DATE);
	}

	public int getMetodo ()
	{
		return getInt (F.PAYMETH_CODE);
	}

	public double getTaxa ()
	{
		return asDouble (F.FEE_AMOUNT);
	}

	public double getValor ()
	{
		return asDouble (F.GROSS_AMOUNT);
	}

	public Transacao (String responseBody) throws SAXException, IOException, ParserConfigurationException
	{
		super (responseBody);
	}

	public Transacao () {}

	/**
	 * Stores the message and the formatted stack trace under EXCEPTION and TRACE, and returns this
	 * for chaining.
	 */
	public Transacao set (Exception e)
	{
		set (F.EXCEPTION, e.getMessage ( ));
		set (F.TRACE, Exceptions.getStackTraceAsString (e));
		return this;
	}

	public String getException ()
	{
		return getString (F.EXCEPTION);
	}

	public String getExceptionTrace ()
	{
		return getString (F.TRACE);
	}

	/**
	 * Returns empty when no exception message is stored, even if a trace is present. Otherwise
	 * returns the message and the trace separated by a newline.
	 */
	public String getExceptionAndTrace ()
	{
		String exc = getException ( );
		if (exc.isEmpty ( ))
		{
			return "";
		}
		String tr = getExceptionTrace ( );
		return exc + "\n" + tr;
	}

	/**
	 * Each array is a path of nested keys from the root. For example, PAYMETH_CODE reaches code
	 * inside paymentMethod inside transaction. The single strings are top-level keys used by
	 * set(Exception).
	 */
	public static class F
	{
		public static final String EXCEPTION = "Exception";
		public static final String TRACE = "Trace";

		public static final String[] PAYMETH_CODE = new String[] { "transaction", "paymentMethod", "code" };
		public static final String[] GROSS_AMOUNT = new String[] { "transaction", "grossAmount" };
		public static final String[] FEE_AMOUNT = new String[] { "transaction", "feeAmount" };
		public static final String[] ESCROW_END_DATE = new String[] { "transaction", "escrowEndDate" };
		public static final String[] LAST_EVENT_DATE = new String[] { "transaction", "lastEventDate" };
		public static final String[] DATE = new String[] { "transaction", "date" };
		public static final String[] STATUS = new String[] { "transaction", "status"};
		public static final String[] CODE = new String[] { "transaction", "code" };
		public static final String[] TYPE = new String[] { "transaction", "type" };
	}
}
