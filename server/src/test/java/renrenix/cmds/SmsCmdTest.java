package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import renrenix.entities.Config;
import renrenix.entities.Sms;
import telnovo.db.DB;

public class SmsCmdTest {
	static final String SMS = "renrenix.cmds.SmsCmd/";

	static Sms sms(int sms) throws Exception {
		Sms s = new Sms().setSmsFromMnemonico(sms + "0000").retrieve();
		DB.closeThreadConnection();
		return s;
	}

	@Test
	public void thePhoneFindsItsCompanyChoosesItsSimAndSendsTheQueuedMessages() throws Exception {
		Loja l = new Loja(), outra = new Loja();
		String fone = "fone-" + l.emp;
		int cfg = ConfigCmd.setConfig(l.emp, Config.V.SMS_ANDROID_ID, fone).getInt("cfg");
		Sms a = SmsCmd.enviaSMS(l.emp, "11999990001", "Seu código: 1234", null);
		DB.closeThreadConnection();

		JSONArray configs = new JSONObject(l.c.post(SMS + "getConfig", "androidId", fone)).getJSONArray("list");
		assertTrue(configs.length() == 1 && configs.getJSONObject(0).getInt("cfg") == cfg && configs.getJSONObject(0).getString("emp_nome").equals("Loja " + l.emp));
		String r = l.c.post(SMS + "setSim", "emp", "" + l.emp, "androidId", "outro", "cfg", "" + cfg, "cfg_int", "2");
		assertTrue(r, l.c.status == 400 && r.contains("Configuração inválida"));
		assertEquals(2, new JSONObject(l.c.post(SMS + "setSim", "emp", "" + l.emp, "androidId", fone, "cfg", "" + cfg, "cfg_int", "2")).getInt("cfg_int"));

		String[] poll = { "emp", "" + l.emp, "androidId", fone, "cfg", "" + cfg, "cfg_int", "2", "_wait", "5" };
		JSONArray list = new JSONObject(l.c.post(SMS + "getSmsToSend", poll)).getJSONArray("list");
		assertTrue(list.toString(), list.length() == 1 && list.getJSONObject(0).getString("sms_body").equals("Seu código: 1234"));
		Sms b = SmsCmd.enviaSMS(l.emp, "11999990002", "Sua mesa está pronta", null);
		DB.closeThreadConnection();
		// the phone reports the first as sent and gets the one queued since
		String[] enviados = java.util.Arrays.copyOf(poll, poll.length + 2);
		enviados[poll.length] = "sms";
		enviados[poll.length + 1] = "[" + list.getJSONObject(0).get("sms") + "]";
		list = new JSONObject(l.c.post(SMS + "getSmsToSend", enviados)).getJSONArray("list");
		assertTrue(list.toString(), list.length() == 1 && list.getJSONObject(0).getString("sms_to").equals("11999990002"));
		assertTrue(sms(a.getSms()).getHrFone() != null && sms(b.getSms()).getHrFone() == null);

		// an ID that two companies hold: both are listed, which the phone refuses
		ConfigCmd.setConfig(outra.emp, Config.V.SMS_ANDROID_ID, fone);
		DB.closeThreadConnection();
		assertEquals(2, new JSONObject(l.c.post(SMS + "getConfig", "androidId", fone)).getJSONArray("list").length());
		r = l.c.post(SMS + "getConfig", "androidId", "desconhecido");
		assertTrue(r, l.c.status == 400 && r.contains("Dispositivo desconhecido"));
	}

	@Test
	public void theTokenApiQueuesMessagesHandsThemOutAndDeliversTheReceived() throws Exception {
		Loja l = new Loja();
		String r = l.c.post(SMS + "send", "emp", "" + l.emp, "TOKEN", "errado", "sms_to", "11988887777", "sms_body", "Oi");
		assertTrue(r, l.c.status == 400 && r.contains("Token inválido"));
		String[] envio = { "emp", "" + l.emp, "TOKEN", Loja.TOKEN, "sms_from", "loja", "sms_to", "11988887777", "sms_body", "Pedido saiu", "sms_callback",
				"http://localhost/retorno" };
		String primeiro = new JSONObject(l.c.post(SMS + "send", envio)).getString("sms");
		JSONObject saida = new JSONObject(l.c.post(SMS + "getMessagesToSend", "emp", "" + l.emp, "TOKEN", Loja.TOKEN, "sms_from", "loja"));
		assertEquals(1, saida.getInt("wait-seconds"));
		assertTrue(saida.toString(), saida.getJSONArray("list").length() == 1 && saida.getJSONArray("list").getJSONObject(0).getString("sms").equals(primeiro));
		envio[9] = "Pedido entregue";
		l.c.post(SMS + "send", envio);
		saida = new JSONObject(l.c.post(SMS + "getMessagesToSend", "emp", "" + l.emp, "TOKEN", Loja.TOKEN, "sms", primeiro));
		assertTrue(saida.toString(), saida.getJSONArray("list").length() == 1 && saida.getJSONArray("list").getJSONObject(0).getString("sms_body").equals("Pedido entregue"));

		// messages the phone received, handed to the caller until it reports them delivered
		Sms[] recebidos = new Sms[2];
		for (int i = 0; i < 2; i++)
			(recebidos[i] = (Sms) new Sms(l.emp).setFrom("1197777666" + i).setTo("loja").setBody("Resposta " + i).setOut(false).setHrInclusao()).insert();
		DB.closeThreadConnection();
		String[] recebe = { "emp", "" + l.emp, "TOKEN", Loja.TOKEN, "sms_to", "119777766%" };
		JSONArray list = new JSONObject(l.c.post(SMS + "getReceivedMessages", recebe)).getJSONArray("list");
		assertEquals(2, list.length());
		recebe = java.util.Arrays.copyOf(recebe, 8);
		recebe[6] = "sms";
		recebe[7] = list.getJSONObject(0).getString("sms");
		list = new JSONObject(l.c.post(SMS + "getReceivedMessages", recebe)).getJSONArray("list");
		assertTrue(list.toString(), list.length() == 1 && list.getJSONObject(0).getString("sms_body").equals("Resposta 1"));
		assertTrue(sms(recebidos[0].getSms()).getHrCallback() != null);
	}
}
