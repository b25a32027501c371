/*
 * Shrinks NF-e XML stored on NF rows by swapping recurring tags and tag sequences for their index
 * in the static tags table, optionally followed by gzip and Base64, and holds maintenance routines
 * that rewrite, restore or measure database columns. zipa and unzipa read NF rows, convert a
 * column and write it back through NF.update. A prefix on the stored string tells which encoding
 * was used. geraTokens and the collect methods scan sample XML, count frequent tags not yet in
 * tags in the shared static hash, and print candidate table entries ranked by characters covered.
 */
package renrenix.nfe;

import renrenix.entities.Empresa;
import renrenix.entities.NF;

import guru.Init;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Pattern;

import telnovo.db2.RecordList;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.GZip;

public class NFeZip {
	/**
	 * Marks a value that is only gzipped and Base64-encoded, with no tag substitution;
	 * deGZipBase64 strips it before decoding.
	 */
	private static final String PREFIXO_GZip = "GZip:";
	/**
	 * Marks a value that went through compress, then gzip, then Base64; decompressGZipBase64
	 * strips it when present.
	 */
	private static final String PREFIXO_NFeGZip64 = "NFeGZip64:";
	/**
	 * Marks a value in tag-index form only, as zipa writes it; zipa's query and unzipa use this
	 * prefix to tell converted rows from plain XML.
	 */
	public static final String PREFIXO_NFeZip = "NFeZip:";

	/**
	 * Each zipa pass handles up to 500 rows; converted rows gain the NFeZip: prefix and drop out
	 * of the next pass's query, while rows that failed the round trip stay unprefixed and are
	 * selected again.
	 */
	public static void main(String[] args) throws Exception {
		for (int i = 0; i < 20; i++)
			zipa();
	}

