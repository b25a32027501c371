/*
 * Sends a note to the integrator and tracks it through Integracao rows, returning the PL_009_V4
 * result types. transmite inserts a Secrel envelope holding the Base64 note XML, then polls every
 * second. It ends on authorization, on a non-rejected reply row sharing the request id, on Cron
 * stopping, or after 20 seconds. A rejected reply raises ToInterfaceException carrying the reply's
 * motivo text. consultaProtocolo rebuilds the request id pattern from the access key and reports
 * the row's stage.
 */
package renrenix.nfe.ce;

import renrenix.Cron;
import renrenix.entities.Integracao;
import renrenix.entities.NF;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;

import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetConsSitNFe;
import nfe.schemas.PL_009_V4_2017_001.nfe4.TRetEnviNFe;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class NFeAutorizacaoCE4 {
	private static final Logger LOGGER = Logger.getLogger("NFe-CE");

	public static TRetEnviNFe transmite(NF n) throws Exception {
		int emp = n.getEmp();
		int vd = n.getVd();
		String tipo = n.getTipo();
		n.getChave();
		String xml = n.getXml();
		String ambiente = n.getAmbiente();
		int serie = n.getSerie();
		int nnf = n.getNnf();

		// The id joins sale, environment, series and number with dashes; consultaProtocolo relies
		// on this exact shape.
		String id = vd + "-" + ambiente + "-" + serie + "-" + nnf;
		Integracao i = new Integracao();
		String dados = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<Secrel>" + "<IdDocumento>" + id + "</IdDocumento>\n" + "<Metodo>Venda</Metodo>\n" + "<Imprimir>N</Imprimir>\n"
				+ "<DocumentoFiscal>" + FileUtil.toBase64(xml.getBytes(StandardCharsets.UTF_8)) + "</DocumentoFiscal>\n" + "</Secrel>";
		i.setEmp(emp).setDados(dados).setVd(vd).setTipo("Secrel-download").setId(id).setFilename(id + ".xml").setValor(n.getVrTotal());
		i.insert();

		TRetEnviNFe result = new TRetEnviNFe();
		int c = 0;
		Date inicio = new Date();
		while (!Cron.isStop()) {
			// c is counted but the exit decision uses elapsed time, so waits are 1-second steps up
			// to just over 20 seconds.
			Thread.sleep(1000);
			c++;
			n = new NF(emp, tipo, ambiente, serie, nnf).retrieve();
			if (n.isAutorizada()) {
				result.setXMotivo("NF Autorizada");
				break;
			}
			// Reloading the row picks up the processed flag that the local agent sets once it has
			// read the request.
			i = i.retrieve();
			Integracao ii = null;
			if (i.isProcessado()) {
				// Excluding the request's own itg key leaves only a reply row written under the
				// same itg_id.
				ii = i.retrieveOne("select * from Integracao where emp=? and itg_id=? and itg<>?", emp, id, i.getItg());
				if (ii != null) {
					dados = ii.getDados();
					if (dados.contains("<Status>Rejeitado</Status>")) {
						// The message passed back is the text between the reply's motivo tags.
						throw new ToInterfaceException("NF rejeitada: " + dados.substring(dados.indexOf("<motivo>") + "<motivo>".length(), dados.indexOf("</motivo>")));
					} else {
						if (n.isAutorizada())
							result.setXMotivo("NF Autorizada");
						break;
					}
				}
			}
			if (Datetime.untilNowInSecond(inicio) > 20) {
				if (!i.isProcessado())
					result.setXMotivo("NF enviada mas AgenteLocal fora do ar.");
				else if (ii == null)
					result.setXMotivo("NF enviada mas Integrador não respondeu ainda. Aguarde!");
				else
					result.setXMotivo("NF enviada. Aguarde");
				break;
			}
		}
		// cStat 103 is set on every normal return, whatever message was chosen.
		result.setCStat("103");
		return result;
	}

	public static TRetConsSitNFe consultaProtocolo(int emp, int vd, String chNF) throws SQLException {
		TRetConsSitNFe result = new TRetConsSitNFe();

		// For a key with series "001" and number "000000345" and vd 12, the pattern is
		// "12-%-1-345".
		Integracao i = new Integracao().retrieveOne("select * from Integracao where emp=? and vd=? and itg_tipo=? and itg_id like ?", emp, vd, "Secrel-download",
				vd + "-%-" + Integer.parseInt(chNF.substring(22, 25)) + "-" + Integer.parseInt(chNF.substring(25, 34)));
		// No row means never sent; unprocessed means not yet read; processed means read but no
		// outcome recorded here.
		if (i == null)
			result.setXMotivo("NF não enviada para o integrador");
		else if (!i.isProcessado())
			result.setXMotivo("NF ainda não lida pelo integrador");
		else
			result.setXMotivo("NF em processamento pelo integrador");

		return result;
	}

}
