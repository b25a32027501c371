package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import nfe.NFeUtil;
import telnovo.db.DB;
import telnovo.json.Json;

/**
 * Ceará's MFE/SAT integrator is a local program that polls the server: these tests play it through the agent's
 * endpoints, answering each message as the MFE does.
 */
public class CeCmdTest {
	static final String CE = "renrenix.cmds.CeCmd/";

	/** Company 70 in Ceará (NFCmdTest.empresa) with its MFE's homologation settings and the agent's token. */
	static Cliente empresaCE() throws Exception {
		Cliente c = NFCmdTest.empresa(23);
		String[][] mfe = { { "FISCAL_MFe_HOMOLOGACAO_CODIGO_ATIVACAO", "12345678" }, { "FISCAL_MFe_HOMOLOGACAO_SIGN_AC", "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT" },
				{ "FISCAL_MFe_HOMOLOGACAO_CNPJ_AC", "16716114000172" }, { "FISCAL_MFe_HOMOLOGACAO_CNPJ", "08723218000186" }, { "FISCAL_MFe_HOMOLOGACAO_IE", "149626224113" } };
		for (String[] v : mfe)
			new Config(70, Config.V.valueOf(v[0])).setValorString(v[1]).insert();
		new Config(70, Config.V.LOCAL_TOKEN).setValorString("tk-70").insert();
		DB.closeThreadConnection();
		ConfigCmd.configCache.clear();
		return c;
	}

	/**
	 * The agent, in the background: takes the next message of the integrator, posts the MFE's answer and marks the
	 * message done. Completes with the message.
	 */
	static CompletableFuture<Json> agente(Function<Json, String> mfe) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				Cliente agente = new Cliente();
				String r = agente.post(CE + "download", "emp", "70", "_token", "tk-70");
				Json m = new Json().fromProperties(r.substring(3));
				agente.post(CE + "upload", "emp", "70", "_token", "tk-70", "itg_filename", m.getString("itg_filename"), "itg_dados", mfe.apply(m));
				agente.post(CE + "downloadCommit", "emp", "70", "_token", "tk-70", "itg", m.getString("itg"));
				return m;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The MFE's answer to a message: session|code|...|message|||data in Base64|time|key|value||QR signature. */
	static String resposta(Json m, String codigo, String mensagem, String dados, String chave) {
		return "<Integrador><Identificador><Valor>" + m.getString("itg") + "</Valor></Identificador><Resposta><retorno>" + m.getString("itg") + "|" + codigo
				+ "|0000|" + mensagem + "|||" + Base64.getEncoder().encodeToString(dados.getBytes(StandardCharsets.UTF_8)) + "|20261217103010|" + chave
				+ "|22.00||QRSIG" + m.getString("itg") + "</retorno></Resposta></Integrador>";
	}

	/** EnviarDadosVenda: the CF-e of the sale data, with what the SAT fills in (number 123 of SAT 900004019). */
	static String cfe(Json m) {
		String dados = m.getString("itg_dados");
		dados = dados.substring(dados.indexOf("<![CDATA[") + 9, dados.indexOf("]]>"));
		String chave = "2312120872321800018659900004019000123654321";
		chave += NFeUtil.getDVModulo11(chave);
		String cfe = dados.replace("<infCFe ", "<infCFe Id=\"CFe" + chave + "\" versao=\"0.08\" ")
				.replace("<ide>", "<ide><cUF>23</cUF><cNF>654321</cNF><mod>59</mod><nserieSAT>900004019</nserieSAT><nCFe>000123</nCFe><dEmi>20261217</dEmi><hEmi>103010</hEmi><cDV>"
						+ chave.charAt(43) + "</cDV><tpAmb>2</tpAmb>")
				.replace("</signAC>", "</signAC><assinaturaQRCODE>QRSIG" + m.getString("itg") + "</assinaturaQRCODE>")
				.replace("<IE>", "<xNome>EMPRESA FISCAL LTDA</xNome><enderEmit><xLgr>Rua A</xLgr><nro>10</nro><xBairro>Centro</xBairro><xMun>Fortaleza</xMun></enderEmit><IE>")
				.replace("<total/>", "<total><ICMSTot><vProd>22.00</vProd><vDesc>0.00</vDesc></ICMSTot><vCFe>22.00</vCFe><vCFeLei12741>3.36</vCFeLei12741></total>");
		return resposta(m, "06000", "Emitido com sucesso + conteudo notas.", cfe, "CFe" + chave);
	}

	@Test
	public void theIntegratorEmitsTheSalesCFe() throws Exception {
		Cliente c = empresaCE();
		String vd = NFCmdTest.venda(c);
		CompletableFuture<Json> agente = agente(CeCmdTest::cfe);
		String nf = c.post(NFCmdTest.NFCMD + "emite", "emp", "70", "vd", vd);
		assertEquals("CE-CFe", agente.get().getString("itg_tipo"));
		assertTrue(nf, nf.contains("\"nf_tipo\":\"CFe\"") && nf.contains("\"nf_serie\":4019,\"nf_nnf\":123,\"nf_autorizada\":\"S\"")
				&& nf.contains("\"nf_chaveacesso\":\"2312120872321800018659900004019000123654321"));
		String extrato = c.post(NFCmdTest.NFCMD + "danfe/", "vd", vd);
		assertTrue(extrato, extrato.contains("EMPRESA FISCAL LTDA") && extrato.contains("Extrato: 000123") && extrato.contains("1 | 1 | Cerveja | 2 UN | 10,00")
				&& extrato.contains("TOTAL:22,00") && extrato.contains("Dinheiro: 22,00") && extrato.contains("data:image/png;base64,"));

		// the agent's status and troubles
		assertEquals("Token inválido. Configure em Variáveis/Agente Local", c.post(CE + "download", "emp", "70", "_token", "outro").trim());
		c.post(CE + "status", "emp", "70", "_token", "tk-70", "versao", "2.1", "mfe", "ativo");
		c.post(CE + "trouble", "emp", "70");
		String config = c.post("renrenix.cmds.ConfigCmd/getConfigs", "emp", "70", "cfg_variavel", "FISCAL_CE_STATUS_INTEGRADOR,FISCAL_CE_TROUBLE_INTEGRADOR");
		assertTrue(config, config.contains("versao=2.1") && config.contains("mfe=ativo") && config.contains("\"cfg_string\":\"S\""));
		assertEquals("OK", c.post(CE + "upload", "emp", "70", "_token", "tk-70", "itg_dados", "<Integrador><Valor>999</Valor>MFE em opera\u00e7\u00e3o</Integrador>").trim());
		assertTrue(c.post("renrenix.cmds.ConfigCmd/getConfigs", "emp", "70", "cfg_variavel", "FISCAL_CE_TROUBLE_INTEGRADOR").contains("\"cfg_string\":\"N\""));
	}
}
