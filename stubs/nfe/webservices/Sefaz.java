// Stand-in for SEFAZ's NF-e web services, which can't be reached from here: the web-service
// classes of this package build and sign their requests as the library does and hand them to
// this class, which plays SEFAZ in the server's own process. It checks what it is sent (the
// layout's required fields, the access key and its check digit, the XML-DSig signature against
// the certificate inside it, the issuer's CNPJ base in that certificate) and answers as SEFAZ
// does, with cStat and xMotivo. What it authorised (<chave>.xml, an nfeProc), the events
// (<chave>-<tpEvento>.xml), the voided ranges (inut-<Id>.xml) and the DF-e documents of each
// CNPJ (dfe/<CNPJ>/<NSU>.xml) are files in the folder of the setting sefaz.dir, one folder per
// environment (1 production, 2 homologação).
package nfe.webservices;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import guru.GuruDB;
import nfe.NFeUtil;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.UF;
import telnovo.https.PerThreadKeyManager;
import telnovo.util.GZip;
import telnovo.util.Observer;
import telnovo.util.Str;

final class Sefaz {
	static final String NS = NFeUtil.NS;
	private static final String VER_APLIC = "SEFAZ-STANDIN-1.00";
	private static final TimeZone FUSO = TimeZone.getTimeZone("America/Sao_Paulo");

	/** A request that SEFAZ refuses: its cStat and xMotivo. */
	static class Rejeicao extends Exception {
		final String cStat;

		Rejeicao(String cStat, String xMotivo) {
			super(xMotivo);
			this.cStat = cStat;
		}
	}

	// ---- the requests, as the library builds and signs them with the thread's certificate

	static String assina(String xml, String tag, String pai) {
		try {
			return PerThreadKeyManager.signXmlWithThreadInstance(xml, tag, pai);
		} catch (Exception e) {
			throw new IllegalStateException("Falha na assinatura do XML: " + e.getMessage(), e);
		}
	}

	static String pedidoEvento(AMBIENTE amb, String cOrgao, String cnpj, String chave, String tpEvento, String detEvento) {
		String xml = "<envEvento versao=\"1.00\" xmlns=\"" + NS + "\"><idLote>1</idLote><evento versao=\"1.00\"><infEvento Id=\"ID" + tpEvento + chave + "01\">"
				+ tag("cOrgao", cOrgao) + tag("tpAmb", amb.tpAmb()) + tag(cnpj.length() == 11 ? "CPF" : "CNPJ", cnpj) + tag("chNFe", chave)
				+ tag("dhEvento", agora()) + tag("tpEvento", tpEvento) + tag("nSeqEvento", "1") + tag("verEvento", "1.00")
				+ "<detEvento versao=\"1.00\">" + detEvento + "</detEvento></infEvento></evento></envEvento>";
		return assina(xml, "infEvento", "evento");
	}

	static String pedidoInutilizacao(String versao, AMBIENTE amb, UF uf, String cnpj, String ano, int serie, int nnf0, int nnf1, String mod) {
		String id = "ID" + uf.getCUF() + ano + zeros(cnpj, 14) + mod + zeros("" + serie, 3) + zeros("" + nnf0, 9) + zeros("" + nnf1, 9);
		String xml = "<inutNFe versao=\"" + versao + "\" xmlns=\"" + NS + "\"><infInut Id=\"" + id + "\">" + tag("tpAmb", amb.tpAmb()) + tag("xServ", "INUTILIZAR")
				+ tag("cUF", "" + uf.getCUF()) + tag("ano", ano) + tag("CNPJ", cnpj) + tag("mod", mod) + tag("serie", "" + serie) + tag("nNFIni", "" + nnf0)
				+ tag("nNFFin", "" + nnf1) + tag("xJust", "Numeracao nao utilizada pelo emitente") + "</infInut></inutNFe>";
		return assina(xml, "infInut", "inutNFe");
	}

	/** The answer as the JAXB class of the service; the observer sees the request and then the answer. */
	static <T> T resposta(String xml, Class<T> c, String pedido, Observer observer) {
		if (observer != null) {
			observer.take(pedido);
			observer.take(xml);
		}
		return NFeUtil.xmlTo(NFeUtil.parse(xml).getDocumentElement(), c);
	}

	// ---- authorisation (NfeAutorizacao): an enviNFe, answered with a retEnviNFe

