/*
 * Requests cancellation of a note through the integrator, using a request row whose id ends in
 * "-canc" and whose envelope carries the access key and note XML. cancela inserts the request,
 * then polls every 5 seconds. It returns the NF once it reads as cancelled or a non-rejected reply
 * appears, and throws on a rejected reply. Past 20 seconds every pass throws, because a pass that
 * finds a reply has already returned.
 */
package renrenix.nfe.ce;

import renrenix.Constantes;
import renrenix.entities.Integracao;
import renrenix.entities.NF;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.web.ToInterfaceException;

public class NFeCancelamentoCE {
	private static final Logger LOGGER = Constantes.LOGGER;

	@Deprecated
	public static NF cancela(NF n) throws Exception {
		int emp = n.getEmp();
		int vd = n.getVd();
		String chave = n.getChave();
		String xml = n.getXml();

		String id = n.getVd() + "-" + n.getAmbiente() + "-" + n.getSerie() + "-" + n.getNnf() + "-canc";
		Integracao i = new Integracao();
		// Removing processed rows with this id before inserting lets a repeated cancellation start
		// from a fresh request.
		i.execUpdate("delete from Integracao where emp=? and itg_id=? and itg_processado='S'", emp, id);

		String dados = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<Secrel>\n" + "<IdDocumento>" + id + "</IdDocumento>\n" + "<ChaveAcesso>" + chave + "</ChaveAcesso>\n"
				+ "<Metodo>Cancelamento</Metodo>\n" + "<DocumentoFiscal>" + FileUtil.toBase64(xml.getBytes(StandardCharsets.UTF_8)) + "</DocumentoFiscal>\n" + "</Secrel>";
		i.setEmp(emp).setDados(dados).setVd(vd).setTipo("Secrel-download").setId(id).setFilename(id + ".xml").setValor(n.getVrTotal());
		i.insert();
		int c = 0;
		Date inicio = new Date();
		while (true) {
			Thread.sleep(5000);
			c++;
			// n is reloaded in place, so the caller's NF object reflects the stored state when it
			// is returned.
			n.retrieve();
			if (n.isCancelada())
				return n;
			i = i.retrieve();
			Integracao ii = null;
			if (i.isProcessado()) {
				ii = i.retrieveOne("select * from Integracao where emp=? and itg_id=? and itg<>?", emp, id, i.getItg());
				if (ii != null) {
					String dados1 = ii.getDados();
					if (dados1.contains("<Status>Rejeitado</Status>")) {
						throw new ToInterfaceException("NF rejeitada: " + dados1.substring(dados1.indexOf("<motivo>") + "<motivo>".length(), dados1.indexOf("</motivo>")));
					} else {
						// One more reload gives the caller the latest state when the reply arrives
						// before the cancelled flag is seen.
						if (!n.isCancelada())
							n.retrieve();
						return n;
					}
				}
			}
			// Here an unread request means the agent is down and a read one with no reply means
			// the integrator is slow; both end the wait with an error.
			if (Datetime.untilNowInSecond(inicio) > (20)) {
				if (!i.isProcessado())
					throw new ToInterfaceException("Cancelamento requisitado mas AgenteLocal fora do ar.");
				if (ii == null)
					throw new ToInterfaceException("Cancelamento requisitado mas Integrador não respondeu ainda. Aguarde!");
			}
		}
	}
}
