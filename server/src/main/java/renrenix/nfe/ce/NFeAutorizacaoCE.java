/*
 * Hands a fiscal note to an external integrator by inserting an Integracao row whose payload wraps
 * the note XML, Base64-encoded, in a Secrel envelope, then polls the database for the outcome.
 * transmite inserts the request and reloads the NF and the request row once per second. It stops
 * when the note is authorized, when a reply row with the same id appears, when Cron stops, or
 * after about 20 seconds, and it throws on a rejected reply. consultaProtocolo finds the request
 * row again from the access key and reports how far it has got.
 */
package renrenix.nfe.ce;

import renrenix.Cron;
import renrenix.entities.Integracao;
import renrenix.entities.NF;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Date;

import nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe;
import nfe.schemas.PL_008i2.nfe3.TRetEnviNFe;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class NFeAutorizacaoCE {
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

		// Example: vd 12, ambiente "2", serie 1, nnf 345 give "12-2-1-345", which is also the file
		// name and the key consultaProtocolo searches for.
		String id = vd + "-" + ambiente + "-" + serie + "-" + nnf;
		Integracao i = new Integracao();
		String dados = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<Secrel>" + "<IdDocumento>" + id + "</IdDocumento>\n" + "<Metodo>Venda</Metodo>\n" + "<Imprimir>N</Imprimir>\n"
				+ "<DocumentoFiscal>" + FileUtil.toBase64(xml.getBytes(StandardCharsets.UTF_8)) + "</DocumentoFiscal>\n" + "</Secrel>";
		i.setEmp(emp).setDados(dados).setVd(vd).setTipo("Secrel-download").setId(id).setFilename(id + ".xml").setValor(n.getVrTotal());
		i.insert();

		TRetEnviNFe result = new TRetEnviNFe();
		int c = 0;
		Date inicio = new Date();
		// If Cron stops first, the loop exits with no message set and only cStat 103 is returned.
		while (!Cron.isStop()) {
			Thread.sleep(1000);
			c++;
			n = new NF(emp, tipo, ambiente, serie, nnf).retrieve();
			if (n.isAutorizada()) {
				result.setXMotivo("NF Autorizada");
				break;
			}
			i = i.retrieve();
			Integracao ii = null;
			if (i.isProcessado()) {
				// A reply is any other row for this company with the same itg_id, told apart from
				// the request by a different itg key.
				ii = i.retrieveOne("select * from Integracao where emp=? and itg_id=? and itg<>?", emp, id, i.getItg());
				if (ii != null) {
					dados = ii.getDados();
					if (dados.contains("<Status>Rejeitado</Status>")) {
						throw new ToInterfaceException("NF rejeitada: " + dados.substring(dados.indexOf("<motivo>") + "<motivo>".length(), dados.indexOf("</motivo>")));
					} else {
						if (n.isAutorizada())
							result.setXMotivo("NF Autorizada");
						// A non-rejected reply ends polling even if the note is not yet
						// authorized; the message then stays unset.
						break;
					}
				}
			}
			// After 20 seconds the message reports the stage reached: request not yet read, read
			// but no reply, or reply seen.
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
		result.setCStat("103");
		return result;
	}

	public static TRetConsSitNFe consultaProtocolo(int emp, int vd, String chNF) throws SQLException {
		TRetConsSitNFe result = new TRetConsSitNFe();

		// Characters 22–24 of the access key are the series and 25–33 the number; parseInt drops
		// leading zeros so they match the id from transmite, while % matches any ambiente, e.g.
		// "12-%-1-345".
		Integracao i = new Integracao().retrieveOne("select * from Integracao where emp=? and vd=? and itg_tipo=? and itg_id like ?", emp, vd, "Secrel-download",
				vd + "-%-" + Integer.parseInt(chNF.substring(22, 25)) + "-" + Integer.parseInt(chNF.substring(25, 34)));
		if (i == null)
			result.setXMotivo("NF não enviada para o integrador");
		else if (!i.isProcessado())
			result.setXMotivo("NF ainda não lida pelo integrador");
		else
			result.setXMotivo("NF em processamento pelo integrador");

		return result;
	}

}