	static synchronized String autoriza(String xml, AMBIENTE amb, UF uf, String versao) {
		try {
			Element lote = documento(xml, "enviNFe", versao);
			List<Element> nfes = filhos(lote, "NFe");
			if (nfes.isEmpty())
				throw new Rejeicao("225", "Rejeicao: Falha no Schema XML do lote de NFe");
			boolean sincrono = "1".equals(filhoTexto(lote, "indSinc"));
			if (sincrono && nfes.size() > 1)
				throw new Rejeicao("452", "Rejeicao: Solicitada resposta sincrona para Lote com mais de uma NF-e (indSinc=1)");
			StringBuilder protocolos = new StringBuilder();
			for (Element nfe : nfes)
				protocolos.append(protocola(nfe, amb, uf, versao));
			if (sincrono)
				return resposta("retEnviNFe", versao, amb, uf, "104", "Lote processado", protocolos.toString());
			// asynchronous: the lot is processed at once, its result waits for retConsReciNFe
			String nRec = zeros("" + uf.getCUF(), 2) + "1" + sequencia(amb, "recibo", 12);
			gravar(amb, "rec-" + nRec + ".xml", recibo(versao, amb, uf, nRec, "104", "Lote processado", protocolos.toString()));
			return resposta("retEnviNFe", versao, amb, uf, "103", "Lote recebido com sucesso", "<infRec>" + tag("nRec", nRec) + tag("tMed", "1") + "</infRec>");
		} catch (Rejeicao r) {
			return resposta("retEnviNFe", versao, amb, uf, r.cStat, r.getMessage(), "");
		}
	}

	/**
	 * Every lot sent asynchronously has its result stored at once by autoriza. So a known receipt
	 * never gets 105 (Lote em processamento), which SEFAZ answers while a lot is still pending.
	 */
	static synchronized String consultaRecibo(AMBIENTE amb, UF uf, String nRec, String versao) {
		String xml = ler(amb, "rec-" + Str.onlyDigits(nRec) + ".xml");
		return xml != null ? xml : recibo(versao, amb, uf, nRec, "106", "Lote nao localizado", "");
	}

