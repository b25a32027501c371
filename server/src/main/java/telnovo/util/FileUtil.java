/*
 * Static helpers that read and write whole files and streams as bytes or text, convert bytes to
 * and from Base64, return the end of a file, and list names in the working directory by pattern.
 * The byte loaders feed the other helpers: the Base64 helpers read all bytes first and then encode
 * them. loadTextFile decodes with the platform default charset, while the stream-based text
 * readers take an explicit encoding, UTF-8 by default.
 */
package telnovo.util;

import com.google.api.client.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtil {
	
	/**
	 * Encodes a three-byte array and decodes a short Base64 string, for checking by hand.
	 */
	public static void main(String [] args) {
		System.out.println(toBase64(new byte[] {10,2,34}));
		System.out.println(Arrays.toString(fromBase64("CgIi")));
		
	}
	
	public static String toBase64(byte [] bytes) {
		
		return Base64.encodeBase64String(bytes);
	}
	public static byte [] fromBase64(String s) {
		return Base64.decodeBase64(s);
	}
	
	public static String binFileToStringBase64(String filepath) throws IOException {
		
		byte [] bytes = loadBinFile(filepath);
		return toBase64(bytes);
	}
	
	
	public static byte []  loadBinFile(String filepath) throws IOException {
		File file = new File(filepath);
		return loadBinFile(file);
	}
	public static byte[] loadBinFile(File file) throws IOException {
		// The array is sized to the file's length at the moment of the call, and one read call
		// fills it.
		byte[] bytes = new byte[(int) file.length()];

		FileInputStream fileInputStream = new FileInputStream(file);
		try {
		    fileInputStream.read(bytes);
		} finally {
			fileInputStream.close();
		}
		return bytes;
	}
	
	public static String binInputStreamToStringBase64(InputStream is) throws IOException {
		byte [] bytes = loadBinInputStream(is);
		return toBase64(bytes);
	}
	
    /**
     * Reads in 1 KB chunks until read returns 0 or -1, copying each chunk because the buffer is
     * reused, then joins the chunks. For example, 2500 bytes give chunks of 1024, 1024 and 452 and
     * a 2500-byte result. The stream is not closed here.
     */
    public static byte []  loadBinInputStream(InputStream is) throws IOException {
		List<byte[]> buffers = new ArrayList<byte[]>();
		
		byte[] BUFFER1K = new byte[1024];
		int totalLen = 0;
		
		while(true) {
			int len = is.read(BUFFER1K);
			if(len <= 0)
				break;
			
			buffers.add(Arrays.copyOfRange(BUFFER1K, 0, len));
			totalLen += len;
		}
		
		byte[] result = new byte[totalLen];
		int offSet = 0;
		for(byte bb[]:buffers)
			for(byte b:bb)
				result[offSet++] = b;
			
		return result;
	}

	/**
	 * Creates the file or truncates an existing one; the stream is closed even if the write
	 * throws.
	 */
	public static void saveBinFile(String filepath, byte [] bytes) throws IOException {
		File file = new File(filepath);
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		
		try {
			fileOutputStream.write(bytes);
		} finally {
			fileOutputStream.close();
		}
		
	}
	/**
	 * FileWriter encodes with the default charset, and the writer is closed even on failure.
	 */
	public static void saveTextFile(String filepath, String s) throws IOException {
		File file = new File(filepath);
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(s);
		} finally {
			fw.close();
		}
	}
	
	
	/**
	 * Walks backwards from the last byte, appending each byte to a builder that is reversed at the
	 * end. It stops at the line break (LF or CR) that brings the break count up to lines, and that
	 * break is not kept. An empty file gives "", and an I/O failure prints the trace and returns
	 * null.
	 */
	public static String tail(File file, int lines) {
		    RandomAccessFile fileHandler = null;
		    try {
		        fileHandler = new RandomAccessFile( file, "r" );
		        long fileLength = fileHandler.length() - 1;
		        StringBuilder sb = new StringBuilder();
		        int line = 0;

		        for( long filePointer = fileLength; filePointer != -1; filePointer-- ) {
		            fileHandler.seek( filePointer );
		            int readByte = fileHandler.readByte();
		            if( readByte == 0xA ) {
		            	if (++line == lines) {
		            		// A break on the final byte that would reach the count is skipped
		            		// without being counted or kept, so a trailing newline does not use up
		            		// a line: with lines=1, "a\nb\nc\n" yields "c".
		            		if(filePointer == fileLength) {
		            			line--;
		            			continue;
		            		}
		            		else
		            			break;
		            	}
		            }
		            else 
		            if( readByte == 0xD ) {
		            	if (++line == lines) {
		            		// The same allowance applies to a CR just before the last byte, so a
		            		// file ending in CR LF also works with lines=1.
		            		if(filePointer == fileLength - 1) {
		            			line--;
		            			continue;
		            		}
		            		else
		            			break;
		                }
		            }
		            sb.append( ( char ) readByte );
		        }

		        String lastLine = sb.reverse().toString();
		        return lastLine;
		    } catch( FileNotFoundException e ) {
		        e.printStackTrace();
		        return null;
		    } catch( IOException e ) {
		        e.printStackTrace();
		        return null;
		    }
		    finally {
		    	if (fileHandler != null )
		            try {
		            fileHandler.close();
		            } catch (IOException e) {
		            	/* ignore */
		            }
		    }
		}
	
	
	/**
	 * The stream is closed in finally, because loadStringInputStream leaves it open.
	 */
	public static String loadTextFileUTF8(File f) throws UnsupportedEncodingException, IOException {
		String result;
		InputStream fileInputStream = new FileInputStream(f);
		try {
		    result = loadStringInputStream(fileInputStream, "UTF-8");
		} finally {
			fileInputStream.close();
		}
		
		return result;
		
	}
	/**
	 * Decodes with the platform default charset, unlike loadTextFileUTF8.
	 */
	public static String loadTextFile(File f) throws IOException {
		return new String(loadBinFile(f));
	}
	public static String loadTextFile(String filepath) throws IOException {
		return new String(loadBinFile(filepath));
	}
	
	
	/**
	 * getBytes uses the platform default charset.
	 */
	public static InputStream getInputStreamFromString(String s) {
		return new ByteArrayInputStream( s.getBytes() );
	}

	public static String loadStringInputStream(InputStream is) throws UnsupportedEncodingException, IOException {
		return loadStringInputStream(is, "UTF-8");
	}
	/**
	 * readLine strips line terminators, and the lines are rejoined with "\n", so CR LF becomes LF
	 * and a final terminator is dropped. The stream is not closed here.
	 */
	public static String loadStringInputStream(InputStream is, String encoding) throws UnsupportedEncodingException, IOException {
		
		  String result = "";
		  String delim = "";
		  String nl;
		  BufferedReader reader = new BufferedReader(new InputStreamReader(
				  is, encoding));
		  while ((nl = reader.readLine()) != null) {
			  result += delim +  nl;
			  delim="\n";
		  }
		  return result;
	}
	
	/**
	 * Tests names in the current working directory against the regex, which must match the whole
	 * name; for example, ".*\\.log" selects app.log but not app.log.1.
	 */
	public static  List<String> list(String regex) {
		ArrayList<String> result = new ArrayList<String>();
		
		String [] ff = new File(".").list();
		for(String f:ff) {
			if(f.matches(regex)) 
				result.add(f);
		}
		
		return result;
		
		
	}
	

}
