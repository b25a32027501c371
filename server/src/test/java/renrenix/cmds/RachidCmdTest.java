/*
 * Tests the shared-expense actions of RachidCmd. The first test follows a session: a user inserted
 * with no password gets one on first login, the session is then found through the same client and
 * through a bare request that carries only the rachidcookie token read from Sessao, and it is gone
 * after logout. The second creates a group by e-mail with three participants, adds two items and
 * checks each participant's total.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor;
import renrenix.Servidor.Cliente;
import renrenix.entities.Sessao;
import renrenix.entities.Usuario;
import telnovo.db.DB;

public class RachidCmdTest {
	/**
	 * Each action path is this prefix followed by the action name.
	 */
	static final String RACHID = "renrenix.cmds.RachidCmd/";

	@Test
	public void firstLoginSetsThePasswordAndTheCookieRestoresTheSession() throws Exception {
		GuruDB.initTest();
		// nanoTime makes the address unique per run, so the insert never clashes with a user from
		// an earlier run.
		String email = "rachid" + System.nanoTime() + "@renrenix.example";
		Usuario u = new Usuario().setEmail(email);
		u.insert();
		DB.closeThreadConnection();

		Cliente c = new Cliente();
		// An unknown address is refused as "inexistente"; the upper-cased one still matches, and
		// that first login stores "abc", so "errada" is then refused with 401.
		assertTrue(c.post(RACHID + "login", "usr_email", "x" + email, "usr_password_sha1", "abc").contains("inexistente"));
		assertTrue(c.post(RACHID + "login", "usr_email", email.toUpperCase(), "usr_password_sha1", "abc").contains(email));
		assertTrue(c.post(RACHID + "login", "usr_email", email, "usr_password_sha1", "errada").contains("Login inválido."));
		assertEquals(401, c.status);
		c.post(RACHID + "login", "usr_email", email, "usr_password_sha1", "abc");
		assertTrue(c.post(RACHID + "getSessao", "androidId", "").contains(email));

		// Takes the user's newest session (highest ses) to read the token that the login just set.
		String token = new Sessao().retrieveOne("select * from Sessao where usr=? order by ses desc", u.getUsr()).getToken();
		DB.closeThreadConnection();
		// A new HttpClient shares nothing with c, so this request can reach the session only
		// through the cookie header.
		HttpRequest comCookie = HttpRequest.newBuilder(URI.create(Servidor.url() + RACHID + "getSessao?androidId=")).header("Cookie", "rachidcookie=" + token).build();
		assertTrue(HttpClient.newHttpClient().send(comCookie, HttpResponse.BodyHandlers.ofString()).body().contains(email));

		c.post(RACHID + "logout");
		// After logout, getSessao answers an empty object and getRachids reports that there is no
		// session.
		assertEquals("{}", c.post(RACHID + "getSessao", "androidId", "").trim());
		assertTrue(c.post(RACHID + "getRachids").contains("Sem sessão"));
	}

	@Test
	public void expensesAreSplitAmongTheParticipants() throws Exception {
		Cliente c = new Cliente();
		String email = "dono" + System.nanoTime() + "@renrenix.example";
		// criar with an unknown e-mail makes the group, reading participants one per line, and
		// replies with its rch.
		JSONObject r = new JSONObject(c.post(RACHID + "criar", "usr_email", email, "rch_desc", "Viagem", "rch_participantes", "Ana\nBia\nCid", "rch_moeda", "BRL",
				"rch_dtinicio", "2024-05-01"));
		String rch = "" + r.getInt("rch");
		// The first criar registered the address, so a second criar with it is refused as "e-mail
		// existente".
		assertTrue(c.post(RACHID + "criar", "usr_email", email, "rch_desc", "Outra", "rch_participantes", "Ana", "rch_moeda", "BRL", "rch_dtinicio", "2024-05-01")
				.contains("e-mail existente"));

		// Shares are indexed rln_participanteN/rln_valorN pairs: the 90 dinner splits 60/30/0, and
		// the 40 taxi goes all to Bia.
		c.post(RACHID + "criarItem", "rch", rch, "rit_desc", "Jantar", "rit_data", "2024-05-02", "rit_valor", "90", "rln_participante0", "Ana", "rln_valor0", "60",
				"rln_participante1", "Bia", "rln_valor1", "30", "rln_participante2", "Cid", "rln_valor2", "0");
		c.post(RACHID + "criarItem", "rch", rch, "rit_desc", "Táxi", "rit_data", "2024-05-03", "rit_valor", "40", "rln_participante0", "Bia", "rln_valor0", "40");

		JSONObject rachid = new JSONObject(c.post(RACHID + "getRachid", "rch", rch));
		JSONArray partes = rachid.getJSONArray("_part");
		// Each participant has one total in _part, here Bia 70 (30 + 40), Ana 60, Cid 0, in that
		// order.
		assertEquals(3, partes.length());
		assertEquals("Bia", partes.getJSONObject(0).getString("rln_participante"));
		assertEquals(70, partes.getJSONObject(0).getDouble("rln_valor"), 0.001);
		assertEquals(60, partes.getJSONObject(1).getDouble("rln_valor"), 0.001);
		assertEquals("Cid", partes.getJSONObject(2).getString("rln_participante"));
		assertEquals(0, partes.getJSONObject(2).getDouble("rln_valor"), 0.001);
		String json = rachid.toString();
		assertTrue(json, json.contains("Jantar") && json.contains("Táxi"));

		// The owner's first login sets "abc" as the password; the new group then appears in
		// getRachids.
		c.post(RACHID + "login", "usr_email", email, "usr_password_sha1", "abc");
		assertTrue(c.post(RACHID + "getRachids").contains("\"rch\":" + rch + ","));
	}
}