	private static String recibo(String versao, AMBIENTE amb, UF uf, String nRec, String cStat, String xMotivo, String protocolos) {
		return "<retConsReciNFe versao=\"" + versao + "\" xmlns=\"" + NS + "\">" + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC) + tag("nRec", nRec)
				+ tag("cStat", cStat) + tag("xMotivo", xMotivo) + tag("cUF", "" + uf.getCUF()) + tag("dhRecbto", agora()) + protocolos + "</retConsReciNFe>";
	}

	// one NF-e of the lot: its protNFe, with a protocol number when authorised
	private static String protocola(Element nfe, AMBIENTE amb, UF uf, String versao) {
		Element inf = filho(nfe, "infNFe");
		String chave = inf == null ? "" : inf.getAttribute("Id").replaceFirst("^NFe", "");
		String digVal = NFeUtil.texto(nfe, "DigestValue");
		try {
			verificaNFe(nfe, inf, amb, uf, versao);
			String nProt = protocolo(amb, chave);
			String prot = protNFe(versao, amb, chave, nProt, digVal, "100", "Autorizado o uso da NF-e");
			String proc = "<nfeProc versao=\"" + versao + "\" xmlns=\"" + NS + "\">" + NFeUtil.toString(nfe) + prot + "</nfeProc>";
			gravar(amb, chave + ".xml", proc);
			String destinatario = destinatario(NFeUtil.parse(proc).getDocumentElement());
			if (chave.startsWith("55", 20) && destinatario != null)
				disponibiliza(amb, destinatario, resNFe(amb, chave, proc));
			return prot;
		} catch (Rejeicao r) {
			return protNFe(versao, amb, chave, null, digVal, r.cStat, r.getMessage());
		}
	}

	/**
	 * Only whether each of these elements appears somewhere under infNFe is checked, and the first
	 * absent one gives 225. SEFAZ validates the whole NF-e against the layout's XSD schema, so a
	 * value of the wrong form or an element out of order passes here, though SEFAZ refuses it.
	 */
	private static final String[] OBRIGATORIOS = { "cUF", "cNF", "natOp", "mod", "serie", "nNF", "dhEmi", "tpNF", "idDest", "cMunFG", "tpImp", "tpEmis",
			"cDV", "tpAmb", "finNFe", "indFinal", "indPres", "procEmi", "verProc", "xNome", "enderEmit", "IE", "CRT", "det", "prod", "imposto", "ICMSTot",
			"vNF", "modFrete" };

	private static void verificaNFe(Element nfe, Element inf, AMBIENTE amb, UF uf, String versao) throws Rejeicao {
		if (inf == null)
			throw new Rejeicao("225", "Rejeicao: Falha no Schema XML da NFe [infNFe]");
		if (!versao.equals(inf.getAttribute("versao")))
			throw new Rejeicao("239", "Rejeicao: Cabecalho - Versao do arquivo XML nao suportada");
		for (String campo : OBRIGATORIOS)
			if (NFeUtil.elemento(inf, campo) == null)
				throw new Rejeicao("225", "Rejeicao: Falha no Schema XML da NFe [" + campo + "]");
		Element ide = filho(inf, "ide");
		Element emit = filho(inf, "emit");
		String doc = cnpjOuCpf(emit);
		String mod = filhoTexto(ide, "mod");
		String dhEmi = filhoTexto(ide, "dhEmi");
		if (ide == null || doc == null || dhEmi == null || dhEmi.length() < 7 || "4.00".equals(versao) && NFeUtil.elemento(inf, "detPag") == null)
			throw new Rejeicao("225", "Rejeicao: Falha no Schema XML da NFe");
		String semDigito = zeros(filhoTexto(ide, "cUF"), 2) + dhEmi.substring(2, 4) + dhEmi.substring(5, 7) + zeros(doc, 14) + mod
				+ zeros(filhoTexto(ide, "serie"), 3) + zeros(filhoTexto(ide, "nNF"), 9) + filhoTexto(ide, "tpEmis") + zeros(filhoTexto(ide, "cNF"), 8);
		if (!NFeUtil.getDVModulo11(semDigito).equals(filhoTexto(ide, "cDV")))
			throw new Rejeicao("253", "Rejeicao: Digito Verificador da chave de acesso composta invalida");
		String chave = semDigito + filhoTexto(ide, "cDV");
		if (!inf.getAttribute("Id").equals("NFe" + chave))
			throw new Rejeicao("502", "Rejeicao: Erro na Chave de Acesso - Campo Id nao corresponde a concatenacao dos campos correspondentes");
		// No taxpayer registry is consulted here: the issuer's CNPJ and IE are not checked for
		// being registered and active. So an NF-e that passes these checks is always authorised
		// with 100 and never denied with 110 (Uso Denegado), which SEFAZ can answer.
		verificaAmbiente(ide, amb, uf);
		assinatura(inf, doc);
		long minutos = (System.currentTimeMillis() - data(dhEmi).getTime()) / 60000;
		if (minutos < -5)
			throw new Rejeicao("703", "Rejeicao: Data-Hora de Emissao posterior ao horario de recebimento");
		if ("65".equals(mod) && "1".equals(filhoTexto(ide, "tpEmis")) && minutos > 5)
			throw new Rejeicao("704", "Rejeicao: NFC-e com Data-Hora de emissao atrasada");
		if ("65".equals(mod) && "4.00".equals(versao) && NFeUtil.texto(nfe, "qrCode") == null)
			throw new Rejeicao("394", "Rejeicao: Nota Fiscal sem a informacao do QR-Code");
		if (ler(amb, chave + ".xml") != null)
			throw new Rejeicao("204", "Rejeicao: Duplicidade de NF-e");
		for (String outra : arquivos(amb, "\\d{44}\\.xml"))
			if (numero(outra).equals(numero(chave)))
				throw new Rejeicao("539", "Rejeicao: Duplicidade de NF-e com diferenca na Chave de Acesso [chNFe:" + outra.substring(0, 44) + "]");
		for (String inut : arquivos(amb, "inut-\\d{41}\\.xml"))
			if (inutilizado(inut, chave.substring(0, 4) + chave.substring(6, 25), Str.strToInt(chave.substring(25, 34)), Str.strToInt(chave.substring(25, 34))))
				throw new Rejeicao("206", "Rejeicao: NF-e ja esta inutilizada na Base de dados da SEFAZ");
	}

	// the environment, and the state when uf is given, that the request names must be this service's
	private static void verificaAmbiente(Element campos, AMBIENTE amb, UF uf) throws Rejeicao {
		if (!amb.tpAmb().equals(filhoTexto(campos, "tpAmb")))
			throw new Rejeicao("252", "Rejeicao: Ambiente informado diverge do Ambiente de recebimento");
		if (uf != null && uf.getCUF() != Str.strToInt(filhoTexto(campos, "cUF")))
			throw new Rejeicao("226", "Rejeicao: Codigo da UF do Emitente diverge da UF autorizadora");
	}

	// cUF, CNPJ, mod, serie and nNF of an access key: what numbers an NF-e
	private static String numero(String chave) {
		return chave.substring(0, 2) + chave.substring(6, 34);
	}

	// whether the voided range inut-<cUF ano CNPJ mod serie nNFIni nNFFin>.xml holds a number from nnf0 to nnf1
	private static boolean inutilizado(String inut, String faixa, int nnf0, int nnf1) {
		return inut.startsWith(faixa, 5) && Str.strToInt(inut.substring(28, 37)) <= nnf1 && nnf0 <= Str.strToInt(inut.substring(37, 46));
	}

	private static String protNFe(String versao, AMBIENTE amb, String chave, String nProt, String digVal, String cStat, String xMotivo) {
		return "<protNFe versao=\"" + versao + "\"><infProt" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">" + tag("tpAmb", amb.tpAmb())
				+ tag("verAplic", VER_APLIC) + tag("chNFe", chave) + tag("dhRecbto", agora()) + (nProt == null ? "" : tag("nProt", nProt))
				+ (digVal == null ? "" : tag("digVal", digVal)) + tag("cStat", cStat) + tag("xMotivo", xMotivo) + "</infProt></protNFe>";
	}

	// ---- consultation (NfeConsultaProtocolo): retConsSitNFe

	static synchronized String consulta(AMBIENTE amb, UF uf, String chave, String versao) {
		chave = Str.onlyDigits(chave);
		try {
			String proc = nfe(amb, chave);
			String prot = proc.substring(proc.indexOf("<protNFe"), proc.indexOf("</protNFe>") + "</protNFe>".length());
			String canc = ler(amb, chave + "-110111.xml");
			if (canc != null)
				return resposta("retConsSitNFe", versao, amb, uf, "101", "Cancelamento de NF-e homologado", tag("chNFe", chave) + prot + canc);
			return resposta("retConsSitNFe", versao, amb, uf, "100", "Autorizado o uso da NF-e", tag("chNFe", chave) + prot);
		} catch (Rejeicao r) {
			return resposta("retConsSitNFe", versao, amb, uf, r.cStat, r.getMessage(), tag("chNFe", chave));
		}
	}

	// the nfeProc that SEFAZ authorised with that key
	private static String nfe(AMBIENTE amb, String chave) throws Rejeicao {
		if (!chave.matches("\\d{44}") || !NFeUtil.getDVModulo11(chave.substring(0, 43)).equals(chave.substring(43)))
			throw new Rejeicao("236", "Rejeicao: Chave de Acesso com digito verificador invalido");
		String proc = ler(amb, chave + ".xml");
		if (proc == null)
			throw new Rejeicao("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ");
		return proc;
	}

	// ---- events (RecepcaoEvento): cancelling 110111, ciência da operação 210210, EPEC 110140

	static synchronized String evento(String xml, AMBIENTE amb) {
		String cOrgao = "";
		StringBuilder retornos = new StringBuilder();
		String cStat = "128";
		String xMotivo = "Lote de Evento Processado";
		try {
			Element lote = documento(xml, "envEvento", "1.00");
			List<Element> eventos = filhos(lote, "evento");
			if (eventos.isEmpty())
				throw new Rejeicao("215", "Rejeicao: Falha no schema XML");
			cOrgao = NFeUtil.texto(lote, "cOrgao");
			for (Element evento : eventos)
				retornos.append(registra(evento, amb));
		} catch (Rejeicao r) {
			cStat = r.cStat;
			xMotivo = r.getMessage();
		}
		// idLote is always answered as 1 whatever the request's idLote holds, while SEFAZ echoes
		// the lot number it was sent.
		return "<retEnvEvento versao=\"1.00\" xmlns=\"" + NS + "\">" + tag("idLote", "1") + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC)
				+ tag("cOrgao", cOrgao) + tag("cStat", cStat) + tag("xMotivo", xMotivo) + retornos + "</retEnvEvento>";
	}

	private static String registra(Element evento, AMBIENTE amb) {
		Element inf = filho(evento, "infEvento");
		String chave = Str.onlyDigits(NFeUtil.texto(evento, "chNFe"));
		String tpEvento = Str.onlyDigits(NFeUtil.texto(evento, "tpEvento"));
		String cOrgao = NFeUtil.texto(evento, "cOrgao");
		String xEvento = NFeUtil.texto(evento, "descEvento");
		try {
			String autor = cnpjOuCpf(inf);
			String xJust = NFeUtil.texto(evento, "xJust");
			if (autor == null || cOrgao == null || xEvento == null || !inf.getAttribute("Id").equals("ID" + tpEvento + chave + "01")
					|| xJust != null && (xJust.trim().length() < 15 || xJust.length() > 255))
				throw new Rejeicao("215", "Rejeicao: Falha no schema XML");
			verificaAmbiente(inf, amb, null);
			assinatura(inf, autor);
			String cStat = "135";
			String xMotivo = "Evento registrado e vinculado a NF-e";
			String proc = null;
			if ((tpEvento.equals("110111") || tpEvento.equals("110140")) && !chave.startsWith(zeros(autor, 14), 6))
				throw new Rejeicao("574", "Rejeicao: O autor do evento diverge do emissor da NF-e");
			// Only 110111, 210210 and 110140 are taken. Any other tpEvento, such as the correction
			// letter 110110 or the recipient's confirmation 210200, is refused with 491 in the
			// branch below, while SEFAZ registers those events.
			if (tpEvento.equals("110140")) {
				cStat = "136";
				xMotivo = "Evento registrado, mas nao vinculado a NF-e";
			} else {
				proc = nfe(amb, chave);
				if (tpEvento.equals("110111")) {
					if (!NFeUtil.texto(NFeUtil.parse(proc).getDocumentElement(), "nProt").equals(NFeUtil.texto(evento, "nProt")))
						throw new Rejeicao("222", "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado");
					if (System.currentTimeMillis() - data(NFeUtil.texto(NFeUtil.parse(proc).getDocumentElement(), "dhRecbto")).getTime() > 24 * 3600 * 1000L)
						throw new Rejeicao("501", "Rejeicao: Prazo de cancelamento superior ao previsto na Legislacao");
				} else if (tpEvento.equals("210210")) {
					if (ler(amb, chave + "-110111.xml") != null)
						throw new Rejeicao("650", "Rejeicao: Evento de Ciencia da Operacao para NFe cancelada ou denegada");
					if (!autor.equals(destinatario(NFeUtil.parse(proc).getDocumentElement())))
						throw new Rejeicao("574", "Rejeicao: O autor do evento diverge do destinatario da NF-e");
				} else
					throw new Rejeicao("491", "Rejeicao: O tpEvento informado invalido");
			}
			// Events are kept as one file per key and tpEvento, and the request's nSeqEvento is
			// never read, so a second event of a type always gives 573 and every answer carries
			// nSeqEvento 1. SEFAZ accepts sequence numbers above 1 for events that allow repeats.
			if (ler(amb, chave + "-" + tpEvento + ".xml") != null)
				throw new Rejeicao("573", "Rejeicao: Duplicidade de evento");
			String retorno = retEvento(amb, cOrgao, cStat, xMotivo, chave, tpEvento, xEvento, protocolo(amb, chave));
			String procEvento = "<procEventoNFe versao=\"1.00\" xmlns=\"" + NS + "\">" + NFeUtil.toString(evento) + retorno + "</procEventoNFe>";
			gravar(amb, chave + "-" + tpEvento + ".xml", procEvento);
			// the recipient of an NF-e gets its cancelling, and after its ciência the whole NF-e
			String destinatario = proc == null || !chave.startsWith("55", 20) ? null : destinatario(NFeUtil.parse(proc).getDocumentElement());
			if (destinatario != null && tpEvento.equals("110111"))
				disponibiliza(amb, destinatario, procEvento);
			if (tpEvento.equals("210210"))
				disponibiliza(amb, autor, proc);
			return retorno;
		} catch (Rejeicao r) {
			return retEvento(amb, cOrgao, r.cStat, r.getMessage(), chave, tpEvento, xEvento, null);
		}
	}

	private static String retEvento(AMBIENTE amb, String cOrgao, String cStat, String xMotivo, String chave, String tpEvento, String xEvento, String nProt) {
		return "<retEvento versao=\"1.00\"><infEvento" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">" + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC)
				+ tag("cOrgao", cOrgao) + tag("cStat", cStat) + tag("xMotivo", xMotivo) + tag("chNFe", chave) + tag("tpEvento", tpEvento) + tag("xEvento", xEvento)
				+ tag("nSeqEvento", "1") + tag("dhRegEvento", agora()) + (nProt == null ? "" : tag("nProt", nProt)) + "</infEvento></retEvento>";
	}

	// ---- voiding of numbers (NfeInutilizacao): inutNFe, answered with retInutNFe

	static synchronized String inutiliza(String xml, AMBIENTE amb, UF uf, String versao) {
		Element inf = null;
		try {
			inf = filho(documento(xml, "inutNFe", versao), "infInut");
			String cnpj = filhoTexto(inf, "CNPJ");
			int nnf0 = Str.strToInt(filhoTexto(inf, "nNFIni"));
			int nnf1 = Str.strToInt(filhoTexto(inf, "nNFFin"));
			String id = "ID" + filhoTexto(inf, "cUF") + filhoTexto(inf, "ano") + zeros(cnpj, 14) + filhoTexto(inf, "mod") + zeros(filhoTexto(inf, "serie"), 3)
					+ zeros("" + nnf0, 9) + zeros("" + nnf1, 9);
			String xJust = filhoTexto(inf, "xJust");
			if (cnpj == null || nnf0 < 1 || nnf1 < nnf0 || xJust == null || xJust.trim().length() < 15 || !id.equals(inf.getAttribute("Id")))
				throw new Rejeicao("215", "Rejeicao: Falha no schema XML");
			verificaAmbiente(inf, amb, uf);
			assinatura(inf, cnpj);
			String nome = "inut-" + id.substring(2) + ".xml";
			if (ler(amb, nome) != null)
				throw new Rejeicao("563", "Rejeicao: Ja existe pedido de Inutilizacao com a mesma faixa de inutilizacao");
			String faixa = id.substring(2, 25);
			for (String inut : arquivos(amb, "inut-\\d{41}\\.xml"))
				if (inutilizado(inut, faixa, nnf0, nnf1))
					throw new Rejeicao("256", "Rejeicao: Uma NF-e da faixa ja esta inutilizada na Base de dados da SEFAZ");
			for (String usada : arquivos(amb, "\\d{44}\\.xml")) {
				int n = Str.strToInt(usada.substring(25, 34));
				if ((usada.substring(0, 4) + usada.substring(6, 25)).equals(faixa) && nnf0 <= n && n <= nnf1)
					throw new Rejeicao("241", "Rejeicao: Um numero da faixa ja foi utilizado");
			}
			String retorno = retInut(versao, amb, inf, "102", "Inutilizacao de numero homologado", protocolo(amb, id.substring(2)));
			gravar(amb, nome, "<procInutNFe versao=\"" + versao + "\" xmlns=\"" + NS + "\">" + NFeUtil.toString(inf.getParentNode()) + retorno + "</procInutNFe>");
			return retorno;
		} catch (Rejeicao r) {
			return retInut(versao, amb, inf, r.cStat, r.getMessage(), null);
		}
	}

	private static String retInut(String versao, AMBIENTE amb, Element pedido, String cStat, String xMotivo, String nProt) {
		StringBuilder campos = new StringBuilder();
		for (String campo : new String[] { "cUF", "ano", "CNPJ", "mod", "serie", "nNFIni", "nNFFin" })
			if (pedido != null && filhoTexto(pedido, campo) != null)
				campos.append(tag(campo, filhoTexto(pedido, campo)));
		return "<retInutNFe versao=\"" + versao + "\" xmlns=\"" + NS + "\"><infInut" + (nProt == null ? "" : " Id=\"ID" + nProt + "\"") + ">" + tag("tpAmb", amb.tpAmb())
				+ tag("verAplic", VER_APLIC) + tag("cStat", cStat) + tag("xMotivo", xMotivo) + campos + tag("dhRecbto", agora())
				+ (nProt == null ? "" : tag("nProt", nProt)) + "</infInut></retInutNFe>";
	}

	// ---- DF-e distribution (NFeDistribuicaoDFe) and download (NfeDownloadNF)

	/** retDistDFeInt: the documents of the CNPJ after ultNSU (50 at most), or the one of the access key. */
	static synchronized String distribuicao(AMBIENTE amb, String cnpj, String ultNSU, String chave) {
		String ult = zeros(ultNSU == null ? "0" : ultNSU, 15);
		String max = ult;
		List<String[]> docs = new ArrayList<>();
		String cStat = "138";
		String xMotivo = "Documento localizado";
		try {
			if (chave != null && !chave.isEmpty())
				docs.add(new String[] { zeros("0", 15), documento(amb, cnpj, Str.onlyDigits(chave)) });
			else {
				List<String> nsus = arquivos(amb, "dfe/" + cnpj, "\\d{15}\\.xml");
				for (String nsu : nsus)
					if (nsu.substring(0, 15).compareTo(ult) > 0 && docs.size() < 50)
						docs.add(new String[] { nsu.substring(0, 15), ler(amb, "dfe/" + cnpj + "/" + nsu) });
				if (!nsus.isEmpty())
					max = nsus.get(nsus.size() - 1).substring(0, 15);
				if (!docs.isEmpty())
					ult = docs.get(docs.size() - 1)[0];
			}
			if (docs.isEmpty())
				throw new Rejeicao("137", "Nenhum documento localizado");
		} catch (Rejeicao r) {
			cStat = r.cStat;
			xMotivo = r.getMessage();
		}
		StringBuilder lote = new StringBuilder();
		for (String[] doc : docs) {
			String raiz = NFeUtil.parse(doc[1]).getDocumentElement().getLocalName();
			String schema = raiz.equals("resNFe") ? "resNFe_v1.01.xsd" : raiz.equals("nfeProc") ? "procNFe_v" + versao(doc[1]) + ".xsd" : raiz + "_v1.00.xsd";
			lote.append("<docZip NSU=\"" + doc[0] + "\" schema=\"" + schema + "\">" + Base64.getEncoder().encodeToString(gzip(doc[1])) + "</docZip>");
		}
		return "<retDistDFeInt versao=\"1.01\" xmlns=\"" + NS + "\">" + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC) + tag("cStat", cStat)
				+ tag("xMotivo", xMotivo) + tag("dhResp", agora()) + tag("ultNSU", ult) + tag("maxNSU", max)
				+ (docs.isEmpty() ? "" : "<loteDistDFeInt>" + lote + "</loteDistDFeInt>") + "</retDistDFeInt>";
	}

	/** The nfeProc of the key, when the CNPJ may have it, else the retDistDFeInt of the key. */
	static synchronized String downloadViaDistribuicao(AMBIENTE amb, String cnpj, String chave) {
		try {
			String doc = documento(amb, cnpj, Str.onlyDigits(chave));
			if (doc.startsWith("<nfeProc "))
				return doc;
		} catch (Rejeicao r) {
			// answered below
		}
		return distribuicao(amb, cnpj, null, chave);
	}

	// what a CNPJ may have of an NF-e: its issuer, and its recipient after the ciência, the whole
	// nfeProc; the recipient before that, the resNFe; anyone, an NFC-e (its consultation is public)
	private static String documento(AMBIENTE amb, String cnpj, String chave) throws Rejeicao {
		String proc = ler(amb, chave + ".xml");
		if (proc == null)
			throw new Rejeicao("137", "Nenhum documento localizado");
		boolean destinatario = cnpj.equals(destinatario(NFeUtil.parse(proc).getDocumentElement()));
		if (chave.startsWith("65", 20) || chave.startsWith(zeros(cnpj, 14), 6) || destinatario && ler(amb, chave + "-210210.xml") != null)
			return proc;
		if (destinatario)
			return resNFe(amb, chave, proc);
		throw new Rejeicao("640", "Rejeicao: CNPJ/CPF do interessado nao possui permissao para consultar esta NF-e");
	}

	/** retDownloadNFe of the NF-e that the recipient asks for. */
	static synchronized String download(AMBIENTE amb, String cnpj, String chave) {
		String cStat = "140";
		String xMotivo = "Download disponibilizado";
		String procNFe = "";
		try {
			String proc = nfe(amb, chave);
			if (!cnpj.equals(destinatario(NFeUtil.parse(proc).getDocumentElement())))
				throw new Rejeicao("640", "Rejeicao: CNPJ/CPF do interessado nao possui permissao para consultar esta NF-e");
			if (ler(amb, chave + "-110111.xml") != null)
				throw new Rejeicao("646", "Rejeicao: NF-e Cancelada, arquivo indisponivel para download");
			if (System.currentTimeMillis() - data(NFeUtil.texto(NFeUtil.parse(proc).getDocumentElement(), "dhRecbto")).getTime() > 30 * 24 * 3600 * 1000L)
				throw new Rejeicao("632", "Rejeicao: Solicitacao fora de prazo, a NF-e nao esta mais disponivel para download");
			if (ler(amb, chave + "-210210.xml") == null)
				throw new Rejeicao("633", "Rejeicao: NF-e indisponivel para download devido a ausencia de Manifestacao do Destinatario");
			procNFe = "<procNFe>" + proc + "</procNFe>";
		} catch (Rejeicao r) {
			cStat = r.cStat;
			xMotivo = r.getMessage();
		}
		return "<retDownloadNFe versao=\"1.00\" xmlns=\"" + NS + "\">" + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC) + tag("cStat", "139")
				+ tag("xMotivo", "Pedido de Download processado") + tag("dhResp", agora()) + "<retNFe>" + tag("chNFe", chave) + tag("cStat", cStat)
				+ tag("xMotivo", xMotivo) + procNFe + "</retNFe></retDownloadNFe>";
	}

	private static String resNFe(AMBIENTE amb, String chave, String proc) {
		Element raiz = NFeUtil.parse(proc).getDocumentElement();
		Element emit = NFeUtil.elemento(raiz, "emit");
		String doc = tag(filho(emit, "CNPJ") != null ? "CNPJ" : "CPF", cnpjOuCpf(emit));
		return "<resNFe versao=\"1.01\" xmlns=\"" + NS + "\">" + tag("chNFe", chave) + doc + tag("xNome", filhoTexto(emit, "xNome")) + tag("IE", filhoTexto(emit, "IE"))
				+ tag("dhEmi", NFeUtil.texto(raiz, "dhEmi")) + tag("tpNF", NFeUtil.texto(raiz, "tpNF")) + tag("vNF", NFeUtil.texto(raiz, "vNF"))
				+ tag("digVal", NFeUtil.texto(raiz, "digVal")) + tag("dhRecbto", NFeUtil.texto(raiz, "dhRecbto")) + tag("nProt", NFeUtil.texto(raiz, "nProt"))
				+ tag("cSitNFe", ler(amb, chave + "-110111.xml") == null ? "1" : "3") + "</resNFe>";
	}

	// makes a document available to a CNPJ (or CPF) under the next NSU
	private static void disponibiliza(AMBIENTE amb, String cnpj, String xml) {
		gravar(amb, "dfe/" + cnpj + "/" + sequencia(amb, "nsu", 15) + ".xml", xml);
	}

	private static String destinatario(Element nfeProc) {
		return cnpjOuCpf(NFeUtil.elemento(nfeProc, "dest"));
	}

	private static String cnpjOuCpf(Element e) {
		return filhoTexto(e, "CNPJ") != null ? filhoTexto(e, "CNPJ") : filhoTexto(e, "CPF");
	}

	private static String versao(String nfeProc) {
		return NFeUtil.parse(nfeProc).getDocumentElement().getAttribute("versao");
	}

	private static byte[] gzip(String xml) {
		try {
			return GZip.compress(xml);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the enveloped XML-DSig of an element, and the certificate that made it

	private static void assinatura(Element assinado, String cnpj) throws Rejeicao {
		Element signature = filho((Element) assinado.getParentNode(), "Signature");
		if (signature == null)
			throw new Rejeicao("298", "Rejeicao: Assinatura difere do padrao do Sistema");
		X509Certificate[] certificado = new X509Certificate[1];
		try {
			assinado.setIdAttribute("Id", true);
			DOMValidateContext context = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext c) throws KeySelectorException {
					for (Object o : keyInfo == null ? List.of() : keyInfo.getContent())
						if (o instanceof X509Data)
							for (Object x : ((X509Data) o).getContent())
								if (x instanceof X509Certificate) {
									certificado[0] = (X509Certificate) x;
									return () -> certificado[0].getPublicKey();
								}
					throw new KeySelectorException("Assinatura sem certificado");
				}
			}, signature);
			context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			List<?> references = xmlSignature.getSignedInfo().getReferences();
			if (references.size() != 1 || !("#" + assinado.getAttribute("Id")).equals(((Reference) references.get(0)).getURI())
					|| !SignatureMethod.RSA_SHA1.equals(xmlSignature.getSignedInfo().getSignatureMethod().getAlgorithm()))
				throw new Rejeicao("298", "Rejeicao: Assinatura difere do padrao do Sistema");
			if (!xmlSignature.validate(context))
				throw new Rejeicao("297", "Rejeicao: Assinatura difere do calculado");
		} catch (Rejeicao r) {
			throw r;
		} catch (Exception e) {
			throw new Rejeicao("290", "Rejeicao: Certificado Assinatura invalido");
		}
		try {
			// Only the certificate's dates and, below, the CNPJ base in its CN are checked. Its
			// chain up to ICP-Brasil and its revocation, which SEFAZ also checks, are not looked
			// at here.
			certificado[0].checkValidity();
		} catch (Exception e) {
			throw new Rejeicao("291", "Rejeicao: Certificado Assinatura Data Validade");
		}
		String base = cnpj.length() == 14 ? cnpj.substring(0, 8) : cnpj;
		if (!cnpjDoCertificado(certificado[0]).startsWith(base))
			throw new Rejeicao("213", "Rejeicao: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital");
	}

	// the CNPJ (or CPF) after the ':' of the certificate's CN, as ICP-Brasil writes it
	private static String cnpjDoCertificado(X509Certificate certificado) {
		try {
			for (Rdn rdn : new LdapName(certificado.getSubjectX500Principal().getName()).getRdns())
				if (rdn.getType().equalsIgnoreCase("CN") && rdn.getValue().toString().contains(":"))
					return Str.onlyDigits(rdn.getValue().toString().substring(rdn.getValue().toString().lastIndexOf(':')));
		} catch (Exception e) {
			// no CN to read
		}
		return "";
	}

	// ---- XML

	// the request's root, which must be the named element of that version
	private static Element documento(String xml, String raiz, String versao) throws Rejeicao {
		Element e;
		try {
			e = NFeUtil.parse(xml).getDocumentElement();
		} catch (IllegalArgumentException ex) {
			throw new Rejeicao("225", "Rejeicao: Falha no Schema XML do lote de NFe");
		}
		if (!raiz.equals(e.getLocalName()) || !NS.equals(e.getNamespaceURI()))
			throw new Rejeicao("225", "Rejeicao: Falha no Schema XML do lote de NFe");
		if (!versao.equals(e.getAttribute("versao")))
			throw new Rejeicao("239", "Rejeicao: Cabecalho - Versao do arquivo XML nao suportada");
		return e;
	}

	private static String resposta(String raiz, String versao, AMBIENTE amb, UF uf, String cStat, String xMotivo, String resto) {
		return "<" + raiz + " versao=\"" + versao + "\" xmlns=\"" + NS + "\">" + tag("tpAmb", amb.tpAmb()) + tag("verAplic", VER_APLIC) + tag("cStat", cStat)
				+ tag("xMotivo", xMotivo) + tag("cUF", "" + uf.getCUF()) + tag("dhRecbto", agora()) + resto + "</" + raiz + ">";
	}

	static String tag(String nome, String valor) {
		if (valor == null)
			return "";
		return "<" + nome + ">" + valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + nome + ">";
	}

	private static List<Element> filhos(Element pai, String nome) {
		List<Element> result = new ArrayList<>();
		for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && nome.equals(n.getLocalName()))
				result.add((Element) n);
		return result;
	}

	private static Element filho(Element pai, String nome) {
		List<Element> l = filhos(pai, nome);
		return l.isEmpty() ? null : l.get(0);
	}

	private static String filhoTexto(Element pai, String nome) {
		Element e = filho(pai, nome);
		return e == null ? null : e.getTextContent();
	}

	static String zeros(String s, int n) {
		s = Str.onlyDigits(s == null ? "" : s);
		return s.length() >= n ? s : Str.repl("0", n - s.length()) + s;
	}

	static String agora() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		f.setTimeZone(FUSO);
		return f.format(new Date());
	}

	private static Date data(String dh) throws Rejeicao {
		try {
			return Date.from(OffsetDateTime.parse(dh).toInstant());
		} catch (Exception e) {
			throw new Rejeicao("225", "Rejeicao: Falha no Schema XML da NFe [" + dh + "]");
		}
	}

	// ---- files of the folder sefaz.dir/<tpAmb>

	private static Path pasta(AMBIENTE amb) {
		return Paths.get(GuruDB.getConfig().getProperty("sefaz.dir", "target/sefaz"), amb.tpAmb());
	}

	private static String ler(AMBIENTE amb, String nome) {
		Path p = pasta(amb).resolve(nome);
		try {
			return Files.exists(p) ? Files.readString(p) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void gravar(AMBIENTE amb, String nome, String conteudo) {
		Path p = pasta(amb).resolve(nome);
		try {
			Files.createDirectories(p.getParent());
			Files.writeString(p, conteudo);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static List<String> arquivos(AMBIENTE amb, String padrao) {
		return arquivos(amb, "", padrao);
	}

	// the names in a folder that match, in order
	private static List<String> arquivos(AMBIENTE amb, String subpasta, String padrao) {
		Path p = pasta(amb).resolve(subpasta);
		if (!Files.isDirectory(p))
			return new ArrayList<>();
		try (Stream<Path> s = Files.list(p)) {
			return s.map(f -> f.getFileName().toString()).filter(n -> n.matches(padrao)).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// the next number of a counter kept in <nome>.seq
	private static String sequencia(AMBIENTE amb, String nome, int digitos) {
		String atual = ler(amb, nome + ".seq");
		String proximo = zeros("" + (Str.strToLong(atual == null ? "0" : atual.trim()) + 1), digitos);
		gravar(amb, nome + ".seq", proximo);
		return proximo;
	}

	// a protocol number: 1, cUF, year and a sequence
	private static String protocolo(AMBIENTE amb, String chave) {
		return "1" + chave.substring(0, 2) + agora().substring(2, 4) + sequencia(amb, "protocolo", 10);
	}
}
