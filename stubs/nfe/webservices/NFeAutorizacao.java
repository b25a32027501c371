// Stand-in for the NFeAutorizacao client of the NF-e web-service library (not served by any
// registry): authorisation, receipt and protocol consultation of layout 3.10, and the EPEC event,
// answered by the SEFAZ stand-in (Sefaz).
package nfe.webservices;

import org.w3c.dom.Element;

import nfe.NFeUtil;
import nfe.NFeXML;
import nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe;
import nfe.schemas.PL_008i2.nfe3.TRetConsReciNFe;
import nfe.schemas.PL_008i2.nfe3.TRetEnviNFe;
import nfe.schemas.download.TRetEnvEvento;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.MODELO;
import nfe.webservices.enums.UF;
import telnovo.util.Observer;

public class NFeAutorizacao {

	/** Sends a signed enviNFe of that layout version. */
	public static TRetEnviNFe transmite(AMBIENTE amb, UF uf, MODELO mod, String xml, Observer observer, String versao) {
		return Sefaz.resposta(Sefaz.autoriza(xml, amb, uf, versao), TRetEnviNFe.class, xml, observer);
	}

	public static TRetConsReciNFe consultaResultadoAutorizacao(AMBIENTE amb, UF uf, MODELO mod, String nRec, Observer observer) {
		String pedido = "<consReciNFe versao=\"3.10\" xmlns=\"" + NFeUtil.NS + "\">" + Sefaz.tag("tpAmb", amb.tpAmb()) + Sefaz.tag("nRec", nRec) + "</consReciNFe>";
		return Sefaz.resposta(Sefaz.consultaRecibo(amb, uf, nRec, "3.10"), TRetConsReciNFe.class, pedido, observer);
	}

	public static TRetConsSitNFe consultaProtocolo(AMBIENTE amb, UF uf, MODELO mod, String chave, Observer observer) {
		return Sefaz.resposta(Sefaz.consulta(amb, uf, chave, "3.10"), TRetConsSitNFe.class, NFeXML.consSitNFe(amb.tpAmb(), chave), observer);
	}

	/** Registers the EPEC event (contingency) of the NF-e in xml, signed with the thread's certificate. */
	public static TRetEnvEvento transmiteEPEC(AMBIENTE amb, UF uf, String xml, Observer observer) {
		Element nfe = NFeUtil.elemento(xml, "NFe");
		Element dest = NFeUtil.elemento(nfe, "dest");
		String emitente = NFeUtil.texto(NFeUtil.elemento(nfe, "emit"), "CNPJ");
		String destinatario = dest == null ? "" : "<dest>" + Sefaz.tag("UF", NFeUtil.texto(dest, "UF"))
				+ (NFeUtil.texto(dest, "CNPJ") != null ? Sefaz.tag("CNPJ", NFeUtil.texto(dest, "CNPJ")) : Sefaz.tag("CPF", NFeUtil.texto(dest, "CPF")))
				+ Sefaz.tag("vNF", NFeUtil.texto(nfe, "vNF")) + Sefaz.tag("vICMS", NFeUtil.texto(nfe, "vICMS")) + Sefaz.tag("vST", NFeUtil.texto(nfe, "vST")) + "</dest>";
		String detEvento = Sefaz.tag("descEvento", "EPEC") + Sefaz.tag("cOrgaoAutor", "" + uf.getCUF()) + Sefaz.tag("tpAutor", "1") + Sefaz.tag("verAplic", "1.00")
				+ Sefaz.tag("dhEmi", NFeUtil.texto(nfe, "dhEmi")) + Sefaz.tag("tpNF", NFeUtil.texto(nfe, "tpNF")) + Sefaz.tag("IE", NFeUtil.texto(NFeUtil.elemento(nfe, "emit"), "IE"))
				+ destinatario;
		String chave = NFeUtil.elemento(nfe, "infNFe").getAttribute("Id").replaceFirst("^NFe", "");
		String pedido = Sefaz.pedidoEvento(amb, "91", emitente, chave, "110140", detEvento);
		return Sefaz.resposta(Sefaz.evento(pedido, amb), TRetEnvEvento.class, pedido, observer);
	}
}
