/*
 * Offers numeric helpers: rounding to a fixed number of decimals, byte counts in readable units, a
 * quoted comma-separated list, and a SHA-1 hex digest.
 */
package telnovo.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util
{

	public static void main(String[] args)
	{
		double result = 17.465;
		System.out.println(result);
		System.out.println(round2(result));
	}

	public static String getBytes(long b)
	{
		if (b < 100)
		{
			return b + " B";
		}

		// Works in tenths with integer division: 1536 gives 15, so "1,5 KB"; 2048 gives "2,0 KB",
		// and the replace turns it into "2 KB".
		if (b < 10240)
		{
			b = (b * 10) / 1024;
			String result = (b / 10) + "," + (b - (b / 10) * 10) + " KB";
			result = result.replace(",0", "");
			return result;
		}

		if (b < 1048576)
		{
			b = (b / 1024);
			return b + " KB";
		}

		b = (b * 10) / 1048576;

		String result = (b / 10) + "," + (b - (b / 10) * 10) + " MB";
		result = result.replace(",0", "");

		return result;
	}

	public static double round2(double d)
	{
		// The 0.001 added before Math.round lets a product that floating-point error leaves just
		// below .5, such as 1746.4999..., still round up.
		return Math.round(.001 + d * 100) / 100.0;
	}

	public static double round1(double d)
	{
		return Math.round(.001 + d * 10) / 10.0;
	}

	public static double round3(double d)
	{
		return Math.round(.001 + d * 1000) / 1000.0;
	}

	public static double round4(double d)
	{
		return Math.round(.0001 + d * 10000) / 10000.0;
	}

	/** Usar entre '','','' */
	public static String getIn(String... ss)
	{
		// Each value is wrapped in single quotes and joined with commas, so ("a", "b") gives
		// "'a','b'"; no arguments gives "".
		String result="",p="";

		for(String s:ss)
		{
			result+=p+"'"+s+"'";
			p=",";
		}

		return result;
	}

	public static int round0(double d)
	{
		return (int)Math.round(d);
	}

	public static String getSHA1SecurePassword(String passwordToHash)// SHA1Hash
	{
		String generatedPassword = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// getBytes() uses the platform default charset.
			md.update(passwordToHash.getBytes());

			byte[] bytes = md.digest();

			// Convert the digest bytes to hexadecimal format
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++)
			{
				// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded
				// two-digit byte.
				sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			// Get complete hashed password in hex format
			generatedPassword = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// If SHA-1 is not available, the trace is printed and null is returned.
			e.printStackTrace();
		}
		return generatedPassword;
	}
}
