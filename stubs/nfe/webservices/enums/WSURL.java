// Stand-in for the WSURL table of the NF-e web-service library (not served by any registry):
// the address of a state's consumer portal page for a service, model and environment. The
// server never calls it: it is printed in QR codes and e-mails.
package nfe.webservices.enums;

import java.net.MalformedURLException;
import java.net.URL;

public class WSURL {
	private final URL url;

	protected WSURL(UF uf, SERVICO servico, AMBIENTE ambiente) {
		String host = (ambiente == AMBIENTE.Homologacao ? "homologacao." : "") + "nfce.sefaz." + uf.name().toLowerCase() + ".gov.br";
		String pagina = servico == SERVICO.QRCODE ? "qrcode" : servico == SERVICO.CONSULTA ? "consulta" : "validacao";
		try {
			url = new URL("http://" + host + "/" + pagina);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static WSURL fromValues(UF uf, SERVICO servico, MODELO modelo, AMBIENTE ambiente) {
		return new WSURL(uf, servico, ambiente);
	}

	public URL getURL() {
		return url;
	}
}
