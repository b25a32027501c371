// Stand-in for the NFCeQRCode of the NF-e library (not served by any registry): the NFC-e QR code
// by the rules of its version 2.0 (the parameter p and its SHA-1 hash with the CSC), the
// infNFeSupl of layout 4.00, and QR images (PNG, drawn by zxing).
package nfe.danfe;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.w3c.dom.Element;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import nfe.NFeUtil;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.SERVICO;
import nfe.webservices.enums.UF;
import nfe.webservices.enums.WSURL;
import telnovo.util.Str;

public class NFCeQRCode {

	/** A QR code of the text as a PNG image in Base64. */
	public static String getImageBase64(String texto) throws Exception {
		BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 300, 300);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		MatrixToImageWriter.writeToStream(matriz, "PNG", png);
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	/** The query string ("p=...") of the QR code of an authorised NFC-e (an nfeProc). */
	public static String getUrlQueryString(Object nfeProc, String idToken, String csc) {
		return "p=" + parametro(NFeUtil.elemento(NFeUtil.objetoToXmlString(nfeProc), "NFe"), idToken, csc);
	}

	/** The signed NFC-e 4.00 with its infNFeSupl (QR code and consultation address) after infNFe. */
	public static String setQRCode20onXML400(String xml, String idToken, String csc) {
		Element nfe = NFeUtil.elemento(xml, "NFe");
		UF uf = UF.fromCUF(Str.strToInt(NFeUtil.texto(nfe, "cUF")));
		AMBIENTE amb = AMBIENTE.fromValue(NFeUtil.texto(nfe, "tpAmb"));
		String qrCode = WSURL.fromValues(uf, SERVICO.QRCODE, MODELO.NFCe, amb).getURL() + "?p=" + parametro(nfe, idToken, csc);
		String urlChave = WSURL.fromValues(uf, SERVICO.CONSULTA, MODELO.NFCe, amb).getURL().toString();
		int i = xml.indexOf("</infNFe>") + "</infNFe>".length();
		return xml.substring(0, i) + "<infNFeSupl><qrCode><![CDATA[" + qrCode + "]]></qrCode><urlChave>" + urlChave + "</urlChave></infNFeSupl>" + xml.substring(i);
	}

	// chave|2|tpAmb|cIdToken|hash, offline (tpEmis 9) chave|2|tpAmb|day of dhEmi|vNF|digVal in hex|cIdToken|hash,
	// hash = SHA-1 in hex of the rest followed by the CSC
	private static String parametro(Element nfe, String idToken, String csc) {
		String chave = NFeUtil.elemento(nfe, "infNFe").getAttribute("Id").replace("NFe", "");
		String p = chave + "|2|" + NFeUtil.texto(nfe, "tpAmb");
		if ("9".equals(NFeUtil.texto(nfe, "tpEmis")))
			p += "|" + NFeUtil.texto(nfe, "dhEmi").substring(8, 10) + "|" + NFeUtil.texto(nfe, "vNF") + "|" + hex(NFeUtil.texto(nfe, "DigestValue").getBytes(StandardCharsets.US_ASCII));
		p += "|" + Str.strToInt(idToken);
		return p + "|" + sha1(p + (csc == null ? "" : csc));
	}

	private static String sha1(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))).toUpperCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes)
			result.append(String.format("%02x", b));
		return result.toString();
	}
}
