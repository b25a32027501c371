package renrenix.nfe.importacao;

import renrenix.entities.NFeEmpresa;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nfe.NFeUtil;
import nfe.webservices.Download;
import nfe.webservices.enums.AMBIENTE;
import nfe.webservices.enums.UF;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.util.Datetime;
import telnovo.util.Str;
import telnovo.web.RestServlet;
import telnovo.web.ToInterfaceException;

/**
 * Imports the NFC-e of a QR code: the constructor reads the access key (and the environment) from
 * the QR code's URL, run() fetches the document from SEFAZ's consultation and hands it to the
 * importer, as the other importers do, and always ends with importer.finish().
 */
public class QRCodeImporter implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(QRCodeImporter.class);

	private Importador importer;
	private TimeZone tz;
	private String chave;
	private AMBIENTE ambiente = AMBIENTE.Producao;

	public QRCodeImporter(int emp, String url, TimeZone tz, Importador importer) {
		this.importer = importer;
		this.tz = tz;
		importer.take("Lendo QR-Code", new Date(), null, null);

		// Version 2.0 gives p=<chave>|2|<tpAmb>|..., version 1.0 chNFe=<chave>&...&tpAmb=<tpAmb>
		Matcher m = Pattern.compile("(\\d{44})(?:\\|\\d\\|([12]))?").matcher(url == null ? "" : url);
		if (!m.find() || !NFeUtil.getDVModulo11(m.group(1).substring(0, 43)).equals(m.group(1).substring(43))) {
			throw new ToInterfaceException("QR-Code sem chave de acesso válida");
		}
		chave = m.group(1);
		Matcher tpAmb = Pattern.compile("tpAmb=([12])").matcher(url);
		if (m.group(2) != null) {
			ambiente = AMBIENTE.fromValue(m.group(2));
		} else if (tpAmb.find()) {
			ambiente = AMBIENTE.fromValue(tpAmb.group(1));
		}
	}

	@Override
	public void run() {
		Datetime.setThreadTimezone(tz);
		RestServlet.setThreadName(this.getClass().getName() + "-e" + importer.emp);
		try {
			importer.take("Consultando " + chave, new Date(), null, null);
			NFeEmpresa e = new NFeEmpresa(importer.emp).retrieve();
			String cnpj = e == null ? "" : e.getCNPJ();
			String xml = Download.downloadViaDistribuicao(ambiente, UF.fromCUF(Str.strToInt(chave.substring(0, 2))), cnpj, chave, null);
			if (xml.startsWith("<nfeProc")) {
				importer.take("QRCode:" + chave, new Date(), null, xml);
			} else {
				// The refusal's reason is the last xMotivo of the answer.
				importer.take(xml.substring(xml.lastIndexOf("<xMotivo>") + "<xMotivo>".length(), xml.lastIndexOf("</xMotivo>")), new Date(), null, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			importer.take(ex.getMessage(), new Date(), null, null);
		} finally {
			Datetime.setThreadTimezone(null);
			DB.closeThreadConnection();
		}
		importer.finish();
		LOGGER.debug("Finalizando Thread");
	}
}
