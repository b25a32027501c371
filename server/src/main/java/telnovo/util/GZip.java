/*
 * Compresses a string to GZIP bytes through UTF-8, and decompresses such bytes back to text. main
 * round-trips a sample XML string through compress, Base64 and decompress, then prints the sizes
 * and whether the result equals the input.
 */
package telnovo.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip {
	
	public static void main(String [] args) throws Exception {
		
		String s = "<retConsReciNFe xmlns='http://www.portalfiscal.inf.br/nfe' versao='3.10'><tpAmb>1</tpAmb><verAplic>SVRSnfce201501081440</verAplic><nRec>533065001768170</nRec><cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>53</cUF><dhRecbto>2015-01-31T19:51:05-02:00</dhRecbto><protNFe versao='3.10'><infProt><tpAmb>1</tpAmb><verAplic>SVRSnfce201501081440</verAplic><chNFe>53150111222333000144650020000000021007950484</chNFe><dhRecbto>2015-01-31T19:51:05-02:00</dhRecbto><nProt>353150001918027</nProt><digVal>2ARZg3c3aYdTW+cqy3ns1M6gc+M=</digVal><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe></retConsReciNFe>";
		byte [] b = compress(s);
		String e = FileUtil.toBase64(b);
		String ss = decompress(FileUtil.fromBase64(e));
		
		System.out.println("s:"+s.length()+" b:"+b.length+" e:"+e.length()+" ss:"+ss.length()+"  ="+ss.equals(s));
		System.out.println(e);
		
		
	}

	
	
     /**
      * Null or empty input gives an empty array instead of a GZIP stream. gzip must be closed
      * before the buffer is read, because closing writes the remaining compressed data and the
      * trailer.
      */
     public static byte[] compress(final String str) throws Exception {
		if ((str == null) || (str.length() == 0)) {
			
			return new byte[0];
		}
		ByteArrayOutputStream obj = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(obj);
		gzip.write(str.getBytes("UTF-8"));
		gzip.close();
		return obj.toByteArray();
		
		
    }
     /**
      * Null or empty input gives "", which mirrors compress's empty array. The text is read line
      * by line and concatenated with no separator, so only text without line breaks comes back
      * unchanged.
      */
     public static String decompress(final byte[] conteudo) throws Exception {
     	if ((conteudo == null) || (conteudo.length == 0)) {
     		return "";
     	}
     	GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(
     			conteudo));
     	
     	BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
     	String outStr = "";
     	String line;
     	try {
     	while ((line=bf.readLine())!=null) {
     		outStr += line;
     	}
     	} finally {
     		bf.close();
     	}
     	return outStr;
     }  
}