	private static void testaComprimido() throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		// Both LIKE patterns are prefix matches, so only nf_xml values already in one of the two
		// encoded forms are read.
		String sql = "SELECT *  FROM NF n where nf_xml like ? or nf_xml like ? limit 1000";
		RecordList<NF> list = new NF().retrieveListParameters(sql, PREFIXO_NFeGZip64 + "%", PREFIXO_NFeZip + "%");
		for (NF n : list) {
			String xmlComprimido = n.getString("nf_xml");
			if (xmlComprimido.startsWith(PREFIXO_NFeGZip64)) {
				String xml = decompressGZipBase64(xmlComprimido);
				// Prints expanded length, stored length and stored size as an integer percentage
				// of expanded; e.g. 10000 and 2500 give 25%.
				System.out.println(PREFIXO_NFeGZip64 + "....  " + xml.length() + " > " + xmlComprimido.length() + " = " + xmlComprimido.length() * 100 / xml.length() + "%");
				continue;
			}
			if (xmlComprimido.startsWith(PREFIXO_NFeZip)) {
				// The prefix is passed in as is; it holds no numeric tag marker, so decompress
				// leaves it at the front and it counts in the expanded length.
				String xml = decompress(xmlComprimido);
				System.out.println(PREFIXO_NFeZip + "....  " + xml.length() + " > " + xmlComprimido.length() + " = " + xmlComprimido.length() * 100 / xml.length() + "%");
				continue;
			}

		}
	}

	/**
	 * Converts nf_enviorespostaxml to tag-index form for up to 500 rows lacking the NFeZip:
	 * prefix, and writes a row only after a round trip shows nothing is lost.
	 */
	private static void zipa() throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		String sql = "SELECT *  FROM NF n where nf_enviorespostaxml not like ?  limit 500";
		RecordList<NF> list = new NF().retrieveListParameters(sql, PREFIXO_NFeZip + "%");
		for (NF n : list) {
			String xml = n.getString("nf_enviorespostaxml");
			if (xml == null)
				continue;
			String xmlComprimido = compress(xml);
			// Decoding the result and comparing it with the source catches any table entry that
			// does not expand back exactly; such rows are printed and left unchanged.
			String xml2 = decompress(xmlComprimido);
			if (xml.equals(xml2)) {
				// The prefix is added only to the stored string; the compared value had none.
				n.setEnvioRespostaXml(PREFIXO_NFeZip + xmlComprimido);
				n.update();
				continue;
			}
			System.out.println("Nao deu!\n" + xml);
		}
	}

	/**
	 * Turns both encoded forms of nf_xml back into plain XML; rows with neither prefix reach
	 * continue before update, so they are not written.
	 */
	private static void unzipa() throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		String sql = "SELECT *  FROM NF n where nf_xml like ? or nf_xml like ? limit 1000";
		RecordList<NF> list = new NF().retrieveListParameters(sql, PREFIXO_NFeGZip64 + "%", PREFIXO_NFeZip + "%");
		for (NF n : list) {
			String xmlComprimido = n.getString("nf_xml");
			if (xmlComprimido.startsWith(PREFIXO_NFeGZip64)) {
				String xml = decompressGZipBase64(xmlComprimido);
				n.setXml(xml);
			} else if (xmlComprimido.startsWith(PREFIXO_NFeZip)) {
				// decompress does not strip a prefix itself, so it is cut off here first.
				String xml = decompress(xmlComprimido.substring(PREFIXO_NFeZip.length()));
				n.setXml(xml);
			} else
				continue;
			n.update();
		}
	}

	/**
	 * Tag substitution first, then gzip, then Base64, the reverse order of decompressGZipBase64;
	 * the result carries no prefix.
	 */
	private static String compressGZipBase64(String xml) throws Exception {
		String xml2 = compress(xml);
		byte[] b = GZip.compress(xml2);
		String xmlComprimidoGZipadoBase64 = FileUtil.toBase64(b);
		return xmlComprimidoGZipadoBase64;
	}

	/**
	 * Undoes compressGZipBase64 step by step: Base64 decode, gunzip, then expand tag indices. The
	 * NFeGZip64: prefix is optional.
	 */
	private static String decompressGZipBase64(String xmlComprimidoGZipadoBase64) throws Exception {
		byte[] b = FileUtil
				.fromBase64(xmlComprimidoGZipadoBase64.startsWith(PREFIXO_NFeGZip64) ? xmlComprimidoGZipadoBase64.substring(PREFIXO_NFeGZip64.length()) : xmlComprimidoGZipadoBase64);
		String xmlComprimido = GZip.decompress(b);
		String xml = decompress(xmlComprimido);
		return xml;
	}

	/**
	 * Same decoding as decompressGZipBase64 but without the tag step, for values marked GZip:.
	 */
	private static String deGZipBase64(String xmlGZipadoBase64) throws Exception {
		byte[] b = FileUtil.fromBase64(xmlGZipadoBase64.startsWith(PREFIXO_GZip) ? xmlGZipadoBase64.substring(PREFIXO_GZip.length()) : xmlGZipadoBase64);
		String xml = GZip.decompress(b);
		return xml;
	}

	private static void testa() throws Exception {
		Init.init(true, Init.INSTANCIA.TESTE);
		testaNFs("nf_xml");
		testaNFs("nf_enviorespostaxml");
		testaNFs("nf_consultarespostaxml");
	}

	/**
	 * For every Empresa owning at least one NF, samples the three most recent sales with a
	 * non-null value in the column, once with sale dates before now and once before 180 days ago,
	 * and passes each value to testa.
	 */
	private static void testaNFs(String coluna) throws Exception {
		RecordList<Empresa> ee = new Empresa().retrieveList("select * from Empresa e where exists(select * from NF n where n.emp=e.emp)");
		for (Empresa e : ee) {
			String sql = "SELECT n.* " + " FROM Venda v " + " join NF n on v.emp=n.emp and v.vd=n.vd " + " where " + coluna + " is not null and v.vd_dtgerencial<? and v.emp=? order by v.vd_dtgerencial desc \n limit 3";

			RecordList<NF> list = new NF().retrieveListParameters(sql, new Date(), e.getEmp());
			for (NF n : list)
				testa(n.getString(coluna));
			RecordList<NF> list1 = new NF().retrieveListParameters(sql, Datetime.sumDays(new Date(), -180), e.getEmp());
			for (NF n : list1)
				testa(n.getString(coluna));
		}
	}

	/**
	 * Compares two encodings of s: gzip plus Base64 alone, then compress followed by gzip plus
	 * Base64. Each printed line shows the lengths at every step, whether decoding gives s back,
	 * and the encoded size as an integer percentage of s. An empty s makes that percentage divide
	 * by zero and throws ArithmeticException.
	 */
	public static void testa(String s) throws Exception {
		System.out.println("-----------------------------------");
		byte[] b = GZip.compress(s);
		String e = FileUtil.toBase64(b);
		String ss = GZip.decompress(FileUtil.fromBase64(e));
		System.out.println("s:" + s.length() + "\t\tb:" + b.length + "\te:" + e.length() + "\tss:" + ss.length() + "\t\t\t=" + (ss.equals(s)) + "\t\t" + (e.length() * 100 / s.length()) + "%");

		String s2 = compress(s);
		byte[] b1 = GZip.compress(s2);
		String e1 = FileUtil.toBase64(b1);
		String ss1 = GZip.decompress(FileUtil.fromBase64(e1));
		String ss2 = decompress(ss1);
		System.out.println("s:" + s.length() + "\ts2:" + s2.length() + "\tb:" + b1.length + "\te:" + e1.length() + "\tss:" + ss1.length() + "\tss2:" + ss2.length() + "\t=" + (ss2.equals(s))
				+ "\t\t" + (e1.length() * 100 / s.length()) + "%\t\t" + (s2.length() * 100 / s.length()) + "%");
		// The substituted text still shows every tag that the table does not cover.
		System.out.println(s2);
		System.out.println("-----------------------------------");
	}

	/**
	 * Counts tags from all three columns into hash, ranks them, and prints one Java assignment
	 * line per remaining candidate, numbered on from tags.length, ready to paste into the table.
	 */
	public static void geraTokens() throws SQLException {
		Init.init(true, Init.INSTANCIA.TESTE);
		geraTokens("nf_xml");
		geraTokens("nf_enviorespostaxml");
		geraTokens("nf_consultarespostaxml");

		Collection<Token> tokens = hash.values();
		ArrayList<Token> l = new ArrayList<Token>();
		l.addAll(tokens);
		// Token.compareTo puts the largest length times count first.
		Collections.sort(l);
		int i = tags.length;
		for (Token t : l) {
			// Candidates seen fewer than three times or three characters long or shorter are
			// dropped. Since i starts at 275 and only grows, the i > 99 test always holds, so
			// four-character tokens are dropped too.
			if (t.n < 3 || t.token.length() <= 3 || (i > 99 && t.token.length() <= 4))
				continue;
			// Text holding double quotes is printed with single quotes plus a replace call, the
			// same form the static block uses, so the printed line needs no escaping.
			if (t.token.contains("\""))
				System.out.println("token[" + i++ + "]= \"" + t.token.replace('"', '\'') + "\".replace('\\'','\\\"');   //" + t.n + " ocorrencias");
			else
				System.out.println("token[" + i++ + "]= \"" + t.token + "\";   //" + t.n + " ocorrencias");
		}

	}

	/**
	 * Reads two samples of 20 rows: the most recent with the column set, and the most recent
	 * before a fixed cut-off. For each sample the close-tag pass runs before the open-tag pass,
	 * because collectOpenTag counts a tag only when its element name is already a key in hash.
	 */
	private static void geraTokens(String coluna) throws SQLException {
		String sql = "SELECT n.* " + " FROM test.NF n " + " join Venda v on v.emp=n.emp and v.vd=n.vd " + " where " + coluna + " is not null order by v.vd_dtgerencial desc \n limit 20";
		RecordList<NF> list = new NF().retrieveList(sql);
		for (NF n : list)
			collectCloseTag(n.getString(coluna));
		for (NF n : list)
			collectOpenTag(n.getString(coluna));
		for (NF n : list)
			collectOpenCloseTag(n.getString(coluna));

		String sql1 = "SELECT n.* " + " FROM test.NF n " + " join Venda v on v.emp=n.emp and v.vd=n.vd " + " where " + coluna + " is not null and v.vd_dtgerencial<'2017-09-01' order by v.vd_dtgerencial desc \n limit 20";
		RecordList<NF> list1 = new NF().retrieveList(sql1);
		for (NF n : list1)
			collectCloseTag(n.getString(coluna));
		for (NF n : list1)
			collectOpenTag(n.getString(coluna));
		for (NF n : list1)
			collectOpenCloseTag(n.getString(coluna));
	}

	/**
	 * The text is compressed first, so tags already in the table show up as numbers. After
	 * splitting on "</", each piece starts with a closing tag name that runs up to '>'. A piece
	 * starting with '<', such as the text before the first closing tag, is skipped, and names
	 * shorter than two characters are ignored.
	 */
	private static void collectCloseTag(String xml) {
		String[] ss = compress(xml).split("</");
		for (String s : ss) {
			if (!s.startsWith("<") && s.indexOf('>') != -1) {
				s = s.substring(0, s.indexOf('>'));
				if (s.length() < 2)
					continue;
				collectToken(s);
			}
		}
	}

	/**
	 * Collects opening tags that carry attributes, taking the whole text between '<' and '>' as
	 * the token, e.g. det nItem="1" under the name det. Tags holding Id=" or URI="#NFe are
	 * skipped.
	 */
	private static void collectOpenTag(String xml) {
		String[] ss = compress(xml).split("<");
		for (String s : ss) {
			// After splitting on '<', a piece starting with '/' is a closing tag, and an empty
			// piece comes from a leading '<'.
			if (!s.startsWith("/") && !s.isEmpty() && s.indexOf('>') != -1) {
				s = s.substring(0, s.indexOf('>'));
				if (s.indexOf(' ') == -1)
					continue;
				if (s.contains(" Id=\"") || s.contains(" URI=\"#NFe"))
					continue;
				String tag = s.substring(0, s.indexOf(' '));
				// Only element names already counted as closing tags qualify.
				Token t = hash.get(tag);
				if (t != null)
					collectToken(s);
			}
		}
	}

	/**
	 * Each piece before a "/>" holds the self-closing element from its last '<' onward, e.g.
	 * "...<cEAN" gives cEAN. If that text already ends with '>', the last '<' began a complete tag
	 * rather than the self-closing one, so it is skipped.
	 */
	private static void collectOpenCloseTag(String xml) {
		String[] ss = compress(xml).split("/>");
		for (String s : ss) {
			if (!s.isEmpty() && s.indexOf('<') != -1) {
				s = s.substring(s.lastIndexOf('<') + 1);
				if (s.endsWith(">"))
					continue;
				if (s.contains(" Id=\"") || s.contains(" URI=\"#NFe"))
					continue;
				collectToken(s);
			}
		}
	}

	/**
	 * Holds one candidate text with its occurrence count n, which starts at zero; collectToken
	 * increments it, including on first sight.
	 */
	private static class Token implements Comparable<Token> {
		private String token;
		public int n;

		public Token(String s) {
			token = s;
		}

		/**
		 * Orders by descending length times n, the characters a table entry would cover: a
		 * 10-character token seen 5 times (50) sorts before a 4-character token seen 10 times
		 * (40).
		 */
		@Override
		public int compareTo(Token t) {
			int o1 = token.length() * n;
			int o2 = t.token.length() * t.n;
			return o2 - o1;
		}
	}

	/**
	 * Shared by all collect passes and keyed by token text; nothing clears it, so repeated
	 * geraTokens runs in one JVM add to earlier counts.
	 */
	static Hashtable<String, Token> hash = new Hashtable<String, Token>();

	/**
	 * Text already in tags is ignored. Otherwise the entry is created and printed the first time
	 * it is seen, then counted.
	 */
	private static void collectToken(String s) {
		if (exists(s))
			return;
		Token t = hash.get(s);
		if (t == null) {
			t = new Token(s);
			hash.put(s, t);
			System.out.println(s);
		}
		t.n++;
	}

	/**
	 * Checks s against each non-null entry both as written and with single quotes turned into
	 * double quotes.
	 */
	private static boolean exists(String s) {
		for (String t : NFeZip.tags) {
			if (t == null)
				continue;
			if (t.equals(s))
				return true;
			if (t.replace('\'', '"').equals(s))
				return true;
		}
		return false;
	}

	/**
	 * Index-to-text table for compress and decompress. Indices are the codes held in converted
	 * data, so an entry must keep its index once stored data uses it. Unused slots stay null and
	 * are skipped. Entries omit the outer '<' and '>', which compress adds.
	 */
	static String[] tags = new String[275];

	static {
		// Lower indices are substituted first, so multi-tag sequences sit at low indices ahead of
		// the single names they contain. tags[20] takes a whole ICMSSN500 block before tags[263]
		// could replace only its tags, and tags[41] turns "<CFOP>5102</CFOP>" into "<41>".
		tags[0] = "?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?";
		tags[11] = "imposto><ICMS><ICMS60><orig>0</orig><CST>60</CST></ICMS60></ICMS><PIS><PISNT><CST>04</CST></PISNT></PIS><COFINS><COFINSNT><CST>04</CST></COFINSNT></COFINS></imposto";
		tags[12] = "imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>400</CSOSN></ICMSSN102></ICMS><PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.00</pPIS><vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC><pCOFINS>0.00</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS></imposto";
		tags[13] = "imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS><PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.00</pPIS><vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC><pCOFINS>0.00</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS></imposto";
		tags[14] = "imposto><ICMS><ICMSSN500><orig>0</orig><CSOSN>500</CSOSN></ICMSSN500></ICMS><PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.00</pPIS><vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC><pCOFINS>0.00</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS></imposto";
		tags[15] = "imposto><ICMS><ICMS40><orig>0</orig><CST>40</CST></ICMS40></ICMS><PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.00</pPIS><vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC><pCOFINS>0.00</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS></imposto";
		tags[20] = "ICMS><ICMSSN500><orig>0</orig><CSOSN>500</CSOSN></ICMSSN500></ICMS";
		tags[21] = "vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST><vST>0.00</vST";
		tags[22] = "PIS><PISOutr><CST>99</CST><vBC>0.00</vBC><pPIS>0.00</pPIS><vPIS>0.00</vPIS></PISOutr></PIS><COFINS><COFINSOutr><CST>99</CST><vBC>0.00</vBC><pCOFINS>0.00</pCOFINS><vCOFINS>0.00</vCOFINS></COFINSOutr></COFINS";
		tags[23] = "pICMS>0.00</pICMS><vICMS>0.00</vICMS";
		tags[24] = "orig>0</orig><CST>00</CST><modBC>3</modBC";
		tags[30] = "cProd>99999</cProd><cEAN/><xProd>GORJETA</xProd><NCM>00000000</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1</qCom";
		tags[31] = "cProd>99998</cProd><cEAN/><xProd>COUVERT</xProd><NCM>00000000</NCM><CFOP>5102</CFOP><uCom>UN</uCom";
		tags[41] = "CFOP>5102</CFOP";
		tags[42] = "CFOP>5405</CFOP";
		tags[43] = "indTot>1</indTot";
		tags[44] = "qCom>1.0</qCom";
		tags[45] = "qTrib>1.0</qTrib";
		tags[46] = "cEANTrib/";
		tags[47] = "qCom>1</qCom";
		tags[48] = "qTrib>1</qTrib";
		tags[49] = "cEAN></cEAN";
		tags[53] = "natOp>Venda de Mercadoria</natOp><indPag>0</indPag><mod>65</mod";
		tags[54] = "tpNF>1</tpNF><idDest>1</idDest";
		tags[55] = "tpImp>4</tpImp><tpEmis>1</tpEmis";
		tags[56] = "tpAmb>1</tpAmb><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres><procEmi>0</procEmi><verProc>3.10</verProc";
		tags[57] = "serie>1</serie";
		tags[58] = "serie>2</serie";
		tags[59] = "cPais>1058</cPais";
		tags[60] = "xPais>Brasil</xPais";
		tags[61] = "CRT>1</CRT";
		tags[62] = "CRT>3</CRT";
		tags[63] = "indIEDest>9</indIEDest";
		tags[70] = "nItemPed>1</nItemPed";
		tags[71] = "nItemPed>2</nItemPed";
		tags[72] = "nItemPed>3</nItemPed";
		tags[73] = "nItemPed>4</nItemPed";
		tags[74] = "nItemPed>5</nItemPed";
		tags[75] = "ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST><vST>0.00</vST";
		tags[76] = "vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST><vST>0.00</vST><vProd>88.00</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII><vIPI>0.00</vIPI><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro";
		tags[77] = "vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII><vIPI>0.00</vIPI><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro";
		tags[78] = "tPag>03</tPag";
		tags[79] = "tPag>99</tPag";
		tags[80] = "tPag>04</tPag";
		tags[81] = "tPag>00</tPag";
		tags[82] = "tPag>01</tPag";
		tags[83] = "tpAmb>1</tpAmb";
		tags[84] = "cStat>104</cStat><xMotivo>Lote processado</xMotivo";
		tags[85] = "protNFe versao=\"3.10\"";
		tags[86] = "cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo";
		tags[87] = "transp><modFrete>9</modFrete></transp";
		tags[100] = "ns2:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/";
		tags[101] = "ns2:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/";
		tags[102] = "ns2:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/";
		tags[103] = "ns2:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/";
		tags[104] = "ns2:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/";
		tags[105] = "CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/><SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/";
		tags[106] = "Transforms><Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/><Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/></Transforms><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/";
		tags[150] = "cUF>53</cUF";
		tags[151] = "cUF>35</cUF";
		tags[152] = "cMun>5300108</cMun><xMun>BRASILIA</xMun><UF>DF</UF";
		tags[153] = "cMun>3550308</cMun><xMun>Sao Paulo</xMun><UF>SP</UF";
		// Written with single quotes and converted to double quotes, so the text matches the XML
		// without escaping.
		tags[180] = "retConsReciNFe xmlns='http://www.portalfiscal.inf.br/nfe' versao='3.10'".replace('\'', '"');
		tags[181] = "retEnviNFe versao='3.10' xmlns:ns2='http://www.w3.org/2000/09/xmldsig#' xmlns='http://www.portalfiscal.inf.br/nfe'".replace('\'', '"');
		tags[182] = "retConsReciNFe versao='3.10' xmlns:ns2='http://www.w3.org/2000/09/xmldsig#' xmlns='http://www.portalfiscal.inf.br/nfe'".replace('\'', '"');
		tags[183] = "nfeProc versao='3.10' xmlns:ns2='http://www.w3.org/2000/09/xmldsig#' xmlns='http://www.portalfiscal.inf.br/nfe'".replace('\'', '"');
		tags[184] = "enviNFe xmlns='http://www.portalfiscal.inf.br/nfe' versao='3.10'".replace('\'', '"');
		tags[185] = "Signature xmlns='http://www.w3.org/2000/09/xmldsig#'".replace('\'', '"');
		tags[203] = "vUnTrib";
		tags[205] = "verAplic";
		tags[206] = "dhRecbto";
		tags[207] = "cEANTrib";
		tags[208] = "vProd";
		tags[209] = "vUnCom";
		tags[211] = "uTrib";
		tags[212] = "cProd";
		tags[213] = "xProd";
		tags[214] = "qTrib";
		tags[215] = "retEnviNFe";
		tags[216] = "infProt";
		tags[217] = "protNFe";
		tags[218] = "det nItem='1'".replace('\'', '"');
		tags[219] = "digVal";
		tags[220] = "nProt";
		tags[221] = "infNFeSupl";
		tags[222] = "chNFe";
		tags[223] = "ns2:X509Certificate";
		tags[224] = "det nItem='2'".replace('\'', '"');
		tags[225] = "ns2:SignatureValue";
		tags[226] = "enderEmit";
		tags[227] = "nItemPed";
		tags[228] = "X509Certificate";
		tags[229] = "ns2:DigestValue";
		tags[230] = "ns2:Transforms";
		tags[231] = "retConsReciNFe";
		tags[232] = "xBairro";
		tags[233] = "ns2:SignedInfo";
		tags[234] = "ICMSTot";
		tags[235] = "SignatureValue";
		tags[236] = "ns2:Signature";
		tags[237] = "ns2:Reference";
		tags[238] = "det nItem='3'".replace('\'', '"');
		tags[239] = "ns2:X509Data";
		tags[240] = "qrCode";
		tags[241] = "cMunFG";
		tags[242] = "infNFe";
		tags[243] = "det nItem='4'".replace('\'', '"');
		tags[244] = "ns2:KeyInfo";
		tags[245] = "DigestValue";
		tags[246] = "det nItem='5'".replace('\'', '"');
		tags[247] = "total";
		tags[248] = "dhEmi";
		tags[249] = "xFant";
		tags[250] = "xNome";
		tags[251] = "SignedInfo";
		tags[252] = "det nItem='6'".replace('\'', '"');
		tags[253] = "Reference";
		tags[254] = "Signature";
		tags[255] = "X509Data";
		tags[256] = "det nItem='7'".replace('\'', '"');
		tags[257] = "indSinc";
		tags[258] = "infAdic";
		tags[259] = "nfeProc";
		tags[260] = "enviNFe";
		tags[261] = "xMotivo";
		tags[262] = "KeyInfo";
		tags[263] = "ICMSSN500";
		tags[264] = "infCpl";
		tags[265] = "idLote";
		tags[266] = "infRec";
		tags[267] = "det nItem='9'".replace('\'', '"');
		tags[268] = "det nItem='8'".replace('\'', '"');
		tags[269] = "cStat";
		tags[270] = "imposto";
		tags[271] = "det nItem='10'".replace('\'', '"');
		tags[272] = "CSOSN";
		tags[273] = "det nItem='11'".replace('\'', '"');
		tags[274] = "det nItem='12'".replace('\'', '"');
	}

	// Replaces each known tag (or tag sequence) with its index in tags, e.g. <cProd> -> <212>
	public static String compress(String s) {
		// Walks the table in ascending index order. Entries with a space are attribute-bearing
		// opening tags, replaced by plain search in their opening form only. All other entries are
		// replaced in both opening and closing form by regex, with Pattern.quote making characters
		// such as '.' and '#' literal.
		for (int i = 0; i < tags.length; i++) {
			String t = tags[i];
			if (t == null)
				continue;
			if (t.indexOf(' ') != -1) {
				while (s.contains("<" + t + ">")) {
					// Rebuilds s around the first match, skipping t.length()+2 characters, the
					// length of "<t>"; the loop ends when no match is left.
					s = s.substring(0, s.indexOf("<" + t + ">")) + ("<" + i + ">") + s.substring(s.indexOf("<" + t + ">") + t.length() + 2);
				}
			} else {
				s = s.replaceAll("\\<" + Pattern.quote(t) + "\\>", "<" + i + ">");
				s = s.replaceAll("\\<\\/" + Pattern.quote(t) + "\\>", "</" + i + ">");
			}
		}
		return s;
	}

	/**
	 * Expands each "<i>", and "</i>" for entries without a space, back into the tag text,
	 * reversing compress. XML element names cannot start with a digit, so these markers only come
	 * from compress. The closing '>' in the pattern keeps "<20>" from matching inside "<203>". The
	 * tag text serves as the regex replacement, so entries must not contain '$' or '\'.
	 */
	public static String decompress(String s) {
		for (int i = 0; i < tags.length; i++) {
			String t = tags[i];
			if (t == null)
				continue;
			if (t.indexOf(' ') != -1) {
				s = s.replaceAll("\\<" + i + "\\>", "<" + t + ">");
			} else {
				s = s.replaceAll("\\<" + i + "\\>", "<" + t + ">");
				s = s.replaceAll("\\<\\/" + i + "\\>", "</" + t + ">");
			}
		}

		return s;
	}
}
