/*
 * Exercises IoTCmd over HTTP posts without a login. It covers three areas: tags drawn on product
 * images, batches of sensor metrics from a device, and summaries of daily sales and incoming
 * purchases. Tags are keyed by tag_imageid, which getImages reports as the two numbers the product
 * is created with, joined by a dash. The sales test reads the totals before and after inserting
 * its rows and compares the differences, so rows already in the database do not affect it.
 */
package renrenix.cmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

import guru.GuruDB;
import renrenix.Servidor.Cliente;
import renrenix.entities.Compra;
import renrenix.entities.Empresa;
import renrenix.entities.Fornecedor;
import renrenix.entities.Produto;
import renrenix.entities.Turno;
import renrenix.entities.Venda;
import telnovo.db.DB;
import telnovo.util.Datetime;

public class IoTCmdTest {
	static final String IOT = "renrenix.cmds.IoTCmd/";

	@Test
	public void tagsAreSavedListedAndDeletedPerImage() throws Exception {
		GuruDB.initTest();
		Produto p = new Produto(100, 1).setDesc("Pizza").setImg("pizza.jpg");
		// Delete then insert, so each run starts from the same product row.
		p.delete();
		p.insert();
		DB.closeThreadConnection();

		Cliente c = new Cliente();
		String img = "100-1";
		// Clears the image's tags first, so the later list and count refer only to this run.
		c.post(IOT + "clearTags", "tag_imageid", img);
		// A description of a single space is refused.
		assertTrue(c.post(IOT + "saveTag", "tag_imageid", img, "tag_desc", " ", "tag_top", "1", "tag_left", "2", "tag_right", "3", "tag_bottom", "4")
				.contains("Empty description not allowed"));
		int tag = new JSONObject(c.post(IOT + "saveTag", "tag_imageid", img, "tag_desc", "borda", "tag_top", "1", "tag_left", "2", "tag_right", "3", "tag_bottom", "4")).getInt("tag");
		c.post(IOT + "saveTag", "tag_imageid", img, "tag_desc", "queijo", "tag_top", "5", "tag_left", "6", "tag_right", "7", "tag_bottom", "8");
		// Passing an existing tag number edits that tag: "borda" becomes "massa" with right 30 and
		// bottom 40, so "borda" must vanish from the list.
		c.post(IOT + "saveTag", "tag_imageid", img, "tag", "" + tag, "tag_desc", "massa", "tag_top", "1", "tag_left", "2", "tag_right", "30", "tag_bottom", "40");

		String tags = c.post(IOT + "getTags", "tag_imageid", img);
		assertTrue(tags, tags.contains("\"tag_desc\":\"massa\"") && tags.contains("\"tag_right\":30") && tags.contains("queijo") && !tags.contains("borda"));
		assertTrue(c.post(IOT + "getAllTags").contains("massa"));
		String images = c.post(IOT + "getImages");
		// getImages joins the product's description and image file with that image's tags.
		assertTrue(images, images.contains("\"id\":\"100-1\",\"description\":\"Pizza\",\"hdurl\":\"pizza.jpg\"") && images.contains("massa"));

		c.post(IOT + "deleteTag", "tag_imageid", img, "tag", "" + tag);
		// A second delete of the same tag reports it missing; so does saving that tag number under
		// another image id.
		assertTrue(c.post(IOT + "deleteTag", "tag_imageid", img, "tag", "" + tag).contains("Tag not found"));
		assertTrue(c.post(IOT + "saveTag", "tag_imageid", "outra", "tag", "" + tag, "tag_desc", "x", "tag_top", "1", "tag_left", "2", "tag_right", "3", "tag_bottom", "4")
				.contains("Tag not found"));
		// Only "queijo" is left, so clearTags reports a qtd of 1.
		assertEquals(1, new JSONObject(c.post(IOT + "clearTags", "tag_imageid", img)).getInt("qtd"));
		assertTrue(c.post(IOT + "getTags", "tag_imageid", img).contains("\"list\":[]"));
	}

