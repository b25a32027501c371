// Stand-in for the NFeUtil of the NF-e library (not served by any registry): NF-e documents to
// and from the JAXB classes of nfe.schemas, access keys, and the item and tax figures that the
// project reads from the layouts 2.00, 3.10 and 4.00 alike.
package nfe;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import nfe.schemas.dist.ResNFe;
import nfe.schemas.download.TRetDownloadNFe;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.util.Util;

public class NFeUtil {
	public static final String NS = "http://www.portalfiscal.inf.br/nfe";
	private static final Map<Class<?>, JAXBContext> CONTEXTOS = new ConcurrentHashMap<>();

	// ---- XML and JAXB

	/** The document of a JAXB object, with an XML declaration and no formatting. */
	public static String objetoToXmlString(Object objeto) {
		try {
			Class<?> c = objeto.getClass();
			Marshaller m = contexto(c).createMarshaller();
			m.setProperty(Marshaller.JAXB_FRAGMENT, true);
			StringWriter w = new StringWriter();
			m.marshal(c.isAnnotationPresent(XmlRootElement.class) ? objeto : elemento(objeto), w);
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + w;
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	// A type without a root element gets the layout's element name: TProtNFe as protNFe, TNFe as NFe
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static JAXBElement elemento(Object objeto) {
		Class c = objeto.getClass();
		String nome = c.getSimpleName().replaceFirst("^T(?=[A-Z])", "");
		if (!nome.startsWith("NFe") && !nome.startsWith("CFe"))
			nome = nome.substring(0, 1).toLowerCase() + nome.substring(1);
		XmlSchema schema = c.getPackage().getAnnotation(XmlSchema.class);
		return new JAXBElement(new QName(schema == null ? "" : schema.namespace(), nome), c, objeto);
	}

	private static JAXBContext contexto(Class<?> c) throws JAXBException {
		JAXBContext result = CONTEXTOS.get(c);
		if (result == null)
			CONTEXTOS.put(c, result = JAXBContext.newInstance(c));
		return result;
	}

	public static <T> T xmlTo(Node node, Class<T> c) {
		try {
			return contexto(c).createUnmarshaller().unmarshal(new DOMSource(node), c).getValue();
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	/** The element of the document with that name (the NFe of an enviNFe or nfeProc, say). */
	public static Element elemento(String xml, String nome) {
		Element raiz = parse(xml).getDocumentElement();
		Element result = raiz.getLocalName().equals(nome) ? raiz : elemento(raiz, nome);
		if (result == null)
			throw new RuntimeException("<" + nome + "> não encontrado");
		return result;
	}

	public static nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe getTNFe4FromXmlString(String xml) {
		return xmlTo(elemento(xml, "NFe"), nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.class);
	}

	public static nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe xmlToNFe400(String xml) {
		return getTNFe4FromXmlString(xml);
	}

	public static nfe.schemas.PL_008i2.nfe3.TNFe getTNFeFromXmlString(String xml) {
		return xmlTo(elemento(xml, "NFe"), nfe.schemas.PL_008i2.nfe3.TNFe.class);
	}

	public static nfe.schemas.PL_008i2.nfe3.TNFe xmlToNFe310i2(String xml) {
		return getTNFeFromXmlString(xml);
	}

	public static nfe.schemas.PL_008i2.nfe3.TNfeProc xmlToNFeProc310i2(String xml) {
		return xmlTo(elemento(xml, "nfeProc"), nfe.schemas.PL_008i2.nfe3.TNfeProc.class);
	}

	/** The protocol of a consultation as the one of an authorisation: both have the same layout. */
	public static nfe.schemas.PL_008i2.nfe3.TProtNFe translate(nfe.schemas.PL_008i2.consulta2.TProtNFe prot) {
		return xmlTo(parse(objetoToXmlString(prot)).getDocumentElement(), nfe.schemas.PL_008i2.nfe3.TProtNFe.class);
	}

	/**
	 * The document that a file holds: the NF-e (of an NFe, enviNFe or nfeProc) in the classes of its
	 * version, a resNFe, a retDownloadNFe, or else an OutroDocumentoFiscal.
	 */
	public static Object xmlToObject(String xml) {
		Element raiz = parse(xml).getDocumentElement();
		Element nfe = raiz.getLocalName().equals("NFe") ? raiz : elemento(raiz, "NFe");
		Element infNFe = nfe == null ? null : elemento(nfe, "infNFe");
		String versao = infNFe == null ? "" : infNFe.getAttribute("versao");
		if (versao.equals("4.00"))
			return xmlTo(nfe, nfe.schemas.PL_009_V4_2017_001.nfe4.TNFe.class);
		if (versao.equals("3.10"))
			return xmlTo(nfe, nfe.schemas.PL_008i2.nfe3.TNFe.class);
		if (versao.equals("2.00"))
			return xmlTo(nfe, nfe.schemas.nfe2.TNFe.class);
		if (raiz.getLocalName().equals("resNFe"))
			return xmlTo(raiz, ResNFe.class);
		if (raiz.getLocalName().equals("retDownloadNFe"))
			return xmlTo(raiz, TRetDownloadNFe.class);
		return new OutroDocumentoFiscal(raiz);
	}

	/** Drops the XML declaration and the line breaks and indentation between tags. */
	public static String limpa(String xml) {
		return xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "").replaceAll(">\\s+<", "><").trim();
	}

	public static Document parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new IllegalArgumentException("XML inválido: " + e.getMessage(), e);
		}
	}

	/** The first element under pai with that local name, at any depth. */
	public static Element elemento(Element pai, String nome) {
		NodeList l = pai.getElementsByTagNameNS("*", nome);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** The text of the first element under pai with that local name, or null. */
	public static String texto(Element pai, String nome) {
		Element e = elemento(pai, nome);
		return e == null ? null : e.getTextContent();
	}

	/** A node as XML text, with no declaration. */
	public static String toString(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- what a document is: the same rules for NF-e 2.00, 3.10 and 4.00, read by property name

	/** "NFe4.00", "NFe4.00-Entrada" (tpNF 0), "NFCe4.00", "resNFe", "retDownloadNFe", "cancNFe" ... */
	public static String getTipo(Object nf) {
		if (nf instanceof OutroDocumentoFiscal)
			return ((OutroDocumentoFiscal) nf).tipo;
		if (nf instanceof ResNFe)
			return "resNFe";
		if (nf instanceof TRetDownloadNFe)
			return "retDownloadNFe";
		Object infNFe = prop(nf, "infNFe");
		Object ide = prop(infNFe, "ide");
		String tipo = (valor(prop(ide, "mod")).equals("65") ? "NFCe" : "NFe") + valor(prop(infNFe, "versao"));
		return valor(prop(ide, "tpNF")).equals("0") ? tipo + "-Entrada" : tipo;
	}

	public static String getChNFe(Object nf) {
		if (nf instanceof OutroDocumentoFiscal)
			return ((OutroDocumentoFiscal) nf).chave;
		Object infNFe = prop(nf, "infNFe");
		String ch = infNFe != null ? valor(prop(infNFe, "id")).replace("NFe", "") : valor(prop(nf, "chNFe"));
		return ch.isEmpty() ? null : ch;
	}

	public static String getCNPJEmitente(Object nf) {
		if (nf instanceof OutroDocumentoFiscal)
			return ((OutroDocumentoFiscal) nf).cnpj;
		return emitente(nf, "CNPJ");
	}

	public static String getCPFEmitente(Object nf) {
		if (nf instanceof OutroDocumentoFiscal)
			return null;
		return emitente(nf, "CPF");
	}

	// the emit of an NF-e, or the resNFe itself, which names its issuer
	private static String emitente(Object nf, String campo) {
		Object emit = prop(prop(nf, "infNFe"), "emit");
		Object v = prop(emit != null ? emit : nf, campo);
		return v == null || valor(v).isEmpty() ? null : valor(v);
	}

	/** When it was issued: dhEmi (dEmi in 2.00), or the event's date. */
	public static Date getDH(Object nf) {
		String dh;
		if (nf instanceof OutroDocumentoFiscal)
			dh = ((OutroDocumentoFiscal) nf).dh;
		else {
			Object ide = prop(prop(nf, "infNFe"), "ide");
			Object base = ide != null ? ide : nf;
			dh = valor(prop(base, "dhEmi"));
			if (dh.isEmpty())
				dh = valor(prop(base, "dEmi"));
		}
		if (dh == null || dh.isEmpty())
			return null;
		return dh.length() == 10 ? Datetime.toDate_YYYY_MM_DD(dh) : Datetime.toDate_UTC(dh);
	}

	public static double getVNF(Object nf) {
		Object total = prop(prop(nf, "infNFe"), "total");
		Object v = total != null ? prop(prop(total, "ICMSTot"), "vNF") : prop(nf, "vNF");
		return Str.strToDouble(valor(v));
	}

	// ---- an item's taxes (det/imposto/ICMS/ICMSxx ...)

	public static String getOrig(Object det) {
		return valor(prop(icms(det), "orig"));
	}

	/** The CSOSN of the Simples Nacional groups, or the CST of the others. */
	public static String getCSOSN(Object det) {
		Object icms = icms(det);
		String csosn = valor(prop(icms, "CSOSN"));
		return csosn.isEmpty() ? valor(prop(icms, "CST")) : csosn;
	}

	public static boolean isSubstituicaoTributaria(Object det) {
		return "|10|30|60|70|201|202|203|500|".contains("|" + getCSOSN(det) + "|");
	}

	/** What the item costs beyond vProd: freight, insurance, other costs, ICMS-ST and IPI, less the discount. */
	public static double getValoresAdicionais(Object det) {
		Object prod = prop(det, "prod");
		Object icms = icms(det);
		Object ipi = escolha(imposto(det, "IPI"));
		return Util.round2(numero(prop(prod, "vFrete")) + numero(prop(prod, "vSeg")) + numero(prop(prod, "vOutro"))
				- numero(prop(prod, "vDesc")) + numero(prop(icms, "vICMSST")) + numero(prop(icms, "vFCPST")) + numero(prop(ipi, "vIPI")));
	}

	public static double getVBC(Object det) {
		return numero(prop(icms(det), "vBC"));
	}

	private static Object icms(Object det) {
		return escolha(imposto(det, "ICMS"));
	}

	// a group of det/imposto: an entry of its mixed content (3.10, 4.00) or a property (2.00)
	private static Object imposto(Object det, String grupo) {
		Object imposto = prop(det, "imposto");
		Object content = prop(imposto, "content");
		if (content instanceof List)
			for (Object o : (List<?>) content)
				if (o instanceof JAXBElement && ((JAXBElement<?>) o).getName().getLocalPart().equals(grupo))
					return ((JAXBElement<?>) o).getValue();
		return prop(imposto, grupo);
	}

	// the filled choice of a group: ICMS holds one of ICMS00 ... ICMSSN900, IPI one of IPITrib, IPINT
	private static Object escolha(Object grupo) {
		if (grupo == null)
			return null;
		for (Method m : grupo.getClass().getMethods())
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() == grupo.getClass()) {
				Object v = invoca(m, grupo);
				if (v != null && !(v instanceof String) && !(v instanceof Enum))
					return v;
			}
		return null;
	}

	private static Object prop(Object o, String nome) {
		if (o == null)
			return null;
		for (Method m : o.getClass().getMethods())
			if (m.getParameterCount() == 0 && m.getName().equalsIgnoreCase("get" + nome))
				return invoca(m, o);
		return null;
	}

	private static Object invoca(Method m, Object o) {
		try {
			return m.invoke(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// a layout value as text: enums (TMod, Torig ...) by their value()
	private static String valor(Object v) {
		if (v instanceof Enum)
			try {
				return String.valueOf(v.getClass().getMethod("value").invoke(v));
			} catch (ReflectiveOperationException e) {
				return ((Enum<?>) v).name();
			}
		return v == null ? "" : v.toString();
	}

	private static double numero(Object v) {
		return Str.strToDouble(valor(v));
	}

	// ---- access keys: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) nNF(9) tpEmis(1) cNF(8) cDV(1)

	public static String getChaveDeAcessoSemDigito(Object ide, Object emit) {
		String dh = valor(prop(ide, "dhEmi"));
		if (dh.isEmpty())
			dh = valor(prop(ide, "dEmi"));
		String doc = valor(prop(emit, "CNPJ"));
		if (doc.isEmpty())
			doc = valor(prop(emit, "CPF"));
		return zeros(valor(prop(ide, "cUF")), 2) + dh.substring(2, 4) + dh.substring(5, 7) + zeros(doc, 14) + valor(prop(ide, "mod"))
				+ zeros(valor(prop(ide, "serie")), 3) + zeros(valor(prop(ide, "nNF")), 9) + valor(prop(ide, "tpEmis")) + zeros(valor(prop(ide, "cNF")), 8);
	}

	public static String getChaveDeAcessoCompleta(Object ide, Object emit) {
		return getChaveDeAcessoSemDigito(ide, emit) + valor(prop(ide, "cDV"));
	}

	private static String zeros(String s, int n) {
		s = Str.onlyDigits(s);
		return s.length() >= n ? s : Str.repl("0", n - s.length()) + s;
	}

	/** Check digit modulo 11, weights 2 to 9 from the right; a remainder of 0 or 1 gives 0. */
	public static String getDVModulo11(String numero) {
		String s = Str.onlyDigits(numero);
		int soma = 0;
		int peso = 2;
		for (int i = s.length() - 1; i >= 0; i--) {
			soma += (s.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		return resto < 2 ? "0" : String.valueOf(11 - resto);
	}

	public static int getSerieFromChave(String chave) {
		return Str.strToInt(Str.onlyDigits(chave).substring(22, 25));
	}

	public static int getNnfFromChave(String chave) {
		return Str.strToInt(Str.onlyDigits(chave).substring(25, 34));
	}

	// ---- printing

	/** The access key in groups of four digits. */
	public static String chAcesso4(String chave) {
		return Str.onlyDigits(chave).replaceAll("(\\d{4})(?=\\d)", "$1 ");
	}

	public static String formatCNPJ(String cnpj) {
		String s = Str.onlyDigits(cnpj == null ? "" : cnpj);
		if (s.length() != 14)
			return cnpj;
		return s.substring(0, 2) + "." + s.substring(2, 5) + "." + s.substring(5, 8) + "/" + s.substring(8, 12) + "-" + s.substring(12);
	}

	/** The name of a payment method code (tPag, cMP). */
	public static String getFormaPag(String codigo) {
		switch (Str.str0(codigo, 2)) {
		case "01": return "Dinheiro";
		case "02": return "Cheque";
		case "03": return "Cartão de Crédito";
		case "04": return "Cartão de Débito";
		case "05": return "Crédito Loja";
		case "10": return "Vale Alimentação";
		case "11": return "Vale Refeição";
		case "12": return "Vale Presente";
		case "13": return "Vale Combustível";
		case "15": return "Boleto Bancário";
		case "16": return "Depósito Bancário";
		case "17": return "PIX";
		case "18": return "Transferência bancária";
		case "19": return "Programa de fidelidade";
		case "90": return "Sem pagamento";
		default: return "Outros";
		}
	}
}
