/*
 * End-to-end test of the SMS phone against the server. It recreates two test companies and
 * registers PHONE as the SMS device of company 913. It queues two messages, one through the
 * command and one through an HTTP post. It then starts MainActivity with that device id and waits
 * for login, the sending, and the server marking both as sent. Finally it registers the same id
 * for company 914 and expects a second activity to be refused.
 */
package com.renrenix.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import guru.GuruDB;
import renrenix.Servidor;
import renrenix.cmds.ConfigCmd;
import renrenix.cmds.SmsCmd;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Sms;
import telnovo.db.DB;

/**
 * The phone (Robolectric plays it) against the real server: the embedded test server, or the one of
 * the start command when the run passes -Drenrenix.sms.url=http://localhost:8080/rest/.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String PHONE = "a13-phone";

	/**
	 * Polls every 50 ms for up to 20 seconds. Each pass idles the main looper so that work posted
	 * to the UI runs before the condition is checked. On timeout it throws an AssertionError that
	 * names what it waited for.
	 */
	private static void await(BooleanSupplier cond, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/**
	 * Rebuilds the company from scratch. Its Sms and Config rows and the company row are deleted
	 * before the insert, so each run starts with no messages or settings left from earlier runs.
	 */
	private static void empresa(int emp, String nome) throws Exception {
		Empresa e = (Empresa) new Empresa(emp).set(Empresa.F.NOME, nome).set("mun", 3550308).set("uf", 35);
		e.execUpdate("delete from Sms where emp=?", emp);
		e.execUpdate("delete from Config where emp=?", emp);
		e.delete();
		e.insert();
	}

	/**
	 * Counts the company's messages that have sms_hrfone set, that is, the ones reported as sent.
	 */
	private static int enviados(int emp) throws Exception {
		List<Sms> l = new Sms().retrieveListParameters("select * from Sms where emp=? and sms_hrfone is not null", emp);
		DB.closeThreadConnection();
		return l.size();
	}

	@Test
	public void phoneLogsInSendsTheQueuedSmsAndRefusesAnIdOfTwoCompanies() throws Exception {
		String url = System.getProperty("renrenix.sms.url", Servidor.url());
		RenreNixServer.URL.ENTRY_POINT_REMOTE = url;
		// URL copies ENTRY_POINT_REMOTE into ENTRY_POINT once, when it loads, which the line above did
		Field entryPoint = RenreNixServer.URL.class.getDeclaredField("ENTRY_POINT");
		// The field is written through reflection, so the write works whatever the field's access
		// is.
		entryPoint.setAccessible(true);
		entryPoint.set(null, url);
		GuruDB.initTest();
		empresa(913, "Loja SMS");
		empresa(914, "Filial SMS");
		// The 2 matches both the "sim #2" expected in the login text and the SmsManager
		// subscription 2 that the sending is checked on.
		ConfigCmd.setConfig(913, Config.V.SMS_ANDROID_ID, 2, PHONE);
		SmsCmd.enviaSMS(913, "11999990001", "Seu código: 1234", null);
		DB.closeThreadConnection();
		Servidor.Cliente c = new Servidor.Cliente();
		c.post("renrenix.cmds.SmsCmd/send", "emp", "913", "sms_to", "11999990002", "sms_body", "Sua conta: 10,00");
		assertEquals(200, c.status);

		Application app = RuntimeEnvironment.getApplication();
		// The app identifies itself by ANDROID_ID, so setting it to PHONE makes this device the
		// registered one.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> a.textId.getText().toString().equals("Loja SMS sim #2"), "login");
		// the session cookie of the server is kept for the next calls
		assertFalse(((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies().isEmpty());

		a.butPlay.performClick();
		assertEquals("PARAR", a.butPlay.getText().toString());
		// Watches the subscription configured for company 913.
		ShadowSmsManager sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2));
		await(() -> sms.getLastSentTextMessageParams() != null && "11999990002".equals(sms.getLastSentTextMessageParams().getDestinationAddress()), "the last SMS");
		assertEquals("Sua conta: 10,00", sms.getLastSentTextMessageParams().getText());
		// the phone reports both as sent on its next poll
		await(() -> {
			try {
				// BooleanSupplier cannot throw checked exceptions, so the database error is
				// rethrown unchecked.
				return enviados(913) == 2;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, "SMS marked sent");
		a.butPlay.performClick();
		assertEquals("ATIVAR", a.butPlay.getText().toString());

		// Registering the same id for company 914 makes it belong to two companies, so the next
		// login must fail with that message.
		ConfigCmd.setConfig(914, Config.V.SMS_ANDROID_ID, PHONE);
		DB.closeThreadConnection();
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> b.textLog.getText().toString().contains("Conexão falhou: Dispositivo registrado em 2 estabelecimentos"), "refusal");
	}
}