	@Test
	public void metricsOfABatchAreStoredOnceAndQueried() throws Exception {
		Cliente c = new Cliente();
		// A MAC unique to each run, so the first batch finds nothing already stored.
		String mac = "mac-" + System.nanoTime();
		// One batch: sequence 7 with two readings, 21.5 from sensor 1 and 60 from sensor 2.
		String lote = "{\"met_mac\":\"" + mac + "\",\"met_seq\":7,\"now\":10000,\"metrics\":[{\"met_time\":10000,\"met_sensor\":1,\"met_value\":21.5},"
				+ "{\"met_time\":4000,\"met_sensor\":2,\"met_value\":60}]}";
		assertEquals(2, new JSONObject(c.post(IOT + "takeMetrics", "json", lote)).getInt("new-records"));
		// The same batch again: both readings are recognized as existing records rather than
		// stored twice.
		assertEquals(2, new JSONObject(c.post(IOT + "takeMetrics", "json", lote)).getInt("existing-records"));

		// Filtering by sensor 2 yields 60 and not sensor 1's 21.5; filtering by sequence 7 finds
		// 21.5.
		String m = c.post(IOT + "getMetrics", "met_mac", mac, "met_sensor", "2");
		assertTrue(m, m.contains("\"met_value\":60") && !m.contains("21.5"));
		assertTrue(c.post(IOT + "getMetrics", "met_mac", mac, "met_seq", "7").contains("21.5"));
		// A time range holding none of the readings gives an empty list.
		assertTrue(c.post(IOT + "getMetrics", "met_mac", mac, "met_time0", "2000-01-01", "met_time1", "2000-01-02").contains("\"list\":[]"));
	}

	@Test
	public void salesOfEachDayAndRecentPurchasesAreSummed() throws Exception {
		Cliente c = new Cliente();
		// Baseline totals for today and yesterday, taken before the rows below exist.
		JSONObject hoje0 = new JSONObject(c.post(IOT + "getSales")), ontem0 = new JSONObject(c.post(IOT + "getSales", "when", "YESTERDAY"));

		GuruDB.initTest();
		// A new company whose current shift is 2: shift 1 is dated yesterday and shift 2 today,
		// each with one sale.
		Empresa e = new Empresa().setTrn(2);
		e.insert();
		Date hoje = Datetime.trunc(new Date());
		new Turno(e.getEmp(), 1).setDtGerencial(Datetime.getYesterday()).insert();
		new Turno(e.getEmp(), 2).setDtGerencial(hoje).insert();
		new Venda(e.getEmp(), 1).setTrn(1).setQtdItens(3).setVrPagamentos(30).insert();
		new Venda(e.getEmp(), 2).setTrn(2).setQtdItens(2).setVrPagamentos(25).insert();
		Fornecedor f = new Fornecedor(e.getEmp()).setAlias("Atacado");
		f.insert();
		Compra cmp = new Compra(e.getEmp()).setFrn(f.getFrn()).setDtGerencial(hoje).setVrTotal(99);
		// The purchase's opening time is set one day ahead of now.
		cmp.set(Compra.F.HR_ABERTURA, Datetime.sumDays(new Date(), 1));
		cmp.insert();
		DB.closeThreadConnection();

		JSONObject hoje1 = new JSONObject(c.post(IOT + "getSales")), ontem1 = new JSONObject(c.post(IOT + "getSales", "when", "YESTERDAY"));
		// Only the new rows count: today adds 2 items and 25 in payments, yesterday adds 30;
		// optInt and optDouble count a missing baseline field as 0.
		assertEquals(2, hoje1.getInt("vd_qtditens") - hoje0.optInt("vd_qtditens"));
		assertEquals(25, hoje1.getDouble("vd_vrpagamentos") - hoje0.optDouble("vd_vrpagamentos", 0), 0.001);
		assertEquals(30, ontem1.getDouble("vd_vrpagamentos") - ontem0.optDouble("vd_vrpagamentos", 0), 0.001);

		String compras = c.post(IOT + "getInvoices");
		// getInvoices lists the purchase with its supplier alias and total 99.
		assertTrue(compras, compras.contains("{\"emp\":" + e.getEmp() + ",\"cmp\":" + cmp.getCmp() + ",\"frn_alias\":\"Atacado\",\"cmp_vrtotal\":99"));
		assertTrue(c.post(IOT + "receiveInvoice", "emp", "" + e.getEmp(), "cmp", "" + cmp.getCmp()).contains("\"cmp_vrtotal\":99"));
		// An unknown purchase number is refused with "Compra inexistente".
		assertTrue(c.post(IOT + "receiveInvoice", "emp", "" + e.getEmp(), "cmp", "999").contains("Compra inexistente"));
	}
}
