package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import renrenix.Servidor.Cliente;
import renrenix.entities.Config;
import renrenix.entities.FormaPagamento;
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
	 * The agent, in the background: takes each of the next n messages of the integrator, posts the MFE's answer to it
	 * and marks it done. Completes with the types of the messages.
	 */
	static CompletableFuture<String> agente(int n) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				Cliente agente = new Cliente();
				String tipos = "";
				for (int i = 0; i < n; i++) {
					Json m = new Json().fromProperties(agente.post(CE + "download", "emp", "70", "_token", "tk-70").substring(3));
					agente.post(CE + "upload", "emp", "70", "_token", "tk-70", "itg_filename", m.getString("itg_filename"), "itg_dados", mfe(m));
					agente.post(CE + "downloadCommit", "emp", "70", "_token", "tk-70", "itg", m.getString("itg"));
					tipos += " " + m.getString("itg_tipo");
				}
				return tipos.trim();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The MFE's answer: the CF-e of the sale or its cancelling, or the card payment validator's (VFP-e) identifier, authorisation and fiscal reply. */
	static String mfe(Json m) {
		String itg = "<Integrador><Identificador><Valor>" + m.getString("itg") + "</Valor></Identificador><Resposta>";
		switch (m.getString("itg_tipo")) {
		case "CE-VFPeEnvia":
			return itg + "<IdPagamento>178234</IdPagamento></Resposta></Integrador>";
		case "CE-VFPeStatus":
			return itg + "<CodigoAutorizacao>999917</CodigoAutorizacao><CodigoPagamento>4242</CodigoPagamento><ValorPagamento>22.00</ValorPagamento></Resposta></Integrador>";
		case "CE-VFPeResposta":
			return itg + "<retorno>2118</retorno></Resposta></Integrador>";
		default:
			return cfe(m);
		}
	}

	/**
	 * EnviarDadosVenda, CancelarUltimaVenda: the CF-e (or CFeCanc) of the data sent, with what the SAT fills in (number
	 * 123 of SAT 900004019), as the MFE returns it: session|code|...|message|||document in Base64|time|key|value||QR
	 * signature.
	 */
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
		return "<Integrador><Identificador><Valor>" + m.getString("itg") + "</Valor></Identificador><Resposta><retorno>" + m.getString("itg")
				+ "|06000|0000|Emitido com sucesso + conteudo notas.|||" + Base64.getEncoder().encodeToString(cfe.getBytes(StandardCharsets.UTF_8)) + "|20261217103010|CFe"
				+ chave + "|22.00||QRSIG" + m.getString("itg") + "</retorno></Resposta></Integrador>";
	}

	@Test
	public void theIntegratorEmitsAndCancelsTheSalesCFe() throws Exception {
		Cliente c = empresaCE();
		String vd = NFCmdTest.venda(c);
		CompletableFuture<String> agente = agente(1);
		String nf = c.post(NFCmdTest.NFCMD + "emite", "emp", "70", "vd", vd);
		assertEquals("CE-CFe", agente.get());
		assertTrue(nf, nf.contains("\"nf_tipo\":\"CFe\"") && nf.contains("\"nf_serie\":4019,\"nf_nnf\":123,\"nf_autorizada\":\"S\"")
				&& nf.contains("\"nf_chaveacesso\":\"2312120872321800018659900004019000123654321"));
		String extrato = c.post(NFCmdTest.NFCMD + "danfe/", "vd", vd);
		assertTrue(extrato, extrato.contains("EMPRESA FISCAL LTDA") && extrato.contains("Extrato: 000123") && extrato.contains("1 | 1 | Cerveja | 2 UN | 10,00")
				&& extrato.contains("TOTAL:22,00") && extrato.contains("Dinheiro: 22,00") && extrato.contains("data:image/png;base64,"));
		// cancelled through the MFE
		agente = agente(1);
		String[] cfe = { "emp", "70", "nf_tipo", "CFe", "nf_ambiente", "2", "nf_serie", "4019", "nf_nnf", "123" };
		assertTrue(c.post(NFCmdTest.NFCMD + "cancela", NFCmdTest.append(cfe, "nf_erro", "O cliente desistiu da compra")).contains("NF Cancelada"));
		assertEquals("CE-CFeCanc", agente.get());
		extrato = c.post(NFCmdTest.NFCMD + "danfe/", NFCmdTest.append(cfe, "vd", vd));
		assertTrue(extrato, extrato.contains("CF-e CANCELADO: extrato nº 000123 20261217 103010"));

		// the agent's status and troubles
		assertEquals("Token inválido. Configure em Variáveis/Agente Local", c.post(CE + "download", "emp", "70", "_token", "outro").trim());
		c.post(CE + "status", "emp", "70", "_token", "tk-70", "versao", "2.1", "mfe", "ativo");
		c.post(CE + "trouble", "emp", "70");
		String config = c.post("renrenix.cmds.ConfigCmd/getConfigs", "emp", "70", "cfg_variavel", "FISCAL_CE_STATUS_INTEGRADOR,FISCAL_CE_TROUBLE_INTEGRADOR");
		assertTrue(config, config.contains("versao=2.1") && config.contains("mfe=ativo") && config.contains("\"cfg_string\":\"S\""));
		assertEquals("OK", c.post(CE + "upload", "emp", "70", "_token", "tk-70", "itg_dados", "<Integrador><Valor>999</Valor>MFE em opera\u00e7\u00e3o</Integrador>").trim());
		assertTrue(c.post("renrenix.cmds.ConfigCmd/getConfigs", "emp", "70", "cfg_variavel", "FISCAL_CE_TROUBLE_INTEGRADOR").contains("\"cfg_string\":\"N\""));
	}

	@Test(timeout = 120000)
	public void cardPaymentsAreValidatedByTheMFE() throws Exception {
		Cliente c = empresaCE();
		new FormaPagamento(70, 2).setDesc("Visa").setNFeTPAG("03").set("fpg_nfccnpj", "01027058000191").set("fpg_nfcbandeira", "01").set("fpg_vfpeadiquirente", "CIELO")
				.insert();
		DB.closeThreadConnection();
		String vd = Restaurante.campo(c.post(NFCmdTest.VD + "novaVenda", "emp", "70", "mes", "0", "vd_mesadesc", "Balcao", "vd_pessoas", "1"), "vd");
		c.post(NFCmdTest.VD + "addVendaItemConfirmado", "emp", "70", "vd", vd, "prd", "1", "itm_qtd", "2");
		// without the validator's settings the card payment goes in unvalidated
		c.post(NFCmdTest.GER + "inserePagamento", "emp", "70", "vd", vd, "fpg", "2", "pag_valor", "22");
		assertTrue(c.post(CE + "enviarPagamento", "emp", "70", "vd", vd, "pag", "1").contains("Não configurado: "));
		String[][] vfpe = { { "FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_ACESSO", "25CFE38D-3B92-46C0-91CA-CFF751A82D3D" },
				{ "FISCAL_CE_VFPe_HOMOLOGACAO_CHAVE_REQUISICAO", "26359854-5698-1365-9856-965478231456" }, { "FISCAL_CE_VFPe_HOMOLOGACAO_CNPJ", "08723218000186" } };
		for (String[] v : vfpe)
			new Config(70, Config.V.valueOf(v[0])).setValorString(v[1]).insert();
		DB.closeThreadConnection();
		ConfigCmd.configCache.clear();
		String[] pag1 = { "emp", "70", "vd", vd, "pag", "1" };

		// sent to the validator, which names it; its status, asked for then and by hand, brings authorisation and NSU
		assertTrue(c.post(CE + "enviarRespostaFiscal", pag1).contains("NSU vazio"));
		CompletableFuture<String> agente = agente(3);
		String envio = c.post(CE + "enviarPagamento", pag1);
		assertTrue(envio, envio.contains("\"itg_sucesso\":\"S\"") && envio.contains("<IdPagamento>178234<"));
		assertTrue(c.post(CE + "verificaStatusPagamento", pag1).contains("<Valor>178234<"));
		assertEquals("CE-VFPeEnvia CE-VFPeStatus CE-VFPeStatus", agente.get());
		String pags = c.post(CE + "getPagamentosAValidar", "emp", "70", "vd", vd);
		assertTrue(pags, pags.contains("\"pag_autorizacao\":\"999917\"") && pags.contains("\"pag_idexterno\":\"178234\",\"pag_nsu\":\"4242\"")
				&& pags.contains("\"itg_tipo\":\"CE-VFPeEnvia\"") && pags.contains("\"itg_dados1\":\"<Integrador>"));

		// the CF-e, and the fiscal reply to the validator: once with the CF-e, once by hand
		agente = agente(3);
		assertTrue(c.post(NFCmdTest.NFCMD + "emite", "emp", "70", "vd", vd).contains("\"nf_tipo\":\"CFe\",\"nf_ambiente\":\"2\",\"nf_serie\":4019,\"nf_nnf\":123,\"nf_autorizada\":\"S\""));
		String resposta = c.post(CE + "enviarRespostaFiscal", pag1);
		assertTrue(resposta, resposta.contains("\"itg_sucesso\":\"S\"") && resposta.contains("<retorno>2118<"));
		assertEquals("CE-CFe CE-VFPeResposta CE-VFPeResposta", agente.get());
		String pag = c.post(CE + "setPagamentosAValidar", "emp", "70", "vd", vd, "pag_autorizacao1", "111111", "pag_nsu1", "5555");
		assertTrue(pag, pag.contains("\"pag_autorizacao\":\"111111\"") && pag.contains("\"pag_idexterno\":\"178234-2118\",\"pag_nsu\":\"5555\""));
		String itgs = c.post(CE + "getIntegracoesDaVenda", "emp", "70", "vd", vd);
		for (String tipo : new String[] { "CE-VFPeEnvia", "CE-VFPeStatus", "CE-CFe", "CE-VFPeResposta" })
			assertTrue(tipo + itgs, itgs.contains("\"itg_tipo\":\"" + tipo + "\""));

		// sent again, more times than the pool has connections (8): each check of its status, started by the answer, ends at its NSU
		agente = agente(9);
		for (int i = 0; i < 9; i++)
			assertTrue(c.post(CE + "enviarPagamento", pag1).contains("\"itg_sucesso\":\"S\""));
		c.login(UsuarioCmdTest.ADMIN, "admin");
		assertEquals(200, c.status);
	}
}
